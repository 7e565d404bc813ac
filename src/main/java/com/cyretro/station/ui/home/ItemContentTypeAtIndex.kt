package com.cyretro.station.ui.home

// Resolves the content type of the item at a lazy grid index
class ItemContentTypeAtIndex(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
