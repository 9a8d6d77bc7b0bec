/*
 * Splits a plain text file into blocks of at most 200 counted words but keeps only byte offsets,
 * so text is reread on demand. obtainBlocks reads chunks of up to 1,000,000 bytes, decodes each
 * with mEncoding, cuts blocks at whitespace runs, and records each block's word range and
 * inclusive byte range. The two getters find a block, reopen the file, and read and decode those
 * bytes. The file name, block list, word total and encoding are serialized.
 */
package com.torriren.app.fastreader.reading.blocks;

import com.torriren.app.fastreader.encoding.EncodingDetector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPlainReadingBlocks extends ReadingBlocks implements Serializable {

    private static final long serialVersionUID = 1L;

    private final static int WORDS_PER_BLOCK = 200;
    /**
     * A read that fills the whole buffer is treated as not the last one.
     */
    private final static int FILE_BLOCK_SIZE = 1000000;

    private String mFileName;
    private String mEncoding;

    private class Block implements Serializable {
        private static final long serialVersionUID = 1L;

        public int mStartWord;
        public int mEndWord;
        /**
         * Inclusive byte range in the file, used directly for the seek and the read length.
         */
        public long mStartByte;
        public long mEndByte;

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(mStartWord);
            out.writeInt(mEndWord);
            out.writeLong(mStartByte);
            out.writeLong(mEndByte);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            mStartWord = in.readInt();
            mEndWord = in.readInt();
            mStartByte = in.readLong();
            mEndByte = in.readLong();
        }
    }

    private ArrayList<Block> mBlocks;
    private int mNumWords;

    public TextPlainReadingBlocks(String fileName, String encoding) {
        mFileName = fileName;
        mEncoding = encoding;
        mBlocks = new ArrayList<Block>();
        mNumWords = 0;
    }

    @Override
    public boolean obtainBlocks() {
        final String regex = "\\s+";
        int sw = 0, ew = 0, numWords = 0, lenText = 0, nBytes = 0, lenBytes = 0;
        int totalNumWords = 0;
        // File offset where the next block starts. It advances by the encoded byte length of each
        // block's text, not by nBytes.
        long position = 0;
        String str = null;
        byte[] buff = new byte[FILE_BLOCK_SIZE];
        RandomAccessFile randFile = null;

        try {
            randFile = new RandomAccessFile(mFileName, "r");

            while ((nBytes = randFile.read(buff)) != -1) {
                String text = new String(buff, 0, nBytes, mEncoding);
                lenText = text.length();
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(text);
                numWords = 0;
                sw = 0;
                ew = 0;

                while (matcher.find()) {
                    ++numWords;
                    ew = matcher.end();
                    // At the 200th run, the text from sw to the run's end becomes a block. If it
                    // encodes to 1,234 bytes, the block spans bytes 0..1233 and words 0..199, and
                    // the next block starts at byte 1234.
                    if (numWords == WORDS_PER_BLOCK) {
                        str = text.substring(sw, ew);
                        lenBytes = str.getBytes(mEncoding).length;
                        Block block = new Block();
                        block.mStartWord = totalNumWords;
                        block.mStartByte = position;

                        totalNumWords += numWords;
                        position += lenBytes;
                        block.mEndWord = totalNumWords - 1;
                        block.mEndByte = position - 1;
                        mBlocks.add(block);

                        sw = ew;
                        numWords = 0;
                    }
                }

                // A short read means the file is done, so everything left, including a tail with
                // no trailing whitespace, goes into a final block.
                if (nBytes < FILE_BLOCK_SIZE) {
                    // The tail counts as one more word when text follows the last whitespace run.
                    if (ew < lenText) {
                        ++numWords;
                    }

                    if (numWords > 0) {
                        str = text.substring(sw);
                        lenBytes = str.getBytes(mEncoding).length;
                        Block block = new Block();
                        block.mStartWord = totalNumWords;
                        block.mStartByte = position;

                        totalNumWords += numWords;
                        position += lenBytes;
                        block.mEndWord = totalNumWords - 1;
                        block.mEndByte = position - 1;
                        mBlocks.add(block);
                    }
                } else {
                    // A full chunk may end inside a word. This block stops at the last run's end,
                    // and the cut word is not counted yet.
                    if (numWords > 0) {
                        str = text.substring(sw, ew);
                        lenBytes = str.getBytes(mEncoding).length;
                        Block block = new Block();
                        block.mStartWord = totalNumWords;
                        block.mStartByte = position;

                        totalNumWords += numWords;
                        position += lenBytes;
                        block.mEndWord = totalNumWords - 1;
                        block.mEndByte = position - 1;
                        mBlocks.add(block);
                    }

                    // Continue reading right after the last complete word
                    if (ew < lenText) {
                        // Rewinds from the chunk's end so the cut word is read again at the start
                        // of the next chunk. When the chunk ended in whitespace, no move is
                        // needed.
                        randFile.seek(position);
                    }
                }
            }

            // Set only on success. After an exception mNumWords keeps its old value, while mBlocks
            // may hold the blocks added so far.
            mNumWords = totalNumWords;
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (randFile != null) {
                try {
                    randFile.close();
                } catch (Exception ex) {}
            }
        }
    }

    @Override
    public int getNumBlocks() {
        return mBlocks.size();
    }

    /**
     * Opens the file on each call and reads mEndByte - mStartByte + 1 bytes from mStartByte; bytes
     * 1234..2467 give 1,234 bytes. Any I/O or decoding error returns null rather than a block
     * without text.
     */
    @Override
    public TextBlock getTextBlock(int position) {
        TextBlock result = null;
        Block block = null;
        long start = -1, end = -1;
        final int sz = mBlocks.size();

        if (position < 0 || position >= sz) {
            return result;
        }

        block = mBlocks.get(position);
        result = new TextBlock();
        result.mStartWord = block.mStartWord;
        result.mEndWord = block.mEndWord;
        result.mText = null;
        result.mIndex = position;

        start = block.mStartByte;
        end = block.mEndByte;

        RandomAccessFile randFile = null;
        try {
            randFile = new RandomAccessFile(mFileName, "r");
            int len = (int) (end - start + 1);
            byte[] buff = new byte[len];

            randFile.seek(start);
            int n = randFile.read(buff);
            result.mText = new String(buff, 0, n, mEncoding);
        } catch (Exception ex) {
            return null;
        } finally {
            if (randFile != null) {
                try {
                    randFile.close();
                } catch (Exception ex) {}
            }
        }

        return result;
    }

    @Override
    public int getNumWords() {
        return mNumWords;
    }

    /**
     * Same word lookup as the EPUB version, followed by the same file read as getTextBlock.
     */
    @Override
    public TextBlock getTextBlockByWordPosition(int position) {
        TextBlock result = null;
        final int sz = mBlocks.size();

        if (mNumWords == 0 || sz == 0) {
            return result;
        }

        result = new TextBlock();
        long start = -1, end = -1;

        for (int i = 0; i < sz; ++i) {
            Block b = mBlocks.get(i);
            if (position >= b.mStartWord && position <= b.mEndWord) {
                start = b.mStartByte;
                end = b.mEndByte;
                result.mStartWord = b.mStartWord;
                result.mEndWord = b.mEndWord;
                result.mText = null;
                result.mIndex = i;
                break;
            }
        }

        // start stays -1 only when no block holds position, because every real block starts at
        // byte 0 or later.
        if (start == -1) {
            return null;
        }

        RandomAccessFile randFile = null;
        try {
            randFile = new RandomAccessFile(mFileName, "r");
            int len = (int) (end - start + 1);
            byte[] buff = new byte[len];

            randFile.seek(start);
            int n = randFile.read(buff);
            result.mText = new String(buff, 0, n, mEncoding);
        } catch (Exception ex) {
            return null;
        } finally {
            if (randFile != null) {
                try {
                    randFile.close();
                } catch (Exception ex) {}
            }
        }

        return result;
    }

    /**
     * Write order must match readObject, and the encoding goes last so readObject can treat it as
     * optional.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mFileName);
        out.writeObject(mBlocks);
        out.writeInt(mNumWords);
        out.writeObject(mEncoding);
    }

    /**
     * mEncoding is read last inside its own try, so a stream that ends after mNumWords still
     * loads, falling back to EncodingDetector.DEFAULT_ENCODING.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mFileName = (String) in.readObject();
        mBlocks = (ArrayList<Block>) in.readObject();
        mNumWords = in.readInt();

        try {
            mEncoding = (String) in.readObject();
        } catch (Exception ex) {
            mEncoding = EncodingDetector.DEFAULT_ENCODING;
        }
    }

}
