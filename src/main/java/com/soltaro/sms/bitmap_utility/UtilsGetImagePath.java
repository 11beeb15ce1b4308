/*
 * Gives a file path for a picked image URI, trying three ways in turn. A file URI returns its own
 * path. Otherwise the code reads the DATA column that the content resolver reports for the URI.
 * Failing that, it copies the content into the app's external files folder. Null comes back when
 * the copy fails too.
 */
package com.soltaro.sms.bitmap_utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the URI that a gallery pick returns into a file path.
 */
public class UtilsGetImagePath {

    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                // An empty cursor or a null column value falls through to copying; a provider that
                // rejects the DATA column throws, and the exception is caught below.
                String path = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                if (path != null) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // A provider that names no file: its content is copied into the app's external files.
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // Taking getName of the last segment drops any folder part it contains; "picked" is
            // used when the URI has no segment.
            String name = uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
            // The time prefix keeps picks with the same name from overwriting one another's copy.
            File file = new File(context.getExternalFilesDir(null), System.currentTimeMillis() + "_" + name);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure while opening, reading or writing gives null.
            return null;
        }
    }
}
