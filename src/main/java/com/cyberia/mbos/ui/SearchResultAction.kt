/*
 * A search result tap that dispatches the feature's id through the skin actions first, then
 * removes the search overlay.
 */
package com.cyberia.mbos.ui

import android.widget.FrameLayout

/** 搜索：点结果 → 分发动作并关闭弹窗。 */
internal class SearchResultAction(private val skin: VoyageSkin, private val feature: FeatureCatalog.Feature, private val overlay: FrameLayout) : () -> Unit {
    override fun invoke() { skin.actions.onFeature(feature.id); skin.removeSearch(overlay) }
}
