/*
 * Base for app-level tests: each test points printer images at a fresh temporary folder, captures
 * standard output for printed text, records what reaches JavaScript in received, and launches the
 * app; quit undoes all of that. Subclasses drive the app with call, background and foreground,
 * then read events, printCodes, printed and image.
 */
package com.melrivel.Vapesourcing

import android.app.Activity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import roco.iot.sdk.PrinterInstance
import start.launch
import start.settle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** The app started from its launcher intent, with what reaches JavaScript and the printer's output. */
@RunWith(RobolectricTestRunner::class)
abstract class RunningApp {
  @get:Rule
  val folder = TemporaryFolder()
  val app get() = RuntimeEnvironment.getApplication()
  val received = mutableListOf<Pair<String, Any?>>()
  lateinit var controller: ActivityController<out Activity>
  /**
   * quit pauses only a resumed activity, so pause, stop and destroy stay in order.
   */
  private var foreground = true
  private val printed = ByteArrayOutputStream()
  private val stdout = System.out

  @Before
  fun start() {
    System.setProperty("printer.output", folder.root.path)
    System.setOut(PrintStream(printed, true, "UTF-8"))
    // Set before launch, so the load report is recorded too.
    ReactInstanceManager.javaScript = ReactInstanceManager.JavaScript { what, value -> received += what to value }
    controller = launch()
    settle()
  }

  @After
  fun quit() {
    // Skips teardown when the test already destroyed the activity itself.
    if (!controller.get().isDestroyed) {
      if (foreground) controller.pause()
      controller.stop().destroy()
      settle()
    }
    System.setOut(stdout)
    // These flags are static, so a test that turned one off would affect the next one without this
    // reset.
    PrinterInstance.paperLoaded = true
    PrinterInstance.attached = true
  }

  fun background() = controller.pause().stop().also { foreground = false; settle() }

  fun foreground() = controller.restart().resume().also { foreground = true; settle() }

  fun call(module: String, function: String, vararg args: Any?): Any? =
    (app as ReactApplication).reactNativeHost.reactInstanceManager.call(module, function, args.toList()).also { settle() }

  /** The events of that name, in order, and empties the list. */
  fun events(name: String): List<Any?> = received.filter { it.first == "event $name" }.map { it.second }.also { received.clear() }

  /** The codes of the print results that reached JavaScript, in order. */
  fun printCodes(): List<String> = events("onUcPdaPrint").map { JSONObject((it as Map<*, *>)["payload"] as String).getString("code") }

  /**
   * Returns and clears the capture, so each call sees only the output written since the last one.
   */
  fun printed(): String = printed.toString("UTF-8").also { printed.reset() }

  /**
   * single() fails unless exactly one file was written.
   */
  fun image(): File = folder.root.listFiles()!!.single()
}
