/*
 * Holds a boss's mutable grid position, draw color and remaining frozen ticks.
 */
package com.example.game

import androidx.compose.ui.graphics.Color

data class BossEntity(
    var pos: Point,
    val color: Color = Color(0xFFFF2D55), // Neon red
    var frozenTicksRemaining: Int = 0
)
