/*
 * Click listener that dismisses the dialog held in a shared reference, if there is one.
 */
package com.meltavan.zhly.exitroom

import android.view.View
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.atomic.AtomicReference

internal class SingleInfoActivityShowCancelExitRoomClosure(private val dialogRef: AtomicReference<AlertDialog?>) : View.OnClickListener {
    override fun onClick(v: View) {
        // The reference is read at click time, so a dialog stored after this listener was created
        // is still found; a null value is skipped.
        dialogRef.get()?.dismiss()
    }
}
