/*
 * Sends warnings and errors to logcat and also, through one synchronized writer, to a bounded
 * in-memory list and a file per day. init must run first, because until it sets the folder, lines
 * reach only logcat and memory. Readers either list the day files or take the newest in-memory
 * lines.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 应用日志：写 logcat，按天追加到 files/logs/app-<日期>.log，并在内存保留最近的行。 */
object AppLog {
    /**
     * Cap on the in-memory list; adding the 201st line drops the oldest one.
     */
    private const val MAX_LINES = 200
    private var dir: File? = null
    private val recent = ArrayDeque<String>()

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "logs").apply { mkdirs() }
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        write("E", tag, msg, t)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        write("W", tag, msg, t)
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String, t: Throwable?) {
        val now = Date()
        // One Date feeds both the line's timestamp and the file name below, so a line stamped just
        // before midnight lands in that day's file.
        val line = "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)} $level/$tag: $msg" +
            (t?.let { "\n" + Log.getStackTraceString(it).trimEnd() } ?: "")
        recent.addLast(line)
        while (recent.size > MAX_LINES) recent.removeFirst()
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
        // A failed append is swallowed; the line is still kept in memory and in logcat.
        dir?.let { runCatching { File(it, "app-$day.log").appendText(line + "\n") } }
    }

    /** 全部日志文件，按文件名（日期）排序。 */
    fun files(): List<File> = dir?.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    fun totalSize(): Long = files().sumOf { it.length() }

    /** 内存中最近的 n 行（旧的在前）。 */
    @Synchronized
    fun recentLines(n: Int): List<String> = recent.toList().takeLast(n)
}
