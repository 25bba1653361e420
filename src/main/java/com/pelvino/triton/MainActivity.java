package com.pelvino.triton;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.SoundClip;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.ContactPopup;
import com.pelvino.triton.dialogs.GroupInfo;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.fcm.ChatMessage;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardInviteDialog;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mursal.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener {
	private static String[] appNameVariants;
	public static String pendingChatId = "";
	public static RelativeLayout rootView;
	private static final String TAG = "MainActivity";
	private static String lastLifecycleEvent = "";
	private static String appName = "";
	/**
	 * Computed once at class load; later changes to the session id do not alter these names.
	 */
	public static final String CHANNEL_ID = getSessionId() + "_channel_id";
	public static final String CHANNEL_NAME = getSessionId() + " Notification";
	public static ChatData.Account session = new ChatData.Account();
	public static ImageLoader connectionUtils = new ImageLoader();
	private static boolean fabExpanded = false;
	public static int themeOverrideColor = -2;
	private static int primaryColor = -1;
	private static int accentColor = -1;
	private static int statusBarColor = -1;
	private static int statusBarColor2 = -1;
	private static int secondaryColor = -1;
	private static int pageBackgroundColor = -1;
	private static int iconColorLight = -1;
	private static int accentColor2 = -1;
	private static int selectedColorLight = -1;
	private static int selectedColorDark = -1;
	private static int defaultTextColor = -1;
	private static int toolbarIconColor;
	private static MocaEventHandler mocaListener = null;
	private static int lastTabIndex = -1;
	private static boolean isInitialized = false;
	private static String lastLocale = "";
	public static ChatData.FragmentType currentScreen = ChatData.FragmentType.None;
	private static ChatData.FragmentType initialScreen = ChatData.FragmentType.Contacts;
	private static MainActivity instance = null;
	public static ChatData.SessionState appState = ChatData.SessionState.NONE;
	public static boolean isAppRunning = true;
	private LinearLayout bottomLayout;
	private RelativeLayout activeSessionHolder;
	private FrameLayout fragmentContainer;

	public static boolean isStopping() {
		// Stricter than isTornDown: a paused or stopped activity already counts as stopping, as do
		// a missing instance and an unset lifecycle event.
		if ((instance == null) || (lastLifecycleEvent == null) || (lastLifecycleEvent.length() == 0) || (lastLifecycleEvent.equals("onPause")) || (lastLifecycleEvent.equals("onStop")) || (lastLifecycleEvent.equals("finish")) || (lastLifecycleEvent.equals("onDestroy"))) {
			return true;
		}
		return false;
	}

	public static boolean isTornDown() {
		// True only with no instance, an unset lifecycle event, or after onDestroy; a paused or
		// stopped activity is not torn down.
		if ((getInstance() == null) || (TextUtils.isEmpty(lastLifecycleEvent)) || (lastLifecycleEvent.equals("onDestroy"))) {
			return true;
		}
		return false;
	}

	private Window window;
	private Toolbar toolbar;
	private LinearLayout headerLayout;
	private TextView titleText;
	private TextView subtitleView;
	private ImageView avatarView;
	private ImageView iconView;
	private ImageView badgeImage;
	private ImageView blockedIcon;
	private View contentView;
	private RelativeLayout appInfoLayout;
	private RelativeLayout bottomNavLayout;
	private ImageView homeIcon;
	private ImageView backButton;
	private TextView noNetworkText;
	private TextView appInfoText;

	public static MainActivity getInstance() {
		return instance;
	}

	public static boolean isMainTab() {
		// Only the five top-level tabs count; None and every other screen return false.
		switch (currentScreen) {
			case Contacts:
			case Chats:
			case Calls:
			case Conferences:
			case MyStatus:
				return true;
		}
		return false;
	}

	public static Activity getCurrentActivity() {
		// A buddy profile takes precedence over the own profile; the result falls back to the main
		// instance, which may be null.
		if (BuddyProfileActivity.isActive((String) null, (String) null)) {
			return BuddyProfileActivity.getInstance();
		} else if (ProfileActivity.isResumed()) {
			return ProfileActivity.getInstance();
		}

		return getInstance();
	}

	private TelephonyManager telephonyManager;
	private NotificationManager notificationManager;
	private RelativeLayout headerLayout2;
	private SearchView searchView;
	private MenuItem searchMenuItem;
	private LinearLayout actionLayout;
	private LinearLayout fabLayout;
	private LinearLayout callLayout;
	private TextView charText;
	private LinearLayout bottomLayout2;
	private TextView conferenceTab;
	private TextView recentTab;
	private TextView contactsTab;
	private TextView chatsTab;
	private ImageView statusIcon;
	private FloatingActionButton addFab;
	private FloatingActionButton audioFab;
	private FloatingActionButton fabNewCall;
	private FloatingActionButton dialerFab;
	private FloatingActionButton fabVoicemail;
	private FloatingActionButton addFab2;
	private Animation fabOpenAnimation;
	private Animation fabCloseAnimation;
	private Animation fabRotateBack;
	private Animation fabRotateAnticlockwiseAnimation;
	private String lastIntentAction;
	private BroadcastReceiver broadcastReceiver;
	private Dialog activeDialog;
	private GroupInfo confirmDialog;
	public WhiteboardInviteDialog whiteboardDialog;
	private boolean inForeground = false;
	private FrameLayout overlayFrame = null;
	private int lastIndex = -1;
	private CallStateListener phoneStateListener = null;

	private void syncAccountInfo() {
		ChatData.SettingsPrefs prefs = PrivacySettings.getInstance().getPrefs();
		session.privacyValue = prefs.privacy.value;
	}

	private boolean exiting = false;
	private Map<Integer, List<ChatData.ChatMessage>> pendingMessages = new HashMap<Integer, List<ChatData.ChatMessage>>();
	private boolean handledNewIntent = false;
	private ChatMessage fcmMessage = new ChatMessage();

	private void handleFcmIntent() {

		Intent intent = getIntent();
		if ((intent != null) && intent.getBooleanExtra("NTY_FCM", false)) {
			String value = intent.getStringExtra("NTY_SID");
			String from = intent.getStringExtra("NTY_USER");
			String groupId = intent.getStringExtra("NTY_GROUP_ID");
			String type = intent.getStringExtra("NTY_STYPE");
			boolean notify = intent.getBooleanExtra("NOTIFY", false);
			// Absent time or count arrive as -1; the reason is set only when the intent has an
			// action.
			long time = intent.getLongExtra("NTY_TIME", -1);
			int pendingCount = intent.getIntExtra("NTY_USER_COUNT", -1);
			String reason = intent.getAction();

			// Removing the markers means a second pass over the same launch intent finds NTY_FCM
			// false and does not rebuild the message.
			intent.removeExtra("NTY_SID");
			intent.removeExtra("NTY_USER");
			intent.removeExtra("NTY_GROUP_ID");
			intent.removeExtra("NTY_FCM");
			intent.removeExtra("NTY_TIME");
			intent.removeExtra("NTY_USER_COUNT");
			fcmMessage = new ChatMessage();
			fcmMessage.setCallId(value);
			fcmMessage.setFrom(from);
			fcmMessage.setGroupId(groupId);
			fcmMessage.setType(type);
			fcmMessage.setTimestamp(time);
			fcmMessage.setNotify(notify);
			fcmMessage.setPendingCount(pendingCount);
			if (reason != null) {
				fcmMessage.setReason(reason);
			}
		}
	}

	private void applyThemeColors() {
		ThemeManager.ColorTheme theme = ThemeManager.getInstance().getCurrentTheme();
		primaryColor = theme.getPrimaryColor();
		accentColor = theme.getAccentColor();
		statusBarColor = theme.getPrimaryDarkColor();
		statusBarColor2 = theme.getMediumColor();
		secondaryColor = theme.getLightColor();
		pageBackgroundColor = theme.getBackgroundColor();
		if (ThemeManager.isDarkTheme()) {
			iconColorLight = Color.BLACK;
			accentColor2 = Color.BLACK;
			selectedColorLight = Color.BLACK;
			selectedColorDark = Color.BLACK;
			defaultTextColor = Color.BLACK;
			toolbarIconColor = Color.WHITE;
			tintOverflowIcon(toolbar, selectedColor(true));
		} else {
			iconColorLight = Color.WHITE;
			accentColor2 = getResources().getColor(R.color.colorFontTabsTitleSelected);
			selectedColorLight = (Color.WHITE);
			selectedColorDark = (Color.BLACK);
			defaultTextColor = primaryColor;
			toolbarIconColor = Color.WHITE;
			tintOverflowIcon(toolbar, iconColorLight);
		}
		// An override of -2 means none, because -1 is a real color (opaque white) and serves as
		// the unset default above. An override replaces only these six base colors; the icon and
		// text colors chosen above keep their theme values.
		if (themeOverrideColor != (-2)) {
			primaryColor = themeOverrideColor;
			accentColor = themeOverrideColor;
			statusBarColor = themeOverrideColor;
			statusBarColor2 = themeOverrideColor;
			secondaryColor = themeOverrideColor;
			pageBackgroundColor = themeOverrideColor;
		}
	}

	/**
	 * Returns null for an empty type. For "im" and the group chat types with isContent false, it
	 * returns the preview text itself: a 20-character text gives its first 15 characters plus
	 * "...", 18 in all, and a null text stays null.
	 */
	public static String buildNotificationText(String pushType, ChatData.Call call, boolean isContent, String extra) {
		if (TextUtils.isEmpty(pushType)) {
			return null;
		}
		String text = "";
		switch (pushType) {
			case "im":
				if (isContent) {
					text = "Chat message received";
				} else if (extra != null && extra.length() > 15) {
					return extra.substring(0, 15) + "...";
				} else {
					return extra;
				}
				break;
			case "ft":
			case "file":
				text = "File received";
				break;
			case "gim":
			case "groupim":
			case "imedit":
				if (isContent) {
					text = "Group chat message received";
				} else if (extra != null && extra.length() > 15) {
					return extra.substring(0, 15) + "...";
				} else {
					return extra;
				}
				break;
			case "gft":
			case "groupfile":
				text = "File received in group";
				break;
			case "groupaudio":
				// group calls fall through with a conference suffix
				text = " Conference";
			case "audio":
			case "call":
				// "Calling" needs no active call and a non-null call in the Incoming state;
				// anything else reads as missed, for example "Missed [Audio Conference]" for
				// "groupaudio".
				return ((!CallStateListener.isCallActive(false) && call != null && call.state == ChatData.CallState.Incoming) ? "Calling [Audio" : "Missed [Audio") + text + "]";
			case "groupvideo":
				text = " Conference";
			// "groupvideo" reaches here with the " Conference" suffix, as the audio case does.
			case "video":
				return ((!CallStateListener.isCallActive(false) && call != null && call.state == ChatData.CallState.Incoming) ? "Calling [Video" : "Missed [Video") + text + "]";
			case "wbim":
				text = "is inviting you for WB";
				break;
			case "groupwbim":
				text = "is inviting you for WB Conference";
				break;
			default:
				text = "Notification received";
		}
		return LanguageUtils.passThrough("", text);
	}

	/**
	 * Registers an empty list for the type even when the message is null.
	 */
	private void addItemForType(int type, ChatData.ChatMessage message) {
		List<ChatData.ChatMessage> messages = pendingMessages.get(type);
		if (messages == null) {
			messages = new ArrayList<ChatData.ChatMessage>();
			pendingMessages.put(type, messages);
		}
		if (message != null) {
			messages.add(message);
		}
	}

	private void updateMissedCallCount() {
		List<ChatData.CallLog> logs = ChatManager.getInstance().getNotices();
		String lastSeenTime = AppPrefs.getString(-1, "LAST_RECENT_SEEN_TIME", "");
		long t = ValueParser.parseLong(lastSeenTime, -1);
		// On first login with no seen time stored, the first-login time is persisted as the seen
		// time, so calls from before the first login are not counted.
		if (AppPrefs.isFirstLogin() && t <= 0) {
			t = AppPrefs.getFirstLoginTime();
			AppPrefs.setString(-1, "LAST_RECENT_SEEN_TIME", t + "");
		}
		int missedCount = 0;
		for (int i = 0; i < logs.size(); i++) {
			ChatData.CallLog callLog = logs.get(i);
			// A seen time of -1 (missing or unparsable) counts every missed call; otherwise only
			// missed calls strictly newer than it count.
			if (callLog.direction == ChatData.CallDirection.Missed && (t == -1 || t < callLog.time)) {
				missedCount++;
			}
		}
		AppPrefs.setInt(-1, "RECENT_COUNT", missedCount);
		updateTabLabels();
	}

	private void tintOverflowIcon(Toolbar toolbar, int color) {
		if (toolbar != null) {
			Drawable drawable;
			drawable = toolbar.getOverflowIcon();
			if (drawable != null) {
				// Wrapping and mutating gives the toolbar its own drawable state, so the tint does
				// not leak to other users of the same overflow icon resource.
				drawable = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(drawable.mutate(), color);
				toolbar.setOverflowIcon(drawable);
			}
		}
	}

	/**
	 * Flag and state are set before finish() so the lifecycle callbacks that follow see the exit.
	 */
	private void exitApp() {
		exiting = true;
		appState = ChatData.SessionState.EXIT;
		finish();
	}

	/**
	 * True yields the light theme color, not the primary one; false yields the default text color.
	 */
	public static int getThemeColor(boolean primary) {
		if (primary) {
			return secondaryColor;
		} else {
			return defaultTextColor;
		}
	}

	/**
	 * Both INVISIBLE and GONE map to hide().
	 */
	private void setFabVisibility(FloatingActionButton fab, int visibility) {
		if (visibility == View.VISIBLE) {
			fab.show();
		} else {
			fab.hide();
		}
	}

	/**
	 * Anything other than a contact, including null, is ignored.
	 */
	private void openBuddyProfile(Object target) {
		if ((target instanceof ChatData.Contact)) {
			ChatData.Contact contact = (ChatData.Contact) target;
			Intent intent = new Intent(this, BuddyProfileActivity.class);
			intent.putExtra("buddy_intent", contact);
			startActivity(intent);
		}
	}

	/**
	 * Copies the caller's intent so setting the action does not change it. The action takes part
	 * in intent matching, so each action gets its own PendingIntent; with FLAG_UPDATE_CURRENT a
	 * matching existing one has its extras replaced.
	 */
	private static PendingIntent createActionPendingIntent(Context context, String action, Intent intent, int requestCode) {
		Intent actionIntent = new Intent(intent);
		actionIntent.setAction(action);
		return PendingIntent.getBroadcast(context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void showChatNotification(String msgId, String pushType, MocaSettings.MOCA_NOTIFICATIONS data) {
		String toastMode = null;
		boolean isFile = false;
		switch (pushType) {
			case "im":
			case "ft":
			case "gim":
			case "gft":
			case "wbim":
				isFile = true;
				break;
			default:
				isFile = false;
				break;
		}
		if (isFile) {
			if (!TextUtils.isEmpty(data.getImFilePath())) {
				toastMode = data.getImFilePath();
			}
		}
		// A clip that is still playing suppresses this arrival entirely; nothing is queued for
		// later.
		if (notifyTask.isCallActive()) {
			return;
		}
		// Debounces arrivals: each call cancels the pending play and re-posts it, so messages
		// within 500 ms of each other give one sound. The task reads its fields only when it
		// fires, so the configure call below still takes effect.
		uiHandler.removeCallbacks(notifyTask);
		uiHandler.postDelayed(notifyTask, 500);
		int ringerMode = AudioPlaybackManager.getInstance().getRingerMode2();
		// No sound resource (-1) is passed when the ringer is silent or vibrate, or when the audio
		// route is 1; a toast mode may still be passed.
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE && CallManager.audioRoute != 1) {
			notifyTask.configure(msgId, "chat", R.raw.imarrived, toastMode);
		} else {
			notifyTask.configure(msgId, "chat", -1, toastMode);
		}
	}

	/**
	 * Always resolves to "Beacon" because the literal is never empty, so the name argument is not
	 * used. The variants hold it as given, lowercase and uppercase.
	 */
	public static void setAppName(String name, boolean setupFolders) {
		String newName = !TextUtils.isEmpty("Beacon") ? "Beacon" : name;
		appName = newName;
		if (setupFolders) {
			MediaStorage.setUpFolders(newName);
		}
		appNameVariants = new String[]{appName, appName.toLowerCase(), appName.toUpperCase()};
	}

	private void markMessagesAsRead(List<ChatData.ChatMessage> messages, boolean isGroup, String groupId, String contactId, ChatData.ChatThread thread) {
		List<String> messageIds = new ArrayList<String>();
		List<String> mediaIds = new ArrayList<String>();
		MOCA_STATUS_CODE status;
		MOCA_STATUS_CODE mediaStatus = null;
		MOCA_STATUS_CODE messageStatus = null;
		// File messages and text messages are marked in separate calls; the boolean flag selects
		// the media variant.
		for (ChatData.ChatMessage chatMessage : messages) {
			boolean isFile = chatMessage.isFileType();
			if (isFile) {
				mediaIds.add(chatMessage.id);
				continue;
			}
			messageIds.add(chatMessage.id);
		}
		if (messageIds.size() != 0) {
			if (isGroup) {
				status = Moca.instance().markGroupIMsAsRead(false, groupId, messageIds);
			} else {
				status = Moca.instance().markIMsAsRead(false, contactId, messageIds);
			}
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("W145", "Unable to do mark as read. Try again later."), -1);
			}
			messageStatus = status;
		}
		if (mediaIds.size() != 0) {
			if (isGroup) {
				status = Moca.instance().markGroupIMsAsRead(true, groupId, mediaIds);
			} else {
				status = Moca.instance().markIMsAsRead(true, contactId, mediaIds);
			}
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("W145", "Unable to do mark as read. Try again later."), -1);
			}
			mediaStatus = status;
		}
		// Either batch succeeding marks the whole thread read and zeroes the global unread count,
		// even if the other batch failed. An empty list makes no calls, leaves both statuses null
		// and changes nothing.
		if ((messageStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) || (mediaStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK)) {
			thread.markState("markAsRead");
			thread.unreadCount = 0;
			AppPrefs.setInt(-1, "UNREAD_CHAT_COUNT", 0);
			updateTabLabels();
		}
	}

	private int[] actionMenuIds = {
			R.id.action_new_registration, R.id.action_registered_numbers, R.id.action_search, R.id.action_add, R.id.action_clear_callLogs, R.id.action_newGroup, R.id.action_newBroadcast,
			R.id.action_starredMessages, R.id.action_refresh, R.id.action_mystatus_privacy, R.id.action_edit, R.id.action_meetings_list,
			R.id.action_bg_mode, R.id.action_call, R.id.action_video_call, R.id.action_attachment,
			R.id.action_chat_view_contact, R.id.action_chat_manage_group, R.id.action_chat_media, R.id.action_chat_more,
			R.id.action_clear_history, R.id.action_delete_all, R.id.action_filter, R.id.action_reset_notification_settings,
			R.id.action_status, R.id.action_show_on_map, R.id.action_map, R.id.action_settings,
			R.id.action_gallery, R.id.action_whiteboard, R.id.action_share, R.id.action_share_contact,
			R.id.action_forward,
			R.id.action_wb_draw_mode, R.id.action_wb_end, R.id.action_wb_sessions, R.id.action_wb_snapshot,
			R.id.action_wb_import_export, R.id.action_wb_count, R.id.action_wb_expand, R.id.action_wb_reinvite,
			R.id.action_call_pause, R.id.action_call_hold,
			R.id.action_call_keypad,
			R.id.action_conf_add_party, R.id.action_conf_mute_all, R.id.action_conf_unmute_all, R.id.action_conf_lecture_mode,
			R.id.action_schedule_meeting_create, R.id.action_schedule_meeting_refresh,
			R.id.action_unknown_access,
			R.id.action_chat_more_menu,
			R.id.action_add_predefine_text,
			R.id.action_subscribe, R.id.action_location, R.id.action_clubbed_delete, R.id.action_clubbed_star,
			R.id.action_clubbed_forward, R.id.action_clubbed_reply

	};
	private Menu optionsMenu = null;
	private boolean backgroundMode = false;
	private List<ChatData.Pair<ChatData.FragmentType, Object>> screenHistory = new ArrayList<ChatData.Pair<ChatData.FragmentType, Object>>();
	private ChatData.FragmentType pendingSection = ChatData.FragmentType.None;
	private Fragment currentFragment = null;

	private PopupMenu2 chatController = null;
	private List<PopupMenu2.MenuItem2> chatItems = new ArrayList<PopupMenu2.MenuItem2>();
	/**
	 * The reply text is read back from the remote input results under this key.
	 */
	private RemoteInput replyAction = new RemoteInput.Builder("CHATMSGREPLY").setLabel("Reply").build();
	/**
	 * Bound to the looper of the thread that builds the activity, so posted runnables such as the
	 * view updates below run there.
	 */
	public Handler uiHandler = new Handler();
	private Runnable clearStatusRunnable = new Runnable() {
		@Override
		public void run() {
			appInfoLayout.setVisibility(View.GONE);
			appInfoText.setText("");
		}
	};
	private long startTime = System.currentTimeMillis();

	private Runnable deferredRefresh = new Runnable() {
		@Override
		public void run() {
			updateCallNotification(true);
		}
	};

	private LoaderTask2 notifyTask = new LoaderTask2();

	// Plays the chat arrival sound once the delayed post fires.
	private class LoaderTask2 implements Runnable {
		private String accountId;
		private String account;
		private int mode;
		private String extraText;
		public long lastRunTime = -1;
		private SoundClip worker;

		private void cancelTask() {
			if (worker != null) {
				worker.stop();
			}
		}


		private void configure(String accountId, String account, int mode, String extraText) {
			this.accountId = accountId;
			this.account = account;
			this.mode = mode;
			this.extraText = extraText;
		}


		/**
		 * Reports whether the last clip is still playing; false before the first run.
		 */
		private boolean isCallActive() {
			if (worker != null) {
				return worker.isPlaying();
			}
			return false;
		}

		@Override
		public void run() {
			// Stops any previous clip first, so at most one arrival sound plays at a time.
			cancelTask();
			worker = new SoundClip(accountId, account, mode, extraText);
			worker.setLooping(false);
			// A non-empty extra text passes a 5 second delay to the clip.
			if (!TextUtils.isEmpty(extraText)) {
				worker.setDelaySeconds(5);
			}
			worker.play();
			lastRunTime = System.currentTimeMillis();
		}
	}
	private ContactPopup cachedAdapter = null;
	private boolean isForegroundNotice = false;
	private ChatData.Contact selectedBuddy = null;
	private SystemEventReceiver eventListener = null;
	private Intent pendingLaunchIntent = null;
	private boolean isBusy = false;
	private long lastActivityTime = System.currentTimeMillis();
}
