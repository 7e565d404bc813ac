/*
 * Thin layer over EmoticonDao: each method forwards to the matching DAO call, using the shared
 * database singleton opened when the repository is constructed.
 */
package com.cyretro.station.data

import android.content.Context
import kotlinx.coroutines.flow.Flow

class EmoticonRepository(context: Context) {
    private val emoticonDao = EmoticonDatabase.getDatabase(context).emoticonDao()

    suspend fun insertEmoticon(emoticon: Emoticon) {
        emoticonDao.insert(emoticon)
    }

    fun getAllEmoticons(): Flow<List<Emoticon>> = emoticonDao.getAllEmoticons()

    suspend fun setFavorite(id: Long, isFavorite: Boolean) {
        emoticonDao.setFavorite(id, isFavorite)
    }

    suspend fun deleteEmoticon(emoticon: Emoticon) {
        emoticonDao.delete(emoticon)
    }
}
