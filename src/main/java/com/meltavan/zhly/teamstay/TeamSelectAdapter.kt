/*
 * Lists teams as rows showing each team's name and an enter button. Pressing a row's button first
 * dismisses the success dialog, if there is one, and then reports the row position through call,
 * so the caller picks the team from teamList by that same index.
 */
package com.meltavan.zhly.teamstay

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R

class TeamSelectAdapter(
    val activity: AppCompatActivity,
    val teamList: java.util.ArrayList<TeamStayActivity.Team>,
    val call: (Int) -> Unit,
    val success: AlertDialog?
) :
    BaseAdapter() {
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val convertView = activity.layoutInflater.inflate(R.layout.item_team_select, parent, false)
        convertView.findViewById<TextView>(R.id.team_name).text = teamList[position].name
        convertView.findViewById<TextView>(R.id.team_enter).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                success?.dismiss()
                call(position)
            }
        })
        return convertView
    }
    override fun getItem(position: Int): Any {
        return teamList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return teamList.size
    }


}
