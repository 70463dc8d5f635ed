package com.meltavan.zhly.camera2

import com.meltavan.tool.http.SuccessData

//刷新人脸库缓存
class FaceLoginEmployeesSuccess(val submit: FaceLoginEmployeesSubmit) : (SuccessData) -> Unit {
    override fun invoke(it: SuccessData) {
        if (it["status"] as String == "0000") {
            cyryzps.clear()
            for (value in it["piclist"] as ArrayList<Map<String, Any>>) {
                cyryzps.add(value["zpxx"].toString())
            }
            updatetime = it["updatetime"] as String
        }
        submit.subLog?.dismiss()
    }
}
