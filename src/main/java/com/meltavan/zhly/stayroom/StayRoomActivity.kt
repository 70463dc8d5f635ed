/*
 * Runs the guest check-in screen: an ID card read over NFC becomes the record in idCardInfo, a
 * right-side drawer filters and picks a room, and a face check followed by a distance check gates
 * the upload. Each drawer filter (state buttons, room-type spinner, room-number text) calls
 * scanRoomNumber, which posts RoomNumbersRequest with this activity. enterData copies the chosen
 * room into the record. toCheckFace validates the form and sets faceCall before opening
 * FaceVerifyActivity; checkFaceCall then calls getLocation, which calls toStay. The shared state
 * is idCardInfo, selectRoom/selectRoomNumber, roomState and the coordinates written by the
 * location listener.
 */
package com.meltavan.zhly.stayroom

import android.content.Intent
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
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.meltavan.tool.http.Http
import com.meltavan.tool.loge
import com.meltavan.tool.model.isMobileNumber
import com.meltavan.tool.system.DateAndTime
import com.meltavan.tool.toast
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.isPT
import com.meltavan.zhly.locale
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.thisIsContent
import com.meltavan.zhly.user
import com.meltavan.zhly.camera2.CheckInfo
import com.meltavan.zhly.camera2.faceCall
import com.meltavan.zhly.camera2.FaceVerifyActivity
import com.meltavan.zhly.camera2.zjzp
import com.meltavan.zhly.nfc.IdCardBean
import com.meltavan.zhly.nfc.initNFC
import com.meltavan.zhly.nfc.onDestroyNFC
import com.meltavan.zhly.nfc.onNewIntentNFC
import com.meltavan.zhly.nfc.onPauseNFC
import com.meltavan.zhly.nfc.onResumeNFC
import com.meltavan.zhly.utils.AmapLocationListener
import com.meltavan.zhly.utils.AmapPositionUtil
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.MediaPlayerUtil
import com.meltavan.zhly.utils.NumberUtil

class StayRoomActivity : AppCompatActivity() {
    var idCardInfo: IdCardBean? = null
    var selectRoomNumber: TextView? = null
    var selectRoomState: TextView? = null
    /**
     * Sent as fjzt in scanRoomNumber: "4" while the All button is active, "0" after the empty-room
     * button is chosen in stateExchange.
     */
    var roomState: String = "4"
    /**
     * Room code of the tapped grid cell. An empty string means no pending choice; enterData
     * consumes and clears it.
     */
    var selectRoom: String = ""
    /**
     * roomList and roomIdList are parallel, because enterData reads roomIdList at the index of the
     * room code in roomList, so both must keep the same order and length.
     */
    val roomList: ArrayList<String> = ArrayList()
    val roomIdList: ArrayList<String> = ArrayList()
    /**
     * Its first entry "全部" is added in onCreate, and scanRoomNumber sends an empty fjlx while that
     * entry is selected.
     */
    val roomTypeList: ArrayList<String> = ArrayList()
    /**
     * longitude and latitude stay empty until the location listener first reports; while longitude
     * is empty, getLocation refuses the upload.
     */
    var longitude: String = ""
    var latitude: String = ""

