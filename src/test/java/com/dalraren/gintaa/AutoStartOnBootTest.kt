/*
 * Checks how the boot receiver reacts to the signed-in user. A RESTAURANT user who is not
 * suspended gets the order service started, the OFS work enqueued, Play Integrity App Check
 * installed and an autostart event. No user, or another role, stops the service and cancels the
 * work, and a suspended user changes nothing. FirebaseAuth, the analytics list and WorkManager's
 * OFS work are shared across tests, so startHost clears all three first.
 */
package com.dalraren.gintaa

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AutoStartOnBootTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val auth = FirebaseAuth.getInstance()
    private val events = FirebaseAnalytics.getInstance(app).events

    @Before
    fun startHost() {
        startAndroidHost(app)
        auth.reset()
        events.clear()
        // Waiting on result.get() makes sure the cancel has finished, so any ENQUEUED or CANCELLED
        // state seen later comes from this test.
        WorkManager.getInstance(app).cancelUniqueWork("OFS").result.get()
    }

    /**
     * Drains the main looper, so the app's reaction to a sign-in change has run before the next
     * assertion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertStopped() {
        assertEquals(OrderFetchingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(WorkInfo.State.CANCELLED, orderServiceWork(app)!!.state)
    }

    @Test
    fun bootStartsTheServiceForARestaurant() {
        auth.signIn("restaurant-1", mapOf("role" to "RESTAURANT", "suspended" to false))
        deliverBoot(app)

        assertEquals(OrderFetchingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Orders fetching service started!!", ShadowToast.getTextOfLatestToast())
        assertEquals(WorkInfo.State.ENQUEUED, orderServiceWork(app)!!.state)
        assertSame(PlayIntegrityAppCheckProviderFactory.getInstance(), FirebaseAppCheck.getInstance().providerFactory)
        assertEquals("received", events.last { it.first == "gintaa_food_order_service_autostart" }.second.getString("status"))
    }

    @Test
    fun noUserAnotherRoleOrSignOutStopsTheServiceAndItsWork() {
        // The work is enqueued first, so the cancellation caused by a boot with no user shows up
        // as CANCELLED.
        ReminderWorkerScheduler.refreshPeriodicWork(app)
        deliverBoot(app)
        assertStopped()

        auth.signIn("restaurant-1", mapOf("role" to "RESTAURANT"))
        settle()
        assertEquals(WorkInfo.State.ENQUEUED, orderServiceWork(app)!!.state)
        auth.signIn("customer-1", mapOf("role" to "CUSTOMER"))
        settle()
        assertStopped()

        auth.signIn("restaurant-1", mapOf("role" to "RESTAURANT"))
        settle()
        // assertStopped follows signOut with no settle(), so the stop must happen within the
        // sign-out call itself.
        auth.signOut()
        assertStopped()
    }

    @Test
    fun aSuspendedUserLeavesTheServiceAlone() {
        auth.signIn("restaurant-1", mapOf("role" to "RESTAURANT", "suspended" to true))
        deliverBoot(app)

        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStoppedService)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun otherBroadcastsAreIgnored() {
        auth.signIn("restaurant-1", mapOf("role" to "RESTAURANT"))
        // Called directly because deliverBoot only ever sends BOOT_COMPLETED.
        AutoStartOnBoot().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        settle()

        assertNull(shadowOf(app).nextStartedService)
        assertTrue(events.isEmpty())
    }
}
