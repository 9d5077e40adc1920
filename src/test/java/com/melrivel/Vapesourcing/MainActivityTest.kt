/*
 * Checks the launched app end to end: MainActivity with its splash and three modules, back presses
 * that depend on the SDK level, and lifecycle effects on the printer and the scan receiver.
 */
package com.melrivel.Vapesourcing

import android.content.Intent
import android.os.Build
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import start.settle

class MainActivityTest : RunningApp() {
  @Test
  fun launcherStartsMainActivityWithTheSplashAndTheModules() {
    assertTrue(app is MainApplication)
    assertTrue(controller.get() is MainActivity)
    assertSame(controller.get(), SplashScreenManager.activity)
    // The host reports the app key together with the name of every native and Expo module it
    // created.
    assertTrue("loaded main" to setOf("RNBroadcastReceiver", "UcpdaPrint", "UcpdaScan") in received)
  }

  @Test
  fun backFinishesOnSAndMovesTheRootToTheBackOnR() {
    controller.get().onBackPressed()
    assertTrue(controller.get().isFinishing)

    val other = start.launch().get()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is patched to R only around the press and restored in finally, so later tests see
    // the real value.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      other.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertFalse(other.isFinishing)
  }

  @Test
  fun backgroundClosesThePrinterForegroundReconnectsAndQuitReachesOnDestroy() {
    call("UcpdaPrint", "startObserving")
    call("UcpdaScan", "registerReceiver", null)
    background()
    // Backgrounding closed the printer, so this print reports -2; after foreground the same print
    // gives 1.
    call("UcpdaPrint", "printTextNormal", "closed", 64, 8)
    assertEquals(listOf("-2"), printCodes())
    foreground()
    call("UcpdaPrint", "printTextNormal", "open", 64, 8)
    assertEquals(listOf("1"), printCodes())

    controller.pause().stop().destroy()
    // After destroy, this scanner result must produce no onUcPdaScan event.
    app.sendBroadcast(Intent("com.uc.scanner.result").putExtra("string", "123"))
    settle()
    assertEquals(emptyList<Any?>(), events("onUcPdaScan"))
  }
}
