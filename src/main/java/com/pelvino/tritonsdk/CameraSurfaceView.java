/*
 * Shows a camera preview in a SurfaceView and forwards its frames to a MocaVideoInterface, scaling
 * NV21 data down to the requested size when needed. startCamera stores the request and adds the
 * view to the container. The surface callbacks then do the camera work: surfaceCreated opens a
 * camera, surfaceChanged sets preview size, fps range and orientation and starts the preview, and
 * surfaceDestroyed releases it. Frames first reach a plain preview callback that sizes one reused
 * buffer, then a buffered callback hands each frame to sendFrame. Stopping, toggling and switching
 * cameras run through a Handler, and several static fields hold state shared by every instance.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

final class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	
	private static final String TAG = "az";

	/**
	 * Static surface phase shared by all instances: -1 before any callback, 0 after
	 * surfaceCreated, 1 after surfaceChanged, 2 after surfaceDestroyed. Each callback returns
	 * early when the phase shows it already ran.
	 */
	private static int surfaceState = -1;
	/**
	 * Index passed to Camera.open by openCamera, or -1 when no camera could be opened;
	 * applyDisplayOrientation and applyFlip read it.
	 */
	private static int openedCameraId = -1;
	private static boolean singleCamera = false;
	/**
	 * Static list of distinct preview sizes, by width and height, gathered over every
	 * chooseBestPreviewSize call.
	 */
	private static List<Camera.Size> allPreviewSizes = new ArrayList<Camera.Size>();

	protected static int lastPreviewWidth = 0;
	protected static int lastPreviewHeight = 0;
	/**
	 * Set by stopCamera and cleared when a preview starts; it makes changeCamera only record the
	 * facing and lets surfaceDestroyed skip a second stopCamera.
	 */
	private static boolean stopRequested = false;

	private Camera camera;
	private StatusListener listener;
	private String streamId = null;
	private Handler handler = null;
	private MocaVideoInterface videoInterface = null;
	/**
	 * Counts frames delivered to the buffered preview callback; startCamera resets it to 0.
	 */
	private int frameCount  = 0;
	private boolean previewPaused = false;
	private boolean previewing = false;
	private boolean stopPreviewRequested = false;
	private int requestedWidth;
	private int requestedHeight;
	private long lastStartTime = -1;
	private boolean frontFacing = true;
	private int frameRate;
	private Runnable restartRunnable = new Runnable() {

		@Override
		public void run() {
			surfaceCreated(getHolder());
			surfaceChanged(getHolder(), 0x00000011, requestedWidth, requestedHeight);
			togglePreview(stopPreviewRequested);
		}
	};
	private int maxRetries = 5;
	private byte[] frameBuffer = null;
	private boolean callbackInstalled = false;
	private Camera.Parameters parameters = null;
	private int maxZoom = 0;
	private LinearLayout container;
	private int displayOrientation = -1;
	private int flippedOrientation = -1;
	private int layoutIndex = -1;
	private boolean frameDropping = true;
	private int cameraWidth = 0;
	private int cameraHeight = 0;
	private FileOutputStream dumpStream = null;

	protected CameraSurfaceView(String streamId, Context context, LinearLayout container, MocaVideoInterface videoInterface) {
		super(context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(android.view.SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.videoInterface = videoInterface;
		this.container = container;


		// The Handler binds to the constructing thread's Looper, so the runnables posted by
		// stopCamera, togglePreview and changeCamera run on that thread, in posting order.
		this.handler  = new Handler();

		this.streamId = streamId;
	}

	public interface StatusListener {

		void onCameraStatus(String mediaType, String mediaStatus);
	}

	/**
	 * A non-null camera is returned unchanged. Otherwise the first camera with the wanted facing
	 * that opens is used, and one that throws on open is skipped in favour of the next match. The
	 * result is null when none opens.
	 */
	private static Camera openCamera(Camera myCamera, boolean frontCamera) {

		if (myCamera == null) {

			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int numberOfCameras = Camera.getNumberOfCameras();

			for (int i = 0; i < numberOfCameras; ++i) {

				Camera.getCameraInfo(i, cameraInfo);

				if (frontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

					try {

						myCamera = Camera.open(i);
						openedCameraId = i;

						// singleCamera is set only on the front-facing path, when the device
						// reports exactly one camera.
						if (numberOfCameras == 1) {

							singleCamera = true;
						}

					} catch (Exception e) {

						continue;
					}

					break;

				} else if (!frontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {

					try {
						myCamera = Camera.open(i);
						openedCameraId = i;

					} catch (Exception e) {

						continue;
					}

					break;
				}
			}

		}

		return myCamera;
	}

	/**
	 * Runs on the first frame of the plain callback, with that frame's length. The
	 * callbackInstalled guard makes later frames return at once, so the buffer is allocated once
	 * per installCallbacks.
	 */
	private void setupFrameBuffer(int frameBufferSize) {

		if (callbackInstalled) {

			return;
		}

		callbackInstalled = true;

		camera.setPreviewCallback(null);
		frameBuffer = new byte[frameBufferSize];
		camera.setPreviewCallbackWithBuffer(null);
		camera.addCallbackBuffer(frameBuffer);
		camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(final byte[] input, Camera camera) {

				if (input == null) {

					return;
				}

				// The single buffer must be queued again for every frame, or the camera stops
				// delivering frames to this callback.
				CameraSurfaceView.this.camera.addCallbackBuffer(frameBuffer);

				CameraSurfaceView.this.frameCount++;

				if (CameraSurfaceView.this.stopPreviewRequested == false && previewPaused == false) {
					sendFrame(input);
				}
			}
		});
	}

	/**
	 * context must be an Activity, or the cast throws. Example: a front camera with orientation
	 * 270 on a display rotated 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. A back camera with
	 * orientation 90 at rotation 0 gives (90-0+360)%360 = 90.
	 */
	private void applyDisplayOrientation(Context context, int cameraId, Camera camera) {

		if (cameraId == -1) {

			// When no camera id is known, id 1 is used for the orientation lookup.
			cameraId = 1;
		}

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();

		int degrees = 0;

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		this.displayOrientation = 0;

		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

			this.displayOrientation = (cameraInfo.orientation + degrees) % 360;
			this.displayOrientation = (360 - this.displayOrientation) % 360;

		} else {

			this.displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(displayOrientation);
	}

	/**
	 * Writes its answer into bestSize. An exact match wins. Otherwise, if 320x240 is listed, it is
	 * chosen. Otherwise the first size whose width equals the smallest width above the target,
	 * capped at 1920, and whose height is at least the smallest height above the target, capped at
	 * 1080, is taken. If none fits or an exception occurs, the target itself is used.
	 */
	private static void chooseBestPreviewSize(List<Camera.Size> previewSizes, Camera.Size targetSize, Camera.Size bestSize) {

		try {

			if (previewSizes != null && previewSizes.size() > 0) {

				if (allPreviewSizes.size() < 1) {

					for (Camera.Size size : previewSizes) {

						allPreviewSizes.add(size);
					}

				} else {

					for (Camera.Size size : previewSizes) {

						boolean foundSize = true;

						for (Camera.Size existingSize : allPreviewSizes) {

							// A size already in the list clears foundSize, so duplicates are not
							// added.
							if (existingSize.width == size.width && existingSize.height == size.height) {

								foundSize = false;
								break;
							}
						}

						if (foundSize) {

							allPreviewSizes.add(size);
						}
					}
				}

				String debugString = "";
				int greaterWidth = 1920;
				int greaterHeight = 1080;
				boolean isQvga = false;

				for (Camera.Size size : previewSizes) {

					debugString = debugString + size.width + " x " + size.height + ", ";

					if (size.width == targetSize.width && size.height == targetSize.height) {

						bestSize.width = size.width;
						bestSize.height = size.height;

						return;
					}

					// Example: target 1280x720 with 1920x1080, 1280x960 and 640x480 offered. No
					// width lies between 1280 and 1920, so greaterWidth stays 1920. greaterHeight
					// becomes 960, so 1920x1080 is chosen.
					if (size.width > targetSize.width && size.width < greaterWidth) {

						greaterWidth = size.width;
					}

					if (size.height > targetSize.height && size.height < greaterHeight) {

						greaterHeight = size.height;
					}

					if (size.width == 320 && size.height == 240) {

						isQvga = true;
					}
				}

				if (isQvga) {

					bestSize.width = 320;
					bestSize.height = 240;

					return;

				} else {

					for (Camera.Size size : previewSizes) {

						if (size.width == greaterWidth && size.height >= greaterHeight) {

							bestSize.width = size.width;
							bestSize.height = size.height;

							return;
						}
					}
				}
			}

		} catch (Exception e) {

		}

		bestSize.width = targetSize.width;
		bestSize.height = targetSize.height;
	}

	/**
	 * With frameDropping on, its default, only the counter moves and nothing is sent. Frames are
	 * also dropped until the session is registered. Example: a 1280x720 camera with a 640x360
	 * request is scaled and sent as 640x360 with scaled true.
	 */
	private void sendFrame(byte[] previewFrame) {

		MocaVideoImplCB.mSendingFrame += 1;

		if (frameDropping) {

			return;
		}

		byte[] newFrame = previewFrame;
		int actualWidth = cameraWidth;
		int actualHeight = cameraHeight;
		boolean scaled = false;

		if (!MocaImpl.session.isRegistered()) {

			return;
		}

		if (cameraWidth != requestedWidth || cameraHeight != requestedHeight) {

			// Preview sizes below 640x480 that differ from the request are sent unscaled, with the
			// camera's own dimensions.
			if (cameraWidth < 640 && cameraHeight < 480) {

				videoInterface.sendCapturedFrame(streamId, newFrame, newFrame.length, false, actualWidth, actualHeight);

				return;
			}

			newFrame = scaleNv21(previewFrame, cameraWidth, cameraHeight, requestedWidth, requestedHeight);
			actualWidth = requestedWidth;
			actualHeight = requestedHeight;
			scaled = true;
		}

		videoInterface.sendCapturedFrame(streamId, newFrame, newFrame.length, scaled, actualWidth, actualHeight);
	}
	/**
	 * @param input - data
	 * @param iw - input width
	 * @param ih - input height
	 * @param output - data
	 * @param ow - output width
	 * @param oh - output height
	 */
	private void scaleYPlane(byte[] input, int iw, int ih, byte[] output, int ow, int oh) {

		// Nearest-neighbour sampling. Example: 1280x720 to 640x360 gives ratios 0.5, so output
		// pixel (10,5) reads input index 10*1280 + 20 = 12820.
		double widthRatio = (double)ow/iw;
		double heightRatio = (double)oh/ih;

		for (int y=0; y<oh; y++) {

			for (int x=0; x<ow; x++) {

				int oi = (y*ow) + x;
				int ii = ((int)(y/heightRatio) * iw) + (int)(x/widthRatio);


				output[oi] = input[ii];

			}
		}
	}

	/* NV12/NV21 format byte buffer
	 * 
	 * When scaling NV12 or NV21 format you have to scale the Y plane and U,V plane separately.
	 * The Y buffer simply has an (x,y) mapping of the pixels, starting from 0 and then growing in +x mapping to maxWidth and then for +y mapping
	 * +x up to width..then next line..etc
	 * 
	 * The U,V buffer starts at offset width * height. The first byte of the buffer is V and the 2nd byte of the buffer is U
	 * The U,V mapping are pairs of bytes starting from 0.
	 * 
	 * */
	private byte[] scaleNv21(byte[] input, int iw, int ih, int ow, int oh) {

		// Y plus two quarter-size chroma planes. Example: 640x360 gives 640*360*3/2 = 345600
		// bytes. Any exception inside the scalers is swallowed, so the frame is still returned.
		int newSize = ow * oh * 3/2;
		byte[] output = new byte[newSize];

		try {

			scaleYPlane(input, iw, ih, output, ow, oh);
			scaleChroma(input, iw, ih, output, ow, oh);

		} catch (Exception e) {
			
			
		}

		return output;
	}

	// Writes the interleaved VU samples of the input into separate U and V planes of the output
	private void scaleChroma(byte[] input, int iw, int ih, byte[] output, int ow, int oh) {

		double widthRatio = (double)ow/iw;
		double heightRatio = (double)oh/ih;

		// Input chroma starts after the iw*ih luma bytes. Output planes start at ow*oh and at
		// ow*oh*5/4, each ow*oh/4 bytes long.
		int offset = iw * ih;
		int olsize = ow * oh;
		int vPlaneOffset = olsize * 5/4;

		try {
			

			for (int y=0; y<oh/2; y++) {

				for (int x=0; x<ow/2; x++) {

					// ii is an index of an interleaved pair, so ii*2 is its byte offset. The +1
					// byte goes to the plane at olsize, and the first byte goes to the plane at
					// vPlaneOffset.
					int ii = ((int)(y/heightRatio) * iw)/2 + (int)(x/widthRatio);

					output[((y*ow)/2) + olsize + x] = input[(ii*2)+offset+1];
					output[((y*ow)/2) + vPlaneOffset + x] = input[(ii*2)+offset];
				}
			}

		} catch (Exception e) {
			
			
		}
	}

	private void installCallbacks() {

		if (this.camera == null) {

			return;
		}

		// Resetting the flag lets the next first frame set up the buffered callback again, after a
		// restart or toggle.
		this.callbackInstalled = false;

		this.camera.setPreviewCallback(null);
		this.camera.setPreviewCallback(new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] input, Camera camera) {

				if (input == null) {

					return;
				}

				setupFrameBuffer(input.length);
			}
		});

		this.camera.setErrorCallback(null);
		this.camera.setErrorCallback(new Camera.ErrorCallback() {

			@Override
			public void onError(int error, Camera camera) {

				AppLogger.logMessage(TAG, "setErrorCallback error : " + error);

				if (error==100) {

					AppLogger.logMessage(TAG, "errorCallback : CAMERA_ERROR_SERVER_DIED");

				} else if (error==1){

					AppLogger.logMessage(TAG, "errorCallback : CAMERA_ERROR_UNKNOWN");

				} else {

					AppLogger.logMessage(TAG, "errorCallback : UNKNOWN");
				}
			}
		});
	}


	/**
	 * Needs parameters already set, so it is called from surfaceChanged after getParameters.
	 * Ranges are in fps*1000.
	 */
	private void chooseFpsRange() {

		int fpsTarget = (frameRate*1000);

		List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
		
		for (int[] entry:fpsList) {
			if ((entry[0] == fpsTarget) && (entry[1]== fpsTarget)) {
				parameters.setPreviewFpsRange(entry[0], entry[0]);
				return;
			}
		}

		//we didn't find an exact fps range
		//lets find a range that has our fps between the entry min/max fps
		int minVal = 999000;
		int maxVal = -1;
		
		for (int[] entry:fpsList) {
			// Example: target 30000 with only [15000,15000] and [24000,24000]. No range holds it,
			// maxVal ends at 24000, and 30000 >= 24000 selects the last range. A target between
			// the overall bounds that no range contains leaves the fps range unchanged.
			if ((entry[0] <= fpsTarget) && (entry[1] > fpsTarget)) {
				parameters.setPreviewFpsRange(entry[0], entry[1]);
				return;
			}
			
			if (minVal > entry[0]) {
				minVal = entry[0];
			}
			if(maxVal < entry[1]) {
				maxVal = entry[1];
			}
			
		}
		
		//if we get here then we didn't find our target fps in any ranges
		//below the overall minimum use the first listed range, above the overall maximum the last one
		if (fpsTarget <= minVal) {
			parameters.setPreviewFpsRange(fpsList.get(0)[0], fpsList.get(0)[1]);
			return;
		}
		
		if (fpsTarget >= maxVal) {
			parameters.setPreviewFpsRange(fpsList.get(fpsList.size()-1)[0], fpsList.get(fpsList.size()-1)[1]);
		}
		
	}

	private void applyFlip() {

		flippedOrientation = displayOrientation;

		// For a single-camera device or camera id 1, 90 and 270 are swapped before the value goes
		// to the video interface. Other orientations pass through as they are.
		if (singleCamera || openedCameraId == 1) {

			if (displayOrientation == 90) {

				flippedOrientation = 270;
			} else if (displayOrientation == 270) {
				flippedOrientation = 90;
			}
		}

		if (videoInterface != null) {

			videoInterface.setFlipCamera(flippedOrientation);
		}
	}

	protected void setListener(StatusListener l) {
		this.listener = l;
	}

	public void setFrameDropping(String id, boolean value) {

		frameDropping = value;
	}
	
	protected boolean isPreviewing() {
		
		return this.previewing;
	}

	public boolean setZoom(float percent) {

		try {

			// Example: percent 50 with maxZoom 30 sets zoom level 15. maxZoom is 0 until
			// surfaceChanged has run, so calls before that return false.
			if (maxZoom <= 0 || percent < 0) {

				return false;
			}

			int zoomLevel = parameters.getZoom();
			zoomLevel = (int) ((percent * maxZoom)/ 100);

			this.camera.cancelAutoFocus();

			parameters.setZoom(zoomLevel);
			this.camera.setParameters(parameters);

			return true;

		} catch (Exception e) {

			return false;
		}
	}

	protected boolean setLayoutIndex(LinearLayout layout, int index) {

		try {

			layoutIndex = index;
			
			
			
			return true;

		} catch (Exception e) {

			return false;
		}
	}

	/**
	 * Always returns true. Release happens later on the handler thread, but previewPaused and
	 * stopRequested are set at once so frames stop being sent.
	 */
	protected boolean stopCamera(String streamId) {

		this.previewPaused = true;
		stopRequested = true;

		try {

			if (this.camera != null) {

				this.handler.post(new Runnable() {

					@Override
					public void run() {

						try {

							if (camera != null) {

								camera.setPreviewCallback(null);
								camera.stopPreview();
								camera.release();
								camera = null;

								if (listener != null) {

									listener.onCameraStatus("camera", "stopped");
								}
							}

						} catch (Exception e) {

						}
					}
				});

			}

			this.handler.post(new Runnable() {

				@Override
				public void run() {

					try {

						if (container != null) {

							container.removeAllViews();
						}


					} catch (Exception e) {

					}
				}
			});

		} catch (Exception e) {

		}

		return true;
	}

	protected boolean startCamera(String address, String streamId, int bestWidth, int bestHeight, int fps, boolean front) {

		try {
			
			// Calls within 1000 ms of the last accepted start return false. The initial
			// lastStartTime of -1 lets the first call through.
			if ((System.currentTimeMillis() - this.lastStartTime) < 1000) {
				
				return false;
			}

			this.lastStartTime = System.currentTimeMillis();

			this.requestedWidth = bestWidth;
			this.requestedHeight = bestHeight;
			this.streamId = streamId;
			this.frontFacing = front;
			this.frameRate = fps;
			this.frameCount = 0;


			if (this.container != null) {

				this.container.removeAllViews();
			}

			// Adding the view triggers the surface callbacks, which open and configure the camera.
			// A null container throws here, and the call returns false.
			this.container.addView(this);

			return true;

		} catch (Exception e) {

			return false;
		}

	}


	protected boolean togglePreview(boolean stop) {

		final boolean stopFinal = stop;
		this.stopPreviewRequested = stop;
		// previewing is cleared at once but only set again on the handler thread after
		// startPreview succeeds.
		this.previewing = false;

		if (this.handler == null) {

			return false;
		}

		if (this.camera == null) {

			return false;
		}

		this.handler.post(new Runnable() {

			@Override
			public void run() {

				try {

					if (camera != null) {

						if (stopFinal) {

							camera.stopPreview();

							if (listener != null) {

								listener.onCameraStatus("camera", "stopped");
							}

						} else {
							
							installCallbacks();

							camera.startPreview();
							previewing = true;

							previewPaused = false;
							stopRequested = false;

							if (listener != null) {

								listener.onCameraStatus("camera", "started");
							}
						}
					}

				} catch (Exception e) {

				}
			}
		});


		return true;
	}

	protected boolean changeCamera(boolean front, final boolean restart) {

		this.frontFacing = front;

		// While stopped or paused, only the facing is stored; the next start will use it.
		if (previewPaused == true || stopRequested == true) {

			return true;
		}

		stopCamera("changeCamera");

		// The 50 ms delay runs after the release posted by stopCamera, because both go through the
		// same handler. startCamera's one-second limit can still refuse this restart, in which
		// case no preview is resumed.
		this.handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (startCamera("changeCamera", CameraSurfaceView.this.streamId, requestedWidth, requestedHeight, CameraSurfaceView.this.frameRate, frontFacing)) {

					if (restart) {

						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								togglePreview(false);
							}

						}, 200);
					}
				}
			}

		}, 50);


		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		// Only the first surfaceChanged after surfaceCreated configures the camera. Later size or
		// format changes are ignored until the surface is destroyed.
		if (surfaceState == 1) {

			return;
		}

		surfaceState = 1;

		try {

			if (camera != null) {

				parameters = camera.getParameters();

				// Zoom is reset to 0 on each configuration, and maxZoom is read from the same
				// parameters for setZoom.
				parameters.set("zoom", 0);

				Camera.Size previewSize = camera.new Size(requestedWidth, requestedHeight);
				Camera.Size newSize = camera.new Size(requestedWidth, requestedHeight);

				chooseBestPreviewSize(parameters.getSupportedPreviewSizes(), previewSize, newSize);
				parameters.setPreviewSize(newSize.width, newSize.height);
				chooseFpsRange();

				// The size actually applied is read back, since chooseBestPreviewSize may pick a
				// size other than the request. sendFrame compares it with the request.
				cameraWidth = parameters.getPreviewSize().width;
				cameraHeight = parameters.getPreviewSize().height;

				applyDisplayOrientation(MocaImpl.context, openedCameraId, camera);

				applyFlip();


				camera.setParameters(parameters);
				camera.setPreviewDisplay(holder);

				lastPreviewWidth = cameraWidth;
				lastPreviewHeight = cameraHeight;

				maxZoom = parameters.getMaxZoom();

				// togglePreview(true) before the surface is ready leaves the camera configured but
				// not previewing.
				if (this.stopPreviewRequested == false) {
					
					installCallbacks();

					camera.startPreview();
					previewing = true;

					previewPaused = false;
					stopRequested = false;

					if (this.listener != null) {

						this.listener.onCameraStatus("camera", "started");
					}
				}

				parameters.getPictureFormat();
				parameters.getPreviewFormat();
			}

		} catch (Exception e) {

			if (this.listener != null) {

				this.listener.onCameraStatus("camera", "stopped");
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		if (surfaceState == 0 || surfaceState == 1) {

			return;
		}

		surfaceState = 0;

		try {

			try {

				this.handler.removeCallbacks(this.restartRunnable);

				// The preferred facing is tried first, then any back camera. When both fail,
				// openedCameraId is reset and listeners get a stopped status.
				this.camera = openCamera(this.camera, this.frontFacing);

				if (this.camera == null) {

					this.camera = openCamera(null, false);
				}

				if (this.camera == null) {

					openedCameraId = -1;

					if (this.listener != null) {

						this.listener.onCameraStatus("camera", "stopped");
					}
				}

				installCallbacks();

			} catch (RuntimeException ioe) {

				int retries = maxRetries;
			}

		} catch (Exception e) {


		}
	}


	@Override	
	public void surfaceDestroyed(SurfaceHolder arg0) {

		if (surfaceState == 2) {

			return;
		}

		// stopCamera posts a release; the direct release below runs first, so the posted runnable
		// later finds camera null and does nothing more.
		if (stopRequested == false) {

			stopCamera("surfaceDestroyed");
		}

		surfaceState = 2;

		try {

			this.previewing = false;

			if (this.camera != null) {

				this.camera.setPreviewCallback(null);
				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;

				if (this.listener != null) {

					this.listener.onCameraStatus("camera", "stopped");
				}
			}

		} catch (Exception e) {}
	}
}
