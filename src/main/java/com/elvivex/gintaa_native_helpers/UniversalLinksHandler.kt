/*
 * Keeps the universal-link state for the plugin: the first VIEW link seen, which getInitialLink
 * returns, and an event sink through which later links reach Dart. init opens an event channel
 * whose listen and cancel callbacks set and clear both the sink and a BroadcastReceiver that wraps
 * it. handleIntent records the first VIEW intent's data and passes each VIEW intent to that
 * receiver's onReceive directly, without registering the receiver with the system. The plugin
 * clears the receiver on detach and rebuilds it from the kept sink through restoreReceiver.
 */
package com.elvivex.gintaa_native_helpers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class UniversalLinksHandler {


    private val TAG = "GNH-UniversalLinksHandler"
    private var context: Context? = null

    private var linksReceiver: BroadcastReceiver? = null
    private var linksEvents: EventChannel.EventSink? = null

    /**
     * Stays true until the first VIEW intent arrives, so only that intent sets initialLink.
     */
    private var initialIntent = true
    /**
     * The data string of the first VIEW intent, which is null if that intent had no data.
     * getInitialLink returns it unchanged.
     */
    private var initialLink: Any? = null

    private val unilinks_event_channel = "gnh_universal_link_event"

    fun init(binaryMessenger: BinaryMessenger, context: Context) {
        Log.d(TAG, "init" )
        this.context = context

        // The package info is used only in the log line below.
        val info = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_ACTIVITIES
        )

        Log.d(TAG, "package name: $info" )

        EventChannel(
            binaryMessenger,
            unilinks_event_channel
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // The sink and receiver are set together when Dart starts listening. The sink
                    // is kept so that restoreReceiver can rebuild the receiver later.
                    linksEvents = events
                    linksReceiver = createChangeReceiver(events)
                }

                override fun onCancel(arguments: Any?) {
                    // On cancel both are cleared, so restoreReceiver yields null and links stop
                    // flowing until Dart listens again.
                    linksEvents = null
                    linksReceiver = null
                }
            }
        )
    }

    fun createChangeReceiver(events: EventChannel.EventSink): BroadcastReceiver? {
        Log.d(TAG, "createChangeReceiver" )
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // NOTE: assuming intent.getAction() is Intent.ACTION_VIEW

                val dataString = intent.dataString

                // A VIEW intent without data reaches Dart as an error event with code UNAVAILABLE
                // instead of a link.
                if (dataString == null) {
                    Log.d(TAG, "onReceivedata")
                    events.error("UNAVAILABLE", "Link unavailable", null)
                } else {
                    events.success(dataString)
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    fun handleIntent(intent: Intent) {

        Log.d(TAG, "onNewIntent" + (context == null))

        val action = intent.action
        val data = intent.data
        if (action == Intent.ACTION_VIEW) {
            intent.dataString
                ?: Log.d(TAG, "onNewIntent" + (data?.path))
            // Only the first VIEW intent sets the initial link. For example, a launch link
            // followed by a second link leaves initialLink holding the launch link.
            if (initialIntent) {
                initialIntent = false
                initialLink = intent.dataString
            }
            // The receiver is null before Dart listens and after a detach, so such links are not
            // streamed. context comes from init, which must run first.
            linksReceiver?.onReceive(context!!, intent)
        }

    }

    fun  makeReceiverNull(){
        linksReceiver = null
    }

    /** Gives a Dart stream that is still listening its receiver back, as after a config change. */
    fun restoreReceiver(){
        // Yields null once Dart has cancelled, because linksEvents is cleared at that point.
        linksReceiver = linksEvents?.let { createChangeReceiver(it) }
    }

    fun getInitialLink(result: MethodChannel.Result){
        // Answers null when no VIEW intent has been handled yet.
        result.success(initialLink)
    }

}
