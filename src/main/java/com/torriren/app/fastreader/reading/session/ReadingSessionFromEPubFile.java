/*
 * Builds a ReadingSession from an EPUB file on disk. createReadingSession checks that the file
 * exists and is readable, parses it with epublib, splits it into EPubReadingBlocks, and rejects
 * books with no blocks or no words. An optional Handler is passed to the splitter for progress
 * reporting, and the EPUB itself serves as the content file. Each call resets the error state
 * first, so hasError and getError describe only the latest attempt.
 */
package com.torriren.app.fastreader.reading.session;

import android.os.Handler;

import com.torriren.app.fastreader.reading.blocks.EPubReadingBlocks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

public class ReadingSessionFromEPubFile extends ReadingSessionCreation
{
	
	private int mVersionNumber;
	private String mFileName;
	private Handler mProgressHandler;
	private boolean mHasError;
	private int mErrorId;
	
	public ReadingSessionFromEPubFile(int versionNumber, String fileName)
	{
		mVersionNumber = versionNumber;
		mFileName = fileName;
		mProgressHandler = null;
		mHasError = false;
		mErrorId = 0;
	}
	
	public ReadingSessionFromEPubFile(int versionNumber, String fileName, Handler progressHandler)
	{
		mVersionNumber = versionNumber;
		mFileName = fileName;
		mProgressHandler = progressHandler;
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
		
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			EpubReader epubReader = new EpubReader();
			Book book = epubReader.readEpub(fis);
			EPubReadingBlocks readingBlocks;
			// The two constructors differ only in whether a progress Handler reaches the block
			// splitter.
			if( mProgressHandler == null )
				readingBlocks = new EPubReadingBlocks(mFileName, book);
			else
				readingBlocks = new EPubReadingBlocks(mFileName, book, mProgressHandler);
			readingBlocks.obtainBlocks();
			
			// A book counts as readable only when both the block count and the word count are
			// nonzero; otherwise the result is ERROR_NOTHING_TO_READ.
			if( readingBlocks.getNumBlocks() != 0 && readingBlocks.getNumWords() != 0 )
			{
				session.mTitle = book.getTitle();
				session.mAuthors = getAuthors(book);
				session.mInitialText = null;
				session.mReadingBlocksFileName = null;
				session.mReadingBlocks = readingBlocks;
				session.mSourceType = ReadingSession.SRCTYPE_FROM_EPUB_FILE;
				session.mSourcePath = mFileName;
				session.mContentFileName = mFileName;
				session.mNumWords = readingBlocks.getNumWords();
				session.mCurrentWord = -1;
			}
			else
			{
				mHasError = true;
				mErrorId = ReadingSessionCreation.ERROR_NOTHING_TO_READ;
				return null;
			}
		}
		catch (IOException exception)
		{
			// Read or parse failures raised as IOException map to ERROR_EPUB_PROCCESSING; any
			// other exception, including a runtime one from the block splitter, maps to
			// ERROR_UNEXPECTED.
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_EPUB_PROCCESSING;
			return null;
		}
		catch (Exception exception)
		{
			mHasError = true;
			mErrorId = ReadingSessionCreation.ERROR_UNEXPECTED;
			return null;
		}
		finally
		{
			// The stream is closed on every path after it was opened, including the early return
			// inside the try; close failures are ignored.
			if( fis != null )
			{
				try
				{
					fis.close();
				}
				catch (Exception exception) {}
			}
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
	 * Joins authors as first name and last name separated by ", ", so authors Ann Lee and Bo Kim
	 * give "Ann Lee, Bo Kim". With no authors it returns null rather than an empty string.
	 */
	private String getAuthors(Book book)
	{
		String authors = null;
		List<Author> listAuthors = book.getMetadata().getAuthors();
		int numAuthors = listAuthors.size();
		for(int i=0; i<numAuthors; ++i)
		{
			Author author = listAuthors.get(i);
			if(i == 0)
				authors = "";
			else
				authors += ", ";
			authors += author.getFirstname() + " " + author.getLastname();
		}
		return authors;
	}
	
}
