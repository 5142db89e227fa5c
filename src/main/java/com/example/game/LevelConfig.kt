/*
 * Describes one level: its number, target score, time limit, obstacle pattern key and description.
 */
package com.example.game

data class LevelConfig(
    val levelNumber: Int,
    val targetScore: Int,
    val timeLimitSec: Int,
    val obstaclePattern: String,
    val configDescription: String
)
