/*
 * Empties the tempCache folder under the app's external files directory, the folder
 * ThumbnailLoader saves thumbnail PNGs into.
 */
package com.pelvino.triton.filepicker;

import android.app.Activity;

import com.pelvino.triton.apputils.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;

public class TempFileCache {

    private static final String TAG = "d";

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MM yyyy");
    private static String lastPath = null;

    private File cacheDir;

    private Activity activity;

    public TempFileCache(Activity act) {
        activity = act;
        if (cacheDir == null) {
            cacheDir = new File(activity.getExternalFilesDir(null), "tempCache");
        }
    }

    public void clearCache() {
        // listFiles returns null when the folder is missing or unreadable, and then no toast
        // appears; otherwise the toast shows even if some deletes fail.
        File[] files = cacheDir.listFiles();

        if (files != null) {
            for (File f : files) {
                f.delete();
            }
            ToastHelper.showOnMainThread("Cache cleared successfully.", -1);
        }
    }
}
