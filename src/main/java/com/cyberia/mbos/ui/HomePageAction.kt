/*
 * Maps a home page entry's position to an action: 0 switches to tab 1, 1 dispatches "pointer", and
 * any other index dispatches "scriptinfo".
 */
package com.cyberia.mbos.ui

internal class HomePageAction(private val index: Int, private val skin: VoyageSkin) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> skin.switchTab(1, true)
            1 -> skin.actions.onFeature("pointer")
            else -> skin.actions.onFeature("scriptinfo")
        }
    }
}
