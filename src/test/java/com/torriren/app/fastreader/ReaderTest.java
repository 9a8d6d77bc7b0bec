/*
 * Exercises ReaderActivity playback and controls under Robolectric. It starts readings from shared
 * text, drives buttons, keys and touch events, and reads the current word and font size back from
 * ReaderView. The helpers here are shared with the other tests: click and touch wait after acting,
 * and pausedReader gives a reader whose paused-only controls respond. live copies ReaderView's
 * state into a throwaway ReadingSession rather than reading the stored one. The timing checks rely
 * on the reader advancing on its own while the test polls the position.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.torriren.app.fastreader.reading.session.ReadingSession;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Playback and the reader's controls, from ReaderActivity's own start.
 */
public class ReaderTest extends AppTest {

    /** The reader's live state, as ReaderView hands it to a session. */
    static ReadingSession live(ReaderActivity reader) {
        // A blank session is filled from the view, so the result reflects the view's state, not
        // what was last saved.
        ReadingSession copy = new ReadingSession(0);
        ((ReaderView) reader.findViewById(R.id.reader_view)).updateReadingSession(copy);
        return copy;
    }

    static int position(ReaderActivity reader) {
        return live(reader).mCurrentWord;
    }

    static float fontSize(ReaderActivity reader) {
        return live(reader).mFontSize;
    }

    static void click(ReaderActivity reader, int id, int times) {
        for (int i = 0; i < times; i++)
            reader.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    static boolean running(ReaderActivity reader) {
        // The controls layer is hidden while playing; that is the only running signal used here.
        return !shown(reader.findViewById(R.id.controls_layer));
    }

    /** Starts and at once pauses, so that the paused-only controls work. */
    static ReaderActivity pausedReader(String text) {
        ReaderActivity reader = readerWithText(text);
        // The first press starts playing and the second pauses.
        click(reader, R.id.play_button, 2);
        waitUntil(() -> shown(reader.findViewById(R.id.controls_layer)));
        return reader;
    }

    static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, arrive as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitUntil(() -> true);
    }

    @Test
    public void playShowsEachWordItsTimeAndStopsAtTheEnd() {
        // Stored before the reader starts, so the reader opens at 100 wpm.
        new FastReaderPreferences(context()) {{ saveWPM(100); commit(); }};
        ReaderActivity reader = readerWithText("aa bb, cc dd. ee");
        assertEquals("100wpm", text(reader, R.id.wpm_textview));

        // A tap on the text starts playback.
        touch(reader.findViewById(R.id.text_container), 100, 200);
        assertTrue(running(reader));
        List<Long> changes = new ArrayList<>();
        // The position is polled, and each change records the time; one stamp is taken before the
        // first change.
        int[] last = { position(reader) };
        changes.add(System.currentTimeMillis());
        waitUntil(() -> {
            int now = position(reader);
            if (now != last[0]) {
                last[0] = now;
                changes.add(System.currentTimeMillis());
            }
            return !running(reader);
        });
        assertEquals(4, position(reader));
        assertEquals(5, changes.size());
        // The five words give stamps for the start and for the moves to words 1 through 4. So
        // changes[2]-changes[1] is how long "bb," showed, changes[3]-changes[2] how long "cc"
        // showed, and changes[4]-changes[3] how long "dd." showed. The comma must add at least 150
        // ms over a plain word, and the full stop at least 300 ms.
        long plain = changes.get(3) - changes.get(2);
        long comma = changes.get(2) - changes.get(1);
        long stop = changes.get(4) - changes.get(3);
        assertTrue(comma + " " + plain, comma - plain >= 150);
        assertTrue(stop + " " + plain, stop - plain >= 300);

        // Play starts again, then a tap on the word view pauses.
        click(reader, R.id.play_button, 1);
        assertTrue(running(reader));
        touch(reader.findViewById(R.id.reader_view), 100, 200);
        assertFalse(running(reader));
    }

