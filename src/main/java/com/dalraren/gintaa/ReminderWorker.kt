/*
 * Runs as a WorkManager job that keeps the device awake and starts OrderFetchingService. doWork
 * calls doYourTask, which calls startOrderFetchingService. That method takes a ten-minute partial
 * wake lock, stores it in the wakeLock field, logs the acquisition, and then starts the service.
 * doWork releases the stored lock after the start call returns and reports success. Exceptions
 * inside startOrderFetchingService are caught there and sent to analytics, so they do not reach
 * doWork's own catch.
 */
package com.dalraren.gintaa

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ReminderWorker(appContext: Context,
                     workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    private val tag =  "OFS/ReminderWorker"
    /**
     * Set by startOrderFetchingService and released by doWork. It stays null if creating or
     * acquiring the lock threw.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override suspend fun doWork(): Result {

        return try {
            Log.d(tag, "Run work manager")
            doYourTask()
            // The ?. call does nothing when no lock was stored.
            wakeLock?.release()
            Result.success()

        } catch (t: Exception) {
            // The nested try still returns failure even if logging the first exception throws.
            try {
                Log.d(tag, "exception in doWork " + t.message)
                Result.failure()
            } catch (otherException: Exception) {
                Log.d(tag, "exception in doWork " + otherException.message)
                Result.failure()
            }
        }
    }
    private fun doYourTask(){
        val context = applicationContext
        startOrderFetchingService(context) // Start service
    }

    private fun startOrderFetchingService(context: Context) {
        try{
            val intent = Intent(context, OrderFetchingService::class.java)
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The local name shadows the field; the assignment below keeps the lock for doWork,
            // which releases it once the service start has been handed on.
            val wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "OrderFetchingService::lock"
            ).apply {
                // 10 * 60 * 1000 = 600000 ms; the lock is released automatically after ten minutes
                // if doWork does not release it earlier.
                acquire(10*60*1000L /*10 minutes*/)
            }
            this.wakeLock = wakeLock

            // Log wake lock acquisition
            FireAnalytics.getInstance().logEvent(
                context = context,
                eventName = "gintaa_food_order_service_wakelock",
                params = Bundle().apply {
                    putString("status", "acquired")
                },
                userId = null
            )

            // From API 26, the service is started with startForegroundService, and the service is
            // then expected to call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }

        } catch (e: Exception) {
            // Failures here are only logged, so doWork still releases any stored lock and returns
            // success.
            FireAnalytics.getInstance().logError(context, "ReminderWorker.startOrderFetchingService", e, null)
        }
    }

}
