/*
 * Loads thumbnails for file picker rows off the main thread and reuses them from disk.
 * loadThumbnail derives a key from the path and timestamp. A key already listed in cachedKeys
 * whose PNG exists under tempCache is shown straight from disk. Otherwise an AsyncTask decodes the
 * file by type, puts it in an LRU memory cache, writes it to tempCache and sets it on the view if
 * the view's tag still matches. context and memoryCache are static, so each new loader replaces
 * them for all instances.
 */
package com.pelvino.triton.filepicker;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.pelvino.triton.apputils.BitmapUtils;
import com.mursal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ThumbnailLoader {

    private static final String TAG = "a";

    private static MemoryCache memoryCache;
    private File cacheDir;
    private FileOutputStream outputStream = null;
    private static Context context;
    private ArrayList<String> cachedKeys;

    public ThumbnailLoader(Context ctx) {
        context = ctx;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, so this is an eighth of the heap in kilobytes: 64 gives
        // 8192, the same unit sizeOf counts in.
        int cacheSize = 1024 * am.getMemoryClass() / 8;
        memoryCache = new MemoryCache(cacheSize);

        if(cachedKeys == null){
            cachedKeys = new ArrayList<>();
        }

    }

    private static Bitmap getBitmap(String key) {
        return memoryCache.get(key);
    }

    private ThumbnailTask getTask(ImageView view) {
        if (view != null) {
            Drawable drawable = view.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    private void cacheBitmap(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key and drops later ones.
        if (getBitmap(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    private void submitTask(String path, ImageView view, int viewTag, FilePickerUtils.FileType type, String key) {
        if (shouldLoadInto(path, view)) {
            ThumbnailTask task = new ThumbnailTask(view, viewTag, type, key);
            task.execute(path);
        }
    }

    /**
     * A task already loading the same path into this view makes the request redundant, while one
     * loading a different path is cancelled first.
     */
    private boolean shouldLoadInto(String path, ImageView view) {
        ThumbnailTask task = getTask(view);
        if (task != null) {
            if (task.path.equals(path)) {
                return false;
            } else {
                task.cancel(true);
            }
        }
        return true;
    }

    private static class AsyncDrawable extends BitmapDrawable {
        private WeakReference<ThumbnailTask> taskRef;

        public ThumbnailTask getTask() {
            return taskRef.get();
        }
    }

    private void clearTempFiles() {
        File dir = new File(context.getExternalFilesDir(null), "tempCache");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public void clearCache() {
        clearTempFiles();
    }

    public void saveBitmap(Bitmap bitmap, String key) {

        // The directory is created on the first save and reused afterwards.
        if (cacheDir == null) {
            cacheDir = new File(context.getExternalFilesDir(null), "tempCache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        File file = new File(cacheDir + "/" + key + ".png");
        boolean saved = false;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect; a false result or an
            // exception leaves saved false, and the partial file is deleted below.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 50, outputStream);

        } catch (Exception e) {
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
            }
            if (!saved) {
                file.delete();
            }
        }
    }

    public void loadThumbnail(String path, long timestamp, ImageView view, int viewTag, FilePickerUtils.FileType type) {

        try {
            // Including the timestamp gives a changed file a new key, so an older thumbnail on
            // disk is not reused for it.
            String key = FilePickerUtils.md5(path + timestamp);

            // The first request for a key only records it and decodes. Later requests try the PNG
            // on disk and decode again when it is missing. Any exception leaves the view
            // unchanged.
            if(cachedKeys.isEmpty() || !cachedKeys.contains(key)){
                cachedKeys.add(key);
            } else{
                String cachePath = context.getExternalFilesDir(null) + "/tempCache/" + key + ".png";
                File file = new File(cachePath);
                if(file.exists()){
                    view.setImageURI(Uri.fromFile(file));
                    return;
                }
            }

            submitTask(path, view, viewTag, type, key);
        } catch (Exception err) {

        }
    }

    public void setCachedKeys(ArrayList<String> keys){
        // Replaces the known keys, so their PNGs on disk are used on the first request rather than
        // the second.
        if(!cachedKeys.isEmpty()){
            cachedKeys.clear();
        }

        cachedKeys.addAll(keys);
    }

    private static class MemoryCache extends LruCache<String, Bitmap> {

        public MemoryCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Bytes to kilobytes: a 100 by 100 ARGB_8888 bitmap is 40000 bytes and weighs 39.
         */
        protected int sizeOfBitmap(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }
    }

    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        private String path = "";
        private final WeakReference<ImageView> viewRef;
        private int viewTag;
        private FilePickerUtils.FileType type;
        private String key;

        public ThumbnailTask(ImageView view, int tag, FilePickerUtils.FileType _type, String key) {
            viewRef = new WeakReference<ImageView>(view);
            viewTag = tag;
            type = _type;
            this.key = key;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            path = params[0];

            // Types other than image, video and application yield no bitmap, so nothing is cached
            // or shown.
            switch (type) {
                case image:
                    bitmap = BitmapUtils.decodeSampledFile(path, 100, 100);
                    break;
                case video:
                    bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                    break;
                case application:
                    bitmap = FilePickerUtils.getApkIcon(path, context);
                    break;
            }

            if (bitmap != null) {
                // The memory cache is keyed by the path itself, while the disk copy uses the
                // hashed key.
                cacheBitmap(String.valueOf(params[0]), bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (viewRef == null || bitmap == null) {
                return;
            }

            try {
                // Written to disk before the view check, so the bitmap is kept for reuse even when
                // the view now shows another row.
                saveBitmap(bitmap, key);
                ImageView imageView = viewRef.get();
                // The view's Integer tag must still equal viewTag, or the result is not shown; a
                // missing or non-Integer tag throws and is swallowed by the catch.
                if (imageView != null && ((Integer) imageView.getTag()).intValue() != viewTag) {
                    return;
                }

                if (imageView != null) {
                    if (((Integer) imageView.getTag()).intValue() == viewTag) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.filepicker_file_icon);
                    }
                }
            } catch (Exception err) {

            }
        }
    }
}
