/*
 * Builds a ReadingSession from a web page. getMainTextFromURL downloads the page with an HTTP GET,
 * parses it with boilerpipe into a TextDocument kept in a field, and extracts the article text.
 * createReadingSession then saves that text through the session manager, detects its encoding,
 * splits it into blocks, and takes the title from the kept TextDocument. Download errors stop
 * creation before any session or file is made.
 */
package com.torriren.app.fastreader.reading.session;

import com.torriren.app.fastreader.encoding.EncodingDetector;
import com.torriren.app.fastreader.reading.blocks.TextPlainReadingBlocks;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReadingSessionFromUrl extends ReadingSessionCreation
{
	
	private int mVersionNumber;
	private URL mURL;
	private ReadingSessionManager mSessionManager;
	private String mText;
	private TextDocument mTextDocument;
	private boolean mHasError;
	private int mErrorId;
	
	public ReadingSessionFromUrl(int versionNumber, URL URLorigin, ReadingSessionManager sessionManager)
	{
		mVersionNumber = versionNumber;
		mURL = URLorigin;
		mSessionManager = sessionManager;
		mText = null;
		mTextDocument = null;
		mHasError = false;
		mErrorId = 0;
	}
	
	@Override
	public ReadingSession createReadingSession()
	{
		mHasError = false;
		mErrorId = 0;
		
		// getMainTextFromURL resets and sets the error fields itself, so hasError right after it
		// tells whether download and extraction succeeded.
		mText = getMainTextFromURL();
		if( hasError() )
			return null;
		
		ReadingSession session = new ReadingSession(mVersionNumber);
		
		try
		{
			mSessionManager.saveContent(session, mText);
			session.mEncodingContentFile = EncodingDetector.getFileEncoding(session.mContentFileName);
			
			TextPlainReadingBlocks rb = new TextPlainReadingBlocks(session.mContentFileName, session.mEncodingContentFile);
			rb.obtainBlocks();
			
			if( rb.getNumBlocks() != 0 && rb.getNumWords() != 0 )
			{
				session.mReadingBlocksFileName = null;
				session.mReadingBlocks = rb;
				// mTextDocument was set by the successful getMainTextFromURL call above, so it is
				// non-null here.
				session.mTitle = mTextDocument.getTitle();
				session.mAuthors = null;
				session.mInitialText = getInitialText(mText);
				session.mSourceType = ReadingSession.SRCTYPE_FROM_URL;
				session.mSourcePath = mURL.toExternalForm();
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
	 * Public and usable on its own; it returns null whenever it records an error.
	 */
	public String getMainTextFromURL()
	{
		String mainText = null;
		mHasError = false;
		mErrorId = 0;
		
		InputStream is = null;
		try
		{
			// A URL whose connection is not an HttpURLConnection, such as a file URL, fails this
			// cast and is reported as ERROR_UNEXPECTED.
			HttpURLConnection urlConnection = (HttpURLConnection) mURL.openConnection();
			urlConnection.setRequestMethod("GET");
			// The response is fed to boilerpipe's HTML parser, so the request asks for HTML.
			urlConnection.setRequestProperty("Accept", "text/html");
			is = urlConnection.getInputStream();
			
			InputSource in = new InputSource(is);
			BoilerpipeSAXInput bpi = new BoilerpipeSAXInput(in);
			mTextDocument = bpi.getTextDocument();
			mainText = ArticleExtractor.INSTANCE.getText(mTextDocument);
		}
		catch (IOException e)
		{
			// Network and stream failures map to ERROR_GETTING_CONTENT_FROM_URL, while parse and
			// extraction failures from boilerpipe or SAX map to ERROR_BOILERPIPE_PROCCESSING.
			// These specific catches must come before the general Exception one.
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_GETTING_CONTENT_FROM_URL;
			mainText = null;
		}
		catch (BoilerpipeProcessingException e)
		{
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_BOILERPIPE_PROCCESSING;
			mainText = null;
		}
		catch (SAXException e)
		{
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_BOILERPIPE_PROCCESSING;
			mainText = null;
		}
		catch (Exception e)
		{
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_UNEXPECTED;
			mainText = null;
		}
		finally
		{
			if( is != null )
			{
				try
				{
					is.close();
				}
				catch (Exception e) {}
			}
		}
		return mainText;
	}
	
	/**
	 * The same 101-character preview as for pasted text: a 30-character article stays whole.
	 */
	private String getInitialText(String text)
	{
		int len = 101;
		if( text.length() < len )
			len = text.length();
		return text.substring(0, len);
	}
	
}
