/*
 * Checks the shared OrderSoundPlayer. startSound loops the order sound, vibrates and logs the
 * order ids. stopSound releases the player, stops vibrating and logs the user id. When the sound
 * cannot be loaded, the failure goes to Crashlytics along with an error event.
 */
package com.dalraren.gintaa

import android.app.Application
import android.media.MediaPlayer
import android.os.VibratorManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class OrderSoundPlayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val events = FirebaseAnalytics.getInstance(app).events
    private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

    @Before
    fun signOut() = FirebaseAuth.getInstance().reset()

    @Test
    fun startsAndStopsTheOrderSound() {
        // Registers the sound's media info; without it MediaPlayer.create returns null, which is
        // the case the second test relies on.
        startAndroidHost(app)
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

        OrderSoundPlayer.getInstance().startSound(app, arrayListOf("order-1"))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertTrue(player!!.isLooping)
        assertTrue(vibrator.isVibrating)
        assertEquals("gintaa_food_ring_played", events.last().first)
        assertEquals(listOf("order-1"), events.last().second.getStringArrayList("orders"))

        OrderSoundPlayer.getInstance().stopSound(app, "restaurant-1")
        // END means the player was released, not just stopped, so a later startSound needs a new
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(vibrator.isVibrating)
        assertEquals("gintaa_food_ring_stopped", events.last().first)
        assertEquals("restaurant-1", events.last().second.getString("userId"))
    }

    @Test
    fun aSoundThatCannotBeLoadedIsReported() {
        // No media info for the sound: MediaPlayer.create gives null, as on a device that can't load it.
        val reported = FirebaseCrashlytics.getInstance().exceptions.size
        OrderSoundPlayer.getInstance().startSound(app, arrayListOf("order-1"))

        assertEquals(reported + 1, FirebaseCrashlytics.getInstance().exceptions.size)
        // The function name ties the error event to startSound.
        assertEquals("OrderSoundPlayer.startSound", events.last().second.getString("function"))
    }
}
