/*
 * Draws a single arc, `sweep` degrees clockwise from the top, on a circle fitted to the smaller
 * side; assigning sweep triggers a redraw.
 */
package com.cyberia.mbos.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class RingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = VColor.BRAND
        style = Paint.Style.STROKE
        strokeWidth = 3f
        alpha = 220
    }
    private val rect = RectF()
    // 弧的扫过角度，单位为度
    var sweep: Float = 0f
        set(v) {
            field = v
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The 6 px inset keeps the 3 px stroke inside the bounds; a 100×80 view gives r = 34.
        val r = minOf(width, height) / 2f - 6f
        val cx = width / 2f
        val cy = height / 2f
        rect.set(cx - r, cy - r, cx + r, cy + r)
        // The -90° start is 12 o'clock, and a sweep of 360 closes the ring.
        canvas.drawArc(rect, -90f, sweep, false, paint)
    }
}
