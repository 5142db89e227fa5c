/*
 * Defines the snake's five evolution stages, each with a display name, the DNA total tied to it, a
 * color and ability text.
 */
package com.example.game

import androidx.compose.ui.graphics.Color

/**
 * dnaThreshold rises with declaration order, from 0 for STARTER through 12, 28 and 48 to 75 for
 * VOID.
 */
enum class EvolutionStage(val stageName: String, val dnaThreshold: Int, val color: Color, val abilityDescription: String) {
    STARTER("Starter Snake", 0, Color(0xFF4CD964), "Simple movement across the pixel grid"),
    FIRE("Fire Snake", 12, Color(0xFFFF5E3A), "Passive: Burns & disintegrates stone obstacles in path"),
    GHOST("Ghost Snake", 28, Color(0xFF5AC8FA), "Active: Phase bounds & stones cleanly for 3s (10s cooldown)"),
    THUNDER("Thunder Snake", 48, Color(0xFFFFCC00), "Active: Double pulse instant dash 3 spaces forward"),
    VOID("Void Snake", 75, Color(0xFFB15DFF), "Active: Links custom spatial wormholes on current level");
}
