/*
 * Each add appends to one package-visible list and returns this, so one chained expression builds
 * a whole print for Printer.print.
 */
package com.uc.pdasdk.print;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts and bitmaps of one print, printed in the order they were added.
 */
public class MixedData {
	final List<Object> dataList = new ArrayList<>();

	public MixedData add(TextData textData) {
		dataList.add(textData);
		return this;
	}

	public MixedData add(BitmapData bitmapData) {
		dataList.add(bitmapData);
		return this;
	}
}
