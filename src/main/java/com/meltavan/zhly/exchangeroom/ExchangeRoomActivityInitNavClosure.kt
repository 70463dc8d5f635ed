/*
 * Fills in a Submit with the room-type request. On a "0000" status, each returned "lxxx" entry's
 * "fjlx" value is added to the activity's roomTypeList, then the nav spinner's adapter is
 * refreshed.
 */
package com.meltavan.zhly.exchangeroom

import android.view.View
import android.widget.BaseAdapter
import android.widget.Spinner

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_ROOM_TYPE
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

/**
 * 初始化房间类型 请求
 */
class ExchangeRoomActivityInitNavClosure(val activity: ExchangeRoomActivity, val pa: Param) : (Submit) -> Unit {

    override fun invoke(submit: Submit) {

        submit.url = GET_ROOM_TYPE

        submit.jsonParam = pa.toParamString()

        //房间类型成功返回
        submit.success { data ->

            val code = data["status"] as String

            // Any other status leaves the list and spinner untouched.
            if (code == "0000") {

                (data["lxxx"] as ArrayList<*>).forEach {
                    it as Map<*, *>

                    // Values are appended to whatever the list already holds; nothing is cleared
                    // first.
                    activity.roomTypeList.add(it["fjlx"].toString())
                }

                // The spinner is looked up through this included nav layout.
                val includeView = activity.findViewById<View>(R.id.ex_r_nav_room_include)

                val spinner = includeView.findViewById<Spinner>(R.id.nav_room_type_sp)
                (spinner.adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }
}
