/*
 * Renders a sticker preview as a composable: a large image loaded through the supplied Coil
 * ImageLoader, the sticker's tags on one line, and a row of action buttons. The buttons do not
 * call back to the caller. Instead they write into MutableState holders the caller owns, which
 * switches category, clears the search, clears previewSticker and records new downloads. A
 * download runs in the given CoroutineScope, and previewSticker is cleared at once, without
 * waiting for it.
 */
package com.cyretro.station.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.cyretro.station.R
import com.cyretro.station.data.EmoticonRepository
import com.cyretro.station.data.WebSticker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StickerPreviewContent(
    private val sticker: WebSticker,
    private val imageLoader: ImageLoader,
    private val isDownloaded: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val repository: EmoticonRepository,
    private val selectedParent: MutableState<String>,
    private val selectedSub: MutableState<String?>,
    private val searchQuery: MutableState<String>,
    private val previewSticker: MutableState<WebSticker?>,
    private val downloadedIds: MutableState<Set<String>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The same placeholder drawable is shown both while the image loads and when loading
            // fails.
            AsyncImage(
                model = sticker.fullUrl,
                contentDescription = "预览",
                imageLoader = imageLoader,
                modifier = Modifier.size(300.dp),
                placeholder = painterResource(R.drawable.ic_emoticon_placeholder),
                error = painterResource(R.drawable.ic_emoticon_placeholder)
            )
            Spacer(Modifier.height(8.dp))
            // Joins the tags, so ["cat","cute"] becomes "cat · cute". An empty tag list gives an
            // empty line.
            Text(
                sticker.tags.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Jump to the sticker's category and close the preview
                OutlinedButton(onClick = remember(sticker) { {
                    val category = sticker.category
                    selectedParent.value = parentCat(category)
                    // Only categories in GAME_CATS set the sub-category. Any other category leaves
                    // selectedSub at its previous value.
                    if (GAME_CATS.contains(category)) selectedSub.value = category
                    searchQuery.value = ""
                    previewSticker.value = null
                } }) { Text("查看合集") }
                if (!isDownloaded) {
                    Button(onClick = remember(scope, context, repository, sticker) { {
                        // The plus builds a new Set and assigns it to the state, which is how
                        // Compose readers see the change. Adding an id already present leaves the
                        // contents unchanged.
                        scope.launch { downloadSticker(context, repository, sticker) { downloadedIds.value = downloadedIds.value + it } }
                        // Runs right after launch, so the preview is cleared before the download
                        // completes.
                        previewSticker.value = null
                    } }) { Text("下载") }
                } else {
                    OutlinedButton(onClick = remember(context) { { Toast.makeText(context, "这个表情已经有了哦", Toast.LENGTH_SHORT).show() } }) { Text("已下载") }
                }
            }
        }
    }
}
