/*
 * Sends Firebase Analytics events enriched with app, device, power and audio state, and records
 * errors both in Crashlytics and as an analytics event. logEvent and logError both start from
 * getDefaultBundle. logEvent then merges the caller's params on top. logError adds the function
 * name and shortened error cause and message. Both catch every exception and only write it to
 * Logcat, so a logging failure never reaches the caller. A single shared instance is handed out by
 * getInstance.
 */
package com.dalraren.gintaa

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.util.Calendar

class FireAnalytics private constructor() {
    /**
     * Formats the device's current time in the default locale's date-time style, making a new
     * formatter on each call.
     */
    private fun getCurrentTimestamp(): String {
        val dateFormat = SimpleDateFormat.getDateTimeInstance()
        val calendar = Calendar.getInstance()

        return dateFormat.format(calendar.time)
    }

    private fun getDefaultBundle(context: Context, userId: String?): Bundle {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val packageManager = context.packageManager
        val packageName = context.packageName
        var packageInfo: PackageInfo = getPackageInfoCompat(packageManager, packageName)

        // On P and later longVersionCode holds versionCodeMajor in its upper 32 bits. toInt keeps
        // only the lower 32, which equal the plain versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            packageInfo.versionCode
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val currentUser = FirebaseAuth.getInstance().currentUser
        var localUserId = userId
        // The signed-in user's uid overrides the passed id. For example, passing "abc" while
        // signed in as "u1" logs "u1", while a null id with nobody signed in omits the userId key.
        currentUser?.let { localUserId = currentUser.uid }
        Log.d("FireAnalytics", "localUserId - $localUserId")
        // Every value is a string except buildVersion and ringerMode, which are ints.
        return Bundle().apply {
            putString("channel_id", CHANNEL_ID)
            putString("timestamp", getCurrentTimestamp())
            localUserId?.let { putString("userId", it) }
            putString("versionName", packageInfo.versionName)
            putString("versionCode", versionCode.toString())
            putInt("buildVersion", Build.VERSION.SDK_INT)
            putString("deviceModel", Build.MODEL)
            putString("deviceManufacturer", Build.MANUFACTURER)
            putString(
                "isInteractive",
                powerManager.isInteractive.toString()
            )
            putString(
                "isDeviceIdleMode",
                powerManager.isDeviceIdleMode.toString()
            )
            putString(
                "isPowerSaveMode",
                powerManager.isPowerSaveMode.toString()
            )
            putString(
                "isIgnoringBatteryOptimization",
                powerManager.isIgnoringBatteryOptimizations(context.packageName).toString()
            )
            putInt("ringerMode", audioManager.ringerMode)
            putString(
                "currentVolume",
                getCurrentAudioLevelPercentage(audioManager).toString()
            )
        }
    }

    /**
     * The TIRAMISU overload takes PackageInfoFlags instead of an int. With the default flags of 0,
     * no extra package data is requested.
     */
    private fun getPackageInfoCompat(
        packageManager: PackageManager,
        packageName: String,
        flags: Int = 0
    ): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        } else {
            packageManager.getPackageInfo(packageName, flags)
        }
    }

    /**
     * Uses integer division of the music stream volume, so a volume of 7 out of a maximum of 15
     * gives 700 / 15 = 46.
     */
    private fun getCurrentAudioLevelPercentage(audioManager: AudioManager): Int {
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // Calculate percentage
        return (currentVolume * 100) / maxVolume
    }

    /**
     * Caller params are merged last, so a key such as "timestamp" in params replaces the default
     * value. Exceptions from the system services read while building the bundle are caught here
     * too.
     */
    fun logEvent(context: Context, eventName: String, params: Bundle, userId: String?) {
        try {
            val paramBundle = getDefaultBundle(context, userId)

            paramBundle.putAll(params)
            Log.d("FireAnalytics", "Logging event - $eventName - $paramBundle")
            FirebaseAnalytics.getInstance(context).logEvent(eventName, paramBundle)
        } catch (e: Exception) {
            Log.e("FireAnalytics", "Unable to log event - $eventName - $e")
        }
    }

    fun logError(context: Context, funcName: String, error: java.lang.Exception, userId: String?){
        try {
            // Crashlytics is fed first, so the exception is still recorded even if building the
            // analytics bundle below throws.
            FirebaseCrashlytics.getInstance().let{
                it.setCustomKey("user_id", userId ?: "")
                it.recordException(error)
            }

            val paramBundle = getDefaultBundle(context, userId)

            paramBundle.putString("function", funcName)
            // With no cause, cause.toString() yields the text "null". Both texts are cut to their
            // first 99 characters, and a null message leaves errorMessage null.
            paramBundle.putString("errorCause", error.cause.toString().take(99))
            paramBundle.putString("errorMessage", error.message?.take(99))

            Log.d("FireAnalytics", "Logging error - $funcName - $paramBundle")
            FirebaseAnalytics
                .getInstance(context)
                .logEvent("gintaa_order_service_error", paramBundle)
        } catch (e: Exception) {
            Log.e("FireAnalytics", "Unable to log error - $funcName - $e")
        }
    }

    companion object {
        @Volatile
        private var instance: FireAnalytics? = null
        private val CHANNEL_ID = "MOBILE"

        fun getInstance(): FireAnalytics {
            // Double-checked locking: the unlocked read serves the usual case, and the second
            // check inside the lock keeps two racing threads from creating two instances.
            // @Volatile makes the published instance visible to all threads.
            return instance ?: synchronized(this) {
                instance ?: FireAnalytics().also { instance = it }
            }
        }
    }
}
