/*
 * Renders each RoomTypeBean in roomList as a grid cell showing its typeName. The cell uses the on
 * drawable with the main colour when isSelect is true, and the off drawable with black text
 * otherwise. getView ignores convertView and inflates a fresh cell on every call, so changing
 * isSelect and notifying the adapter restyles each cell.
 */
package com.meltavan.zhly.RoomStatus

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R
import com.meltavan.zhly.main.RoomStateFragment

class RSPopGridAdapter(val activity: AppCompatActivity,val roomList: ArrayList<RoomStateFragment.RoomTypeBean>):BaseAdapter() {


    override fun getCount(): Int {
        return this.roomList.size
    }

    override fun getItem(position: Int): Any {
        return this.roomList[position]
    }

    override fun getItemId(position: Int): Long {
        // Every position gets the same id, which is the list size; for example, 4 types give id 4
        // for each cell.
        return this.roomList.size.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val mView = activity.layoutInflater.inflate(R.layout.item_pop_gridview, parent, false)
        if (roomList[position].isSelect){
            mView.findViewById<TextView>(R.id.tv_pop_gridview).background = activity.getDrawable(R.drawable.nav_select_on)
            mView.findViewById<TextView>(R.id.tv_pop_gridview).setTextColor(activity.resources.getColor(R.color.mainColor))
        }else{
            mView.findViewById<TextView>(R.id.tv_pop_gridview).background = activity.getDrawable(R.drawable.nav_select_off)
            mView.findViewById<TextView>(R.id.tv_pop_gridview).setTextColor(activity.resources.getColor(R.color.blackPrimary))
        }
        mView.findViewById<TextView>(R.id.tv_pop_gridview).setText(roomList[position].typeName)
        return mView
    }
}
