/*
 * Binds RoomInfo records to list rows that show name, check-in date, room number and a selection
 * icon. Each getView call picks one of two layouts from user.hylx and reads the shared flags
 * isChange and allChange to set the icon, so callers set those flags before refreshing the list.
 */
package com.meltavan.zhly.exitroom

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R
import com.meltavan.zhly.user

import java.io.Serializable

class ExitRoomAdapter( val activity: AppCompatActivity,val roomList:ArrayList<RoomInfo>) : BaseAdapter() {
    /**
     * When false, rendering any row hides its icon and clears allChange.
     */
    var isChange=false  //选择框显隐
    /**
     * Takes effect only while isChange is true, and then every row shows choice_on.
     */
    var allChange=false
    var isTeam=false
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call, and convertView is never reused.
        val view =if (user.hylx=="1"){
             activity.layoutInflater.inflate(R.layout.item_exit_room, parent, false)
        }else{
            activity.layoutInflater.inflate(R.layout.item_exit_room_wyf, parent, false)
        }

        view.findViewById<TextView>(R.id.stay_name).text=roomList[position].stayName
        //入住时间
        if (roomList[position].stayTime.length>10){
            view.findViewById<TextView>(R.id.stay_time).text="入住时间:"+roomList[position].stayTime.substring(0,10)
        }else{
            view.findViewById<TextView>(R.id.stay_time).text="入住时间:"+roomList[position].stayTime
        }

        view.findViewById<TextView>(R.id.room_number).text=roomList[position].roomNumber
        //选择框显隐
        if (isChange){
            view.findViewById<ImageView>(R.id.exit_room_choice).visibility=View.VISIBLE
        }else{
            // Cleared first so the check below cannot mark a hidden icon as chosen; INVISIBLE
            // still keeps the icon's layout space.
            allChange=false
            view.findViewById<ImageView>(R.id.exit_room_choice).visibility=View.INVISIBLE
            view.findViewById<ImageView>(R.id.exit_room_choice).setImageResource(R.mipmap.choice_off)
        }
        if (allChange){
            view.findViewById<ImageView>(R.id.exit_room_choice).setImageResource(R.mipmap.choice_on)
        }

        return view
    }

    override fun getItem(position: Int): Any = roomList[position]

    override fun getItemId(position: Int) = roomList.size.toLong()

    override fun getCount() = roomList.size

    data class RoomInfo(
        val roomNumber:String,
        val stayName:String,
        val stayTime:String,
        val id:String,
        val isTerritory:Boolean,
        val idCard:String,
        val zjlx:String="11"
    ):Serializable
}
