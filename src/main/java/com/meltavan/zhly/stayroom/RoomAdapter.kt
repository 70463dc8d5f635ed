/*
 * Supplies room names to a list or grid as one freshly inflated TextView per entry. When user.hylx
 * is "1", labels take a quarter of the parent width and long names are shortened; otherwise they
 * take nearly the full width. The entry at selectIndex is drawn highlighted.
 */
package com.meltavan.zhly.stayroom

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.meltavan.zhly.R
import com.meltavan.zhly.user

class RoomAdapter(val activity: Activity, val roomList:ArrayList<String>) : BaseAdapter() {
    override fun getItem(p0: Int): Any {
        return roomList[p0]
    }

    override fun getItemId(p0: Int): Long {
        return roomList.size.toLong()
    }

    override fun getCount(): Int {
        return roomList.size
    }

    /**
     * Position drawn highlighted; -1 matches no position, so nothing is highlighted until a caller
     * sets it.
     */
    var selectIndex: Int = -1

    override fun getView(p0: Int, p1: View?, p2: ViewGroup?): View {
        val view = activity.layoutInflater.inflate(R.layout.item_nav_room, p2, false)
        var room = roomList[p0]
        if (user.hylx == "1") {
            // Four columns per row: shorten long room names to fit
            (view as TextView).width = p2!!.width / 4
            // Names starting with a CJK character keep two characters, e.g. three-character names
            // become two plus ".."; others longer than four keep four, so "A1023" becomes
            // "A102..".
            val firstWord = room.substring(0, 1)
            if (isChineseChar(firstWord) && room.length > 2) {
                room = "${room.substring(0, 2)}.."
            } else if (room.length > 4) {
                room = "${room.substring(0, 4)}.."
            }
        } else {
            (view as TextView).width = p2!!.width - 24
        }
        view.text = room

        // Views are never reused, so only the selected position needs styling; the others keep
        // layout defaults.
        if (selectIndex == p0) {
            view.setTextColor(activity.resources.getColor(R.color.mainColor))
            view.setBackgroundResource(R.drawable.nav_select_on)
        }
        return view
    }

    fun isChineseChar(c: String): Boolean {
        // True only for exactly one character within U+4E00..U+9FA5.
        return c.matches(Regex("[\u4E00-\u9FA5]"))
    }
}
