package com.cyberia.mbos.ui

import android.view.View
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

/** 工具箱页：分类点击 → 切换选中分类。 */
internal class ToolsCategoryAction(private val idx: Int, private val target: View, private val selectedCat: Ref.IntRef, private val rightScroll: ScrollView, private val catSels: List<VoyageSkin.CatSel>, private val onCountColor: Int) : () -> Unit {
    /**
     * selectedCat is passed as an IntRef, not an Int, so a selection change made through it is
     * seen by every other holder of that ref.
     */
    override fun invoke() = VoyageSkin.selectToolsCategory(selectedCat, rightScroll, catSels, onCountColor, idx, target)
}
