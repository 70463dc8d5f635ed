/*
 * Covers single check-out, team check-out, undoing a check-out, and moving a guest to another
 * room. The tests check-in guests through TestBackend before opening the screen, so each list is
 * awaited with waitFor before it is used. Every outcome is confirmed on MainActivity's room-status
 * board through occupied(). That helper switches to the board tab, waits for the six seeded rooms,
 * reads RoomStateFragment.roomList, and switches back to the home tab.
 */
package com.meltavan.zhly.exitroom

import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.exchangeroom.ExchangeRoomActivity
import com.meltavan.zhly.main.MainActivity
import com.meltavan.zhly.main.RoomStateFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExitRoomActivityTest {

    /** the rooms that the room-status board shows occupied */
    private fun occupied(main: MainActivity): List<String> {
        click(main.findViewById(R.id.to_state_fragment))
        // The fragment is taken from the fragment manager, because its roomList holds the status
        // fields that the grid cells only render.
        val board = main.supportFragmentManager.fragments.first { it is RoomStateFragment } as RoomStateFragment
        val grid = main.findViewById<GridView>(R.id.gv_room_status)
        // Waiting for all six rooms ensures roomList is loaded before it is filtered. Reading it
        // earlier could return stale or empty data.
        waitFor("the board") { grid.adapter.count == 6 }
        click(main.findViewById(R.id.to_msg_fragment))
        // fjzt "1" marks a room as occupied. The result is room codes such as "101", for a guest
        // checked in to "R101".
        return board.roomList.filter { it.fjzt == "1" }.map { it.fjbm }
    }

    @Test
    fun twoGuestsCheckOutOneIsUndoneAndTheBoardAgrees() {
        val main = TestBackend.loginToMain()
        TestBackend.checkIn("赵六", "330106199001154329", "R101")
        TestBackend.checkIn("钱七", "110101198807072341", "R102")
        click(main.findViewById(R.id.main_to_exit_room))
        val exit = next(main, ExitRoomActivity::class.java).get()
        val list = exit.findViewById<ListView>(R.id.e_r_list)
        waitFor("the staying guests") { list.adapter.count == 2 }
        // The bar's right button turns the list into selection mode. Without it, an item click
        // opens the guest's details instead, as in the last test.
        click(exit.findViewById<View>(R.id.e_r_bar).findViewById(R.id.bar_right)) // select
        // Both rows are ticked by simulated item clicks, and e_r_enter then checks out the whole
        // selection at once.
        for (i in 0..1) list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        click(exit.findViewById(R.id.e_r_enter))
        waitFor("the success dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.exit_log_exit_dismiss) != null }
        click(ShadowDialog.getLatestDialog().findViewById(R.id.exit_log_exit_dismiss))
        // With both guests out, no room is occupied.
        assertEquals(emptyList<String>(), occupied(main))

        // the checked-out list, and one undone
        click(exit.findViewById(R.id.e_r_screen))
        // The filter opens as a popup window, so its content view is read from the application's
        // latest popup rather than from the activity.
        val screen = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // nav_exit_room picks the checked-out list, and nav_enter applies the choice.
        click(screen.findViewById(R.id.nav_exit_room))
        click(screen.findViewById(R.id.nav_enter))
        val out = exit.findViewById<ListView>(R.id.e_r_out_list)
        waitFor("the checked-out guests") { out.adapter.count == 2 }
        val first = out.adapter.getView(0, null, out)
        val room = first.findViewById<TextView>(R.id.room_number).text.toString()
        // ex_room on a checked-out row undoes that check-out. The test waits for the success
        // toast.
        click(first.findViewById(R.id.ex_room))
        waitFor("the undo") { ShadowToast.getTextOfLatestToast() == "取消退房成功" }
        assertEquals(listOf(room.filter { it.isDigit() }), occupied(main))
    }

    @Test
    fun aWholeTeamChecksOut() {
        val main = TestBackend.loginToMain()
        TestBackend.checkIn("赵六", "330106199001154329", "R101") // alone, not in the team
        TestBackend.teamCheckIn("旅行团", "R201" to "330106199001154329".replace("329", "310"), "R202" to "110101198807072341")
        click(main.findViewById(R.id.main_to_exit_room))
        val exit = next(main, ExitRoomActivity::class.java).get()
        click(exit.findViewById(R.id.e_r_team))
        val list = exit.findViewById<ListView>(R.id.e_r_list)
        waitFor("the team") { exit.isTeam && list.adapter.count == 1 }
        click(exit.findViewById<View>(R.id.e_r_bar).findViewById(R.id.bar_right))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        click(exit.findViewById(R.id.e_r_enter))
        // Checking out the team empties the team list.
        waitFor("the team list to empty") { list.adapter.count == 0 }
        // Only the lone guest's room 101 stays occupied.
        assertEquals(listOf("101"), occupied(main))
    }

    @Test
    fun anExchangeMovesTheStay() {
        val main = TestBackend.loginToMain()
        TestBackend.checkIn("赵六", "330106199001154329", "R101")
        click(main.findViewById(R.id.main_to_exchange_room))
        val exchange = next(main, ExchangeRoomActivity::class.java).get()
        val list = exchange.findViewById<ListView>(R.id.ex_r_list)
        waitFor("the staying guest") { list.adapter.count == 1 }
        // ex_room on a staying guest opens the room picker included in the exchange screen.
        click(list.adapter.getView(0, null, list).findViewById(R.id.ex_room))
        val rooms = exchange.findViewById<View>(R.id.ex_r_nav_room_include).findViewById<GridView>(R.id.nav_room_grid)
        waitFor("the rooms") { rooms.adapter.count > 0 }
        // The click position is taken from exchange.roomList. This relies on that list having the
        // same order as the grid's adapter.
        val i = exchange.roomList.indexOf("202")
        rooms.performItemClick(rooms.adapter.getView(i, null, rooms), i, 0)
        click(exchange.findViewById<View>(R.id.ex_r_nav_room_include).findViewById(R.id.nav_enter))
        waitFor("the exchange") { ShadowToast.getTextOfLatestToast() == "换房成功" }
        // The stay moves from 101 to 202, so 202 is the only occupied room.
        assertEquals(listOf("202"), occupied(main))
    }

    @Test
    fun aGuestsDetailsCheckOutAndUndo() {
        val main = TestBackend.loginToMain()
        TestBackend.checkIn("赵六", "330106199001154329", "R101")
        click(main.findViewById(R.id.main_to_exit_room))
        val exit = next(main, ExitRoomActivity::class.java).get()
        val list = exit.findViewById<ListView>(R.id.e_r_list)
        waitFor("the staying guest") { list.adapter.count == 1 }
        // Outside selection mode, a row click opens SingleInfoActivity for that guest.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val single = next(exit, SingleInfoActivity::class.java).get()
        waitFor("the details") { single.findViewById<TextView>(R.id.s_i_name).text == "赵六" }
        // The ID number is masked. The first five and last three characters are shown, with
        // asterisks between them.
        assertEquals("33010**********329", single.findViewById<TextView>(R.id.s_i_id_card).text)
        click(single.findViewById(R.id.s_i_enter))
        waitFor("the check-out") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.exit_log_exit_result) != null }
        // The result dialog is kept in a variable, because its undo button is clicked only after
        // occupied() has checked the board.
        val done = ShadowDialog.getLatestDialog()
        assertEquals(emptyList<String>(), occupied(main))
        click(done.findViewById(R.id.exit_log_exit_result)) // undo
        waitFor("the undo") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cancel_exit_log_back) != null }
        // Undoing the check-out makes room 101 occupied again.
        assertEquals(listOf("101"), occupied(main))
    }
}
