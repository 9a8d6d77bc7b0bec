/*
 * Checks the small shared helpers with known inputs and outputs. These are the share-message
 * templates, the encoding fallback, and the font size, theme and typeface lookups. It also checks
 * how Reading splits a text into words, character bounds, pauses and sentence links. The worked
 * sentence covers a period, a comma, a semicolon and a question mark.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

import com.torriren.app.fastreader.encoding.EncodingDetector;
import com.torriren.app.fastreader.reading.Reading;
import com.torriren.app.fastreader.reading.ReadingPauses;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The public helpers, and the text rules that playback rests on.
 */
public class HelpersTest extends AppTest {

    @Test
    public void sharedMessagesPickTheirTemplateByMinutesAndSeconds() {
        Resources res = context().getResources();
        // 1000 words at 300 per minute take 3 min 20 s, so the template with both minutes and
        // seconds is chosen.
        assertEquals(res.getString(R.string.message_to_share_1, 1000, 3, 20, Const.APP_URL),
                SharedMessage.getReadingMessageToShare(res, 1000, 300));
        // 600 words at 300 per minute take exactly 2 minutes, so the minutes-only template is
        // used.
        assertEquals(res.getString(R.string.message_to_share_2, 600, 2, Const.APP_URL),
                SharedMessage.getReadingMessageToShare(res, 600, 300));
        // 100 words at 300 per minute take 20 s, under a minute, so the seconds-only template is
        // used.
        assertEquals(res.getString(R.string.message_to_share_3, 100, 20, Const.APP_URL),
                SharedMessage.getReadingMessageToShare(res, 100, 300));
        // Zero words produce nothing to share.
        assertEquals("", SharedMessage.getReadingMessageToShare(res, 0, 300));
        assertEquals(res.getString(R.string.message_to_share_4, Const.APP_URL), SharedMessage.getPDFandEPUBSupportMessageToShare(res));
    }

    @Test
    public void encodingFallsBackToUtf8() throws Exception {
        // A missing file and a plain ASCII file both give UTF-8.
        assertEquals("UTF-8", EncodingDetector.getFileEncoding(new File(context().getCacheDir(), "missing.txt").getPath()));
        File ascii = new File(context().getCacheDir(), "ascii.txt");
        Files.write(ascii.toPath(), "plain words".getBytes());
        assertEquals("UTF-8", EncodingDetector.getFileEncoding(ascii.getPath()));
    }

    @Test
    public void fontSizeThemeAndTypefaceMappings() {
        Resources res = context().getResources();
        assertEquals(res.obtainTypedArray(R.array.fontSizeActualValues).getDimension(0, -1),
                ReaderFontSize.getFontSize(context(), ReaderFontSize.FONTSIZE_SMALL), 0.01);
        assertEquals(res.obtainTypedArray(R.array.fontSizeActualValues).getDimension(2, -1),
                ReaderFontSize.getFontSize(context(), ReaderFontSize.FONTSIZE_LARGE), 0.01);
        // An unknown size code gives 0 instead of a dimension.
        assertEquals(0, ReaderFontSize.getFontSize(context(), 15), 0.0);

        ReaderTheme dark = new ReaderTheme(ReaderTheme.THEME_DARKER);
        assertEquals(Color.BLACK, dark.getBackgroundColor());
        assertEquals(Color.WHITE, dark.getWordColor());
        assertEquals(Color.LTGRAY, dark.getTextColor());
        // An unknown theme code falls back to light colors: a white background with dark text.
        ReaderTheme unknown = new ReaderTheme(7);
        assertEquals(Color.WHITE, unknown.getBackgroundColor());
        assertEquals(Color.BLACK, unknown.getWordColor());
        assertEquals(Color.DKGRAY, unknown.getTextColor());

        assertEquals(Typeface.SERIF, ReaderTypeface.getTypeface(ReaderTypeface.TYPEFACE_SERIF));
        assertEquals(Typeface.SANS_SERIF, ReaderTypeface.getTypeface(ReaderTypeface.TYPEFACE_SANS));
        // An unknown typeface code gives null.
        assertNull(ReaderTypeface.getTypeface(3));
    }

    @Test
    public void readingSplitsWordsSentencesAndPauses() {
        Reading reading = new Reading("  Hi.\nYou there,  friend; ok?", 10, 14);
        assertEquals(5, reading.mNumWords);
        assertEquals("friend;", reading.mWords[3]);
        // "friend;" begins at character 18 and its ";" is at 24, so the end bound is the index of
        // the last character.
        assertEquals(18, reading.mBounds[3][0]);
        assertEquals(24, reading.mBounds[3][1]);
        assertEquals(ReadingPauses.PAUSE_PERIOD, reading.mPauses[0]);
        assertEquals(ReadingPauses.NO_PAUSE, reading.mPauses[1]);
        assertEquals(ReadingPauses.PAUSE_COMMA, reading.mPauses[2]);
        assertEquals(0.5f, ReadingPauses.getDelayTimeRate(reading.mPauses[2]), 0);
        assertEquals(0f, ReadingPauses.getDelayTimeRate(ReadingPauses.NO_PAUSE), 0);
        // The last word "ok?" links back to word 1, "You", where the sentence before it starts.
        assertEquals(1, reading.mPrevSentence[4]);
        assertEquals(1, reading.mNextSentence[0]);
        // From "there," the next sentence starts at "ok?", word 4, so the semicolon after
        // "friend;" ends a sentence here.
        assertEquals(4, reading.mNextSentence[2]);
    }
}
