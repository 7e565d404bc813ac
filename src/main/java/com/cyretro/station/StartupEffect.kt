package com.cyretro.station

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.MutableState

/**
 * Asks for the overlay permission first; only when overlays are allowed does it ask to enable
 * this app's input method.
 */
internal fun startupEffect(
    activity: MainActivity,
    showOverlayDialog: MutableState<Boolean>,
    showImeDialog: MutableState<Boolean>
) {
    if (!Settings.canDrawOverlays(activity)) {
        showOverlayDialog.value = true
    } else {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.enabledInputMethodList.none { it.packageName == activity.packageName }) {
            showImeDialog.value = true
        }
    }
}
