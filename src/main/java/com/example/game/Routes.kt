/*
 * Holds one compile-time string constant per route so every caller uses identical route keys.
 */
package com.example.game

object Routes {
    const val MAIN_MENU = "main_menu"
    const val MAIN_GAME = "main_game"
    const val SETTINGS = "settings"
    const val HOW_TO_PLAY = "how_to_play"
    const val LEADERBOARD = "leaderboard"
}
