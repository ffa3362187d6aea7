/*
 * Registers ReminderWorker as unique periodic work that runs every 15 minutes, after a one-minute
 * first delay, and only while a network connection is available. It then logs an analytics event
 * saying the work was scheduled. Any exception is caught and sent to the analytics error log.
 */
package com.dalraren.gintaa

import android.content.Context
import android.os.Bundle
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ReminderWorkerScheduler {

    /**
     * Serves both as the unique work name and as the request's tag.
     */
    private const val periodicTaskTag =  "OFS"

    fun refreshPeriodicWork(context:Context){
        try{
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val refreshWorkRequest = PeriodicWorkRequest.Builder(
                ReminderWorker::class.java // ReminderWorker class needs to be a child of CoroutineWorker for coroutines to work
                , 15, TimeUnit.MINUTES // How often we need to repeat
            ).setInitialDelay(
                1, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag(periodicTaskTag)
                .build()
            // With UPDATE, a repeat call while the work exists updates the existing request in
            // place rather than cancelling it, so repeated calls keep a single scheduled job.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    periodicTaskTag
                    , ExistingPeriodicWorkPolicy.UPDATE,
                    refreshWorkRequest
                )

            // Log work scheduling
            FireAnalytics.getInstance().logEvent(
                context = context,
                eventName = "gintaa_food_refresh_service",
                params = Bundle().apply {
                    putString("status", "started")
                },
                userId = null
            )

        } catch (e: Exception) {
            FireAnalytics.getInstance().logError(context, "ReminderWorkerScheduler.refreshPeriodicWork", e, null)
        }
    }

}
