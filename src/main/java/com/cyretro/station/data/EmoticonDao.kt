/*
 * Room DAO for the emoticons table: inserts replace any row with the same id, and the list query
 * is a Flow that emits again whenever the table changes.
 */
package com.cyretro.station.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EmoticonDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(emoticon: Emoticon)

    /**
     * Favorites (true) sort first, then newest createTime within each group.
     */
    @Query("SELECT * FROM emoticons ORDER BY isFavorite DESC, createTime DESC")
    fun getAllEmoticons(): Flow<List<Emoticon>>

    @Query("UPDATE emoticons SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun setFavorite(id: Long, isFavorite: Boolean)

    @Delete
    suspend fun delete(emoticon: Emoticon)
}
