/*
 * Runs a check-out screen. It loads guest or team rows from the server into showList, which
 * ExitRoomAdapter displays. The user can switch on a selection mode, pick rows into exitRoomList
 * and post those picks as check-out orders. A filter popup switches between staying guests
 * (exitState "0", default layout) and checked-out guests (exitState "1", the outList layout),
 * where each row's action button cancels a check-out through outCall. Closure classes handle the
 * network replies; they receive this activity and use its lists and dialog methods. isTeam records
 * which kind of list was loaded last, and it picks the endpoint and payload key that exitRoom
 * uses.
 */
package com.meltavan.zhly.exitroom

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.toast
import com.meltavan.tool.http.Http
import com.meltavan.tool.system.DateAndTime
import com.meltavan.tool.widget.openAnyViewWindowCenter
import com.meltavan.zhly.EXIT_ROOM_SINGLE
import com.meltavan.zhly.EXIT_ROOM_TEAM
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.isPT
import com.meltavan.zhly.locale
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.user
import com.meltavan.zhly.exchangeroom.ExchangeRoomAdapter
import com.meltavan.zhly.exitroom.ExitRoomAdapter.RoomInfo
import kotlinx.android.synthetic.main.activity_exit_room.*
import java.util.concurrent.atomic.AtomicReference

class ExitRoomActivity : AppCompatActivity() {

