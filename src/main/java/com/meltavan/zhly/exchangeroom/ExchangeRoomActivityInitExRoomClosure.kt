/*
 * Fills the exchange-room list from the server. Invoking it points the Submit at EXIT_ROOM_NUMBERS
 * with the serialized Param and registers a success handler. On status "0000" the handler rebuilds
 * activity.showList from the "lkxx" array and tells the ex_r_list adapter to redraw; any other
 * status leaves the list and screen as they were.
 */
package com.meltavan.zhly.exchangeroom

import android.widget.BaseAdapter
import android.widget.ListView

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.EXIT_ROOM_NUMBERS
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.exitroom.ExitRoomAdapter
import com.meltavan.zhly.toParamString

/**
 * 请求数据
 */
class ExchangeRoomActivityInitExRoomClosure(private val activity: ExchangeRoomActivity, private val pa: Param) : (Submit) -> Unit {

    override fun invoke(submit: Submit) {
        //请求网络
        submit.url = EXIT_ROOM_NUMBERS
        //参数
        submit.jsonParam = pa.toParamString()
        //返回成功的结构
        submit.success { data ->
            //判断错误
            val code = data["status"] as String
            // Clearing only after a good status keeps the old rows when the call reports an error.
            if (code == "0000") {
                //清除原有数据
                activity.showList.clear()
                //找到正确数据
                val list = data["lkxx"] as ArrayList<*>
                //解析数据
                list.forEach {
                    // Each entry must be a map or this cast throws; a missing key turns into the
                    // text "null", and only an sfjn of exactly "1" gives true.
                    val map = it as Map<*, *>
                    //put 数据
                    activity.showList.add(ExitRoomAdapter.RoomInfo(
                        map["fjbm"].toString(),
                        map["xm"].toString(),
                        map["rzsj"].toString(),
                        map["ddlsh"].toString(),
                        map["sfjn"].toString() == "1",
                        map["zjhm"].toString()
                    ))
                }

                //刷新数据
                val listView = activity.findViewById<ListView>(R.id.ex_r_list)
                (listView.adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }
}
