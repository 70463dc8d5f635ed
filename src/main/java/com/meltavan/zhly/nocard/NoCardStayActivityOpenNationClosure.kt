/*
 * Click listener that closes its given popup window whenever the view is clicked.
 */
package com.meltavan.zhly.nocard

import android.view.View
import android.widget.PopupWindow

class NoCardStayActivityOpenNationClosure(
        private val npop: PopupWindow
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        npop.dismiss()
    }
}
