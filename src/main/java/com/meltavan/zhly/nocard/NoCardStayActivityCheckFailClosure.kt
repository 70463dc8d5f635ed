/*
 * Closes whatever dialog the shared reference holds at the moment the view is clicked.
 */
package com.meltavan.zhly.nocard

import android.view.View

import androidx.appcompat.app.AlertDialog

import java.util.concurrent.atomic.AtomicReference

/** 认证失败点击事件
 *
 * @param dialog 点击后需要关闭的对话框
 */
class NoCardStayActivityCheckFailClosure(private val dialog: AtomicReference<AlertDialog?>) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Does nothing if the reference is still empty.
        dialog.get()?.dismiss()
    }

}
