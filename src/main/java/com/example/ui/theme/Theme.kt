package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.game.RetroPalette

/**
 * A dark Material theme in the retro palette.
 */
@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = RetroPalette.GlowGreen,
            onPrimary = RetroPalette.DeepVoidSpace,
            secondary = RetroPalette.NeonBlue,
            onSecondary = RetroPalette.DeepVoidSpace,
            tertiary = RetroPalette.LaserPink,
            background = RetroPalette.DeepVoidSpace,
            onBackground = Color.White,
            surface = RetroPalette.CardBackground,
            onSurface = Color.White,
            surfaceVariant = RetroPalette.ShadowPurple,
            outline = RetroPalette.BorderCyan
        ),
        content = content
    )
}
