/*
 * Holds a theme code and derives the reader's colors from it: the darker theme gives white words
 * on black with light-gray text, and any other code gives black words on white with dark-gray
 * text.
 */
package com.torriren.app.fastreader;

import android.graphics.Color;

public class ReaderTheme {
	public static final int THEME_LIGHTER = 1;
	public static final int THEME_DARKER = 2;
	private int mTheme;
	
	public ReaderTheme(int theme) {
		mTheme = theme;
	}
	
	public int getBackgroundColor() {
		switch (mTheme) {
		case THEME_DARKER:
			return Color.BLACK;
		case THEME_LIGHTER:
		default:
			return Color.WHITE;
		}
	}
	
	public int getWordColor() {
		switch (mTheme) {
		case THEME_DARKER:
			return Color.WHITE;
		case THEME_LIGHTER:
		default:
			return Color.BLACK;
		}
	}
	
	public int getTextColor() {
		switch (mTheme) {
		case THEME_DARKER:
			return Color.LTGRAY;
		case THEME_LIGHTER:
		default:
			return Color.DKGRAY;
		}
	}
}
