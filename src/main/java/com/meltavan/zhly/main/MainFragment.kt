/*
 * Shows the main dashboard: it picks a layout by isPT(), wires each tile either to another
 * activity or to the state fragment, and fills room statistics from the server. When the view is
 * created it fetches the district list for the user. The first entry becomes the shared locale and
 * triggers a statistics request. Picking another district from the popup sets locale again and
 * requests again. onStart also requests statistics with whatever locale currently holds. Selection
 * depends on the key list and value list of locales sharing one index order.
 */
package com.meltavan.zhly.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.meltavan.tool.http.Http
import com.meltavan.tool.system.DateAndTime
import com.meltavan.tool.toast
import com.meltavan.tool.widget.openUnterTheViewListWindow
import com.meltavan.zhly.GET_LOCALES
import com.meltavan.zhly.R
import com.meltavan.zhly.TOTAL_ROOM_INFO
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.dataform.DataFormActivity
import com.meltavan.zhly.exchangeroom.ExchangeRoomActivity
import com.meltavan.zhly.exitroom.ExitRoomActivity
import com.meltavan.zhly.invoice.InvoiceRecordActivity
import com.meltavan.zhly.invoice.PayInvoiceActivity
import com.meltavan.zhly.isPT
import com.meltavan.zhly.locale
import com.meltavan.zhly.nocard.NoCardStayActivity
import com.meltavan.zhly.noCardSupport
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.stayroom.StayRoomActivity
import com.meltavan.zhly.teamstay.TeamStayActivity
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user

