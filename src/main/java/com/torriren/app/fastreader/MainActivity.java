/*
 * Home screen: it lists the saved readings and starts the reader, the file browser or the
 * settings. loadSessions rebuilds the shared mSessions list from a new ReadingSessionManager each
 * time the screen resumes, and the adapter shows that same list. A list position is therefore both
 * the session's index in the manager and the index sent to the reader or passed to delete. While a
 * row's actions are shown, taps and Back only hide them, and each action also ends by hiding them.
 */
package com.torriren.app.fastreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torriren.app.fastreader.clipboard.ClipboardHelper;
import com.torriren.app.fastreader.reading.session.ReadingSession;
import com.torriren.app.fastreader.reading.session.ReadingSessionManager;

import java.util.ArrayList;

/**
 * Home screen: the saved readings, newest first, and the buttons that start a new one. A long
 * press shows the action row of a reading; a tap elsewhere or Back clears it.
 */
public class MainActivity extends Activity {

    private Resources mResources;
    /**
     * Set only in loadSessions, which onResume always runs, so it exists before any delete dialog
     * can appear.
     */
    private ReadingSessionManager mRSM;
    /**
     * The adapter holds this same list, so clearing and refilling it, then calling
     * notifyDataSetChanged, updates the screen.
     */
    private ArrayList<ReadingSession> mSessions;
    private ReadingSessionAdapter mAdapter;

    private ListView mSessionsList;
    private View mSessionsHeader;
    private View mSessionsFooter;
    private TextView mWithoutSessionsText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mResources = getResources();
        mSessions = new ArrayList<ReadingSession>();
        mAdapter = new ReadingSessionAdapter(this, this, mSessions);

        mSessionsHeader = findViewById(R.id.sessions_header);
        mSessionsFooter = findViewById(R.id.sessions_footer);
        mWithoutSessionsText = (TextView) findViewById(R.id.without_sessions_text);
        mWithoutSessionsText.setText(mResources.getString(R.string.main_howto_text_1) + "\n\n"
                + mResources.getString(R.string.main_howto_text_2));

        mSessionsList = (ListView) findViewById(R.id.sessions_container);
        mSessionsList.setAdapter(mAdapter);
        mSessionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while the action row is shown only hides the row. It doesn't open the
                // reading.
                if (mAdapter.hasActions()) {
                    clearActions();
                }
                else {
                    Intent intent = new Intent(MainActivity.this, ReaderActivity.class);
                    // Works because loadSessions adds sessions in manager order, so the row
                    // position is the session index.
                    intent.putExtra("com.torriren.app.fastreader.SESSIONINDEX", position);
                    startActivity(intent);
                }
            }
        });
        mSessionsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.showActions(position, view.getHeight());
                mAdapter.notifyDataSetChanged();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        findViewById(R.id.fromclipboard_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardHelper clipboard = ClipboardHelper.createInstance(MainActivity.this);
                // text is null when the clipboard holds no text, which leads to the toast below.
                String text = clipboard.hasText() ? clipboard.getText() : null;

                if (text != null) {
                    Intent intent = new Intent(MainActivity.this, ReaderActivity.class);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(MainActivity.this, R.string.toast_clipboard_without_text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.selectFile_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FileExplorerActivity.class));
            }
        });

        findViewById(R.id.prefs_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FastReaderPreferenceActivity.class));
            }
        });
    }

    /**
     * The list is read again each time the screen comes back, so a reading saved in the reader
     * shows at the top.
     */
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so this is where the first load happens too.
        loadSessions();
    }

    public void onBackPressed() {
        // Back first hides an open action row and leaves the screen only when none is shown.
        if (mAdapter.hasActions()) {
            clearActions();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Asks first; yes removes the reading and its files.
     */
    public void deleteReadingSession(final int position) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_confirm_delete)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is handed to the manager as the session index, and the
                        // boolean result picks the toast.
                        int textId = mRSM.removeReadingSession(position) ? R.string.toast_reading_deleted
                                : R.string.toast_reading_not_deleted;
                        Toast.makeText(MainActivity.this, textId, Toast.LENGTH_SHORT).show();
                        // Reloading refreshes the list and also hides the action row, since
                        // loadSessions clears actions.
                        loadSessions();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the no button hides the row here. Yes hides it through the reload.
                        clearActions();
                    }
                })
                .show();
    }

    /**
     * Shares the words read so far in the reading and the time they take at its speed.
     */
    public void shareProgress(int position) {
        ReadingSession session = mSessions.get(position);
        // mCurrentWord is a zero-based index, so adding 1 gives the count read so far. For
        // example, index 599 shares 600 words.
        String msg = SharedMessage.getReadingMessageToShare(mResources, session.mCurrentWord + 1, session.mWordsPerMinute);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mResources.getString(R.string.message_to_share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, mResources.getString(R.string.chooser_title)));
        clearActions();
    }

    private void clearActions() {
        mAdapter.clearActions();
        mAdapter.notifyDataSetChanged();
    }

    private void loadSessions() {
        // A new manager is made on every load, so the list reflects what was saved while this
        // screen was hidden.
        mRSM = new ReadingSessionManager(this);
        mSessions.clear();
        int n = mRSM.getNumReadingSessions();
        for (int i = 0; i < n; i++) {
            mSessions.add(mRSM.getReadingSession(i, false));
        }
        // Actions are cleared on every reload because positions may have shifted after a delete or
        // a new saved reading.
        mAdapter.clearActions();
        mAdapter.notifyDataSetChanged();

        boolean empty = mSessions.isEmpty();
        // With no readings, only the how-to text shows. The list, header and footer are hidden
        // together.
        mWithoutSessionsText.setVisibility(empty ? View.VISIBLE : View.GONE);
        mSessionsList.setVisibility(empty ? View.GONE : View.VISIBLE);
        mSessionsHeader.setVisibility(empty ? View.GONE : View.VISIBLE);
        mSessionsFooter.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
