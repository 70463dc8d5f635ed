/*
 * Shows one guest's stay record passed in through the INFO extra and lets the user check the guest
 * out, then undo that checkout. onCreate turns the RoomInfo into a one-entry exitRoomList, which
 * both the checkout and the cancel requests send, and then calls getInfo. A successful checkout
 * opens a non-cancelable dialog whose result button sends the cancel request. When the cancel
 * succeeds, that dialog closes, a cancel dialog shows the same guest fields, and getInfo runs
 * again; the checkout dialog's dismiss button finishes the activity.
 */
package com.meltavan.zhly.exitroom

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.http.Http
import com.meltavan.tool.system.DateAndTime
import com.meltavan.tool.toast
import com.meltavan.zhly.CANCEL_EXIT_ROOM
import com.meltavan.zhly.EXIT_ROOM_SINGLE
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.isPT
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import kotlinx.android.synthetic.main.activity_single_info.*
import java.util.concurrent.atomic.AtomicReference

class SingleInfoActivity : AppCompatActivity() {

    /**
     * Filled in onCreate with one order; exitRoom sends it as tfrylist and cancelExitRoom as
     * qxtflist.
     */
    val exitRoomList: ArrayList<ExitRoomActivity.ExitOrder> =
        ArrayList()

    /**
     * Assigned in onCreate before any request; getInfo reads its id and isTerritory, so calling
     * getInfo earlier would throw.
     */
    lateinit var exit: ExitRoomAdapter.RoomInfo

    companion object {
        val INFO = "INFO"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_info)
        // A missing extra, or one of another type, makes this cast throw, so the starting intent
        // must carry a RoomInfo under INFO.
        exit = intent.getSerializableExtra(INFO) as ExitRoomAdapter.RoomInfo
        // isTerritory true gives "1" and false gives "0"; getInfo derives the same value again for
        // its own request.
        val sfjn = if (exit.isTerritory) "1" else "0"
        exitRoomList.add(ExitRoomActivity.ExitOrder(exit.id, sfjn, "", exit.idCard, exit.stayName,exit.zjlx))

        s_i_bar.findViewById<ImageView>(R.id.bar_left_back)
            .setOnClickListener {
                finish()
            }
        s_i_bar.findViewById<TextView>(R.id.bar_name)
            .run { text = resources.getString(R.string.des) }

        // 手动做点击防抖
        s_i_enter.setOnNotFastClick {
            exitRoom()
        }

