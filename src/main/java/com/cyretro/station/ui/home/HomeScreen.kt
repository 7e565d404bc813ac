/*
 * Shows two sticker screens built with Compose. The home screen fetches a remote catalog through
 * StickerApi, filters it by two tab levels and a search box, previews stickers, and saves one to
 * local storage on long press. The collection screen shows saved emoticons from
 * EmoticonViewModel's uiState and lets the user preview or delete them. Saving goes through
 * downloadSticker, which writes the file under the app's external Emoticons folder and inserts a
 * row through EmoticonRepository. The home screen collects getAllEmoticons and turns the stored
 * paths back into file names, which is how its cards learn they are already downloaded.
 */
package com.cyretro.station.ui.home

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.cyretro.station.R
import com.cyretro.station.data.Emoticon
import com.cyretro.station.data.EmoticonRepository
import com.cyretro.station.data.StickerApi
import com.cyretro.station.data.WebSticker
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The order here is the tab order, and selectedParent's index in this list becomes the selected
 * tab index. The first entry applies no category filter.
 */
private val PARENT_CATEGORIES = listOf("主页", "游戏", "动漫", "网络")
/**
 * An ordered list for the second tab row. A sub-category's position plus one is its tab index,
 * because tab 0 is "全部".
 */
private val GAME_SUB_CATEGORIES = listOf("原神", "崩坏星穹铁道", "崩坏3", "绝区零", "鸣潮")
/**
 * A set used for membership tests in parentCat. It holds the same names as GAME_SUB_CATEGORIES,
 * which is kept separately for tab ordering.
 */
internal val GAME_CATS = setOf("原神", "崩坏星穹铁道", "崩坏3", "绝区零", "鸣潮")
private val NET_CATS = setOf("沙雕")
/**
 * Maps a catalog category to its top-level tab. For example, "原神" gives "游戏", "沙雕" gives "网络", and
 * any other value, including an empty one, gives "动漫". It never returns "主页", which is why the
 * filter below skips the parent check when "主页" is selected.
 */
internal fun parentCat(webCat: String): String = when {
    webCat in GAME_CATS -> "游戏"
    webCat in NET_CATS -> "网络"
    else -> "动漫"
}

