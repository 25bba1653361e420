package com.pelvino.tritonsdk;

/**
 * Base of the video object handed to the native engine by MocaSDKInterface.SetInterfaceObjects.
 * The engine calls these methods by name to drive the camera and the displays.
 */
abstract class MocaVideoCB
{
	protected abstract String GetCameraInfo();
	protected abstract void StartCamera(String id, int width, int height, int fps);
	protected abstract void ResumeCamera(String id, int width, int height, int fps);
	protected abstract void StopCamera(String id);
	protected abstract void SetNativeBitmap(boolean enableNativeBitmap);
	protected abstract void CreateDisplay(String id, int width, int height, int rotation);
	protected abstract void RecreateDisplay(String id, int width, int height, int rotation);
	protected abstract void UpdateView(String id, boolean remote, int mode);
	protected abstract void stopReceivingFrames(boolean shouldStop);
}