        getInfo()
    }

    // 请求客人信息
    fun getInfo() {
        // Each call starts from a fresh buildParam result and adds lvbm, the order id and the same
        // territory flag; the response is left to SingleInfoActivityGetInfoClosure.
        var data =
            buildParam()
        data = data.addData("lvbm", user.lvbm)
            .addData("ddlsh", exit.id).addData(
                "sfjn",
                if (exit.isTerritory) "1" else "0"
            )
        Http.postjson(
            SingleInfoActivityGetInfoClosure(
                this,
                data
            )
        )
    }

    // 请求退客
    fun exitRoom() {
        var data = buildParam()
        data = data.addData("lvbm", user.lvbm).addData("tfrylist", exitRoomList)
        Http.postjson {
            url = EXIT_ROOM_SINGLE
            jsonParam = data.toParamString()
            success {
                // Only status "0000" opens the success dialog; any other status shows the server's
                // message as a toast and leaves the screen unchanged.
                if (it["status"] as String == "0000") {
                    showExitSuccess()
                } else {
                    toast(it["message"] as String, this@SingleInfoActivity)
                }
            }
        }
    }

    // 展示退客成功对话框
    fun showExitSuccess() {
        // Declared before the dialog exists so the click lambdas below can capture it; as a
        // captured var, they read the dialog assigned after show rather than null.
        var success: androidx.appcompat.app.AlertDialog? = null
        val builder =
            androidx.appcompat.app.AlertDialog.Builder(this@SingleInfoActivity)
        val view = layoutInflater.inflate(
            R.layout.dialog_exit_success,
            null, false
        )
        view.findViewById<TextView>(R.id.exit_log_name).run {
            // These fields copy the current screen text, so they show whatever the name, stay time
            // and room views hold when the checkout succeeds.
            text = "姓名:${s_i_name.text}"
        }
        view.findViewById<TextView>(R.id.exit_log_stay_time)
            .run {
                text = "入住时间:${s_i_stay_time.text}"
            }
        view.findViewById<TextView>(R.id.exit_log_room_number)
            .run {
                text = "房间号:${s_i_room_number.text}"
            }
        view.findViewById<TextView>(R.id.exit_log_exit_time)
            .run {
                text = "退房时间:${DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")}"
            }
        view.findViewById<TextView>(R.id.exit_log_exit_result).run {
            setOnNotFastClick {
                // Passes the checkout dialog so cancelExitRoom can dismiss it once the undo
                // succeeds.
                cancelExitRoom(success)
            }
        }


        view.findViewById<TextView>(R.id.exit_log_exit_dismiss)
            .setOnClickListener {
                success?.dismiss()
                // 退客或者取消退客（成功）后，返回之前界面
                this@SingleInfoActivity.finish()
            }
        builder.setView(view)
        success = builder.show()
        // Set after show, so back presses and outside taps are ignored and the dialog closes only
        // through its buttons.
        success.setCancelable(false)
    }

    // 请求取消退客
    fun cancelExitRoom(success: androidx.appcompat.app.AlertDialog?) {
        var data = buildParam()
        data = data.addData("lvbm", user.lvbm).addData("qxtflist", exitRoomList)
        Http.postjson {
            url = CANCEL_EXIT_ROOM
            jsonParam = data.toParamString()
            success {
                if (it["status"] as String == "0000") {
                    success?.dismiss()
                    // The three strings are read before getInfo is called again, so the cancel
                    // dialog shows the values from the checkout screen.
                    showCancelExitRoom(
                        s_i_name.text.toString(), s_i_stay_time.text.toString(),
                        s_i_room_number.text.toString()
                    )
                    getInfo()

                } else {
                    toast(it["message"] as String, this@SingleInfoActivity)
                }
            }
        }
    }

    // 展示取消退客对话框
    fun showCancelExitRoom(name: String, stayTime: String, roomNumber: String) {
        // A holder is needed because the back listener is built before builder.show returns the
        // dialog; it is filled right after show.
        val success = AtomicReference<androidx.appcompat.app.AlertDialog?>(null)
        val builder = AlertDialog.Builder(this)
        // isPT picks which of two layouts to inflate, and the chosen one must contain every id
        // looked up below.
        val view = if (isPT())
            layoutInflater.inflate(
                R.layout.dialog_cancel_exit_room_success,
                null, false
            )
        else
            layoutInflater.inflate(
                R.layout.dialog_cancel_exit_room_success_wyf,
                null, false
            )
        view.findViewById<TextView>(R.id.cancel_exit_log_tip)
            .run {
                text = resources.getString(R.string.cancel_exit_room_success)
            }
        view.findViewById<TextView>(com.meltavan.zhlywyf.R.id.cancel_exit_log_name)
            .run {
                text = "姓名:$name"
            }
        view.findViewById<TextView>(com.meltavan.zhlywyf.R.id.cancel_exit_log_stay_time)
            .run {
                text = "入住时间:$stayTime"
            }
        view.findViewById<TextView>(com.meltavan.zhlywyf.R.id.cancel_exit_log_room_number)
            .run {
                text = "房间号:$roomNumber"
            }
        view.findViewById<TextView>(com.meltavan.zhlywyf.R.id.cancel_exit_log_exit_time)
            .run {
                text = "取消退房时间:${DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")}"
            }

        view.findViewById<TextView>(com.meltavan.zhlywyf.R.id.cancel_exit_log_back)
            .setOnClickListener(SingleInfoActivityShowCancelExitRoomClosure(success))

        builder.setView(view)
        success.set(builder.show())
    }
}
