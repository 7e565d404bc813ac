/*
 * Process-wide Room database holding the emoticons table, built lazily by getDatabase and cached
 * in one shared instance, from which callers reach the DAO through emoticonDao().
 */
package com.cyretro.station.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Emoticon::class], version = 1, exportSchema = false)
abstract class EmoticonDatabase : RoomDatabase() {
    abstract fun emoticonDao(): EmoticonDao

    companion object {
        /**
         * Volatile makes the instance written by one thread visible to the unlocked first read in
         * other threads.
         */
        @Volatile
        private var INSTANCE: EmoticonDatabase? = null

        fun getDatabase(context: Context): EmoticonDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building two databases.
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        EmoticonDatabase::class.java,
                        "emoticon_database"
                    ).build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
