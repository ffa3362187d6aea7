/*
 * Checks the plug-in from both sides of the engine: attach wires it to the engine and to an
 * activity opened by a launch intent, and call plays Dart's side of the method channel. The
 * plug-in answers getPlatformVersion and getInitialLink and reports the launch VIEW link as the
 * initial one. Later VIEW intents go to the event stream only while Dart listens and an activity
 * is attached, and this still holds after a configuration change.
 */
package com.elvivex.gintaa_native_helpers

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.dalraren.gintaa.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GintaaNativeHelpersPluginTest {
    private val messenger = BinaryMessenger()
    private val plugin = GintaaNativeHelpersPlugin()
    private val engineBinding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    private val events = ArrayList<Any?>()
    /**
     * Records what the stream sends; an error is stored as "error <code>" so successes and errors
     * can be compared in one list.
     */
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events.add(event)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            events.add("error $errorCode")
        }
    }

    /**
     * A VIEW intent whose data is the link, or one with no data when uri is null.
     */
    private fun link(uri: String?) = Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse))

    /** The engine's part: attach the plug-in, then the activity that the launch intent opened. */
    private fun attach(launch: Intent): ActivityPluginBinding {
        plugin.onAttachedToEngine(engineBinding)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        return ActivityPluginBinding(activity).also { plugin.onAttachedToActivity(it) }
    }

    /** Dart's part: call a method and take its answer. */
    private fun call(method: String): Any? {
        var answer: Any? = null
        // The answer is read as soon as onMethodCall returns, so a handler that replied later
        // would leave null here.
        messenger.methodHandlers.getValue("gintaa_native_helpers").onMethodCall(MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
            }

            override fun notImplemented() {
                answer = "not implemented"
            }
        })
        return answer
    }

    @Test
    fun answersOnTheMethodChannel() {
        attach(Intent(Intent.ACTION_MAIN))

        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
        assertNull(call("getInitialLink"))
        assertEquals("not implemented", call("getBatteryLevel"))
        plugin.onDetachedFromEngine(engineBinding)
        assertFalse("gintaa_native_helpers" in messenger.methodHandlers)
    }

    @Test
    fun initialLinkIsTheFirstViewLinkOnly() {
        val binding = attach(link("https://gintaa.example/orders/1"))
        binding.newIntent(link("https://gintaa.example/orders/2"))

        assertEquals("https://gintaa.example/orders/1", call("getInitialLink"))
    }

    @Test
    fun aViewIntentWithoutDataGivesNoInitialLink() {
        attach(link(null))
        assertNull(call("getInitialLink"))
    }

    @Test
    fun sendsLinkEventsWhileDartListens() {
        val binding = attach(Intent(Intent.ACTION_MAIN))
        val stream = messenger.streamHandlers.getValue("gnh_universal_link_event")
        // The 0 link arrives before onListen and never appears in events, so intents are not
        // buffered for a later listener.
        binding.newIntent(link("https://gintaa.example/orders/0"))
        stream.onListen(null, sink)

        binding.newIntent(link("https://gintaa.example/orders/1"))
        // A VIEW intent without data sends an UNAVAILABLE error, while a MAIN intent sends nothing
        // at all.
        binding.newIntent(link(null))
        binding.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(listOf("https://gintaa.example/orders/1", "error UNAVAILABLE"), events)

        // After onCancel the 2 link is dropped. Once the activity is detached the 3 link is
        // dropped too, even though a listener is set again, so events stays at the two earlier
        // entries.
        stream.onCancel(null)
        binding.newIntent(link("https://gintaa.example/orders/2"))
        stream.onListen(null, sink)
        plugin.onDetachedFromActivity()
        binding.newIntent(link("https://gintaa.example/orders/3"))
        assertEquals(2, events.size)
    }

    @Test
    fun linkEventsGoOnAfterAConfigurationChange() {
        val binding = attach(Intent(Intent.ACTION_MAIN))
        messenger.streamHandlers.getValue("gnh_universal_link_event").onListen(null, sink)
        plugin.onDetachedFromActivityForConfigChanges()
        // The same activity is wrapped in a fresh binding, as after a rotation, and the listener
        // set before the change still receives the link.
        val rotated = ActivityPluginBinding(binding.activity)
        plugin.onReattachedToActivityForConfigChanges(rotated)

        rotated.newIntent(link("https://gintaa.example/orders/1"))
        assertEquals(listOf("https://gintaa.example/orders/1"), events)
    }
}
