/*
 * Holds the React context that the latest BroadcastReceiverModule set; sendEvent emits through its
 * event emitter and does nothing while that context is null.
 */
package com.velranor

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

object BroadcastReceiverImpl {
    var reactContext: ReactApplicationContext? = null

    fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, params)
    }
}
