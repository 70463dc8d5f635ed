/*
 * Collects a guest's name, ID number, phone, address, nation, room and an on-site photo for a
 * check-in without an ID card, validates them, and posts them to the server. Room choice runs
 * through a side drawer: the state tabs, the type spinner and the room-number field each call
 * scanRoomNumber to send a new filter request. Tapping a grid cell only stores a pending room,
 * which enterData later copies into idCardInfo. Location callbacks fill longitude and latitude,
 * and stayCheck passes them to getLocation, which compares them with the user's stored coordinates
 * before noCardStay uploads. Server responses go to the closure objects handed to Http.postjson.
 */
package com.meltavan.zhly.nocard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.bitmap.setBitmapSize
import com.meltavan.tool.http.Http
import com.meltavan.tool.loge
import com.meltavan.tool.model.isIDCode
import com.meltavan.tool.model.isMobileNumber
import com.meltavan.tool.system.CAMERA_REQUEST
import com.meltavan.tool.system.cameraUri
import com.meltavan.tool.system.getCameraImg
import com.meltavan.tool.system.openCamera
import com.meltavan.tool.toast
import com.meltavan.tool.widget.openAnyViewWindowCenter
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.isPT
import com.meltavan.zhly.locale
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.thisIsContent
import com.meltavan.zhly.user
import com.meltavan.zhly.nfc.IdCardBean
import com.meltavan.zhly.nfc.initSSX
import com.meltavan.zhly.nfc.validUseData
import com.meltavan.zhly.stayroom.RoomAdapter
import com.meltavan.zhly.utils.AmapLocationListener
import com.meltavan.zhly.utils.AmapPositionUtil
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.widget.Picker
import kotlinx.android.synthetic.main.activity_no_card_stay.*
import kotlinx.android.synthetic.main.dialog_tips.view.*
import kotlinx.android.synthetic.main.pop_nation_view.view.*
import java.util.concurrent.atomic.AtomicReference

