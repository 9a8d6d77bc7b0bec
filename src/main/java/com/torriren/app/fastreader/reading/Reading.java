/*
 * Splits one passage into whitespace-separated words and precomputes per-word data for stepping
 * through them. The constructor must run findWords before calculateContextualInfo, which reads
 * mWords and mNumWords. Every array then has mNumWords entries indexed by word, and the pause
 * codes from ReadingPauses also decide where sentences break.
 */
package com.torriren.app.fastreader.reading;

import android.util.Pair;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reading {

    public String mText;
    public int mGlobalStartWord;
    public int mGlobalEndWord;
    public int mNumWords;
    public String[] mWords;
    /**
     * Inclusive character range of each word in mText: [i][0] is its first character and [i][1]
     * its last.
     */
    public int[][] mBounds;
    public int[] mPauses;
    public int[] mPrevSentence;
    public int[] mNextSentence;

    public Reading(String text, int startWord, int endWord) {
        mText = text;
        mGlobalStartWord = startWord;
        mGlobalEndWord = endWord;
        mNumWords = 0;
        mWords = null;
        mBounds = null;
        mPauses = null;
        mPrevSentence = null;
        mNextSentence = null;

        findWords();
        calculateContextualInfo();
    }

    private void findWords() {
        final String regex = "\\s+";
        final int len = mText.length();
        final ArrayList<String> words = new ArrayList<String>();
        final ArrayList<Pair<Integer, Integer>> bounds = new ArrayList<Pair<Integer, Integer>>();

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(mText);
        int sw = 0, ew = 0;

        // Each whitespace run closes the word before it, and ew > sw skips the empty gap when the
        // text starts with whitespace. For "Hi  you" the run at 2..3 yields "Hi" with bounds
        // (0,1), and sw becomes 4.
        while (matcher.find()) {
            ew = matcher.start();
            if (ew > sw) {
                String word = mText.substring(sw, ew);
                words.add(word);
                Pair<Integer, Integer> pair = Pair.create(sw, ew - 1);
                bounds.add(pair);
            }
            sw = matcher.end();
        }

        // Text after the last run has no run to close it; here "you" gets (4,6).
        if (sw < len) {
            ew = len;
            String word = mText.substring(sw, ew);
            words.add(word);
            Pair<Integer, Integer> pair = Pair.create(sw, ew - 1);
            bounds.add(pair);
        }

        mNumWords = words.size();
        mWords = words.toArray(new String[mNumWords]);
        mBounds = new int[mNumWords][2];
        for (int i = 0; i < mNumWords; ++i) {
            Pair<Integer, Integer> pair = bounds.get(i);
            mBounds[i][0] = pair.first.intValue();
            mBounds[i][1] = pair.second.intValue();
        }
    }

    /**
     * mPrevSentence[i] is the first word of i's sentence, or of the sentence before when i starts
     * one, so going back from a sentence's first word reaches the previous sentence.
     * mNextSentence[i] is the first word of the next sentence, or the last word for the final
     * sentence. For "Hi. You there." prev is [0,0,1] and next is [1,2,2].
     */
    private void calculateContextualInfo() {
        final int n = mNumWords;
        int lastSentence = 0;
        mPauses = new int[n];
        mPrevSentence = new int[n];
        mNextSentence = new int[n];

        for (int i = 0; i < n; ++i) {
            mPrevSentence[i] = lastSentence;

            String word = mWords[i];
            int len = word.length();
            if (len > 0) {
                // Only the final character counts, so "Hi." gets PAUSE_PERIOD, but a closing quote
                // after the period gives NO_PAUSE.
                final String lastLetter = word.substring(len - 1);
                mPauses[i] = ReadingPauses.getPause(lastLetter);
            } else {
                mPauses[i] = ReadingPauses.NO_PAUSE;
            }

            // The last word is tested first, so it always closes the current sentence, pointing
            // every word from lastSentence onward at itself.
            if (i == n - 1) {
                for (int j = i; j >= lastSentence; --j) {
                    mNextSentence[j] = i;
                }
            } else if (i > 0 && ReadingPauses.endOfSentence(mPauses[i - 1])) {
                // A break is seen one word late: word i starts a sentence because word i-1 ended
                // one, so words lastSentence..i-1 get i.
                for (int j = i - 1; j >= lastSentence; --j) {
                    mNextSentence[j] = i;
                }
                lastSentence = i;
            }
        }
    }

}
