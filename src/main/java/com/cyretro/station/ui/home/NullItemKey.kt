package com.cyretro.station.ui.home

// Default item key for lazy grid items: no key
object NullItemKey : Function1<Any?, Any?> {
    /**
     * A null key lets the grid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
