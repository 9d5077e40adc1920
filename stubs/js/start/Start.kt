// Stand-in for the app's JavaScript side, the start command: runs the app under Robolectric from
// the launcher intent, then reads lines from standard input, each a call as JavaScript makes it
// (UcpdaPrint.printTextNormal("Hello", 64, 8), arguments as JSON) or a word for what the user and
// the world do, and prints every return value, promise result and event.
package start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReadableMap
import com.uc.scanner.ScanEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
  private fun out(line: String) = println(line)

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    out("application ${app.javaClass.name}")
    ReactInstanceManager.javaScript = ReactInstanceManager.JavaScript { what, value -> out("$what ${text(value)}") }
    val controller = launch()
    val activity = controller.get()
    out("activity ${activity.javaClass.name} resumed")
    val host = (app as ReactApplication).reactNativeHost.reactInstanceManager
    var foreground = true
    settle()
    while (true) {
      val line = readLine()?.trim() ?: break
      if (line.isEmpty()) continue
      out("> $line")
      val (word, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
      try {
        when (word) {
          "back" -> {
            activity.onBackPressed()
            out("activity ${if (activity.isFinishing) "finishing" else "kept"}")
          }
          "background" -> if (foreground) controller.pause().stop().also { foreground = false }
          "foreground" -> if (!foreground) controller.restart().resume().also { foreground = true }
          "quit" -> {
            if (foreground) controller.pause()
            controller.stop().destroy()
            out("activity destroyed")
            break
          }
          "broadcast" -> {
            val (action, extras) = rest.split(Regex("\\s+"), 2).let { it[0] to JSONObject(it.getOrElse(1) { "{}" }) }
            app.sendBroadcast(Intent(action).apply { extras.keys().forEach { putExtra(it, extras.getString(it)) } })
          }
          "hold" -> ScanEngine.hold(rest.ifEmpty { null })
          "scanner-output" -> ScanEngine.resultAction = rest
          else -> {
            val call = Regex("(\\w+)\\.(\\w+)\\((.*)\\)").matchEntire(line) ?: throw IllegalArgumentException("not a call or word")
            val args = JSONArray("[${call.groupValues[3]}]").let { a -> (0 until a.length()).map { kotlin(a.get(it)) } }
            out("=> " + text(host.call(call.groupValues[1], call.groupValues[2], args)))
          }
        }
      } catch (e: Throwable) {
        out("error ${generateSequence(e) { it.cause }.last()}")
      }
      settle()
    }
  }

  private fun kotlin(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { kotlin(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { kotlin(value.get(it)) }
    else -> value
  }

  private fun plain(value: Any?): Any? = when (value) {
    Unit -> null
    is ReadableMap -> plain(value.toHashMap())
    is Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
    else -> value
  }

  private fun text(value: Any?): String = when (val json = JSONObject.wrap(plain(value))) {
    is String -> JSONObject.quote(json)
    null -> value.toString()
    else -> json.toString()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}

/** Starts the scan engine, then the activity that the launcher intent names, up to resumed. */
fun launch(): ActivityController<out Activity> {
  val app = RuntimeEnvironment.getApplication()
  ScanEngine.start(app)
  val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  return Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()
}

/** Runs the main looper until it and the printer's threads have been quiet for a while. */
fun settle() {
  var quiet = 0
  val end = System.currentTimeMillis() + 30_000
  while (quiet < 4 && System.currentTimeMillis() < end) {
    val busy = !shadowOf(Looper.getMainLooper()).isIdle ||
      Thread.getAllStackTraces().keys.any { it.isAlive && it.name.startsWith("Thread-") }
    shadowOf(Looper.getMainLooper()).idle()
    quiet = if (busy) 0 else quiet + 1
    Thread.sleep(50)
  }
}