/**
 * 首页 — 表情包浏览与下载
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val repository = remember { EmoticonRepository(context) }
    // This scope is tied to HomeScreen's composition and runs retries and downloads. Leaving the
    // screen cancels it, along with any download still in flight.
    val scope = rememberCoroutineScope()

    // Replaced as a whole on a successful fetch. It stays empty when the fetch fails.
    var webStickers by remember { mutableStateOf<List<WebSticker>>(emptyList()) }
    // Starts as true so the first frame shows the spinner before the catalog request returns.
    var isLoading by remember { mutableStateOf(true) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Held as states so that StickerPreviewContent can write them; the delegates read the same ones.
    val searchQueryState = remember { mutableStateOf("") }
    // Holds file names, not sticker ids, because it is matched against WebSticker.filename.
    val downloadedIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val previewStickerState = remember { mutableStateOf<WebSticker?>(null) }
    val selectedParentState = remember { mutableStateOf("主页") }
    val selectedSubState = remember { mutableStateOf<String?>(null) }
    var searchQuery by searchQueryState
    var downloadedIds by downloadedIdsState
    var previewSticker by previewStickerState
    var selectedParent by selectedParentState
    var selectedSub by selectedSubState

    // On API 28 and later Coil decodes animated images with ImageDecoder, and on older devices
    // with GifDecoder. Without either decoder, GIF stickers would show only one frame.
    val imageLoader = remember {
        ImageLoader.Builder(context)
            .components {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
    }

    // Keyed on Unit, so it runs once when HomeScreen enters composition and is cancelled when it
    // leaves. Both success and failure clear isLoading, so the spinner never stays up after the
    // request ends.
    LaunchedEffect(Unit) {
        StickerApi.fetchCatalog()
            .onSuccess { webStickers = it.stickers; isLoading = false }
            .onFailure { errorMsg = it.message; isLoading = false }
        // collect keeps suspending while the flow is active, so it must come after the fetch.
        // Because of this order, download marks only appear once the catalog request has finished.
        // Each emission rebuilds the name set from the stored paths.
        repository.getAllEmoticons().collect { list ->
            downloadedIds = list.map { File(it.filePath).name }.toSet()
        }
    }

    // Recomputed only when one of the four keys changes. The filters apply in sequence: first the
    // parent category, then the sub-category, then the case-insensitive search. For example,
    // parent "游戏", sub "鸣潮" and query "Cat" keep only 鸣潮 stickers whose tags, filename or category
    // contain "cat" in any case. A blank query skips the last step.
    val filtered = remember(webStickers, searchQuery, selectedParent, selectedSub) {
        var r = webStickers
        if (selectedParent != "主页") r = r.filter { parentCat(it.category) == selectedParent }
        if (selectedSub != null) r = r.filter { it.category == selectedSub }
        if (searchQuery.isNotBlank()) {
            r = r.filter { s ->
                s.tags.any { it.contains(searchQuery, true) } ||
                        s.filename.contains(searchQuery, true) ||
                        s.category.contains(searchQuery, true)
            }
        }
        r
    }

    Column(modifier = modifier) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            placeholder = { Text("搜索") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true
        )

        // 第一级 Tab
        ScrollableTabRow(
            selectedTabIndex = PARENT_CATEGORIES.indexOf(selectedParent).coerceAtLeast(0),
            modifier = Modifier.fillMaxWidth(),
            edgePadding = 8.dp
        ) {
            // Choosing a parent clears selectedSub, so a game sub-filter cannot linger under
            // another parent. If selectedParent is not in the list, indexOf returns -1, which is
            // coerced to tab 0.
            PARENT_CATEGORIES.forEach { cat ->
                Tab(selected = selectedParent == cat,
                    onClick = { selectedParent = cat; selectedSub = null },
                    text = { Text(cat) })
            }
        }

        // 第二级 Tab（游戏细分）
        if (selectedParent == "游戏") {
            // If selectedSub is not in the list, indexOf returns -1, and adding one lands on tab 0
            // ("全部").
            ScrollableTabRow(
                // 第 0 个 Tab 为“全部”，细分从 1 开始
                selectedTabIndex = if (selectedSub != null)
                    (GAME_SUB_CATEGORIES.indexOf(selectedSub) + 1).coerceAtLeast(0) else 0,
                modifier = Modifier.fillMaxWidth(),
                edgePadding = 8.dp,
                divider = {}
            ) {
                Tab(selected = selectedSub == null,
                    onClick = { selectedSub = null },
                    text = { Text("全部") })
                GAME_SUB_CATEGORIES.forEach { sub ->
                    Tab(selected = selectedSub == sub,
                        onClick = { selectedSub = sub },
                        text = { Text(sub) })
                }
            }
        }

        // Copied into a local val so the null check below can smart-cast it. A delegated var
        // cannot be smart-cast.
        val err = errorMsg
        when {
            isLoading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
            err != null -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(err, color = MaterialTheme.colorScheme.error)
                    // Sets isLoading and clears errorMsg before launching, so the spinner replaces
                    // the error at once. Only the catalog is fetched again, because the repository
                    // collection started in LaunchedEffect keeps running on its own.
                    Button(onClick = {
                        isLoading = true; errorMsg = null
                        scope.launch {
                            StickerApi.fetchCatalog()
                                .onSuccess { webStickers = it.stickers; isLoading = false }
                                .onFailure { errorMsg = it.message; isLoading = false }
                        }
                    }) { Text("重试") }
                }
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keys must be unique within the grid, and Compose throws if two stickers share an
                // id. The long-press callback passes an empty onDone, because the downloaded mark
                // arrives through the repository flow.
                items(filtered, key = { it.id }) { s ->
                    StickerCard(
                        url = s.fullUrl,
                        isDownloaded = s.filename in downloadedIds,
                        imageLoader = imageLoader,
                        onClick = { previewSticker = s },
                        onLongClick = {
                            scope.launch { downloadSticker(context, repository, s) { } }
                        }
                    )
                }
            }
        }
    }

    // isDownloaded is read from downloadedIds on each recomposition, so the dialog reflects a
    // download as soon as the flow emits.
    previewSticker?.let { s ->
        val isDownloaded = s.filename in downloadedIds
        Dialog(onDismissRequest = { previewSticker = null }) {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp) {
                // The state holders themselves are passed rather than their values, and the
                // returned value is invoked inside the Surface.
                StickerPreviewContent(
                    s, imageLoader, isDownloaded, scope, context, repository, selectedParentState,
                    selectedSubState, searchQueryState, previewStickerState, downloadedIdsState
                )()
            }
        }
    }
}


@Composable
fun MyScreen(
    modifier: Modifier = Modifier,
    onOpenOverlaySettings: () -> Unit = {},
    onOpenImeSettings: () -> Unit = {}
) {
    val context = LocalContext.current
    val repository = remember { EmoticonRepository(context) }
    // remember keeps one view model per composition of MyScreen. A new one is created if the
    // screen leaves and re-enters composition.
    val viewModel = remember { EmoticonViewModel(repository) }
    val uiState by viewModel.uiState.collectAsState()
    var previewEmoticon by remember { mutableStateOf<Emoticon?>(null) }
    var deleteConfirm by remember { mutableStateOf<Emoticon?>(null) }

    val imageLoader = remember {
        ImageLoader.Builder(context)
            .components {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
    }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("我的收藏", style = MaterialTheme.typography.titleMedium)
            Row {
                TextButton(onClick = onOpenImeSettings) { Text("输入法") }
                TextButton(onClick = onOpenOverlaySettings) { Text("悬浮球") }
            }
        }

        if (uiState.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (uiState.emoticons.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("暂无收藏", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("在首页长按或点击表情包下载", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keyed by emoticon id, and long press opens the delete confirmation directly
                // instead of the preview.
                items(uiState.emoticons, key = { it.id }) { emo ->
                    LocalCard(
                        emoticon = emo,
                        imageLoader = imageLoader,
                        onClick = { previewEmoticon = emo },
                        onLongClick = { deleteConfirm = emo }
                    )
                }
            }
        }
    }

    previewEmoticon?.let { emo ->
        Dialog(onDismissRequest = { previewEmoticon = null }) {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AsyncImage(
                        model = emo.filePath,
                        contentDescription = "表情",
                        imageLoader = imageLoader,
                        modifier = Modifier.size(240.dp)
                    )
                    // Clears the preview and sets deleteConfirm in the same click, so the preview
                    // dialog is replaced by the confirmation dialog.
                    TextButton(onClick = {
                        previewEmoticon = null
                        deleteConfirm = emo
                    }) { Text("删除") }
                }
            }
        }
    }

    // The view model is asked to delete only on confirm. Dismissing, or pressing cancel, just
    // clears the pending emoticon.
    deleteConfirm?.let { emo ->
        AlertDialog(
            onDismissRequest = { deleteConfirm = null },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteEmoticon(emo); deleteConfirm = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteConfirm = null }) { Text("取消") } },
            title = { Text("删除表情包") },
            text = { Text("删除后无法恢复，确认删除？") }
        )
    }
}


@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StickerCard(url: String, isDownloaded: Boolean, imageLoader: ImageLoader, onClick: () -> Unit, onLongClick: () -> Unit) {
    // The same placeholder covers both the loading state and the error state.
    val ph = painterResource(R.drawable.ic_emoticon_placeholder)
    Card(
        modifier = Modifier.aspectRatio(1f).combinedClickable(onClick = onClick, onLongClick = onLongClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = url,
                contentDescription = "表情",
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                placeholder = ph,
                error = ph
            )
            // Drawn after the image inside a Box, so the heart sits on top of the image in the
            // corner.
            if (isDownloaded) {
                Icon(
                    Icons.Filled.Favorite,
                    "已下载",
                    Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LocalCard(emoticon: Emoticon, imageLoader: ImageLoader, onClick: () -> Unit, onLongClick: () -> Unit) {
    val ph = painterResource(R.drawable.ic_emoticon_placeholder)
    Card(
        modifier = Modifier.aspectRatio(1f).combinedClickable(onClick = onClick, onLongClick = onLongClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        AsyncImage(
            model = emoticon.filePath,
            contentDescription = "表情",
            imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize(),
            placeholder = ph,
            error = ph
        )
    }
}

/**
 * Does all file and network work on the IO dispatcher and switches to Main for toasts and onDone.
 * onDone is called only when the file already exists or after a successful insert. Every failure
 * path shows a single failure toast and does not call onDone.
 */
