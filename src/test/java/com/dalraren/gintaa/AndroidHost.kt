/*
 * Plays Android's own part for the Robolectric tests: startAndroidHost prepares WorkManager and
 * the order sound, and must run before either is used. deliverBoot hands BOOT_COMPLETED to the
 * receivers the manifest declares. It then drains the main looper, so any work they posted has run
 * by the time it returns.
 */
package com.dalraren.gintaa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Android's part at start-up: WorkManager's initializer runs, and the media player knows the order sound. */
fun startAndroidHost(context: Context) {
    if (!WorkManager.isInitialized()) {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dalraren.gintaa.androidx-startup")
    }
    // MediaInfo(200, 0) makes a 200 ms sound with no preparation delay; without this entry the
    // shadow player cannot load the resource.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://${context.packageName}/${R.raw.new_order_alarm}"),
        ShadowMediaPlayer.MediaInfo(200, 0)
    )
}

fun orderServiceWork(context: Context): WorkInfo? =
    WorkManager.getInstance(context).getWorkInfosForUniqueWork("OFS").get().singleOrNull()

/** Android's part on boot: each receiver that the manifest declares for BOOT_COMPLETED gets it, on the main thread. */
fun deliverBoot(context: Context) {
    val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
    // Each receiver is built by reflection and called directly, so it must have a no-argument
    // constructor.
    context.packageManager.queryBroadcastReceivers(intent, 0).forEach {
        (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(context, intent)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
