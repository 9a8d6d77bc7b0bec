/*
 * Drives the home screen under Robolectric. Readings are made by opening the reader, stepping
 * words and leaving through the menu's home button. The test then follows the MainActivity that
 * starts and inspects its ListView rows. The helpers share state only through the app's stored
 * sessions, which each test reads back with a fresh ReadingSessionManager to see what persisted.
 * Rows must be fetched through row(), which waits for layout, and the delete and share actions
 * only exist after longPress. openMenu, saveReading and saveFile are reused by ReaderMenuTest.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torriren.app.fastreader.reading.session.ReadingSession;
import com.torriren.app.fastreader.reading.session.ReadingSessionFromText;
import com.torriren.app.fastreader.reading.session.ReadingSessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The home screen and its saved readings, driven from the launcher.
 */
public class HomeTest extends AppTest {

    /**
     * Back on a reader opens its menu dialog, which is asserted showing. The always-true wait
     * gives work posted by the press a chance to run before the latest dialog is fetched.
     */
    static Dialog openMenu(ReaderActivity reader) {
        reader.onBackPressed();
        waitUntil(() -> true);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** Reads the text, moves on the given number of words, then saves and goes home. */
    static MainActivity saveReading(String text, int words) {
        // The reader starts paused so that nextword_button works. After `words` presses the
        // current word is index `words`, so 3 presses land on the fourth word.
        ReaderActivity reader = ReaderTest.pausedReader(text);
        ReaderTest.click(reader, R.id.nextword_button, words);
        openMenu(reader).findViewById(R.id.tohome_button).performClick();
        // Saving finishes the reader and raises the saved toast; only then is the MainActivity it
        // started followed.
        waitUntil(reader::isFinishing);
        assertEquals(reader.getString(R.string.toast_reading_saved), toast());
        return follow(reader, MainActivity.class);
    }

    static ListView list(MainActivity home) {
        return (ListView) home.findViewById(R.id.sessions_container);
    }

    /**
     * A ListView only has children for rows that are laid out, so waiting until the child count
     * passes the position keeps getChildAt from returning null.
     */
    static View row(MainActivity home, int position) {
        waitUntil(() -> list(home).getChildCount() > position);
        return list(home).getChildAt(position);
    }

    static void longPress(MainActivity home, int position) {
        ListView list = list(home);
        // Calls the long-click listener directly, passing the position as the id too. The delete
        // action view appearing is taken as the sign that the action row is up.
        list.getOnItemLongClickListener().onItemLongClick(list, row(home, position), position, position);
        waitUntil(() -> home.findViewById(R.id.action_delete) != null);
    }

    @Test
    public void withoutReadingsShowsHowTo() {
        MainActivity home = launchHome().get();
        assertTrue(shown(home.findViewById(R.id.without_sessions_text)));
        assertTrue(text(home, R.id.without_sessions_text).contains(home.getString(R.string.main_howto_text_2)));
        // With no stored sessions the how-to text shows and the adapter holds nothing.
        assertEquals(0, list(home).getCount());
    }

    @Test
    public void savedReadingsAreListedNewestFirstAndReopenAtTheirWord() {
        saveReading("the older reading text", 1);
        // Saved second, this reading sits at row 0, since the list shows the newest first.
        MainActivity home = saveReading("the newer reading with more words", 3);
        assertFalse(shown(home.findViewById(R.id.without_sessions_text)));
        assertEquals(2, list(home).getCount());
        View first = row(home, 0);
        assertEquals("the newer reading with more words", text(first, R.id.item_text));
        assertEquals("Clipboard", text(first, R.id.item_source));
        // Three presses leave this reading on index 3 of its 6 words, shown one-based as 4/6.
        assertEquals("4/6", text(first, R.id.item_progresstext));

        // Row 1 is the older reading, which must reopen at word index 1, where it was left.
        list(home).performItemClick(row(home, 1), 1, 1);
        ReaderActivity reader = loaded(follow(home, ReaderActivity.class));
        assertEquals("the older reading text", String.join(" ", session(reader).mReading.mWords));
        assertEquals(1, ReaderTest.position(reader));
    }

    @Test
    public void readingOfAnOlderVersionIsRebuiltKeepingItsSettings() {
        saveReading("one two three four five", 2);
        ReadingSessionManager rsm = new ReadingSessionManager(context());
        ReadingSession old = rsm.getReadingSession(0, false);
        // Marking the stored session as version 8 sends opening it through the rebuild path. The
        // checks below expect that path to produce version 9 while keeping position 2, the speed,
        // font size, typeface and theme.
        old.mVersionNumber = 8;
        old.mWordsPerMinute = 450;
        old.mFontSize = 70;
        old.mTypeface = ReaderTypeface.TYPEFACE_SANS;
        old.mReaderTheme = ReaderTheme.THEME_DARKER;
        rsm.saveSessions();

        MainActivity home = launchHome().get();
        list(home).performItemClick(row(home, 0), 0, 0);
        ReaderActivity reader = loaded(follow(home, ReaderActivity.class));
        ReadingSession rebuilt = session(reader);
        assertEquals(9, rebuilt.mVersionNumber);
        assertEquals(2, ReaderTest.position(reader));
        assertEquals(450, rebuilt.mWordsPerMinute);
        assertEquals(70, rebuilt.mFontSize, 0.01);
        assertEquals(ReaderTypeface.TYPEFACE_SANS, rebuilt.mTypeface);
        assertEquals(ReaderTheme.THEME_DARKER, rebuilt.mReaderTheme);
        // A fresh manager reads what was written: still one session, now at version 9, so the
        // rebuild replaced the entry rather than adding one.
        ReadingSessionManager stored = new ReadingSessionManager(context());
        assertEquals(1, stored.getNumReadingSessions());
        assertEquals(9, stored.getReadingSession(0, false).mVersionNumber);
    }

    @Test
    public void olderReadingThatCannotBeRebuiltStaysSaved() {
        saveReading("one two three four five", 2);
        ReadingSessionManager rsm = new ReadingSessionManager(context());
        ReadingSession old = rsm.getReadingSession(0, false);
        old.mVersionNumber = 8;
        // Deleting the content file leaves the old version nothing to rebuild from.
        new File(old.mContentFileName).delete();
        rsm.saveSessions();
        // Clears the saved toast left by saveReading, so that the wait below only ends on the
        // toast raised by opening.
        ShadowToast.reset();

        MainActivity home = launchHome().get();
        list(home).performItemClick(row(home, 0), 0, 0);
        ReaderActivity reader = follow(home, ReaderActivity.class);
        waitUntil(() -> toast() != null);
        assertEquals(reader.getString(R.string.toast_unexpected_error), toast());
        // The failed rebuild leaves the stored entry in place.
        assertEquals(1, new ReadingSessionManager(context()).getNumReadingSessions());
    }

    @Test
    public void savingAReadingAgainKeepsTheOthers() {
        ReadingSessionManager rsm = new ReadingSessionManager(context());
        // Both sessions are built from text at version 9 and saved in turn. Because the listing is
        // newest first, index 1 is the older one.
        for (String text : new String[] {"the older reading", "the newer reading"})
            rsm.saveReadingSession(new ReadingSessionFromText(9, text, rsm).createReadingSession());
        ReadingSession older = rsm.getReadingSession(1, true);
        // Saving the older session twice moves it to index 0 without duplicating it: the count
        // stays 2 and the newer one drops to index 1.
        rsm.saveReadingSession(older);
        rsm.saveReadingSession(older);
        ReadingSessionManager stored = new ReadingSessionManager(context());
        assertEquals(2, stored.getNumReadingSessions());
        assertEquals("the older reading", stored.getReadingSession(0, false).mInitialText);
        assertEquals("the newer reading", stored.getReadingSession(1, false).mInitialText);
    }

    /** Opens the file in the reader, then saves it from the menu and goes home. */
    static MainActivity saveFile(String kind, File file) {
        // No words are stepped here; the file opens straight from its intent and is saved as it
        // is.
        ReaderActivity reader = ReadingSourcesTest.readerFor(ReadingSourcesTest.fileIntent(kind, file));
        openMenu(reader).findViewById(R.id.tohome_button).performClick();
        waitUntil(reader::isFinishing);
        return follow(reader, MainActivity.class);
    }

    @Test
    public void rowsShowTheTitleOrUnknownAndTheFile() throws Exception {
        // This PDF has no title or author, so its row falls back to the unknown-title string.
        File pdf = ReadingSourcesTest.pdf("untitled.pdf", null, null, "some pdf words");
        saveFile("PDFFILE", pdf);
        File epub = ReadingSourcesTest.epub("titled.epub");
        MainActivity home = saveFile("EPUBFILE", epub);
        // The EPUB, saved last, is row 0 and shows its metadata title; both rows show the file
        // path as their source.
        assertEquals("Two Chapters", text(row(home, 0), R.id.item_text));
        assertEquals(epub.getPath(), text(row(home, 0), R.id.item_source));
        assertEquals(home.getString(R.string.readinglist_unknown_title),
                text(row(home, 1), R.id.item_text));
        assertEquals(pdf.getPath(), text(row(home, 1), R.id.item_source));

        // The EPUB's blocks were stored with it and come back when it is opened.
        list(home).performItemClick(row(home, 0), 0, 0);
        ReaderActivity reader = loaded(follow(home, ReaderActivity.class));
        assertTrue(String.join(" ", session(reader).mReading.mWords).contains(ReadingSourcesTest.words("second", 30)));
    }

    @Test
    public void deleteAsksFirst() {
        MainActivity home = saveReading("a reading to delete", 0);
        longPress(home, 0);
        home.findViewById(R.id.action_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_confirm_delete), shadowOf(ask).getMessage().toString());
        // Cancelling the confirmation must leave the reading stored.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> true);
        assertEquals(1, new ReadingSessionManager(context()).getNumReadingSessions());

        longPress(home, 0);
        home.findViewById(R.id.action_delete).performClick();
        // Confirming deletes the reading, raises the deleted toast and brings the empty-list text
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        assertEquals(home.getString(R.string.toast_reading_deleted), toast());
        assertEquals(0, new ReadingSessionManager(context()).getNumReadingSessions());
        assertTrue(shown(home.findViewById(R.id.without_sessions_text)));
    }

