// Stand-in for the serial-port printer SDK and the thermal printer at the other end of the line.
// It answers Printer's commands (ESC/POS where they are) from its own state, reports 101 / 102 /
// 103 through the Handler, prints text to standard output and writes each printed image to a PNG
// in the folder named by the system property printer.output (default target/printed).
package roco.iot.sdk

import android.os.Handler
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@Suppress("UNUSED_PARAMETER")
open class PrinterInstance(port: File, baudRate: Int, private val handler: Handler) {
  private var connected = false
  private var answer: ByteArray? = null
  private var left = 0
  private val rows = ArrayList<IntArray>()
  private var image: File? = null

  fun openConnection() {
    connected = attached
    handler.sendEmptyMessage(if (connected) 101 else 102)
  }

  fun closeConnection() {
    connected = false
    endImage()
    handler.sendEmptyMessage(103)
  }

  fun isConnected() = connected

  @Synchronized
  fun read(): ByteArray? = answer.also { answer = null }

  @Synchronized
  fun sendByteData(data: ByteArray): Int {
    if (!connected) return -1
    val command = if (data.size > 1) (data[0].toInt() and 0xff shl 8) or (data[1].toInt() and 0xff) else -1
    if (data.isNotEmpty() && data[0].toInt() == 0x16) {
      printRows(data)
      answer = (if (paperLoaded) "BMPOK\r\n" else "BMPNP\r\n").toByteArray()
      return 1
    }
    endImage()
    answer = when (command) {
      0x1000 -> "V1.00\r\n"                                           // firmware version
      0x1004 -> if (paperLoaded) "\u0000" else "\u0001"               // DLE EOT 4: paper sensor
      0x1b4a -> if (paperLoaded) "FPOK\r\n" else "FPNP\r\n"           // ESC J n: feed forward
      0x1b4b -> "BPOK\r\n"                                            // ESC K n: feed back
      0x1d0c -> if (paperLoaded) "TLOK\r\n" else "TLNP\r\n"           // GS FF: to the label gap
      0x1b40, 0x1260, 0x1b61, 0x1b33, 0x1b21 -> null                  // init, density, align, line, mode
      0x1d4c -> null.also { left = (data[2].toInt() and 0xff) or (data[3].toInt() and 0xff shl 8) } // GS L
      else -> {
        if (paperLoaded) println("[printer] " + String(data, Charsets.UTF_8))
        if (paperLoaded) "TXTOK\r\n" else "TXTNP\r\n"
      }
    }?.toByteArray(Charsets.ISO_8859_1)
    return 1
  }

  /** Rows of 0x16, n, then n bytes of 8 dots each, the leftmost dot in the high bit. */
  private fun printRows(data: ByteArray) {
    if (!paperLoaded) return
    var i = 0
    while (i + 1 < data.size) {
      val n = data[i + 1].toInt() and 0xff
      rows += IntArray(WIDTH) { x ->
        val dot = x - left
        val black = dot in 0 until n * 8 && (data[i + 2 + dot / 8].toInt() shr (7 - dot % 8) and 1) == 1
        if (black) 0xff000000.toInt() else -1
      }
      i += n + 2
    }
    val png = image ?: File(System.getProperty("printer.output", "target/printed"), "print-${System.nanoTime()}.png")
    image = png
    png.parentFile.mkdirs()
    val picture = BufferedImage(WIDTH, rows.size, BufferedImage.TYPE_INT_RGB)
    rows.forEachIndexed { y, row -> picture.setRGB(0, y, WIDTH, 1, row, 0, WIDTH) }
    ImageIO.write(picture, "png", png)
    println("[printer] image ${WIDTH}x${rows.size} ${png.path}")
  }

  private fun endImage() {
    rows.clear()
    image = null
  }

  companion object {
    const val WIDTH = 384

    /** A test's own call may take the paper out or unplug the printer. */
    @JvmStatic
    var paperLoaded = true

    @JvmStatic
    var attached = true
  }
}
