/*
 * Bundles the progress bar, dialog and text view that onProLoad returns.
 */
package com.meltavan.zhly

import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

data class LoadController(
    var process:ProgressBar,
    var al:AlertDialog,
    var progressText:TextView,
)
