/*
 * Covers team check-in. Opening the team screen shows a dialog to start a new team or to pick a
 * saved draft. teamWithOneMember builds the shared starting state: a new nine-slot team whose
 * first member is read from Li Ming's card and put in room 201. From there, one test verifies the
 * member's face and checks the team in under the default name. The other saves the team as a draft
 * and resumes it from a second team screen.
 */
package com.meltavan.zhly.teamstay

import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.TestCards
import com.meltavan.zhly.camera2.CameraKitFragment
import com.meltavan.zhly.camera2.FaceVerifyActivity
import com.meltavan.zhly.main.MainActivity
import com.meltavan.zhly.utils.BitmapUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TeamStayActivityTest {

    private fun openTeam(main: MainActivity): ActivityController<TeamStayActivity> {
        click(main.findViewById(R.id.main_to_team_stay))
        return next(main, TeamStayActivity::class.java)
    }

    /** a new team with Li Ming read from his card, in room 201 */
    private fun teamWithOneMember(main: MainActivity): ActivityController<TeamStayActivity> {
        val controller = openTeam(main)
        val team = controller.get()
        // Confirming the first dialog starts a new team.
        click(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.log_team_enter))
        val grid = team.findViewById<GridView>(R.id.t_s_grid_list)
        // A new team has nine empty slots.
        assertEquals(9, grid.adapter.count)
        controller.newIntent(TestCards.tap(TestCards.LI_MING))
        // The tapped card fills members[0], with its name in xm.
        waitFor("the member") { team.team.members[0].xm == "李明" }
        // Clicking the first slot opens the room picker included in the team screen.
        grid.performItemClick(grid, 0, 0)
        val rooms = team.findViewById<View>(R.id.t_s_nav_room_include).findViewById<GridView>(R.id.nav_room_grid)
        waitFor("the rooms") { rooms.adapter.count > 0 }
        val i = team.roomList.indexOf("201")
        rooms.performItemClick(rooms.adapter.getView(i, null, rooms), i, 0)
        team.findViewById<EditText>(R.id.nav_input_phone).setText("13912345678")
        click(team.findViewById(R.id.nav_enter))
        // The member stores the room as roomid "R201", while fjbm holds the bare "201" checked on
        // resume.
        assertEquals("R201", team.team.members[0].roomid)
        return controller
    }

    @Test
    fun aTeamIsCheckedInAfterItsFacesAreVerified() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        TestCards.start()
        val main = TestBackend.loginToMain()
        val team = teamWithOneMember(main).get()

        click(team.findViewById(R.id.t_s_check_face))
        val verify = next(team, FaceVerifyActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val camera = verify.supportFragmentManager.findFragmentById(R.id.ll_face_verify) as CameraKitFragment
        // The capture is the member's own card photo, decoded from base64 zjzp, so the comparison
        // in dbxsd comes out as 通过.
        camera.captureCallBack(BitmapUtil.base64ToBitmap(team.team.members[0].zjzp))
        assertTrue(verify.isFinishing)
        assertEquals("通过", team.team.members[0].dbxsd)

        TestBackend.nearTheHotel()
        click(team.findViewById(R.id.t_s_now_stay))
        // Checking in first asks for a team name, prefilled with 团队一.
        val name = ShadowDialog.getLatestDialog()
        assertEquals("团队一", name.findViewById<EditText>(R.id.log_team_input_name).text.toString())
        click(name.findViewById(R.id.log_team_name_enter))
        waitFor("the team stay") { ShadowToast.getTextOfLatestToast() == "团队入住成功" }
        // A successful team stay closes the team screen.
        assertTrue(team.isFinishing)
    }

    @Test
    fun aDraftIsSavedAndResumed() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        TestCards.start()
        val main = TestBackend.loginToMain()
        val team = teamWithOneMember(main).get()
        // The right button of the title bar opens the save dialog.
        click(team.findViewById<View>(R.id.t_s_bar).findViewById(R.id.bar_right))
        val save = ShadowDialog.getLatestDialog()
        save.findViewById<EditText>(R.id.log_team_input_name)?.setText("团队")
        click(save.findViewById(R.id.log_team_name_enter))
        // the grid lays out only the filled slot after the empty ones are dropped
        val grid = team.findViewById<GridView>(R.id.t_s_grid_list)
        // The grid is measured and laid out at 480 x 800 by hand, since its children exist only
        // after layout. Of the nine slots, one child remains.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 480, 800)
        assertEquals(1, grid.childCount)

        // Opening the team screen again lists the saved draft in its dialog.
        val again = openTeam(main).get()
        val drafts = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.log_team_list)
        assertEquals(1, drafts.adapter.count)
        assertEquals("团队一", again.getDefName()) // the draft 团队 has no number
        // Entering the draft's row loads its member and room into the new screen.
        click(drafts.adapter.getView(0, null, drafts).findViewById(R.id.team_enter))
        assertEquals("李明", again.team.members[0].xm)
        assertEquals("201", again.team.members[0].fjbm)
    }
}
