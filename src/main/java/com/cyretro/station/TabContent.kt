package com.cyretro.station

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cyretro.station.data.EmoticonRepository
import com.cyretro.station.ui.home.EmoticonListScreen
import com.cyretro.station.ui.home.EmoticonViewModel
import com.cyretro.station.ui.home.HomeScreen
import com.cyretro.station.ui.home.MyScreen

@Composable
internal fun TabContent(padding: PaddingValues, activity: MainActivity, selectedTab: MutableIntState) {
    val viewModel = remember(activity) { EmoticonViewModel(EmoticonRepository(activity)) }
    val modifier = Modifier.padding(padding)
    when (selectedTab.intValue) {
        0 -> HomeScreen(modifier)
        1 -> Box(modifier) { EmoticonListScreen(viewModel) }
        else -> MyScreen(
            modifier,
            onOpenOverlaySettings = activity::openOverlaySettings,
            onOpenImeSettings = activity::openImeSettings
        )
    }
}
