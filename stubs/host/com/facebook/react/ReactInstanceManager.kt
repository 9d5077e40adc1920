// Stand-in for React Native's instance manager, the app's host: it creates the packages' native
// modules and the Expo modules when the app is loaded, brings the activity's lifecycle to them,
// hands JavaScript's calls to them by module and function name, and their events and promise
// results back to the JavaScript side.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext

class ReactInstanceManager(private val application: Application, private val packages: List<ReactPackage>) {

  /** The JavaScript side: told what reaches it ("event NAME", "resolve CALL", ...) and the value. */
  fun interface JavaScript {
    fun receive(what: String, value: Any?)
  }

  private val nativeModules = LinkedHashMap<String, NativeModule>()
  private var expo: AppContext? = null
  private var activity: ReactActivity? = null

  fun createReactContext(appKey: String) {
    if (expo != null) return
    val reactContext = ReactApplicationContext(application)
    val expo = AppContext(reactContext)
    for (reactPackage in packages) when (reactPackage) {
      is TurboReactPackage -> reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keys.forEach { name ->
        reactPackage.getModule(name, reactContext)?.let { nativeModules[name] = it }
      }
      is ExpoModulesPackage -> reactPackage.modules.forEach(expo::register)
    }
    this.expo = expo
    javaScript.receive("loaded $appKey", nativeModules.keys + expo.modules.keys)
  }

  fun onHostResume(activity: Activity) {
    this.activity = activity as? ReactActivity
    javaScript.receive("event appStateDidChange", mapOf("app_state" to "active"))
    expo?.dispatch("foreground")
  }

  fun onHostPause() {
    javaScript.receive("event appStateDidChange", mapOf("app_state" to "background"))
    expo?.dispatch("background")
  }

  fun onHostDestroy() {
    expo?.dispatch("destroy")
    // Modules are invalidated at host destroy in this stub; React Native's onHostDestroy only
    // moves the lifecycle on, and invalidates modules when the instance itself is destroyed.
    nativeModules.values.forEach(NativeModule::invalidate)
    nativeModules.clear()
    expo = null
    activity = null
  }

  /** The JavaScript app registers no back handler, so the press comes back to the activity. */
  fun onBackPressed() {
    activity?.invokeDefaultOnBackPressed()
  }

  /** Calls a function of a module as JavaScript does; JavaScript objects arrive as maps. */
  fun call(module: String, function: String, args: List<Any?>): Any? {
    // Calls run directly on the caller's thread here; React Native runs native module methods on
    // its own modules thread.
    val nativeModule = nativeModules[module] ?: return expo?.call(module, function, args)
      ?: throw IllegalStateException("the app is not loaded")
    val method = nativeModule.javaClass.methods.first {
      it.name == function && (function == "getConstants" || it.isAnnotationPresent(ReactMethod::class.java))
    }
    return method.invoke(nativeModule, *args.map { if (it is Map<*, *>) JavaOnlyMap(it) else it }.toTypedArray())
  }

  companion object {
    @JvmStatic
    var javaScript = JavaScript { _, _ -> }
  }
}
