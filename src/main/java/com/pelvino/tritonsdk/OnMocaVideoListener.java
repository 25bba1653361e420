package com.pelvino.tritonsdk;

import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Receives the views of a video call (set with Moca.setVideoListener) and video status changes.
 */
public interface OnMocaVideoListener
{
	void onUpdateLocalView(LinearLayout localView);
	void onUpdateRemoteView(ImageView remoteView);
	void onUpdateVideoInfo(String id, String info);
}
