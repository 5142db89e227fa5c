/*
 * Exposes fixed Compose colours as properties of one object that any screen can read.
 */
package com.example.game

import androidx.compose.ui.graphics.Color

/**
 * RetroPalette
 * Shared colour palette.
 */
object RetroPalette {
    /**
     * Each literal is 0xAARRGGBB with alpha FF, so every colour here is fully opaque.
     */
    val DeepVoidSpace = Color(0xFF0F0F14)
    val GlowGreen = Color(0xFF4CD964)
    val NeonBlue = Color(0xFF00C7FF)
    val LaserPink = Color(0xFFFF2D55)
    val FlameOrange = Color(0xFFFF9500)
    val LightningYellow = Color(0xFFFFCC00)
    val ShadowPurple = Color(0xFF1E1E2C)
    val CardBackground = Color(0xFF161622)
    val BorderCyan = Color(0xFF00F0FF)
}
