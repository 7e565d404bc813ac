package com.cyretro.station

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private val TAB_TITLES = listOf("首页", "表情包", "我的")
private val TAB_ICONS = listOf(Icons.Filled.Home, Icons.Filled.Face, Icons.Filled.Person)

@Composable
internal fun BottomBarTabs(selectedTab: MutableIntState) {
    NavigationBar {
        TAB_TITLES.forEachIndexed { index, title ->
            NavigationBarItem(
                selected = selectedTab.intValue == index,
                onClick = { selectedTab.intValue = index },
                icon = { Icon(TAB_ICONS[index], contentDescription = null) },
                label = { Text(title) }
            )
        }
    }
}
