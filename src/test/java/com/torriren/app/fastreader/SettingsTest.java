/*
 * Drives the settings screen through its list rows and dialogs, then checks what it stores in
 * FastReaderPreferences and what it hands back to a reader that opened it for a result. It also
 * checks how the clipboard watcher service starts, stops and notifies, and when a boot broadcast
 * starts it. The helpers build on each other: settings opens the screen from home, tap clicks a
 * row, and choose taps a row and then picks an entry in the newest alert dialog. Rows are counted
 * as the constants count them, with the category headers included.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;

import com.torriren.app.fastreader.reading.session.ReadingSession;
import com.torriren.app.fastreader.reading.session.ReadingSessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen, the clipboard watcher and its start at boot.
 */
@SuppressWarnings("deprecation")
public class SettingsTest extends AppTest {

    // Rows of the settings list: the two category headers take rows 0 and 6.
    static final int FONT = 1, TYPEFACE = 2, WPM = 3, THEME = 4, APPLY_ALL = 5, SERVICE = 7, AT_BOOT = 8;

    static FastReaderPreferenceActivity settings() {
        MainActivity home = launchHome().get();
        home.findViewById(R.id.prefs_button).performClick();
        return follow(home, FastReaderPreferenceActivity.class);
    }

    /**
     * Clicks the row by its list position and passes the same number as the row id; the clicked
     * view passed in is null.
     */
    static void tap(FastReaderPreferenceActivity settings, int row) {
        ListView list = settings.getListView();
        list.performItemClick(null, row, row);
        waitUntil(() -> true);
    }

    /** Opens a list setting and picks an entry in its dialog, as the user does. */
    static void choose(FastReaderPreferenceActivity settings, int row, int entry) {
        tap(settings, row);
        // Takes whichever alert dialog opened last, so the row tap must have opened one; entries
        // count from 0 in the order the dialog lists them.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
        waitUntil(() -> true);
    }