class NoCardStayActivity : AppCompatActivity() {
    /**
     * Camera photo after resizing in onActivityResult; it stays null until a photo is taken, and
     * stayCheck refuses to submit while it is null.
     */
    var bitmap: Bitmap? = null
    /**
     * Grid cell currently highlighted; roomExchange restores the old cell's style before styling
     * the new one.
     */
    var selectRoomNumber: TextView? = null
    /**
     * Highlighted state tab; initNav seeds it with the nav_all tab so the first switch can restyle
     * it.
     */
    var selectRoomState: TextView? = null
    /**
     * fjzt filter sent by scanRoomNumber; "4" is the value stateExchange sets for the all tab, so
     * the first query matches that tab.
     */
    var roomState: String = "4"
    /**
     * Room picked in the grid but not yet confirmed; enterData moves it into idCardInfo and clears
     * it.
     */
    var selectRoom: String = ""
    /**
     * stayCheck treats a null fjbm or nationcode here as "not chosen yet".
     */
    var idCardInfo: IdCardBean = IdCardBean()
    val roomList = arrayListOf<String>()//当前房间号
    /**
     * Must stay index-aligned with roomList, because enterData reads this list at the index found
     * in roomList.
     */
    val roomIdList = arrayListOf<String>()
    /**
     * The spinner's source; scanRoomNumber treats the 全部 entry as no type filter.
     */
    val roomTypeList = arrayListOf("全部")
    /**
     * Both coordinates stay empty strings until the first location callback, so an early submit
     * sends "," as the current position.
     */
    var longitude = ""
    var latitude = ""
    var selectNation = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_card_stay)
        n_c_bar.findViewById<TextView>(R.id.bar_name).text = "无证入住"
        n_c_bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener { finish() }
        n_c_nation.setOnNotFastClick {
            openNation()
        }
        n_c_camera.setOnClickListener {
            openCamera(this)
        }
        n_c_submit.setOnNotFastClick {
            stayCheck()
        }
        n_c_select_room.setOnNotFastClick {
            n_c_drawer_l.openDrawer(Gravity.RIGHT)
        }
        // Each location fix overwrites the stored coordinates, so the latest fix is the one used
        // at submit time.
        AmapPositionUtil.getInstance(this).startLocalService(object : AmapLocationListener {
            override fun location(longitude: String, latitude: String) {
                this@NoCardStayActivity.longitude = longitude
                this@NoCardStayActivity.latitude = latitude
            }
        })
        n_c_phone.setOnFocusChangeListener(NoCardStayActivityPhoneFocusClosure(this))
        n_c_id_card.setOnFocusChangeListener(NoCardStayActivityIdCardFocusClosure(this))
        // initNav sends the first room queries, so the drawer list is filled before the user opens
        // it.
        initNav()
        initSSX()
    }

    /**
     * Builds a bottom picker from the keys of validUseData; the choice is held in selectNation and
     * is only written to idCardInfo when enter is pressed.
     */
    fun openNation() {
        val list = validUseData.keys.toList()
        val npop = openAnyViewWindowCenter(
            R.layout.pop_nation_view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        val req = arrayListOf<Picker.GetConfigReq>()
        list.forEach { req.add(Picker.GetConfigReq("", it)) }
        npop.contentView.pop_nation_list.setData(req)
        npop.contentView.pop_nation_cancel.setOnClickListener(NoCardStayActivityOpenNationClosure(npop))
        npop.contentView.pop_nation_enter.setOnClickListener {
            idCardInfo.nationname = selectNation
            // The code is the map's value for the chosen name; if the name is not a key it is
            // null, and stayCheck keeps blocking submission.
            idCardInfo.nationcode = validUseData[selectNation]
            n_c_nation.text = idCardInfo.nationname
            n_c_nation.setTextColor(resources.getColor(R.color.blackPrimary))
            npop.dismiss()
        }
        npop.contentView.pop_nation_list.setOnSelectListener(object :
            Picker.onSelectListener {
            override fun onSelect(pickers: Picker.GetConfigReq) {
                // The prompt entry is ignored, so it can never become the selected nation.
                if (pickers.msg != resources.getString(R.string.please_select_nation))
                    selectNation = pickers.msg
            }

            override fun defSelect(pickers: Picker.GetConfigReq) {}
        })
        // Presets the first key so that pressing enter without scrolling still commits a nation.
        if (selectNation.isEmpty()) selectNation = list[0]
        npop.contentView.pop_nation_list.setSelected(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful camera result is handled; a cancelled shot keeps the previous bitmap.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            bitmap = cameraUri?.getCameraImg(this)
            // The upload in noCardStay Base64-encodes this resized image, not the full camera
            // image.
            bitmap = bitmap?.setBitmapSize(1024)
            n_c_camera.setImageBitmap(bitmap)  //展示图片
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with one toast. Only when all of
     * them pass does the location check run.
     */
    private fun stayCheck() {
        if (n_c_name.text.toString().isEmpty()) {
            "请先录入姓名".toast(this)
            return
        }
        if (n_c_id_card.text.toString().isEmpty()) {
            "请先录入身份证号".toast(this)
            return
        }
        if (!n_c_id_card.text.toString().isIDCode()) {
            "请录入符合格式的身份证号".toast(this)
            return
        }
        // fjbm is only set by enterData, so this blocks submission until a room is confirmed in
        // the drawer.
        if (idCardInfo.fjbm == null) {
            "请先选择入住房间".toast(this)
            return
        }
        if (idCardInfo.nationcode == null) {
            "请先选择民族".toast(this)
            return
        }
        if (n_c_hotel_address.text.toString().isEmpty()) {
            "请先录入详细地址".toast(this)
            return
        }
        if (n_c_phone.text.toString().isEmpty()) {
            "请先录入手机号".toast(this)
            return
        }
        if (!n_c_phone.text.toString().isMobileNumber()) {
            "请录入符合格式的手机号".toast(this)
            return
        }
        if (bitmap == null) {
            "请拍摄现场照片".toast(this)
            return
        }
        getLocation(longitude, latitude)
    }

    private fun getLocation(longitude: String, latitude: String) {
        //判断离旅馆距离
        val here = "$longitude,$latitude"
        // If the user's hotel coordinates are unknown, the distance check is skipped and the
        // upload goes ahead.
        if (user.latitude.isEmpty() || user.longitude.isEmpty())
            noCardStay()
        else {
            // For example, a distance of 0.15 uploads, while 0.3 shows the toast and sends
            // nothing.
            if (AmapPositionUtil.getInstance(this).distance(
                    here,
                    "${user.longitude},${user.latitude}"
                ) <= 0.2
            )
                noCardStay()
            else
                "已远离旅馆，上传失败".toast(this)
        }
    }

    private fun noCardStay() {
        // The holder is filled right after show() and passed to the response closure, so the
        // closure can reach the dialog that is showing.
        val dialog = AtomicReference<AlertDialog?>(null)
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_no_card_check, null, false)
        builder.setView(view)
        dialog.set(builder.show())
        // Back presses and outside taps cannot close the dialog while the request is pending.
        dialog.get()?.setCancelable(false)

        // addData's result is reassigned at every step, so each field is added to the latest
        // param.
        var param = buildParam()
        param = param.addData("lvbm", user.lvbm)
        param = param.addData("phone", user.phone)
        param = param.addData("zjhm", n_c_id_card.text.toString())
        param = param.addData("xm", n_c_name.text.toString())
        param = param.addData("fjbm", idCardInfo.fjbm)
        param = param.addData("roomid", idCardInfo.roomid)
        param = param.addData("zjlx", "11")
        param = param.addData("xczp", BitmapUtil.bitmapToBase64(bitmap))

        Http.postjson(NoCardStayActivityNoCardStayClosure(this, param, dialog))
    }

    /**
     * Restyles the old and new tabs, maps the tab text to roomState, and re-queries the rooms; any
     * other text leaves roomState unchanged.
     */
    fun stateExchange(it: TextView) {
        selectRoomState?.setTextColor(resources.getColor(R.color.blackPrimary))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_off)
        selectRoomState = it
        selectRoomState?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_on)
        when {
            selectRoomState!!.text == resources.getString(R.string.all) -> roomState = "4"
            selectRoomState!!.text == resources.getString(R.string.null_room) -> roomState = "0"
        }
        scanRoomNumber()
    }

    /**
     * Passing null only clears the current highlight.
     */
    private fun roomExchange(it: TextView?) {
        selectRoomNumber?.setTextColor(resources.getColor(R.color.textGary))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_room_number)
        selectRoomNumber = it
        selectRoomNumber?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_select_on)
    }

    /**
     * Acts only if a cell is highlighted, and resets the pending pick first. If selectRoom is
     * empty, the drawer stays open and nothing is applied.
     */
    private fun enterData() {
        var select = ""
        if (selectRoomNumber != null) {
            select = selectRoom
            roomExchange(null)
            selectRoom = ""
        }
        if (select != "") {
            n_c_drawer_l.closeDrawers()
            n_c_select_room.text = select
            n_c_select_room.setTextColor(resources.getColor(R.color.black))
            idCardInfo.fjbm = select
            // For example, with roomList ["101","102"] and roomIdList ["r1","r2"], picking "102"
            // gives idx 1 and roomid "r2". A room that is not found leaves the earlier roomid in
            // place.
            val idx = roomList.indexOf(select)
            if (idx >= 0) {
                ("room:$select index:${roomIdList[idx]}").loge("roomSelect")
                idCardInfo.roomid = roomIdList[idx]
            }
        }
    }

    private fun initNav() {
        val navInclude = n_c_nav_room_include
        navInclude.findViewById<TextView>(R.id.nav_null_room).setOnNotFastClick {
            stateExchange(it as TextView)
        }
        // Outside isPT the grid shows one column.
        if (!isPT())
            navInclude.findViewById<GridView>(R.id.nav_room_grid).numColumns = 1
        navInclude.findViewById<TextView>(R.id.nav_all).setOnNotFastClick {
            stateExchange(it as TextView)
        }
        navInclude.findViewById<GridView>(R.id.nav_room_grid).adapter = RoomAdapter(this, roomList)
        navInclude.findViewById<EditText>(R.id.nav_input_room_number).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                scanRoomNumber()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        navInclude.findViewById<Spinner>(R.id.nav_room_type_sp).adapter = ArrayAdapter(this, R.layout.item_nav_state, roomTypeList)
        navInclude.findViewById<Spinner>(R.id.nav_room_type_sp).onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(p0: AdapterView<*>?) { }

            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
               scanRoomNumber()
            }

        }
        // Stores the number by grid position, so the adapter's order must match roomList.
        navInclude.findViewById<GridView>(R.id.nav_room_grid).setOnItemClickListener { _, view, idx, _ ->
            selectRoom = roomList[idx]
            roomExchange(view as TextView)
        }
        navInclude.findViewById<TextView>(R.id.nav_cancel).setOnClickListener {
            n_c_drawer_l.closeDrawers()
        }
        navInclude.findViewById<TextView>(R.id.nav_enter).setOnClickListener {
            enterData()
        }
        selectRoomState = navInclude.findViewById<TextView>(R.id.nav_all)
        var param = buildParam()
        param = param.addData("lvbm", user.lvbm)
        param = param.addData("locale", locale)
        // Sends lvbm and locale; the closure handles the reply.
        Http.postjson(NoCardStayActivityInitNavClosure(this, param))
        // The first room query uses the all state ("4") and empty type and number filters.
        scanRoomNumber()
    }

    /**
     * Sends the whole current filter set each time; every keystroke in the number field triggers a
     * request.
     */
    fun scanRoomNumber() {
        var param = buildParam()
        param = param.addData("lvbm", user.lvbm)
        param = param.addData("fjzt", roomState)
        val navInclude = n_c_nav_room_include
        //房间类型
        val roomType = if (navInclude.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem==null || navInclude.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem.toString()=="全部")
            ""
        else navInclude.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem.toString()
        param = param.addData("fjlx", roomType)
        param = param.addData("fjbm", navInclude.findViewById<EditText>(R.id.nav_input_room_number).text.toString())
        param = param.addData("locale", locale)
        Http.postjson(NoCardStayActivityScanRoomNumberClosure(this, param))
    }

    /**
     * Shows a loading dialog and posts content built from PayActivity.idCardInfo rather than this
     * activity's idCardInfo.
     */
    fun noCardStayNoPay() {
        val dialog = onLoad(this)
        val param = thisIsContent(buildParam(), PayActivity.idCardInfo)
        Http.postjson(NoCardStayActivityNoCardStayNoPayClosure(this, param, dialog))
    }

    /**
     * Shows msg in a tips dialog; the holder is set after show(), before the enter button can be
     * clicked, so its closure finds the dialog.
     */
    fun checkFail(msg: String) {
        val errorDialog = AtomicReference<AlertDialog?>(null)
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_tips, null, false)
        view.tip_log_msg.text = msg
        view.tip_log_enter.setOnClickListener(NoCardStayActivityCheckFailClosure(errorDialog))
        builder.setView(view)
        errorDialog.set(builder.show())
    }
}
