package com.example.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.delay

@Composable
fun GamePlayScreen(viewModel: GameViewModel, onNavigate: (String) -> Unit) {
    val state = viewModel.gameState
    val running = state == GameState.PLAYING && !viewModel.isPaused

    // The game loop: one tick per calculateTickDelay() while playing and not paused.
    LaunchedEffect(running) {
        viewModel.updateBgmState(running)
        while (viewModel.gameState == GameState.PLAYING && !viewModel.isPaused) {
            delay(viewModel.calculateTickDelay())
            viewModel.gameTick()
        }
    }
    LaunchedEffect(state) {
        if (state == GameState.MENU) onNavigate(Routes.MAIN_MENU)
    }
    // The music stops when the screen goes, also by Back in the middle of a game.
    DisposableEffect(Unit) {
        onDispose { viewModel.updateBgmState(false) }
    }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        StatusLine(viewModel)
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            Board(viewModel)
            when (state) {
                GameState.LEVEL_CLEAR -> LevelClearPanel(viewModel)
                GameState.GAME_OVER, GameState.GAME_COMPLETE -> GameEndPanel(viewModel)
                else -> {}
            }
        }
        Controls(viewModel)
    }
}

@Composable
private fun StatusLine(viewModel: GameViewModel) {
    val mode = if (viewModel.isDailyChallenge) "DAILY  " else ""
    val frenzy = if (viewModel.frenzyTimerMs > 0) "  FRENZY!" else ""
    Text(
        "${mode}LV ${viewModel.levelNumber}  SCORE ${viewModel.score}  TIME ${viewModel.timeRemainingSec}s",
        color = RetroPalette.GlowGreen
    )
    Text(
        "DNA ${viewModel.dnaCount}  ${viewModel.currentEvolution.stageName}  x${viewModel.comboMultiplier}$frenzy",
        color = viewModel.currentEvolution.color
    )
}

@Composable
private fun Board(viewModel: GameViewModel) {
    Canvas(
        modifier = Modifier
            .aspectRatio(viewModel.gridWidth.toFloat() / viewModel.gridHeight)
            .background(RetroPalette.ShadowPurple)
            .testTag("board")
            .pointerInput(viewModel.isSwipeMode) {
                if (!viewModel.isSwipeMode) return@pointerInput
                var total = Offset.Zero
                detectDragGestures(
                    onDragStart = { total = Offset.Zero },
                    onDragEnd = {
                        viewModel.handleInputDirection(
                            if (abs(total.x) > abs(total.y)) {
                                if (total.x > 0) Direction.RIGHT else Direction.LEFT
                            } else {
                                if (total.y > 0) Direction.DOWN else Direction.UP
                            }
                        )
                    }
                ) { change, drag ->
                    change.consume()
                    total += drag
                }
            }
    ) {
        val cell = size.width / viewModel.gridWidth
        fun cellRect(p: Point, color: Color, inset: Float = 1f) = drawRect(
            color,
            Offset(p.x * cell + inset, p.y * cell + inset),
            Size(cell - 2 * inset, cell - 2 * inset)
        )
        translate(viewModel.screenShakeX, viewModel.screenShakeY) {
            if (viewModel.showGrid) drawGrid(viewModel, cell)
            for (obs in viewModel.obstacles) {
                cellRect(obs.pos, if (obs.isDestructible) Color(0xFF8E8E93) else Color(0xFF48484A))
            }
            for (portal in listOfNotNull(viewModel.levelPortal, viewModel.customPortal)) {
                val color = if (portal === viewModel.customPortal) EvolutionStage.VOID.color else RetroPalette.LaserPink
                for (p in listOf(portal.posA, portal.posB)) {
                    drawCircle(color, cell / 2.2f, Offset((p.x + 0.5f) * cell, (p.y + 0.5f) * cell), style = Stroke(cell / 6))
                }
            }
            for (item in viewModel.food) {
                drawCircle(item.type.color, cell / 2.5f, Offset((item.pos.x + 0.5f) * cell, (item.pos.y + 0.5f) * cell))
            }
            viewModel.boss?.let { cellRect(it.pos, it.color, 0f) }
            val snakeColor = viewModel.currentEvolution.color
            val alpha = if (viewModel.ghostDurationMs > 0) 0.5f else 1f
            viewModel.snake.forEachIndexed { i, p ->
                cellRect(p, if (i == 0) Color.White.copy(alpha = alpha) else snakeColor.copy(alpha = alpha))
            }
            for (particle in viewModel.particles) {
                drawCircle(
                    particle.color.copy(alpha = (particle.life / particle.maxLife).coerceIn(0f, 1f)),
                    particle.size / 2,
                    Offset(particle.x * cell, particle.y * cell)
                )
            }
        }
        if (viewModel.flashOpacity > 0f) drawRect(Color.White.copy(alpha = viewModel.flashOpacity.coerceIn(0f, 1f)))
    }
}

