package com.cyretro.station

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun OverlayConfirmButton(activity: MainActivity, showOverlayDialog: MutableState<Boolean>) {
    val onClick = remember(activity) {
        {
            showOverlayDialog.value = false
            activity.openOverlaySettings()
        }
    }
    TextButton(onClick = onClick, content = OverlaySettingsText)
}

private val OverlaySettingsText: @Composable RowScope.() -> Unit = { Text("去设置") }
