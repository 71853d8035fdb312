/*
 * Typed getters and setters over one private preferences file, each setting with its own key and
 * default. Every write goes through put, which opens an editor, runs the given changes and applies
 * them, so all changes in one block land together. The cached update is stored as separate keys.
 * The appearance reset removes keys, so the getters fall back to their defaults.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.content.SharedPreferences
import com.cyberia.mbos.BuildConfig

/** 应用设置（SharedPreferences）。 */
object Prefs {
    private const val KEY_VOYAGE_SKIN = "voyage_skin"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_THEME_COLOR = "theme_color"
    private const val KEY_THEME_EPOCH = "theme_epoch"
    private const val KEY_ANIMATION = "animation"
    private const val KEY_CONSOLE_STYLE = "console_style"
    private const val KEY_CONN_TYPE = "conn_type"
    private const val KEY_READ_INTERVAL = "read_interval_ms"
    private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
    private const val KEY_EXT_API = "ext_api"
    private const val KEY_HAPTIC = "haptic"
    private const val KEY_POINTER_SENS = "pointer_sensitivity"
    private const val KEY_STARTUP_SELF_CHECK = "startup_self_check"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    private const val KEY_CHANNEL = "update_channel"

    /** 最近一次检查到的新版本。 */
    data class UpdateCache(
        val available: Boolean,
        val apkUrl: String,
        val pageUrl: String,
        val versionName: String,
        val notes: String,
        val publishedAt: String
    )

    /**
     * Looked up on each call; every accessor shares this file name, and the update test also reads
     * it directly.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("mbos_prefs", Context.MODE_PRIVATE)

    /**
     * apply writes to disk in the background but updates the in-memory values at once, so a getter
     * right after a setter sees the new value.
     */
    private fun put(ctx: Context, edit: SharedPreferences.Editor.() -> Unit) = sp(ctx).edit().apply(edit).apply()

    fun isVoyageSkin(ctx: Context) = sp(ctx).getBoolean(KEY_VOYAGE_SKIN, false)
    fun setVoyageSkin(ctx: Context, on: Boolean) = put(ctx) { putBoolean(KEY_VOYAGE_SKIN, on) }

    /**
     * The return type is nullable, unlike the string getters below, which repeat their default
     * with ?: to return a non-null String.
     */
    fun getThemeMode(ctx: Context): String? = sp(ctx).getString(KEY_THEME_MODE, ThemeManager.MODE_SYSTEM)
    fun setThemeMode(ctx: Context, mode: String) = put(ctx) { putString(KEY_THEME_MODE, mode) }

    fun getThemeColor(ctx: Context): String? = sp(ctx).getString(KEY_THEME_COLOR, ThemeManager.COLOR_M3)
    fun setThemeColor(ctx: Context, color: String) = put(ctx) { putString(KEY_THEME_COLOR, color) }

    /** 每次外观改变加一；各页面比较它来决定是否重建。 */
    fun getThemeEpoch(ctx: Context) = sp(ctx).getLong(KEY_THEME_EPOCH, 0L)
    /**
     * Reads the current value and stores it plus one: from the default 0, the first call stores 1
     * and the next stores 2.
     */
    fun bumpThemeEpoch(ctx: Context) = put(ctx) { putLong(KEY_THEME_EPOCH, getThemeEpoch(ctx) + 1) }

    fun isAnimationEnabled(ctx: Context) = sp(ctx).getBoolean(KEY_ANIMATION, true)
    fun setAnimationEnabled(ctx: Context, on: Boolean) = put(ctx) { putBoolean(KEY_ANIMATION, on) }

    fun getConsoleStyle(ctx: Context): String = sp(ctx).getString(KEY_CONSOLE_STYLE, "list") ?: "list"
    fun setConsoleStyle(ctx: Context, style: String) = put(ctx) { putString(KEY_CONSOLE_STYLE, style) }

