// Stand-in for the Flutter engine's activity plug-in API: the binding keeps the new-intent
// listeners, and whoever plays the engine hands the activity's new intents to them with newIntent.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

/**
 * Unlike Flutter's, the binding takes only new-intent listeners and cannot remove them.
 */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val newIntentListeners = ArrayList<PluginRegistry.NewIntentListener>()

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
        newIntentListeners.add(listener)
    }

    fun newIntent(intent: Intent) = newIntentListeners.forEach { it.onNewIntent(intent) }
}
