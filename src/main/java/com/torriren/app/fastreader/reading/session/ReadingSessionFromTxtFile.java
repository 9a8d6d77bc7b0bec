/*
 * Builds a ReadingSession that reads a text file in place. After checking that the file exists and
 * is readable, it detects the file's encoding, splits the file itself into blocks, and uses it as
 * the content file. The detected encoding is kept in a field because the preview read needs it
 * too.
 */
package com.torriren.app.fastreader.reading.session;

import com.torriren.app.fastreader.encoding.EncodingDetector;
import com.torriren.app.fastreader.reading.blocks.TextPlainReadingBlocks;

import java.io.File;
import java.io.FileInputStream;

public class ReadingSessionFromTxtFile extends ReadingSessionCreation
{
	
	private int mVersionNumber;
	private String mFileName;
	private String mEncoding;
	private boolean mHasError;
	private int mErrorId;
	
	public ReadingSessionFromTxtFile(int versionNumber, String fileName)
	{
		mVersionNumber = versionNumber;
		mFileName = fileName;
		mHasError = false;
		mErrorId = 0;
	}
	
	@Override
	public ReadingSession createReadingSession()
	{
		mHasError = false;
		mErrorId = 0;
		
		File file = new File(mFileName);
		
		if( !file.exists() )
		{
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_FILE_MISSING;
			return null;
		}
		if( !file.canRead() )
		{
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_FILE_CANNOT_READ;
			return null;
		}
		
		ReadingSession session = new ReadingSession(mVersionNumber);
		
		try
		{
			// This has to run before getInitialText, which decodes with mEncoding.
			mEncoding = EncodingDetector.getFileEncoding(mFileName);
			TextPlainReadingBlocks rb = new TextPlainReadingBlocks(mFileName, mEncoding);
			rb.obtainBlocks();
			
			if( rb.getNumBlocks() != 0 && rb.getNumWords() != 0 )
			{
				session.mTitle = null;
				session.mAuthors = null;
				session.mInitialText = getInitialText(file);
				session.mReadingBlocksFileName = null;
				session.mReadingBlocks = rb;
				session.mSourceType = ReadingSession.SRCTYPE_FROM_TEXT_FILE;
				session.mSourcePath = mFileName;
				session.mContentFileName = mFileName;
				session.mEncodingContentFile = mEncoding;
				session.mNumWords = rb.getNumWords();
				session.mCurrentWord = -1;
			}
			else
			{
				mHasError = true;
				mErrorId = ReadingSessionCreation.ERROR_NOTHING_TO_READ;
				return null;
			}
		}
		catch (Exception e)
		{
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_UNEXPECTED;
			return null;
		}
		
		return session;
	}
	
	@Override
	public boolean hasError()
	{
		return mHasError;
	}
	
	@Override
	public int getError()
	{
		return mErrorId;
	}
	
	/**
	 * Reads at most the first 100 bytes and decodes them with the detected encoding, so a 40-byte
	 * file yields all 40 bytes and a larger one only its start. It returns null for an empty file
	 * or on any read error, which does not fail the session.
	 */
	private String getInitialText(File f)
	{
		String initialContent = null;
		FileInputStream fis = null;
		int len = 100;
		byte buffer[] = new byte[len];
		
		try
		{
			fis = new FileInputStream(f);
			
			int readBytes = fis.read(buffer, 0, len);
			if( readBytes != -1 )
				initialContent = new String(buffer, 0, readBytes, mEncoding);
		}
		catch (Exception e) {}
		finally
		{
			if( fis != null )
			{
				try
				{
					fis.close();
				}
				catch (Exception e) {}
			}
		}
		
		return initialContent;
	}
	
}
