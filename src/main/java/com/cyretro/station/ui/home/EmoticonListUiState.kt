/*
 * Immutable list state whose defaults give an empty, idle list with no pending event.
 */
package com.cyretro.station.ui.home

import com.cyretro.station.data.Emoticon

data class EmoticonListUiState(
    val emoticons: List<Emoticon> = emptyList(),
    val isLoading: Boolean = false,
    val event: EmoticonEvent = EmoticonEvent.None
)
