/*
 * On a network failure, shows a toast and dismisses the loading dialog if one was passed in.
 */
package com.meltavan.zhly.nocard

import com.meltavan.tool.toast
import com.meltavan.tool.http.FailData

/** 失败返回
 */
class NoCardStayNoPayFail(private val request: NoCardStayActivityNoCardStayNoPayClosure) : (FailData) -> Unit {
    override fun invoke(it: FailData) {
        "网络错误".toast(request.activity)
        request.subLog?.dismiss()
    }
}
