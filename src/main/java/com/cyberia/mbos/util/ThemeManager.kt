/*
 * Maps stored theme preferences to AppCompat night modes and theme overlay styles, and applies
 * them to an Activity. normalizeMode and normalizeColor turn null or unknown stored values into
 * defaults (system mode, m3 color), so nightMode and themeOverlayRes only work with known keys.
 * applyTheme stacks three layers onto the activity's theme in order: the static color overlay,
 * optional wallpaper-based dynamic color, and then the Voyage overlay. Styles added to a theme
 * only affect views inflated afterwards, so applyTheme belongs before the activity sets its
 * content.
 */
package com.cyberia.mbos.util

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.DynamicColors
import com.cyberia.mbos.R

object ThemeManager {

    // ── 深/浅色模式 ─────────────────────────────────────────────
    const val MODE_SYSTEM = "system"
    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"

    // ── 配色 ────────────────────────────────────────────────────
    const val COLOR_INDIGO = "indigo"
    const val COLOR_M3 = "m3"             // 默认
    const val COLOR_TEAL = "teal"
    const val COLOR_GOLD = "gold"
    const val COLOR_FOREST = "forest"
    const val COLOR_ROSE = "rose"
    const val COLOR_DYNAMIC = "dynamic"

    /**
     * Example: a stored "dark" maps to MODE_NIGHT_YES, while null or any unrecognized string maps
     * to MODE_NIGHT_FOLLOW_SYSTEM.
     */
    fun nightMode(ctx: Context): Int = when (normalizeMode(Prefs.getThemeMode(ctx))) {
        MODE_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        MODE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    /** 从 Prefs 读取深色/浅色模式并应用系统 NightMode */
    fun applyNightMode(ctx: Context) {
        // The default night mode is process-wide, so it affects every AppCompat activity, not just
        // the one whose context is passed.
        AppCompatDelegate.setDefaultNightMode(nightMode(ctx))
    }

    fun normalizeMode(mode: String?): String = when (mode) {
        MODE_LIGHT -> MODE_LIGHT
        MODE_DARK -> MODE_DARK
        else -> MODE_SYSTEM
    }

    /**
     * Any value outside the seven known keys, e.g. "blue" or null, falls back to m3 rather than
     * indigo.
     */
    fun normalizeColor(color: String?): String = when (color) {
        COLOR_TEAL -> COLOR_TEAL
        COLOR_GOLD -> COLOR_GOLD
        COLOR_FOREST -> COLOR_FOREST
        COLOR_ROSE -> COLOR_ROSE
        COLOR_M3 -> COLOR_M3
        COLOR_DYNAMIC -> COLOR_DYNAMIC
        COLOR_INDIGO -> COLOR_INDIGO
        else -> COLOR_M3
    }

    /**
     * 0 means "no overlay": m3 keeps the base theme, and dynamic relies on DynamicColors in
     * applyTheme instead of a static style.
     */
    fun themeOverlayRes(color: String): Int = when (normalizeColor(color)) {
        COLOR_TEAL -> R.style.ThemeOverlay_MBOS_Teal
        COLOR_GOLD -> R.style.ThemeOverlay_MBOS_Gold
        COLOR_FOREST -> R.style.ThemeOverlay_MBOS_Forest
        COLOR_ROSE -> R.style.ThemeOverlay_MBOS_Rose
        COLOR_INDIGO -> R.style.ThemeOverlay_MBOS_Indigo
        COLOR_M3, COLOR_DYNAMIC -> 0
        else -> 0
    }

    /** 当前设备是否支持 Material You 动态取色（Android 12+） */
    fun isDynamicColorAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** 应用主题：用 ThemeOverlay 覆盖 Activity 主题；动态配色在 SDK≥31 时启用 */
    fun applyTheme(activity: Activity) {
        // Any failure is logged and swallowed, so the activity still opens with whatever styles
        // were applied before the error.
        runCatching {
            val color = normalizeColor(Prefs.getThemeColor(activity))
            // force = true lets the overlay's attributes replace ones the base theme already
            // defines.
            themeOverlayRes(color).let { overlay ->
                if (overlay != 0) activity.theme.applyStyle(overlay, true)
            }
            // Android 12+：使用壁纸动态取色覆盖 Material3 主题色
            if (color == COLOR_DYNAMIC && isDynamicColorAvailable()) {
                // The inner runCatching keeps a dynamic-color failure from skipping the Voyage
                // overlay below; the static overlay for dynamic is 0, so the base colors remain.
                runCatching {
                    DynamicColors.applyToActivityIfAvailable(activity)
                }.onFailure { AppLog.w("ThemeManager", "动态取色失败，回退静态配色", it) }
            }
            // Applied last and with force, so wherever it sets the same attributes it wins over
            // both the color overlay and dynamic colors.
            if (activity.voyageStyle()) {
                activity.theme.applyStyle(R.style.ThemeOverlay_MBOS_Voyage, true)
            }
        }.onFailure {
            AppLog.e("ThemeManager", "主题应用失败（${activity.javaClass.simpleName}）", it)
        }
    }

    /** 阅读间隔（毫秒） */
    fun readIntervalMs(ctx: Context): Long = Prefs.getReadIntervalMs(ctx)

    /** 阅读时是否保持屏幕常亮 */
    fun isKeepScreenOn(ctx: Context): Boolean = Prefs.isKeepScreenOn(ctx)

    /** 是否启用触觉反馈 */
    fun isHapticEnabled(ctx: Context): Boolean = Prefs.isHapticEnabled(ctx)
}
