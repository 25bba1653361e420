package com.pelvino.triton.camera2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pelvino.triton.apputils.MediaStorage;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Camera2 base of the camera dialogs (VideoRecorderDialog, TakePictureDialog). It shows the
 * preview in the subclass's TextureView, records video into the file the subclass gives, and takes
 * still pictures into the sent-images folder. The camera is opened on resume and closed on pause;
 * a recording still running at pause is stopped and reported through onRecordingStop.
 */
public abstract class CameraFragment extends DialogFragment {

    /** Whether the camera dialog is shown at (nearly) full screen; kept for the next dialog. */
    protected static boolean sFullSize = false;

    /** Id of the TextureView in the subclass's view that shows the preview. */
    public abstract int getTextureViewId();

    /** File for the next recording; null cancels it. */
    public abstract File createOutputFile(Context context);

    /** A still picture was written to filePath. Called on a background thread. */
    public abstract void onPictureSaved(String filePath);

    /** False while a still capture is in progress, true once it ends. Any thread. */
    public abstract void setCaptureEnabled(boolean enabled);

    /** A recording ended without stopRecording, e.g. the dialog paused or the recorder failed. */
    public abstract void onRecordingStop();

    private TextureView textureView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private MediaRecorder mediaRecorder;
    private ImageReader imageReader;
    private Size previewSize;
    private Size videoSize;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private int cameraFacing = CameraCharacteristics.LENS_FACING_BACK;
    private int sensorOrientation = 90;
    private boolean recording = false;
    private String lastVideoPath;
    private int targetWidth = 0;
    private int targetHeight = 0;
    private boolean fillPreview = false;
    /** Held from openCamera until the open callback arrives, so closeCamera waits for it. */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
            if (textureView != null) {
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
            cameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
            cameraOpenCloseLock.release();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            cameraOpenCloseLock.release();
        }
    };

    /**
     * Writes each still picture as "IMG-<time>.jpg" in the sent-images folder.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            if (image == null) {
                setCaptureEnabled(true);
                return;
            }
            String path = null;
            try {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US).format(new Date());
                String filePath = MediaStorage.getSentImagesDir() + "IMG-" + timeStamp + ".jpg";
                if (MediaStorage.writeBytes(filePath, bytes)) {
                    path = filePath;
                }
            } finally {
                image.close();
            }
            setCaptureEnabled(true);
            if (path != null) {
                onPictureSaved(path);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = (TextureView) view.findViewById(getTextureViewId());
        if (textureView != null) {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        if (textureView == null) {
            return;
        }
        // Otherwise the camera opens once the surface is available.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    public void onPause() {
        if (recording) {
            onRecordingStop();
            stopRecording();
        }
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /** The dialog is shown and not dismissed yet. */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public boolean isRecording() {
        return recording;
    }

    /** Path of the current or last recording. */
    public String getLastVideoPath() {
        return lastVideoPath;
    }

    /** CameraCharacteristics.LENS_FACING_FRONT, _BACK or _EXTERNAL (2). */
    public int getCameraFacing() {
        return cameraFacing;
    }

    /** Takes effect at the next reopenCamera. */
    public void setCameraFacing(int facing) {
        this.cameraFacing = facing;
    }

    public int getCameraCount() {
        try {
            return getCameraManager().getCameraIdList().length;
        } catch (Exception e) {
            return 0;
        }
    }

    public void reopenCamera() {
        closeCamera();
        if (textureView != null && textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        }
    }

    /**
     * The area the preview is meant for. With fill the preview covers the view (cropping its edges);
     * otherwise it is shown whole inside it.
     */
    public void setPreviewSize(int width, int height, boolean fill) {
        this.targetWidth = width;
        this.targetHeight = height;
        this.fillPreview = fill;
        if (textureView != null) {
            configureTransform(textureView.getWidth(), textureView.getHeight());
        }
    }

    private CameraManager getCameraManager() {
        return (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Opens the camera with the chosen facing (the first camera if none has it) and picks the
     * video, preview and picture sizes.
     */
    private void openCamera(int width, int height) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CameraManager manager = getCameraManager();
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                return;
            }
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == cameraFacing) {
                    cameraId = id;
                    break;
                }
            }

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            if (map == null) {
                return;
            }

            int wantedWidth = targetWidth > 0 ? targetWidth : width;
            int wantedHeight = targetHeight > 0 ? targetHeight : height;
            videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), wantedWidth, wantedHeight, videoSize);
            Size pictureSize = choosePictureSize(map.getOutputSizes(ImageFormat.JPEG));

            imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
            mediaRecorder = new MediaRecorder();

            configureTransform(width, height);
            cameraOpenCloseLock.acquireUninterruptibly();
            try {
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
            } catch (Exception e) {
                cameraOpenCloseLock.release();
                throw e;
            }
        } catch (CameraAccessException e) {
        } catch (SecurityException e) {
            // Camera permission is asked for before the dialog is shown.
        } catch (Exception e) {
        }
    }

    private void closeCamera() {
        cameraOpenCloseLock.acquireUninterruptibly();
        try {
            closeSession();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } finally {
            cameraOpenCloseLock.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void closeSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private Surface getPreviewSurface() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        return new Surface(texture);
    }

    private void startPreview() {
        if (cameraDevice == null || textureView == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            closeSession();
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface previewSurface = getPreviewSurface();
            previewBuilder.addTarget(previewSurface);

            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            if (imageReader != null) {
                surfaces.add(imageReader.getSurface());
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, backgroundHandler);
        } catch (Exception e) {
        }
    }

    private void updatePreview() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Starts recording into createOutputFile(). isRecording() is true from here on, while the
     * recorder itself starts once the camera session is ready.
     */
    public void startRecording() {
        if (cameraDevice == null || textureView == null || !textureView.isAvailable() || previewSize == null || mediaRecorder == null) {
            return;
        }
        try {
            closeSession();
            if (!setUpMediaRecorder()) {
                startPreview();
                return;
            }
            recording = true;

            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface previewSurface = getPreviewSurface();
            Surface recorderSurface = mediaRecorder.getSurface();
            previewBuilder.addTarget(previewSurface);
            previewBuilder.addTarget(recorderSurface);

            List<Surface> surfaces = new ArrayList<>(Arrays.asList(previewSurface, recorderSurface));
            if (imageReader != null) {
                surfaces.add(imageReader.getSurface());
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    updatePreview();
                    // stopRecording may have come first.
                    if (!recording) {
                        return;
                    }
                    try {
                        mediaRecorder.start();
                    } catch (Exception e) {
                        recording = false;
                        mediaRecorder.reset();
                        notifyRecordingStop();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    if (recording) {
                        recording = false;
                        notifyRecordingStop();
                    }
                }
            }, backgroundHandler);
        } catch (Exception e) {
            recording = false;
            mediaRecorder.reset();
            startPreview();
            notifyRecordingStop();
        }
    }

    /**
     * Stops a running recording and returns to the plain preview. Does nothing when not recording.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any frame was written: the file holds no video.
            if (lastVideoPath != null) {
                new File(lastVideoPath).delete();
            }
        }
        try {
            mediaRecorder.reset();
        } catch (Exception e) {
        }
        startPreview();
    }

    private boolean setUpMediaRecorder() throws Exception {
        File file = createOutputFile(getActivity());
        if (file == null) {
            return false;
        }
        lastVideoPath = file.getAbsolutePath();

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(lastVideoPath);
        mediaRecorder.setVideoEncodingBitRate(2000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOrientationHint(getOutputOrientation());
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                if (recording) {
                    notifyRecordingStop();
                }
            }
        });
        mediaRecorder.prepare();
        return true;
    }

    /**
     * onRecordingStop on the main thread, as it updates the subclass's views. It is posted, so a
     * caller on the main thread, e.g. toggleRecording, finishes first.
     */
    private void notifyRecordingStop() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRecordingStop();
            }
        });
    }

    /**
     * Captures one still picture; onPictureSaved follows with its path.
     */
    public void takePicture() {
        if (cameraDevice == null || captureSession == null || imageReader == null) {
            setCaptureEnabled(true);
            return;
        }
        setCaptureEnabled(false);
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getOutputOrientation());
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    setCaptureEnabled(true);
                }
            }, backgroundHandler);
        } catch (Exception e) {
            setCaptureEnabled(true);
        }
    }

    private int getDisplayRotationDegrees() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Rotation to store with pictures and videos so they play upright, e.g. 90 for a back camera
     * in portrait.
     */
    private int getOutputOrientation() {
        int degrees = getDisplayRotationDegrees();
        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (sensorOrientation + degrees) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Fits (or with fillPreview, fills) the preview buffer into the view at the display rotation,
     * keeping its aspect ratio.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        if (textureView == null || previewSize == null || activity == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        float previewWidth = previewSize.getWidth();
        float previewHeight = previewSize.getHeight();

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            RectF bufferRect = new RectF(0, 0, previewHeight, previewWidth);
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scaleX = viewHeight / previewHeight;
            float scaleY = viewWidth / previewWidth;
            float scale = fillPreview ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else {
            // Upright: the buffer shows with its sides swapped, previewHeight wide.
            float scaleX = viewWidth / previewHeight;
            float scaleY = viewHeight / previewWidth;
            float scale = fillPreview ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            matrix.postScale(scale * previewHeight / viewWidth, scale * previewWidth / viewHeight, centerX, centerY);
            if (rotation == Surface.ROTATION_180) {
                matrix.postRotate(180, centerX, centerY);
            }
        }
        textureView.setTransform(matrix);
    }

    /**
     * Largest size no bigger than 1280x720 (either way round); otherwise the smallest offered.
     */
    private static Size chooseVideoSize(Size[] choices) {
        Size best = null;
        Size smallest = null;
        for (Size size : choices) {
            int longSide = Math.max(size.getWidth(), size.getHeight());
            int shortSide = Math.min(size.getWidth(), size.getHeight());
            if (longSide <= 1280 && shortSide <= 720) {
                if (best == null || area(size) > area(best)) {
                    best = size;
                }
            }
            if (smallest == null || area(size) < area(smallest)) {
                smallest = size;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * Among sizes with the video's aspect ratio, the smallest that covers the wanted area (capped
     * at 1920 on the long side); else the largest of them; else the first offered.
     */
    private static Size choosePreviewSize(Size[] choices, int width, int height, Size aspect) {
        int wantedLong = Math.min(Math.max(width, height), 1920);
        List<Size> sameAspect = new ArrayList<>();
        for (Size size : choices) {
            if ((long) size.getWidth() * aspect.getHeight() == (long) size.getHeight() * aspect.getWidth()) {
                sameAspect.add(size);
            }
        }
        if (sameAspect.isEmpty()) {
            return choices[0];
        }
        Size best = null;
        Size largest = null;
        for (Size size : sameAspect) {
            if (Math.max(size.getWidth(), size.getHeight()) >= wantedLong && (best == null || area(size) < area(best))) {
                best = size;
            }
            if (largest == null || area(size) > area(largest)) {
                largest = size;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * Largest picture no longer than 2048 on either side; otherwise the smallest offered.
     */
    private static Size choosePictureSize(Size[] choices) {
        Size best = null;
        Size smallest = null;
        for (Size size : choices) {
            if (size.getWidth() <= 2048 && size.getHeight() <= 2048 && (best == null || area(size) > area(best))) {
                best = size;
            }
            if (smallest == null || area(size) < area(smallest)) {
                smallest = size;
            }
        }
        return best != null ? best : smallest;
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }
}
