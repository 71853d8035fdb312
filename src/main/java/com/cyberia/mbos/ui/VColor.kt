/*
 * Fixed ARGB color ints for painting views directly, without theme attributes. Each value is
 * parsed once, when the object is first accessed.
 */
package com.cyberia.mbos.ui

import android.graphics.Color

/** 直接着色用的色值常量。 */
internal object VColor {
    /**
     * Each string uses the six-digit #RRGGBB form, which parseColor turns into a fully opaque
     * color. The same form is used for the PALETTE pairs and the BANNERS arrays below.
     */
    val BRAND = Color.parseColor("#36685D")
    val BRAND_DEEP = Color.parseColor("#28554B")
    val INK = Color.parseColor("#1E2A26")
    val INK_SUB = Color.parseColor("#5E6E68")
    val INK_TER = Color.parseColor("#93A19B")
    val BG = Color.parseColor("#EDF2EE")
    val SURFACE = Color.parseColor("#F7FAF7")
    val SURFACE_2 = Color.parseColor("#E9F1EB")
    val SELECTED = Color.parseColor("#D2E7E0")
    val DIVIDER = Color.parseColor("#DDE8E0")
    val WHITE = Color.parseColor("#FFFFFF")
    /** 8 组配色：first 为浅色底，second 为对应的深色。 */
    val PALETTE = arrayOf(
        Color.parseColor("#FBE3D9") to Color.parseColor("#C4745C"),
        Color.parseColor("#D9EEFC") to Color.parseColor("#4C84B8"),
        Color.parseColor("#E4EDBE") to Color.parseColor("#7C9440"),
        Color.parseColor("#D3F1CF") to Color.parseColor("#4E8C63"),
        Color.parseColor("#FBE6CB") to Color.parseColor("#C08A42"),
        Color.parseColor("#E6DCF7") to Color.parseColor("#8266B8"),
        Color.parseColor("#C9F2E4") to Color.parseColor("#2E8E76"),
        Color.parseColor("#F7DBE4") to Color.parseColor("#B86A86"),
    )

    /** 3 组双色渐变。 */
    val BANNERS = arrayOf(
        intArrayOf(Color.parseColor("#B7E4CE"), Color.parseColor("#9ED5C4")),
        intArrayOf(Color.parseColor("#BFE1F6"), Color.parseColor("#A6CFF0")),
        intArrayOf(Color.parseColor("#C4E6D2"), Color.parseColor("#A9D8C6")),
    )
}
