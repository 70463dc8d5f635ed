package com.meltavan.zhly.nocard

import com.meltavan.tool.http.Http
import com.meltavan.zhly.CHECK_PAY
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.toParamString
import java.util.Timer
import java.util.TimerTask

// Checks the payment status once a minute; stops after the third run or once the status is final.
fun payOneMin(orderNo: String) {
    try {
        var count = 0
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                count++
                if (count == 3) timer.cancel()
                val param = buildParam()
                    .addData("orderId", orderNo)
                Http.postjson {
                    url = CHECK_PAY
                    jsonParam = param.toParamString()
                    success {
                        if (it["status"] as String? == "0000") {
                            if (it["zfzt"] as String? == "1") {
                                timer.cancel()
                            } else if (it["zfzt"] as String? == "0") {
                                timer.cancel()
                            }
                        }
                    }
                }
            }
        }, 0, 60_000L)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
