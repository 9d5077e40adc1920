/*
 * Checks BitmapUtils and BarcodeCreater by reading their pixels back: barcodes are decoded with
 * ZXing to the format and text a scanner would see, and rotations are checked pixel by pixel on a
 * 3 by 2 bitmap.
 */
package com.uc.pdasdk.utils

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.uc.pdasdk.utils.BitmapUtils.RotateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BitmapToolsTest {
  private val context = RuntimeEnvironment.getApplication()

  private fun pixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also {
    bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
  }

  private fun decode(bitmap: Bitmap) = MultiFormatReader().decode(
    BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels(bitmap))))
  ).let { it.barcodeFormat.name to it.text }

  @Test
  fun createBarcodeMakesCode128WithOrWithoutTextAndQrCodes() {
    // In these calls the last argument picks the code: 1 gave CODE_128, 2 gave QR_CODE and 3 gave
    // null.
    val plain = BarcodeCreater.createBarcode(context, "ITEM-1", 240, 80, false, 1)
    assertEquals(80, plain.height)
    assertEquals("CODE_128" to "ITEM-1", decode(plain))
    val withText = BarcodeCreater.createBarcode(context, "ITEM-1", 240, 80, true, 1)
    assertEquals(240, withText.width)
    // With text the width stays 240 and the top 240 by 80 still decodes, so the text lies below
    // the bars.
    assertEquals("CODE_128" to "ITEM-1", decode(Bitmap.createBitmap(withText, 0, 0, 240, 80)))
    // Chinese text in a QR code decodes back unchanged.
    assertEquals("QR_CODE" to "二维码 QR", decode(BarcodeCreater.createBarcode(context, "二维码 QR", 200, 200, false, 2)))
    // Empty content gives null rather than a bitmap, even when text is asked for.
    assertNull(BarcodeCreater.createBarcode(context, "", 200, 200, true, 2))
    assertNull(BarcodeCreater.createBarcode(context, "ITEM-1", 200, 80, false, 3))
  }

  @Test
  fun rotateTurnsAndFlips() {
    // 3 wide, 2 high:  1 2 3 / 4 5 6
    val source = Bitmap.createBitmap(intArrayOf(1, 2, 3, 4, 5, 6).map { it or 0xFF000000.toInt() }.toIntArray(), 3, 2, Bitmap.Config.ARGB_8888)
    // The values sit in the low byte under full alpha, which p and 0xFF reads back; the width
    // tells turns apart from flips.
    fun rotated(type: RotateType) = BitmapUtils.rotate(source, type).let { it.width to pixels(it).map { p -> p and 0xFF } }
    // ROTATE_90 turns clockwise: the left column, 1 over 4, becomes the top row read 4, 1;
    // ROTATE_270 turns the other way.
    assertEquals(2 to listOf(4, 1, 5, 2, 6, 3), rotated(RotateType.ROTATE_90))
    assertEquals(3 to listOf(6, 5, 4, 3, 2, 1), rotated(RotateType.ROTATE_180))
    assertEquals(2 to listOf(3, 6, 2, 5, 1, 4), rotated(RotateType.ROTATE_270))
    assertEquals(3 to listOf(3, 2, 1, 6, 5, 4), rotated(RotateType.OVERTURN_H))
    assertEquals(3 to listOf(4, 5, 6, 1, 2, 3), rotated(RotateType.OVERTURN_V))
  }
}
