/*
 * Checks the actions of the reader's menu dialog: discard, share, settings and exit. The menu is
 * reached by the menu key or through HomeTest.openMenu. Each test starts a ReaderActivity, presses
 * a button in the dialog and then checks what the app left behind: the content file on disk, the
 * started intent, the toast, or the stored sessions read through a fresh ReadingSessionManager.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.torriren.app.fastreader.reading.session.ReadingSessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The reader's menu, opened by Back or the menu key.
 */
public class ReaderMenuTest extends AppTest {

    @Test
    public void menuKeyOpensTheMenuAndDiscardDeletesAnUnsavedReading() {
        ReaderActivity reader = readerWithText("words to throw away");
        File content = new File(session(reader).mContentFileName);
        // An unsaved reading from shared text still has its content file on disk until it is
        // discarded.
        assertTrue(content.exists());

        View decor = reader.getWindow().getDecorView();
        // The menu key's down and up go through the decor view, as a device would send them. The
        // dialog is then waited for by its discard button.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.discard_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.discard_button).performClick();
        waitUntil(reader::isFinishing);
        assertFalse(content.exists());
        follow(reader, MainActivity.class);
        assertEquals(0, new ReadingSessionManager(context()).getNumReadingSessions());
    }

    @Test
    public void shareSendsTheWordCountAndTimeAtTheCurrentSpeedWithThisAppsLink() {
        ReaderActivity reader = readerWithText(ReadingSourcesTest.words("w", 700));
        // Two speed presses are made. If the start is 300 wpm, as the single press to 350 in
        // ReaderTest implies, the speed becomes 400 wpm. 700 words then take 1.75 minutes,
        // matching the 1 and 45 passed to the message.
        ReaderTest.click(reader, R.id.upwpm_button, 2);
        HomeTest.openMenu(reader).findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String msg = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(reader.getString(R.string.message_to_share_1, 700, 1, 45, Const.APP_URL), msg);
        // The shared link ends with this app's package as its id query.
        assertTrue(msg.endsWith("?id=" + reader.getPackageName()));
    }

    @Test
    public void settingsOpensForAResult() {
        ReaderActivity reader = readerWithText("some words");
        HomeTest.openMenu(reader).findViewById(R.id.settings_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(FastReaderPreferenceActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ReaderActivity.REQUEST_PREFERENCE_ACTIVITY, started.requestCode);
    }

    @Test
    public void readerWithoutAReadingTakesSettingsAndTheSeekBar() {
        // The text file does not exist, so the reader stays open with no session.
        ReaderActivity reader = ReadingSourcesTest.failingReader(ReadingSourcesTest.fileIntent("TXTFILE",
                new File(context().getCacheDir(), "gone.txt")), R.string.toast_file_missing);
        HomeTest.openMenu(reader).findViewById(R.id.settings_button).performClick();
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        // Hands a result carrying a speed of 500 back to the reader, as the settings screen would.
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(FastReaderPreferenceActivity.KEY_RESPONSE_WPM, 500));
        waitUntil(() -> true);

        VerticalSeekBar bar = (VerticalSeekBar) reader.findViewById(R.id.progress_seekbar);
        ReaderTest.touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
        // The wait ends when the block-loading flag goes false or anything lands in crashes; the
        // session must still be null after the seek.
        waitUntil(() -> !crashes.isEmpty() || !(boolean) ReflectionHelpers.getField(reader, "mReadingBlocksIsLoading"));
        assertNull(session(reader));
    }

    @Test
    public void exitDiscardsAnUnsavedReadingAndSavesASavedOne() {
        ReaderActivity unsaved = readerWithText("never kept");
        File content = new File(session(unsaved).mContentFileName);
        HomeTest.openMenu(unsaved).findViewById(R.id.exit_button).performClick();
        waitUntil(unsaved::isFinishing);
        // Exiting an unsaved reading deletes its content file and starts no other activity.
        assertFalse(content.exists());
        assertNull(shadowOf(unsaved).getNextStartedActivity());

        HomeTest.saveReading("kept words here", 0);
        // Reopens stored session 0 through the session-index extra.
        ReaderActivity saved = loaded(startReader(new Intent(context(), ReaderActivity.class)
                .putExtra("com.torriren.app.fastreader.SESSIONINDEX", 0)).get());
        ReaderTest.click(saved, R.id.nextword_button, 2);
        HomeTest.openMenu(saved).findViewById(R.id.exit_button).performClick();
        waitUntil(saved::isFinishing);
        assertEquals(saved.getString(R.string.toast_reading_saved), toast());
        // Exiting a stored reading saves it with the two steps made.
        assertEquals(2, new ReadingSessionManager(context()).getReadingSession(0, false).mCurrentWord);
    }
}
