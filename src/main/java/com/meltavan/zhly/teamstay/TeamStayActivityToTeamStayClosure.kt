/*
 * This is the first step of team check-in: it posts Param to VERIFY_TEAM_NAME. Only a "0000" reply
 * goes on to outer.submitTeamStay, which receives the same loading dialog. Any other status shows
 * the server message and dismisses the dialog, and a failure just dismisses it.
 */
package com.meltavan.zhly.teamstay

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.FailData
import com.meltavan.tool.http.Submit
import com.meltavan.tool.http.SuccessData
import com.meltavan.tool.toast
import com.meltavan.zhly.Param
import com.meltavan.zhly.VERIFY_TEAM_NAME
import com.meltavan.zhly.toParamString

/**
 * 页面：TeamStayActivity
 * 方法：toTeamStay（校验团队名称后提交入住）
 */
internal class TeamStayActivityToTeamStayClosure(
    val outer: TeamStayActivity,
    val pa: Param,
    val subLog: LoadingDialog?
) : Function1<Submit, Unit> {
    override fun invoke(submit: Submit) {
        submit.run {
            url = VERIFY_TEAM_NAME
            jsonParam = pa.toParamString()
            success { data: SuccessData ->
                data.run {
                    val status = get("status") as String
                    when(status) {
                        "0000" -> {
                            // The dialog is not dismissed here. It is passed on so it stays
                            // visible through the second request, whose closure dismisses it.
                            outer.submitTeamStay(subLog)
                        }
                        else -> {
                            toast(get("message") as String, outer)
                            subLog?.dismiss()
                        }
                    }
                }
            }
            fail { data: FailData ->
                subLog?.dismiss()
            }
        }
    }
}
