/*
 * Keeps the emoticon list screen in one StateFlow. At construction it collects the repository's
 * emoticon stream and turns the loading flag on and off around it. Clicks, long clicks and delete
 * requests each store a single event in that state, and clearEvent resets the event to None.
 * Deletion removes the file before the database record and reports the outcome as a message event.
 */
package com.cyretro.station.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyretro.station.data.Emoticon
import com.cyretro.station.data.EmoticonRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EmoticonViewModel(
    private val repository: EmoticonRepository
) : ViewModel() {

    /**
     * The state starts in loading, so the screen shows loading before the flow's first emission.
     */
    private val _uiState = MutableStateFlow(EmoticonListUiState(isLoading = true))
    val uiState: StateFlow<EmoticonListUiState> = _uiState.asStateFlow()

    /**
     * Holds the last preview, options or confirm event. clearEvent and the message events from
     * deleteEmoticon do not change it.
     */
    private var lastEvent: EmoticonEvent = EmoticonEvent.None

    init {
        //加载本地数据，开始时显示加载中，出错或收到数据后结束加载
        viewModelScope.launch {
            repository.getAllEmoticons()
                .onStart {
                    _uiState.update { it.copy(isLoading = true) }
                }
                .catch {
                    // The error itself is dropped: only loading ends, and the list keeps whatever
                    // it held before.
                    _uiState.update { it.copy(isLoading = false) }
                }
                .collect { emoticons ->
                    _uiState.update { it.copy(emoticons = emoticons, isLoading = false) }
                }
        }
    }

    fun onClick(emoticon: Emoticon) {
        lastEvent = EmoticonEvent.ShowPreview(emoticon)
        _uiState.update { it.copy(event = lastEvent) }
    }

    fun onLongClick(emoticon: Emoticon) {
        lastEvent = EmoticonEvent.ShowBottomOptions(emoticon)
        _uiState.update { it.copy(event = lastEvent) }   //显示底部选项面板
    }

    fun showDeleteConfirm(emoticon: Emoticon) {
        lastEvent = EmoticonEvent.ShowDeleteConfirm(emoticon)
        _uiState.update { it.copy(event = lastEvent) }   //显示删除确认弹窗
    }

    fun clearEvent() {
        _uiState.update { it.copy(event = EmoticonEvent.None) }
    }

    fun deleteEmoticon(emoticon: Emoticon) {
        viewModelScope.launch {
            // 先删除本地文件，成功后再删除数据库记录
            val file = File(emoticon.filePath)
            var fileDeleted = false
            // If delete or exists throws, fileDeleted stays false and the record is kept.
            try {
                fileDeleted = file.delete() || !file.exists()
            } catch (e: Exception) {
            }

            // A file that is already gone counts as deleted, so its record goes too.
            if (fileDeleted) {
                try {
                    repository.deleteEmoticon(emoticon)
                    _uiState.update { it.copy(event = EmoticonEvent.ShowMessage("已删除")) }
                } catch (e: Exception) {
                    _uiState.update { it.copy(event = EmoticonEvent.ShowMessage("删除失败！")) }
                }
            } else {
                _uiState.update { it.copy(event = EmoticonEvent.ShowMessage("文件删除失败或不存在")) }
            }
        }
    }

    fun setFavorite(emoticon: Emoticon, favorite: Boolean) {
        viewModelScope.launch {
            // No event is set and uiState is not touched here, and nothing in this coroutine
            // catches a failure from setFavorite.
            repository.setFavorite(emoticon.id, favorite)
        }
    }
}
