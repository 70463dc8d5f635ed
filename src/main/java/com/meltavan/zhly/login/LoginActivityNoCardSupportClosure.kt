/*
 * Builds a Submit request that posts Param to NO_CARD_SUPPORT and reports the outcome once, as a
 * Boolean, through call. Only status "0000" together with auth "Y" gives true. Any other status or
 * auth value, or a request failure, gives false.
 */
package com.meltavan.zhly.login

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.NO_CARD_SUPPORT
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

internal class LoginActivityNoCardSupportClosure(val pa: Param, val call: (Boolean) -> Unit) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = NO_CARD_SUPPORT
        submit.jsonParam = toParamString(pa)
        submit.success {
            // A missing status is read as null and takes the false branch.
            if (it.get("status") as String? == "0000") {
                if (it.get("auth") as String == "Y") {
                    call.invoke(true)
                } else {
                    call.invoke(false)
                }
            } else {
                call.invoke(false)
            }
        }
        submit.fail {
            call.invoke(false)
        }
    }
}
