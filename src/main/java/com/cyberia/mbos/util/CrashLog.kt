/*
 * Records each uncaught exception as a timestamped text file with the thread name and stack trace,
 * then passes the exception to the default handler that was in place before. install sets the
 * folder and wraps the current default handler. files, count and lastCrashTime read that folder
 * back.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 崩溃记录：未捕获异常写成 files/crash/crash-<时间>.txt，再交给原来的处理器。 */
object CrashLog {
    private var dir: File? = null
    private val stampFmt = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US)

    private class Handler(val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching {
                File(dir, "crash-${stampFmt.format(Date())}.txt")
                    .writeText("线程：${t.name}\n${Log.getStackTraceString(e)}")
            }
            // Handing on to the previous handler keeps the usual crash behaviour; a failed write
            // above never stops this call.
            previous?.uncaughtException(t, e)
        }
    }

    fun install(ctx: Context) {
        dir = File(ctx.filesDir, "crash").apply { mkdirs() }
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Installed once per process; a later install only moves the folder.
        if (current !is Handler) Thread.setDefaultUncaughtExceptionHandler(Handler(current))
    }

    fun files(): List<File> = dir?.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    fun count(): Int = files().size

    /** 最近一次崩溃的时间，没有崩溃时为 null。 */
    fun lastCrashTime(): String? = files().maxOfOrNull { it.lastModified() }
        ?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(it)) }
}
