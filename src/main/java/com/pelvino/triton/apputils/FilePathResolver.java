package com.pelvino.triton.apputils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;

/**
 * Turns the Uris that pickers, share intents and the ringtone manager hand over into file paths.
 * Content that has no file path of its own can be copied into the app's temp folder.
 */
public class FilePathResolver {

    private FilePathResolver() {
    }

    /**
     * The file path behind a file, document or media Uri, or null when it has none (or the Uri is
     * null).
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }

            if (DocumentsContract.isDocumentUri(context, uri)) {
                String authority = uri.getAuthority();
                String docId = DocumentsContract.getDocumentId(uri);

                if ("com.android.externalstorage.documents".equals(authority)) {
                    // "primary:Download/a.jpg" is on the primary external storage.
                    String[] split = docId.split(":");
                    if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    try {
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        return getDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else if ("com.android.providers.media.documents".equals(authority)) {
                    // "image:42" is row 42 of the images table.
                    String[] split = docId.split(":");
                    Uri contentUri = null;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri != null && split.length > 1) {
                        return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    }
                }
                return null;
            }

            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return getDataColumn(context, uri, null, null);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Like getPath, but content without a readable file path of its own is copied into the temp
     * folder and that copy's path is returned.
     */
    public static String getPath2(Context context, Uri uri) {
        String path = getPath(context, uri);
        if (MediaStorage.isReadableFile(path) || uri == null) {
            return path;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String copy = copyContentToFile(context, uri, null);
            if (!TextUtils.isEmpty(copy)) {
                return copy;
            }
        }
        return path;
    }

    /**
     * For a file Uri its decoded path; otherwise getPath.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getPath(context, uri);
    }

    /**
     * Copies the content into the temp folder under its display name (made unique), or under a
     * generated name whose extension comes from the content's MIME type, or the share intent's.
     * Returns the copy's path, or null when the content cannot be read.
     */
    public static String copyContentToFile(Context context, Uri uri, Intent intent) {
        if (context == null || uri == null) {
            return null;
        }

        try {
            String name = getDisplayName(context, uri);
            if (TextUtils.isEmpty(name)) {
                String mime = context.getContentResolver().getType(uri);
                if (TextUtils.isEmpty(mime) && intent != null) {
                    mime = intent.getType();
                }
                String ext = TextUtils.isEmpty(mime) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                name = "FILE-" + System.currentTimeMillis() + (TextUtils.isEmpty(ext) ? "" : "." + ext);
            }

            File dir = new File(MediaStorage.getTempDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String destination = MediaStorage.getUniqueFilePath(new File(dir, name).getAbsolutePath());

            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            return MediaStorage.saveStream(input, destination) ? destination : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    // Keeps only the last path segment, so a name cannot point outside the folder.
                    return new File(name).getName();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
