package com.meltavan.tool.ani

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * des 加载中的转圈对话框
 */
class LoadingDialog(context: Context?) : Dialog(context!!) {
    init {
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
