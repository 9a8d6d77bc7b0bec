/*
 * Plays a text one word at a time in a full-screen reader and keeps the surrounding text, the
 * progress bar and the controls in step with it. A reading session comes from one of three places:
 * the object retained over a configuration change, a stored session picked by index, or a new one
 * built in the background from text, a URL or a TXT, EPUB or PDF file. ReaderView reports each
 * state change through mHandler, and the activity reacts to it. It shows or hides the controls and
 * the lock-screen flags, and it loads a window of up to three neighbouring text blocks around the
 * current word when the word leaves that window. The block window fields, mReadingSession and its
 * mReading are shared between the UI thread and the AsyncTask workers. The menu dialog's home,
 * discard and exit buttons run save or delete tasks, whose onPostExecute then finishes or
 * navigates through performAction.
 */
package com.torriren.app.fastreader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torriren.app.fastreader.reading.Reading;
import com.torriren.app.fastreader.reading.blocks.TextBlock;
import com.torriren.app.fastreader.reading.session.ReadingSession;
import com.torriren.app.fastreader.reading.session.ReadingSessionCreation;
import com.torriren.app.fastreader.reading.session.ReadingSessionFromEPubFile;
import com.torriren.app.fastreader.reading.session.ReadingSessionFromPdfFile;
import com.torriren.app.fastreader.reading.session.ReadingSessionFromText;
import com.torriren.app.fastreader.reading.session.ReadingSessionFromTxtFile;
import com.torriren.app.fastreader.reading.session.ReadingSessionFromUrl;
import com.torriren.app.fastreader.reading.session.ReadingSessionManager;
import com.torriren.app.fastreader.reading.session.update.UpdateManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds one ReadingSession at a time in mReadingSession. It is null until a creation or update
 * task finishes, and it stays null if that task fails or no source extra is given, so every menu
 * handler checks it first.
 */
public class ReaderActivity extends Activity {
    
    // Dialog types
    private static final int DIALOG_PROGRESS_NEW_SESSION = 1;
    /**
     * Ids passed to showDialog and removeDialog and resolved in onCreateDialog. The progress
     * dialogs are always closed with removeDialog, so onCreateDialog builds a fresh ProgressDialog
     * for each showing.
     */
    private static final int DIALOG_PROGRESS_GET_READING = 2;
    private static final int DIALOG_PROGRESS_SAVE_READING = 3;
    private static final int DIALOG_PROGRESS_DISCARD_READING = 4;
    private static final int DIALOG_MENU = 5;
    private static final int DIALOG_PROGRESS_UPDATE_SESSION = 6;
    
    // Reading states
    public static final int STATE_READING_RUNNING = 1;
    /**
     * Values sent by ReaderView under KEY_READING_STATE. RUNNING hides the controls and keeps the
     * screen awake. PAUSE and READY load blocks with a dialog. PAUSE also moves the progress bar
     * and the surrounding text. Any state other than RUNNING shows the controls.
     */
    public static final int STATE_READING_PAUSE = 2;
    public static final int STATE_READING_READY = 3;
    public static final int STATE_READING_WITHOUT_TEXT = 4;
    
    // Actions to do
    private static final int ACTION_NO_ACTION = 1;
    /**
     * Passed as the first parameter of SaveReading and DiscardReading, which hand it to
     * performAction once their work is done; NO_ACTION is their default when no parameter is
     * given.
     */
    private static final int ACTION_GO_TO_HOME = 2;
    private static final int ACTION_EXIT = 3;
    
    // Activity window flags
    private static final int FLAGS_DISABLE_LOCK_SCREEN = 
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    
    // Margin of words at both ends of the loaded reading blocks
    private static final int READING_BLOCKS_MARGIN_WORDS = 100;
    
    // Keys of reader activity data saved in bundle objects
    public static final String KEY_READING_STATE = "readingState";
    /**
     * Keys of the Bundle attached to handler messages. Word top and bottom are read with a default
     * of -1, so a message without them skips the text layout update.
     */
    public static final String KEY_WPM_LABEL = "wpmLabel";
    public static final String KEY_WORD_HEIGHT = "wordHeight";
    public static final String KEY_FONT_SIZE_LABEL = "fontSizeLabel";
    public static final String KEY_CURRENT_WORD = "currentWord";
    public static final String KEY_WORD_TOP = "wordTop";
    public static final String KEY_WORD_BOTTOM = "wordBottom";
    
    // Progress bar max value
    private static final int PROGRESS_BAR_MAX_VALUE = 1000;
    
    /**
     * Request code for the settings screen, matched in onActivityResult to apply the returned font
     * size, WPM, typeface and theme.
     */
    public static final int REQUEST_PREFERENCE_ACTIVITY = 1;
    
    private Context mContext;
    private Resources mResources;
    private FastReaderPreferences mPreferences;
    
    /**
     * Package version code, or 0 when the package lookup fails. It is handed to every
     * ReadingSessionCreation subclass built here.
     */
    private int mVersionNumber;
    
    private ReaderView mReaderView;
    
    private ViewGroup mControlsLayer;
    
    private ImageButton mUpFontSizeButton;
    private ImageButton mDownFontSizeButton;
    private ImageButton mToPrevWordButton;
    private ImageButton mToNextWordButton;
    private ImageButton mToPrevSentenceButton;
    private ImageButton mToNextSentenceButton;
    private ImageButton mUpWPMButton;
    private ImageButton mDownWPMButton;
    private ImageButton mPlayButton;
    private ImageButton mToBeginButton;
    private ImageButton mToEndButton;
    /**
     * Seek bar scaled to 0..PROGRESS_BAR_MAX_VALUE. It is mapped to word positions by the two
     * conversion methods rather than holding word indexes itself.
     */
    private VerticalSeekBar mProgressBar;
    
    private TextView mWPMTextView;
    
    private FrameLayout mTextContainer;
    /**
     * Screen position of mTextContainer, read on the first updateTextHeight call and reused
     * afterwards; set to null in onCreate so it is measured after layout.
     */
    private int[] mTextContainerLocation;
    private TextView mAboveTextView;
    private TextView mBelowTextView;
    
    // Menu dialog buttons
    private Dialog mMenuDialog;
    private Button mToHomeButton;
    private Button mDiscardButton;
    private Button mShareButton;
    private Button mSettingsButton;
    private Button mExitButton;
    
    /**
     * Kept in fields, unlike the other progress dialogs, so the EPUB creation task and the update
     * task can rewrite their message while they run.
     */
    private ProgressDialog mCreatingSessionDialog;
    private ProgressDialog mUpdatingSessionDialog;
    
    private ReadingSessionManager mRSM;
    private ReadingSession mReadingSession;
    
