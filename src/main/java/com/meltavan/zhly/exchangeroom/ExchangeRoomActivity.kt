/*
 * Lets the user move a listed stay to another room. Tapping a row's button stores that row's
 * position and opens the right-hand drawer. In the drawer the user filters candidate rooms by
 * state, type and typed number, picks one from a grid and confirms. Each request goes through
 * Http.postjson with a closure object that is given this activity and the built parameters.
 * showList, roomList and roomTypeList are handed to the adapters and are the lists those adapters
 * display. Confirming posts the swap and then reloads the list.
 */
package com.meltavan.zhly.exchangeroom

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.locale
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.user
import com.meltavan.zhly.exitroom.ExitRoomAdapter
import com.meltavan.zhly.stayroom.RoomAdapter
import kotlinx.android.synthetic.main.activity_exchange_room.*

class ExchangeRoomActivity : AppCompatActivity() {
    // Backing list for ex_r_list. nowSelect indexes into it, so it must hold that row when
    // enterData runs.
    val showList = ArrayList<ExitRoomAdapter.RoomInfo>()
    // Highlighted state filter. initNav sets it to the "all" view so that the first stateExchange
    // has a view to un-highlight.
    var selectRoomState: TextView? = null
    // Highlighted grid cell. Null means no room is picked, and enterData checks that before
    // reading selectRoom.
    var selectRoomNumber: TextView? = null
    var nowSelect = 0
    // Given to the list adapter so a row button reports its position to exchangeCall.
    val call: (Int) -> Unit = { exchangeCall(it) }
    // Sent as the xm filter in initExRoom, and roomNumber as fjbm. Both stay empty in this
    // activity.
    var exitName = ""
    var roomNumber = ""
    val roomList = ArrayList<String>()
    val roomIdList = ArrayList<String>()
    val roomTypeList = ArrayList<String>()


    //0：空房 4：全部

