/*
 * Converts a numeric font-size setting into a dimension in pixels: the position of the matching
 * entry value picks the dimension at the same index in the resource array.
 */
package com.torriren.app.fastreader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ReaderFontSize {
	public static final int FONTSIZE_SMALL = 10;
	public static final int FONTSIZE_NORMAL = 20;
	public static final int FONTSIZE_LARGE = 30;
	
	public static float getFontSize(Context ctx, int fontSize) {
		// Stays 0 when no entry equals fontSize, so an unknown setting yields 0 rather than an
		// exception.
		float size = 0;
		
		Resources res = ctx.getResources();
		
		// Entry values and actual dimensions are parallel arrays
		String[] keys = res.getStringArray(R.array.fontSizeEntryValues);
		TypedArray values = res.obtainTypedArray(R.array.fontSizeActualValues);
		
		int len = keys.length;
		int key;
		for (int i = 0; i < len; i++) {
			key = Integer.parseInt(keys[i]);
			if (key == fontSize) {
				size = values.getDimension(i, 0);
				break;
			}
		}
		// Releases the TypedArray, so values must not be read after this point.
		values.recycle();
		
		return size;
	}
}
