/*
 * Robolectric tests that drive MainActivity with the Voyage skin on, finding views by their text,
 * clicking them and checking what changes. They cover the page bar on narrow and wide screens, the
 * ring and DeviceLink state on the home page, tool categories, search filtering and the me page
 * rows. The @Before step sets the skin preference and closes the link before the lazy main
 * property first builds the activity. Started activities are read back through the shadow
 * application.
 */
package com.cyberia.mbos

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.cyberia.mbos.device.DeviceLink
import com.cyberia.mbos.ui.RingView
import com.cyberia.mbos.ui.VColor
import com.cyberia.mbos.ui.VoyageSkin
import com.cyberia.mbos.util.Prefs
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
class VoyageSkinTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is built only after voyage() has set the skin preference and closed
     * the link.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * A getter, so each access reads the current decor view of main rather than one captured at
     * construction.
     */
    private val root get() = main.window.decorView

    @Before
    fun voyage() {
        Prefs.setVoyageSkin(app, true)
        // DeviceLink is a process-wide object, so closing it here keeps a link opened by an
        // earlier test from carrying into this one.
        DeviceLink.close()
    }

    /**
     * Takes the next started activity from the shadow application, so each call consumes one
     * start; it returns null when none was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun bottomBarOnAPhoneAndARailOnAWideScreenSwitchPages() {
        // The label's parent is the bar itself, and horizontal orientation marks the phone-width
        // bottom bar.
        val bar = root.byText("工具").parent as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, bar.orientation)
        root.click("工具")
        assertTrue(root.texts().containsAll(listOf("灯光", "手电筒")))

        // New qualifiers apply only to activities built afterwards, so a second MainActivity is
        // built for the 800dp-wide layout, whose bar is vertical.
        RuntimeEnvironment.setQualifiers("w800dp-h600dp")
        val wide = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        assertEquals(LinearLayout.VERTICAL, (wide.byText("我的").parent as LinearLayout).orientation)
        wide.click("我的")
        assertTrue(wide.texts().containsAll(listOf("版本", "4.2.62-preview")))
    }

    @Test
    fun homeShowsTheLinkAndItsCardsReachTheHost() {
        val ring = root.all().filterIsInstance<RingView>().single()
        // The ring has a zero sweep while the link is closed and a full 360 degrees after
        // reconnecting over BLE.
        assertEquals(0f, ring.sweep)
        root.click("重新连接")
        assertEquals("ble", DeviceLink.type)
        assertEquals(360f, ring.sweep)
        assertTrue(root.texts().contains("已连接 · BLE"))
        root.click("断开")
        assertFalse(DeviceLink.isOpen)

        root.click("空中鼠标")
        assertEquals("「空中鼠标」不在本程序中", ShadowToast.getTextOfLatestToast())
        root.click("脚本信息")
        assertEquals("「脚本信息」不在本程序中", ShadowToast.getTextOfLatestToast())
        root.click("工具箱")
        assertTrue(root.texts().contains("灯光"))
    }

    @Test
    fun toolsSelectACategoryScrollToItAndOpenFeatures() {
        Prefs.setAnimationEnabled(app, false)
        root.click("工具")
        // The second child of the category's row holds its item count.
        assertEquals("3", (root.byText("系统").parent as LinearLayout).getChildAt(1).let { (it as android.widget.TextView).text })
        assertEquals(VColor.BRAND_DEEP, root.byText("灯光").currentTextColor)
        root.click("系统")
        assertEquals(VColor.BRAND_DEEP, root.byText("系统").currentTextColor)
        assertEquals(VColor.INK_SUB, root.byText("灯光").currentTextColor)
        assertTrue(root.all().filterIsInstance<ScrollView>().last().scrollY > 0)

        // Reconnects through the activity before tapping the feature, then checks and dismisses
        // the dialog it shows.
        main.onReconnect()
        root.click("手电筒")
        assertTrue(dialog()!!.window!!.decorView.texts().contains("开灯"))
        dialog()!!.dismiss()
        idle()
    }

    @Test
    fun searchFiltersByTitleAndAResultReachesTheHost() {
        root.click("搜索功能…")
        val input = root.all().filterIsInstance<EditText>().single()
        // The results list is the first child of the ScrollView that is second in the input's row,
        // and it has six entries before any text is typed.
        val results = (input.parent as LinearLayout).getChildAt(1).let { (it as ScrollView).getChildAt(0) as LinearLayout }
        assertEquals(6, results.childCount)
        input.setText("更新")
        assertEquals(1, results.childCount)
        input.setText("xyz")
        assertEquals(0, results.childCount)
        input.setText("设置")
        results.getChildAt(0).performClick()
        assertEquals(SettingsActivity::class.java.name, started())
        // No EditText remains once a result is chosen.
        assertTrue(root.all().none { it is EditText })
    }

    @Test
    fun meRowsReachTheHostAndPolicyRowsOpenTheirDocuments() {
        root.click("我的")
        root.click("版本")
        // Tapping the version row neither shows a dialog nor starts an activity.
        assertNull(dialog())
        assertNull(started())
        root.click("设置")
        assertEquals(SettingsActivity::class.java.name, started())
        root.click("帮助")
        assertEquals(VoyageSkin.Doc.HELP.text, dialog()!!.message)
        root.click("开发者工具")
        assertTrue(dialog()!!.message.contains("日志尾部"))
        root.click("隐私政策")
        assertEquals(VoyageSkin.Doc.PRIVACY.text, dialog()!!.message)
        // The update server is started before the tap, and the test then waits until
        // updateChecking turns false again.
        UpdateServer.start()
        root.click("检查更新")
        assertTrue(main.updateChecking)
        idleUntil { !main.updateChecking }
    }
}
