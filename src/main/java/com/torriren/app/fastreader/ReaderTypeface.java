/*
 * Maps typeface ids 1 and 2 to Android's built-in serif and sans-serif typefaces; any other id
 * returns null.
 */
package com.torriren.app.fastreader;

import android.graphics.Typeface;

public class ReaderTypeface {
	public static final int TYPEFACE_SERIF = 1;
	public static final int TYPEFACE_SANS = 2;
	
	public static Typeface getTypeface(int typefaceId) {
		Typeface typeface = null;
		switch (typefaceId) {
		case TYPEFACE_SERIF:
			typeface = Typeface.SERIF;
			break;
		case TYPEFACE_SANS:
			typeface = Typeface.SANS_SERIF;
			break;
		}
		return typeface;
	}
}
