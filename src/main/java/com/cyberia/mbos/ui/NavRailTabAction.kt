/*
 * A navigation rail click handler that switches the skin to its fixed tab, passing true.
 */
package com.cyberia.mbos.ui

internal class NavRailTabAction(private val skin: VoyageSkin, private val tab: Int) : () -> Unit {
    override fun invoke() = skin.switchTab(tab, true)
}