class MainFragment : Fragment() {
    /**
     * Maps the display name (bmmc) to the code (bmdm) from the locale response. mutableMapOf keeps
     * insertion order, so index i of the key list and of the value list refer to the same entry. A
     * repeated name keeps its first position but takes the last code.
     */
    private val locales = mutableMapOf<String, String>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // isPT chooses between two layouts. Only in the non-PT case does init make the district
        // selector main_s_qh clickable; otherwise it is hidden.
        return if (isPT()) {
            inflater.inflate(R.layout.fragment_main, container, false)
        } else {
            inflater.inflate(R.layout.fragment_main_wyf, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Exceptions from the click wiring or from starting the locale request are printed rather
        // than thrown, so a failure in one does not crash the fragment.
        try {
            init()
            initLocale()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun init() {
        // The header lookups are guarded on their own, so an exception here still lets the click
        // wiring below run.
        try {
            requireView().findViewById<TextView>(R.id.main_hotel_name).text = user.lvmc
            requireView().findViewById<TextView>(R.id.main_login_time).text =
                "当前登录时间:${DateAndTime.getNowDate()}"
            requireView().findViewById<TextView>(R.id.mine_hotel_name).text.length
        } catch (_: Exception) {
        }

        if (isPT()) {
            requireView().findViewById<TextView>(R.id.main_s_qh).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.main_s_qh).setOnClickListener {
                if (activity != null) {
                    // The popup lists district names in map order. The chosen index goes to
                    // selectLocale, which reads the code at the same index.
                    openUnterTheViewListWindow(
                        activity as Activity,
                        requireView().findViewById(R.id.main_s_qh),
                        locales.map { "${it.key}" }) { index ->
                        selectLocale(index)
                    }
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.main_stay_number_ll)
            .setOnClickListener { startActivity(Intent(activity, ExchangeRoomActivity::class.java)) }
        requireView().findViewById<LinearLayout>(R.id.main_to_invoice_record)
            .setOnClickListener { startActivity(Intent(activity, InvoiceRecordActivity::class.java)) }
        requireView().findViewById<ImageView>(R.id.main_to_invoice_pay)
            .setOnClickListener { startActivity(Intent(activity, PayInvoiceActivity::class.java)) }
        requireView().findViewById<LinearLayout>(R.id.main_exit_number_ll).setOnClickListener {

        }
        // Both room-count tiles call toStateFragment, so the host activity must be a MainActivity
        // or the cast throws.
        requireView().findViewById<LinearLayout>(R.id.main_stay_room_number_ll)
            .setOnClickListener {
                (activity as MainActivity).toStateFragment()
            }
        requireView().findViewById<LinearLayout>(R.id.main_null_room_number_ll)
            .setOnClickListener {
                (activity as MainActivity).toStateFragment()
            }
        requireView().findViewById<LinearLayout>(R.id.main_occupancy_rate_ll).setOnClickListener {

        }
        requireView().findViewById<ImageView>(R.id.main_to_stay_room).setOnClickListener {
            startActivity(Intent(activity, StayRoomActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.main_to_exit_room).setOnClickListener {
            startActivity(Intent(activity, ExitRoomActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.main_to_exchange_room).setOnClickListener {
            startActivity(Intent(activity, ExchangeRoomActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.main_to_team_stay).setOnClickListener {
            startActivity(Intent(activity, TeamStayActivity::class.java))
        }
        // Without no-card support the button stays clickable but only shows a toast.
        if (noCardSupport) {
            requireView().findViewById<ImageView>(R.id.main_to_no_card).setOnClickListener {
                startActivity(Intent(activity, NoCardStayActivity::class.java))
            }
        } else {
            requireView().findViewById<ImageView>(R.id.main_to_no_card).setOnClickListener {
                toast("该地市暂未开通该功能", activity!!)
            }
        }
        requireView().findViewById<LinearLayout>(R.id.main_to_report_form)
            .setOnClickListener { startActivity(Intent(activity, DataFormActivity::class.java)) }
    }

    fun initLocale() {
        val param = buildParam().addData("lvbm", user.lvbm).addData("phone", user.phone)
        Http.postjson {
            url = GET_LOCALES
            jsonParam = param.toParamString()
            success {
                // Only status 0000 is handled. The result is cast to a list of maps whose bmmc and
                // bmdm entries are added to locales. Any other status leaves the map and the
                // selector untouched.
                if (it["status"] == "0000") {
                    @Suppress("UNCHECKED_CAST")
                    it["result"].run {
                        this as java.util.ArrayList<Map<String, Any>>
                    }.forEach { arre ->
                        locales[arre["bmmc"].toString()] = arre["bmdm"].toString()
                    }
                    // If there are entries, the first district becomes the default label and
                    // locale, and statistics are fetched for it. If there are none, the selector
                    // is hidden.
                    if (!locales.isNullOrEmpty()) {
                        if (requireView().findViewById<TextView>(R.id.main_s_qh) != null) {
                            requireView().findViewById<TextView>(R.id.main_s_qh).text =
                                "区县:${locales.map { "${it.key}" } [0]}"
                        }
                        locale = locales.map { "${it.value}" } [0]
                        initData()
                    } else {
                        if (requireView().findViewById<TextView>(R.id.main_s_qh) != null) {
                            requireView().findViewById<TextView>(R.id.main_s_qh).visibility =
                                View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * position comes from the popup and indexes both lists. For example, with entries A→01 and
     * B→02, position 1 sets locale to 02 and the label to B.
     */
    private fun selectLocale(position: Int) {
        locale = locales.map { "${it.value}" } [position]
        requireView().findViewById<TextView>(R.id.main_s_qh).text =
            "区县:${locales.map { "${it.key}" } [position]}"
        initData()
        // The loading dialog is dismissed after a fixed 1000 ms, not when the statistics response
        // arrives.
        val dialog = onLoad(this)
        Handler().postDelayed({
            dialog.dismiss()
        }, 1000)
    }

    /**
     * Runs each time the fragment starts, so statistics refresh when returning from the activities
     * opened here. The first time, this runs before the locale response arrives, so it uses the
     * locale value held at that moment.
     */
    override fun onStart() {
        super.onStart()
        try {
            initData()
        } catch (_: Exception) {
        }
    }

    /**
     * Each response field is cast straight to CharSequence. zzrs, tfrs, yzfjs, wzfjs and rzl fill
     * the stay, exit, occupied-room, empty-room and occupancy-rate texts.
     */
    private fun initData() {
        val param = buildParam().addData("lvbm", user.lvbm).addData("locale", locale)
        Http.postjson {
            url = TOTAL_ROOM_INFO
            jsonParam = param.toParamString()
            success {
                if (it["status"] == "0000") {
                    // Checking view for null skips the updates when the response arrives after the
                    // view has been destroyed, where requireView would throw.
                    if (view?.findViewById<TextView>(R.id.main_stay_number) != null) {
                        requireView().findViewById<TextView>(R.id.main_stay_number).text =
                            it["zzrs"] .run { this as CharSequence }
                        requireView().findViewById<TextView>(R.id.main_exit_number).text =
                            it["tfrs"] .run { this as CharSequence }
                        requireView().findViewById<TextView>(R.id.main_stay_room_number).text =
                            it["yzfjs"] .run { this as CharSequence }
                        requireView().findViewById<TextView>(R.id.main_null_room_number).text =
                            it["wzfjs"] .run { this as CharSequence }
                        requireView().findViewById<TextView>(R.id.main_occupancy_rate).text =
                            it["rzl"] .run { this as CharSequence }
                    }
                }
            }
        }
    }

}
