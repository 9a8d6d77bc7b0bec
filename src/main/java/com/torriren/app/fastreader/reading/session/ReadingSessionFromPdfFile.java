/*
 * Builds a ReadingSession from a PDF by converting it to a plain text file and splitting that
 * file. The session manager picks the content file name from the new session, and libxpdf writes
 * all the text into it. The encoding is then detected from the written file, and
 * TextPlainReadingBlocks splits the file into words.
 */
package com.torriren.app.fastreader.reading.session;

import com.torriren.app.fastreader.encoding.EncodingDetector;
import com.torriren.app.fastreader.reading.blocks.TextPlainReadingBlocks;

import java.io.File;

import org.libxpdf.PDFDoc;

public class ReadingSessionFromPdfFile extends ReadingSessionCreation
{
	
	private int mVersionNumber;
	private String mFileName;
	private ReadingSessionManager mSessionManager;
	private boolean mHasError;
	private int mErrorId;
	
	public ReadingSessionFromPdfFile(int versionNumber, String fileName, ReadingSessionManager sessionManager)
	{
		mVersionNumber = versionNumber;
		mFileName = fileName;
		mSessionManager = sessionManager;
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
		PDFDoc pdfDoc = null;
		
		try
		{
			// The name is derived from the session, so the session has to exist before the PDF is
			// converted.
			String contentFileName = mSessionManager.calculateContentFileName(session);
			pdfDoc = PDFDoc.createPdf(mFileName);
			if( pdfDoc == null )
			{
				mHasError = true;
				mErrorId = ReadingSessionCreation.ERROR_UNEXPECTED;
				return null;
			}
			pdfDoc.outAllToPlainText(contentFileName);
			session.mContentFileName = contentFileName;
			// The encoding is detected from the converted file rather than assumed, and it is
			// stored so that the blocks and later readers decode the file the same way.
			session.mEncodingContentFile = EncodingDetector.getFileEncoding(session.mContentFileName);
			
			TextPlainReadingBlocks rb = new TextPlainReadingBlocks(session.mContentFileName, session.mEncodingContentFile);
			rb.obtainBlocks();
			
			if( rb.getNumBlocks() != 0 && rb.getNumWords() != 0 )
			{
				session.mReadingBlocksFileName = null;
				session.mReadingBlocks = rb;
				session.mTitle = pdfDoc.mTitle;
				session.mAuthors = pdfDoc.mAuthor;
				session.mInitialText = null;
				session.mSourceType = ReadingSession.SRCTYPE_FROM_PDF_FILE;
				session.mSourcePath = mFileName;
				session.mNumWords = rb.getNumWords();
				session.mCurrentWord = -1;
				pdfDoc.close();
			}
			else
			{
				pdfDoc.close();
				mHasError = true;
				mErrorId = ReadingSessionCreation.ERROR_NOTHING_TO_READ;
				return null;
			}
		}
		catch (Exception e)
		{
			// Every exception, from opening, conversion or splitting, maps to ERROR_UNEXPECTED;
			// the document is closed here if it was opened.
			if( pdfDoc != null )
				pdfDoc.close();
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
	
}
