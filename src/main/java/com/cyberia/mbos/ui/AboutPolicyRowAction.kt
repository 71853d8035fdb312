/*
 * A click handler for an about page policy row that opens its bound document through the skin.
 */
package com.cyberia.mbos.ui

/** 关于页政策行的点击：打开对应文档。 */
internal class AboutPolicyRowAction(private val skin: VoyageSkin, private val doc: VoyageSkin.Doc) : () -> Unit {
    override fun invoke() = skin.openDoc(doc)
}
