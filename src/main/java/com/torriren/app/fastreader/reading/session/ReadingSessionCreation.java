/*
 * Common contract for building a ReadingSession from one source: createReadingSession returns the
 * session or null, after which hasError and getError report why using the codes below; the
 * subclasses use 0 for no error.
 */
package com.torriren.app.fastreader.reading.session;

public abstract class ReadingSessionCreation
{
	
	public static final int ERROR_UNEXPECTED = 1;
	public static final int ERROR_FILE_MISSING = 2;
	public static final int ERROR_FILE_CANNOT_READ = 3;
	public static final int ERROR_GETTING_CONTENT_FROM_URL = 4;
	public static final int ERROR_BOILERPIPE_PROCCESSING = 5;
	public static final int ERROR_EPUB_PROCCESSING = 6;
	public static final int ERROR_NOTHING_TO_READ = 7;
	
	public abstract ReadingSession createReadingSession();
	
	public abstract boolean hasError();
	
	public abstract int getError();
	
}
