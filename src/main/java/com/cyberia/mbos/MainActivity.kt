package com.cyberia.mbos

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.device.DeviceLink
import com.cyberia.mbos.ui.FeatureCatalog
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.M3Kit.dp
import com.cyberia.mbos.ui.VoyageActions
import com.cyberia.mbos.ui.VoyageSkin
import com.cyberia.mbos.ui.openTorch
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.LogPackager
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.UpdateChecker
import com.cyberia.mbos.util.themeColor
import com.cyberia.mbos.util.voyageStyle

/**
 * 主页（控制台）。M3 风格是一列（或两列）功能行加连接状态；Voyage 风格交给 [VoyageSkin]。
 */
class MainActivity : BaseActivity(), VoyageActions {
    /** An update check started here is running; cleared by [UpdateInfoCallback]. */
    var updateChecking = false

    /** 控制台的一行功能。 */
    class FuncRow(val id: String, val title: String, val desc: String)

    private var tvConn: TextView? = null
    private var btnConn: MaterialButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (voyageStyle()) VoyageSkin(this, this) else setContentView(buildConsole())
    }

    private fun buildConsole(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(MaterialToolbar(this).apply { title = getString(R.string.app_name) })
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 12), 0, dp(context, 12), dp(context, 12))
        }
        val connRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(context, 4), 0, 0, dp(context, 8))
        }
        tvConn = TextView(this).also { connRow.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        btnConn = MaterialButton(this).apply {
            setOnClickListener { if (DeviceLink.isOpen) onDisconnect() else onReconnect() }
        }.also { connRow.addView(it) }
        body.addView(connRow)

        val rows = FeatureCatalog.ALL.map { FuncRow(it.id, it.title, it.desc) }
        val columns = if (Prefs.getConsoleStyle(this) == "grid") 2 else 1
        rows.chunked(columns).forEach { line ->
            val lineView = LinearLayout(this)
            line.forEach {
                lineView.addView(rowCard(it), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { val m = dp(this@MainActivity, 4); setMargins(m, m, m, m) })
            }
            repeat(columns - line.size) { lineView.addView(Space(this), LinearLayout.LayoutParams(0, 0, 1f)) }
            body.addView(lineView)
        }
        root.addView(ScrollView(this).apply { addView(body) })
        renderConn()
        M3Kit.applyPressFeedback(root)
        return root
    }

    private fun rowCard(row: FuncRow) = MaterialCardView(this).apply {
        val click = FuncRowClick(this@MainActivity, row)
        setOnClickListener { click() }
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
        }
        texts.addView(TextView(context).apply {
            text = row.title
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
        })
        texts.addView(TextView(context).apply {
            text = row.desc
            textSize = 12f
            setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        })
        addView(texts)
    }

    private fun renderConn() {
        val type = DeviceLink.type
        tvConn?.text = if (type != null) "已连接（${type.uppercase()}）" else "未连接"
        btnConn?.text = if (type != null) "断开" else "连接"
    }

    /** 控制台行与 Voyage 功能共用的分发。 */
    fun onFuncClick(id: String) {
        when (id) {
            "torch" -> openTorch()
            "settings" -> onOpenSettings()
            "update" -> onCheckUpdate()
            "devtools" -> onOpenDevTools()
            else -> {
                val title = FeatureCatalog.ALL.find { it.id == id }?.title ?: id
                Toast.makeText(this, "「$title」不在本程序中", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 发一行指令到设备；未连接时丢弃并记日志。 */
    fun sendLine(line: String) {
        if (!DeviceLink.send(line)) AppLog.w("Main", "设备未接收：$line")
    }

    override fun onFeature(id: String) = onFuncClick(id)

    override fun onCheckUpdate() {
        if (updateChecking) return
        updateChecking = true
        UpdateChecker.check(Prefs.getChannel(this), UpdateInfoCallback(this))
    }

    override fun onDisconnect() {
        DeviceLink.close()
        renderConn()
    }

    override fun onReconnect() {
        DeviceLink.open(Prefs.getConnType(this))
        renderConn()
    }

    override fun onOpenDevTools() {
        val body = LogPackager.emailBody(this)
        MaterialAlertDialogBuilder(this)
            .setTitle("开发者工具")
            .setMessage(body)
            .setNegativeButton("关闭", null)
            .setPositiveButton("打包并分享日志") { _, _ -> shareLogs(body) }
            .show()
    }

    private fun shareLogs(body: String) {
        val result = LogPackager.pack(this)
        if (result == null) {
            Toast.makeText(this, "没有可打包的日志", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", result.file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = if (result.format == "zip") "application/zip" else "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} 日志")
            putExtra(Intent.EXTRA_TEXT, body)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, "分享日志"))
    }

    override fun onOpenSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    override fun onOpenHelp() = VoyageSkin.showDoc(this, VoyageSkin.Doc.HELP)
    override fun onOpenGuide() = VoyageSkin.showDoc(this, VoyageSkin.Doc.GUIDE)
    override fun onOpenPreview() = VoyageSkin.showDoc(this, VoyageSkin.Doc.PREVIEW)
    override fun onOpenLicense() = VoyageSkin.showDoc(this, VoyageSkin.Doc.LICENSE)
}
