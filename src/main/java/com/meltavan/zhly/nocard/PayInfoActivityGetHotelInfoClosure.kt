/*
 * Builds a Submit request that posts the Param as JSON to the ticket-info URL. When the reply
 * status is "0000", it copies the reply fields into the PayInfoActivity's views and into its
 * startTime and whfid fields. Any other status changes nothing, and a network failure shows a
 * toast.
 */
package com.meltavan.zhly.nocard

import android.widget.EditText
import android.widget.TextView
import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.GET_TICKET_INFO
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

class PayInfoActivityGetHotelInfoClosure(private val activity: PayInfoActivity, private val pa: Param, private val lvbm: String) : (Submit) -> Unit {

    override fun invoke(submit: Submit) {
        submit.url = GET_TICKET_INFO
        submit.jsonParam = toParamString(pa)
        submit.success { data ->
            // fill the page with the ticket info of the hotel
            if (data.get<String>("status") == "0000") {
                activity.findViewById<TextView>(R.id.p_i_hotel_name).text = data.get<CharSequence>("lvmc")
                // This value comes from the constructor, not from the reply.
                activity.findViewById<TextView>(R.id.p_i_hotel_number).text = lvbm
                activity.findViewById<TextView>(R.id.p_i_last_time).text = data.get<CharSequence>("dqrq")
                // This is stored first because the service-term text below reads it back from the
                // activity.
                activity.startTime = data.get<String>("kssj")
                activity.whfid = data.get<String>("whfid")
                // A kssj of "A" and a dqsj of "B" give "A-B". A null dqsj prints as "null".
                activity.findViewById<TextView>(R.id.p_i_service_term).text = "${activity.startTime}-${data.get<Any?>("dqsj")}"
                // An amount of "30" shows as "30元".
                activity.findViewById<TextView>(R.id.p_i_service_pay).text = "${data.get<String>("amount")}元"
                activity.findViewById<EditText>(R.id.p_i_telephone).setText(data.get<CharSequence>("telphone"))
                activity.findViewById<EditText>(R.id.p_i_e_mail).setText(data.get<CharSequence>("mail"))
                activity.findViewById<EditText>(R.id.p_i_taxpayer_code).setText(data.get<CharSequence>("nsrsbh"))
                activity.findViewById<EditText>(R.id.p_i_taxpayer_name).setText(data.get<CharSequence>("nsrmc"))
                activity.findViewById<EditText>(R.id.p_i_address).setText(data.get<CharSequence>("dzdh"))
                activity.findViewById<EditText>(R.id.p_i_account_bank).setText(data.get<CharSequence>("khhjzh"))
            }
        }
        submit.fail { toast("网络错误", activity) }
    }
}
