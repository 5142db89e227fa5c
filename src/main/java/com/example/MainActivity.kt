/*
 * Hosts the app's single Compose UI: it builds one GameViewModel that the screens share, sets up
 * navigation between five routes, and connects Google Sign-In and Firebase Authentication to that
 * view model. The view model's flags drive sign-in. Setting showGoogleSignInDialog opens the
 * Google account picker, whose result goes through Firebase to handleGoogleSignInSuccess. When
 * isLoggedIn changes from true to false, the app signs out of both services. Hardware keys steer
 * only while the game is playing, and the lifecycle callbacks pause, resume and stop audio through
 * the same view model.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.game.GameViewModel
import com.example.game.RetroPalette
import com.example.game.Routes
import com.example.ui.theme.MyApplicationTheme
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate, and the key and lifecycle callbacks check isInitialized before using
     * it. It is built directly with a constructor call, so each run of onCreate, such as after a
     * rotation, makes a new instance.
     */
    lateinit var viewModel: GameViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before setContent so the composition can read it right away.
        viewModel = GameViewModel(applicationContext)
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                val navController = rememberNavController()
                
                // Google Sign-In Setup
                val signInLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                    // getResult throws ApiException when sign-in fails or is cancelled. The catch
                    // below only prints it, so the view model is never told about a failed
                    // attempt.
                    try {
                        val account = task.getResult(ApiException::class.java)
                        val idToken = account?.idToken
                        // There are three outcomes. An account with an ID token goes through
                        // Firebase. An account without a token, which happens when no web client
                        // ID was requested, reports the Google details directly. A null account
                        // does nothing.
                        if (account != null && idToken != null) {
                            // With an ID token, also sign in to Firebase Authentication
                            val credential = GoogleAuthProvider.getCredential(idToken, null)
                            // Firebase sign-in is asynchronous. The listener is scoped to this
                            // activity, so it is dropped if the activity stops before the task
                            // completes.
                            FirebaseAuth.getInstance().signInWithCredential(credential)
                                .addOnCompleteListener(this) { authTask ->
                                    if (authTask.isSuccessful) {
                                        val firebaseUser = authTask.result?.user
                                        // Each value prefers the Firebase profile, then the Google
                                        // account, then a default. For example, if Firebase has no
                                        // display name but the Google account does, the account's
                                        // name is used; if neither has one, "User" is used.
                                        val name = firebaseUser?.displayName ?: account.displayName ?: "User"
                                        val email = firebaseUser?.email ?: account.email ?: ""
                                        viewModel.handleGoogleSignInSuccess(name, email)
                                    } else {
                                        // Fall back to the Google account details if Firebase sign-in fails
                                        authTask.exception?.printStackTrace()
                                        val name = account.displayName ?: "User"
                                        val email = account.email ?: ""
                                        viewModel.handleGoogleSignInSuccess(name, email)
                                    }
                                }
                        } else if (account != null) {
                            // Reached when no ID token was requested, so Firebase is skipped and
                            // only the Google profile is reported.
                            val name = account.displayName ?: "User"
                            val email = account.email ?: ""
                            viewModel.handleGoogleSignInSuccess(name, email)
                        }
                    } catch (e: Exception) {
                        // Any failure, including cancellation, is only logged, and the login state
                        // stays unchanged.
                        e.printStackTrace()
                    }
                }

                // Trigger Google Sign-In programmatically when requested
                LaunchedEffect(viewModel.showGoogleSignInDialog) {
                    // The effect restarts whenever the flag changes. It acts only on true, so the
                    // restart caused by the reset below does nothing.
                    if (viewModel.showGoogleSignInDialog) {
                        val gsoBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestProfile()

                        // Request an ID token if a web client ID is available in resources
                        val webClientIdResId = resources.getIdentifier("default_web_client_id", "string", packageName)
                        if (webClientIdResId != 0) {
                            gsoBuilder.requestIdToken(getString(webClientIdResId))
                        }
                        
                        val gso = gsoBuilder.build()
                        
                        val googleSignInClient = GoogleSignIn.getClient(this@MainActivity, gso)
                        signInLauncher.launch(googleSignInClient.signInIntent)
                        // Cleared after launching, so setting the flag to true again later starts
                        // the effect anew instead of leaving it stuck at true.
                        viewModel.showGoogleSignInDialog = false
                    }
                }

                // Sign out of Google and Firebase once the user is no longer logged in
                var wasLoggedIn by remember { mutableStateOf(viewModel.isLoggedIn) }
                LaunchedEffect(viewModel.isLoggedIn) {
                    // Signs out only on a true-to-false transition. Starting logged out, or
                    // staying logged out, never triggers a sign-out.
                    if (wasLoggedIn && !viewModel.isLoggedIn) {
                        // Default options are enough to build a client whose only job is signOut.
                        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .build()
                        val googleSignInClient = GoogleSignIn.getClient(this@MainActivity, gso)
                        googleSignInClient.signOut()
                        FirebaseAuth.getInstance().signOut()
                    }
                    // Updated after the check so that the next change is compared with this value.
                    wasLoggedIn = viewModel.isLoggedIn
                }

                // Edge-to-edge is enabled, so innerPadding carries the system insets that the
                // NavHost must respect.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = RetroPalette.DeepVoidSpace
                ) { innerPadding ->
                    NavHost(
                        navController = navController,
                        startDestination = Routes.MAIN_MENU,
                        modifier = Modifier.padding(innerPadding)
                    ) {
                        composable(Routes.MAIN_MENU) {
                            // Screens choose their target route, and each navigation call pushes
                            // that route onto the back stack.
                            com.example.game.MainMenuScreen(
                                viewModel = viewModel,
                                onNavigate = { route -> navController.navigate(route) }
                            )
                        }
                        composable(Routes.MAIN_GAME) {
                            com.example.game.GamePlayScreen(
                                viewModel = viewModel,
                                onNavigate = { route -> navController.navigate(route) }
                            )
                        }
                        composable(Routes.LEADERBOARD) {
                            // Back pops one entry, which returns to the screen that opened this
                            // one.
                            com.example.game.LeaderboardScreen(
                                viewModel = viewModel,
                                onBack = { navController.popBackStack() }
                            )
                        }
                        composable(Routes.SETTINGS) {
                            com.example.game.SettingsScreen(
                                viewModel = viewModel,
                                onBack = { navController.popBackStack() }
                            )
                        }
                        composable(Routes.HOW_TO_PLAY) {
                            // This is the only destination that is not given the view model.
                            com.example.game.HowToPlayScreen(
                                onBack = { navController.popBackStack() }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Steers with the arrow keys or WASD while a game is being played.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Key events can arrive before onCreate assigns the view model, and this guard prevents a
        // lateinit exception.
        if (::viewModel.isInitialized) {
            // Outside PLAYING, every key goes to the default handling.
            if (viewModel.gameState == com.example.game.GameState.PLAYING) {
                val direction = when (keyCode) {
                    // The arrow keys and WASD map to the same directions, and any other key gives
                    // null.
                    android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_W -> com.example.game.Direction.UP
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_S -> com.example.game.Direction.DOWN
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_A -> com.example.game.Direction.LEFT
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent.KEYCODE_D -> com.example.game.Direction.RIGHT
                    else -> null
                }
                if (direction != null) {
                    viewModel.handleInputDirection(direction)
                    // Returning true consumes the event, so the system does not also use the arrow
                    // keys to move focus.
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Audio pauses whenever the activity leaves the foreground.
        if (::viewModel.isInitialized) viewModel.pauseAudio()
    }

    override fun onResume() {
        super.onResume()
        // Audio resumes when the activity returns to the foreground.
        if (::viewModel.isInitialized) viewModel.resumeAudio()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Audio stops for good when the activity is destroyed, including when it is recreated
        // after a configuration change.
        if (::viewModel.isInitialized) viewModel.stopAudio()
    }
}
