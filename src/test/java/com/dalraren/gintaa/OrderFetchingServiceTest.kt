/*
 * Checks the foreground order service against the in-memory database. While waiting it shows
 * "Waiting for new orders!!". A non-empty PLACED node turns that into a count, with looping sound
 * and vibration, which stop when the node empties. After destroy the notification is gone and
 * later orders are ignored. signInAndBoot signs a restaurant in and boots, so a start intent is
 * recorded, and startService replays it. Database writes call listeners synchronously, so each
 * assertion can follow a setValue directly.
 */
package com.dalraren.gintaa

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.SystemClock
import android.os.VibratorManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class OrderFetchingServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
    private val placed = FirebaseDatabase.getInstance("https://orders-rtdb.example")
        .getReference("/restaurant_orders/restaurant-1/PLACED")
    private var player: MediaPlayer? = null

    @Before
    fun signInAndBoot() {
        startAndroidHost(app)
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // The database instance is shared per URL across tests, so PLACED is emptied before the
        // service first reads it.
        placed.setValue(null)
        FirebaseAuth.getInstance().reset()
        FirebaseAuth.getInstance().signIn("restaurant-1", mapOf("role" to "RESTAURANT"))
        deliverBoot(app)
    }

    private fun startService() =
        Robolectric.buildService(OrderFetchingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    private fun text() = notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT)

    /**
     * Ringing means sound and vibration together; either one alone counts as not ringing.
     */
    private fun ringing() = shadowOf(player).state == ShadowMediaPlayer.State.STARTED && vibrator.isVibrating

    @Test
    fun watchesPlacedOrders() {
        val service = startService()
        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Fetching new orders", shadowOf(foreground).contentTitle)
        assertEquals("Waiting for new orders!!", text())

        placed.setValue(mapOf("order-1" to mapOf("total" to 12), "order-2" to mapOf("total" to 30)))
        assertEquals("2 new order(s) waiting to be accepted ..", text())
        assertTrue(ringing())
        assertTrue(player!!.isLooping)

        placed.setValue(null)
        assertEquals("Waiting for new orders!!", text())
        assertFalse(ringing())

        // An order is placed just before destroy, so destroy has to silence an active ring and
        // clear a live notification.
        placed.setValue(mapOf("order-3" to true))
        service.destroy()
        assertTrue(notifications.allNotifications.isEmpty())
        assertFalse(ringing())
        // A write after destroy must not bring the notification back, so nothing may still react
        // to the node.
        placed.setValue(mapOf("order-4" to true))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun stickyRestartWithoutAnIntentWatchesOrdersToo() {
        // Built without an intent and given null in onStartCommand, as the system does when it
        // restarts a sticky service.
        val service = Robolectric.buildService(OrderFetchingService::class.java).create()
        service.get().onStartCommand(null, 0, 1)

        placed.setValue(mapOf("order-1" to true))
        assertEquals("1 new order(s) waiting to be accepted ..", text())
        service.destroy()
    }

    @Test
    fun removedTaskSetsARestartAlarm() {
        val service = startService().get()
        service.onTaskRemoved(null)

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        // Robolectric's clock stays still between onTaskRemoved and this line, so the exact sum
        // can be compared.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime)
        assertEquals(OrderFetchingService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // onDestroy is called directly because only the service, not its controller, was kept.
        service.onDestroy()
    }
}
