/*
 * A shared click listener whose onClick does nothing.
 */
package com.meltavan.zhly.nocard

import android.view.View

/** 手机框的对号按钮的点击事件
 */
object PhoneTipClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }

}