    @Test
    public void speedAndSizeStayWithinTheirBounds() {
        ReaderActivity reader = readerWithText("one two three");
        // One press from the starting speed reads 350; 30 more stop at the 1500 cap, and 40 down
        // stop at the 50 floor.
        click(reader, R.id.upwpm_button, 1);
        assertEquals("350wpm", text(reader, R.id.wpm_textview));
        click(reader, R.id.upwpm_button, 30);
        assertEquals("1500wpm", text(reader, R.id.wpm_textview));
        click(reader, R.id.downwpm_button, 40);
        assertEquals("50wpm", text(reader, R.id.wpm_textview));
        // A down and an up of volume-up raise the speed by one step, from 50 to 100. An up of
        // volume-down alone lowers it by one step. So the up event alone is enough to make the
        // change.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        waitUntil(() -> true);
        assertEquals("100wpm", text(reader, R.id.wpm_textview));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitUntil(() -> true);
        assertEquals("50wpm", text(reader, R.id.wpm_textview));

        // While running the new speed also shows over the word.
        click(reader, R.id.play_button, 1);
        // While running, raising the speed from 50 shows "100 wpm" through the drawing thread's
        // speed-change effect, read here by reflection.
        click(reader, R.id.upwpm_button, 1);
        Object thread = ReflectionHelpers.getField(reader.findViewById(R.id.reader_view), "mThread");
        assertEquals("100 wpm", ReflectionHelpers.getField(ReflectionHelpers.getField(thread, "mWPMChangedEffect"), "mText"));

        float max = reader.getResources().getDimension(R.dimen.reader_word_max_fontsize);
        float min = reader.getResources().getDimension(R.dimen.reader_word_min_fontsize);
        // The size starts at the normal setting and moves by the inc dimension per press; 20
        // presses either way reach max and min.
        float normal = ReaderFontSize.getFontSize(reader, ReaderFontSize.FONTSIZE_NORMAL);
        assertEquals(normal, fontSize(reader), 0.01);
        click(reader, R.id.uptextsize_button, 1);
        assertEquals(normal + reader.getResources().getDimension(R.dimen.reader_word_inc_fontsize), fontSize(reader), 0.01);
        click(reader, R.id.uptextsize_button, 20);
        assertEquals(max, fontSize(reader), 0.01);
        click(reader, R.id.downtextsize_button, 20);
        assertEquals(min, fontSize(reader), 0.01);
    }

    @Test
    public void pausedNavigationAndTheTextAroundTheWord() {
        // Word indexes: One 0, two. 1, Three 2, four 3, five. 4, Six 5, seven. 6.
        ReaderActivity reader = pausedReader("One two. Three four five. Six seven.");
        assertEquals(0, position(reader));
        click(reader, R.id.end_button, 1);
        assertEquals(6, position(reader));
        // From the last word, previous-sentence goes to the start of the current sentence: Six, at
        // 5.
        click(reader, R.id.prevsentence_button, 1);
        assertEquals(5, position(reader));
        click(reader, R.id.begin_button, 1);
        assertEquals(0, position(reader));
        click(reader, R.id.nextsentence_button, 1);
        assertEquals(2, position(reader));
        click(reader, R.id.nextword_button, 1);
        assertEquals(3, position(reader));
        // At "four", the above text holds the words before it and the below text the words after
        // it; the word itself is in neither.
        assertEquals("One two. Three", text(reader, R.id.above_text).trim());
        assertEquals("five. Six seven.", text(reader, R.id.below_text).trim());
        click(reader, R.id.prevword_button, 1);
        assertEquals(2, position(reader));

        // Through the window: an upward fling goes to the next sentence, a downward one back, a
        // tap on the text plays, and a tap while running pauses.
        gesture(reader, 0.75f, 0.25f);
        // The upward fling from Three at 2 lands on Six at 5, the start of the next sentence.
        assertEquals(5, position(reader));
        gesture(reader, 0.25f, 0.75f);
        assertEquals(2, position(reader));
        gesture(reader, 0.5f, 0.5f);
        waitUntil(() -> running(reader));
        gesture(reader, 0.5f, 0.5f);
        waitUntil(() -> !running(reader));
    }

