/*
 * Builds a group check-in: a team of member slots filled from NFC ID-card reads, each then given a
 * room and phone number in a right-hand drawer, face-verified in FaceVerifyActivity, and finally
 * cached or uploaded. Control flows from onCreate through initTeamCache to a non-cancelable team
 * dialog that sets `team`, which every later handler reads. Card reads go idCardCall → addMember;
 * a grid tap records nowSelect and opens the drawer, whose confirm runs enterData →
 * lockMemberAndRoom on that slot. Face results come back through the shared zjzps and faceCall
 * values, and upload runs openNoNameLog → getLocation → toTeamStay before the request closures.
 * Saved teams live in ACache under TEAMS_CACHE; teams of other locales are kept aside and written
 * back with the current ones.
 */
package com.meltavan.zhly.teamstay

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.cache.ACache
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
import com.meltavan.zhly.user
import com.meltavan.zhly.camera2.CheckInfo
import com.meltavan.zhly.camera2.FaceVerifyActivity
import com.meltavan.zhly.camera2.faceCall
import com.meltavan.zhly.camera2.zjzps
import com.meltavan.zhly.nfc.IdCardBean
import com.meltavan.zhly.nfc.initNFC
import com.meltavan.zhly.nfc.onDestroyNFC
import com.meltavan.zhly.nfc.onNewIntentNFC
import com.meltavan.zhly.nfc.onPauseNFC
import com.meltavan.zhly.nfc.onResumeNFC
import com.meltavan.zhly.stayroom.RoomAdapter
import com.meltavan.zhly.utils.AmapLocationListener
import com.meltavan.zhly.utils.AmapPositionUtil
import java.io.Serializable

class TeamStayActivity : AppCompatActivity() {

    /**
     * Serializable so the whole list can be stored in ACache and read back in initTeamCache; as a
     * data class, equality compares name, locale and members, which is what teamList.contains uses
     * in openCacheLog.
     */
    data class Team(
        var name: String,
        var locale: String,
        val members: ArrayList<Member>
    ): Serializable

    /**
     * An empty slot is a Member with every field "" except zjlx "11"; addMember, hasMember,
     * deleteNullMember and the grid tap all treat a slot as empty exactly when xm is "".
     */
    data class Member(
        var fjbm: String,
        var roomid: String,
        var zjlx: String,
        var zjhm: String,
        var xm: String,
        var sexcode: String,
        var sexname: String,
        var birthday: String,
        var nationcode: String,
        var nationname: String,
        var address: String,
        var validitycode: String,
        var validityname: String,
        var fzjg: String,
        var startdate: String,
        var enddate: String,
        var picbyte: String,
        var xczp: String,
        var dbjg: String,
        var dbxsd: String,
        var zjzp: String,
        var lxdh: String,
        var cphm: String
    ): Serializable

    /**
     * Position in team.members of the slot whose drawer is open, set by the grid tap and read by
     * lockMemberAndRoom; it is an index, so it refers to whatever member sits there when the
     * drawer is confirmed.
     */
    var nowSelect = 0

    /**
     * Assigned only by the team dialog (new-team button or a list pick); the dialog cannot be
     * cancelled, and any handler reading this before then would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var team: Team
    /**
     * Cached teams whose locale equals the current locale, plus new teams added by openCacheLog
     * during this session.
     */
    var teamList = ArrayList<Team>()
    val TEAMS_CACHE = "TEAMS_CACHE"
    /**
     * Handed to TeamSelectAdapter; the Int it receives is a position in teamList.
     */
    val call = {index: Int ->
        teamSelectCall(index)
    }


    //状态选择 当前选中状态
    var selectRoomState : TextView? = null

    //房间号选择 当前选中房间号
    var selectRoomNumber : TextView? = null

    //房间类型
    val roomTypeList = ArrayList<String>()

    //房间号列表
    val roomList = ArrayList<String>()

    /**
     * Kept parallel to roomList: lockMemberAndRoom reads the id at the index where the chosen
     * number sits in roomList, so both lists must stay aligned position by position.
     */
    val roomIdList = ArrayList<String>()

    //查询状态
    //4为所有，0为空房
    var roomState = "4"