    /**
     * Reads the summary the preference shows for the key; an unknown key or a null summary throws
     * here rather than failing an assert.
     */
    static String summary(FastReaderPreferenceActivity settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    @Test
    public void listsSaveTheirValueAndShowTheirLabel() {
        FastReaderPreferenceActivity settings = settings();
        // Before any choice, the font and speed rows show the labels of their stored defaults.
        assertEquals("Normal", summary(settings, "fontSizePref"));
        assertEquals("300 wpm", summary(settings, "wpmPref"));

        // Entry indexes map to values: font entry 2 gives FONTSIZE_LARGE, typeface 1 gives sans,
        // speed 3 gives 400 wpm and theme 1 gives THEME_DARKER.
        choose(settings, FONT, 2);
        choose(settings, TYPEFACE, 1);
        choose(settings, WPM, 3);
        choose(settings, THEME, 1);
        FastReaderPreferences prefs = new FastReaderPreferences(context());
        assertEquals(ReaderFontSize.FONTSIZE_LARGE, prefs.getFontSize());
        assertEquals(ReaderTypeface.TYPEFACE_SANS, prefs.getTypeface());
        assertEquals(400, prefs.getWPM());
        assertEquals(ReaderTheme.THEME_DARKER, prefs.getReaderTheme());
        assertEquals("Large", summary(settings, "fontSizePref"));
        assertEquals("Sans serif", summary(settings, "typefacePref"));
        assertEquals("400 wpm", summary(settings, "wpmPref"));
        assertEquals("Dark", summary(settings, "readerThemePref"));
        // The list keeps its stored value, not the label it shows: Large is saved as "30".
        assertEquals("30", ((ListPreference) settings.findPreference("fontSizePref")).getValue());
    }

    @Test
    public void applyToAllRewritesEveryReadingAndTheReaderTakesTheValues() {
        // Two saved readings sit at indexes 0 and 1, and the reader opens the first through the
        // SESSIONINDEX extra.
        HomeTest.saveReading("first saved reading", 0);
        HomeTest.saveReading("second saved reading", 1);
        ReaderActivity reader = loaded(startReader(new Intent(context(), ReaderActivity.class)
                .putExtra("com.torriren.app.fastreader.SESSIONINDEX", 0)).get());
        Dialog menu = HomeTest.openMenu(reader);
        menu.findViewById(R.id.settings_button).performClick();
        menu.dismiss(); // removeDialog closes it on a device, not under Robolectric
        // The reader started settings for a result, so building the settings activity from that
        // request's intent gives it the extras the reader sent.
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        FastReaderPreferenceActivity settings = Robolectric.buildActivity(FastReaderPreferenceActivity.class, request.intent).setup().get();

        choose(settings, WPM, 4);
        // After a speed choice alone, the result is still RESULT_CANCELED; the test waits for
        // RESULT_OK only after the apply-to-all tap.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        choose(settings, FONT, 0);
        tap(settings, APPLY_ALL);
        waitUntil(() -> shadowOf(settings).getResultCode() == Activity.RESULT_OK);
        // Font entry 0 is FONTSIZE_SMALL, and the stored size is a float, so it is compared with
        // the size for that constant within 0.01.
        float small = ReaderFontSize.getFontSize(context(), ReaderFontSize.FONTSIZE_SMALL);
        ReadingSessionManager rsm = new ReadingSessionManager(context());
        // Both saved readings, not only the open one, now hold 500 wpm (speed entry 4) and the
        // small font.
        for (int i = 0; i < 2; i++) {
            ReadingSession stored = rsm.getReadingSession(i, false);
            assertEquals(500, stored.mWordsPerMinute);
            assertEquals(small, stored.mFontSize, 0.01);
        }

        // With apply-to-all already tapped, a later theme choice still reaches the result intent
        // as 2, and the last assert below shows it also reaches the second saved reading.
        choose(settings, THEME, 1);
        waitUntil(() -> shadowOf(settings).getResultIntent().getIntExtra(FastReaderPreferenceActivity.KEY_RESPONSE_THEME, 0) == 2);
        // Hands the settings result to the reader as its result callback would get it; the
        // reader's session then takes the speed, theme and font from it.
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals(500, session(reader).mWordsPerMinute);
        assertEquals(ReaderTheme.THEME_DARKER, session(reader).mReaderTheme);
        assertEquals(small, ReaderTest.fontSize(reader), 0.01);
        assertEquals(2, new ReadingSessionManager(context()).getReadingSession(1, false).mReaderTheme);

        // Saving the open reading keeps the values in every other reading.
        HomeTest.openMenu(reader).findViewById(R.id.tohome_button).performClick();
        // Waits for the reader to finish, so that its save on leaving is done before the stored
        // readings are read again.
        waitUntil(reader::isFinishing);
        for (int i = 0; i < 2; i++) {
            ReadingSession stored = new ReadingSessionManager(context()).getReadingSession(i, false);
            assertEquals(500, stored.mWordsPerMinute);
            assertEquals(small, stored.mFontSize, 0.01);
            assertEquals(2, stored.mReaderTheme);
        }
    }

    @Test
    public void clipboardSwitchesStartStopAndStoreTheWatcher() {
        FastReaderPreferenceActivity settings = settings();
        Application app = (Application) context();
        tap(settings, SERVICE);
        // getNextStartedService takes the oldest start off the queue, so the next assert sees a
        // second start, the one caused by opening a reader.
        assertEquals(CheckClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        readerWithText("the reader starts it too");
        assertEquals(CheckClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second tap turns the switch off, which stops the watcher and saves the setting as
        // false.
        tap(settings, SERVICE);
        assertEquals(CheckClipboardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new FastReaderPreferences(context()).getClipboardService());

        // The at-boot row is stored apart from the service row.
        tap(settings, AT_BOOT);
        assertTrue(new FastReaderPreferences(context()).getClipboardServiceAtBoot());
    }

    static void copy(String text) {
        ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
    }

    @Test
    public void watcherNotifiesNewClipboardTextOnce() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // text.substring(0, 50) needs at least 50 characters, and the notification is expected to
        // show exactly that cut.
        String text = ReadingSourcesTest.words("c", 30);
        copy(text);
        // Only create is run, and the clipboard was filled before it, so the watcher has to pick
        // up text that was already there.
        ServiceController<CheckClipboardService> service = Robolectric.buildService(CheckClipboardService.class).create();
        waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification first = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(text.substring(0, 50), shadowOf(first).getContentText().toString());
        // Tapping the notification opens ReaderActivity with the full copied text, not the
        // 50-character cut.
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(text, open.getStringExtra(Intent.EXTRA_TEXT));

        // After 5.5 seconds with the clipboard unchanged, the same Notification object, compared
        // by identity, is still shown, so an unchanged clip is not notified again.
        sleep(5500);
        assertTrue(first == shadowOf(nm).getAllNotifications().get(0));
        // New text replaces the notification rather than adding one: the count stays 1 and the
        // content becomes the new words.
        copy("new words");
        waitUntil(() -> shadowOf(nm).getAllNotifications().get(0) != first);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("new words", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

        service.destroy();
        // Destroying the watcher removes its notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void bootStartsTheWatcherOnlyWhenBothSettingsAreOn() {
        Application app = (Application) context();
        // Each double-brace subclass saves one setting and commits; the service setting saved here
        // is still on at the second broadcast, so that broadcast finds both settings on.
        new FastReaderPreferences(context()) {{ saveClipboardService(true); commit(); }};
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> true);
        // With only the service setting on, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        new FastReaderPreferences(context()) {{ saveClipboardServiceAtBoot(true); commit(); }};
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> true);
        assertEquals(CheckClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
