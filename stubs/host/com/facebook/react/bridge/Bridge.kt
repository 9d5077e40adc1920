// Stand-in for React Native's bridge: native modules, their context and the maps that cross to
// JavaScript.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactInstanceManager
import java.lang.reflect.Proxy

interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/**
 * Extends ContextWrapper directly, skipping React Native's ReactContext.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** A JavaScript module: each call (an emit) reaches the JavaScript side as "event NAME". */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      ReactInstanceManager.javaScript.receive("event ${args[0]}", args.getOrNull(1))
    })
}

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putMap(key: String, value: ReadableMap?)
}

class JavaOnlyMap(map: Map<*, *> = emptyMap<String, Any?>()) : WritableMap {
  private val map = HashMap<String, Any?>().apply { map.forEach { (k, v) -> put(k.toString(), v) } }

  override fun toHashMap() = HashMap(map)

  override fun putString(key: String, value: String?) {
    map[key] = value
  }

  override fun putMap(key: String, value: ReadableMap?) {
    map[key] = value
  }
}

object Arguments {
  /**
   * Gives a JavaOnlyMap here, where React Native's Arguments.createMap gives a native-backed
   * WritableNativeMap.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}
