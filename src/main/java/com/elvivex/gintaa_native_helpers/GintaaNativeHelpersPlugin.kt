/*
 * Connects the Flutter app to native helpers. A method channel answers platform-version and
 * initial-link queries, and link intents are handed to UniversalLinksHandler, which holds all link
 * state. On engine attach, the plugin sets up the channel and the handler. On activity attach, it
 * registers for new intents and passes along the launch intent, so a link that started the app
 * becomes the initial link. The detach callbacks drop the handler's receiver, so links stop
 * reaching Dart until the receiver is restored or Dart listens again.
 */
package com.elvivex.gintaa_native_helpers

import android.content.Intent
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/** GintaaNativeHelpersPlugin */
class GintaaNativeHelpersPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.NewIntentListener {

    /**
     * A single handler per plugin instance, kept across activity attach and detach, so the
     * recorded initial link survives them.
     */
    private val universalLinksHandler: UniversalLinksHandler = UniversalLinksHandler()
    private lateinit var channel: MethodChannel

    private val TAG = "GNH-PLUGIN"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side.
        channel =  MethodChannel(flutterPluginBinding.binaryMessenger, "gintaa_native_helpers")
        channel.setMethodCallHandler(this)
        Log.d(TAG, "onAttachedToEngine" )
        universalLinksHandler.init(flutterPluginBinding.binaryMessenger, flutterPluginBinding.applicationContext)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "getInitialLink") {
            // The handler answers the result; the answer is null if no VIEW intent has been seen
            // yet.
            universalLinksHandler.getInitialLink(result)
        }  else {
            // Any other method name reports notImplemented to Dart.
            result.notImplemented()
        }
    }

    override fun onNewIntent(intent: Intent): Boolean {
        Log.d(TAG, "onNewIntent" )
        universalLinksHandler.handleIntent(intent)
        // Returning true tells Flutter the intent was consumed, so later listeners do not get it.
        // This happens for every intent, whether or not it is a link.
        return true

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Clearing the receiver stops link events from being pushed once the engine is gone.
        universalLinksHandler.makeReceiverNull()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(TAG, "onAttachedToActivity" )
        binding.addOnNewIntentListener(this)
        // The launch intent is handled here so that a cold-start link is recorded as the initial
        // link.
        val intent = binding.activity.intent
        universalLinksHandler.handleIntent(intent)
    }

    override fun onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity" )
        universalLinksHandler.makeReceiverNull()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        Log.d(TAG, "onDetachedFromActivityForConfigChanges" )
        universalLinksHandler.makeReceiverNull()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d(TAG, "onReattachedToActivityForConfigChanges" )
        // The binding is new after a configuration change, so the listener is added again and the
        // current intent re-handled. Dart is not asked to listen again, so its receiver comes back
        // after that intent, which it has already had.
        binding.addOnNewIntentListener(this)
        val intent = binding.activity.intent
        universalLinksHandler.handleIntent(intent)
        universalLinksHandler.restoreReceiver()
    }
}
