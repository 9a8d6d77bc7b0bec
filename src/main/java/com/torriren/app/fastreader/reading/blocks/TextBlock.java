/*
 * One block's text, inclusive word range and block index.
 */
package com.torriren.app.fastreader.reading.blocks;

public class TextBlock {

    public int mStartWord;
    public int mEndWord;
    public String mText;
    public int mIndex;

}
