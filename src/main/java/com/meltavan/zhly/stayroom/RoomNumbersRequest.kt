/*
 * Points a Submit at GET_ROOM_NUMBERS with the Param as JSON; RoomNumbersSuccess then reads the
 * activity through this request's public field.
 */
package com.meltavan.zhly.stayroom

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_ROOM_NUMBERS
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

internal class RoomNumbersRequest(val activity:StayRoomActivity,private val param: Param) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = GET_ROOM_NUMBERS
        submit.jsonParam = param.toParamString()
        submit.success(RoomNumbersSuccess(this))
    }
}
