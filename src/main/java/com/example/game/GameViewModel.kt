/*
 * Holds the whole state of a grid snake game for the UI and runs the game rules on it. `gameTick`
 * is the per-move entry point: it moves obstacles, checks crashes, moves the head through portals,
 * handles food and then moves the boss. Two coroutines started in `init` count down the
 * millisecond timers, the particles and the seconds clock between ticks. Settings and sign-in
 * values are read from shared preferences when the object is built and written back on each
 * change. Scores go to the leaderboard repository only when they beat the player's stored best.
 */
package com.example.game

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.LeaderboardDatabase
import com.example.data.LeaderboardEntry
import com.example.data.LeaderboardRepository
import com.example.haptic.RetroHapticManager
import com.example.sound.RetroSoundManager
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The context is kept for the lifetime of the view model, because it is used to open preferences
 * and the database and to show toasts after a score save.
 */
class GameViewModel(private val context: Context) : ViewModel() {
    /**
     * Every setting, the sign-in fields and the last guest name are stored under separate keys in
     * this one private preferences file.
     */
    private val sharedPrefs = context.getSharedPreferences("snake_evolved_prefs", Context.MODE_PRIVATE)

    // Leaderboard database
    private val leaderboardDb = LeaderboardDatabase.getDatabase(context)
    /**
     * Public so callers can query the leaderboard directly; `topScores`, `getPersonalBest` and
     * `submitLeaderboardScore` go through the same instance.
     */
    val leaderboardRepository = LeaderboardRepository(leaderboardDb.leaderboardDao())

    // StateFlow for persistent top 10 scores
    val topScores: StateFlow<List<LeaderboardEntry>> = leaderboardRepository.top10
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Sound & Haptic
    val soundManager = RetroSoundManager().apply { setSoundEnabled(sharedPrefs.getBoolean("sound_enabled", true)) }
    /**
     * Both managers start with the stored flags, so they agree with `isSoundEnabled` and
     * `isVibrationEnabled` before any toggle is called.
     */
    val hapticManager = RetroHapticManager(context).apply { isVibrationEnabled = sharedPrefs.getBoolean("vibration_enabled", true) }

    // Settings states
    var isSoundEnabled by mutableStateOf(sharedPrefs.getBoolean("sound_enabled", true))
        private set
    var isVibrationEnabled by mutableStateOf(sharedPrefs.getBoolean("vibration_enabled", true))
        private set
    var showGrid by mutableStateOf(sharedPrefs.getBoolean("show_grid", true))
        private set
    var isSwipeMode by mutableStateOf(sharedPrefs.getBoolean("swipe_mode", true))
        private set
    /**
     * Has a public setter and is not persisted; the frame loop, the seconds timer and
     * `resumeAudio` all treat a paused game as stopped.
     */
    var isPaused by mutableStateOf(false)

    // Google Sign In & Local Auto-Save states
    var isLoggedIn by mutableStateOf(sharedPrefs.getBoolean("logged_in", false))
        private set
    /**
     * A missing preference becomes an empty string, so these fields are never null.
     */
    var googleDisplayName by mutableStateOf(sharedPrefs.getString("google_name", "") ?: "")
        private set
    var googleEmail by mutableStateOf(sharedPrefs.getString("google_email", "") ?: "")
        private set
    var isAutoSaveEnabled by mutableStateOf(sharedPrefs.getBoolean("auto_save", true))
        private set
    var showGoogleSignInDialog by mutableStateOf(false)

    /**
     * The flag is read only by `handleGameOver`, so a change takes effect at the next game over.
     */
    fun setAutoSave(enabled: Boolean) {
        isAutoSaveEnabled = enabled
        sharedPrefs.edit().putBoolean("auto_save", enabled).apply()
    }

    /**
     * Compose state and preferences are updated together, so a restarted app is still signed in.
     */
    fun loginWithGoogle(name: String, email: String) {
        isLoggedIn = true
        googleDisplayName = name
        googleEmail = email
        sharedPrefs.edit()
            .putBoolean("logged_in", true)
            .putString("google_name", name)
            .putString("google_email", email)
            .apply()
    }

    /**
     * Writes empty strings instead of removing the keys, which reads back the same as a fresh
     * install.
     */
    fun logout() {
        isLoggedIn = false
        googleDisplayName = ""
        googleEmail = ""
        sharedPrefs.edit()
            .putBoolean("logged_in", false)
            .putString("google_name", "")
            .putString("google_email", "")
            .apply()
    }

    // Last manually entered username
    fun getLastEnteredName(): String {
        return sharedPrefs.getString("last_entered_name", "") ?: ""
    }

    /**
     * This stored name is what `getPersonalBest` uses to find a guest's best score.
     */
    fun saveLastEnteredName(name: String) {
        sharedPrefs.edit().putString("last_entered_name", name).apply()
    }

    // After Google sign-in: log in and, on an end screen, submit the score
    fun handleGoogleSignInSuccess(name: String, email: String) {
        // Signing in first matters: `getPersonalBest`, called inside the submit, then looks the
        // best score up by this email rather than by a guest name.
        loginWithGoogle(name, email)
        if (gameState == GameState.GAME_OVER || gameState == GameState.GAME_COMPLETE) {
            submitLeaderboardScore(name, true, email, true)
        }
    }

    // Game Modes
    var isDailyChallenge by mutableStateOf(false)
        private set
    /**
     * Created lazily by `getActiveRandom` and set to null by `startGame` and `setupLevel`, so each
     * level starts a fresh seeded sequence.
     */
    private var seededRandom: Random? = null

    /**
     * Whole days since the epoch in UTC, so every device gets the same value for the whole day.
     */
    fun getDailySeedValue(): Long = System.currentTimeMillis() / (1000 * 60 * 60 * 24)

    /**
     * Normal games use the shared default generator. Daily games seed with day × 100 + level, so
     * with a day value of 20000 on level 3 the seed is 2000003. The level layout, the food spawns
     * and the boss rolls then repeat for anyone playing that day, as long as the same draws happen
     * in the same order.
     */
    private fun getActiveRandom(): Random {
        return if (!isDailyChallenge) Random.Default
        else seededRandom ?: Random(getDailySeedValue() * 100 + levelNumber).also { seededRandom = it }
    }

