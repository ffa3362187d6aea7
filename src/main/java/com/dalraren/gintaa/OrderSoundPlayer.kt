/*
 * Plays a looping alarm sound and a repeating vibration to announce new orders, and stops both on
 * request. One shared instance is created lazily through double-checked locking. startSound builds
 * the MediaPlayer and Vibrator only when their fields are null and reuses them on later calls, so
 * repeated calls do not stack players. stopSound releases the player, cancels vibration and clears
 * both fields, so the next startSound builds them again. Each method logs an analytics event, and
 * exceptions are caught and sent to the analytics error log instead of reaching the caller.
 */
package com.dalraren.gintaa

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

class OrderSoundPlayer private constructor() {
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Waveform timings in milliseconds: a waveform begins with the wait before vibrating, so this
     * is 500 ms off then 500 ms on. With repeat index 0 below, the cycle runs until it is
     * cancelled.
     */
    private val vibratePattern = longArrayOf(500, 500)

    companion object {
        // Volatile makes the write inside the synchronized block visible to threads that read
        // instance without taking the lock.
        @Volatile
        private var instance: OrderSoundPlayer? = null

        fun getInstance(): OrderSoundPlayer {
            // The outer check skips locking once the instance exists. The inner check, inside the
            // lock, stops two threads that both saw null from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: OrderSoundPlayer().also { instance = it }
            }
        }
    }

    fun startSound(context: Context, orders: ArrayList<String>?) {
        try {
            Log.d("OrderSoundPlayer", "Starting order sound")
            
            if (mediaPlayer == null) {
                // A player is built from the raw resource only when none exists, so a second
                // startSound while ringing reuses the same player.
                mediaPlayer = MediaPlayer.create(context, R.raw.new_order_alarm)
                // A partial wake lock keeps the CPU running during playback while the screen is
                // off.
                mediaPlayer?.setWakeMode(context.applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            }

            // The player is started and set to loop only when it is not already playing, so a
            // repeat call does not restart the sound.
            if (!mediaPlayer?.isPlaying!!) {
                mediaPlayer?.start()
                mediaPlayer?.isLooping = true
                mediaPlayer?.setVolume(1.0f, 1.0f)
            }

            if (vibrator == null) {
                // On API 31 (S) and later the default vibrator comes from VibratorManager; older
                // versions use the deprecated VIBRATOR_SERVICE.
                vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    vibratorManager.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until cancel in stopSound. Below API 26,
                // a single 500 ms vibration is used instead, and it does not repeat.
                vibrator?.vibrate(VibrationEffect.createWaveform(vibratePattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(500)
            }

            // Log event
            FireAnalytics.getInstance().logEvent(
                context = context,
                eventName = "gintaa_food_ring_played",
                params = Bundle().apply {
                    // The caller's order list is attached so each ring event can be matched to the
                    // orders that caused it.
                    putStringArrayList("orders", orders)
                },
                userId = null
            )

        } catch (e: Exception) {
            FireAnalytics.getInstance().logError(context, "OrderSoundPlayer.startSound", e, null)
        }
    }

    fun stopSound(context: Context, userId: String?) {
        try {
            Log.d("OrderSoundPlayer", "Stopping order sound")
            
            // stop runs only while the player is playing, and release then frees it in either
            // state. The field is nulled afterwards because a released player cannot be reused, so
            // startSound must create a new one.
            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
            mediaPlayer = null

            vibrator?.cancel()
            // Clearing the field makes the next startSound look the vibrator up again from the
            // context it is given.
            vibrator = null

            // Log event
            FireAnalytics.getInstance().logEvent(
                context = context,
                eventName = "gintaa_food_ring_stopped",
                params = Bundle().apply {
                    putString("status", "stopped")
                },
                userId = userId
            )

        } catch (e: Exception) {
            FireAnalytics.getInstance().logError(context, "OrderSoundPlayer.stopSound", e, userId)
        }
    }
}
