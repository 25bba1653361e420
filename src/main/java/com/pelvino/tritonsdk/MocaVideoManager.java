package com.pelvino.tritonsdk;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * One manager per peer id, held in a static map. Handler, context, callback and interface are
 * shared by all instances. Most work is posted to mainHandler, and exceptions inside it are
 * swallowed.
 */
final class MocaVideoManager implements CameraSurfaceView.StatusListener {

    private static final String TAG = "ay";

    private static MocaVideoCB				videoCallback = null;
    protected static MocaVideoInterface 	videoInterface = new MocaVideoInterface();
    private FrameRenderer             renderer;

    private static Map<String, MocaVideoManager> instances = new HashMap<String,MocaVideoManager>();

    protected static Handler mainHandler;

    private OnMocaVideoListener listener;

    private int displayWidth =
            -1, displayHeight = -1;

    // ------------------------------------------------------------------------------------------
    private boolean audioMuted 		= false;
    private String peerId;
    protected ImageView remoteView;
    /**
     * 24 entries, one per 15 degrees of 0..359. Each right angle covers 45 degrees on either side:
     * 0..44 gives 0, 45..134 gives 90, 135..224 gives 180, 225..314 gives 270, 315..359 gives 0.
     * For example, 100 degrees is index 6, which gives 90.
     */
    static final int[] rotationTable =
            new int[] {0,0,0,90,90,90,90,90,90,180,180,180,180,180,180,270,270,270,270,270,270,0,0,0};

    private CameraPreview         captureHelper;
    private CameraSurfaceView camera;

    private int          captureWidth = -1, captureHeight = -1, captureFps = -1;
    private boolean frontCamera = true;
    private LinearLayout  localContainer,remoteContainer;
    /**
     * -1 until the first orientation event. Shared by every instance.
     */
    static int lastOrientation = -1;

    private boolean cameraRequested = false,
            mirrored = false,
            viewShown = false,
            remoteOnly = false,sendEnabled = false;

    private boolean stopping = false;
    protected boolean needsRefresh = false;
    private boolean previewMode =true;

    /**
     * Set by createDisplayArea and cleared by displayRunnable. While it is set, startCamera leaves
     * the camera start to displayRunnable.
     */
    private long lastDisplayTime = -1;

    // ------------------------------------------------------------------------------------------

    private MocaVideoManager(boolean remoteOnly, String peerId) {
        this.peerId = peerId;
        this.remoteOnly = remoteOnly;
    }

    protected static MocaVideoManager findInstance(String peerId) {
        return instances.get(peerId);
    }

    /**
     * The create flag only sets sendEnabled on a new instance. An existing instance is returned
     * unchanged. New instances always have remoteOnly false.
     */
    protected static MocaVideoManager getOrCreate(boolean create, String peerId) {

        MocaVideoManager instance = instances.get(peerId);
        if(instance == null) {

            instance = new MocaVideoManager(false,peerId);
            instance.sendEnabled = create;
            instance.remoteView = new ImageView(MocaImpl.context);
            instance.localContainer = new LinearLayout(MocaImpl.context);
            instance.remoteContainer = new LinearLayout(MocaImpl.context);

            // Create the video callback on a per instance basis, but make sure
            // we only ever have 1 instance of the callback
            getVideoCallback();

            instances.put(peerId, instance);
        }

        return instance;
    }

