/*
 * Resolves colours and resource ids from the current theme. When Prefs reports the voyage skin,
 * themeColor first uses the fixed colours from voyageColor for the Material attributes listed
 * there. Any other attribute, or any call without the skin, reads the theme. themeResId never uses
 * the override.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import com.google.android.material.R

fun Context.voyageStyle(): Boolean = Prefs.isVoyageSkin(this)

/**
 * Returns null for any attribute not listed, which makes themeColor fall through to the theme.
 */
private fun voyageColor(attr: Int): Int? = when (attr) {
    R.attr.colorPrimary -> Color.parseColor("#36685D")
    R.attr.colorOnPrimary -> Color.parseColor("#F7FAF7")
    R.attr.colorPrimaryContainer -> Color.parseColor("#D2E7E0")
    R.attr.colorOnPrimaryContainer -> Color.parseColor("#28554B")
    R.attr.colorSecondary -> Color.parseColor("#36685D")
    R.attr.colorSecondaryContainer -> Color.parseColor("#D2E7E0")
    R.attr.colorOnSecondaryContainer -> Color.parseColor("#28554B")
    R.attr.colorTertiaryContainer -> Color.parseColor("#D3F1CF")
    R.attr.colorSurface -> Color.parseColor("#FFFFFF")
    R.attr.colorSurfaceVariant -> Color.parseColor("#E9F1EB")
    R.attr.colorSurfaceContainerLow -> Color.parseColor("#EAEFEB")
    R.attr.colorSurfaceContainer -> Color.parseColor("#EFF4EF")
    R.attr.colorSurfaceContainerHigh -> Color.parseColor("#E1E9E2")
    R.attr.colorSurfaceContainerHighest -> Color.parseColor("#DCE6DE")
    R.attr.colorOnSurface -> Color.parseColor("#1E2A26")
    R.attr.colorOnSurfaceVariant -> Color.parseColor("#5E6E68")
    R.attr.colorOutline -> Color.parseColor("#B9CCC1")
    R.attr.colorOutlineVariant -> Color.parseColor("#DDE8E0")
    R.attr.colorError -> Color.parseColor("#B23A3A")
    R.attr.colorOnError -> Color.parseColor("#FFFFFF")
    else -> null
}

fun Context.themeColor(attr: Int, fallback: Int = Color.TRANSPARENT): Int {
    // The skin is checked again on every call, so a skin change affects the next lookup without
    // any cache.
    if (voyageStyle()) voyageColor(attr)?.let { return it }
    val tv = TypedValue()
    // resolveAttribute follows references to the final value. tv.data holds the colour int, and
    // fallback, transparent by default, is used when the theme lacks the attribute.
    return if (theme.resolveAttribute(attr, tv, true)) tv.data else fallback
}

/** The style or resource id that a theme attribute points at, e.g. a text appearance; 0 if unset. */
fun Context.themeResId(attr: Int): Int =
    TypedValue().let { if (theme.resolveAttribute(attr, it, true)) it.resourceId else 0 }
