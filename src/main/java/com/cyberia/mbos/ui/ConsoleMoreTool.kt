/*
 * Shows a torch dialog that lights the whole 5×5 matrix in one of three modes: steady, strobe or
 * SOS. A background thread only does the timing, and every frame is sent through runOnUiThread.
 * The local functions share the captured `worker`, `mode` and `on` variables. stopWorker clears
 * `on` and interrupts the thread, and startWorker always calls it before launching a new thread.
 * The chips, the button and the dialog's dismiss callback all drive the same pair of start and
 * stop calls.
 */
package com.cyberia.mbos.ui

import android.view.Gravity
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.cyberia.mbos.MainActivity

/**
 * Each pair is (lit, milliseconds); a dot is 200 ms lit and a dash 600 ms lit, each followed by
 * 120 ms dark, so letters are separated by 120+240 = 360 ms dark and the pattern ends with 1020 ms
 * dark before it repeats.
 */
private val SOS_MORSE: List<Pair<Boolean, Long>> = buildList {
    fun dot() {
        add(true to 200L)
        add(false to 120L)
    }
    fun dash() {
        add(true to 600L)
        add(false to 120L)
    }
    dot(); dot(); dot()
    add(false to 240L)
    dash(); dash(); dash()
    add(false to 240L)
    dot(); dot(); dot()
    add(false to 900L)
}

fun MainActivity.openTorch() {
    // Nothing is built or shown unless requireConnected(this) returns true.
    if (!requireConnected(this)) return
    val ctx = this
    // 工作线程在后台发帧，sleep 循环不在主线程
    var worker: Thread? = null
    // 0 = 常亮, 1 = 爆闪, 2 = SOS
    var mode = 0
    // True while a worker should keep lighting; the loops poll it, and the worker's exit cleanup
    // checks it to tell a stop from a mode switch.
    var on = false
    val root = M3Kit.dialogRoot(ctx)
    val modeGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    val tvState = bigReadout(ctx, "已关闭")
    val tvSub = labelText(ctx, "把 5×5 点阵当灯用，自动拉满亮度").apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply { text = "开灯" }
    val tvHint = hintText(ctx, "常亮适合补光/找东西；爆闪引人注意；SOS 按国际摩斯码 ...---... 循环闪烁。关灯后点阵清空。")

    fun stopWorker() {
        on = false
        // Interrupt wakes a sleeping worker at once, so it doesn't have to wait out the current
        // delay.
        worker?.interrupt()
        worker = null
    }

    // 在主线程发一帧灯光
    fun emit(lit: Boolean) {
        val self = Thread.currentThread()
        // Brightness is resent with every frame, so each flash uses the same level.
        runOnUiThread {
            // A stopped or replaced worker's late frame is dropped, so it can't undo the new state.
            if (worker !== self) return@runOnUiThread
            sendLine(Protocol.brightness(9))
            sendLine(if (lit) Protocol.show(fullOn()) else Protocol.clear())
        }
    }

    fun startWorker() {
        // Stopping first ensures only one worker drives the matrix, even when it is called again
        // to switch modes.
        stopWorker()
        on = true
        btn.text = "关灯"
        tvState.text = "点亮中"
        worker = Thread {
            try {
                if (mode == 0) {
                    // 常亮：发一帧后等待关灯
                    emit(true)
                    // Polling every 120 ms bounds how long a stopped steady worker can linger,
                    // unless the interrupt ends the sleep sooner.
                    while (on) Thread.sleep(120)
                } else if (mode == 1) {
                    var lit = false
                    // Strobe alternates 90 ms lit and 60 ms dark, about 150 ms per flash.
                    while (on) { lit = !lit; emit(lit); Thread.sleep(if (lit) 90 else 60) }
                } else {
                    // The inner check lets a stop take effect between symbols instead of after the
                    // whole pattern.
                    while (on) for ((lit, ms) in SOS_MORSE) { if (!on) break; emit(lit); Thread.sleep(ms) }
                }
            } catch (e: InterruptedException) {
                // The interrupt flag is restored, and the thread then falls through to the cleanup
                // below.
                Thread.currentThread().interrupt()
            }
            runOnUiThread {
                // 切换模式时新线程已在运行，旧线程不再清屏和改状态
                if (!isDestroyed && !on) {
                    sendLine(Protocol.clear())
                    tvState.text = "已关闭"
                    btn.text = "开灯"
                }
            }
        }.also { it.start() }
    }
    listOf("常亮", "爆闪", "SOS 求救").forEachIndexed { i, label ->
        modeGroup.addView(Chip(ctx).apply {
            text = label; isCheckable = true; isChecked = (i == mode)
            // The mode is set before the restart so the new worker reads it; when off, it is only
            // remembered for the next start.
            setOnClickListener { mode = i; if (on) startWorker() }
        })
    }
    btn.setOnClickListener {
        // Turning off resets the matrix and labels right away; the exiting worker's cleanup
        // repeats the clear because `on` is then false.
        if (on) { stopWorker(); sendLine(Protocol.clear()); tvState.text = "已关闭"; btn.text = "开灯" } else startWorker()
    }
    root.addView(modeGroup)
    root.addView(tvState)
    root.addView(tvSub)
    root.addView(btn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)
    // The dismiss callback stops the worker so the thread doesn't keep sending frames after the
    // dialog closes.
    showFeatureDialog(root, "手电筒") { stopWorker() }
}
