/*
 * Sets up a camera2 device to preview on an AspectTextureView. setUpCameraOutputs picks the first
 * camera facing the chosen way and prefers a YUV_420_888 size shaped like the largest one that
 * fits the view and the display caps. configureTransform then rotates and scales the view, and
 * mirrors it for the front camera. openCamera opens the device with its callbacks on a background
 * HandlerThread. setUpCameraOutputs must run before configureTransform and openCamera, because
 * they read the previewSize and cameraId it sets.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview {

    public interface FrameListener {

    }

    private static String TAG = "ba";
    /**
     * Queue of converted frames. FrameImageListener appends to it and calls notify while holding
     * the list's lock, so any reader must synchronize on this list too.
     */
    List<Frame> frames;
    /**
     * Caps on the preview size in setUpCameraOutputs, also passed as the frame size to the YUV
     * conversion in FrameImageListener. While either is 0, no output size passes the filter and
     * chooseOptimalSize falls back to the first listed size.
     */
    int maxHeight, maxWidth;
    /**
     * FrameImageListener queues frames only while this is non-null.
     */
    FrameListener listener;
    private AspectTextureView textureView;
    private CameraDevice cameraDevice;
    private String cameraId;

    private Size previewSize;

    private int orientation;

    private Activity activity;

    /**
     * openCamera passes this handler, so stateCallback events run on backgroundThread. It is null
     * before startBackgroundThread and after stopBackgroundThread.
     */
    private Handler backgroundHandler;

    private HandlerThread backgroundThread;

    private boolean useFrontCamera;

    TextureView.SurfaceTextureListener textureListener;

    private CameraDevice.StateCallback stateCallback;

    /**
     * Adds the sensor orientation to a fixed angle for each display rotation (ROTATION_0 gives 90,
     * ROTATION_90 gives 0, ROTATION_180 gives 270, ROTATION_270 gives 180) and wraps the sum into
     * 0..359. For example, sensor 90 at ROTATION_0 gives (90+90+360)%360 = 180. An unknown
     * rotation value is added unchanged.
     */
    private static int getCameraOrientation(final CameraCharacteristics characteristics, int displayOrientation) {
        /*
         * ROTATION_0 =   0
         * ROTATION_90 =  1
         * ROTATION_180 = 2
         * ROTATION_270 = 3
         */
        int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        switch (displayOrientation) {
            case Surface.ROTATION_90:
                displayOrientation = 0;
                break;
            case Surface.ROTATION_180:
                displayOrientation = 270;
                break;
            case Surface.ROTATION_270:
                displayOrientation = 180;
                break;
            case Surface.ROTATION_0:
                displayOrientation = 90;
                break;
        }
        return (orientation + displayOrientation + 360) % 360;
    }

    /**
     * Keeps sizes within the max bounds whose height equals width*h/w in integer math, then splits
     * them by whether both sides reach the requested size. With aspectRatio 4000x3000, request
     * 1000x700 and max 1920x1080, both 1440x1080 and 1280x960 qualify, so the smaller 1280x960 is
     * returned. With no size of that shape inside the bounds, choices[0] is returned whatever its
     * size.
     */
    private static Size chooseOptimalSize(final Size[] choices, final int width, final int height, final int maxWidth, final int maxHeight, final Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        final List<Size> bigEnough = new ArrayList<>();
        final List<Size> notBigEnough = new ArrayList<>();
        final int w = aspectRatio.getWidth();
        final int h = aspectRatio.getHeight();
        for (final Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Choose the smallest of those big enough. If there is no one big enough, choose the largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaComparator());
        } else {
            return choices[0];
        }
    }

    /**
     * Takes the first camera facing the requested way. If none matches, map stays null and
     * previewSize and cameraId keep their earlier values. An exception is logged and clears
     * cameraId, so openCamera refuses.
     */
    private void setUpCameraOutputs(final int width, final int height) {
        final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = null;
            StreamConfigurationMap map = null;

            // characteristics is reassigned for each id tried, so after a loop with no match it
            // holds the last camera's values.
            for (final String id : manager.getCameraIdList()) {
                characteristics = manager.getCameraCharacteristics(id);
                if (useFrontCamera) {
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                } else {
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }
                }
                map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                this.cameraId = id;
                break;
            }
            if (map == null) {
                AppLogger.logWarning(TAG, "isOutputSupportedFor stream config map is null");
                return;
            }

            map.isOutputSupportedFor(ImageFormat.YUV_420_888);
            if (characteristics != null && map != null) {
                // The largest YUV size sets the shape that chooseOptimalSize filters by.
                final Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new AreaComparator());
                final int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                final int cameraOrientation = getCameraOrientation(characteristics, displayRotation);

                // Dimensions count as swapped when the computed angle is 90 or 270 at
                // ROTATION_0/180, or 0 or 180 at ROTATION_90/270. In that case the requested size
                // and the display caps are exchanged before choosing.
                boolean swappedDimensions = false;
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if (cameraOrientation == 90 || cameraOrientation == 270) {
                            swappedDimensions = true;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (cameraOrientation == 0 || cameraOrientation == 180) {
                            swappedDimensions = true;
                        }
                        break;
                    default:
                        AppLogger.logMessage(TAG, "Display rotation is invalid: " + displayRotation);
                }

                final Point displaySize = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
                int rotatedPreviewWidth = width;
                int rotatedPreviewHeight = height;
                int maxPreviewWidth = displaySize.x;
                int maxPreviewHeight = displaySize.y;

                if (swappedDimensions) {
                    rotatedPreviewWidth = height;
                    rotatedPreviewHeight = width;
                    maxPreviewWidth = displaySize.y;
                    maxPreviewHeight = displaySize.x;
                }

                // The display-based caps are further limited by the maxWidth and maxHeight fields.
                maxPreviewWidth = maxPreviewWidth > this.maxWidth ? this.maxWidth : maxPreviewWidth;
                maxPreviewHeight = maxPreviewHeight > this.maxHeight ? this.maxHeight : maxPreviewHeight;

                this.previewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888), rotatedPreviewWidth,
                        rotatedPreviewHeight,
                        maxPreviewWidth,
                        maxPreviewHeight, largest);

                // In landscape the view takes the preview's own ratio, otherwise the swapped one.
                // For example, a 1280x960 preview gives 1280:960 in landscape and 960:1280 in
                // portrait.
                int orientation = activity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.textureView.setAspectRatio(this.previewSize.getWidth(), this.previewSize.getHeight());
                } else {
                    this.textureView.setAspectRatio(this.previewSize.getHeight(), this.previewSize.getWidth());
                }
            }
        } catch (final Exception e) {
            AppLogger.logWarning(TAG, "setUpCameraOutputs failed: " + e);
            this.cameraId = null;
        }
    }

    /**
     * bufferRect takes the preview height as its width and is centred on the view. The scale is
     * the larger of the two view-to-preview ratios: view 1080x1920 with preview 1920x1080 gives
     * max(0.5625, 1.78) = 1.78. Without a previewSize the method returns and leaves the view's
     * transform as it was.
     */
    private void configureTransform(final int viewWidth, final int viewHeight) {
        if (null == this.previewSize || null == this.textureView) {
            return;
        }
        final Matrix matrix = new Matrix();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        final RectF bufferRect = new RectF(0, 0, this.previewSize.getHeight(), this.previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();

        // Front camera: the negative x scale mirrors the image horizontally. At ROTATION_90 and
        // ROTATION_270 it is then turned 90 or 270 degrees, while ROTATION_180 keeps only the
        // rect-to-rect mapping.
        if (this.useFrontCamera) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            final float scale = Math.max((float) viewWidth / this.previewSize.getWidth(), (float) viewHeight / this.previewSize.getHeight());
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    matrix.postScale(-scale, scale, centerX, centerY);
                    matrix.postRotate(90 * rotation, centerX, centerY);
                    break;
                case Surface.ROTATION_0:
                    matrix.postScale(-scale, scale, centerX, centerY);
                    break;
            }
        } else {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            // Back camera: at ROTATION_0 the matrix stays identity. ROTATION_90 turns 90*(1-2) =
            // -90 degrees, ROTATION_270 turns 90*(3-2) = 90, and ROTATION_180 gets only the rect
            // mapping.
            if (rotation != Surface.ROTATION_0) {
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            }
            final float scale = Math.max((float) viewWidth / this.previewSize.getWidth(), (float) viewHeight / this.previewSize.getHeight());
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    matrix.postScale(scale, scale, centerX, centerY);
                    matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                    break;
            }
        }
        this.textureView.setTransform(matrix);
    }

    private void closeCamera() {
        if (null != this.cameraDevice) {
            this.cameraDevice.close();
            this.cameraDevice = null;
        }
    }

    /**
     * Returns true once the open request is handed to CameraManager; the device itself arrives
     * later through stateCallback. An empty cameraId, left by a failed or not yet run
     * setUpCameraOutputs, shows a toast and returns false. Any exception also returns false, with
     * nothing logged.
     */
    private boolean openCamera() {
        try {
            if (TextUtils.isEmpty(this.cameraId)) {
                MocaImpl.showToast("Camera open failed");
                return false;
            }

            final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                manager.openCamera(this.cameraId, this.stateCallback, this.backgroundHandler);
                return true;
            }
            return false;
        } catch (final Exception e) {

            return false;
        }
    }

    /**
     * Closes the device before stopping the background thread that its callbacks use.
     */
    public 	void close(){
        this.closeCamera();
        this.stopBackgroundThread();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    /**
     * With the surface ready, the camera is reopened at once in the new facing. setUpCameraOutputs
     * comes first because configureTransform reads previewSize and openCamera reads cameraId.
     * Otherwise only textureListener is attached to the view.
     */
    public void setUseFrontCamera(boolean useFront){
        useFrontCamera = useFront;
        if (this.textureView.isAvailable()) {
            this.closeCamera();
            this.setUpCameraOutputs(this.textureView.getWidth(), this.textureView.getHeight());
            this.configureTransform(this.textureView.getWidth(), this.textureView.getHeight());
            this.openCamera();
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }
    }

    /**
     * Each call starts a new thread, and the Handler is bound to its Looper so posted work runs
     * there.
     */
    protected void startBackgroundThread() {
        this.backgroundThread = new HandlerThread("Camera Background");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    /**
     * Does nothing without a prior startBackgroundThread, since backgroundThread is null otherwise. quitSafely
     * lets queued messages finish, and join waits for the thread to end.
     */
    protected void stopBackgroundThread() {
        if (this.backgroundThread == null) {
            return;
        }
        this.backgroundThread.quitSafely();
        try {
            this.backgroundThread.join();
            this.backgroundThread = null;
            this.backgroundHandler = null;
        } catch (final Exception e) {

        }
    }

    /**
     * One converted preview frame. data holds the passed array itself, and width and height are
     * set by the caller.
     */
    public static class Frame{

        public byte[] data;

        public final int width;
        public final int height;

        public Frame(byte[] data,int width,int height){
            this.data = data;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // Prints the byte count, or null when data is null, rather than the bytes.
            return "data:"+( (data != null)?data.length:null)+", res:"+width+"x"+height;
        }
    }

    /**
     * Orders sizes by pixel area: 1920x1080 (2,073,600) against 1280x960 (1,228,800) gives 1.
     * Equal areas compare as 0 whatever the shape.
     */
    private static class AreaComparator implements Comparator<Size> {

        @Override
        public int compare(final Size lhs, final Size rhs) {
            // We cast here to ensure the multiplications won't overflow

            int ret = Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());

            return ret;
        }

    }
}
