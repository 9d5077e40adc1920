/*
 * Holds the settings for one piece of printed text, normalising them in the constructor. When the
 * text is null or empty, only an error is logged and every field keeps its default.
 */
package com.uc.pdasdk.print;

import android.util.Log;

public class TextData {
	String text;
	int concentration, align;
	boolean isDoubleHeight, isDoubleWidth, isBold, isUnderLine;


	public TextData(String text, int concentration, int align, int lineHeight, boolean isBold, boolean isDoubleHeight, boolean isDoubleWidth, boolean isUnderLine) {
		if (text != null && !text.isEmpty()) {
			this.text = text;
			this.concentration = concentration <= 1 ? 1 : Math.min(concentration, 20);
			
			switch (align) {
				// Only 1 and 2 are kept; any other alignment becomes 0.
				case 1:	case 2:	this.align = align;	break;
				default:	this.align = 0;
			}

			// A value of 0 stays 0; anything else is clamped into 24..255, so 10 becomes 24, 300
			// becomes 255, and negatives become 24.
			this.lineHeight = lineHeight == 0 ? 0 : lineHeight < 255 ? Math.max(lineHeight, 24) : 255;
			this.isDoubleHeight = isDoubleHeight;
			this.isDoubleWidth = isDoubleWidth;
			this.isBold = isBold;
			this.isUnderLine = isUnderLine;
		} else
			Log.e("TextData_Constructing", "the param \"text\" is null or empty!");
	}
	
	int lineHeight;
}
