package com.cyberia.mbos

import android.widget.Toast
import com.cyberia.mbos.util.UpdateChecker
import com.cyberia.mbos.util.UpdateDialog

/**
 * "Check updates" callback for [UpdateChecker] results.
 *
 * Clears the activity's checking flag and, while the activity is still alive,
 * shows the update dialog or a toast with the error or current version.
 */
internal class UpdateInfoCallback(private val activity: MainActivity) : (UpdateChecker.Info) -> Unit {
    override fun invoke(info: UpdateChecker.Info) {
        // Reset first, even if the activity is finishing, so the flag never stays set.
        activity.updateChecking = false
        if (activity.isFinishing || activity.isDestroyed) return
        if (info.available) {
            UpdateDialog.show(activity, info)
        } else {
            // A non-null error wins; the current version is shown only when error is null.
            val msg = info.error?.let { "检查失败：$it" }
                ?: "已是最新版本 v${UpdateChecker.currentVersionName()}"
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
