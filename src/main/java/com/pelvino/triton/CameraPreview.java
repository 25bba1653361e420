/*
 * Manages a single floating camera preview inside a FrameLayout, whose layout params must be
 * RelativeLayout.LayoutParams. The user can drag it, pinch to resize it, double-tap to switch
 * between full screen and its windowed size, and use any other tap to start or stop the camera.
 * init builds the one instance and wires the container's touch listener. That listener feeds each
 * event first to the scale detector, then to the tap controller, then to the drag logic. Drag and
 * pinch share previewBounds, allowedBounds and tempBounds: a candidate rectangle is built in
 * tempBounds and applied only if allowedBounds contains it. Starting the camera is delayed one
 * second through a Handler, and stopPreview and suspend tear the camera down.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.GestureController;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;

public class CameraPreview
{
    private Context context = null;
    /**
     * Set only by init and never cleared, so getInstance returns null until init has run.
     */
    private static CameraPreview instance = null;
    private Camera camera;
    private CameraPreview2 previewView;
    private FrameLayout container = null;
    private ScaleGestureDetector scaleDetector;
    /**
     * Container background while the current drag or pinch result is accepted; invalidColor
     * replaces it when the candidate falls outside allowedBounds.
     */
    private int validColor = 0xFF00FFFF;
    private int invalidColor = 0xFFFF0000;
    /**
     * Pinch resizing never goes below this width and minHeight, and the windowed preview starts at
     * this minimum size.
     */
    private int minWidth = ScreenUtils.dpToPx(176);
    private int minHeight = ScreenUtils.dpToPx(144);
    private int currentWidth = minWidth;
    private int currentHeight = minHeight;
    /**
     * Top-left corner of the windowed preview in pixels. Drags and entering full screen update it,
     * and leaving full screen restores it.
     */
    private int savedLeft = ScreenUtils.dpToPx(75);
    private int savedTop = ScreenUtils.dpToPx(75);
    /**
     * previewBounds tracks the windowed preview on screen, allowedBounds is the area it must stay
     * inside, and tempBounds is scratch space for a candidate move or resize.
     */
    private Rect previewBounds = new Rect();
    private Rect allowedBounds = new Rect();
    private Rect tempBounds = new Rect();
    private boolean hidden = false;
    private boolean enabled = true;
    /**
     * Flipped by toggleFullScreen. resetLayout sets it to true just before toggling, so the toggle
     * always lands in windowed mode.
     */
    private boolean fullScreen = false;

    private static final String TAG = "bk";

    private GestureController gestureListener = null;

    private CameraPreview()
    {
    }

    public static CameraPreview getInstance()
    {
        return instance;
    }

    /**
     * Later calls are ignored, so the first context and container are kept. It must run on a
     * thread with a Looper, because constructing the instance creates the no-argument Handler
     * field.
     */
    public static void init(Context context, FrameLayout container)
    {
        if (instance == null)
        {
            instance = new CameraPreview();
            instance.setup(context, container);
        }
    }

    /**
     * Stops the camera and returns the container to its windowed size and saved position, then
     * recomputes both rectangles from the current screen size.
     */
    public void resetLayout()
    {
        stopPreview();

        fullScreen = true;

        toggleFullScreen(false);

        updateBounds();
    }

    private void setHidden(boolean hidden)
    {
        this.hidden = hidden;

        container.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private boolean hasCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns false both when Camera.open throws and when it returns null; the exception is
     * swallowed, so callers only see the boolean.
     */
    private boolean openCamera(int id)
    {
        boolean result = true;

        try
        {
            // Any running preview is torn down first, so its camera is released before another one
            // is opened.
            stopPreview();

            camera = Camera.open(id);

            if (camera == null)
            {
                result = false;
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Moves the container by changing its RelativeLayout margins rather than its translation, so
     * previewBounds and the margins must stay in step.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener()
    {
        private int offsetX = 0;
        private int offsetY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                    // Remembers where inside the preview the finger landed. For a left margin of
                    // 75 and a raw x of 100, offsetX is 25, so a later move to raw x 300 puts the
                    // left edge at 275.
                    offsetX = x - params.leftMargin;
                    offsetY = y - params.topMargin;

                    break;

                case MotionEvent.ACTION_MOVE:

                    // The move is tried on a copy first. If the shifted rectangle would leave
                    // allowedBounds, the margins stay as they are and only the background color
                    // signals the rejection.
                    tempBounds.set(previewBounds);
                    tempBounds.offsetTo(x - offsetX, y - offsetY);

                    if (allowedBounds.contains(tempBounds))
                    {
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        params2.leftMargin = x - offsetX;
                        params2.topMargin = y - offsetY;
                        view.setLayoutParams(params2);

                        savedLeft = x - offsetX;
                        savedTop = y - offsetY;

                        // Keeps previewBounds at the new corner, so the next containment check and
                        // the next pinch start from it.
                        previewBounds.offsetTo(savedLeft, savedTop);

                        container.setBackgroundColor(validColor);
                    }
                    else
                    {
                        container.setBackgroundColor(invalidColor);
                    }

                    break;
            }

            container.invalidate();

            // The container's listener ignores this return value and consumes the event itself.
            return false;
        }
    };

    /**
     * Scratch values for the current pinch step; only onScale reads or writes them.
     */
    private int scaledWidth = 0;
    private int scaledHeight = 0;
    private float scaleFactor = 0.0f;

    /**
     * Resizes the windowed preview on each scale step while keeping its top-left corner fixed.
     */
    public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // getScaleFactor is relative to the previous scale event, so successive steps multiply
            // onto currentWidth. A factor of 1.1 on a width of 400 gives 440, and the clamp keeps
            // one step between 0.1 and 5 times.
            scaleFactor = detector.getScaleFactor();

            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));

            scaledWidth = (int)(currentWidth * scaleFactor);
            // The height comes from BitmapUtils.computeProportionalSize, given the current width
            // and height and the new width. Each side is then raised separately to its minimum.
            scaledHeight = BitmapUtils.computeProportionalSize(currentWidth, currentHeight, scaledWidth);

            if (scaledWidth < minWidth)
            {
                scaledWidth = minWidth;
            }

            if (scaledHeight < minHeight)
            {
                scaledHeight = minHeight;
            }

            // The candidate keeps the current top-left corner. If it would cross allowedBounds,
            // the size is left unchanged and the background turns to invalidColor.
            tempBounds.set(0, 0, scaledWidth, scaledHeight);
            tempBounds.offsetTo(previewBounds.left, previewBounds.top);

            if (allowedBounds.contains(tempBounds))
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();

                currentWidth = scaledWidth;
                currentHeight = scaledHeight;

                params.width = currentWidth;
                params.height = currentHeight;

                container.setLayoutParams(params);

                previewBounds.set(0, 0, currentWidth, currentHeight);
                previewBounds.offsetTo(savedLeft, savedTop);

                container.setBackgroundColor(validColor);
            }
            else
            {
                container.setBackgroundColor(invalidColor);
            }

            // Returning true tells the detector this step was used, so the next factor is measured
            // from this event.
            return true;
        }
    }

    private void setup(Context context, FrameLayout container)
    {
        this.context = context;
        this.container = container;

        // Bounds are computed before any touch handling is attached, because the drag and pinch
        // checks read them.
        updateBounds();

        // A double tap toggles full screen. Any other tap type starts or stops the camera through
        // restartPreview and returns false, so the touch listener still offers the event to
        // dragging.
        gestureListener = new GestureController(context, "")
        {
            @Override
            public boolean onTapGesture(String object, String type, MotionEvent event)
            {
                if (enabled)
                {
                    if (type.equalsIgnoreCase("double"))
                    {
                        toggleFullScreen(false);

                        return true;
                    }
                    else
                    {
                        restartPreview();
                    }
                }

                return false;
            }

            @Override
            public boolean onSwipe(String object, String direction)
            {
                return false;
            }

            @Override
            public boolean onPinch(String object, float value)
            {
                return false;
            }
        };

        scaleDetector = new ScaleGestureDetector(this.context.getApplicationContext(), new PinchZoomListener());

        // While enabled, every event is consumed by returning true, so the container keeps
        // receiving the rest of each gesture. When disabled, the event is passed on untouched.
        container.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (enabled)
                {
                    scaleDetector.onTouchEvent(event);

                    boolean scaling = scaleDetector.isInProgress();

                    // Drag only when neither scaling nor a gesture took the event
                    if (!scaling)
                    {
                        scaling = gestureListener.handleTouch(event);
                    }

                    if (!scaling)
                    {
                        dragListener.onTouch(view, event);
                    }

                    return true;
                }

                return false;
            }
        });

        container.setBackgroundColor(validColor);

        setHidden(false);
    }

    /**
     * Created with the no-argument constructor, so openCameraTask runs on the Looper of the thread
     * that ran init.
     */
    private Handler handler = new Handler();

    private Runnable openCameraTask = new Runnable()
    {
        @Override
        public void run()
        {
            startPreview();
        }
    };

    /**
     * Set when a start is scheduled; startPreview does nothing unless it is true.
     */
    private boolean active = false;
    
    private void restartPreview()
    {
        // Check which state we should be in, the start state
        // or the stop state.
        //
        if (previewView != null)
        {
            // if we've made it this far then we're in the stop state
            //
            stopPreview();

            ToastHelper.showOnMainThread("Preview stopped", -1);
        }
        else
        {
            // if we've made it this far, then that means that we should be in
            // the start state, which is entered after a delay.
            //
            handler.removeCallbacks(openCameraTask);
            // removeCallbacks above drops any start already pending, so repeated taps within the
            // second schedule only one start.
            active = true;
            handler.postDelayed(openCameraTask, 1000);
        }
    }

    private void startPreview()
    {
        if (!active)
        {
            return;
        }

        int cameraId = 1; // first attempt will be made for front camera

        if (!hasCamera(context))
        {
            ToastHelper.showOnMainThread("Camera is not available.", -1);

            return;
        }

        // Attempt the front camera first, then try the back one if the
        // front camera isn't available.
        //
        if (!openCamera(cameraId))
        {
            ToastHelper.showOnMainThread("Font camera is not available.", -1);

            cameraId = 0;

            if (!openCamera(cameraId))
            {
                ToastHelper.showOnMainThread("Back camera is not available.", -1);

                return;
            }
        }

        ToastHelper.showOnMainThread("Preview started", -1);

        // The new preview view receives the opened camera and replaces whatever the container
        // held.
        previewView = new CameraPreview2(context, camera);

        container.removeAllViews();
        container.addView(previewView);
    }

    private void stopPreview()
    {
        // Only acts while a preview view exists. The camera is detached from the view before it is
        // released, and the view is then dropped from the container.
        if (previewView != null)
        {
            previewView.setCamera(null);

            releaseCamera();

            previewView = null;

            container.removeAllViews();
        }
    }

    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    /**
     * Example: on a 1080 by 1920 pixel screen, if dpToPx gives 15 and 90, allowedBounds becomes
     * left 15, top 15, right 1065, bottom 1815. That leaves a strip at the bottom the preview may
     * not enter.
     */
    private void updateBounds()
    {
        ScreenUtils.ScreenSize size = ScreenUtils.getScreenSize();

        int margin = ScreenUtils.dpToPx(15);
        int button = ScreenUtils.dpToPx(90);

        this.allowedBounds.left = margin;
        this.allowedBounds.top = margin;
        this.allowedBounds.right = size.width - margin;
        this.allowedBounds.bottom = size.height - (button + margin);

        previewBounds.left = savedLeft;
        previewBounds.top = savedTop;
        previewBounds.right = savedLeft + currentWidth;
        previewBounds.bottom = savedTop + currentHeight;
    }

    /**
     * When force is true, full screen is entered whatever the current state; otherwise the state
     * flips. Entering saves the current margins so leaving can restore them. MainActivity's panel
     * is hidden in full screen and shown otherwise.
     */
    private void toggleFullScreen(boolean force)
    {
        if (force)
        {
            fullScreen = true;
        }
        else
        {
            fullScreen = !fullScreen;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();

        boolean showPanel = true;

        if (fullScreen)
        {
            savedLeft = params.leftMargin;
            savedTop = params.topMargin;

            showPanel = false;

            params.topMargin = 0;
            params.leftMargin = 0;

            ScreenUtils.ScreenSize size = ScreenUtils.getScreenSize();

            params.width = size.width;
            params.height = size.height;
        }
        else
        {
            params.width = currentWidth;
            params.height = currentHeight;

            params.leftMargin = savedLeft;
            params.topMargin = savedTop;
        }

        MainActivity.getInstance().togglePanel(showPanel);

        container.setBackgroundColor(validColor);

        container.setLayoutParams(params);
    }

    public void suspend()
    {
        // Cancels a start still waiting on the handler before stopping, so the pending task cannot
        // open the camera after suspension.
        handler.removeCallbacks(openCameraTask);

        stopPreview();
    }
}
