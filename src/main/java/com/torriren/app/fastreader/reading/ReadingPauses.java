/*
 * Maps a word's closing punctuation to a pause code, and gives each code a delay rate and a
 * sentence-end flag. A code is an index into both symbols and delayTimeRates, so the constants and
 * both arrays must keep the same order.
 */
package com.torriren.app.fastreader.reading;

public class ReadingPauses {

    public static final int NO_PAUSE = -1;
    public static final int PAUSE_COMMA = 0;
    public static final int PAUSE_SEMICOLON = 1;
    public static final int PAUSE_PERIOD = 2;
    public static final int PAUSE_EXCLAMATION_MARK = 3;
    public static final int PAUSE_QUESTION_MARK = 4;
    public static final int PAUSE_NEW_LINE = 5;

    /**
     * getPause compares whole strings, so only a one-character string maps to a code: "?" gives
     * PAUSE_QUESTION_MARK and "?!" gives NO_PAUSE.
     */
    private static final String[] symbols = new String[] {
            ",",
            ";",
            ".",
            "!",
            "?",
            "\n"
    };
    private static final float[] delayTimeRates = new float[] {
            0.50f,
            0.75f,
            1.00f,
            1.00f,
            1.00f,
            1.00f
    };

    public static final int getPause(String symbol) {
        int n = symbols.length;
        for (int i = 0; i < n; ++i) {
            final String s = symbols[i];
            if (s.equals(symbol)) {
                return i;
            }
        }
        return NO_PAUSE;
    }

    public static final boolean endOfSentence(int pause) {
        switch (pause) {
            case PAUSE_PERIOD:
            case PAUSE_EXCLAMATION_MARK:
            case PAUSE_QUESTION_MARK:
            case PAUSE_NEW_LINE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns 0 for NO_PAUSE and any code outside the table; a comma gives 0.50.
     */
    public static float getDelayTimeRate(int pause) {
        if (pause < 0 || pause >= delayTimeRates.length) {
            return 0.0f;
        }

        return delayTimeRates[pause];
    }

    public String getSymbol(int pause) {
        if (pause < 0 || pause >= symbols.length) {
            return null;
        }

        return symbols[pause];
    }

}
