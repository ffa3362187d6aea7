/*
 * Runs as a foreground service that watches the signed-in restaurant's PLACED orders node in
 * Realtime Database and mirrors it in an ongoing notification and an order sound. onCreate posts
 * the foreground notification. onStartCommand records the current uid and attaches the database
 * listener at most once. Each data change then rewrites the notification text and starts or stops
 * OrderSoundPlayer. onDestroy detaches the listener, clears notifications and stops the sound.
 * onTaskRemoved schedules a restart one second later.
 */
package com.dalraren.gintaa

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class OrderFetchingService() : Service() {

    /**
     * Set on the first start command and cleared in onDestroy. While it is set, only non-null
     * intents repeat the setup.
     */
    private var serviceRunning: Boolean = false
    private var userId: String? = null
    private var databaseReference: DatabaseReference? = null
    /**
     * Non-null while a listener is attached. onCancelled clears it so a later start command can
     * attach a new one.
     */
    private var ordersListener: ValueEventListener? = null

    private val tag = "OrderFetchingService"

    private lateinit var manager: NotificationManager
    private lateinit var channel: NotificationChannel
    private lateinit var builder: NotificationCompat.Builder
    private val notificationId = 1

    override fun onCreate() {
        super.onCreate()

        Log.d(tag, "starting service")

        // Must happen in onCreate, because a service started with startForegroundService has to
        // call startForeground within a few seconds or the system stops the app.
        startForeground()

        Log.d(tag, "Foreground service started")
    }

    /**
     * Explicit starts with a non-null intent rerun setup each time, refreshing userId and logging
     * a start event. listenToRealTimeDBForNewOrders attaches only when no listener exists, so
     * repeated starts never stack listeners.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent comes from a START_STICKY restart. The new instance is not running yet, so
        // it sets up its user and listener too.
        if (intent != null || !serviceRunning) {
            // Mark the service as running
            serviceRunning = true

            val firebaseUser = FirebaseAuth.getInstance().currentUser!!
            userId = firebaseUser.uid
            FireAnalytics.getInstance().logEvent(this, "gintaa_food_order_service", Bundle().apply {
                this.putString("status","started")
            }, userId)


            listenToRealTimeDBForNewOrders()
        }

        // Tells the system to recreate the service after it has been killed.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()


        // Remove realtime db listener
        databaseReference?.let {
            ordersListener?.let {
                databaseReference!!.removeEventListener(ordersListener!!)
                databaseReference = null
            }
        }

        // Clears every notification this app posted, including the order count text.
        manager.cancelAll()

        // userId is still set here and in the event below, and is cleared only afterwards.
        OrderSoundPlayer.getInstance().stopSound(this, userId)

        // Mark the service as no longer running
        serviceRunning = false
        FireAnalytics.getInstance().logEvent(this, "gintaa_food_order_service", Bundle().apply {
            this.putString("status","stopped")
        }, userId)

        userId = null
    }

    /**
     * Called only on O and later, where NotificationChannel exists. Creating a channel whose id
     * already exists adds no second channel, so running this on each onCreate does not duplicate
     * it.
     */
    private fun createNotificationChannel(): String {
        val channelId = "order_fetching_Service"
        val channelName = "Order Fetching Service"
        val channelPriority = NotificationManager.IMPORTANCE_HIGH
        channel = NotificationChannel(channelId, channelName, channelPriority);
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager.createNotificationChannel(channel);

        return channelId;
    }

    override fun onBind(intent: Intent?): IBinder? {
        // We don't need to bind to this service, return null
        return null
    }

    private fun startForeground() {
        manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        //If on Oreo then need to create a notification channel and assign that to the builder else only builder is needed
        val CHANNEL_ID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel() else ""

        // From S on, every PendingIntent must state its mutability, hence FLAG_IMMUTABLE.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        }else{
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val intentToOpenApp = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flag)
        // The builder is kept in a field so updateNotification can change only the text and repost
        // with every other setting intact.
        builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .setSmallIcon(
                R.drawable.transparent
            )
            .setContentTitle("Fetching new orders")
            .setContentText("Service is up and running")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(intentToOpenApp)

        // updateNotification posts under the same notificationId, so it replaces this foreground
        // notification.
        startForeground(notificationId, builder.build());
    }

    /**
     * Relies on manager and builder set by startForeground during onCreate, so it cannot run
     * before onCreate.
     */
    private fun updateNotification(msg: String) {
        builder.setContentText(msg)
        manager.notify(notificationId, builder.build())
    }

    private fun listenToRealTimeDBForNewOrders() {
        Log.d(tag, "RealtimeDB listener already active - ${ordersListener != null}")

        // Skips attaching when a listener already exists or no user id was recorded.
        if (ordersListener == null && userId != null) {
            Log.d(tag, "Attaching RealtimeDB listener")

            val FIREBASE_DATABASE = "https://orders-rtdb.example"

            val database = FirebaseDatabase.getInstance(FIREBASE_DATABASE)
            // For uid "u1" this watches /restaurant_orders/u1/PLACED, and each child key is
            // treated as one order id.
            databaseReference = database.getReference("/restaurant_orders/$userId/PLACED")

            Log.d(tag, "RealtimeDB reference activated - $databaseReference")


            ordersListener = getValueEventListener()

            Log.d(tag, "RealtimeDB reference listener - $ordersListener")
            databaseReference!!.addValueEventListener(ordersListener!!)

            Log.d(tag, "RealtimeDB listener attached")
        }
    }

    private fun getValueEventListener(): ValueEventListener = object : ValueEventListener {
        // Firebase calls this once with the current data right after attaching, and then again on
        // every change under the node.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            Log.d(tag, "ordersListener:onDataChange - Data - ${dataSnapshot.value}")


            // The value is read as a map from order id to order data. A missing node gives null.
            var ordersMap = dataSnapshot.value as Map<String, Any?>?
            if (ordersMap != null) {
                val size: Int = ordersMap.size

                val ordersList = ArrayList(ordersMap.keys)

                FireAnalytics.getInstance().logEvent(this@OrderFetchingService, "gintaa_food_orders_received", Bundle().apply {
                    this.putStringArrayList("orders", ordersList)
                    this.putInt("orderCount", size)
                }, userId)
                // Example: keys "a" and "b" give size 2, start the sound with both ids and show "2
                // new order(s) waiting to be accepted ..". An empty map takes the same path as a
                // null one.
                if(size >= 1){
                    OrderSoundPlayer.getInstance().startSound(this@OrderFetchingService, ordersList)
                    updateNotification("${ordersMap.size} new order(s) waiting to be accepted ..")
                }
                else{
                    updateNotification("Waiting for new orders!!")
                    OrderSoundPlayer.getInstance().stopSound(this@OrderFetchingService, userId)
                }
            }
            else{
                updateNotification("Waiting for new orders!!")
                OrderSoundPlayer.getInstance().stopSound(this@OrderFetchingService, userId)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // Listening for orders failed, log a message and drop the listener, so that the next
            // start command attaches a new one
            Log.d(tag, "ordersListener:onCancelled", databaseError.toException())
            ordersListener = null
        }
    }

    /**
     * Runs when the app's task is removed from recents and schedules a fresh start of this service
     * one second later through AlarmManager.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val restartServiceIntent = Intent(applicationContext, this::class.java).also {
            it.setPackage(packageName)
        };
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }
        val restartServicePendingIntent: PendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, flag);
        val alarmService: AlarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
        // ELAPSED_REALTIME counts time since boot but does not wake the device, so the restart may
        // wait until the device is awake. The restart intent is non-null, so onStartCommand reruns
        // its setup.
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent
        )
    }
}
