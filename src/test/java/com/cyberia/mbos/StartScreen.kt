package com.cyberia.mbos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.cyberia.mbos.util.Prefs
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start, not a test (the plain test run leaves it out): opens the app in Robolectric through
 * the manifest's launcher activity, prints the texts on the screen and writes target/screen-*.png.
 *   mvn test -Dtest=StartScreen [-Dscreen=settings|about] [-Dskin=voyage] [-Dqualifiers=w720dp-h1024dp]
 * -Dclick=<text> taps the view that shows that text first, then prints the dialog or toast it gave.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartScreen {
    @Test
    fun start() {
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = RuntimeEnvironment.getApplication()
        val screen = System.getProperty("screen") ?: "main"
        Prefs.setVoyageSkin(app, System.getProperty("skin") == "voyage")
        val intent = when (screen) {
            "settings" -> Intent(app, SettingsActivity::class.java)
            "about" -> Intent(app, AboutActivity::class.java)
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        idle()

        val decor = activity.window.decorView
        println("== $name")
        decor.texts().filter { it.isNotBlank() }.forEach(::println)
        System.getProperty("click")?.let { text ->
            decor.click(text)
            repeat(300) { idle(); Thread.sleep(10) }
            println("== after tapping $text")
            dialog()?.window?.decorView?.texts()?.forEach(::println)
            ShadowToast.getTextOfLatestToast()?.let(::println)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screen-$screen${if (Prefs.isVoyageSkin(app)) "-voyage" else ""}.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath}")
    }
}
