/*
 * Runs the in-call screen for one call session. It looks the session up in ChatManager by the
 * static callId, binds the call_view_fragment layout, and redraws header, status, buttons, avatar
 * and video holders from that session whenever onCallEvent runs. User actions (accept, reject,
 * hang up, hold, mute, speaker, video, pause, camera flip, DTMF, recording, layout and device
 * switching) arrive through click, flash and animation callbacks or popup menus and become Moca
 * SDK calls; a CallSession flag is flipped only when the SDK returns MOCA_STATUS_OK. One Handler
 * runs the delayed work: hiding controls after 8 s, hiding the flip button after 5 s, the 500 ms
 * zoom debounce and the 250 ms teardown after a call ends. Static fields (callId, remoteParty,
 * callTimer, instance, sensorRegistered) outlive any single fragment object, so
 * setInstanceArgument must run before onCreateView, and a proximity wake lock turns the screen off
 * during visible audio calls.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.ChatData.CallSession;
import com.pelvino.triton.ChatData.CallState;
import com.pelvino.triton.ChatData.CallMediaType;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.apputils.AnimationClickHelper;
import com.pelvino.triton.apputils.AnimationClickHelper.AnimationCallback;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ElapsedTimer;
import com.pelvino.triton.apputils.GestureController;
import com.pelvino.triton.apputils.InputCharFilter;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.apputils.ViewFlashHelper;
import com.pelvino.triton.apputils.ViewFlashHelper.FlashCallback;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.dialogs.PopupMenu2.MenuItem2;
import com.pelvino.triton.dialogs.PopupMenu2.OnItemSelectedListener;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.OnMocaVideoListener;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class CallViewFragment extends PageFragment implements SensorEventListener, View.OnClickListener, FlashCallback, AnimationCallback, OnMocaVideoListener {

	private final static String LOG_TAG = "k";
	/**
	 * Fixed view id given to every remote video view in onUpdateRemoteView. It comes from
	 * String.hashCode, which the language defines, so it is the same on every run.
	 */
	private static final int REMOTE_VIEW_ID = "remotevideoview".hashCode();
	/**
	 * Id of the call to show, stored by setInstanceArgument and read by loadCall and onCallEvent
	 * to fetch the session from ChatManager. It is static so getCallId can report it without an
	 * instance; an empty or unknown id makes loadCall leave the screen.
	 */
	private static String callId = null;
	/**
	 * Static guard so that registerSensor registers the proximity listener only once, until
	 * unregisterSensor clears it again.
	 */
	private static boolean sensorRegistered;
	/**
	 * Contact for the other side, resolved in loadCall; for a conference whose number is this
	 * user's own address it is the self contact. It is static, so it keeps its value after the
	 * fragment is gone.
	 */
	private static ChatData.Contact remoteParty;
	/**
	 * Static so the running call timer survives the fragment being recreated. It is created once
	 * when Connected and discarded in setCallTimerEnabled(false).
	 */
	private static ElapsedTimer callTimer;
	/**
	 * Set by updateAutoHold(true, false) when a held video call is loaded or resumed; after a
	 * successful un-hold, toggleHold replays an "active" call event once and then clears this
	 * flag.
	 */
	private static boolean autoHoldPending = false;
	/**
	 * Most recently attached fragment, set in onAttach; isCallShowing and getInstance read it.
	 */
	private static CallViewFragment instance = null;

	/**
	 * Session shown on screen. onCallEvent reloads it from ChatManager on every event and can
	 * leave it null when the session no longer exists, so code that runs after an event checks it
	 * again.
	 */
	private CallSession call = null;

	private RelativeLayout rootLayout;
	private TextView titleView;
	private TextView displayNameView;
	private TextView statusView;
	private TextView spotlightNameView;
	private TextView timerView;
	private ImageView bgIconView;
	private ImageView incomingBuddyView;
	private ImageView spotlightIconView;

	private LinearLayout headerLayout;
	private LinearLayout extraOptionBackground;
	private LinearLayout extraOptionsLayout;
	private RelativeLayout spotlightLayout;
	private LinearLayout spotlightButton;
	private LinearLayout acceptRejectLayout;
	private ImageView acceptButton;
	private ImageView rejectButton;
	private ImageView hangupButton;
	private ImageView chatNewButton;
	private ImageView remoteZoomButton;
	private FrameLayout remoteZoomLayout;
	private SeekBar remoteZoomSeekBar;
	private LinearLayout cameraFlipButton;

	private RelativeLayout videoHolder;
	private LinearLayout remoteVideoHolder;
	private LinearLayout localVideoHolder;
	private RelativeLayout localVideoFlipHolder;

	private LinearLayout mediaQtyLayout;
	private ImageView mediaQtyAudioIcon;
	private ImageView mediaQtyVideoIcon;

	private ImageView viewModesButton;
	private ImageView nextLayoutButton;
	private ImageView prevLayoutButton;
	private ImageView confSessionButton;
	private TextView imCountView;
	private TextView videoPauseNotice;

	private RelativeLayout dtmfKeypad;
	private EditText dtmfTextPad;
	private CallOptionsPanel callControlPanel;

	private AlertDialog recordTagDialog;
	private AlertDialog addExternalDialog;

	private SensorManager sensorManager;
	private PowerManager.WakeLock proximityWakeLock;

	private final long ringTimeoutMs = 8000;
	/**
	 * Name of the last lifecycle step seen. onStart reads it to decide whether to reload the call,
	 * which it does only after onPause, onStop or onCreateView.
	 */
	private String lastLifecycleEvent = "";
	/**
	 * Last status text without dots; dotsTicker and refreshStatus redraw from it.
	 */
	private String statusText = "";
	/**
	 * Animated dots appended to the status: it grows by one dot per dotsTicker run and wraps from
	 * four dots back to empty.
	 */
	private String dotsSuffix = "";
	/**
	 * Side of the square background avatar: 128 dp on normal or small screens and 256 dp
	 * otherwise. onCreateView sizes the incoming avatar at 60 % of it.
	 */
	private int avatarSizePx = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 128 : 256);
	/**
	 * Single handler for every delayed task here; onPause removes the pending ones so none fires
	 * against a paused screen.
	 */
	private Handler handler = new Handler();
	private int touchCount = 0;
	private float videoWidthPx = ScreenUtils.dpToPx(640);
	private float videoHeightPx = ScreenUtils.dpToPx(480);
	/**
	 * Flipped by a double tap on the remote video. While false the local preview is hidden and
	 * updateCameraFlip keeps the flip button gone.
	 */
	private boolean localVideoVisible = true;
	private LinearLayout localVideoView = null;

	/**
	 * Size bounds for computeLocalVideoSize: the small pair is used on phones, the large pair on
	 * large and extra-large screens, and the minimum pair is the floor below which the preview is
	 * pinned.
	 */
	private final int minWidthPx = ScreenUtils.dpToPx(9);
	private final int minHeightPx = ScreenUtils.dpToPx(16);
	private final int largeWidthPx = ScreenUtils.dpToPx(288);
	private final int largeHeightPx = ScreenUtils.dpToPx(352);
	private final int smallWidthPx = ScreenUtils.dpToPx(144);
	private final int smallHeightPx = ScreenUtils.dpToPx(176);
	/**
	 * Request code passed to the quick-reply PopupMenu2 in showChatMenu.
	 */
	private final int chatRequestCode = 1001;
	/**
	 * Identity given to RemoteGestureHandler; it is parsed back to an int in onTapGesture and
	 * compared against this value.
	 */
	private final int gestureRequestCode = 1002;

	/**
	 * Mirrors whether the flip button is visible. updateCameraFlip sets it and hideCameraFlipTask
	 * clears it; taps use it to toggle the button.
	 */
	private boolean cameraFlipVisible = false;
	private int pendingFlips = 0;
	private final boolean autoFlip = false;
	/**
	 * Time of the last accepted tap for isTooSoon. It starts at construction time, so an end
	 * request within 750 ms of the fragment being created is ignored.
	 */
	private long lastTapTime = System.currentTimeMillis();

	/**
	 * Open end-meeting dialog, if any. It is kept so that showEndMeetingDialog refuses a second
	 * copy and onStop can dismiss it.
	 */
	private AlertDialog endMeetingDialog = null;
	private PopupMenu2 chatMenu = null;
	/**
	 * The menu item lists are reused: each show method clears and refills its list before it
	 * builds a new PopupMenu2.
	 */
	private List<MenuItem2> chatMenuItems = new ArrayList<>();
	private boolean extraOptionsShown = false;
	private PopupMenu2 moreOptionsMenu = null;
	private List<MenuItem2> moreOptionsItems = new ArrayList<>();
	private PopupMenu2 deviceMenu = null;
	private List<MenuItem2> deviceMenuItems = new ArrayList<>();
	private PopupMenu2 layoutMenu = null;
	private List<MenuItem2> layoutMenuItems = new ArrayList<>();
	/**
	 * Set once resetZoom has run so that later calls return early. Nothing in this class sets it
	 * back to false, so the reset happens at most once per fragment object.
	 */
	private boolean remoteZoomReset = false;

	/**
	 * Advances the status dots: the suffix grows by one dot per run and becomes empty when it
	 * reaches four, giving 0, 1, 2, 3 dots in turn. The runnable does not repost itself.
	 */
	private Runnable dotsTicker = new Runnable() {
		public void run() {
			dotsSuffix += ".";
			if (dotsSuffix.length() == 4) dotsSuffix = "";
			updateStatus(statusText, true);
		}
	};

	/**
	 * Posted 8 s after a tap brings the controls up. For video calls it hides the header and
	 * options panel again; audio calls are left alone.
	 */
	private Runnable hideControlsTask = new Runnable() {
		public void run() {
			if (call != null && call.isVideoCall()) updateControlsVisibility(true);
		}
	};

	/**
	 * Hides both the zoom button and the zoom seek bar.
	 */
	private Runnable hideRemoteZoomTask = new Runnable() {
		public void run() {
			updateRemoteZoomControls(false, false);
		}
	};

	/**
	 * Posted 2 s after a camera info event that is not a start. If the call is still a connected
	 * video call that is neither held nor paused, it registers this fragment as video listener
	 * again.
	 */
	private Runnable videoInfoTimeout = new Runnable() {
		public void run() {
			if (call == null || !call.isConnected() || !call.isVideoCall() || call.isOnHold || call.isVideoPaused) return;
			Moca.instance().setVideoListener(call.callId, CallViewFragment.this);
		}
	};

	/**
	 * Sends the accumulated zoomLevel to the far end. scheduleZoom restarts this 500 ms delay on
	 * each pinch step, so a burst of pinches results in a single SDK call.
	 */
	private Runnable zoomTask = new Runnable() {
		public void run() {
			if (call == null || !call.isConnected() || !call.isVideoCall() || call.isOnHold) return;
			Moca.instance().feccZoomInOut(call.callId, call.zoomLevel);
		}
	};

	/**
	 * Runs 5 s after updateCameraFlip shows the flip button, or at once when the call goes on
	 * hold.
	 */
	private Runnable hideCameraFlipTask = new Runnable() {
		public void run() {
			cameraFlipButton.setVisibility(View.GONE);
			cameraFlipVisible = false;
		}
	};

	/**
	 * Two-step flip animation. The first animation end pauses video and starts a 750 ms rotation
	 * back to 0 degrees with this listener attached again; the second end flips the camera,
	 * resumes video and detaches the listener. The flipped flag alternates on each end, so the two
	 * steps must run in that order, and any exception is swallowed.
	 */
	private AnimationCallback touchFlipListener = new AnimationCallback() {
		boolean flipped = false;

		@Override
		public void onAnimationEvent(String state, View view) {
			try {
				if (state.equals("end")) {
					flipped = !flipped;
					if (flipped) {
						Moca.instance().pause(call.callId);
						ViewPropertyAnimator va = localVideoFlipHolder.animate();
						AnimationClickHelper.attachPropertyAnimation(localVideoFlipHolder, va, CallViewFragment.this.touchFlipListener);
						va.setDuration(750).rotationY(0f);
					} else {
						Moca.instance().flipCamera(call.callId);
						Moca.instance().resume(call.callId);
						ViewPropertyAnimator va = localVideoFlipHolder.animate();
						AnimationClickHelper.attachPropertyAnimation(localVideoFlipHolder, va, null);
						if (cameraFlipVisible) updateCameraFlip("anim", false);
					}
				}
			} catch (Exception ignored) {
			}
		}
	};

	/**
	 * Re-enables the flip button once the delay set by disableCameraFlipFor has passed, but only
	 * while a video call is shown.
	 */
	private Runnable enableCameraFlipTask = new Runnable() {
		public void run() {
			if (cameraFlipButton != null && call != null && call.isVideoCall()) cameraFlipButton.setEnabled(true);
		}
	};

	/**
	 * Sets page to CallView; its ordinal is passed to the toasts here and to onFragmentSelected in
	 * onStart.
	 */
	public CallViewFragment() {
		page = Screen.CallView;
	}

	/**
	 * Holds or releases the call through the conference or the one-to-one API, chosen from
	 * isConference and the current isOnHold. Releasing is refused while ChatManager reports
	 * another active session. Only on OK is isOnHold flipped; after that, releasing a video call
	 * resets far-end camera control, the controls are refreshed, a pending auto-hold replays its
	 * event, the flag is cleared, and going on hold hides the flip button.
	 */
	private void toggleHold() {
		if (!call.canPerform("hold")) return;
		// Coming off hold is refused while ChatManager reports a session active for this call id.
		if (call.isOnHold && ChatManager.getInstance().isSessionActive(call.callId)) {
			ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Another call is active"), page.ordinal());
			return;
		}
		MOCA_STATUS_CODE sc = call.isConference ? (!call.isOnHold ? Moca.instance().conferenceHold(call.callId) : Moca.instance().conferenceUnHold(call.callId)) :
				(!call.isOnHold ? Moca.instance().callHold(call.callId) : Moca.instance().callUnhold(call.callId));
		if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			call.isOnHold = !call.isOnHold;
			if (!call.isOnHold && call.isVideoCall()) Moca.instance().feccReset(call.callId);
			if (call.isVideoCall()) {
				handler.removeCallbacks(hideControlsTask);
				updateControlsVisibility(true);
			} else callControlPanel.updateOptions(true, call);
			// Must run after isOnHold has been flipped and before updateAutoHold clears
			// autoHoldPending; in any other order the deferred "active" event would be lost.
			if (autoHoldPending && !call.isOnHold) onCallEvent("active");
			updateAutoHold(false, true);
			if (call.isOnHold && cameraFlipButton.getVisibility() == View.VISIBLE) handler.post(hideCameraFlipTask);
		} else ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * While the call is on hold no SDK call is made, sc stays null and no toast appears. Otherwise
	 * pause or resume is chosen from isVideoPaused, and a successful resume also resets far-end
	 * camera control.
	 */
	private void togglePause() {
		if (!call.canPerform("pause")) return;
		MOCA_STATUS_CODE sc = null;
		if (!call.isOnHold) sc = call.isConference ? (call.isVideoPaused ? Moca.instance().conferenceResumeVideo(call.callId) : Moca.instance().conferencePauseVideo(call.callId)) :
				(call.isVideoPaused ? Moca.instance().resume(call.callId) : Moca.instance().pause(call.callId));
		if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			call.isVideoPaused = !call.isVideoPaused;
			if (!call.isVideoPaused) Moca.instance().feccReset(call.callId);
		} else if (sc != null) ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * Disables the flip button for 4 s before asking the SDK to flip, so repeated taps cannot
	 * queue several flips.
	 */
	private void switchCamera() {
		if (!call.canPerform("flip")) return;
		disableCameraFlipFor(4000);
		if (Moca.instance().flipCamera(call.callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * Drops video when the call has it and adds it otherwise. Adding first checks the camera
	 * permission; if it is missing, the method requests code 2016 and returns, and
	 * onPermissionsResult calls this method again once the permission is granted. A one-to-one add
	 * is refused while the remote side has the call on hold.
	 */
	private void toggleVideo() {
		if (!call.canPerform("adddropvideo")) return;
		MOCA_STATUS_CODE mc = null;
		if (call.isConference) {
			if (call.isVideoCall()) mc = Moca.instance().conferenceDropVideo(call.callId);
			else if (!PermissionHelper.checkPermission(Permission.CAMERA, false)) {
				PermissionHelper.requestPermissions(2016, new Permission[]{Permission.CAMERA});
				return;
			} else mc = Moca.instance().conferenceAddVideo(call.callId);
		} else {
			if (call.isVideoCall()) mc = Moca.instance().callRemoveVideo(call.callId);
			else if (!PermissionHelper.checkPermission(Permission.CAMERA, false)) {
				PermissionHelper.requestPermissions(2016, new Permission[]{Permission.CAMERA});
				return;
			} else if (call.isRemoteHold) {
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to process due to remote party hold"), page.ordinal());
				return;
			} else mc = Moca.instance().callAddVideo(call.callId);
		}
		// On success a video call resets far-end camera control. A conference video call that had
		// a spotlight sends an empty spotlight id and records it as pending, and conferences
		// redraw the header.
		if (mc == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			if (call.isVideoCall()) Moca.instance().feccReset(call.callId);
			if (call.isConference) {
				if (call.isVideoCall() && !TextUtils.isEmpty(call.spotlightId)) {
					if (Moca.instance().conferenceSpotlight(call.callId, "") == MOCA_STATUS_CODE.MOCA_STATUS_OK) call.pendingSpotlight = "";
				}
				refreshHeader();
			}
		} else ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	private static void setInstance(CallViewFragment fragment) {
		CallViewFragment.instance = fragment;
	}

	// Switches the speakerphone on for video calls and off for audio calls.
	private void syncSpeakerWithVideo() {
		// Acts only when the call is not on hold and CallManager.audioRoute is zero or less;
		// otherwise sc stays null and nothing is shown.
		MOCA_STATUS_CODE sc = null;
		if (!call.isOnHold && CallManager.audioRoute <= 0) {
			if (call.isVideoCall()) {
				sc = Moca.instance().setSpeakerphoneOn(true);
				if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) call.isSpeakerOn = true;
			} else {
				sc = Moca.instance().setSpeakerphoneOn(false);
				if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) call.isSpeakerOn = false;
			}
		}
		// After a successful switch the options panel is shown again with the updated call.
		if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) extraOptionsVisible(true);
		else if (sc != null) ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * Opens the contact picker in group video or group audio mode to match the call, scoped to the
	 * remote party's groupId and this call id.
	 */
	private void addParticipant() {
		ContactsPickerFragment.showPicker(call.isVideoCall() ? ContactsPickerFragment.PickerType.GroupVideoCall : ContactsPickerFragment.PickerType.GroupAudioCall, remoteParty.groupId, call.callId, "add participant", "");
	}

	/**
	 * A pending re-enable is cancelled first so only the newest delay counts. A delay of zero or
	 * less leaves the button disabled until something enables it again.
	 */
	private void disableCameraFlipFor(long millis) {
		handler.removeCallbacks(enableCameraFlipTask);
		if (call != null && call.isVideoCall()) {
			cameraFlipButton.setEnabled(false);
			if (millis > 0) handler.postDelayed(enableCameraFlipTask, millis);
		}
	}

	/**
	 * Video calls need both camera and microphone, audio calls only the microphone. If a
	 * permission is missing it requests code 2017 and returns, and onPermissionsResult clicks
	 * accept again once it is granted. The ringing notification is cancelled whether or not the
	 * SDK accepted the call.
	 */
	private void acceptCall() {
		if (!call.canPerform("accept")) return;
		if (call.isVideoCall()) {
			if (!PermissionHelper.checkPermission(Permission.CAMERA, false) || !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
				PermissionHelper.requestPermissions(2017, new Permission[]{Permission.CAMERA, Permission.RECORD_AUDIO});
				return;
			}
		} else {
			if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
				PermissionHelper.requestPermissions(2017, new Permission[]{Permission.RECORD_AUDIO});
				return;
			}
		}
		MOCA_STATUS_CODE sc = call.isConference ? Moca.instance().conferenceJoin(call.callId, call.isVideoCall()) : Moca.instance().callAccept(call.callId);
		MainActivity.getInstance().cancelNotification(MainActivity.buildNotificationId(call.number, call.getCallTypeName(), call.groupId));
		if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			// Marks the call Connecting locally, redraws, and asks MocaEventHandler to schedule
			// its end-call check; onStop cancels that check.
			call.state = CallState.Connecting;
			refreshHeader();
			MocaEventHandler.getInstance().scheduleEndCallCheck();
		} else ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * Stores the id of the call to show. The argument must be a String; loadCall reads the value
	 * when the view is created.
	 */
	public void setInstanceArgument(Object argument) { callId = (String) argument; }
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * Debounce for endCall: returns true for a request within 750 ms of the last accepted one, and
	 * moves lastTapTime only when it returns false. For example, with requests at 1000 and 1500 ms
	 * the second is rejected and lastTapTime stays at 1000, so a third at 1800 ms is accepted.
	 */
	private boolean isTooSoon() {
		long time = System.currentTimeMillis();
		if (time - lastTapTime < 750) return true;
		lastTapTime = time;
		return false;
	}

	private void dismissEndDialog() {
		// Dismisses the dialog only if it is showing, and always drops the reference so that a new
		// one can be built.
		if (endMeetingDialog != null) {
			if (endMeetingDialog.isShowing()) endMeetingDialog.dismiss();
			endMeetingDialog = null;
		}
	}

	/**
	 * Builds the quick-reply list each time the menu opens. A selection is acted on only when the
	 * listener reports longTap true: every item except "5" sends its text as an IM to call.number
	 * and stores a Sending message in ChatManager. Every such selection, "5" included, then ends
	 * the call with reason rejectreplybyim, which onCallEnded uses to open the chat instead of
	 * going back.
	 */
	private void showChatMenu() {
		chatMenuItems.clear();
		chatMenuItems.add(new MenuItem2("1", -1, LanguageUtils.passThrough("D178", "Can't talk now. What's up?")));
		chatMenuItems.add(new MenuItem2("2", -1, LanguageUtils.passThrough("D179", "I'll call you right back.")));
		chatMenuItems.add(new MenuItem2("3", -1, LanguageUtils.passThrough("D180", "I'll call you later.")));
		chatMenuItems.add(new MenuItem2("4", -1, LanguageUtils.passThrough("D181", "Can't talk now. Call me later?")));
		chatMenuItems.add(new MenuItem2("5", -1, LanguageUtils.passThrough("D182", "Custom message...")));
		chatMenu = new PopupMenu2(getActivity(), chatRequestCode, null, null);
		chatMenu.setItems(chatMenuItems, new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position, boolean longTap, MenuItem2 item) {
				if (longTap) {
					if (!item.id.equals("5")) {
						String text = item.title;
						StringBuffer messageId = new StringBuffer();
						if (Moca.instance().sendIM(text, call.number, null, messageId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
							ChatData.ChatMessage cm = new ChatData.ChatMessage();
							// Conference messages are addressed by the call number only;
							// one-to-one messages take the remote contact's fields.
							if (call.isConference) cm.number = call.number;
							else cm.applyContact(remoteParty);
							cm.id = messageId.toString();
							cm.message = text;
							cm.time = System.currentTimeMillis();
							cm.type = ChatData.MessageType.Msg;
							cm.messageStatus = ChatData.MessageStatus.Sending;
							ChatManager.getInstance().addMessage(cm, false);
						} else ToastHelper.showOnMainThread(LanguageUtils.passThrough("W111", "Unable to send im"), -1);
					}
					endCall("rejectreplybyim");
				}
			}
		});
		// The menu is 425 dp wide on large screens and 310 dp otherwise.
		chatMenu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isLarge ? 425 : 310));
		chatMenu.setYOffset(ScreenUtils.dpToPx(10));
		chatMenu.setCancelOnTouchOutside(true);
		chatMenu.show();
	}

	private void dismissChatMenu() {
		if (chatMenu != null) {
			chatMenu.dismiss();
			chatMenu = null;
		}
	}

	private void toggleDtmfKeypad() {
		int vis = dtmfKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		dtmfKeypad.setVisibility(vis);
	}

	/**
	 * Adds the session-level entries after showMoreOptions has added the hold and video ones. Each
	 * entry depends on call type, the profile's PSTN flag, how many sessions, mergeable sessions
	 * and devices exist, the recording flags and the allowed actions. The ids used here are the
	 * strings matched in the listener in showMoreOptions.
	 */
	private void addMoreOptions() {
		if (!call.isConference || call.isActionAllowed("addparty")) moreOptionsItems.add(new MenuItem2("add participant", -1, LanguageUtils.passThrough("D176", "Add Participant")));
		if (call.isConference && MainActivity.session.profile.isPstnEnabled) {
			moreOptionsItems.add(new MenuItem2("add external participant", -1, LanguageUtils.passThrough("", "Add External Participant")));
			moreOptionsItems.add(new MenuItem2("dtmf keypad", -1, LanguageUtils.passThrough("", "DTMF Keypad")));
		}
		// Active Sessions appears only when there is more than one session, and Merge Calls only
		// when at least two sessions report canMerge.
		List<String> ids = ChatManager.getInstance().getSessionIds();
		List mergeCalls = new ArrayList<>();
		for (String sid : ids) {
			CallSession c = ChatManager.getInstance().findSession(sid, sid);
			if (c != null && c.canMerge()) mergeCalls.add(sid);
		}
		List<MOCA_DEVICE_INFO> devices = ChatManager.getInstance().getDevices();
		if (ids.size() > 1) moreOptionsItems.add(new MenuItem2("active sessions", -1, LanguageUtils.passThrough("V192", "Active Sessions")));
		if (mergeCalls.size() > 1) moreOptionsItems.add(new MenuItem2("merge calls", -1, LanguageUtils.passThrough("V193", "Merge Calls")));
		if (!call.isConference) {
			moreOptionsItems.add(new MenuItem2("call transfer", -1, LanguageUtils.passThrough("D314", "Call Transfer")));
			if (devices.size() > 1) moreOptionsItems.add(new MenuItem2("switch device", -1, LanguageUtils.passThrough("D318", "Switch Device")));
		}
		if (call.isConference && call.isRecording) moreOptionsItems.add(new MenuItem2("screen share", -1, LanguageUtils.passThrough("D317", "Screen share")));
		moreOptionsItems.add(new MenuItem2("sessions", -1, LanguageUtils.passThrough("", "Sessions")));
		// Record is offered for conferences when meeting recording is on, whenever P2P recording
		// is on, or while a recording is running, and in each case only if the call allows the
		// record action. The && binds before ||, so the conference test applies only to
		// meetingRecordingOn.
		if ((call.isConference && MainActivity.session.meetingRecordingOn || MainActivity.session.p2pRecordingOn || call.isRecording) && call.isActionAllowed("record")) {
			moreOptionsItems.add(new MenuItem2("record", -1, LanguageUtils.passThrough("", call.isRecording ? "Stop Recording" : "Record")));
		}
		if (call.isRecording) {
			moreOptionsItems.add(new MenuItem2("record pause", -1, LanguageUtils.passThrough("", call.isRecordingPaused ? "Resume Recording" : "Pause Recording")));
			moreOptionsItems.add(new MenuItem2("cancel recording", -1, LanguageUtils.passThrough("", "Cancel Recording")));
		}
		if (call.isConference && call.isVideoCall() && call.isConnected()) moreOptionsItems.add(new MenuItem2("change video layout", -1, LanguageUtils.passThrough("", "Change video layout")));
		if (call.isConference) moreOptionsItems.add(new MenuItem2("end meeting", -1, "End meeting"));
	}

	/**
	 * Asks for a recording tag. OK stores the trimmed tag, uses the current time in milliseconds
	 * as recordingId and sends recordstart; on success recordingState becomes 1 and a toast
	 * confirms it. Cancel sets recordingState back to 0 and clears the tag.
	 */
	private void showRecordTagDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance());
		View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_record_tag_name, null);
		final EditText messagePrompt = (EditText) dialogView.findViewById(R.id.drtnEtRecordingTag);
		alertDialog.setMessage(LanguageUtils.passThrough("", "Recording tag name"));
		alertDialog.setView(dialogView);
		alertDialog.setNegativeButton(LanguageUtils.passThrough("D22", "CANCEL"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				call.recordingState = 0;
				call.recordingTag = "";
			}
		});
		alertDialog.setPositiveButton(LanguageUtils.passThrough("", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				call.recordingTag = messagePrompt.getText().toString().trim();
				call.recordingId = "" + System.currentTimeMillis();
				String message;
				int callback;
				if (Moca.instance().updateRecording(call.callId, call.recordingId, "recordstart", call.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					call.recordingState = 1;
					message = LanguageUtils.passThrough("", call.recordable ? "Recording has been started" : "Meeting recording has been started");
					callback = page.ordinal();
				} else {
					message = LanguageUtils.passThrough("W107", "Unable to process. Try again later");
					callback = -1;
				}
				ToastHelper.showOnMainThread(message, callback);
			}
		});
		recordTagDialog = alertDialog.create();
		recordTagDialog.setCancelable(true);
		recordTagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) { dialog.dismiss(); }
		});
		recordTagDialog.show();
		// AlertDialog.getButton returns the button only after show, so OK is disabled here rather
		// than in the builder. The text watcher enables it again.
		recordTagDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		messagePrompt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty text, even spaces only, enables OK; the tag is trimmed only when
				// OK is pressed.
				recordTagDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s) && s.length() > 0);
			}
		});
	}

	private void dismissRecordDialog() {
		if (recordTagDialog != null) {
			if (recordTagDialog.isShowing()) recordTagDialog.dismiss();
			recordTagDialog = null;
		}
	}

	/**
	 * Reuses the record-tag layout to ask for a phone number of at most 16 characters, passed
	 * through InputCharFilter with "+"; ADD is enabled from three characters. The trimmed number
	 * is ignored when empty or equal to this user's extnId, otherwise it is sent as a one-element
	 * list to conferenceAddExternalParticipants.
	 */
	private void showAddExternalDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance());
		View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_record_tag_name, null);
		final EditText et = (EditText) dialogView.findViewById(R.id.drtnEtRecordingTag);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16), new InputCharFilter("+", false, true) });
		String dn = displayNameView.getText().toString();
		String text = LanguageUtils.passThrough("", "Add external participant");
		et.setHint(text);
		et.setInputType(InputType.TYPE_CLASS_PHONE);
		alertDialog.setTitle(dn);
		alertDialog.setMessage(text);
		alertDialog.setView(dialogView);
		alertDialog.setNegativeButton(LanguageUtils.passThrough("D22", "CANCEL"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setPositiveButton(LanguageUtils.passThrough("", "ADD"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String extNumber = et.getText().toString().trim();
				if (TextUtils.isEmpty(extNumber) || extNumber.equalsIgnoreCase(MainActivity.session.profile.extnId)) return;
				List<String> extParticipants = new ArrayList<>();
				extParticipants.add(extNumber);
				MOCA_STATUS_CODE sc = Moca.instance().conferenceAddExternalParticipants(call.callId, extParticipants);
				if (sc != MOCA_STATUS_CODE.MOCA_STATUS_OK)
					ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
			}
		});
		addExternalDialog = alertDialog.create();
		addExternalDialog.setCancelable(true);
		addExternalDialog.show();
		addExternalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				addExternalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s) && s.length() >= 3);
			}
		});
	}

	private void dismissAddExternalDialog() {
		if (addExternalDialog != null) {
			if (addExternalDialog.isShowing()) addExternalDialog.dismiss();
			addExternalDialog = null;
		}
	}

	/**
	 * Shows the previous and next buttons only when the call allows those actions. In slide and
	 * grid layouts (compared ignoring case) the local preview is made INVISIBLE, which keeps its
	 * space.
	 */
	private void updateLayoutButtons() {
		prevLayoutButton.setVisibility(call.isActionAllowed("prevlayout") ? View.VISIBLE : View.GONE);
		nextLayoutButton.setVisibility(call.isActionAllowed("nextlayout") ? View.VISIBLE : View.GONE);
		boolean visible = !call.videoLayout.equalsIgnoreCase("slide") && !call.videoLayout.equalsIgnoreCase("grid");
		localVideoHolder.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Called from onPause and handleBackPressed. For a connected video call it sets the zoom level
	 * to 0 at the far end, detaches the video listener and cancels the zoom-hide task.
	 */
	private void resetZoom() {
		if (call == null || call.state != CallState.Connected || !call.isVideoCall() || remoteZoomReset) return;
		remoteZoomReset = true;
		call.zoomLevel = 0;
		Moca.instance().feccZoomInOut(call.callId, call.zoomLevel);
		Moca.instance().setVideoListener(call.callId, null);
		handler.removeCallbacks(hideRemoteZoomTask);
	}

	/**
	 * Returns the first participant number that is not this user's own address, or null if there
	 * is none; endCall uses it as the receiver of the recording-end message.
	 */
	private String findRemoteName(List<ChatData.Participant> participants) {
		for (ChatData.Participant participant : participants) {
			if (!MainActivity.isOwnAddress(participant.number)) return participant.number;
		}
		return null;
	}

	/**
	 * Only an OK code ends the call locally: newcall, when given, replaces call, the session sound
	 * stops, the state becomes End with the reason, the timer stops, the header is redrawn,
	 * keep-screen-on is updated and busy presence is cleared. A failing non-null code shows a
	 * toast, and null does nothing.
	 */
	void onCallEnded(final String reason, MOCA_STATUS_CODE code, CallSession newcall) {
		if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			if (newcall != null) call = newcall;
			AudioPlaybackManager.getInstance().stopSound(call.sessionId, "audio");
			call.endReason = reason;
			call.state = CallState.End;
			setCallTimerEnabled(false);
			refreshHeader();
			ChatManager.getInstance().updateKeepScreenOn();
			CallManager.setBusyPresence(false);
			// After 250 ms the state becomes None, ChatManager ends the session, the sensor is
			// dropped when no active call is left, and the screen is left. The call null check
			// covers an event that cleared call in the meantime.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (call == null) return;
					call.state = CallState.None;
					ChatManager.getInstance().endSession(call.sessionId);
					if (!ChatManager.getInstance().hasActiveCall()) unregisterSensor();
					// Reasons containing replybyim (the quick-reply path) open the chat with the
					// remote party; every other reason acts as back.
					if (reason.contains("replybyim")) MainActivity.getInstance().showMessage(remoteParty.mobileNo);
					else MainActivity.getInstance().onBackPressed();
				}
			}, 250);
		} else if (code != null) ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * The recording words recordstarted, recordstopped and canceled are handled separately: they
	 * set isRecording, close the tag dialog and the more-options menu, and show or hide the record
	 * icon without touching the status text. Any other value is stored in statusText, shown with
	 * dotsSuffix, and then replaced or extended for transfer, remote hold, referer and lecture
	 * mode.
	 */
	private void updateStatus(String status, boolean animateDots) {
		if (status.equals("recordstarted") || status.equals("recordstopped") || status.equals("canceled")) {
			call.isRecording = status.equals("recordstarted");
			dismissRecordDialog();
			showMoreOptions(false);
			statusView.setCompoundDrawablesRelativeWithIntrinsicBounds((call.isRecording || call.recordingRequested) ?
					MainActivity.getInstance().getResources().getDrawable(R.drawable.record, null) : null, null, null, null);
			return;
		}
		if (call.multiParty) updateCallTitle();
		statusText = status;
		statusView.setText(String.format("%s%s", statusText, dotsSuffix));
		// Transfer takes priority over every other note, so the method returns before remote hold,
		// referer or lecture text is added.
		if (call.isTransferred) { statusView.setText(LanguageUtils.passThrough("V330", "transferring")); return; }
		if (call.isRemoteHold) statusView.setText(LanguageUtils.passThrough("V395", "remote hold"));
		if (call.referer != null && !TextUtils.isEmpty(call.referer.name)) statusView.append(". Referer - " + call.referer.name);
		if (call.lectureMode) statusView.append(" - Lecture Mode");
	}

	/**
	 * For a video call, show=true is the full-video mode: header and hang-up are hidden along with
	 * the options panel. show=false brings the header back, and for audio calls the header stays
	 * visible either way. The options panel always gets the opposite of show.
	 */
	private void updateControlsVisibility(boolean show) {
		if (show && call.isVideoCall()) {
			headerLayout.setVisibility(View.GONE);
			hangupButton.setVisibility(View.GONE);
		} else {
			headerLayout.setVisibility(View.VISIBLE);
		}
		extraOptionsVisible(!show);
	}

	/**
	 * The zoom button is drawn white only when both the button and the seek bar are shown, and
	 * gray otherwise.
	 */
	private void updateRemoteZoomControls(boolean buttonMode, boolean seekBarMode) {
		remoteZoomButton.setVisibility(buttonMode ? View.VISIBLE : View.GONE);
		remoteZoomButton.setColorFilter(buttonMode && seekBarMode ? Color.WHITE : Color.GRAY);
		remoteZoomLayout.setVisibility(seekBarMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Like findRemoteName but only when there are exactly two participants; for any other count it
	 * returns null. The delayed stopRecording calls use it for the other party.
	 */
	private String findOtherRemoteName(List<ChatData.Participant> participants) {
		if (participants.size() == 2) {
			for (ChatData.Participant participant : participants) {
				if (!MainActivity.isOwnAddress(participant.number)) return participant.number;
			}
		}
		return null;
	}

	/**
	 * Every key routes to onClick. The soft keyboard is suppressed so input comes only from the
	 * pad, while the cursor stays visible to mark where digits are inserted or deleted.
	 */
	private void bindDialpadViews(View rootView) {
		dtmfKeypad = (RelativeLayout) rootView.findViewById(R.id.callvfRlDTMFKeypad);
		ImageView pad1 = (ImageView) rootView.findViewById(R.id.cvdIvPad1);
		ImageView pad2 = (ImageView) rootView.findViewById(R.id.cvdIvPad2);
		ImageView pad3 = (ImageView) rootView.findViewById(R.id.cvdIvPad3);
		ImageView pad4 = (ImageView) rootView.findViewById(R.id.cvdIvPad4);
		ImageView pad5 = (ImageView) rootView.findViewById(R.id.cvdIvPad5);
		ImageView pad6 = (ImageView) rootView.findViewById(R.id.cvdIvPad6);
		ImageView pad7 = (ImageView) rootView.findViewById(R.id.cvdIvPad7);
		ImageView pad8 = (ImageView) rootView.findViewById(R.id.cvdIvPad8);
		ImageView pad9 = (ImageView) rootView.findViewById(R.id.cvdIvPad9);
		ImageView pad0 = (ImageView) rootView.findViewById(R.id.cvdIvPad0);
		ImageView padStar = (ImageView) rootView.findViewById(R.id.cvdIvPadStar);
		ImageView padHash = (ImageView) rootView.findViewById(R.id.cvdIvPadHash);
		ImageView padDelete = (ImageView) rootView.findViewById(R.id.cvdIvDelete);
		dtmfTextPad = (EditText) rootView.findViewById(R.id.cvdEtTextPad);
		dtmfTextPad.setCursorVisible(true);
		dtmfTextPad.setShowSoftInputOnFocus(false);
		pad1.setOnClickListener(this);
		pad2.setOnClickListener(this);
		pad3.setOnClickListener(this);
		pad4.setOnClickListener(this);
		pad5.setOnClickListener(this);
		pad6.setOnClickListener(this);
		pad7.setOnClickListener(this);
		pad8.setOnClickListener(this);
		pad9.setOnClickListener(this);
		pad0.setOnClickListener(this);
		padStar.setOnClickListener(this);
		padHash.setOnClickListener(this);
		padDelete.setOnClickListener(this);
		// Both placement rules are removed first so that exactly one remains: bottom-aligned on
		// normal or small screens, centered otherwise.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dtmfKeypad.getLayoutParams();
		lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
		lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(ScreenUtils.isNormalOrSmall ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_IN_PARENT);
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dtmfKeypad.setLayoutParams(lp);
	}

	/**
	 * Works only for connected video calls. The button is forced gone while the local preview is
	 * hidden, video is paused or the call is held; otherwise it is shown and enabled according to
	 * show. An earlier hide is cancelled first, and whenever the button ends up visible it hides
	 * itself after 5 s. The tag argument is not read.
	 */
	private void updateCameraFlip(String tag, boolean show) {
		if (!call.isVideoCall() || !call.isConnected()) return;
		handler.removeCallbacks(hideCameraFlipTask);
		if (!localVideoVisible || call.isVideoPaused || call.isOnHold) cameraFlipButton.setVisibility(View.GONE);
		else {
			cameraFlipButton.setVisibility(show ? View.VISIBLE : View.GONE);
			cameraFlipButton.setEnabled(show);
		}
		cameraFlipVisible = cameraFlipButton.getVisibility() == View.VISIBLE;
		if (cameraFlipVisible) handler.postDelayed(hideCameraFlipTask, 5000);
	}

	/**
	 * Drives the call timer in timerView. Every enable re-binds the start
	 * time and view, so a recreated fragment shows the same running time.
	 */
	private void setCallTimerEnabled(boolean enabled) {
		if (enabled) {
			if (callTimer == null) {
				callTimer = new ElapsedTimer(LOG_TAG, timerView, true);
				callTimer.startTimer();
			}
			callTimer.setStartTime(call.startTime);
			callTimer.setTimeView(timerView);
		} else {
			// Stopping discards the static timer, so the next Connected event creates a fresh one
			// from call.startTime.
			if (callTimer != null) {
				callTimer.stopTimer();
				callTimer = null;
			}
		}
	}

	/**
	 * With all=true it only clears autoHoldPending. Otherwise, for a held video call,
	 * toConference=true sets the flag and toConference=false leaves it unchanged; in every other
	 * case the flag is cleared.
	 */
	private void updateAutoHold(boolean toConference, boolean all) {
		if (!all) {
			if (toConference) { if (call != null && call.isVideoCall() && call.isOnHold) { autoHoldPending = true; return; } }
			else if (call != null && call.isVideoCall() && call.isOnHold) return;
		}
		autoHoldPending = false;
	}

	/**
	 * True only when the last attached fragment is the active page and either no id is given or
	 * its call has that id.
	 */
	public static boolean isCallShowing(String id) {
		if (instance != null && instance.isActivePage()) {
			if (TextUtils.isEmpty(id)) return true;
			if (instance.call != null && instance.call.callId.equals(id)) return true;
		}
		return false;
	}

	/**
	 * Plays the tone locally and sends only the first character to the SDK. The digit is inserted
	 * at the cursor, the text is rebuilt with a span over the inserted digit, and the cursor is
	 * placed after it, so digits entered mid-text stay where the user put the cursor.
	 */
	private void sendDtmfDigit(String digit) {
		MainActivity.getInstance().playDtmfTone(digit);
		if (!TextUtils.isEmpty(digit)) Moca.instance().sendDTMF(call.callId, digit.charAt(0));
		int index = dtmfTextPad.getSelectionStart();
		dtmfTextPad.getText().insert(index, digit);
		index = dtmfTextPad.getSelectionStart();
		SpannableStringBuilder span = new SpannableStringBuilder(dtmfTextPad.getText());
		span.setSpan(digit, index - digit.length(), index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dtmfTextPad.setText(span);
		dtmfTextPad.setSelection(index);
	}

	/**
	 * scaleUp plays the cam_zoom_out animation and calls this method again with false when it
	 * ends. Otherwise the flip holder fills its parent unless the call is Connected, in which case
	 * computeLocalVideoSize gives the size; when the root has no size yet, the layout is left
	 * unchanged. The flip button is raised above the preview afterwards.
	 */
	private void updateLocalVideoLayout(boolean scaleUp) {
		if (!call.isVideoCall()) return;
		if (scaleUp) {
			localVideoView.setClipToOutline(true);
			AnimationClickHelper.startAnimation(localVideoFlipHolder, R.anim.cam_zoom_out, new AnimationCallback() {
				@Override
				public void onAnimationEvent(String state, View view) {
					if (state.equals("end")) {
						updateLocalVideoLayout(false);
						localVideoView.setClipToOutline(true);
					}
				}
			});
			return;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) localVideoFlipHolder.getLayoutParams();
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		if (call.state == CallState.Connected) {
			int[] dimensions = computeLocalVideoSize();
			if (dimensions == null) return;
			width = dimensions[0];
			height = dimensions[1];
		}
		lp.width = width;
		lp.height = height;
		localVideoFlipHolder.setLayoutParams(lp);
		cameraFlipButton.bringToFront();
	}

	/**
	 * Debounced by isTooSoon, then follows one of three paths. Recordable calls send an encoded
	 * P2P recording-end message to the other participant and leave the conference, and they return
	 * without calling onCallEnded. Conferences reject, open the end dialog for meetings where the
	 * user may invite, or stop the recording, clear presentations and end. One-to-one calls reject
	 * or end, and those results go to onCallEnded.
	 */
	private void endCall(String reason) {
		if (isTooSoon()) return;
		if (call == null) return;
		if (call.recordable) {
			String message = MessageUtils.encodeP2pRecordEnd(call.callId);
			String messageId = UUID.randomUUID().toString();
			String receiver = findRemoteName(call.participants);
			// When no other participant exists the message has no receiver, so it only warns if a
			// recording is running and leaves the conference.
			if (TextUtils.isEmpty(receiver)) {
				if (call.isRecording) ToastHelper.show2(LanguageUtils.passThrough("", "Recording save is in progress, Try again"));
				if (Moca.instance().conferenceLeave(call.callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
					ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
				return;
			}
			if (Moca.instance().sendUiFeatureMsg(messageId, receiver, message) != MOCA_STATUS_CODE.MOCA_STATUS_OK
					|| Moca.instance().conferenceLeave(call.callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
			}
			return;
		}
		updateControlsVisibility(true);
		if (call.isVideoCall() && call.state == CallState.Connected) Moca.instance().setVideoListener(call.callId, null);
		MOCA_STATUS_CODE code;
		if (call.isConference) {
			// Any reason that starts with "reject" rejects rather than ends, which covers both
			// "reject" and "rejectreplybyim".
			if (reason.startsWith("reject")) code = Moca.instance().conferenceReject(call.callId);
			else {
				// Meetings where the user may invite others ask whether to leave or end for
				// everyone; the dialog buttons call onCallEnded themselves.
				if (call.isMeeting && call.isActionAllowed("invite")) {
					showEndMeetingDialog(reason);
					return;
				}
				if (call.isRecording) {
					Moca.instance().updateRecording(call.callId, call.recordingId, "recordstop", call.recordingTag);
					call.isRecording = false;
				}
				CallManager.clearPresentations(false, call.callId);
				code = Moca.instance().conferenceEnd(call.callId);
			}
		} else {
			code = reason.startsWith("reject") ? Moca.instance().callReject(call.callId) : Moca.instance().callEnd(call.callId);
		}
		// The ringing notification is cancelled before the result is handled, whether or not the
		// SDK call succeeded.
		MainActivity.getInstance().cancelNotification(MainActivity.buildNotificationId(call.number, call.getCallTypeName(), call.groupId));
		onCallEnded(reason, code, null);
	}

	public static String getCallId() { return callId; }

	/**
	 * Returns if the dialog is already showing. Leave stops any recording, clears presentations
	 * locally and leaves; End All clears presentations with true and ends the meeting for
	 * everyone. Both pass the SDK result to onCallEnded, and any dismissal shows the options panel
	 * again.
	 */
	private void showEndMeetingDialog(final String reason) {
		if (endMeetingDialog != null && endMeetingDialog.isShowing()) return;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance());
		alertDialog.setMessage(LanguageUtils.passThrough("D196", "End Meeting?"));
		alertDialog.setPositiveButton(LanguageUtils.passThrough("D198", "Leave Meeting"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (call.isRecording) {
					Moca.instance().updateRecording(call.callId, call.recordingId, "recordstop", call.recordingTag);
					call.isRecording = false;
				}
				CallManager.clearPresentations(false, call.callId);
				MOCA_STATUS_CODE sc = Moca.instance().conferenceLeave(call.callId);
				if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "By leaving this meeting will continue for other participants"), -1);
				onCallEnded(reason, sc, null);
			}
		});
		alertDialog.setNegativeButton(LanguageUtils.passThrough("D197", "End All"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (call.isRecording) {
					Moca.instance().updateRecording(call.callId, call.recordingId, "recordstop", call.recordingTag);
					call.isRecording = false;
				}
				CallManager.clearPresentations(true, call.callId);
				MOCA_STATUS_CODE sc = Moca.instance().conferenceEnd(call.callId);
				if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "By ending this meeting it will end for all the participants."), -1);
				onCallEnded(reason, sc, null);
			}
		});
		alertDialog.setNeutralButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
		endMeetingDialog = alertDialog.create();
		endMeetingDialog.setCancelable(true);
		endMeetingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) { extraOptionsVisible(true); }
		});
		endMeetingDialog.show();
	}

	/**
	 * Shows or hides the bottom options panel and lays the other views out around it. For video
	 * calls a request for the current state returns early, while audio calls always run again so
	 * the panel picks up changed call flags. Showing is forced off unless the call is connected.
	 * The panel is built once, and its listener maps each item title, lowercased with spaces
	 * removed, to an action.
	 */
	private void extraOptionsVisible(boolean show) {
		if (call == null) return;
		if (extraOptionsShown == show && call.isVideoCall()) return;
		if (show && !call.isConnected()) show = false;
		extraOptionsShown = show;
		if (show && callControlPanel == null) {
			callControlPanel = new CallOptionsPanel(getActivity(), new CallOptionsPanel.OnOptionSelectedListener() {
				@Override public void onOptionSelected(MenuItem2 item) {
					String id = item.title.toLowerCase().replace(" ", "");
					switch (id) {
						case "mute": toggleMute(); break;
						case "speaker": toggleSpeakerphone(); break;
						case "hold": toggleHold(); break;
						case "video": toggleVideo(); break;
						case "pause": togglePause(); break;
						case "moreoptions": showMoreOptions(true); break;
						case "addparty":
							if (!call.canPerform("addparty")) return;
							if (call.isConference) {
								if (call.isActionAllowed("addparty")) addParticipant();
							} else {
								ContactsPickerFragment.showPicker(call.isVideoCall() ? ContactsPickerFragment.PickerType.GroupVideoCall : ContactsPickerFragment.PickerType.GroupAudioCall, "", call.sessionId, "add participant", "");
							}
							break;
						case "hang": endCall("end"); break;
						case "dtmfkeypad": toggleDtmfKeypad(); break;
						default: break;
					}
					// Actions such as hang-up redraw through onCallEvent, which can set call to
					// null, so it is checked again before use.
					if (call == null) return;
					if (call.isVideoCall() || id.equals("hang")) {
						handler.removeCallbacks(hideControlsTask);
						updateControlsVisibility(true);
					} else callControlPanel.updateOptions(true, call);
				}
			});
			callControlPanel.bindView(extraOptionsLayout);
		}
		if (callControlPanel != null) callControlPanel.updateOptions(show, call);
		extraOptionsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		// The spotlight strip is lifted above the open panel by three hang-up icon sizes plus a dp
		// adjustment: 25 or 75 for video and -50 or -5 for audio, on small or large screens. For
		// example, with a 56 px icon on a small-screen video call the margin is 168 px plus 25 dp.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) spotlightLayout.getLayoutParams();
		if (show) {
			int margin = 0;
			if (extraOptionsShown) {
				margin = (int) (MainActivity.getInstance().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size) * 3);
				margin += ScreenUtils.dpToPx(call.isVideoCall() ? ScreenUtils.isNormalOrSmall ? 25 : 75 : ScreenUtils.isNormalOrSmall ? -50 : -5);
			}
			lp.bottomMargin = margin;
		} else lp.bottomMargin = 0;
		spotlightLayout.setLayoutParams(lp);
		if (localVideoVisible) updateLocalVideoMargin();
		// Hang-up shows only when the panel is hidden and the call is still Calling or Connecting.
		if (show || (call.state != CallState.Calling && call.state != CallState.Connecting)) hangupButton.setVisibility(View.GONE);
		else hangupButton.setVisibility(View.VISIBLE);
		// Remote zoom is offered only for connected one-to-one video calls; when showZoom is false
		// the zoom controls are left as they are.
		boolean showZoom = false;
		if (show && call.isVideoCall() && call.isConnected()) {
			showZoom = !call.isConference;
			extraOptionBackground.setVisibility(View.VISIBLE);
			// #05000000 is black at alpha 5 out of 255, a nearly transparent layer behind the open
			// panel.
			extraOptionBackground.setBackgroundColor(Color.parseColor("#05000000"));
		} else extraOptionBackground.setVisibility(View.GONE);
		if (showZoom) updateRemoteZoomControls(showZoom, false);
	}

	/**
	 * Dismisses any open menu first, and show=false stops there. PSTN calls get hold and DTMF;
	 * held calls get release-hold and sessions only; other calls get video, hold and pause entries
	 * followed by addMoreOptions. The listener acts only when it reports longTap true: each item
	 * id is mapped to a number and dispatched, and then the menu is closed.
	 */
	private void showMoreOptions(boolean show) {
		if (moreOptionsMenu != null) {
			moreOptionsMenu.dismiss();
			moreOptionsMenu = null;
		}
		if (!show) return;
		moreOptionsItems.clear();
		if (call.pstn) {
			moreOptionsItems.add(new MenuItem2("hold", -1, LanguageUtils.passThrough("", call.isOnHold ? "Remove hold" : "Hold")));
			moreOptionsItems.add(new MenuItem2("dtmf keypad", -1, LanguageUtils.passThrough("", "DTMF Keypad")));
		} else if (!call.isOnHold) {
			if (call.isVideoCall()) {
				moreOptionsItems.add(new MenuItem2("addvideo", -1, LanguageUtils.passThrough("", "Drop video")));
				moreOptionsItems.add(new MenuItem2("hold", -1, LanguageUtils.passThrough("", call.isOnHold ? "Remove hold" : "Hold")));
				moreOptionsItems.add(new MenuItem2("pausevideo", -1, LanguageUtils.passThrough("", call.isVideoPaused ? "Resume video" : "Pause video")));
			} else {
				moreOptionsItems.add(new MenuItem2("addvideo", -1, LanguageUtils.passThrough("", "Add video")));
				moreOptionsItems.add(new MenuItem2("hold", -1, LanguageUtils.passThrough("", call.isOnHold ? "Remove hold" : "Hold")));
			}
			addMoreOptions();
		} else {
			moreOptionsItems.add(new MenuItem2("hold", -1, LanguageUtils.passThrough("", "Remove hold")));
			moreOptionsItems.add(new MenuItem2("sessions", -1, LanguageUtils.passThrough("", "Sessions")));
		}
		if (moreOptionsItems.size() == 0) return;
		moreOptionsMenu = new PopupMenu2(getActivity(), -1, null, LanguageUtils.passThrough("V190", "More Options"));
		moreOptionsMenu.setItems(moreOptionsItems, new OnItemSelectedListener() {
			@Override public void onItemSelected(int index, boolean longTap, MenuItem2 item) {
				if (longTap) {
					int id;
					MOCA_STATUS_CODE sc = null;
					String identifier = item.id;
					switch (identifier) {
						case "add participant": id = 0; break;
						case "add external participant": id = 1; break;
						case "dtmf keypad": id = 2; break;
						case "active sessions": id = 3; break;
						case "merge calls": id = 4; break;
						case "call transfer": id = 5; break;
						case "switch device": id = 6; break;
						case "screen share": id = 7; break;
						case "change video layout": id = 8; break;
						case "record": id = 9; break;
						case "record pause": id = 10; break;
						case "cancel recording": id = 11; break;
						case "sessions": id = 12; break;
						case "conference im": id = 13; break;
						case "conference ft": id = 14; break;
						case "conference ds": id = 15; break;
						case "conference wb": id = 16; break;
						case "end meeting": id = 17; break;
						case "hold": id = 18; break;
						case "addvideo": id = 19; break;
						case "pausevideo": id = 20; break;
						default: id = -1; break;
					}
					switch (id) {
						// Conferences add through the group picker when the action is allowed.
						// One-to-one calls need the Conference subscription to open the picker and
						// otherwise call AppUtils.clearState.
						case 0:
							if (!call.canPerform("addparty")) return;
							if (call.isConference) {
								if (call.isActionAllowed("addparty")) addParticipant();
								break;
							}
							if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
								ContactsPickerFragment.showPicker(call.isVideoCall() ? ContactsPickerFragment.PickerType.GroupVideoCall : ContactsPickerFragment.PickerType.GroupAudioCall, "", call.sessionId, "add participant", "");
								break;
							}
							AppUtils.clearState();
							break;
						case 1:
							if (!call.canPerform("addparty")) return;
							showAddExternalDialog();
							break;
						case 2: toggleDtmfKeypad(); break;
						case 3: MainActivity.getInstance().showScreen(Screen.ActiveSessions, "activesession"); break;
						// mergeRequested is toggled on each pick, and the active-sessions screen
						// is opened with "mergecalls::" plus the session id.
						case 4:
							if (!call.canPerform("merge")) return;
							if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
								call.mergeRequested = !call.mergeRequested;
								MainActivity.getInstance().showScreen(Screen.ActiveSessions, "mergecalls::" + call.sessionId);
							} else AppUtils.clearState();
							break;
						case 5:
							if (!call.canPerform("transfer")) return;
							if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer)) ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.CallTransfer, null, call.sessionId);
							else AppUtils.clearState();
							break;
						case 6:
							if (!call.canPerform("switch")) return;
							showDeviceMenu(true);
							break;
						// Joins screen sharing when it is neither connecting nor connected,
						// marking it Connecting on OK; otherwise it opens the share screen. A
						// failed join reaches the generic toast after the switch through sc.
						case 7:
							if (call.screenShareState != CallState.Connecting && call.screenShareState != CallState.Connected) {
								if (!call.canPerform("ssjoin")) return;
								sc = Moca.instance().conferenceSharingJoin(call.callId);
								if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) call.screenShareState = CallState.Connecting;
							} else MainActivity.getInstance().showScreen(Screen.ScreenShare, call.sessionId);
							break;
						case 8: showLayoutMenu(true); break;
						// For conferences that are not multiparty, a running recording is stopped
						// here, with the toast shown before the SDK call, and a new one falls
						// through to the tag dialog. For other calls, a running recording is
						// stopped and CallManager.stopRecording runs 6 s later for the other
						// participant; a one-to-one call starts through
						// CallManager.startRecording; a multiparty conference falls through to the
						// tag dialog.
						case 9:
							if (call.isConference && !call.multiParty) {
								if (call.isRecording) {
									ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Meeting recording has been stopped"), page.ordinal());
									if (Moca.instance().updateRecording(call.callId, call.recordingId, "recordstop", call.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
										call.isRecording = false;
										statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
									}
									break;
								}
							} else {
								if (call.isRecording) {
									if (Moca.instance().updateRecording(call.callId, call.recordingId, "recordstop", call.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
										call.isRecording = false;
										ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Recording has been stopped"), page.ordinal());
										statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
										handler.postDelayed(new Runnable() {
											public void run() {
												CallManager.stopRecording(call.callId, findOtherRemoteName(call.participants), call.isVideoCall());
											}
										}, 6000);
									}
									break;
								}
								if (!call.isConference) {
									CallManager.startRecording(call.callId, call.number, call.isVideoCall());
									break;
								}
							}
							showRecordTagDialog();
							break;
						// Pause and resume apply only to a running conference recording. The toast
						// names the action just taken, because it is read before isRecordingPaused
						// flips.
						case 10:
							if (call.isRecording && call.isConference && Moca.instance().updateRecording(call.callId, call.recordingId,
									call.isRecordingPaused ? "recordresume" : "recordpause", call.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
								ToastHelper.showOnMainThread(call.isRecordingPaused ? "Resume Recording" : "Pause Recording", page.ordinal());
								call.isRecordingPaused = !call.isRecordingPaused;
							}
							break;
						// Cancel sends recordcancel. Recordable calls also run
						// CallManager.stopRecording 2 s later, even when the SDK refused the
						// cancel.
						case 11:
							if (call.isRecording) {
								if (Moca.instance().updateRecording(call.callId, call.recordingId, "recordcancel", call.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
									call.isRecording = false;
									statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
									ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Recording canceled"), page.ordinal());
								}
								if (call.recordable) {
									handler.postDelayed(new Runnable() {
										public void run() {
											CallManager.stopRecording(call.callId, findOtherRemoteName(call.participants), call.isVideoCall());
										}
									}, 2000);
								}
							}
							break;
						case 12: CallManager.showCallMenu(true, "callview", call); break;
						// Conference chats mark the im feature active and opened and resolve the
						// session's contact number; one-to-one chats use the call number directly.
						case 13: {
							String number;
							if (call.isConference) {
								if (!call.activeFeatures.contains("im")) call.activeFeatures.add("im");
								call.featureOpened = true;
								number = ChatManager.getInstance().getContactForSession(call, remoteParty.displayName).mobileNo;
							} else number = call.number;
							MainActivity.getInstance().showMessage(number);
							break;
						}
						case 14:
						// File transfer and document share open the chat view with pendingAction
						// set on the resolved contact; the action is chosen by whether the item id
						// is "conference ft".
						case 15: {
							ChatData.Contact rp;
							if (call.isConference) rp = ChatManager.getInstance().getContactForSession(call, call.displayName);
							else rp = ChatManager.getInstance().getContactByNumber(call.number);
							rp.pendingAction = item.id.equals("conference ft") ? "filetransfer" : "docshare";
							MainActivity.getInstance().showScreen(Screen.ChatView, rp);
							break;
						}
						// Marks the whiteboard feature active and opened and starts a whiteboard
						// for this call; a null result shows a toast and returns without closing
						// the menu. An existing whiteboard session is reused; otherwise a new
						// live-conference session named after the other contact is added to
						// WhiteboardFragment.sessions.
						case 16: {
							if (!call.activeFeatures.contains("wb")) call.activeFeatures.add("wb");
							remoteParty.wbOpened = true;
							call.featureOpened = true;
							String whiteboard = WhiteboardFragment.startWb2("", call.callId);
							if (whiteboard == null) {
								ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
								return;
							}
							ChatData.Contact other = ChatManager.getInstance().getContactForSession(call, call.displayName);
							Object whiteboardSession = WhiteboardFragment.findSession(whiteboard);
							if (whiteboardSession == null) {
								ChatData.WhiteboardSession beanSession = new ChatData.WhiteboardSession();
								whiteboardSession = beanSession;
								beanSession.isLiveConf = true;
								beanSession.isNew = true;
								beanSession.sessionName = other.displayName;
								beanSession.sessionId = call.sessionId;
								((List) WhiteboardFragment.sessions).add(whiteboardSession);
							}
							MainActivity.getInstance().showScreen(Screen.Whiteboard, whiteboardSession);
							break;
						}
						case 17: endCall("end"); break;
						case 18: toggleHold(); break;
						case 19: toggleVideo(); break;
						case 20: togglePause(); break;
						default: break;
					}
					// Only sc set by the screen-share join reaches this check; the early returns
					// in the switch skip both this check and the closing of the menu.
					if (sc != null && sc != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
					}
				}
				showMoreOptions(false);
			}
		});
		moreOptionsMenu.setWidth(ScreenUtils.dpToPx(350));
		moreOptionsMenu.setYOffset(ScreenUtils.dpToPx(10));
		moreOptionsMenu.setCancelOnTouchOutside(true);
		moreOptionsMenu.show();
	}

	/**
	 * Lists each device by name with its index as id. The first entry whose name equals this
	 * session's device name is marked [You] and made unclickable. The listener looks the device up
	 * by that index in the list captured when the menu was built, so refreshDeviceMenu rebuilds
	 * the menu when devices change.
	 */
	private void showDeviceMenu(boolean show) {
		if (deviceMenu != null) {
			deviceMenu.dismiss();
			deviceMenu = null;
		}
		if (!show) return;
		deviceMenuItems.clear();
		final List devices = ChatManager.getInstance().getDevices();
		boolean selfDeviceAdded = false;
		for (int i = 0; i < devices.size(); i++) {
			MenuItem2 menuItem = new MenuItem2("" + i, -1, ((MOCA_DEVICE_INFO) devices.get(i)).name);
			if (!selfDeviceAdded && menuItem.title.equals(MainActivity.session.deviceName)) {
				menuItem.clickable = false;
				menuItem.title = String.format("%s [You]", menuItem.title);
				selfDeviceAdded = true;
			}
			deviceMenuItems.add(menuItem);
		}
		deviceMenu = new PopupMenu2(getActivity(), -1, null, LanguageUtils.passThrough("D318", "Switch Device"));
		deviceMenu.setItems(deviceMenuItems, new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index, boolean longTap, MenuItem2 item) {
				if (longTap) {
					if (!item.clickable) return;
					// On success the call properties get tagswitchdevice set to "true"; a
					// subscription error calls AppUtils.clearState, and any other failure shows a
					// toast.
					MOCA_STATUS_CODE sc = Moca.instance().switchDevice(call.callId, ((MOCA_DEVICE_INFO) devices.get(Integer.parseInt(item.id))).id);
					if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						call.properties.put("tagswitchdevice", "true");
						ToastHelper.showOnMainThread(LanguageUtils.passThrough("D318", "Switch device to '" + item.title + "'"), -1);
					} else if (sc == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) AppUtils.clearState();
					else ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
				}
				showDeviceMenu(false);
			}
		});
		deviceMenu.setWidth(ScreenUtils.dpToPx(350));
		deviceMenu.setYOffset(ScreenUtils.dpToPx(10));
		deviceMenu.setCancelOnTouchOutside(true);
		deviceMenu.show();
	}

	/**
	 * Offers VAD, Slide and Grid, with the current layout ticked and unclickable (compared
	 * ignoring case). A pick is stored uppercased in call.videoLayout before the SDK call, so the
	 * local value changes even when the SDK refuses, and connected conferences then redraw the
	 * layout buttons.
	 */
	private void showLayoutMenu(boolean show) {
		if (layoutMenu != null) {
			layoutMenu.dismiss();
			layoutMenu = null;
		}
		if (!show) return;
		layoutMenuItems.clear();
		String[] lays = {"vad", "slide", "grid"};
		String[] atts = {"VAD", "Slide", "Grid"};
		for (int i = 0; i < lays.length; i++) {
			MenuItem2 mi = new MenuItem2(lays[i], -1, atts[i]);
			if (mi.id.equalsIgnoreCase(call.videoLayout)) {
				mi.clickable = false;
				mi.iconRes = R.drawable.tick_single;
			}
			layoutMenuItems.add(mi);
		}
		if (layoutMenuItems.size() == 0) return;
		layoutMenu = new PopupMenu2(getActivity(), -1, null, LanguageUtils.passThrough("", "Pick conference video layout"));
		layoutMenu.setItems(layoutMenuItems, new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index, boolean longTap, MenuItem2 item) {
				if (longTap) {
					MOCA_STATUS_CODE sc = null;
					switch (item.id) {
						case "vad":
						case "slide":
						case "grid":
							call.videoLayout = item.id.toUpperCase();
							sc = Moca.instance().conferenceVideoLayoutChange(call.callId, call.videoLayout);
							break;
						default:
							break;
					}
					if (sc != null && sc != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
					}
					if (call.isConnected() && call.isConference) updateLayoutButtons();
				}
				showLayoutMenu(false);
			}
		});
		layoutMenu.setWidth(ScreenUtils.dpToPx(350));
		layoutMenu.setYOffset(ScreenUtils.dpToPx(10));
		layoutMenu.setCancelOnTouchOutside(true);
		layoutMenu.show();
	}

	public static CallViewFragment getInstance() { return instance; }

	/**
	 * Wires every tappable control. Buttons with animations go through AnimationClickHelper, whose
	 * end event reaches onAnimationEvent and then onFlashEnd; the others go through onClick. The
	 * display name is clickable only for conferences, and the view-modes button is hidden.
	 */
	private void bindListeners() {
		AnimationClickHelper.attachAnimation(hangupButton, R.anim.bounce, this);
		chatNewButton.setOnClickListener(this);
		spotlightButton.setOnClickListener(this);
		if (call.isConference) displayNameView.setOnClickListener(this);
		AnimationClickHelper.attachAnimation(cameraFlipButton, R.anim.zoom_in_out_btn_click, this);
		viewModesButton.setVisibility(View.GONE);
		imCountView.setOnClickListener(this);
		AnimationClickHelper.attachAnimation(prevLayoutButton, R.anim.zoom_in_out_btn_click, this);
		AnimationClickHelper.attachAnimation(nextLayoutButton, R.anim.zoom_in_out_btn_click, this);
		AnimationClickHelper.attachAnimation(confSessionButton, R.anim.zoom_in_out_btn_click, this);
		((LinearLayout.LayoutParams) acceptButton.getLayoutParams()).gravity = Gravity.CENTER;
		((LinearLayout.LayoutParams) rejectButton.getLayoutParams()).gravity = Gravity.CENTER;
		AnimationClickHelper.attachAnimation(acceptButton, R.anim.bounce, this);
		AnimationClickHelper.attachAnimation(rejectButton, R.anim.bounce, this);
		remoteZoomButton.setOnClickListener(this);
		localVideoFlipHolder.setOnClickListener(this);
		remoteZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change the zoom, so the programmatic setProgress(0) in
				// resetZoomSeekBar sends nothing.
				if (!fromUser) return;
				call.zoomLevel = progress;
				Moca.instance().feccZoomInOut(call.callId, call.zoomLevel);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		// Drags the local preview and snaps it to the nearest corner on release.
		localVideoFlipHolder.setOnTouchListener(new View.OnTouchListener() {
			// offX and offY keep the distance from the finger to the view origin so the view keeps
			// its grab point; dX and dY hold the press position; curLeft and curTop remember the
			// current corner, starting at top-left false, left true.
			float offX, offY, dX, dY;
			int width, height;
			long time;
			int padding = ScreenUtils.dpToPx(10);
			boolean curTop = false;
			boolean curLeft = true;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dragging is off while the options panel is shown or the call is not connected;
				// returning false lets the view's click listener handle the touch.
				if (extraOptionsShown) return false;
				if (call == null || !call.isConnected()) return false;
				ViewPropertyAnimator va;
				float holderWidth = localVideoFlipHolder.getWidth();
				float holderHeight = localVideoFlipHolder.getHeight();

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						localVideoFlipHolder.clearAnimation();
						localVideoFlipHolder.animate().cancel();
						time = System.currentTimeMillis();
						dX = event.getRawX();
						dY = event.getRawY();
						offX = localVideoFlipHolder.getX() - event.getRawX();
						offY = localVideoFlipHolder.getY() - event.getRawY();
						return true;
					case MotionEvent.ACTION_UP:
						time = System.currentTimeMillis() - time;
						// A press shorter than 100 ms counts as a tap and toggles the flip button
						// instead of snapping.
						if (time < 100) {
							updateCameraFlip("up", !cameraFlipVisible);
							return false;
						}
						width = videoHolder.getWidth();
						height = videoHolder.getHeight();
						// The corner is chosen by which half of videoHolder the view's origin
						// lands in. For example, with a width of 1080 px an origin x of 400 is
						// below 540, so the view snaps left.
						boolean left = event.getRawX() + offX < width / 2;
						boolean top = event.getRawY() + offY < height / 2;
						if (curLeft == left && curTop == top) {
							ValueParser.computeDirection(dX, dY, event.getRawX(), event.getRawY());
							time = System.currentTimeMillis() - time;
						}
						va = localVideoFlipHolder.animate();
						if (left) {
							// Each corner sits 10 dp from the edges, and the top-right corner sits
							// an extra 40 dp lower.
							if (!top) va.x(padding).y(height - holderHeight - padding);
							else va.x(padding).y(padding);
						} else if (!top) va.x(width - holderWidth - padding).y(height - holderHeight - padding);
						else va.x(width - holderWidth - padding).y(padding + ScreenUtils.dpToPx(40));
						curLeft = left;
						curTop = top;
						// The chosen corner is stored as "true"/"false" view tags, which
						// updateLocalVideoMargin parses back to pick its margins.
						localVideoFlipHolder.setTag(R.id.callvfLlLocalVideoHolder, "" + left);
						localVideoFlipHolder.setTag(R.id.callvfRlLocalVideoFlipHolder, "" + top);
						va = va.setDuration(250);
						break;
					case MotionEvent.ACTION_MOVE:
						if (cameraFlipVisible) updateCameraFlip("move", false);
						float x = event.getRawX() + offX;
						float y = event.getRawY() + offY;
						// A move follows the finger only while the view stays fully inside
						// videoHolder; a move that would leave it is consumed without moving the
						// view.
						if (x > 0 && y > 0 && x < videoHolder.getWidth() - holderWidth && y < videoHolder.getHeight() - holderHeight) {
							va = localVideoFlipHolder.animate().x(event.getRawX() + offX).y(event.getRawY() + offY).setDuration(0).setListener(null);
						} else return true;
						break;
					default: return false;
				}
				va.start();
				return true;
			}
		});
		remoteVideoHolder.setOnTouchListener(new View.OnTouchListener() {
			RemoteGestureHandler gestureHandler = null;

			@Override public boolean onTouch(View view, MotionEvent event) {
				// Created lazily with gestureRequestCode; onTapGesture ignores any other identity.
				if (gestureHandler == null) gestureHandler = new RemoteGestureHandler(gestureRequestCode);
				gestureHandler.handleTouch(event);
				// The event is consumed every time; consuming the down event is what lets Android
				// deliver the rest of the gesture to this listener.
				return true;
			}
		});
	}

	/**
	 * Fetches the sensor service on first use and registers for proximity at normal rate.
	 * sensorRegistered takes the result of registerListener, so a failed registration is tried
	 * again on the next call.
	 */
	private void registerSensor() {
		if (sensorManager == null) sensorManager = (SensorManager) MainActivity.getInstance().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (!sensorRegistered) sensorRegistered = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Leaves the screen when no id is set or no session matches, but only while CallView is the
	 * current screen. Otherwise it resolves remoteParty (self for the user's own conference, else
	 * an existing or newly created contact), normalizes it, and runs the first UI passes.
	 * Listeners are bound again on each load, which onStart repeats after a pause or stop.
	 */
	private void loadCall() {
		if (TextUtils.isEmpty(callId)) {
			if (MainActivity.currentScreen == Screen.CallView) MainActivity.getInstance().onBackPressed();
			return;
		}
		call = ChatManager.getInstance().findSession(callId, null);
		if (call == null) {
			if (MainActivity.currentScreen == Screen.CallView) MainActivity.getInstance().onBackPressed();
			return;
		}
		if (call.isConference && MainActivity.isOwnAddress(call.number)) {
			remoteParty = ChatData.Contact.self(false);
		} else {
			remoteParty = ChatManager.getInstance().getContactByNumber(call.number);
			if (remoteParty == null) remoteParty = ChatManager.getInstance().getOrCreateContact(call.number, null, null);
		}
		remoteParty.normalizeFields();
		bindListeners();
		updateCallTitle();
		updateAutoHold(true, false);
		updateAvatar();
		extraOptionsVisible(false);
		refreshHeader();
		updateLocalVideoLayout(false);
		updateSpotlight();
	}

	/**
	 * PSTN calls show a speakerphone icon on a light gray circle. Otherwise the picture comes from
	 * the profile, group or contact picture, falling back to the contact photoUri when that is not
	 * an image file. A real picture during a live state fills the view, at 30 % alpha while
	 * Incoming; otherwise it wraps its content. Video calls hide the background, and the incoming
	 * avatar shows for ringing or connecting video calls and for audio calls that are Incoming or
	 * Connecting and not outgoing.
	 */
	private void updateAvatar() {
		if (remoteParty == null) return;
		if (call.pstn) {
			incomingBuddyView.setVisibility(View.GONE);
			bgIconView.setVisibility(View.VISIBLE);
			bgIconView.setImageResource(android.R.drawable.stat_sys_speakerphone);
			int padding = ScreenUtils.dpToPx(10);
			bgIconView.setPaddingRelative(padding, padding, padding, padding);
			bgIconView.setBackground(BitmapUtils.createFilledCircle(Color.LTGRAY, ScreenUtils.dpToPx(256)));
			return;
		}
		String pic = MainActivity.isOwnAddress(remoteParty.mobileNo) ? Moca.instance().getProfilePicture(false) : remoteParty.isGroup ?
				Moca.instance().getGroupPicture(remoteParty.groupId, false) : Moca.instance().getContactPicture(remoteParty.mobileNo, false);
		if (!BitmapUtils.isImageFile(pic)) pic = remoteParty.photoUri;
		boolean pictureVisible = call.state == CallState.Incoming || call.state == CallState.Calling || call.state == CallState.Connecting || call.state == CallState.Connected;
		MainActivity.imageLoader.displayPath(incomingBuddyView, pic, R.drawable.no_buddy_xlarge);
		MainActivity.imageLoader.displayPath(bgIconView, pic, R.drawable.no_buddy_xlarge);
		bgIconView.setVisibility(View.VISIBLE);
		int imageDim;
		if (BitmapUtils.isImageFile(pic) && pictureVisible) {
			bgIconView.setScaleType(ScaleType.FIT_CENTER);
			bgIconView.setScaleY(1f);
			if (call.state == CallState.Incoming) bgIconView.setAlpha(0.3f);
			else bgIconView.setAlpha(1f);
			imageDim = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			bgIconView.setScaleType(ScaleType.FIT_CENTER);
			bgIconView.setAlpha(1f);
			imageDim = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bgIconView.getLayoutParams();
		lp.width = imageDim;
		lp.height = imageDim;
		bgIconView.setLayoutParams(lp);
		if (call.isVideoCall()) bgIconView.setVisibility(View.GONE);
		if ((call.isVideoCall() && (call.state == CallState.Incoming || call.state == CallState.Connecting || call.state == CallState.Calling)) ||
				(call.isAudio() && (call.state == CallState.Incoming || call.state == CallState.Connecting) && !call.isOutgoing())) {
			incomingBuddyView.setVisibility(View.VISIBLE);
		} else incomingBuddyView.setVisibility(View.GONE);
	}

	/**
	 * Deletes the character before the cursor; nothing happens on empty text or at position 0. The
	 * text is rebuilt with a span over the part before the cursor, and the cursor is restored.
	 */
	private void deleteDtmfChar() {
		String value = dtmfTextPad.getText().toString();
		int index = dtmfTextPad.getSelectionStart();
		if (value.length() == 0 || index == 0) return;
		dtmfTextPad.getText().delete(index - 1, index);
		index = dtmfTextPad.getSelectionStart();
		SpannableStringBuilder s = new SpannableStringBuilder(dtmfTextPad.getText());
		s.setSpan(value, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dtmfTextPad.setText(s);
		dtmfTextPad.setSelection(index);
	}

	private void toggleViewModes() {}

	/**
	 * Fits the preview into 30 % of the root's width and height with the aspect ratio of the small
	 * (144x176 dp) or large (288x352 dp) pair, caps it at that pair and raises it to the 9x16 dp
	 * floor. It returns null until the root is laid out. For example, a 1080x1920 px root gives a
	 * 324x576 holder; width limits, so with 3 px per dp the height is 528/432*324 = 396 and the
	 * result is 324x396.
	 */
	private int[] computeLocalVideoSize() {
		if (rootLayout.getWidth() == 0 || rootLayout.getHeight() == 0) return null;
		int videoHeight, videoWidth, viewHeight, viewWidth;
		if (!ScreenUtils.isXLarge && !ScreenUtils.isLarge) {
			videoHeight = smallHeightPx;
			videoWidth = smallWidthPx;
		} else {
			videoHeight = largeHeightPx;
			videoWidth = largeWidthPx;
		}
		int holderWidth = (int) (rootLayout.getWidth() * 0.3f);
		int holderHeight = (int) (rootLayout.getHeight() * 0.3f);
		if (holderWidth > holderHeight) {
			viewHeight = holderHeight;
			viewWidth = (int) ((float) videoWidth / videoHeight * viewHeight);
		} else {
			viewWidth = holderWidth;
			viewHeight = (int) ((float) videoHeight / videoWidth * viewWidth);
		}
		int[] widthHeight = new int[2];
		if (viewHeight > videoHeight || viewWidth > videoWidth) {
			widthHeight[0] = videoWidth;
			widthHeight[1] = videoHeight;
		} else if (viewHeight < minHeightPx || viewWidth < minWidthPx) {
			widthHeight[0] = minWidthPx;
			widthHeight[1] = minHeightPx;
		} else {
			widthHeight[0] = viewWidth;
			widthHeight[1] = viewHeight;
		}
		return widthHeight;
	}

	/**
	 * Works only for connected video calls with a preview view. In a top corner an open panel
	 * gives a negative bottom margin of 85 dp on the left or 35 dp on the right, with 25 dp more
	 * on the left on large screens; in a bottom corner the preview is raised by three hang-up icon
	 * sizes plus 10 or 30 dp. With the panel hidden the margin is 0. Missing tags default to the
	 * bottom-right corner.
	 */
	private void updateLocalVideoMargin() {
		if (localVideoView == null || !call.isVideoCall()) return;
		localVideoView.setVisibility(localVideoVisible ? View.VISIBLE : View.INVISIBLE);
		if (!call.isConnected()) return;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) localVideoFlipHolder.getLayoutParams();
		boolean isLeft = ValueParser.parseBoolean(localVideoFlipHolder.getTag(R.id.callvfLlLocalVideoHolder), false);
		boolean isTop = ValueParser.parseBoolean(localVideoFlipHolder.getTag(R.id.callvfRlLocalVideoFlipHolder), false);
		if (isTop) {
			if (extraOptionsShown) {
				int margin = ScreenUtils.dpToPx(isLeft ? 85 : 35);
				if (isLeft && (ScreenUtils.isXLarge || ScreenUtils.isLarge)) margin += ScreenUtils.dpToPx(25);
				lp.bottomMargin = -margin;
			} else lp.bottomMargin = 0;
		} else {
			int margin = 0;
			if (extraOptionsShown) {
				margin = (int) (MainActivity.getInstance().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size) * 3);
				margin += ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 10 : 30);
			}
			lp.bottomMargin = margin;
		}
		localVideoFlipHolder.setLayoutParams(lp);
	}

	private void scheduleZoom() {
		handler.removeCallbacks(zoomTask);
		handler.postDelayed(zoomTask, 500);
	}

	/**
	 * On hold nothing is sent. Otherwise conference or call mute or unmute is chosen from isMuted,
	 * and the flag flips only on OK.
	 */
	private void toggleMute() {
		if (!call.canPerform("mute")) return;
		MOCA_STATUS_CODE sc = null;
		if (!call.isOnHold) sc = call.isConference ? (!call.isMuted ? Moca.instance().conferenceSelfMute(call.callId) : Moca.instance().conferenceSelfUnmute(call.callId)) :
				(!call.isMuted ? Moca.instance().callMute(call.callId) : Moca.instance().callUnmute(call.callId));
		if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) call.isMuted = !call.isMuted;
		else if (sc != null) ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * Asks for the opposite of isSpeakerOn unless the call is on hold, and flips the flag only on
	 * OK.
	 */
	private void toggleSpeakerphone() {
		MOCA_STATUS_CODE sc = null;
		if (!call.isOnHold) sc = Moca.instance().setSpeakerphoneOn(!call.isSpeakerOn);
		if (sc == MOCA_STATUS_CODE.MOCA_STATUS_OK) call.isSpeakerOn = !call.isSpeakerOn;
		else if (sc != null) ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
	}

	/**
	 * The title is the app session id followed by a call-kind label, and the name line shows the
	 * party. Multiparty conferences show the first participant who is not this user; with none,
	 * only the session id and the owner's or remote name are shown. Other conferences show
	 * "<name>'s Conference", or the meeting title when ChatManager finds one, and one-to-one calls
	 * use the remote display name.
	 */
	public void updateCallTitle() {
		String v = MainActivity.getSessionId();
		String name;

		if (call.isConference) {
			name = call.isOutgoing() ? MainActivity.session.displayName : remoteParty.displayName;
			if (call.multiParty && call.participants != null && call.participants.size() > 0) {
				ChatData.Participant other = null;
				Iterator<ChatData.Participant> iterator = call.participants.iterator();
				while (iterator.hasNext()) {
					ChatData.Participant participant = iterator.next();
					if (!MainActivity.isOwnAddress(participant.number)) {
						other = participant;
						break;
					}
				}
				if (other == null) {
					titleView.setText(v);
					displayNameView.setText(name);
					return;
				}
				name = other.name;
				v += call.isVideoCall() ? " " + LanguageUtils.passThrough("", "Video Call") : " " + LanguageUtils.passThrough("", "Audio Call");
			} else {
				name = String.format("%s's Conference", name);
				if (call.isMeeting) {
					v += LanguageUtils.passThrough("", " Scheduled Meeting");
					ChatData.Meeting m = ChatManager.getInstance().findMeeting(call.callId);
					if (m != null) name = m.title;
				} else v += " " + LanguageUtils.passThrough("", " Conference");
			}
		} else {
			v += call.isVideoCall() ? " " + LanguageUtils.passThrough("D82", "Video call") : " " + LanguageUtils.passThrough("V444", "Audio call");
			name = remoteParty.displayName;
		}
		titleView.setText(v);
		displayNameView.setText(name);
	}

	/**
	 * Any denial under codes 2016 or 2017 rejects a call that is still Incoming and stops.
	 * Otherwise 2017 clicks accept again once the microphone is granted, and 2016 retries
	 * toggleVideo once the camera is granted; other codes are ignored.
	 */
	public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2017 || requestCode == 2016) {
			for (int gr : grantResults) {
				if (gr == PackageManager.PERMISSION_DENIED) {
					if (call != null && call.state == CallState.Incoming) endCall("reject");
					return;
				}
			}
			if (requestCode == 2017) {
				if (PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) acceptButton.performClick();
			} else if (PermissionHelper.checkPermission(Permission.CAMERA, false)) toggleVideo();
		}
	}

	/**
	 * Dispatches the action for each view once its flash or animation has finished. Hang-up and
	 * reject fall out of the switch into endCall with "end" or "reject"; every other id returns.
	 */
	@Override public void onFlashEnd(View view) {
		int id = view.getId();
		String reason;
		switch (id) {
			case R.id.callvfIvAccept: acceptCall(); return;
			case R.id.callvfLlCameraFlip: switchCamera(); return;
			case R.id.callvfTvDisplayName:
				MainActivity.getInstance().showScreen(Screen.ConfPartyList, call.sessionId);
				return;
			case R.id.cvfIvConfSession:
			case R.id.cvfTvConfImCount:
				CallManager.showCallMenu(true, "callview", call);
				return;
			// During a connecting or connected one-to-one call the chat opens too, and the
			// quick-reply menu is shown in every state.
			case R.id.callvfIvChatNew:
				switch (call.state) {
					case Connecting:
					case Connected:
						if (!call.isConference) MainActivity.getInstance().showMessage(remoteParty.mobileNo);
						break;
					default:
						break;
				}
				showChatMenu();
				return;
			case R.id.callvfIvHangup: reason = "end"; break;
			case R.id.callvfIvNextLayout:
				if (Moca.instance().conferenceVideoTransitionChange(call.callId, call.videoLayout, "next") != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
				}
				return;
			case R.id.callvfIvPrevLayout:
				if (Moca.instance().conferenceVideoTransitionChange(call.callId, call.videoLayout, "prev") != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
				}
				return;
			case R.id.callvfIvReject: reason = "reject"; break;
			case R.id.callvfIvRemoteZoom:
				if (call.isVideoCall() && call.isConnected()) {
					extraOptionsLayout.setVisibility(View.GONE);
					updateRemoteZoomControls(true, true);
				}
				return;
			case R.id.callvfIvViewModes: toggleViewModes(); return;
			// With no spotlight set it spotlights the active speaker; with one set it sends an
			// empty id. pendingSpotlight records the requested id on OK.
			case R.id.callvfLLSpotlight:
				if (!call.canPerform("spotlight")) return;
				if (call.isConnected() && call.isVideoCall()) {
					String sid = "";
					if (TextUtils.isEmpty(call.spotlightId)) sid = call.getActiveSpeaker();
					if (Moca.instance().conferenceSpotlight(call.callId, sid) == MOCA_STATUS_CODE.MOCA_STATUS_OK) call.pendingSpotlight = sid;
				}
				return;
			default: return;
		}
		endCall(reason);
	}

	public void setInstanceArgument2() { }

	/**
	 * The call is re-read from ChatManager on every event. "general" refreshes only the UI and
	 * leaves the status text untouched.
	 */
	public void onCallEvent(String action) {
		// Every exception during redraw is swallowed, so a missing view or session field leaves
		// the screen partly updated rather than crashing.
		try {
			call = ChatManager.getInstance().findSession(callId, null);
			// A session that no longer exists sends the user to the contacts screen.
			if (call == null) {
				MainActivity.getInstance().openConversation(Screen.Contacts);
				return;
			}
			// Any action other than "general" cancels the auto-hide and becomes the status text,
			// except "transferring", which redraws the stored text.
			if (!action.equals("general")) {
				handler.removeCallbacks(hideControlsTask);
				if (action.equals("transferring")) refreshStatus();
				else updateStatus(action, false);
			}
			// Adding or removing video syncs the speaker, title, layout buttons and reconnect
			// notice to the new media type.
			if (action.equals("Video added") || action.equals("Video removed")) {
				syncSpeakerWithVideo();
				updateCallTitle();
				if (call.isConnected() && call.isConference && call.isVideoCall()) updateLayoutButtons();
				updateReconnectStatus();
			}
			// Each pass first resets the transient controls, and each state case then shows only
			// what it needs.
			updateRemoteZoomControls(false, false);
			cameraFlipButton.setVisibility(View.GONE);
			chatNewButton.setVisibility(View.GONE);
			viewModesButton.setVisibility(View.GONE);
			hangupButton.setVisibility(View.VISIBLE);
			switch (call.state) {
				case Incoming:
					updateLocalVideoLayout(false);
					acceptRejectLayout.setVisibility(View.VISIBLE);
					if (call.isVideoCall()) {
						updateStatus(call.isConference ? "incoming video conference" : "would like a video call with you", false);
						videoHolder.setVisibility(View.VISIBLE);
						Moca.instance().setVideoListener(call.callId, this);
					} else {
						updateAvatar();
						updateStatus("incoming call", false);
						videoHolder.setVisibility(View.GONE);
					}
					if (!call.pstn) chatNewButton.setVisibility(View.VISIBLE);
					hangupButton.setVisibility(View.GONE);
					break;
				case Calling:
					updateLocalVideoLayout(false);
					acceptRejectLayout.setVisibility(View.GONE);
					updateStatus(call.isConference ? "connecting" : "calling", true);
					if (call.isVideoCall()) {
						updateAvatar();
						videoHolder.setVisibility(View.VISIBLE);
						Moca.instance().setVideoListener(call.callId, this);
					} else {
						updateAvatar();
						videoHolder.setVisibility(View.GONE);
					}
					break;
				case Connecting:
					updateLocalVideoLayout(false);
					acceptRejectLayout.setVisibility(View.GONE);
					if (call.joinState.equals("trying")) updateStatus("trying", false);
					else if (!call.joinState.equals("waiting")) updateStatus("connecting", true);
					else updateStatus("waiting in lobby", false);
					if (call.isVideoCall()) {
						videoHolder.setVisibility(View.VISIBLE);
						Moca.instance().setVideoListener(call.callId, this);
					} else videoHolder.setVisibility(View.GONE);
					break;
				case Connected:
					// An action ending in "active" plays the zoom-out animation on the preview
					// instead of a plain relayout.
					updateLocalVideoLayout(action.endsWith("active"));
					acceptRejectLayout.setVisibility(View.GONE);
					updateStatus(call.joinState.equals("trying") ? "trying" : call.joinState.equals("waiting") ? "waiting in lobby" : "connected", false);
					if (call.isVideoCall()) {
						videoHolder.setVisibility(View.VISIBLE);
						Moca.instance().setVideoListener(call.callId, this);
					} else videoHolder.setVisibility(View.GONE);
					// Enabled on each Connected event so the static timer is rebound to this
					// fragment's timer view.
					setCallTimerEnabled(true);
					if (call.isVideoCall()) {
						updateControlsVisibility(true);
						if (call.isConnected() && call.isConference) updateLayoutButtons();
					} else {
						updateControlsVisibility(false);
						updateAvatar();
						extraOptionsVisible(true);
					}
					updateConfImCount();
					updateSpotlight();
					ChatManager.getInstance().updateKeepScreenOn();
					break;
				case Rejected:
				case End: {
					setCallTimerEnabled(false);
					videoHolder.setVisibility(View.GONE);
					acceptRejectLayout.setVisibility(View.GONE);
					hangupButton.setVisibility(View.GONE);
					String status;
					if (call.state == CallState.Rejected) status = "rejected";
					else {
						dtmfKeypad.setVisibility(View.GONE);
						status = "end";
					}
					updateStatus(status, false);
					break;
				}
				default:
					break;
			}
			// The quality bars show only while Connected, the audio or video icon matching the
			// media type; every other state disables them.
			if (call.state == CallState.Connected) {
				updateMediaQuality(true, call.localQuality);
				updateMediaQuality(false, call.remoteQuality);
				mediaQtyAudioIcon.setVisibility(call.isVideoCall() ? View.GONE : View.VISIBLE);
				mediaQtyVideoIcon.setVisibility(call.isVideoCall() ? View.VISIBLE : View.GONE);
				mediaQtyLayout.setVisibility(View.VISIBLE);
				updateReconnectStatus();
			} else {
				updateMediaQuality(true, "disabled");
				updateMediaQuality(false, "disabled");
				mediaQtyLayout.setVisibility(View.GONE);
			}
		} catch (Exception ignored) { }
	}

	/**
	 * AnimationClickHelper end events route to onFlashEnd, so animated buttons act only after
	 * their animation has finished.
	 */
	@Override public void onAnimationEvent(String state, View view) {
		if (state.equals("end")) onFlashEnd(view);
	}

	/**
	 * Null quality, a reconnect in progress or a pending reconnect grays both bars. Video calls
	 * draw only remote quality, on the video icon, and audio calls only local quality, on the
	 * audio icon; an unknown code leaves the icon unchanged. The poor-network notice is updated
	 * before that filter.
	 */
	public void updateMediaQuality(boolean isLocal, String quality) {
		if (quality == null || call.isReconnecting || call.isReconnectPending) {
			mediaQtyAudioIcon.setImageResource(R.drawable.bar_disabled);
			mediaQtyVideoIcon.setImageResource(R.drawable.bar_disabled);
			return;
		}
		if (call.isVideoCall() && call.isNetworkPoor) {
			videoPauseNotice.setText(LanguageUtils.passThrough("", "Video paused due to poor network.."));
			videoPauseNotice.setVisibility(View.VISIBLE);
		} else videoPauseNotice.setVisibility(View.GONE);
		if (call.isVideoCall()) { if (isLocal) return; }
		else if (!isLocal) return;
		ImageView iv = isLocal ? mediaQtyAudioIcon : mediaQtyVideoIcon;
		int resId;
		switch (quality) {
			case "rl": resId = R.drawable.bar_rl; break;
			case "rm": resId = R.drawable.bar_rm; break;
			case "rh": resId = R.drawable.bar_rh; break;
			case "gl": resId = R.drawable.bar_gl; break;
			case "gm": resId = R.drawable.bar_gm; break;
			case "gh": resId = R.drawable.bar_gh; break;
			case "yl": resId = R.drawable.bar_yl; break;
			case "ym": resId = R.drawable.bar_ym; break;
			case "yh": resId = R.drawable.bar_yh; break;
			case "lowresl": resId = R.drawable.bar_ol; break;
			case "lowresm": resId = R.drawable.bar_om; break;
			case "lowresh": resId = R.drawable.bar_oh; break;
			case "disabled": resId = R.drawable.bar_disabled; break;
			case "videopause": resId = R.drawable.bar_disabled; break;
			case "videoresume": resId = R.drawable.bar_gm; break;
			default: return;
		}
		iv.setImageResource(resId);
	}

	/**
	 * Ends the shown call with the action as reason when the ids match; false tells the caller the
	 * event belongs to another call.
	 */
	public boolean handleRemoteEvent(String cid, String action) {
		if (call != null && call.callId.equals(cid)) {
			endCall(action);
			return true;
		}
		return false;
	}

	/**
	 * Connected conferences show the spotlight strip. A set spotlightName shows the icon and that
	 * name; otherwise it shows the active speaker's display name, or "You" when there is none or
	 * it is this user. Video calls also redraw the layout buttons.
	 */
	public void updateSpotlight() {
		if (call.isConference && call.isConnected()) {
			spotlightLayout.setVisibility(View.VISIBLE);
			spotlightButton.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(call.spotlightName)) {
				spotlightIconView.setVisibility(View.GONE);
				String sid = call.getActiveSpeaker();
				if (!TextUtils.isEmpty(sid) && !MainActivity.isOwnAddress(sid)) {
					String dn = CallManager.getDisplayName(sid);
					spotlightNameView.setText(dn);
				} else spotlightNameView.setText(LanguageUtils.passThrough("V394", "You"));
			} else {
				spotlightIconView.setVisibility(View.VISIBLE);
				spotlightNameView.setText(call.spotlightName);
			}
			if (call.isVideoCall()) updateLayoutButtons();
		} else spotlightLayout.setVisibility(View.GONE);
	}

	public void refreshStatus() { updateStatus(statusText, false); }

	public void refreshHeader() { onCallEvent("general"); }

	/**
	 * Adds unread IMs, files, whiteboards and documents into one badge; the session button shows
	 * only when the sum is positive. PSTN calls hide both.
	 */
	public void updateConfImCount() {
		if (call.pstn) {
			imCountView.setVisibility(View.GONE);
			confSessionButton.setVisibility(View.GONE);
			return;
		}
		int unread = call.unreadImCount + call.unreadFileCount + call.unreadWhiteboards + call.unreadDocCount;
		String badgeText = AppUtils.formatBadge(unread);
		imCountView.setText(badgeText);
		confSessionButton.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Prompts for a tag for a connected recordable conference that is not yet recording, unless
	 * the tag dialog is already showing.
	 */
	public void maybeShowRecordTag() {
		if (call.recordable && call.isConnected() && call.isConference && !call.isRecording) {
			if (recordTagDialog != null && recordTagDialog.isShowing()) return;
			showRecordTagDialog();
		}
	}

	/**
	 * A reconnect in progress or a pending reconnect shows its notice (video calls only) and
	 * status text; when neither applies, the notice hides unless a poor network keeps it. The
	 * spotlight strip shows only for connected conferences with no reconnect going on.
	 */
	public void updateReconnectStatus() {
		if (call.isReconnecting) {
			videoPauseNotice.setText(LanguageUtils.passThrough("", "Trying to reconnect..."));
			updateMediaQuality(true, call.localQuality);
			updateMediaQuality(false, call.remoteQuality);
			updateStatus("Trying to reconnect..", false);
			videoPauseNotice.setVisibility(!call.isVideoCall() ? View.GONE : View.VISIBLE);
		} else if (!call.isReconnectPending) {
			if (!call.isNetworkPoor) videoPauseNotice.setVisibility(View.GONE);
		} else {
			videoPauseNotice.setText(LanguageUtils.passThrough("", "Reconnecting..."));
			updateStatus(LanguageUtils.passThrough("", "Reconnecting..."), false);
			videoPauseNotice.setVisibility(!call.isVideoCall() ? View.GONE : View.VISIBLE);
		}
		if (call.isConference && call.isConnected() && !call.isReconnecting && !call.isReconnectPending) spotlightLayout.setVisibility(View.VISIBLE);
		else spotlightLayout.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds an open device menu so it matches the current device list and indexes.
	 */
	public void refreshDeviceMenu() {
		if (deviceMenu != null && deviceMenu.isShowing()) {
			showDeviceMenu(false);
			showDeviceMenu(true);
		}
	}

	public void resetZoomSeekBar() {
		if (call != null) remoteZoomSeekBar.setProgress(0);
	}

	/**
	 * Back first closes the DTMF pad, and guest sessions consume back entirely. Otherwise it
	 * resets zoom and clears auto-hold, then returns false so the activity handles back.
	 */
	public boolean handleBackPressed() {
		if (dtmfKeypad.getVisibility() == View.VISIBLE) {
			dtmfKeypad.setVisibility(View.GONE);
			return true;
		}
		if (MainActivity.session.guest.isOn) return true;
		lastLifecycleEvent = "onBackPressed";
		resetZoom();
		updateAutoHold(false, true);
		return false;
	}

	/**
	 * Releases a held proximity lock and drops the sensor manager, so registerSensor fetches it
	 * again next time.
	 */
	public void unregisterSensor() {
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) proximityWakeLock.release();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorRegistered = false;
			sensorManager = null;
		}
	}

	/**
	 * Registers itself as the static instance before the base attach runs.
	 */
	@Override public void onAttach(Activity activity) {
		setInstance(this);
		super.onAttach(activity);
	}

	/**
	 * The flip button flashes only when visible and then reaches switchCamera through onFlashEnd.
	 * Pad keys map to their character and go to sendDtmfDigit. Accept, reject, chat and hang-up
	 * flash first, and every other view goes straight to onFlashEnd.
	 */
	@Override public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.callvfLlCameraFlip:
				if (cameraFlipButton.getVisibility() == View.VISIBLE) ViewFlashHelper.flashColor(cameraFlipButton, Color.WHITE, 0, this);
				break;
			case R.id.callvfRlLocalVideoFlipHolder: updateCameraFlip("click", !cameraFlipVisible); break;
			case R.id.cvdIvPad1:
			case R.id.cvdIvPad2:
			case R.id.cvdIvPad3:
			case R.id.cvdIvPad4:
			case R.id.cvdIvPad5:
			case R.id.cvdIvPad6:
			case R.id.cvdIvPad7:
			case R.id.cvdIvPad8:
			case R.id.cvdIvPad9:
			case R.id.cvdIvPad0:
			case R.id.cvdIvPadStar:
			case R.id.cvdIvPadHash:
				String s = null;
				switch (view.getId()) {
					case R.id.cvdIvPad1: s = "1"; break;
					case R.id.cvdIvPad2: s = "2"; break;
					case R.id.cvdIvPad3: s = "3"; break;
					case R.id.cvdIvPad4: s = "4"; break;
					case R.id.cvdIvPad5: s = "5"; break;
					case R.id.cvdIvPad6: s = "6"; break;
					case R.id.cvdIvPad7: s = "7"; break;
					case R.id.cvdIvPad8: s = "8"; break;
					case R.id.cvdIvPad9: s = "9"; break;
					case R.id.cvdIvPad0: s = "0"; break;
					case R.id.cvdIvPadStar: s = "*"; break;
					case R.id.cvdIvPadHash: s = "#"; break;
				}
				sendDtmfDigit(s);
				break;
			case R.id.cvdIvDelete: deleteDtmfChar(); break;
			case R.id.callvfIvAccept:
			case R.id.callvfIvReject:
			case R.id.callvfIvChatNew:
			case R.id.callvfIvHangup:
				ViewFlashHelper.flashDefault(view, 0, this);
				break;
			default: onFlashEnd(view); break;
		}
	}

	/**
	 * Binds every view, applies dark or light theme colors and sizes the avatars, then calls
	 * loadCall. The portrait lock and the proximity wake lock are set up only when a call was
	 * found.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lastLifecycleEvent = "onCreateView";
		View rootView = inflater.inflate(R.layout.call_view_fragment, container, false);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.callvfRlRoot);
		headerLayout = (LinearLayout) rootView.findViewById(R.id.callvfLlHeader);
		RelativeLayout bodyLayout = (RelativeLayout) rootView.findViewById(R.id.callvfRlBody);
		extraOptionBackground = (LinearLayout) rootView.findViewById(R.id.callvfLlExtraOptionBg);
		extraOptionsLayout = (LinearLayout) rootView.findViewById(R.id.callvfLlExtraOptions);
		LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.callLlTitle);
		titleView = (TextView) rootView.findViewById(R.id.callvfTvTitle);
		displayNameView = (TextView) rootView.findViewById(R.id.callvfTvDisplayName);
		incomingBuddyView = (ImageView) rootView.findViewById(R.id.cvfIvIncomingBuddy);
		incomingBuddyView.setClipToOutline(true);
		statusView = (TextView) rootView.findViewById(R.id.callvfTvStatus);
		spotlightNameView = (TextView) rootView.findViewById(R.id.callvfTvSpotlight);
		timerView = (TextView) rootView.findViewById(R.id.callvfTvTimer);
		bgIconView = (ImageView) rootView.findViewById(R.id.callvfIvBgIcon);
		videoPauseNotice = (TextView) rootView.findViewById(R.id.callvfTvVideoPauseNotify);
		bindDialpadViews(rootView);
		spotlightLayout = (RelativeLayout) rootView.findViewById(R.id.callvfRlSpotlight);
		spotlightButton = (LinearLayout) rootView.findViewById(R.id.callvfLLSpotlight);
		spotlightIconView = (ImageView) rootView.findViewById(R.id.callvfIvSpotlight);
		acceptRejectLayout = (LinearLayout) rootView.findViewById(R.id.callvfLlAcceptReject);
		acceptButton = (ImageView) rootView.findViewById(R.id.callvfIvAccept);
		rejectButton = (ImageView) rootView.findViewById(R.id.callvfIvReject);
		hangupButton = (ImageView) rootView.findViewById(R.id.callvfIvHangup);
		chatNewButton = (ImageView) rootView.findViewById(R.id.callvfIvChatNew);
		remoteZoomButton = (ImageView) rootView.findViewById(R.id.callvfIvRemoteZoom);
		remoteZoomLayout = (FrameLayout) rootView.findViewById(R.id.callvfFlRemoteZoom);
		remoteZoomSeekBar = (SeekBar) rootView.findViewById(R.id.callvfSbRemoteZoom);
		cameraFlipButton = (LinearLayout) rootView.findViewById(R.id.callvfLlCameraFlip);
		videoHolder = (RelativeLayout) rootView.findViewById(R.id.callvfRlVideoHolder);
		remoteVideoHolder = (LinearLayout) rootView.findViewById(R.id.callvfLlRemoteVideoHolder);
		localVideoFlipHolder = (RelativeLayout) rootView.findViewById(R.id.callvfRlLocalVideoFlipHolder);
		localVideoHolder = (LinearLayout) rootView.findViewById(R.id.callvfLlLocalVideoHolder);
		viewModesButton = (ImageView) rootView.findViewById(R.id.callvfIvViewModes);
		nextLayoutButton = (ImageView) rootView.findViewById(R.id.callvfIvNextLayout);
		prevLayoutButton = (ImageView) rootView.findViewById(R.id.callvfIvPrevLayout);
		confSessionButton = (ImageView) rootView.findViewById(R.id.cvfIvConfSession);
		imCountView = (TextView) rootView.findViewById(R.id.cvfTvConfImCount);
		imCountView.setBackground(BitmapUtils.createFilledCircle(BitmapUtils.brightenColor(Color.RED, 0.25), 20));
		confSessionButton.setVisibility(View.GONE);
		imCountView.setVisibility(View.GONE);
		mediaQtyLayout = (LinearLayout) rootView.findViewById(R.id.cvfLlMediaQty);
		mediaQtyAudioIcon = (ImageView) rootView.findViewById(R.id.cvfIvMediaQtyAudio);
		mediaQtyVideoIcon = (ImageView) rootView.findViewById(R.id.cvfIvMediaQtyVideo);
		int bodyColor;
		if (ThemeManager.isDarkTheme()) {
			titleView.setTextColor(Color.WHITE);
			displayNameView.setTextColor(Color.WHITE);
			statusView.setTextColor(Color.WHITE);
			spotlightNameView.setTextColor(Color.WHITE);
			timerView.setTextColor(Color.WHITE);
			headerLayout.setBackgroundColor(Color.TRANSPARENT);
			bodyColor = Color.parseColor("#AAAAAA");
		} else {
			headerLayout.setBackgroundColor(MainActivity.getPrimaryColor());
			bodyColor = MainActivity.getStatusBarColor();
		}
		bodyLayout.setBackgroundColor(bodyColor);
		headerLayout.bringToFront();
		mediaQtyLayout.bringToFront();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bgIconView.getLayoutParams();
		lp.width = lp.height = avatarSizePx;
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int incomingAvatarSize = (int) (avatarSizePx * 0.6);
		LinearLayout.LayoutParams incomingParams = (LinearLayout.LayoutParams) incomingBuddyView.getLayoutParams();
		incomingParams.height = incomingAvatarSize;
		incomingParams.width = incomingAvatarSize;
		ll.gravity = Gravity.CENTER;
		titleLayout.setLayoutParams(ll);
		displayNameView.setLayoutParams(ll);
		statusView.setLayoutParams(ll);
		incomingBuddyView.setScaleType(ScaleType.CENTER_CROP);
		loadCall();
		if (call == null) return rootView;
		MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		PowerManager powMan = (PowerManager) MainActivity.getInstance().getSystemService(Context.POWER_SERVICE);
		if (powMan != null) proximityWakeLock = powMan.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, MainActivity.class.getSimpleName());
		return rootView;
	}

	/**
	 * Lifts the portrait lock set in onCreateView.
	 */
	@Override public void onDetach() {
		MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onDetach();
	}

	/**
	 * Cancels every delayed task, stops the timer (the next Connected event rebuilds it), resets
	 * zoom, and closes the dialogs and the call menu.
	 */
	@Override public void onPause() {
		super.onPause();
		lastLifecycleEvent = "onPause";
		resetZoom();
		handler.removeCallbacks(zoomTask);
		handler.removeCallbacks(hideCameraFlipTask);
		handler.removeCallbacks(videoInfoTimeout);
		handler.removeCallbacks(hideRemoteZoomTask);
		handler.removeCallbacks(hideControlsTask);
		setCallTimerEnabled(false);
		AppUtils.dismissDialog();
		CallManager.showCallMenu(false, "", null);
		dismissRecordDialog();
		dismissAddExternalDialog();
	}

	/**
	 * Resets far-end camera control for a connected video call that is not on hold, then redraws
	 * and re-evaluates auto-hold.
	 */
	@Override public void onResume() {
		super.onResume();
		lastLifecycleEvent = "onResume";
		if (call != null && call.state == CallState.Connected && call.isVideoCall() && !call.isOnHold) Moca.instance().feccReset(call.callId);
		refreshHeader();
		updateAutoHold(true, false);
	}

	/**
	 * Drops the sensor when no sessions remain. Only for a visible audio session, a reading from
	 * -4 to 4 inclusive acquires the screen-off lock and anything else releases it; for example, 0
	 * acquires and 5 releases.
	 */
	@Override public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			if (ChatManager.getInstance().getSessionIds().size() == 0) {
				unregisterSensor();
				return;
			}
			CallSession visibleCall = ChatManager.getInstance().getVisibleSession();
			if (visibleCall == null || visibleCall.mediaType != CallMediaType.Audio) return;
			if (event.values[0] >= -4f && event.values[0] <= 4f) {
				if (!proximityWakeLock.isHeld()) proximityWakeLock.acquire();
			} else if (proximityWakeLock.isHeld()) proximityWakeLock.release();
		}
	}

	@Override public void onStart() {
		super.onStart();
		// Computed before lastLifecycleEvent is overwritten, so it reflects the step before this
		// start.
		boolean active = lastLifecycleEvent.equals("onPause") || lastLifecycleEvent.equals("onStop") || lastLifecycleEvent.equals("onCreateView");
		lastLifecycleEvent = "onStart";
		if (call == null) return;
		// Restores the speakerphone to the call's flag when the two differ, then registers the
		// sensor and reloads after a pause, stop or view creation. Video calls keep the screen
		// awake.
		if (call.isConnected() && Moca.instance().isSpeakerphoneOn() != call.isSpeakerOn) Moca.instance().setSpeakerphoneOn(call.isSpeakerOn);
		registerSensor();
		MainActivity.getInstance().onFragmentSelected(page);
		if (active) loadCall();
		if (call == null) return;
		if (call.isVideoCall()) {
			AppUtils.updateWakeLock(MainActivity.getInstance(), true, true);
			if (call.isConnected() && call.isConference) updateLayoutButtons();
		}
		updateConfImCount();
		Drawable recordIcon = call.isRecording ? MainActivity.getInstance().getResources().getDrawable(R.drawable.record, null) : null;
		statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(recordIcon, null, null, null);
	}

	/**
	 * Closes every popup and dialog, releases the screen wake lock, cancels the end-call check and
	 * drops the sensor.
	 */
	@Override public void onStop() {
		lastLifecycleEvent = "onStop";
		dismissChatMenu();
		dismissEndDialog();
		showDeviceMenu(false);
		showMoreOptions(false);
		showLayoutMenu(false);
		AppUtils.updateWakeLock(MainActivity.getInstance(), false, false);
		if (MocaEventHandler.getInstance() != null) MocaEventHandler.getInstance().cancelEndCallCheck();
		unregisterSensor();
		super.onStop();
	}

	/**
	 * Moves the SDK's local preview into localVideoHolder, detaching it from any earlier parent
	 * first because an Android view can have only one parent; null just clears the holder.
	 */
	@Override public void onUpdateLocalView(LinearLayout lv) {
		try {
			localVideoHolder.removeAllViews();
			if (lv != null) {
				localVideoView = lv;
				if (lv.getParent() != null) ((ViewGroup) lv.getParent()).removeView(lv);
				localVideoHolder.addView(lv);
				localVideoView.setBackgroundResource(R.drawable.xml_curved_rectangle);
				localVideoView.setClipToOutline(true);
				updateLocalVideoLayout(false);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Moves the SDK's remote view into remoteVideoHolder after detaching it from any earlier
	 * parent, gives it the fixed id, and stretches it to fill with center crop; null just clears
	 * the holder.
	 */
	@Override public void onUpdateRemoteView(ImageView rv) {
		try {
			remoteVideoHolder.removeAllViews();
			if (rv != null) {
				if (rv.getParent() != null) ((ViewGroup) rv.getParent()).removeView(rv);
				remoteVideoHolder.addView(rv);
				rv.setId(REMOTE_VIEW_ID);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rv.getLayoutParams();
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
				rv.setLayoutParams(lp);
				rv.setScaleType(ScaleType.CENTER_CROP);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Lowercases both strings. A camera start relays out the preview, and any other camera format
	 * starts the 2 s wait before videoInfoTimeout registers the listener again. Each event cancels
	 * the pending timeout first, so a start within 2 s prevents it.
	 */
	@Override public void onUpdateVideoInfo(String mediaId, String mediaFormat) {
		if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(mediaFormat)) return;
		mediaId = mediaId.toLowerCase();
		mediaFormat = mediaFormat.toLowerCase();
		handler.removeCallbacks(videoInfoTimeout);
		if (mediaId.contains("camera")) {
			if (mediaFormat.contains("start")) updateLocalVideoLayout(false);
			else handler.postDelayed(videoInfoTimeout, 2000);
		}
	}

	/**
	 * Interprets pinches and taps on the remote video for the gesture identity given at creation;
	 * swipes are ignored.
	 */
	private class RemoteGestureHandler extends GestureController {
		private long lastTapTime = System.currentTimeMillis();
		private float lastPinch = 0;

		RemoteGestureHandler(int id) { super(CallViewFragment.this.getActivity(), "" + id); }

		/**
		 * Pinches change zoom only for one-to-one calls while the panel is shown. A value lower
		 * than the previous one is applied negated, so closing pinches zoom out, and each step
		 * restarts the 500 ms zoom send.
		 */
		@Override public boolean onPinch(String identity, float pinchVal) {
			if (call == null || call.isConference) return false;
			if (!extraOptionsShown) return false;
			if (lastPinch > pinchVal) call.adjustZoom(-pinchVal); else call.adjustZoom(pinchVal);
			lastPinch = pinchVal;
			scheduleZoom();
			return true;
		}

		@Override public boolean onSwipe(String id, String direction) { return false; }

		/**
		 * Double taps, at most one per second, toggle the local preview with a scale animation and
		 * then redo its margins. Other taps toggle the controls: hiding them shows the zoom button
		 * for one-to-one calls, and showing them starts the 8 s auto-hide.
		 */
		@Override public boolean onTapGesture(String identity, String type, MotionEvent event) {
			if (ValueParser.parseInt(identity, -1) != gestureRequestCode) return false;
			try {
				if (!call.isConnected() || !call.isVideoCall()) return false;
				if (type.equals("double")) {
					if (System.currentTimeMillis() - lastTapTime < 1000) return false;
					lastTapTime = System.currentTimeMillis();
					localVideoVisible = !localVideoVisible;
					int anim = localVideoVisible ? R.anim.cam_scale_up : R.anim.cam_scale_down;
					if (localVideoVisible && localVideoView != null) localVideoView.setVisibility(View.VISIBLE);
					AnimationClickHelper.startAnimation(localVideoFlipHolder, anim, new AnimationCallback() {
						@Override
						public void onAnimationEvent(String state, View view) {
							if (state.equals("end")) updateLocalVideoMargin();
						}
					});
				} else if (extraOptionsShown) {
					updateControlsVisibility(true);
					updateRemoteZoomControls(!call.isConference, false);
					handler.removeCallbacks(hideControlsTask);
				} else {
					updateControlsVisibility(false);
					handler.removeCallbacks(hideControlsTask);
					handler.postDelayed(hideControlsTask, 8000);
				}
			} catch (Exception ignored) { }
			return true;
		}
	}
}
