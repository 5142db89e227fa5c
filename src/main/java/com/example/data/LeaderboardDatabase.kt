/*
 * Supplies one shared Room database for the leaderboard, built on first request from the
 * application context so that no Activity context is kept alive.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LeaderboardEntry::class], version = 2, exportSchema = false)
abstract class LeaderboardDatabase : RoomDatabase() {
    abstract fun leaderboardDao(): LeaderboardDao

    companion object {
        @Volatile
        private var INSTANCE: LeaderboardDatabase? = null

        fun getDatabase(context: Context): LeaderboardDatabase {
            // The volatile field lets callers return the stored instance without taking the lock
            // once it is set.
            return INSTANCE ?: synchronized(this) {
                // On a version change with no migration, fallbackToDestructiveMigration drops and
                // recreates the tables, so saved scores are lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    LeaderboardDatabase::class.java,
                    "snake_leaderboard_db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
