package com.cyretro.station

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val overlayDialogTitle: @Composable () -> Unit = { Text("开启悬浮球") }
internal val overlayDialogText: @Composable () -> Unit = { Text("悬浮球需要显示在其他应用上层的权限，请在设置中允许。") }
internal val imeDialogTitle: @Composable () -> Unit = { Text("启用输入法") }
internal val imeDialogText: @Composable () -> Unit = { Text("输入法尚未启用，请在系统设置中启用本应用的输入法。") }
