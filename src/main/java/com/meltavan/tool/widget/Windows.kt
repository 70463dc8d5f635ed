@file:JvmName("Windows")

package com.meltavan.tool.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.Spanned
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow

/**
 * 在 activity 中按 gravity 弹出 layoutId 的窗口，宽高取 -1 充满或 -2 自适应
 */
fun openAnyViewWindowCenter(activity: Activity, layoutId: Int, width: Int, height: Int, gravity: Int): PopupWindow {
    val view = activity.layoutInflater.inflate(layoutId, null, false)
    val pop = PopupWindow(view, width, height, true)
    pop.setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
    pop.isOutsideTouchable = true
    pop.showAtLocation(activity.window.decorView, gravity, 0, 0)
    return pop
}

/** 在 anchor 下方弹出文字列表，点击一项回调其下标 */
fun openUnterTheViewListWindow(activity: Activity, anchor: View, items: List<String>, select: (Int) -> Unit): PopupWindow {
    val list = ListView(activity)
    list.setBackgroundColor(Color.WHITE)
    list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, items)
    val pop = PopupWindow(list, anchor.width.coerceAtLeast(300), -2, true)
    pop.isOutsideTouchable = true
    list.setOnItemClickListener { _, _, position, _ ->
        pop.dismiss()
        select(position)
    }
    pop.showAsDropDown(anchor)
    return pop
}

/** 金额输入：整数最多 integers 位，小数最多 decimals 位 */
fun EditText.decimal(decimals: Int, integers: Int) {
    val pattern = Regex("^\\d{0,$integers}(\\.\\d{0,$decimals})?$")
    filters = arrayOf(object : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
            return if (pattern.matches(result)) null else ""
        }
    })
}
