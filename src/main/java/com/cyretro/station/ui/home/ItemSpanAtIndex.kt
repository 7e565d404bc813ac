package com.cyretro.station.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Resolves the span of the item at a lazy grid index
class ItemSpanAtIndex(
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
    private val items: List<Any>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * index is an index into items; the span lambda receives the item itself with the grid scope.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
