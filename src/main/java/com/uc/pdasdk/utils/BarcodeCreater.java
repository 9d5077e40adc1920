/*
 * Turns a string into a CODE_128 or QR bitmap with the ZXing MultiFormatWriter. Optionally it
 * draws the string as text below the code. encodeAsBitmap renders the module matrix, and
 * createCodeBitmap draws the caption through an off-screen TextView. mixBitmap stacks the two
 * images.
 */
package com.uc.pdasdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

public class BarcodeCreater {

	public static Bitmap createBarcode(Context context, String barcodeContent, int codeLength, int codeHeight, boolean isTextSet, int barcodeType) {
		// Because && binds before ||, type 2 passes even with empty content, but the other
		// overload then returns null. Type 1 maps to CODE_128, type 2 to QR_CODE, and any other
		// type returns null.
		if (!barcodeContent.isEmpty() && barcodeType == 1 || barcodeType == 2)
			return createBarcode(context, barcodeContent, codeLength, codeHeight, isTextSet, barcodeType == 1 ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE);
		else
			return null;
	}

	public static Bitmap createBarcode(Context context, String barcodeContent, int codeLength, int codeHeight, boolean isTextSet, BarcodeFormat f) {
		if (!barcodeContent.isEmpty()) {
			try {
				Bitmap barcodeBitmap = encodeAsBitmap(barcodeContent, f, codeLength, codeHeight);
				// The caption is drawn starting at y = codeHeight, directly under the code. An
				// encoding failure is logged and returns null.
				return isTextSet ? mixBitmap(barcodeBitmap, createCodeBitmap(barcodeContent, codeLength, codeHeight, context), new PointF(0, codeHeight)) : barcodeBitmap;
			} catch (WriterException e) { e.printStackTrace(); Log.e("BarcodeCreater", "createBarcode failed, null is returned!"); return null; }

		}
		else return null;
	}

	private static Bitmap encodeAsBitmap(String str, BarcodeFormat f, int codeWidth, int codeHeight) throws WriterException {
		String encoding = guessAppropriateEncoding(str);

		Map<EncodeHintType, Object> hints = null;
		// A character set hint is added only when the content needs one; otherwise the writer uses
		// its default encoding.
		if (encoding != null) { hints = new HashMap<EncodeHintType, Object>(2);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		BitMatrix result = new MultiFormatWriter().encode(str, f, codeWidth, codeHeight, hints);

		int width = result.getWidth(), height = result.getHeight();
        int[] pixels = new int[width * height];

        // Fills a row-major array, with black for each set module and white otherwise.
        for (int y = 0, i; y < height; y++) {
			i = y * width;
            for (int x = 0; x < width; x++)
                pixels[i + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap;
    }

	/**
	 * Returns UTF-8 if any character lies above 0xFF, the Latin-1 range. Otherwise it returns
	 * null.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++)
			if (contents.charAt(i) > 0xFF)
				return "UTF-8";
		return null;
	}


	/**
	 * Draws the text at 16 units, centered in a white box of width w, and returns the view's
	 * drawing cache as a bitmap.
	 */
	private static Bitmap createCodeBitmap(String codeString, int w, int h, Context context) {
		TextView tv = new TextView(context);
			tv.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			tv.setText(codeString);
			tv.setTextSize(16F);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setWidth(w);
			tv.setDrawingCacheEnabled(true);
			tv.setTextColor(Color.BLACK);
			tv.setBackgroundColor(Color.WHITE);

		// Without an explicit measure and layout, the detached view would have no size, and the
		// drawing cache would be empty.
		tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());

		tv.buildDrawingCache();
		return tv.getDrawingCache();
	}

	/**
	 * The result takes the first image's width and the summed height, and any area left undrawn
	 * stays transparent.
	 */
	private static Bitmap mixBitmap(Bitmap first, Bitmap second, PointF fromPoint) {
        int width = first.getWidth(), height = first.getHeight() + second.getHeight();

		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newBitmap);

		cv.drawBitmap(first, 0, 0, null);
		cv.drawBitmap(second, fromPoint.x, fromPoint.y, null);

		return newBitmap;
   }

}
