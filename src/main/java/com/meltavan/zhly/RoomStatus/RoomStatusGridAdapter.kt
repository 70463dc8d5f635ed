/*
 * Draws each room record as a grid cell, colouring it by its fjzt status code and filling in the
 * room number, type and up to two occupant names from rxzz. getView builds every cell from scratch
 * from the roomList entry at that position. Only occupied rooms are tappable, and a tap passes the
 * cell's position to the call lambda so the host can look up the room in the same roomList.
 */
package com.meltavan.zhly.RoomStatus

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R

import java.util.ArrayList

/**
 * roomList is read live by every getCount and getView, so the caller must call
 * notifyDataSetChanged after changing it.
 */
class RoomStatusGridAdapter(
    val activity: AppCompatActivity,
    val roomList: ArrayList<RoomStatusBean>,
    val call: (Position: Int) -> Unit
    ) : BaseAdapter() {
    override fun getCount(): Int {
        return roomList.size
    }

    override fun getItem(position: Int): Any {
        return roomList[position]
    }

    override fun getItemId(position: Int): Long {
        return roomList.size.toLong()
    }

    override fun getView(p0: Int, p1: View?, p2: ViewGroup?): View {
        // The recycled view p1 is ignored, so a new cell is inflated on every call. Passing p2
        // with false gives the cell the grid's layout params without attaching it.
        var view = activity.layoutInflater.inflate(R.layout.item_gird_room_status, p2, false)
        //房间状态--0:空房 1:有入住 其他:维修
        if(roomList[p0].fjzt.equals("0")){
            //空房
            view.findViewById<ImageView>(R.id.img_room_status).visibility = View.INVISIBLE
            view.findViewById<LinearLayout>(R.id.ll_room_status).background = activity.getDrawable(R.drawable.radius_8dp_white)
        }else if(roomList[p0].fjzt.equals("1")){
            //住人
            view.findViewById<LinearLayout>(R.id.ll_room_status).setOnClickListener {
                call(p0)
            }
            view.findViewById<ImageView>(R.id.img_room_status).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.img_room_status).setImageDrawable(activity.resources.getDrawable(R.mipmap.ruzhu_ing))
            view.findViewById<LinearLayout>(R.id.ll_room_status).background = activity.getDrawable(R.drawable.radius_8dp_blue)
        }else{
            //维修
            view.findViewById<ImageView>(R.id.img_room_status).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.img_room_status).setImageDrawable(activity.resources.getDrawable(R.mipmap.weixiu_ing))
            view.findViewById<LinearLayout>(R.id.ll_room_status).background = activity.getDrawable(R.drawable.radius_8dp_orange)

        }
        //房间编号
        view.findViewById<TextView>(R.id.tv_room_no).text = roomList[p0].fjbm
        //房间类型
        view.findViewById<TextView>(R.id.tv_room_type).text = roomList[p0].fjlx
        //名字
        if(roomList[p0].rxzz.size == 1){
            // With no occupants nothing is set and both name fields keep the layout's own text.
            view.findViewById<TextView>(R.id.tv_person1).text = roomList[p0].rxzz[0].xm
        }else if(roomList[p0].rxzz.size == 0){

        }else{
            if(roomList[p0].rxzz.size == 2){
                view.findViewById<TextView>(R.id.tv_person1).text = roomList[p0].rxzz[0].xm
                view.findViewById<TextView>(R.id.tv_person2).text = roomList[p0].rxzz[1].xm
            }else{
                // With three or more occupants only the first two names are shown, and the second
                // is marked as truncated. For example, occupants A, B and C show "A" and "B...".
                view.findViewById<TextView>(R.id.tv_person1).text = roomList[p0].rxzz[0].xm
                view.findViewById<TextView>(R.id.tv_person2).text = roomList[p0].rxzz[1].xm + "..."
            }
        }

        return view
    }
}
