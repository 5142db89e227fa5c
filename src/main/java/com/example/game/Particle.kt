/*
 * Holds one particle's mutable position and life alongside its fixed velocity, colour, size and
 * maxLife.
 */
package com.example.game

import androidx.compose.ui.graphics.Color

data class Particle(
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float,
    val color: Color,
    val size: Float,
    var life: Float,
    val maxLife: Float
)