    @Test
    public void actionRowClearsOnBackAndShareSendsTheProgress() {
        // An anonymous subclass stores a speed of 150 wpm before the reader starts.
        new FastReaderPreferences(context()) {{ saveWPM(150); commit(); }};
        // 300 words are stepped 149 times; the share message below is expected to be built from
        // 150, 1 and the app link.
        MainActivity home = saveReading(ReadingSourcesTest.words("w", 300), 149);
        longPress(home, 0);
        // Back while the action row is up clears the row and leaves the home screen open.
        home.onBackPressed();
        waitUntil(() -> home.findViewById(R.id.action_delete) == null);
        assertFalse(home.isFinishing());

        longPress(home, 0);
        home.findViewById(R.id.action_share).performClick();
        // Share goes out as a chooser that wraps a plain-text send intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String msg = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(home.getString(R.string.message_to_share_2, 150, 1, Const.APP_URL), msg);
    }

    @Test
    public void clipboardTextOpensTheReader() {
        MainActivity home = launchHome().get();
        home.findViewById(R.id.fromclipboard_button).performClick();
        // With nothing on the clipboard, the button only toasts that there is no text.
        assertEquals(home.getString(R.string.toast_clipboard_without_text), toast());

        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "copied words here"));
        home.findViewById(R.id.fromclipboard_button).performClick();
        // Three copied words become a reading of three words.
        ReaderActivity reader = loaded(follow(home, ReaderActivity.class));
        assertEquals(3, session(reader).mNumWords);
    }

    @Test
    public void homeButtonsOpenTheFilesAndTheSettings() {
        MainActivity home = launchHome().get();
        home.findViewById(R.id.selectFile_button).performClick();
        follow(home, FileExplorerActivity.class);
        home.findViewById(R.id.prefs_button).performClick();
        follow(home, FastReaderPreferenceActivity.class);
    }
}
