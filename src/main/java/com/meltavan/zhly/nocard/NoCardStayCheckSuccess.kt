/*
 * On a "0000" check result, fills the activity's idCardInfo from the form fields, the logged-in
 * user and the captured bitmap, and publishes it to PayActivity's static idCardInfo. It then
 * either opens PayActivity with an order built from the response, or calls noCardStayNoPay when no
 * fee is due. Any other status closes the dialog and passes the server message to checkFail.
 */
package com.meltavan.zhly.nocard

import android.content.Intent
import android.widget.EditText

import com.meltavan.tool.http.SuccessData
import com.meltavan.tool.system.DateAndTime
import com.meltavan.zhly.R
import com.meltavan.zhly.user
import com.meltavan.zhly.utils.BitmapUtil

import java.io.Serializable

/** 成功返回
 */
class NoCardStayCheckSuccess(private val request: NoCardStayActivityNoCardStayClosure) : (SuccessData) -> Unit {
    override fun invoke(it: SuccessData) {
        if (it["status"] as String == "0000") {
            request.activity.idCardInfo.apply {
                lvbm = user.lvbm
                zjlx = "11"
                xm = request.activity.findViewById<EditText>(R.id.n_c_name).text.toString()
                zjhm = request.activity.findViewById<EditText>(R.id.n_c_id_card).text.toString()
                address = request.activity.findViewById<EditText>(R.id.n_c_hotel_address).text.toString()
                lxdh = request.activity.findViewById<EditText>(R.id.n_c_phone).text.toString()
                cphm = request.activity.findViewById<EditText>(R.id.n_c_license_plate_number).text.toString()
                rzsj = DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")
                phone = user.phone
                fhr = user.xm
                xczp = BitmapUtil.bitmapToBase64(request.activity.bitmap)
                // The second-to-last character of zjhm picks the sex: an odd digit gives code 1,
                // and anything else, including a letter, gives code 2; zjhm must have at least two
                // characters.
                when (zjhm.substring(zjhm.length - 2, zjhm.length - 1)) {
                    "1", "3", "5", "7", "9" -> {
                        sexname = "男"
                        sexcode = "1"
                    }
                    else -> {
                        sexname = "女"
                        sexcode = "2"
                    }
                }
                // Characters 6 to 13 of zjhm are read as yyyyMMdd, so "19900115" becomes
                // "1990-01-15"; a zjhm shorter than 14 characters throws here.
                zjhm.substring(6, 14).apply { birthday = "${substring(0, 4)}-${substring(4, 6)}-${substring(6, 8)}" }
            }.apply {
                PayActivity.idCardInfo = this
            }
            if (it["sfjf"] as String == "0") {//需要缴费
                val ddbh = it["ddbh"] as String
                val qrcode = it["qrcode"] as String
                request.activity.startActivity(Intent(request.activity, PayActivity::class.java).apply {
                    putExtra("IS_STAY", true)
                    putExtra("ORDER", PayActivity.PayOrder(ddbh, "", "无证入住", "认证通过，请扫二维码支付", qrcode, "无证入住认证费用为${it["fee"] as String}元/次，支持微信、支付宝扫码支付，在页面提示支付结果前请勿关闭页面，否则会造成入住失败", "放弃后将无法获取支付结果，导致办理入住失败") as Serializable)
                })
            } else {
                request.activity.noCardStayNoPay()
            }
            // The dialog is dismissed only after the next screen or request has been started.
            request.dialog.get()?.dismiss()
        } else {
            request.dialog.get()?.dismiss()
            request.activity.checkFail(it["message"] as String)
        }
    }

}
