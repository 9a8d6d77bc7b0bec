/*
 * Hosts the word display: a SurfaceView that owns a ReaderThread and forwards touches and control
 * calls to it. The surface lifecycle drives the thread: surfaceCreated hands it the stored
 * ReadingSession's settings and starts it, and surfaceDestroyed writes position, speed and font
 * size back to the session, stops and joins the thread, and drops it. While no thread exists the
 * session holds the settings, so the session-backed setters write to it first and reach the thread
 * only when there is one.
 */
package com.torriren.app.fastreader;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torriren.app.fastreader.reading.Reading;
import com.torriren.app.fastreader.reading.session.ReadingSession;

public class ReaderView extends SurfaceView implements SurfaceHolder.Callback {
	private Context mContext;
	private SurfaceHolder mSurfaceHolder;
	private Handler mHandler;
	private ReadingSession mReadingSession;
	private ReaderThread mThread;
	
	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mHandler = null;
		mReadingSession = null;
		// Created here so calls made before the surface exists have a target; surfaceCreated
		// builds another only after surfaceDestroyed has cleared this one, since a Thread can be
		// started only once.
		mThread = new ReaderThread(mSurfaceHolder, mContext);
		setFocusable(true);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing window focus pauses a running reading.
		if (!hasWindowFocus) {
			if (mThread != null)
				mThread.doPause();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mThread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mThread == null)
			mThread = new ReaderThread(mSurfaceHolder, mContext);
		if (mHandler != null)
			mThread.setHandler(mHandler);
		
		// setReading comes last so it maps the global word already stored by setCurrentWord into
		// the reading and picks the state; while the thread has no reading yet, setCurrentWord
		// only stores the position.
		if (mReadingSession != null) {
			mThread.setNumWords(mReadingSession.mNumWords);
			mThread.setCurrentWord(mReadingSession.mCurrentWord);
			mThread.setWPM(mReadingSession.mWordsPerMinute);
			mThread.setWordFontSize(mReadingSession.mFontSize);
			mThread.setTypeface(ReaderTypeface.getTypeface(mReadingSession.mTypeface));
			ReaderTheme readerTheme = new ReaderTheme(mReadingSession.mReaderTheme);
			mThread.setColors(readerTheme.getBackgroundColor(), readerTheme.getWordColor(), readerTheme.getTextColor());
			mThread.setReading(mReadingSession.mReading);
		}
		
		// The flag must be set before start, or run would exit at once.
		mThread.setRunning(true);
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Saves the state before the thread stops.
		if (mReadingSession != null)
			mThread.updateReadingSession(mReadingSession);
		
		boolean retry = true;
		mThread.setRunning(false);
		// Blocks until the loop finishes its frame, retrying the join if interrupted.
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		// Cleared so the next surfaceCreated builds a fresh thread.
		mThread = null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventAction = event.getAction();
		switch (eventAction) {
		// Returning true for the press is what delivers the matching release, and each release
		// toggles play and pause.
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			mThread.doPlay();
			break;
		}
	    return true; 
	}
	
	public void upWordFontSize() {
		mThread.upWordFontSize();
	}
	
	public void downWordFontSize() {
		mThread.downWordFontSize();
	}
	
	public void upWPM() {
		mThread.upWPM();
	}
	
	public void downWPM() {
		mThread.downWPM();
	}
	
	public void play() {
		mThread.doPlay();
	}
	
	public void goToBegin() {
		mThread.doGoToBegin();
	}
	
	public void goToEnd() {
		mThread.doGoToEnd();
	}
	
	public void goToPreviousSentence() {
		mThread.doGoToPreviousSentence();
	}
	
	public void goToNextSentence() {
		mThread.doGoToNextSentence();
	}
	
	public void goToPreviousWord() {
		mThread.doGoToPreviousWord();
	}
	
	public void goToNextWord() {
		mThread.doGoToNextWord();
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
		mThread.setHandler(handler);
	}
	
	public void setCurrentWord(int globalWord) {
		mThread.setCurrentWord(globalWord);
	}
	
	/**
	 * Records the reading in the session first, so a session must have been set.
	 */
	public void setReading(Reading reading) {
		mReadingSession.mReading = reading;
		mThread.setReading(reading);
	}
	
	public void setReading(Reading reading, int globalCurrentWord) {
		mReadingSession.mReading = reading;
		if (mThread != null)
			mThread.setReading(reading, globalCurrentWord);
	}
	
	public void setWordFontSize(float fontSize) {
		mReadingSession.mFontSize = fontSize;
		if (mThread != null)
			mThread.setWordFontSize(fontSize);
	}
	
	public void setWPM(int wpm) {
		mReadingSession.mWordsPerMinute = wpm;
		if (mThread != null)
			mThread.setWPM(wpm);
	}
	
	public void setTypeface(int typefaceId) {
		mReadingSession.mTypeface = typefaceId;
		if (mThread != null)
			mThread.setTypeface(ReaderTypeface.getTypeface(typefaceId));
	}
	
	public void setTheme(int themeId) {
		mReadingSession.mReaderTheme = themeId;
		if (mThread != null) {
			ReaderTheme readerTheme = new ReaderTheme(themeId);
			mThread.setColors(readerTheme.getBackgroundColor(), readerTheme.getWordColor(), readerTheme.getTextColor());
		}
	}
	
	public void setReadingSession(ReadingSession readingSession) {
		mReadingSession = readingSession;
		// Without a surface there is no thread; surfaceCreated hands the session to the next one.
		if (mThread == null)
			return;
		// Same order as in surfaceCreated, ending with setReading.
		mThread.setNumWords(readingSession.mNumWords);
		mThread.setCurrentWord(readingSession.mCurrentWord);
		mThread.setWPM(readingSession.mWordsPerMinute);
		mThread.setWordFontSize(readingSession.mFontSize);
		mThread.setTypeface(ReaderTypeface.getTypeface(mReadingSession.mTypeface));
		ReaderTheme readerTheme = new ReaderTheme(readingSession.mReaderTheme);
		mThread.setColors(readerTheme.getBackgroundColor(), readerTheme.getWordColor(), readerTheme.getTextColor());
		mThread.setReading(readingSession.mReading);
	}
	
	/**
	 * Fills the given session from the thread, then adopts that session. Without a surface the
	 * session already holds the state that surfaceDestroyed saved.
	 */
	public void updateReadingSession(ReadingSession readingSession) {
		if (mThread != null)
			mThread.updateReadingSession(readingSession);
		mReadingSession = readingSession;
	}
}
