package com.example.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun HowToPlayScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("HOW TO PLAY", color = RetroPalette.GlowGreen, style = MaterialTheme.typography.headlineMedium)
            Text("FOOD", color = RetroPalette.LightningYellow)
            for (type in FoodType.entries) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(16.dp).background(type.color))
                    Column {
                        Text(type.label, color = type.color)
                        Text(type.description, color = Color.White)
                    }
                }
            }
            Text("EVOLUTION", color = RetroPalette.LightningYellow)
            for (stage in EvolutionStage.entries) {
                Text("${stage.stageName} (${stage.dnaThreshold} DNA)", color = stage.color)
                Text(stage.abilityDescription, color = Color.White)
            }
            Text("CONTROLS", color = RetroPalette.LightningYellow)
            Text(
                "Swipe on the board to steer, or turn swipe controls off in Settings for direction " +
                    "buttons. On a keyboard, use the arrow keys or WASD.",
                color = Color.White
            )
        }
        Button(onClick = onBack) { Text("Back") }
    }
}