    // Screen Shake animation state
    var screenShakeX by mutableStateOf(0f)
        private set
    var screenShakeY by mutableStateOf(0f)
        private set

    /**
     * Launches its own coroutine, so calls can overlap; the last writer sets the offset each
     * frame, and each call ends by zeroing it.
     */
    fun triggerScreenShake(intensity: Float, durationMs: Long) {
        viewModelScope.launch {
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < durationMs) {
                val currentElapsed = System.currentTimeMillis() - start
                // Linear decay: with intensity 30 at half the duration, the offset on each axis
                // lies within ±15.
                val progress = currentElapsed.toFloat() / durationMs
                val currentPx = intensity * (1f - progress)
                // Uses the default generator, so shaking never consumes draws from the daily
                // seeded sequence.
                screenShakeX = (Random.nextFloat() * 2f - 1f) * currentPx
                screenShakeY = (Random.nextFloat() * 2f - 1f) * currentPx
                delay(16)
            }
            screenShakeX = 0f
            screenShakeY = 0f
        }
    }

    // Normal Single Player Mode (1-10)
    fun startNormalGame() {
        // Clearing the daily flag before `startGame` makes `getActiveRandom` return the default
        // generator for the whole run.
        isDailyChallenge = false
        seededRandom = null
        startGame(1)
    }

    // Daily Challenge Mode
    fun startDailyChallenge() {
        isDailyChallenge = true
        seededRandom = null
        startGame(1)
    }

    /**
     * Resets the run totals before `setupLevel`, because `setupLevel` reads `levelNumber` for the
     * crystal chance and the seeded generator. `gameState` becomes PLAYING last, so the loops and
     * ticks never see a half-built level.
     */
    fun startGame(startAtLevel: Int = 1) {
        seededRandom = null
        levelNumber = startAtLevel
        lastLevelStars = 0
        score = 0
        dnaCount = 0
        currentEvolution = EvolutionStage.STARTER
        resetCombo()
        setupLevel(levelNumber)
        gameState = GameState.PLAYING
    }

    // Start or stop background music
    fun updateBgmState(isPlayingAndNotPaused: Boolean) {
        // A single switch for the UI: start when true, stop when false.
        if (isPlayingAndNotPaused) soundManager.startBgm() else soundManager.stopBgm()
    }

    /**
     * Each toggle flips the Compose state, pushes the value to the manager where there is one, and
     * persists it asynchronously with `apply`.
     */
    fun toggleSound() {
        isSoundEnabled = !isSoundEnabled
        soundManager.setSoundEnabled(isSoundEnabled)
        sharedPrefs.edit().putBoolean("sound_enabled", isSoundEnabled).apply()
    }

    fun toggleVibration() {
        isVibrationEnabled = !isVibrationEnabled
        hapticManager.isVibrationEnabled = isVibrationEnabled
        sharedPrefs.edit().putBoolean("vibration_enabled", isVibrationEnabled).apply()
    }

    fun toggleGrid() {
        showGrid = !showGrid
        sharedPrefs.edit().putBoolean("show_grid", showGrid).apply()
    }

    fun toggleSwipeMode() {
        isSwipeMode = !isSwipeMode
        sharedPrefs.edit().putBoolean("swipe_mode", isSwipeMode).apply()
    }

    // Remembers whether music was running when the app went to the background
    private var wasBgmActiveBeforeLifecyclePause = false

    /**
     * Records whether music was playing before pausing, so `resumeAudio` only restarts music that
     * the lifecycle pause interrupted.
     */
    fun pauseAudio() {
        wasBgmActiveBeforeLifecyclePause = soundManager.isBgmRunning
        soundManager.pauseBgm()
        soundManager.cancelAllSounds()
    }

    /**
     * Music restarts only if it was running, the game is still PLAYING and the player has not
     * paused. The flag is then cleared, so a second resume does nothing.
     */
    fun resumeAudio() {
        if (wasBgmActiveBeforeLifecyclePause && gameState == GameState.PLAYING && !isPaused) {
            soundManager.startBgm()
        }
        wasBgmActiveBeforeLifecyclePause = false
    }

    /**
     * Unlike `pauseAudio`, this keeps no memory, so a following `resumeAudio` does not restart
     * music.
     */
    fun stopAudio() {
        soundManager.stopBgm()
        soundManager.cancelAllSounds()
    }

    // game state
    var gameState by mutableStateOf(GameState.MENU)

    /**
     * Signed-in players are looked up by their Google email; guests are looked up by the last
     * entered name.
     */
    suspend fun getPersonalBest(): Int {
        val name = if (isLoggedIn) googleDisplayName else {
            // The guest name is the one saveLastEnteredName keeps with the other settings.
            getLastEnteredName()
        }
        // This is the same fallback that `submitLeaderboardScore` uses for blank names, so a
        // nameless guest is saved and looked up under one name.
        val lookupName = name.ifBlank { "Unidentified Reptile" }
        return if (isLoggedIn) {
            leaderboardRepository.getBestScoreForGoogleUser(googleEmail)
        } else {
            leaderboardRepository.getBestScoreForGuestUser(lookupName)
        }
    }
    /**
     * Runs from 1 and is changed only by `startGame` and `proceedToNextLevel`. Levels 10 and above
     * share the top speed, obstacle pace and completion rules.
     */
    var levelNumber by mutableStateOf(1)
        private set
    /**
     * Set by `handleLevelClear` from the remaining time (1 to 3) and reset to 0 when a new run
     * starts.
     */
    var lastLevelStars by mutableStateOf(0)
        private set

    // Stats
    var score by mutableStateOf(0)
    var dnaCount by mutableStateOf(0)
    var currentEvolution by mutableStateOf(EvolutionStage.STARTER)
    /**
     * Loaded from the level config in `setupLevel` and counted down once a second by the timer
     * coroutine while PLAYING and not paused.
     */
    var timeRemainingSec by mutableStateOf(60)
    var comboCount by mutableStateOf(0)
    /**
     * Goes 1 → 2 on the third item of a combo and → 3 on the fifth, and is back to 1 when the
     * combo timer runs out.
     */
    var comboMultiplier by mutableStateOf(1)
    /**
     * Set to 5 s on each item eaten and drained by the frame loop; the combo resets when it
     * reaches zero.
     */
    var comboTimerSec by mutableStateOf(0f)
    /**
     * Non-zero means frenzy: the score is doubled in `handleFoodEaten` and the tick delay is
     * halved in `calculateTickDelay`.
     */
    var frenzyTimerMs by mutableStateOf(0L)
    /**
     * While the duration is positive, the snake passes through obstacles, itself and the boss. The
     * cooldown blocks the next activation.
     */
    var ghostDurationMs by mutableStateOf(0L)
    var ghostCooldownMs by mutableStateOf(0L)
    /**
     * Limits the void portal to one per level; `setupLevel` clears it.
     */
    var hasCreatedPortalThisLevel by mutableStateOf(false)
    /**
     * Set to 1 on evolution and faded to 0 over 400 ms by the frame loop.
     */
    var flashOpacity by mutableStateOf(0f)

    // Game Board
    val gridWidth = 20
    val gridHeight = 24
    /**
     * The head is at index 0 and the tail is the last element; a move inserts at the front and
     * drops the back.
     */
    val snake = mutableStateListOf<Point>()
    var snakeDirection by mutableStateOf(Direction.RIGHT)
    /**
     * Buffers the requested turn until the next tick applies it, so at most one turn happens per
     * move.
     */
    private var nextDirection = Direction.RIGHT

    /**
     * `findEmptySpots` keeps new items off the snake, other food, obstacles, portals and the boss.
     */
    val food = mutableStateListOf<FoodItem>()
    val obstacles = mutableStateListOf<Obstacle>()
    var levelPortal by mutableStateOf<GamePortal?>(null)
    var customPortal by mutableStateOf<GamePortal?>(null)
    var boss by mutableStateOf<BossEntity?>(null)
    val particles = mutableStateListOf<Particle>()
    /**
     * Set to 12 by ice and decremented once per tick; while it is above zero, obstacles stop
     * moving.
     */
    var iceFreezeTicks by mutableStateOf(0)
    /**
     * True right after a warp, so the head that lands on the exit cell is not sent straight back
     * through the pair on the next tick.
     */
    private var justPortaledTick = false

    // Tick counter used to pace obstacle movement
    private var tickCount = 0

    // Background loops for per-frame timers and the countdown clock
    init {
        // ~60 FPS loop for timers, flash fade and particles
        viewModelScope.launch {
            // The delta is measured even while not playing, so resuming does not produce one large
            // jump in the timers.
            var lastFrameTime = System.currentTimeMillis()
            while (true) {
                val currentTime = System.currentTimeMillis()
                // Usually about 16 ms, but a slow frame yields a bigger delta, and the timers
                // still drain by real elapsed time.
                val deltaMs = currentTime - lastFrameTime
                lastFrameTime = currentTime

                if (gameState == GameState.PLAYING && !isPaused) {
                    // Update frenzy state
                    if (frenzyTimerMs > 0) {
                        // Clamped at zero so it never goes negative. The sound manager is told as
                        // soon as the frenzy ends.
                        frenzyTimerMs = maxOf(0, frenzyTimerMs - deltaMs)
                        soundManager.setFrenzyActive(frenzyTimerMs > 0)
                    } else {
                        soundManager.setFrenzyActive(false)
                    }

                    // Update ghost timers
                    if (ghostDurationMs > 0) {
                        ghostDurationMs = maxOf(0, ghostDurationMs - deltaMs)
                    }
                    if (ghostCooldownMs > 0) {
                        ghostCooldownMs = maxOf(0, ghostCooldownMs - deltaMs)
                    }

                    // Update combo timer
                    if (comboTimerSec > 0f) {
                        comboTimerSec = maxOf(0f, comboTimerSec - (deltaMs / 1000f))
                        // Running out of combo time is the only place where a combo breaks; eating
                        // refreshes the timer instead.
                        if (comboTimerSec <= 0f) resetCombo()
                    }

                    updateParticles(deltaMs)

                    // Slide off flash screen effect quickly over 400ms
                    if (flashOpacity > 0f) {
                        // Dividing by 400 drains an opacity of 1 to 0 in 400 ms regardless of
                        // frame rate.
                        flashOpacity = maxOf(0f, flashOpacity - (deltaMs / 400f))
                    }
                } else {
                    // Particles keep animating outside PLAYING and in a pause, so crash and clear
                    // bursts finish on the end screens.
                    updateParticles(deltaMs)
                }

                // About 60 updates a second; the loop runs for as long as `viewModelScope` is
                // alive.
                delay(16)
            }
        }

        // Timer coroutine updates every 1 second
        viewModelScope.launch {
            while (true) {
                // Pauses and other states skip the decrement but keep the one-second rhythm, so
                // the clock freezes rather than drifts.
                delay(1000)
                if (gameState == GameState.PLAYING && !isPaused) {
                    if (timeRemainingSec > 0) {
                        timeRemainingSec--
                        if (timeRemainingSec <= 0) {
                            // Time running out ends the run the same way a crash does, without
                            // crash effects.
                            handleGameOver()
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears per-level state. The order matters: obstacles and the boss come before the portals
     * and food, so `findEmptySpots` avoids them.
     */
    fun setupLevel(lvl: Int) {
        seededRandom = null
        val config = LevelFactory.getLevel(lvl)
        timeRemainingSec = config.timeLimitSec
        hasCreatedPortalThisLevel = false
        customPortal = null
        ghostDurationMs = 0L
        frenzyTimerMs = 0L
        justPortaledTick = false
        iceFreezeTicks = 0

        snake.clear()
        val startY = gridHeight / 2
        // A four-cell horizontal snake on row 12 (24 / 2), with the head at x = 6 facing right.
        snake.add(Point(6, startY))
        snake.add(Point(5, startY))
        snake.add(Point(4, startY))
        snake.add(Point(3, startY))
        snakeDirection = Direction.RIGHT
        // Also resets the buffered turn, so an input from the last level cannot apply on the first
        // tick.
        nextDirection = Direction.RIGHT

        obstacles.clear()
        obstacles.addAll(LevelFactory.generateObstaclesForPattern(config.obstaclePattern, gridWidth, gridHeight))

        // Spawn the level's portal pair
        spawnLevelPortals()

        // Spawn boss if level requires
        if (config.obstaclePattern.contains("BOSS")) {
            // The boss starts two cells from the right edge (x = 17 on the 20-wide grid), on row
            // 3.
            boss = BossEntity(Point(gridWidth - 3, 3))
        } else {
            boss = null
        }

        food.clear()
        // Spawn a regular apple
        spawnFood(FoodType.APPLE)
        // Spawn a chili
        spawnFood(FoodType.CHILI)
        // Make PREMIUM CRYSTAL rarer as levels rise (Level 1 starts at ~45%, Level 10 is ~10%)
        val crystalChance = maxOf(0.1f, 0.45f - (levelNumber - 1) * 0.045f)
        // The chance falls by 0.045 per level but never below 0.1: level 1 gives 0.45, level 5
        // gives 0.27, and level 10 would give 0.045 and so uses 0.1.
        if (getActiveRandom().nextFloat() < crystalChance) {
            spawnFood(FoodType.CRYSTAL)
        }
    }

    /**
     * Ignored outside PLAYING. A direct reversal of the current heading is dropped; otherwise the
     * latest input replaces any earlier one.
     */
    fun handleInputDirection(dir: Direction) {
        if (gameState != GameState.PLAYING) return
        if (!snakeDirection.isOpposite(dir)) {
            nextDirection = dir
        }
    }

    // Evolve action: activates phase shift (cooldown 10 secs)
    fun triggerGhostPhase() {
        // Needs GHOST or a later stage. The 10 s cooldown starts together with the 3 s phase, so
        // the next activation is possible 7 s after the phase ends.
        if (currentEvolution.ordinal >= EvolutionStage.GHOST.ordinal && ghostCooldownMs <= 0) {
            ghostDurationMs = 3000L // 3 seconds phase
            ghostCooldownMs = 10000L // 10 seconds cooldown
            soundManager.playIceSound()
            hapticManager.vibrateEvolve()
            spawnBurstParticles(snake.first(), EvolutionStage.GHOST.color, 25)
        }
    }

    // Evolve action: lightning dash
    fun triggerThunderDash() {
        // Moves the head up to three cells at once. A blocked cell still ends up in the path for
        // the effects, but the dash then crashes instead of moving the snake.
        if (currentEvolution.ordinal >= EvolutionStage.THUNDER.ordinal) {
            // Dash forward 3 cells, smashing destructible obstacles once Fire is unlocked
            val dir = snakeDirection
            val destPoints = mutableListOf<Point>()
            var currentPos = snake.first()
            var dashBlocked = false
            for (i in 1..3) {
                // Steps one cell from the running position, so each step builds on the one before.
                val nextPos = currentPos.translate(dir, gridWidth, gridHeight, true)
                // An active ghost phase skips the obstacle test completely, so the dash passes
                // through without breaking anything.
                if (isPosObstacle(nextPos) && ghostDurationMs <= 0L) {
                    // Destructible obstacles break; anything else stops the dash
                    if (currentEvolution.ordinal >= EvolutionStage.FIRE.ordinal && isObstacleDestructible(nextPos)) {
                        // Destroy brick
                        obstacles.removeAll { it.pos == nextPos }
                        spawnBurstParticles(nextPos, EvolutionStage.FIRE.color, 15)
                        soundManager.playCrashSound()
                    } else {
                        dashBlocked = true
                    }
                }
                currentPos = nextPos
                // The blocking cell is added before the break, so its particles show where the
                // dash hit.
                destPoints.add(currentPos)
                if (dashBlocked) break
            }

            // Draw flames / visuals
            for (p in destPoints) {
                spawnBurstParticles(p, EvolutionStage.THUNDER.color, 10)
            }

            // A blocked dash ends the run with the usual crash effects before the snake moves.
            if (dashBlocked) {
                handleCrashImpact()
                return
            }

            // Instantly relocate head
            for (i in destPoints.indices) {
                // Each step adds a head and drops the tail, so the length stays the same.
                snake.add(0, destPoints[i])
                snake.removeLast()
            }
            soundManager.playFrenzySound()
            hapticManager.vibrateEat()
            // Only the landing cell is checked for food, and eating there spawns an apple instead
            // of a random type.
            checkFoodCollision(destPoints.last())
        }
    }

    // Evolve action: open Infinite Void wormhole between head and tail
    fun triggerVoidPortal() {
        // Needs VOID or a later stage and works once per level. The pair joins the head's and
        // tail's cells as they are now, and `gameTick` uses it like the level portal.
        if (currentEvolution.ordinal >= EvolutionStage.VOID.ordinal && !hasCreatedPortalThisLevel) {
            hasCreatedPortalThisLevel = true
            val head = snake.first()
            val tail = snake.last()
            // Stored apart from `levelPortal`, so both pairs can be active; `gameTick` checks the
            // level pair first.
            customPortal = GamePortal(head, tail, true)
            soundManager.playPortaledSound()
            hapticManager.vibrateEvolve()
            spawnBurstParticles(head, EvolutionStage.VOID.color, 20)
            spawnBurstParticles(tail, EvolutionStage.VOID.color, 20)
        }
    }

    // Main gameplay tick
    fun gameTick() {
        // Only PLAYING ticks do anything. `isPaused` is not checked here, so the caller has to
        // stop calling while paused.
        if (gameState != GameState.PLAYING) return

        // Handle freeze tick countdown
        if (iceFreezeTicks > 0) iceFreezeTicks--

        tickCount++

        // 1. Move obstacles
        val moveEveryTicks = when (levelNumber) {
            6 -> 3
            7 -> 2
            8 -> 2
            9 -> 1
            10 -> 1
            else -> 4
        }
        // Levels 1–5 move obstacles every 4th tick, level 6 every 3rd, levels 7–8 every 2nd and
        // levels 9–10 every tick. An active ice freeze stops all movement.
        val moveObs = (tickCount % moveEveryTicks == 0) && (iceFreezeTicks <= 0)
        if (moveObs) {
            for (obs in obstacles) {
                if (obs.isMoving) {
                    var nextPos = obs.pos.translate(obs.direction, gridWidth, gridHeight, false)
                    val isOutOfBoundsMove = nextPos.x < 0 || nextPos.x >= gridWidth || nextPos.y < 0 || nextPos.y >= gridHeight
                    // Check for collision with other static walls
                    val hitsWall = !isOutOfBoundsMove && obstacles.any { !it.isMoving && it.pos == nextPos }

                    // Hitting an edge or a static wall reverses a mover. Other moving obstacles
                    // are not checked, so two movers can share a cell.
                    if (isOutOfBoundsMove || hitsWall) {
                        // Reverse direction
                        obs.direction = when (obs.direction) {
                            Direction.UP -> Direction.DOWN
                            Direction.DOWN -> Direction.UP
                            Direction.LEFT -> Direction.RIGHT
                            Direction.RIGHT -> Direction.LEFT
                        }
                        nextPos = obs.pos.translate(obs.direction, gridWidth, gridHeight, false)
                    }

                    // After flip, confirm if valid; if still looping back or invalid, just skip moving
                    if (nextPos.x >= 0 && nextPos.x < gridWidth && nextPos.y >= 0 && nextPos.y < gridHeight) {
                        // If the reversed step is also off the grid, the obstacle stays where it
                        // is this tick.
                        obs.pos = nextPos
                    }
                }
            }
        }

        // 2. Check if snake hits moving obstacle before moving!
        val isGhost = ghostDurationMs > 0
        // Obstacles that moved onto any body cell end the run before the head moves, unless ghost
        // is active.
        if (!isGhost) {
            if (obstacles.any { snake.contains(it.pos) }) {
                handleCrashImpact()
                return
            }
        }

        // 3. Move character head
        snakeDirection = nextDirection
        // The buffered turn is applied only here, once per tick.
        val currentHead = snake.first()
        val nextHeadPos = currentHead.translate(snakeDirection, gridWidth, gridHeight, true)

        // Reset justPortaledTick if snake head is physically no longer on any portal block
        if (justPortaledTick) {
            // The warp flag clears only after the head has stepped off both portal pairs, so a
            // head sitting on an exit cannot warp twice.
            val head = snake.first()
            val onLevelPortal = levelPortal != null && (head == levelPortal?.posA || head == levelPortal?.posB)
            val onCustomPortal = customPortal != null && (head == customPortal?.posA || head == customPortal?.posB)
            if (!onLevelPortal && !onCustomPortal) {
                justPortaledTick = false
            }
        }

        // Fire Evolution: head smashes destructible obstacles!
        if (isPosObstacle(nextHeadPos) && !isGhost) {
            // FIRE or a later stage breaks a destructible block in the head's path and the head
            // moves into the freed cell. Any other obstacle, or an off-grid cell, crashes.
            if (currentEvolution.ordinal >= EvolutionStage.FIRE.ordinal && isObstacleDestructible(nextHeadPos)) {
                obstacles.removeAll { it.pos == nextHeadPos }
                spawnBurstParticles(nextHeadPos, EvolutionStage.FIRE.color, 22)
                soundManager.playCrashSound()
                hapticManager.vibrateEat()
            } else {
                handleCrashImpact()
                return
            }
        }

        // Off boundary checks are wrapped, so no boundary death.
        // Check crashing into self
        if (snake.contains(nextHeadPos) && !isGhost) {
            // The self check runs before the tail is dropped, so the cell the tail is about to
            // leave still counts as body.
            handleCrashImpact()
            return
        }

        // Add head to snake
        snake.add(0, nextHeadPos)

        // 4. Portal check and transition!
        var warped = false
        // The head is added first and then swapped for the partner cell. A head that enters posA
        // comes out on posB, and the other way round.
        if (!justPortaledTick) {
            levelPortal?.let {
                if (nextHeadPos == it.posA) {
                    // Replaces the entry cell, so the body never holds the portal cell the head
                    // went through.
                    snake[0] = it.posB
                    warped = true
                } else if (nextHeadPos == it.posB) {
                    snake[0] = it.posA
                    warped = true
                }
            }
            customPortal?.let {
                if (nextHeadPos == it.posA) {
                    snake[0] = it.posB
                    warped = true
                } else if (nextHeadPos == it.posB) {
                    snake[0] = it.posA
                    warped = true
                }
            }
            if (warped) {
                // Set only on a warp; the check near the top of the next tick clears it once the
                // head is off every portal.
                justPortaledTick = true
                soundManager.playPortaledSound()
                hapticManager.vibrateEat()
                spawnBurstParticles(snake.first(), RetroPalette.LaserPink, 18)
            }
        }

        // 5. Check food eating
        val consumedHeadPos = snake.first()
        // Uses the head's cell after any warp, so food on a portal exit is eaten on arrival.
        val eatenItem = food.find { it.pos == consumedHeadPos }
        if (eatenItem != null) {
            food.remove(eatenItem)
            // The tail moves on as on any tick; handleFoodEaten then grows or shrinks the snake.
            snake.removeLast()
            // Eating may clear the level or grow the snake, but new food is still spawned
            // afterwards.
            handleFoodEaten(eatenItem)

            // Spawn next random items!
            val rand = getActiveRandom().nextFloat()
            // From level 5 chili takes 0.1 from apple, leaving crystal and portal orb their share.
            val appleProb = if (levelNumber >= 5) 0.35f else 0.45f
            // Cumulative bands: below level 5, apple 0–0.45, chili up to 0.65, ice up to 0.8 and
            // scissors up to 0.9. From level 5, apple and chili share the same 0.65, so the later
            // bands do not move.
            val chiliProb = if (levelNumber >= 5) 0.3f else 0.2f
            val iceProb = 0.15f
            val scissorsProb = 0.10f
            val crystalProb = maxOf(0.01f, 0.06f - (levelNumber - 1) * 0.006f) // ultra rare premium

            // Crystal takes 0.06 − 0.006 × (level − 1), but at least 0.01; the portal orb gets the
            // rest. On level 1 crystal covers 0.9–0.96 and the orb 0.96–1. On level 10 crystal is
            // 0.9–0.91 and the orb 0.91–1.
            val nextType = when {
                rand < appleProb -> FoodType.APPLE
                rand < appleProb + chiliProb -> FoodType.CHILI
                rand < appleProb + chiliProb + iceProb -> FoodType.ICE
                rand < appleProb + chiliProb + iceProb + scissorsProb -> FoodType.SCISSORS
                rand < appleProb + chiliProb + iceProb + scissorsProb + crystalProb -> FoodType.CRYSTAL
                else -> FoodType.PORTAL_ORB
            }

            // With a full board `spawnFood` adds nothing, so the food count can drop.
            spawnFood(nextType)

            // Keep at least two food items on the board
            if (food.size < 2) {
                // This top-up adds at most one apple, and it too can fail on a crowded board.
                spawnFood(FoodType.APPLE)
            }
        } else {
            // Didn't eat! Remove the tail
            if (snake.isNotEmpty()) {
                // Not eating drops the tail, so the length stays the same while the head moves one
                // cell.
                snake.removeLast()
            }
        }

        // 6. Update the boss, if any
        moveBoss()
    }

    /**
     * Used by the dash. Unlike `gameTick`, it leaves the tail alone and refills with an apple.
     */
    private fun checkFoodCollision(p: Point) {
        val eaten = food.find { it.pos == p }
        if (eaten != null) {
            food.remove(eaten)
            handleFoodEaten(eaten)
            spawnFood(FoodType.APPLE)
        }
    }

    /**
     * Does all the bookkeeping for one eaten item: score, DNA, length, combo, the item's effect,
     * evolution and the level-clear check, in that order.
     */
    private fun handleFoodEaten(item: FoodItem) {
        val type = item.type
        soundManager.playEatSound()
        hapticManager.vibrateEat()

        // points
        val multiplier = if (frenzyTimerMs > 0) comboMultiplier * 2 else comboMultiplier
        // The multiplier is read before the combo count goes up. The third item in a row still
        // scores ×1, and only the fourth uses ×2; with frenzy active, ×2 becomes ×4.
        val baseScore = type.scoreValue * multiplier
        score += baseScore
        dnaCount += type.dnaValue

        // Scissors shrink the snake; every other food grows it by one node
        if (type == FoodType.SCISSORS) {
            // Shrink snake by up to 3 tail nodes. Can't let length drop below 2
            val shrinkAmount = minOf(3, snake.size - 2)
            // Never shrinks below two cells. A length of 6 is 6 after the move, then minus 3 → 3;
            // a length of 3 loses one → 2; a length of 2 stays 2.
            if (shrinkAmount > 0) {
                for (i in 0 until shrinkAmount) {
                    if (snake.isNotEmpty()) snake.removeLast()
                }
            }
            // Called after the shrink, which keeps at least two cells, so `first()` is safe here.
            spawnBurstParticles(snake.first(), type.color, 15)
        } else if (snake.isNotEmpty()) {
            // gameTick and the dash have both moved the tail already, so this copy adds one cell.
            snake.add(snake.last())
        }

        // Update combo
        comboCount++
        comboTimerSec = 5.0f // reset combo timer to 5 seconds to eat next item!
        // Reaching exactly 5 also starts a frenzy. Later counts keep the ×3 multiplier until the
        // combo times out.
        when (comboCount) {
            3 -> comboMultiplier = 2
            5 -> {
                comboMultiplier = 3
                triggerFrenzy(5000L) // bonus frenzy!
            }
        }

        // Effects of specific foods
        when (type) {
            // The frenzy is set to 5000 ms, not added, so chains of chili or combo do not stack
            // time.
            FoodType.CHILI -> {
                // trigger Frenzy
                triggerFrenzy(5000L)
                spawnBurstParticles(item.pos, type.color, 20)
            }
            FoodType.ICE -> {
                // Freezes obstacle movement and the boss for 12 ticks each; each is counted down
                // on its own.
                iceFreezeTicks = 12 // 12 ticks freeze
                boss?.let { it.frozenTicksRemaining = 12 } // Actively freeze the boss!
                soundManager.playIceSound()
                spawnBurstParticles(item.pos, type.color, 20)
            }
            FoodType.PORTAL_ORB -> {
                // Puts the level portal pair on two new empty cells; if fewer than two are found,
                // the old pair stays.
                spawnLevelPortals()
                spawnBurstParticles(item.pos, type.color, 20)
            }
            else -> spawnBurstParticles(item.pos, type.color, 14)
        }

        // Runs after the DNA is added, so the evolution can happen on the same bite that crosses a
        // threshold.
        evaluateEvolution()

        // Check if level score reached
        val lvlConfig = LevelFactory.getLevel(levelNumber)
        // Checked last, so the item's effects are fully applied before the state changes to
        // LEVEL_CLEAR or GAME_COMPLETE.
        if (score >= lvlConfig.targetScore) {
            handleLevelClear()
        }
    }

    /**
     * Replaces any remaining frenzy time with the given duration.
     */
    private fun triggerFrenzy(ms: Long) {
        frenzyTimerMs = ms
        soundManager.setFrenzyActive(true)
        soundManager.playFrenzySound()
        hapticManager.vibrateEvolve()
    }

    /**
     * The highest stage is tested first, so a large DNA jump goes straight to the highest stage
     * reached.
     */
    private fun evaluateEvolution() {
        val newStage = when {
            dnaCount >= EvolutionStage.VOID.dnaThreshold -> EvolutionStage.VOID
            dnaCount >= EvolutionStage.THUNDER.dnaThreshold -> EvolutionStage.THUNDER
            dnaCount >= EvolutionStage.GHOST.dnaThreshold -> EvolutionStage.GHOST
            dnaCount >= EvolutionStage.FIRE.dnaThreshold -> EvolutionStage.FIRE
            else -> EvolutionStage.STARTER
        }

        // Only upgrades. A lower result never downgrades the stage, and the effects fire once per
        // stage.
        if (newStage.ordinal > currentEvolution.ordinal) {
            currentEvolution = newStage
            // Celebration explosion!
            soundManager.playEvolveSound()
            hapticManager.vibrateEvolve()
            flashOpacity = 1.0f
            // 30 units of shake fading out over 600 ms, run in its own coroutine alongside the
            // flash.
            triggerScreenShake(30f, 600L)
            if (snake.isNotEmpty()) {
                spawnBurstParticles(snake.first(), newStage.color, 35)
            }
        }
    }

    /**
     * Off-grid cells count as obstacles, so dashes, the head and the boss all treat the edge like
     * a wall.
     */
    private fun isPosObstacle(p: Point): Boolean {
        if (p.x < 0 || p.x >= gridWidth || p.y < 0 || p.y >= gridHeight) return true
        return obstacles.any { it.pos == p }
    }

    /**
     * A cell without an obstacle reports false, so callers test `isPosObstacle` first.
     */
    private fun isObstacleDestructible(p: Point): Boolean {
        return obstacles.find { it.pos == p }?.isDestructible ?: false
    }

    // Boss AI move logic
    private fun moveBoss() {
        // Called at the end of each tick that did not crash, after the snake has moved.
        val b = boss ?: return

        // A head that runs into the boss crashes too, also when the boss stays put this tick.
        if (snake.contains(b.pos) && ghostDurationMs <= 0L) {
            // This check comes before the freeze check, so touching a frozen boss still crashes
            // unless ghost is active.
            handleCrashImpact()
            return
        }

        // is the boss frozen from an Ice item? if so, skip turn!
        if (b.frozenTicksRemaining > 0) {
            // Each frozen tick is spent here and the boss does not move.
            b.frozenTicksRemaining--
            return
        }

        // The boss moves only when the roll is above the threshold: 55% of ticks normally, 75% on
        // level 8 and 95% on level 10.
        val moveThreshold = when (levelNumber) {
            8 -> 0.25f
            10 -> 0.05f
            else -> 0.45f
        }

        // The boss only moves when the roll beats the level's threshold
        val moveDecision = getActiveRandom().nextFloat()
        // The roll uses the active generator, so boss movement also advances the daily seeded
        // sequence.
        if (moveDecision <= moveThreshold) return

        val head = snake.first()
        val dx = head.x - b.pos.x
        val dy = head.y - b.pos.y

        // A difference of zero counts as negative, so a boss in the head's column or row steps
        // left or up on that axis.
        val nextPosX = Point(b.pos.x + (if (dx > 0) 1 else -1), b.pos.y)
        val nextPosY = Point(b.pos.x, b.pos.y + (if (dy > 0) 1 else -1))

        val posToMove = when {
            levelNumber >= 8 -> {
                // Step along the dominant axis, falling back to the other when blocked
                val moveHorizontal = kotlin.math.abs(dx) > kotlin.math.abs(dy)
                // If the differences are equal, the vertical step is the main direction.
                val primaryDir = if (moveHorizontal) nextPosX else nextPosY
                val secondaryDir = if (moveHorizontal) nextPosY else nextPosX

                // If both steps are blocked the boss still takes the main step, so it can move
                // onto an obstacle. Below level 8 it always takes the axis step without any
                // obstacle check.
                if (!isPosObstacle(primaryDir) && primaryDir.x in 0 until gridWidth && primaryDir.y in 0 until gridHeight) primaryDir
                else if (!isPosObstacle(secondaryDir) && secondaryDir.x in 0 until gridWidth && secondaryDir.y in 0 until gridHeight) secondaryDir
                else primaryDir
            }
            kotlin.math.abs(dx) > kotlin.math.abs(dy) -> nextPosX
            else -> nextPosY
        }

        // The coordinates are clamped, so the boss never leaves the grid even if its chosen step
        // would.
        b.pos = Point(posToMove.x.coerceIn(0, gridWidth - 1), posToMove.y.coerceIn(0, gridHeight - 1))

        // A boss that moves onto any body cell ends the run unless ghost is active.
        if (snake.contains(b.pos) && ghostDurationMs <= 0L) {
            handleCrashImpact()
        }
    }

    /**
     * Draws the burst at the head before the state changes, so it plays on the end screen.
     */
    private fun handleCrashImpact() {
        soundManager.playCrashSound()
        hapticManager.vibrateCrash()
        if (snake.isNotEmpty()) {
            spawnBurstParticles(snake.first(), Color.Red, 40)
        }
        handleGameOver()
    }

    /**
     * Shared by crashes and the timer running out.
     */
    private fun handleGameOver() {
        // The run ends here, so no later tick crashes again. With auto-save on,
        // submitLeaderboardScore moves on to MENU once the save finishes.
        gameState = GameState.GAME_OVER
        // Guests and players with auto-save off stay on GAME_OVER here, with no save started.
        if (isLoggedIn && isAutoSaveEnabled) {
            // Auto-save the score under the signed-in account
            submitLeaderboardScore(googleDisplayName, true, googleEmail, true)
        }
    }

    /**
     * Runs asynchronously. The score and level number are read when the coroutine runs, after the
     * best-score lookup finishes.
     */
    fun submitLeaderboardScore(
        name: String,
        isGoogle: Boolean = false,
        email: String? = null,
        navigateToMenu: Boolean = true,
        onSuccess: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // Blank names are saved under the same fallback name that `getPersonalBest` uses for
            // guests.
            val safeName = name.ifBlank { "Unidentified Reptile" }

            // Only record score if it's technically a new best for the user!
            val bestScore = getPersonalBest()
            // Only a strictly greater score is saved; a tie counts as not beating the best.
            if (score <= bestScore) {
                Toast.makeText(context, "Keep playing to beat your best!", Toast.LENGTH_SHORT).show()
            } else {
                leaderboardRepository.addScore(safeName, score, levelNumber, isGoogle, email)
                Toast.makeText(context, "🏆 New personal best saved!", Toast.LENGTH_SHORT).show()
            }

            // The state changes only after the save or the toast, so the end screen stays until
            // the lookup is done.
            if (navigateToMenu) {
                gameState = GameState.MENU
            }
            // Runs in both branches, whether or not a score was saved.
            onSuccess()
        }
    }

    /**
     * Any surplus over the target score carries on, because `proceedToNextLevel` does not reset
     * it.
     */
    private fun handleLevelClear() {
        soundManager.playEvolveSound()
        hapticManager.vibrateEvolve()

        val cfg = LevelFactory.getLevel(levelNumber)
        // With a 60 s limit: 50 s left gives 0.83 → 3 stars, 40 s gives 0.67 → 2, and 30 s gives
        // exactly 0.5, which is not above 0.5, so 1 star. A zero limit gives 1 star.
        val timeFraction = if (cfg.timeLimitSec > 0) timeRemainingSec.toFloat() / cfg.timeLimitSec else 0f
        lastLevelStars = when {
            timeFraction > 0.75f -> 3
            timeFraction > 0.50f -> 2
            else -> 1
        }

        // Level 10 or above finishes the run instead of offering another level.
        if (levelNumber >= 10) {
            gameState = GameState.GAME_COMPLETE
        } else {
            gameState = GameState.LEVEL_CLEAR
        }
    }

    /**
     * Incrementing first matters, because `setupLevel` reads `levelNumber` for its crystal chance
     * and seed.
     */
    fun proceedToNextLevel() {
        levelNumber++
        setupLevel(levelNumber)
        gameState = GameState.PLAYING
    }

    /**
     * Asks for two distinct empty cells and changes the pair only if both were found.
     */
    private fun spawnLevelPortals() {
        val spots = findEmptySpots(2)
        if (spots.size >= 2) {
            levelPortal = GamePortal(spots[0], spots[1])
        }
    }

    // Tick Delay ms, depending on level
    // speed increases as level increases!
    fun calculateTickDelay(): Long {
        // 200 ms divided by the level multiplier and cut to whole ms: level 1 gives 200, level 5
        // gives 142, level 10 and above give 100. Frenzy halves it, for example 142 → 71.
        val multiplier = when (levelNumber) {
            1 -> 1.0
            2 -> 1.1
            3 -> 1.2
            4 -> 1.3
            5 -> 1.4
            6 -> 1.5
            7 -> 1.6
            8 -> 1.7
            9 -> 1.8
            else -> 2.0
        }
        val base = (200.0 / multiplier).toLong()
        return if (frenzyTimerMs > 0) base / 2 else base
    }

    // Spawning & Search
    private fun spawnFood(type: FoodType) {
        // Places the item on one random empty cell or skips it silently.
        val spots = findEmptySpots(1)
        if (spots.isNotEmpty()) {
            food.add(FoodItem(spots[0], type))
        }
    }

    /**
     * Tries random cells, up to 100 attempts in total. On a crowded board it may return fewer
     * cells than asked for, even zero.
     */
    private fun findEmptySpots(count: Int): List<Point> {
        val results = mutableListOf<Point>()
        var checks = 0
        // Each attempt draws two numbers from the active generator, so in daily mode failed
        // attempts advance the seeded sequence too.
        while (results.size < count && checks < 100) {
            checks++
            val rx = getActiveRandom().nextInt(0, gridWidth)
            val ry = getActiveRandom().nextInt(0, gridHeight)
            val p = Point(rx, ry)

            val lvlPort = levelPortal
            val customPort = customPortal
            val bossBody = boss

            // Tests every kind of occupant the board can hold, including both portal pairs and the
            // boss's cell.
            val occupied = snake.contains(p) ||
                    food.any { it.pos == p } ||
                    obstacles.any { it.pos == p } ||
                    (lvlPort != null && (lvlPort.posA == p || lvlPort.posB == p)) ||
                    (customPort != null && (customPort.posA == p || customPort.posB == p)) ||
                    (bossBody != null && bossBody.pos == p)

            // Rejects repeats, so a request for two cells always returns distinct cells.
            if (!occupied && p !in results) {
                results.add(p)
            }
        }
        return results
    }

    /**
     * Clears all three combo fields together, so the multiplier never outlives its combo.
     */
    private fun resetCombo() {
        comboCount = 0
        comboMultiplier = 1
        comboTimerSec = 0f
    }

    // Particles
    private fun spawnBurstParticles(p: Point, col: Color, amount: Int) {
        // Particles are placed in cell units at the cell's center, so (3, 4) becomes (3.5, 4.5).
        val cx = (p.x + 0.5f)
        val cy = (p.y + 0.5f)
        for (i in 0 until amount) {
            // Uses the default generator, so effects never consume draws from the daily seeded
            // sequence.
            val ang = Random.nextFloat() * 2f * Math.PI
            val speed = Random.nextFloat() * 4f + 2f
            val vx = (Math.cos(ang) * speed).toFloat()
            val vy = (Math.sin(ang) * speed).toFloat()
            val size = Random.nextFloat() * 6f + 3f
            // Each particle lives 200–600 ms and moves at 2–6 cells per second in a random
            // direction.
            val life = Random.nextFloat() * 400f + 200f
            particles.add(Particle(cx, cy, vx, vy, col, size, life, life))
        }
    }

    /**
     * Removes particles through the iterator while walking the list, so expired entries are
     * dropped without skipping the next one.
     */
    private fun updateParticles(deltaMs: Long) {
        val iterator = particles.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            // A large delta can end a particle in one step, and it is removed before it moves.
            p.life -= deltaMs
            if (p.life <= 0f) {
                iterator.remove()
            } else {
                // Move by velocity (cells per second) scaled by elapsed time
                p.x += p.vx * (deltaMs / 1000f)
                p.y += p.vy * (deltaMs / 1000f)
            }
        }
    }
}
