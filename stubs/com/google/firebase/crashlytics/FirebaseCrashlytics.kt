// Small replacement for Firebase Crashlytics (not served here): it keeps the custom keys and the
// recorded exceptions in memory and writes them to the log; nothing is sent.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {
    val customKeys = ConcurrentHashMap<String, String>()
    val exceptions = CopyOnWriteArrayList<Throwable>()

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        Log.i("FirebaseCrashlytics", "$key = $value")
    }

    /**
     * Kept in exceptions and logged; real Crashlytics uploads it as a non-fatal report.
     */
    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
        Log.e("FirebaseCrashlytics", "recorded", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
