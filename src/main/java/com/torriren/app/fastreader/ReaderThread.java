/*
 * Shows a text one word at a time on a SurfaceView: run locks the canvas about every 20 ms,
 * updateState advances the word by elapsed time while running, and renderView draws either the
 * word or a status message. The frame loop and most setters synchronize on the SurfaceHolder, so
 * changes made from other threads land between frames. Two positions are kept: mCurrentWord
 * indexes the loaded Reading's arrays, and mGlobalCurrentWord counts across the whole text, with
 * -1 meaning reading has not started. After changes, notifyData reports state, speed, position and
 * the word's vertical bounds to the handler.
 */
package com.torriren.app.fastreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.torriren.app.fastreader.reading.Reading;
import com.torriren.app.fastreader.reading.ReadingPauses;
import com.torriren.app.fastreader.reading.session.ReadingSession;

public class ReaderThread extends Thread {
	/**
	 * These are internal codes only. notifyData sends the handler ReaderActivity's STATE_READING_*
	 * codes instead, with STATE_READING_WITHOUT_TEXT for anything else.
	 */
	private static final int STATE_WITHOUT_TEXT = 1;
	private static final int STATE_READY = 2;
	private static final int STATE_PAUSE = 3;
	private static final int STATE_RUNNING = 4;
	private static final int STATE_FINISHED = 5;
	
	/**
	 * Only upWPM and downWPM clamp to these bounds; setWPM stores whatever it is given.
	 */
	private static final int WPM_MIN = 50;
	private static final int WPM_MAX = 1500;
	
	private static final int MAX_FPS = 50;
	/**
	 * Target frame length: 1000 / 50 gives 20 ms.
	 */
	private static final int FRAME_PERIOD = 1000 / MAX_FPS;

	private Context mContext;
	private SurfaceHolder mSurfaceHolder;
	private Handler mHandler;
	private boolean mRunning;
	private int mState;
	private int mCanvasWidth, mCanvasHeight;
	private Reading mReading;
	/**
	 * Index into mReading's word, pause and sentence arrays; set to 0 whenever there is no text.
	 */
	private int mCurrentWord;
	/**
	 * Position in the whole text, -1 until reading starts; inside the loaded reading it equals
	 * mReading.mGlobalStartWord + mCurrentWord.
	 */
	private int mGlobalCurrentWord;
	/**
	 * Word count of the whole text, set by setNumWords; doGoToEnd jumps to its last word.
	 */
	private int mGlobalNumWords;
	private int mWordsPerMinute;
	/**
	 * Time in ms when the current word's period began; updateState moves it forward by whole
	 * periods, so leftover time carries into the next word.
	 */
	private long mLastWordTime;
	/**
	 * Base display time per word in ms, 60000 / wpm: 300 wpm gives 200.
	 */
	private int mWordPeriod;
	private int mWPMIncrement;
	private Typeface mTypeface;
	private int mBackgroundColor;
	private int mWordColor;
	private int mMsgColor;
	private float mWordFontSize;
	/**
	 * Size actually drawn: mWordFontSize shrunk, when needed, so the current word fits the canvas
	 * width.
	 */
	private float mWordFontSizeApplied;
	private float mWordMinFontSize;
	private float mWordMaxFontSize;
	private float mWordIncFontSize;
	private float mMsgFontSize;
	private String mReadyStateMsg;
	private String mWithoutTextStateMsg;
	
	/**
	 * Metrics of mWordPaintApplied; ascent is negative, so the height is descent minus ascent.
	 */
	private float mWordAscentApplied;
	private float mWordDescentApplied;
	private float mWordHeightApplied;
	private float mWordBaselineApplied;
	
	/**
	 * mWordPaint stays at the requested size for measuring; mWordPaintApplied draws at the fitted
	 * size.
	 */
	private Paint mWordPaint;
	private Paint mWordPaintApplied;
	private Paint mMsgPaint;
	
	private WPMChangedEffect mWPMChangedEffect;
	
