/*
 * Sets up a Submit that posts pa, serialized by toParamString, to GET_ROOM_TYPE. The reply goes to
 * InitNavRoomTypeSuccess, which is given this closure.
 */
package com.meltavan.zhly.nocard

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_ROOM_TYPE
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

/** 导航获取房间类型
 */
class NoCardStayActivityInitNavClosure(val activity: NoCardStayActivity, private val pa: Param) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = GET_ROOM_TYPE
        submit.jsonParam = pa.toParamString()
        submit success InitNavRoomTypeSuccess(this)
    }
}
