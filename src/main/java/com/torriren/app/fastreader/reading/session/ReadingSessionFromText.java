/*
 * Builds a ReadingSession from a string. The session manager saves the text to a content file, the
 * file's encoding is detected, and the file is split into blocks. When the text yields no words,
 * or any step throws, the saved file is deleted and null is returned.
 */
package com.torriren.app.fastreader.reading.session;

import com.torriren.app.fastreader.encoding.EncodingDetector;
import com.torriren.app.fastreader.reading.blocks.TextPlainReadingBlocks;

import java.io.File;

public class ReadingSessionFromText extends ReadingSessionCreation
{
	
	private int mVersionNumber;
	private String mText;
	private ReadingSessionManager mSessionManager;
	private boolean mHasError;
	private int mErrorId;
	
	public ReadingSessionFromText(int versionNumber, String text, ReadingSessionManager sessionManager)
	{
		mVersionNumber = versionNumber;
		mText = text;
		mSessionManager = sessionManager;
		mHasError = false;
		mErrorId = 0;
	}
	
	@Override
	public ReadingSession createReadingSession()
	{
		mHasError = false;
		mErrorId = 0;
		
		ReadingSession session = new ReadingSession(mVersionNumber);
		
		try
		{
			mSessionManager.saveContent(session, mText);
			// The session's content file name is read right after saveContent, so that call has to
			// set it.
			session.mEncodingContentFile = EncodingDetector.getFileEncoding(session.mContentFileName);
			
			TextPlainReadingBlocks rb = new TextPlainReadingBlocks(session.mContentFileName, session.mEncodingContentFile);
			rb.obtainBlocks();
			
			if( rb.getNumBlocks() != 0 && rb.getNumWords() != 0 )
			{
				session.mReadingBlocksFileName = null;
				session.mReadingBlocks = rb;
				session.mTitle = null;
				session.mAuthors = null;
				session.mInitialText = getInitialText(mText);
				session.mSourceType = ReadingSession.SRCTYPE_FROM_TEXT;
				session.mSourcePath = null;
				session.mNumWords = rb.getNumWords();
				session.mCurrentWord = -1;
			}
			else
			{
				new File(session.mContentFileName).delete();
				mHasError = true;
				mErrorId = ReadingSessionCreation.ERROR_NOTHING_TO_READ;
				return null;
			}
		}
		catch (Exception e)
		{
			// The name may still be null if saveContent threw before setting it.
			if( session.mContentFileName != null )
				new File(session.mContentFileName).delete();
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
	 * Returns up to the first 101 characters as a preview: "hello" stays "hello", while a
	 * 500-character text gives its first 101.
	 */
	private String getInitialText(String text)
	{
		int len = 101;
		if( text.length() < len )
			len = text.length();
		return text.substring(0, len);
	}
	
}
