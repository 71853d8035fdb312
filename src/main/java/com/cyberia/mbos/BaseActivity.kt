package com.cyberia.mbos

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.ThemeManager

/**
 * 所有页面的基类：主题、窗口动画、屏幕常亮；外观在别处改过时回到本页会重建。
 */
open class BaseActivity : AppCompatActivity() {
    private var themeEpoch = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // The overlays must be on the theme before any view is inflated.
        ThemeManager.applyTheme(this)
        super.onCreate(savedInstanceState)
        themeEpoch = Prefs.getThemeEpoch(this)
        applyWindowAnimations()
        if (Prefs.isKeepScreenOn(this)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        if (Prefs.getThemeEpoch(this) != themeEpoch) recreate()
    }

    /** 开启动画时用主题自带的窗口动画（0），关闭时换成不含动画的样式。 */
    fun applyWindowAnimations() {
        window.setWindowAnimations(if (Prefs.isAnimationEnabled(this)) 0 else android.R.style.Animation)
    }
}
