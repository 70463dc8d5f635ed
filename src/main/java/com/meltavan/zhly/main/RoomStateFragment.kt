/*
 * Shows a grid of rooms that can be filtered by room status and room type, loading both the rooms
 * and the type entries through Http.postjson. After the view exists, init builds the fixed status
 * entries, requests types and rooms, and wires the grid and the two filter headers. Each filter
 * popup keeps a single selected entry and stores its value in fjztCurrent or fjlxCurrent before
 * refetching rooms. Whenever the fragment is shown again, both requests are repeated with the
 * current filters. Tapping a room copies its guest records into the shared rzxxBeanList and opens
 * GuestInfoActivity.
 */
package com.meltavan.zhly.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.meltavan.tool.http.Http
import com.meltavan.tool.widget.openAnyViewWindowCenter
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.locale
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.user
import com.meltavan.zhly.RoomStatus.GuestInfoActivity
import com.meltavan.zhly.RoomStatus.RSPopGridAdapter
import com.meltavan.zhly.RoomStatus.RoomStatusBean
import com.meltavan.zhly.RoomStatus.RoomStatusGridAdapter
import com.meltavan.zhly.RoomStatus.rzxxBeanList
import kotlinx.android.synthetic.main.act_room_status.*
import kotlinx.android.synthetic.main.popupwindos_room.view.*

class RoomStateFragment:Fragment(){

    // Backs the room grid; toRoomInfo indexes it with the tapped grid position, so its order must
    // match what the grid displays.
    var roomList = ArrayList<RoomStatusBean>()
    lateinit var roomsAdapter:RoomStatusGridAdapter
    // Handed to RoomStatusGridAdapter, which calls it with a grid position to open that room's
    // guest details.
    val call:((pos:Int)->Unit) = {
        toRoomInfo(it)
    }
    // Entries for the type popup; openRoomType reads this list when it builds a new adapter on
    // each open.
    var roomTypeList = ArrayList<RoomTypeBean>()
    var roomTypePop:PopupWindow? = null
    lateinit var roomTypeAdapter:RSPopGridAdapter