    /**
     * Always 0 and read-only outside; exchangeL compares against it and against CHECKOUT (1) to
     * pick the layout.
     */
    var DEF = 0
        private set
    /**
     * Set true by getTeam and false by getSingle. It decides where a row click goes, whether the
     * filter popup opens, which endpoint exitRoom posts to, and which form the success dialog
     * takes.
     */
    var isTeam = false
    var screenPop: PopupWindow? = null
    val stayRoomList = ArrayList<RoomInfo>()
    val teamList = ArrayList<RoomInfo>()
    /**
     * Rows behind e_r_list's adapter. They are cleared at the start of every load, and the
     * positions from item clicks index into this list.
     */
    val showList = ArrayList<RoomInfo>()
    /**
     * Filter values that the popup's confirm button fills in; both start empty, so the first
     * getSingle sends empty name and room filters.
     */
    var exitName = ""
    var exitNumber = ""
    // "0": guests still staying, "1": guests already checked out
    var exitState = "0"
    /**
     * Pending orders shared by row selection, allChange, exitRoom, showExitSuccess and outCall, so
     * each of these clears or rebuilds it before use.
     */
    val exitRoomList = ArrayList<ExitOrder>()
    val CHECKOUT = 1
    /**
     * Rows behind the checked-out list (e_r_out_list); outCall indexes into it by position.
     */
    val outList = ArrayList<RoomInfo>()
    /**
     * Handed to ExchangeRoomAdapter so that a row's action button reports its position to outCall.
     */
    val call : (Int) -> Unit = {outCall(it)}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit_room)
        e_r_bar.findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.exit_room)
        e_r_bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener { finish() }
        e_r_bar.findViewById<TextView>(R.id.bar_right).visibility = View.VISIBLE
        // In selection mode this button selects every row; outside it, the button switches
        // selection mode on.
        e_r_bar.findViewById<TextView>(R.id.bar_right).setOnClickListener {
            if ((e_r_list.adapter as ExitRoomAdapter).isChange)
                allChange()
            else
                exchangeMode()
        }
        // bar_right_1 is visible only in selection mode. It disables the confirm button, drops all
        // picks and leaves the mode.
        e_r_bar.findViewById<TextView>(R.id.bar_right_1).setOnClickListener {
            e_r_enter.isEnabled = false
            e_r_enter.background = resources.getDrawable(R.drawable.transparent_main_raid)
            exitRoomList.clear()
            exchangeMode()
        }
        e_r_single.setOnNotFastClick {
            getSingle(e_r_list, exitState)
        }
        e_r_team.setOnNotFastClick {
            getTeam()
        }
        e_r_screen.setOnClickListener {
            openScreen()
        }
        // Must be set before the getSingle call below, because getSingle casts e_r_list.adapter
        // and notifies it.
        e_r_list.adapter = ExitRoomAdapter(this, showList)
        e_r_list.setOnItemClickListener { _, view, position, _ ->
            if ((e_r_list.adapter as ExitRoomAdapter).isChange) {
                // In selection mode a click toggles the row. If exitRoomList already holds an
                // order whose ddlsh equals the row id, that order is removed and the mark is
                // cleared. Otherwise the `?: also` branch adds a new order.
                exitRoomList.firstOrNull { it.ddlsh == showList[position].id }
                    ?.also {
                        exitRoomList.remove(it)
                        view.findViewById<ImageView>(R.id.exit_room_choice)
                            .setImageResource(R.mipmap.choice_off)
                    } ?: also {
                    // The row id fills both ddlsh and tdid, and isTerritory becomes "1" or "0".
                    // For example, row id "A1" with isTerritory true gives ExitOrder("A1", "1",
                    // "A1", idCard, stayName, zjlx).
                    exitRoomList.add(
                        ExitOrder(
                            showList[position].id,
                            if (showList[position].isTerritory)
                                "1"
                            else
                                "0",
                            showList[position].id,
                            showList[position].idCard,
                            showList[position].stayName,
                            showList[position].zjlx
                        )
                    )
                    view.findViewById<ImageView>(R.id.exit_room_choice)
                        .setImageResource(R.mipmap.choice_on)
                }
                // Confirm is enabled as soon as one pick exists. exitRoom checks again for an
                // empty list before posting.
                if (exitRoomList.size > 0) {
                    e_r_enter.isEnabled = true
                    e_r_enter.background = resources.getDrawable(R.drawable.text_raid)
                }
            } else {
                // Outside selection mode a click opens details. Team rows pass id, stayName and
                // roomNumber as separate extras. Single rows pass the whole RoomInfo under INFO,
                // so RoomInfo must be Serializable or Parcelable for putExtra.
                if (isTeam) {
                    val intent = Intent(this, TeamInfoActivity::class.java)
                    intent.putExtra(TeamInfoActivity.TEAM_ID, showList[position].id)
                    intent.putExtra(TeamInfoActivity.TEAM_NAME, showList[position].stayName)
                    intent.putExtra(TeamInfoActivity.TEAM_NUMBER, showList[position].roomNumber)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, SingleInfoActivity::class.java)
                    intent.putExtra(SingleInfoActivity.INFO, showList[position])
                    startActivity(intent)
                }
            }
        }
        e_r_enter.setOnNotFastClick {
            exitRoom()
        }
        // First load: staying guests with no filters.
        getSingle(e_r_list, exitState)

        // The checked-out layout has its own bar, and its right button reopens the filter so the
        // user can switch back to staying guests.
        e_r_out_bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener { finish() }
        e_r_out_bar.findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.already_exit)
        e_r_out_bar.findViewById<TextView>(R.id.bar_right).setOnClickListener {
            openScreen()
        }
        // Each row's action is labelled as cancel check-out and reports its position through call.
        e_r_out_list.adapter = ExchangeRoomAdapter(this,
            outList,
            resources.getString(R.string.cancel_exit_room),
            "退房时间:",
            call)
    }

    /**
     * Shows the default layout for DEF or the checked-out layout for CHECKOUT; any other value
     * leaves both layouts as they are.
     */
    fun exchangeL(model: Int) {
        if (model == DEF) {
            e_r_out_l.visibility = View.GONE
            e_r_def_l.visibility = View.VISIBLE
        } else
            if (model == CHECKOUT) {
                e_r_out_l.visibility = View.VISIBLE
                e_r_def_l.visibility = View.GONE
            }
    }

    /**
     * Returns at once in team mode, so the filter only applies to single guests. Otherwise it
     * builds a new popup on every call and stores it in screenPop.
     */
    fun openScreen() {
        if (isTeam) return
        screenPop = openAnyViewWindowCenter(R.layout.view_nav_exit_screen,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP)
        screenPop?.contentView?.findViewById<View>(R.id.nav_exit_bar)?.findViewById<TextView>(R.id.bar_name)?.text = resources.getString(R.string.exit_room)
        screenPop?.contentView?.findViewById<View>(R.id.nav_exit_bar)?.findViewById<ImageView>(R.id.bar_left_back)?.setOnNotFastClick {
            screenPop?.dismiss()
        }
        // The two state tabs act as a radio pair: each one sets exitState, highlights itself and
        // resets the other tab.
        screenPop?.contentView?.findViewById<TextView>(R.id.nav_stay)?.setOnClickListener {
            exitState = "0"
            it.setBackgroundResource(R.drawable.nav_select_on)
            (it as TextView).setTextColor(resources.getColor(R.color.mainColor))
            screenPop?.contentView?.findViewById<TextView>(R.id.nav_exit_room)?.setTextColor(resources.getColor(R.color.black))
            screenPop?.contentView?.findViewById<TextView>(R.id.nav_exit_room)?.setBackgroundResource(R.drawable.nav_select_off)
        }
        screenPop?.contentView?.findViewById<TextView>(R.id.nav_exit_room)?.setOnClickListener {
            exitState = "1"
            it.setBackgroundResource(R.drawable.nav_select_on)
            (it as TextView).setTextColor(resources.getColor(R.color.mainColor))
            screenPop?.contentView?.findViewById<TextView>(R.id.nav_stay)?.setTextColor(resources.getColor(R.color.black))
            screenPop?.contentView?.findViewById<TextView>(R.id.nav_stay)?.setBackgroundResource(R.drawable.nav_select_off)
        }
        // Clicking the tab that matches the current exitState restores the previous choice's
        // highlight when the popup opens.
        if (exitState == "0")
            screenPop?.contentView?.findViewById<TextView>(R.id.nav_stay)?.performClick()
        else
            screenPop?.contentView?.findViewById<TextView>(R.id.nav_exit_room)?.performClick()
        screenPop?.contentView?.findViewById<TextView>(R.id.nav_cancel)?.setOnNotFastClick {
            screenPop?.dismiss()
        }
        // Confirm copies the name and room inputs into the filter fields, closes the popup, then
        // reloads. State "0" loads into e_r_list with the default layout, and "1" loads into
        // e_r_out_list with the checked-out layout.
        screenPop?.contentView?.findViewById<TextView>(R.id.nav_enter)?.setOnNotFastClick {
            exitName = screenPop?.contentView?.findViewById<EditText>(R.id.nav_input_name)?.text.toString()
            exitNumber = screenPop?.contentView?.findViewById<EditText>(R.id.nav_input_room_number)?.text.toString()
            screenPop?.dismiss()
            if (exitState == "0") {
                exchangeL(DEF)
                getSingle(e_r_list, exitState)
            } else {
                exchangeL(CHECKOUT)
                getSingle(e_r_out_list, exitState)
            }
        }
    }

    /**
     * Resets the title and tab colours and marks single mode. It empties showList and redraws
     * before the request, so old rows disappear while the request is pending. The closure gets
     * listView, the state parameter (which shadows the field) and the optional load dialog, and it
     * decides where the results land.
     */
    fun getSingle(listView: ListView, exitState: String, load: Dialog? = null) {
        e_r_bar.findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.exit_room)
        e_r_single.setTextColor(resources.getColor(R.color.mainColor))
        e_r_team.setTextColor(resources.getColor(R.color.blackPrimary))
        isTeam = false
        showList.clear()
        (e_r_list.adapter as BaseAdapter).notifyDataSetChanged()
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("xm", exitName)
            .addData("fjbm", exitNumber)
            .addData("sftf", exitState)
            .addData("locale", locale)
        Http.postjson(ExitRoomActivityGetSingleClosure(this, param, exitState, listView, load))
    }

    /**
     * Team counterpart of getSingle: it sends only lvbm and locale, without filters, and the team
     * closure handles the reply.
     */
    fun getTeam() {
        e_r_bar.findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.team_exit_room)
        e_r_team.setTextColor(resources.getColor(R.color.mainColor))
        e_r_single.setTextColor(resources.getColor(R.color.blackPrimary))
        isTeam = true
        showList.clear()
        (e_r_list.adapter as BaseAdapter).notifyDataSetChanged()
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("locale", locale)
        Http.postjson(ExitRoomActivityGetTeamClosure(this, param))
    }

    /**
     * Updates the bar from the old isChange value and then flips it. Entering selection mode shows
     * the all_change label and reveals bar_right_1; leaving shows the select label and hides it.
     * notifyDataSetChanged makes rows redraw their marks.
     */
    fun exchangeMode() {
        if ((e_r_list.adapter as ExitRoomAdapter).isChange) {
            e_r_bar.findViewById<TextView>(R.id.bar_right).text = resources.getString(R.string.select)
            e_r_bar.findViewById<TextView>(R.id.bar_right_1).visibility = View.GONE
        } else {
            e_r_bar.findViewById<TextView>(R.id.bar_right).text = resources.getString(R.string.all_change)
            e_r_bar.findViewById<TextView>(R.id.bar_right_1).visibility = View.VISIBLE
        }
        (e_r_list.adapter as ExitRoomAdapter).isChange =
            (e_r_list.adapter as ExitRoomAdapter).isChange.not()
        (e_r_list.adapter as ExitRoomAdapter).notifyDataSetChanged()
    }

    /**
     * Rebuilds exitRoomList as one order per showList row, so repeated taps never duplicate
     * orders; three rows give three orders. The adapter's allChange flag makes every row draw as
     * checked. When showList is empty, the confirm button is left unchanged.
     */
    fun allChange() {
        exitRoomList.clear()
        showList.forEach {
            exitRoomList.add(
                ExitOrder(
                    it.id,
                    if (it.isTerritory)
                        "1"
                    else
                        "0",
                    it.id,
                    it.idCard,
                    it.stayName,
                    it.zjlx
                )
            )
        }
        if (exitRoomList.size > 0) {
            e_r_enter.isEnabled = true
            e_r_enter.background = resources.getDrawable(R.drawable.text_raid)
        }
        (e_r_list.adapter as ExitRoomAdapter).allChange = true
        (e_r_list.adapter as ExitRoomAdapter).notifyDataSetChanged()
    }

    fun exitRoom() {
        // Shows a toast asking the user to pick people and sends nothing when no order is
        // selected.
        if (exitRoomList.size == 0) {
            toast("请勾选人员信息", this)
            return
        }
        val param = buildParam()
            .addData("lvbm", user.lvbm)
        // Holds the endpoint for the closure. Team mode sends the list under "tftdlist" to
        // EXIT_ROOM_TEAM; single mode sends it under "tfrylist" to EXIT_ROOM_SINGLE.
        val url = AtomicReference<String?>("")
        if (isTeam) {
            param.addData("tftdlist", exitRoomList)
            url.set(EXIT_ROOM_TEAM)
        } else {
            param.addData("tfrylist", exitRoomList)
            url.set(EXIT_ROOM_SINGLE)
        }
        // The loading dialog goes to the closure along with the request.
        val load = onLoad()
        Http.postjson(ExitRoomActivityExitRoomClosure(this, url, param, load))
    }

    fun showExitSuccess() {
        // Declared before the builder so the click lambdas capture the variable. It is assigned
        // only after show(), so the buttons reach the live dialog.
        var success: AlertDialog? = null
        AlertDialog.Builder(this@ExitRoomActivity).also { b ->
            val v = layoutInflater.inflate(R.layout.dialog_exit_success, null, false)
            // Single mode: with more than one pick, the detail rows l0 and l1 are hidden. The
            // detail values come from the showList row whose id matches the first order's ddlsh,
            // so showList must still hold that row. Cancel passes all current picks with that row
            // to cancelExitRoom.
            if (isTeam.not()) {
                if (exitRoomList.size > 1) {
                    v.findViewById<LinearLayout>(R.id.exit_log_l0).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.exit_log_l1).visibility = View.GONE
                }
                val info = showList.firstOrNull { exitRoomList[0].ddlsh == it.id }
                v.findViewById<TextView>(R.id.exit_log_name).text = "姓名:${info?.stayName}"
                v.findViewById<TextView>(R.id.exit_log_stay_time).text = "入住时间:${info?.stayTime}"
                v.findViewById<TextView>(R.id.exit_log_room_number).text =
                    "房间号:${info?.roomNumber}"
                v.findViewById<TextView>(R.id.exit_log_exit_time).text =
                    "退房时间:${DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")}"
                v.findViewById<TextView>(R.id.exit_log_exit_result).setOnNotFastClick {
                    cancelExitRoom(info!!, exitRoomList, success)
                }
            } else {
                v.findViewById<LinearLayout>(R.id.exit_log_l0).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.exit_log_l1).visibility = View.GONE
                v.findViewById<TextView>(R.id.exit_log_exit_result).setOnClickListener {
                    toast("团队退房不支持取消", this@ExitRoomActivity)
                }
                exitRoomList.clear()
            }
            // Closing the dialog clears the picks and disables confirm, so the next check-out
            // starts from an empty selection.
            v.findViewById<TextView>(R.id.exit_log_exit_dismiss).setOnNotFastClick {
                exitRoomList.clear()
                success?.dismiss()
                e_r_enter.isEnabled = false
                e_r_enter.background = resources.getDrawable(R.drawable.transparent_main_raid)
            }
            b.setView(v)
            // setCancelable(false) leaves the dismiss button as the only way to close the dialog.
            success = b.show().apply { setCancelable(false) }
        }
    }

    /**
     * Posts the given orders under "qxtflist". The closure gets the success dialog (null when
     * called from outCall) plus form and list, which it uses for the follow-up.
     */
    fun cancelExitRoom(form: RoomInfo, list: ArrayList<ExitOrder>, success: AlertDialog?) {
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("qxtflist", list)
        val load = onLoad()
        Http.postjson(ExitRoomActivityCancelExitRoomClosure(this, param, success, list, form, load))
    }

    /**
     * Replaces all picks with the single order built from outList row pos, using the same mapping
     * as row selection, then cancels it without a success dialog.
     */
    fun outCall(pos: Int) {
        exitRoomList.clear()
        exitRoomList.add(
            ExitOrder(
                outList[pos].id,
                if (outList[pos].isTerritory)
                    "1"
                else
                    "0",
                outList[pos].id,
                outList[pos].idCard,
                outList[pos].stayName,
                outList[pos].zjlx
            )
        )
        cancelExitRoom(outList[pos], exitRoomList, null)
    }

    /**
     * isPT picks one of two layouts. An empty name hides the detail views, and each layout hides a
     * different set by its own IDs.
     */
    fun showCancelExitRoom(name: String, stayTime: String, roomNumber: String) {
        // Lets the back-button closure, which is built before show(), reach the dialog that is set
        // after show() returns.
        val dialog = AtomicReference<AlertDialog?>(null)
        AlertDialog.Builder(this@ExitRoomActivity).also { b ->
            val v: View
            if (isPT()) {
                v = layoutInflater.inflate(R.layout.dialog_cancel_exit_room_success, null, false)
                if (name == "") {
                    v.findViewById<LinearLayout>(R.id.cancel_exit_log_l0).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.cancel_exit_log_l1).visibility = View.GONE
                } else {
                    v.findViewById<TextView>(R.id.cancel_exit_log_name).text = "姓名:$name"
                    v.findViewById<TextView>(R.id.cancel_exit_log_stay_time).text =
                        "入住时间:$stayTime"
                    v.findViewById<TextView>(R.id.cancel_exit_log_room_number).text =
                        "房间号:$roomNumber"
                    v.findViewById<TextView>(R.id.cancel_exit_log_exit_time).text =
                        "取消退房时间:${DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")}"
                }
            } else {
                v = layoutInflater.inflate(R.layout.dialog_cancel_exit_room_success_wyf,
                    null,
                    false)
                if (name == "") {
                    v.findViewById<TextView>(R.id.cancel_exit_log_name).visibility = View.GONE
                    v.findViewById<TextView>(R.id.cancel_exit_log_room_number).visibility =
                        View.GONE
                    v.findViewById<TextView>(R.id.cancel_exit_log_l1).visibility = View.GONE
                } else {
                    v.findViewById<TextView>(R.id.cancel_exit_log_name).text = "姓名:$name"
                    v.findViewById<TextView>(R.id.cancel_exit_log_stay_time).text = "入住时间:$stayTime"
                    v.findViewById<TextView>(R.id.cancel_exit_log_room_number).text =
                        "房间号:$roomNumber"
                    v.findViewById<TextView>(R.id.cancel_exit_log_exit_time).text =
                        "取消退房时间:${DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")}"
                }
            }
            v.findViewById<TextView>(R.id.cancel_exit_log_back)
                .setOnNotFastClick(ExitRoomActivityShowCancelExitRoomClosure(dialog))
            b.setView(v)
            dialog.set(b.show())
        }
    }

    /**
     * Reloads the kind of list shown last, for example after returning from a detail screen.
     * Single mode always reloads into e_r_list with the current exitState.
     */
    override fun onRestart() {
        super.onRestart()
        if (isTeam) {
            getTeam()
        } else {
            getSingle(e_r_list, exitState)
        }
    }

    /**
     * One person's order, sent inside the check-out and cancel lists. Every construction site
     * fills ddlsh and tdid with the same row id, and sfjn with "1" or "0" from isTerritory.
     */
    data class ExitOrder(
        val ddlsh: String,
        val sfjn: String,
        val tdid: String,
        val zjhm: String,
        val xm: String,
        val zjlx: String
    )
}
