/*
 * Reads a picked SAF tree as a DataTree by querying DocumentsContract. Paths are relative to the
 * picked root, "" being the root itself. Each list() records the document id of every child under
 * its path, so a path can be listed or opened only after its parent has been listed: callers must
 * walk down from the root. An unknown path throws a NativeException tagged KeyNotFoundException.
 */
package io.github.renririx.mdk;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import io.github.renririx.mdk.game.DataEntry;
import io.github.renririx.mdk.game.DataTree;
import io.github.renririx.mdk.game.NativeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A picked SAF folder tree ([DataTree]) read through DocumentsContract.
 * Document ids are learned while listing from the root, kept in a map by their
 * relative paths.
 */
final class DocumentTree implements DataTree {
    private static final String[] COLUMNS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            OpenableColumns.DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            OpenableColumns.SIZE
    };

    private final ContentResolver resolver;
    private final Uri tree;
    private final Map<String, String> ids = new HashMap<>();

    DocumentTree(ContentResolver resolver, Uri tree) {
        this.resolver = resolver;
        this.tree = tree;
        // Seeds the root so that list("") works before anything else has been listed.
        ids.put("", DocumentsContract.getTreeDocumentId(tree));
    }

    @Override public DataEntry[] list(String path) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id(path));
        List<DataEntry> entries = new ArrayList<>();
        try (Cursor rows = resolver.query(children, COLUMNS, null, null, null)) {
            // A null cursor yields an empty listing rather than an error.
            if (rows == null) return entries.toArray(new DataEntry[0]);
            while (rows.moveToNext()) {
                String id = rows.getString(0), name = rows.getString(1);
                // Any MIME type other than the directory type counts as a file.
                boolean folder = DocumentsContract.Document.MIME_TYPE_DIR.equals(rows.getString(2));
                // The provider may leave the size column null; that becomes UNKNOWN_SIZE.
                long size = rows.isNull(3) ? DataEntry.UNKNOWN_SIZE : rows.getLong(3);
                // Listing "TRAVERSE" with a child "TRAVSPRT.BNI" stores the key
                // "TRAVERSE/TRAVSPRT.BNI"; at the root the key is just the name. A repeated name
                // overwrites the earlier id.
                ids.put(path.isEmpty() ? name : path + "/" + name, id);
                entries.add(new DataEntry(name, folder ? DataEntry.FOLDER : DataEntry.FILE, size));
            }
        }
        return entries.toArray(new DataEntry[0]);
    }

    @Override public InputStream open(String path) throws IOException {
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, id(path));
        InputStream stream = resolver.openInputStream(document);
        if (stream == null) throw new IOException("Can't open " + path);
        return stream;
    }

    /** The document id for the relative path; throws a KeyNotFoundException
     * [NativeException] if the path hasn't been listed. */
    private String id(String path) {
        // The match is exact, so a trailing slash or a doubled separator misses.
        String documentId = ids.get(path);
        if (documentId == null)
            throw new NativeException("KeyNotFoundException",
                    "The given key '" + path + "' was not present in the dictionary.");
        return documentId;
    }
}
