/*
 * Guesses the character set of a text file with juniversalchardet's UniversalDetector, feeding it
 * 4096-byte chunks of the file. Any exception while opening or reading yields DEFAULT_ENCODING
 * (UTF-8). The same default is returned when the detector names no charset or names one the JVM
 * does not support.
 */
package com.torriren.app.fastreader.encoding;

import java.io.FileInputStream;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

public class EncodingDetector {

    public static final String DEFAULT_ENCODING = Constants.CHARSET_UTF_8;

    public static String getFileEncoding(String filePathName) {
        byte[] buf = new byte[4096];
        FileInputStream fis = null;
        UniversalDetector detector = new UniversalDetector(null);

        try {
            fis = new FileInputStream(filePathName);

            int nread;
            // Reading stops at end of file or as soon as the detector reports it is done, so a
            // large file need not be read in full.
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            // Tells the detector the input has ended so it settles on a final guess before
            // getDetectedCharset is read.
            detector.dataEnd();
        }  catch (Exception e) {
            return DEFAULT_ENCODING;
        } finally {
            if (fis != null)
                try { fis.close(); } catch (Exception e) {}
        }

        String out = detector.getDetectedCharset();

        if (out == null || !Charset.isSupported(out))
            out = DEFAULT_ENCODING;

        return out;
    }
}
