/*
 * Drives the running game through MainActivity's Compose screen under Robolectric, with the
 * Compose test clock held still so that each test moves the loop one step at a time. The setup
 * presses Play, stops auto-advance, restarts level 1 and empties the food, so every test starts
 * from the same board with nothing in the head's path. Helpers recompose after direct state
 * changes, advance the clock by one tick delay, and find the cell the head enters next. Tests then
 * check movement, steering by swipe, key and button, pause, crash and save, running out of time,
 * and level clear.
 */
package com.example

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.example.data.LeaderboardDatabase
import com.example.game.Direction
import com.example.game.FoodItem
import com.example.game.FoodType
import com.example.game.GameState
import com.example.game.Obstacle
import java.time.Duration
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The game as played from the menu: the screen's loop ticks every calculateTickDelay().
 */
@RunWith(RobolectricTestRunner::class)
class GamePlayTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, because the rule launches the activity only after the
     * test class is built, so rule.activity cannot be read at construction.
     */
    private val vm get() = rule.activity.viewModel

    @Before
    fun play() {
        rule.onNodeWithText("Play").performClick()
        rule.waitForIdle()
        // From here time moves only when a test moves it, from the start of level 1.
        rule.mainClock.autoAdvance = false
        // Restarting level 1 after the clock is frozen gives a fresh board at a known moment, and
        // clearing the food keeps a spawned apple from changing the length or score.
        vm.setupLevel(1)
        vm.food.clear()
    }

    /** Lets the screen recompose after a change. */
    private fun frame() {
        // Flushes state written outside composition, such as direct view model calls, so the next
        // frame's recomposition sees it.
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeByFrame()
    }

    /**
     * One call is one loop step at whatever speed now applies, since the view model computes the
     * delay.
     */
    private fun tick() = rule.mainClock.advanceTimeBy(vm.calculateTickDelay())

    /**
     * Food or a block placed on this cell is met on the very next tick.
     */
    private fun cellAhead() = vm.snake.first().translate(vm.snakeDirection, vm.gridWidth, vm.gridHeight, true)

    @Test
    fun gameTicksAndTheSnakeMoves() {
        val head = vm.snake.first()
        tick()
        // The head moves one cell right, and the length stays 4 because nothing was eaten.
        assertEquals(head.copy(x = head.x + 1), vm.snake.first())
        assertEquals(4, vm.snake.size)
    }

    @Test
    fun buttonsSwipesAndKeysSteer() {
        // Each check follows a tick, so it sees the direction the loop has applied.
        rule.onNodeWithTag("board").performTouchInput { swipeUp() }
        tick()
        assertEquals(Direction.UP, vm.snakeDirection)

        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        tick()
        assertEquals(Direction.LEFT, vm.snakeDirection)

        // Switching to button mode is a direct view model call, so frame() is needed before the
        // Down button is on screen.
        vm.toggleSwipeMode()
        frame()
        rule.onNodeWithText("Down").performClick()
        tick()
        assertEquals(Direction.DOWN, vm.snakeDirection)
    }

    @Test
    fun pauseStopsTheTicks() {
        assertTrue(vm.soundManager.isBgmRunning)
        rule.onNodeWithText("Pause").performClick()
        val head = vm.snake.first()
        // A whole second of clock time while paused must leave the head in place and the music
        // stopped.
        rule.mainClock.advanceTimeBy(1000)
        assertEquals(head, vm.snake.first())
        assertFalse(vm.soundManager.isBgmRunning)
        rule.onNodeWithText("Resume").performClick()
        frame()
        tick()
        assertTrue(head != vm.snake.first())
    }

    @Test
    fun crashEndsTheGameAndSaveStoresTheScore() {
        // Emptied first, so the best score read at the end can only come from this game.
        runBlocking { LeaderboardDatabase.getDatabase(rule.activity).leaderboardDao().deleteAll() }
        vm.score = 7
        // An unbreakable block on the next cell ends the game on the next tick, with 7 as the
        // score to save.
        vm.obstacles.add(Obstacle(cellAhead(), isDestructible = false))
        tick()
        assertEquals(GameState.GAME_OVER, vm.gameState)
        rule.onNodeWithText("GAME OVER").assertExists()
        rule.onNodeWithText("Your name").performTextReplacement("Ada")
        rule.onNodeWithText("Save").performClick()
        // Saving goes through Room, so the test runs the main looper until the state is back to
        // MENU, then advances the clock so the menu title is drawn.
        awaitMain { vm.gameState == GameState.MENU }
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("SNAKE EVOLVED").assertExists()
        assertEquals(7, runBlocking { vm.leaderboardRepository.getBestScoreForGuestUser("Ada") })
    }

    @Test
    fun timeRunningOutEndsTheGame() {
        // With one second left, idling the main looper for a second runs the countdown out without
        // any move of the frozen Compose clock.
        vm.timeRemainingSec = 1
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(GameState.GAME_OVER, vm.gameState)
    }

    @Test
    fun levelClearOffersTheNextLevel() {
        // The apple ahead lifts 29 to 30, and the tick that eats it must clear the level.
        vm.score = 29
        vm.food.add(FoodItem(cellAhead(), FoodType.APPLE))
        tick()
        assertEquals(GameState.LEVEL_CLEAR, vm.gameState)
        rule.onNodeWithText("Next level").performClick()
        assertEquals(2, vm.levelNumber)
        assertEquals(GameState.PLAYING, vm.gameState)
    }
}
