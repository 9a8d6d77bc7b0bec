/*
 * Settings screen built from R.xml.preferences. Each list setting starts from its stored value,
 * and its summary shows the label that makeHashMaps maps to that value. Each change is written to
 * FastReaderPreferences and committed at once. When apply-to-all is on, ApplyToAllReadingsTask
 * copies the settings into every saved reading session and sets them as the activity result. The
 * clipboard check box starts or stops CheckClipboardService; the boot check box is only stored for
 * BootCompletedReceiver.
 */
package com.torriren.app.fastreader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.torriren.app.fastreader.reading.session.ReadingSession;
import com.torriren.app.fastreader.reading.session.ReadingSessionManager;

import java.util.HashMap;

public class FastReaderPreferenceActivity extends PreferenceActivity {
	/**
	 * Id that onCreateDialog uses for the progress dialog shown while ApplyToAllReadingsTask runs.
	 */
	private static final int DIALOG_PROGRESS_APPLY_CHANGES = 1;
	
	/**
	 * Extra keys in the result intent; the font size is put as a float and the other three as
	 * ints.
	 */
	public static final String KEY_RESPONSE_FONTSIZE = "com.torriren.app.fastreader.FontSize";
	public static final String KEY_RESPONSE_TYPEFACE = "com.torriren.app.fastreader.Typeface";
	public static final String KEY_RESPONSE_WPM = "com.torriren.app.fastreader.Wpm";
	public static final String KEY_RESPONSE_THEME = "com.torriren.app.fastreader.Theme";
	
	/**
	 * Each map goes from a stored entry value string to its display label.
	 */
	private HashMap<String, String> mFontSizeMap;
	private HashMap<String, String> mTypefaceMap;
	private HashMap<String, String> mWPMMap;
	private HashMap<String, String> mThemeMap;
	
	private FastReaderPreferences mPreferences;
	private Context mContext;
	private Resources mResources;
	private ReadingSessionManager mRSM;
	/**
	 * Created once, so each finished task overwrites the same four extras before calling setResult
	 * again.
	 */
	private Intent mResultIntent;
	
	private ListPreference mFontSize;
	private ListPreference mTypeface;
	private ListPreference mWPM;
	private ListPreference mReaderTheme;
	private CheckBoxPreference mApplyToAll;
	private CheckBoxPreference mClipboardService;
	private CheckBoxPreference mClipboardServiceAtBoot;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        mContext = getApplicationContext();
        mResources = getResources();
        
        mRSM = new ReadingSessionManager(mContext);
        mPreferences = new FastReaderPreferences(mContext);
        mResultIntent = new Intent();
        
        // This must run before the lookups below, which read the maps.
        makeHashMaps();
        
        // The stored int is turned into a string so it can match an entry value key; an int with
        // no matching key makes get return null.
        String fontSizeKey = "" + mPreferences.getFontSize();
        String fontSizeValue = mFontSizeMap.get(fontSizeKey);
        
        mFontSize = (ListPreference) findPreference("fontSizePref");
        mFontSize.setValue(fontSizeKey);
        mFontSize.setSummary(fontSizeValue);
        
        mFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the chosen entry value string, which is parsed back to an int; a
				// non-numeric value would throw NumberFormatException.
				String fontSizeKey = (String) newValue;
				String fontSizeValue = mFontSizeMap.get(fontSizeKey);
		        mFontSize.setSummary(fontSizeValue);
		        
		        int intValue = Integer.parseInt(fontSizeKey);
				mPreferences.saveFontSize(intValue);
				// The commit comes before the task starts, because the task reads the settings
				// back from the preferences rather than from this listener.
				mPreferences.commit();
				
				if (mPreferences.getApplyToAll()) {
					ApplyToAllReadingsTask task = new ApplyToAllReadingsTask();
					task.execute();
				}
				
