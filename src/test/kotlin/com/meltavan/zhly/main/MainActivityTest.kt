/*
 * Covers the main screen: tab switching and leaving with two back presses, the periodic expiry
 * check that logs out, face re-login after 61 s in the background, replies that arrive after the
 * screen is gone, the home tiles, the room board and its guest pager, logging out from the mine
 * tab, and AmapPositionUtil.distance. Most tests begin with TestBackend.loginToMain. The
 * background tests drive the lifecycle by hand through ActivityController, and they set the
 * private appStopTime field by reflection to fake the time spent away. The shared globals
 * isAppHideCall and faceCall are reset at the start of those tests so they begin from known
 * values.
 */
package com.meltavan.zhly.main

import android.os.Looper
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.LineChart
import com.meltavan.tool.cache.HAS_INIT_APP
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.zhly.R
import com.meltavan.zhly.RoomStatus.GuestInfoActivity
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.camera2.CameraKitFragment
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.camera2.cyryzps
import com.meltavan.zhly.camera2.faceCall
import com.meltavan.zhly.isAppHideCall
import com.meltavan.zhly.utils.BitmapUtil
import org.robolectric.shadows.ShadowInstrumentation
import com.meltavan.zhly.dataform.DataFormActivity
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.nocard.NoCardStayActivity
import com.meltavan.zhly.utils.AmapPositionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * first throws if no fragment of that class is attached.
     */
    private fun MainActivity.fragment(type: Class<*>) = supportFragmentManager.fragments.first { type.isInstance(it) }

    @Test
    fun theTabsSwitchAndBackTwiceLeaves() {
        val main = TestBackend.loginToMain()
        click(main.findViewById(R.id.to_state_fragment))
        // Switching tabs hides the previous fragment rather than removing it.
        assertTrue(main.fragment(MainFragment::class.java).isHidden)
        assertFalse(main.fragment(RoomStateFragment::class.java).isHidden)
        click(main.findViewById(R.id.to_mine_fragment))
        assertTrue(main.fragment(RoomStateFragment::class.java).isHidden)
        main.onBackPressed()
        // The first back press only shows a toast. The second one finishes the activity.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theExpiryCheckLogsOutWhenTheServiceHasExpired() {
        val main = TestBackend.loginToMain()
        TestBackend.backend.setHotelPaid(TestBackend.LVBM, false) // the fee lapses
        // Three hours of looper time give the scheduled expiry check room to run with the lapsed
        // fee.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        val intent = TestBackend.started(main, LoginActivity::class.java)
        // The LoginActivity started on logout carries NOT_AUTO_LOGIN set to 999.
        assertEquals(999, intent.getIntExtra(LoginActivity.NOT_AUTO_LOGIN, 0))
    }

    @Test
    fun aPastEndDateLogsOutThroughTheExpiryCheck() {
        val seed = File.createTempFile("seed", ".json")
        // A copy of the seed data has its dqrq end date moved into the past. The backend reads the
        // copy through the system property.
        seed.writeText(File("stubs/backend-data.json").readText().replace("\"dqrq\": \"2030-12-31\"", "\"dqrq\": \"2020-12-31\""))
        System.setProperty("zhly.backend.data", seed.path)
        // The property is cleared in finally, so later tests get the default seed even if the
        // login throws.
        val main = try { TestBackend.loginToMain() } finally { System.clearProperty("zhly.backend.data") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        TestBackend.started(main, LoginActivity::class.java)
        assertEquals("服务到期", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFirstSessionsFaceReloginAfterTheBackgroundOpensTheMainScreenAgain() {
        isAppHideCall = false // a new process: MainActivity registers its background watcher
        // faceCall is set to a no-op, so this run starts from a known value.
        faceCall = {}
        TestBackend.start().setHotelPaid(TestBackend.LVBM, true)
        val login = TestBackend.logIn() // a first session: straight to MainActivity
        val main = next(login, MainActivity::class.java)
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(login) // Android stops the finished login
        // Pausing and stopping the main screen sends the app to the background.
        main.pause().stop()
        // appStopTime is private, so it is set by reflection to 61 s before now.
        MainActivity::class.java.getDeclaredField("appStopTime").apply { isAccessible = true } // 61 s in the background
            .setLong(main.get(), System.currentTimeMillis() - 61_000)
        // Coming back to the foreground after that gap opens FaceLoginActivity.
        main.restart().start()
        val face = next(main.get(), FaceLoginActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the camera starts after 2 s
        (face.supportFragmentManager.findFragmentById(R.id.ll_face_verify) as CameraKitFragment)
            .captureCallBack(BitmapUtil.base64ToBitmap(cyryzps[0]))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMainScreenOpenedAfterTheFirstIsGoneWatchesTheBackground() {
        isAppHideCall = false
        faceCall = {}
        TestBackend.start().setHotelPaid(TestBackend.LVBM, true)
        // Destroying the first main screen ends that session.
        next(TestBackend.logIn(), MainActivity::class.java).pause().stop().destroy() // logged out
        // Clearing HAS_INIT_APP makes the next login a first session again, so it goes straight to
        // MainActivity.
        saveSPBoolean(false, RuntimeEnvironment.getApplication(), HAS_INIT_APP) // a first session again
        val login = TestBackend.logIn()
        val main = next(login, MainActivity::class.java)
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(login)
        main.pause().stop()
        MainActivity::class.java.getDeclaredField("appStopTime").apply { isAccessible = true }
            .setLong(main.get(), System.currentTimeMillis() - 61_000)
        main.restart().start()
        // This second main screen also watches the background. After 61 s away it finishes and
        // starts face login.
        assertTrue(main.get().isFinishing)
        TestBackend.started(main.get(), FaceLoginActivity::class.java)
    }

    @Test
    fun aClosedMainScreenTakesNoLateReplyAndChecksTheExpiryNoMore() {
        TestBackend.start().setHotelPaid(TestBackend.LVBM, true)
        val main = next(TestBackend.logIn(), MainActivity::class.java)
        click(main.get().findViewById(R.id.to_mine_fragment))
        // The fragment is kept so its request can be fired after its activity is destroyed.
        val mine = main.get().fragment(MineFragment::class.java) as MineFragment
        main.pause().stop().destroy()
        mine.getData() // its reply comes after the page is gone
        Thread.sleep(1000)
        // The real sleep lets the reply arrive, and idle() delivers it to the page that is gone.
        shadowOf(Looper.getMainLooper()).idle()
        TestBackend.backend.setHotelPaid(TestBackend.LVBM, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // All started intents are drained, stopping at the first null. None of them may open
        // LoginActivity, so the expiry check no longer runs after destroy.
        assertTrue(generateSequence { shadowOf(main.get()).nextStartedActivity }.none { it.component?.className == LoginActivity::class.java.name })
    }

    @Test
    fun homeShowsTheHotelAndCountersAndItsTilesOpenTheirScreens() {
        val main = TestBackend.loginToMain()
        TestBackend.checkIn("赵六", "330106199001154329", "R101")
        click(main.findViewById(R.id.to_state_fragment))
        click(main.findViewById(R.id.to_msg_fragment))
        assertEquals("西湖旅馆", main.findViewById<TextView>(R.id.main_hotel_name).text)
        click(main.findViewById(R.id.main_to_no_card))
        // The no-card tile opens NoCardStayActivity.
        next(main, NoCardStayActivity::class.java)
        TestBackend.backend.setHotelPaid(TestBackend.LVBM, false) // the fee lapses: the statistics still show (0005)
        click(main.findViewById(R.id.main_to_report_form))
        val chart = next(main, DataFormActivity::class.java).get()
        // "1人" counts the single guest checked in above.
        waitFor("the statistics") { chart.findViewById<TextView>(R.id.tv_stay_num).text == "1人" }
        // The chart's first data set has seven entries.
        assertEquals(7, chart.findViewById<LineChart>(R.id.linchart_dataform).data.dataSet.entries.size)
    }

    @Test
    fun theRoomBoardFiltersByStatusAndShowsAGuestPerPage() {
        val main = TestBackend.loginToMain()
        TestBackend.checkIn("赵六", "330106199001154329", "R101")
        TestBackend.checkIn("钱七", "110101198807072341", "R101")
        click(main.findViewById(R.id.to_state_fragment))
        val board = main.fragment(RoomStateFragment::class.java) as RoomStateFragment
        val grid = main.findViewById<GridView>(R.id.gv_room_status)
        waitFor("the rooms") { grid.adapter.count == 6 } // of district 330106
        click(main.findViewById(R.id.tv_status))
        val pop = board.roomStatusPop!!.contentView.findViewById<GridView>(R.id.gv_pop_rs)
        // Position 2 in the status popup is passed both as the view and as the position.
        pop.performItemClick(pop, 2, 0) // 在住
        // Both guests are in R101, so only one room stays on the board after the filter.
        waitFor("the occupied rooms") { grid.adapter.count == 1 }
        assertEquals("101", board.roomList[0].fjbm)
        click(grid.adapter.getView(0, null, grid).findViewById(R.id.ll_room_status))
        val info = next(main, GuestInfoActivity::class.java)
        val guests = info.get()
        // One pager page per guest: two guests in room 101 give two pages.
        assertEquals(2, guests.findViewById<ViewPager>(R.id.viewpager).adapter!!.count)
        waitFor("the first guest") { guests.findViewById<TextView>(R.id.s_i_name)?.text == "赵六" }
        // The ID number is masked, keeping the first five and last three characters.
        assertEquals("33010**********329", guests.findViewById<TextView>(R.id.s_i_id_card).text)
        val again = info.recreate() // turned: the pages come back
        // After the recreate, the first guest is shown on the new activity.
        waitFor("the guest again") { again.get().findViewById<TextView>(R.id.s_i_name)?.text == "赵六" }
    }

    @Test
    fun mineShowsTheAccountAndLogsOut() {
        val main = TestBackend.loginToMain()
        click(main.findViewById(R.id.to_mine_fragment))
        waitFor("the account") { main.findViewById<TextView>(R.id.mine_hotel_name).text == "西湖旅馆" }
        // The expiry date is the seed's dqrq, 2030-12-31.
        assertEquals("到期时间:2030-12-31", main.findViewById<TextView>(R.id.mine_app_downtime).text)
        click(main.findViewById(R.id.mine_quit_login))
        // logout_log_enter confirms logging out, and LoginActivity is started.
        click(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.logout_log_enter))
        TestBackend.started(main, LoginActivity::class.java)
    }

    @Test
    fun theDistanceTakesLongitudeFirst() {
        // distance takes "longitude,latitude" strings and returns kilometres.
        val util = AmapPositionUtil.getInstance(RuntimeEnvironment.getApplication())
        // one degree of longitude at 30°N is about 96 km; one of latitude about 111 km
        assertEquals(96.4, util.distance("120.0,30.0", "121.0,30.0"), 0.5)
        assertEquals(111.2, util.distance("120.0,30.0", "120.0,31.0"), 0.5)
        // Points 0.0001° apart in both directions are about 15 m apart, or 0.015 km, well under
        // the 0.2 bound.
        assertTrue(util.distance("120.1551,30.2741", "120.1552,30.2742") <= 0.2)
    }
}
