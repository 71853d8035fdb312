/*
 * Builds a settings screen where each chip group, switch and slider saves its value to Prefs as
 * soon as the user changes it. onCreate attaches all listeners first. loadState then checks the
 * stored values into the controls, and only after that is the syncing flag cleared. The chip,
 * switch and slider listeners return early while syncing is true, so the initial load is neither
 * written back nor answered with recreate(). Skin, theme mode, theme colour and reset bump the
 * theme epoch and call recreate() so the new look applies at once, while the other options take
 * effect without rebuilding the screen.
 */
package com.cyberia.mbos

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.databinding.ActivitySettingsBinding
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.ThemeManager
import com.cyberia.mbos.util.UpdateChecker
import com.cyberia.mbos.util.themeColor
import com.cyberia.mbos.util.voyageStyle

/**
 * 设置页
 * - 外观立即生效（recreate）
 * - 界面风格：M3 / Voyage 风格
 */
class SettingsActivity : BaseActivity() {
    /**
     * View binding assigned first in onCreate; every setup method and loadState read their
     * controls through it.
     */
    private lateinit var b: ActivitySettingsBinding
    /**
     * True while an update request is pending; checkUpdate ignores further calls until the
     * callback clears it.
     */
    private var checking = false
    /**
     * Nullable and read with a safe call in loadState, so the skin selection is skipped if
     * setupSkinStyle has not filled it.
     */
    private var skinGroup: ChipGroup? = null
    /**
     * Both chip IDs stay View.NO_ID until setupSkinStyle assigns them; the skin listener compares
     * the checked ID against chipVoyageId.
     */
    private var chipM3Id: Int = View.NO_ID
    private var chipVoyageId: Int = View.NO_ID
    /**
     * Starts true so that check() and isChecked assignments made during setup and loadState do not
     * save or recreate; recreate() builds a new instance, which starts with it true again.
     */
    private var syncing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        M3Kit.applyPressFeedback(b.root)
        b.toolbar.setNavigationOnClickListener { finish() }

