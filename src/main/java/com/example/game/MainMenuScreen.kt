package com.example.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MainMenuScreen(viewModel: GameViewModel, onNavigate: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "SNAKE EVOLVED",
            color = RetroPalette.GlowGreen,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
        Button(
            onClick = {
                viewModel.startNormalGame()
                onNavigate(Routes.MAIN_GAME)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Play") }
        Button(
            onClick = {
                viewModel.startDailyChallenge()
                onNavigate(Routes.MAIN_GAME)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Daily Challenge") }
        OutlinedButton(onClick = { onNavigate(Routes.LEADERBOARD) }, modifier = Modifier.fillMaxWidth()) {
            Text("Leaderboard", color = RetroPalette.NeonBlue)
        }
        OutlinedButton(onClick = { onNavigate(Routes.SETTINGS) }, modifier = Modifier.fillMaxWidth()) {
            Text("Settings", color = RetroPalette.NeonBlue)
        }
        OutlinedButton(onClick = { onNavigate(Routes.HOW_TO_PLAY) }, modifier = Modifier.fillMaxWidth()) {
            Text("How to Play", color = RetroPalette.NeonBlue)
        }
    }
}
