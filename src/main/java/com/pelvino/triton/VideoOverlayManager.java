/*
 * Manages a small floating, draggable overlay for the first connected call session. It shows live
 * video for video calls, or an avatar or initials for other calls. All view references and drag
 * state are static and shared with the single instance. bind must therefore run before
 * setOverlayVisible, measureContainer or any touch handling. Showing the overlay registers this
 * object as the SDK's video listener, which then pushes local and remote views and camera events
 * into it. A delayed runnable re-registers the listener after camera interruptions. A short tap
 * hides the overlay and opens the full call screen; a drag moves it within the measured container.
 */
package com.pelvino.triton;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.OnMocaVideoListener;
import com.pelvino.triton.apputils.AnimationClickHelper;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.mursal.R;

public class VideoOverlayManager implements View.OnTouchListener, OnMocaVideoListener
{
	private final static String TAG = "ae";

	/**
	 * Fixed id given to each remote video view, derived from a constant string so it is the same
	 * every time.
	 */
	private static final int remoteViewId = "remotevideoview".hashCode();

	private static TextView displayText;
	private static ChatData.CallSession activeCall;
	/**
	 * Container size used for drag bounds; it stays -1 until the posted measurement runs, and any
	 * move is rejected while it is -1.
	 */
	private static int containerWidth = -1;
	private static int containerHeight = -1;
	private static int topOffset;
	private static float touchOffsetX = 0;
	private static float touchOffsetY = 0;
	private static long touchDownTime;
	public static boolean overlayVisible = false;
	private static LinearLayout localVideoHolder;
	private static LinearLayout remoteVideoHolder;
	private static RelativeLayout localVideoFlipHolder;
	private static RelativeLayout videoHolder;
	private static RelativeLayout overlayRoot;
	private static FrameLayout container;
	private static VideoOverlayManager instance = new VideoOverlayManager();
	private LinearLayout localView = null;

	/**
	 * Re-attaches the video listener only while the call is still a connected, unheld, unended
	 * video call. It is always posted 2000 ms ahead and cancelled before any repost, so at most
	 * one copy is pending.
	 */
	private Runnable resumeVideoRunnable = new Runnable()
	{
		public void run()
		{
			if (activeCall == null)
			{
				return;
			}

			if (activeCall.isConnected() && activeCall.isVideoCall())
			{
				if (!activeCall.isOnHold && !activeCall.isEnded)
				{
					Moca.instance().setVideoListener(activeCall.sessionId, VideoOverlayManager.this);
				}
			}
		}
	};

	public static boolean isSameCall(String callId)
	{
		if (instance == null)
		{
			return false;
		}

		// An empty id counts as a match with whatever call is active, even when none is.
		if (TextUtils.isEmpty(callId))
		{
			return true;
		}

		if (instance.activeCall == null)
		{
			return false;
		}

		if (instance.activeCall.sessionId.equals(callId))
		{
			return true;
		}

		return false;
	}

	public static void measureContainer()
	{
		// Posting defers the read until after the container has been laid out, when getWidth and
		// getHeight are no longer 0.
		container.post(new Runnable()
		{
			public void run()
			{
				containerWidth = container.getWidth();
				containerHeight = container.getHeight();
			}
		});
	}

