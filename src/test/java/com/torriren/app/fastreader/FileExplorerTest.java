/*
 * Drives FileExplorerActivity as a user would, starting from the home button. Entries are found by
 * their shown names, with the null items of the fixed rows named "/" and "..". The tests check the
 * listing order, opening each supported type through its own extra, the one-time PDF dialog and a
 * folder that can't be listed. A started reader is built from the explorer's intent so the loaded
 * words can be checked.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Browsing folders and opening the supported files from the home screen.
 */
public class FileExplorerTest extends AppTest {

    static FileExplorerActivity explorer() {
        MainActivity home = launchHome().get();
        home.findViewById(R.id.selectFile_button).performClick();
        // Starting from the home button also checks that the button opens this activity.
        return follow(home, FileExplorerActivity.class);
    }

    static ListView list(FileExplorerActivity explorer) {
        return (ListView) explorer.findViewById(R.id.file_container);
    }

    static List<String> entries(FileExplorerActivity explorer) {
        List<String> names = new ArrayList<>();
        ListView list = list(explorer);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The adapter returns null for positions 0 and 1, so they are named by position.
            names.add(item == null ? (i == 0 ? "/" : "..") : ((File) item).getName());
        }
        return names;
    }

    static void open(FileExplorerActivity explorer, String name) {
        int position = entries(explorer).indexOf(name);
        // Fires the list's item click listener with this position, as a tap would.
        list(explorer).performItemClick(null, position, position);
        // A condition that is already true still idles the main looper once, running whatever the
        // click posted.
        waitUntil(() -> true);
    }

    static String openedText(FileExplorerActivity explorer, String extra) {
        // Peeking leaves the intent in the queue for follow to take and start.
        Intent next = shadowOf(explorer).peekNextStartedActivity();
        assertTrue(next.hasExtra("com.torriren.app.fastreader." + extra));
        ReaderActivity reader = loaded(follow(explorer, ReaderActivity.class));
        return String.join(" ", session(reader).mReading.mWords);
    }

    @Test
    public void browsesFoldersAndOpensEachSupportedFile() throws Exception {
        File books = new File(Environment.getExternalStorageDirectory(), "books");
        new File(books, "sub").mkdirs();
        Files.write(new File(books, "a.txt").toPath(), "text file words".getBytes(StandardCharsets.UTF_8));
        Files.copy(ReadingSourcesTest.epub("b.epub").toPath(), new File(books, "b.epub").toPath());
        Files.copy(ReadingSourcesTest.pdf("c.pdf", "T", "A", "pdf page words").toPath(), new File(books, "c.pdf").toPath());
        // The .doc file must not be listed, since only supported extensions are added.
        Files.write(new File(books, "d.doc").toPath(), "skipped".getBytes());

        FileExplorerActivity explorer = explorer();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(explorer, R.id.current_dir));
        assertEquals(List.of("/", "..", "books"), entries(explorer));
        open(explorer, "books");
        assertEquals(books.getAbsolutePath(), text(explorer, R.id.current_dir));
        // The folder sub comes before the files, and the files are sorted, with the .doc left out.
        assertEquals(List.of("/", "..", "sub", "a.txt", "b.epub", "c.pdf"), entries(explorer));

        open(explorer, "a.txt");
        assertEquals("text file words", openedText(explorer, "TXTFILE"));
        open(explorer, "b.epub");
        assertTrue(openedText(explorer, "EPUBFILE").contains(ReadingSourcesTest.words("first", 30)));

        // The PDF support modal comes first: share keeps it for the next time, open stores that it was seen.
        open(explorer, "c.pdf");
        Dialog modal = ShadowDialog.getLatestDialog();
        modal.findViewById(R.id.modal_share_button).performClick();
        Intent send = shadowOf(explorer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SharedMessage.getPDFMessageToShare(explorer.getResources()), send.getStringExtra(Intent.EXTRA_TEXT));
        open(explorer, "c.pdf");
        // A new dialog appears because sharing didn't turn off the preference.
        assertTrue(ShadowDialog.getLatestDialog() != modal);
        ShadowDialog.getLatestDialog().findViewById(R.id.modal_open_button).performClick();
        assertFalse(new FastReaderPreferences(context()).getShowPdfSupportModal());
        assertEquals("pdf page words", openedText(explorer, "PDFFILE"));
        Dialog last = ShadowDialog.getLatestDialog();
        open(explorer, "c.pdf");
        // The latest dialog is unchanged: with the preference off, the reader starts directly.
        assertTrue(ShadowDialog.getLatestDialog() == last);
        assertTrue(shadowOf(explorer).peekNextStartedActivity().hasExtra("com.torriren.app.fastreader.PDFFILE"));

        // Up from books returns to the external storage folder it sits in.
        open(explorer, "..");
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(explorer, R.id.current_dir));
        open(explorer, "/");
        assertEquals("/", text(explorer, R.id.current_dir));
        assertFalse(shown(explorer.findViewById(R.id.file_explorer_error)));
    }

    @Test
    public void folderThatCannotBeListedShowsTheError() {
        File gone = new File(Environment.getExternalStorageDirectory(), "gone");
        gone.mkdirs();
        FileExplorerActivity explorer = explorer();
        // Deleted after it was listed, so opening it finds listFiles returning null.
        gone.delete();
        open(explorer, "gone");
        assertTrue(shown(explorer.findViewById(R.id.file_explorer_error)));
        assertEquals(List.of("/", ".."), entries(explorer));
        // A folder that can't be listed starts nothing.
        assertNull(shadowOf(explorer).getNextStartedActivity());
    }
}
