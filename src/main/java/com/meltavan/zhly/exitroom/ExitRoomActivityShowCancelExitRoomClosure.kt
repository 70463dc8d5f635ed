/*
 * Click handler that dismisses whatever dialog successRef holds at click time, and does nothing
 * when it holds null.
 */
package com.meltavan.zhly.exitroom

import android.view.View
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.atomic.AtomicReference

class ExitRoomActivityShowCancelExitRoomClosure(val successRef: AtomicReference<AlertDialog?>
): (View) -> Unit{
    override fun invoke(view: View) {
        successRef.get()?.dismiss()
    }
}
