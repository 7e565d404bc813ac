/*
 * Shows the emoticons held by EmoticonViewModel as a three-column grid, and turns the one-shot
 * events found in its uiState into local state that drives a preview dialog, a long-press bottom
 * sheet and a delete confirmation dialog. Taps and long presses on a cell are passed to the view
 * model. Events published in uiState are collected: the event's emoticon is copied into one of
 * three remembered holders, and then the event is cleared. Choices made in the sheet or dialog
 * call back into the view model. Grid cells and the preview load the image from the emoticon's
 * file path with Coil, and use one placeholder drawable both while loading and on error.
 */
package com.cyretro.station.ui.home

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.cyretro.station.R
import com.cyretro.station.data.Emoticon
import com.cyretro.station.utils.shareEmoticon
import kotlinx.coroutines.flow.collectLatest

/**
 * 表情包网格列表
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun EmoticonListScreen(
    viewModel: EmoticonViewModel,
) {
    val context = LocalContext.current
    // Read as Compose state, so each new value recomposes the loading indicator and the grid; the
    // event field is handled separately by the collector below.
    val uiState by viewModel.uiState.collectAsState()

    // Each of these three holders shows its popup while it is non-null and hides it when set back
    // to null.
    var previewEmoticon by remember { mutableStateOf<Emoticon?>(null) }
    // The sheet shows only when the flag is true and an emoticon is present; every way of closing
    // it resets both parts to (false, null).
    var showBottomSheet by remember { mutableStateOf<Pair<Boolean, Emoticon?>>(Pair(false, null)) }
    var showDeleteConfirm by remember { mutableStateOf<Emoticon?>(null) }

    // 收集一次性事件
    LaunchedEffect(Unit) {
        // Each event is cleared right after it is handled. The uiState flow only emits on a change,
        // so an event left in place would block the same one from showing again, and it would
        // repeat whenever another field changed.
        viewModel.uiState.collectLatest { state ->
            when (val event = state.event) {
                // 提示
                is EmoticonEvent.ShowMessage -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                // 更新预览
                is EmoticonEvent.ShowPreview -> previewEmoticon = event.emoticon
                // 底部菜单
                is EmoticonEvent.ShowBottomOptions -> showBottomSheet = Pair(true, event.emoticon)
                // 删除确认
                is EmoticonEvent.ShowDeleteConfirm -> showDeleteConfirm = event.emoticon
                // Returning here skips clearEvent, so the view model is asked to clear only after
                // a real event has been handled.
                EmoticonEvent.None -> return@collectLatest
            }
            viewModel.clearEvent()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // 加载指示
        if (uiState.isLoading) {
            // The grid is declared later in the same Box, so it is drawn on top of the indicator.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }

        // 网格列表
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by id keeps each cell tied to its emoticon when the list changes; ids must be
            // unique, because a lazy grid throws on duplicate keys.
            items(
                items = uiState.emoticons,
                key = { it.id }
            ) { emoticon ->
                EmoticonGridItem(
                    emoticon = emoticon,
                    onClick = { viewModel.onClick(emoticon) },
                    onLongClick = { viewModel.onLongClick(emoticon) }
                )
            }
        }
    }

    // 预览弹窗
    if (previewEmoticon != null) {
        // Tapping outside or pressing back clears previewEmoticon, which removes the dialog on the
        // next recomposition.
        Dialog(onDismissRequest = { previewEmoticon = null }) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 6.dp
            ) {
                // previewEmoticon is a delegated property, so it can't be smart-cast after the
                // null check; let reads it once as a non-null value.
                previewEmoticon?.let { EmoticonDialogPreview(it) }
            }
        }
    }

    // 长按操作菜单
    if (showBottomSheet.first && showBottomSheet.second != null) {
        // Captured once, so every action in the sheet works on the emoticon that was long-pressed.
        val emoticon = showBottomSheet.second!!
        ModalBottomSheet(
            onDismissRequest = { showBottomSheet = Pair(false, null) }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp)
            ) {
                ListItem(
                    headlineContent = { Text("删除") },
                    modifier = Modifier.clickable {
                        showBottomSheet = Pair(false, null)
                        // The confirm dialog does not open from here: showDeleteConfirm is set
                        // only when a ShowDeleteConfirm event comes back through uiState.
                        viewModel.showDeleteConfirm(emoticon)
                    }
                )
                ListItem(
                    headlineContent = {
                        Text(if (emoticon.isFavorite) "取消收藏" else "收藏")
                    },
                    modifier = Modifier.clickable {
                        showBottomSheet = Pair(false, null)
                        // Passes the opposite of the captured flag, e.g. an emoticon with
                        // isFavorite true is sent false.
                        viewModel.setFavorite(emoticon, !emoticon.isFavorite)
                    }
                )
                ListItem(
                    headlineContent = { Text("分享") },
                    modifier = Modifier.clickable {
                        // Sharing runs first, then the sheet closes.
                        shareEmoticon(context, emoticon)
                        showBottomSheet = Pair(false, null)
                    }
                )
            }
        }
    }

    // 删除确认弹窗
    if (showDeleteConfirm != null) {
        // Only the confirm button calls deleteEmoticon, with the emoticon read when it is clicked;
        // dismissing or cancelling just clears the state.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteEmoticon(showDeleteConfirm!!)
                    showDeleteConfirm = null
                }) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = null }) {
                    Text("取消")
                }
            },
            title = { Text("删除表情包") },
            text = { Text("确定要删除此表情包吗？") }
        )
    }
}

/** 表情包网格单元格 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EmoticonGridItem(
    emoticon: Emoticon,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Passed to Coil as a pixel target, so thumbnails are decoded at this size and not at full
    // resolution, whatever size the cell takes on screen.
    val thumbnailSize = 200 // 缩略图固定尺寸

    // The width comes from the grid column and aspectRatio(1f) sets the height equal to it, so
    // every cell is square.
    Card(
        modifier = Modifier
            .aspectRatio(1f)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // One painter serves as both placeholder and error image, so a file that fails to load
            // looks the same as one still loading.
            val placeholder = painterResource(R.drawable.ic_emoticon_placeholder)

            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(emoticon.filePath)
                    .size(thumbnailSize)
                    .crossfade(true)
                    .build(),
                contentDescription = "表情包",
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
                error = placeholder
            )

            // 收藏标记
            if (emoticon.isFavorite) {
                // Drawn after the image in the Box, so the heart sits over the thumbnail's top-end
                // corner, only for favourites.
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = "收藏",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/** 预览弹窗内容 */
@Composable
fun EmoticonDialogPreview(emoticon: Emoticon) {
    // Same drawable as the grid cells, used both while loading and on error.
    val placeholderImage = painterResource(R.drawable.ic_emoticon_placeholder)

    Box(modifier = Modifier.padding(24.dp)) {
        // Unlike the grid cell, this request sets no fixed pixel size; the image is shown in a
        // 300.dp box.
        val request = ImageRequest.Builder(LocalContext.current)
            .data(emoticon.filePath)
            .crossfade(true)
            .build()
        AsyncImage(
            model = request,
            contentDescription = "表情包预览",
            modifier = Modifier.size(300.dp),
            placeholder = placeholderImage,
            error = placeholderImage
        )
    }
}
