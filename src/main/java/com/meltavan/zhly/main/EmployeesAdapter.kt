/*
 * Backs a list of employee rows: each row shows the entry's head image, decoded from its Base64
 * string, and a delete control that passes the row's position to deleteCall. The adapter never
 * removes anything from list itself, so the owner must change list and refresh the view.
 */
package com.meltavan.zhly.main

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.tool.bitmap.base64ToBitmap
import com.meltavan.zhly.R

import java.util.ArrayList

class EmployeesAdapter(
    val activity: AppCompatActivity,
    val list: ArrayList<EmployeesActivity.Employees>,
    val deleteCall: (Int) -> Unit
) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A fresh row is inflated on every call and convertView is not reused, so every bind
        // decodes the image again.
        val view = activity.layoutInflater.inflate(R.layout.item_emloyees, parent, false)
        view.findViewById<ImageView>(R.id.item_e_head).setImageBitmap(base64ToBitmap(list[position].head))
        view.findViewById<TextView>(R.id.item_e_delete).setOnClickListener {
            // The position is captured when the row is built, so it is the index in list at that
            // moment.
            deleteCall(position)
        }
        return view
    }
    override fun getItem(position: Int): Any = list[position]
    override fun getCount() = list.size
    /**
     * Ids are positions, so they shift whenever an earlier entry is removed.
     */
    override fun getItemId(position: Int) = position.toLong()
}
