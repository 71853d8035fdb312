/*
 * Draws the M logo as one open polyline with round joins, centred and scaled to the view's smaller
 * side. Colour and relative stroke thickness are fixed by onDark at construction, and all geometry
 * is recomputed from the current size on each draw.
 */
package com.cyberia.mbos.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * 用粗描边折线画出的 M 形标志。
 * onDark=true 时用近白色描边、笔画略细；否则用品牌深色。
 */
internal class MBLogoView(context: Context, private val onDark: Boolean = false) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (onDark) Color.parseColor("#F7FAF7") else VColor.BRAND_DEEP
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The size unit is 84% of half the smaller side; a 200×100 view gives s = 50 × 0.84 = 42.
        val s = minOf(width, height) / 2f * 0.84f
        // A zero-sized view draws nothing.
        if (s <= 0f) return
        val left = cx - s * 0.66f
        val right = cx + s * 0.66f
        val top = cy - s * 0.74f
        val bottom = cy + s * 0.74f
        // The middle vertex sits 0.30·s below centre, so the V dips past the midline.
        val valley = cy + s * 0.30f
        // At s = 42 the stroke is 12.6 px, or about 10.9 px on dark.
        paint.strokeWidth = s * if (onDark) 0.26f else 0.30f
        // 一笔画出 M 形轮廓：左竖 → 峰 → 谷 → 峰 → 右竖
        val p = Path().apply {
            moveTo(left, bottom)
            lineTo(left, top)
            lineTo(cx, valley)
            lineTo(right, top)
            lineTo(right, bottom)
        }
        canvas.drawPath(p, paint)
    }
}
