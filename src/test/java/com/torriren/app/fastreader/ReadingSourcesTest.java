/*
 * Starts ReaderActivity from each source of a reading: shared text, a shared URL, and text, EPUB
 * and PDF files. It then checks the words, title, authors and source path of the session built, or
 * the toast when loading fails. Inputs are made on the spot: word runs from words(), files written
 * to the cache directory, EPUBs made with epublib, PDFs made with PDFBox, and pages served by a
 * local HttpServer. readerFor waits for a loaded reader and failingReader for the toast that ends
 * the try; the other test classes reuse these helpers and fixtures.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.torriren.app.fastreader.reading.blocks.TextPlainReadingBlocks;
import com.torriren.app.fastreader.reading.session.ReadingSession;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each source of a reading, from the start that delivers it to ReaderActivity.
 */
public class ReadingSourcesTest extends AppTest {

    /**
     * Numbered words joined by single spaces, so words("w", 3) gives "w0 w1 w2" and any word
     * reveals its own index.
     */
    static String words(String prefix, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(i == 0 ? "" : " ").append(prefix).append(i);
        return sb.toString();
    }

    static File file(String name, byte[] content) throws Exception {
        // Written into the cache directory, replacing any earlier file of the same name.
        File f = new File(context().getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    static Intent fileIntent(String kind, File file) {
        // The kind, such as TXTFILE, EPUBFILE or PDFFILE, is appended to the package prefix to
        // form the extra's key, and the path is its value.
        return new Intent(context(), ReaderActivity.class).putExtra("com.torriren.app.fastreader." + kind, file.getPath());
    }

    static ReaderActivity readerFor(Intent intent) {
        return loaded(startReader(intent).get());
    }

    static String readText(ReaderActivity reader) {
        return String.join(" ", session(reader).mReading.mWords);
    }

    /** Starts the reader and waits for the toast that ends its try. */
    static ReaderActivity failingReader(Intent intent, int toastId) {
        ReaderActivity reader = startReader(intent).get();
        // The wait ends on the first toast, so callers reset ShadowToast before a second try;
        // otherwise an older toast would end the wait.
        waitUntil(() -> toast() != null);
        assertEquals(reader.getString(toastId), toast());
        assertNull(session(reader));
        // A failed load leaves the reader open with no session.
        assertTrue(!reader.isFinishing());
        return reader;
    }

    @Test
    public void sharedTextBecomesTheReading() {
        ReadingSession session = session(readerWithText("Read this, Plan B"));
        // Words split on spaces keep their punctuation, and a one-letter word counts.
        assertEquals(4, session.mNumWords);
        assertArrayEquals(new String[] {"Read", "this,", "Plan", "B"}, session.mReading.mWords);
        assertEquals(1, session(readerWithText("a")).mNumWords);
    }

    @Test
    public void emptySharedTextHasNothingToRead() {
        failingReader(sendText(""), R.string.toast_nothing_to_read_error);
    }

    /**
     * Besides the title, the page holds a link block and two paragraphs of 60 words each, which
     * sharedUrlReadsTheArticle expects back joined.
     */
    static final byte[] PAGE = ("<html><head><title>Test Page</title></head><body><div><a href=\"/\">Home</a></div>"
            + "<div><p>" + words("alpha", 60) + ".</p><p>" + words("beta", 60) + ".</p></div></body></html>")
            .getBytes(StandardCharsets.UTF_8);

    /** Serves the page at /article on this machine, each answer once the gate is open. */
    static HttpServer serve(byte[] page, CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port, which callers read later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/article", exchange -> {
            try {
                // Each answer waits for the latch. A count of 0 opens at once, while ReaderTest
                // counts its latch down later.
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The body length is sent first, and the stream is closed after writing, which ends
            // the exchange.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void sharedUrlReadsTheArticle() throws Exception {
        HttpServer server = serve(PAGE, new CountDownLatch(0));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/article";
            ReaderActivity reader = readerFor(sendText(url));
            assertTrue(readText(reader).contains(words("alpha", 60) + ". " + words("beta", 60)));
            assertEquals("Test Page", session(reader).mTitle);
            // The URL itself is kept as the source path, and the page title as the title.
            assertEquals(url, session(reader).mSourcePath);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableUrlGivesItsError() throws Exception {
        int port;
        // A port is bound on loopback and closed at once, so nothing listens on it when the reader
        // connects.
        try (ServerSocket nobody = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = nobody.getLocalPort();
        }
        failingReader(sendText("http://127.0.0.1:" + port + "/gone"), R.string.toast_getting_content_from_url_error);
    }

    @Test
    public void txtFilesAreReadInTheirEncoding() throws Exception {
        ReaderActivity utf8 = readerFor(fileIntent("TXTFILE", file("plain.txt", "one two three".getBytes(StandardCharsets.UTF_8))));
        assertEquals("one two three", readText(utf8));

        String russian = "В чащах юга жил бы цитрус? Да, но фальшивый экземпляр! Широкая электрификация южных губерний"
                + " даст мощный толчок подъёму сельского хозяйства. ";
        String text = russian + russian;
        // The Cyrillic text is written in windows-1251 and must come back unchanged, trimmed of
        // its trailing space.
        File cp1251 = file("cyrillic.txt", text.getBytes(Charset.forName("windows-1251")));
        ReaderActivity reader = readerFor(fileIntent("TXTFILE", cp1251));
        assertEquals(text.trim(), readText(reader));
        assertEquals(cp1251.getPath(), session(reader).mSourcePath);
    }

    @Test
    public void wordAcrossTheFirstMegabyteOfATxtFileIsReadWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        // 499,999 words of "a " fill 999,998 bytes. With " xyz end" added, the count is 499,999 +
        // 2 = 500,001; the double space adds no word.
        for (int i = 0; i < 499999; i++)
            text.append("a ");
        // 'x' is the last of the 1,000,000 bytes read first.
        File f = file("long.txt", text.append(" xyz end").toString().getBytes(StandardCharsets.UTF_8));
        // Uses the blocks class directly, naming the encoding, rather than going through the
        // reader.
        TextPlainReadingBlocks blocks = new TextPlainReadingBlocks(f.getPath(), "UTF-8");
        assertTrue(blocks.obtainBlocks());
        assertEquals(500001, blocks.getNumWords());
        // The last block holds xyz whole rather than a piece cut at the megabyte.
        assertEquals("xyz end", blocks.getTextBlock(blocks.getNumBlocks() - 1).mText);
    }

    @Test
    public void missingTxtFile() {
        failingReader(fileIntent("TXTFILE", new File(context().getCacheDir(), "none.txt")), R.string.toast_file_missing);
    }

    static File epub(String name) throws Exception {
        // Two sections, each a 30-word paragraph followed by a short one; the title and two
        // authors form the metadata the tests check.
        Book book = new Book();
        book.getMetadata().addTitle("Two Chapters");
        book.getMetadata().addAuthor(new Author("F1", "L1"));
        book.getMetadata().addAuthor(new Author("F2", "L2"));
        book.addSection("One", new Resource(("<html><body><p>" + words("first", 30) + ".</p><p>Short end.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8), "one.html"));
        book.addSection("Two", new Resource(("<html><body><p>" + words("second", 30) + ".</p><p>Short end.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8), "two.html"));
        File epub = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(epub)) {
            new EpubWriter().write(book, out);
        }
        return epub;
    }

    @Test
    public void epubFileGivesTitleAuthorsAndWords() throws Exception {
        ReaderActivity reader = readerFor(fileIntent("EPUBFILE", epub("book.epub")));
        String text = readText(reader);
        assertTrue(text, text.indexOf(words("first", 30)) >= 0);
        assertTrue(text, text.indexOf(words("second", 30)) > text.indexOf(words("first", 30)));
        assertEquals("Two Chapters", session(reader).mTitle);
        // Each author is written as first and last name, and the authors are joined with a comma
        // and a space.
        assertEquals("F1 L1, F2 L2", session(reader).mAuthors);
    }

    @Test
    public void brokenOrForeignEpubGivesAnError() throws Exception {
        byte[] whole = Files.readAllBytes(epub("whole.epub").toPath());
        // Half of a valid EPUB's bytes gives the EPUB processing error.
        failingReader(fileIntent("EPUBFILE", file("cut.epub", Arrays.copyOf(whole, whole.length / 2))),
                R.string.toast_epub_proccessing_error);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A valid zip holding only a text file counts as nothing to read, not as a broken EPUB.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write("not a book".getBytes());
        }
        ShadowToast.reset();
        failingReader(fileIntent("EPUBFILE", file("notes.epub", zip.toByteArray())), R.string.toast_nothing_to_read_error);
    }

    /**
     * One page per string, each drawn in Helvetica 12 near the top. The title and author may be
     * null, as rowsShowTheTitleOrUnknownAndTheFile passes them.
     */
    static File pdf(String name, String title, String author, String... pages) throws Exception {
        File f = new File(context().getCacheDir(), name);
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(50, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            doc.getDocumentInformation().setTitle(title);
            doc.getDocumentInformation().setAuthor(author);
            doc.save(f);
        }
        return f;
    }

    @Test
    public void pdfFileGivesItsPagesInOrder() throws Exception {
        ReaderActivity reader = readerFor(fileIntent("PDFFILE", pdf("two.pdf", "A Title", "An Author", "page one words", "page two words")));
        // The pages are read in order and joined by a space.
        assertEquals("page one words page two words", readText(reader));
        assertEquals("A Title", session(reader).mTitle);
        assertEquals("An Author", session(reader).mAuthors);
    }

    @Test
    public void pdfErrors() throws Exception {
        // Bytes that are not a PDF give the unexpected error, while a missing file gives its own
        // toast.
        failingReader(fileIntent("PDFFILE", file("fake.pdf", "no pdf here".getBytes())), R.string.toast_unexpected_error);
        ShadowToast.reset();
        failingReader(fileIntent("PDFFILE", new File(context().getCacheDir(), "none.pdf")), R.string.toast_file_missing);
    }
}
