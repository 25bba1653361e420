package com.pelvino.triton;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view that shows a camera preview. The preview starts once the surface exists and
 * restarts on every surface change.
 */
public class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder surfaceHolder;
	private Camera camera = null;

	private final static String TAG = "n";

	public CameraPreview2(Context context, Camera c) {
		super(context);
		camera = c;

		// install callbacks to be notified when the Surface's created, etc.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Stops the current preview and keeps the given camera. A null argument releases the camera instead. Errors are ignored.
	 */
	public void setCamera(Camera camera) {

		try {
			if (this.camera != null)
				this.camera.stopPreview();

			// a null camera releases the current one
			if (camera == null)
				releaseCamera();
			else
				this.camera = camera;
		} catch (Exception e) {}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		if (surfaceHolder.getSurface() == null){
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			camera.stopPreview();
		} catch (Exception e){
			// ignore: tried to stop a non-existent preview
		}

		// make changes
		// start preview with new settings
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e){
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// With no camera, for example after surfaceDestroyed, no preview is started.
			if (camera == null)
				return;
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the camera, so a later surfaceCreated returns early.
		setCamera(null);
	}
}
