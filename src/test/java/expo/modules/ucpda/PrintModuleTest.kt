/*
 * Exercises the UcpdaPrint module through the host: the values connect resolves or rejects with,
 * the delivery of print results as onUcPdaPrint events, and what text and label prints put on
 * paper. Printed text is read from standard output and barcodes are decoded from the printed
 * image.
 */
package expo.modules.ucpda

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.melrivel.Vapesourcing.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import roco.iot.sdk.PrinterInstance
import javax.imageio.ImageIO

class PrintModuleTest : RunningApp() {
  /**
   * Keeps only connect's resolve and reject entries, but clears every received entry.
   */
  private fun connectResults() = received.filter { it.first.endsWith("UcpdaPrint.connect") }.also { received.clear() }

  private fun decodePrintedImage(): Pair<String, String> {
    // The printed label is a file in the temporary folder, read with the JVM's ImageIO and decoded
    // with ZXing.
    val image = ImageIO.read(image())
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))))
    return result.barcodeFormat.name to result.text
  }

  @Test
  fun connectResolvesOrSaysAlreadyConnectedAndRejectsWhenThePrinterCannotBeOpened() {
    call("UcpdaPrint", "connect")
    // The app connected at launch, so connect resolves at once with code 1 and the
    // already-connected message.
    assertEquals(listOf("resolve UcpdaPrint.connect" to "{\"code\":\"1\",\"message\":\"已连接\"}"), connectResults())
    call("UcpdaPrint", "close")
    call("UcpdaPrint", "connect")
    call("UcpdaPrint", "connect")
    // After close, the first connect reports a fresh connection and the second the existing one,
    // both with code 1.
    assertEquals(listOf("resolve UcpdaPrint.connect" to "{\"code\":\"1\",\"message\":\"打印机连接成功\"}", "resolve UcpdaPrint.connect" to "{\"code\":\"1\",\"message\":\"已连接\"}"), connectResults())
    call("UcpdaPrint", "close")
    // Closing sends nothing to JavaScript.
    assertEquals(emptyList<Any>(), received)
    PrinterInstance.attached = false
    call("UcpdaPrint", "connect")
    val (what, value) = connectResults().single()
    assertEquals("reject UcpdaPrint.connect", what)
    // With the printer detached, connect rejects and the error's code is PRINTER_ERROR.
    assertEquals("PRINTER_ERROR", (value as Map<*, *>)["code"])
  }

  @Test
  fun resultsReachJavaScriptThroughObservingOrRegisterListener() {
    call("UcpdaPrint", "startObserving")
    call("UcpdaPrint", "printTextNormal", "observed", 64, 8)
    assertEquals(listOf("1"), printCodes())
    call("UcpdaPrint", "registerListener")
    // Empty text is refused with code -1, and nothing is printed.
    call("UcpdaPrint", "printTextNormal", "", 64, 8)
    call("UcpdaPrint", "connect")
    call("UcpdaPrint", "printTextNormal", "registered", 64, 8)
    // received[0] is the -1 event, so the connect resolve comes second.
    assertEquals("resolve UcpdaPrint.connect" to "{\"code\":\"1\",\"message\":\"已连接\"}", received[1])
    assertEquals(listOf("-1", "1"), printCodes())
    call("UcpdaPrint", "stopObserving")
    call("UcpdaPrint", "printTextNormal", "unobserved", 64, 8)
    // After stopObserving nothing arrives, even though registerListener was called.
    assertEquals(emptyList<Any>(), received)
  }

  @Test
  fun printTextNormalPrintsReceiptText() {
    call("UcpdaPrint", "startObserving")
    call("UcpdaPrint", "printTextNormal", "Hello 你好", 100, 8)
    assertEquals(listOf("1"), printCodes())
    // Receipt text reaches the printer with its Chinese characters intact.
    assertTrue(printed().contains("[printer] Hello 你好"))
  }

  @Test
  fun labelIsPreparedThenTextPrinted() {
    call("UcpdaPrint", "startObserving")
    call("UcpdaPrint", "prepareToPrintLabel")
    call("UcpdaPrint", "printTextLabel", "标签 Label", 30, 8)
    // prepareToPrintLabel reports 0, then the label text prints with 1.
    assertEquals(listOf("0", "1"), printCodes())
    assertTrue(printed().contains("[printer] 标签 Label"))
  }

  /** Prints a label through the module and decodes the printed image back. */
  private fun assertLabelHolds(function: String, data: String, format: String) {
    call("UcpdaPrint", "startObserving")
    call("UcpdaPrint", function, data, 52, 8)
    assertEquals(listOf("1"), printCodes())
    assertEquals(format to data, decodePrintedImage())
  }

  @Test
  fun printBarcodeLabelPrintsTheCode128() = assertLabelHolds("printBarcodeLabel", "PDA-2026-0042", "CODE_128")

  @Test
  fun printQrCodeLabelPrintsTheQrCode() = assertLabelHolds("printQrCodeLabel", "https://example.com/item?id=7&name=烟弹", "QR_CODE")

  @Test
  fun closeAndTheMistakesThePrinterChecks() {
    call("UcpdaPrint", "startObserving")
    call("UcpdaPrint", "printTextNormal", "", 64, 8)
    PrinterInstance.paperLoaded = false
    call("UcpdaPrint", "printTextNormal", "no paper", 64, 8)
    call("UcpdaPrint", "prepareToPrintLabel")
    PrinterInstance.paperLoaded = true
    call("UcpdaPrint", "close")
    call("UcpdaPrint", "printTextLabel", "closed", 52, 8)
    // The codes in order: empty text -1, no paper -4, preparing a label without paper -9, printing
    // after close -2.
    assertEquals(listOf("-1", "-4", "-9", "-2"), printCodes())
    // None of the failed prints reached the paper.
    assertEquals("", printed())
  }
}
