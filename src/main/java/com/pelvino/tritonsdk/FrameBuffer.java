package com.pelvino.tritonsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.DrawableContainer;
import android.util.Log;
import android.widget.ImageView;

/**
 * Holds one fixed-size bitmap shown in an ImageView through FrameDrawable; the synchronized
 * methods keep fill, write and refresh from interleaving.
 */
class FrameBuffer {
	// frame buffer tag
	private static final String TAG = "bc";
	private MocaVideoInterface videoInterface;

	/**
	 * Set once here; writePixels uses width as the row stride.
	 */
	private int width;
	private int height;
	private Bitmap bitmap;
	private ImageView imageView;

	private FrameDrawable drawable;

	// ########################################################################
	// ############################ CONSTRUCTOR ##############################
	// ########################################################################

	// create a frame buffer with the specified dimensions
	protected FrameBuffer(String roomID, ImageView imageView, int width, int height, String memberName, int memberId) {
		
		// Any failure, such as a zero or negative size in createBitmap, is logged and rethrown to
		// the caller.
		try {
			
			this.width = width;
			this.height = height;

			// The native path hands this same bitmap to the video interface below, which is why
			// the bitmap must exist before that step.
			if (MocaVideoImplCB.ENABLED_RX_NATIVE_BITMAP) {
				bitmap = Bitmap.createBitmap(this.width, this.height,
						Bitmap.Config.RGB_565);
			} else {
				bitmap = Bitmap.createBitmap(this.width, this.height,
						Bitmap.Config.ARGB_8888);
			}
			
			this.imageView = imageView;
	
			drawable = new FrameDrawable();
	
			this.imageView.setImageDrawable(drawable);
			
			if (MocaVideoImplCB.ENABLED_RX_NATIVE_BITMAP) {
				videoInterface = MocaVideoManager.getVideoInterface();
				videoInterface.setIncomingVideoBitmap(roomID, bitmap, memberName, memberId);
				videoInterface.setCapturingView(roomID, true, memberName);
			}
		
		} catch (Exception exception) {
			Log.e(TAG, "Frame buffer setup failed", exception);
			throw new RuntimeException("Frame buffer setup failed", exception);
		}
	}

	// ########################################################################
	// ######################## PUBLIC INTERFACE #############################
	// ########################################################################

	// fill the entire buffer with the specified solid color
	protected synchronized void fill(int color) {
		// Guards against a bitmap left null by a failed constructor.
		if (bitmap != null) {
			bitmap.eraseColor(color);
		}
	}

	// refresh the current ImageView representing the buffer
	protected synchronized void refreshView(ImageView v) {
		// re-bind the drawable
		v.setImageDrawable(drawable);

		// force a redraw
		v.invalidateDrawable(drawable);
	}

	// copy pixel data from an array into the buffer at a specified offset
	protected synchronized void writePixels(int px[], int x, int y, int w,
			int h) {
		// copy the pixel data
		bitmap.setPixels(px, 0, width, x, y, w, h);
	}

	// ########################################################################
	// ##################### FRAME BUFFER DRAWABLE ###########################
	// ########################################################################

	private class FrameDrawable extends DrawableContainer {

		@Override
		public void draw(Canvas canvas) {
			// draw the bitmap to the canvas
			try {
				// Drawn unscaled at the origin; an exception such as a null bitmap skips the
				// frame.
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
			} catch (Exception exception) {

			}

		}

		/**
		 * The intrinsic size equals the buffer size, so the ImageView scales from these values.
		 */
		@Override
		public int getIntrinsicHeight() {
			return FrameBuffer.this.height;
		}

		@Override
		public int getIntrinsicWidth() {
			return FrameBuffer.this.width;
		}

		/**
		 * Reported opaque whatever the bitmap config, so content behind the drawable need not be
		 * drawn.
		 */
		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public boolean isStateful() {
			return false;
		}
	}

}