    fun getConnType(ctx: Context): String = sp(ctx).getString(KEY_CONN_TYPE, "ble") ?: "ble"
    fun setConnType(ctx: Context, type: String) = put(ctx) { putString(KEY_CONN_TYPE, type) }

    /**
     * Interval in milliseconds with a default of 1000; the settings screen's five-second choice
     * stores 5000.
     */
    fun getReadIntervalMs(ctx: Context) = sp(ctx).getLong(KEY_READ_INTERVAL, 1000L)
    fun setReadIntervalMs(ctx: Context, ms: Long) = put(ctx) { putLong(KEY_READ_INTERVAL, ms) }

    fun isKeepScreenOn(ctx: Context) = sp(ctx).getBoolean(KEY_KEEP_SCREEN_ON, false)
    fun setKeepScreenOn(ctx: Context, on: Boolean) = put(ctx) { putBoolean(KEY_KEEP_SCREEN_ON, on) }

    fun isExtApiEnabled(ctx: Context) = sp(ctx).getBoolean(KEY_EXT_API, false)
    fun setExtApiEnabled(ctx: Context, on: Boolean) = put(ctx) { putBoolean(KEY_EXT_API, on) }

    fun isHapticEnabled(ctx: Context) = sp(ctx).getBoolean(KEY_HAPTIC, true)
    fun setHapticEnabled(ctx: Context, on: Boolean) = put(ctx) { putBoolean(KEY_HAPTIC, on) }

    /**
     * Multiplier with a default of 1.0; a slider value of 1.5 is stored as 1.5f.
     */
    fun getPointerSensitivity(ctx: Context) = sp(ctx).getFloat(KEY_POINTER_SENS, 1.0f)
    fun setPointerSensitivity(ctx: Context, value: Float) = put(ctx) { putFloat(KEY_POINTER_SENS, value) }

    fun isStartupSelfCheck(ctx: Context) = sp(ctx).getBoolean(KEY_STARTUP_SELF_CHECK, false)
    fun setStartupSelfCheck(ctx: Context, on: Boolean) = put(ctx) { putBoolean(KEY_STARTUP_SELF_CHECK, on) }

    fun isAutoReconnect(ctx: Context) = sp(ctx).getBoolean(KEY_AUTO_RECONNECT, false)
    fun setAutoReconnect(ctx: Context, on: Boolean) = put(ctx) { putBoolean(KEY_AUTO_RECONNECT, on) }

    /**
     * The default channel comes from the build configuration.
     */
    fun getChannel(ctx: Context): String = sp(ctx).getString(KEY_CHANNEL, BuildConfig.DEFAULT_CHANNEL) ?: BuildConfig.DEFAULT_CHANNEL
    fun setChannel(ctx: Context, channel: String) = put(ctx) { putString(KEY_CHANNEL, channel) }

    /**
     * These keys are plain literals, not the constants above, so any reader must use the same
     * strings, as the update test does with update_version_name.
     */
    fun setCachedUpdate(ctx: Context, cache: UpdateCache) = put(ctx) {
        putBoolean("update_available", cache.available)
        putString("update_apk_url", cache.apkUrl)
        putString("update_page_url", cache.pageUrl)
        putString("update_version_name", cache.versionName)
        putString("update_notes", cache.notes)
        putString("update_published_at", cache.publishedAt)
    }

    /** 外观相关设置恢复默认：界面风格、深色模式、主题色、动画、控制台布局、屏幕常亮。 */
    fun resetAppearanceSettings(ctx: Context) = put(ctx) {
        // Removing keys rather than writing values lets each getter's default apply again;
        // connection type, read interval and the other keys outside this list keep their values.
        listOf(KEY_VOYAGE_SKIN, KEY_THEME_MODE, KEY_THEME_COLOR, KEY_ANIMATION, KEY_CONSOLE_STYLE, KEY_KEEP_SCREEN_ON)
            .forEach { remove(it) }
    }
}
