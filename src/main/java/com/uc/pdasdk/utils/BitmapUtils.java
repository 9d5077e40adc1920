/*
 * Rotates or mirrors a bitmap by copying its pixels into an int array. Each pixel is moved to a
 * second array by index arithmetic, and the result is written into a new ARGB_8888 bitmap.
 */
package com.uc.pdasdk.utils;

import android.graphics.Bitmap;

public class BitmapUtils {


	public static Bitmap rotate(Bitmap originBitmap, RotateType type) {
		int width = originBitmap.getWidth();
		int height = originBitmap.getHeight();
		int[] pixels = new int[width * height];
		int[] targetPixels = new int[width * height];

		originBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Bitmap bitmap = null;

		switch (type) {
			// Rotates clockwise: output row i, column j takes source column i at row height-1-j,
			// so the output's top-left pixel is the source's bottom-left.
			case ROTATE_90: {
				bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);

				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						targetPixels[i * height + j] = pixels[width * (height - j - 1) + i];
					}					
				}

				bitmap.setPixels(targetPixels, 0, height, 0, 0, height, width);
				break;
			}
			case ROTATE_180: {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				// Reverses the whole array from the middle outward. For an odd length the middle
				// pixel maps to itself.
				for (int i = targetPixels.length >> 1; i >= 0; i--) {
					targetPixels[i] = pixels[width * height - 1 - i];
					targetPixels[width * height - 1 - i] = pixels[i];
				}

				bitmap.setPixels(targetPixels, 0, width, 0, 0, width, height);
				break;
			}
			// Rotates counter-clockwise: the output's top-left pixel is the source's top-right.
			case ROTATE_270: {
				bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);

				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						targetPixels[i * height + j] = pixels[width * j + width - 1 - i];
					}					
				}

				bitmap.setPixels(targetPixels, 0, height, 0, 0, height, width);
				break;
			}
			case OVERTURN_H: {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				// Mirrors each row left to right.
				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						targetPixels[j + i * width] = pixels[(i + 1) * width - 1 - j];
					}					
				}

				bitmap.setPixels(targetPixels, 0, width, 0, 0, width, height);
				break;
			}
			case OVERTURN_V: {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				// Swaps row i with row height-1-i, and mi tracks the mirrored row's start. For
				// even heights the final pass rewrites the two middle rows with the same values.
				for (int i = 0, mi = (width * height - width), ti = height >> 1; i <= ti; i++, mi -= width) {
					System.arraycopy(pixels, mi, targetPixels, i * width, width);
					System.arraycopy(pixels, i * width, targetPixels, mi, width);
				}

				bitmap.setPixels(targetPixels, 0, width, 0, 0, width, height);
				break;
			}
		}


		return bitmap;
	}

	/**
	 * Rotation angles are clockwise; OVERTURN_H mirrors left to right and OVERTURN_V mirrors top
	 * to bottom.
	 */
	public enum RotateType {
		ROTATE_90,
		ROTATE_180,
		ROTATE_270,
		OVERTURN_H,
		OVERTURN_V
	}


}
