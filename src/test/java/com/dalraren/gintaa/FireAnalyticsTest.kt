/*
 * Checks FireAnalytics against the in-memory Analytics and Crashlytics. logEvent merges the
 * caller's bundle with device, app and user fields. logError sends the throwable to Crashlytics
 * and a shortened error event to Analytics. The logged helper reads each event back from the
 * shared list.
 */
package com.dalraren.gintaa

import android.app.Application
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FireAnalyticsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val auth = FirebaseAuth.getInstance()
    private val events = FirebaseAnalytics.getInstance(app).events

    @Before
    fun signOut() = auth.reset()

    private fun logged(userId: String?, params: Bundle = Bundle()): Bundle {
        FireAnalytics.getInstance().logEvent(app, "gintaa_test_event", params, userId)
        assertEquals("gintaa_test_event", events.last().first)
        return events.last().second
    }

    @Test
    fun logEventAddsTheDeviceAndAppBundle() {
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val bundle = logged("someone", Bundle().apply { putString("status", "ok") })
        assertEquals("ok", bundle.getString("status"))
        assertEquals("MOBILE", bundle.getString("channel_id"))
        assertEquals("someone", bundle.getString("userId"))
        assertEquals(Build.VERSION.SDK_INT, bundle.getInt("buildVersion"))
        assertEquals(Build.MODEL, bundle.getString("deviceModel"))
        // currentVolume is expected as a String, while buildVersion is an Int.
        assertEquals("46", bundle.getString("currentVolume"))
        // With no user signed in and a null argument, userId is left out of the bundle rather than
        // stored as null.
        assertFalse(logged(null).containsKey("userId"))

        // The signed-in uid wins over the argument, and the caller's params over the defaults.
        auth.signIn("restaurant-1", mapOf("role" to "RESTAURANT"))
        val signedIn = logged("someone", Bundle().apply { putString("channel_id", "KIOSK") })
        assertEquals("restaurant-1", signedIn.getString("userId"))
        assertEquals("KIOSK", signedIn.getString("channel_id"))
    }

    @Test
    fun logErrorRecordsTheExceptionAndCutsItsTexts() {
        // Both texts are 150 characters long, so the cut shows: the event keeps 99 characters of
        // each.
        val error = IllegalStateException("m".repeat(150), RuntimeException("c".repeat(150)))
        FireAnalytics.getInstance().logError(app, "Test.function", error, null)

        assertSame(error, FirebaseCrashlytics.getInstance().exceptions.last())
        // With no user, the Crashlytics user_id key is still set, to an empty string.
        assertEquals("", FirebaseCrashlytics.getInstance().customKeys["user_id"])
        val (name, bundle) = events.last()
        assertEquals("gintaa_order_service_error", name)
        assertEquals("Test.function", bundle.getString("function"))
        assertEquals("m".repeat(99), bundle.getString("errorMessage"))
        // The cause is cut from its toString(), which starts with the exception's class name, not
        // from its bare message.
        assertEquals(error.cause.toString().take(99), bundle.getString("errorCause"))
        assertEquals(99, bundle.getString("errorCause")!!.length)
    }
}
