/*
 * Enumerates the screens and phases a game session can be in.
 */
package com.example.game

enum class GameState {
    MENU,
    PLAYING,
    PAUSED,
    LEVEL_CLEAR,
    GAME_OVER,
    GAME_COMPLETE
}
