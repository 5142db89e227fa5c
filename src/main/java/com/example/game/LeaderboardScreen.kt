package com.example.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LeaderboardScreen(viewModel: GameViewModel, onBack: () -> Unit) {
    val entries by viewModel.topScores.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("LEADERBOARD", color = RetroPalette.LightningYellow, style = MaterialTheme.typography.headlineMedium)
        if (entries.isEmpty()) {
            Text("No scores yet. Play a game to set one!", color = Color.White)
        }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            itemsIndexed(entries) { index, entry ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(RetroPalette.CardBackground).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("#${index + 1}", color = RetroPalette.NeonBlue)
                    // G marks a score saved under a Google account.
                    Text(
                        entry.playerName + if (entry.isGoogleAccount) " (G)" else "",
                        color = Color.White,
                        modifier = Modifier.weight(1f)
                    )
                    Text("${entry.score}", color = RetroPalette.GlowGreen)
                    Text("Lv ${entry.level}", color = RetroPalette.FlameOrange)
                }
            }
        }
        Button(onClick = onBack) { Text("Back") }
    }
}
