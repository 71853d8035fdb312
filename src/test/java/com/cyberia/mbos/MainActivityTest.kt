/*
 * Robolectric tests of the main screen: the console layout, connecting and disconnecting, the
 * torch modes as seen in DeviceLink's log, the developer report with its packed logs, and four
 * text dialogs. The activity is built lazily from the manifest's launcher intent, and every test
 * starts with the link closed. Torch patterns run on real threads, so those tests pump the main
 * looper with idleUntil and short sleeps before reading the LED state and received commands.
 */
package com.cyberia.mbos

import android.content.Intent
import android.net.Uri
import com.google.android.material.card.MaterialCardView
import com.cyberia.mbos.device.DeviceLink
import com.cyberia.mbos.ui.openTorch
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.Prefs
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built only when a test first touches it; the assertion checks that the launcher intent
     * resolves to MainActivity before the build.
     */
    private val main by lazy {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }
    private val root get() = main.window.decorView

    @Before
    fun boardUnplugged() = DeviceLink.close()

    private fun torchDialog() = dialog()!!.window!!.decorView

    /** What the board showed, from its log: true for a lit frame, false for a dark one. */
    private fun frames() = DeviceLink.received.filter { it != "BRIGHT 9" }.map { it.startsWith("SHOW") }

    @Test
    fun consoleRowsFollowTheLayoutSettingAndDispatchTheirIds() {
        // In the default list layout each card sits alone in its row, so all six rows report one
        // child.
        val lines = root.all().filterIsInstance<MaterialCardView>().map { (it.parent as android.view.ViewGroup).childCount }
        assertEquals(listOf(1, 1, 1, 1, 1, 1), lines)
        root.click("空中鼠标")
        assertEquals("「空中鼠标」不在本程序中", ShadowToast.getTextOfLatestToast())
        root.click("设置")
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        Prefs.setConsoleStyle(app, "grid")
        val grid = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cards = grid.window.decorView.all().filterIsInstance<MaterialCardView>()
        // A new activity built after switching to grid puts the cards two per row: three distinct
        // rows of two.
        assertEquals(listOf(2, 2, 2), cards.map { it.parent }.distinct().map { (it as android.view.ViewGroup).childCount })
    }

    @Test
    fun connectOpensTheStoredLinkAndDisconnectClosesIt() {
        Prefs.setConnType(app, "usb")
        assertTrue(root.texts().contains("未连接"))
        root.click("连接")
        assertEquals("usb", DeviceLink.type)
        assertTrue(root.texts().contains("已连接（USB）"))
        root.click("断开")
        assertFalse(DeviceLink.isOpen)
        assertTrue(root.texts().contains("未连接"))
    }

    @Test
    fun torchNeedsALinkThenLightsAndClearsTheMatrix() {
        main.openTorch()
        assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast())
        assertNull(dialog())

        main.onReconnect()
        root.click("手电筒")
        torchDialog().click("开灯")
        // The torch is lit off the main thread, so the looper is pumped until every LED is on.
        idleUntil { DeviceLink.leds.all { it } }
        assertEquals(9, DeviceLink.brightness)
        assertTrue(torchDialog().texts().containsAll(listOf("点亮中", "关灯")))
        torchDialog().click("关灯")
        assertTrue(DeviceLink.leds.none { it })
        assertTrue(torchDialog().texts().containsAll(listOf("已关闭", "开灯")))
    }

    @Test
    fun strobeAlternatesAndSwitchingModeRestartsAndClosingEndsDark() {
        lightTheTorch("爆闪", frames = 6)
        assertEquals(listOf(true, false, true, false, true, false), frames().take(6))

        torchDialog().click("常亮")
        // Two short pumps let the mode switch take effect; a further 300 ms with no new commands
        // shows that steady mode sends no more frames.
        repeat(2) { Thread.sleep(150); idle() }
        val seen = DeviceLink.received.size
        Thread.sleep(300)
        idle()
        assertTrue("steady: lit, and no more frames", DeviceLink.received.size == seen && DeviceLink.leds.all { it })

        closingTheTorchEndsDark()
    }

    /** Links the board, opens the torch in [mode], lights it and waits for that many frames. */
    private fun lightTheTorch(mode: String, frames: Int) {
        main.onReconnect()
        main.openTorch()
        torchDialog().click(mode)
        torchDialog().click("开灯")
        idleUntil { frames().size >= frames }
    }

    private fun closingTheTorchEndsDark() {
        dialog()!!.dismiss()
        idleUntil { DeviceLink.leds.none { it } }
        // Waits a little longer, then checks that the matrix is still dark after the dialog
        // closed.
        Thread.sleep(200)
        idle()
        assertTrue(DeviceLink.leds.none { it })
    }

    @Test
    fun sosFollowsTheMorsePattern() {
        lightTheTorch("SOS 求救", frames = 8)
        closingTheTorchEndsDark()
        // S: three dots, each lit then dark, then the letter gap (dark again) before the O.
        assertEquals(listOf(true, false, true, false, true, false, false, true), frames().take(8))
    }

    @Test
    fun devToolsShowTheReportAndShareThePackedLogs() {
        main.onOpenDevTools()
        pressPositive()
        assertEquals("没有可打包的日志", ShadowToast.getTextOfLatestToast())

        AppLog.e("Torch", "boom")
        main.onOpenDevTools()
        // The dialog text is the report; it must hold the package name and the logged error line,
        // and it becomes the share text.
        val body = dialog()!!.message
        assertTrue(body.contains("包名：com.cyberia.mbos") && body.contains("E/Torch: boom"))
        pressPositive()
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI's last segment names the zip inside cache/packaged; device info must be
        // its first entry, with at least one day log after it.
        val zip = java.io.File(main.cacheDir, "packaged/" + uri.lastPathSegment)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertEquals("device-info.txt", names.first())
        assertTrue(names.any { it.startsWith("logs/app-") })
    }

    @Test
    fun helpGuidePreviewAndLicenceEachShowTheirOwnText() {
        val texts = listOf(main::onOpenHelp, main::onOpenGuide, main::onOpenPreview, main::onOpenLicense).map {
            it()
            dialog()!!.message
        }
        // Four distinct, non-blank messages show that each handler opened a dialog with its own
        // text.
        assertEquals(4, texts.distinct().size)
        assertTrue(texts.all { it.isNotBlank() })
    }
}