				// Returning true lets the ListPreference accept and store the new value.
				return true;
			}
		});
        
        String typefaceKey = "" + mPreferences.getTypeface();
        String typefaceValue = mTypefaceMap.get(typefaceKey);
        
        mTypeface = (ListPreference) findPreference("typefacePref");
        mTypeface.setValue(typefaceKey);
        mTypeface.setSummary(typefaceValue);
        
        mTypeface.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String typefaceKey = (String) newValue;
				String typefaceValue = mTypefaceMap.get(typefaceKey);
		        mTypeface.setSummary(typefaceValue);
		        
		        int intValue = Integer.parseInt(typefaceKey);
				mPreferences.saveTypeface(intValue);
				mPreferences.commit();
				
				if (mPreferences.getApplyToAll()) {
					ApplyToAllReadingsTask task = new ApplyToAllReadingsTask();
					task.execute();
				}
				
				return true;
			}
		});
        
        // With no stored value, getWPM returns the default 300, which gives the key "300".
        String wpmKey = "" + mPreferences.getWPM();
        String wpmValue = mWPMMap.get(wpmKey);
        
        mWPM = (ListPreference) findPreference("wpmPref");
        mWPM.setValue(wpmKey);
        mWPM.setSummary(wpmValue);
        
        mWPM.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String wpmKey = (String) newValue;
				String wpmValue = mWPMMap.get(wpmKey);
		        mWPM.setSummary(wpmValue);
		        
		        int intValue = Integer.parseInt(wpmKey);
				mPreferences.saveWPM(intValue);
				mPreferences.commit();
				
				if (mPreferences.getApplyToAll()) {
					ApplyToAllReadingsTask task = new ApplyToAllReadingsTask();
					task.execute();
				}
				
				return true;
			}
		});
        
        String themeKey = "" + mPreferences.getReaderTheme();
        String themeValue = mThemeMap.get(themeKey);
        
        mReaderTheme = (ListPreference) findPreference("readerThemePref");
        mReaderTheme.setValue(themeKey);
        mReaderTheme.setSummary(themeValue);
        
        mReaderTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String themeKey = (String) newValue;
				String themeValue = mThemeMap.get(themeKey);
		        mReaderTheme.setSummary(themeValue);
		        
		        int intValue = Integer.parseInt(themeKey);
				mPreferences.saveReaderTheme(intValue);
				mPreferences.commit();
				
				if (mPreferences.getApplyToAll()) {
					ApplyToAllReadingsTask task = new ApplyToAllReadingsTask();
					task.execute();
				}
				
				return true;
			}
		});
        
        // Apply-to-all decides whether each list change above also rewrites the saved sessions.
        boolean applyToAll = mPreferences.getApplyToAll();
        
        mApplyToAll = (CheckBoxPreference) findPreference("applyToAllPref");
        mApplyToAll.setChecked(applyToAll);
        
        mApplyToAll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Ticking the box applies the current settings to all sessions at once; clearing
				// it leaves the sessions as they are.
				boolean enable = (Boolean) newValue;
				
				mPreferences.saveApplyToAll(enable);
				mPreferences.commit();
				
				if (enable) {
					ApplyToAllReadingsTask task = new ApplyToAllReadingsTask();
					task.execute();
				}
				
				return true;
			}
		});
        
        boolean enableService = mPreferences.getClipboardService();
        
        mClipboardService = (CheckBoxPreference) findPreference("enableCBServicePref");
        mClipboardService.setChecked(enableService);
        
        mClipboardService.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enable = (Boolean) newValue;
				
				mPreferences.saveClipboardService(enable);
				mPreferences.commit();
				
				// Start or stop the service according to the new setting
				Intent intent = new Intent(FastReaderPreferenceActivity.this, CheckClipboardService.class);
				if (enable) {
					startService(intent);
				}
				else {
					stopService(intent);
				}
				
				return true;
			}
		});
        
        boolean enableServiceAtBoot = mPreferences.getClipboardServiceAtBoot();
        
        mClipboardServiceAtBoot = (CheckBoxPreference) findPreference("enableCBServiceAtBootPref");
        mClipboardServiceAtBoot.setChecked(enableServiceAtBoot);
        
        mClipboardServiceAtBoot.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enable = (Boolean) newValue;
				
				// This value is only stored; BootCompletedReceiver reads it together with the
				// service flag.
				mPreferences.saveClipboardServiceAtBoot(enable);
				mPreferences.commit();
				
				return true;
			}
		});
    }
	
	/**
	 * Reached through showDialog; an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progress = null;
		
		String msg = null;
		switch (id) {
			case DIALOG_PROGRESS_APPLY_CHANGES:
				msg = mResources.getString(R.string.dialog_apply_changes);
				
				progress = new ProgressDialog(this);
				progress.setMessage(msg);
				// The dialog cannot be cancelled, so it stays up until onPostExecute removes it.
				progress.setCancelable(false);
				progress.setIndeterminate(true);
				break;
			default:
				break;
		}
		
	    return progress;
	}
	
	/**
	 * Reads the committed settings on a background thread, writes them into every reading session,
	 * saves, and then publishes the values as the activity result. The fields carry the values
	 * from doInBackground to onPostExecute, which runs on the main thread afterwards.
	 */
	private class ApplyToAllReadingsTask extends AsyncTask<Void, Void, Void> {
		private float mFontSize;
		private int mTypeface;
		private int mWPM;
		private int mTheme;
		
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground starts.
			showDialog(DIALOG_PROGRESS_APPLY_CHANGES);
		}
		
		protected Void doInBackground(Void... params) {
			// The stored value is a size type, which ReaderFontSize converts to the float size
			// kept in each session.
			mFontSize = ReaderFontSize.getFontSize(mContext, mPreferences.getFontSize());
			mTypeface = mPreferences.getTypeface();
			mWPM = mPreferences.getWPM();
			mTheme = mPreferences.getReaderTheme();
			
			// Sessions are visited by index from 0 to n-1; with no sessions the loop is skipped
			// and only saveSessions runs.
			int n = mRSM.getNumReadingSessions();
			for (int i = 0; i < n; i++) {
				ReadingSession session = mRSM.getReadingSession(i, false);
				
				session.mFontSize = mFontSize;
				session.mWordsPerMinute = mWPM;
				session.mTypeface = mTypeface;
				session.mReaderTheme = mTheme;
			}
			
			// A single save after the loop writes all the changed sessions together.
			mRSM.saveSessions();
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			// removeDialog discards the dialog, so the next showDialog builds a new one through
			// onCreateDialog.
			FastReaderPreferenceActivity.this.removeDialog(DIALOG_PROGRESS_APPLY_CHANGES);
			
			mResultIntent.putExtra(KEY_RESPONSE_FONTSIZE, mFontSize);
			mResultIntent.putExtra(KEY_RESPONSE_TYPEFACE, mTypeface);
			mResultIntent.putExtra(KEY_RESPONSE_WPM, mWPM);
			mResultIntent.putExtra(KEY_RESPONSE_THEME, mTheme);
			
			// The intent becomes the result this activity returns when it finishes.
			setResult(RESULT_OK, mResultIntent);
		}
	}
	
	/**
	 * Builds maps from stored entry value to display label, e.g. entryValues[i] "20" maps to
	 * entries[i]. Each array pair must match in order; the loop runs over the labels, so a shorter
	 * entryValues array throws.
	 */
	private void makeHashMaps() {
		String[] entries;
		String[] entryValues;
		int len;
		
		mFontSizeMap = new HashMap<String, String>();
		entries = mResources.getStringArray(R.array.fontSizeEntries);
		entryValues = mResources.getStringArray(R.array.fontSizeEntryValues);
		len = entries.length;
		// A repeated entry value keeps the label of its last occurrence.
		for (int i = 0; i < len; i++) {
			String key = entryValues[i];
			String value = entries[i];
			mFontSizeMap.put(key, value);
		}

		mTypefaceMap = new HashMap<String, String>();
		entries = mResources.getStringArray(R.array.typefaceEntries);
		entryValues = mResources.getStringArray(R.array.typefaceEntryValues);
		len = entries.length;
		for (int i = 0; i < len; i++) {
			String key = entryValues[i];
			String value = entries[i];
			mTypefaceMap.put(key, value);
		}

		mWPMMap = new HashMap<String, String>();
		entries = mResources.getStringArray(R.array.WPMEntries);
		entryValues = mResources.getStringArray(R.array.WPMEntryValues);
		len = entries.length;
		for (int i = 0; i < len; i++) {
			String key = entryValues[i];
			String value = entries[i];
			mWPMMap.put(key, value);
		}
		
		mThemeMap = new HashMap<String, String>();
		entries = mResources.getStringArray(R.array.readerThemeEntries);
		entryValues = mResources.getStringArray(R.array.readerThemeEntryValues);
		len = entries.length;
		for (int i = 0; i < len; i++) {
			String key = entryValues[i];
			String value = entries[i];
			mThemeMap.put(key, value);
		}
	}
}
