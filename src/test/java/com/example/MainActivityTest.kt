/*
 * Runs MainActivity under Robolectric and checks the menu screens, the leaderboard order, the
 * settings switches and Google sign-in through the Compose tree. open() clicks a button and
 * asserts that the first node with a given title is shown, so a chain of open calls walks from the
 * menu to a screen and back. Sound is seen through ShadowAudioTrack's data listener and vibration
 * through the shadow vibrator. Sign-in is answered by handing the activity a made-up result for
 * the account-picker request it starts.
 */
package com.example

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.VibratorManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.data.LeaderboardDatabase
import com.example.game.EvolutionStage
import com.example.game.FoodItem
import com.example.game.FoodType
import com.example.game.GameViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, because the rule launches the activity only after the test class is built.
     */
    private val vm get() = rule.activity.viewModel

    private fun open(button: String, title: String, substring: Boolean = false) {
        rule.onNodeWithText(button).performClick()
        // Taking the first of all matches lets a title appear in more than one node; substring
        // allows a partial match such as DAILY.
        rule.onAllNodesWithText(title, substring = substring)[0].assertIsDisplayed()
    }

    @Test
    fun startOpensTheMainMenu() {
        rule.onNodeWithText("SNAKE EVOLVED").assertIsDisplayed()
    }

    @Test
    fun eachMenuButtonReachesItsScreen() {
        open("Leaderboard", "LEADERBOARD")
        open("Back", "SNAKE EVOLVED")
        open("Settings", "SETTINGS")
        open("Back", "SNAKE EVOLVED")
        open("How to Play", "HOW TO PLAY")
        // How to Play must show every food's description and every stage's ability.
        for (type in FoodType.entries) rule.onNodeWithText(type.description).assertExists()
        for (stage in EvolutionStage.entries) rule.onNodeWithText(stage.abilityDescription).assertExists()
        open("Back", "SNAKE EVOLVED")
        open("Daily Challenge", "DAILY", substring = true)
        assertTrue(vm.isDailyChallenge)
    }

    @Test
    fun leaderboardListsTheTopTenBestFirst() {
        runBlocking {
            LeaderboardDatabase.getDatabase(rule.activity).leaderboardDao().deleteAll()
            // Eleven scores stored as P plus the score; only ten may be listed, so the 5 must drop
            // out.
            for (score in listOf(40, 90, 10, 5, 6, 7, 8, 9, 11, 12, 13)) vm.leaderboardRepository.addScore("P$score", score, 2)
        }
        open("Leaderboard", "LEADERBOARD")
        // The list fills asynchronously, so the test waits for ten rows before comparing.
        rule.waitUntil(5000) { vm.topScores.value.size == 10 }
        assertEquals(listOf(90, 40, 13, 12, 11, 10, 9, 8, 7, 6), vm.topScores.value.map { it.score })
        val rows = listOf("P90", "P40", "P13").map {
            // Rows are compared by top edge: rising tops mean the best scores are drawn highest.
            rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(rows.sorted(), rows)
    }

    @Test
    fun settingsSwitchesAreKeptAndTurnSoundAndVibrationOff() {
        var written = 0
        // Adds up the audio data written to any AudioTrack, so sound can be detected without a
        // real device.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written += data.size }
        ShadowAudioTrack.addAudioDataListener(listener)
        val vibrator = (rule.activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // Starts a fresh game and eats an apple one cell right of the head, which should play a
        // sound and vibrate.
        fun eat() {
            written = 0
            vm.startNormalGame()
            val head = vm.snake.first()
            vm.food.add(FoodItem(head.copy(x = head.x + 1), FoodType.APPLE))
            vm.gameTick()
        }
        try {
            eat()
            assertTrue(written > 0)
            assertTrue(shadowOf(vibrator).isVibrating)

            open("Settings", "SETTINGS")
            // The first two switches must be sound and vibration, in that order, for the asserts
            // below.
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.onAllNodes(isToggleable())[1].performClick()
            assertFalse(vm.isSoundEnabled)
            assertFalse(vm.isVibrationEnabled)
            // A new view model must read both as off, so the settings are stored, not only held in
            // memory.
            val reopened = GameViewModel(rule.activity.applicationContext)
            assertFalse(reopened.isSoundEnabled)
            assertFalse(reopened.isVibrationEnabled)

            // Stops the first apple's vibration, so isVibrating after the second eat reflects only
            // that eat.
            vibrator.cancel()
            eat()
            assertEquals(0, written)
            assertFalse(shadowOf(vibrator).isVibrating)
        } finally {
            // The listener is registered on ShadowAudioTrack itself, so it is removed even when an
            // assert fails.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    /**
     * Opens Settings, taps sign-in, checks that the started activity is Android's account chooser
     * for Google accounts, and answers it: OK with the given intent, or CANCELED when that intent
     * is null.
     */
    private fun signInWith(result: Intent?) {
        open("Settings", "SETTINGS")
        rule.onNodeWithText("Sign in with Google").performClick()
        rule.waitForIdle()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null).component, request.intent.component)
        shadowOf(rule.activity).receiveResult(request.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        rule.waitForIdle()
    }

    @Test
    fun signingInLogsThePlayerInUnderTheAccount() {
        // The email comes as the account name and the display name as an extra, where
        // getSignedInAccountFromIntent reads them.
        signInWith(
            Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "ada@example.com")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ada")
        )
        // Login finishes through async tasks, so the main looper is run until isLoggedIn holds.
        awaitMain { vm.isLoggedIn }
        assertEquals("Ada", vm.googleDisplayName)
        assertEquals("ada@example.com", vm.googleEmail)
        // Log out may sit below the visible part of the settings screen, so it is scrolled to
        // first.
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        assertFalse(vm.isLoggedIn)
    }

    @Test
    fun aCancelledSignInLeavesThePlayerSignedOut() {
        signInWith(null)
        assertFalse(vm.isLoggedIn)
        rule.onNodeWithText("Sign in with Google").assertIsDisplayed()
    }
}
