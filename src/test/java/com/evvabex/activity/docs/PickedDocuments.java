/*
 * Serves generated documents to the app under test as a content provider. docx() and pdf() build a
 * small document in memory, and serve() writes it into the app's cache directory under the given
 * name and returns a URI on this authority. The resolver's later query(), openFile() and getType()
 * calls map the URI's last segment back to that same file. The provider registers itself on the
 * first serve() for each application object, so no setup call is needed, and serving a name again
 * overwrites its earlier file.
 */
package com.evvabex.activity.docs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test support (not a test): the system document picker's side of a pick (or another app's side
 * of a share). A .docx or .pdf with the given paragraphs is written to a file and served at
 * content://test.documents/<name>, with the display name and size the app queries.
 */
public final class PickedDocuments extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * The application object the provider was last registered for. It is compared by identity, so
     * a different application object causes registration again.
     */
    private static Object registeredFor;

    /** Writes the document and returns the content URI the picker hands back. */
    public static Uri docx(String name, String... paragraphs) throws Exception {
        // Each paragraph becomes one w:p holding one run and one w:t, so two paragraphs give two
        // body paragraphs in the same order.
        StringBuilder body = new StringBuilder();
        for (String p : paragraphs) {
            body.append("<w:p><w:r><w:t>").append(p).append("</w:t></w:r></w:p>");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip in try-with-resources writes its end records before the bytes are read
        // out below, so the archive is complete. It holds only the one entry.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><w:document xmlns:w=\"http://schemas.openxmlformats.org/"
                    + "wordprocessingml/2006/main\"><w:body>" + body + "</w:body></w:document>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return serve(name, bytes.toByteArray());
    }

    /** A PDF (made with PDFBox) with one line of text a paragraph, served like docx(). */
    public static Uri pdf(String name, String... paragraphs) throws Exception {
        return serve(name, pdfBytes(paragraphs));
    }

    /**
     * Draws every paragraph on a single page in 12-point Helvetica, starting 72 units from the
     * left and 720 up. Each newLineAtOffset is relative to the current line start, so the second
     * line sits at 696 and the third at 672. Nothing wraps or moves to a new page.
     */
    static byte[] pdfBytes(String... paragraphs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(pdf, page)) {
                text.beginText();
                // A standard 14 font is not embedded, and PDFBox's showText throws for characters
                // its encoding cannot map.
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.newLineAtOffset(72, 720);
                for (String p : paragraphs) {
                    text.showText(p);
                    text.newLineAtOffset(0, -24);
                }
                text.endText();
            }
            pdf.save(bytes);
        }
        return bytes.toByteArray();
    }

    private static Uri serve(String name, byte[] content) throws Exception {
        if (registeredFor != RuntimeEnvironment.getApplication()) {
            Robolectric.setupContentProvider(PickedDocuments.class, AUTHORITY);
            registeredFor = RuntimeEnvironment.getApplication();
        }
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(content);
        }
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection and selection are ignored. Every query gives one row with the file's name and
        // its length in bytes, as a string.
        File file = file(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), String.valueOf(file.length())});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // The file is always opened read-only, whatever mode is asked for. A failure to open
            // surfaces as an IllegalStateException wrapping the cause.
            return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type is chosen by suffix alone: "notes.pdf" gives the PDF type, and any other name
        // gives the Word type.
        return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf"
                : "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only serves documents, so writes change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
