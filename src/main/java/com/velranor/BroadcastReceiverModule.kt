/*
 * Lets JavaScript choose which broadcast actions reach it: setIntentConfiguration stores the
 * action-to-extra map in IntentConfiguration, then swaps the registered receiver for one listening
 * to exactly those actions. Every new instance also becomes the context BroadcastReceiverImpl
 * emits through, and invalidate unregisters the receiver when the host tears modules down.
 */
package com.velranor

import android.content.Context
import android.content.IntentFilter
import android.os.Build

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class BroadcastReceiverModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private var receiver: BroadcastReceiverReceiver? = null

    init {
        BroadcastReceiverImpl.reactContext = reactContext
    }

    override fun getName(): String = "RNBroadcastReceiver"

    override fun getConstants(): Map<String, Any> = mapOf("BROADCAST_EVENT" to "BROADCAST_EVENT")

    /**
     * Listens to the configuration's actions, each mapped to the extra to read or null, in place
     * of any earlier configuration.
     */
    @ReactMethod
    fun setIntentConfiguration(configuration: ReadableMap) {
        // A value that is not a string fails this cast and throws here, before the old receiver is
        // removed.
        IntentConfiguration.map = configuration.toHashMap().mapValues { it.value as String? }
        unregister()
        val filter = IntentFilter()
        // An empty map leaves the filter with no actions, and such a filter matches no broadcast.
        IntentConfiguration.map.keys.forEach(filter::addAction)
        val receiver = BroadcastReceiverReceiver()
        // Broadcasts come from other apps, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactApplicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            reactApplicationContext.registerReceiver(receiver, filter)
        }
        this.receiver = receiver
    }

    override fun invalidate() {
        unregister()
    }

    private fun unregister() {
        // A second call finds receiver null and does nothing.
        receiver?.let(reactApplicationContext::unregisterReceiver)
        receiver = null
    }
}
