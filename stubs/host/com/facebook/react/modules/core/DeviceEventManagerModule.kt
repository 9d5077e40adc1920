// Stand-in for React Native's device event emitter, a JavaScript module.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  /**
   * Unlike React Native's, this interface does not extend JavaScriptModule.
   */
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
