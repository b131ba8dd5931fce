package com.tutk.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created with the application, before any activity, to keep the Context the SDK's settings
 * (SPUtil) are stored with. It serves no data.
 */
public class IOTCameraProvider extends ContentProvider {
    public static Context context;

    @Override
    public boolean onCreate() {
        // Providers are created before Application.onCreate, so context is set before app code
        // runs.
        context = getContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This provider stores nothing: queries, types and inserts return null, and delete and
        // update return 0.
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