	public ReaderThread(final SurfaceHolder surfaceHolder, final Context context) {
		mContext = context;
		mSurfaceHolder = surfaceHolder;
		mHandler = null;
		mRunning = false;
		mState = STATE_WITHOUT_TEXT;
		mCanvasWidth = mCanvasHeight = 0;
		mReading = null;
		mCurrentWord = 0;
		mGlobalCurrentWord = -1;
		mWordsPerMinute = 300;
		mWordPeriod = 60000 / mWordsPerMinute;
		mWPMIncrement = 50;
		mTypeface = Typeface.SERIF;
		mBackgroundColor = Color.WHITE;
		mWordColor = Color.BLACK;
		mMsgColor = Color.DKGRAY;
		
		Resources resources = context.getResources();
		mWordMinFontSize = resources.getDimension(R.dimen.reader_word_min_fontsize);
		mWordMaxFontSize = resources.getDimension(R.dimen.reader_word_max_fontsize);
		mWordIncFontSize = resources.getDimension(R.dimen.reader_word_inc_fontsize);
		mMsgFontSize = resources.getDimension(R.dimen.reader_msg_fontsize);
		mReadyStateMsg = resources.getString(R.string.reader_ready_state_msg);
		mWithoutTextStateMsg = resources.getString(R.string.reader_withouttext_state_msg);
		
		mWordPaint = new Paint();
		mWordPaint.setAntiAlias(true);
		mWordPaint.setTextAlign(Paint.Align.CENTER);
		mWordPaint.setColor(mWordColor);
		mWordPaint.setTypeface(mTypeface);
		
		mWordPaintApplied = new Paint();
		mWordPaintApplied.setAntiAlias(true);
		mWordPaintApplied.setTextAlign(Paint.Align.CENTER);
		mWordPaintApplied.setColor(mWordColor);
		mWordPaintApplied.setTypeface(mTypeface);
		
		mMsgPaint = new Paint();
		mMsgPaint.setAntiAlias(true);
		mMsgPaint.setTextAlign(Paint.Align.CENTER);
		mMsgPaint.setTextSkewX(-0.25f);
		mMsgPaint.setColor(mMsgColor);
		mMsgPaint.setTypeface(mTypeface);
		mMsgPaint.setTextSize(mMsgFontSize);
		
		mWPMChangedEffect = new WPMChangedEffect();
		mWPMChangedEffect.setFontColor(mWordColor);
		mWPMChangedEffect.setFontSize(mMsgFontSize);
		
		// Called after the paints exist because it sets their sizes and reads the applied metrics;
		// mHandler is still null, so no message goes out.
		setWordFontSize(60.0f);
	}
	
