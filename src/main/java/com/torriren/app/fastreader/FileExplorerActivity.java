/*
 * Lets the user walk the device's folders and start the reader on a supported file. Every folder
 * change goes through showDir, which refills the adapter's list, so entries at position 2 and up
 * always match the folder shown now. openEntry turns a tapped position into one of four actions:
 * go to the root, go up, open a folder, or start ReaderActivity. PDFs can first show a one-time
 * support dialog, and only its open button turns that dialog off for later.
 */
package com.torriren.app.fastreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user browse folders and open a .txt, .epub or .pdf file in the reader. Each folder is
 * listed as a root entry, an up entry, its folders, then its supported files, each sorted by name.
 */
public class FileExplorerActivity extends Activity {

    /**
     * EXTENSIONS, EXTRAS and FILE_ICONS are parallel arrays indexed by the file type from
     * getFileType. Index 0 is text, 1 is EPUB and 2 is PDF, so the three arrays must keep the same
     * order and length.
     */
    private static final String[] EXTENSIONS = { ".txt", ".epub", ".pdf" };
    private static final String[] EXTRAS = {
            "com.torriren.app.fastreader.TXTFILE",
            "com.torriren.app.fastreader.EPUBFILE",
            "com.torriren.app.fastreader.PDFFILE" };
    private static final int[] FILE_ICONS = { R.drawable.ic_file_txt, R.drawable.ic_file_epub, R.drawable.ic_file_pdf };
    /**
     * Must equal the index of ".pdf" in EXTENSIONS, because openEntry compares getFileType's
     * result with it.
     */
    private static final int PDF = 2;

    private Resources mResources;
    private FastReaderPreferences mPreferences;
    private TextView mCurrentDirText;
    private TextView mErrorText;
    private FileAdapter mAdapter;
    /**
     * The folder now listed. The up entry reads it, and showDir sets it even when the folder can't
     * be listed.
     */
    private File mCurrentDir;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);

        mResources = getResources();
        mPreferences = new FastReaderPreferences(getApplicationContext());
        mCurrentDirText = (TextView) findViewById(R.id.current_dir);
        mErrorText = (TextView) findViewById(R.id.file_explorer_error);

        mAdapter = new FileAdapter();
        ListView list = (ListView) findViewById(R.id.file_container);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(position);
            }
        });

        // Browsing starts at the external storage folder, which also makes that folder the first
        // current directory.
        showDir(Environment.getExternalStorageDirectory());
    }

    private void openEntry(int position) {
        // Positions 0 and 1 are always the root and up entries, whatever the folder holds, so real
        // entries start at position 2.
        if (position == 0) {
            showDir(new File("/"));
        }
        else if (position == 1) {
            File parent = mCurrentDir.getParentFile();
            // getParentFile returns null at the root, so going up from "/" lists "/" again instead
            // of failing.
            showDir(parent != null ? parent : mCurrentDir);
        }
        else {
            // Drops the two fixed entries from the position: for example, position 3 is mFiles
            // index 1.
            File file = mAdapter.mFiles.get(position - 2);
            int type = getFileType(file);

            // mFiles holds only folders and supported files, so a negative type here always means
            // a folder.
            if (type < 0) {
                showDir(file);
            }
            else if (type == PDF && mPreferences.getShowPdfSupportModal()) {
                showPdfModal(file);
            }
            else {
                openFile(file, type);
            }
        }
    }

    /**
     * Until the user chooses to open, a PDF first shows what its support is, with the choice of
     * sharing the app.
     */
    private void showPdfModal(final File file) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.file_explorer_modal);

        // Sharing leaves the preference alone, so the dialog comes back the next time a PDF is
        // tapped.
        dialog.findViewById(R.id.modal_share_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, mResources.getString(R.string.message_to_share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, SharedMessage.getPDFMessageToShare(mResources));
                startActivity(Intent.createChooser(intent, mResources.getString(R.string.chooser_title)));
            }
        });

        dialog.findViewById(R.id.modal_open_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The flag is saved and committed before the reader starts, so later PDF taps skip
                // the dialog.
                mPreferences.saveShowPdfSupportModal(false);
                mPreferences.commit();
                openFile(file, PDF);
            }
        });

        dialog.show();
    }

    private void openFile(File file, int type) {
        Intent intent = new Intent(this, ReaderActivity.class);
        // The extra's key tells the reader the format, and its value is the absolute path. For
        // example, type 0 puts the path under the TXTFILE key.
        intent.putExtra(EXTRAS[type], file.getAbsolutePath());
        startActivity(intent);
    }

    /**
     * A folder that can't be listed keeps the root and up entries and shows the error text.
     */
    private void showDir(File dir) {
        mCurrentDir = dir;
        // The path label and mCurrentDir change before the listing is tried, so a failed folder
        // still shows as current.
        mCurrentDirText.setText(dir.getAbsolutePath());
        mAdapter.mFiles.clear();

        // listFiles returns null when the folder can't be read or no longer exists. That case
        // leaves only the two fixed entries.
        File[] files = dir.listFiles();
        if (files == null) {
            mErrorText.setVisibility(View.VISIBLE);
        }
        else {
            mErrorText.setVisibility(View.GONE);
            // File.compareTo orders by abstract path, so each group below comes out sorted by
            // name. Both loops walk this one sorted array.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory())
                    mAdapter.mFiles.add(f);
            }
            for (File f : files) {
                // Files without a supported extension are left out, and folders were added in the
                // loop before, so they come first.
                if (!f.isDirectory() && getFileType(f) >= 0)
                    mAdapter.mFiles.add(f);
            }
        }
        // Needed on both branches, because mFiles was cleared and the list must drop its old rows.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Index in EXTENSIONS of a supported file, or -1 for a folder or any other file.
     */
    private static int getFileType(File file) {
        // The folder check comes first, so a folder named "x.txt" is still treated as a folder.
        if (!file.isDirectory()) {
            // Lowercasing makes the match ignore case: "BOOK.PDF" gives 2.
            String name = file.getName().toLowerCase();
            for (int i = 0; i < EXTENSIONS.length; i++) {
                if (name.endsWith(EXTENSIONS[i]))
                    return i;
            }
        }
        return -1;
    }

    private class FileAdapter extends BaseAdapter {

        /**
         * Holds only the entries after the root and up rows. The activity fills it directly in
         * showDir.
         */
        private ArrayList<File> mFiles = new ArrayList<File>();

        public int getCount() {
            // Two more than mFiles for the fixed root and up rows, so an empty or unreadable
            // folder still has 2 rows.
            return mFiles.size() + 2;
        }

        public Object getItem(int position) {
            // The fixed rows have no File, so they return null.
            return position < 2 ? null : mFiles.get(position - 2);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is. Each branch below sets both the icon and the
            // text, so nothing from an earlier row stays.
            if (v == null)
                v = LayoutInflater.from(FileExplorerActivity.this).inflate(R.layout.file_explorer_item, parent, false);

            ImageView icon = (ImageView) v.findViewById(R.id.item_fileicon);
            TextView path = (TextView) v.findViewById(R.id.item_filepath);

            if (position == 0) {
                icon.setImageResource(R.drawable.ic_dir_root);
                path.setText("/");
            }
            else if (position == 1) {
                icon.setImageResource(R.drawable.ic_dir_up);
                path.setText("..");
            }
            else {
                File file = mFiles.get(position - 2);
                int type = getFileType(file);
                icon.setImageResource(type < 0 ? R.drawable.ic_folder : FILE_ICONS[type]);
                path.setText(file.getName());
            }
            return v;
        }
    }
}
