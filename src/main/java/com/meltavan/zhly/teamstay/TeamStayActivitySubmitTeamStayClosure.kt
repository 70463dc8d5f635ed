/*
 * Sends the team check-in request for TeamStayActivity and handles the reply. The loading dialog
 * is dismissed on every success reply and on failure. On status "0000" it shows a toast, drops the
 * current team from teamList, caches the remaining visible and hidden teams together under
 * TEAMS_CACHE, and closes the activity. Other statuses show the server's "message".
 */
package com.meltavan.zhly.teamstay

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.cache.ACache
import com.meltavan.tool.http.FailData
import com.meltavan.tool.http.Submit
import com.meltavan.tool.http.SuccessData
import com.meltavan.tool.toast
import com.meltavan.zhly.Param
import com.meltavan.zhly.STAY_ROOM_TEAM
import com.meltavan.zhly.toParamString
import java.io.Serializable

/**
 * 页面：TeamStayActivity
 * 方法：submitTeamStay
 */
internal class TeamStayActivitySubmitTeamStayClosure(
    val outer: TeamStayActivity,
    val pa: Param,
    val subLog: LoadingDialog?
) : Function1<Submit, Unit> {
    override fun invoke(submit: Submit) {
        submit.run {
            url = STAY_ROOM_TEAM
            jsonParam = pa.toParamString()
            success { data: SuccessData ->
                data.run {
                    // The dialog is dismissed before the status check, so it closes whatever
                    // status comes back.
                    subLog?.dismiss()

                    val status = get("status") as String
                    when(status) {
                        "0000" -> {
                            toast("团队入住成功", outer)
                            if (outer.teamList.contains(outer.team)) {
                                outer.teamList.remove(outer.team)
                            }
                            // 缓存剩余的团队（含隐藏团队）
                            val tList = ArrayList<Any?>()
                            // Visible teams go in first, then hidden ones. The put replaces the
                            // whole cached list, so leaving out hiddenTeamList would drop those
                            // teams from the cache.
                            tList.addAll(outer.teamList)
                            tList.addAll(outer.hideTeamList)
                            ACache.get(outer)
                                .put(outer.TEAMS_CACHE, tList as Serializable)
                            // The activity finishes only after the cache is written.
                            outer.finish()
                        }
                        else -> {
                            // "message" must be a String, or the cast throws.
                            toast(get("message") as String, outer)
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