        setupSkinStyle()
        setupAppearance()
        unifyChipStyles()
        setupConnection()
        setupPointer()
        setupGeneral()
        setupStability()
        // Runs after all listeners are attached, which is why the syncing guard is needed while it
        // checks the stored values.
        loadState()
        // Must come last: if it were cleared before loadState, checking the stored theme chip
        // would call recreate(), and the new instance would do the same again in a loop.
        syncing = false
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the picker each time the screen comes back to the foreground, in addition to
        // the refresh in setupGeneral.
        b.channelPicker.refresh()
    }

    private fun setupSkinStyle() {
        chipM3Id = R.id.chipSkinM3
        chipVoyageId = R.id.chipSkinVoyage
        skinGroup = b.cgSkinStyle
        b.cgSkinStyle.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // Only the first checked ID is read; an empty selection gives NO_ID, which is not the
            // Voyage chip and so saves the M3 skin.
            val id = ids.firstOrNull() ?: View.NO_ID
            val voyage = id == chipVoyageId
            Prefs.setVoyageSkin(this, voyage)
            // Same sequence as the other theme changes: save, bump the epoch, then recreate() so
            // this screen is rebuilt under the new skin.
            Prefs.bumpThemeEpoch(this)
            recreate()
        }
    }

    /**
     * 仅在 Voyage 风格下统一 Chip 外观：隐藏勾选图标、去掉描边、统一圆角和选中/未选中配色。
     */
    private fun unifyChipStyles() {
        if (!voyageStyle()) return
        val checkedBg = themeColor(com.google.android.material.R.attr.colorPrimary)
        val normalBg = themeColor(com.google.android.material.R.attr.colorSurface)
        val checkedFg = themeColor(com.google.android.material.R.attr.colorOnPrimary)
        val normalFg = themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
        // A colour state list uses the first matching entry, so the checked set must precede the
        // empty set, which matches every state: a checked chip gets checkedBg and checkedFg, any
        // other chip gets normalBg and normalFg.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        // 12 dp converted to pixels, then to Float because the corner size setter takes a float.
        val radius = M3Kit.dp(this, 12f).toFloat()
        listOf(
            b.cgSkinStyle,
            b.cgThemeMode,
            b.cgThemeColor,
            b.cgConsoleStyle,
            b.cgDefaultConn,
            b.cgReadInterval
        ).forEach { cg ->
            for (i in 0 until cg.childCount) {
                (cg.getChildAt(i) as? Chip)?.apply {
                    isCheckedIconVisible = false
                    chipStrokeWidth = 0f
                    shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                        .setAllCornerSizes(radius)
                        .build()
                    chipBackgroundColor = ColorStateList(
                        states,
                        intArrayOf(checkedBg, normalBg)
                    )
                    setTextColor(
                        ColorStateList(
                            states,
                            intArrayOf(checkedFg, normalFg)
                        )
                    )
                }
            }
        }
    }

    private fun setupAppearance() {
        b.cgThemeMode.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // An empty selection or any unlisted ID is saved as "system".
            val mode: String = when (ids.firstOrNull()) {
                R.id.chipModeLight -> "light"
                R.id.chipModeDark -> "dark"
                else -> "system"
            }
            Prefs.setThemeMode(this, mode)
            Prefs.bumpThemeEpoch(this)
            // Night mode is applied before recreate() so the rebuilt activity starts in the new
            // mode.
            ThemeManager.applyNightMode(this)
            recreate()
        }

        b.cgThemeColor.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // An empty selection or any unlisted ID is saved as "m3".
            val rawColor: String = when (ids.firstOrNull()) {
                R.id.chipColorDynamic -> "dynamic"
                R.id.chipColorM3 -> "m3"
                R.id.chipColorTeal -> "teal"
                R.id.chipColorGold -> "gold"
                R.id.chipColorIndigo -> "indigo"
                R.id.chipColorRose -> "rose"
                R.id.chipColorForest -> "forest"
                else -> "m3"
            }
            // "dynamic" is saved even when dynamic colour is unavailable: the theme then falls back
            // to the base M3 colours, and loadState shows the hint again after recreate().
            if (rawColor == "dynamic" && !ThemeManager.isDynamicColorAvailable()) {
                b.tvDynamicHint.visibility = View.VISIBLE
            } else {
                b.tvDynamicHint.visibility = View.GONE
            }
            Prefs.setThemeColor(this, rawColor)
            Prefs.bumpThemeEpoch(this)
            recreate()
        }

        b.swAnimation.setOnCheckedChangeListener { _, checked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setAnimationEnabled(this, checked)
            // Applied in place to this window; no recreate() is needed for this option.
            applyWindowAnimations()
        }

        b.cgConsoleStyle.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // Any selection other than the grid chip, including none, is saved as "list".
            Prefs.setConsoleStyle(this, if (ids.firstOrNull() == R.id.chipConsoleGrid) "grid" else "list")
        }
    }

    private fun setupConnection() {
        b.cgDefaultConn.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // Any selection other than the USB chip, including none, is saved as "ble".
            Prefs.setConnType(this, if (ids.firstOrNull() == R.id.chipConnUsb) "usb" else "ble")
        }

        b.cgReadInterval.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // Only the 2 s and 5 s chips map to their own values; the 1 s chip, an empty selection
            // or an unknown ID all save 1000 ms.
            val ms: Long = when (ids.firstOrNull()) {
                R.id.chipInterval2s -> 2000L
                R.id.chipInterval5s -> 5000L
                else -> 1000L
            }
            Prefs.setReadIntervalMs(this, ms)
        }

        b.swKeepScreenOn.setOnCheckedChangeListener { _, checked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setKeepScreenOn(this, checked)
            // Takes effect on this window immediately as well as being saved.
            if (checked) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        b.swExtApi.setOnCheckedChangeListener { _, checked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setExtApiEnabled(this, checked)
        }
    }

    private fun setupPointer() {
        // The slider is set before its listener is added, so this initial assignment does not save
        // anything.
        b.sliderPointerSens.value = Prefs.getPointerSensitivity(this)
        renderPointerSens(b.sliderPointerSens.value)
        b.sliderPointerSens.addOnChangeListener(Slider.OnChangeListener { _, value, _ ->
            if (syncing) return@OnChangeListener
            Prefs.setPointerSensitivity(this, value)
            // The label shows the value read back from Prefs after saving, not the raw slider
            // value.
            renderPointerSens(Prefs.getPointerSensitivity(this))
        })
    }

    private fun renderPointerSens(value: Float) {
        // One decimal place in the default locale, e.g. 2.0 shows as "2.0×"; some locales use a
        // comma as the separator.
        b.tvPointerSens.text = String.format("%.1f×", value)
    }

    private fun setupStability() {
        b.swStartupSelfCheck.setOnCheckedChangeListener { _, checked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setStartupSelfCheck(this, checked)
        }
        b.swAutoReconnect.setOnCheckedChangeListener { _, checked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setAutoReconnect(this, checked)
            Snackbar.make(b.root, if (checked) "已开启：意外断线将自动重连" else "已关闭：断线后需手动重连", Snackbar.LENGTH_SHORT).show()
        }
        // Each of these four buttons hands its work entirely to StabilityFeatures.
        b.btnBatteryFix.setOnClickListener { StabilityFeatures.applyFix(this, StabilityFeatures.Fix.BATTERY) }
        b.btnNotifFix.setOnClickListener { StabilityFeatures.showNotificationChannelFix(this) }
        b.btnStorageCleanup.setOnClickListener { StabilityFeatures.showStorageCleanupDialog(this) }
        b.btnCrashGuard.setOnClickListener { StabilityFeatures.showCrashGuardInfo(this) }
    }

    private fun setupGeneral() {
        b.swHaptic.setOnCheckedChangeListener { _, checked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setHapticEnabled(this, checked)
        }

        // The picker is refreshed before its callback is assigned.
        b.channelPicker.refresh()
        // Not guarded by syncing: each channel switch shows a snackbar and starts an update check,
        // which is skipped if one is already running.
        b.channelPicker.onChannelChanged = { newChannel ->
            Snackbar.make(b.root, getString(R.string.update_channel_switched, UpdateChecker.channelLabel(newChannel)), Snackbar.LENGTH_SHORT).show()
            checkUpdate()
        }

        b.btnCheckUpdate.setOnClickListener { checkUpdate() }
        b.btnAbout.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
        b.btnReset.setOnClickListener { confirmReset() }
    }

    private fun checkUpdate() {
        // Re-entry guard; the button is also disabled below, so taps cannot start a second
        // request.
        if (checking) return
        checking = true
        b.btnCheckUpdate.isEnabled = false
        b.tvUpdateStatus.text = getString(R.string.update_checking)
        Transitions.crossFade(b.tvUpdateStatus, true)
        Transitions.crossFade(b.pbCheckUpdate, true)
        // The check uses the channel currently stored in Prefs.
        UpdateChecker.check(Prefs.getChannel(this)) { info ->
            if (isDestroyed) return@check
            checking = false
            b.btnCheckUpdate.isEnabled = true
            Transitions.crossFade(b.pbCheckUpdate, false)
            // An error is handled first, so it wins even if the result also reports an available
            // update.
            when {
                info.error != null -> b.tvUpdateStatus.text = getString(R.string.update_failed, info.error)
                info.available -> {
                    // The found update is cached in Prefs before the dialog is shown.
                    Prefs.setCachedUpdate(this, Prefs.UpdateCache(
                        true, info.apkUrl, info.pageUrl,
                        info.remoteVersionName, info.notes,
                        info.publishedAt
                    ))
                    b.tvUpdateStatus.text = "发现新版本 ${info.remoteVersionName}"
                    MaterialAlertDialogBuilder(this)
                        .setTitle(if (info.channel == "preview") R.string.update_title_preview else R.string.update_title)
                        .setMessage("发现新版本 ${info.remoteVersionName}（本地 v${UpdateChecker.currentVersionName()}）。\n${info.notes}")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.update_go) { _, _ ->
                            val target = info.pageUrl.ifBlank { info.apkUrl.ifBlank { "https://download.example/" } }
                            // runCatching discards failures to open the link, such as no app being
                            // able to handle the URI.
                            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
                        }.show()
                }
                else -> {
                    // A blank remote version name falls back to the local one, so both
                    // placeholders then show the same version.
                    val name = info.remoteVersionName.ifBlank { UpdateChecker.currentVersionName() }
                    b.tvUpdateStatus.text = getString(R.string.update_latest, name, UpdateChecker.currentVersionName())
                }
            }
        }
    }

    private fun confirmReset() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_reset)
            .setMessage(R.string.settings_reset_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.settings_reset_confirm_ok) { _, _ ->
                Prefs.resetAppearanceSettings(this)
                // Same steps as a theme change, so the reset appearance applies on the rebuilt
                // screen.
                Prefs.bumpThemeEpoch(this)
                ThemeManager.applyNightMode(this)
                // The flag is only cleared here, never added; after the reset it follows the
                // stored keep-screen-on value.
                if (!Prefs.isKeepScreenOn(this)) {
                    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                // A toast, as recreate() destroys the screen a snackbar would be attached to.
                Toast.makeText(this, R.string.settings_reset_done, Toast.LENGTH_SHORT).show()
                // Rebuilds the screen so loadState shows the reset values.
                recreate()
            }
            .show()
    }

    /**
     * A failure in one block is logged through AppLog and leaves that block's remaining controls
     * at their layout defaults; later blocks still run.
     */
    private fun loadState() {
        // 每个模块独立 try-catch，一个崩了不影响其他模块
        runCatching {
            skinGroup?.check(if (Prefs.isVoyageSkin(this)) chipVoyageId else chipM3Id)
        }.onFailure { AppLog.e("Settings", "界面风格控件初始化失败", it) }

        runCatching {
            // 使用 ThemeManager.normalizeMode 做统一归一化
            val mode = ThemeManager.normalizeMode(Prefs.getThemeMode(this))
            b.cgThemeMode.check(
                when (mode) {
                    "light" -> R.id.chipModeLight
                    "dark" -> R.id.chipModeDark
                    else -> R.id.chipModeSystem
                }
            )
        }.onFailure { AppLog.e("Settings", "主题模式控件初始化失败", it) }

        runCatching {
            // The colour is normalized first, and any unlisted value checks the M3 chip.
            val theme = ThemeManager.normalizeColor(Prefs.getThemeColor(this))
            b.cgThemeColor.check(
                when (theme) {
                    "dynamic" -> R.id.chipColorDynamic
                    "m3" -> R.id.chipColorM3
                    "teal" -> R.id.chipColorTeal
                    "gold" -> R.id.chipColorGold
                    "indigo" -> R.id.chipColorIndigo
                    "rose" -> R.id.chipColorRose
                    "forest" -> R.id.chipColorForest
                    else -> R.id.chipColorM3
                }
            )
            // Tests the raw stored string rather than the normalized value, so the hint appears
            // only when exactly "dynamic" is stored and the device lacks dynamic colour.
            if (Prefs.getThemeColor(this) == "dynamic" && !ThemeManager.isDynamicColorAvailable()) {
                b.tvDynamicHint.visibility = View.VISIBLE
            }
        }.onFailure { AppLog.e("Settings", "主题色控件初始化失败", it) }

        // These six assignments share one runCatching, so a failure stops the remaining
        // assignments in this block.
        runCatching {
            b.cgDefaultConn.check(if (Prefs.getConnType(this) == "usb") R.id.chipConnUsb else R.id.chipConnBle)
            // Only exact 2000 or 5000 ms values select their chips; any other stored interval
            // shows the 1 s chip.
            b.cgReadInterval.check(when (Prefs.getReadIntervalMs(this)) {
                2000L -> R.id.chipInterval2s
                5000L -> R.id.chipInterval5s
                else -> R.id.chipInterval1s
            })
            // Setting these switches while syncing is true saves nothing and applies no window
            // flag.
            b.swKeepScreenOn.isChecked = Prefs.isKeepScreenOn(this)
            b.swExtApi.isChecked = Prefs.isExtApiEnabled(this)
            b.swHaptic.isChecked = Prefs.isHapticEnabled(this)
            b.swAnimation.isChecked = Prefs.isAnimationEnabled(this)
        }.onFailure { AppLog.e("Settings", "连接/通用控件初始化失败", it) }

        runCatching {
            b.cgConsoleStyle.check(
                if (Prefs.getConsoleStyle(this) == "grid") R.id.chipConsoleGrid else R.id.chipConsoleList
            )
        }.onFailure { AppLog.e("Settings", "控制台布局控件初始化失败", it) }

        runCatching {
            b.swStartupSelfCheck.isChecked = Prefs.isStartupSelfCheck(this)
            b.swAutoReconnect.isChecked = Prefs.isAutoReconnect(this)
        }.onFailure { AppLog.e("Settings", "稳定性控件初始化失败", it) }
    }
}