    // handler to wait for views creation
    private Runnable displayRunnable = new Runnable() {

        // Frame delivery is paused while the renderer is replaced. The renderer is sized only once
        // a display size is known; otherwise applyDisplaySize sizes it later.
        public void run() { try{

            videoCallback.stopReceivingFrames(true);
            renderer = null;

            long mRunnableDelayVideoStart = 1;
            if(remoteView == null) {
                remoteView = new ImageView(MocaImpl.context);
            }
            renderer = new FrameRenderer(remoteView);

            if(displayWidth != -1) {
                renderer.setup(peerId, displayWidth, displayHeight, "p2p", 0);
            }
            videoCallback.stopReceivingFrames(false);

            if(listener!=null) {
                listener.onUpdateRemoteView(remoteView);
            }

            // Stop a running camera first and wait a little longer before restarting it
            if(camera!=null && camera.isPreviewing()) {

                camera.stopCamera("mRunnableDelayVideoStart");
                // A camera that was running gets 100 ms to release before restart, instead of 1
                // ms.
                mRunnableDelayVideoStart = 100;
                camera = null;
            }
            camera = null;
            captureHelper = null;

            // Clears the pending mark, so later startCamera calls may start the camera themselves.
            lastDisplayTime = -1;

            // Without a context or a shown view, the renderer is rebuilt but the camera is not
            // restarted.
            if(MocaImpl.context == null) {
                return;
            }
            else if(!viewShown) {
                return;
            }

            mainHandler.postDelayed(new Runnable() {

                public void run() {
                    prepareAndStartCamera();
                }}, mRunnableDelayVideoStart);

        } catch (Exception e) {}
        }
    };

    private OrientationEventListener orientationListener =
            null;

    private Runnable layoutRunnable = new Runnable() {

        public void run() {

            updateLayout(localContainer, lastOrientation);
        }
    };

    /**
     * A pending layout is dropped first, so rapid orientation changes collapse into one layout
     * after the delay. Nothing is scheduled unless the camera is previewing.
     */
    void scheduleLayout(long delay) {
        if(mainHandler==null) {
            return;
        }
        mainHandler.removeCallbacks(layoutRunnable);
        if(camera!=null && camera.isPreviewing()) {

            mainHandler.postDelayed(layoutRunnable, delay);
        }
    }

    protected static void setContext(Context context) {

        MocaImpl.context = context;
    }

    protected static void setHandler(Handler handler) {
        mainHandler = handler;
    }

