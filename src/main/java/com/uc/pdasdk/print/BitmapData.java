package com.uc.pdasdk.print;

import android.graphics.Bitmap;
import android.util.Log;

import com.uc.pdasdk.utils.AbsoluteLayoutBitmap;

public class BitmapData {
	Bitmap bitmap;
	int left, concentration;
	private volatile byte[][] printBytes;


	public BitmapData(Bitmap inBm, int concentration, boolean alignCenter) {
		// Subtraction binds before the shift, so centering gives (384 - width) >> 1: a 200-wide
		// image gets left 92, or 184 when right-aligned.
		this(inBm, concentration, alignCenter ? 384 - inBm.getWidth() >> 1 : 384 - inBm.getWidth());
	}

	public BitmapData(Bitmap bitmap, int concentration, int left) {
		if (bitmap != null) {
			this.bitmap = bitmap;
			// Clamps concentration into 1..20.
			this.concentration = concentration > 1 ? Math.min(concentration, 20) : 1;
			int rightSide, bitmapOffset = left, width = bitmap.getWidth(), height = bitmap.getHeight();

			// Each branch below leaves rightSide a multiple of 8, so every row of the canvas fills
			// whole bytes.
			if ((rightSide = left + width) > 384) {
				rightSide = 384;
				this.left = 0;
			} else if (rightSide <= 8) {
				rightSide = 8;
				this.left = 0;
			} else if (left <= 0) {
				this.left = 0;
				// For example, left -3 and width 20 give rightSide 17, which rounds up to 24.
				rightSide = rightSide % 8 != 0 ? 8 + rightSide / 8 * 8 : rightSide;
			} else {	// left>0 && rightSide<384
				int _leftOver = width % 8;

				if (_leftOver == 0) {
					this.left = left;
					rightSide = width;
					bitmapOffset = 0;
				} else {
					int _left;
					// For example, left 10 and width 13 give a leftover of 5 and _left 15. So
					// this.left is 7, the canvas is 23 - 7 = 16 wide, and the image sits at x 3,
					// which keeps it at dot 10.
					if ((_left = _leftOver + left) >= 8) {
						this.left = _left - 8;
						rightSide = rightSide - this.left;
						bitmapOffset = 8 - _leftOver;	// Bitmap偏移量的数值（注意不要加符号）
					} else {
						this.left = 0;
						// For example, left 2 and width 13 give rightSide 15, which becomes 16,
						// with the image at x 2.
						rightSide = 8 + rightSide / 8 * 8;	// left仍然>0 && rightSide仍然<384 
					}
				}
			}

			final int canvasWidth = rightSide, offset = bitmapOffset;
			new Thread(() -> {
					Bitmap printBitmap;

					// Images that are already byte-aligned and fit in the line skip the padded
					// canvas.
					if (!(left < 0 || (left + width > 384) || width % 8 != 0))
						printBitmap = bitmap;
					else	// 通过添加空位图设置左、右偏移，以确保打印图像中的点一致
						printBitmap = new AbsoluteLayoutBitmap(canvasWidth, height).addBmp(bitmap, offset, 0).getBitmap();
					// printBytes is volatile, so this write becomes visible to the polling loop in
					// getPrintBytes.
					printBytes = toPrintBytes(binaryzation(printBitmap));
				}
			).start();
		} else
			Log.e("BitmapData_Constructing", "the param \"bitmap\" is null!");
	}

	byte[][] getPrintBytes() {
		if (bitmap != null) {
			long currTimeMillis = System.currentTimeMillis();

			// Spins until the thread finishes, for at most 5000 ms; on timeout, or when no bitmap
			// was given, it returns null.
			while (true) {
				if (printBytes != null) break;
				if (System.currentTimeMillis() - currTimeMillis > 5000) {
					Log.e("BitmapData", "the bitmap may be too large!");
					break;
				}
			}
		}
		return printBytes;
	}

	private static byte[][] toPrintBytes(Bitmap bitmap) {
		// Each row takes width/8 pixel bytes plus 2 header bytes, and rows are grouped into blocks
		// of about 16000 bytes. For example, width 384 gives 50-byte rows and 320 rows per block,
		// so 700 rows make 3 blocks, the last with 60 rows.
		int width = bitmap.getWidth(), height = bitmap.getHeight(),
			rowBytes = width / 8 + 2, singlePrintBlockLength = 16000 / rowBytes,
			singlePrintBytesLength = singlePrintBlockLength * rowBytes,
			lastPrintBlockLength = height % singlePrintBlockLength,
			printTimes = height / singlePrintBlockLength + (lastPrintBlockLength == 0 ? 0 : 1);
		byte[][] total = new byte[printTimes][];
		int lastIndex = printTimes - 1;

		for (int t = 0; t < lastIndex; t++)
			total[t] = new byte[singlePrintBytesLength];
		total[lastIndex] = new byte[(lastPrintBlockLength == 0 ? singlePrintBlockLength : lastPrintBlockLength) * rowBytes];

		// Each row: 0x16, the number of pixel bytes, then 8 pixels packed per byte
		for (int h = 0; h < height; h++)
			for (int w = 0; w < rowBytes; w++) {
				if (w == 0)
					total[h / singlePrintBlockLength][h * rowBytes % singlePrintBytesLength] = 0x16;
				else if (w == 1)
					total[h / singlePrintBlockLength][(h * rowBytes + w) % singlePrintBytesLength] = (byte) (rowBytes - 2);
				else {
					int _w = w * 8;

					// Pixels are -1 for white or 0xFF000000 for black, so adding 1 leaves 0 for
					// white and a low bit of 1 for black. Each of 8 pixels then sets its own bit,
					// most significant first, and w = 2 covers pixels 0..7.
					total[h / singlePrintBlockLength][(h * rowBytes + w) % singlePrintBytesLength] =
						(byte) (bitmap.getPixel(_w - 16, h) + 1 << 7 | bitmap.getPixel(_w - 15, h) + 1 << 6 |
                            bitmap.getPixel(_w - 14, h) + 1 << 5 | bitmap.getPixel(_w - 13, h) + 1 << 4 |
                            bitmap.getPixel(_w - 12, h) + 1 << 3 | bitmap.getPixel(_w - 11, h) + 1 << 2 |
                            bitmap.getPixel(_w - 10, h) + 1 << 1 | bitmap.getPixel(_w - 9, h) + 1 << 0);
				}
			}
		return total;
	}

	private static Bitmap binaryzation(Bitmap inBm) {
		Bitmap outBm = inBm.copy(Bitmap.Config.ARGB_8888, true);
		int width, height, _tmp, threshold = 95;

		if (outBm != null) {
			width = outBm.getWidth();
			height = outBm.getHeight();
			// The weights sum to 65536 and give luminance 0..255; values above 95 become white and
			// the rest black. For example, pure red gives 76, so it turns black. Alpha is ignored.
			for (int h = 0; h < height; h++)
				for (int w = 0; w < width; w++)
					outBm.setPixel(w, h, ((_tmp = outBm.getPixel(w, h)) >> 16 & 0xFF) * 19595 + (_tmp >> 8 & 0xFF) * 38469 + (_tmp & 0xFF) * 7472 >> 16 > threshold ? 0xFFFFFFFF : 0xFF000000);
		}
		return outBm;
	}


}
