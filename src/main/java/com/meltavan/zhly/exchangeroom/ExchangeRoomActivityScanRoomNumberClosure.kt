/*
 * Loads room numbers for the navigation grid. Invoking it points the Submit at GET_ROOM_NUMBERS
 * with the serialized Param, and a "0000" reply refills activity.roomList with each room's fjbm
 * and activity.roomIdList with its roomid, then redraws the grid.
 */
package com.meltavan.zhly.exchangeroom

import android.view.View
import android.widget.BaseAdapter
import android.widget.GridView

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_ROOM_NUMBERS
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

/**
 * 初始化查找房间号
 */
class ExchangeRoomActivityScanRoomNumberClosure(val activity: ExchangeRoomActivity, val pa: Param) : (Submit) -> Unit {


    override fun invoke(submit: Submit) {

        submit.url = GET_ROOM_NUMBERS

        submit.jsonParam = pa.toParamString()

        //查询房间号返回成功
        submit.success { data ->

            val code = data["status"] as String

            if (code == "0000") {
                //清除原来房间号码
                activity.roomIdList.clear()
                // Both lists are cleared and appended together, so index i in each refers to the
                // same room.
                activity.roomList.clear()
                //找到返回数组
                (data["rooms"] as ArrayList<*>).forEach {
                    it as Map<*, *>
                    activity.roomList.add(it["fjbm"].toString())
                    activity.roomIdList.add(it["roomid"].toString())
                }
                //刷新界面
                val includeView = activity.findViewById<View>(R.id.ex_r_nav_room_include)
                // The grid sits inside the included nav layout, so it is looked up through that
                // view.
                val gridView = includeView.findViewById<GridView>(R.id.nav_room_grid)
                (gridView.adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }

}
