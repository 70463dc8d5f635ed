/*
 * On status "0000", replaces the activity's room names and ids from the rooms array and refreshes
 * the room grid's adapter; other statuses leave both lists unchanged.
 */
package com.meltavan.zhly.stayroom

import android.view.View
import android.widget.BaseAdapter
import android.widget.GridView
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.R

internal class RoomNumbersSuccess(private val request: RoomNumbersRequest): (SuccessData) ->Unit {
    override fun invoke(data: SuccessData) {
        val status = data["status"] as String
        if(status == "0000"){
            // Both lists are cleared and refilled in one loop, so index i in roomList (fjbm) and
            // roomIdList (roomid) always describes the same room.
            request.activity.roomIdList.clear()
            request.activity.roomList.clear()
            for(roomMap in data["rooms"] as ArrayList<Map<Any,Any>>){
                request.activity.roomList.add( roomMap["fjbm"].toString())
                request.activity.roomIdList.add( roomMap["roomid"].toString())
            }
            request.activity.findViewById<View>(R.id.s_r_nav_room_include).run {
                val roomGrid = findViewById<GridView>(R.id.nav_room_grid)
                (roomGrid.adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }
}
