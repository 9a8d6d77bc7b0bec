/*
 * Contract for word-numbered TextBlocks; obtainBlocks fills the blocks before the other calls.
 */
package com.torriren.app.fastreader.reading.blocks;

public abstract class ReadingBlocks {

    public abstract boolean obtainBlocks();
    public abstract int getNumBlocks();
    public abstract TextBlock getTextBlock(int position);
    public abstract int getNumWords();
    public abstract TextBlock getTextBlockByWordPosition(int position);

}
