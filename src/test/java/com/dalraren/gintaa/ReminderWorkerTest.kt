/*
 * Checks both halves of the periodic restart. ReminderWorkerScheduler enqueues unique OFS work
 * that needs a network, first runs after a minute and then every fifteen. ReminderWorker starts
 * the order service under a wake lock, frees the lock and returns success.
 */
package com.dalraren.gintaa

import android.app.Application
import androidx.work.Data
import androidx.work.DelegatingWorkerFactory
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun schedulesThePeriodicRestartWork() {
        startAndroidHost(app)
        // Earlier OFS work is cancelled first, so the state read below belongs to this enqueue.
        WorkManager.getInstance(app).cancelUniqueWork("OFS").result.get()
        ReminderWorkerScheduler.refreshPeriodicWork(app)

        val work = orderServiceWork(app)!!
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue("OFS" in work.tags)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertEquals(TimeUnit.MINUTES.toMillis(1), work.initialDelayMillis)
        // Fifteen minutes is also the shortest period WorkManager allows for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun workerStartsTheServiceUnderAWakeLockItReleases() {
        val executor = Executors.newSingleThreadExecutor()
        // The worker is built by hand and doWork is called directly, so WorkManager's scheduling
        // is bypassed. The progress and foreground updaters are never used; they would throw
        // NotImplementedError if called.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf("OFS"), WorkerParameters.RuntimeExtras(),
            0, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), DelegatingWorkerFactory(),
            { _, _, _ -> TODO() }, { _, _, _ -> TODO() })

        assertEquals(ListenableWorker.Result.success(), runBlocking { ReminderWorker(app, params).doWork() })
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        // Held exactly once and not held afterwards: the lock is taken once and released before
        // doWork returns.
        assertEquals(1, shadowOf(wakeLock).timesHeld)
        assertFalse(wakeLock.isHeld)
        assertEquals("OrderFetchingService::lock", shadowOf(wakeLock).tag)
        assertEquals(OrderFetchingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