    /**
     * Window of loaded text blocks. The flags say whether a window exists and whether a load is
     * running. The min/max words are the global word positions past which a reload is asked for.
     * The indexes are the first and last loaded block, out of mReadingBlocksNumBlocks.
     */
    private boolean mReadingBlocksLoaded;
    private boolean mReadingBlocksIsLoading;
    private int mReadingBlocksMinWord;
    private int mReadingBlocksMaxWord;
    private int mReadingBlocksNumBlocks;
    private int mReadingBlocksStartIndex;
    private int mReadingBlocksEndIndex;
    
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen is requested before setContentView so the layout is inflated without the
        // status bar.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.reader);
        
        mContext = getApplicationContext();
        mResources = getResources();
        mPreferences = new FastReaderPreferences(mContext);
        
        try {
            String pkg = getPackageName();
            mVersionNumber = mContext.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            mVersionNumber = 0;
        }
        
        // Starting service to check clipboard
        if (mPreferences.getClipboardService()) {
            Intent intent = new Intent(this, CheckClipboardService.class);
            startService(intent);
        }
        
        mReaderView = (ReaderView) findViewById(R.id.reader_view);
        // ReaderView posts its state changes to mHandler, which drives the control visibility, the
        // block loading and the progress bar.
        mReaderView.setHandler(mHandler);
        
        mControlsLayer = (ViewGroup) findViewById(R.id.controls_layer);
        
