/*
 * Points a Submit at GET_ROOM_TYPE with the Param as JSON and routes replies to RoomTypeSuccess,
 * which reaches the activity through this request.
 */
package com.meltavan.zhly.stayroom

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_ROOM_TYPE
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

internal class RoomTypeRequest(val activity:StayRoomActivity,private val param: Param) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = GET_ROOM_TYPE
        submit.jsonParam = param.toParamString()
        submit.success(RoomTypeSuccess(this))
    }
}
