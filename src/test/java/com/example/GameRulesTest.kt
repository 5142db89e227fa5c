/*
 * Checks the game rules by calling GameViewModel directly, with no screen and no running loop:
 * each test calls gameTick() itself. Setup starts a normal game and removes the food and the level
 * portal, so only what a test places changes the board. Helpers find the cell ahead of the head,
 * feed one item by putting it there and ticking once, and evolve the snake by setting the DNA
 * count one short of a stage's threshold before an apple. Tests that wait on Room or on timers run
 * the main looper through awaitMain or Robolectric's shadow looper.
 */
package com.example

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.LeaderboardDatabase
import com.example.game.BossEntity
import com.example.game.Direction
import com.example.game.EvolutionStage
import com.example.game.FoodItem
import com.example.game.FoodType
import com.example.game.GamePortal
import com.example.game.GameState
import com.example.game.GameViewModel
import com.example.game.Obstacle
import com.example.game.Point
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules under the game loop, ticked by hand on level 1 (no obstacles or boss) with the food
 * and portals that each test lays.
 */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    /**
     * Built from the application context with no activity, so state changes only through the calls
     * the tests make.
     */
    private val vm = GameViewModel(ApplicationProvider.getApplicationContext())

    @Before
    fun start() {
        vm.startNormalGame()
        vm.food.clear()
        vm.levelPortal = null
    }

    /**
     * Food, blocks or a portal put on this cell are met on the next tick.
     */
    private fun ahead() = vm.snake.first().translate(vm.snakeDirection, vm.gridWidth, vm.gridHeight, true)

    private fun feed(type: FoodType) {
        vm.food.add(FoodItem(ahead(), type))
        vm.gameTick()
        // Clearing after the tick also removes food that the eat spawned, so the next feed starts
        // from an empty board.
        vm.food.clear()
    }

    private fun evolveTo(stage: EvolutionStage) {
        // One short of the threshold, so the apple supplies the last unit and the stage must
        // change on that tick; a threshold of 10, for example, sets 9.
        vm.dnaCount = stage.dnaThreshold - 1
        feed(FoodType.APPLE)
        assertEquals(stage, vm.currentEvolution)
    }

    @Test
    fun snakeMovesWrapsAndRefusesToReverse() {
        // LEFT reverses the starting heading, so it is refused and the head keeps going right; 14
        // steps carry it past the right edge, and it wraps to x 0 on row 12.
        vm.handleInputDirection(Direction.LEFT)
        repeat(14) { vm.gameTick() }
        assertEquals(Point(0, 12), vm.snake.first())
        assertEquals(4, vm.snake.size)
    }

    @Test
    fun eachFoodChangesTheLengthAsItsDescriptionSays() {
        // Four apples add a cell each, taking 4 to 8; scissors then cut 8 to 5.
        repeat(4) { feed(FoodType.APPLE) }
        assertEquals(8, vm.snake.size)
        feed(FoodType.SCISSORS)
        assertEquals(5, vm.snake.size)

        evolveTo(EvolutionStage.THUNDER)
        val head = vm.snake.first()
        val length = vm.snake.size
        vm.food.add(FoodItem(Point(head.x + 3, head.y), FoodType.APPLE))
        // The dash moves the head straight to the apple three cells ahead and eats it, so the
        // snake is one cell longer.
        vm.triggerThunderDash()
        assertEquals(Point(head.x + 3, head.y), vm.snake.first())
        assertEquals(length + 1, vm.snake.size)
    }

    @Test
    fun combosRaiseTheMultiplierAndTheFifthStartsFrenzy() {
        // Three apples give 1 + 1 + 1 = 3 and raise the multiplier to 2; two more at x2 make 7
        // with the multiplier at 3, and that fifth combo starts frenzy with a 100 ms tick. The
        // sixth apple adds 6.
        repeat(3) { feed(FoodType.APPLE) }
        assertEquals(3, vm.score)
        assertEquals(2, vm.comboMultiplier)
        repeat(2) { feed(FoodType.APPLE) }
        assertEquals(7, vm.score)
        assertEquals(3, vm.comboMultiplier)
        assertTrue(vm.frenzyTimerMs > 0)
        assertEquals(100L, vm.calculateTickDelay())
        feed(FoodType.APPLE)
        assertEquals(13, vm.score)

        // A pause holds the frenzy and combo clocks.
        vm.isPaused = true
        val frenzy = vm.frenzyTimerMs
        val combo = vm.comboTimerSec
        // The timers count the wall clock's time between frames.
        Thread.sleep(50)
        // The 50 ms sleep lets wall-clock time pass, and idling the looper runs a frame; an
        // unpaused frame would subtract that gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(frenzy, vm.frenzyTimerMs)
        assertEquals(combo, vm.comboTimerSec, 0f)
    }

    @Test
    fun crystalsAndPortalOrbsStillSpawnFromLevelFive() {
        // Level 5 with the boss and obstacles removed, so only spawning matters. Each round resets
        // the score, eats scissors and collects whatever the tick spawned; 200 rounds make it near
        // certain that a crystal or a portal orb shows up if either can still spawn.
        vm.startGame(5)
        vm.boss = null
        vm.obstacles.clear()
        val spawned = mutableSetOf<FoodType>()
        repeat(200) {
            vm.score = 0
            vm.food.clear()
            vm.food.add(FoodItem(ahead(), FoodType.SCISSORS))
            vm.gameTick()
            spawned += vm.food.map { it.type }
        }
        assertTrue(FoodType.CRYSTAL in spawned || FoodType.PORTAL_ORB in spawned)
    }

    @Test
    fun abilitiesComeWithTheirStages() {
        evolveTo(EvolutionStage.FIRE)
        // At FIRE the ghost ability is not yet unlocked, so triggering it leaves the duration at
        // 0.
        vm.triggerGhostPhase()
        assertEquals(0L, vm.ghostDurationMs)
        // Fire burns a stone but not an indestructible block.
        vm.obstacles.add(Obstacle(ahead()))
        vm.gameTick()
        // The default Obstacle is taken here as breakable, so the head burns it and play goes on.
        assertTrue(vm.obstacles.isEmpty())
        assertEquals(GameState.PLAYING, vm.gameState)

        evolveTo(EvolutionStage.GHOST)
        // The ghost phase lasts 3000 ms and carries the head through an unbreakable block; the
        // timer and blocks are then reset so the void case starts clean.
        vm.triggerGhostPhase()
        assertEquals(3000L, vm.ghostDurationMs)
        vm.obstacles.add(Obstacle(ahead(), isDestructible = false))
        vm.gameTick()
        assertEquals(GameState.PLAYING, vm.gameState)
        vm.ghostDurationMs = 0L
        vm.obstacles.clear()

        evolveTo(EvolutionStage.VOID)
        vm.triggerVoidPortal()
        val portal = vm.customPortal
        // The void portal joins the head's cell to the tail's cell.
        assertEquals(GamePortal(vm.snake.first(), vm.snake.last()), portal)
        vm.gameTick()
        vm.triggerVoidPortal()
        // Triggering again one tick later keeps the first portal.
        assertEquals(portal, vm.customPortal)
    }

    @Test
    fun crashesOnABlockOnItselfAndOnTheBoss() {
        vm.obstacles.add(Obstacle(ahead(), isDestructible = false))
        vm.gameTick()
        assertEquals(GameState.GAME_OVER, vm.gameState)

        // start() resets the game between the crash cases.
        start()
        vm.snake.clear()
        // A five-cell snake bent into a loop: turning DOWN from (5, 5) enters (5, 6), a cell of
        // its own body.
        vm.snake.addAll(listOf(Point(5, 5), Point(4, 5), Point(4, 6), Point(5, 6), Point(6, 6)))
        vm.handleInputDirection(Direction.DOWN)
        vm.gameTick()
        assertEquals(GameState.GAME_OVER, vm.gameState)

        // A frozen boss still blocks the head.
        start()
        vm.boss = BossEntity(ahead(), frozenTicksRemaining = 2)
        vm.gameTick()
        assertEquals(GameState.GAME_OVER, vm.gameState)

        // The boss steps onto the head on 55% of level 1's ticks.
        start()
        // Each round puts the boss two cells ahead, wrapping with %, and ticks; since the boss
        // reaches the head on 55% of ticks, 30 rounds leave a chance of about 0.45^30 of no crash.
        repeat(30) {
            if (vm.gameState == GameState.PLAYING) {
                val head = vm.snake.first()
                vm.boss = BossEntity(Point((head.x + 2) % vm.gridWidth, head.y))
                vm.gameTick()
            }
        }
        assertEquals(GameState.GAME_OVER, vm.gameState)
    }

    @Test
    fun portalsWarpAndMovingBlocksBounce() {
        // A level portal on the next cell sends the head to its exit, (2, 2), in the same tick.
        vm.levelPortal = GamePortal(ahead(), Point(2, 2))
        vm.gameTick()
        assertEquals(Point(2, 2), vm.snake.first())

        // A moving block on the bottom row heading down; four ticks later it is one row up and
        // heading UP, so it turned back at the edge instead of wrapping.
        val block = Obstacle(Point(0, vm.gridHeight - 1), isDestructible = false, isMoving = true, direction = Direction.DOWN)
        vm.obstacles.add(block)
        repeat(4) { vm.gameTick() }
        assertEquals(Point(0, vm.gridHeight - 2), block.pos)
        assertEquals(Direction.UP, block.direction)
    }

    @Test
    fun levelsLayTheirObstaclesAndTheDailyChallengeTheSameBoard() {
        // Level 2 lays only breakable, still stones; level 10 adds a boss, fixed blocks and moving
        // blocks.
        vm.startGame(2)
        assertTrue(vm.obstacles.all { it.isDestructible && !it.isMoving })
        vm.startGame(10)
        assertNotNull(vm.boss)
        assertTrue(vm.obstacles.any { !it.isDestructible && !it.isMoving })
        assertTrue(vm.obstacles.any { it.isMoving })

        // Two separate view models must lay the same daily food and portal, so the daily board
        // cannot depend on one instance's random state.
        val other = GameViewModel(ApplicationProvider.getApplicationContext())
        vm.startDailyChallenge()
        other.startDailyChallenge()
        assertEquals(vm.food.map { it.pos to it.type }, other.food.map { it.pos to it.type })
        assertEquals(vm.levelPortal, other.levelPortal)
    }

    @Test
    fun onlyANewPersonalBestIsSavedAndGuestAndGoogleBestsAreApart() {
        val dao = LeaderboardDatabase.getDatabase(ApplicationProvider.getApplicationContext()).leaderboardDao()
        runBlocking { dao.deleteAll() }
        // Sets the score and submits it, then runs the main looper until the callback marks it
        // done, since the save resumes there after Room's work.
        fun submit(score: Int, google: Boolean = false) {
            var done = false
            vm.score = score
            vm.submitLeaderboardScore("Ada", google, if (google) "ada@example.com" else null) { done = true }
            awaitMain { done }
        }
        vm.saveLastEnteredName("Ada")
        // The first 10 is saved; the repeated 10 and the lower 5 are not; 12 is a new best while
        // the 10 row stays, and the Google 11 is kept apart, giving 12, 11, 10 in that order.
        submit(10)
        submit(10)
        submit(5)
        submit(12)
        vm.loginWithGoogle("Ada", "ada@example.com")
        submit(11, google = true)
        val scores = runBlocking { dao.getTop10().first() }
        assertEquals(listOf(12 to false, 11 to true, 10 to false), scores.map { it.score to it.isGoogleAccount })
        // A name with no scores gives null, not zero.
        assertNull(runBlocking { dao.getBestScoreForGuestUser("Nobody") })

        // A signed-in player's crash ends the run at once, saves by itself and returns to the
        // menu. A fast save may already have reached MENU when the tick returns.
        vm.gameState = GameState.PLAYING
        vm.score = 20
        vm.obstacles.add(Obstacle(ahead(), isDestructible = false))
        vm.gameTick()
        assertNotEquals(GameState.PLAYING, vm.gameState)
        awaitMain { vm.gameState == GameState.MENU }
        // The automatic save stores 20 under the signed-in email.
        assertEquals(20, runBlocking { dao.getBestScoreForGoogleUser("ada@example.com") })
    }
}
