/*
 * Stand-in for org.libxpdf.PDFDoc, a native PDF library that no registry serves. It keeps only the
 * members the app calls and hands the real work to Apache PDFBox.
 */
package org.libxpdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFDoc {

    public String mTitle;
    public String mAuthor;

    private PDDocument mDocument;

    private PDFDoc(PDDocument document) {
        mDocument = document;
        PDDocumentInformation info = document.getDocumentInformation();
        mTitle = info.getTitle();
        mAuthor = info.getAuthor();
    }

    /**
     * Returns null when the file can't be opened as a PDF.
     */
    public static PDFDoc createPdf(String fileName) {
        try {
            return new PDFDoc(Loader.loadPDF(new File(fileName)));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the text of every page, in page order, to the given file in UTF-8.
     */
    public void outAllToPlainText(String fileName) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8)) {
            new PDFTextStripper().writeText(mDocument, out);
        }
    }

    public void close() {
        try {
            mDocument.close();
        } catch (IOException e) {
        }
    }
}
