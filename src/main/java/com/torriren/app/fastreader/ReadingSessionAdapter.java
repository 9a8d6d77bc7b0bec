/*
 * Supplies the rows of a list of reading sessions. Each row is either a summary (text, source icon
 * and label, progress text and bar) or, at the single position chosen by showActions, an action
 * row whose delete and share buttons call MainActivity with that position. Position -1 means no
 * action row is shown. Two view types let the list recycle each kind of row separately, so a
 * recycled view always matches the kind of row being drawn. The adapter keeps a reference to the
 * caller's list, so later changes to that list show up in getCount and getView.
 */
package com.torriren.app.fastreader;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torriren.app.fastreader.reading.session.ReadingSession;

import java.util.ArrayList;

public class ReadingSessionAdapter extends BaseAdapter {

    /**
     * Receives the delete and share callbacks and supplies the colors for the progress text.
     */
    private MainActivity mActivity;
    private Resources mResources;
    private ArrayList<ReadingSession> mSessions;

    private LayoutInflater mInflater;
    /**
     * Position of the row drawn as an action row, or -1 when there is none. getItemViewType and
     * getView both compare against it.
     */
    private int mActionsPosition;
    /**
     * Height for the action row; 0 keeps the height the inflated layout gives it.
     */
    private int mActionsHeight;

    public ReadingSessionAdapter(Context context, MainActivity activity, ArrayList<ReadingSession> items) {
        mActivity = activity;
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);
        mSessions = items;
        // Starts with no action row and no forced height.
        mActionsPosition = -1;
        mActionsHeight = 0;
    }

    @Override
    public int getCount() {
        return mSessions.size();
    }

    @Override
    public Object getItem(int position) {
        return mSessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so the ids of later rows shift when a session is removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a summary row and type 1 is the action row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the layout choice in getView, because the list only hands back a recycled
        // view of the same type.
        return mActionsPosition == position ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflating with a null parent means the root layout params from the XML are not applied.
        // The action row sets its own params when a height is known.
        if (v == null) {
            if (mActionsPosition == position) {
                v = mInflater.inflate(R.layout.session_list_actions, null);
            }
            else {
                v = mInflater.inflate(R.layout.session_list_item, null);
            }
        }

        if (mActionsPosition == position) {
            if (mActionsHeight > 0)
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mActionsHeight));

            // A final copy is captured by both click listeners, so each button reports the
            // position this row was built for.
            final int pos = position;
            ImageButton delete = (ImageButton) v.findViewById(R.id.action_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.deleteReadingSession(pos);
                }
            });

            ImageButton share = (ImageButton) v.findViewById(R.id.action_share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.shareProgress(pos);
                }
            });
        }
        else {
            // A null entry leaves the inflated or recycled view as it is, without filling it.
            ReadingSession session = mSessions.get(position);
            if (session != null) {
                TextView text = (TextView) v.findViewById(R.id.item_text);
                ImageView sourceIcon = (ImageView) v.findViewById(R.id.item_source_icon);
                TextView source = (TextView) v.findViewById(R.id.item_source);

                // The source type decides which text is shown, which icon is used and what the
                // source label says.
                switch (session.mSourceType) {
                    case ReadingSession.SRCTYPE_FROM_TEXT:
                        text.setText(session.mInitialText);
                        sourceIcon.setImageResource(R.drawable.imgbutton_clipboard);
                        source.setText("Clipboard");
                        break;
                    case ReadingSession.SRCTYPE_FROM_URL:
                        text.setText(session.mInitialText);
                        sourceIcon.setImageResource(R.drawable.imgbutton_src_www);
                        String sTrimmedURL = session.mSourcePath.replaceAll("(^https?://)", "");
                        source.setText(sTrimmedURL);
                        break;
                    case ReadingSession.SRCTYPE_FROM_TEXT_FILE:
                        text.setText(session.mInitialText);
                        sourceIcon.setImageResource(R.drawable.imgbutton_src_file);
                        source.setText(session.mSourcePath);
                        break;
                    // EPUB and PDF rows show the session title instead of the initial text. For
                    // PDF, a null title falls back to a string resource.
                    case ReadingSession.SRCTYPE_FROM_EPUB_FILE:
                        text.setText(session.mTitle);
                        sourceIcon.setImageResource(R.drawable.imgbutton_src_file);
                        source.setText(session.mSourcePath);
                        break;
                    case ReadingSession.SRCTYPE_FROM_PDF_FILE:
                        if (session.mTitle == null)
                            text.setText(mResources.getString(R.string.readinglist_unknown_title));
                        else
                            text.setText(session.mTitle);
                        sourceIcon.setImageResource(R.drawable.imgbutton_src_file);
                        source.setText(session.mSourcePath);
                        break;
                    default:
                        text.setText(session.mInitialText);
                        sourceIcon.setImageResource(R.drawable.imgbutton_src_file);
                        source.setText("undefined source");
                        break;
                }

                TextView progressText = (TextView) v.findViewById(R.id.item_progresstext);
                // Adds one to mCurrentWord. With mCurrentWord 9 and mNumWords 200, the text reads
                // "10/200".
                String progressString = new StringBuilder().append(session.mCurrentWord + 1).append("/").append(session.mNumWords).toString();

                int progressTextColor = mActivity.getResources().getColor(R.color.base_color_yellow);
                int progressShadowColor = mActivity.getResources().getColor(R.color.base_color_blue);

                progressText.setText(progressString);
                progressText.setTextColor(progressTextColor);
                progressText.setShadowLayer(0.5f, 1.0f, 1.0f, progressShadowColor);

                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.item_progressbar);
                // The bar uses the same values as the text, so the example above fills 10 of 200.
                progressBar.setMax(session.mNumWords);
                progressBar.setProgress(session.mCurrentWord + 1);
            }
        }

        return v;
    }

    /**
     * Only sets the position and keeps any earlier height. The list shows the change the next time
     * it asks for views.
     */
    public void showActions(int position) {
        mActionsPosition = position;
    }

    public void showActions(int position, int height) {
        mActionsPosition = position;
        mActionsHeight = height;
    }

    /**
     * Returns to the no-action-row state and drops the forced height.
     */
    public void clearActions() {
        mActionsPosition = -1;
        mActionsHeight = 0;
    }

    public boolean hasActions() {
        return mActionsPosition != -1;
    }
}
