/*
 * Wraps one private SharedPreferences file for the app settings. Each getter returns the stored
 * value, or a fixed default when the key was never written. The save methods only stage values in
 * one editor per instance, and nothing is persisted or visible to getters until commit runs.
 * Callers therefore call one or more save methods and then commit.
 */
package com.torriren.app.fastreader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for managing application settings.
 */
public class FastReaderPreferences {
	/**
	 * File name shared by every instance, so separate instances read the same committed data.
	 */
	private static final String KEY_SHARED_PREFERENCES = "FastReaderPreferences";
	
	private static final String KEY_WPM = "FastReaderWPM";
	private static final String KEY_FONT_SIZE = "FastReaderFontSize";
	private static final String KEY_TYPEFACE = "FastReaderTypeface";
	private static final String KEY_READER_THEME = "FastReaderReaderTheme";
	private static final String KEY_APPLY_TO_ALL = "FastReaderApplyToAll";
	private static final String KEY_CLIPBOARD_SERVICE = "FastReaderClipboardService";
	private static final String KEY_CLIPBOARD_SERVICE_AT_BOOT = "FastReaderClipboardServiceAtBoot";
	private static final String KEY_SHOW_PDF_SUPPORT_MODAL = "FastReaderShowPdfSupportModal";
	
	/**
	 * On a fresh install getWPM returns 300, and the list preference screen uses "300" as the key.
	 */
	private static final int DEFAULT_WPM = 300;
	private static final int DEFAULT_FONT_SIZE = ReaderFontSize.FONTSIZE_NORMAL;
	private static final int DEFAULT_TYPEFACE = ReaderTypeface.TYPEFACE_SERIF;
	private static final int DEFAULT_READER_THEME = ReaderTheme.THEME_LIGHTER;
	/**
	 * Both clipboard flags default to false, so the boot receiver starts nothing until the user
	 * enables the service.
	 */
	private static final boolean DEFAULT_APPLY_TO_ALL = false;
	private static final boolean DEFAULT_CLIPBOARD_SERVICE = false;
	private static final boolean DEFAULT_CLIPBOARD_SERVICE_AT_BOOT = false;
	/**
	 * This is the only setting that defaults to true.
	 */
	private static final boolean DEFAULT_SHOW_PDF_SUPPORT_MODAL = true;
	
	private SharedPreferences mPreferences;
	/**
	 * Created once in the constructor and reused, so staged edits build up until commit.
	 */
	private SharedPreferences.Editor mEditor;
	
	public FastReaderPreferences(Context context) {
		mPreferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}
	
	public int getWPM() {
		return mPreferences.getInt(KEY_WPM, DEFAULT_WPM);
	}
	
	public int getFontSize() {
		return mPreferences.getInt(KEY_FONT_SIZE, DEFAULT_FONT_SIZE);
	}
	
	public int getTypeface() {
		return mPreferences.getInt(KEY_TYPEFACE, DEFAULT_TYPEFACE);
	}
	
	public int getReaderTheme() {
		return mPreferences.getInt(KEY_READER_THEME, DEFAULT_READER_THEME);
	}
	
	public boolean getApplyToAll() {
		return mPreferences.getBoolean(KEY_APPLY_TO_ALL, DEFAULT_APPLY_TO_ALL);
	}
	
	public boolean getClipboardService() {
		return  mPreferences.getBoolean(KEY_CLIPBOARD_SERVICE, DEFAULT_CLIPBOARD_SERVICE);
	}
	
	public boolean getClipboardServiceAtBoot() {
		return mPreferences.getBoolean(KEY_CLIPBOARD_SERVICE_AT_BOOT, DEFAULT_CLIPBOARD_SERVICE_AT_BOOT);
	}
	
	public boolean getShowPdfSupportModal() {
		return mPreferences.getBoolean(KEY_SHOW_PDF_SUPPORT_MODAL, DEFAULT_SHOW_PDF_SUPPORT_MODAL);
	}
	
	/**
	 * This only stages the value; getWPM still returns the old value until commit.
	 */
	public void saveWPM(int wpm) {
		mEditor.putInt(KEY_WPM, wpm);
	}
	
	public void saveFontSize(int sizeType) {
		mEditor.putInt(KEY_FONT_SIZE, sizeType);
	}
	
	public void saveTypeface(int typeface) {
		mEditor.putInt(KEY_TYPEFACE, typeface);
	}
	
	public void saveReaderTheme(int theme) {
		mEditor.putInt(KEY_READER_THEME, theme);
	}
	
	public void saveApplyToAll(boolean value) {
		mEditor.putBoolean(KEY_APPLY_TO_ALL, value);
	}
	
	public void saveClipboardService(boolean value) {
		mEditor.putBoolean(KEY_CLIPBOARD_SERVICE, value);
	}
	
	public void saveClipboardServiceAtBoot(boolean value) {
		mEditor.putBoolean(KEY_CLIPBOARD_SERVICE_AT_BOOT, value);
	}
	
	public void saveShowPdfSupportModal(boolean value) {
		mEditor.putBoolean(KEY_SHOW_PDF_SUPPORT_MODAL, value);
	}
	
	/**
	 * commit writes all staged values to storage before it returns, and its boolean result is not
	 * used here.
	 */
	public void commit() {
		mEditor.commit();
	}
}
