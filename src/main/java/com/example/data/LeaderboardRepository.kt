/*
 * Wraps the DAO for callers: it passes the live top-ten list through, turns a missing best score
 * into 0, and builds new entries whose id and timestamp take their defaults.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class LeaderboardRepository(private val dao: LeaderboardDao) {
    val top10: Flow<List<LeaderboardEntry>> = dao.getTop10()

    suspend fun getBestScoreForGoogleUser(email: String): Int {
        // A player with no rows gets 0, so callers cannot tell this apart from a stored score of
        // zero.
        return dao.getBestScoreForGoogleUser(email) ?: 0
    }

    suspend fun getBestScoreForGuestUser(name: String): Int {
        return dao.getBestScoreForGuestUser(name) ?: 0
    }

    suspend fun addScore(
        name: String, 
        score: Int, 
        level: Int, 
        isGoogleAccount: Boolean = false,
        googleEmail: String? = null
    ) {
        val entry = LeaderboardEntry(
            playerName = name,
            score = score,
            level = level,
            isGoogleAccount = isGoogleAccount,
            googleEmail = googleEmail
        )
        dao.insert(entry)
    }
}
