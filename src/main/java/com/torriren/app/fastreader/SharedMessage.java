/*
 * Builds text for sharing from formatted string resources, and each template receives
 * Const.APP_URL. The reading message turns a word count at a words-per-minute rate into minutes
 * and seconds, then picks one of three templates depending on which of the two is nonzero.
 */
package com.torriren.app.fastreader;

import android.content.res.Resources;

public class SharedMessage {

    public static String getReadingMessageToShare(Resources res, int numWords, int wpm) {
        int minutes = numWords / wpm;
        // The leftover words are converted to seconds. For example, 500 words at 200 wpm gives 2
        // minutes, and (100 * 60) / 200 gives 30 seconds.
        int seconds = (numWords % wpm) * 60 / wpm;
        // When both minutes and seconds are zero, as with 0 words, no template applies and the
        // empty string is returned.
        String message = "";

        if (minutes > 0 && seconds > 0)
            message = String.format(res.getString(R.string.message_to_share_1), numWords, minutes, seconds,
                    Const.APP_URL);
        else if (minutes > 0)
            message = String.format(res.getString(R.string.message_to_share_2), numWords, minutes,
                    Const.APP_URL);
        else if (seconds > 0)
            message = String.format(res.getString(R.string.message_to_share_3), numWords, seconds,
                    Const.APP_URL);

        return message;
    }

    public static String getPDFandEPUBSupportMessageToShare(Resources res) {
        String message = String.format(res.getString(R.string.message_to_share_4),
                                        Const.APP_URL);

        return message;
    }

    public static String getPDFMessageToShare(Resources res) {
        String message = String.format(res.getString(R.string.message_to_share_5),
                                        Const.APP_URL);

        return message;
    }
}
