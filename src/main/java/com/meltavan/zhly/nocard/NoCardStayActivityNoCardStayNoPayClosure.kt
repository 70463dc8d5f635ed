/*
 * Sets up a request to the no-card stay URL with the serialized parameters; NoCardStayNoPaySuccess
 * and NoCardStayNoPayFail get this object and use its activity and subLog, dismissing subLog when
 * they finish.
 */
package com.meltavan.zhly.nocard

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.NO_CARD_STAY
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

/** 零费用无证入住
 */
class NoCardStayActivityNoCardStayNoPayClosure(val activity: NoCardStayActivity, private val pa: Param, val subLog: LoadingDialog?) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = NO_CARD_STAY
        submit.jsonParam = pa.toParamString()
        submit success NoCardStayNoPaySuccess(this)
        submit fail NoCardStayNoPayFail(this)
    }
}
