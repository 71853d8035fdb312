package com.cyberia.mbos

/**
 * Click handler for a [MainActivity.FuncRow]; forwards the row id to
 * [MainActivity.onFuncClick].
 */
internal class FuncRowClick(
    private val activity: MainActivity,
    private val row: MainActivity.FuncRow,
) : () -> Unit {
    /**
     * The row is fixed at construction, so every click reports that row's id.
     */
    override fun invoke() { activity.onFuncClick(row.id) }
}
