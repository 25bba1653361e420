/*
 * Drives a drawing panel around a ScribbleView, with five pen-colour swatches, a pen-size seek bar
 * and buttons for draw/select, clear, send, hide, sticker, gallery, background gallery and resize.
 * Swatch taps arrive through onClick, and other buttons arrive through onAnimationEvent once their
 * click animation ends; both paths end in onFlashEnd, which dispatches on the view id. Pen state
 * lives in strokeColor and strokeWidth and is pushed to the view by applyStrokeSettings. Either
 * initViews or initStatusScribble must run first, because they create or attach scribbleView and
 * set rootView. Results and requests leave through ScribbleListener.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pelvino.triton.apputils.AnimationClickHelper;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFlashHelper;
import com.pelvino.triton.crop.ScaledImage;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.drawing.ScribbleView;
import com.pelvino.triton.drawing.Sticker;
import com.pelvino.triton.drawing.StickerPicker;
import com.mursal.R;

import java.io.File;
import java.util.HashMap;

public class ScribblePanel implements View.OnClickListener, View.OnLongClickListener, ViewFlashHelper.FlashCallback, AnimationClickHelper.AnimationCallback {
    /**
     * Static, so it is shared by every panel instance: setStatusMode(false) stores the current
     * view under its orientation, and initStatusScribble reuses the stored view for that
     * orientation instead of creating a new one.
     */
    public static HashMap<Integer, ScribbleView> scribbleViews = new HashMap<>();
    
    private ScribbleListener listener;
    private View rootView;
    private RelativeLayout rootLayout;
    private LinearLayout headerLayout;
    
    private LinearLayout column1Layout;
    /**
     * Parallel arrays where swatch id i selects colour i; penColorViews must be at least as long
     * as penColorIds.
     */
    private final int[] penColorIds ={R.id.spIvPenColor1,R.id.spIvPenColor2,R.id.spIvPenColor3,R.id.spIvPenColor4, R.id.spIvPenColor5};
    private final int[] penColors = { Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private ImageView[] penColorViews = new ImageView[5];
    private ImageView drawModeButton;
    private ImageView stickerButton;
    private ImageView galleryButton;
    private ImageView bgGalleryButton;
    private ImageView playButton;
    private ImageView resizeButton;

    private LinearLayout column2Layout;
    private SeekBar penSizeBar;
    private ImageView eraserButton;
    private RelativeLayout drawArea;
    private ScribbleView scribbleView;
    private RelativeLayout scribbleHolder;
    
    private RelativeLayout column4Layout;
    private ImageView sendButton;
    private ImageView hideButton;

    /**
     * Set only in initStatusScribble, from the scaled image size passed through dpToPx.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * True while the layout uses the tall, background-sized height; sizeScribbleToBitmap and
     * resizeLayout both set it, and the resize button toggles it.
     */
    private boolean expanded = false;
    
    /**
     * applyStrokeSettings and initStatusScribble turn erase mode on exactly when this equals
     * Color.TRANSPARENT.
     */
    private int strokeColor = Color.WHITE;
    /**
     * Kept in seek bar units, so it ranges over 0..100 and can reach 0; the starting value of 5
     * also seeds the bar's progress.
     */
    private int strokeWidth = 5;

    private String tag = ScribblePanel.class.getSimpleName();

    /**
     * Expanded height is the screen height minus 115, 110 or 105 dp by size class; otherwise it is
     * a fixed (size + 50) dp, so 250 dp on normal or small screens, 350 dp on xlarge and 400 dp on
     * the rest. The holder fills the width, and the view gets the full screen width.
     */
    private void sizeScribbleToBitmap(Bitmap bmp, boolean isBackground) {
        int height;
        
        ScreenUtils.ScreenSize ss = ScreenUtils.getScreenSize();
        
        // Side effect shared with resizeLayout, so a later resize toggle starts from whatever this
        // call chose.
        expanded = isBackground;
        
        if (expanded) {
            if (ScreenUtils.isXLarge) {
                height  = ss.height - ScreenUtils.dpToPx(115);
            }
            else if (ScreenUtils.isLarge) {
                height = ss.height - ScreenUtils.dpToPx(110);
            }
            else if (ScreenUtils.isNormalOrSmall) {
                height = ss.height - ScreenUtils.dpToPx(105);
            }
            else {
                // With no size-class flag set, the holder collapses to zero height.
                height = 0;
            }
        }
        else {
            int size = ScreenUtils.isNormalOrSmall ? 200 : ScreenUtils.isXLarge ? 300 : 350;
            height = ScreenUtils.dpToPx(size + 50);
        }

        // The holder's existing params object is edited in place rather than replaced.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scribbleHolder.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = height;

        scribbleView.setLayoutSize(ss.width, height);
    }
    
    /**
     * Drawing mode is the inverse of selection mode; unlike updateDrawMode, this neither recolours
     * the button nor notifies the listener.
     */
    private void setDrawingMode(boolean drawingMode) {
        scribbleView.setSelectionMode(!drawingMode);
    }

    /**
     * Runs after every colour or width change and once at init, and always ends in drawing mode,
     * which also sends "stickerclose" to the listener.
     */
    private void applyStrokeSettings() {
        scribbleView.setStrokeColor(strokeColor);
        scribbleView.setStrokeWidth(strokeWidth);
        scribbleView.setEraseMode(strokeColor == Color.TRANSPARENT);
        
        // Needs drawModeButton, which only initViews assigns.
        updateDrawMode(false);
    }
    
    /**
     * Uses the same height rules as sizeScribbleToBitmap but sizes rootLayout with wrap-content
     * width. The view loses three 50 dp columns, e.g. a 1080 px wide screen at density 3 gives
     * 1080 - 450 = 630 px.
     */
    private void resizeLayout(boolean isBackground) {
        int layoutHeight;
        ScreenUtils.ScreenSize ss = ScreenUtils.getScreenSize();

        expanded = isBackground;
        
        if (expanded) {
            if (ScreenUtils.isXLarge) {
                layoutHeight  = ss.height - ScreenUtils.dpToPx(115);
            }
            else if (ScreenUtils.isLarge) {
                layoutHeight = ss.height - ScreenUtils.dpToPx(110);
            }
            else if (ScreenUtils.isNormalOrSmall) {
                layoutHeight = ss.height - ScreenUtils.dpToPx(105);
            }
            else {
                layoutHeight = 0;
            }
        }
        else {
            int size = ScreenUtils.isNormalOrSmall ? 200 : ScreenUtils.isXLarge ? 300 : 350;
            layoutHeight = ScreenUtils.dpToPx(size + 50);
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.height = layoutHeight;

        scribbleView.setLayoutSize(ss.width - (ScreenUtils.dpToPx(50) * 3), layoutHeight);
    }
    
    /**
     * Selection mode gets a faint button background (alpha 0x11) and drawing mode a darker one
     * (alpha 0xaa); only entering drawing mode sends "stickerclose".
     */
    private void updateDrawMode(boolean selectMode) {
        int color;
        
        scribbleView.setSelectionMode(selectMode);

        if (selectMode) {
            color = Color.parseColor("#11444444");
        }
        else {
            color = Color.parseColor("#aa444444");
        }

        drawModeButton.setBackgroundColor(color);
        
        if (!selectMode) {
            if (listener != null) {
                listener.onButton("stickerclose");
            }
        }
    }

    /**
     * Does nothing until a view has been created by one of the init methods.
     */
    public void clearScribble() {
        if (scribbleView != null) {
            scribbleView.clearAll();
        }
    }
    
    /**
     * Binds the full toolbar layout and places a fresh ScribbleView in the column 3 area. Swatches
     * get direct click and long-click listeners, while other buttons report through
     * AnimationClickHelper; the panel ends tinted, with default stroke settings and in collapsed
     * layout.
     */
    public void initViews(Context context, View v) {
        rootView = v;
        this.rootLayout = (RelativeLayout) v.findViewById(R.id.spRlRoot);
        this.headerLayout = (LinearLayout) v.findViewById(R.id.spLlHeader);

        drawModeButton = (ImageView) v.findViewById(R.id.spIvDrawMode);
        stickerButton = (ImageView) v.findViewById(R.id.spIvSticker);
        // Hidden, but still animated, tinted and handled in onFlashEnd.
        stickerButton.setVisibility(View.GONE);
        galleryButton = (ImageView) v.findViewById(R.id.spIvGallery);
        bgGalleryButton = (ImageView) v.findViewById(R.id.spIvBgGallery);
        resizeButton = (ImageView) v.findViewById(R.id.spIvResize);
        playButton = (ImageView) v.findViewById(R.id.spIvPlay);

        this.column1Layout = (LinearLayout) v.findViewById(R.id.spLlColumn1);

        for (int i = 0; i < this.penColorIds.length; i++) {
            this.penColorViews[i] = (ImageView) v.findViewById(this.penColorIds[i]);
            this.penColorViews[i].setOnClickListener(this);
            this.penColorViews[i].setOnLongClickListener(this);
            ColorDrawable cobj=new ColorDrawable(penColors[i]);
            this.penColorViews[i].setImageDrawable(cobj);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.penColorViews[i].getLayoutParams();
            // Swatch spacing is 8 dp on normal or small screens and 15 dp otherwise, set on the
            // existing params.
            lp.topMargin = ScreenUtils.isNormalOrSmall ? ScreenUtils.dpToPx(8) : ScreenUtils.dpToPx(15);
        }
        
        this.column2Layout = (LinearLayout) v.findViewById(R.id.spLlColumn2);
        
        this.drawArea = (RelativeLayout) v.findViewById(R.id.spRlColumn3);
        this.column4Layout = (RelativeLayout) v.findViewById(R.id.spRlColumn4);

        this.sendButton = (ImageView) v.findViewById(R.id.spIvSend);
        this.hideButton = (ImageView) v.findViewById(R.id.spIvHide);
        this.eraserButton = (ImageView) v.findViewById(R.id.spIvEraser);

        this.penSizeBar = (SeekBar) v.findViewById(R.id.spSbPenSize);
        
        scribbleView = new ScribbleView(context);

        this.drawArea.addView(scribbleView);
        
        AnimationClickHelper.attachAnimation(drawModeButton, R.anim.zoom_in_out_btn_click, this);
        AnimationClickHelper.attachAnimation(hideButton, R.anim.zoom_in_out_btn_click, this);
        AnimationClickHelper.attachAnimation(eraserButton, R.anim.zoom_in_out_btn_click, this);
        AnimationClickHelper.attachAnimation(sendButton, R.anim.zoom_in_out_btn_click, this);

        AnimationClickHelper.attachAnimation(stickerButton, R.anim.zoom_in_out_btn_click, this);
        AnimationClickHelper.attachAnimation(galleryButton, R.anim.zoom_in_out_btn_click, this);
        AnimationClickHelper.attachAnimation(bgGalleryButton, R.anim.zoom_in_out_btn_click, this);
        AnimationClickHelper.attachAnimation(resizeButton, R.anim.zoom_in_out_btn_click, this);

        AnimationClickHelper.attachAnimation(playButton, R.anim.zoom_in_out_btn_click, this);
        // Any click listener on the play button is cleared after the animation is attached, and
        // the button is hidden.
        this.playButton.setOnClickListener(null);
        this.playButton.setVisibility(View.GONE);
        
        this.penSizeBar.setMax(100);
        this.penSizeBar.setProgress(this.strokeWidth);
        this.penSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each progress change re-applies colour, width and erase mode, and switches back
                // to drawing mode.
                strokeWidth = i;
                applyStrokeSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        applyStrokeSettings();

        this.drawModeButton.setColorFilter(MainActivity.getPrimaryColor());
        this.hideButton.setColorFilter(MainActivity.getPrimaryColor());
        this.eraserButton.setColorFilter(MainActivity.getPrimaryColor());
        this.sendButton.setColorFilter(MainActivity.getPrimaryColor());

        this.stickerButton.setColorFilter(MainActivity.getPrimaryColor());
        this.galleryButton.setColorFilter(MainActivity.getPrimaryColor());
        this.bgGalleryButton.setColorFilter(MainActivity.getPrimaryColor());
        this.resizeButton.setColorFilter(MainActivity.getPrimaryColor());

        this.playButton.setColorFilter(MainActivity.getPrimaryColor());

        // Starts collapsed, which also resets expanded to false.
        resizeLayout(false);
    }

    /**
     * Status variant: it reuses the cached view for this orientation or creates one, moves it into
     * scribbleHolder and applies the pen settings. Half a second later, if the media file is
     * readable, it sizes the holder to the scaled image or falls back to collapsed sizing, then
     * clears the holder's background and enters drawing mode; an unreadable file leaves the sizing
     * untouched.
     */
    public void initStatusScribble(final Context context, View v, final ChatData.MyStatus status, int orientation) {
        rootView = v;
        this.scribbleHolder = (RelativeLayout) v.findViewById(R.id.mprfRlScribbleHolder);
        
        this.scribbleView = scribbleViews.containsKey(orientation) ? scribbleViews.get(orientation) : new ScribbleView(context);
        this.scribbleView.setIsMyStatusScribbled(true);
        // A View can have only one parent, and adding one that is still attached elsewhere throws,
        // so a cached view is detached first.
        if (this.scribbleView.getParent() != null) {
            ((ViewGroup) this.scribbleView.getParent()).removeView(this.scribbleView);
        }
        this.scribbleHolder.addView(this.scribbleView);
        
        this.scribbleView.setStrokeColor(strokeColor);
        this.scribbleView.setStrokeWidth(strokeWidth);
        this.scribbleView.setEraseMode(strokeColor == Color.TRANSPARENT);

        // The sizing work runs on the main activity's UI handler after a 500 ms delay.
        MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MediaStorage.isReadableFile(status.mediaPath)) {
                    Uri uri = Uri.fromFile(new File(status.mediaPath));
                    ScaledImage scaledImage = AppUtils.loadScaledImage(context, uri);
                    
                    if (scaledImage != null) {
                        // The scaled image dimensions are treated as dp and converted to pixels
                        // for both the holder and the view.
                        imageWidth = ScreenUtils.dpToPx(scaledImage.getWidth());
                        imageHeight = ScreenUtils.dpToPx(scaledImage.getHeight());
                        
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scribbleHolder.getLayoutParams();
                        lp.width = imageWidth;
                        lp.height = imageHeight;
                        
                        scribbleView.setLayoutSize(imageWidth, imageHeight);                        
                    }
                    else {
                        Bitmap bmp = null;
                        
                        // Without an image size, the holder takes the collapsed height, and
                        // expanded becomes false.
                        sizeScribbleToBitmap(bmp, false);
                    }

                    // 0 is a fully transparent colour.
                    scribbleHolder.setBackgroundColor(0);

                    setDrawingMode(true);
                }
            }
        }, 500);
    }
    
    /**
     * A matching swatch id sets strokeColor, applies it and returns before the switch runs. Send
     * acts only when the view reports a non-zero size: it captures the view to "scribble.jpg" and
     * passes the path to onExport. Sticker and gallery enter selection mode whether or not a
     * listener is set; background gallery only notifies.
     */
    @Override
    public void onFlashEnd(View view) {
        int viewId = view.getId();

        boolean isSelectColor = false;
        
        for (int i = 0; i < this.penColorIds.length; i++) {
            if (viewId == this.penColorIds[i]) {
                strokeColor = this.penColors[i];
                isSelectColor = true;
            }
        }
        
        if (isSelectColor) {
            applyStrokeSettings();
            return;
        }
        
        switch (viewId) {
            case R.id.spIvDrawMode:
                // Toggles from the view's current selection state rather than from a panel field.
                updateDrawMode(!scribbleView.isSelectionMode());
                break;

            case R.id.spIvEraser:
                scribbleView.clearCanvas(true);
                break;

            case R.id.spIvSend:
                if (scribbleView.getSize() != 0) {
                    String filePath = AppUtils.captureViewToFile(scribbleView, "scribble.jpg");
                    
                    if (listener != null) {
                        listener.onExport(true, filePath);
                    }
                }
                break;
                
            case R.id.spIvHide:
                if (listener != null) {
                    listener.onHide();
                }
                break;

            case R.id.spIvSticker:
                if (listener != null) {
                    listener.onButton("sticker");
                    updateDrawMode(true);
                }
                else {
                    updateDrawMode(true);
                }
                break;

            case R.id.spIvGallery:
                if (listener != null) {
                    listener.onButton("gallery");
                    updateDrawMode(true);
                }
                else {
                    updateDrawMode(true);
                }
                break;

            case R.id.spIvBgGallery:
                if (listener != null) {
                    listener.onButton("bggallery");
                }
                break;
                
            case R.id.spIvResize:
                // Flips between the collapsed and expanded heights through resizeLayout.
                resizeLayout(!expanded);
                break;
                
            case R.id.spIvPlay:
                // Acts only when hasOnlyStrokes reports true; otherwise the tap does nothing.
                if (this.scribbleView.hasOnlyStrokes()) {
                    scribbleView.updateReady();
                }
                break;
        }
    }

    public void setListener(ScribbleListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the sticker's thumbnail to the view as an image; does nothing without a view.
     */
    public void loadReplay(Sticker sticker) {
        if (scribbleView != null) {
            Bitmap thumb = StickerPicker.loadThumbnail(sticker);
            scribbleView.addBackgroundImage(thumb);
        }
    }

    /**
     * For a non-empty id, it stores the replay points under that id when autoSave is on, then
     * clears the canvas; a null or empty id leaves both store and canvas untouched.
     */
    public void replay(String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            if (ScribbleStore.autoSave) {
                ScribbleStore.put(msgId, scribbleView.getReplayListPoints());
            }
            
            scribbleView.clearCanvas(true);
        }
    }
    
    /**
     * Swatch taps come here and skip the click animation.
     */
    @Override
    public void onClick(View view) {
        onFlashEnd(view);
    }

    /**
     * A long press on a swatch fills the view's background with that colour and consumes the
     * event; other views return false so normal handling continues.
     */
    @Override
    public boolean onLongClick(View view) {
        int viewId = view.getId();

        for (int i = 0; i < this.penColorIds.length; i++) {
            if (viewId == this.penColorIds[i]) {
                scribbleView.setBackground(this.penColors[i]);
                
                return true;
            }
        }
        
        return false;
    }

    @Override
    public void onAnimationEvent(String event, View view) {
        // Only the "end" event triggers the action; other event names are ignored.
        if (event.equals("end")) {
            onFlashEnd(view);
        }
    }
    
    /**
     * Sizes the image from the view's current width and height, which are 0 before layout. A
     * background is decoded and scaled to the whole canvas; otherwise the image is scaled to a
     * square of 0.75 times the smaller of width, height and 256 dp. For example, a 630x1200 px
     * view at density 3 gives min(630, 768) * 0.75 = 472 px after truncation. Any exception ends
     * in a toast instead of propagating.
     */
    public void loadImage(String filePath, boolean background) {
        if (scribbleView == null) {
            return;
        }
        
        try {
            Bitmap bmp;
            
            int canvasWidth = scribbleView.getWidth();
            int canvasHeight = scribbleView.getHeight();
            
            if (background) {
                bmp = BitmapUtils.decodeSampledFile(filePath, canvasWidth, canvasHeight);
                
                bmp = BitmapUtils.scaleBitmap(bmp, canvasWidth, canvasHeight);

                scribbleView.setBackground(bmp);
            } else {
                int maxSize = ScreenUtils.dpToPx(256);
                int size = (int) (Math.min(Math.min(canvasWidth, canvasHeight), maxSize) * 0.75);

                bmp = BitmapUtils.decodeSampledFile(filePath, size, size);
                bmp = BitmapUtils.scaleBitmap(bmp, size, size);

                scribbleView.addBackgroundImage(bmp);
            }
        }
        catch (Exception e) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W200", "Unable to load image. Try different image"), -1);
        }
    }

    /**
     * Hiding clears the canvas, collapses an expanded layout and lets the user rotate again;
     * showing locks portrait. The root view's visibility is set last, in both cases.
     */
    public void setVisibleMode(boolean visible) {
        if (!visible) {
            scribbleView.clearCanvas(true);
            if (expanded) {
                resizeLayout(false);
            }
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else {
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaving status mode caches the view under its orientation for initStatusScribble and unlocks
     * rotation; drawing mode follows the visible flag. The root view's visibility is not touched.
     */
    public void setStatusMode(boolean visible, int orientation) {
        if (!visible) {
            scribbleViews.put(orientation, this.scribbleView);
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else {
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setDrawingMode(visible);
    }

    /**
     * Same store step as replay, but the canvas is kept.
     */
    public void replayPoints(String msgId) {
        if (!TextUtils.isEmpty(msgId) && ScribbleStore.autoSave) {
            ScribbleStore.put(msgId, scribbleView.getReplayListPoints());
        }
    }
    
    /**
     * Requires rootView, which the init methods set.
     */
    public boolean isVisible() {
        return (this.rootView.getVisibility() == View.VISIBLE) ? true : false;
    }
    
    /**
     * Only a non-empty scribble is saved: the file is loaded as a canvas-sized background, the
     * view is captured to "scribble_mystatus.jpg", and the background is reset to colour 0.
     * Returns null when nothing was drawn. If the image fails to load, a toast is shown, but the
     * capture still runs.
     */
    public String saveScribble(String filePath) {
        String sdFilePath = null;
        
        if (scribbleView.getSize() != 0) {
            loadImage(filePath, true);

            sdFilePath = AppUtils.captureViewToFile(scribbleView, "scribble_mystatus.jpg");

            scribbleView.setBackground(0);
        }
        
        return sdFilePath;
    }
    
    /**
     * onButton receives the strings "sticker", "gallery", "bggallery" and "stickerclose" from this
     * class.
     */
    public interface ScribbleListener {
        void onButton(String eventType);
        String onExport(boolean toggleReplay, String filePath);
        void onHide();
    }
}