    /** A gesture on the text from one height to another (fractions of it), as the screen delivers it. */
    static void gesture(ReaderActivity reader, float from, float to) {
        // Coordinates are taken in window space and sent to the decor view, so the touch is routed
        // through the whole view tree.
        View container = reader.findViewById(R.id.text_container);
        View window = reader.getWindow().getDecorView();
        int[] at = new int[2];
        container.getLocationInWindow(at);
        float x = at[0] + container.getWidth() / 2f;
        float y1 = at[1] + container.getHeight() * from, y2 = at[1] + container.getHeight() * to;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y1, 0));
        // A middle move is sent only when the heights differ, so equal fractions stay a tap. The
        // events run at 0, 20 and 40 ms.
        if (from != to)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, (y1 + y2) / 2, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y2, 0));
        waitUntil(() -> true);
    }

    @Test
    public void endWorksAfterTheSurfaceIsCreatedAgain() {
        ReaderActivity reader = pausedReader("One two. Three four five.");
        // Detach and attach on the shadow stand for the drawing surface being destroyed and made
        // again.
        DrawingSurfaceShadow surface = Shadow.extract(reader.findViewById(R.id.reader_view));
        surface.onDetachedFromWindow();
        surface.onAttachedToWindow();
        waitUntil(() -> true);
        click(reader, R.id.end_button, 1);
        assertEquals(4, position(reader));
        // With five words, end is index 4, and the seek bar reads 1000.
        assertEquals(1000, ((VerticalSeekBar) reader.findViewById(R.id.progress_seekbar)).getProgress());
    }

    @Test
    public void readingOutlivesTheSurfaceWhenTheReaderIsCoveredOrTurned() throws Exception {
        CountDownLatch covered = new CountDownLatch(1);
        // The latch holds back the page's answer until the surface is detached, so the download
        // ends while the reader has no surface.
        HttpServer server = ReadingSourcesTest.serve(ReadingSourcesTest.PAGE, covered);
        try {
            ActivityController<ReaderActivity> controller = startReader(
                    sendText("http://127.0.0.1:" + server.getAddress().getPort() + "/article"));
            DrawingSurfaceShadow surface = Shadow.extract(controller.get().findViewById(R.id.reader_view));
            surface.onDetachedFromWindow(); // covered while the page downloads
            covered.countDown();
            loaded(controller.get());
            surface.onAttachedToWindow();
            // Two plays start and pause, then two steps reach word 2, which must survive detaching
            // the surface and recreating the activity.
            click(controller.get(), R.id.play_button, 2);
            click(controller.get(), R.id.nextword_button, 2);
            surface.onDetachedFromWindow(); // covered by the settings, then turned
            controller.recreate();
            assertEquals(2, position(loaded(controller.get())));
        } finally {
            // The server is stopped with no delay, whatever happened in the try.
            server.stop(0);
        }
    }

    @Test
    public void seekBarMovesToTheWordAndFurtherBlocksLoad() {
        // 1001 words, w0 to w1000; only the first block is loaded, and it ends at word 399.
        ReaderActivity reader = pausedReader(ReadingSourcesTest.words("w", 1001));
        assertEquals(399, session(reader).mReading.mGlobalEndWord);

        VerticalSeekBar bar = (VerticalSeekBar) reader.findViewById(R.id.progress_seekbar);
        assertTrue(bar.getHeight() > 0);
        // A quarter of the way down the vertical bar gives a high progress, between 600 and 900.
        // The last word is index 1000 on a scale of 1000, so the word equals the progress: 750
        // goes to w750.
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 4f);
        int progress = bar.getProgress();
        assertTrue(progress > 600 && progress < 900);
        assertEquals(1000 * progress / 1000, position(reader));
        // The wait holds until a later block covering the word has loaded; the word is then found
        // at its offset within that block.
        waitUntil(() -> session(reader).mReading.mGlobalStartWord <= position(reader)
                && session(reader).mReading.mGlobalEndWord >= position(reader) && session(reader).mReading.mGlobalStartWord > 0);
        assertEquals("w" + position(reader), session(reader).mReading.mWords[position(reader) - session(reader).mReading.mGlobalStartWord]);

        // Progress set from code is no seek.
        bar.setProgress(0);
        waitUntil(() -> true);
        // The word stays where the touch put it.
        assertEquals(1000 * progress / 1000, position(reader));

        click(reader, R.id.end_button, 1);
        // End loads the last block, through word 1000, and moves both the word and the bar to
        // 1000.
        waitUntil(() -> session(reader).mReading.mGlobalEndWord == 1000);
        assertEquals(1000, position(reader));
        assertEquals(1000, bar.getProgress());
    }
}