    /**
     * Passed to initNFC so that each card read reaches NFCCall.
     */
    val idCardCall = { it: IdCardBean ->
        NFCCall(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stay_room)
        // initNav runs before the spinner gets its adapter, so its first scanRoomNumber sees
        // selectedItem as null and sends an empty fjlx.
        initNav()
        roomTypeList.add("全部")

        val bar = findViewById<View>(R.id.s_r_bar)
        bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener {//左上角返回
            finish()
        }

        findViewById<TextView>(R.id.s_r_cancel).setOnClickListener {//取消
            finish()
        }

        findViewById<LinearLayout>(R.id.s_r_select_room).setOnClickListener {//开启右滑
            findViewById<DrawerLayout>(R.id.s_r_drawer_l).openDrawer(Gravity.RIGHT)
        }

        val drawerInto = findViewById<View>(R.id.s_r_nav_room_include)
        drawerInto.findViewById<TextView>(R.id.nav_null_room).setOnNotFastClick{//空房状态
            stateExchange(it as TextView)
        }


        // When isPT() is false, the room grid shows a single column.
        if (!isPT()) {
            drawerInto.findViewById<GridView>(R.id.nav_room_grid).numColumns = 1
        }

        drawerInto.findViewById<TextView>(R.id.nav_all).setOnNotFastClick{
            stateExchange(it as TextView)
        }

        drawerInto.findViewById<GridView>(R.id.nav_room_grid).adapter = RoomAdapter(this, roomList)

        // Every text change in the room-number filter posts a new room query.
        drawerInto.findViewById<EditText>(R.id.nav_input_room_number).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                scanRoomNumber()
            }

        })

        drawerInto.findViewById<Spinner>(R.id.nav_room_type_sp).adapter = ArrayAdapter(this,R.layout.item_nav_state, roomTypeList)
        drawerInto.findViewById<Spinner>(R.id.nav_room_type_sp).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{//选择房间类型
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                scanRoomNumber()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

        // A tap only records the room code by position and highlights the cell; nothing reaches
        // the record until the enter button runs enterData.
        drawerInto.findViewById<GridView>(R.id.nav_room_grid).setOnItemClickListener { adapterView, view, i, l ->
            selectRoom = roomList[i]
            roomExchange(view as TextView)
        }

        drawerInto.findViewById<TextView>(R.id.nav_cancel).setOnClickListener {//取消
            findViewById<DrawerLayout>(R.id.s_r_drawer_l).closeDrawers()
        }

        drawerInto.findViewById<TextView>(R.id.nav_enter).setOnClickListener {//确定
            enterData()
        }

        findViewById<TextView>(R.id.s_r_now_stay).setOnNotFastClick{//开始入住
            toCheckFace()
        }

        // Starts at the All button, which matches roomState "4", so the first stateExchange can
        // un-highlight it.
        selectRoomState = drawerInto.findViewById<TextView>(R.id.nav_all)

        initNFC(idCardCall)
        findViewById<TextView>(R.id.tv_nfc_tip).text = getString(R.string.nfc_tip)//提示读身份证

        //位置定位
        AmapPositionUtil.getInstance(this).startLocalService(object : AmapLocationListener {
            override fun location(lantitude: String, longitud: String) {
                longitude = lantitude
                latitude = longitud
            }

        })
    }

    /**
     * The spinner width is only known after layout, so the dropdown is matched to it once the
     * window has focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val drawerInto = findViewById<View>(R.id.s_r_nav_room_include)
            drawerInto.findViewById<Spinner>(R.id.nav_room_type_sp).dropDownWidth = drawerInto.findViewById<Spinner>(R.id.nav_room_type_sp).width
        }
    }

    /**
     * Each card read replaces the whole record, stamps lvbm and fhr from user with zjlx "11",
     * shows the masked number and photo, and resets the room label to its prompt.
     */
    fun NFCCall(idCardInfo: IdCardBean) {
        this.idCardInfo = idCardInfo
        this.idCardInfo?.lvbm = user.lvbm
        this.idCardInfo?.zjlx = "11"
        this.idCardInfo?.fhr = user.xm

        val bitmap = BitmapUtil.base64ToBitmap(idCardInfo.zjzp)//头像

        findViewById<TextView>(R.id.s_r_name).text = idCardInfo.xm//姓名
        findViewById<TextView>(R.id.s_r_id_card_number).text = NumberUtil.hideId(idCardInfo.zjhm)//证件号
        findViewById<ImageView>(R.id.inpnt_id_card).setImageBitmap(bitmap)
        findViewById<TextView>(R.id.s_r_room_number).text = resources.getString(R.string.please_select_room_id)//房间号
        findViewById<TextView>(R.id.s_r_room_number).setTextColor(resources.getColor(R.color.textGary))
    }

    /**
     * Moves the highlight to the tapped button and maps its text to roomState; text matching
     * neither string leaves roomState unchanged. Then it reruns the query.
     */
    fun stateExchange(it: TextView) {//状态切换

        selectRoomState?.setTextColor(resources.getColor(R.color.blackPrimary))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_off)
        selectRoomState = it
        selectRoomState?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_on)
        when(selectRoomState!!.text) {
            resources.getString(R.string.all) -> {
                roomState = "4"
            }
            resources.getString(R.string.null_room) -> {
                roomState = "0"
            }
        }

        scanRoomNumber()
    }

    /**
     * Passing null un-highlights the old cell and leaves no cell selected.
     */
    fun roomExchange(it: TextView?) {//房号切换
        selectRoomNumber?.setTextColor(resources.getColor(R.color.textGary))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_room_number)
        selectRoomNumber = it
        selectRoomNumber?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_select_on)
    }

    /**
     * Requires a card first. A room is committed only if a cell is highlighted; for example,
     * roomList ["101","102"] with "102" chosen gives index 1, so roomid becomes roomIdList[1].
     */
    fun enterData() {//确定已选房间
        if (idCardInfo == null) {
            findViewById<DrawerLayout>(R.id.s_r_drawer_l).closeDrawers()
            toast("请先录入身份证信息", this)
            return
        }
        var room = ""
        // The selection is cleared here, so a second press of enter without a new tap commits
        // nothing.
        if (selectRoomNumber != null) {
            room = selectRoom
            roomExchange(null)
            selectRoom = ""
        }

        if (room != "") {
            findViewById<DrawerLayout>(R.id.s_r_drawer_l).closeDrawers()
            findViewById<TextView>(R.id.s_r_room_number).text = room
            findViewById<TextView>(R.id.s_r_room_number).setTextColor(resources.getColor(R.color.black))
            loge("room:$room index:${roomList.indexOf(room)}", logTag = "roomSelect")

            idCardInfo?.fjbm = room
            idCardInfo?.roomid = roomIdList[roomList.indexOf(room)]
        }

    }

    /**
     * Posts the room-type request for this hotel and then the first room query.
     */
    fun initNav() {
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("locale", locale)
        Http.postjson(RoomTypeRequest(this, param))
        scanRoomNumber()
    }

    /**
     * Builds the filter from the current drawer state, sending fjlx empty when the spinner has no
     * item or shows "全部", and fjbm from the typed text.
     */
    fun scanRoomNumber() {//查询房间号
        val drawerInto = findViewById<View>(R.id.s_r_nav_room_include)
        var param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("fjzt", roomState)
            .addData("fjlx", if (drawerInto.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem != null
                && drawerInto.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem.toString() != "全部") drawerInto.findViewById<Spinner>(R.id.nav_room_type_sp).selectedItem.toString() else "")
            .addData("fjbm", drawerInto.findViewById<EditText>(R.id.nav_input_room_number).text.toString())
            .addData("locale", locale)


        Http.postjson(RoomNumbersRequest(this,param))
    }

    /**
     * The checks run in order: card, phone present, phone format, room. A missing room plays an
     * audio prompt instead of a toast.
     */
    fun toCheckFace() {//验证人脸
        if (idCardInfo == null) {//没有信息
            toast("请先录入身份证", this)
            return
        }

        if (findViewById<EditText>(R.id.s_r_phone).text.toString().isEmpty()) {//没有手机号
            toast("请先录入手机号", this)
            return
        }
        if (!isMobileNumber(findViewById<EditText>(R.id.s_r_phone).text.toString())) {//手机号不合格
            toast("请录入符合格式的手机号", this)
            return
        }

        if ((idCardInfo?.fjbm == null || idCardInfo?.fjbm == "")) {//没有房间号
            MediaPlayerUtil.playAudio(this, "select_room.mp3")
            return
        }

        idCardInfo!!.lxdh = findViewById<EditText>(R.id.s_r_phone).text.toString()//联系电话
        idCardInfo!!.cphm = findViewById<EditText>(R.id.s_r_license_plate).text.toString()//车牌号码
        // zjzp and faceCall are shared top-level values that FaceVerifyActivity uses. faceCall
        // must be set before startActivity so the result comes back to checkFaceCall.
        zjzp = idCardInfo?.zjzp.toString()

        faceCall = { checkFaceCall(it) }

        val intent = Intent(this, FaceVerifyActivity::class.java).apply {
            putExtra(FaceVerifyActivity.FACEFLAG, FaceVerifyActivity.ONEBYONE)
        }
        startActivity(intent)//开启人脸验证

    }

    fun checkFaceCall(checkInfo: CheckInfo) {

        // The prefix is exactly 22 characters, so substring(22) leaves only the base64 body.
        if (checkInfo.xczp.startsWith("data:image/jpg;base64,")) {
            checkInfo.xczp = checkInfo.xczp.substring(22, checkInfo.xczp.length)
        }

        idCardInfo?.xczp = checkInfo.xczp
        idCardInfo?.dbjg = checkInfo.dbjg
        idCardInfo?.dbxsd = checkInfo.dbxsd

        // Uses the coordinates captured most recently by the listener.
        getLocation(longitude, latitude)
    }

    /**
     * If the hotel has no stored coordinates, the distance check is skipped and the upload goes
     * ahead. Otherwise only longitude is tested for presence, and a distance of 0.2 or less
     * uploads (0.15 passes, 0.3 shows a toast).
     */
    private fun getLocation(longitude: String?, latitude: String?) {//人脸验证后，校验与旅馆的距离
        if (user.latitude.isEmpty()
            || user.longitude.isEmpty()) {
            toStay()
            return
        }

        if (longitude != null && longitude != "") {
            // Both points are built longitude first, then latitude, as "lng,lat".
            val here = "$longitude,$latitude"
            val hotel = "${user.longitude},${user.latitude}"
            val distance = AmapPositionUtil.getInstance(this).distance(here, hotel)
            if (distance <= 0.2) {
                toStay()//上传数据
            } else {
                toast("已远离旅馆，上传失败", this)
            }

        } else {
            toast("未获取到办理人位置，请重试", this)
        }
    }

    /**
     * Shows a loading view, stamps rzsj with the current time in yyyy-MM-dd HH:mm:ss and phone
     * from user, and turns the record into request content via thisIsContent.
     */
    fun toStay() {//开始上传入住信息
        val load = onLoad(this)
        idCardInfo?.rzsj = DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss")
        idCardInfo?.phone = user.phone
        var param = buildParam()

        param = thisIsContent(param, idCardInfo!!)

        Http.postjson(StayRequest(this, param, load))
    }

    /**
     * The NFC helpers are driven by the lifecycle: resumed here, paused in onPause, released in
     * onDestroy.
     */
    override fun onResume() {
        super.onResume()
        onResumeNFC()
    }

    override fun onPause() {
        super.onPause()
        onPauseNFC()
    }

    override fun onDestroy() {
        super.onDestroy()
        onDestroyNFC()
        // Stops the location updates that onCreate started.
        AmapPositionUtil.getInstance(this).stopLocalService()
    }

    /**
     * New intents are passed on to the NFC helper, which is how card reads arrive while this
     * activity is open.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        onNewIntentNFC(intent)
    }
}
