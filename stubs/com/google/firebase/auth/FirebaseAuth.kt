// Stand-in for Firebase Authentication, which no package registry here serves. Only what
// MainActivity calls: a credential with a Google ID token signs in a user whose profile is empty,
// so the Google account's name and email apply.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential.idToken == null) {
            return Tasks.forException(IllegalArgumentException("The credential has no ID token"))
        }
        // Any token is accepted and the profile stays null, unlike Firebase, which verifies the
        // token and fills name and email.
        val user = FirebaseUser(displayName = null, email = null)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val displayName: String?, val email: String?)
