/*
 * Gives other apps read access to files in the app's external files folder. The URI's last path
 * segment names the file there, and openFile opens it read-only whatever mode is asked. getType
 * guesses the MIME type from that name. Query, insert, delete and update change nothing and return
 * null or 0.
 */
package com.naruto.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/** Serve só para leitura os arquivos da pasta externa do app, como o alien-progresso.zip. */
public class ProgressProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    public File file(Uri uri) {
        // Only the last segment counts, so ".../a/b.zip" and ".../b.zip" resolve to the same file.
        return new File(getContext().getExternalFilesDir(null), uri.getLastPathSegment());
    }

    @Override
    public String getType(Uri uri) {
        // Returns null when the extension is not one the guess knows.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; a missing file raises FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
