package com.cyberia.mbos.ui

import android.view.View
import com.cyberia.mbos.util.Prefs

object Transitions {
    /** 淡入到 VISIBLE 或淡出到 GONE；关闭动画时立即切换。 */
    fun crossFade(view: View, show: Boolean) {
        view.animate().cancel()
        if (!Prefs.isAnimationEnabled(view.context)) {
            view.alpha = 1f
            view.visibility = if (show) View.VISIBLE else View.GONE
            return
        }
        if (show) {
            if (view.visibility != View.VISIBLE) view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(200).start()
        } else {
            view.animate().alpha(0f).setDuration(200).withEndAction { view.visibility = View.GONE }.start()
        }
    }
}
