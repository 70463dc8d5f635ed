/*
 * On status "0000", copies each lxxx entry's fjlx into the activity's roomTypeList and refreshes
 * the room-type spinner inside the nav include. Other statuses change nothing.
 */
package com.meltavan.zhly.stayroom

import android.view.View
import android.widget.BaseAdapter
import android.widget.Spinner
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.R

internal class RoomTypeSuccess(private val request: RoomTypeRequest):(SuccessData) ->Unit{
    override fun invoke(data: SuccessData) {
        val status = data["status"] as String
        if (status == "0000") {
            // The list is not cleared first, so every successful reply appends to existing types.
            for(roomMap in data["lxxx"] as ArrayList<Map<Any,Any>>){
                request.activity.roomTypeList.add(roomMap["fjlx"].toString())

            }
            request.activity.findViewById<View>(R.id.s_r_nav_room_include).run {
                val roomTypeSp = findViewById<Spinner>(R.id.nav_room_type_sp)
                (roomTypeSp.adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }
}
