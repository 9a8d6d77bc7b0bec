/*
 * Turns an EPUB book into numbered text blocks of at most 200 counted words. obtainBlocks must run
 * first: it walks the spine in order, extracts plain text from each XHTML resource with
 * boilerpipe's DefaultExtractor, and cuts that text into blocks carrying book-wide word ranges. It
 * also reports progress to an optional Handler. The getters then read the in-memory list, and a
 * block never spans two resources.
 */
package com.torriren.app.fastreader.reading.blocks;

import android.os.Handler;
import android.os.Message;

import de.l3s.boilerpipe.extractors.DefaultExtractor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;

public class EPubReadingBlocks extends ReadingBlocks implements Serializable {

    private static final long serialVersionUID = 1L;

    private final static int WORDS_PER_BLOCK = 200;

    private String mFileName;
    private Book mBook;
    /**
     * Receives "N%" progress strings and may be null; it is null again after deserialization
     * because readObject does not restore it.
     */
    private Handler mNotifyHandler;

    /**
     * Keeps its own text, its inclusive word range in book-wide numbering, and the index of the
     * spine resource it came from.
     */
    private class Block implements Serializable {
        private static final long serialVersionUID = 1L;

        public int mStartWord;
        public int mEndWord;
        public int mSpineResourceIndex;
        public String mText;

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(mStartWord);
            out.writeInt(mEndWord);
            out.writeInt(mSpineResourceIndex);
            out.writeObject(mText);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            mStartWord = in.readInt();
            mEndWord = in.readInt();
            mSpineResourceIndex = in.readInt();
            mText = (String) in.readObject();
        }
    }

    private ArrayList<Block> mBlocks;
    /**
     * Running word total; each new block starts at this value, so a second obtainBlocks call
     * appends after the first call's blocks.
     */
    private int mNumWords;

    public EPubReadingBlocks(String fileName, Book book) {
        mFileName = fileName;
        mBook = book;
        mNotifyHandler = null;
        mBlocks = new ArrayList<Block>();
        mNumWords = 0;
    }

    public EPubReadingBlocks(String fileName, Book book, Handler handler) {
        mFileName = fileName;
        mBook = book;
        mNotifyHandler = handler;
        mBlocks = new ArrayList<Block>();
        mNumWords = 0;
    }

    @Override
    public boolean obtainBlocks() {
        final String regex = "\\s+";
        int sw = 0, ew = 0, numWords = 0;
        String str = null;

        notifyProgress(0);
        Spine spine = mBook.getSpine();
        final int sz = spine.size();

        for (int i = 0; i < sz; ++i) {
            Resource res = spine.getResource(i);
            String mediaTypeName = res.getMediaType().getName();

            if ("application/xhtml+xml".equals(mediaTypeName)) {
                Reader reader = null;
                String text = null;

                // Any read or extraction failure returns false, and blocks already added stay in
                // mBlocks and mNumWords.
                try {
                    reader = res.getReader();
                    text = DefaultExtractor.INSTANCE.getText(reader);
                } catch (Exception ex) {
                    return false;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ex) {}
                    }
                }

                if (text != null && text.length() != 0) {
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(text);
                    numWords = 0;
                    sw = 0;
                    ew = 0;

                    // Each whitespace run adds one to the count, and block text runs to the run's
                    // end. A block therefore keeps its trailing whitespace, and the next block
                    // starts at the following character.
                    while (matcher.find()) {
                        ++numWords;
                        ew = matcher.end();
                        if (numWords == WORDS_PER_BLOCK) {
                            str = text.substring(sw, ew);
                            Block block = new Block();
                            block.mStartWord = mNumWords;
                            block.mEndWord = mNumWords + numWords - 1;
                            block.mSpineResourceIndex = i;
                            block.mText = str;
                            mBlocks.add(block);

                            mNumWords += numWords;
                            numWords = 0;
                            sw = ew;
                        }
                    }

                    // A tail that doesn't end in whitespace counts as one more word, even a
                    // one-character one.
                    if (ew < text.length()) {
                        ++numWords;
                    }

                    // The remainder becomes a shorter block. With 450 runs and a non-whitespace
                    // tail, blocks hold 200, 200 and 50 + 1 = 51 words, the last covering 400..450
                    // when the book starts at 0.
                    if (numWords > 0) {
                        str = text.substring(sw);
                        Block block = new Block();
                        block.mStartWord = mNumWords;
                        block.mEndWord = mNumWords + numWords - 1;
                        block.mSpineResourceIndex = i;
                        block.mText = str;
                        mBlocks.add(block);

                        mNumWords += numWords;
                        numWords = 0;
                    }

                    // Uses the index of the resource just finished, so ten resources that all
                    // yield text report 0, 10, ... 90. The 100 is sent after the loop.
                    final int progress = (i * 100) / sz;
                    notifyProgress(progress);
                }
            }
        }

        notifyProgress(100);
        return true;
    }

    @Override
    public int getNumBlocks() {
        return mBlocks.size();
    }

    /**
     * Returns a fresh TextBlock copying the stored fields with mIndex set to position, or null
     * when position is out of range.
     */
    @Override
    public TextBlock getTextBlock(int position) {
        TextBlock result = null;
        Block block = null;
        final int sz = mBlocks.size();

        if (position < 0 || position >= sz) {
            return result;
        }

        block = mBlocks.get(position);
        result = new TextBlock();
        result.mStartWord = block.mStartWord;
        result.mEndWord = block.mEndWord;
        result.mText = block.mText;
        result.mIndex = position;

        return result;
    }

    @Override
    public int getNumWords() {
        return mNumWords;
    }

    /**
     * Linear scan for the first block whose inclusive range holds position; returns null when none
     * matches or no words were found.
     */
    @Override
    public TextBlock getTextBlockByWordPosition(int position) {
        TextBlock result = null;
        final int sz = mBlocks.size();

        if (mNumWords == 0 || sz == 0) {
            return result;
        }

        int blockIndex = -1;
        Block block = null;

        for (int i = 0; i < sz; ++i) {
            block = mBlocks.get(i);

            if (position >= block.mStartWord && position <= block.mEndWord) {
                blockIndex = i;
                break;
            }
        }

        if (blockIndex != -1) {
            result = new TextBlock();
            result.mStartWord = block.mStartWord;
            result.mEndWord = block.mEndWord;
            result.mText = block.mText;
            result.mIndex = blockIndex;
        }

        return result;
    }

    /**
     * sendMessage queues the string for the Handler's own thread, so the caller does not wait for
     * it to be handled.
     */
    private void notifyProgress(int progress) {
        if (mNotifyHandler != null) {
            String progressStr = new StringBuilder().append(progress).append("%").toString();
            Message msg = mNotifyHandler.obtainMessage();
            msg.obj = progressStr;
            mNotifyHandler.sendMessage(msg);
        }
    }

    /**
     * Field order here must match readObject exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mFileName);
        out.writeObject(mBook);
        out.writeObject(mBlocks);
        out.writeInt(mNumWords);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mFileName = (String) in.readObject();
        mBook = (Book) in.readObject();
        mBlocks = (ArrayList<Block>) in.readObject();
        mNumWords = in.readInt();
    }

}
