/*
 * Click handler that dismisses whatever dialog the shared AtomicReference holds when the click
 * happens, and does nothing if it holds null.
 */
package com.meltavan.zhly.invoice

import android.view.View
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.atomic.AtomicReference

internal class InvoiceRecordActivityDeleteLogClosure : (View) -> Unit {
    private val dialogRef: AtomicReference<AlertDialog?>

    constructor(dialogRef: AtomicReference<AlertDialog?>) : super() {
        this.dialogRef = dialogRef
    }

    override fun invoke(view: View) {
        dialogRef.get()?.dismiss()
    }
}
