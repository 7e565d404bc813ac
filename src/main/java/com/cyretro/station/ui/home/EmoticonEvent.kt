/*
 * Closed set of emoticon-list UI events: None means nothing is pending, and each other variant
 * carries the emoticon or message to show.
 */
package com.cyretro.station.ui.home

import com.cyretro.station.data.Emoticon

sealed class EmoticonEvent {
    object None : EmoticonEvent()
    data class ShowPreview(val emoticon: Emoticon) : EmoticonEvent()
    data class ShowBottomOptions(val emoticon: Emoticon) : EmoticonEvent()
    data class ShowDeleteConfirm(val emoticon: Emoticon) : EmoticonEvent()
    data class ShowMessage(val message: String) : EmoticonEvent()
}
