package com.cyberia.mbos.ui

import android.view.View
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

/** 工具箱页：分类点击 → 切换选中分类。 */
internal class ToolsPage4CategoryAction(private val idx: Int, private val target: View, private val selectedCat: Ref.IntRef, private val rightScroll: ScrollView, private val catSels: List<VoyageSkin.CatSel>, private val onCountColor: Int) : () -> Unit {
    /**
     * Same call as ToolsCategoryAction; only idx and target differ between category actions.
     */
    override fun invoke() = VoyageSkin.selectToolsCategory(selectedCat, rightScroll, catSels, onCountColor, idx, target)
}
