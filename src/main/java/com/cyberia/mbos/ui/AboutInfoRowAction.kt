/*
 * A click handler for the about page's info rows that does nothing.
 */
package com.cyberia.mbos.ui

/** 关于页信息行的点击：无操作。 */
internal object AboutInfoRowAction : () -> Unit {
    override fun invoke() {}
}
