/*
 * Room entity for one stored emoticon row; the default id 0 lets Room autogenerate the key.
 */
package com.cyretro.station.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emoticons")
data class Emoticon(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val filePath: String,
    val mimeType: String,
    val createTime: Long,
    val isFavorite: Boolean
)
