package com.cyretro.station.ui.home

// Resolves the key of the item at a lazy grid index
class ItemKeyAtIndex(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
