/*
 * Sets up a request to the no-card check URL with the serialized parameters, sending success to
 * NoCardStayCheckSuccess and failure to NoCardStayCheckFail; both handlers reach the activity and
 * dialog through this object.
 */
package com.meltavan.zhly.nocard

import androidx.appcompat.app.AlertDialog

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.NO_CARD_CHECK
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

import java.util.concurrent.atomic.AtomicReference

/**检查该用户能否进行无证入住
 */
class NoCardStayActivityNoCardStayClosure(val activity: NoCardStayActivity, private val pa: Param, val dialog: AtomicReference<AlertDialog?>) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = NO_CARD_CHECK
        submit.jsonParam = pa.toParamString()
        submit success NoCardStayCheckSuccess(this)
        submit fail NoCardStayCheckFail(this)
    }
}
