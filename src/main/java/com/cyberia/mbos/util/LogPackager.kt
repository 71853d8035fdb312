/*
 * Bundles every log file that AppLog and CrashLog list into a timestamped zip under the cache
 * directory's "packaged" folder, with a device-and-app header as the first entry. If the zip ends
 * up missing or empty, pack merges the same header and files into one text file instead.
 * deviceInfo and emailBody read AppLog and CrashLog when called, so their counts reflect that
 * moment. emailBody starts with the same header.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.cyberia.mbos.BuildConfig

/**
 * 日志打包：把 AppLog 与 CrashLog 的日志文件连同设备信息头打成 mbos-logs-<时间>.zip，
 * zip 打包失败时合并成一个 mbos-logs-<时间>.txt。
 */
object LogPackager {

    /**
     * format is "zip" or "txt", so callers can tell whether the text fallback was used.
     */
    data class Result(val file: File, val format: String)

    /**
     * Produces digits joined by one dash, so the stamp can go straight into a file name.
     */
    private val stampFmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

    /** 打包日志：优先 zip，失败则回退为纯文本。没有日志或都失败时返回 null。 */
    fun pack(ctx: Context): Result? {
        /**
         * App logs come before crash files, and this order is kept in both the zip entries and the
         * text sections.
         */
        val logs = AppLog.files() + CrashLog.files()
        if (logs.isEmpty()) return null
        val out = File(ctx.cacheDir, "packaged").apply { mkdirs() }
        val stamp = stampFmt.format(Date())

        val zip = File(out, "mbos-logs-$stamp.zip")
        runCatching { buildZip(zip, logs, ctx) }
            .onFailure {
                AppLog.e("LogPackager", "zip 打包失败，回退纯文本", it)
                // 不返回写了一半的 zip
                zip.delete()
            }
        /**
         * Success is judged by the file on disk, not by runCatching: only an existing, non-empty
         * zip is returned.
         */
        if (zip.exists() && zip.length() > 0L) return Result(zip, "zip")

        // zip 失败时回退：合并成一个纯文本文件。
        val txt = File(out, "mbos-logs-$stamp.txt")
        try {
            val sb = StringBuilder()
            sb.append(deviceInfo(ctx)).append('\n')
            for (f in logs) {
                // Each section is headed by parent folder and file name, matching the zip entry
                // paths; a file with no parent shows "null" there.
                sb.append("\n\n===== ").append(f.parentFile?.name).append("/").append(f.name).append(" =====\n")
                // An unreadable file becomes an inline note instead of aborting the whole text
                // package.
                sb.append(runCatching { f.readText() }.getOrElse { "(读取失败：${it.message})" })
            }
            txt.writeText(sb.toString())
        } catch (e: Throwable) {
            AppLog.e("LogPackager", "纯文本打包失败", e)
        }
        /**
         * Returns null when the text could not be written, for example if writeText threw.
         */
        return if (txt.exists() && txt.length() > 0L) Result(txt, "txt") else null
    }

    private fun buildZip(zip: File, logs: List<File>, ctx: Context) {
        // use closes the stream even when an exception is thrown, and closing is what finishes the
        // zip's central directory.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zip), 8 * 1024)).use { zos ->
            zos.setLevel(6)
            zos.putNextEntry(ZipEntry("device-info.txt"))
            zos.write(deviceInfo(ctx).toByteArray(Charsets.UTF_8))
            zos.closeEntry()
            for (f in logs) {
                // Files are kept apart by folder name; two files with the same folder and name
                // make putNextEntry throw, which pack catches and turns into the text fallback.
                zos.putNextEntry(ZipEntry("${f.parentFile?.name}/${f.name}"))
                BufferedInputStream(FileInputStream(f), 8 * 1024).use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }

    /** 设备与应用信息头（打包 zip 的 device-info.txt 内容，也用于邮件正文）。 */
    fun deviceInfo(ctx: Context): String = buildString {
        appendLine("==== 灵逸 MB 日志包设备信息 ====")
        appendLine("生成时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        appendLine("应用：灵逸 MB ${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE})")
        appendLine("包名：${ctx.packageName}")
        appendLine("固件：MB-OS v4.0.0")
        appendLine("设备：${Build.BRAND} ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("系统：Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ABI ${Build.SUPPORTED_ABIS.firstOrNull() ?: "?"}")
        appendLine("语言：${Locale.getDefault().toLanguageTag()}")
        // Integer division rounds down, so less than 1024 bytes shows as 0 KB.
        appendLine("日志文件：${AppLog.files().size} 个 / 约 ${AppLog.totalSize() / 1024} KB")
        append("崩溃文件：${CrashLog.count()} 个")
        val last = CrashLog.lastCrashTime()
        // The last crash time is added only when one exists; appendLine then ends the line in both
        // cases.
        if (last != null) append("，最近崩溃：$last")
        appendLine()
    }

    /** 邮件正文文本：设备信息 + 崩溃概况 + 当前最近日志尾部。 */
    fun emailBody(ctx: Context): String = buildString {
        append(deviceInfo(ctx))
        appendLine()
        appendLine("---- 崩溃概况 ----")
        if (CrashLog.count() == 0) appendLine("无崩溃记录")
        else CrashLog.files().forEach { appendLine("• ${it.name}（${it.length() / 1024} KB）") }
        appendLine()
        appendLine("---- 日志尾部（最近 30 行）----")
        val tail = AppLog.recentLines(30).joinToString("\n")
        // When there are no recent lines, a note pointing to the attachment is printed instead.
        appendLine(if (tail.isEmpty()) "(内存缓冲为空，详见附件)" else tail)
    }
}
