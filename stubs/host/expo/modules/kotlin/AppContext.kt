// Stand-in for Expo's app context: creates the Expo modules, runs their definitions, and brings
// the lifecycle, JavaScript's calls and the modules' events between them and the JavaScript side.
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.ReactInstanceManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?) {
  val modules = LinkedHashMap<String, ModuleDefinition>()

  fun register(moduleClass: Class<out Module>) {
    val module = moduleClass.getDeclaredConstructor().newInstance()
    module.appContext = this
    module.definition().let { modules[it.name] = it }
  }

  fun dispatch(hook: String) = modules.values.forEach { it.hooks[hook]?.invoke() }

  fun sendEvent(name: String, body: Map<String, Any?>?) = ReactInstanceManager.javaScript.receive("event $name", body)

  /** startObserving and stopObserving are what JavaScript calls when it adds or removes a listener. */
  fun call(module: String, function: String, args: List<Any?>): Any? {
    val definition = modules[module] ?: throw IllegalArgumentException("no module $module")
    // Every hook, not only startObserving and stopObserving, can be called this way here, whereas
    // Expo's lifecycle hooks cannot be called from JavaScript.
    definition.hooks[function]?.let { return it() }
    val body = definition.functions[function] ?: throw IllegalArgumentException("no function $module.$function")
    val call = "$module.$function"
    return body(args, object : Promise {
      private var settled = false

      /** A JavaScript promise settles once; a later result is dropped and reported as an error. */
      private fun settle(what: String, value: Any?) {
        ReactInstanceManager.javaScript.receive(if (settled) "error $call: already settled, dropped $what" else "$what $call", value)
        settled = true
      }

      override fun resolve(value: Any?) = settle("resolve", value)

      override fun reject(code: String, message: String?, cause: Throwable?) =
        settle("reject", mapOf("code" to code, "message" to message))

      override fun toString() = "Promise"
    })
  }
}
