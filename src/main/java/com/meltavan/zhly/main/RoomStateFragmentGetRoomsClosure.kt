/*
 * Configures a Submit that loads every room's state into the fragment's roomList and refreshes
 * roomsAdapter. Both success and fail dismiss the optional loading dialog first. The list is
 * replaced only when status is "0000", so other replies leave the previous rooms on screen.
 */
package com.meltavan.zhly.main

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.Param
import com.meltavan.zhly.RoomStatus.RoomStatusBean
import com.meltavan.zhly.RoomStatus.RzxxBean
import com.meltavan.zhly.SCAN_ROOM_STATE
import com.meltavan.zhly.toParamString

class RoomStateFragmentGetRoomsClosure(private val fragment: RoomStateFragment, private val pa: Param, private val subLog: LoadingDialog?) : (Submit) -> Unit {

    override fun invoke(submit: Submit) {
         submit.url = SCAN_ROOM_STATE
         submit.jsonParam = pa.toParamString()
         submit.success {
             subLog?.dismiss()
             if((it["status"] as String).equals("0000")){
                 fragment.roomList.clear()
                 val rooms = it["rooms"] as ArrayList<Map<*,*>>
                 rooms.forEach {t ->
                     val rsb = RoomStatusBean()
                     val rzbl = java.util.ArrayList<RzxxBean>()
                     rsb.roomid="${t["roomid"]}"
                     rsb.fjbm ="${t["fjbm"]}"
                     rsb.fjlx ="${t["fjlx"]}"
                     rsb.fjzt ="${t["fjzt"]}"
                     rsb.rzrs ="${t["rzrs"]}"
                     // Guest details are read only when rzrs is not "0"; a room with "0" keeps an
                     // empty rxzz list rather than null.
                     if(!rsb.rzrs.equals("0")){
                         val rzxx = t["rzxx"] as ArrayList<MutableMap<String, Any>>
                         rzxx.forEach {v ->
                             val bean = RzxxBean()
                             bean.xm="${v["xm"]}"
                             bean.ddlsh="${v["ddlsh"]}"
                             bean.sfjn="${v["sfjn"]}"
                             // Each guest copies its enclosing room's roomid, so it can be traced
                             // back to that room.
                             bean.roomid="${t["roomid"]}"
                             rzbl.add(bean)
                         }
                     }
                     rsb.rxzz=rzbl
                     fragment.roomList.add(rsb)
                 }
                 // The adapter gets a single full refresh after all rooms are added.
                 fragment.roomsAdapter.notifyDataSetChanged()
             }
         }
         submit.fail {
             subLog?.dismiss()
         }
    }
}
