/*
 * Sets up PayActivity's no-card stay request: the NO_CARD_STAY url and the serialized params.
 * Success is handled by PayActivityNoCardStaySuccessClosure, and on failure the loading dialog is
 * dismissed.
 */
package com.meltavan.zhly.nocard

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.NO_CARD_STAY
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

class PayActivityNoCardStayClosure(
    val activity: PayActivity,
    val pa: Param,
    val subLog: LoadingDialog?
) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = NO_CARD_STAY
        submit.jsonParam = pa.toParamString()
        submit.success(PayActivityNoCardStaySuccessClosure(this))
        submit.fail {
            subLog?.dismiss()
        }
    }
}
