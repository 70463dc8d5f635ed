/*
 * Screen for paying the service fee. On creation it wires the back button, the ticket-type picker,
 * the agreement link and the pay button, then asks for hotel data. openTicketType keeps the chosen
 * invoice type in ticketType. toPay refuses to go on until the signature images and the agreement
 * phone are set in PaySignActivity and PayAgreementActivity. It then gathers the invoice fields
 * into a param and posts it through PayInfoActivityToPayClosure with a loading dialog.
 */
package com.meltavan.zhly.nocard

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.tool.widget.openAnyViewWindowCenter
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.user
import com.meltavan.zhly.widget.Picker
import java.util.concurrent.atomic.AtomicReference

//服务费缴纳：开票信息、服务协议、扫码支付
class PayInfoActivity : AppCompatActivity() {
    var startTime: String? = ""
    /**
     * toPay sends null as an empty string.
     */
    var whfid: String? = ""
    /**
     * Used both as an index into ticketTypes and as the fplx value, so 0 and 1 are the only values
     * it takes here.
     */
    var ticketType = 0
    /**
     * Each entry's id equals its position, and the select closure depends on that because it
     * parses the id as the index.
     */
    private val ticketTypes = arrayListOf(Picker.GetConfigReq("0", "普通发票"), Picker.GetConfigReq("1", "专用发票"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_info)
        val bar = findViewById<View>(R.id.p_i_bar)
        bar.findViewById<TextView>(R.id.bar_name).text = "服务费缴纳"
        bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.p_i_ticket_type).setOnNotFastClick { openTicketType() }
        findViewById<TextView>(R.id.p_i_agreement).setOnNotFastClick {
            startActivity(Intent(this, PayAgreementActivity::class.java))
        }
        findViewById<TextView>(R.id.p_i_to_pay).setOnNotFastClick { toPay() }
        getHotelInfo()
    }

    fun getHotelInfo() {
        // The closure gets lvbm both inside the param and as a separate argument.
        Http.postjson(PayInfoActivityGetHotelInfoClosure(this, buildParam().addData("lvbm", user.lvbm), user.lvbm))
    }

    fun openTicketType() {
        // Holds the choice the user has made but not yet confirmed. It stays null until the picker
        // fires onSelect, so confirming without moving the picker keeps the old ticketType.
        val selectIndex = AtomicReference<Int?>(null)
        val popup = openAnyViewWindowCenter(
            R.layout.pop_nation_view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        val picker = popup.contentView.findViewById<Picker>(R.id.pop_nation_list)
        picker.setData(ticketTypes)
        picker.setOnSelectListener(PayInfoActivityOpenTicketTypeSelectClosure(selectIndex))
        // Called after the listener is set, so it fires defSelect, which the closure ignores. That
        // leaves selectIndex null.
        picker.setSelected(ticketType)
        popup.contentView.findViewById<View>(R.id.pop_nation_cancel).setOnClickListener(PayInfoActivityOpenTicketTypeClosure(popup))
        popup.contentView.findViewById<View>(R.id.pop_nation_enter).setOnClickListener {
            // Cancel leaves ticketType alone. Only this button applies the pending index and
            // updates the label.
            ticketType = selectIndex.get() ?: ticketType
            findViewById<TextView>(R.id.p_i_ticket_type).text = ticketTypes[ticketType].msg
            popup.dismiss()
        }
    }

    /**
     * Returns the current text of an EditText as a String.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    fun toPay() {
        // These values live in other activities' static fields. If any is missing, the user is
        // sent back to sign the agreement and nothing is posted.
        if (PaySignActivity.assembleBitmap == null || PaySignActivity.signBitmap == null || PayAgreementActivity.phone.isEmpty()) {
            toast("请先签署服务协议", this)
            return
        }
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("whfid", whfid ?: "")
            .addData("fplx", ticketType.toString())
            .addData("telphone", text(R.id.p_i_telephone))
            .addData("mail", text(R.id.p_i_e_mail))
            .addData("nsrsbh", text(R.id.p_i_taxpayer_code))
            .addData("nsrmc", text(R.id.p_i_taxpayer_name))
            .addData("dzdh", text(R.id.p_i_address))
            .addData("khhjzh", text(R.id.p_i_account_bank))
            .addData("phone", PayAgreementActivity.phone)
        // The loading dialog is passed to the closure along with the param.
        val log = onLoad(this)
        Http.postjson(PayInfoActivityToPayClosure(this, param, log))
    }
}
