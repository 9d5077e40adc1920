// Stand-in for Expo's module API: a module, and the definition block that names its functions,
// events and lifecycle hooks.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(name, body)
}

@Suppress("FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val hooks = HashMap<String, () -> Unit>()
  val functions = HashMap<String, (List<Any?>, Promise) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /**
   * Records nothing here, unlike Expo, where it declares the events the module sends.
   */
  fun Events(vararg names: String) {}

  fun OnStartObserving(body: () -> Unit) = hooks.put("startObserving", body)

  fun OnStopObserving(body: () -> Unit) = hooks.put("stopObserving", body)

  fun OnActivityEntersForeground(body: () -> Unit) = hooks.put("foreground", body)

  fun OnActivityEntersBackground(body: () -> Unit) = hooks.put("background", body)

  fun OnDestroy(body: () -> Unit) = hooks.put("destroy", body)

  fun Function(name: String, body: () -> Any?) = functions.put(name) { _, _ -> body() }

  /**
   * A missing argument becomes null here, while Expo checks the argument count and throws.
   */
  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) =
    functions.put(name) { args, _ -> body(args.getOrNull(0) as P0) }

  inline fun <reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> Any?) =
    functions.put(name) { args, _ -> body(args[0] as P0, args[1] as P1, args[2] as P2) }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) = functions.put(name) { _, promise -> body(promise); promise }
}