    /**
     * Frames pause at once and resume 500 ms later, whatever happens to the rebuild. With no
     * handler they stay paused.
     */
    private void restartCapture(final int width, final int height, final int fps, final boolean requestOther) {

        videoCallback.stopReceivingFrames(true);

        if(mainHandler!=null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() { try{

                    // First, release resources
                    if(renderer!=null) {
                        renderer.shutdown(true);
                    }
                    renderer = null;

                    if(!remoteOnly) {

                        // Stored before applyDisplaySize, so its size check sees no change and
                        // does not call restartCapture again.
                        displayWidth = width;
                        displayHeight = height;

                        renderer = new FrameRenderer(remoteView);
                        renderer.setup(peerId, displayWidth, displayHeight, "p2p", 0);

                        applyDisplaySize(width, height, fps, requestOther);
                    }

                }
                catch(Exception e) {}
                }
            });

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoCallback.stopReceivingFrames(false);
                }
            }, 500);
        }
    }

    /**
     * The view is closed and the map entry removed before the state reset.
     */
    protected static void removeInstance(final String peerId) {

        MocaVideoManager instance = findInstance(peerId);
        if(instance == null) {
            instance = findInstance(peerId);
        }
        if(instance == null) {
            return;
        }

        // close the view
        videoInterface.setCapturingView(peerId, false, "");

        // remove the instances
        if(instances.containsKey(peerId)) {
            instances.remove(peerId);
        }

        // Finally reset the instance state
        instance.reset();
    }

    /**
     * The reset runs 250 ms after the stop. The instance is looked up again, so one removed in the
     * meantime is not reset.
     */
    public static void resetInstance(final String peerId) {

        final MocaVideoManager instance = findInstance(peerId);
        if(instance != null) {

            instance.stopVideo(true, true);
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    final MocaVideoManager instance = findInstance(peerId);
                    if(instance != null){
                        instance.reset();
                    }
                }
            }, 250);
        }
    }

    /**
     * Turning capture off drops remoteView. Turning it on creates a new view only if none exists.
     */
    protected void setCapturing(boolean on) { try {

        videoInterface.setCapturingView(peerId, on, "p2p");

        if(on) {
            if(remoteView == null) {
                remoteView = new ImageView(MocaImpl.context);
            }
        }
        else {
            remoteView = null;
        }

        if(videoCallback!=null) {
            videoCallback.stopReceivingFrames(!on);
        }
    }
    catch (Exception e) {}
    }

    private boolean isStopping(String log) {
        return stopping;
    }

    /**
     * The argument is ignored: the listener is always disabled and cleared.
     */
    private void stopOrientationListener(boolean stop) {

        if(orientationListener!=null) {
            orientationListener.disable();
        }
        orientationListener = null;
    }

    protected static MocaVideoCB getVideoCallback() {

        if(videoCallback==null) {
            videoCallback = new MocaVideoImplCB();
        }

        return videoCallback;
    }

    protected static MocaVideoInterface getVideoInterface() {

        return videoInterface;
    }

    /**
     * Preview mode always captures 352x288 at 15 fps and overwrites any requested size. Outside
     * preview, the camera starts only when requested, with a known size and a peer id.
     */
    private void prepareAndStartCamera() {

        if(remoteOnly) {

            camera = new CameraSurfaceView(peerId, MocaImpl.context,localContainer, videoInterface);
        }
        else {

            localContainer.setVisibility(View.VISIBLE);
            remoteContainer.setVisibility(View.VISIBLE);
            camera = new CameraSurfaceView(peerId,MocaImpl.context,localContainer,videoInterface);
        }
        camera.setListener(this);

        boolean startedCamera = false;

        if(previewMode) {
            if(cameraRequested) {
                camera.setFrameDropping(TAG+"=>prepareAndStartCam", previewMode);
            }
            captureWidth = 352;
            captureHeight = 288;
            captureFps = 15;

            startedCamera = camera.startCamera("prepareAndStartCam",peerId,captureWidth,captureHeight,captureFps,frontCamera);
        }
        else if(cameraRequested && captureWidth!=-1 && peerId!=null) {

            startedCamera = camera.startCamera("prepareAndStartCam",peerId,captureWidth,captureHeight,captureFps,frontCamera);
        }

        if(startedCamera) {

            refreshCamera();
        }
    }

    /**
     * Resets only flags and sizes. Camera, renderer, views and listener are kept.
     */
    protected void reset() {

        displayWidth = -1;
        displayHeight = -1;
        audioMuted = false;
        stopping = false;
        captureWidth = -1;
        captureHeight = -1;
        captureFps = -1;
        frontCamera = true;
        cameraRequested = false;
        mirrored = false;
        viewShown = false;
        previewMode = true;
    }

    /**
     * The first size only sets up the renderer. A later, different size rebuilds it through
     * restartCapture. The same size does nothing.
     */
    protected void applyDisplaySize(final int width, final int height, final int fps, final boolean requestOther) {

        mainHandler.post(new Runnable() {

            public void run() {
                try {
                    if(displayWidth != width || displayHeight != height) {
                        if(displayWidth == -1 || displayHeight == -1) {
                            displayWidth = width;
                            displayHeight= height;
                            if(renderer!=null) {
                                renderer.setup(peerId, displayWidth, displayHeight, "0", 0);
                                needsRefresh = true;
                            }
                        }
                        else {
                            restartCapture(width,height,fps,requestOther);
                        }
                    }
                }
                catch(Exception e) {}
            }
        });
    }

    protected void updateLayout(LinearLayout container, int orientation){ // Video processing at orientation

        if(stopping) {
            return;
        }

        // Adjust the video processing to the orientation
        if(captureHelper!=null) {

            captureHelper.setOrientation(orientation);
        }

        if(camera!=null && camera.isPreviewing()) {

            camera.setLayoutIndex(container,orientation);
        }
    }

    protected void setListener(OnMocaVideoListener listener) {

        this.listener = listener;
        if(this.listener==null) {
            stopVideo(true, true);
        }
    }

    /**
     * With the same size and a running camera, this only leaves preview mode. Otherwise a running
     * camera is stopped and the start waits 250 ms. Nothing starts while the view is hidden or a
     * display is pending; displayRunnable then starts the camera with the stored size.
     */
    protected void startCamera(String peerId, final int width, final int height, final int fps, final boolean frontCamera) { try {

        cameraRequested = true;

        long mRunnableDelayInitX = 1;
        if(captureWidth == width && captureHeight == height && isCameraActive()) {
            if(previewMode) {

                previewMode = false;
                if(isCameraActive()) {
                    camera.setFrameDropping(TAG+"=>startCamera",previewMode);
                }
            }
            return;
        }
        else if (isCameraActive()) {
            camera.stopCamera("startCamera");
            mRunnableDelayInitX = 250;
        }
        captureWidth = width;
        captureHeight = height;
        captureFps = fps;
        previewMode = false;

        if(!viewShown) {
            return;
        }
        else if(lastDisplayTime != -1) {
            return;
        }

        mainHandler.postDelayed(new Runnable() {

            public void run() {

                if(!viewShown) {
                    return;
                }

                if(camera == null) {
                    if(remoteOnly) {
                        camera = new CameraSurfaceView(MocaVideoManager.this.peerId, MocaImpl.context,localContainer, videoInterface);
                    }
                    else {
                        localContainer.setVisibility(View.VISIBLE);
                        remoteContainer.setVisibility(View.VISIBLE);
                        camera = new CameraSurfaceView(MocaVideoManager.this.peerId,MocaImpl.context, localContainer,videoInterface);
                    }

                    camera.setListener(MocaVideoManager.this);
                }

                camera.setFrameDropping(TAG+"=>startCamera", previewMode);

                boolean startedCamera = false;

                if(captureWidth!=-1 && MocaVideoManager.this.peerId!=null) {
                    // Uses the size from this call, not the fields, which a later call may already
                    // have changed.
                    startedCamera = camera.startCamera("startCamera",MocaVideoManager.this.peerId,width,height,fps,MocaVideoManager.this.frontCamera);
                }
                if(startedCamera) {
                    refreshCamera();
                }

            }}, mRunnableDelayInitX);
        }
        catch(Exception e) {}
    }

    @Override
    public void onCameraStatus(final String peerId, final String status){

        mainHandler.post(new Runnable() {

            public void run() { try{

                if (status.equalsIgnoreCase("started")) {

                    if(cameraRequested && camera!=null) {
                        camera.setFrameDropping(TAG+"=>onMocaVideoCamera", false);
                    }
                }

                // The orientation listener is stopped on every status, started or not.
                stopOrientationListener(status.equalsIgnoreCase("started"));

                if(listener!=null) {
                    listener.onUpdateVideoInfo(peerId,status);
                }
            }
            catch(Exception e) {}
            }
        });
    }

    protected void setViewShown(String peerId, boolean viewShown) {

        this.viewShown = viewShown;
    }

    /** Lets the camera frames be sent (once the local video is on). */
    protected void setVideoEnabled(boolean enabled) {
        this.sendEnabled = enabled;
    }

    /** The video view is shown. */
    protected boolean isStarted() {
        return viewShown;
    }

    /** Capture was turned off (stopVideo): the remote view is gone. */
    protected boolean isStopped() {
        return remoteView == null;
    }

    protected void setPreviewMode(boolean previewMode) {

        if(cameraRequested) {
            this.previewMode = previewMode;

            if(isCameraActive()) {
                camera.setFrameDropping(TAG+"=>setPreviewMode",previewMode);
            }
        }
    }

    protected void refreshRenderer(boolean recreate, int surfaceIdx) {

        if(!mirrored && renderer!=null) {

            renderer.scheduleRedraw();
        }
    }

    /**
     * stopping is true only while this call runs. The camera field is cleared 150 ms after its
     * stop.
     */
    protected void stopVideo(boolean stopCamera, boolean sendStopCommand)
    { try {

        stopping = true;

        if(stopCamera && sendStopCommand) {
            viewShown = false;
            stopOrientationListener(false);
        }

        if(sendStopCommand) {
            setCapturing(false);
        }
        if(stopCamera && camera!=null) {
            camera.stopCamera("prepareToStop");

            mainHandler.postDelayed(new Runnable() {

                public void run() {
                    camera = null;
                }
            }, 150);

        }

        if(sendStopCommand && renderer!=null) {
            renderer.shutdown(false);
        }
        stopping = false;
    }
    catch (Exception e) {}
    }

    public boolean setZoom(float zoom) {

        if(camera!=null && camera.isPreviewing()) {
            return camera.setZoom(zoom);
        }
        return false;
    }

    protected void setMuted(boolean mute, boolean resetCameraPreview)
    {
        audioMuted = mute;

        if(resetCameraPreview) {

            if(captureHelper != null) {

                if(audioMuted) {
                    captureHelper.stopBackgroundThread();
                }
                else {
                    captureHelper.startBackgroundThread();
                }
            }
            if(camera!=null) {
                camera.togglePreview(mute);
            }
        }
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    protected boolean setFrontCamera(boolean frontCamera) {

        this.frontCamera = frontCamera;
        if(captureHelper!=null) {
            captureHelper.setUseFrontCamera(this.frontCamera);
            return true;
        }
        // Without a captureHelper, the switch happens only while the camera is previewing.
        return isCameraActive() && camera.changeCamera(this.frontCamera, !audioMuted);
    }

    protected void createDisplayArea() { try {

        if(mainHandler == null) {
            return;
        }
        long mRunnableDelay = 1;

        // Existing video is stopped first and the display waits 350 ms, instead of 1 ms.
        if((camera!=null || renderer!=null)) {

            if(!isStopping(TAG+"->createDisplayArea")) {
                // stopVideo clears viewShown. It is restored so displayRunnable still restarts the
                // camera.
                boolean wasViewShown = viewShown;
                stopVideo(true/*stopCamera*/,true/*sendStopCommand*/);
                viewShown = wasViewShown;
            }
            mRunnableDelay = 350;
        }

        lastDisplayTime = System.currentTimeMillis();

        // Only the latest request runs; an earlier pending display is cancelled.
        mainHandler.removeCallbacks(displayRunnable);
        mainHandler.postDelayed(displayRunnable,mRunnableDelay);

    } catch (OutOfMemoryError | Exception e) {
    }
    }

    protected void setMirrored(boolean mirror) {

        mirrored = mirror;

        // Only for a sending instance that is not muted.
        if(sendEnabled && !audioMuted) {
            if(captureHelper != null) {
                captureHelper.stopBackgroundThread();
            }
            if(camera != null && camera.isPreviewing()) {
                camera.togglePreview(mirrored);
            }
        }
    }

    /**
     * Turns the preview on, then after 250 ms reapplies the mirror state or, if not mirrored, the
     * mute state. Mirroring takes precedence over muting.
     */
    protected boolean refreshCamera() {

        boolean rval = false;
        if(camera!=null) {

            rval = camera.togglePreview(false);

            if(mirrored) {

                mainHandler.postDelayed(new Runnable(){

                    public void run() {
                        if(camera!=null) {
                            camera.togglePreview(mirrored);
                        }}}, 250);
            }
            else if(audioMuted) {

                mainHandler.postDelayed(new Runnable(){

                    public void run() {
                        setMuted(audioMuted, true);
                    }}, 250);
            }
        }
        return rval;
    }

    protected boolean isCameraActive() {

        if(camera!=null) {
            return camera.isPreviewing();
        }
        return false;
    }

    protected boolean isDisplayPending() {
        return lastDisplayTime != -1;
    }

    protected void stopCamera()
    {
        if(captureHelper!=null) {
            captureHelper.close();
            stopOrientationListener(false);
        }
        if(camera!=null) {
            camera.stopCamera("stopCamera");
            stopOrientationListener(false);
        }
    }

    protected boolean showVideoView() {

        setViewShown("showVideoView",true);
        createDisplayArea();
        if(this.listener!=null) {
            this.listener.onUpdateRemoteView(remoteView);
            this.listener.onUpdateLocalView(localContainer);
        }
        return true;
    }

}
