/*
 * Drives UcpdaScan through the host: while a receiver is registered, scan results become
 * onUcPdaScan events with text and bytes, and start and stop send trigger broadcasts, either the
 * default ones or the given action.
 */
package expo.modules.ucpda

import android.content.Intent
import com.melrivel.Vapesourcing.RunningApp
import com.uc.scanner.ScanEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import start.settle

class ScanModuleTest : RunningApp() {
  private fun scans() = events("onUcPdaScan").map { it as Map<*, *> }

  @Test
  fun registeredReceiverGetsEachScanUntilRemoved() {
    call("UcpdaScan", "registerReceiver", null)
    for (barcode in listOf("6901234567892", "条码-7")) {
      // After hold, startScan yields one event carrying that barcode.
      ScanEngine.hold(barcode)
      call("UcpdaScan", "startScan", null)
      val scan = scans().single()
      assertEquals(barcode, scan["text"])
      // bytes is the text's UTF-8 encoding, which is what Kotlin's toByteArray gives.
      assertArrayEquals(barcode.toByteArray(), scan["bytes"] as ByteArray)
    }
    call("UcpdaScan", "removeReceiver")
    // Removing again, with no receiver left, must not throw.
    call("UcpdaScan", "removeReceiver")
    call("UcpdaScan", "startScan", null)
    assertEquals(emptyList<Any?>(), scans())
  }

  @Test
  fun startAndStopSendTheirTriggerOrTheGivenAction() {
    call("UcpdaScan", "startScan", null)
    call("UcpdaScan", "stopScan", null)
    // A given action replaces the default trigger action.
    call("UcpdaScan", "startScan", "com.example.scan.START")
    call("UcpdaScan", "stopScan", "com.example.scan.STOP")
    assertEquals(
      listOf("com.uc.scanner.trigger.START", "com.uc.scanner.trigger.STOP", "com.example.scan.START", "com.example.scan.STOP"),
      shadowOf(app).broadcastIntents.map { it.action }
    )
  }

  @Test
  fun resultWithoutExtrasGivesNulls() {
    call("UcpdaScan", "registerReceiver", "com.example.RESULT")
    app.sendBroadcast(Intent("com.example.RESULT"))
    settle()
    // Without extras, both fields come through as null.
    assertEquals(listOf(mapOf("bytes" to null, "text" to null)), scans())
  }
}
