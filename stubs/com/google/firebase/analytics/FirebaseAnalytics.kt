// Small replacement for Firebase Analytics (not served here): it keeps each logged event in memory,
// in events, and writes it to the log; nothing is sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    val events = CopyOnWriteArrayList<Pair<String, Bundle>>()

    /**
     * Unlike the real SDK, the event is only kept and logged here, never uploaded.
     */
    fun logEvent(name: String, params: Bundle) {
        events.add(name to params)
        Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
