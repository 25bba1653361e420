package com.pelvino.triton.apputils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.mursal.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * View that plays a decoded GIF Movie, centred and scaled to its measured size, looping up to
 * playCount times and then holding a single frame.
 */
public class GifImageView extends View
{
    /** framework vars ---------------------------------------------------------------*/

    private static final String TAG = "GifImageView";

    /** data vars ---------------------------------------------------------------*/

    private boolean visible = true;
    private volatile boolean paused;

    private int gifResource;
    private InputStream inputStream;

    /**
     * movieTime is the position inside one loop in milliseconds; previousTime keeps the value from
     * the last frame so a wrap-around can be seen.
     */
    private int movieWidth, movieHeight, movieTime, previousTime, duration, playCount, remainingPlays;
    private long startTime;
    private float movieLeft;
    private float movieTop;
    float scaleX = 1F;
    float scaleY = 1F;

    /** data instances ---------------------------------------------------------------*/

    private Movie movie; //includes all frames of an animated image
    private GifEventListener listener;

    /** base methods ---------------------------------------------------------------*/

    public GifImageView(Context context) {
        this(context, null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Five plays by default; remainingPlays counts down from playCount, and the animation
        // stops at 0.
        this.playCount = 5;
        this.remainingPlays = this.playCount;
        this.duration = 0;
        this.previousTime = 0;

        initAttributes(context, attrs, defStyle);
    }

    /**
     * Sets the view to be focused, and re-initializes the movie and re-renders the view
     */
    private void reset()
    {
        // Restores the full play count so a newly set stream plays from the start of its count.
        this.remainingPlays = this.playCount;
        startTime = 0;
        duration = 0;
        movieTime = 0;

        setFocusable(true);

        movie = Movie.decodeStream(inputStream);

        requestLayout();
    }

    /** setters && getters ---------------------------------------------------------------*/

    public void setPlayCount(int count)
    {
        // remainingPlays is not touched here, so a new count takes effect only on the next
        // setGifStream.
        this.playCount = count;
    }

    /** initialization methods ---------------------------------------------------------------*/

    /**
     * Performs initialization of the view, called during the constructor.
     *
     * @param context  Context accompanying the view
     * @param attrs    AttributeSet for the view
     * @param defStyle Default style for the view
     */
    @SuppressLint("NewApi")
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); //disable hardware acceleration
        }
        // Index 0 of the styleable is read as the resource id and index 1 as the paused flag.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, R.style.Widget_GifView);
        /**
         * Load up the image's source resource ID.
         */
        gifResource = typedArray.getResourceId(0, -1);

        /** Sets the GIF view to paused */
        paused = typedArray.getBoolean(1, false);
        typedArray.recycle();

        /**
         * Initializes and loads the GIF image resource as the stream source.
         */
        if (gifResource != -1) {
            // -1 means no resource attribute was given, so movie stays null and onDraw draws
            // nothing.
            movie = decodeRawResource(gifResource);
        }
    }

    /** private helpers ---------------------------------------------------------------*/

    private Movie decodeRawResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            return Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void drawFrame(Canvas canvas) {
        // canvas.scale also scales the draw position, so the offsets are divided by the scale
        // first; movieLeft 20 with scaleX 2 is passed as 10 and lands at 20 px.
        movie.setTime(movieTime);
        canvas.save();
        canvas.scale(scaleX, scaleY);
        movie.draw(canvas, movieLeft / scaleX, movieTop / scaleY);
        canvas.restore();
    }

    /**
     * Invalidates the view as specified by whether or not the view is 'visible'.
     */
    @SuppressLint("NewApi")
    private void invalidateIfVisible() {
        // When not visible, no redraw is scheduled and the loop stops; the visibility callbacks
        // restart it.
        if (visible) {
            if (Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Updates movie timing.
     * Controls how many times the same GIF animation will be played.
     * fires an event at the end of each Movie repetition.
     */
    private void updateFrame() {
        // Get current system time.
        long time = android.os.SystemClock.uptimeMillis();
        // Start time.
        if (startTime == 0) {
            // startTime and duration are cleared by reset and setGifResource, so a later movie
            // starts its own clock and loop length.
            startTime = time;
        }
        // Duration of the movie. If it's value is 0 then set a default duration
        // of 1 second.
        if (duration == 0) {
            // Duration of the movie
            duration = movie.duration();
            // If duration is 0, assume 1 second.
            if (duration == 0) {
                duration = 1000;
            }
        }
        previousTime = movieTime;
        // Example: startTime 1000, time 3500 and duration 1000 give movieTime 500.
        movieTime = (int) ((time - startTime) % duration);
        // A drop in position marks a completed loop, e.g. 950 then 20. If more than a whole loop
        // passes between two frames and the new position is larger, that loop is not counted.
        if (previousTime > movieTime) {
            // New cycle, call listener.
            remainingPlays--;

            if (listener != null) {
                // Receives the count after the decrement, so the last loop reports 0.
                listener.onGifEvent("complete", remainingPlays);
            }
        }
    }

    /** public helpers ---------------------------------------------------------------*/

    /**
     * Method to initialize the GifImageView with stream and listener.
     * @param inputStream, stream to hold GIF image data in memory.
     * @param listener EventListener that handles playback of GIF image.
     */
    public void setGifStream(InputStream inputStream, GifEventListener listener)
    {
        try
        {
            this.listener = listener;
            this.inputStream = inputStream;
        }
        catch (Exception ex)
        {
        }

        reset();
    }

    /**
     * Method to get the set GIF resource.
     * @return the GIF resource being displayed
     */
    public int getGifResource() {
        return gifResource;
    }

    /**
     * Method to draw each frame of Gif onto the canvas.
     * @param canvas to draw GIF onto.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // When paused or out of plays, the frame at the last movieTime is drawn without
            // scheduling another draw, so the image freezes there.
            if (!paused && remainingPlays > 0) { //draw the GIF
                updateFrame();
                drawFrame(canvas);
                invalidateIfVisible();
            } else { //draw one frame
                drawFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // movieWidth and movieHeight are the scaled sizes from the last onMeasure, so the centring
        // uses the size actually drawn.
        super.onLayout(changed, left, top, right, bottom);

		/*
         * Calculate the movie start position so that it centers in the view. Do
		 * this before the movie gets drawn.
		 */
        movieLeft = (getWidth() - movieWidth) / 2f;
        movieTop = (getHeight() - movieHeight) / 2f;
        visible = (getVisibility() == View.VISIBLE);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int pW;
        int pH;

        if (movie != null)
        { //scale the image to the measured size
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Each axis is scaled on its own, so the aspect ratio is not kept. UNSPECIFIED leaves
            // the previous scale in place, initially 1. Example: width 300 for a 100 px movie
            // gives scaleX 3.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            {
                scaleX = (float) maximumWidth / (float) movieWidth;
            }

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            {
                scaleY = (float) maximumHeight / (float) movieHeight;
            }

            this.movieWidth = (int) (movieWidth * scaleX);
            this.movieHeight = (int) (movieHeight * scaleY);
            pW = this.movieWidth;
            pH = this.movieHeight;
        }
        else { //if the image does not exist, simply set the view to take up minimum space allowed
            // No movie yet: take the minimum size and skip scaling.
            pW = getSuggestedMinimumWidth();
            pH = getSuggestedMinimumHeight();
        }

        setMeasuredDimension(pW, pH);
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off stops the animation loop; turning it on redraws and resumes it.
        visible = (screenState == SCREEN_STATE_ON);
        invalidateIfVisible();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = (visibility == View.VISIBLE);
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = (visibility == View.VISIBLE);
        invalidateIfVisible();
    }

    /**
     * Method to set GIF from assets
     * @param stream as the stream to hold GIF image data in memory
     */
    public void setGifImageAssets(InputStream stream)
    {
        setGifStream(stream, null);
    }

    /**
     * Method to set GIF from resources
     * @param gifResource as the gif to use when rendering
     */
    public void setGifResource(int gifResource)
    {
        // The stored inputStream is not reset here.
        this.gifResource = gifResource;
        this.remainingPlays = this.playCount;
        startTime = 0;
        duration = 0;
        movieTime = 0;
        movie = decodeRawResource(this.gifResource);
        requestLayout();
    }

    /** interfaces ---------------------------------------------------------------*/

    /**
     * Interface for listening to Movie events (e.g repetition count).
     */
    public interface GifEventListener {
        public void onGifEvent(String eventName, int remainingPlays);
    }
}
