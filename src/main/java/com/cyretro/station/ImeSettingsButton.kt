/*
 * Confirm action of the input-method prompt: a click first hides the prompt by setting the shared
 * flag false, then asks the activity to open its input-method settings.
 */
package com.cyretro.station

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ImeSettingsButton(activity: MainActivity, showImeDialog: MutableState<Boolean>) {
    val onClick = remember(activity) {
        {
            showImeDialog.value = false
            activity.openImeSettings()
        }
    }
    TextButton(onClick = onClick, content = ImeDesktopText)
}

/**
 * One label lambda, built once and reused on every recomposition.
 */
private val ImeDesktopText: @Composable RowScope.() -> Unit = { Text("去桌面") }
