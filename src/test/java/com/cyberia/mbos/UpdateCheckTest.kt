/*
 * Tests the update check against a local test server, which the @Before hook starts and resets so
 * it serves files again. check taps the button and pumps the looper until the button is enabled
 * again, the sign that the background check has finished, then returns the status text. The tests
 * cover switching channels, the newer, current, older and failed outcomes on the settings screen,
 * and the main screen's one-at-a-time check with its dialog or toast.
 */
package com.cyberia.mbos

import android.content.Intent
import android.widget.TextView
import com.cyberia.mbos.ui.UpdateChannelPicker
import com.cyberia.mbos.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = UpdateServer.start()

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.status() = findViewById<TextView>(R.id.tvUpdateStatus)!!.text.toString()

    private fun SettingsActivity.check(): String {
        window.decorView.click("检查更新")
        idleUntil { findViewById<TextView>(R.id.btnCheckUpdate)!!.isEnabled }
        return status()
    }

    @Test
    fun channelPickerShowsTheStoredChannelAndSwitchesWithACheck() {
        Prefs.setChannel(app, "dev")
        val settings = settings()
        val picker = settings.findViewById<UpdateChannelPicker>(R.id.channelPicker)!!
        assertEquals("dev", picker.currentChannel)
        assertTrue(picker.texts().containsAll(listOf("开发版", "每日构建，仅供开发测试")))
        // The title's expected letter spacing is 0.1 divided by 14 ems; the body's expected size
        // is 12 sp converted to pixels by scaledDensity.
        assertEquals("title small", 0.1f / 14, picker.byText("更新通道").letterSpacing, 0.0001f)
        assertEquals("body small", 12 * app.resources.displayMetrics.scaledDensity, picker.byText("每日构建，仅供开发测试").textSize, 0.01f)

        // Changing the channel stores it and starts a check at once, so the button is disabled and
        // the checking text shows before the looper runs.
        picker.selectChannel("stable")
        assertEquals("stable", Prefs.getChannel(app))
        assertFalse("a check runs", settings.findViewById<TextView>(R.id.btnCheckUpdate)!!.isEnabled)
        assertEquals("正在检查更新…", settings.status())
        idle()
        assertTrue(settings.window.decorView.texts().contains("已切换到稳定版通道"))
        idleUntil { settings.findViewById<TextView>(R.id.btnCheckUpdate)!!.isEnabled }

        val requests = UpdateServer.requests
        picker.selectChannel("stable")
        idle()
        // Counting server requests shows that reselecting the current channel sends none.
        assertEquals("the same channel starts nothing", requests, UpdateServer.requests)
    }

    @Test
    fun checkButtonReportsNewerLatestOlderAndFailure() {
        val settings = settings()
        assertEquals("发现新版本 4.2.64-preview", settings.check())
        assertEquals("发现新预览版", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The update found is also cached in preferences under the literal key that Prefs writes.
        assertEquals("4.2.64-preview", app.getSharedPreferences("mbos_prefs", 0).getString("update_version_name", null))
        pressPositive()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://updates.example/preview/", it.dataString)
        }

        Prefs.setChannel(app, "dev")
        // Each channel gets a different remote version from the server; the status names it next
        // to the local one.
        assertEquals("已是最新版本 4.2.62-preview（本地 v4.2.62-preview）", settings.check())
        Prefs.setChannel(app, "stable")
        assertEquals("已是最新版本 4.2.58（本地 v4.2.62-preview）", settings.check())
        UpdateServer.failing = true
        // When failing is set, the server answers every path with 500, which the screen reports as
        // a network failure.
        assertEquals("检查失败：网络异常", settings.check())
    }

    @Test
    fun mainScreenCheckShowsTheDialogOrAToastOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val requests = UpdateServer.requests
        main.onCheckUpdate()
        main.onCheckUpdate()
        // The second call is ignored while the first is still running, so only one request reaches
        // the server.
        assertTrue(main.updateChecking)
        idleUntil { !main.updateChecking }
        assertEquals("one check at a time", requests + 1, UpdateServer.requests)
        assertEquals("发现新预览版", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        Prefs.setChannel(app, "dev")
        main.window.decorView.click("检查更新")
        idleUntil { !main.updateChecking }
        assertEquals("已是最新版本 v4.2.62-preview", ShadowToast.getTextOfLatestToast())
        UpdateServer.failing = true
        main.onCheckUpdate()
        idleUntil { !main.updateChecking }
        assertEquals("检查失败：网络异常", ShadowToast.getTextOfLatestToast())
    }
}
