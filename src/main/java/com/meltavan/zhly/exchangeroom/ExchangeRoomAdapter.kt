/*
 * Binds RoomInfo rows for the exchange screen. Each row shows the stay name, the room number, and
 * timePrefix followed by the stay time, plus a button labelled buttonName whose click passes the
 * row position to call, so the caller decides the action.
 */
package com.meltavan.zhly.exchangeroom

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R
import com.meltavan.zhly.exitroom.ExitRoomAdapter
import com.meltavan.zhly.user

import java.util.ArrayList

/**
 *  换房适配
 */
class ExchangeRoomAdapter(
    val activity: AppCompatActivity,
    val roomList: ArrayList<ExitRoomAdapter.RoomInfo>,
    val buttonName: String,
    val timePrefix: String,
    val call: (Int) -> Unit
) : BaseAdapter() {
    override fun getView(p0: Int, p1: View?, p2: ViewGroup?): View {
        // A new row is inflated on every call and the recycled view is never reused. A user.hylx
        // of "1" picks item_exchange_room and any other value picks the wyf layout, so both
        // layouts must hold the four ids used below.
        val inflate =
            if (user.hylx == "1") {
                activity.layoutInflater.inflate(R.layout.item_exchange_room, p2, false)
            } else {
                activity.layoutInflater.inflate(R.layout.item_exchange_room_wyf, p2, false)
            }
        //入住人姓名
        inflate.findViewById<TextView>(R.id.stay_name).apply {
            text = roomList[p0].stayName
        }
        //房号
        inflate.findViewById<TextView>(R.id.room_number).apply {
            text = roomList[p0].roomNumber
        }
        //入住时间
        inflate.findViewById<TextView>(R.id.stay_time).apply {
            text = "$timePrefix${roomList[p0].stayTime}"
        }
        //按键
        inflate.findViewById<TextView>(R.id.ex_room).apply {
            text = buttonName
            setOnClickListener {
                // p0 is captured per row, so the callback receives the position the row was bound
                // at.
                call(p0)
            }
        }

        return inflate

    }

    override fun getItem(p0: Int): Any {
        return roomList[p0]
    }

    override fun getItemId(p0: Int): Long {
        // Ids are positions, so they shift whenever roomList changes.
        return p0.toLong()
    }

    override fun getCount(): Int {
        return roomList.size
    }

}
