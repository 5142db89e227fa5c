/*
 * Lists six food kinds, each carrying the score and DNA it is worth, a draw color, a short label
 * and effect text.
 */
package com.example.game

import androidx.compose.ui.graphics.Color

/**
 * Score and DNA are set apart per kind: SCISSORS gives 10 score but only 1 DNA, while CRYSTAL
 * gives the most DNA at 3.
 */
enum class FoodType(val scoreValue: Int, val dnaValue: Int, val color: Color, val label: String, val description: String) {
    APPLE(1, 1, Color(0xFFFF3B30), "Apple", "Common: +1 Score, +1 Length, +1 DNA"),
    CRYSTAL(5, 3, Color(0xFF00C7FF), "Crystal", "Rare: +5 Score, +3 DNA, Glow Effect"),
    CHILI(3, 1, Color(0xFFFF9500), "Chili", "Uncommon: Triggers Frenzy Mode (5s at 2x Speed + 2x Score)"),
    ICE(2, 1, Color(0xFF30B0C7), "Ice", "Uncommon: Freezes Boss and moving elements for 4s"),
    SCISSORS(10, 1, Color(0xFF9F44FF), "Scissors", "Trap: Shortens tail by 3 segments but awards +10 Score"),
    PORTAL_ORB(4, 2, Color(0xFFFF2D55), "Portal Orb", "Very Rare: Connects fresh portal shortcuts on map")
}
