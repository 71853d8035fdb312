/*
 * Robolectric tests of the settings screen: each chip, switch and slider must store its preference
 * and, where it affects appearance, recreate the activity in the new theme. The controller is
 * built lazily and activity reads through it, so after a recreate, activity and root refer to the
 * new instance while a saved reference keeps the old one. Colour checks resolve colorPrimary from
 * the current theme. Night mode is process-wide in AppCompatDelegate, so it is reset after every
 * test.
 */
package com.cyberia.mbos

import android.content.Intent
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.chip.Chip
import com.google.android.material.slider.Slider
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.Prefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val root get() = activity.window.decorView

    @After
    fun nightModeBack() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * Resolves the attribute with references followed, so data holds the final colour int.
     */
    private fun primary(): Int = TypedValue().also {
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true)
    }.data

    private fun chip(id: Int) = activity.findViewById<Chip>(id)!!

    @Test
    fun voyageChipStoresTheSkinAndRecreatesInVoyageColours() {
        val before = activity
        root.click("Voyage")
        assertTrue(Prefs.isVoyageSkin(app))
        // Choosing the skin recreates the screen, so the saved reference must differ from the
        // current instance.
        assertNotSame(before, activity)
        assertEquals(0xFF36685D.toInt(), primary())
        val checked = chip(R.id.chipSkinVoyage)
        // The checked Voyage chip shows no check icon and, in the checked state, fills with the
        // skin's primary colour.
        assertFalse(checked.isCheckedIconVisible)
        assertEquals(primary(), checked.chipBackgroundColor!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
    }

    @Test
    fun themeModeIsStoredAndNightModeApplied() {
        val before = activity
        root.click("浅色")
        assertEquals("light", Prefs.getThemeMode(app))
        // Light mode maps to MODE_NIGHT_NO globally, which the @After hook puts back.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertNotSame(before, activity)
        assertTrue(chip(R.id.chipModeLight).isChecked)
    }

    @Test
    fun themeColourOverlayAppliesAfterRecreate() {
        root.click("青")
        assertEquals("teal", Prefs.getThemeColor(app))
        assertEquals(0xFF00696D.toInt(), primary())
        assertTrue(chip(R.id.chipColorTeal).isChecked)
    }

    @Test
    fun animationSwitchDrivesWindowAnimationsAndCrossFade() {
        val view = View(activity)
        root.click("界面动画")
        assertFalse(Prefs.isAnimationEnabled(app))
        // With animations off, the window gets the plain platform animation style and crossFade
        // hides the view at once.
        assertEquals(android.R.style.Animation, activity.window.attributes.windowAnimations)
        Transitions.crossFade(view, false)
        assertEquals(View.GONE, view.visibility)

        root.click("界面动画")
        assertEquals(0, activity.window.attributes.windowAnimations)
        Transitions.crossFade(view, true)
        assertEquals(View.VISIBLE, view.visibility)
        Transitions.crossFade(view, false)
        // With animations on, hiding starts a fade, so the view is still visible right after the
        // call.
        assertEquals("fades out first", View.VISIBLE, view.visibility)
    }

    @Test
    fun choicesAreStoredAndShownWhenTheScreenReopens() {
        listOf("网格", "USB", "5 秒", "外部 API", "触觉反馈", "启动自检").forEach { root.click(it) }
        // Clicked on its own so that the one snackbar snackbarText expects is this switch's
        // confirmation.
        root.click("断线自动重连")
        assertEquals("已开启：意外断线将自动重连", snackbarText())
        assertEquals("grid", Prefs.getConsoleStyle(app))
        assertEquals("usb", Prefs.getConnType(app))
        assertEquals(5000L, Prefs.getReadIntervalMs(app))
        assertTrue(Prefs.isExtApiEnabled(app) && !Prefs.isHapticEnabled(app))
        assertTrue(Prefs.isStartupSelfCheck(app) && Prefs.isAutoReconnect(app))

        // A fresh activity must load every stored choice back into its controls; haptics was
        // switched off, so only its switch stays unchecked.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        listOf(R.id.chipConsoleGrid, R.id.chipConnUsb, R.id.chipInterval5s, R.id.swExtApi, R.id.swStartupSelfCheck, R.id.swAutoReconnect)
            .forEach { assertTrue(again.findViewById<android.widget.CompoundButton>(it)!!.isChecked) }
        assertFalse(again.findViewById<android.widget.CompoundButton>(R.id.swHaptic)!!.isChecked)
    }

    private fun snackbarText() = root.all().filterIsInstance<com.google.android.material.snackbar.SnackbarContentLayout>()
        .single().messageView.text.toString()

    @Test
    fun keepScreenOnSetsTheFlagAndEveryScreenFollows() {
        root.click("保持屏幕常亮")
        assertTrue(Prefs.isKeepScreenOn(app))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Another screen built afterwards also sets the flag, which shows it reads the stored
        // setting.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(about.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun pointerSliderStoresTheValueAndShowsIt() {
        activity.findViewById<Slider>(R.id.sliderPointerSens)!!.value = 1.5f
        assertEquals(1.5f, Prefs.getPointerSensitivity(app), 0.001f)
        assertTrue(root.texts().contains("1.5×"))
    }

    @Test
    fun stabilityButtonsOpenSystemScreensCleanCacheAndShowCrashes() {
        val started = shadowOf(app)
        root.click("电池优化白名单")
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:com.cyberia.mbos", it.dataString)
        }
        root.click("通知设置")
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals("com.cyberia.mbos", it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }

        // 3000 bytes is shown as 3.0 kB, a decimal kilobyte; confirming deletes the file and the
        // toast repeats the size.
        val junk = File(activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(3000)) }
        root.click("清理缓存")
        assertTrue(dialog()!!.message.contains("3.0 kB"))
        pressPositive()
        assertFalse(junk.exists())
        assertEquals("已释放 3.0 kB", ShadowToast.getTextOfLatestToast())

        // A real thread that throws goes through the installed default handler, which leaves
        // exactly one crash file.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertEquals(1, CrashLog.count())
        assertTrue(CrashLog.files().single().readText().contains("boom"))
        root.click("崩溃防护")
        // The dialog's last-crash time must match CrashLog's own formatting of that file's
        // timestamp.
        assertTrue(dialog()!!.message.contains("共记录 1 次崩溃。\n最近一次：${CrashLog.lastCrashTime()}"))
    }

    @Test
    fun aboutOpensTheAboutScreen() {
        root.click("关于")
        val intent: Intent = shadowOf(app).nextStartedActivity
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertTrue(about.window.decorView.texts().containsAll(listOf("灵逸 MB", "版本 4.2.62-preview（62）")))
    }

    @Test
    fun resetAsksThenRestoresTheAppearanceDefaults() {
        Prefs.setVoyageSkin(app, true)
        Prefs.setThemeColor(app, "rose")
        Prefs.setKeepScreenOn(app, true)
        Prefs.setConnType(app, "usb")
        root.click(activity.getString(R.string.settings_reset))
        // Still set, because the reset waits for confirmation.
        assertTrue(Prefs.isVoyageSkin(app))
        val before = activity
        pressPositive()
        assertFalse(Prefs.isVoyageSkin(app) || Prefs.isKeepScreenOn(app))
        assertEquals("m3", Prefs.getThemeColor(app))
        // Connection type is outside the appearance keys, so it survives; the old window must
        // already have the keep-screen-on flag cleared.
        assertEquals("usb", Prefs.getConnType(app))
        assertTrue(before.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        assertNotSame(before, activity)
    }

    @Test
    fun themeChangeReachesTheScreenBelowOnReturn() {
        // Main is stopped while settings changes the colour; when it restarts it must recreate
        // itself, shown by a new instance that has the new primary colour.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val below = main.get()
        main.pause().stop()
        root.click("玫瑰")
        main.restart().start().resume()
        idle()
        assertNotSame(below, main.get())
        assertEquals(0xFFA23B5B.toInt(), TypedValue().also {
            main.get().theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true)
        }.data)
    }
}
