/*
 * Declares the Room queries for the leaderboard table: a plain insert, a live top-ten list, best
 * scores looked up separately for Google and guest players, and a full wipe.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LeaderboardDao {
    @Insert
    suspend fun insert(entry: LeaderboardEntry)

    /**
     * Equal scores rank the older entry first, and the Flow emits again whenever the table
     * changes.
     */
    @Query("SELECT * FROM leaderboard ORDER BY score DESC, timestamp ASC LIMIT 10")
    fun getTop10(): Flow<List<LeaderboardEntry>>

    /**
     * MAX yields NULL when no row matches, hence the nullable Int.
     */
    @Query("SELECT MAX(score) FROM leaderboard WHERE isGoogleAccount = 1 AND googleEmail = :email")
    suspend fun getBestScoreForGoogleUser(email: String): Int?

    @Query("SELECT MAX(score) FROM leaderboard WHERE isGoogleAccount = 0 AND playerName = :name")
    suspend fun getBestScoreForGuestUser(name: String): Int?

    @Query("DELETE FROM leaderboard")
    suspend fun deleteAll()
}
