/*
 * Drives one end-to-end scenario and prints each visible outcome instead of asserting it. First
 * the plug-in answers Dart's method calls and link events. Then a restaurant user signs in, boot
 * starts the order service, and orders appear in and vanish from the in-memory database. Finally
 * sign-out stops everything. Each printed line is read from shadow state (the latest toast,
 * notification 1, the MediaPlayer, the OFS work) right after its step; this works because the
 * database and auth listeners run synchronously.
 */
package com.dalraren.gintaa

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import com.elvivex.gintaa_native_helpers.GintaaNativeHelpersPlugin
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app and the plug-in once, with Android (Robolectric), the Flutter engine and Dart, and
 * Firebase played here, and prints what a person would see. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Android's start-up.
        startAndroidHost(app)
        var player: MediaPlayer? = null
        // Captures the MediaPlayer the app creates for the order sound, so sound() can read its
        // shadow later; it has to be set before any order is written.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

        println("== Plug-in")
        val messenger = BinaryMessenger()
        val plugin = GintaaNativeHelpersPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("https://gintaa.example/orders/1001"))
        // getInitialLink should report the 1001 link, because this activity is opened with that
        // launch intent before the plug-in attaches to it.
        val binding = ActivityPluginBinding(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get())
        plugin.onAttachedToActivity(binding)

        val methods = messenger.methodHandlers.getValue("gintaa_native_helpers")
        for (method in listOf("getPlatformVersion", "getInitialLink")) {
            methods.onMethodCall(MethodCall(method), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
        // Listening starts before the 1002 intent is delivered, so that link is printed as an
        // event; intents sent before listening are not replayed.
        messenger.streamHandlers.getValue("gnh_universal_link_event").onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("link event: $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("link error event: $errorCode $errorMessage")
        })
        binding.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://gintaa.example/orders/1002")))

        println("== Orders")
        val auth = FirebaseAuth.getInstance()
        // The RESTAURANT role claim is what lets boot start the order service, so sign-in has to
        // come before deliverBoot.
        auth.signIn("restaurant-42", mapOf("role" to "RESTAURANT"))
        deliverBoot(app)
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        // Robolectric only records the start request that boot made, so the recorded intent is
        // replayed here into a real service lifecycle.
        val service = Robolectric.buildService(OrderFetchingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        // The URL only names an in-memory tree, but it and the uid/PLACED path must match what the
        // service watches, or the notification will not change.
        val placed = FirebaseDatabase.getInstance("https://orders-rtdb.example")
            .getReference("/restaurant_orders/restaurant-42/PLACED")
        placed.setValue(mapOf("order-1001" to mapOf("total" to 18), "order-1002" to mapOf("total" to 7)))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // Notification id 1 is the one the service keeps updating with the order count.
        fun notification() = notifications.getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT)
        fun sound() = if (shadowOf(player).state == ShadowMediaPlayer.State.STARTED) "playing" else "silent"
        println("notification: ${notification()}")
        println("sound: ${sound()}")
        println("work OFS: ${orderServiceWork(app)?.state}")
        // distinct() collapses repeated event names, so each kind of event prints once.
        println("analytics events: ${FirebaseAnalytics.getInstance(app).events.map { it.first }.distinct()}")

        println("== Orders removed, user signed out")
        placed.setValue(null)
        println("notification: ${notification()}")
        println("sound: ${sound()}")
        auth.signOut()
        // Sign-out makes the app stop the service, but Robolectric only records the stop, so the
        // service is destroyed by hand when the stop was recorded.
        val stopped = shadowOf(app).nextStoppedService?.component?.className == OrderFetchingService::class.java.name
        println("service stopped: $stopped")
        if (stopped) service.destroy()
        println("work OFS: ${orderServiceWork(app)?.state}")
    }
}
