/*
 * Builds a Submit request that sends the Param as JSON to the pay-code URL. When the status is
 * "0000", it opens PayActivity with a PayOrder made from the returned orderId and qrcode.
 * Otherwise it toasts the server's message.
 */
package com.meltavan.zhly.nocard

import android.content.Intent
import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.GET_PAY_CODE
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString
import java.io.Serializable

class PayInfoActivityToPayClosure(val activity: PayInfoActivity, val pa: Param, val log: LoadingDialog?) : (Submit) -> Unit {

    override fun invoke(submit: Submit) {
        submit.url = GET_PAY_CODE
        submit.jsonParam = toParamString(pa)
        submit.success { data ->
            if (data.get<String>("status") == "0000") {
                val intent = Intent(activity, PayActivity::class.java)
                intent.putExtra("IS_STAY", false)
                // The cast to Serializable picks the Serializable overload of putExtra.
                intent.putExtra("ORDER", PayActivity.PayOrder(data.get<String>("orderId"), "", "缴费订单",
                        "请扫二维码支付", data.get<String>("qrcode"),
                        "支持微信、支付宝扫码支付，在页面提示支付结果前请勿关闭页面，否则会造成缴费失败",
                        "放弃后将无法获取支付结果，导致缴费失败") as Serializable)
                activity.startActivity(intent)
            } else {
                toast(data.get<String>("message"), activity)
            }
            // The loading dialog is dismissed here and in the failure handler, so it closes
            // however the request ends. A null dialog is skipped.
            log?.dismiss()
        }
        submit.fail {
            toast(" 创建订单失败，请重试", activity)
            log?.dismiss()
        }
    }
}