    /**
     * Passed to initNFC, so each card read ends up in addMember.
     */
    val idCardCall = { it: IdCardBean ->
        addMember(it)
    }


    /**
     * Order matters: initTeamCache opens the dialog that sets `team`, initNav wires the drawer and
     * sends the first room requests, then NFC reading and location updates start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_stay)

        findViewById<View>(R.id.t_s_bar).apply {
            findViewById<ImageView>(R.id.bar_left_back).setOnClickListener {
                finish()
            }
            findViewById<TextView>(R.id.bar_name).apply {
                text = resources.getString(R.string.team_stay)
            }
            findViewById<TextView>(R.id.bar_right).apply {
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.bar_right).apply {
                text = resources.getString(R.string.cache)
            }
            findViewById<TextView>(R.id.bar_right).setOnClickListener {
                openCacheLog()
            }
        }

        // First spinner entry; scanRoomNumber treats this exact text as no type filter and sends
        // an empty fjlx.
        roomTypeList.add("全部")


        findViewById<GridView>(R.id.t_s_grid_list).setOnItemClickListener { _, _, positon, _ ->
            //有数据才打开
            if (team.members[positon].xm != "") {
                nowSelect = positon
                // Clears the room highlight index without notifying the adapter, so the grid
                // redraws it on its next refresh.
                findViewById<View>(R.id.t_s_nav_room_include).findViewById<GridView>(R.id.nav_room_grid)
                    .apply {
                        (adapter as RoomAdapter).apply {
                            selectIndex = -1
                        }
                    }
                //展示信息
                findViewById<View>(R.id.t_s_nav_room_include).findViewById<EditText>(R.id.nav_input_phone)
                    .apply {
                        // Prefills the phone box with the number already stored for this member,
                        // "" if none.
                        setText(team.members[positon].lxdh)
                    }
                findViewById<DrawerLayout>(R.id.t_s_drawer_l).openDrawer(Gravity.RIGHT)
            }
        }

        findViewById<TextView>(R.id.t_s_check_face).setOnNotFastClick {
            toCheckFace()
        }

        findViewById<TextView>(R.id.t_s_now_stay).setOnNotFastClick {
            openNoNameLog()
        }

        //初始化缓存数据
        initTeamCache()

        //初始化drawer导航栏
        initNav()

        //初始化NFC
        initNFC(idCardCall)

        // Each callback overwrites the stored coordinates; until the first one arrives longitude
        // stays "", and getLocation refuses to upload. Updates stop in onDestroy.
        AmapPositionUtil.getInstance(this).startLocalService(object : AmapLocationListener{
            override fun location(
                longitude: String,
                latitude: String
            ) {
                this@TeamStayActivity.longitude = longitude
                this@TeamStayActivity.latitude = latitude
            }
        })
    }

    //发起人经纬度
    var longitude = ""
    var latitude = ""

    /**
     * Casting to ArrayList<Team> checks only the ArrayList part because of type erasure, so a
     * wrong element type fails at cTeamList[i].locale inside the try. On any exception the cache
     * is overwritten with the teams gathered so far. Example: cache [A(locale x), B(locale y)]
     * with current locale x gives teamList [A] and hideTeamList [B].
     */
    fun initTeamCache(){
        val cTeamList = ACache.get(this).getAsObject(TEAMS_CACHE)
        if(cTeamList != null){
            loge(cTeamList.toString(), "cTeamList")
            try {
                @Suppress("UNCHECKED_CAST")
                cTeamList as ArrayList<Team>
                var i = 0
                while (i< cTeamList.size) {
                    if (cTeamList[i].locale == locale){
                        teamList.add(cTeamList[i])
                    } else {
                        hideTeamList.add(cTeamList[i])
                    }
                    i++
                }
            } catch (e: Exception) {
                //类型转换异常报错
                ACache.get(this).put(TEAMS_CACHE, this.teamList)
            }
        } else {
            loge("null", "cTeamList")
        }

        // The team dialog opens whether or not a cache existed, so `team` is always set through
        // it.
        openTeamSelect()
    }

    /**
     * Teams from other locales; never shown or edited here, only appended back when openCacheLog
     * writes the cache.
     */
    var hideTeamList = ArrayList<Team>()