	public static void bind(RelativeLayout overlayRoot, FrameLayout container)
	{
		VideoOverlayManager.overlayRoot = overlayRoot;
		VideoOverlayManager.container = container;

		displayText = (TextView) overlayRoot.findViewById(R.id.cmTvDisplayChar);
		videoHolder = (RelativeLayout) overlayRoot.findViewById(R.id.cmRlVideoHolder);
		remoteVideoHolder = (LinearLayout) overlayRoot.findViewById(R.id.cmLlRemoteVideoHolder);
		localVideoFlipHolder = (RelativeLayout) overlayRoot.findViewById(R.id.cmRlLocalVideoFlipHolder);
		localVideoHolder = (LinearLayout) overlayRoot.findViewById(R.id.cmLlLocalVideoHolder);

		overlayRoot.setVisibility(View.GONE);

		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) overlayRoot.getLayoutParams();
		// The overlay is a square of 175 dp on normal or small screens and 250 dp otherwise, and
		// starts hidden.
		rParams.width = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 175 : 250);
		rParams.height = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 175 : 250);
		overlayRoot.setLayoutParams(rParams);
	}

	public static void setOverlayVisible(boolean visible)
	{
		instance.updateVisibility(visible);
	}

	/**
	 * Picks the picture source by address: own address uses the profile picture, groups use the
	 * group picture, and others use the contact picture. A decodable file is preferred over the
	 * photo URI. If nothing decodes and the caller has initials, it returns null so the caller
	 * shows initials. Without initials, it falls back to a tinted default avatar. A decoded photo
	 * is cropped to a circle.
	 */
	private ImageView buildAvatarView(String address)
	{
		ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(address);

		String pictureSource, photoUri;

		if (MainActivity.isOwnAddress(address))
		{
			pictureSource = Moca.instance().getProfilePicture(false);
			contact = ChatData.Contact.self(true);

			photoUri = contact.photoUri;
		}
		else if (contact.isGroup)
		{
			pictureSource = Moca.instance().getGroupPicture(contact.groupId, false);
			photoUri = contact.photoUri;
		}
		else
		{
			pictureSource = Moca.instance().getContactPicture(contact.mobileNo, false);
			photoUri = contact.photoUri;
		}

		Bitmap decodedImage = null;

		ImageView pictureView = new ImageView(MainActivity.getInstance());

		// check the source picture first
		if (BitmapUtils.isImageFile(pictureSource))
		{
			decodedImage = BitmapUtils.decodeSampledFile(pictureSource, -1, -1);
		}
		else if (photoUri != null)
		{
			decodedImage = BitmapUtils.loadBitmapFromUri(Uri.parse(photoUri));
		}

		// handle no decoded image case
		if (decodedImage == null)
		{
			String callingPartyName;

			if (MainActivity.isOwnAddress(activeCall.number))
			{
				callingPartyName = MainActivity.session.displayName;
			}
			else
			{
				callingPartyName = activeCall.displayName;
			}

			String initials = ChatData.getInitials(callingPartyName);

			if (!TextUtils.isEmpty(initials))
			{
				// show initials in place of no buddy avatar
				return null;
			}
			else
			{
				displayText.setVisibility(View.GONE);
				videoHolder.setVisibility(View.VISIBLE);

				decodedImage = BitmapUtils.decodeSampledResource(R.drawable.no_buddy_xlarge, -1, -1);

				pictureView.setColorFilter(MainActivity.selectedColor(true));
			}
		}
		else
		{
			decodedImage = BitmapUtils.makeCircular(decodedImage, ScreenUtils.isNormalOrSmall ? 350 : 450);
		}

		pictureView.setImageBitmap(decodedImage);

		return pictureView;
	}

	public static void setTopOffset(boolean show)
	{
		// Reserves a 40 dp band (32 + 8) at the top that dragging cannot enter; 0 removes it.
		topOffset = (show) ? ScreenUtils.dpToPx(32 + 8) : 0;
	}

	private void updateVisibility(boolean show)
	{
		// Repeated calls with the same state do nothing, so listeners and runnables are not
		// registered twice.
		if (overlayVisible == show)
		{
			return;
		}

		boolean requestVideo = false;

		if (show)
		{
			// Takes the first connected session in getSessionIds order. If none is connected, a
			// show request becomes a hide.
			for (String sessionId : ChatManager.getInstance().getSessionIds())
			{
				ChatData.CallSession session = ChatManager.getInstance().findSession(null, sessionId);

				if (!session.isConnected())
				{
					continue;
				}

				activeCall = session;
				requestVideo = true;
				break;
			}

			if (!requestVideo)
			{
				show = false;
			}
		}

		overlayVisible = show;

		if (show)
		{
			measureContainer();

			if (activeCall == null)
			{
				return;
			}

			overlayRoot.setVisibility(View.VISIBLE);
			overlayRoot.bringToFront();
			overlayRoot.setOnTouchListener(this);

			if (activeCall.isVideoCall())
			{
				// Registers the listener immediately, then schedules one retry 2000 ms later
				// unless the call is held or ended.
				Moca.instance().setVideoListener(activeCall.sessionId, (OnMocaVideoListener) this);

				MainActivity.getInstance().uiHandler.removeCallbacks(resumeVideoRunnable);

				if (!activeCall.isOnHold && !activeCall.isEnded)
				{
					MainActivity.getInstance().uiHandler.postDelayed(resumeVideoRunnable, 2000L);
				}

				videoHolder.setVisibility(View.VISIBLE);
				displayText.setVisibility(View.GONE);
			}
			else
			{
				ImageView buddyView = buildAvatarView(activeCall.number);

				if (buddyView != null)
				{
					displayText.setVisibility(View.GONE);
					videoHolder.setVisibility(View.VISIBLE);
					remoteVideoHolder.removeAllViews();
					remoteVideoHolder.addView(buddyView);
					remoteVideoHolder.setBackgroundColor(MainActivity.getInstance().getResources().getColor(android.R.color.transparent));
					remoteVideoHolder.setBackground(null);

					videoHolder.setBackgroundColor(MainActivity.getInstance().getResources().getColor(android.R.color.transparent));
					videoHolder.setBackground(null);
				}
				else
				{
					String displayName;

					if (MainActivity.isOwnAddress(activeCall.number))
					{
						displayName = MainActivity.session.displayName;
					}
					else
					{
						displayName = activeCall.displayName;
					}

					String initials = ChatData.getInitials(displayName);

					displayText.setText(initials);
					displayText.setVisibility(View.VISIBLE);
					videoHolder.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// Cancels any pending re-attach and detaches the listener, so the SDK stops pushing
			// views into a hidden overlay.
			MainActivity.getInstance().uiHandler.removeCallbacks(resumeVideoRunnable);

			if (activeCall != null)
			{
				if (activeCall.isVideoCall())
				{
					Moca.instance().setVideoListener(activeCall.sessionId, null);
				}
			}
			overlayRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides first, which detaches the video listener, then opens the call screen only for a
	 * still-connected call.
	 */
	private void onOverlayTapped()
	{
		updateVisibility(false);

		if (activeCall != null)
		{
			if (activeCall.isConnected())
			{
				MainActivity.getInstance().showScreen(ChatData.Screen.CallView, activeCall.callId);
			}
		}
	}

	/**
	 * With animate true, it plays the zoom-out animation and re-enters with animate false when the
	 * animation reports "end". Without animation, the local preview shrinks to a 5 dp square on a
	 * connected call, or fills its parent (-1, MATCH_PARENT) otherwise.
	 */
	private void updateLocalViewSize(boolean animate)
	{
		if (!activeCall.isVideoCall())
		{
			return;
		}

		if (animate)
		{
			this.localView.setClipToOutline(true);

			AnimationClickHelper.startAnimation(localVideoFlipHolder, R.anim.cam_zoom_out,

					new AnimationClickHelper.AnimationCallback()
					{
						public void onAnimationEvent(String event, View view)
						{
							if (event.equals("end"))
							{
								updateLocalViewSize(false);
								localView.setClipToOutline(true);
							}
						}
					});

			return;
		}

		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) localVideoFlipHolder.getLayoutParams();
		int size = activeCall.isConnected() ? ScreenUtils.dpToPx(5) : -1;

		rParams.height = size;
		rParams.width = size;

		localVideoFlipHolder.setLayoutParams(rParams);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the overlay's root view is handled. Every event returns true so later MOVE and UP
		// events keep arriving, except a tap, which returns false.
		if (v.getId() == R.id.cmRlSingleActiveSession)
		{
			float actualWidth = v.getWidth();
			float actualHeight = v.getHeight();

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					touchDownTime = System.currentTimeMillis();
					// Stores the gap between the view's position and the finger, so dragging keeps
					// the grab point. Example: view x 100, finger at raw 130, offset -30. Moving
					// the finger to 180 places the view at 150.
					touchOffsetX = v.getX() - event.getRawX();
					touchOffsetY = v.getY() - event.getRawY();
					break;

				case MotionEvent.ACTION_UP:
					// touchDownTime is reused to hold the press duration; under 200 ms counts as a
					// tap.
					touchDownTime = System.currentTimeMillis() - touchDownTime;
					if (touchDownTime < 200L)
					{
						onOverlayTapped();
						return false;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					float finalX = event.getRawX() + touchOffsetX;
					float finalY = event.getRawY() + touchOffsetY;

					// A move that would put the view on or past any edge, or inside the top offset
					// band, is dropped entirely rather than clamped.
					if (finalX <= 0 || finalY <= topOffset || finalX >= containerWidth - actualWidth || finalY >= containerHeight - actualHeight)
					{
						break;
					}

					v.animate().x(event.getRawX() + touchOffsetX).y(event.getRawY() + touchOffsetY).setDuration(0).start();
					break;
			}
		}

		return true;
	}

	public void onUpdateLocalView(LinearLayout view)
	{

		try
		{
			localVideoHolder.removeAllViews();

			if (view != null)
			{
				localView = view;

				// A View can have only one parent, and addView throws if it is still attached
				// elsewhere, so it is detached first.
				if (localView.getParent() != null)
				{
					((ViewGroup) localView.getParent()).removeView(localView);
				}

				localVideoHolder.addView(localView);

				localView.setClipToOutline(true);

				updateLocalViewSize(false);
			}
		}
		catch (Exception e)
		{

		}
	}

	public void onUpdateRemoteView(ImageView view)
	{
		try
		{
			remoteVideoHolder.removeAllViews();

			if (view != null)
			{
				if (view.getParent() != null)
				{
					((ViewGroup) view.getParent()).removeView(view);
				}

				remoteVideoHolder.addView(view);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setId(remoteViewId);

				// The holder has already given the view LinearLayout params through addView. -1
				// means MATCH_PARENT for both sides, so the video fills the holder, and the
				// vertical scale is then stretched by 1.75.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				params.width = -1;
				params.height = -1;

				view.setLayoutParams(params);

				view.setScaleY(1.75f);
			}
		}
		catch (Exception e)
		{

		}
	}

	public void onUpdateVideoInfo(String title, String value)
	{
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(value))
		{
			return;
		}

		String name = title.toLowerCase();
		String val = value.toLowerCase();

		// Any non-empty info cancels a pending re-attach. A camera "start" event just resizes the
		// local preview. Any other camera event, for example ("Camera", "Stopped"), schedules the
		// re-attach 2000 ms later.
		MainActivity.getInstance().uiHandler.removeCallbacks(resumeVideoRunnable);

		if (name.contains("camera"))
		{
			if (val.contains("start"))
			{
				updateLocalViewSize(false);
			}
			else
			{
				MainActivity.getInstance().uiHandler.postDelayed(resumeVideoRunnable, 2000L);
			}
		}
	}
}
