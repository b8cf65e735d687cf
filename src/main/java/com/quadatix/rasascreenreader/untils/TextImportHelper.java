/*
 * _readDocument moves readDocument onto a worker thread. readDocument opens the Uri, reads all
 * bytes, lets extractText choose zip, refused or plain decoding from the first bytes, and posts
 * the outcome to the main looper. Any exception, a null result or blank text ends in the same
 * error through notifyCallback; otherwise the trimmed text goes to deliverImportedText. The whole
 * file is held in memory, once as bytes and again as text.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the text of a picked file for the text-to-MP3 dialog, off the main thread. Plain text is
 * decoded with its detected charset; DOCX, ODT and EPUB (zipped XML) give the text of their
 * paragraphs. Formats it cannot read (PDF, DOC, RTF) and empty files are reported as an error.
 * The callback is called on the main thread.
 */
public class TextImportHelper {

    private static final String TAG = "TextImportHelper";

    public interface TextImportCallback {
        void onSuccess(String text);

        void onError(String error);
    }

    /**
     * Returns at once; readDocument itself blocks while it reads.
     */
    public static void _readDocument(Context context, Uri uri, TextImportCallback callback) {
        new Thread(() -> readDocument(context, uri, callback), TAG).start();
    }

    public static void readDocument(Context context, Uri uri, TextImportCallback callback) {
        String text = null;
        // A null stream from the resolver makes readAll throw, and the catch turns that into the
        // error path.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            text = extractText(readAll(in));
        } catch (Exception e) {
            Logger.e(TAG, "Reading " + uri + " failed", e);
        }
        Handler main = new Handler(Looper.getMainLooper());
        // Failures and blank text reach the caller as the same message.
        if (text == null || text.trim().isEmpty()) {
            main.post(() -> notifyCallback(callback));
        } else {
            String result = text.trim();
            main.post(() -> deliverImportedText(result, callback));
        }
    }

    public static void deliverImportedText(String text, TextImportCallback callback) {
        callback.onSuccess(text);
    }

    /**
     * Reports that the file gave no text.
     */
    public static void notifyCallback(TextImportCallback callback) {
        callback.onError(PublicVals.getString(R.string.strSorry_we_cant_open_this_file));
    }

    private static String extractText(byte[] data) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the signature checks compare raw bytes; files
        // shorter than 5 bytes still work.
        String head = new String(data, 0, Math.min(5, data.length), StandardCharsets.ISO_8859_1);
        // Zip archives begin with PK; all matching entries are joined, each followed by a newline.
        if (head.startsWith("PK")) {
            StringBuilder sb = new StringBuilder();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Lowercased so that upper-case entry names match too.
                    String name = entry.getName().toLowerCase();
                    if (name.equals("word/document.xml") || name.equals("content.xml")
                            || name.endsWith(".xhtml") || name.endsWith(".html") || name.endsWith(".htm")) {
                        // readAll on a ZipInputStream stops at the end of the current entry, not
                        // at the end of the archive.
                        sb.append(xmlToText(new String(readAll(zip), StandardCharsets.UTF_8))).append('\n');
                    }
                }
            }
            return sb.toString();
        }
        // These signatures give null, which readDocument reports as the error.
        if (head.startsWith("%PDF") || head.startsWith("{\\rtf") || (data.length > 1 && (data[0] & 0xff) == 0xD0 && (data[1] & 0xff) == 0xCF)) {
            return null;
        }
        String charset = LanguageUtils.detectCharset(new ByteArrayInputStream(data));
        // Byte order marks are removed wherever they occur, not only at the start.
        return new String(data, charset).replace("\uFEFF", "");
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Paragraph, heading and line-break ends become new lines; other tags are dropped and the
     * entities decoded.
     */
    private static String xmlToText(String xml) {
        // Order matters: head sections go first so their titles are not kept, and block ends
        // become newlines before the last pattern strips every remaining tag.
        String text = xml.replaceAll("(?s)<head.*?</head>", "")
                .replaceAll("</(w:p|text:p|text:h|p|h\\d|li|div)>|<br\\s*/?>|<text:line-break/>", "\n")
                .replaceAll("<w:tab/>|<text:tab/>", " ")
                .replaceAll("<[^>]*>", "");
        // Numeric entities may be decimal or hex: &#1575; and &#x627; give the same character,
        // since 0x627 is 1575.
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            // quoteReplacement keeps a decoded dollar sign or backslash from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        m.appendTail(sb);
        // &amp; is replaced last, so &amp;lt; ends as the text &lt; rather than <.
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
