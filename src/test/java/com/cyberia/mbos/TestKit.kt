package com.cyberia.mbos

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Helpers for the tests: the main looper, views by their text, dialogs, the update server. */

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds; real threads (update check, torch) post to it. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(5)
    }
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun View.texts(): List<String> = all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

fun View.byText(text: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == text && it.isShown }

/** Clicks the view that shows [text], or its nearest clickable parent. */
fun View.click(text: String) {
    generateSequence<View>(byText(text)) { it.parent as? View }.first { it.isClickable }.performClick()
    idle()
}

fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** The update server stand-in: serves stubs/update-server on the port in mbos.update.site. */
object UpdateServer {
    @Volatile var failing = false
    @Volatile var requests = 0
    private val server by lazy {
        val port = URI(System.getProperty("mbos.update.site")).port
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                requests++
                val file = File("stubs/update-server", ex.requestURI.path)
                val body = if (!failing && file.isFile) file.readBytes() else null
                ex.sendResponseHeaders(if (body != null) 200 else 500, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }
    }

    fun start() {
        server
        failing = false
    }
}

/** Presses the positive button of the newest dialog. */
fun pressPositive() {
    dialog()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