	@Override
	public void run() {
		long beginTime;
		long timeDiff;
		int sleepTime;
		Canvas c = null;
		
		// The flag is read once per pass, so after setRunning(false) the loop ends when the
		// current frame is done.
		while (mRunning) {
			c = null;
			try {
				c = mSurfaceHolder.lockCanvas(null);
				// lockCanvas can return null, for example before the surface is ready; the loop
				// then retries at once without sleeping.
				if (null != c) {
					synchronized (mSurfaceHolder) {
						beginTime = System.currentTimeMillis();
						// Update and render run under the holder lock, so setters from other
						// threads never change state mid-frame.
						updateState();
						renderView(c);
						timeDiff = System.currentTimeMillis() - beginTime;
						// Remaining frame time: a 6 ms frame sleeps 14 ms, and a frame over 20 ms
						// does not sleep.
						sleepTime = (int) (FRAME_PERIOD - timeDiff);
					}
					// The sleep runs after leaving the holder lock, so setters can run meanwhile;
					// the canvas is posted only after it.
					if (sleepTime > 0) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				// Posting in finally returns the canvas even if updating or drawing throws.
				if (null != c) 
					mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	public void setRunning(boolean bool) {
		mRunning = bool;
	}
	
	/**
	 * The baseline depends on the height, and the handler receives the new word bounds.
	 */
	public void setSurfaceSize(int width, int height) {
		synchronized (mSurfaceHolder) {
			mCanvasWidth = width;
			mCanvasHeight = height;
			calculateWordBaseline();
			notifyData();
		}
	}
	
	/**
	 * Takes the internal STATE_ codes; each change is reported to the handler.
	 */
	public void setState(int state) {
		synchronized (mSurfaceHolder) {
			mState = state;
			notifyData();
		}
	}
	
	/**
	 * Only while running: counts how many whole periods have passed since mLastWordTime and jumps
	 * that many words. The period adds a delay from the current word's pause class; at 300 wpm
	 * with a rate of 0.5 it is 200 + 100 = 300 ms, so 650 ms elapsed gives inc 2, mLastWordTime
	 * moves 600 ms and 50 ms carry over. Every skipped word uses the current word's period.
	 */
	private void updateState() {
		if (mState == STATE_RUNNING) {
			long now = System.currentTimeMillis();
			// doStart puts mLastWordTime 100 ms ahead, so nothing advances until then.
			if (mLastWordTime <= now) {
				mWPMChangedEffect.update();
				long timeDiff = now - mLastWordTime;
				float pauseDelayRate = ReadingPauses.getDelayTimeRate(mReading.mPauses[mCurrentWord]);
				float pauseDelay = mWordPeriod * pauseDelayRate;
				int period = mWordPeriod + (int) pauseDelay;
				int inc = (int) (timeDiff / period);
				if (inc > 0) {
					// Reaching or passing the last word pins the index to it, sets the global
					// position to the reading's end word and pauses.
					if (mCurrentWord + inc >= mReading.mNumWords) {
						mCurrentWord = mReading.mNumWords - 1;
						mGlobalCurrentWord = mReading.mGlobalEndWord;
						setState(STATE_PAUSE);
					} else {
						mCurrentWord += inc;
						mGlobalCurrentWord += inc;
						notifyData();
					}
					mLastWordTime += inc * period;
				}
			}
		}
	}
	
	/**
	 * Running and paused states draw the current word centred horizontally on the computed
	 * baseline, and the speed overlay appears only while running. Any other state, such as
	 * STATE_FINISHED, leaves just the background.
	 */
	private void renderView(Canvas canvas) {
		canvas.drawColor(mBackgroundColor);
		
		if (mState == STATE_RUNNING || mState == STATE_PAUSE) {
			final String word = mReading.mWords[mCurrentWord];
			// Refits the size for this word every frame, which also refreshes the baseline and the
			// metrics that notifyData reports.
			updateWordFontMetrics(word);
			canvas.drawText(word, mCanvasWidth * 0.5f, mWordBaselineApplied, mWordPaintApplied);
			if (mState == STATE_RUNNING)
				mWPMChangedEffect.render(canvas);
		} else if (mState == STATE_READY) {
			canvas.drawText(mReadyStateMsg, mCanvasWidth * 0.5f, mCanvasHeight * 0.5f, mMsgPaint);
		} else if (mState == STATE_WITHOUT_TEXT) {
			canvas.drawText(mWithoutTextStateMsg, mCanvasWidth * 0.5f, mCanvasHeight * 0.5f, mMsgPaint);
		}
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Toggles: starts from ready or paused, pauses while running, and does nothing in other
	 * states.
	 */
	public void doPlay() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_READY || mState == STATE_PAUSE) {
				doStart();
			} else if (mState == STATE_RUNNING) {
				setState(STATE_PAUSE);
			}
		}
	}
	
	public void doPause() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_RUNNING) {
				setState(STATE_PAUSE);
			}
		}
	}
	
	public void doStart() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_READY || mState == STATE_PAUSE) {
				// On the first start the global position takes the reading's start word.
				if (mGlobalCurrentWord == -1) {
					mGlobalCurrentWord = mReading.mGlobalStartWord;
				}
				// Holds the first word 100 ms longer before updateState begins advancing.
				mLastWordTime = System.currentTimeMillis() + 100;
				setState(STATE_RUNNING);
			}
		}
	}
	
	/**
	 * Only while paused; the local index and the global position both go to 0.
	 */
	public void doGoToBegin() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_PAUSE) {
				mCurrentWord = 0;
				mGlobalCurrentWord = 0;
				notifyData();
			}
		}
	}
	
	/**
	 * Only while paused; the local index goes to the reading's last word and the global one to the
	 * last word of the whole text.
	 */
	public void doGoToEnd() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_PAUSE) {
				mCurrentWord = mReading.mNumWords - 1;
				mGlobalCurrentWord = mGlobalNumWords - 1;
				notifyData();
			}
		}
	}
	
	/**
	 * Only while paused; mPrevSentence gives the target index for the current word, and the global
	 * position is rebuilt from the reading's start word.
	 */
	public void doGoToPreviousSentence() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_PAUSE) {
				mCurrentWord = mReading.mPrevSentence[mCurrentWord];
				mGlobalCurrentWord = mReading.mGlobalStartWord + mCurrentWord;
				notifyData();
			}
		}
	}
	
	public void doGoToNextSentence() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_PAUSE) {
				mCurrentWord = mReading.mNextSentence[mCurrentWord];
				mGlobalCurrentWord = mReading.mGlobalStartWord + mCurrentWord;
				notifyData();
			}
		}
	}
	
	/**
	 * Only while paused; stops at the first word but still notifies.
	 */
	public void doGoToPreviousWord() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_PAUSE) {
				if (mCurrentWord > 0) {
					mCurrentWord--;
					mGlobalCurrentWord--;
				}
				notifyData();
			}
		}
	}
	
	/**
	 * Only while paused; stops at the reading's last word but still notifies.
	 */
	public void doGoToNextWord() {
		synchronized (mSurfaceHolder) {
			if (mState == STATE_PAUSE) {
				if (mCurrentWord < mReading.mNumWords - 1) {
					mCurrentWord++;
					mGlobalCurrentWord++;
				}
				notifyData();
			}
		}
	}
	
	/**
	 * Steps by mWPMIncrement and caps at WPM_MAX: 1480 gives 1500.
	 */
	public void upWPM() {
		synchronized (mSurfaceHolder) {
			int wpm = mWordsPerMinute + mWPMIncrement;
			if (wpm > WPM_MAX) {
				wpm = WPM_MAX;
			}
			setWPM(wpm);
			notifyData();
		}
	}
	
	/**
	 * Steps down and floors at WPM_MIN: 80 gives 50.
	 */
	public void downWPM() {
		synchronized (mSurfaceHolder) {
			int wpm = mWordsPerMinute - mWPMIncrement;
			if (wpm < WPM_MIN) {
				wpm = WPM_MIN;
			}
			setWPM(wpm);
			notifyData();
		}
	}
	
	/**
	 * Steps by the resource increment, capped at the resource maximum; setWordFontSize sends the
	 * notification.
	 */
	public void upWordFontSize() {
		synchronized (mSurfaceHolder) {
			float size = mWordFontSize + mWordIncFontSize;
			if (size > mWordMaxFontSize) {
				size = mWordMaxFontSize;
			}
			setWordFontSize(size);
		}
	}
	
	public void downWordFontSize() {
		synchronized (mSurfaceHolder) {
			float size = mWordFontSize - mWordIncFontSize;
			if (size < mWordMinFontSize) {
				size = mWordMinFontSize;
			}
			setWordFontSize(size);
		}
	}
	
	/**
	 * Integer division truncates: 350 wpm gives 171 ms. The overlay text appears only while
	 * running, so a change made while paused shows only in the handler's label.
	 */
	public void setWPM(int wpm) {
		synchronized (mSurfaceHolder) {
			mWordsPerMinute = wpm;
			mWordPeriod = 60000 / wpm;
			if (mState == STATE_RUNNING) {
				String text = wpm + " wpm";
				mWPMChangedEffect.showText(text);
			}
			notifyData();
		}
	}
	
	/**
	 * Applied metrics are not refreshed here; renderView refits them each frame while a word is
	 * shown.
	 */
	public void setTypeface(Typeface tf) {
		synchronized (mSurfaceHolder) {
			mTypeface = tf;
			mWordPaint.setTypeface(tf);
			mWordPaintApplied.setTypeface(tf);
			mMsgPaint.setTypeface(tf);
		}
	}
	
	/**
	 * Recomputes the applied metrics and baseline at once, so the word bounds sent by notifyData
	 * match the new size.
	 */
	public void setWordFontSize(float fontSize) {
		synchronized (mSurfaceHolder) {
			mWordFontSize = fontSize;
			mWordPaint.setTextSize(fontSize);
			setWordFontSizeApplied(fontSize);
			notifyData();
		}
	}
	
	/**
	 * These bounds are not synchronized and are read only by the step methods and by the fit in
	 * updateWordFontMetrics.
	 */
	public void setWordMinFontSize(float minFontSize) {
		mWordMinFontSize = minFontSize;
	}
	
	public void setWordMaxFontSize(float maxFontSize) {
		mWordMaxFontSize = maxFontSize;
	}
	
	public void setWordIncFontSize(float incFontSize) {
		mWordIncFontSize = incFontSize;
	}
	
	public void setMessageFontSize(float fontSize) {
		synchronized (mSurfaceHolder) {
			mMsgFontSize = fontSize;
			mMsgPaint.setTextSize(fontSize);
		}
	}
	
	public void setColors(int bgColor, int wordColor, int msgColor) {
		synchronized (mSurfaceHolder) {
			mBackgroundColor = bgColor;
			mWordColor = wordColor;
			mWordPaint.setColor(wordColor);
			mWordPaintApplied.setColor(wordColor);
			mMsgColor = msgColor;
			mMsgPaint.setColor(msgColor);
			mWPMChangedEffect.setFontColor(wordColor);
		}
	}
	
	private void setWordFontSizeApplied(float fontSize) {
		mWordFontSizeApplied = fontSize;
		mWordPaintApplied.setTextSize(fontSize);
		mWordAscentApplied = mWordPaintApplied.ascent();
		mWordDescentApplied = mWordPaintApplied.descent();
		mWordHeightApplied = mWordDescentApplied - mWordAscentApplied;
		calculateWordBaseline();
	}
	
	/**
	 * Measures at the requested size; if the word is wider than the canvas, scales the size in
	 * proportion, floored at mWordMinFontSize. Size 60 measuring 600 px on a 480 px canvas gives
	 * 48; the floor can leave a very long word wider than the canvas.
	 */
	private void updateWordFontMetrics(String word) {
		float textWidth = mWordPaint.measureText(word);
		if (textWidth > mCanvasWidth) {
			float newFontSize = mWordFontSize * mCanvasWidth / textWidth;
			if (newFontSize < mWordMinFontSize) {
				newFontSize = mWordMinFontSize;
			}
			setWordFontSizeApplied(newFontSize);
		} else {
			setWordFontSizeApplied(mWordFontSize);
		}
	}
	
	private void calculateWordBaseline() {
		// Centres the text box vertically: half the canvas height plus half the text height minus
		// descent. With height 800, ascent -56 and descent 14 the box is 70 tall and the baseline
		// sits at 400 + 35 - 14 = 421.
		mWordBaselineApplied = mCanvasHeight * 0.5f + (mWordHeightApplied * 0.5f - mWordDescentApplied);
	}
	
	/**
	 * Null or empty text shows the no-text message. Otherwise -1 means not started and shows the
	 * ready message, while a known position is clamped into the reading: before its start maps to
	 * its first word, past its end to its last. A no-text or ready state becomes paused, and a
	 * running reading keeps running from the mapped word.
	 */
	public void setReading(Reading reading) {
		synchronized (mSurfaceHolder) {
			mReading = reading;
			if (reading == null || reading.mNumWords == 0) {
				mCurrentWord = 0;
				setState(STATE_WITHOUT_TEXT);
			} else {
				if (mGlobalCurrentWord == -1) {
					mCurrentWord = 0;
					setState(STATE_READY);
				} else if (mGlobalCurrentWord > -1) {
					int diff = mGlobalCurrentWord - reading.mGlobalStartWord;
					if (diff < 0) {
						mCurrentWord = 0;
						mGlobalCurrentWord = reading.mGlobalStartWord;
					} else if (diff >= reading.mNumWords) {
						mCurrentWord = reading.mNumWords - 1;
						mGlobalCurrentWord = reading.mGlobalEndWord;
					} else {
						mCurrentWord = diff;
					}
					if (mState == STATE_WITHOUT_TEXT || mState == STATE_READY) {
						setState(STATE_PAUSE);
					}
				}
				notifyData();
			}
		}
	}
	
	/**
	 * Same as setReading(Reading), but first replaces the global position with globalCurrentWord.
	 */
	public void setReading(Reading reading, int globalCurrentWord) {
		synchronized (mSurfaceHolder) {
			mReading = reading;
			mGlobalCurrentWord = globalCurrentWord;
			if (reading == null || reading.mNumWords == 0) {
				mCurrentWord = 0;
				setState(STATE_WITHOUT_TEXT);
			} else {
				if (mGlobalCurrentWord == -1) {
					mCurrentWord = 0;
					setState(STATE_READY);
				} else if (mGlobalCurrentWord > -1) {
					int diff = mGlobalCurrentWord - reading.mGlobalStartWord;
					if (diff < 0) {
						mCurrentWord = 0;
						mGlobalCurrentWord = reading.mGlobalStartWord;
					} else if (diff >= reading.mNumWords) {
						mCurrentWord = reading.mNumWords - 1;
						mGlobalCurrentWord = reading.mGlobalEndWord;
					} else {
						mCurrentWord = diff;
					}
					if (mState == STATE_WITHOUT_TEXT || mState == STATE_READY) {
						setState(STATE_PAUSE);
					}
				}
				notifyData();
			}
		}
	}
	
	/**
	 * -1 resets to not started and shows ready when mReading is not null. A non-negative position
	 * inside the reading moves there and pauses; outside it only the global position changes,
	 * which setReading clamps if called afterwards. Values below -1 are ignored.
	 */
	public void setCurrentWord(int globalCurrentWord) {
		synchronized (mSurfaceHolder) {
			if (globalCurrentWord == -1) {
				mGlobalCurrentWord = -1;
				mCurrentWord = 0;
				if (mReading != null) {
					setState(STATE_READY);
				}
				notifyData();
			} else if (globalCurrentWord > -1) {
				mGlobalCurrentWord = globalCurrentWord;
				if (mReading != null) {
					int diff = globalCurrentWord - mReading.mGlobalStartWord;
					if (diff >= 0 && diff < mReading.mNumWords) {
						mCurrentWord = diff;
						if (mState != STATE_PAUSE) {
							setState(STATE_PAUSE);
						}
					}
				}
				notifyData();
			}
		}
	}
	
	public void setNumWords(int numWords) {
		synchronized (mSurfaceHolder) {
			mGlobalNumWords = numWords;
			// clamp the current word to the new number of words
			if (mGlobalCurrentWord >= numWords) {
				mGlobalCurrentWord = numWords - 1;
				notifyData();
			}
		}
	}
	
	/**
	 * Copies the global position, speed and requested (not fitted) font size, without
	 * synchronizing.
	 */
	public void updateReadingSession(ReadingSession readingSession) {
		if (readingSession != null) {
			readingSession.mCurrentWord = mGlobalCurrentWord;
			readingSession.mWordsPerMinute = mWordsPerMinute;
			readingSession.mFontSize = mWordFontSize;
		}
	}
	
	/**
	 * Maps the internal states to ReaderActivity's codes and sends the speed label, the global
	 * position and, once the height is known, the word's vertical bounds.
	 */
	private void notifyData() {
		if (mHandler != null) {
			Message message = mHandler.obtainMessage();
			Bundle data = new Bundle();
			switch (mState) {
			case STATE_RUNNING:
				data.putInt(ReaderActivity.KEY_READING_STATE, ReaderActivity.STATE_READING_RUNNING);
				break;
			case STATE_PAUSE:
				data.putInt(ReaderActivity.KEY_READING_STATE, ReaderActivity.STATE_READING_PAUSE);
				break;
			case STATE_READY:
				data.putInt(ReaderActivity.KEY_READING_STATE, ReaderActivity.STATE_READING_READY);
				break;
			default:
				data.putInt(ReaderActivity.KEY_READING_STATE, ReaderActivity.STATE_READING_WITHOUT_TEXT);
				break;
			}
			data.putString(ReaderActivity.KEY_WPM_LABEL, mWordsPerMinute + "wpm");
			data.putInt(ReaderActivity.KEY_CURRENT_WORD, mGlobalCurrentWord);
			if (mCanvasHeight > 0) {
				// Same centred box as the baseline uses: height 800 and text height 70 give top
				// 365 and bottom 435.
				data.putInt(ReaderActivity.KEY_WORD_TOP, (int) (mCanvasHeight * 0.5f - mWordHeightApplied * 0.5f));
				data.putInt(ReaderActivity.KEY_WORD_BOTTOM, (int) (mCanvasHeight * 0.5f + mWordHeightApplied * 0.5f));
			}
			message.setData(data);
			mHandler.sendMessage(message);
		}
	}
}