    var roomStatusList = ArrayList<RoomTypeBean>()
    var roomStatusPop:PopupWindow? = null
    lateinit var roomStatusAdapter:RSPopGridAdapter
    // Current filters, sent as fjzt and fjlx by getRooms; both start empty, and picking the first
    // popup entry resets them to empty.
    var fjztCurrent = ""
    var fjlxCurrent = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.act_room_status,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here and not in onCreateView, because init reaches views through synthetic
        // properties that need the inflated view.
        init()
    }


    fun init(){
        initTempData()
        getRoomType()
        getRooms()
        e_r_bar.findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.room_status_now)
        e_r_bar.findViewById<ImageView>(R.id.bar_left_back).visibility = View.GONE
        e_r_bar.findViewById<TextView>(R.id.bar_right).visibility = View.GONE
        roomStatusAdapter = RSPopGridAdapter(activity as MainActivity,roomStatusList)
        roomsAdapter = RoomStatusGridAdapter(activity as MainActivity,roomList,call)
        gv_room_status.adapter = roomsAdapter
        tv_status.setOnNotFastClick {
            openRoomStatus()
        }
        tv_type.setOnNotFastClick {
            openRoomType()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Called when the fragment switches between hidden and shown; on showing, types and rooms
        // are fetched again using the filters already chosen.
        if (!hidden){
            getRoomType()
            getRooms()
        }
    }

    fun initTempData(){
        val typeName = getString(R.string.all)
        // Fixed status entries, with "all" first and preselected; its id "4" is never sent,
        // because picking position 0 clears fjztCurrent.
        roomStatusList.add(RoomTypeBean(typeName,"4",true))
        val nullRoom = getString(R.string.null_room)
        roomStatusList.add(RoomTypeBean(nullRoom,"0",false))
        val stay = getString(R.string.stay)
        roomStatusList.add(RoomTypeBean(stay,"1",false))
        val repair = getString(R.string.repair)
        roomStatusList.add(RoomTypeBean(repair,"3",false))
    }


    fun toRoomInfo(pos:Int){
        // The shared list is cleared and refilled from this room's rxzz before the activity
        // starts, so no earlier room's guest records remain.
        rzxxBeanList.clear()
        rzxxBeanList.addAll(roomList[pos].rxzz)
        startActivity(Intent(context,GuestInfoActivity::class.java))
    }

    // One popup entry; isSelect marks the single chosen entry the popup adapter shows as active.
    data class RoomTypeBean(var typeName:String,var typeId:String,var isSelect:Boolean)

    /**
     * 获取房间类型
     */
    private fun getRoomType(){
        val map = buildParam().addData("lvbm",user.lvbm).addData("locale", locale)
        Http.postjson(RoomStateFragmentGetRoomTypeClosure(this,map))
    }

    private fun getRooms(){
        // The loading dialog is passed to the closure together with the request parameters.
        val mDialog = onLoad(this)
        // fjbm is always sent empty; fjzt and fjlx carry the current popup selections.
        val map = buildParam().addData("lvbm",user.lvbm).addData("fjzt",fjztCurrent).addData("fjlx",fjlxCurrent).addData("fjbm","").addData("locale", locale)
        Http.postjson(RoomStateFragmentGetRoomsClosure(this,map,mDialog))
    }

    /**
     * 打开房态弹窗
     */
    private fun openRoomStatus(){
        // Highlights the status header and resets the type header before the popup opens.
        tv_status.setTextColor(resources.getColor(R.color.mainColor))
        img_status.setImageResource(R.mipmap.icon_xiajiaobiao_select)
        tv_type.setTextColor(resources.getColor(R.color.blackPrimary))
        img_type.setImageResource(R.mipmap.icon_xiajiaobiao)
        roomStatusPop = activity?.openAnyViewWindowCenter(R.layout.popupwindos_room,-1,-2, Gravity.TOP)
        roomStatusPop?.contentView?.e_r_bar?.findViewById<TextView>(R.id.bar_name)?.text = resources.getString(R.string.room_status_now)
        roomStatusPop?.contentView?.e_r_bar?.findViewById<ImageView>(R.id.bar_left_back)?.visibility = View.GONE
        roomStatusPop?.contentView?.e_r_bar?.findViewById<TextView>(R.id.bar_right)?.visibility = View.GONE
        roomStatusPop?.contentView?.tv_status?.setTextColor(activity!!.resources.getColor(R.color.mainColor))
        // Tapping the type header inside this popup closes it and opens the type popup.
        roomStatusPop?.contentView?.tv_type?.setOnClickListener {
            roomStatusPop?.dismiss()
            openRoomType()
        }
        roomStatusPop?.contentView?.gv_pop_rs?.adapter = roomStatusAdapter
        roomStatusPop?.contentView?.gv_pop_rs?.setOnItemClickListener { _, _, position, _ ->
            for (index in 0 until roomStatusList.size){
                if (position == index){
                    roomStatusList[index].isSelect = true
                    fjztCurrent = roomStatusList[index].typeId
                }else{
                    roomStatusList[index].isSelect = false
                }
            }
            // the first entry stands for all statuses
            if (position == 0){
                fjztCurrent = ""
            }
            // Rooms are refetched with the new filter before the popup list is redrawn and the
            // popup is dismissed.
            getRooms()
            roomStatusAdapter.notifyDataSetChanged()
            roomStatusPop?.dismiss()
        }
    }

    /**
     * 打开房间类型弹窗
     */
    private fun openRoomType(){
        // A new adapter is created on every open, so the popup reads roomTypeList as it stands at
        // that moment.
        roomTypeAdapter = RSPopGridAdapter(activity as MainActivity,roomTypeList)
        tv_type.setTextColor(resources.getColor(R.color.mainColor))
        img_type.setImageResource(R.mipmap.icon_xiajiaobiao_select)
        tv_status.setTextColor(resources.getColor(R.color.blackPrimary))
        img_status.setImageResource(R.mipmap.icon_xiajiaobiao)
        roomTypePop = activity?.openAnyViewWindowCenter(R.layout.popupwindos_room,-1,-2, Gravity.TOP)
        roomTypePop?.contentView?.e_r_bar?.findViewById<TextView>(R.id.bar_name)?.text = resources.getString(R.string.room_status_now)
        roomTypePop?.contentView?.e_r_bar?.findViewById<ImageView>(R.id.bar_left_back)?.visibility = View.GONE
        roomTypePop?.contentView?.e_r_bar?.findViewById<TextView>(R.id.bar_right)?.visibility = View.GONE
        roomTypePop?.contentView?.tv_type?.setTextColor(activity!!.resources.getColor(R.color.mainColor))
        // Tapping the status header inside this popup closes it and opens the status popup.
        roomTypePop?.contentView?.tv_status?.setOnClickListener {
            roomTypePop?.dismiss()
            openRoomStatus()
        }
        roomTypePop?.contentView?.gv_pop_rs?.adapter = roomTypeAdapter
        roomTypePop?.contentView?.gv_pop_rs?.setOnItemClickListener { _, _, position, _ ->
            for (index in 0 until roomTypeList.size){
                if (position == index){
                    roomTypeList[index].isSelect = true
                    // Unlike the status filter, the type filter sends the entry's typeName, not
                    // its typeId.
                    fjlxCurrent = roomTypeList[index].typeName
                }else{
                    roomTypeList[index].isSelect = false
                }
            }
            // the first entry stands for all types
            if (position == 0){
                fjlxCurrent = ""
            }
            // Refetches rooms with the chosen type, then redraws the selection and closes the
            // popup.
            getRooms()
            roomTypeAdapter.notifyDataSetChanged()
            roomTypePop?.dismiss()
        }
    }
}
