/*
 * A toolbox card tap that forwards the card's feature id to the skin's onFeature dispatcher.
 */
package com.cyberia.mbos.ui

/** 工具箱：卡片点击 → onFeature 分发。 */
internal class ToolsFeatureTapAction(private val skin: VoyageSkin, private val feature: FeatureCatalog.Feature) : () -> Unit {
    override fun invoke() { skin.actions.onFeature(feature.id) }
}
