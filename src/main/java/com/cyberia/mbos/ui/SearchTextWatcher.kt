/*
 * Re-renders the search results on every keystroke by handing the current query, the result list
 * and the overlay to the skin's shared renderer.
 */
package com.cyberia.mbos.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.FrameLayout
import android.widget.LinearLayout

/** 搜索：输入变化 → 重渲染结果列表。 */
class SearchTextWatcher(private val list: LinearLayout, private val skin: VoyageSkin, private val overlay: FrameLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * A null sequence becomes an empty query, so the renderer always receives a String; the before
     * and after callbacks do nothing.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { VoyageSkin.renderSearchResults(list, skin, overlay, s?.toString() ?: "") }
    override fun afterTextChanged(s: Editable?) {}
}
