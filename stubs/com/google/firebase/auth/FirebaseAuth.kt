// Stand-in for Firebase Auth (a sign-in service, not served here): there is no server. signIn and
// signOut play its part; each listener hears once when it is attached and again on each of them.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set
    private val listeners = ArrayList<AuthStateListener>()

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        // Called at once here; real Auth posts it to the main thread.
        listener.onAuthStateChanged(this)
    }

    fun signIn(uid: String, claims: Map<String, Any>) = changeUser(FirebaseUser(uid, claims))

    fun signOut() = changeUser(null)

    /** A fresh process, for tests that share this instance: no user and no listeners. */
    fun reset() {
        currentUser = null
        listeners.clear()
    }

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String, private val claims: Map<String, Any>) {
    /**
     * Already complete with the given claims; real Auth fetches a token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(claims))
}

class GetTokenResult(val claims: Map<String, Any>)