private fun DrawScope.drawGrid(viewModel: GameViewModel, cell: Float) {
    val line = Color.White.copy(alpha = 0.08f)
    for (x in 0..viewModel.gridWidth) drawLine(line, Offset(x * cell, 0f), Offset(x * cell, size.height))
    for (y in 0..viewModel.gridHeight) drawLine(line, Offset(0f, y * cell), Offset(size.width, y * cell))
}

@Composable
private fun Controls(viewModel: GameViewModel) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        val compact = Modifier.weight(1f)
        val padding = PaddingValues(4.dp)
        OutlinedButton(onClick = { viewModel.isPaused = !viewModel.isPaused }, compact, contentPadding = padding) {
            Text(if (viewModel.isPaused) "Resume" else "Pause", color = RetroPalette.NeonBlue)
        }
        val stage = viewModel.currentEvolution.ordinal
        if (stage >= EvolutionStage.GHOST.ordinal) {
            Button(onClick = { viewModel.triggerGhostPhase() }, compact, contentPadding = padding) { Text("Ghost") }
        }
        if (stage >= EvolutionStage.THUNDER.ordinal) {
            Button(onClick = { viewModel.triggerThunderDash() }, compact, contentPadding = padding) { Text("Dash") }
        }
        if (stage >= EvolutionStage.VOID.ordinal) {
            Button(onClick = { viewModel.triggerVoidPortal() }, compact, contentPadding = padding) { Text("Portal") }
        }
    }
    if (!viewModel.isSwipeMode) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Button(onClick = { viewModel.handleInputDirection(Direction.UP) }) { Text("Up") }
            Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                Button(onClick = { viewModel.handleInputDirection(Direction.LEFT) }) { Text("Left") }
                Button(onClick = { viewModel.handleInputDirection(Direction.RIGHT) }) { Text("Right") }
            }
            Button(onClick = { viewModel.handleInputDirection(Direction.DOWN) }) { Text("Down") }
        }
    }
}

@Composable
private fun LevelClearPanel(viewModel: GameViewModel) {
    Panel {
        Text("LEVEL ${viewModel.levelNumber} CLEAR!", color = RetroPalette.GlowGreen, style = MaterialTheme.typography.headlineSmall)
        Text("★".repeat(viewModel.lastLevelStars) + "☆".repeat(3 - viewModel.lastLevelStars), color = RetroPalette.LightningYellow)
        Button(onClick = { viewModel.proceedToNextLevel() }) { Text("Next level") }
    }
}

@Composable
private fun GameEndPanel(viewModel: GameViewModel) {
    var name by remember { mutableStateOf(viewModel.getLastEnteredName()) }
    Panel {
        val complete = viewModel.gameState == GameState.GAME_COMPLETE
        Text(
            if (complete) "GAME COMPLETE!" else "GAME OVER",
            color = if (complete) RetroPalette.GlowGreen else RetroPalette.LaserPink,
            style = MaterialTheme.typography.headlineSmall
        )
        Text("Score: ${viewModel.score}", color = Color.White)
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Your name") }, singleLine = true)
        Button(onClick = {
            viewModel.saveLastEnteredName(name)
            viewModel.submitLeaderboardScore(name)
        }) { Text("Save") }
        Button(onClick = { viewModel.showGoogleSignInDialog = true }) { Text("Sign in with Google") }
        OutlinedButton(onClick = { viewModel.gameState = GameState.MENU }) { Text("Menu", color = RetroPalette.NeonBlue) }
    }
}

@Composable
private fun Panel(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.background(RetroPalette.CardBackground.copy(alpha = 0.95f)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}
