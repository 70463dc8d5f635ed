/*
 * On a network failure, reports an error through the activity and then closes the shared dialog if
 * one is set.
 */
package com.meltavan.zhly.nocard

import com.meltavan.tool.http.FailData

/** 失败返回
 */
class NoCardStayCheckFail(private val request: NoCardStayActivityNoCardStayClosure) : (FailData) -> Unit {
    override fun invoke(it: FailData) {
        request.activity.checkFail("网络错误")
        request.dialog.get()?.dismiss()
    }
}