internal suspend fun downloadSticker(ctx: Context, repo: EmoticonRepository, s: WebSticker, onDone: (String) -> Unit) {
    withContext(Dispatchers.IO) {
        try {
            // The folder sits in the app's external files directory, and mkdirs creates any
            // missing parent directories.
            val dir = File(ctx.getExternalFilesDir(null), "Emoticons")
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, s.filename)
            // Rejects any filename whose canonical path resolves outside the folder, such as
            // "../x.gif". The thrown exception is caught below and shown as a failed download.
            if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw IllegalArgumentException("invalid filename: ${s.filename}")
            }
            // An existing file counts as already downloaded. No request is made and no row is
            // inserted.
            if (f.exists()) {
                withContext(Dispatchers.Main) {
                    onDone(s.filename)
                    Toast.makeText(ctx, "已下载过", Toast.LENGTH_SHORT).show()
                }
                return@withContext
            }
            val c = URL(s.fullUrl).openConnection() as HttpURLConnection
            // The connect timeout is 15 seconds and the read timeout is 30 seconds. A timeout
            // throws, which ends in the delete-and-rethrow path below.
            c.connectTimeout = 15000; c.readTimeout = 30000
            try {
                c.inputStream.use { i -> FileOutputStream(f).use { o -> i.copyTo(o) } }
            } catch (e: Exception) {
                // A partial file would later count as downloaded, so it goes before the failure toast.
                f.delete()
                throw e
            } finally {
                // Runs whether the copy succeeded or failed, after the partial-file cleanup has
                // happened.
                c.disconnect()
            }
            // Only a ".gif" suffix, in any case, gives image/gif. Any other extension, such as
            // ".webp", is recorded as image/png.
            val mimeType = if (s.filename.endsWith(".gif", true)) "image/gif" else "image/png"
            // The row is inserted only after the file is fully written. The repository flow
            // collected in HomeScreen then adds this file's name to downloadedIds.
            repo.insertEmoticon(Emoticon(0, f.absolutePath, mimeType, System.currentTimeMillis(), false))
            withContext(Dispatchers.Main) {
                onDone(s.filename)
                Toast.makeText(ctx, "下载成功", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
