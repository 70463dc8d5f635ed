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
    override fun invoke(submit: Submit) {
        submit.url = STAY_ROOM_SINGLE
        submit.jsonParam = param.toParamString()
        submit.success(StaySuccess(this))
        submit.fail(StayFailure(this))
    }
}
