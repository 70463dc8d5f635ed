/*
 * Sends a single stay record to STAY_ROOM_SINGLE as JSON, wiring StaySuccess and StayFailure. The
 * optional dialog is held here so either handler can close it.
 */
package com.meltavan.zhly.stayroom

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.Param
import com.meltavan.zhly.STAY_ROOM_SINGLE
import com.meltavan.zhly.toParamString

internal class StayRequest( val activity:StayRoomActivity, private val param: Param,val dialog: LoadingDialog?) : (Submit) -> Unit {
    override fun invoke(p1: Submit) {
        p1.url = STAY_ROOM_SINGLE
        p1.jsonParam = param.toParamString()
        p1.success(StaySuccess(this))
        p1.fail(StayFailure(this))
    }
}
