package com.pelvino.tritonsdk;

import android.os.Handler;
import android.widget.ImageView;

/**
 * Owns at most one FrameBuffer. The Handler binds to the Looper of the thread that builds the
 * renderer, so redraws run on that thread.
 */
final class FrameRenderer {
	// renderer tag
	private static final String TAG = "be";

	// image view to redraw
	private ImageView view;

	// most recent frame buffer
	private FrameBuffer frame;

	// handler for scheduling redraws
	private Handler handler = new Handler();

	// redraw runnable
	private Runnable redrawTask = new Runnable() {
		// Removing the queued copies after one refresh folds a burst of scheduleRedraw posts into
		// a single redraw.
		public void run() {
			// redraw the view if it is not null
			if (frame != null && view != null && handler != null) {
				frame.refreshView(view);

				// remove task scheduling
				handler.removeCallbacks(redrawTask);
			}
		}
	};

	// current background color
	private int backgroundColor = 0xFF000000;

	// current frame size
	private int frameWidth;
	/**
	 * Both sizes stay zero until setup, so shutdown(false) before setup pushes an empty array.
	 */
	private int frameHeight;

	// ########################################################################
	// ############################ CONSTRUCTOR ##############################
	// ########################################################################

	// create the renderer with the specified image view to update
	protected FrameRenderer(ImageView view) {
		// retain view reference
		this.view = view;

		if (this.view != null) {
			// set null image
			this.view.setImageBitmap(null);

			// set the renderer background color
			this.view.setBackgroundColor(backgroundColor);
		}
	}

	// ########################################################################
	// ######################### DRAWING SUPPORT #############################
	// ########################################################################

	// queue a redraw event (batch successive redraws together)
	protected void scheduleRedraw() {
		if (handler != null) {
			handler.post(redrawTask);
		}
	}

	// ########################################################################
	// ########################### CONFIGURATION #############################
	// ########################################################################

	// set the rendering background color
	protected void setBackgroundColor(int color) {
		// Kept even with no frame, so the next setup applies it.
		backgroundColor = color;

		// if there is an active frame buffer
		if (frame != null) {
			frame.fill(backgroundColor);

			// schedule a redraw
			scheduleRedraw();
		}
	}

	// ########################################################################
	// ############################# SETUP/SHUTDOWN #########################
	// ########################################################################

	// setup the frame buffer with the specified dimensions
	protected void setup(String roomID, int bufferWidth, int bufferHeight, String memberName, int memberId) {
		// retain the new frame dimensions
		frameWidth = bufferWidth;
		frameHeight = bufferHeight;

		// FrameBuffer rethrows its failures, so frame stays null after a failed setup, and the
		// fill and redraw run only on a new bitmap.
		try {
			// dispose the old frame buffer
			frame = null;
			
			// create a new frame buffer
			frame = new FrameBuffer(roomID, view, frameWidth, frameHeight, memberName, memberId);
	
			// set the background color
			setBackgroundColor(backgroundColor);
		} catch (Exception exception) {
			
		}
	}

	// shutdown the renderer
	protected void shutdown(boolean hideFrame) {
		// After shutdown(true) the handler is gone for good: later redraws and shutdowns are
		// no-ops.
		if (handler != null) {
			// remove pending update schedule
			handler.removeCallbacks(redrawTask);

			// if the renderer should hide the frame
			if (hideFrame) {
				// release the handler
				handler = null;
			} 
			else {
				// create a new pixel array
				int[] px = new int[frameWidth * frameHeight];

				// assign the background color for each element
				for (int i = 0; i < px.length; i++) {
					// One int per pixel, for example 640 by 480 gives 307200 entries.
					px[i] = backgroundColor;
				}

				// draw the background
				drawPixels(px);
			}
		}
	}

	// ########################################################################
	// ############################# DRAW PIXELS #############################
	// ########################################################################

	// draw an array of pixels to the frame buffer (must match frame size)
	protected void drawPixels(int[] px) {
		// push the pixels
		pushPixels(px, 0, 0, frameWidth, frameHeight);
	}

	// ########################################################################
	// ############################## PUSH PIXELS #############################
	// ########################################################################

	// push pixel data to the frame buffer
	private void pushPixels(int[] px, int x, int y, int w, int h) {
		// Errors from setPixels, such as an array shorter than the region, are dropped along with
		// that frame.
		try {

			// if the frame buffer is up
			if (frame != null) {
				// write pixels to the frame buffer
				frame.writePixels(px, x, y, w, h);

				// schedule a redraw
				scheduleRedraw();
			}

		} catch (Exception exception) {

		}
	}
}
