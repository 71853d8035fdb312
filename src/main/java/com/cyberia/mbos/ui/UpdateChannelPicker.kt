/*
 * A horizontal row for picking the update channel: a weighted text column on the left and a
 * capsule button on the right. Everything shown is derived from one field, currentChannel; render
 * copies it into the button label, the description line and the row's content description. A
 * button tap builds a fresh PopupMenu each time, and the chosen item flows into selectChannel.
 * selectChannel updates the field, writes Prefs, re-renders and notifies the caller, in that
 * order. Reading the stored channel back happens only in refresh.
 */
package com.cyberia.mbos.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.R
import com.cyberia.mbos.ui.M3Kit.dp
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.themeColor
import com.cyberia.mbos.util.themeResId

/**
 * 更新通道选择器：左侧是标题和当前通道的描述，右侧是一个下拉按钮，点开后列出 3 个通道。
 *
 * - 下面一行永远显示当前通道的描述，和按钮上的短标签一起看。
 * - 用户选中某个通道后，控件立刻把它写入 [com.cyberia.mbos.util.Prefs]，然后调一次
 *   [onChannelChanged]；调用方可以在回调里做自己的后续处理。
 * - 需要从 [Prefs] 重新读取当前通道时，由调用方调 [refresh]。
 */
class UpdateChannelPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** 调用方在通道确定被改时拿到的回调（携带新通道名）。 */
    var onChannelChanged: ((String) -> Unit)? = null

    /**
     * The constructor does not read Prefs, so the row shows "stable" until the caller calls
     * refresh.
     */
    var currentChannel: String = "stable"
        private set

    private val titleView: TextView
    private val descView: TextView
    private val valueView: MaterialButton

    /**
     * Maps a raw channel name to its short label; any value other than "preview" or "dev" gets the
     * stable label.
     */
    private val channelLabels: (String) -> String = { raw ->
        when (raw) {
            "preview" -> context.getString(R.string.update_channel_preview)
            "dev" -> context.getString(R.string.update_channel_dev)
            else -> context.getString(R.string.update_channel_stable)
        }
    }
    /**
     * Same fallback as channelLabels, so an unknown stored value shows the stable description
     * instead of failing.
     */
    private val channelDescs: (String) -> String = { raw ->
        when (raw) {
            "preview" -> context.getString(R.string.update_channel_preview_desc)
            "dev" -> context.getString(R.string.update_channel_dev_desc)
            else -> context.getString(R.string.update_channel_stable_desc)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 上下各留 4dp 内边距。
        setPadding(0, dp(context, 4), 0, dp(context, 4))

        // —— 左：标题 + 描述 ——
        val textCol = LinearLayout(context).apply {
            orientation = VERTICAL
            // Width 0 with weight 1 lets the text column take all space the button leaves, which
            // pushes the button to the row's end.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        titleView = TextView(context).apply {
            setTextAppearance(context.themeResId(com.google.android.material.R.attr.textAppearanceTitleSmall))
            setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurface))
            text = context.getString(R.string.update_channel_title)
        }
        descView = TextView(context).apply {
            setTextAppearance(context.themeResId(com.google.android.material.R.attr.textAppearanceBodySmall))
            setTextColor(
                context.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
            )
            // 描述与标题之间留 2dp。
            setPadding(0, dp(context, 2), 0, 0)
        }
        textCol.addView(titleView)
        textCol.addView(descView)

        // —— 右：MaterialButton，点开有 PopupMenu 状气泡出 3 个选项 ——
        valueView = MaterialButton(context).apply {
            // 默认按钮文字全大写，这里保留原文字面。
            isAllCaps = false
            textSize = 13f
            // M3 字段选择器的紧凑风格：不到默认 minHeight，留住左右边距。
            minWidth = 0
            minimumWidth = 0
            insetTop = 0
            insetBottom = 0
            minHeight = 0
            minimumHeight = 0
            // With the insets and minimum sizes zeroed above, this 36dp height is what the button
            // actually gets.
            height = dp(context, 36)
            setPadding(dp(context, 14), 0, dp(context, 10), 0)
            // 18dp is half the 36dp height, so the two ends form full semicircles.
            cornerRadius = dp(context, 18)                                 // 全圆角胶囊
            // 背景色是 surfaceContainer。
            setBackgroundColor(
                context.themeColor(com.google.android.material.R.attr.colorSurfaceContainer)
            )
            setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurface))
            iconSize = dp(context, 18)
            iconTint = ColorStateList.valueOf(
                context.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
            )
            // With the icon placed after the text, the chevron follows the label instead of
            // sitting at the button edge.
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_END             // 文字在左，chevron 在右
            iconPadding = dp(context, 2)
            setIconResource(R.drawable.ic_chevron_down)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply { marginStart = dp(context, 12) }


            // Every tap builds a new popup, so its checked item always matches currentChannel at
            // that moment.
            setOnClickListener { showMenu() }
        }

        // The text column is added before the button, so it stays first in the horizontal row.
        addView(textCol)
        addView(valueView)

        // 初始化渲染：默认通道。
        render()
    }

    /**
     * 重新从 [Prefs] 拉一次当前通道（调用方在外部改了通道时调）。
     * 控件内部一般不需要主动调用——点击流程已经在自己处理。
     */
    fun refresh() {
        // Reads the stored value first and then re-renders. This is the only place Prefs is read.
        currentChannel = Prefs.getChannel(context)
        render()
    }

    /**
     * Recomputes all three texts from currentChannel, so any path that changes the field must call
     * this afterwards.
     */
    private fun render() {
        valueView.text = channelLabels(currentChannel)
        descView.text = channelDescs(currentChannel)
        contentDescription = context.getString(
            R.string.update_channel_a11y, channelLabels(currentChannel)
        )
    }

    /**
     * 按下按钮后浮出 3 个通道项的选择菜单；选了别的通道就立即写入 [Prefs.setChannel]
     * 并调 [onChannelChanged]。
     *
     * 3 个通道的 itemId 就用它们在列表里的下标——这样选中回调里直接
     * 反查列表取通道名。
     */
    private fun showMenu() {
        val popup = PopupMenu(context, valueView)
        // The list order defines the item ids. For example, picking "dev" gives itemId 2, and
        // channels[2] maps back to "dev", so reordering stays consistent.
        val channels = listOf(
            "stable" to R.string.update_channel_stable,
            "preview" to R.string.update_channel_preview,
            "dev" to R.string.update_channel_dev
        )
        channels.forEachIndexed { i, (channel, labelRes) ->
            popup.menu.add(0, i, i, labelRes).apply {
                isCheckable = true
                // Pre-checks the item whose name equals currentChannel; if the field held an
                // unknown value, no item would be checked.
                isChecked = channel == currentChannel
            }
        }
        // Exclusive checkable group 0 makes the three items behave like radio buttons.
        popup.menu.setGroupCheckable(0, true, true)
        popup.setOnMenuItemClickListener { item ->
            // itemId 就是它在 channels 里的下标，直接反查就行。
            selectChannel(channels[item.itemId].first)
            // Returning true marks the click as consumed.
            true
        }
        popup.show()
    }

    /**
     * 选定通道后的收尾逻辑——写入 SP + 控件自己刷新 + 通知调用方。
     */
    internal fun selectChannel(channel: String) {
        // Picking the already-current channel does nothing: no Prefs write, no re-render and no
        // callback.
        if (channel == currentChannel) return
        currentChannel = channel
        // The Prefs write comes before render and the callback, so the caller is notified only
        // after setChannel has been called.
        Prefs.setChannel(context, channel)
        render()
        onChannelChanged?.invoke(channel)
    }
}
