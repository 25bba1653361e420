/*
 * Loads thumbnails for ImageViews on background AsyncTasks and keeps the results in an in-memory
 * LRU cache weighed by bitmap size. A caller builds an ImageRequest, then display handles it in
 * one of three ways: it draws a placeholder or text badge for a request without a path, reuses a
 * cached bitmap, or binds an AsyncDrawable placeholder to the view and starts a BitmapLoadTask.
 * The task decodes the bitmap and caches its copy of the request. Back on the UI thread it draws
 * the bitmap only if the view is still bound to that same task, so a recycled view does not
 * receive an older load's image. Every cache read, write and removal goes through getCacheKey.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.widget.WidgetContactList;
import com.mursal.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageLoader {

    private static final String TAG = "f";

    /**
     * Describes one image to show and carries its decoded bitmap once loaded. The same type is the
     * cache value, so a cached entry keeps the empty and fallbackUsed flags that decide how it is
     * tinted.
     */
    public static class ImageRequest {

        public int extraCount;

        private String key;
        private int index;

        private Bitmap bitmap = null;
        private boolean empty = false;
        private boolean fromNetwork = false;
        private String label = null;
        /**
         * True when path is a URI string to be parsed rather than a file path; it is set only
         * through setPath.
         */
        private boolean fromUri = false;
        private String path = null;
        /**
         * A value of -1 in either dimension means no target size, and the audio and video branch
         * then skips scaling.
         */
        private int width = -1;
        private int height = -1;
        /**
         * Set when no path was given or when the loader fell back to the placeholder resource;
         * display and showBitmap then tint the image with the theme color instead of leaving it
         * untinted.
         */
        private boolean fallbackUsed = false;
        /**
         * When non-empty, showRequest shows this text in the TextView in place of an image.
         */
        private String text = null;
        private ChatData.MessageType mediaType = ChatData.MessageType.FtImage;

        /**
         * Drawable resource used as placeholder and as load fallback. The value -1 selects
         * profile_icon in display and showRequest, and disables the fallback decode in loadBitmap.
         */
        private int placeholderRes;

        private ArrayList<ChatData.ChatMessage> items = new ArrayList<>();

        /**
         * Field-by-field copy used by setRequest so the task works on its own snapshot. items and
         * fromNetwork are not carried over, so the copy starts with an empty item list and
         * fromNetwork false.
         */
        public ImageRequest(ImageRequest r) {
            this.key = r.key;
            this.index = r.index;
            this.bitmap = r.bitmap;
            this.fromUri = r.fromUri;
            this.label = r.label;
            this.path = r.path;
            this.width = r.width;
            this.height = r.height;
            this.placeholderRes = r.placeholderRes;
            this.fallbackUsed = r.fallbackUsed;
            this.mediaType = r.mediaType;
            this.text = r.text;
            this.empty = r.empty;
            this.extraCount = r.extraCount;
        }

        public ImageRequest(String key, int index, int placeholderRes) {
            this.key = key;
            this.index = index;
            this.placeholderRes = placeholderRes;
        }

        /**
         * Casting truncates toward zero, so 47.9 by 32.5 becomes 47 by 32.
         */
        public void setSizeF(float w, float h) {
            setSize((int) w, (int) h);
        }

        public void setPlaceholder(int resId) {
            placeholderRes = resId;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setMediaType(ChatData.MessageType mediaType) {
            this.mediaType = mediaType;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * A non-empty compactPath wins and is treated as a file path; otherwise customPath is used
         * as a URI. If both are empty, the request is marked empty and fallbackUsed, and display
         * shows the placeholder without loading anything.
         */
        public void setPath(String compactPath, String customPath) {
            if (!TextUtils.isEmpty(compactPath)) {
                fromUri = false;
                path = compactPath;
            } else {
                fromUri = true;
                path = customPath;
            }

            empty = TextUtils.isEmpty(this.path);

            if (empty) {
                fallbackUsed = true;
                this.fromUri = false;
            }
        }

        public void setItems(ArrayList<ChatData.ChatMessage> items) {
            // The copy is taken before clearing, so passing this request's own items list does not
            // empty the source before it is copied.
            ArrayList<ChatData.ChatMessage> copy = new ArrayList<>(items);
            this.items.clear();
            this.items = copy;
            // Six items give an extraCount of 2, while fewer than four go negative; for example,
            // three items give -1.
            extraCount = copy.size() - 4;
        }

        public boolean hasPath() {
            return !TextUtils.isEmpty(path);
        }

        public String getPath() {
            return path;
        }

        public ArrayList<ChatData.ChatMessage> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Values are whole requests rather than bitmaps, keyed by getCacheKey and weighed in kilobytes
     * of their bitmap.
     */
    private LruCache<String, ImageRequest> cache;
    private Context context;

    public ImageLoader() {
        // maxMemory is in bytes, so this is the heap limit in kilobytes, and one eighth of it
        // becomes the cache budget. For example, a 256 MB heap gives 262144 KB and a 32768 KB
        // cache.
        final int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = memoryClass / 8;

        this.cache = new LruCache<String, ImageRequest>(cacheSize) {

            @Override
            protected int sizeOf(String key, ImageRequest value) {
                // Entries without a bitmap weigh 0 and use none of the budget.
                if (value != null && value.bitmap != null) {
                    return value.bitmap.getByteCount() / 1024;
                }

                return 0;
            }
        };
    }

    /**
     * Falls back from the given context to the MainActivity instance and then to the widget's
     * instance, so resources still resolve when null is passed, as display does.
     */
    private Resources getResources2(Context context) {
        if (context != null) {
            return context.getResources();
        }
        if (MainActivity.getInstance() != null) {
            return MainActivity.getInstance().getResources();
        }
        return WidgetContactList.getInstance().getResources();
    }

    /**
     * Placeholder drawable that holds a weak reference to the task loading the real image for its
     * view, so the drawable does not keep that task alive.
     */
    private class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapLoadTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Returns a task only while the view's drawable is an AsyncDrawable; once a real bitmap
     * replaces it, the view has no task and the result is null.
     */
    private BitmapLoadTask findTask(ImageView view) {
        if (view != null) {
            Drawable drawable = view.getDrawable();

            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;

                return asyncDrawable.getTask();
            }
        }

        return null;
    }

    /**
     * For an existing file, the key is the path's hashCode followed by its modification time, so
     * an edited file maps to a new key and is loaded again. For example, hash -42 and lastModified
     * 1000 give "-421000". A path that is not an existing file, such as a URI, is used as is, and
     * a request without a path uses its key.
     */
    private String getCacheKey(ImageRequest request) {
        String path;

        if (!TextUtils.isEmpty(request.path)) {
            path = request.path;

            File f = new File(path);

            if (f.exists()) {
                long lastModified = f.lastModified();

                path = "" + path.hashCode() + lastModified;
            }
        } else {
            path = "" + request.key;
        }

        return path;
    }

    /**
     * Returns false when the view's current task already loads the same path, so display stops
     * there; otherwise any other task is cancelled and loading may start. Both sides are prefixed
     * with "", so a null path compares as the string "null" instead of throwing.
     */
    private boolean cancelPotentialWork(String path, ImageView imageView) {
        BitmapLoadTask bitmapWorkerTask = findTask(imageView);

        if (bitmapWorkerTask != null) {
            if (("" + bitmapWorkerTask.request.path).equals("" + path)) {
                return false;
            } else {
                bitmapWorkerTask.cancel(true);
            }
        }

        return true;
    }

    private void showRequest(ImageView view, TextView textView, ImageRequest request) {
        // A text request hides the ImageView and shows the text in the TextView on a background
        // set to the default color.
        if (!TextUtils.isEmpty(request.text)) {
            view.setVisibility(View.GONE);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(request.text);
                textView.setTextColor(MainActivity.getStatusBarColor());

                Drawable drawable = textView.getBackground();

                if (drawable instanceof GradientDrawable) {
                    GradientDrawable circleDraw = (GradientDrawable) drawable;

                    circleDraw.setColor(getResources2(context).getColor(R.color.custom_pic_default));
                }
            }
        } else {
            view.setVisibility(View.VISIBLE);

            // The group placeholder gets its own circular background with a 3 dp stroke in the
            // default color; other placeholders only have their existing circular background
            // recolored.
            if (request.placeholderRes == R.drawable.group) {
                view.setBackgroundResource(R.drawable.group_circle_contacts);

                Drawable drawable = view.getBackground();

                if (drawable instanceof GradientDrawable) {
                    GradientDrawable circleDraw = (GradientDrawable) drawable;

                    circleDraw.setStroke(ScreenUtils.dpToPx(3), getResources2(context).getColor(R.color.custom_pic_default));
                    circleDraw.setColor(getResources2(context).getColor(R.color.custom_pic_default));
                }
            } else {
                Drawable drawable = view.getBackground();

                if (drawable instanceof GradientDrawable) {
                    GradientDrawable circleDraw = (GradientDrawable) drawable;

                    circleDraw.setColor(getResources2(context).getColor(R.color.custom_pic_default));
                }
            }

            // The placeholder icon is tinted white over the colored circle, and placeholderRes -1
            // selects profile_icon.
            view.setColorFilter(Color.WHITE);
            view.setImageBitmap(request.placeholderRes == -1 ? BitmapFactory.decodeResource(getResources2(context), R.drawable.profile_icon) : BitmapFactory.decodeResource(getResources2(context), request.placeholderRes));
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request under the same key display later reads, so the entry is found again only
     * while the path and the file's timestamp stay unchanged.
     */
    private void putInCache(ImageRequest request) {
        String key = getCacheKey(request);

        if (key != null) {
            if (request != null) {
                cache.put(key, request);
            } else {
                cache.remove(key);
            }
        }
    }

    private void removeFromCache(ImageRequest request) {
        String key = getCacheKey(request);

        if (key != null) {
            cache.remove(key);
        }
    }

    private ImageRequest getFromCache(ImageRequest request) {
        String key = getCacheKey(request);

        ImageRequest result = cache.get(key);

        return result;
    }

    /**
     * A cached entry whose path contains "mystatus" but not "_thumbnail" is removed and reported
     * as a miss, so such images are decoded again on every display.
     */
    private ImageRequest evictTemporary(ImageRequest request) {
        if (request != null && !TextUtils.isEmpty(request.path) && request.path.contains("mystatus")) {
            if (!request.path.contains("_thumbnail")) {
                removeFromCache(request);

                request = null;
            }
        }

        return request;
    }

    public void clearCache() {
        cache.evictAll();
    }

    /**
     * Nothing happens for a null request or when the view is already loading this path. An empty
     * request goes straight to showRequest. Otherwise a cached bitmap is drawn at once, and on a
     * miss a new task is bound to the view before it runs.
     */
    public void display(ImageView view, TextView textView, ImageRequest request) {
        if (request == null) return;
        if (!cancelPotentialWork(request.path, view)) return;

        if (request.empty) {
            showRequest(view, textView, request);
        } else {
            view.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            ImageRequest cachedRequest = getFromCache(request);

            cachedRequest = evictTemporary(cachedRequest);

            if (cachedRequest != null) {
                // An entry with neither key nor path is dropped and treated as a miss.
                if (TextUtils.isEmpty(cachedRequest.key) && TextUtils.isEmpty(cachedRequest.path)) {
                    removeFromCache(cachedRequest);

                    cachedRequest = null;
                }
            }

            if (cachedRequest != null && cachedRequest.bitmap != null) {
                view.setImageBitmap(cachedRequest.bitmap);

                // Real images are drawn untinted, and when a TextView is present the background
                // becomes a transparent circle; placeholders and fallbacks get the theme tint.
                if (!cachedRequest.empty && !cachedRequest.fallbackUsed) {
                    view.setColorFilter(null);
                    if (textView != null) {
                        view.setBackground(getResources2(MainActivity.getInstance()).getDrawable(R.drawable.circle_transparent, null));
                    }
                } else {
                    view.setColorFilter(MainActivity.getThemeColor(false));
                }
            } else {
                // An entry without a bitmap, such as one cached after a failed load with no
                // placeholder, is removed so the load runs again.
                if (cachedRequest != null) {
                    removeFromCache(cachedRequest);
                }

                BitmapLoadTask task = new BitmapLoadTask(context, view, textView);

                Bitmap placeholder =
                        request.placeholderRes == -1
                                ? BitmapFactory.decodeResource(getResources2(context), R.drawable.profile_icon)
                                : BitmapFactory.decodeResource(getResources2(context), request.placeholderRes);

                // The drawable must be on the view before execute, so that showBitmap's findTask
                // check finds this task. A later display for another path finds and cancels it
                // through the same drawable.
                view.setImageDrawable(new AsyncDrawable(getResources2(null), placeholder, task));

                // The task keeps a copy, so the caller may reuse or change its request after this
                // call without affecting the load.
                task.setRequest(request);

                task.execute();
            }
        }
    }

    /**
     * Builds a one-off request keyed "path:" plus the path and shows it with no size limit and no
     * TextView. An empty path is shown as the placeholder at once.
     */
    public void displayPath(ImageView view, String videoPath, int placeHolderId) {
        ImageRequest request = new ImageRequest("path:" + videoPath, -1, placeHolderId);

        request.setPath(videoPath, null);
        request.setSize(-1, -1);

        display(view, null, request);
    }

    /**
     * Runs loadBitmap off the UI thread and showBitmap on it. The view references are weak, so a
     * pending load does not keep a discarded view alive.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        private ImageRequest request;
        private final WeakReference<ImageView> imageViewRef;
        private final WeakReference<TextView> textViewRef;

        public BitmapLoadTask(Context context, ImageView imageView, TextView textView) {
            imageViewRef = new WeakReference<>(imageView);
            textViewRef = new WeakReference<>(textView);
        }

        // Decode image in background.
        protected Bitmap loadBitmap(String... params) {
            Bitmap bitmap = null;

            try {
                if (!TextUtils.isEmpty(request.path)) {
                    // Audio and video files use their embedded artwork first, and a video without
                    // artwork falls back to a MICRO_KIND frame thumbnail. The result is scaled
                    // only when both dimensions were set.
                    if (request.mediaType == ChatData.MessageType.FtAudio || request.mediaType == ChatData.MessageType.FtVideo) {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        byte[] artwork;
                        try {
                            metaRetriever.setDataSource(request.path);

                            artwork = metaRetriever.getEmbeddedPicture();
                        } finally {
                            try {
                                metaRetriever.release();
                            } catch (Exception e) {
                                // ignore
                            }
                        }

                        if (artwork != null) {
                            bitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
                        }

                        if (bitmap == null && request.mediaType == ChatData.MessageType.FtVideo) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(request.path, MediaStore.Video.Thumbnails.MICRO_KIND);
                        }

                        if (bitmap != null) {
                            if (request.width != -1 && request.height != -1) {
                                bitmap = BitmapUtils.scaleBitmap(bitmap, request.width, request.height);
                            }
                        }
                    } else {
                        Bitmap loadedBitmap = null;
                        String outPath = null;

                        if (request.fromUri) {
                            Uri uri = Uri.parse(request.path);

                            loadedBitmap = BitmapUtils.loadScaledBitmapFromUri(uri, request.width, request.height, -1);
                        } else {
                            String path = BitmapUtils.normalizePath(request.path);

                            // The "video" check runs on the normalized path, while the thumbnail
                            // is made from the original path.
                            if (path.contains("video")) {
                                loadedBitmap = BitmapUtils.createVideoThumbnailFromPath(request.path);
                            } else {
                                String customPath = MediaStorage.getCustomThumbnailPath(request.path);

                                // An existing thumbnail is used as is; otherwise the decoded image is saved there.
                                if (BitmapUtils.isImageFile(customPath)) {
                                    loadedBitmap = BitmapUtils.decodeSampledFile(customPath, request.width, request.height);
                                    customPath = null;
                                }

                                // outPath stays non-null only when no usable thumbnail existed, so
                                // the decoded image is written once and read from the thumbnail on
                                // later loads.
                                outPath = customPath;

                                if (loadedBitmap == null) {
                                    loadedBitmap = BitmapUtils.decodeSampledFile(request.path, request.width, request.height);
                                }

                            }
                        }


                        if (loadedBitmap != null) {
                            bitmap = loadedBitmap;

                            if (bitmap != null && outPath != null) {
                                try {
                                    BitmapUtils.saveBitmap(bitmap, outPath);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Any failure above, including a thrown exception, arrives here with a null bitmap.
            // The placeholder then stands in, and fallbackUsed makes display and showBitmap tint
            // it; with placeholderRes -1 the bitmap stays null.
            if (bitmap == null && request.placeholderRes != -1) {
                bitmap = BitmapFactory.decodeResource(getResources2(context), request.placeholderRes);
                request.fallbackUsed = true;

            }

            request.bitmap = bitmap;

            // The entry is cached even with a null bitmap; display later removes such an entry and
            // loads again.
            putInCache(request);

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            try {
                // A cancelled task draws nothing. The identity check against findTask lets only
                // the task still bound to the view draw into it, so a view reused for another path
                // keeps its newer image.
                if (isCancelled()) {
                    request = null;
                } else if (imageViewRef != null) {
                    final ImageView imageView = imageViewRef.get();

                    if (this == findTask(imageView)) {
                        if (imageView != null) {
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);

                                // Placeholder and fallback images keep the theme tint and return
                                // early; real images fall through and have their color filter
                                // cleared.
                                if (request.empty || request.fallbackUsed) {
                                    imageView.setColorFilter(MainActivity.getThemeColor(false));
                                    return;
                                }
                            } else if (textViewRef != null) {
                                final TextView textView = textViewRef.get();

                                // Without a bitmap, showRequest renders the request as text or as
                                // the placeholder.
                                showRequest(imageView, textView, request);
                            } else {
                                imageView.setImageResource(R.drawable.app_icon);
                            }
                            imageView.setColorFilter(null);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        public void setRequest(ImageRequest request) {
            this.request = new ImageRequest(request);
        }

        @Override
        protected Bitmap doInBackground(String[] params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }
}
