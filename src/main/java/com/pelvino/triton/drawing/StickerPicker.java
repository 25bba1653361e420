/*
 * Shows the sticker catalogue as a grid inside a host layout and reports taps to a listener.
 * attach must run first, since the layout and visibility methods use the grid and container it
 * sets. It also starts a background task that copies each sticker from the "stickers/" assets into
 * the temp directory and writes a JPEG thumbnail. When the task ends, the grid gets an adapter
 * showing those thumbnails, and a tapped sticker becomes a path for the listener. One static
 * AssetManager is shared by preview, adapter and task.
 */
package com.pelvino.triton.drawing;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvino.triton.ChatViewFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.mursal.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Renders the sticker selection view
 */
public class StickerPicker {
    private RelativeLayout container = null;
    private static boolean stickersLoaded = false;

    private OnStickerSelectedListener listener;
    private GridView grid = null;
    private StickerAdapter adapter = null;
    private LoadStickersTask loadTask = null;
    private GifImageView preview;
    private static final String TAG = "h";
    /**
     * Filled lazily from MainActivity or by the adapter constructor, and shared by all pickers.
     */
    private static AssetManager assets = null;

    /**
     * Decodes the full copied file, not thumbPath, downsampled toward 200x200.
     */
    public static Bitmap loadThumbnail(Sticker sticker) {
        return BitmapUtils.decodeSampledFile(sticker.path, 200, 200);
    }

    /**
     * Streams the GIF straight from the assets. Any failure, such as a missing asset, is
     * swallowed, and nothing reaches the caller.
     */
    public static void showPreview(Sticker sticker, GifImageView imageView, GifImageView.GifEventListener loadListener) {
        try {
            if (assets == null) {
                assets = MainActivity.getInstance().getAssets();
            }
            String name = "stickers/" + sticker.name;
            imageView.setGifStream(assets.open(name), loadListener);
        } catch (Exception e) {
        }
    }

    /**
     * An adapter to provide sticker's data to the grid view
     */
    public class StickerAdapter extends BaseAdapter {
        private Context context;
        private int thumbSize;

        public StickerAdapter(Context c) {
            context = c;
            assets = context.getAssets();
            thumbSize = ScreenUtils.dpToPx(100);
        }

        public Sticker getSticker(int position) {
            return Sticker.stickers.get(position);
        }

        public int getCount() {
            return Sticker.stickers.size();
        }

        public Object getItem(int position) {
            return getSticker(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled views are reused as they are; only new ones get size, scaling, padding and
         * background. A sticker whose thumbnail can't be read yet, such as before loading, shows a
         * gray square.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPaddingRelative(2, 2, 2, 2);
                imageView.setBackgroundColor(Color.WHITE);
            } else {
                imageView = (ImageView) convertView;
            }
            Sticker sticker = getSticker(position);
            if (MediaStorage.isReadableFile(sticker.thumbPath)) {
                MainActivity.imageLoader.displayPath(imageView, sticker.thumbPath, -1);
            } else {
                imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
            }
            return imageView;
        }
    }

    /**
     * Load stickers in a background thread to get rid of the IO operations on
     * the UI thread
     */
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {
        /**
         * True from creation until onPostExecute; loadStickers checks it so a second task isn't
         * started while one runs.
         */
        private boolean loading = true;

        private LoadStickersTask() {
        }

        /**
         * Skips stickers whose copy and thumbnail are both readable. The rest are copied from
         * assets and get a 150x150-sampled JPEG thumbnail at quality 100. Any exception ends the
         * whole loop silently, leaving later stickers untouched, and onPostExecute still runs.
         */
        protected Void doInBackground(Void... stickers) {
            try {
                for (int i = 0; i < Sticker.stickers.size(); i++) {
                    Sticker sticker = Sticker.stickers.get(i);
                    if (MediaStorage.isReadableFile(sticker.path) && MediaStorage.isReadableFile(sticker.thumbPath)) continue;
                    // path is set before the copy, so a failed save leaves it pointing at a file
                    // that may not exist, while thumbPath keeps its old value.
                    sticker.path = MediaStorage.getTempDir() + sticker.name;
                    if (assets == null) {
                        assets = MainActivity.getInstance().getAssets();
                    }
                    InputStream is = assets.open("stickers/" + sticker.name);
                    if (MediaStorage.saveStream(is, sticker.path)) {
                        sticker.thumbPath = MediaStorage.getTempDir() + "thumb_" + sticker.name;
                        Bitmap bmp = BitmapUtils.decodeSampledFile(sticker.path, 150, 150);
                        OutputStream out  = new FileOutputStream(sticker.thumbPath);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Runs on the UI thread, so the grid and chat list can be touched here. An open chat list
         * is refreshed so it is redrawn after the sticker paths change.
         */
        protected void onPostExecute(Void result) {
            loading = false;
            stickersLoaded = true;
            adapter = new StickerAdapter(MainActivity.getInstance());
            grid.setAdapter(adapter);
            if (ChatViewFragment.isChatOpen()) {
                ChatViewFragment.getInstance().refreshListView(false);
            }
        }
    }

    /**
     * Event handler to notify the listener upon selecting a sticker
     */
    public interface OnStickerSelectedListener {
        boolean onStickerSelected(boolean canDraw, String path, Sticker sticker);
    }

    /**
     * Submits a background loading task to load stickers
     */
    private void loadStickers() {
        // An AsyncTask instance runs only once, so each load needs a new one; a task still loading
        // is left alone.
        if (loadTask == null || !loadTask.loading) {
            loadTask = new LoadStickersTask();
            loadTask.execute();
        }
    }

    public void updateLayout() {
        // 250 dp tall in portrait and 120 dp in landscape, at full parent width.
        int h = ScreenUtils.dpToPx(ScreenUtils.getScreenSize().isLandscape() ? 120 : 250);
        setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, h);
    }

    public void setLayoutSize(int displayWidth, int displayHeight) {
        // The grid must have RelativeLayout params, or the cast throws; the new size is written
        // into that params object in place.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) grid.getLayoutParams();
        layoutParams.width = displayWidth;
        layoutParams.height = displayHeight;
    }

    /**
     * Binds the sticker picker to the grid inside the given container
     */
    public void attach(Context context, RelativeLayout container) {
        this.container = container;
        preview = new GifImageView(context);
        // The container must hold a GridView with id cvfGvStickers.
        grid = (GridView) this.container.findViewById(R.id.cvfGvStickers);
        grid.setBackgroundColor(MainActivity.getSecondaryColor());
        this.container.setBackgroundColor(MainActivity.getSecondaryColor());
        loadStickers();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final android.view.View v, int position, long id) {
                // The grid has no adapter until loading ends, so no item clicks arrive while
                // adapter is still null.
                if (listener != null) {
                    Sticker sticker = adapter.getSticker(position);
                    String path = sticker.toPath();
                    // canDraw is always true here, and the listener's return value is ignored.
                    listener.onStickerSelected(true, path, sticker);
                }
            }
        });
    }

    /**
     * Sets an event handler for sticker selection
     */
    public void setListener(OnStickerSelectedListener listener) {
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

}
