package com.cyberia.mbos.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.ThemeManager

/** Material 3 小工具：dp 换算、按压反馈、对话框内容容器。 */
object M3Kit {
    fun dp(ctx: Context, value: Float): Int = (value * ctx.resources.displayMetrics.density + 0.5f).toInt()

    fun dp(ctx: Context, value: Int): Int = dp(ctx, value.toFloat())

    /** 给 root 下所有可点击的控件加按压缩放；开启触觉反馈时按下会震动一下。 */
    @SuppressLint("ClickableViewAccessibility")
    fun applyPressFeedback(root: View) {
        if (root.isClickable) root.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (ThemeManager.isHapticEnabled(v.context)) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    if (Prefs.isAnimationEnabled(v.context)) v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
            }
            false
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) applyPressFeedback(root.getChildAt(i))
    }

    /** 对话框内容：带内边距的竖向 LinearLayout。 */
    fun dialogRoot(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 24), dp(ctx, 16), dp(ctx, 24), dp(ctx, 8))
    }
}
