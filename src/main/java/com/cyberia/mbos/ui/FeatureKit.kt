package com.cyberia.mbos.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.device.DeviceLink
import com.cyberia.mbos.ui.M3Kit.dp
import com.cyberia.mbos.util.themeColor

/** 功能对话框共用的小件：连接检查、文字样式、整屏点亮的帧、对话框本身。 */

/** 没有连接设备时提示并返回 false。 */
fun requireConnected(activity: Activity): Boolean {
    if (DeviceLink.isOpen) return true
    Toast.makeText(activity, "请先连接设备", Toast.LENGTH_SHORT).show()
    return false
}

fun bigReadout(ctx: Context, text: String) = TextView(ctx).apply {
    this.text = text
    textSize = 32f
    typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER
    setPadding(0, dp(ctx, 12), 0, dp(ctx, 4))
}

fun labelText(ctx: Context, text: String) = TextView(ctx).apply {
    this.text = text
    textSize = 14f
}

fun hintText(ctx: Context, text: String) = TextView(ctx).apply {
    this.text = text
    textSize = 12f
    setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
    setPadding(0, dp(ctx, 12), 0, 0)
}

/** 5×5 全部点亮。 */
fun fullOn() = BooleanArray(25) { true }

fun Activity.showFeatureDialog(root: View, title: String, onDismiss: () -> Unit) {
    MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setView(root)
        .setPositiveButton("关闭", null)
        .setOnDismissListener { onDismiss() }
        .show()
}
