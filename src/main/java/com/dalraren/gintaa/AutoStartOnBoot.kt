/*
 * Starts the order-fetching flow after the device boots: it initializes Firebase and App Check,
 * then attaches an auth state listener. For each auth change, a signed-out user stops
 * OrderFetchingService. For a signed-in user, the token claims are refreshed. A non-suspended user
 * with role RESTAURANT starts the service and refreshes periodic work through
 * ReminderWorkerScheduler. Any other non-suspended user stops the service and cancels work tagged
 * OFS. Each received boot broadcast is also logged as an analytics event.
 */
package com.dalraren.gintaa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.work.WorkManager
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.initialize

class AutoStartOnBoot : BroadcastReceiver() {
    internal val tag = "AutoStartOnBoot/OFS"

    /**
     * stopOrderFetchingService cancels every WorkManager job carrying this tag, whatever enqueued
     * it.
     */
    private val periodicTaskTag = "OFS"

    override fun onReceive(context: Context?, intent: Intent?) {
        // Other broadcasts and a null context are ignored.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED && context != null) {
            // Init firebase
            Firebase.initialize(context = context)
            // Installed before the auth listener is attached, so the token refresh it triggers
            // runs with App Check already set up.
            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance()
            )
            startAuthListener(context)

            FireAnalytics.getInstance().logEvent(context,
                "gintaa_food_order_service_autostart",
                Bundle().apply {
                    putString("status", "received")
                },
                null
            )
        }
    }


    internal fun startOrderFetchingService(context: Context) {
        try {
            // Start your service here
            val serviceIntent = Intent(context, OrderFetchingService::class.java)
            // From Android O on, a start from the background must go through
            // startForegroundService. OrderFetchingService meets that by calling startForeground
            // in its onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }


            Toast.makeText(context, "Orders fetching service started!!", Toast.LENGTH_SHORT)
                .show()
            // Runs only when starting the service did not throw, since any exception jumps to the
            // catch and skips both the toast and the rescheduling.
            ReminderWorkerScheduler.refreshPeriodicWork(context)
        } catch (e: Exception) {
            FireAnalytics.getInstance().logError(context, "AutoStartOnBoot.startOrderFetchingService", e, null)

        }
    }

    internal fun stopOrderFetchingService(context: Context) {
        // Stop the service and cancel its periodic work
        val serviceIntent = Intent(context, OrderFetchingService::class.java)
        context.stopService(serviceIntent)

        WorkManager.getInstance(context).cancelAllWorkByTag(periodicTaskTag)
    }

    private fun startAuthListener(context: Context){

        val currentAuth = FirebaseAuth.getInstance()

        Log.d(tag, "Attaching auth listener")
        // Firebase calls this listener once on registration and again on each sign-in or sign-out.
        // Boot therefore starts or stops the service right away for whoever is signed in.
        currentAuth.addAuthStateListener { auth ->
            val firebaseUser = auth.currentUser

            if (firebaseUser == null) {
                stopOrderFetchingService(context=context)
                Log.d(tag, "AuthState changed to null")
            }
            else {
                Log.d(tag, "AuthState changed to " + firebaseUser.uid)

                // Passing true forces a fresh token, so the claims read below reflect the current
                // suspended and role values. A failed refresh has no listener and changes nothing.
                val mGetTokenResult = firebaseUser.getIdToken(true)
                mGetTokenResult.addOnSuccessListener { result ->
                    val idTokenHashMap = result.claims
                    // Not suspended by default
                    val suspended = idTokenHashMap["suspended"] as Boolean?
                    val role = idTokenHashMap["role"] as String?

                    Log.d(tag, "User suspended - $suspended")
                    // A missing claim counts as not suspended. A suspended user falls through with
                    // no call, leaving the service as it already is.
                    if (suspended == null || !suspended) {

                        Log.d(tag, "User suspended - $suspended - User role - ${role=="RESTAURANT"}")

                        if(role == "RESTAURANT"){
                            startOrderFetchingService(context=context)
                        }
                        else{
                            stopOrderFetchingService(context=context)
                        }
                    }
                }
            }
        }
    }
}
