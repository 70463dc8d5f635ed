/*
 * Configures a Submit request with the single-info URL and the param serialized as JSON, then
 * attaches a success handler.
 */
package com.meltavan.zhly.exitroom

import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_SINGLE_INFO
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

internal class SingleInfoActivityGetInfoClosure(val activity: SingleInfoActivity, val param: Param) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = GET_SINGLE_INFO
        submit.jsonParam = param.toParamString()
        // Passing this gives the handler access to activity and param.
        submit.success(SingleInfoActivityGetInfoSuccessClosure(this))
    }
}
