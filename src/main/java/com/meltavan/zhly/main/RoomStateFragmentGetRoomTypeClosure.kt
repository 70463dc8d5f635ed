/*
 * Configures a Submit that loads room types into the fragment's roomTypeList and rebuilds the list
 * on every success reply.
 */
package com.meltavan.zhly.main

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_ROOM_TYPE
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

class RoomStateFragmentGetRoomTypeClosure(private val fragment: RoomStateFragment, private val pa: Param) : (Submit) -> Unit {

    override fun invoke(submit: Submit) {
        submit.url = GET_ROOM_TYPE
        submit.jsonParam = pa.toParamString()
        submit.success {
            // The list is cleared and an "all" entry is added first, even when status is not
            // "0000"; that entry is selected when fjlxCurrent is empty.
            fragment.roomTypeList.clear()
            fragment.roomTypeList.add(RoomStateFragment.RoomTypeBean(fragment.getString(
                R.string.all),"0",fragment.fjlxCurrent == ""))
            // Each lxxx type is selected only when its fjlx equals fjlxCurrent.
            if ((it["status"] as String).equals("0000")){
                (it["lxxx"] as ArrayList<Map<*, *>>).forEach{t ->
                    fragment.roomTypeList.add(RoomStateFragment.RoomTypeBean("${t["fjlx"]}","0",t["fjlx"] == fragment.fjlxCurrent))
                }
            }
        }
    }
}
