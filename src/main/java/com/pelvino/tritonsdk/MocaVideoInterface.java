package com.pelvino.tritonsdk;

import android.graphics.Bitmap;

/**
 * Java to native video sink: captured camera frames, decoded remote bitmaps and view states go to
 * the native engine through these methods. Like MocaSDKInterface, every native method binds by
 * name and parameter types to a symbol in the native library.
 */
final class MocaVideoInterface {

	protected MocaVideoInterface()
	{

	}

	/**
	 * Hands one captured camera frame of the given stream to the engine.
	 */
	protected native void sendCapturedFrame(String streamId, byte[] frame, int length, boolean scaled, int width, int height);

	/**
	 * Tells the engine the camera's display orientation after a flip.
	 */
	protected native void setFlipCamera(int orientation);

	/**
	 * Hands the bitmap that shows a remote member's video to the engine.
	 */
	protected native void setIncomingVideoBitmap(String roomId, Bitmap bitmap, String memberName, int memberId);

	/**
	 * Tells the engine whether the view of the given stream is showing.
	 */
	protected native void setCapturingView(String id, boolean on, String kind);
}
