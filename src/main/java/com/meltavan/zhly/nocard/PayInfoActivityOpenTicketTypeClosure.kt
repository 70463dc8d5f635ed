/*
 * A click listener that only dismisses the PopupWindow it was built with.
 */
package com.meltavan.zhly.nocard

import android.view.View
import android.widget.PopupWindow

class PayInfoActivityOpenTicketTypeClosure(private val popup: PopupWindow) : View.OnClickListener {

    override fun onClick(it: View?) = popup.dismiss()
}
