/*
 * Implements the MocaVideoCB callbacks by passing each camera, display and render request to the
 * MocaVideoManager found by id, and reports the supported capture sizes as XML. Start and resume
 * are posted to MocaVideoManager.mainHandler, while the other manager calls run on the caller's
 * thread. Static flags shared by every instance are set here, and receivingStopped gates
 * UpdateView. A request for an id with no manager is dropped silently.
 */
package com.pelvino.tritonsdk;

import android.os.Build;

final class MocaVideoImplCB extends MocaVideoCB
{
	protected static boolean ENABLED_RX_NATIVE_BITMAP = true;
	public static final String TAG = "MocaVideoImplCB";
	protected static int mSendingFrame = 0;
	protected static String mDeviceModel;
	private static boolean receivingStopped;
	private static int updateCount;
	
	/**
	 * Caches Build.MODEL in mDeviceModel on first use and returns true only for two exact model
	 * strings, compared without regard to case.
	 */
	protected static boolean isCIFSupported()
	{
		if (mDeviceModel == null)
			mDeviceModel = Build.MODEL;

		if (mDeviceModel.equalsIgnoreCase("Nexus 7") || mDeviceModel.equalsIgnoreCase("SGH-T999"))
			return true;
		return false;
	}
	
	@Override
	protected String GetCameraInfo()
	{
		// The 176x144 entry is always present; its framerate comes from Settings2.getMaxRetries()
		// and hwCodec is the ordinal of CodecType.NOCODEC.
		String configInfo = XmlUtil.concatElements("width", "176", "height", "144",
			"framerate", Settings2.getMaxRetries() + "", "hwCodec", "" + CodecType.NOCODEC.ordinal());
		configInfo = XmlUtil.wrapElement("cameraInfo", configInfo);
		// On a matching model a 352x288 entry is appended, so cameraInfos holds one or two
		// cameraInfo elements.
		if (isCIFSupported())
		{
			String position = XmlUtil.concatElements("width", "352", "height", "288",
				"framerate", Settings2.getMaxRetries() + "", "hwCodec", "" + CodecType.NOCODEC.ordinal());
			configInfo += XmlUtil.wrapElement("cameraInfo", position); 
		}

		String cameraInfo = XmlUtil.wrapElement("cameraInfos", configInfo);
		return cameraInfo;
	}
	
	@Override
	protected void StartCamera(final String id, final int width, final int height, final int fps)
	{
		// The lookup runs later on the main handler, so a manager removed before then is skipped.
		MocaVideoManager.mainHandler.post(new Runnable()
		{
			@Override
	    	public void run()
			{
		    	mSendingFrame = 0;
				MocaVideoManager manager = MocaVideoManager.findInstance(id);
				if (manager == null)
					return;
				// Only a fresh start sets needsRefresh and passes false; ResumeCamera passes true.
				manager.needsRefresh = true;
				manager.startCamera(id, width, height, fps, false);
	        }
		});

	}
	
	@Override
	protected void SetNativeBitmap(boolean enableNativeBitmap)
	{
		ENABLED_RX_NATIVE_BITMAP = enableNativeBitmap;
		return;
	}
	
	@Override
	protected void ResumeCamera(final String id, final int width, final int height, final int fps)
	{
		MocaVideoManager.mainHandler.post(new Runnable()
		{
			@Override
	    	public void run()
			{
				mSendingFrame = 0;
				MocaVideoManager manager = MocaVideoManager.findInstance(id);
				if (manager == null)
					return;
				manager.startCamera(id, width, height, fps, true);
	        }
		});

	}
	
	@Override
	protected void StopCamera(final String id)
	{
		MocaVideoManager manager = MocaVideoManager.findInstance(id);
		if (manager == null)
			return;
		manager.stopCamera();
		
	}
	
	@Override
	protected void RecreateDisplay(final String id, final int width, final int height, final int rotation)
	{
		MocaVideoManager manager = MocaVideoManager.findInstance(id);
		if (manager == null)
			return;
		manager.applyDisplaySize(width, height, rotation, true);
	}

	@Override
	protected void CreateDisplay(final String id, int width, int height, int rotation)
	{
		MocaVideoManager manager = MocaVideoManager.findInstance(id);
		if (manager == null)
			return;
		// Rotation is replaced by -1 and the flag is false, unlike RecreateDisplay.
		manager.applyDisplaySize(width, height, -1, false);
	}

	@Override
	protected void UpdateView(String id, boolean remote, int mode)
	{
		try
		{
			// Counted before the checks, so dropped calls are included; any exception from the
			// refresh is swallowed.
			updateCount++;
			if (receivingStopped)
				return;
			if (id == null)
				return;
			MocaVideoManager manager = MocaVideoManager.findInstance(id);
			if (manager == null)
				return;
			manager.refreshRenderer(remote, mode);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	protected void stopReceivingFrames(boolean shouldStop)
	{
		receivingStopped = shouldStop;
		return;
	}
}
