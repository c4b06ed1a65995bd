/*
 * Exposes the staged update APK, whose location comes from Updater.apkFile, through the content
 * URI built by uri(). openFile and query both resolve the file through apk(), and query turns its
 * FileNotFoundException into an empty cursor. Insert, delete and update throw
 * UnsupportedOperationException.
 */
package org.zalrotra.dobutsunomori;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the staged update APK read-only via a content:// URI. Only the path "/update.apk" is
 * served; anything else throws FileNotFoundException.
 */
public class UpdateProvider extends ContentProvider {

    /** Authority: package name + ".update", path "/update.apk". */
    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".update/update.apk");
    }

    /**
     * Also rejects requests while getContext() is null; the file is returned without an existence
     * check.
     */
    private File apk(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null || !"/update.apk".equals(uri.getPath()))
            throw new FileNotFoundException(uri.toString());
        return Updater.apkFile(context);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the file is always opened read-only, and a missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor =
                new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            // If the path is accepted but the APK is absent, File.length() returns 0, so the row
            // reports size 0.
            cursor.addRow(new Object[]{"update.apk", apk(uri).length()});
        } catch (FileNotFoundException ignored) {
            // empty cursor
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
