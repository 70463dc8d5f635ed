/*
 * Click listener for the update prompt's confirm button. It marks an update as in progress, shows
 * a progress loader, starts the download with the progress callback and closes the dialog. If the
 * download fails, upFailLOG receives the force flag and the dialog held in the reference.
 */
package com.meltavan.zhly.login

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.meltavan.tool.model.update.UpdateChecker
import com.meltavan.zhly.onProLoad
import java.util.concurrent.atomic.AtomicReference

internal class LoginActivityShowUpAppClosure(val activity: LoginActivity, val url: String, val progress: (Int) -> Unit, val force: String, val dialog: AtomicReference<AlertDialog?>) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.up = true
        activity.proColl = activity.onProLoad()
        UpdateChecker.goToDownload(activity, url, progress) {
            activity.upFailLOG(force, dialog.get() as AlertDialog)
        }
        dialog.get()?.dismiss()
    }
}