    var roomState = "4"
    // Room text taken from roomList on a grid tap. enterData clears it after use.
    var selectRoom = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange_room)

        ex_r_bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener { finish() }
        ex_r_bar.findViewById<TextView>(R.id.bar_right).visibility = View.INVISIBLE
        // Locked closed so swiping cannot open the drawer. Only exchangeCall opens it, after a row
        // is chosen.
        ex_r_drawer_l.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        ex_r_list.adapter=
            ExchangeRoomAdapter(
                this,
                showList,
                resources.getString(R.string.exchange_room),
                "入住时间:",
                call
            )

        // Added first so the spinner starts on it. scanRoomNumber sends no type filter for this
        // entry.
        roomTypeList.add("全部")
        initExRoom()
        initNav()
    }


    //初始化换房页面
    fun initExRoom() {
        Http.postjson(ExchangeRoomActivityInitExRoomClosure(this,buildParam()
            .addData("lvbm", user.lvbm)
            .addData("xm", exitName)
            .addData("fjbm", roomNumber)
            .addData("sftf", "0")
            .addData("locale",locale)
            ))
    }


    //设置侧边栏数据
    fun initNav() {

        // The grid shows one column when user.hylx is "2", otherwise the layout's column count.
        if (user.hylx == "2") {
            ex_r_nav_room_include.findViewById<GridView>(R.id.nav_room_grid).numColumns = 1
        }
        ex_r_nav_room_include.findViewById<TextView>(R.id.nav_null_room).setOnNotFastClick { stateExchange(it as TextView) }
        ex_r_nav_room_include.findViewById<TextView>(R.id.nav_all).setOnNotFastClick { stateExchange(it as TextView) }
        selectRoomState = ex_r_nav_room_include.findViewById<TextView>(R.id.nav_all)
        // Every text change starts a new scan request, with no delay between keystrokes.
        ex_r_nav_room_include.findViewById<EditText>(R.id.nav_input_room_number).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                scanRoomNumber()
            }
        })
        ex_r_nav_room_include.findViewById<Spinner>(R.id.nav_room_type_sp).adapter = ArrayAdapter(this, R.layout.item_nav_state, roomTypeList)
        // A new selection re-runs the scan. A Spinner can also report its initial selection after
        // layout, which can add a scan after the one below.
        ex_r_nav_room_include.findViewById<Spinner>(R.id.nav_room_type_sp).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                scanRoomNumber()
            }
        }
        ex_r_nav_room_include.findViewById<GridView>(R.id.nav_room_grid).adapter = RoomAdapter(this, roomList)
        ex_r_nav_room_include.findViewById<GridView>(R.id.nav_room_grid).onItemClickListener =
            AdapterView.OnItemClickListener { _, view, position, _ ->
                selectRoom = roomList[position]
                // The tapped cell becomes the highlighted room, replacing any earlier pick.
                roomExchange(view as TextView)
            }
        ex_r_nav_room_include.findViewById<TextView>(R.id.nav_cancel).setOnNotFastClick {
            ex_r_drawer_l.closeDrawers()
        }
        ex_r_nav_room_include.findViewById<TextView>(R.id.nav_enter).setOnNotFastClick {
            enterData()
        }
        // Requests data for the drawer with only the user and locale parameters.
        Http.postjson(ExchangeRoomActivityInitNavClosure(this,buildParam()
            .addData("lvbm", user.lvbm)
            .addData("locale",locale)))
        // First scan, with roomState "4", no type filter and an empty number.
        scanRoomNumber()

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The spinner's width is known only after layout, so the dropdown is matched to it
            // once the window has focus.
            ex_r_nav_room_include.findViewById<Spinner>(R.id.nav_room_type_sp).dropDownWidth = ex_r_nav_room_include.findViewById<Spinner>(R.id.nav_room_type_sp).width
        }
    }

    //扫描获取房间号
    fun scanRoomNumber() {
        // fjlx is empty when nothing is selected or "全部" is selected. Picking a type "X" sends
        // "X". fjbm sends the typed text, even when it is empty.
        Http.postjson(ExchangeRoomActivityScanRoomNumberClosure(this,buildParam()
            .addData("lvbm", user.lvbm)
            .addData("fjzt", roomState)
            .addData("fjlx",if(ex_r_nav_room_include.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem != null &&  ex_r_nav_room_include.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem.toString() != "全部") ex_r_nav_room_include.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem.toString() else "")
            .addData("fjbm", ex_r_nav_room_include.findViewById<EditText>(R.id.nav_input_room_number).text.toString())
            .addData("locale",locale)))
    }

    //列表按钮点击

    fun exchangeCall(pos: Int) {
        // Remembers which row enterData will act on.
        nowSelect = pos
        ex_r_drawer_l.openDrawer(Gravity.RIGHT)
    }

    //开始换房
    fun toExchangeRoom(log: AlertDialog?,room:String,exRoom:String,ls:String,isTerritory:String) {
        // fjbm is the row's current room and fjbmd the chosen room. ddlsh is the row id, and sfjn
        // is "1" or "0". The dialog argument may be null.
        Http.postjson(ExchangeRoomActivityToExchangeRoomClosure(this,buildParam()
            .addData("lvbm", user.lvbm)
            .addData("fjbm",room)
            .addData("fjbmd",exRoom)
            .addData("ddlsh",ls)
            .addData("sfjn",isTerritory),log))
    }

    fun stateExchange(it: TextView) {
        selectRoomState?.setTextColor(resources.getColor(R.color.blackPrimary))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_off)
        selectRoomState = it
        selectRoomState?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_on)
        // The text is matched against the string resources. Any other text leaves roomState
        // unchanged, but the highlight still moves.
        when (selectRoomState!!.text) {
            resources.getString(R.string.all) -> roomState = "4"
            resources.getString(R.string.null_room) -> roomState = "0"
        }
        scanRoomNumber()
    }

    // Passing null resets the old cell's colours and clears the selection.
    fun roomExchange(it: TextView?) {
        selectRoomNumber?.setTextColor(resources.getColor(R.color.textGary))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_room_number)
        selectRoomNumber = it
        selectRoomNumber?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_select_on)

    }

    fun enterData() {
        var tempRoom = ""
        // Once a cell has been tapped, the selection is taken and then reset, so a second confirm
        // without a new tap shows the toast.
        if (selectRoomNumber != null) {
            tempRoom = selectRoom
            roomExchange(null)
            selectRoom = ""
        }
        if (tempRoom != "") {
            ex_r_drawer_l.closeDrawers()
            // For a row in room A with room B picked, this posts fjbm A and fjbmd B, plus the row
            // id and the flag.
            toExchangeRoom(null,showList[nowSelect].roomNumber,tempRoom,showList[nowSelect].id,if(showList[nowSelect].isTerritory) "1" else "0")

            // Sent right after the exchange request rather than from its response, so the two
            // requests run independently.
            initExRoom()
        } else {
            "请先选择一个房间号".toast(this)
        }
    }


}
