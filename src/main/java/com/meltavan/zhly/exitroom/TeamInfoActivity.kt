/*
 * Shows a team's occupants in a list and lets the user pick some or all of them and submit them
 * for room exit. onCreate wires up the title bar and the list, reads the team id, name and number
 * from the intent extras, then loads the rows through getTeamInfo, whose request is handed to a
 * closure class that holds this activity. The right bar button switches the adapter into selection
 * mode or, when it is already selecting, selects everyone. Tapping a row in selection mode adds or
 * removes an ExitOrder in exitRoomList. exitRoom posts that list, showExitSuccess shows a result
 * dialog and reloads the team, and the dialog can post the same list again to cancel the exit.
 */
package com.meltavan.zhly.exitroom

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.meltavan.tool.toast
import com.meltavan.tool.http.Http
import com.meltavan.tool.system.DateAndTime
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.user

class TeamInfoActivity : AppCompatActivity() {

    /**
     * showList is the adapter's backing list, passed by reference, so every adapter redraw reads
     * whatever is currently in it; exitRoomList holds the orders selected for submission.
     */
    val showList = arrayListOf<ExitRoomAdapter.RoomInfo>()
    val exitRoomList = arrayListOf<ExitRoomActivity.ExitOrder>()

    var teamId = ""
    /**
     * teamState is sent as ryzt with every getTeamInfo request, and nothing in this class changes
     * it from "1".
     */
    var teamState = "1"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_info)

        findViewById<View>(R.id.t_i_bar)
            .findViewById<TextView>(R.id.bar_name)
            .text = resources.getString(R.string.team_exit_room)

        findViewById<View>(R.id.t_i_bar)
            .findViewById<ImageView>(R.id.bar_left_back)
            .setOnClickListener {
                finish()
            }

        findViewById<View>(R.id.t_i_bar)
            .findViewById<TextView>(R.id.bar_right)
            .visibility = View.VISIBLE

        findViewById<View>(R.id.t_i_bar)
            .findViewById<TextView>(R.id.bar_right)
            .setOnClickListener {

                // The action depends on the adapter's current mode: in selection mode every row is
                // selected, otherwise selection mode is entered.
                val adapter = findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter
                if (adapter.isChange) {
                    allChange()
                } else {
                    exchangeMode()
                }
            }

        // bar_right_1 leaves selection mode: it disables the submit button, drops every selected
        // order, and flips the mode back through exchangeMode.
        findViewById<View>(R.id.t_i_bar)
            .findViewById<TextView>(R.id.bar_right_1)
            .setOnClickListener {
                findViewById<TextView>(R.id.t_i_enter).isEnabled = false
                findViewById<TextView>(R.id.t_i_enter)
                    .background = resources.getDrawable(R.drawable.transparent_main_raid)
                exitRoomList.clear()
                exchangeMode()
            }

        findViewById<ListView>(R.id.t_i_list).adapter = ExitRoomAdapter(this, showList)
        findViewById<ListView>(R.id.t_i_list).setOnItemClickListener { parent, view, position, id ->

            val adapter = findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter
            // Outside selection mode, row taps do nothing.
            if (adapter.isChange) {

                // A row is matched by its id against each order's ddlsh, so a second tap removes
                // the order and a third adds a fresh one; the checkbox image is changed on the row
                // view directly rather than through a redraw.
                val hasList = exitRoomList.firstOrNull { it.ddlsh == showList[position].id }
                if (hasList != null) {

                    exitRoomList.remove(hasList)
                    view.findViewById<ImageView>(R.id.exit_room_choice).setImageResource(R.mipmap.choice_off)

                } else {
                    // The row id fills both the first and third positions of ExitOrder, and
                    // isTerritory becomes "1" or "0".
                    val exitOrder = ExitRoomActivity.ExitOrder(showList[position].id, if (showList[position].isTerritory) "1" else "0", showList[position].id, showList[position].idCard, showList[position].stayName, showList[position].zjlx)
                    exitRoomList.add(exitOrder)
                    view.findViewById<ImageView>(R.id.exit_room_choice).setImageResource(R.mipmap.choice_on)
                }

                // The submit button is only ever enabled here, not disabled when the last
                // selection is removed; in that case exitRoom's empty check stops the request.
                if (exitRoomList.size > 0) {
                    findViewById<TextView>(R.id.t_i_enter).isEnabled = true
                    findViewById<TextView>(R.id.t_i_enter).background = resources.getDrawable(R.drawable.text_raid)
                }
            }
        }


        findViewById<TextView>(R.id.t_i_enter).setOnNotFastClick {
            exitRoom()
        }

        // The caller is expected to supply TEAM_ID, because the result is assigned to the non-null
        // teamId.
        teamId = intent.getStringExtra(TEAM_ID)
        findViewById<TextView>(R.id.t_i_team_name).text = intent.getStringExtra(TEAM_NAME)
        findViewById<TextView>(R.id.t_i_team_number).text = intent.getStringExtra(TEAM_NUMBER)
        getTeamInfo()
    }

    /**
     * The request carries the user's lvbm, the team id and teamState; the closure receives both
     * the activity and these parameters.
     */
    fun getTeamInfo() {
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("tdid", teamId)
            .addData("ryzt", teamState)
        Http.postjson(TeamInfoActivityGetTeamInfoClosure(this, param))
    }

    /**
     * The labels follow the mode before it flips: leaving selection mode shows the select label
     * and hides bar_right_1, entering it shows the all-select label and bar_right_1. The flag is
     * then inverted and the list redrawn.
     */
    fun exchangeMode(){

        if ((findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter).isChange) {
            findViewById<View>(R.id.t_i_bar)
                .findViewById<TextView>(R.id.bar_right)
                .text = resources.getString(R.string.select)

            findViewById<View>(R.id.t_i_bar)
                .findViewById<TextView>(R.id.bar_right_1)
                .visibility = View.INVISIBLE
        } else {
            findViewById<View>(R.id.t_i_bar)
                .findViewById<TextView>(R.id.bar_right)
                .text = resources.getString(R.string.all_change)

            findViewById<View>(R.id.t_i_bar)
                .findViewById<TextView>(R.id.bar_right_1)
                .visibility = View.VISIBLE
        }
        (findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter).isChange =
            !(findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter).isChange

        (findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter).notifyDataSetChanged()
    }

    /**
     * Rebuilds exitRoomList from every row in showList, so earlier picks are replaced rather than
     * duplicated; with an empty showList the list stays empty and the submit button is left
     * unchanged.
     */
    fun allChange() {

        exitRoomList.clear()
        showList.forEach {
            val exitOrder = ExitRoomActivity.ExitOrder(
                it.id,
                if (it.isTerritory) "1" else "0",
                it.id,
                it.idCard,
                it.stayName,
                it.zjlx
            )
            exitRoomList.add(exitOrder)
        }

        if (exitRoomList.size > 0) {
            findViewById<TextView>(R.id.t_i_enter).isEnabled = true
            findViewById<TextView>(R.id.t_i_enter).background = resources.getDrawable(R.drawable.text_raid)
        }
        (findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter).allChange = true
        (findViewById<ListView>(R.id.t_i_list).adapter as ExitRoomAdapter).notifyDataSetChanged()
    }

    fun exitRoom(){


        // With nothing selected, a toast asks the user to tick people and no request is sent.
        if (exitRoomList.size == 0){
            toast("请勾选人员信息",this)
            return
        }
        // The whole exitRoomList is sent under tfrylist.
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("tfrylist", exitRoomList)
        Http.postjson(TeamInfoActivityExitRoomClosure(this, param))

    }

    fun showExitSuccess() {

        var success: androidx.appcompat.app.AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.dialog_exit_success, null, false).apply {
            // With exactly one order, its row is looked up in showList by id to fill in the
            // details; if that id is gone, roomInfo is null and each field reads "null".
            if (exitRoomList.size == 1) {
                val roomInfo = showList.firstOrNull { exitRoomList[0].ddlsh == it.id }
                findViewById<TextView>(R.id.exit_log_name).text = "姓名:" + roomInfo?.stayName
                findViewById<TextView>(R.id.exit_log_stay_time).text = "入住时间:" + roomInfo?.stayTime
                findViewById<TextView>(R.id.exit_log_room_number).text = "房间号:" + roomInfo?.roomNumber
                findViewById<TextView>(R.id.exit_log_exit_time).text = "退房时间" + DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")
            } else {
                findViewById<LinearLayout>(R.id.exit_log_l0).visibility = View.GONE
                findViewById<LinearLayout>(R.id.exit_log_l1).visibility = View.GONE
            }
            // This button posts the same exitRoomList as a cancellation; success is captured by
            // the lambda and has already been assigned by builder.show() before any click can
            // happen.
            findViewById<TextView>(R.id.exit_log_exit_result).setOnNotFastClick {
                cancelExitRoom(success)
            }

            // Clearing the selection on dismiss means the next exit starts with nothing selected.
            findViewById<TextView>(R.id.exit_log_exit_dismiss).setOnNotFastClick {
                exitRoomList.clear()
                success?.dismiss()
            }
        })

        success = builder.show()
        // The dialog can then only be closed through its two buttons.
        success.setCancelable(false)

        // The team is reloaded while the dialog is still open, and exitRoomList is kept for a
        // possible cancel.
        getTeamInfo()
    }

    /**
     * Sends exitRoomList under qxtflist and hands the dialog to the closure.
     */
    fun cancelExitRoom(success: androidx.appcompat.app.AlertDialog?) {
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("qxtflist", exitRoomList)
        Http.postjson(TeamInfoActivityCancelExitRoomClosure(this, param, success))
    }



    /**
     * These are the intent extra keys under which the caller passes the team id, name and number
     * that onCreate reads.
     */
    companion object {

        val TEAM_ID = "TEAM_ID"
        val TEAM_NAME = "TEAM_NAME"
        val TEAM_NUMBER = "TEAM_NUMBER"

    }
}
