/*
 * Dismiss action of the input-method prompt: a click hides the prompt through the shared flag and
 * shows a long toast saying it can be re-enabled from the 「我的」 page.
 */
package com.cyretro.station

import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ImeSettingsHintButton(activity: MainActivity, showImeDialog: MutableState<Boolean>) {
    // Remembered per activity, so recomposition reuses the same click lambda instead of allocating
    // a new one.
    val onClick = remember(activity) {
        {
            showImeDialog.value = false
            Toast.makeText(activity, "可在「我的」页面重新开启", Toast.LENGTH_LONG).show()
        }
    }
    TextButton(onClick = onClick, content = ImeSettingsHintText)
}

private val ImeSettingsHintText: @Composable RowScope.() -> Unit = { Text("稍后") }
