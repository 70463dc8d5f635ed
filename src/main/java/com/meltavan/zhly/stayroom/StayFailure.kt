/*
 * On a transport failure, shows a fixed network-error toast and closes the optional loading
 * dialog.
 */
package com.meltavan.zhly.stayroom

import com.meltavan.tool.http.FailData
import com.meltavan.tool.toast

internal class StayFailure(val request: StayRequest):(FailData)->Unit{
    override fun invoke(fail: FailData) {
        toast("网络错误", request.activity)
        request.dialog?.dismiss()
    }
}