        mUpFontSizeButton = (ImageButton) findViewById(R.id.uptextsize_button);
        mUpFontSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.upWordFontSize();
            }
        });
        
        mDownFontSizeButton = (ImageButton) findViewById(R.id.downtextsize_button);
        mDownFontSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.downWordFontSize();
            }
        });
        
        mWPMTextView = (TextView) findViewById(R.id.wpm_textview);
        
        mUpWPMButton = (ImageButton) findViewById(R.id.upwpm_button);
        mUpWPMButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.upWPM();
            }
        });
        
        mDownWPMButton = (ImageButton) findViewById(R.id.downwpm_button);
        mDownWPMButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.downWPM();
            }
        });
        
        mPlayButton = (ImageButton) findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.play();
            }
        });
        
        mToBeginButton = (ImageButton) findViewById(R.id.begin_button);
        mToBeginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.goToBegin();
            }
        });
        
        mToEndButton = (ImageButton) findViewById(R.id.end_button);
        mToEndButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.goToEnd();
            }
        });
        
        mToPrevSentenceButton = (ImageButton) findViewById(R.id.prevsentence_button);
        mToPrevSentenceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.goToPreviousSentence();
            }
        });
        
        mToNextSentenceButton = (ImageButton) findViewById(R.id.nextsentence_button);
        mToNextSentenceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReaderView.goToNextSentence();
            }
        });
        
        mToPrevWordButton = (ImageButton) findViewById(R.id.prevword_button);
        // The previous/next word buttons may not exist in the inflated layout, so their listeners
        // are only attached when findViewById finds them.
        if (mToPrevWordButton != null) {
            mToPrevWordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mReaderView.goToPreviousWord();
                }
            });
        }
        
        mToNextWordButton = (ImageButton) findViewById(R.id.nextword_button);
        if (mToNextWordButton != null) {
            mToNextWordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mReaderView.goToNextWord();
                }
            });
        }
        
        mTextContainer = (FrameLayout) findViewById(R.id.text_container);
        mTextContainerLocation = null;
        mAboveTextView = (TextView) findViewById(R.id.above_text);
        mBelowTextView = (TextView) findViewById(R.id.below_text);
        
        mProgressBar = (VerticalSeekBar) findViewById(R.id.progress_seekbar);
        // With a max of 1000 the bar has 1001 steps, whatever the length of the reading.
        mProgressBar.setMax(PROGRESS_BAR_MAX_VALUE);
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only user drags move the reader. updateProgressBar and the handler also call
                // setProgress, but with fromUser false, so they do not loop back into
                // setCurrentWord.
                if (fromUser) {
                    // The word is set on the view before the blocks are loaded, so a seek far
                    // outside the current window triggers a background load with a progress
                    // dialog.
                    int wordPosition = getWordPositionByProgressBarValue(progress);
                    mReaderView.setCurrentWord(wordPosition);
                    loadReadingBlocks(wordPosition, true);
                }
            }
        });
        
        // Taps and flings on the text area go through the detector to
        // TextContainerGestureListener; the listener returns what the detector returns for each
        // event.
        final GestureDetector detector = new GestureDetector(mContext, new TextContainerGestureListener());
        View.OnTouchListener listener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        };
        mTextContainer.setOnTouchListener(listener);
        
        // The menu dialog must exist before back or menu presses can reach it. The block variables
        // are reset before loadReadingSession, which may start a block load right away.
        createMenuDialog();
        initReadingBlocksVars();
        loadReadingSession();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case REQUEST_PREFERENCE_ACTIVITY:
                // Without a reading, as after a creation error, there is nothing to apply the
                // values to.
                if (resultCode == RESULT_OK && mReadingSession != null) {
                    // The settings rewrote every stored reading, so the list is read again before
                    // this reading is saved over it.
                    mRSM.loadSessions();
                    float fontSize = data.getFloatExtra(FastReaderPreferenceActivity.KEY_RESPONSE_FONTSIZE, 60.0F);
                    int wpm = data.getIntExtra(FastReaderPreferenceActivity.KEY_RESPONSE_WPM, 300);
                    int typeface = data.getIntExtra(FastReaderPreferenceActivity.KEY_RESPONSE_TYPEFACE, ReaderTypeface.TYPEFACE_SERIF);
                    int theme = data.getIntExtra(FastReaderPreferenceActivity.KEY_RESPONSE_THEME, ReaderTheme.THEME_LIGHTER);
                    
                    mReadingSession.mFontSize = fontSize;
                    mReadingSession.mWordsPerMinute = wpm;
                    mReadingSession.mTypeface = typeface;
                    mReadingSession.mReaderTheme = theme;
                    
                    mReaderView.setWordFontSize(fontSize);
                    mReaderView.setWPM(wpm);
                    mReaderView.setTypeface(typeface);
                    mReaderView.setTheme(theme);
                }
                break;
        }
    }
    
    /**
     * Copies the view's position and settings into the session before handing it to the next
     * activity instance. loadReadingSession reads it back with getLastNonConfigurationInstance, so
     * a rotation keeps the reading without rebuilding it.
     */
    public Object onRetainNonConfigurationInstance() {
        mReaderView.updateReadingSession(mReadingSession);
        return mReadingSession;
    }
    
    /**
     * Builds a dialog for each id passed to showDialog. Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {
        String strDialog;
        Dialog dialog;
        
        switch(id) {
            case DIALOG_PROGRESS_NEW_SESSION:
                strDialog = mResources.getString(R.string.dialog_new_session);
                // Stored in mCreatingSessionDialog so
                // CreateReadingSessionFromEPubFile.onProgressUpdate can change its text.
                mCreatingSessionDialog = new ProgressDialog(this);
                mCreatingSessionDialog.setMessage(strDialog);
                mCreatingSessionDialog.setCancelable(false);
                mCreatingSessionDialog.setIndeterminate(true);
                dialog = mCreatingSessionDialog;
                break;
            case DIALOG_PROGRESS_GET_READING:
                strDialog = mResources.getString(R.string.dialog_get_reading);
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(strDialog);
                ((ProgressDialog) dialog).setCancelable(false);
                ((ProgressDialog) dialog).setIndeterminate(true);
                break;
            case DIALOG_PROGRESS_SAVE_READING:
                strDialog = mResources.getString(R.string.dialog_save_reading);
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(strDialog);
                ((ProgressDialog) dialog).setCancelable(false);
                ((ProgressDialog) dialog).setIndeterminate(true);
                break;
            case DIALOG_PROGRESS_UPDATE_SESSION:
                strDialog = mResources.getString(R.string.dialog_update_session);
                mUpdatingSessionDialog = new ProgressDialog(this);
                mUpdatingSessionDialog.setMessage(strDialog);
                mUpdatingSessionDialog.setCancelable(false);
                mUpdatingSessionDialog.setIndeterminate(true);
                dialog = mUpdatingSessionDialog;
                break;
            case DIALOG_PROGRESS_DISCARD_READING:
                strDialog = mResources.getString(R.string.dialog_discard_reading);
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(strDialog);
                ((ProgressDialog) dialog).setCancelable(false);
                ((ProgressDialog) dialog).setIndeterminate(true);
                break;
            case DIALOG_MENU:
                // The menu dialog is built once in createMenuDialog. Returning the same instance
                // here lets removeDialog and showDialog cycle it without losing its buttons and
                // listeners.
                dialog = mMenuDialog;
                break;
            default:
                dialog = null;
        }
        
        return dialog;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume key presses are consumed so the system volume does not change; the matching
        // key-up events adjust the words per minute instead.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume up raises and volume down lowers the WPM on release. Other keys fall through to
        // the default handling and its result.
        boolean isEventHandled = true;
        
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mReaderView.upWPM();
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mReaderView.downWPM();
        }
        else {
            isEventHandled = super.onKeyUp(keyCode, event);
        }
        
        return isEventHandled;
    }
    
    public void onBackPressed() {
        // A back press while the menu is open goes to the default handling. Otherwise the menu is
        // relabelled for the current session and shown instead of leaving.
        if (mMenuDialog.isShowing()) {
            super.onBackPressed();
        }
        else {
            prepareMenuDialog();
            showDialog(DIALOG_MENU);
        }
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options menu key opens the custom menu dialog. Returning false keeps the system
        // options menu from being shown.
        if (!mMenuDialog.isShowing()) {
            prepareMenuDialog();
            showDialog(DIALOG_MENU);
        }
        return false;
    }
    
    private void createMenuDialog() {
        // A plain Dialog with a custom theme and the reader_menu layout; its buttons are looked up
        // inside the dialog, not the activity.
        mMenuDialog = new Dialog(this, R.style.CustomDialogTheme);
        mMenuDialog.setContentView(R.layout.reader_menu);
        
        mToHomeButton = (Button) mMenuDialog.findViewById(R.id.tohome_button);
        mToHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each button first removes the menu dialog so it is gone before any progress
                // dialog or new activity appears.
                removeDialog(DIALOG_MENU);
                // Going home saves any existing session, saved or not, and navigates after the
                // save task ends. With no session it navigates at once.
                if (mReadingSession != null) {
                    SaveReading saveTask = new SaveReading();
                    saveTask.execute(ACTION_GO_TO_HOME);
                }
                else {
                    performAction(ACTION_GO_TO_HOME);
                }
            }
        });
        
        mDiscardButton = (Button) mMenuDialog.findViewById(R.id.discard_button);
        mDiscardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeDialog(DIALOG_MENU);
                // Only a session without an index, one never stored, has its content deleted
                // before going home. A stored session is left as it was saved and the reader just
                // goes home without saving.
                if (mReadingSession != null && mReadingSession.mSessionIndex == null) {
                    DiscardReading discardTask = new DiscardReading();
                    discardTask.execute(ACTION_GO_TO_HOME);
                }
                else {
                    performAction(ACTION_GO_TO_HOME);
                }
            }
        });
        
        mShareButton = (Button) mMenuDialog.findViewById(R.id.share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeDialog(DIALOG_MENU);
                if (mReadingSession != null) {
                    // The view's current state is copied into the session first. The shared
                    // message is then built from the session's word count and WPM.
                    mReaderView.updateReadingSession(mReadingSession);
                    String msgSubject = mResources.getString(R.string.message_to_share_subject);
                    String msg = SharedMessage.getReadingMessageToShare(mResources, mReadingSession.mNumWords, mReadingSession.mWordsPerMinute);
                    String chooserTitle = mResources.getString(R.string.chooser_title);
                    
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, msgSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(intent, chooserTitle));
                }
            }
        });
        
        mSettingsButton = (Button) mMenuDialog.findViewById(R.id.settings_button);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeDialog(DIALOG_MENU);
                Intent intent = new Intent(ReaderActivity.this, FastReaderPreferenceActivity.class);
                // Launched for a result so onActivityResult can apply the changed settings to this
                // session.
                startActivityForResult(intent, REQUEST_PREFERENCE_ACTIVITY);
            }
        });
        
        mExitButton = (Button) mMenuDialog.findViewById(R.id.exit_button);
        mExitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeDialog(DIALOG_MENU);
                if (mReadingSession != null) {
                    // An unsaved session has its content deleted before exiting. A stored one is
                    // saved first. Either way the task's onPostExecute calls finish.
                    if (mReadingSession.mSessionIndex == null) {
                        DiscardReading discardTask = new DiscardReading();
                        discardTask.execute(ACTION_EXIT);
                    }
                    else {
                        SaveReading saveTask = new SaveReading();
                        saveTask.execute(ACTION_EXIT);
                    }
                }
                else {
                    performAction(ACTION_EXIT);
                }
            }
        });
    }
    
    /**
     * Relabels the menu before each showing. Without a session the discard button is hidden and
     * the plain labels are used. With a session, the exit label says "save" only when the session
     * already has an index, matching the exit button's choice between save and discard.
     */
    private void prepareMenuDialog() {        
        if (mReadingSession == null) {
            mDiscardButton.setVisibility(View.GONE);
            
            mToHomeButton.setText(mResources.getText(R.string.menu_gotohome));
            mExitButton.setText(mResources.getText(R.string.menu_exit));
        }
        else {
            mDiscardButton.setVisibility(View.VISIBLE);
            
            if (mReadingSession.mSessionIndex != null) {
                mToHomeButton.setText(mResources.getText(R.string.menu_save_and_gotohome));
                mDiscardButton.setText(mResources.getText(R.string.menu_discard_and_gotohome));
                mExitButton.setText(mResources.getText(R.string.menu_save_and_exit));
            }
            else {
                mToHomeButton.setText(mResources.getText(R.string.menu_save_and_gotohome));
                mDiscardButton.setText(mResources.getText(R.string.menu_discard_and_gotohome));
                mExitButton.setText(mResources.getText(R.string.menu_exit));
            }
        }
    }
    
    /**
     * The lock-screen flags are added while reading runs, so the screen stays on and shows over
     * the keyguard, and cleared whenever reading stops.
     */
    private void enableLockScreen(boolean enabled) {
        Window window = getWindow();
        
        if (enabled) {
            window.clearFlags(FLAGS_DISABLE_LOCK_SCREEN);
        }
        else {
            window.addFlags(FLAGS_DISABLE_LOCK_SCREEN);
        }
    }
    
    /**
     * Sizes the above and below text views so the above view ends at the word's top edge and the
     * below view starts at its bottom edge. wordTop and wordBottom are screen coordinates and are
     * converted using the container's screen position.
     */
    private void updateTextHeight(int wordTop, int wordBottom) {
        if (mTextContainerLocation == null) {
            // Measured only once, on the first call, assuming the container does not move on
            // screen afterwards.
            mTextContainerLocation = new int[2];
            mTextContainer.getLocationOnScreen(mTextContainerLocation);
        }
        
        int containerTop = mTextContainerLocation[1];
        // Example: container at screen y 50, above view top 0 inside it, word top at 300, gives an
        // above height of 300 - (0 + 50) = 250 pixels.
        int aboveHeight = wordTop - (mAboveTextView.getTop() + containerTop);
        int belowHeight = (mBelowTextView.getBottom() + containerTop) - wordBottom;
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, aboveHeight, Gravity.TOP);
        mAboveTextView.setLayoutParams(params);
        
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, belowHeight, Gravity.BOTTOM);
        mBelowTextView.setLayoutParams(params);
    }
    
    /**
     * Fills the above and below views with the text around the current word. The word is looked up
     * in the loaded Reading, and nothing changes when no Reading is loaded or the word lies
     * outside it.
     */
    private void updateText(int currentWord) {
        Reading reading = mReadingSession.mReading;
        
        if (reading != null) {
            // Converts the global word position into an index inside the loaded Reading. Example:
            // Reading starting at global word 400, current word 450, gives index 50.
            int wordPosition = currentWord - reading.mGlobalStartWord;
            
            if (wordPosition >= 0 && wordPosition < reading.mNumWords) {
                String text = reading.mText;
                int[][] bounds = reading.mBounds;
                int startIdx = bounds[wordPosition][0];
                int endIdx = bounds[wordPosition][1];
                // Bounds are start and inclusive end character indexes. Example: text "one two
                // three" with the word "two" at [4, 6] gives above "one " and below " three".
                String above = text.substring(0, startIdx);
                String below = text.substring(endIdx + 1);
                
                mAboveTextView.setText(above);
                mBelowTextView.setText(below);
            }
        }
    }
    
    /**
     * Maps the bar value linearly onto 0..numWords-1 with integer division. Example: 501 words and
     * a bar value of 500 gives 500 * 500 / 1000 = word 250; value 1000 gives the last word.
     */
    private int getWordPositionByProgressBarValue(int progressBarValue) {
        int wordPosition;
        
        if (mReadingSession == null) {
            wordPosition = 0;
        }
        else {
            wordPosition = (mReadingSession.mNumWords - 1) * progressBarValue / PROGRESS_BAR_MAX_VALUE;
        }
        
        return wordPosition;
    }
    
    /**
     * Inverse of the mapping above. Example: word 250 of 501 gives 250 * 1000 / 500 = 500.
     */
    private int getProgressBarValueByWordPosition(int wordPosition) {
        int progressBarValue = 0;
        
        // A word of -1 means no word yet and leaves the bar at 0. Sessions of 0 or 1 words also
        // stay at 0, which keeps the divisor above zero.
        if (mReadingSession != null && wordPosition != -1 && mReadingSession.mNumWords > 1) {
            progressBarValue = wordPosition * PROGRESS_BAR_MAX_VALUE / (mReadingSession.mNumWords - 1);
        }
        
        return progressBarValue;
    }
    
    /**
     * Applies the session's typeface to the surrounding text views; an id that ReaderTypeface
     * cannot resolve leaves their current typeface.
     */
    private void updateTypeface(int typeface) {
        Typeface tf = ReaderTypeface.getTypeface(typeface);
        
        if (tf != null) {
            mAboveTextView.setTypeface(tf);
            mBelowTextView.setTypeface(tf);
        }
    }
    
    private void updateProgressBar(int currentWord) {
        int progress = getProgressBarValueByWordPosition(currentWord);
        mProgressBar.setProgress(progress);
    }
    
    /**
     * Resets the block window to "nothing loaded" so the first loadReadingBlocks call always
     * starts a load.
     */
    private void initReadingBlocksVars() {
        mReadingBlocksLoaded = false;
        mReadingBlocksIsLoading = false;
        mReadingBlocksMinWord = 0;
        mReadingBlocksMaxWord = 0;
        mReadingBlocksNumBlocks = 0;
        mReadingBlocksStartIndex = 0;
        mReadingBlocksEndIndex = 0;
    }
    
    /**
     * Starts a background block load only when needed. That is when nothing is loaded yet, or,
     * with no load running, when the word has passed below mReadingBlocksMinWord or above
     * mReadingBlocksMaxWord and there are more blocks on that side.
     */
    private void loadReadingBlocks(int wordPosition, boolean showProgressDialog) {
        boolean load = false;
        
        // The first load is started even if another is running, since the loading flag is not
        // checked in this branch.
        if (!mReadingBlocksLoaded) {
            load = true;
        }
        else if (!mReadingBlocksIsLoading) {
            // Example: window with min 100 and max 1099 over blocks 0..2 of 5. Word 1200 reloads
            // because block 2 is not the last, while word 50 does not because block 0 is already
            // the first.
            if (wordPosition < mReadingBlocksMinWord && mReadingBlocksStartIndex > 0) {
                load = true;
            }
            else if (wordPosition > mReadingBlocksMaxWord && mReadingBlocksEndIndex < mReadingBlocksNumBlocks - 1) {
                load = true;
            }
        }
        
        if (load) {
            Integer word = wordPosition;
            // AsyncTask takes only Integer parameters here, so the dialog flag is sent as 1 or 0
            // after the word.
            Integer showDialog = (showProgressDialog) ? 1 : 0;
            GetReadingByWordPosition loadTask = new GetReadingByWordPosition();
            loadTask.execute(word, showDialog);
        }
    }
    
    /**
     * Binds a non-null mReadingSession to the view and the surrounding UI. It also records the
     * block count that loadReadingBlocks and GetReadingByWordPosition use to tell whether later
     * blocks exist.
     */
    private void newReadingSession() {
        mReaderView.setReadingSession(mReadingSession);
        updateTypeface(mReadingSession.mTypeface);
        updateProgressBar(mReadingSession.mCurrentWord);
        mReadingBlocksNumBlocks = mReadingSession.mReadingBlocks.getNumBlocks();
    }
    
    /**
     * New sessions take WPM, font size, typeface and theme from the stored preferences. The font
     * size preference is converted through ReaderFontSize before it is stored.
     */
    private void setDefaultPreferences(ReadingSession readingSession) {
        readingSession.mWordsPerMinute = mPreferences.getWPM();
        readingSession.mFontSize = ReaderFontSize.getFontSize(mContext, mPreferences.getFontSize());
        readingSession.mTypeface = mPreferences.getTypeface();
        readingSession.mReaderTheme = mPreferences.getReaderTheme();
    }
    
    /**
     * Turns a creation error code into a long toast; codes not listed here, including any
     * non-creation code, show the unexpected-error text.
     */
    private void showReadingSessionCreationError(int errorCode) {
        int errorStrId;
        
        switch (errorCode) {
            case ReadingSessionCreation.ERROR_NOTHING_TO_READ:
                errorStrId = R.string.toast_nothing_to_read_error;
                break;
            case ReadingSessionCreation.ERROR_GETTING_CONTENT_FROM_URL:
                errorStrId = R.string.toast_getting_content_from_url_error;
                break;
            case ReadingSessionCreation.ERROR_BOILERPIPE_PROCCESSING:
                errorStrId = R.string.toast_boilerpipe_proccessing_error;
                break;
            case ReadingSessionCreation.ERROR_FILE_MISSING:
                errorStrId = R.string.toast_file_missing;
                break;
            case ReadingSessionCreation.ERROR_FILE_CANNOT_READ:
                errorStrId = R.string.toast_file_can_not_read;
                break;
            case ReadingSessionCreation.ERROR_EPUB_PROCCESSING:
                errorStrId = R.string.toast_epub_proccessing_error;
                break;
            default:
                errorStrId = R.string.toast_unexpected_error;
        }
        
        String errorStr = mResources.getString(errorStrId);
        Toast.makeText(mContext, errorStr, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Picks the session source in order: the retained instance from a configuration change, then a
     * stored session index, then the EXTRA_TEXT, TXT, EPUB and PDF extras. Only the first source
     * found is used, and with none the session stays null.
     */
    private void loadReadingSession() {
        mRSM = new ReadingSessionManager(mContext);
        mReadingSession = null;
        Object data = getLastNonConfigurationInstance();
        
        if (data != null) {
            mReadingSession = (ReadingSession) data;
            // A retained session already carries its loaded Reading. Marking the blocks loaded
            // avoids a reload and dialog right after rotation.
            newReadingSession();
            
            if (mReadingSession != null && mReadingSession.mReading != null) {
                mReadingBlocksLoaded = true;
            }
        }
        else {
            Intent intent = getIntent();
            // An index of 0 or more opens a stored session, rebuilding it first when UpdateManager
            // reports it needs an update. Otherwise it loads blocks around the saved word
            // directly.
            int savedSessionIndex = intent.getIntExtra("com.torriren.app.fastreader.SESSIONINDEX", -1);
            
            if (savedSessionIndex >= 0) {
                ReadingSession oldReadingSession = mRSM.getReadingSession(savedSessionIndex, true);
                
                if (UpdateManager.needsToBeUpdated(oldReadingSession)) {
                    UpdateReadingSessionTask task = new UpdateReadingSessionTask();
                    task.execute(oldReadingSession);
                }
                else {
                    mReadingSession = oldReadingSession;
                    newReadingSession();
                    loadReadingBlocks(mReadingSession.mCurrentWord, true);
                }
            }
            else {
                // Shared text takes precedence over the file extras; the text task itself decides
                // between URL and plain text.
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                
                if (text != null) {
                    CreateReadingSessionFromText task = new CreateReadingSessionFromText();
                    task.execute(text);
                }
                else {
                    String fileTxt = intent.getStringExtra("com.torriren.app.fastreader.TXTFILE");
                    
                    if (fileTxt != null) {
                        CreateReadingSessionFromTxtFile task = new CreateReadingSessionFromTxtFile();
                        task.execute(fileTxt);
                    }
                    else {
                        String fileEPub = intent.getStringExtra("com.torriren.app.fastreader.EPUBFILE");
                        
                        if (fileEPub != null) {
                            CreateReadingSessionFromEPubFile task = new CreateReadingSessionFromEPubFile();
                            task.execute(fileEPub);
                        }
                        else {
                            String filePdf = intent.getStringExtra("com.torriren.app.fastreader.PDFFILE");
                            
                            if (filePdf != null) {
                                CreateReadingSessionFromPdfFile task = new CreateReadingSessionFromPdfFile();
                                task.execute(filePdf);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs after the save or discard tasks finish. Home clears the back stack above MainActivity
     * before this activity finishes, and exit only finishes.
     */
    private void performAction(int action) {
        switch (action) {
            case ACTION_NO_ACTION:
                break;
            case ACTION_GO_TO_HOME:
                Intent intent = new Intent(ReaderActivity.this, MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one
                // over it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case ACTION_EXIT:
                finish();
                break;
        }
    }
    
    /**
     * Receives ReaderView state messages on the main thread. Every message carries the reading
     * state, WPM label and current word. Pause messages may add the word's top and bottom on
     * screen for the text layout.
     */
    private Handler mHandler = new Handler() {
        
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int readingState = data.getInt(KEY_READING_STATE);
            String wpmLabel = data.getString(KEY_WPM_LABEL);
            int currentWord = data.getInt(KEY_CURRENT_WORD);
            
            // While running, blocks load without a dialog so playback is not interrupted, and a
            // negative word skips the load check.
            if (readingState == STATE_READING_RUNNING) {
                if (currentWord >= 0) {
                    loadReadingBlocks(currentWord, false);
                }
                
                mControlsLayer.setVisibility(View.GONE);
                enableLockScreen(false);
            }
            else {
                // Paused and ready states may load blocks with a dialog. The without-text state
                // only shows the controls and the WPM label.
                if (readingState == STATE_READING_PAUSE || readingState == STATE_READING_READY) {
                    if (currentWord >= 0) {
                        loadReadingBlocks(currentWord, true);
                    }
                }
                
                mControlsLayer.setVisibility(View.VISIBLE);
                mWPMTextView.setText(wpmLabel);
                
                // Only pause moves the bar and the surrounding text. The bar is updated even for
                // word -1, which maps it to 0.
                if (readingState == STATE_READING_PAUSE) {
                    int progress = getProgressBarValueByWordPosition(currentWord);
                    mProgressBar.setProgress(progress);
                    
                    if (currentWord >= 0) {                        
                        int wordTop = data.getInt(KEY_WORD_TOP, -1);
                        int wordBottom = data.getInt(KEY_WORD_BOTTOM, -1);
                        
                        // The text is laid out only when both coordinates arrived; the -1 defaults
                        // mean the view did not send them.
                        if (wordTop >= 0 && wordBottom >= 0) {
                            updateTextHeight(wordTop, wordBottom);
                            updateText(currentWord);
                        }
                    }
                }
                
                // Stopping playback clears the flags added in the running branch, so the screen
                // can sleep and the keyguard can return.
                enableLockScreen(true);
            }
        }
    };
    
    /**
     * Tap toggles play through ReaderView.play. Vertical flings step one sentence. Both return
     * false and leave the event unconsumed.
     */
    private class TextContainerGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        public boolean onSingleTapUp(MotionEvent e) {
            mReaderView.play();
            return false;
        }
        
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();
            // Absolute travel on each axis between the fling's start and end events; a tie counts
            // as vertical.
            float difY = Math.abs(y1 - y2);
            float difX = Math.abs(x1 - x2);
            
            // Only vertical flings move between sentences
            if (!(difY < difX)) {
                // A downward fling, with positive velocity, goes back a sentence and an upward one
                // goes forward; zero vertical velocity does nothing.
                if (velocityY > 0) {
                    mReaderView.goToPreviousSentence();
                }
                else if (velocityY < 0) {
                    mReaderView.goToNextSentence();
                }
            }
            
            return false;
        }
    }
    
    /**
     * Builds a Reading from the block containing the word plus the blocks before and after it,
     * when those exist. It then gives that Reading to the session and the view and sets new reload
     * thresholds. The loading flag blocks further reloads in loadReadingBlocks until onPostExecute
     * clears it.
     */
    private class GetReadingByWordPosition extends AsyncTask<Integer, Void, Void> {
        
        private boolean mShowProgressDialog = false;
        
        protected void onPreExecute() {
            // Set on the main thread before the worker starts, so a second handler message cannot
            // queue another reload meanwhile.
            mReadingBlocksIsLoading = true;
        }
        
        protected Void doInBackground(Integer... params) {
            if (params != null && params.length != 0) {
                Integer word = params[0];
                if (word != null) {
                    int wordPosition = word.intValue();
                    // A negative word, such as the -1 used for new sessions, looks up block 0. The
                    // original value is still passed to setReading.
                    int blockPosition = (wordPosition >= 0) ? wordPosition : 0;
                    
                    // Expects the dialog flag as the second parameter, as loadReadingBlocks sends
                    // it.
                    Integer showDialog = params[1];
                    if (showDialog != null) {
                        mShowProgressDialog = showDialog.intValue() != 0;
                        // The dialog can only be shown on the main thread, so the worker asks for
                        // it through publishProgress and onProgressUpdate.
                        publishProgress();
                        
                        if (mReadingSession != null && mReadingSession.mReadingBlocks != null) {
                            // Both indexes start at the found block and are widened below when
                            // neighbours are added.
                            TextBlock tb = mReadingSession.mReadingBlocks.getTextBlockByWordPosition(blockPosition);
                            int startIndex = tb.mIndex;
                            int endIndex = startIndex;
                            
                            String newText = tb.mText;
                            int globalStartWord = tb.mStartWord;
                            int globalEndWord = tb.mEndWord;
                            
                            mReadingBlocksStartIndex = startIndex;
                            mReadingBlocksEndIndex = endIndex;
                            
                            // The previous block's text goes in front, and the window's first word
                            // becomes that block's start word.
                            if (startIndex > 0) {
                                tb = mReadingSession.mReadingBlocks.getTextBlock(startIndex - 1);
                                newText = tb.mText + newText;
                                globalStartWord = tb.mStartWord;
                                mReadingBlocksStartIndex = startIndex - 1;
                            }
                            
                            // The next block is added only if the found block is not the last,
                            // judged by the count cached in newReadingSession.
                            if (startIndex < mReadingBlocksNumBlocks - 1) {
                                tb = mReadingSession.mReadingBlocks.getTextBlock(startIndex + 1);
                                newText += tb.mText;
                                globalEndWord = tb.mEndWord;
                                mReadingBlocksEndIndex = endIndex + 1;
                            }
                            
                            // The view gets the new Reading and the requested word together, so
                            // the displayed word and its text match.
                            Reading newReading = new Reading(newText, globalStartWord, globalEndWord);
                            mReadingSession.mReading = newReading;
                            mReaderView.setReading(newReading, wordPosition);
                            
                            int numWordsInRange = newReading.mNumWords;
                            
                            // Example: 1200 words from global word 0 to 1199 gives min 100 and max
                            // 1099. With only 150 words from 0, both become 75, so any move away
                            // from the middle can trigger a reload if more blocks exist.
                            if (numWordsInRange < 2 * READING_BLOCKS_MARGIN_WORDS) {
                                mReadingBlocksMinWord = globalStartWord + numWordsInRange/2;
                                mReadingBlocksMaxWord = mReadingBlocksMinWord;
                            }
                            else {
                                mReadingBlocksMinWord = globalStartWord + READING_BLOCKS_MARGIN_WORDS;
                                mReadingBlocksMaxWord = globalEndWord - READING_BLOCKS_MARGIN_WORDS;
                            }
                            
                            mReadingBlocksLoaded = true;
                        }
                    }
                }
            }
            return null;
        }
        
        protected void onProgressUpdate(Void... values) {
            if (mShowProgressDialog) {
                showDialog(DIALOG_PROGRESS_GET_READING);
            }
        }
        
        protected void onPostExecute(Void result) {
            // Cleared on the main thread, allowing the next threshold crossing to load again; the
            // dialog is removed only if this task showed it.
            mReadingBlocksIsLoading = false;
            
            if (mShowProgressDialog) {
                removeDialog(DIALOG_PROGRESS_GET_READING);
            }
        }
    }
    
    /**
     * Deletes the stored content of the current session on a worker thread behind a progress
     * dialog, then runs the requested action.
     */
    private class DiscardReading extends AsyncTask<Integer, Void, Void> {
        
        private int mAction = ACTION_NO_ACTION;
        
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS_DISCARD_READING);
        }
        
        protected Void doInBackground(Integer... params) {
            if (params != null && params.length > 0) {
                // The action is recorded in the worker and read in onPostExecute; with no
                // parameter it stays NO_ACTION.
                mAction = params[0];
            }
            
            if (mReadingSession != null) {
                mRSM.deleteContent(mReadingSession);
            }
            
            return null;
        }
        
        protected void onPostExecute(Void result) {
            removeDialog(DIALOG_PROGRESS_DISCARD_READING);
            // The action runs after the dialog is removed, so finishing the activity does not
            // leave the dialog showing.
            performAction(mAction);
        }
    }
    
    /**
     * Saves the current session through the session manager behind a progress dialog. It reports
     * the result in a toast and then runs the requested action, whether or not the save succeeded.
     */
    private class SaveReading extends AsyncTask<Integer, Void, Boolean> {
        
        private int mAction = ACTION_NO_ACTION;
        
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS_SAVE_READING);
        }
        
        protected Boolean doInBackground(Integer... params) {
            boolean success = false;
            
            if (params != null && params.length > 0) {
                mAction = params[0];
            }
            
            if (mReadingSession != null) {
                // The view's position and settings are copied into the session right before
                // saving, so the stored word is the one on screen.
                mReaderView.updateReadingSession(mReadingSession);
                success = mRSM.saveReadingSession(mReadingSession);
            }
            
            return success;
        }
        
        protected void onPostExecute(Boolean result) {
            removeDialog(DIALOG_PROGRESS_SAVE_READING);
            
            // The manager's boolean result picks the saved or not-saved message; with no session
            // the result is false.
            String text = (result) ? mResources.getString(R.string.toast_reading_saved) :
                        mResources.getString(R.string.toast_reading_not_saved);
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            
            performAction(mAction);
        }
    }
    
    /**
     * Creates a session from shared text on a worker thread. If the string parses as a
     * java.net.URL, meaning it starts with a known protocol, the content is fetched from that
     * address; otherwise the text itself is read.
     */
    private class CreateReadingSessionFromText extends AsyncTask<String, Void, ReadingSession> {
        
        private ReadingSessionCreation mCreator;
        
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS_NEW_SESSION);
        }
        
        protected ReadingSession doInBackground(String... params) {
            ReadingSession readingSession = null;
            
            if (params != null && params.length != 0) {
                String text = params[0];
                if (text != null) {
                    try {
                        URL url = new URL(text);
                        mCreator = new ReadingSessionFromUrl(mVersionNumber, url, mRSM);
                    }
                    catch (MalformedURLException ex) {
                        mCreator = new ReadingSessionFromText(mVersionNumber, text, mRSM);
                    }
                    // The creator records any error itself. onPostExecute checks hasError instead
                    // of the returned session.
                    readingSession = mCreator.createReadingSession();
                }
            }
            
            return readingSession;
        }
        
        protected void onPostExecute(ReadingSession result) {
            removeDialog(DIALOG_PROGRESS_NEW_SESSION);
            // The session is stored even on error. On success it gets the default preferences and
            // is bound, and blocks load from the start via word -1.
            mReadingSession = result;
            
            if (mCreator.hasError()) {
                showReadingSessionCreationError(mCreator.getError());
            }
            else {
                setDefaultPreferences(mReadingSession);
                newReadingSession();
                loadReadingBlocks(-1, true);
            }
        }
    }
    
    /**
     * Same flow as the text task for a TXT file path; this creator gets no session manager.
     */
    private class CreateReadingSessionFromTxtFile extends AsyncTask<String, Void, ReadingSession> {
        
        private ReadingSessionFromTxtFile mCreator;
        
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS_NEW_SESSION);
        }
        
        protected ReadingSession doInBackground(String... params) {
            ReadingSession readingSession = null;
            
            if (params != null && params.length != 0) {
                String filePath = params[0];
                if (filePath != null) {
                    mCreator = new ReadingSessionFromTxtFile(mVersionNumber, filePath);
                    readingSession = mCreator.createReadingSession();
                }
            }
            
            return readingSession;
        }
        
        protected void onPostExecute(ReadingSession result) {
            removeDialog(DIALOG_PROGRESS_NEW_SESSION);
            mReadingSession = result;
            
            if (mCreator.hasError()) {
                showReadingSessionCreationError(mCreator.getError());
            }
            else {
                setDefaultPreferences(mReadingSession);
                newReadingSession();
                loadReadingBlocks(-1, true);
            }
        }
    }
    
    /**
     * EPUB variant whose creator reports progress strings during the build, shown in the creation
     * dialog.
     */
    private class CreateReadingSessionFromEPubFile extends AsyncTask<String, String, ReadingSession> {
        
        private ReadingSessionFromEPubFile mCreator;
        
        /**
         * Created with the task on the main thread, so the creator's messages are handled there
         * and forwarded through publishProgress to onProgressUpdate. Each message's obj is taken
         * as a String.
         */
        private Handler mProgressHandler = new Handler() {
            public void handleMessage(Message msg) {
                String progress = (String) msg.obj;
                publishProgress(progress);
            }
        };
        
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS_NEW_SESSION);
        }
        
        protected ReadingSession doInBackground(String... params) {
            ReadingSession readingSession = null;
            
            if (params != null && params.length != 0) {
                String filePath = params[0];
                if (filePath != null) {
                    // The handler is passed in so the creator can post progress while it runs on
                    // the worker thread.
                    mCreator = new ReadingSessionFromEPubFile(mVersionNumber, filePath, mProgressHandler);
                    readingSession = mCreator.createReadingSession();
                }
            }
            
            return readingSession;
        }
        
        protected void onPostExecute(ReadingSession result) {
            removeDialog(DIALOG_PROGRESS_NEW_SESSION);
            mReadingSession = result;
            
            if (mCreator.hasError()) {
                showReadingSessionCreationError(mCreator.getError());
            }
            else {
                setDefaultPreferences(mReadingSession);
                newReadingSession();
                loadReadingBlocks(-1, true);
            }
        }
        
        protected void onProgressUpdate(String... values) {
            if (values != null && values.length != 0) {
                String progress = values[0];
                if (progress != null && progress.length() != 0) {
                    String format = mResources.getString(R.string.dialog_new_session_with_progress);
                    // Empty or null progress strings leave the dialog text unchanged; others are
                    // put into the progress format string.
                    String text = String.format(format, progress);
                    mCreatingSessionDialog.setMessage(text);
                }
            }
        }
    }
    
    /**
     * PDF variant of the creation task, following the same flow and error handling as the text and
     * TXT tasks.
     */
    private class CreateReadingSessionFromPdfFile extends AsyncTask<String, Void, ReadingSession> {
        
        private ReadingSessionFromPdfFile mCreator;
        
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS_NEW_SESSION);
        }
        
        protected ReadingSession doInBackground(String... params) {
            ReadingSession readingSession = null;
            
            if (params != null && params.length != 0) {
                String filePath = params[0];
                if (filePath != null) {
                    mCreator = new ReadingSessionFromPdfFile(mVersionNumber, filePath, mRSM);
                    readingSession = mCreator.createReadingSession();
                }
            }
            
            return readingSession;
        }
        
        protected void onPostExecute(ReadingSession result) {
            removeDialog(DIALOG_PROGRESS_NEW_SESSION);
            mReadingSession = result;
            
            if (mCreator.hasError()) {
                showReadingSessionCreationError(mCreator.getError());
            }
            else {
                setDefaultPreferences(mReadingSession);
                newReadingSession();
                loadReadingBlocks(-1, true);
            }
        }
    }
    
    /**
     * Rebuilds a stored session from its original source with a creator chosen by the source type.
     * Stored text comes back through the manager, and a URL is parsed again from the saved source
     * path. On success the rebuilt session takes the old place and settings.
     */
    private class UpdateReadingSessionTask extends AsyncTask<ReadingSession, String, ReadingSession> {
        
        private ReadingSessionCreation mCreator;
        /**
         * The stored session being rebuilt; onPostExecute takes its index, word and display
         * settings from here.
         */
        ReadingSession mOldSession;
        
        /**
         * Built with the task on the main thread; forwards progress from the EPUB creator to
         * onProgressUpdate.
         */
        private Handler mProgressHandler = new Handler() {
            public void handleMessage(Message msg) {
                String progress = (String) msg.obj;
                publishProgress(progress);
            }
        };
        
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS_UPDATE_SESSION);
        }
        
        protected ReadingSession doInBackground(ReadingSession... params) {
            ReadingSession readingSession = null;
            
            if (params != null && params.length != 0) {
                mOldSession = params[0];
                if (mOldSession != null) {
                    int sourceType = mOldSession.mSourceType;
                    
                    // Text sources need their stored content; without it the task returns early
                    // with no creator.
                    if (sourceType == ReadingSession.SRCTYPE_FROM_TEXT) {
                        String text = mRSM.getContent(mOldSession);
                        
                        if (text != null) {
                            mCreator = new ReadingSessionFromText(mVersionNumber, text, mRSM);
                        }
                        else {
                            return null;
                        }
                    }
                    else if (sourceType == ReadingSession.SRCTYPE_FROM_URL) {
                        // Any failure to rebuild the URL from the saved path also returns early
                        // with no creator.
                        try {
                            URL url = new URL(mOldSession.mSourcePath);
                            mCreator = new ReadingSessionFromUrl(mVersionNumber, url, mRSM);
                        }
                        catch (Exception ex) {
                            return null;
                        }
                    }
                    else if (sourceType == ReadingSession.SRCTYPE_FROM_TEXT_FILE) {
                        mCreator = new ReadingSessionFromTxtFile(mVersionNumber, mOldSession.mSourcePath);
                    }
                    else if (sourceType == ReadingSession.SRCTYPE_FROM_EPUB_FILE) {
                        mCreator = new ReadingSessionFromEPubFile(mVersionNumber, mOldSession.mSourcePath, mProgressHandler);
                    }
                    else if (sourceType == ReadingSession.SRCTYPE_FROM_PDF_FILE) {
                        mCreator = new ReadingSessionFromPdfFile(mVersionNumber, mOldSession.mSourcePath, mRSM);
                    }
                    else {
                        return null;
                    }
                    
                    // Runs the chosen creator; its own errors are read later through hasError in
                    // onPostExecute.
                    readingSession = mCreator.createReadingSession();
                }
            }
            
            return readingSession;
        }
        
        /**
         * The old entry is replaced only when the rebuild succeeds, so a failed one leaves the
         * saved reading as it was. With no creator, as for missing stored text, the error is the
         * unexpected one.
         */
        protected void onPostExecute(ReadingSession result) {
            removeDialog(DIALOG_PROGRESS_UPDATE_SESSION);
            
            mReadingSession = result;
            
            if (mCreator == null || mCreator.hasError()) {
                showReadingSessionCreationError(mCreator == null ? 0 : mCreator.getError());
            }
            else {
                // The old entry is removed before the rebuilt session is saved.
                mRSM.removeReadingSession(mOldSession.mSessionIndex);
                
                // The rebuilt session keeps the reader's place and display choices instead of the
                // preference defaults used for new sessions.
                mReadingSession.mCurrentWord = mOldSession.mCurrentWord;
                mReadingSession.mWordsPerMinute = mOldSession.mWordsPerMinute;
                mReadingSession.mFontSize = mOldSession.mFontSize;
                mReadingSession.mTypeface = mOldSession.mTypeface;
                mReadingSession.mReaderTheme = mOldSession.mReaderTheme;
                
                mRSM.saveReadingSession(mReadingSession);
                
                // A non-null index marks the session as stored. prepareMenuDialog and the exit
                // button then treat it as a saved reading rather than one to discard.
                mReadingSession.mSessionIndex = 0;
                
                newReadingSession();
                // Blocks load around the carried-over word, with a dialog, as for a stored session
                // that needs no update.
                loadReadingBlocks(mReadingSession.mCurrentWord, true);
            }
        }
        
        protected void onProgressUpdate(String... values) {
            if (values != null && values.length != 0) {
                String progress = values[0];
                if (progress != null && progress.length() != 0) {
                    String format = mResources.getString(R.string.dialog_update_session_with_progress);
                    String text = String.format(format, progress);
                    // Updates the dialog kept in mUpdatingSessionDialog with the progress text,
                    // skipping empty or null strings.
                    mUpdatingSessionDialog.setMessage(text);
                }
            }
        }
    }
}
