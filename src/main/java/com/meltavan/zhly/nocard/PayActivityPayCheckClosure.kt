/*
 * Runs one payment-status check for PayActivity on each timer tick. It sends the order number and
 * user.lvbm to CHECK_PAY. A "0000" reply with zfzt "1" leads to noCardStay or the Service result.
 * A "0000" reply with zfzt "0" opens the ServiceFail result. Either final status cancels the
 * activity's timer, and any other reply waits for the next tick.
 */
package com.meltavan.zhly.nocard

import com.meltavan.tool.http.Http
import com.meltavan.zhly.CHECK_PAY
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import java.util.TimerTask

class PayActivityPayCheckClosure(
    private val activity: PayActivity
) : TimerTask() {
    override fun run() {
        // The timer thread hands the work to the UI thread, so the request is built and sent from
        // there.
        activity.runOnUiThread {
            try {
                val param = buildParam()
                    .addData("orderId", activity.order.orderNo.toString())
                    .addData("lvbm", user.lvbm)
                Http.postjson {
                    url = CHECK_PAY
                    jsonParam = param.toParamString()
                    success {
                        if (it["status"] as String? == "0000") {
                            // zfzt: "1" paid, "0" failed
                            if (it["zfzt"] as String? == "1") {
                                if (activity.isStay) activity.noCardStay()
                                else activity.paySuccess(PayResultActivity.PayType.Service)
                                // Cancelling stops later ticks; without it, each 3 s tick would
                                // open the result screen again.
                                activity.task?.cancel()
                            } else if (it["zfzt"] as String? == "0") {
                                activity.paySuccess(PayResultActivity.PayType.ServiceFail)
                                activity.task?.cancel()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
