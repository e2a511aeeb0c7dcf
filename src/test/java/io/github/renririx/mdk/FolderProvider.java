/*
 * Serves a local folder through the documents-provider interface, so tree-reading code can be
 * tested against content URIs. serve registers an instance with Robolectric under a fixed test
 * authority and sets the folder; tree() then gives the URI a picker would return. query lists one
 * document's children as cursor rows, and openFile opens a document's bytes. Both map the document
 * id to a file through file(). While failure is set, every query throws it, because nothing clears
 * it.
 */
package io.github.renririx.mdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.robolectric.Robolectric;

/** A picked folder tree as a documents provider serves it, over a local folder. Document ids are
 * "tree" and the paths under it. */
public class FolderProvider extends ContentProvider {
    private static final String AUTHORITY = "io.github.renririx.mdk.test.documents";
    private static final String ROOT = "tree";

    private File folder;

    File folder() {
        return folder;
    }
    /** Thrown by the next listing when set. */
    RuntimeException failure;

    /** Serves the folder; returns the provider. */
    static FolderProvider serve(File folder) {
        FolderProvider provider = Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        provider.folder = folder;
        return provider;
    }

    /** The picked tree's URI. */
    Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    private File file(Uri uri) {
        // For the id "tree/TRAVERSE/sky.png", the four characters of "tree" are dropped and
        // "/TRAVERSE/sky.png" is resolved under folder. The bare root id "tree" leaves an empty
        // child, which resolves to folder itself.
        return new File(folder, DocumentsContract.getDocumentId(uri).substring(ROOT.length()));
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
        // The check comes before any listing, so no rows are returned once failure is set.
        if (failure != null) throw failure;
        MatrixCursor rows = new MatrixCursor(columns);
        File parent = file(uri);
        String[] names = parent.list();
        // Sorting by name keeps the listing order the same from run to run, whatever order the
        // file system gives.
        Arrays.sort(names);
        for (String name : names) {
            File child = new File(parent, name);
            // A child's id is its parent's id plus "/" and its name, so file() can map it back.
            // RowBuilder.add by column name skips any column the caller did not ask for, so one
            // row shape serves any projection.
            MatrixCursor.RowBuilder row = rows.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri) + "/" + name)
                    .add(OpenableColumns.DISPLAY_NAME, name)
                    .add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            // Only files get a size; directories leave that column empty.
            if (child.isFile()) row.add(OpenableColumns.SIZE, child.length());
        }
        return rows;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored, so every document opens read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is written through this provider: insert returns null, and delete and update report
     * no rows changed.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
