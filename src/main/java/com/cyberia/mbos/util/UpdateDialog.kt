/*
 * Shows a Material alert for an UpdateChecker.Info, whose positive button opens an update link in
 * an external viewer.
 */
package com.cyberia.mbos.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.R

/**
 * 更新提示对话框（稳定版 / 预览版通用）
 * - 点「去更新」跳转下载页（带分享码）
 */
object UpdateDialog {
    fun show(activity: Activity, info: UpdateChecker.Info) {
        // check delivers its result asynchronously, so the activity may already be closing by
        // then; showing a dialog on it would fail.
        if (activity.isFinishing || activity.isDestroyed) return
        // Only the preview channel gets its own title; stable and dev share the generic one.
        val titleRes = if (info.channel == UpdateChecker.CHANNEL_PREVIEW) R.string.update_title_preview else R.string.update_title
        // The remote name is shown only when present and different from the installed name;
        // otherwise a generic message is shown.
        val versionNote = if (info.remoteVersionName.isNotBlank() &&
            info.remoteVersionName != UpdateChecker.currentVersionName()
        ) {
            "发现新版本 ${info.remoteVersionName}（本地 v${UpdateChecker.currentVersionName()}）。\n${info.notes}"
        } else {
            "发现新版本，建议前往更新以获取最新修复与优化。\n${info.notes}"
        }
        // The button opens pageUrl if it is set, otherwise apkUrl, and PAGE_URL if both are blank.
        MaterialAlertDialogBuilder(activity)
            .setTitle(titleRes)
            .setMessage(versionNote)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.update_go) { _, _ ->
                val target = info.pageUrl.takeIf { it.isNotBlank() }
                    ?: info.apkUrl.ifBlank { UpdateChecker.PAGE_URL }
                // A failed launch, such as no app to handle the link, is silently ignored.
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                }
            }
            .show()
    }
}
