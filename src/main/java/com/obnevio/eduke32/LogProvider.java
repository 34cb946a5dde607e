/*
 * Every request resolves its URI through file(), which keeps only the last path segment and
 * accepts it only as a regular file directly inside shared-logs under the app's files directory.
 * openFile returns a read-only descriptor for that file, and query describes it in a single row.
 * insert, delete and update throw on every call.
 */
package com.obnevio.eduke32;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the report that DiagnosticApp.export writes to files/shared-logs, read-only, under the
 * ".logprovider" authority that Send log shares, to the app granted the read.
 */
public final class LogProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * A decoded segment holding a slash, such as a/b, has parent shared-logs/a and fails the
     * parent check. Directories and absent files fail isFile. Both cases end in
     * FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        File folder = new File(getContext().getFilesDir(), "shared-logs");
        String name = uri.getLastPathSegment();
        File file = new File(folder, name == null ? "" : name);
        if (!folder.equals(file.getParentFile()) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode except exactly "r", such as "rw" or "w", is refused before the file is looked
        // up.
        if (!"r".equals(mode)) throw new SecurityException("Logs are read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        // An unknown or refused URI gives a null cursor rather than an exception.
        try { file = file(uri); } catch (FileNotFoundException e) { return null; }
        String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(columns);
        // The row builder skips any column not in the projection, so a caller asking only for SIZE
        // still gets a valid one-column row.
        cursor.newRow().add(OpenableColumns.DISPLAY_NAME, file.getName()).add(OpenableColumns.SIZE, file.length());
        return cursor;
    }

    /**
     * The type is the same for every URI, even one that file() would refuse.
     */
    @Override public String getType(Uri uri) { return "text/plain"; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Logs are read-only"); }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Logs are read-only"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Logs are read-only"); }
}
