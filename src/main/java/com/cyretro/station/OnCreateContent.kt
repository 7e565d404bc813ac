/*
 * Builds the activity's root screen: a scaffold whose bottom tab bar and tab content share one
 * selected-tab index, plus two alert dialogs, each shown while its boolean flag is true. Both
 * flags start false and are passed once to startupEffect, which can set them. Each dialog's
 * buttons receive the flags they clear, and the overlay dismiss button also receives the
 * input-method flag.
 */
package com.cyretro.station

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun OnCreateContent(activity: MainActivity) {
    val selectedTab = remember { mutableIntStateOf(0) }
    val showOverlayDialog = remember { mutableStateOf(false) }
    val showImeDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so the startup check runs once when this enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        startupEffect(activity, showOverlayDialog, showImeDialog)
    }

    Scaffold(
        bottomBar = { BottomBarTabs(selectedTab) },
        content = { padding -> TabContent(padding, activity, selectedTab) }
    )

    if (showOverlayDialog.value) {
        // Back or an outside tap only clears the overlay flag and leaves the input-method flag as
        // it is.
        val onDismiss = remember { { setOverlayDialogVisible(showOverlayDialog, false) } }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { OverlayConfirmButton(activity, showOverlayDialog) },
            dismissButton = { OverlayDismissButton(showOverlayDialog, showImeDialog) },
            title = overlayDialogTitle,
            text = overlayDialogText
        )
    }

    if (showImeDialog.value) {
        val onDismiss = remember { { setImeDialogVisible(showImeDialog, false) } }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { ImeSettingsButton(activity, showImeDialog) },
            dismissButton = { ImeSettingsHintButton(activity, showImeDialog) },
            title = imeDialogTitle,
            text = imeDialogText
        )
    }
}

private fun setOverlayDialogVisible(showOverlayDialog: MutableState<Boolean>, value: Boolean) {
    showOverlayDialog.value = value
}

private fun setImeDialogVisible(showImeDialog: MutableState<Boolean>, value: Boolean) {
    showImeDialog.value = value
}
