package com.cyretro.station

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun OverlayDismissButton(showOverlayDialog: MutableState<Boolean>, showImeDialog: MutableState<Boolean>) {
    // Leaving the overlay prompt for later moves on to the input method prompt.
    val onClick = remember {
        {
            showOverlayDialog.value = false
            showImeDialog.value = true
        }
    }
    TextButton(onClick = onClick, content = OverlayLaterText)
}

private val OverlayLaterText: @Composable RowScope.() -> Unit = { Text("稍后") }
