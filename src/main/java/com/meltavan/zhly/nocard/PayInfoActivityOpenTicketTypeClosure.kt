package com.meltavan.zhly.nocard

import android.view.View
import android.widget.PopupWindow

class PayInfoActivityOpenTicketTypeClosure(popup: PopupWindow) : View.OnClickListener {

    private val popup = popup

    override fun onClick(it: View?) = popup.dismiss()
}
