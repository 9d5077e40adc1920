/*
 * Drives Printer directly: connect points image output at a temporary folder and reports to a
 * main-looper handler and to a listener. The tests check those reports, which thread each print
 * runs on, and where BitmapData places a bitmap's columns on the paper.
 */
package com.uc.pdasdk.print

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.uc.pdasdk.print.OnPrintListener.PrintResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import roco.iot.sdk.PrinterInstance
import start.settle

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
  @get:Rule
  val folder = TemporaryFolder()
  private val context = RuntimeEnvironment.getApplication()
  private val messages = mutableListOf<Int>()
  private val results = mutableListOf<PrintResult>()
  /**
   * Messages are recorded only when the main looper runs them, which is why the first test settles
   * before checking them.
   */
  private val handler = object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
      messages += msg.what
    }
  }

  private fun connect() {
    System.setProperty("printer.output", folder.root.path)
    Printer.connect(context, handler) { result, _, _ -> results += result }
  }

  private fun black(width: Int) = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }

  /** The paper columns that a BitmapData prints black. */
  private fun columns(data: BitmapData): List<Int> {
    // Reads the first print row: byte 1 is its width in bytes, the pixel bits follow from byte 2
    // with the highest bit first, and bit n is paper column data.left + n.
    val row = data.getPrintBytes()[0]
    return (0 until row[1] * 8).filter { (row[2 + it / 8].toInt() shr (7 - it % 8) and 1) == 1 }.map { data.left + it }
  }

  @After
  fun close() {
    Printer.close(context)
    PrinterInstance.attached = true
  }

  @Test
  fun connectAndCloseTellTheHandlerAndPrintsTellTheListener() {
    connect()
    Printer.print(TextData("x", 8, 0, 0, false, false, false, false), 64, 0, "text", false)
    Printer.close(context)
    PrinterInstance.attached = false
    connect()
    settle()
    // The handler codes come in order: the first connect, the close, then the connect with the
    // printer detached.
    assertEquals(listOf(101, 103, 102), messages)
    // The failed connect tells the listener nothing; only the print does.
    assertEquals(listOf(PrintResult.PRINT_OK), results)
  }

  @Test
  fun mixedDataPrintsOnReceiptsOnTheCallersThreadAndOnLabelsOnAThread() {
    connect()
    val mixed = MixedData()
      .add(TextData("bold centred", 8, 1, 30, true, true, true, true))
      .add(BitmapData(black(16), 8, 0))
    Printer.print(mixed, 100, 40, "receipt", false)
    assertEquals(listOf(PrintResult.PRINT_OK), results)
    Printer.print(mixed, 30, "label", true)
    // The receipt print finished before print returned, but the label print runs on another
    // thread, so its result appears only after settle.
    assertEquals(1, results.size)
    settle()
    assertEquals(listOf(PrintResult.PRINT_OK, PrintResult.PRINT_OK), results)
    assertEquals(2, folder.root.list()!!.size)
  }

  @Test
  fun bitmapDataPrintsTheBitmapAtItsPlaceOnThePaper() {
    // At left 10 a 13-wide bitmap fills columns 10 to 22, and at left 2 it fills columns 2 to 14.
    assertEquals((10..22).toList(), columns(BitmapData(black(13), 8, 10)))
    assertEquals((2..14).toList(), columns(BitmapData(black(13), 8, 2)))
    assertEquals((16..39).toList(), columns(BitmapData(black(24), 8, 16)))
    // A negative left is clipped: a 20-wide bitmap at -5 keeps its 15 visible columns, 0 to 14.
    assertEquals((0..14).toList(), columns(BitmapData(black(20), 8, -5)))
    // The paper is 384 columns wide, so a 100-wide bitmap at 300 keeps only columns 300 to 383.
    assertEquals((300..383).toList(), columns(BitmapData(black(100), 8, 300)))
    // true centres the bitmap, (384 - 300) / 2 = 42; false aligns it right, 384 - 200 = 184.
    assertEquals((42..341).toList(), columns(BitmapData(black(300), 8, true)))
    assertEquals((184..383).toList(), columns(BitmapData(black(200), 8, false)))
    // A full-width image of 320 rows gives 50 bytes per row, 48 pixel bytes after the two leading
    // ones.
    assertEquals(320 * 50, BitmapData(Bitmap.createBitmap(384, 320, Bitmap.Config.ARGB_8888), 8, 0).getPrintBytes().sumOf { it.size })
  }
}
