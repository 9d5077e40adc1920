/*
 * Composes one ARGB bitmap by drawing other bitmaps onto a white canvas at pixel offsets; addBmp
 * chains, and getBitmap hands back the same bitmap every time, so later draws change what earlier
 * callers hold.
 */
package com.uc.pdasdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * A canvas of a given size with bitmaps placed at given positions.
 */
public class AbsoluteLayoutBitmap {
	private final Bitmap bitmap;

	public AbsoluteLayoutBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// BitmapData.binaryzation reads only the colour, so the empty part is white to print blank.
		bitmap.eraseColor(Color.WHITE);
	}

	public AbsoluteLayoutBitmap addBmp(Bitmap bmp, int left, int top) {
		new Canvas(bitmap).drawBitmap(bmp, left, top, null);
		return this;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
