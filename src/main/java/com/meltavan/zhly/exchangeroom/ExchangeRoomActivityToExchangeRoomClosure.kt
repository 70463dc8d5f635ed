/*
 * Sends a room exchange by pointing the Submit at EXCHANGE_ROOM with the serialized Param. On
 * "0000" it reloads the list through activity.initExRoom and closes the dialog if one was passed.
 */
package com.meltavan.zhly.exchangeroom

import androidx.appcompat.app.AlertDialog

import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.EXCHANGE_ROOM
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

/**
 * 发送调换房间请求
 */
class ExchangeRoomActivityToExchangeRoomClosure(val activity: ExchangeRoomActivity, val pa: Param, val log: AlertDialog?) : (Submit) -> Unit {

    override fun invoke(submit: Submit) {
        submit.url = EXCHANGE_ROOM

        submit.jsonParam = pa.toParamString()

        //调换房间返回
        submit.success { data ->

            val code = data["status"] as String
            //如果正常
            if (code == "0000") {
                //刷新数据
                activity.initExRoom()
                //对话框 隐藏
                log?.dismiss()
            }

            // Runs for every reply, so the server's message is shown on success and on failure
            // alike.
            toast(data["message"] as String, activity)

        }
    }
}
