// Stand-in for Google Sign-In (play-services-auth), which no package registry here serves. Only
// what MainActivity calls: the sign-in intent opens Android's account picker for Google accounts,
// and the chosen account comes back in the result intent's extras.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    /** The result extra with the account's display name; the email is AccountManager.KEY_ACCOUNT_NAME. */
    const val EXTRA_DISPLAY_NAME = "displayName"

    /** The options of the last sign-in intent: the picker's answer does not carry them back. */
    internal var requestedOptions: GoogleSignInOptions? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(options)

    /**
     * The account in a sign-in result, with an ID token only when the options asked for one; a
     * result without an account (cancelled, or no data) fails with status 12501.
     */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(12501, "Sign-in cancelled")))
        val options = requestedOptions
        // The ID token is the client ID and email joined by a colon, unlike Google Sign-In, which
        // returns a signed JWT.
        val idToken = options?.serverClientId?.let { "$it:$email" }
        return Tasks.forResult(
            GoogleSignInAccount(
                idToken,
                data.getStringExtra(EXTRA_DISPLAY_NAME),
                email.takeIf { options?.requestEmail == true }
            )
        )
    }
}

class GoogleSignInAccount(val idToken: String?, val displayName: String?, val email: String?)

class GoogleSignInOptions private constructor(
    val requestEmail: Boolean,
    val serverClientId: String?
) {
    class Builder(options: GoogleSignInOptions) {
        private var requestEmail = options.requestEmail
        private var serverClientId = options.serverClientId

        fun requestEmail() = apply { requestEmail = true }

        // The display name always comes back with the account.
        fun requestProfile() = this

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun build() = GoogleSignInOptions(requestEmail, serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false, null)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() {
            GoogleSignIn.requestedOptions = options
            // Opens Android's account chooser, where Google Sign-In opens its own sign-in screen
            // from Play services.
            return AccountManager.newChooseAccountIntent(
                null, null, arrayOf("com.google"), null, null, null, null
            )
        }

    fun signOut(): Task<Void?> {
        GoogleSignIn.requestedOptions = null
        return Tasks.forResult(null)
    }
}