    fun openTeamSelect(){
        // Read inside the click listeners, which run after show() has assigned it, so dismiss
        // reaches the shown dialog.
        var MySelectLog : AlertDialog? = null
        val logDialog = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_team_select , null, false)

        view.findViewById<TextView>(R.id.log_team_enter).setOnClickListener {
            team = Team("", locale, ArrayList())
            var i = 0
            // A new team starts with nine empty slots for the grid.
            while (i < 9) {
                team.members.add(Member("", "", "11", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""))
                i++
            }
            findViewById<GridView>(R.id.t_s_grid_list).adapter = TeamMemberAdapter(this, team.members, deleteCall)
            MySelectLog?.dismiss()
        }

        logDialog.setView(view)
        MySelectLog = logDialog.show()
        MySelectLog?.setCancelable(false)

        // With no cached teams for this locale the list is hidden and only the new-team button
        // remains.
        if (teamList.size == 0) {
            view.findViewById<ListView>(R.id.log_team_list).visibility = View.GONE
        } else {
            view.findViewById<ListView>(R.id.log_team_list).adapter = TeamSelectAdapter(this, teamList,call, MySelectLog)
        }
    }

    /**
     * Uses the cached Team object itself, so later edits change the teamList entry in place.
     * Example: 6 members gets 3 empty slots appended; 12 members gets none.
     */
    fun teamSelectCall(pos: Int) {
        loge(pos.toString())
        team = teamList[pos]
        if (team.members.size < 9) {
            for (i in 0 until 9 - team.members.size) {
                team.members.add(Member("", "", "11" ,"", "", "", "", "", "", "", "", "", "", "","","", "", "", "","","", "", ""))
            }
        }
        findViewById<GridView>(R.id.t_s_grid_list).adapter = TeamMemberAdapter(this, team.members, deleteCall)
    }

    val deleteCall = { pos: Int ->
        deleteMember(pos)
    }

    /**
     * Requires at least one filled slot, then removes empty slots for good, so the grid shrinks
     * before the name is asked.
     */
    fun openCacheLog(){
        //未登记，报错
        if(!hasMember()) {
            toast("至少需要录入一个团队成员", this)
            return
        }

        //删除空成员再看
        deleteNullMember()

        var MyCacheLog : AlertDialog? = null
        val logDialog = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_team_name , null, false)


        if (team.name == "") {
            view.findViewById<EditText>(R.id.log_team_input_name).setText(getDefName())
        } else {
            view.findViewById<EditText>(R.id.log_team_input_name).setText(team.name)
        }

        view.findViewById<TextView>(R.id.log_team_name_enter).setOnNotFastClick {
            team.name = view.findViewById<EditText>(R.id.log_team_input_name).text.toString()
            // A picked team is the same object as its list entry and is not appended twice; a new
            // team is appended once. The written list is current-locale teams followed by hidden
            // ones.
            if (!teamList.contains(team)) teamList.add(team)
            val tList = ArrayList<Team>()
            tList.addAll(teamList)
            tList.addAll(hideTeamList)
            ACache.get(this).put(TEAMS_CACHE, tList)

            toast("缓存成功", this)
            MyCacheLog?.dismiss()
        }
        logDialog.setView(view)
        MyCacheLog = logDialog.show()
    }

    /**
     * Collects the nonzero results of getNumFromString for the single character after the
     * two-character prefix, then counts def up from 1 while it is already used. Example: used [1,
     * 2, 4] gives 1→2→3, stopping at 3 because 3 is absent. At most size steps are needed, since
     * only that many values can be taken.
     */
    fun getDefName(): String {
        val teamNames = ArrayList<Int>()
        var def = 1
        for (x in teamList) {
            if (x.name.startsWith("团队") && x.name.length > 2) {
                val name = getNumFromString(x.name.substring(2,3))
                loge(x.name.substring(2,3).toString())
                if(name != 0) teamNames.add(name)
            }
        }

        if (teamNames.size != 0){
            for (i in 0 until teamNames.size) {
                if (teamNames.contains(def)){
                    def ++
                } else {
                    break
                }
            }
        }

        loge(teamNames.toString())
        return "团队${numberToChinese(def)}"
    }


    /**
     * Rejects a card whose zjhm already exists; otherwise fills the first empty slot in place so
     * its grid position stays, or appends a new Member so the team can grow past nine.
     */
    fun addMember(idCardInfo: IdCardBean) {
        if (team.members.find {
                it.zjhm == idCardInfo.zjhm
            } != null) {
            toast("该旅客已在团队中", this)
            return
        }

        //遍历填入数据
        team.members.find {
            it.xm == ""
        }?.apply {
            this.zjlx = "11"
            this.zjhm = idCardInfo.zjhm
            this.xm = idCardInfo.xm
            this.nationcode = idCardInfo.nationcode
            this.nationname = idCardInfo.nationname
            this.address = idCardInfo.address
            this.startdate = idCardInfo.startdate
            this.enddate = idCardInfo.enddate
            this.fzjg = idCardInfo.fzjg
            this.birthday = idCardInfo.birthday
            this.sexcode = idCardInfo.sexcode
            this.sexname = idCardInfo.sexname
            this.validitycode = idCardInfo.validitycode
            this.validityname = idCardInfo.validityname
            this.zjzp = idCardInfo.zjzp
        } ?:
        team.members.add(Member("", "", "11",
            idCardInfo.zjhm,
            idCardInfo.xm,
            idCardInfo.sexcode,
            idCardInfo.sexname,
            idCardInfo.birthday,
            idCardInfo.nationcode,
            idCardInfo.nationname,
            idCardInfo.address,
            idCardInfo.validitycode,
            idCardInfo.validityname,
            idCardInfo.fzjg,
            idCardInfo.startdate,
            idCardInfo.enddate,
            "",
            "",
            "",
            "",
            idCardInfo.zjzp,
            "",""))


        findViewById<GridView>(R.id.t_s_grid_list).apply {
            (adapter as TeamMemberAdapter).notifyDataSetChanged()
        }
    }

    /**
     * Replaces the slot with an empty Member instead of removing it, so other members keep their
     * positions and the slot count is unchanged.
     */
    fun deleteMember(pos: Int) {
        team.members[pos] = Member("", "", "11", "", "", "", "", "", "", "", "", "", "", "","","", "", "", "","","", "", "")
        findViewById<GridView>(R.id.t_s_grid_list).apply {
            (adapter as TeamMemberAdapter).notifyDataSetChanged()
        }
    }

    fun initNav() {
        // Rooms are shown in a single column unless isPT() is true.
        if(!isPT()) {
            findViewById<View>(R.id.t_s_nav_room_include).findViewById<GridView>(R.id.nav_room_grid).setNumColumns(1)
        }
        //初始化选中态样式
        selectRoomState = findViewById<View>(R.id.t_s_nav_room_include).findViewById(R.id.nav_all)
        // The phone row is made visible for this screen, since enterData requires a phone number.
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<LinearLayout>(R.id.nav_input_phone_ll)
            .visibility = View.VISIBLE

        //空房间
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<TextView>(R.id.nav_null_room).setOnNotFastClick {
            stateExchange(it as TextView)
        }
        //所有房间
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<TextView>(R.id.nav_all).setOnNotFastClick {
            stateExchange(it as TextView)
        }
        //当输入内容变动时触发网络请求
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<EditText>(R.id.nav_input_room_number)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    //更新房间号
                    scanRoomNumber()
                }
                override fun afterTextChanged(s: Editable?) {

                }
            })

        //设置type_list
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<Spinner>(R.id.nav_room_type_sp).apply {
            adapter = ArrayAdapter<String>(this@TeamStayActivity, R.layout.item_nav_state, roomTypeList)
        }

        findViewById<View>(R.id.t_s_nav_room_include).findViewById<Spinner>(R.id.nav_room_type_sp)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                //更新房间号
                scanRoomNumber()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        //设置房间号对应adapter
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<GridView>(R.id.nav_room_grid).apply {
            adapter = RoomAdapter(this@TeamStayActivity, roomList)
        }

        // Records the tapped room number, moves the adapter highlight to it and recolors the
        // tapped cell, restoring the previously highlighted cell.
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<GridView>(R.id.nav_room_grid)
            .setOnItemClickListener { _, p1, pos, _ ->
                selectRoom = roomList[pos]
                findViewById<View>(R.id.t_s_nav_room_include).findViewById<GridView>(R.id.nav_room_grid)
                    .apply {
                        (adapter as RoomAdapter).apply {
                            //更新适配器
                            selectIndex = pos
                            notifyDataSetChanged()
                        }
                    }

                //房间颜色发生改变
                roomExchange(p1 as TextView)
            }



        //取消
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<TextView>(R.id.nav_cancel).setOnNotFastClick {
            findViewById<DrawerLayout>(R.id.t_s_drawer_l).closeDrawers()
        }
        //确定
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<TextView>(R.id.nav_enter).setOnNotFastClick {
            enterData()
        }

        //初始化请求
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("locale", locale)
        Http.postjson(TeamStayActivityInitNavClosure(this, param))

        scanRoomNumber()
    }


    /**
     * Width is read once the window has focus, because before layout the spinner's width is still
     * 0.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus){
            //下拉框宽度与spinner一致
            findViewById<View>(R.id.t_s_nav_room_include).findViewById<Spinner>(R.id.nav_room_type_sp)
                .setDropDownWidth(
                    findViewById<View>(R.id.t_s_nav_room_include).findViewById<Spinner>(R.id.nav_room_type_sp)
                        .width)
        }
    }


    /**
     * Clears the room highlight, then queries with the current state, type and typed number.
     * Example: state all, spinner on "全部", empty input sends fjzt "4", fjlx "" and fjbm "".
     * Results are handled by TeamStayActivityScanRoomNumberClosure.
     */
    fun scanRoomNumber() {
        findViewById<View>(R.id.t_s_nav_room_include).findViewById<GridView>(R.id.nav_room_grid)
            .apply {
                (adapter as RoomAdapter).apply {
                    selectIndex = -1
                }
            }


        val param = buildParam()
            //楼宇码
            .addData("lvbm", user.lvbm)
            //状态
            .addData("fjzt", roomState)
            //房间类型
            .addData(
                "fjlx", if (findViewById<View>(R.id.t_s_nav_room_include).findViewById<Spinner>(R.id.nav_room_type_sp)
                        .selectedItem != null && findViewById<View>(R.id.t_s_nav_room_include).findViewById<Spinner>(
                        R.id.nav_room_type_sp
                    ).selectedItem.toString() != "全部")
                    findViewById<View>(R.id.t_s_nav_room_include).findViewById<Spinner>(R.id.nav_room_type_sp)
                        .selectedItem.toString()
                else ""
            )
            //房间号
            .addData(
                "fjbm", findViewById<View>(R.id.t_s_nav_room_include).findViewById<EditText>(R.id.nav_input_room_number)
                    .text.toString()
            )
            .addData("locale", locale)

        Http.postjson(TeamStayActivityScanRoomNumberClosure(this, param))
    }

    /**
     * Restores the previous state button's look and highlights the tapped one; selectRoomState
     * starts as the all-rooms button from initNav. Text matching neither string resource leaves
     * roomState unchanged before the query is refreshed.
     */
    fun stateExchange(it: TextView){
        //所有房间
        selectRoomState?.setTextColor(resources.getColor(R.color.blackPrimary))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_off)
        selectRoomState = it
        selectRoomState?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomState?.setBackgroundResource(R.drawable.nav_select_on)

        //更改查询状态
        when(selectRoomState!!.text) {
            //所有房间
            resources.getString(R.string.all) -> roomState = ("4")
            //空房间
            resources.getString(R.string.null_room) -> roomState = ("0")
        }

        //更新房间号
        scanRoomNumber()
    }

    /**
     * Room number from the last grid tap, "" meaning none; enterData clears it after use.
     */
    var selectRoom = ""
    /**
     * With null it only resets the previously highlighted cell and forgets it.
     */
    fun roomExchange(it: TextView?){
        //更改房间号
        selectRoomNumber?.setTextColor(resources.getColor(R.color.textGary))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_room_number)
        selectRoomNumber = it
        selectRoomNumber?.setTextColor(resources.getColor(R.color.mainColor))
        selectRoomNumber?.setBackgroundResource(R.drawable.nav_select_on)
    }

    /**
     * Checks run in order: phone present, phone format, room chosen; the first failure toasts and
     * stops. box keeps the room number before the highlight and selectRoom are cleared.
     */
    fun enterData(){
        var box = selectRoom

        //电话号码为空 拦截toast提醒
        if (findViewById<View>(R.id.t_s_nav_room_include).findViewById<EditText>(R.id.nav_input_phone).text.toString().isEmpty()) {
            toast("请输入入住人手机号", this)
            return
        }

        //电话号码不为空并且不符合格式 拦截toast提醒
        if (!findViewById<View>(R.id.t_s_nav_room_include).findViewById<EditText>(R.id.nav_input_phone).text.toString().isMobileNumber()) {
            toast("请输入符合格式的入住人手机号", this)
            return
        }

        //没有选择房间号
        if(box == ""){
            toast("请先选择一个房间号", this)
            return
        }

        //缓存房间号
        if(selectRoomNumber != null) {
            box = selectRoom
            roomExchange(null)
            selectRoom = ""
        }

        //数据存储进实体类
        if(box != ""){
            lockMemberAndRoom(box, findViewById<View>(R.id.t_s_nav_room_include).findViewById<EditText>(R.id.nav_input_phone).text.toString())
            findViewById<DrawerLayout>(R.id.t_s_drawer_l).closeDrawers()
        }
    }

    /**
     * fjbm is written even if the id lookup fails; roomid, lxdh and the phone box change only on
     * success. Example: roomList ["101","102"] and "102" chosen gives index 1, so roomid =
     * roomIdList[1]. On failure the rooms are queried again.
     */
    fun lockMemberAndRoom(roomNumber: String, phone: String){
        //找到index
        loge("room:${roomNumber} index:${roomList.indexOf(roomNumber)}", "roomSelect")
        //记录进room
        team.members[nowSelect].fjbm = roomNumber
        //找到要记录的房间号id
        if (roomList.indexOf(roomNumber) >= 0) {
            team.members[nowSelect].roomid = roomIdList[roomList.indexOf(roomNumber)]
            //记录进phone
            team.members[nowSelect].lxdh =phone
            //清空phone输入框
            findViewById<View>(R.id.t_s_nav_room_include).findViewById<EditText>(R.id.nav_input_phone).setText("")
        } else {
            toast("未找到该房间对应的id，请重试", this)
            scanRoomNumber()
        }

        findViewById<GridView>(R.id.t_s_grid_list).apply {
            (adapter as TeamMemberAdapter).notifyDataSetChanged()
        }
    }

    /**
     * True when at least one slot has a non-empty xm.
     */
    fun hasMember() : Boolean{
        return team.members.find {
            it.xm != ""
        } != null
    }

    fun toCheckFace() {
        if(!hasMember()) {
            toast("至少需要录入一个团队成员", this)
            return
        }

        // One entry per slot, including "" for empty ones, so position i matches team.members[i];
        // checkFaceCall writes results back using that index.
        zjzps = ArrayList<String>().apply {
            var i = 0
            while (i < team.members.size) {
                add(team.members[i].zjzp)
                i++
            }
        }

        // Set before FaceVerifyActivity starts so its result reaches checkFaceCall.
        faceCall = {
            checkFaceCall(it)
        }
        startActivity(Intent(this, FaceVerifyActivity::class.java)
            .putExtra(FaceVerifyActivity.FACEFLAG, FaceVerifyActivity.ONEBYANY))
    }

    fun checkFaceCall(checkInfo: CheckInfo) {
        // An index of -1 means no member matched; otherwise the match data goes to that slot, and
        // dbxsd later counts as verified in toTeamStay.
        if (checkInfo.index == -1) {
            toast("人脸核验未通过,请重新核验", this)
            return
        }
        team.members[checkInfo.index].xczp = checkInfo.xczp
        team.members[checkInfo.index].dbjg = checkInfo.dbjg
        team.members[checkInfo.index].dbxsd = checkInfo.dbxsd

        findViewById<GridView>(R.id.t_s_grid_list).apply {
            (adapter as TeamMemberAdapter).notifyDataSetChanged()
        }
    }


    //上传
    fun openNoNameLog(){
        //未登记，报错
        if(!hasMember()) {
            toast("至少需要录入一个团队成员", this)
            return
        }

        // Uses the same name layout as openCacheLog; confirming stores the name and checks
        // location with the coordinates held at click time.
        val logDialog = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_team_name , null, false)

        if (team.name == "") {
            view.findViewById<EditText>(R.id.log_team_input_name).setText(getDefName())
        } else {
            view.findViewById<EditText>(R.id.log_team_input_name).setText(team.name)
        }


        view.findViewById<TextView>(R.id.log_team_name_enter).setOnNotFastClick {
            team.name = view.findViewById<EditText>(R.id.log_team_input_name).text.toString()
            getLocation(longitude, latitude)
        }

        logDialog.setView(view)
        logDialog.show()

    }

    private fun getLocation(longitude: String, latitude: String) {
        // An empty longitude means no location fix yet. If the user record has no coordinates,
        // upload goes ahead without a distance check.
        if (longitude == "") {
            toast("未获取到办理人位置，请重试", this)
        } else {
            val targetLoc = "$longitude,$latitude"

            if (user.latitude.isEmpty() || user.longitude.isEmpty()) {
                toTeamStay()
                return
            }

            val myLoc = "${user.longitude},${user.latitude}"

            val distance = AmapPositionUtil.getInstance(this).distance(targetLoc, myLoc)

            // Both points are passed as "longitude,latitude" strings; the upload proceeds only
            // when the distance is at most 0.2.
            if (distance <= 0.2) {
                toTeamStay()
            } else {
                toast("已远离旅馆，上传失败", this)
            }
        }
    }

    /**
     * Removing through the iterator avoids ConcurrentModificationException; afterwards
     * team.members holds only filled slots, and a null adapter skips the refresh.
     */
    fun deleteNullMember() {
        val iterator = team.members.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().xm == "") {
                iterator.remove()
            }
        }
        (findViewById<GridView>(R.id.t_s_grid_list).adapter as BaseAdapter?)?.notifyDataSetChanged()
    }

    fun toTeamStay() {
        deleteNullMember()

        // The first member with no room or no face match is reported by xm; return inside the
        // inline apply leaves toTeamStay itself, so no request is sent.
        team.members.find {
            it.fjbm == ""
        }?.apply {
            toast("${xm}未选择房间号",this@TeamStayActivity)
            return
        }
        team.members.find {
            it.dbxsd == ""
        }?.apply {
            toast("${xm}未人脸识别",this@TeamStayActivity)
            return
        }

        // The loading dialog is passed on so the request closure can handle it.
        val loadLog = onLoad(this)

        val param = buildParam().addData("lvbm", user.lvbm)
            .addData("tdmc", team.name)

        Http.postjson(TeamStayActivityToTeamStayClosure(this, param, loadLog))
    }

    /**
     * Sends the full member list with the current time in "yyyy-MM-dd HH:mm:ss"; subLog may be
     * null and goes unchanged to TeamStayActivitySubmitTeamStayClosure.
     */
    fun submitTeamStay(subLog: LoadingDialog?) {
        val param = buildParam()
            .addData("lvbm", user.lvbm)
            .addData("tdmc", team.name)
            .addData("fhr", user.xm)
            .addData("rzsj", DateAndTime.getFormatTime("yyyy-MM-dd HH:mm:ss"))
            .addData("lkxx", team.members)
            .addData("phone", user.phone)

        Http.postjson(TeamStayActivitySubmitTeamStayClosure(this, param, subLog))

    }

    /**
     * NFC reading follows the visible lifetime: resumed here and paused in onPause.
     */
    override fun onResume() {
        super.onResume()
        onResumeNFC()
    }

    override fun onPause() {
        super.onPause()
        onPauseNFC()
    }

    /**
     * Releases NFC and stops the location updates started in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        onDestroyNFC()
        AmapPositionUtil.getInstance(this).stopLocalService()
    }

    /**
     * Intents delivered to this already running activity are forwarded to the NFC handling.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        onNewIntentNFC(intent)
    }


}
