/*
 * Defines one leaderboard row: an id of 0 lets Room assign the key on insert, and timestamp
 * defaults to the creation time in milliseconds.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "leaderboard")
data class LeaderboardEntry(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val playerName: String,
    val score: Int,
    val level: Int,
    val timestamp: Long = System.currentTimeMillis(),
    val isGoogleAccount: Boolean = false,
    val googleEmail: String? = null
)
