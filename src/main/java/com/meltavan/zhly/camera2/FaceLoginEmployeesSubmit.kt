/*
 * Sets up an HTTP Submit that posts the Param to ALL_PHOTO. A successful response goes to
 * FaceLoginEmployeesSuccess; a failure shows a network-error toast and dismisses the loading
 * dialog if one is present.
 */
package com.meltavan.zhly.camera2

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.ALL_PHOTO
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

class FaceLoginEmployeesSubmit(
    val activity: FaceLoginActivity,
    val pa: Param,
    val subLog: LoadingDialog?
)  : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        //请求所有人员的照片
        submit.url = ALL_PHOTO

        submit.jsonParam = pa.toParamString()

        // The success handler receives this instance, which gives it access to activity, pa and
        // subLog.
        submit.success(FaceLoginEmployeesSuccess(this))

        submit.fail {
            "网络错误".toast(activity)
            subLog?.dismiss()
        }
    }

}
