/*
 * Holds the state of one reading: where the text came from, where its content lives on disk, title
 * and authors, word counts and position, and reader display settings. The constructor sets
 * defaults and a random id, and each creator class then fills the public fields. Custom
 * writeObject and readObject persist a fixed sequence of primitives and strings. The blocks,
 * session index and reading object are not written, so after deserialization they are null until
 * set again.
 */
package com.torriren.app.fastreader.reading.session;

import com.torriren.app.fastreader.encoding.EncodingDetector;
import com.torriren.app.fastreader.reading.Reading;
import com.torriren.app.fastreader.reading.blocks.ReadingBlocks;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

public class ReadingSession implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Source type codes stored in mSourceType; each creator sets the one matching its input, and
	 * the constructor starts at SRCTYPE_UNDEFINED.
	 */
	public static final int SRCTYPE_UNDEFINED = 0;
	public static final int SRCTYPE_FROM_TEXT = 1;
	public static final int SRCTYPE_FROM_URL = 2;
	public static final int SRCTYPE_FROM_TEXT_FILE = 3;
	public static final int SRCTYPE_FROM_EPUB_FILE = 4;
	public static final int SRCTYPE_FROM_PDF_FILE = 5;
	
	public int mVersionNumber;
	public long mId;
	public int mSourceType;
	public String mSourcePath;
	public String mContentFileName;
	public String mReadingBlocksFileName;
	public String mTitle;
	public String mAuthors;
	public String mInitialText;
	public int mNumWords;
	/**
	 * Index of the current word; creators set -1 for a fresh session, while the constructor
	 * default is 0.
	 */
	public int mCurrentWord;
	public ReadingBlocks mReadingBlocks;
	public Integer mSessionIndex;
	public int mWordsPerMinute;
	public float mFontSize;
	public int mTypeface;
	public int mReaderTheme;
	public String mEncodingContentFile;
	public Reading mReading;
	
	public ReadingSession(int versionNumber)
	{
		mVersionNumber = versionNumber;
		mId = getId();
		mSourceType = SRCTYPE_UNDEFINED;
		mSourcePath = null;
		mContentFileName = null;
		mEncodingContentFile = EncodingDetector.DEFAULT_ENCODING;
		mReadingBlocks = null;
		mReadingBlocksFileName = null;
		mTitle = null;
		mAuthors = null;
		mInitialText = null;
		mNumWords = 0;
		mCurrentWord = 0;
		mWordsPerMinute = 0;
		mFontSize = 0;
		mTypeface = 0;
		mReaderTheme = 0;
		mReading = null;
		mSessionIndex = null;
	}
	
	/**
	 * Takes the upper 64 bits of a random UUID, so ids are not sequential and can be negative.
	 */
	private long getId()
	{
		return UUID.randomUUID().getMostSignificantBits();
	}
	
	/**
	 * Writes fields in a fixed order that readObject must mirror exactly; a new field has to be
	 * added at the same position in both methods.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeInt(mVersionNumber);
		oos.writeLong(mId);
		oos.writeInt(mSourceType);
		oos.writeObject(mSourcePath);
		oos.writeObject(mContentFileName);
		oos.writeObject(mReadingBlocksFileName);
		oos.writeObject(mTitle);
		oos.writeObject(mAuthors);
		oos.writeObject(mInitialText);
		oos.writeInt(mNumWords);
		oos.writeInt(mCurrentWord);
		oos.writeInt(mWordsPerMinute);
		oos.writeFloat(mFontSize);
		oos.writeInt(mTypeface);
		oos.writeInt(mReaderTheme);
		oos.writeObject(mEncodingContentFile);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		mVersionNumber = ois.readInt();
		mId = ois.readLong();
		mSourceType = ois.readInt();
		mSourcePath = (String) ois.readObject();
		mContentFileName = (String) ois.readObject();
		mReadingBlocksFileName = (String) ois.readObject();
		mTitle = (String) ois.readObject();
		mAuthors = (String) ois.readObject();
		mInitialText = (String) ois.readObject();
		mNumWords = ois.readInt();
		mCurrentWord = ois.readInt();
		mWordsPerMinute = ois.readInt();
		mFontSize = ois.readFloat();
		mTypeface = ois.readInt();
		mReaderTheme = ois.readInt();
		// Any failure reading the trailing encoding, such as a stream that ends after the theme,
		// falls back to the default encoding instead of failing the whole read.
		try
		{
			mEncodingContentFile = (String) ois.readObject();
		}
		catch (Exception e)
		{
			mEncodingContentFile = EncodingDetector.DEFAULT_ENCODING;
		}
	}
	
}
