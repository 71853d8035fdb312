/*
 * Fetches a channel-specific JSON version manifest and turns it into an Info record that compares
 * the remote version code with this build's. check picks the manifest URL for the channel, runs
 * fetch on a new background thread and posts the result to onResult on the main looper. That
 * result is either the parsed manifest or, on any exception, a fallback Info pointing at the
 * download page with error set. withShare adds the share-code query parameter to links on the
 * update site. The site base comes from a system property or a default, and every URL here is
 * built from it once, when the object initializes.
 */
package com.cyberia.mbos.util

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import com.cyberia.mbos.BuildConfig

/**
 * 更新检查：支持 stable / preview / dev 通道。
 */
object UpdateChecker {

    /** 更新站点；系统属性 mbos.update.site 可指向别的服务器（例如本机的替身）。 */
    val SITE: String = System.getProperty("mbos.update.site") ?: "https://updates.example"
    const val SHARE_CODE = "SHARE_CODE_PLACEHOLDER"

    /** 稳定版版本清单 */
    val VERSION_URL =
        "$SITE/version.json?sharecode=$SHARE_CODE"

    /** 预览版版本清单 */
    val VERSION_BETA_URL =
        "$SITE/version-beta.json?sharecode=$SHARE_CODE"

    /** 开发版版本清单 */
    val VERSION_DEV_URL =
        "$SITE/version-dev.json?sharecode=$SHARE_CODE"

    /** 官网下载页（带分享码） */
    val PAGE_URL = "$SITE/?sharecode=$SHARE_CODE"

    const val CHANNEL_STABLE = "stable"
    const val CHANNEL_PREVIEW = "preview"
    const val CHANNEL_DEV = "dev"

    /** 当前安装包版本 */
    fun currentVersionName(): String = BuildConfig.VERSION_NAME
    fun currentVersionCode(): Int = BuildConfig.VERSION_CODE

    /** 远端版本号是否更新 */
    fun isNewer(remoteVersionCode: Int): Boolean = remoteVersionCode > currentVersionCode()

    /**
     * Blank strings stand for fields absent from the manifest; a non-null error marks the fallback
     * built in check after a failed fetch.
     */
    data class Info(
        val available: Boolean,
        val remoteVersionCode: Int,
        val remoteVersionName: String,
        val apkUrl: String,
        val pageUrl: String,
        val notes: String,
        val publishedAt: String,
        val channel: String = CHANNEL_STABLE,
        val error: String? = null
    )

    /** 给本站链接补分享码 */
    fun withShare(url: String): String {
        // Only non-blank links under SITE that lack a sharecode get one; SITE is matched as a
        // plain string prefix, and links to other hosts are returned unchanged.
        if (url.isBlank()) return url
        if (!url.startsWith(SITE)) return url
        if (url.contains("sharecode=")) return url
        // Example: "SITE/app.apk" becomes "SITE/app.apk?sharecode=…", while "SITE/p?x=1" becomes
        // "SITE/p?x=1&sharecode=…".
        val sep = if (url.contains('?')) "&" else "?"
        return "$url${sep}sharecode=$SHARE_CODE"
    }

    /** 读取远端版本清单，必须在后台线程调用 */
    @Throws(Exception::class)
    fun fetch(url: String, channel: String): Info {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Connect and read each time out after 8 seconds; a timeout throws, which check turns
            // into its fallback result.
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // Any status other than 200 throws instead of parsing the body.
            if (code != HttpURLConnection.HTTP_OK) throw Exception("HTTP $code")
            val body = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            val o = JSONObject(body)
            // A missing versionCode yields -1, which is never newer than the installed build, so
            // available stays false.
            val remote = o.optInt("versionCode", -1)
            val available = isNewer(remote)
            val remoteName = o.optString("versionName", "")
            val apk = withShare(o.optString("apkUrl", ""))
            // A blank pageUrl falls back to PAGE_URL, which already carries sharecode, so
            // withShare leaves it as is.
            val page = withShare(o.optString("pageUrl", "").ifBlank { PAGE_URL })
            val notes = o.optString("releaseNotes", "")
            val published = o.optString("publishedAt", "")
            return Info(available, remote, remoteName, apk, page, notes, published, channel = channel)
        } finally {
            // Runs on both success and failure, releasing the connection either way.
            conn.disconnect()
        }
    }

    /**
     * 异步检查更新（结果回主线程）
     * @param channel stable / preview / dev
     */
    fun check(channel: String = CHANNEL_PREVIEW, onResult: (Info) -> Unit) {
        // Any unrecognized channel is treated as stable, and the normalized ch is what ends up in
        // Info.channel.
        val (url, ch) = when (channel) {
            CHANNEL_PREVIEW -> VERSION_BETA_URL to CHANNEL_PREVIEW
            CHANNEL_DEV -> VERSION_DEV_URL to CHANNEL_DEV
            else -> VERSION_URL to CHANNEL_STABLE
        }
        thread(name = "update-check") {
            // The Handler targets the main looper so onResult always runs on the UI thread,
            // whichever path is taken.
            val main = android.os.Handler(android.os.Looper.getMainLooper())
            try {
                val info = fetch(url, ch)
                main.post { onResult(info) }
            } catch (_: Exception) {
                main.post {
                    onResult(
                        Info(
                            available = false,
                            remoteVersionCode = -1,
                            remoteVersionName = "",
                            apkUrl = "",
                            pageUrl = PAGE_URL,
                            notes = "暂时无法检查更新\n请检查网络后重试，或前往网站查看",
                            publishedAt = "",
                            channel = ch,
                            error = "网络异常"
                        )
                    )
                }
            }
        }
    }

    /**
     * Unrecognized channels get the stable label, matching how check maps them.
     */
    fun channelLabel(channel: String): String = when (channel) {
        CHANNEL_PREVIEW -> "预览版"
        CHANNEL_DEV -> "开发版"
        else -> "稳定版"
    }
}
