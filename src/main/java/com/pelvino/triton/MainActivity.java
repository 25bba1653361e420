/*
 * Hosts the app's pages inside one activity: showScreen swaps fragments into a single container
 * and records each visit in a history list, which goBack walks in reverse when a page does not
 * consume the back press. Much state is static (current page and sub-tab, theme colors, the login
 * session, the running instance), so other classes read it through static getters while this
 * activity is alive. Incoming SDK and system events reach handleIncomingEvent and onEvent, which
 * choose between ringing, vibrating, opening the call view and posting notifications built by
 * buildNotification; the notification actions come back as broadcasts to onEvent. Lifecycle order
 * matters: onCreate binds the views and colors, onStart starts the SDK and opens the first page,
 * and finish and onDestroy remove listeners and end the process.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvino.triton.ChatData.CallState;
import com.pelvino.triton.ChatData.ChatMessage;
import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.GroupAction;
import com.pelvino.triton.ChatData.Meeting;
import com.pelvino.triton.ChatData.MessageStatus;
import com.pelvino.triton.ChatData.MessageType;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.ChatData.SettingsItem;
import com.pelvino.triton.ChatData.SettingsRow;
import com.pelvino.triton.ContactsPickerFragment.PickerType;
import com.pelvino.triton.apputils.AppContext;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.BadgeHelper;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.FilePathResolver;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.tritonsdk.AppLogger;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MemoryMonitor;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.SoundClip;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.ContactPopup;
import com.pelvino.triton.dialogs.GroupInfo;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.dialogs.PopupMenu2.MenuItem2;
import com.pelvino.triton.dialogs.PopupMenu2.OnItemSelectedListener;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.StatusPreviewFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.triton.whiteboard.WhiteboardInviteDialog;
import com.pelvino.tritonsdk.MOCA_FCM_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.MocaSettings.MOCA_FEATURE;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mursal.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The interfaces route four kinds of callback here: view clicks from the tabs, floating buttons
 * and header go to onClick; permission results go to onRequestPermissionsResult; PageFragment
 * selection goes to onFragmentSelected, which sets the header; and SystemEventReceiver broadcasts
 * go to onEvent.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener {
	/**
	 * Filled by setAppName with three spellings of the app name (as given, lower case, upper
	 * case), read by index through getString2; it stays null until setAppName has run.
	 */
	private static String[] appNameVariants;
	/**
	 * Set by handlePendingPushIntent to the converted group id when a group chat push arrives and
	 * that group has no active call; the chat is then left for other code to open.
	 */
	public static String pendingChatId = "";
	public static RelativeLayout rootView;
	private static final String TAG = "MainActivity";
	private static String lastLifecycleEvent = "";
	private static String appName = "";
	/**
	 * Both channel strings are computed once at class initialization from appName as it is at that
	 * moment, so a later setAppName call does not change them.
	 */
	public static final String CHANNEL_ID = getSessionId() + "_channel_id";
	public static final String CHANNEL_NAME = getSessionId() + " Notification";
	/**
	 * Shared login session read across the app: its mobile number and login ids decide
	 * isOwnAddress, and its flags (IsActive, guest, unreadChats, hasChatAccess) steer navigation
	 * and notifications.
	 */
	public static ChatData.LoginUser session = new ChatData.LoginUser();
	public static ImageLoader imageLoader = new ImageLoader();
	private static boolean fabExpanded = false;
	/**
	 * The value -2 means no override; any other value replaces all six theme colors in
	 * applyThemeColors.
	 */
	public static int themeOverrideColor = -2;
	/**
	 * The theme color fields hold -1 until applyThemeColors first runs in onCreate; the static
	 * getters below return whatever was last applied.
	 */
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
	/**
	 * One SDK event handler is shared across activity instances; initMoca(boolean, boolean)
	 * creates it on first use or when asked to refresh, and deactivateMoca reads it without a null
	 * check.
	 */
	private static MocaEventHandler mocaListener = null;
	/**
	 * Records the outcome of the last SDK initialize call: -1 before any call, 1 after success and
	 * 0 after failure; onStart reads a value above 0 as an already running SDK.
	 */
	private static int lastTabIndex = -1;
	/**
	 * Guards initMoca() so Moca.create runs at most once per process.
	 */
	private static boolean isInitialized = false;
	private static String lastConnectionStatus = "";
	/**
	 * The page last shown by showScreen; most dispatch in this class (back handling, menus,
	 * search, header text) switches on it.
	 */
	public static ChatData.Screen currentScreen = ChatData.Screen.None;
	private static ChatData.Screen initialScreen = ChatData.Screen.Contacts;
    /**
     * The list tab (Calls, Chats, Contacts, MyStatus, Conferences or ProfileGallery) remembered
     * across detail pages, so back navigation and tab styling can return to it.
     */
    private static ChatData.Screen currentSubPage;
	private static MainActivity instance = null;
	/**
	 * Set to EXIT by exitApp and to ACTIVE in onStart; onCreate checks for EXIT so that a new
	 * instance created after exiting finishes at once.
	 */
	public static ChatData.BackgroundState appState = ChatData.BackgroundState.NONE;
	/**
	 * Despite its name, onEvent sets this from connectivity changes: true only while the network
	 * state is CONNECTED; toasts, chat replies and the connection message check it.
	 */
	public static boolean isAppRunning = true;
	private LinearLayout bottomLayout;
	private RelativeLayout activeSessionHolder;
	private FrameLayout fragmentContainer;

	/**
	 * Returns true when there is no running instance or the last recorded lifecycle step is empty,
	 * onPause, onStop, finish or onDestroy; any other recorded step, such as onResume or
	 * onActivityResult, counts as running.
	 */
	public static boolean isStopping() {
		if ((instance == null) || (lastLifecycleEvent == null) || (lastLifecycleEvent.length() == 0) || (lastLifecycleEvent.equals("onPause")) || (lastLifecycleEvent.equals("onStop")) || (lastLifecycleEvent.equals("finish")) || (lastLifecycleEvent.equals("onDestroy"))) {
			return true;
		}
		return false;
	}

	/**
	 * Narrower than isStopping: only a missing instance, an empty lifecycle record or onDestroy
	 * count as torn down, so a paused or stopped activity still reports false.
	 */
	public static boolean isTornDown() {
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

	/**
	 * Five screens count here, including MyStatus and Conferences; isTabPage below accepts only
	 * four of them.
	 */
	public static boolean isMainTab() {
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

	/**
	 * A showing buddy profile wins over the own profile, and both win over this activity, so
	 * dialogs and toasts attach to whichever activity is in front.
	 */
	public static Activity getCurrentActivity() {
		if (BuddyProfileActivity.isShowing(null, null)) {
			return BuddyProfileActivity.getInstance();
		} else if (ProfileActivity.isShowing()) {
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
	/**
	 * Holds the last search query, lower-cased, so the up and down buttons in the search bar can
	 * repeat the search in the chat view.
	 */
	private String lastIntentAction;
	private BroadcastReceiver broadcastReceiver;
	private Dialog activeDialog;
	private GroupInfo confirmDialog;
    public WhiteboardInviteDialog whiteboardInviteDialog;
	/**
	 * Set true in onStart and false in onStop.
	 */
	private boolean inForeground = false;
	private FrameLayout overlayFrame = null;
	/**
	 * Holds this process id (set in onCreate) so isInBackground can find its own entry among
	 * running processes.
	 */
	private int lastIndex = -1;
	private CallStateListener phoneStateListener = null;

	/**
	 * Copies the privacy setting from PrivacySettings into the shared session so other code can
	 * read it from there.
	 */
	private void syncAccountInfo() {
		ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();
		session.privacyValue = prefs.privacy.on.value;
	}

	/**
	 * Set by exitApp; onStart finishes the activity straight away while this is true.
	 */
	private boolean exiting = false;
	/**
	 * Set when onCreate detects a second launcher instance, so onDestroy leaves the running
	 * process alone.
	 */
	private boolean isDuplicate = false;
	/**
	 * Maps a notification id to the chat messages already listed in that notification;
	 * buildNotification appends to it, and clearPending and removeMessage shrink it.
	 */
	private Map<Integer, List<ChatData.ChatMessage>> pendingMessages = new HashMap<Integer, List<ChatData.ChatMessage>>();
	/**
	 * Set when a share intent, widget action or picked file was consumed, so the delayed onStart
	 * task does not jump back to the call view over it.
	 */
	private boolean handledNewIntent = false;
	/**
	 * The push payload read from the launch intent by handleFcmIntent and acted on by
	 * handlePendingPushIntent.
	 */
	private com.pelvino.triton.fcm.ChatMessage fcmMessage = new com.pelvino.triton.fcm.ChatMessage();

	/**
	 * Reads a launch intent marked with NTY_FCM into a fresh fcmMessage; intents without that flag
	 * leave the previous message in place.
	 */
	private void handleFcmIntent() {

		Intent intent = getIntent();
		if ((intent != null) && intent.getBooleanExtra("NTY_FCM", false)) {
			String value = intent.getStringExtra("NTY_SID");
			String from = intent.getStringExtra("NTY_USER");
			String groupId = intent.getStringExtra("NTY_GROUP_ID");
			String type = intent.getStringExtra("NTY_STYPE");
			boolean notify = intent.getBooleanExtra("NOTIFY", false);
			long time = intent.getLongExtra("NTY_TIME", -1);
			int pendingCount = intent.getIntExtra("NTY_USER_COUNT", -1);
			String reason = intent.getAction();

			// Removing the extras stops the same push from being read again if this intent is
			// handled a second time; NTY_STYPE and NOTIFY stay, and onStart reads NTY_STYPE to
			// decide whether to reopen a profile screen.
			intent.removeExtra("NTY_SID");
			intent.removeExtra("NTY_USER");
			intent.removeExtra("NTY_GROUP_ID");
			intent.removeExtra("NTY_FCM");
			intent.removeExtra("NTY_TIME");
			intent.removeExtra("NTY_USER_COUNT");
			fcmMessage = new com.pelvino.triton.fcm.ChatMessage();
			fcmMessage.setCallId(value);
			fcmMessage.setFrom(from);
			fcmMessage.setGroupId(groupId);
			fcmMessage.setType(type);
			fcmMessage.setTimestamp(time);
			fcmMessage.setNotify(notify);
			fcmMessage.setPendingCount(pendingCount);
			// The intent action is copied as the reason only when present, so the message keeps
			// its earlier reason otherwise.
			if (reason != null) {
				fcmMessage.setReason(reason);
			}
		}
	}

	/**
	 * Loads the current theme into the static color fields, then picks light or dark values for
	 * icons, selection and text; applyThemeColors2 and the static getters read the result.
	 */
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
			// selectedColor reads the fields assigned just above, so in a dark theme the overflow
			// icon gets the fresh selectedColorLight value of black.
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
		// A non-default override paints every surface one color; the icon and text colors chosen
		// above are kept.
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
	 * Returns the notification body for a push type, or null for an empty type. With isContent
	 * true, chat types give a generic line; with it false they give the message preview: a
	 * 20-character extra becomes its first 15 characters plus "...", while 15 or fewer are
	 * returned as they are.
	 */
	public static String buildNotificationText(String pushType, ChatData.CallSession call, boolean isContent, String extra) {
		if (TextUtils.isEmpty(pushType)) {
			return null;
		}
		String text = "";
		switch (pushType) {
			// Direct returns skip the language pass-through at the end, so previews and call texts
			// are not translated.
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
				// A call counts as "Calling" only while no native phone call is active and the
				// session is still Incoming; otherwise it reads "Missed". Example: a groupaudio
				// session that is still incoming gives "Calling [Audio Conference]", and a
				// finished plain audio call gives "Missed [Audio]".
				return ((!CallStateListener.isCallActive(false) && call != null && call.state == ChatData.CallState.Incoming) ? "Calling [Audio" : "Missed [Audio") + text + "]";
			case "groupvideo":
				text = " Conference";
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
		// Only texts that reach the end of the switch go through LanguageUtils; the empty key is
		// passed as given.
		return LanguageUtils.passThrough("", text);
	}

	/**
	 * Creates the list for a notification id on first use even when the message is null, so a call
	 * with null is how buildNotification makes sure the id has an entry.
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

	/**
	 * Counts Missed entries that started after the last time the recents tab was seen, stores the
	 * count under RECENT_COUNT and refreshes the tab titles. Example: last seen 1000 and missed
	 * calls at 900 and 1500 give a count of 1.
	 */
	private void updateMissedCallCount() {
		List<ChatData.CallLogEntry> logs = ChatManager.getInstance().getNotices();
		String lastSeenTime = AppPrefs.getString(-1, "LAST_RECENT_SEEN_TIME", "");
		long t = ValueParser.parseLong(lastSeenTime, -1);
		// On a first login with no stored time, the first login time becomes the last-seen time,
		// so calls from before the login are not counted.
		if (AppPrefs.isFirstLogin() && t <= 0) {
			t = AppPrefs.getFirstLoginTime();
			AppPrefs.setString(-1, "LAST_RECENT_SEEN_TIME", t + "");
		}
		int missedCount = 0;
		for (int i = 0; i < logs.size(); i++) {
			ChatData.CallLogEntry callLog = logs.get(i);
			// A time of -1 (nothing stored or unparseable) counts every missed entry.
			if (callLog.direction == ChatData.CallDirection.Missed && (t == -1 || t < callLog.startMillis)) {
				missedCount++;
			}
		}
		AppPrefs.setInt(-1, "RECENT_COUNT", missedCount);
		updateTabLabels();
	}

	/**
	 * The drawable is wrapped and mutated before tinting so the tint applies to this toolbar's
	 * copy rather than the shared resource state.
	 */
	private void tintOverflowIcon(Toolbar toolbar, int color) {
		if (toolbar != null) {
			Drawable drawable;
			drawable = toolbar.getOverflowIcon();
			if (drawable != null) {
				drawable = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(drawable.mutate(), color);
				toolbar.setOverflowIcon(drawable);
			}
		}
	}

	/**
	 * Marks the exit in both the instance flag and the static appState before finishing, so
	 * onStart and a later onCreate both see it.
	 */
	private void exitApp() {
		exiting = true;
		appState = ChatData.BackgroundState.EXIT;
		finish();
	}

	/**
	 * Returns the secondary color for true and the default text color for false; both are set by
	 * applyThemeColors.
	 */
	public static int getThemeColor(boolean primary) {
		if (primary) {
			return secondaryColor;
		} else {
			return defaultTextColor;
		}
	}

	/**
	 * show and hide animate the button instead of setting visibility directly; every value other
	 * than VISIBLE hides it.
	 */
	private void setFabVisibility(FloatingActionButton fab, int visibility) {
		if (visibility == View.VISIBLE) {
			fab.show();
		} else {
			fab.hide();
		}
	}

	/**
	 * Only a Contact target opens the profile activity, passing the contact as the buddy_intent
	 * extra; anything else is ignored.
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
	 * Copies the intent so each action gets its own action string while sharing the extras. The
	 * package limits the broadcast to this app, FLAG_UPDATE_CURRENT replaces extras of a matching
	 * pending intent, and FLAG_MUTABLE lets the system add RemoteInput reply text to it.
	 */
	private static PendingIntent createActionPendingIntent(Context context, String action, Intent intent, int requestCode) {
		Intent actionIntent = new Intent(intent);
		actionIntent.setAction(action);
		actionIntent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * Plays the incoming-message clip through the shared notifyTask, at most one at a time. For
	 * im, ft, gim, gft and wbim the custom tone path from the notification settings is passed when
	 * set, which also makes the clip start five seconds later.
	 */
	private void showChatNotification(String msgId, String pushType, MocaSettings.MOCA_NOTIFICATIONS data) {
		String filePath = null;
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
				filePath = data.getImFilePath();
			}
		}
		// While a clip is still playing, a new message does not restart or queue another one.
		if (notifyTask.isPlaying()) {
			return;
		}
		// The task is posted before configure runs, which works because the post fires 500 ms
		// later on this same thread, after configure has set the arguments.
		uiHandler.removeCallbacks(notifyTask);
		uiHandler.postDelayed(notifyTask, 500);
		int ringerMode = AudioPlaybackManager.getInstance().getRingerMode2();
		// No sound resource (-1) is passed when the ringer is silent or vibrate, or when the audio
		// route is 1; a file path may still be passed.
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE && CallManager.audioRoute != 1) {
			notifyTask.configure(msgId, "chat", R.raw.imarrived, filePath);
		} else {
			notifyTask.configure(msgId, "chat", -1, filePath);
		}
	}

	/**
	 * Stores the chosen name (the literal whenever it is non-empty, otherwise the argument),
	 * optionally creates the media folders for it, and rebuilds the name spellings.
	 */
	public static void setAppName(String name, boolean setupFolders) {
		String newName = !TextUtils.isEmpty("Beacon") ? "Beacon" : name;
		appName = newName;
		if (setupFolders) {
			MediaStorage.setUpFolders(newName);
		}
		// Example: a name "Abc" gives the variants "Abc", "abc" and "ABC" at indexes 0, 1 and 2.
		appNameVariants = new String[]{appName, appName.toLowerCase(), appName.toUpperCase()};
	}

	/**
	 * Splits the messages into file messages and plain messages and marks each group read with its
	 * own SDK call, passing true for files. A failed call shows a toast; if either call succeeds,
	 * the thread's unread count and the stored unread chat count go to 0.
	 */
	private void markMessagesAsRead(List<ChatData.ChatMessage> messages, boolean isGroup, String groupId, String contactId, ChatData.GroupFlagHolder thread) {
		List<String> messageIds = new ArrayList<String>();
		List<String> mediaIds = new ArrayList<String>();
		MOCA_STATUS_CODE status;
		MOCA_STATUS_CODE mediaStatus = null;
		MOCA_STATUS_CODE messageStatus = null;
		for (ChatData.ChatMessage chatMessage : messages) {
			boolean isFile = chatMessage.isFileType();
			if (isFile) {
				mediaIds.add(chatMessage.id);
				continue;
			}
			messageIds.add(chatMessage.id);
		}
		// An empty group skips its SDK call and leaves its status null, so a list with only plain
		// messages is judged by the plain call alone.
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
		// One success is enough to clear the unread counts, even if the other call failed.
		if ((messageStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) || (mediaStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK)) {
			thread.logState("markAsRead");
			thread.unread = 0;
			AppPrefs.setInt(-1, "UNREAD_CHAT_COUNT", 0);
			updateTabLabels();
		}
	}

	/**
	 * onPrepareOptionsMenu hides every id in this list before showing the items for the current
	 * page, so each id must exist in the inflated menu.
	 */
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

    /**
     * Visit history of (screen, data) pairs appended by showScreen and trimmed by popBackStack;
     * some screen positions clear it, and ContactsPicker and AddPersonalContact are never added.
     */
    private List<ChatData.Pair2<ChatData.Screen, Object>> screenHistory = new ArrayList<>();

    /**
     * Tab to return to after the conference start menu or a chat view; Screen.None means nothing
     * is pending.
     */
    private ChatData.Screen pendingSection = ChatData.Screen.None;
	private Fragment currentFragment = null;

	/**
	 * The start menu popup; showStartMenu dismisses and drops any earlier one before creating a
	 * new one.
	 */
	private PopupMenu2 chatController = null;
	private List<PopupMenu2.MenuItem2> chatItems = new ArrayList<PopupMenu2.MenuItem2>();
	/**
	 * The key CHATMSGREPLY is also the action the reply broadcast carries, and onEvent reads the
	 * typed text back under that same key.
	 */
	private RemoteInput replyAction = new RemoteInput.Builder("CHATMSGREPLY").setLabel("Reply").build();
	/**
	 * Created when the activity is constructed, so every posted runnable in this class runs on the
	 * main thread.
	 */
	public Handler uiHandler = new Handler();
	/**
	 * Hides the footer info bar and empties its text.
	 */
	private Runnable clearStatusRunnable = new Runnable() {
		@Override
		public void run() {
			appInfoLayout.setVisibility(View.GONE);
			appInfoText.setText("");
		}
	};
	/**
	 * Time the activity object was constructed.
	 */
	private long startTime = System.currentTimeMillis();

	/**
	 * Posted from onStop and removed in finish; it refreshes the ongoing-call notification half a
	 * second after the activity stops.
	 */
	private Runnable deferredRefresh = new Runnable() {
		@Override
		public void run() {
			updateCallNotification(true);
		}
	};

	/**
	 * Plays one of the call sounds when run
	 */
	private class LoaderTask implements Runnable {
		
		//plays the sound
		private SoundClip soundClip;
		
		//the arguments
		private String key;
		private String category;
		
		private int resId;
		
		private String filePath;
		
		/**
		 * Used by playDtmfTone to space out key tones pressed in quick succession; -1 means the
		 * task has never run.
		 */
		public long lastRunTime = -1;
		
		/**
		 * Stops the current clip, if any; run calls this first so a new clip replaces the old one.
		 */
		private void cancelTask() {
			
			if (soundClip != null) {
				soundClip.stop();
			}
		}
		
		/**
		 * Configure the players arguments
		 */
		private void configure(String key, String category, int resId, String filePath) {
			
			this.key = key;
			this.category = category;
			this.resId = resId;
			this.filePath = filePath;
		}
		
		/**
		 * Reports whether the last created clip is still playing; false before any clip exists.
		 */
		private boolean isPlaying() {
			
			if (soundClip != null) {
				return soundClip.isPlaying();
			} 
			
			return false;
		}
		
		/**
		 * Each run builds a new SoundClip from the arguments last given to configure, so callers
		 * must configure before the post fires.
		 */
		@Override
		public void run() {
			
			
			cancelTask();
			
			// The key and category identify the sound to SoundClip; a resource id of -1 comes from
			// callers that pass no built-in tone.
			soundClip = new SoundClip(key, category, resId, filePath);
			
			soundClip.setLooping(false);
			
			// With a file path the clip starts 5 seconds later.
			if (!TextUtils.isEmpty(filePath)) {
				soundClip.setDelaySeconds(5);
			}
			
			soundClip.play();
			
			lastRunTime = System.currentTimeMillis();
		}
	}
	
	
	/**
	 * One task serves message beeps, call-end and meeting sounds and DTMF tones, so a later
	 * configure overwrites arguments that an earlier post has not used yet.
	 */
	private LoaderTask notifyTask = new LoaderTask();
	private ContactPopup contactPopup = null;
	/**
	 * True while the registration receiver is registered; registerRegistrationReceiver checks it
	 * to avoid registering twice, and onPause resets it after unregistering.
	 */
	private boolean isForegroundNotice = false;
    // for focused contact
	private ChatData.Contact selectedBuddy = null;
	private SystemEventReceiver eventListener = null;
	private Intent networkReceiverIntent = null;
	/**
	 * Set true when the screen turns off and false when it turns on, in onEvent.
	 */
	private boolean isBusy = false;
	/**
	 * Reset each time the system receiver is registered.
	 */
	private long lastActivityTime = System.currentTimeMillis();
	private ImageView secondaryAvatarView;
	private ImageView iconImage;
	private ImageView secondIconImage;
    private ImageView iv_info_close;
    private ImageView iv_no_network_hide;
    private LinearLayout menu_indicator_1;
    private LinearLayout menu_indicator_2;
    private TextView titleView;

	/**
	 * Index 0 gives the name as set, 1 lower case and 2 upper case; it fails if setAppName has not
	 * run.
	 */
	public static String getString2(int index) {
		return appNameVariants[index];
	}

	/**
	 * Sends the search text to the fragment of the current page, picked by the ordinal of
	 * currentScreen. A search flag with a blank or null query is turned into a cleared search with
	 * an empty query.
	 */
	private void dispatchToPage(boolean search, String query) {
		if (search && (query == null || query.trim().length() == 0)) {
			query = "";
			search = false;
		}
		// dispatch by the ordinal position of the current page type
		switch (currentScreen.ordinal()) {
			case 10:
				com.pelvino.triton.StarMessagesFragment.getInstance().search(search, query);
				break;
			case 17:
				ContactsPickerFragment.getInstance().setSearch(search, query);
				break;
			case 3:
			case 4:
			case 5:
				// For these positions the search goes to the remembered tab rather than the page
				// itself; tabs other than Calls, Chats and Contacts ignore it.
				switch (currentSubPage) {
					case Calls:
						com.pelvino.triton.CallsFragment.getInstance().search(search, query);
						break;
					case Chats:
						com.pelvino.triton.ChatsFragment.getInstance().setSearchQuery(search, query);
						break;
					case Contacts:
						com.pelvino.triton.ContactsFragment.getInstance().search(search, query);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Passes a search to the open chat view only while currentScreen is ChatView and a chat is
	 * open; a blank query becomes a cleared search, as in dispatchToPage.
	 */
	private void dispatchToChatView(boolean search, String query, boolean exact) {
		if (search && (query == null || query.trim().length() == 0)) {
			query = "";
			search = false;
		}
		switch (currentScreen) {
			case ChatView:
				if (com.pelvino.triton.ChatViewFragment.isChatOpen()) {
					ChatViewFragment.getInstance().setSearchQuery(search, query, exact);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true when currentScreen equals any of the given screens; with no arguments it
	 * returns false.
	 */
	public static boolean isCurrentPage(ChatData.Screen... types) {
		for (ChatData.Screen t : types) {
			if (currentScreen == t) return true;
		}
		return false;
	}


    /**
     * Clears the changed flag first, then reapplies the colors to the static fields and the bound
     * views.
     */
    private void applyTheme() {
        com.pelvino.triton.theme.ThemeManager.getInstance().setChanged(false);
        applyThemeColors();
        applyThemeColors2();
    }


	/**
	 * Applies the static colors to the bound views, so it must run after the views are found in
	 * onCreate and after applyThemeColors. The floating buttons get the primary color brightened
	 * by 0.25 as background and the selection color as icon tint.
	 */
	private void applyThemeColors2() {
		window = getWindow();
		window.addFlags(Integer.MIN_VALUE);
		window.setStatusBarColor(statusBarColor);
		toolbar.setBackgroundColor(primaryColor);
		bottomLayout.setBackgroundColor(statusBarColor2);
		titleText.setTextColor(iconColorLight);
		subtitleView.setTextColor(iconColorLight);
		bottomNavLayout.setBackgroundColor(statusBarColor2);
		addFab.setBackgroundTintList(ColorStateList.valueOf(com.pelvino.triton.apputils.BitmapUtils.brightenColor(getPrimaryColor(), 0.25)));
		audioFab.setBackgroundTintList(ColorStateList.valueOf(com.pelvino.triton.apputils.BitmapUtils.brightenColor(getPrimaryColor(), 0.25)));
		fabNewCall.setBackgroundTintList(ColorStateList.valueOf(com.pelvino.triton.apputils.BitmapUtils.brightenColor(getPrimaryColor(), 0.25)));
		addFab2.setBackgroundTintList(ColorStateList.valueOf(com.pelvino.triton.apputils.BitmapUtils.brightenColor(getPrimaryColor(), 0.25)));
		addFab.setImageTintList(ColorStateList.valueOf(selectedColor(true)));
		audioFab.setImageTintList(ColorStateList.valueOf(selectedColor(true)));
		fabNewCall.setImageTintList(ColorStateList.valueOf(selectedColor(true)));
		dialerFab.setBackgroundTintList(ColorStateList.valueOf(com.pelvino.triton.apputils.BitmapUtils.brightenColor(getPrimaryColor(), 0.25)));
		fabVoicemail.setBackgroundTintList(ColorStateList.valueOf(com.pelvino.triton.apputils.BitmapUtils.brightenColor(getPrimaryColor(), 0.25)));
		dialerFab.setImageTintList(ColorStateList.valueOf(selectedColor(true)));
		fabVoicemail.setImageTintList(ColorStateList.valueOf(selectedColor(true)));
		addFab2.setImageTintList(ColorStateList.valueOf(selectedColor(true)));
    }

    /**
     * Registers for the registrationComplete local broadcast only when the receiver exists and is
     * not registered yet; the flag keeps onResume and initGcmRegistration from registering it
     * twice.
     */
    private void registerRegistrationReceiver() {
		if((!isForegroundNotice)&&broadcastReceiver!=null){
			LocalBroadcastManager
					.getInstance(this)
					.registerReceiver(broadcastReceiver, new IntentFilter("registrationComplete"));
			isForegroundNotice = true;
		}
    }

    /**
     * Returns true only when Google Play services report success. A user-fixable problem shows the
     * library's error dialog with request code 9000; any other problem logs a line and finishes
     * this activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
				MainActivity.this.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Detaches the call state listener by listening for nothing; any exception is ignored so
     * finish can continue.
     */
    private void stopPhoneStateListener(){
		try{
	    	TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   		if(mgr!=null){
	    		if(phoneStateListener!=null){
	    			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    		}
	    	}
		}catch(Exception e){}
    }

	/**
	 * Builds an alert from confirmDialog, adding a title, message and each button only when its
	 * text is non-empty. Only the positive button acts: it unregisters the account through the SDK
	 * and shows a toast if that fails.
	 */
	private void showDialogFromInfo() {
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.getInstance());

		if(!TextUtils.isEmpty(confirmDialog.name)){
			builder.setTitle(confirmDialog.name);
		}

		if(!TextUtils.isEmpty(confirmDialog.subject)){
			builder.setMessage(confirmDialog.subject);
		}

		if(!TextUtils.isEmpty(confirmDialog.primaryLabel)) {
			builder.setPositiveButton(confirmDialog.primaryLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final MOCA_STATUS_CODE statusCode = Moca.instance().unregister();
					if(statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						com.pelvino.triton.apputils.ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("W106", "Try again later"),-1);
					}
				}
			});
		}
		if(!TextUtils.isEmpty(confirmDialog.secondaryLabel)){
			builder.setNegativeButton(confirmDialog.secondaryLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		if(!TextUtils.isEmpty(confirmDialog.restricted)){
			builder.setNeutralButton(confirmDialog.restricted, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		// The dialog is kept so dismissAlertDialog can close it when the activity pauses.
		activeDialog = builder.create();
		activeDialog.show();
	}

	/**
	 * Dismisses the kept alert if it is showing and drops the reference either way.
	 */
	private void dismissAlertDialog(){
		if(activeDialog!=null){
			if(activeDialog.isShowing()){
				activeDialog.dismiss();
			}
			activeDialog = null;
		}
	}


	/**
	 * Creates a new receiver for system events and registers it; the returned sticky intent,
	 * possibly null, decides later whether unregisterNetworkReceiver calls unregisterReceiver.
	 */
	private void registerNetworkReceiver(){
		lastActivityTime = System.currentTimeMillis();
		eventListener = new SystemEventReceiver(this);
        final IntentFilter theFilter = eventListener.createIntentFilter(true);
        // From Android O on, the receiver is registered as not exported, so only broadcasts from
        // this app or the system reach it.
        networkReceiverIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.registerReceiver(eventListener, theFilter, Context.RECEIVER_NOT_EXPORTED) : this.registerReceiver(eventListener, theFilter);
	}

	/**
	 * Unregisters only when registerReceiver returned a non-null intent, then clears both fields.
	 */
	private void unregisterNetworkReceiver(){
		if(networkReceiverIntent!=null){
			this.unregisterReceiver(eventListener);
		}
		networkReceiverIntent = null;
		eventListener = null;
	}
	/**
	 * Builds the key "nty_" + action + "_" + sId + "_" + sType, with null or empty parts as empty
	 * strings, and returns its hash. Example: ("wb", null, null) hashes "nty_wb__". The result
	 * depends on argument order, so a poster and a canceller must pass the same strings in the
	 * same positions.
	 */
	public static int buildNotificationId(String action, String sId, String sType) {
		sId = TextUtils.isEmpty(sId) ? "" : sId;
		sType = TextUtils.isEmpty(sType) ? "" : sType;
		action = TextUtils.isEmpty(action) ? "" : action;
		final String key = "nty_" + action + "_" + sId + "_" + sType;
		return key.hashCode();
	}
	/**
	 * In a dark theme returns selectedColorLight or selectedColorDark; in a light theme returns
	 * selectedColorLight or the primary color.
	 */
	public static int selectedColor(boolean light) {
		if (com.pelvino.triton.theme.ThemeManager.isDarkTheme()) {
			return light ? selectedColorLight : selectedColorDark;
		}
		return light ? selectedColorLight : primaryColor;
	}

	/**
	 * An empty target is never the user. Otherwise the target matches the session mobile number,
	 * or, when it contains "@", the full login id, and the local part when it does not.
	 */
	public static boolean isOwnAddress(String target) {
		if(!TextUtils.isEmpty(target)) {
			if (session.mobileNo.equals(target)) {
				return true;
			}
			else{
				return (target.contains("@")?session.getLoginId():session.getLocalPart()).equals(target);
			}
		}
		return false;
	}

	/**
	 * Looks for a meeting id in SM_ID, then customAppUri, then the part after the first "=" in the
	 * intent data. An existing meeting is reused; an unknown id gives null while the session is
	 * active and a new Meeting holding just the id otherwise. Any meeting returned is marked as
	 * opened from a link.
	 */
	public static ChatData.Meeting parseIntentTarget(Intent i) {
		if(i == null) return null;
		String callId = i.getStringExtra("SM_ID");
		if(callId == null) callId = i.getStringExtra("customAppUri");
		if(callId == null){
			Uri data = i.getData();
			if(data!=null){
				String local = data.toString();
				String []sub = local.split("=");
				if(sub!=null&&sub.length>=2){
					callId = sub[1];
				}
			}
		}
		ChatData.Meeting m = null;
		if(!TextUtils.isEmpty(callId)) {
			m = ChatManager.getInstance().findMeeting(callId);
			if(m == null) {
				if(session!=null&&session.IsActive){
					return m;
				}
				m = new ChatData.Meeting();
				m.id = callId;
			}
			m.openedFromLink = true;
		}
		return m;
	}



	/**
	 * Plain equality test against currentScreen.
	 */
	public static boolean isPage(ChatData.Screen type) {
		return currentScreen == type;
	}

	/**
	 * True only when both currentScreen and the argument are among Conferences, Calls, Chats and
	 * Contacts.
	 */
	public static boolean isTabPage(ChatData.Screen type) {
		switch (currentScreen) {
			case Conferences:
			case Calls:
			case Chats:
			case Contacts:

				switch (type) {
					case Conferences:
					case Calls:
					case Chats:
					case Contacts:

						return true;
				}
		}
		return false;
	}

	/**
	 * The five list tabs, including MyStatus; showScreen, goBack and the header use this to decide
	 * when the tab bar shows and when back returns to a tab.
	 */
	private boolean isListPage(ChatData.Screen type) {
		switch (type) {
			case Conferences:
			case Calls:
			case Chats:
			case Contacts:
			case MyStatus:
				return true;
		}
		return false;
	}



	/**
	 * Written in onCreate only after the duplicate launch and exit checks pass, so getInstance
	 * stays null for an activity that finishes at once.
	 */
	private static void setInstance(MainActivity activity) {
        MainActivity.instance = activity;
    }

    /**
     * Returns the app name stored by setAppName, or an empty string before that.
     */
    public static String getSessionId() {
        return appName;
    }

	public static int getPrimaryColor() {
        return primaryColor;
    }

	public static int getSurfaceColor() {
		return statusBarColor2;
	}
	public static int getStatusBarColor() {
		return statusBarColor;
	}
    public static int getSecondaryColor() {
        return secondaryColor;
    }

    public static int getPageBackgroundColor() {
        return pageBackgroundColor;
    }

    public static int getTextColor() {
        return iconColorLight;
    }

    public static int getAccentColor() {
        return accentColor2;
    }

    /**
     * A dark theme always uses black for the toolbar, whatever the stored primary color.
     */
    public static int getToolbarColor() {
        return com.pelvino.triton.theme.ThemeManager.isDarkTheme() ? Color.BLACK : primaryColor;
    }

	/**
	 * Picks a tab index from the screen's ordinal and then styles the four tab labels: the tab
	 * whose index matches is drawn bold in the text color, the others in light grey and regular
	 * type. An ordinal mapped to 5 leaves every tab grey; an unlisted ordinal highlights index 3,
	 * the contacts tab.
	 */
	private void updateTabStyles(ChatData.Screen currentScreen) {
		int selectedIndex = 0;

		// tab index by the ordinal position of the page type
		switch (currentScreen.ordinal()) {
			case 7:
				selectedIndex = 5;
				break;
			case 2:
				selectedIndex = 1;
				break;
			case 3:
				selectedIndex = 2;
				break;
			case 4:
				selectedIndex = 4;
				break;
			default:
				selectedIndex = 3;
				break;
		}

		// Any compound drawables on the labels are removed first, so only color and weight mark
		// the selected tab.
		conferenceTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
		recentTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
		contactsTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
		chatsTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

		conferenceTab.setTextColor(selectedIndex == 1 ? getTextColor() : Color.LTGRAY);
		recentTab.setTextColor(selectedIndex == 2 ? getTextColor() : Color.LTGRAY);
		contactsTab.setTextColor(selectedIndex == 3 ? getTextColor() : Color.LTGRAY);
		chatsTab.setTextColor(selectedIndex == 4 ? getTextColor() : Color.LTGRAY);

		conferenceTab.setTypeface(selectedIndex == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		recentTab.setTypeface(selectedIndex == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		contactsTab.setTypeface(selectedIndex == 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		chatsTab.setTypeface(selectedIndex == 4 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	/**
	 * With pop true, the top entry is removed first; then the new top is returned. An empty
	 * history gives (Chats, null), so back navigation falls back to the chat list.
	 */
	private ChatData.Pair2<ChatData.Screen,Object> popBackStack(boolean pop) {
		ChatData.Pair2<ChatData.Screen,Object> stack = new ChatData.Pair2<>(ChatData.Screen.Chats,null);
		int stackCount = screenHistory.size();
		if(stackCount !=0 && pop){
			screenHistory.remove(stackCount-1);
		}
		stackCount = screenHistory.size();
		if(stackCount !=0){
			stack = screenHistory.get(stackCount-1);
		}
		return stack;
	}


	/**
	 * The argument says whether the menu is currently open: true plays the close animations and
	 * hides the mini buttons, false shows them, and the main button rotates either way. onClick
	 * passes whether the chat button is visible, so each tap toggles the menu.
	 */
	private void animateFabs(boolean open) {
		addFab.startAnimation(open ? fabCloseAnimation : fabOpenAnimation);
		audioFab.startAnimation(open ? fabCloseAnimation : fabOpenAnimation);
		fabNewCall.startAnimation(open ? fabCloseAnimation : fabOpenAnimation);
		addFab2.startAnimation(open ? fabRotateAnticlockwiseAnimation : fabRotateBack);
		addFab.setClickable(!open);
		audioFab.setClickable(!open);
		fabNewCall.setClickable(!open);
		setFabVisibility(addFab, open ? View.GONE : View.VISIBLE);
		setFabVisibility(audioFab, open ? View.GONE : View.VISIBLE);
		setFabVisibility(fabNewCall, open ? View.GONE : View.VISIBLE);

		// The dialer and voicemail buttons take part only when the profile has PSTN enabled;
		// otherwise both are hidden.
		if (session.profile.isPstnEnabled)
		{
			// Voicemail shows when voicemail is enabled, or when it is disabled but ChatManager
			// has at least one item.
			boolean showVoiceMail = (session.profile.isVoicemailEnabled) ||
					((!session.profile.isVoicemailEnabled) && ChatManager.getInstance().getItems().size() > 0) ? true : false;
			if (showVoiceMail)
			{
				fabVoicemail.startAnimation(open ? fabCloseAnimation : fabOpenAnimation);
				fabVoicemail.setClickable(!open);
				setFabVisibility(fabVoicemail, open ? View.GONE : View.VISIBLE);
			}
			else if (open && fabVoicemail.getVisibility() == View.VISIBLE)
			{
				// When voicemail should not show but is visible while closing, it is animated away
				// so it does not stay behind the closed menu.
				fabVoicemail.startAnimation(fabCloseAnimation);
				fabVoicemail.setClickable(false);
				setFabVisibility(fabVoicemail, View.GONE);
			}

			dialerFab.startAnimation(open ? fabCloseAnimation : fabOpenAnimation);
			dialerFab.setClickable(!open);
			setFabVisibility(dialerFab, open ? View.GONE : View.VISIBLE);
		}
		else
		{
			setFabVisibility(dialerFab, View.GONE);
			setFabVisibility(fabVoicemail, View.GONE);
		}

	}

	/**
	 * Shows one ongoing notification listing up to five unread whiteboard invites, titled with the
	 * count when more than one; it uses the same "wb" id as buildNotification's whiteboard case,
	 * so the two replace each other.
	 */
	private void updateWhiteboardNotification(boolean show) {
		if (show) {
			List<String> pendingInvites = WhiteboardFragment.unreadSessionIds;
			if (pendingInvites != null && pendingInvites.size() != 0) {
				Intent intent = new Intent(this, PendingIntentNotification.class);
				intent.putExtra("NTY_STYPE", "wbim");
				intent.putExtra("NTY_SID", "wbim");
				// The request code equals the notification id, keeping this pending intent apart
				// from those of other notifications.
				int notificationId = buildNotificationId("wb", null, null);
				PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
				int size = WhiteboardFragment.unreadSessionIds.size();
				String title = size > 1 ? "WhiteBoard (" + size + ")" : "WhiteBoard";
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
				builder.setContentTitle((CharSequence) title);
				builder.setContentText((CharSequence) null);
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
				// list at most five invites
				int count = Math.min(size, 5);
				for (int i = 0; i < count; i++) {
					ChatData.WhiteboardSession invite = WhiteboardFragment.findSession(WhiteboardFragment.unreadSessionIds.get(i));
					if (invite != null) {
						inboxStyle.addLine(">>" + invite.sessionName);
					}
				}
				builder.setContentIntent(contentIntent);
				builder.setOngoing(true);
				builder.setAutoCancel(false);
				builder.setSmallIcon(AppUtils.getAppIconRes());
				notificationManager.notify(notificationId, builder.build());
				return;
			}
		} else if (notificationManager == null) {
			return;
		}
		// Reached when show is false or there are no unread invites; the whiteboard notification
		// is removed.
		notificationManager.cancel(buildNotificationId("wb", null, null));
	}

	/**
	 * Dismisses the start menu and restores the remembered tab, as showStartMenu(false) does.
	 */
	public void toggleStatusIndicator() {
		this.showStartMenu(false);
	}

	/**
	 * Re-runs menu preparation on the stored menu; before the first onPrepareOptionsMenu call that
	 * menu is null.
	 */
	public void refreshOptionsMenu() {
		onPrepareOptionsMenu(optionsMenu);
	}

	/**
	 * Only refreshes the floating buttons for the current screen.
	 */
	public void reloadCurrentPage() {
		updateFabVisibility(currentScreen);

	}



	/**
	 * Clears the window background so only the fragment container's color shows behind pages.
	 */
	public void applyWindowBackground() {
		fragmentContainer.setBackgroundColor(getPageBackgroundColor());
		this.getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Updates the launcher badge on every call, but changes the tab titles only while a list page
	 * is showing.
	 */
	public void updateTabLabels() {
		BadgeHelper.update(this, ChatManager.getInstance().getTotalUnread());

		if(!isListPage(currentScreen)) return;
		int malCount = com.pelvino.triton.apputils.AppPrefs.getInt(-1, "RECENT_COUNT", 0);
		int unreadCount = com.pelvino.triton.apputils.AppPrefs.getInt(-1, "UNREAD_CHAT_COUNT", 0);
		// Counts above 99 show as "99+". Example: 150 missed calls give "Recent (99+)", and 0
		// gives plain "Recent".
		if (malCount > 0) {
			recentTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("V11","Recent") + " (" + (malCount > 99 ? "99+" : malCount) + ")");
		} else {
			recentTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("V11","Recent"));
		}

		if (unreadCount > 0) {
			// The session's unread flag follows the stored count, so other code can check
			// unreadChats without reading preferences.
			if(!session.unreadChats) {
				session.unreadChats = true;
			}
			chatsTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("V12","Chats") + " (" + (unreadCount > 99 ? "99+" : unreadCount) + ")");
		} else {
			session.unreadChats = false;
			chatsTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("V12","Chats"));
		}
		contactsTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("V13","Contacts"));
		conferenceTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("D92","Conference"));
	}


	/**
	 * Turns the contacts tab into a My Status tab and shows the dot icon next to it.
	 */
	public void showMyStatusTab() {
		contactsTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("","My Status"));
		statusIcon.setVisibility(View.VISIBLE);
	}


	/**
	 * Shows a plain header with the app's session id as title and the user's display name as
	 * subtitle, with the image parts hidden.
	 */
	public void openOwnChat(){
		this.resetHeader(-1,true,getSessionId(),session.displayName);
	}
	/**
	 * Ends the activity through exitApp, so a later onCreate sees the EXIT state.
	 */
	public void refreshLayout() {
		exitApp();
	}


	public void cancelAllNotifications() {
		notificationManager.cancelAll();
	}

	public void hideNavigation(){
		openHomeTab(false);
	}


	/**
	 * Dismisses and drops the contact popup so a new one can replace it.
	 */
	public void releaseCallController(){
		if(contactPopup!=null) {
			contactPopup.dismiss();
			contactPopup = null;
		}
	}

	public androidx.fragment.app.FragmentManager getFragmentManagerCompat() {
		return getSupportFragmentManager();
	}

	/**
	 * Acts on the push payload read by handleFcmIntent after clearing the push notifications:
	 * several pending chats open the chat list, a chat push opens that chat, a whiteboard push
	 * opens the whiteboard with a new session, and a missed-call push opens the calls tab.
	 */
	public void handlePendingPushIntent() {
		MyFirebaseMessagingService.cancelAllNotifications();
		// The count defaults to -1 when the extra was missing, so only an explicit count above 1
		// chooses the list.
		if(fcmMessage.getPendingCount() > 1) {
			getInstance().openConversation(ChatData.Screen.Chats);
		}else if(fcmMessage.isImType()){
			String id;
			if(fcmMessage.isGroup()) {
				id = fcmMessage.getGroupId();
				// An empty id returns before reset, so the payload stays in fcmMessage.
				if(TextUtils.isEmpty(id)) return;
				fcmMessage.reset();
				id = ChatManager.toGroupId(id);
				// A group without an active call is only remembered in pendingChatId; the chat
				// view opens directly only when the group has one.
				if(ChatManager.getInstance().getActiveCall(id) == null) {
					pendingChatId = id;
					return;
				}
			}else {
				id = fcmMessage.getFrom();
				if(TextUtils.isEmpty(id)) return;
				fcmMessage.reset();
				ChatData.Contact c = ChatManager.getInstance().getContactByNumber(id);
				if(c == null) return;
			}
			getInstance().showMessage(id);
		}else if(fcmMessage.isWhiteboardType()) {
			String id;
			ChatData.Contact c = null;
			ChatData.CallSession call;
			// Types starting with "group" create the session with the group id; other types use
			// the sender's mobile number. Either way a missing contact ends the method.
			if(fcmMessage.getType().startsWith("group")) {
				id = fcmMessage.getGroupId();
				id = ChatManager.toGroupId(id);
				c = ChatManager.getInstance().getContactByNumber(id);
				if(c == null) return;
				getInstance().showScreen(ChatData.Screen.Whiteboard, c);
				// The session is created after the whiteboard screen is shown and is filled with
				// the contact's name, photo and WB media type before being added.
				call = ChatManager.getInstance().createSession(c.groupId,c.displayName,true);
				call.sessionId = c.groupId;
				id = c.groupId;
			}else {
				id = fcmMessage.getFrom();
				c = ChatManager.getInstance().getContactByNumber(id);
				if(c == null) return;
				getInstance().showScreen(ChatData.Screen.Whiteboard, c);
				call = ChatManager.getInstance().createSession(c.mobileNo,c.displayName,true);
				call.sessionId = c.mobileNo;
				id = c.mobileNo;
			}
			call.number = id;
			call.displayName = c.displayName;
			call.photoUri = c.photoUri;
			call.mediaType = ChatData.CallMediaType.WB;
			ChatManager.getInstance().addSession(call);
		}else  if(fcmMessage.getType().equals("missed")){
			// Reached only when no earlier branch matched the payload.
			getInstance().openConversation(ChatData.Screen.Calls);
		}
	}

	public com.pelvino.triton.fcm.ChatMessage getFcmMessage() {
		return fcmMessage;
	}


    /**
     * Creates the registration result receiver, registers it, and starts the registration service
     * only when Play services are available.
     */
    public void initGcmRegistration() {
        broadcastReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = null;
                // The receiver checks only the stored sentTokenToServer flag and shows a toast
                // when it is false.
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false)) {
                    error = "GCM registration is failed";
                }

                if (!TextUtils.isEmpty(error)) {
                    ToastHelper.showOnMainThread(error, -1);
                }
            }
        };
        registerRegistrationReceiver();
        if (checkPlayServices()) {
            // Any exception from starting the service is logged, and registration is then not
            // attempted.
            try {
                Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                startService(intent);
            } catch (Exception ex) {
                AppLogger.logError(TAG, ex);
            }
        }
    }

    /**
     * Empty callback; it does nothing.
     */
    public void onGcmComplete()
    {

    }

    /**
     * Returns OK at once when a previous initialize succeeded and clearListener is false.
     * Otherwise it makes a new event handler when none exists or when forceRefresh is set,
     * initializes the SDK with it, and records the outcome in lastTabIndex. Example: onStart's
     * initMoca(true, false) always initializes and keeps the existing handler.
     */
    public MOCA_STATUS_CODE initMoca(boolean clearListener, boolean forceRefresh) {
        if (!clearListener && lastTabIndex == 1) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        if (forceRefresh || mocaListener == null) {
            mocaListener = new MocaEventHandler();
        }
        MOCA_STATUS_CODE initialize = Moca.instance().initialize(mocaListener);
        boolean ok = initialize == MOCA_STATUS_CODE.MOCA_STATUS_OK;
        // 1 marks success and 0 failure; onStart reads a value above 0 as an SDK already running.
        lastTabIndex = ok ? 1 : 0;
        return initialize;
    }

    /**
     * Shows a round avatar in the toolbar: decoded from the file path when it is an image, else
     * from the URL, else from imageRes. A default image is replaced by initials or tinted to the
     * theme, and the presence dot and blocked icon follow selectedBuddy.
     */
    public void updateHeader(int imageRes, String path, String url, boolean colored, String username, String displayName) {
        boolean showPresence = true;
        // With no resource, no path and no URL, the image area is hidden and the home icon turned
        // off.
        if (imageRes == -1 && TextUtils.isEmpty(path) && url == null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            headerLayout2.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            return;
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        int iconSize = (int) getResources().getDimension(com.mursal.R.dimen.fragment_header_icon_size);
        boolean loadDefault = false;
        Bitmap bitmap = null;

        // The bitmap is decoded at the header icon size to keep memory use down.
        if (BitmapUtils.isImageFile(path)) {
            bitmap = BitmapUtils.decodeSampledFile(path, iconSize, iconSize);
        } else if (!TextUtils.isEmpty(url)) {
            bitmap = BitmapUtils.loadScaledBitmapFromUri(Uri.parse(url), iconSize, iconSize, -1);
        }

        // A null image from path or URL falls back to the resource, and loadDefault records the
        // fallback for the styling below.
        if (bitmap == null) {
            bitmap = BitmapUtils.decodeSampledResource(imageRes, iconSize, iconSize);
            loadDefault = true;
        }

        if (bitmap == null) {
            headerLayout2.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            return;
        }

        headerLayout2.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);

        if (selectedBuddy != null && selectedBuddy.isBlocked) {
            blockedIcon.setVisibility(View.VISIBLE);
        }else{
            blockedIcon.setVisibility(View.GONE);
        }

        // makeCircular uses the bitmap's own width as the diameter.
        Bitmap roundImage = BitmapUtils.makeCircular(bitmap, bitmap.getWidth());
        iconView.setImageBitmap(roundImage);

        // With a selected contact, the presence indicator shows only when colored is false;
        // without one, it shows unless colored.
        if (selectedBuddy != null) {
            if (colored) {
                showPresence = false;
            }
            AppUtils.setPresenceIndicator(showPresence, selectedBuddy.isContactVisible(), contentView, displayName);
        } else {
            AppUtils.setPresenceIndicator(!colored, true, contentView, displayName);
        }

        // With the default image, a group (selectedBuddy set and colored) gets a circle frame,
        // while others show initials when the username gives any, or the plain icon otherwise.
        if (loadDefault) {
            if (selectedBuddy == null || !colored) {
                if (TextUtils.isEmpty(ChatData.getInitials(username))) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setBackground(null);
                    if (!ThemeManager.isDarkTheme()) {
                        iconView.setColorFilter(getPageBackgroundColor());
                    }
                    charText.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.GONE);
                    charText.setText(ChatData.getInitials(username));
                    charText.setVisibility(View.VISIBLE);
                    if (!ThemeManager.isDarkTheme()) {
                        charText.setTextColor(getPageBackgroundColor());
                        Drawable background = charText.getBackground();
                        if (background instanceof GradientDrawable) {
                            ((GradientDrawable) background).setColor(getStatusBarColor());
                        } else {
                            charText.setBackgroundColor(getStatusBarColor());
                        }
                    }
                }
                // The literal "Blast message" username hides the presence view.
                if ("Blast message".equals(username)) {
                    contentView.setVisibility(View.GONE);
                }
            } else {
                iconView.setColorFilter(selectedColor(true));
                iconView.setBackgroundResource(com.mursal.R.drawable.group_circle_main);
                if (!ThemeManager.isDarkTheme()) {
                    Drawable background2 = iconView.getBackground();
                    if (background2 instanceof GradientDrawable) {
                        ((GradientDrawable) background2).setStroke(ScreenUtils.dpToPx(2), getStatusBarColor());
                    }
                }
            }
        } else {
            iconView.setBackground(null);
            iconView.setColorFilter(null);
            charText.setVisibility(View.GONE);
        }
    }



    /**
     * A non-zero mode refreshes the whiteboard notification when the notification manager exists,
     * and with show set opens the invite dialog, creating it on first use. Any other combination
     * dismisses and drops the dialog; onPause calls it with (-1, false).
     */
    public void showProgress(int mode, boolean show) {
        if(notificationManager != null){
            updateWhiteboardNotification(mode != 0);
        }
        if(show && mode != 0){
            if (whiteboardInviteDialog == null) {
                whiteboardInviteDialog = new WhiteboardInviteDialog(getInstance());
            }
            whiteboardInviteDialog.loadInvites();
            whiteboardInviteDialog.show();
        }else if (whiteboardInviteDialog != null) {
            if (whiteboardInviteDialog.isShowing()) {
                whiteboardInviteDialog.dismiss();
            }
            whiteboardInviteDialog = null;
        }
    }

    /**
     * Sets the title and subtitle, turns off the home icon and hides the avatar; with hideHeader
     * every image part of the header is hidden as well. The type argument is not read.
     */
    public void resetHeader(int type, boolean hideHeader, String title, String subtitle){
        setHeader(title, subtitle);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.avatarView.setVisibility(View.GONE);
        if (hideHeader) {
            this.headerLayout2.setVisibility(View.GONE);
            this.iconView.setVisibility(View.GONE);
            this.charText.setVisibility(View.GONE);
            this.contentView.setVisibility(View.GONE);
            this.blockedIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Turns each system or notification-action broadcast into an event code and handles it;
     * several cases post their work to uiHandler so the notification or activity started first can
     * settle. The NTY_* extras carry the notification id, push type, user, session and group that
     * buildNotification put on the intent.
     */
    @Override
    public void onEvent(Context context, final Intent intent) {
        final int id = intent.getIntExtra("NTY_ID", -1);
        final String stype = intent.getStringExtra("NTY_STYPE");
        final String user = intent.getStringExtra("NTY_USER");
        final String sid = intent.getStringExtra("NTY_SID");
        final String groupId = intent.getStringExtra("NTY_GROUP_ID");
        final boolean isGroup = intent.getBooleanExtra("NTY_IS_GROUP", false);

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // 65535 matches no case below, so an unknown action reaches default and returns.
        char event = 65535;
        switch (action) {
            case "android.bluetooth.adapter.action.STATE_CHANGED":
                event = 8;
                break;
            case "android.intent.action.LOCALE_CHANGED":
                event = 5;
                break;
            case "android.intent.action.SCREEN_ON":
                event = 1;
                break;
            case "android.intent.action.SCREEN_OFF":
                event = 0;
                break;
            case "android.intent.action.HEADSET_PLUG":
                event = 2;
                break;
            case "android.location.PROVIDERS_CHANGED":
                event = 15;
                break;
            case "CALLBACK":
                event = 14;
                break;
            case "MARKASREAD":
                event = 13;
                break;
            case "NOTIFICATIONDISMISS":
                event = 12;
                break;
            case "CHATMSGREPLY":
                event = 11;
                break;
            case "AVCALLREJECT":
                event = 10;
                break;
            case "AVCALLACCEPT":
                event = 9;
                break;
            case "android.media.ACTION_SCO_AUDIO_STATE_UPDATED":
                event = 7;
                break;
            case "android.media.AUDIO_BECOMING_NOISY":
                event = 6;
                break;
            case "android.media.RINGER_MODE_CHANGED":
                event = 4;
                break;
            case "android.net.conn.CONNECTIVITY_CHANGE":
                event = 3;
                break;
        }
        // Screen off marks the activity busy and stops any incoming call ringing.
        switch (event) {
            case 0:
                isBusy = true;
                ChatManager.getInstance().stopIncomingCall(null);
                return;
            case 1:
                isBusy = false;
                if (ChatManager.getInstance().hasActiveCall()) {
                    // When the screen comes on during an active call, MainActivity is started
                    // again with two intent flags so the call can be shown.
                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                    intent2.addFlags(67108864);
                    intent2.addFlags(268435456);
                    startActivity(intent2);
                    return;
                }
                return;
            case 2:
                // The headset state becomes the shared audio route; showChatNotification treats
                // route 1 as a reason to play no built-in tone.
                int headsetState = intent.getIntExtra("state", -1);
                CallManager.audioRoute = headsetState;
                if (headsetState == 0 || headsetState == 1) {
                    Moca.instance().updateBroadcastReceiver(intent);
                }
                if (ChatManager.getInstance().hasActiveSession()) {
                    for (String sessionId : ChatManager.getInstance().getSessionIds()) {
                        ChatData.CallSession findSession = ChatManager.getInstance().findSession(sessionId, sessionId);
                        if (findSession.isInProgress()) {
                            // Only sessions that have the speaker on are changed: the speaker is
                            // set to (state == 0) and the flag updated on success. Example:
                            // plugging a headset in (state 1) during a speaker call turns the
                            // speaker off.
                            if (findSession.isSpeakerOn && Moca.instance().setSpeakerphoneOn(headsetState == 0) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                findSession.isSpeakerOn = headsetState == 0;
                            }
                            if (CallViewFragment.isCallShowing(findSession.callId)) {
                                CallViewFragment.getInstance().refreshHeader();
                            }
                        }
                    }
                    return;
                }
                return;
            case 3:
                // The networkInfo extra must be present; isAppRunning follows whether its state is
                // CONNECTED before the SDK is told.
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get("networkInfo");
                NetworkInfo.State state = networkInfo.getState();
                isAppRunning = state == NetworkInfo.State.CONNECTED;
                Moca.instance().updateBroadcastReceiver(intent);
                return;
            case 6:
            case 7:
            case 8:
                Moca.instance().updateBroadcastReceiver(intent);
                return;
            case 5:
                // The locale change reads the display language and marks the language utilities
                // ready.
                Locale locale = Locale.getDefault();
                locale.getDisplayLanguage();
                LanguageUtils.markReady();
                return;
            case 9:
            case 10:
                // Accept starts PendingIntentNotification with the caller details and then, 350 ms
                // later, accepts or joins only if the needed permissions are already granted: the
                // microphone for audio, and camera plus microphone when the type contains "video".
                AppUtils.handleIntent(TAG + "=>onAppBroadcastReceive", intent);
                if (action.equals("AVCALLACCEPT")) {
                    notificationManager.cancel(id);
                    Intent intent3 = new Intent(getApplicationContext(), PendingIntentNotification.class);
                    intent3.putExtra("NTY_USER", user);
                    intent3.putExtra("NTY_STYPE", stype);
                    intent3.putExtra("NTY_SID", sid);
                    startActivity(intent3);
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!stype.contains("video")) {
                                if (PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
                                    if (stype.contains("group")) {
                                        Moca.instance().conferenceJoin(sid, stype.contains("video"));
                                    } else {
                                        Moca.instance().callAccept(sid);
                                    }
                                }
                            } else if (PermissionHelper.checkPermission(Permission.CAMERA, false) && PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
                                if (stype.contains("group")) {
                                    Moca.instance().conferenceJoin(sid, stype.contains("video"));
                                } else {
                                    Moca.instance().callAccept(sid);
                                }
                            }

                        }
                    }, 350);
                    return;
                }
                // Reject waits 10 ms, then removes the notification. An unknown session is
                // rejected through the SDK and its sound stopped; a known one is rejected here
                // only when no call view exists or the call view does not handle the "reject"
                // event, and is then ended as Rejected.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        notificationManager.cancel(id);
                        ChatData.CallSession call = ChatManager.getInstance().findSession(sid, null);
                        if (call == null) {
                            Moca.instance().callReject(sid);
                            AudioPlaybackManager.getInstance().stopSound(sid, "audio");
                            return;
                        }
                        CallViewFragment callViewFragment = CallViewFragment.getInstance();
                        if (callViewFragment != null ? !callViewFragment.handleRemoteEvent(sid, "reject") : true) {
                            Moca.instance().callReject(sid);
                            AudioPlaybackManager.getInstance().stopSound(call.sessionId, "audio");
                            call.state = ChatData.CallState.Rejected;
                            ChatManager.getInstance().endSession(call.sessionId);
                        }
                    }
                }, 10);
                return;
            case 11:
                // The reply runs 250 ms later. Without a network it shows a toast and drops the
                // notification; with an active session it sends the text as a group or direct
                // message.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        // The reply text is read from the RemoteInput results under CHATMSGREPLY
                        // and converted to a String.
                        String replyText = "" + SystemEventReceiver.getExtraCharSequence(intent, "CHATMSGREPLY");

                        // isAppRunning holds the connectivity state here, so a reply without
                        // network is not attempted.
                        if(!isAppRunning){
                            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W116", "Unable to send. Try again later."), -1);
                            if(notificationManager != null) {
                                notificationManager.cancel(id);
                            }
                        }else {
                            if (session.IsActive) {
                                StringBuffer messageId = new StringBuffer();
                                MOCA_STATUS_CODE result;

                                if(isGroup){
                                    result = Moca.instance().sendGroupIM(replyText, groupId, "", messageId);
                                }else {
                                    result = Moca.instance().sendIM(replyText, user, "", messageId);
                                }

                                if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    ChatMessage chatMessage = new ChatMessage();
                                    chatMessage.isGroup = isGroup;
                                    if(isGroup){
                                        chatMessage.gid = groupId;
                                        chatMessage.number = user;
                                    }else {
                                        chatMessage.applyContact(ChatManager.getInstance().getContactByNumber(user));
                                    }
                                    chatMessage.id = messageId.toString();
                                    chatMessage.text = replyText;
                                    chatMessage.time = System.currentTimeMillis();
                                    chatMessage.type = MessageType.Msg;
                                    chatMessage.messageStatus = MessageStatus.Sending;
                                    // A sent reply is added locally with Sending status so the
                                    // chat shows it before the server confirms.
                                    ChatManager.getInstance().addMessage(chatMessage, false);

                                    String threadId = user;
                                    if(isGroup){
                                        threadId = ChatManager.toGroupId(groupId);
                                    }

                                    // Sending a reply also marks the whole thread read, using a
                                    // copy of its message list; the thread key is the user number,
                                    // or the group id converted by toGroupId.
                                    ChatData.GroupFlagHolder chatThread = ChatManager.getInstance().findChat(threadId);
                                    ArrayList<ChatMessage> unread = new ArrayList<>(chatThread.messages);
                                    markMessagesAsRead(unread, isGroup, groupId, user, chatThread);

                                    // A notification that already lists messages gets the reply
                                    // appended and is rebuilt 500 ms later so the reply shows in
                                    // it; otherwise the notification is removed.
                                    if (pendingMessages.get(id) != null) {
                                        addItemForType(id, chatMessage);
                                        uiHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                buildNotification(chatMessage.id, isGroup ? "gim" : "im", chatMessage.number, chatMessage.gid, false);
                                            }
                                        }, 500);
                                    } else if(notificationManager != null){
                                        notificationManager.cancel(id);
                                    }
                                } else {
                                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W116", "Unable to send. Try again later."), -1);
                                }
                            }
                        }
                    }
                }, 250);
                return;
            case 12:
                // The user swiped the notification away, so its list of shown messages is dropped.
                clearPending(id);
                return;
            case 13:
                // Mark as read removes the notification and its message list after 250 ms, then
                // marks every message of the thread read.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        notificationManager.cancel(id);
                        clearPending(id);

                        String threadId = user;
                        if(isGroup){
                            threadId = ChatManager.toGroupId(groupId);
                        }

                        ChatData.GroupFlagHolder chatThread = ChatManager.getInstance().findChat(threadId);
                        ArrayList<ChatMessage> unread = new ArrayList<>(chatThread.messages);
                        markMessagesAsRead(unread, isGroup, groupId, user, chatThread);
                    }
                }, 250);
                return;
            case 14:
                // Call back opens PendingIntentNotification first, then after 250 ms starts a call
                // to the contact. NTY_MSTYPE holds the original call type, and a value containing
                // "video" makes it a video call.
                Intent intent4 = new Intent(getApplicationContext(), PendingIntentNotification.class);
                intent4.putExtra("NTY_USER", user);
                intent4.putExtra("NTY_STYPE", stype);
                intent4.putExtra("NTY_SID", sid);
                startActivity(intent4);
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        notificationManager.cancel(id);
                        String mediaStreamType = intent.getStringExtra("NTY_MSTYPE");
                        Contact contact = ChatManager.getInstance().getContactByNumber(user);
                        if (mediaStreamType != null && contact != null) {
                            boolean isVideo = mediaStreamType.toLowerCase().contains("video");
                            CallManager.startCall(contact.mobileNo, isVideo, false, "normal");
                        }
                    }
                }, 250);
                return;
            // A change of location providers reloads an active map when fine location is granted,
            // and in that case also refreshes the location.
            case 15:
                boolean mapActive = ContactMapFragment.isMapActive();
                boolean hasPermission = PermissionHelper.checkPermission(Permission.ACCESS_FINE_LOCATION, false);
                if (mapActive && hasPermission) {
                    ContactMapFragment.getInstance().loadMap(LocationService.isLocationEnabled());
                }
                if (hasPermission) {
                    CallManager.updateLocation(true, 3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Any earlier contact popup is dismissed first so only one is showing.
     */
    public void startChat(Context context, Contact contact, String pageName) {
        releaseCallController();
        contactPopup = new ContactPopup(context, contact, pageName);
        contactPopup.show();
    }

    public void startGroupChat(Context context, Contact contact, String pageName, Meeting meeting) {
        releaseCallController();
        contactPopup = new ContactPopup(context, contact, pageName, meeting);
        contactPopup.show();
    }

    public void setCurrentContact(Contact contact) {
        selectedBuddy = contact;
    }

    /**
     * Only standard message types are tracked. The message is taken out of its notification's
     * list; an emptied list cancels the notification, and any other list rebuilds it without the
     * message.
     */
    public void removeMessage(ChatMessage chatMessage) {
        if(chatMessage.isStandardType()){
            String messageType = chatMessage.isGroup ? "gim" : "im";
            // The id is built from (number or group id, "im" or "gim", group id) in that order.
            int id = buildNotificationId(chatMessage.isGroup ? chatMessage.gid : chatMessage.number, messageType, chatMessage.gid);
            List<ChatMessage> pending = pendingMessages.get(id);

            if (pending != null && pending.size() > 0) {
                pending.remove(chatMessage);
                if (pending.size() == 0) {
                    cancelNotification(id);
                } else {
                    buildNotification("", messageType, chatMessage.number, chatMessage.gid, false);
                }
            }
        }
    }

    public void openConversation(Screen nextScreen) {
        showScreen(nextScreen, null);
    }


    // Display screen with required data
    public void showScreen(ChatData.Screen screen, Object data) {

        try {

            // A theme change since the last page is applied before the new page is built.
            if (ThemeManager.getInstance().isChanged()) {
                applyTheme();
            }

            // Asking for Registration while it already shows does nothing, so its state is not
            // reset.
            if (screen == ChatData.Screen.Registration && screen == MainActivity.currentScreen) {
                return;
            }

            // Store the previous screen
            ChatData.Screen previousScreen = MainActivity.currentScreen;

            // The tab styling is applied before the switch so the tab bar reflects the request
            // even for screens that return early.
            updateTabStyles(screen);

            switch (screen) {

                case Conferences:

                    // Start new conference
                    showStartMenu(true);

                    // Conferences opens the start menu instead of a page: the current tab is kept
                    // in pendingSection for showStartMenu(false) to restore, and the method
                    // returns without touching the fragment or the history.
                    pendingSection = currentSubPage;
                    currentSubPage = screen;

                    updateTabStyles(screen);
                    return;
                case Calls:

                    // Update the last seen time on recents
                    AppPrefs.setString(-1, "LAST_RECENT_SEEN_TIME",
                            "" + System.currentTimeMillis());

                    // Reset the missed items
                    AppPrefs.setInt(-1, "RECENT_COUNT", 0);

                    // Opening the calls tab marks the recents as seen and resets the missed
                    // counter, so the badge clears.
                    currentFragment = new CallsFragment();
                    currentSubPage = screen;
                    break;
                case Chats:
                    currentFragment = new ChatsFragment();
                    currentSubPage = screen;
                    break;
                case Contacts:
                    currentFragment = new ContactsFragment();
                    currentSubPage = screen;
                    break;
                case MyStatus:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusFragment();
                    currentSubPage = screen;
                    break;
                case ContactMap:
                    currentFragment = new ContactMapFragment();
                    ContactMapFragment.setPendingSelection(data);
                    break;
                case Settings:
                    currentFragment = new SettingsFragment();
                    ((SettingsFragment) currentFragment).applyArguments(data);
                    break;
                case Input:
                    currentFragment = new UserInputFragment();
                    ((UserInputFragment) currentFragment).setData(data);
                    break;
                case PredefinedText:
                    currentFragment = new PredefinedFragment();
                    break;
                case Dialer:
                    currentFragment = new DialerFragment();
                    ((DialerFragment) currentFragment).setArgument(data);
                    break;
                case Status:
                    currentFragment = new StatusFragment();
                    break;
                case Profile:
                    // Profile and BuddyProfile start other activities and make no new fragment, so
                    // the steps below run with whatever fragment currentFragment already holds.
                    startActivity(new Intent(this, ProfileActivity.class));
                    break;
                case ProfileFullImage:
                    currentFragment = new ProfileImageFragment();
                    ((ProfileImageFragment) currentFragment).setProfile(data);
                    break;
                case BuddyProfile:
                    openBuddyProfile(data);
                    break;
                case Gallery:
                    currentFragment = new GalleryFragment();
                    ((GalleryFragment) currentFragment).setFolderFromEvent(data);
                    break;
                case ProfileGallery:

                    // The tab in use before the gallery is kept in pendingSection unless the
                    // gallery was already the tab.
                    if (currentSubPage != ChatData.Screen.ProfileGallery) {
                        pendingSection = currentSubPage;
                    }

                    currentSubPage = screen;
                    currentFragment = new TabsFragment();
                    ((TabsFragment) currentFragment).setPage(currentSubPage);
                    break;
                case StarMessages:
                    currentFragment = new StarMessagesFragment();
                    break;
                case MyStatusPlayer:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusPlayerFragment();
                    ((com.pelvino.triton.mystatus.MyStatusPlayerFragment) currentFragment).setStatusSource(data);
                    break;
                case MyStatusViewer:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusViewerFragment();
                    ((com.pelvino.triton.mystatus.MyStatusViewerFragment) currentFragment).readArguments(data);
                    break;
                case ConfPartyList:
                    currentFragment = new ConfPartyListFragment();
                    ((ConfPartyListFragment) currentFragment).setConferenceId(data);
                    break;
                case GroupParticipants:
                    currentFragment = new GroupParticipantsFragment();
                    ((GroupParticipantsFragment) currentFragment).setGroup(data);
                    break;
                case JoinMeeting:
                    currentFragment = new JoinMeetingFragment();
                    break;
                case MyStatusPreview:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusPreviewFragment();
                    break;
                case MyStatusUpdate:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusUpdateFragment();
                    break;
                case MyStatusCompose:
                    currentFragment = new com.pelvino.triton.mystatus.ComposeFragment();
                    ((com.pelvino.triton.mystatus.ComposeFragment) currentFragment).setInitialData(data);
                    break;
                case MyStatusCrop:
                    com.pelvino.triton.mystatus.MyStatusCropFragment cropFrag =
                            new com.pelvino.triton.mystatus.MyStatusCropFragment();
                    currentFragment = cropFrag;
                    cropFrag.readArguments(data);
                    break;
                case MediaViewer:
                    currentFragment = new MediaViewerFragment();
                    ((MediaViewerFragment) currentFragment).setMediaData(data);
                    break;
                case CallView:
                    // The floating video overlay is hidden while the full call view shows; goBack
                    // shows it again through onLeaveSessionView.
                    VideoOverlayManager.setOverlayVisible(false);
                    currentFragment = new CallViewFragment();
                    ((CallViewFragment) currentFragment).setInstanceArgument(data);
                    break;
                case ChatView:
                    currentFragment = new ChatViewFragment();
                    ((ChatViewFragment) currentFragment).setContact(data);
                    break;
                case GeoMapView:
                    currentFragment = new GeoMapFragment();
                    ((GeoMapFragment) currentFragment).setItems(data);
                    break;
                case ContactsPicker:
                    currentFragment = new ContactsPickerFragment();
                    ((ContactsPickerFragment) currentFragment).setPickerArguments(data);
                    break;
                case About:
                    currentFragment = new AboutFragment();
                    break;
                case Registration:
                    currentFragment = new RegistrationFragment();
                    ((RegistrationFragment) currentFragment).setUser(data);
                    break;
                case DocShare:
                    currentFragment = new ContactData();
                    ((ContactData) currentFragment).setDocShare(data);
                    break;
                case CreateMeeting:
                    currentFragment = new CreateMeetingFragment();
                    ((CreateMeetingFragment) currentFragment).setMeeting(data);
                    break;
                case ActiveSessions:
                    currentFragment = new SessionListFragment();
                    ((SessionListFragment) currentFragment).setArguments(data);
                    break;
                case Whiteboard:
                    currentFragment = new com.pelvino.triton.whiteboard.WhiteboardFragment();
                    ((com.pelvino.triton.whiteboard.WhiteboardFragment) currentFragment).setChatInfo(data);
                    break;
                case DoNotDisturb:
                    currentFragment = new DoNotDisturbFragment();
                    break;
                case ScreenShare:
                    currentFragment = new ScreenShareFragment();
                    ((ScreenShareFragment) currentFragment).bindSession(data);
                    break;
                case ClubbedImages:
                    currentFragment = new ClubbedImagesFragment();
                    ((ClubbedImagesFragment) currentFragment).setChatData(data);
                    break;
                case Recordings:
                    currentFragment = new RecordingsFragment();
                    break;
                case VisualVoiceMail:
                    currentFragment = new VoiceMailFragment();
                    break;
                case AddPersonalContact:
                    currentFragment = new AddPersonalContactFragment();
                    break;
                case Meetings:
                    currentFragment = new MeetingsFragment();
                    break;
                default:
                    break;
            }

            // A null fragment only happens before the first page was built; it falls through to
            // the toast below.
            if (currentFragment != null) {

                // Pages with these positions in the screen list start a fresh history
                switch (screen.ordinal()) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        // Screens at these ordinal positions start a fresh history and tell the
                        // video overlay to use its top offset; all others clear the offset and
                        // keep the history.
                        screenHistory.clear();
                        VideoOverlayManager.setTopOffset(true);
                        break;
                    default:
                        VideoOverlayManager.setTopOffset(false);
                        break;
                }

                // Check if the same page is already part of history
                for (ChatData.Pair2<ChatData.Screen, Object> record : screenHistory) {
                    if (record.first == screen) {

                        boolean duplicate = true;

                        if (screen == ChatData.Screen.BuddyProfile) {
                            if (record.second != data) duplicate = false;
                        }

                        if (duplicate) {
                            // The loop breaks right after the removal, which keeps the for-each
                            // iteration from continuing over the changed list.
                            screenHistory.remove(record);
                            break;
                        }
                    }
                }

                // Pickers and the personal contact form are left out of the history, so going back
                // from them returns to the screen that opened them.
                if (!(screen == ChatData.Screen.ContactsPicker ||
                        screen == ChatData.Screen.AddPersonalContact)) {
                    screenHistory.add(new ChatData.Pair2<>(screen, data));
                }

                // The container is swapped with the platform fragment manager; the previous
                // PageFragment is then marked as not started.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Update screen orientation
                if (screen == ChatData.Screen.CallView) {
                    // The call view is locked to portrait; every other screen follows the user's
                    // rotation setting.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                // Store the current screen
                MainActivity.currentScreen = screen;

                // The two branches perform the same replace, commit and cleanup steps.
                if (screen == ChatData.Screen.BuddyProfile && screen != ChatData.Screen.Profile) {
                    Fragment fragment;
                    fragment = getFragmentManager().findFragmentById(com.mursal.R.id.fragment_container);

                    transaction.replace(com.mursal.R.id.fragment_container, currentFragment);
                    transaction.commit();

                    // Complete lifecycle actions, as part of moving to next page
                    if (fragment != null && fragment != currentFragment && fragment instanceof PageFragment) {
                        PageFragment pageFragment = (PageFragment) fragment;
                        // The outgoing page is told it stopped so it can end its own work; it is
                        // then added to the remove list of the committed transaction.
                        pageFragment.setStarted(false);
                        transaction.remove(fragment);
                    }
                } else {
                    Fragment fragment;
                    fragment = getFragmentManager().findFragmentById(com.mursal.R.id.fragment_container);

                    transaction.replace(com.mursal.R.id.fragment_container, currentFragment);
                    transaction.commit();

                    // Complete lifecycle actions, as part of moving to next page
                    if (fragment != null && fragment != currentFragment && fragment instanceof PageFragment) {
                        PageFragment pageFragment = (PageFragment) fragment;
                        pageFragment.setStarted(false);
                        transaction.remove(fragment);
                    }
                }

                // Hide the bottom layout if the current screen
                // is not a listing one
                if (isListPage(MainActivity.currentScreen)) {
                    // List pages show the tab bar in the primary color with fresh counts and
                    // styles; other pages hide it.
                    bottomLayout2.setVisibility(View.VISIBLE);
                    bottomLayout2.setBackgroundColor(getPrimaryColor());
                    updateTabLabels();
                    updateTabStyles(MainActivity.currentScreen);
                } else {
                    bottomLayout2.setVisibility(View.GONE);
                }

                // Refresh active call bar visibility based on current screen
                if (ChatManager.getInstance().hasActiveSession()) {
                    // With an active session, the active call bar shows on every screen except the
                    // call view itself.
                    boolean onCallView = MainActivity.currentScreen == ChatData.Screen.CallView;
                    ActiveSessionBar.getInstance().refresh(!onCallView);
                    return;
                }
                ActiveSessionBar.getInstance().refresh(false);
                return;
            }

            // Reached only when no fragment exists at all.
            ToastHelper.showOnMainThread("Yet to implement - " + screen, -1);
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex);

        }
    }

    /**
     * Leaving the call or chat view: the floating video overlay that showScreen(CallView) hid is
     * shown again (VideoOverlayManager shows it only while a video call is active).
     */
    private void onLeaveSessionView(boolean showOverlay) {
        VideoOverlayManager.setOverlayVisible(showOverlay);
    }

    // Handle back navigation from the current screen
    public void goBack(String source) {

        // Set when the current page did not consume the back press
        boolean showPrevious = false;
        // The screen to return to when the page does not consume the back press.
        ChatData.Pair2<ChatData.Screen, Object> previous;

        // Each page first gets the chance to consume the back press; only an unconsumed press
        // leads to the history. Example: with history [Settings, About], back from About removes
        // About and shows Settings, and showScreen then replaces the old Settings record with a
        // new one at the end.
        switch (currentScreen) {
            case ContactMap:
                showPrevious = !ContactMapFragment.getInstance().handleBackPressed();
                break;
            case Settings:
                showPrevious = !SettingsFragment.getInstance().handleBackPressed();
                break;
            case Input:
                // Input and PredefinedText fall through when their fragments do not consume the
                // press, ending in the shared history step.
                if (UserInputFragment.getInstance().handleBackPressed()) {
                    break;
                }
                // fall through
            case PredefinedText:
                // The null check matters because Input also falls through to here.
                if (PredefinedFragment.getInstance() != null && PredefinedFragment.getInstance().handleBackPressed()) {
                    break;
                }
                // fall through
            case Dialer:
            case Status:
            case Profile:
            case ProfileFullImage:
            case BuddyProfile:
            case Gallery:
            case ProfileGallery:
            case StarMessages:
            case MyStatusPlayer:
            case MyStatusViewer:
            case ConfPartyList:
            case GroupParticipants:
            case JoinMeeting:
                // popBackStack(true) drops the current page's own record, which showScreen added,
                // and returns the page below it.
                previous = popBackStack(true);
                // When both the previous page and the remembered tab are list pages, the tab is
                // rebuilt through openConversation.
                if (isListPage(previous.first) && isListPage(currentSubPage)) {
                    openConversation(currentSubPage);
                } else {
                    showScreen(previous.first, previous.second);
                }
                break;
            case MyStatusPreview:
                // The preview page pops the history only when its fragment does not consume the
                // press.
                if (!com.pelvino.triton.mystatus.MyStatusPreviewFragment.getInstance().handleBackPressed()) {
                    previous = popBackStack(true);
                    if (isListPage(previous.first) && isListPage(currentSubPage)) {
                        openConversation(currentSubPage);
                    } else {
                        showScreen(previous.first, previous.second);
                    }
                }
                break;
            case MyStatusUpdate:
                // MyStatusUpdate always goes back through the shared step below.
                showPrevious = true;
                break;
            case MyStatusCompose:
            case MyStatusCrop:
                // Compose and crop read the top record without removing it.
                previous = popBackStack(false);
                if (isListPage(previous.first) && isListPage(currentSubPage)) {
                    openConversation(currentSubPage);
                } else {
                    showScreen(previous.first, previous.second);
                }
                break;
            case MediaViewer:
                // The viewer goes back only when it is active and does not consume the press.
                showPrevious = MediaViewerFragment.isViewerActive() && !MediaViewerFragment.getInstance().handleBackPressed();
                break;
            case CallView:
                // Leaving the call view shows the video overlay again before going back.
                if (CallViewFragment.getInstance() != null && !CallViewFragment.getInstance().handleBackPressed()) {
                    onLeaveSessionView(true);
                    showPrevious = true;
                }
                break;
            case ChatView:
                if (ChatViewFragment.getInstance() != null && !ChatViewFragment.getInstance().handleBackPressed()) {
                    // A regular user returns to the tab kept in pendingSection, or else to the
                    // current tab; a guest goes back to the visible call.
                    if (!session.guest.isOn) {
                        if (pendingSection != ChatData.Screen.None) {
                            currentSubPage = pendingSection;
                            pendingSection = ChatData.Screen.None;
                        }
                        onLeaveSessionView(true);
                        openConversation(currentSubPage);
                    } else {
                        // Guests go back to the ongoing call
                        ChatData.CallSession call = ChatManager.getInstance().getVisibleSession();
                        if (call != null) {
                            showScreen(ChatData.Screen.CallView, call.callId);
                        }
                    }
                }
                break;
            case GeoMapView:
                showPrevious = !GeoMapFragment.getInstance().handleBackPressed();
                break;
            case ContactsPicker:
                if (!ContactsPickerFragment.getInstance().handleBackPressed()) {
                    // The picker never enters the history, so the top record is the page that
                    // opened it.
                    previous = popBackStack(false);
                    showScreen(previous.first, previous.second);
                }
                break;
            case About:
                showPrevious = !AboutFragment.getInstance().handleBackPressed();
                break;
            case Registration:
                // The registration page answers with a code: 1 returns to Settings only if
                // Settings is the previous page, 2 exits the app, any other value stays put.
                switch (RegistrationFragment.getInstance().handleBackPress()) {
                    case 1:
                        previous = popBackStack(true);
                        if (previous.first == ChatData.Screen.Settings) {
                            showScreen(previous.first, previous.second);
                        }
                        break;
                    case 2:
                        exitApp();
                        break;
                    default:
                        break;
                }
                break;
            case DocShare:
                showPrevious = !ContactData.getInstance().handleBackPressed();
                break;
            case CreateMeeting:
                showPrevious = !CreateMeetingFragment.getInstance().handleBackPressed();
                break;
            case ActiveSessions:
                showPrevious = !SessionListFragment.getInstance().handleBackPressed();
                break;
            case Whiteboard:
                showPrevious = !com.pelvino.triton.whiteboard.WhiteboardFragment.getInstance().handleBackPressed();
                break;
            case DoNotDisturb:
                showPrevious = !DoNotDisturbFragment.getInstance().handleBackPressed();
                break;
            case ScreenShare:
                showPrevious = !ScreenShareFragment.getInstance().handleBackPressed();
                break;
            case ClubbedImages:
                showPrevious = !ClubbedImagesFragment.getInstance().handleBackPressed();
                break;
            case Recordings:
                showPrevious = !RecordingsFragment.getInstance().handleBackPressed();
                break;
            case VisualVoiceMail:
                showPrevious = !VoiceMailFragment.getInstance().handleBackPressed();
                break;
            case AddPersonalContact:
                showPrevious = !AddPersonalContactFragment.getInstance().handleBackPressed();
                break;
            case Meetings:
                showPrevious = !MeetingsFragment.getInstance().handleBackPressed();
                break;
            default:
                // Back on a list tab other than Chats goes to Chats; on Chats, an unconsumed press
                // exits the app unless background mode is on or a session is active, in which case
                // the task moves to the back.
                if (isListPage(currentScreen)) {
                    switch (currentScreen) {
                        case Conferences:
                        case Calls:
                        case Contacts:
                        case MyStatus:
                            getInstance().openConversation(ChatData.Screen.Chats);
                            break;
                        case Chats:
                            if (!ChatsFragment.getInstance().handleBackPressed()) {
                                if (!backgroundMode && !ChatManager.getInstance().hasActiveSession()) {
                                    exitApp();
                                } else {
                                    moveTaskToBack(true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
        }

        // Pages that set showPrevious go to the page below them in the history.
        if (showPrevious) {
            previous = popBackStack(true);
            showScreen(previous.first, previous.second);
        }

        // Back on the chats tab refreshes the unread counts in the tab titles.
        if (currentSubPage == ChatData.Screen.Chats) {
            updateTabLabels();
        }
    }

    // Show a failure status message in red
    public void onStatusMessage(String message, long time) {
        // Any message containing "not" or "no" counts as a failure and is shown in red at the top
        // while the network is up. Example: "unknown user" contains "no" and is shown; "connected"
        // is not.
        boolean failed = message.toLowerCase().contains("not") || message.toLowerCase().contains("no");
        if (isAppRunning && failed) {
            ToastHelper.showCustom(message, false, 48, -1, Color.parseColor("#FFFF0000"));
        }
    }

    /**
     * On list pages the title is the app's session id in bold, unless the title is the translated
     * "Archived chats", which shows as given; the subtitle is hidden there. On other pages the
     * title is shown in regular type, and a non-empty subtitle is shown.
     */
    public void setHeader(String title, String subtitle) {
        if (isListPage(currentScreen)) {
            if (title.equals(LanguageUtils.passThrough("", "Archived chats"))) {
                titleText.setText(title);
                titleText.setTypeface(null, Typeface.NORMAL);
            } else {
                titleText.setText(getSessionId());
                titleText.setTypeface(null, Typeface.BOLD);
            }
            subtitleView.setVisibility(View.GONE);
            return;
        }
        titleText.setText(title);
        titleText.setTypeface(null, Typeface.NORMAL);
        if (subtitle != null) {
            subtitleView.setText(subtitle);
            if (subtitle.length() != 0) {
                subtitleView.setVisibility(View.VISIBLE);
                return;
            }
        }
        subtitleView.setVisibility(View.GONE);
    }

    /**
     * Cancels a notification, passing (title, destId, sessionId) to cancelNotification's (session,
     * type, number) in that order with fromDb false.
     */
    public void setHeaderText(String title, String destId, String sessionId) {
        cancelNotification(title, destId, sessionId, false);
    }

  /**
   * Reacts to an incoming call, message, screen share or whiteboard event. Do-not-disturb and
   * per-contact or per-group notification settings decide whether a tone plays, whether to vibrate
   * and whether the call view opens, and with playTone a notification is usually posted at the
   * end.
   */
  public void handleIncomingEvent(final String sessionId, final String type, final String contactNo, final String groupId, final boolean playTone) {
    MocaSettings.MOCA_NOTIFICATIONS settings;
    int dndType = 0;
    boolean fromBackground;
    boolean muted = false;
    boolean payloadProcessed = false;
    boolean backToCallScreen = false;
    boolean wakeScreen = false;
    final ChatData.DoNotDisturbSettings dnd = PrivacySettings.getInstance().getPrefs().notifications.doNotDisturb;

    // Do-not-disturb counts when it is on and active now, or when it is scheduled but not switched
    // on. Then payloadProcessed takes dnd.notify, which blocks the background call screen below,
    // and backToCallScreen takes dnd.vibrate, which blocks vibration.
    if (dnd.isOn && dnd.isActiveAt(dnd.hasAnyDay())) {
      dndType = 1;
      payloadProcessed = dnd.notify;
      backToCallScreen = dnd.vibrate;
      dnd.loadExceptions();
    } else if (dnd.isScheduledOn && !dnd.isOn) {
      dndType = 1;
      payloadProcessed = dnd.notify;
      backToCallScreen = dnd.vibrate;
    }
    // Group settings are looked up first, then contact settings; with neither id there are no
    // specific settings.
    if (!TextUtils.isEmpty(groupId)) {
      settings = Moca.instance().getNotificationsByGroupId(groupId);
    } else if (!TextUtils.isEmpty(contactNo)) {
      settings = Moca.instance().getNotificationsByContactNo(contactNo);
    } else {
      settings = null;
    }
    if (settings != null) {
      muted = settings.isMuteActive();
    }
    // Without specific settings, or when they are neither muted nor customized, the global
    // settings are used with message sound turned on and customization off.
    if (settings == null || !muted && !settings.isCustomizationOn()) {
      settings = Moca.instance().getNotifications();
      settings.setImPlaySoundOn(true);
      settings.setCustomizationOn(false);
    }
    // Whether the app is in the background is read once, before the event is handled.
    fromBackground = isInBackground(false);
    switch (type) {
      //Play the sound
      case "groupaudio":
      case "groupvideo":
      case "video":
      case "call": {
        // The call part runs only for a known session; an unknown one skips straight to the screen
        // handling.
        ChatData.CallSession call = ChatManager.getInstance().findSession(sessionId, null);
        if (call != null) {
          if (!com.pelvino.triton.apputils.CallStateListener.isCallActive(false)) {
            ChatManager.getInstance().dismissMeetingDialog();
            // Calls ring when do-not-disturb is off and the contact is not muted, or when
            // do-not-disturb is on with exceptionZero set; messages use exceptionOne instead.
            if (dndType == 0 && !muted || dndType != 0 && dnd.exceptionZero) {
              String customizedCallTone = null;
              // The tone is the custom call file from the settings when set, else the path of the
              // device's default ringtone.
              if (playTone && settings != null) {
                if (!TextUtils.isEmpty(settings.getCallFilePath())) {
                  customizedCallTone = settings.getCallFilePath();
                } else if (TextUtils.isEmpty(customizedCallTone)) {
                  Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getInstance().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                  customizedCallTone = com.pelvino.triton.apputils.FilePathResolver.getPath2(getInstance(), ringtoneUri);
                }
              }
              // The tone is skipped only for an outgoing call that is ringing while its sound
              // already plays, so ringback is not restarted.
              if ( ( !call.isRinging() || !call.isOutgoing() ) || ( !com.pelvino.triton.apputils.AudioPlaybackManager.getInstance().isSoundPlaying(sessionId))) {
                playCallTone(sessionId, playTone, customizedCallTone);
              }
            }
          } else {
            // During a native phone call, the app call only posts a notification and returns, with
            // no tone or call view.
            buildNotification(sessionId, type, contactNo, groupId, false);
            return;
          }
          //vibrate if enabled.
          if (!backToCallScreen && !muted && settings != null) {
            com.pelvino.triton.apputils.VibrationController.getInstance().vibrate2(settings.getCallVibrateLevel());
          }
        }

        // In the foreground an open profile activity is finished so the call view can show; an
        // incoming call then adds window flags, closes the menu and opens CallView.
        if (!fromBackground) {
          if (BuddyProfileActivity.isShowing(null, null)) {
            BuddyProfileActivity.getInstance().finish();
          } else if (ProfileActivity.isShowing()) {
            ProfileActivity.getInstance().finish();
          }

          if (call != null && call.state == ChatData.CallState.Incoming) {
            MainActivity.this.window.addFlags(524416);
            MainActivity.this.closeOptionsMenu();
            getInstance().showScreen(ChatData.Screen.CallView, call.callId);
          }
        }

        // Set for every call type, even when the session was not found.
        wakeScreen = true;
        break;
      }

      case "ft":
      case "gft":
      case "im":
      case "gim": {
        boolean sameChat = false;
        // A message plays the chat clip only when the chat is not already open and no native call
        // is active; the speaker is turned on first when no session is active.
        if (dndType == 0 && !muted || (dndType != 0 && dnd.exceptionOne)) {
          if (ChatViewFragment.isChatOpen()) {
            sameChat = ChatViewFragment.isSameChat(contactNo, groupId);
          }
          if (!sameChat && !com.pelvino.triton.apputils.CallStateListener.isCallActive(false)) {
            if (!ChatManager.getInstance().hasActiveSession()) {
              Moca.instance().setSpeakerphoneOn(true);
            }

            MainActivity.this.showChatNotification(sessionId, type, settings);
          }
        }
        // Vibration needs do-not-disturb not blocking it, no mute, and the chat not being open on
        // screen.
        if (!backToCallScreen && !muted && !sameChat && !ChatViewFragment.isSameChat(contactNo, groupId)) {
          com.pelvino.triton.apputils.VibrationController.getInstance().vibrate2(settings.getImVibrateLevel());
        }
        break;
      }

      case "ss": {
        ChatData.CallSession call = ChatManager.getInstance().findSession(sessionId, null);
        // A screen share offer opens its screen only when do-not-disturb is off and the contact is
        // not muted.
        if (call != null && dndType == 0  && !muted) {
          call.screenShareState = ChatData.CallState.Incoming;
          getInstance().showScreen(ChatData.Screen.ScreenShare, sessionId);
        }
      }
    }

    // On a locked screen the wake lock is updated; wakeScreen is true only for calls.
    if (AppUtils.isKeyguardLocked(getInstance())) {
      AppUtils.updateWakeLock(MainActivity.this, true, wakeScreen);
    }
    if (playTone) {
      // In the background, an incoming call that is not muted brings the activity forward and
      // opens the call view instead of posting a notification, unless payloadProcessed holds it
      // back.
      if (fromBackground && !payloadProcessed) {
        //Handling incoming call when app is in background. Immediate user attention is required
        if (muted) {
          if (settings == null || (!settings.isNotificationOn())) {
            return;
          }
        } else {
          ChatData.CallSession call = ChatManager.getInstance().findSession(sessionId, null);
          if (call != null && call.state == ChatData.CallState.Incoming) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            MainActivity.this.window.addFlags(524416);
            MainActivity.this.closeOptionsMenu();
            getInstance().showScreen(ChatData.Screen.CallView, call.callId);
            return;
          }
        }
      } else if (AppUtils.isKeyguardLocked(getInstance())) {
        if (muted) {
          if (settings == null || (!settings.isNotificationOn())) {
            return;
          }
        }
      } else if (ChatViewFragment.isSameChat(contactNo, groupId) && !type.equals("wbim") && !type.equals("groupwbim")) {
        // A message for the chat already on screen gets no notification; whiteboard invites still
        // do.
        return;
      } else if (muted) {
        if (settings == null || (!settings.isNotificationOn())) {
          return;
        }
      }
      // Every path that did not return posts the notification; the muted flag keeps it from making
      // a sound.
      MainActivity.this.buildNotification(sessionId, type, contactNo, groupId, muted);
    }
  }

  /**
   * Removes the notification whose id comes from (type, session, number). With fromDb set, nothing
   * happens when ChatManager lists exactly one device, and otherwise the message list for that id
   * is dropped too.
   */
  public void cancelNotification(final String session, final String type, final String number, final boolean fromDb) {

    if (fromDb) {
      if (ChatManager.getInstance().getDevices().size() == 1) {
        return;
      }
    }

    int notifyId = MainActivity.buildNotificationId(type, session, number);

    notificationManager.cancel(notifyId);
    if (fromDb) {
      clearPending(notifyId);
    }

  }

  /**
   * Incoming calls play the ringing clip with the optional custom tone path; outgoing calls play
   * the ringback clip with true as the third argument and no custom path.
   */
  public void playCallTone(String sessionId, boolean incoming, String customTone) {
    if (incoming) {
      com.pelvino.triton.apputils.AudioPlaybackManager.getInstance().playSound(sessionId, "audio", false, false, com.mursal.R.raw.ringing, customTone);
    } else {
      com.pelvino.triton.apputils.AudioPlaybackManager.getInstance().playSound(sessionId, "audio", true, false, com.mursal.R.raw.ringback, null);
    }
  }

  /**
   * The four tab screens show the add button; moving to a different tab closes an open mini-button
   * menu. Any other screen closes the menu and hides the add button.
   */
  public void updateFabVisibility(ChatData.Screen screen) {
    switch (screen) {
      case Calls:
      case Contacts:
      case Chats:
      case Conferences: {
        addFab2.show();
        addFab2.setClickable(true);
        // Re-selecting the current tab leaves an open menu open.
        if (screen != currentScreen) {
          if (addFab.getVisibility() == View.VISIBLE) {
            fabExpanded = false;
            animateFabs(true);
          }
        }
        break;
      }
      default: {
        if (addFab.getVisibility() == View.VISIBLE) {
          fabExpanded = false;
          animateFabs(true);
        }
        // Both the isShown and the visibility checks hide the button, so it is hidden whichever
        // one reports it.
        if (addFab2.isShown()) {
          addFab2.setClickable(false);
          addFab2.hide();
        }
        if (addFab2.getVisibility() == View.VISIBLE) {
          addFab2.setClickable(false);
          addFab2.hide();
        }
      }
    }

  }

  /**
   * Opens the chat view for a number or group session id, creating a contact when none is known;
   * if that chat is already on screen nothing changes. The group id argument is stored as the
   * contact's chat key.
   */
  public void openChat(String sessionId, String groupId) {
    ChatData.Contact contact;
    contact = ChatManager.getInstance().getContactByNumber(sessionId);

    if (contact == null) {
      // Unknown ids become a contact with the number derived by fromGroupId.
      String number = ChatManager.fromGroupId(sessionId);
      contact = ChatManager.getInstance().getOrCreateContact(sessionId, sessionId, number);
    }
    contact.chatKey = groupId;

    if (!ChatViewFragment.isSameChat(contact.mobileNo, contact.groupId)) {
      getInstance().showScreen(ChatData.Screen.ChatView, contact);
    }
  }

  /**
   * Posts or replaces the notification for one chat, call or whiteboard event. For a group,
   * getGroupInfo(groupId) must find an entry, because its name is read without a check.
   */
  public void buildNotification(final String sessionId, final String type, final String contactNo, final String groupId, final boolean muted) {

    // displayName starts as the raw number and is replaced by the group name or the contact's name
    // when found.
    String session, displayName = contactNo;
    String action;
    int count = 0;
    int whiteboardCount = 0;
    boolean isGroupChat = false;
    ChatData.GroupFlagHolder chat = null;
    ChatData.CallSession session2 = null;
    int notifyId;

    // A non-empty group id makes this a group notification keyed by the group id; otherwise it is
    // keyed by the contact number.
    if (!TextUtils.isEmpty(groupId)) {
      isGroupChat = true;
      displayName = ChatManager.getInstance().getGroupInfo(groupId).groupName;
      session = groupId;
    } else {
      ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(contactNo);
      if (contact != null) {
        displayName = contact.displayName;
      }
      session = contactNo;
    }

    // File pushes share the id of the matching chat type, so a file and a text from the same chat
    // update one notification. Example: "ft" from contact 123 uses buildNotificationId("123",
    // "im", groupId), the same id as an "im" from 123.
    switch (type) {
      case "ft":
        action = "im";
        notifyId = MainActivity.buildNotificationId(session, action, groupId);
        break;

      case "gft":
        action = "gim";
        notifyId = MainActivity.buildNotificationId(session, action, groupId);
        break;

      default:
        notifyId = MainActivity.buildNotificationId(session, type, groupId);
    }

    // The icon resource comes from AppUtils.getAppIconRes.
    int smallIcon = AppUtils.getAppIconRes();

    switch (type) {

      case "gim":
      case "im":
      case "gft":
      case "ft":

        // Chat notifications count the thread's unread messages; the thread key is the converted
        // group id or the contact number.
        String chatKey = isGroupChat ? ChatManager.toGroupId(groupId) : contactNo;
        chat = ChatManager.getInstance().findChat(chatKey);
        if (chat != null) {
          count = chat.unread;
        }
        break;

      case "call":
      case "audio":
      case "video":
      case "groupaudio":
      case "groupvideo":

        // Call notifications need the session to tell ringing from missed and to decide the Accept
        // and Reject actions.
        session2 = ChatManager.getInstance().findSession(sessionId, null);
        break;

      // A known whiteboard session switches to the shared "wb" id and counts all unread invites,
      // so every invite updates one notification.
      case "wbim":
      case "groupwbim":
        ChatData.WhiteboardSession style = WhiteboardFragment.findSession(sessionId);
        if (style != null) {
          notifyId = MainActivity.buildNotificationId("wb", null, null);
          whiteboardCount = WhiteboardFragment.unreadSessionIds.size();
        }
        break;

      // Any other type posts nothing.
      default:
        return;
    }

    // With previews off, messages show only a generic line and a message count.
    ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();
    boolean hideMessage = prefs != null ? prefs.media.previewOff : false;

    boolean isMsgNotication = type.equals("im") || type.equals("gim") || type.equals("groupim") || type.equals("ft") || type.equals("gft");

    String newText = null;
    String text = null;
    // Message text is taken only when the thread has messages; a group-add event reads "<adder>
    // added you", and anything else uses the newest message's preview stripped of HTML.
    if (isMsgNotication) {
      if (prefs != null && chat != null && chat.messages.size() != 0) {
        ChatData.ChatMessage newestMessage = chat.messages.get(chat.messages.size() - 1);
        // The sessionId "groupadd" marks a group-add event.
        if (type.equals("gim") && sessionId.equals("groupadd")) {
          String adder = contactNo;
          if (!TextUtils.isEmpty(contactNo)) {
            ChatData.Contact adderContact = ChatManager.getInstance().getContactByNumber(contactNo);
            if (adderContact != null) {
              adder = adderContact.displayName;
            }
          } else {
            adder = "";
          }
          text = adder + " added you";
        } else {
          // Html.fromHtml(...).toString() drops the markup so the notification shows plain text.
          text = Html.fromHtml(newestMessage.getPreviewText()).toString();
        }
        newText = buildNotificationText(type, session2, hideMessage, text);
      }
    } else {
      // Non-message types get their text from the push type and the call session alone.
      newText = buildNotificationText(type, session2, hideMessage, null);
    }

    // On Android O and later, the high-importance channel is created once, with lights on,
    // vibration off and no badge; later calls find it and skip this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (notificationManager.getNotificationChannel(MainActivity.CHANNEL_ID) == null) {
        NotificationChannel channel = new NotificationChannel(MainActivity.CHANNEL_ID, MainActivity.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
      }
    }

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID);

    notificationBuilder.setAutoCancel(true);
    notificationBuilder.setSmallIcon(smallIcon);

    // The title shows the invite count for several whiteboard invites, the message count when
    // previews are off (for example "Team (3 Messages)"), and the name otherwise.
    if (whiteboardCount > 1) {
      notificationBuilder.setContentTitle((CharSequence) ("Whiteboard (" + whiteboardCount + ")"));
    } else if (isMsgNotication && hideMessage) {
      notificationBuilder.setContentTitle((CharSequence) (displayName + " (" + count + " Messages)"));
    } else {
      notificationBuilder.setContentTitle((CharSequence) displayName);
    }

    boolean checkForReply = false;
    // A group-add event overrides the title: a normal or small screen gets "Team : Added you",
    // larger screens get "Added you to this conversation 'Team'".
    if (sessionId.equals("groupadd")) {
      String result = ScreenUtils.isNormalOrSmall ? " : Added you" : "'";
      notificationBuilder.setContentTitle((CharSequence) (ScreenUtils.isNormalOrSmall ? "" + displayName + result : "Added you to this conversation '" + displayName + result));
    } else if (!hideMessage && chat != null && isMsgNotication) {

      // With previews on, the message notification becomes an inbox listing recent lines, with the
      // body text cleared.
      notificationBuilder.setContentText((CharSequence) null);
      NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle(notificationBuilder);
      // At most five lines are shown; any rest goes into the summary.
      int numMsgsToShow = Math.min(count, 5);
      // Makes sure a list exists for this id, which the reply handler in onEvent checks before
      // rebuilding the notification.
      addItemForType(notifyId, null);

      List<ChatData.ChatMessage> pending = new ArrayList<>();
      if (pendingMessages.size() != 0) {
        // Picks out the list already stored for this notification id.
        for (Map.Entry mypend : pendingMessages.entrySet()) {
          if (notifyId == (int) mypend.getKey()) {
            pending = (List<ChatData.ChatMessage>) mypend.getValue();
          }
        }
      }

      int cnt = 0;
      // Walks from the newest message back, appending received messages not yet listed and
      // stopping after numMsgsToShow messages of any kind. If the newest message is the user's
      // own, checkForReply is set, which later drops the sound and the mark-as-read action.
      for (int i = chat.messages.size() - 1; i >= 0; i--) {
        ChatData.ChatMessage msg = chat.messages.get(i);
        if (msg.isReceivedOnly()) {
          if (pending.size() != 0) {
            boolean isAlreadyDisplayed = false;
            for (int k = 0; k < pending.size(); k++) {
              if (msg.id.equals(pending.get(k).id)) {
                isAlreadyDisplayed = true;
                break;
              }
            }
            if (!isAlreadyDisplayed) {
              addItemForType(notifyId, msg);
            }
          } else {
            addItemForType(notifyId, msg);
          }
        } else if (i == chat.messages.size() - 1 && msg.isMine) {
          // The user answered last, so the notification stays quiet.
          checkForReply = true;
        }

        cnt++;
        if (cnt == numMsgsToShow) break;
      }

      // Only the last five listed messages become lines. The sender shows in bold italics: "You"
      // for own messages, the member name in groups, nothing for direct chats.
      if (pending.size() > 0) {
        int showLast = Math.min(pending.size(), 5);
        int start = pending.size() - showLast;
        for (int x = start; x < pending.size(); x++) {
          String sender = "";
          // Own messages read "You", so a reply sent from the notification shows as the user's
          // line.
          if (pending.get(x).isMine) {
            sender = LanguageUtils.passThrough("V394", "You");
          } else {
            if (pending.get(x).isGroup) {
              sender = pending.get(x).name;
            }
          }
          SpannableStringBuilder preview = new SpannableStringBuilder(sender);
          preview.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, preview.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          if (pending.get(x).type == ChatData.MessageType.Msg) {
            // Compressed text is expanded and HTML stripped before display; other standard types
            // show their label instead of text.
            if (pending.get(x).compressed) pending.get(x).decompress(TAG + "=>showNotificationBar");
            Spanned html = Html.fromHtml(pending.get(x).message);
            bigTextStyle.addLine(preview.append(" ").append(html.toString()));
          } else if (pending.get(x).isStandardType()) {
            bigTextStyle.addLine(preview.append(" ").append(pending.get(x).type.getLabel()));
          }
        }
      }
      // Example: 8 unread messages show 5 lines and the summary "+3 more".
      int remaining = count - numMsgsToShow;
      if (remaining > 0) {
        bigTextStyle.setSummaryText("+" + remaining + " more");
      }
      notificationBuilder.setStyle(bigTextStyle);
    } else if (!hideMessage && (type.equals("wbim") || type.equals("groupwbim"))) {

      notificationBuilder.setContentText((CharSequence) newText);
      NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle(notificationBuilder);

      // Whiteboard invites are listed as ">>" plus the session name, up to five.
      int numMsgsToShow = Math.min(whiteboardCount, 5);
      for (int i = 0; i < numMsgsToShow; i++) {
        ChatData.WhiteboardSession style = WhiteboardFragment.findSession(WhiteboardFragment.unreadSessionIds.get(i));
        if (style != null) {
          bigTextStyle.addLine(">>" + style.sessionName);
        }
        if (i == numMsgsToShow) break;
      }
    } else {
      notificationBuilder.setContentText((CharSequence) newText);
    }

    // Calls and muted events get neither high priority nor a sound, and neither does a chat whose
    // last message is the user's own or an event with an empty session id.
    if (!muted && (!checkForReply) && (!TextUtils.isEmpty(sessionId)) && !(type.equals("call") || type.equals("audio") || type.equals("video") || type.equals("groupaudio") || type.equals("groupvideo"))) {
      notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
      // While the activity instance exists the sound is set to null; the default notification
      // sound is used only when getInstance() is null.
      Uri uri = getInstance() != null ? null : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      notificationBuilder.setSound(uri);
    }
    notificationBuilder.setTicker(displayName + " : " + newText);

    Intent notifyIntent = new Intent();
    PendingIntent pendingIntent;
    // The extras here are read back by onEvent when an action is pressed and by
    // PendingIntentNotification when the notification is opened.
    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    notifyIntent.putExtra("NTY_ID", notifyId);
    notifyIntent.putExtra("NTY_SID", sessionId);
    notifyIntent.putExtra("NTY_USER", session);
    notifyIntent.putExtra("NTY_IS_GROUP", isGroupChat);
    notifyIntent.putExtra("NTY_GROUP_ID", groupId);

    // A missed call is detected from the text; the type becomes "missed" and the original type
    // travels in NTY_MSTYPE, which the call-back action reads to choose audio or video.
    if (newText != null && newText.toLowerCase().contains("missed")) {
      notifyIntent.putExtra("NTY_STYPE", "missed");
      notifyIntent.putExtra("NTY_MSTYPE", type);
    } else {
      notifyIntent.putExtra("NTY_STYPE", type);
    }

    // With previews on, messages get Mark as Read (unless the user answered last) and, on Android
    // N and later, an inline Reply; group-add events get neither.
    if (isMsgNotication) {
      if (prefs != null && !prefs.media.previewOff) {
        if (!checkForReply && !sessionId.equals("groupadd")) {
          notificationBuilder.addAction(com.mursal.R.drawable.ic_done_black_24dp, "Mark as Read",
              createActionPendingIntent(this, "MARKASREAD", notifyIntent, notifyId));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !sessionId.equals("groupadd")) {
          notificationBuilder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_media_play, "Reply",
              createActionPendingIntent(this, "CHATMSGREPLY", notifyIntent, notifyId)).addRemoteInput(replyAction).setAllowGeneratedReplies(true).build());
        }
      }
      // Message notifications stay until acted on, and their dismissal is reported as
      // NOTIFICATIONDISMISS so the listed messages are cleared.
      notificationBuilder.setAutoCancel(false);
      notificationBuilder.setDeleteIntent(createActionPendingIntent(this, "NOTIFICATIONDISMISS", notifyIntent, notifyId));

    } else {
      // An accepted call or a non-call event: whiteboard invites stay ongoing, and a missed call
      // replaces its old notification and gets Call Back and Message actions.
      if (session2 == null || session2.isAccepted) {
        if (type.equals("wbim") || type.equals("groupwbim")) {
          notificationBuilder.setOngoing(true);
        } else {
          if (newText.toLowerCase().contains("missed")) {
            notificationManager.cancel(notifyId);

            if (type.contains("call") || type.contains("audio") || type.contains("video")) {
              notificationBuilder.addAction(android.R.drawable.sym_action_call, "Call Back", createActionPendingIntent(this, "CALLBACK", notifyIntent, notifyId));
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.addAction(new NotificationCompat.Action.Builder(com.mursal.R.drawable.ic_menu_send, "Message",
                    createActionPendingIntent(this, "CHATMSGREPLY", notifyIntent, notifyId)).addRemoteInput(replyAction).setAllowGeneratedReplies(true).build());
              }
            }
          }
        }
      } else {
        // An unanswered call during a native phone call is ended; otherwise it becomes an ongoing
        // notification with Accept and Reject actions that broadcast back to onEvent.
        if (com.pelvino.triton.apputils.CallStateListener.isCallActive(false)) {
          ChatManager.getInstance().endSession(sessionId);
        } else {
          notificationBuilder.setOngoing(true);
          notificationBuilder.addAction(android.R.drawable.sym_action_call, "Accept",
              createActionPendingIntent(this, "AVCALLACCEPT", notifyIntent, notifyId));
          notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject",
              createActionPendingIntent(this, "AVCALLREJECT", notifyIntent, notifyId));
        }
      }
    }
    // The action intents were copied before this line, so they carry no target class; only the
    // content intent opens PendingIntentNotification.
    notifyIntent.setClass(this, PendingIntentNotification.class);
    // The request code is the notification id so each notification opens with its own extras;
    // whiteboard intents are one-shot only, others also replace existing extras.
    if (type.equals("wbim") || type.equals("groupwbim")) {
      pendingIntent = PendingIntent.getActivity(this, notifyId, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getActivity(this, notifyId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    notificationBuilder.setContentIntent(pendingIntent);
    // Posting under an existing id replaces that notification.
    notificationManager.notify(notifyId, notificationBuilder.build());
  }


 
	/**
	 * Stores the status text and, while the network is up and the status reads "Network
	 * disconnected", shows it as a grey toast at the top. An open whiteboard is told whether the
	 * network is connected.
	 */
	public void onConnectionChanged(String status, boolean isConnectedText) {
		lastConnectionStatus = status == null ? "" : status;
		
		if (isAppRunning && !lastConnectionStatus.equalsIgnoreCase("Network disconnected")) {
			
		} else if (isAppRunning) {
			// Shown only while the app is running and lastConnectionStatus matches "Network disconnected",
			// ignoring case.
			String message = lastConnectionStatus.equalsIgnoreCase("Network disconnected") ? LanguageUtils.passThrough("", "Network disconnected") : lastConnectionStatus;
			ToastHelper.showCustom(message, true, Gravity.TOP, -1, Color.parseColor("#888888"));
		}
		
		// The whiteboard gets the event with "connected" or "disconnected" taken from
		// isAppRunning.
		if (WhiteboardFragment.isActive()) {
			
			WhiteboardFragment.sendWbEvent(
				ChatData.WhiteboardEvent.GROUP_DISABLED, 
				"", 
				isAppRunning ? "connected" : "disconnected"
			);
		}
	}
	
	
	/**
	 * Plays the hang-up clip half a second later unless the ringer is silent or on vibrate; the
	 * argument becomes the clip's key. On the silent path the window flags are left unchanged.
	 */
	public void onCallEnded(String err) {
		
		int mode = AudioPlaybackManager.getInstance().getRingerMode2();
		if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
			return;
		}
		
		uiHandler.removeCallbacks(notifyTask);
		uiHandler.postDelayed(notifyTask, 500); //always give the beep a 500ms run delay
		
		window.clearFlags(128 | 524288);  //stop keeping the screen on and showing when locked
		
		// The task reads these arguments when it fires, after this configure.
		notifyTask.configure(err, "callend", R.raw.hangup, null);
	}
	
	/**
	 * Play the join or leave sound of a meeting
	 */
	public void playMeetingSound(String sessionId, boolean joinSound) {
		
		// Returns without a sound, and without clearing the window flags, when the ringer is
		// silent or on vibrate.
		int mode = AudioPlaybackManager.getInstance().getRingerMode2();
		if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
			return;
		}
		
		uiHandler.removeCallbacks(notifyTask);
		uiHandler.postDelayed(notifyTask, 500); //always give the beep a 500ms run delay
		
		window.clearFlags(128 | 524288);  //stop keeping the screen on and showing when locked
		
		if (joinSound) {
			notifyTask.configure(sessionId, "calljoin", R.raw.meeting_join, null);
		} else {
			notifyTask.configure(sessionId, "callleft", R.raw.meeting_left, null);
		}
	}
	
	/**
	 * The argument is stored as backgroundMode; the bg mode menu item flips it, and goBack keeps
	 * the app alive on the chat list while it is true.
	 */
	public void setResumed(boolean resumed) {
		this.backgroundMode = resumed;
	}

	/**
	 * Plays the lobby clip under the account id with an empty custom path.
	 */
	public void playLobbyMusic(String accountId) {
		
		AudioPlaybackManager
			.getInstance()
			.playSound(
				accountId, 
				"audio", 
				false, 
				false, 
				R.raw.waiting_in_the_lobby,
				""
			);
	}

	/**
	 * Show the "Start New Item" chat menu
	 */
	public void showStartMenu(boolean clear) {
		
		// Any earlier menu is dismissed and dropped, so both modes start from no menu.
		if (chatController != null) {
			if (chatController.isShowing()) {
				chatController.dismiss();
			}
			chatController = null;
		}
		
		// With clear false the method only closes the menu and, if a list tab was kept in
		// pendingSection, makes it current again and restyles the tabs.
		if (!clear) {
			if (this.pendingSection != Screen.None) {
				if (isListPage(pendingSection)) {
					currentSubPage = pendingSection;
					updateTabStyles(currentSubPage);
					pendingSection = Screen.None;
				}
			}
			
			return;
		}
		
		// Each item keeps an untranslated id and a translated label; the listener switches on the
		// id, so translations do not change which action runs.
		chatItems.clear();
		chatItems.add(new MenuItem2("Start a group chat", -1, LanguageUtils.passThrough("D302", "Start a group chat")));
		chatItems.add(new MenuItem2("Start audio conference", -1, LanguageUtils.passThrough("D303", "Start audio conference")));
		chatItems.add(new MenuItem2("Start video conference", -1, LanguageUtils.passThrough("D304", "Start video conference")));
		
		String meet = LanguageUtils.passThrough("D305", "Schedule a meeting");
		
		chatItems.add(new MenuItem2("meeting", -1, meet));
		chatItems.add(new MenuItem2("Blast message", -1, LanguageUtils.passThrough("D149", "Blast message")));
		
		// The popup is anchored to the running instance with no anchor view.
		chatController = new PopupMenu2(getInstance(), -1, null, null);
		chatController.setItems(chatItems, new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position, boolean operation, MenuItem2 item) {
			
				// Only a real selection (operation true) runs an action; either way the menu then
				// closes.
				if (operation) {
					
					switch(item.id) {
					case "Start audio conference":
						//check feature subscription
						if (Moca.instance().isSubscribed(MOCA_FEATURE.Conference)) {
							// Conferences need the Conference feature; without it the menu closes
							// and the app state is cleared.
							ContactsPickerFragment.showPicker(PickerType.GroupAudioCall, null, null); 
						} else {
							showStartMenu(false);
							AppUtils.clearState();
						}
						
						break;
						
					case "Start video conference":
						//check feature subscription
						if (Moca.instance().isSubscribed(MOCA_FEATURE.Conference)) {
							ContactsPickerFragment.showPicker(PickerType.GroupVideoCall, null, null);
						} else {
							showStartMenu(false);
							AppUtils.clearState();
						}
						
						break;
						
					case "Blast message":
						ContactsPickerFragment
							.showPicker(
								PickerType.BlastMessage, 
								null, 
								null
							);
							
						break;
						
					case "meeting":
						//check feature subscription
						if (Moca.instance().isSubscribed(MOCA_FEATURE.Conference)) {
							MainActivity.getInstance().showScreen(Screen.CreateMeeting, null);
						} else {
							AppUtils.clearState();
						}
						
						break;
						
					case "Start a group chat":
						UserInputFragment.configure(
							GroupAction.CreateGroup, 
							LanguageUtils.passThrough("V182", "Create New Group"), 
							"", 
							-1
						);
						
						MainActivity.getInstance().openConversation(Screen.Input);
						break;

					default:
						break;
					}
				}
				
				// Closing through showStartMenu(false) also restores the tab that was current
				// before the menu opened.
				showStartMenu(false);
			}
		});
		
		// The menu is 300 dp wide on normal or small screens and 350 dp on others.
		chatController.setWidth(
			ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 300 : 350)
		);
		
		chatController.setYOffset(
			ScreenUtils.dpToPx(10)
		);

		// Touching outside the popup dismisses it.
		chatController.setCancelOnTouchOutside(true);
		chatController.show();
	}

	/*
	 * Clear any pending messages for recipient
	 */
	public void clearPending(int to_id) {
		
		// Removes the list so the next buildNotification for this id starts empty, and clears the
		// removed list as well.
		List<ChatMessage> list = pendingMessages.remove(to_id);
		if (list != null) {
			list.clear();
		}
	}

	
	/**
	 * Sets the header for the page that reports itself selected, then refreshes the ongoing-call
	 * notification. The action bar is shown first, and the call view hides it again.
	 */
	@Override
	public void onFragmentSelected(Screen type) {
		
		// Shown first so every page starts with the bar; CallView hides it below.
		togglePanel(true);
		
		switch(type) {
		case None:
			resetHeader(
				-1, 
				true, 
				getSessionId(), 
				null
			);
			
			break;
		
		case Profile:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("V32", "Profile"), 
				ChatManager.getInstance().getPresenceText(session.presence + "")
			);
			
			break;
			
		case CreateMeeting:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D89", "Schedule Meeting"), 
				null
			);
			
			break;
			
		case Settings:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D6", "Settings"), 
				null
			);
			
			break;
			
		case Status:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D4", "Status"), 
				null
			);
			
			break;
			
		case About:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("V38", "Help and About"), 
				null
			);
			
			break;
			
		case StarMessages:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D36", "Starred Messages"), 
				null
			);
			
			break;
			
		case Gallery:
		case ProfileGallery:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D7", "Gallery"), 
				null
			);
			
			break;
			
		case BuddyProfile:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("V406", "Buddy Profile"), 
				null
			);
			
			break;
			
		case CallView:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("V405", "Call View"), 
				null
			);
			
			togglePanel(false); //hide the menu
			
			break;
			
		default:
			// Other pages get the plain app header; the four tab pages also make their tab
			// current.
			openOwnChat();
			
			switch(type) {
			case Conferences:
			case Calls:
			case Chats:
			case Contacts:
				setCurrentView(currentSubPage);
				break;
			default:
				break;
			}
			break;
		}
		
		// Refreshing after every selection keeps the ongoing-call notification in line with
		// whether the call view shows.
		updateCallNotification(true);
	}

	/**
	 * Play the DTMF tone of a keypad digit, '*' or '#'
	 */
	public void playDtmfTone(String code) {
		
		// An empty code plays nothing.
		if (TextUtils.isEmpty(code)) {
			return;
		}
		
		// A code that is not a number parses to -1, which is how "*" and "#" are told apart from
		// digits.
		int number = ValueParser.parseInt(code, -1);
		
		int soundResId = -1;
		
		// Only 0 to 9, "*" and "#" have tones. Example: "12" parses to 12, matches no case and
		// returns silently.
		if (number == -1) {
			if (code.equals("*")) {
				soundResId = R.raw.dtmf_s;
			} else if (code.equals("#")) {
				soundResId = R.raw.dtmf_p;
			}
		} else {
			
			switch(number) {
			case 0:
				soundResId = R.raw.dtmf_0;
				break;
			case 1:
				soundResId = R.raw.dtmf_1;
				break;
			case 2:
				soundResId = R.raw.dtmf_2;
				break;
			case 3:
				soundResId = R.raw.dtmf_3;
				break;
			case 4:
				soundResId = R.raw.dtmf_4;
				break;
			case 5:
				soundResId = R.raw.dtmf_5;
				break;
			case 6:
				soundResId = R.raw.dtmf_6;
				break;
			case 7:
				soundResId = R.raw.dtmf_7;
				break;
			case 8:
				soundResId = R.raw.dtmf_8;
				break;
			case 9:
				soundResId = R.raw.dtmf_9;
				break;
			}
		}
		
		if (soundResId == -1) {
			return;
		}
		
		// A tone already posted but not run is dropped, so only the newest key press sounds.
		uiHandler.removeCallbacks(notifyTask);
		notifyTask.configure(code, "dtmf", soundResId, null);
		
		// A key pressed within 100 ms of the last tone waits 50 ms, so the previous tone is not
		// cut off at once; otherwise the tone is posted at once.
		if (notifyTask.lastRunTime != -1) {
			if (System.currentTimeMillis() - notifyTask.lastRunTime <= 100) {
				uiHandler.postDelayed(notifyTask, 50);
				return;
			}
		}
		
		uiHandler.post(notifyTask);
	}
	

	/**
	 * The call view always hides the bar; other pages follow the argument. Without an action bar
	 * nothing happens.
	 */
	public void togglePanel(boolean show) {
		
		ActionBar bar = getSupportActionBar();
		if (bar == null) {
			return;
		}
		
		if (currentScreen == Screen.CallView || !show) {
			bar.hide(); 
		} else {
			bar.show();
		}
	}

	/**
	 * Cancel a notification by ID
	 */
	public void cancelNotification(int id) {
		
		// Safe to call before onCreate has set the notification manager; nothing happens then.
		if (notificationManager != null) {
			notificationManager.cancel(id);
		}
	}

	/**
	 * Maintain the tab position
	 */
	public void setCurrentView(Screen view) {
		
		// The tab is stored and passed to PageFragment so the fragments know which tab is active.
		MainActivity.currentSubPage = view;
		PageFragment.setActivePage(currentSubPage);

		// The missed call count is refreshed when another tab opens, because opening Calls itself
		// resets it in showScreen.
		if (currentSubPage != Screen.Calls) {
			updateMissedCallCount();
		}
		
		
		switch(currentSubPage) {
		
		case Calls:
			
			if (CallsFragment.getInstance() != null) {
				CallsFragment.getInstance().reload();
			}
			
			break;
			
		case Chats:
			
			if (ChatsFragment.getInstance() != null) {
				ChatsFragment.getInstance().refresh(true);
			}
			
			break;
			
		// Tabs other than Calls and Chats return before the tab titles are refreshed.
		default:
			return;
		}

		updateTabLabels();
	}

	/**
	 * Opens the chat for the given id with no group id.
	 */
	public void showMessage(String text) {
		openChat(text, null);
	}


	/**
	 * Finds this process by the pid stored in onCreate: foreground importance means false,
	 * background or service importance means true. Otherwise it compares the top activity of the
	 * first running task with this package. The argument is not read.
	 */
	public boolean isInBackground(boolean checkTasks) {
		
		ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();

		if (procInfo != null && procInfo.size() != 0) {

			for (ActivityManager.RunningAppProcessInfo pro : procInfo) {

				if (pro.pid == lastIndex) {

					if (pro.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						return false;
					} else if (pro.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
						return true;
					} else if (pro.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
						return true;
					}
				}
			}
		}
		
		// getRunningTasks may return only this app's tasks on newer Android versions; the first
		// task's top activity decides the answer.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(3); 

		ComponentName componentInfo = taskInfo.get(0).topActivity;

		return !componentInfo.getPackageName().equals(getPackageName());
	}

	/**
	 * Tears down the SDK, the ongoing-call notification, listeners, the memory monitor and the
	 * wake lock before finishing. All steps share one try, so an exception skips the rest, but
	 * super.finish always runs.
	 */
	@Override
	public void finish() {
		
		// Recorded first so isStopping reports true during the teardown.
		lastLifecycleEvent = "finish";
		
		try {
		
			// The SDK is finalized with the reason "byuser".
			if (Moca.instance() != null) {
				Moca.instance().finalize("byuser");
			}
			
			uiHandler.removeCallbacks(deferredRefresh);
			updateCallNotification(false);
			
			stopPhoneStateListener();
		
			unregisterNetworkReceiver();
			
			MemoryMonitor.stopMonitor();
			
			AppUtils.updateWakeLock(this, false, false);
			
		} catch (Exception e) {
			
			AppLogger.logError(TAG, e);
		}

		super.finish();
	}
	
	/**
	 * Empty callback; it does nothing.
	 */
	public void onDismissed(int reqCode) {
		
	}
	
	/**
	 * For the action "active" only, each in-progress session is ended when calling or connecting,
	 * rejected when incoming, and put on hold when connected and not yet on hold.
	 */
	public void onAppActive(String action) {
		
		if (!action.equals("active")) {
			return;
		}
		
		// Sessions that are missing or not in progress are skipped.
		final List<String> sessions = ChatManager.getInstance().getSessionIds();
		
        MOCA_STATUS_CODE status = null;
		
        for (final String sessionId : sessions) {
        	
        	final ChatData.CallSession session = ChatManager.getInstance().findSession(null, sessionId);
        	if (session == null || !session.isInProgress()) {
        		continue;
        	}
        	
        	// Conferences use the conference calls of the SDK and one-to-one calls the call
        	// versions; ending and rejecting also tell the event handler.
        	switch(session.state) {
			case Calling:
			case Connecting:
				
				if (session.isConference) { 
					status = Moca.instance().conferenceEnd(sessionId);
				} else {
					status = Moca.instance().callEnd(sessionId);
				}
			
				MocaEventHandler.getInstance().endCall(sessionId, "end");
				
				break;
				
			case Incoming:
				
				if (session.isConference) {
					status = Moca.instance().conferenceReject(sessionId);
				} else {
					status = Moca.instance().callReject(sessionId);
				}
				
				MocaEventHandler.getInstance().endCall(sessionId, "reject");
				
				break;
				
			case Connected:  //active
				
				// The hold flag is set only when the SDK accepted the hold.
				if (!session.isOnHold) {
				
					if (session.isConference) {
						status = Moca.instance().conferenceHold(sessionId);
					} else {
						status = Moca.instance().callHold(sessionId);
					}
					
					//updated flag
					if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						session.isOnHold = true;
					}
				}
			
				break;
         }
        	
			// status keeps the value of the last SDK call made in this loop, so a session that
			// made no call is judged by an earlier session's result.
			if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				
				String err = "Unable to process. Try again later";
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", err), -1);
			}
        }
	}
	
	/**
	 * Update the call (missed, active,alerting)
	 */
	public void updateCallNotification(boolean active) {
		
		// With active false the ongoing-call notification, whose id is the app_name resource id,
		// is removed.
		if (!active) {
			
			if (notificationManager != null) {
				// The notification uses the app_name resource id as its fixed id, so only one
				// ongoing-call notification exists.
				notificationManager.cancel(R.string.app_name);
			}
			
			return;
		}
		
		List<String> sessions = ChatManager.getInstance().getSessionIds();
		
		if (sessions == null || sessions.size() == 0) {
			
			//auto remove
			notificationManager.cancel(R.string.app_name);
			return;
		}
		
		// The call id shown in the call view, or an empty string when none.
		String foreground = CallViewFragment.getCallId();
		if (foreground == null) {
			foreground = "";
		}
		
		ChatData.CallSession mainSession; 
		
		// While the call view is on screen, a single call needs no notification; with two calls
		// the one not on screen is chosen.
		if (!isInBackground(false) && currentScreen == Screen.CallView) {
			
			if (sessions.size() == 1) {
				notificationManager.cancel(R.string.app_name);
				return;  //we dont need to display anything
			} else if (sessions.size() == 2 && !sessions.get(1).equals(foreground)) {
				mainSession = ChatManager.getInstance().findSession(null, sessions.get(1));
			} else {
				mainSession = ChatManager.getInstance().findSession(null, sessions.get(0)); 
			}
			
		} else {
			
			// In the background or on another page, the second of two calls is shown when it is
			// the one in the call view, otherwise the first.
			if (sessions.size() == 2 && sessions.get(1).equals(foreground)) {
				mainSession = ChatManager.getInstance().findSession(null, sessions.get(1));
			} else {
				mainSession = ChatManager.getInstance().findSession(null, sessions.get(0)); 
			}
		}
		
		// A missing or ended session removes the notification.
		if (mainSession == null || mainSession.isEnded) {
			
			notificationManager.cancel(R.string.app_name);
			return;
		}
		
		//a single incoming session is shown as alerting instead
		if (sessions.size() == 1 && mainSession.state == CallState.Incoming) {
			
			notificationManager.cancel(R.string.app_name);
			
			// A single incoming call shows as a ringing notification, and only when the app is in
			// the background.
			if (isInBackground(false)) { //show alerting when in background
				buildNotification(mainSession.sessionId, mainSession.getCallTypeName(), mainSession.number, mainSession.groupId, false);
			}
			
			return;
		}
		
		// The pending intent opens PendingIntentNotification with the session's number, group and
		// call type.
		final String callId = mainSession.sessionId;
        
        Intent i = new Intent(this, PendingIntentNotification.class);
		i.putExtra("NTY_SID", callId);
		i.putExtra("NTY_USER", mainSession.number);
		
		i.putExtra("NTY_IS_GROUP", mainSession.isConference); 
		i.putExtra("NTY_GROUP_ID", mainSession.groupId); 
		
		i.putExtra("NTY_STYPE", mainSession.getCallTypeName());
		
		i.setAction(getSessionId() + Math.random());  //unique action so each pending intent is distinct

		// FLAG_CANCEL_CURRENT together with the random action makes each refresh deliver fresh
		// extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			this, 
			0,
			i,
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
        
        String title = LanguageUtils.formatString("M807", "%s ongoing call", getResources().getString(R.string.app_name));
        String content = LanguageUtils.passThrough("M604", "Touch to return to the call.");
        
        //show when the call started
        long timeInMillis = mainSession.connectedTime > 0 ? mainSession.connectedTime : mainSession.startTime; 
        
        // The timestamp is the connection time, or the start time when the call has not connected,
        // so the notification shows when the call began.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        	.setContentTitle((CharSequence) title)
            .setContentText(content)
            .setSmallIcon(AppUtils.getAppIconRes())
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setWhen(timeInMillis);
    
        if (sessions.size() != 1) {
        	builder.setNumber(sessions.size());  //display the number of items in the queue
        }
        
        // Passes (null, number, groupId) on to cancelNotification as its (session, type, number),
        // removing the notification keyed by those strings.
        setHeaderText(null, mainSession.number, mainSession.groupId);
        
		// Minimized calls and calls no longer in progress are not posted.
		if (!mainSession.isMinimized && mainSession.isInProgress()) {
			notificationManager.notify(R.string.app_name, builder.build());
		}
	}
	
	/**
	 * Opens Chats when the user has chat access (and, with groupOnly, when the chat list filtered
	 * by (false, true) is non-empty); otherwise opens Contacts.
	 */
	public void openHomeTab(boolean groupOnly) {
	
		boolean hasActiveChats = groupOnly ? MainActivity.session.hasChatAccess && ChatManager.getInstance().getChatList(false, true).size() != 0 : MainActivity.session.hasChatAccess;
		
		MainActivity.getInstance().openConversation(
			hasActiveChats ? Screen.Chats : Screen.Contacts
		);
	}

	/**
	 * Handles the results of the pickers and other activities this app starts, keyed by the
	 * request code; codes it does not know go to the superclass.
	 */
	@Override
	public void onActivityResult(final int requestCode,
										int resultCode,
										Intent data)
	{
		// Recorded so isStopping sees the activity as running while results arrive.
		lastLifecycleEvent="onActivityResult";
		switch (requestCode){
		// A successful result for this code starts a contact sync.
		case 1001:{
			AppUtils.handleIntent(TAG+"->onActivityResult",data);
			if(resultCode==RESULT_OK){
				Moca.instance().syncContacts(true);
			}
			return;
		}
		case 1002:{
			return;
		}
		// These codes deliver the path already stored in PermissionHelper.pendingTarget to
		// whichever profile screen is showing, 200 ms later; a cancelled or unreadable result
		// clears or keeps nothing.
		case 1099:
		case 1107:{
			if(resultCode!=RESULT_OK){
				PermissionHelper.pendingTarget="";
				return;
			}
			// A cancelled result clears the stored path, but an unreadable file returns and leaves
			// it as it is.
			if(!MediaStorage.isReadableFile(PermissionHelper.pendingTarget)){
			    return; 
			}
			// The delay lets the profile screen come back before it receives the image.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(ProfileActivity.isShowing()){
						ProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else if(BuddyProfileActivity.isViewingProfile(null,null)){
						BuddyProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else 
					if(ProfileImageFragment.isShowing()){
						ProfileImageFragment.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}
					PermissionHelper.pendingTarget="";
		    	}
			}, 200);
			return;
		}
		// These codes send the picked files to the open chat view, tagged with the request code; a
		// cancelled result, missing data or no files do nothing.
		case 1100:
		case 1101:
		case 1102:
		case 1103:
		case 1104:{
			if(resultCode!=RESULT_OK){
				return;
			}
			if(data==null){
				return;
			}
			// Marked handled before the files are read, so the delayed onStart task does not
			// switch to the call view.
			handledNewIntent=true;
			List<Uri>uris=AppUtils.getSharedUris(data);
			if(uris==null){
				return;
			}
			if(ChatViewFragment.getInstance()!=null){
				ChatViewFragment.getInstance().handleSelectedUris(uris,requestCode);
			}
			return;
		}
		// Each readable picked file becomes a status item in the preview list; unreadable ones are
		// counted and reported, and the preview opens when the list holds any item.
		case 1105:{
			if(resultCode!=RESULT_OK){
				return;
			}
			List<Uri>uris=AppUtils.getSharedUris(data);
			if(uris==null){
				return;
			}
			// Example: three picked files of which two cannot be read add one item and show "2
			// invalid files ignored".
			int failCount=0;
			for(Uri uri:uris){
				String path=FilePathResolver.getPath2(getInstance(),uri);
				if(!MediaStorage.isReadableFile(path)){
					++failCount;
					continue;
				}
				if(StatusPreviewFragment.statuses!=null){
					ChatData.MyStatus s=MyStatusHelper.createStatusItem(path);
					StatusPreviewFragment.statuses.add(s);
				}
			}
			if(failCount>0){
				ToastHelper.showOnMainThread(LanguageUtils.formatString("",
										"%s invalid files ignored",
										String.valueOf(failCount)), -1);
			}
			// The preview opens only when the list holds at least one item.
			if(StatusPreviewFragment.statuses.size()==0){
				return;
			}
			openConversation(ChatData.Screen.MyStatusPreview);
			return;
		}
		// Takes the first picked file as the new profile image and passes it to the profile screen
		// that is showing, 200 ms later.
		case 1106:{
			if(resultCode!=RESULT_OK){
				return;
			}
			List<Uri>uris=AppUtils.getSharedUris(data);
			if(uris==null){
				return;
			}
			if(!MediaStorage.isReadableFile(
					FilePathResolver.getPath2(getInstance(),uris.get(0)))){
				return;
			}
			// The resolved path is stored for the delayed runnable, which clears it after use.
			PermissionHelper.pendingTarget=FilePathResolver.getPath2(getInstance(),uris.get(0)); 
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(ProfileActivity.isShowing()){
						ProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else if(BuddyProfileActivity.isViewingProfile(null,null)){
						BuddyProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else
					if(ProfileImageFragment.isShowing()){
						ProfileImageFragment.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}
					PermissionHelper.pendingTarget="";
		    	}
			}, 200);
			return;
		}
		// A photo taken for a status: the stored path's EXIF orientation is checked and the file
		// rewritten upright when it is not 0, then it is added to the preview list and the preview
		// opens.
		case 1109:{
    		if(resultCode!=RESULT_OK||TextUtils.isEmpty(
    				PermissionHelper.pendingTarget)){
    			return;
    		}
    		try {
    			if(StatusPreviewFragment.statuses!=null){
    				// An ExifInterface on the path reads the orientation tag, with 0 as the
    				// default when the tag is missing.
    				ExifInterface exif=new ExifInterface(PermissionHelper.pendingTarget);
					int rotation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);
					if(rotation!=0){
						BitmapUtils.correctOrientationAndSave(PermissionHelper.pendingTarget,
									PermissionHelper.pendingTarget, -1, -1);
							}
					ChatData.MyStatus s=MyStatusHelper.createStatusItem
							(PermissionHelper.pendingTarget);
							StatusPreviewFragment.statuses.add(s);
				}
				if(StatusPreviewFragment.statuses.size()!=0){
					openConversation(ChatData.Screen.MyStatusPreview);
				}
				// Any exception above skips this line; the catch below clears pendingTarget instead.
				PermissionHelper.pendingTarget="";
			} catch (Exception ex1) {
				AppLogger.logError(TAG, ex1);
				PermissionHelper.pendingTarget="";
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
			}
			return;
		}
		case 1110:
		case 1111:{
			if(resultCode!=RESULT_OK){
				return;
			}
			// The crop result comes as the data URI, or as an action string parsed as a URI; only
			// a readable file path is taken.
			Uri uri=null;
    		try {
				uri=data.getData();
				if(uri==null){
					String uriText=data.getAction();
					if(!TextUtils.isEmpty(uriText)){
						uri=Uri.parse(uriText);
					}else{
						ToastHelper.show2(LanguageUtils.formatString("","Cropping process skipped"));
					}
				}
				File file;
				if(uri!=null){
					if(!TextUtils.isEmpty(uri.getPath())){
						file=new File(uri.getPath());
	    			    if(MediaStorage.isReadableFile(file.getAbsolutePath())){
	    			    	PermissionHelper.pendingTarget=file.getAbsolutePath();
	    			    }
				    }
		    	}
    		} catch (Exception ex) {
    			// the fallback path below is used instead
			} finally{
				// the result is handed over once, whatever happened above
				if(TextUtils.isEmpty(PermissionHelper.pendingTarget)){
					// When no readable file came back from the crop result, the path saved in
					// pendingCropPath before the request is delivered instead.
					PermissionHelper.pendingTarget=PermissionHelper.pendingCropPath;
				}
				uiHandler.postDelayed(new Runnable() {
					@Override
			    	public void run() {
    					// Code 1110 goes to the own profile screens and code 1111 to the buddy
    					// profile. Both clear pendingTarget and pendingCropPath after handing over.
    					if(requestCode==1110){ 
    						if(ProfileActivity.isShowing()){
    							ProfileActivity.getInstance().onImageResult(
    									requestCode,PermissionHelper.pendingTarget);
    						}else 
    						if(ProfileImageFragment.isShowing()){
    							ProfileImageFragment.getInstance().onImageResult(
    									requestCode,PermissionHelper.pendingTarget);
    						}
    					}else
    					if(BuddyProfileActivity.isViewingProfile(null,null)){
    						BuddyProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
    					}else
    					if(ProfileImageFragment.isShowing()){
    						ProfileImageFragment.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
    					}
    					PermissionHelper.pendingTarget="";
    					PermissionHelper.pendingCropPath="";   		
    		    	}
				}, 200);
			}
    		return;
		}
		// both request codes deliver a picked tone to the settings screen
		case 1112:
		case 1114:{
			if(resultCode==RESULT_OK){
				if(data==null){
					return;
				}
				// Only tone settings accept the result; any other selected setting ignores it.
				switch(ChatData.selectedSetting.setting){
				case Notifications_MsgNotificationTone:
				case Notifications_CallRingtone:
				case Notifications_GroupNotificationTone:
				case Custom_Notifications_CallRingtone:
				case Custom_Notifications_MsgNotificationTone:
				case CC_VM_GREETING_CUSTOM:
					break;
				default:{
					return;
				}
				}
				// Marked handled so onStart's delayed task does not override the settings screen.
				handledNewIntent=true;
				List<Uri>uris=AppUtils.getSharedUris(data);
				if(uris==null){
					return;
				}
				if(SettingsFragment.getInstance()!=null){
					SettingsFragment.getInstance().handlePickedUris(uris,requestCode);
				}
			}
			return;
		}
		// Unknown request codes go to the superclass so fragment and library results still arrive.
		default:{
			super.onActivityResult(requestCode,resultCode,data);
		}
		}
	}

	/**
	 * Every back press, including the toolbar back button, goes through goBack.
	 */
	@Override
	public void onBackPressed() {
		goBack(TAG); 
	}

	/**
	 * Handles taps on the tabs, header, info bars and floating buttons, after debouncing the tab
	 * taps.
	 */
	@Override
	public void onClick(View view) {
      // Each tab keeps its last accepted tap time in a tag stored under one shared key; a tap
      // within 2000 ms of the last accepted one is ignored. Example: taps at 0 ms and 1500 ms open
      // the tab once, and a tap at 2100 ms opens it again.
      switch (view.getId()) {
      case R.id.cmTabTvContacts:
  	case R.id.cmTabTvChats:
  	case R.id.cmTabTvConference:
  	case R.id.cmTabTvRecent:{
  	  // ignore repeated taps on a tab within two seconds
  	  String tt=(String)view.getTag(R.id.cmTabTvConference);
	  long ts=System.currentTimeMillis();
  	  long lastClick=ValueParser.parseLong(tt,-1L);
	  if((ts-lastClick)<2000L){
		  return;
	  } 
	  // The time is stored only for accepted taps, so ignored taps do not extend the window.
	  view.setTag(R.id.cmTabTvConference,""+ts);
      break;
  	}
      }
      // The second switch performs the action for the view.
      switch(view.getId()){
      case R.id.abmFabAdd:{
	          // The chat button's visibility tells whether the menu is open; animateFabs then
	          // closes an open menu or opens a closed one.
	          fabExpanded=addFab.getVisibility()==View.VISIBLE;
	          animateFabs(fabExpanded);
	          return;
      }
	  case R.id.abmIvBack:{
	    onBackPressed();
	    return;
	 }
	  case R.id.abmTvChar:
	  case R.id.abmIvIcon: {
		// The avatar opens the contact popup, except for blast contacts and contacts with the
		// hidden flag.
		if(selectedBuddy!=null){
			if(selectedBuddy.isBlastContact()){
				return; 
			}
			if(selectedBuddy.isHiddenFlag){
				return;
			}
			MainActivity.getInstance().startChat(
					MainActivity.getInstance(),
					selectedBuddy, selectedBuddy.groupId);
		}
	    return;
	  }
	  case R.id.cmIvAppInfoClose:
	    appInfoLayout.setVisibility(View.GONE);
	    appInfoText.setText("");
	    return;
	  case R.id.cmIvNoNetworkMsgHide:
		bottomNavLayout.setVisibility(View.GONE);
	    noNetworkText.setText("");
	    return;
	  case R.id.cmTabTvContacts:
		getInstance().openConversation(ChatData.Screen.Contacts);
	    return;
	  case R.id.cmTabTvChats:
		getInstance().openConversation(ChatData.Screen.Chats);
	    return; 
	  case R.id.abmLlTitle:{
		// The title does nothing on pages with ordinals 2 to 7 except list pages, where it opens
		// the profile; ordinal 9 opens the selected contact's profile unless that contact is a
		// blast or hidden contact. Other ordinals do nothing.
		switch (currentScreen.ordinal()) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		// A null selectedBuddy still opens BuddyProfile, passing null as the data.
		case 9:{
			if(selectedBuddy!=null){
				if(selectedBuddy.isBlastContact()){
					return; 
				}
				if(selectedBuddy.isHiddenFlag){
					return;
				}
			}
			getInstance().showScreen(ChatData.Screen.BuddyProfile,selectedBuddy);
			return;
		}
		default:{
			return;
		}
		}
		// The break above leads here, and only list pages go on to open the profile.
		if(!isListPage(currentScreen)){
			return;
		}
		getInstance().openConversation(ChatData.Screen.Profile);
	    return; 
	  }
	  case R.id.cmTabTvRecent:
		getInstance().openConversation(ChatData.Screen.Calls);
	    return;
	  case R.id.cmTabTvConference:
		getInstance().openConversation(ChatData.Screen.Conferences);
	    return; 
	  case R.id.abmFabDialer:{
		  getInstance().openConversation(ChatData.Screen.Dialer);
		  return;	
	  }
	  case R.id.abmFabVoiceMail:{
		  openConversation(ChatData.Screen.VisualVoiceMail);
		  return;	
	  }
      case R.id.abmFabChat: {
    	  ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.FabAction,null,null,"chat",null);
		  return;	
      }
      case R.id.abmFabVideo:{
    	  ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.FabAction,null,null,"video call",null);
		  return;	
      }
      case R.id.abmFabAudio:{
    	  ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.FabAction,null,null,"audio call",null);
		  return;	
      }
    }
  }

	/**
	 * Passes the new configuration to the first active page among chat, meeting, do-not-disturb,
	 * whiteboard and media viewer; the camera preview and video overlay are always re-laid out.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
    	super.onConfigurationChanged(configuration);
    	if(ChatViewFragment.isChatOpen()){
    		ChatViewFragment.getInstance().onConfigurationChanged(configuration);
        } else
    	if (CreateMeetingFragment.isActive()) {
		    CreateMeetingFragment.getInstance().onConfigurationChanged(configuration);	
		} else
    	if (DoNotDisturbFragment.isActive()) {
		    	DoNotDisturbFragment.getInstance().onConfigurationChanged(configuration);	
		}else
    	if (WhiteboardFragment.isActive()) {
    		WhiteboardFragment.getInstance().onConfigurationChanged(configuration);	
		} else		
    	if(MediaViewerFragment.isViewerActive()){
    		MediaViewerFragment.getInstance().onConfigurationChanged(configuration);
    	}
    	// CameraPreview.getInstance must not be null here, so CameraPreview.init in onCreate has
    	// to run first.
    	CameraPreview.getInstance().resetLayout();
    	VideoOverlayManager.measureContainer();
    }

    /**
     * Sets up the process-wide helpers, binds every view, applies the theme and reads the launch
     * intent. A second launcher instance and a start after exit finish at once, before
     * setInstance, so getInstance keeps pointing at the running instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = getIntent();
        boolean isTaskRoot = isTaskRoot();
        String action = mainIntent.getAction();
        lastLifecycleEvent = "onCreate";

        // Pending push data on the launch intent is given to an existing SDK first, before the
        // duplicate check can end this instance.
        if (Moca.instance() != null)
        {
            Moca.instance().handleFcmMessages(mainIntent,null,false);
        }

        //closing multiple instance of an app
        if (!isTaskRoot
                && mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action != null && action.equals(Intent.ACTION_MAIN)) {

            // A launcher start that is not the task root is a duplicate; it finishes through
            // super.finish so the cleanup in finish does not touch the running instance.
            isDuplicate = true;
            super.finish();
            return;
        }


        // The notification service is started before the exit check, so it starts even when this
        // instance finishes at once.
        startService(new Intent(this, NotificationHandleService.class));

        // A start after the user exited is finished at once through refreshLayout.
        if (appState == ChatData.BackgroundState.EXIT)
        {
            exiting = true;
            refreshLayout();
            return;
        }

        // From here on getInstance returns this activity; the helpers below may depend on it.
        setInstance(this);
        setAppName(getResources().getString(R.string.app_name),true);
        // create PermissionHelper object for runtime permissions
        PermissionHelper.setActivity(this);
        // PermissionHelper needs the activity before it can request permissions.
        PermissionHelper.requestAllPermissions();


        AppPrefs.init(this);
        ThemeManager.restoreTheme(this);

        AppContext.init(this);
        //create toast helper
        ToastHelper.init(this);
        PrivacySettings.init();
        ScreenUtils.init(this, getResources().getString(R.string.screen_size));
        BitmapUtils.setContext(this);
        ScribbleStore.load();
        LocationService.loadConfig();
        MemoryMonitor.startMonitor();
        // The pid stored here lets isInBackground find this process.
        lastIndex = android.os.Process.myPid();
        // The call state listener follows native phone calls, and the current state is recorded
        // straight away.
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null){
            phoneStateListener = new CallStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            CallStateListener.setCallState(telephonyManager.getCallState());
        }
        // Needed before any notification code runs; several methods use it without a null check.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        setContentView(R.layout.app_bar_main);
        window = getWindow();
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        //initialize all the views of the header
        setSupportActionBar(toolbar);
        callLayout = (LinearLayout)findViewById(R.id.cmLlReturnToCallHolder);
        activeSessionHolder = (RelativeLayout)findViewById(R.id.cmRlActiveSessionHolder);
        bottomLayout2 = (LinearLayout)findViewById(R.id.cmTabLlTabs);
        // The tab bar stays hidden until showScreen opens a list page.
        bottomLayout2.setVisibility(View.GONE);
        conferenceTab = (TextView)findViewById(R.id.cmTabTvConference);
        recentTab = (TextView)findViewById(R.id.cmTabTvRecent);
        contactsTab = (TextView)findViewById(R.id.cmTabTvContacts);
        statusIcon = (ImageView) findViewById(R.id.cmTabIvDot);
        chatsTab = (TextView)findViewById(R.id.cmTabTvChats);
        statusIcon.setVisibility(View.GONE);
        overlayFrame = (FrameLayout) findViewById(R.id.fragment_video_container);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        // The video overlay and the active session bar are bound to their layouts here, so
        // showScreen and goBack can use them.
        VideoOverlayManager.bind((RelativeLayout) findViewById(R.id.cmRlSingleActiveSession), fragmentContainer);
        ActiveSessionBar.install(callLayout, activeSessionHolder);
        rootView = (RelativeLayout) findViewById(R.id.cmRlRootView);
        headerLayout2 = (RelativeLayout) findViewById(R.id.abmRlImage);
        backButton = (ImageView) findViewById(R.id.abmIvBack);
        iconView = (ImageView) findViewById(R.id.abmIvIcon);
        charText = (TextView) findViewById(R.id.abmTvChar);
        contentView = findViewById(R.id.abmVBuddyPresence);
        blockedIcon = (ImageView) findViewById(R.id.abmIvBlocked);
        badgeImage = (ImageView) findViewById(R.id.abmIvBadge);
        headerLayout = (LinearLayout) findViewById(R.id.abmLlTitle);
        titleText = (TextView) findViewById(R.id.abmTvTitle);
        subtitleView = (TextView) findViewById(R.id.abmTvSubTitle);
        avatarView = (ImageView) findViewById(R.id.app_bg_icon);
        avatarView.setVisibility(View.GONE);
        addFab = (FloatingActionButton) findViewById(R.id.abmFabChat);
        audioFab = (FloatingActionButton) findViewById(R.id.abmFabAudio);
        fabNewCall = (FloatingActionButton) findViewById(R.id.abmFabVideo);
        dialerFab = (FloatingActionButton) findViewById(R.id.abmFabDialer);
        fabVoicemail = (FloatingActionButton) findViewById(R.id.abmFabVoiceMail);
        addFab2 = (FloatingActionButton) findViewById(R.id.abmFabAdd);
        fabOpenAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabCloseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fabRotateBack = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clockwise);
        fabRotateAnticlockwiseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlockwise);
        bottomNavLayout = (RelativeLayout)findViewById(R.id.cmRlNoNetworkMsg);
        noNetworkText = (TextView) findViewById(R.id.cmTvNoNetworkMsg);
        iv_no_network_hide = (ImageView) findViewById(R.id.cmIvNoNetworkMsgHide);
        bottomLayout = (LinearLayout)findViewById(R.id.cmLlFooterIndicator);
        menu_indicator_1 = (LinearLayout)findViewById(R.id.cmLlFooterIndicator1);
        menu_indicator_2 = (LinearLayout)findViewById(R.id.cmLlFooterIndicator2);
        appInfoLayout = (RelativeLayout)findViewById(R.id.cmRlFooter);
        iv_info_close = (ImageView) findViewById(R.id.cmIvAppInfoClose);
        appInfoText = (TextView) findViewById(R.id.cmTvAppInfo);

        // The footers, subtitle and no-network bar start hidden and empty.
        bottomLayout.setVisibility(View.GONE);
        appInfoLayout.setVisibility(View.GONE);
        subtitleView.setText("");
        subtitleView.setVisibility(View.GONE);
        titleText.setSingleLine();
        subtitleView.setSingleLine();

        headerLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        charText.setOnClickListener(this);
        iv_info_close.setOnClickListener(this);
        iv_no_network_hide.setOnClickListener(this);
        conferenceTab.setOnClickListener(this);
        recentTab.setOnClickListener(this);
        contactsTab.setOnClickListener(this);
        chatsTab.setOnClickListener(this);
        conferenceTab.setText(LanguageUtils.passThrough("D92","Conference"));
        recentTab.setText(LanguageUtils.passThrough("V178","Recent"));
        contactsTab.setText(LanguageUtils.passThrough("D70","Contacts"));
        chatsTab.setText(LanguageUtils.passThrough("D71","Chats"));

        bottomNavLayout.setVisibility(View.GONE);
        noNetworkText.setText("");
        // The colors are loaded after the views are bound; applyThemeColors2 below needs both.
        applyThemeColors();
        syncAccountInfo();
        appInfoLayout.setBackgroundColor(getPageBackgroundColor());
        iv_info_close.setColorFilter(getPrimaryColor());
        fragmentContainer.setBackgroundColor(getSecondaryColor());
        addFab.setOnClickListener(this);
        audioFab.setOnClickListener(this);
        fabNewCall.setOnClickListener(this);
        dialerFab.setOnClickListener(this);
        fabVoicemail.setOnClickListener(this);
        addFab2.setOnClickListener(this);
        setFabVisibility(addFab2, View.GONE);
        // The add button starts hidden; updateFabVisibility shows it on tab screens.
        applyThemeColors2();
        // Runs the call-end path with the last login name as key: unless the ringer is silent or
        // on vibrate, the hang-up clip is queued and the two window flags cleared.
        onCallEnded(PrivacySettings.getInstance().getPrefs().lastLoginName);
        // CameraPreview is bound to the video container here, which onConfigurationChanged relies
        // on.
        CameraPreview.init(this, overlayFrame);
        // handle sharing
        ChatManager.handleShareIntent(mainIntent);
        // The push payload is read last, after the views and helpers it may lead to exist.
        handleFcmIntent();
    }

    /**
     * Inflates the menu and builds the search view: its text colors, up and down buttons for the
     * chat view, and listeners that send the query to the current page. Any failure here is
     * caught, leaving the plain inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchMenuItem = menu.findItem(R.id.action_search);
            // The search icon is tinted with the selection color.
            Drawable drawable = BitmapUtils.loadTintedDrawable(R.drawable.ic_search, -1, selectedColor(true));
            menu.findItem(R.id.action_search).setIcon(drawable).setVisible(true).setTitle(LanguageUtils.passThrough("D306", "Search"));
            searchView = (SearchView) searchMenuItem.getActionView();
            Button down;
            Button up;
            // The up and down buttons are two thirds of the toolbar height. Example: a 168 px
            // toolbar gives 112 px buttons.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(toolbar.getHeight() * 2 / 3, toolbar.getHeight() * 2 / 3);
            down = new Button(this);
            down.setBackgroundResource(R.drawable.ic_down_arrow_white);
            up = new Button(this);
            up.setBackgroundResource(R.drawable.ic_up_arrow_white);

            // Reaches the search text field by child positions inside the SearchView layout; a
            // different layout throws, which the catch below absorbs.
            SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
            searchText.setHintTextColor(Color.GRAY);
            searchText.setTextColor(getTextColor());
            ((LinearLayout) searchView.getChildAt(0)).addView(up, layoutParams);
            ((LinearLayout) searchView.getChildAt(0)).addView(down, layoutParams);
            ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.BOTTOM);

            // Opening the search re-prepares the menu for the current page.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshOptionsMenu();
                }
            });
            // Both buttons repeat the stored query in the chat view; down passes true and up
            // passes false as the third argument.
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchToChatView(true, lastIntentAction, true);
                }
            });

            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchToChatView(true, lastIntentAction, false);
                }
            });

            // Returning true from both callbacks lets the search action view open and close.
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                // Called when SearchView is collapsing
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }

                // Called when SearchView is expanding
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // The up and down buttons show only in the chat view.
                    up.setVisibility(currentScreen == ChatData.Screen.ChatView ? View.VISIBLE : View.GONE);
                    down.setVisibility(currentScreen == ChatData.Screen.ChatView ? View.VISIBLE : View.GONE);
                    return true;
                }
            });
            if (searchView != null) {
                // The searchable info comes from this activity's component.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                // When the search field loses focus with an empty query, the search closes, every
                // page's search is cleared and the menu rebuilt.
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean focus) {
                        if (!focus) {
                            if (searchView.getQuery().length() == 0) {
                                getSupportActionBar().collapseActionView();
                                lastIntentAction = "";
                                dispatchToPage(false, null);
                                if (ChatViewFragment.isChatOpen()) {
                                    dispatchToChatView(false, null, false);
                                }
                                invalidateOptionsMenu();
                            }
                        }
                    }
                });
                // Each change and each submit is lower-cased and sent to the current page; an
                // empty query also clears the chat view's search.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The stored query is what the up and down buttons reuse.
                        lastIntentAction = newText.toLowerCase();

                        dispatchToPage(true, newText.toLowerCase());
                        if (TextUtils.isEmpty(lastIntentAction) && ChatViewFragment.isChatOpen()) {
                            dispatchToChatView(false, null, false);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // A submit also searches inside an open chat.
                        lastIntentAction = query.toLowerCase();
                        dispatchToPage(true, query.toLowerCase());
                        if (ChatViewFragment.isChatOpen()) {
                            dispatchToChatView(true, lastIntentAction, false);
                        }
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            // failures while setting up the search view are ignored
        }
        // Returning true shows the menu even when the search setup failed.
        return true;
    }



    /**
     * Ends the whole process when the activity is destroyed, except for a duplicate launcher
     * instance.
     */
    @Override
    public void onDestroy()
    {
        // The pid is read before super.onDestroy so the kill targets this process.
        int pid = android.os.Process.myPid();
        super.onDestroy();
        // A duplicate launch leaves the running instance and the process alone.
        if (isDuplicate) {
            return;
        }
        // Recorded before the kill so isTornDown reports true during the last moments.
        lastLifecycleEvent = "onDestroy";
        // kill app if onDestroy was invoked
        android.os.Process.killProcess(pid);
    }



    /**
     * Pressing volume up while a sound plays stops it and consumes the key; otherwise the key goes
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // The playing sound's name is used to stop all of its instances.
            String sidplaying = AudioPlaybackManager.getInstance().getPlayingSoundName();
            if (!TextUtils.isEmpty(sidplaying))
            {
                AudioPlaybackManager.getInstance().stopSound(sidplaying,"all");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing volume down while a sound plays stops it and consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            String sidplaying = AudioPlaybackManager.getInstance().getPlayingSoundName();
            if (!TextUtils.isEmpty(sidplaying))
            {
                AudioPlaybackManager.getInstance().stopSound(sidplaying,"all");
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * The new intent replaces the stored one so later getIntent calls see it; a share in it is
     * taken up and any pending share handled.
     */
    @Override
    protected void onNewIntent(Intent mainIntent) {
        super.onNewIntent(mainIntent);
        setIntent(mainIntent);
        // A handled share stops onStart's delayed task from switching to the call view.
        handledNewIntent = ChatManager.handleShareIntent(mainIntent);
        ChatManager.handlePendingShare();
    }



    /**
     * Lets the page on screen handle the item first, then handles the shared items;
     * currentFragment must be a PageFragment, since it is cast without a check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Let the page that is shown handle the item first.
        ChatData.Screen _page = currentSubPage;
        // The remembered tab is used when the fragment shows it; otherwise the current screen
        // decides.
        if(!((PageFragment)currentFragment).matchesPage(currentSubPage)) _page = currentScreen;
        switch (_page)
        {
            case ContactMap:
                if (ContactMapFragment.isMapActive()) {
                    return ContactMapFragment.getInstance().onOptionsItemSelected(item);
                }
                break;
            case ConfPartyList:
                if (ConfPartyListFragment.isShowingConference(null))
                {
                    return ConfPartyListFragment.getInstance().onOptionsItemSelected(item);
                }
                break;
            case MediaViewer:
                // The media viewer leaves every item to the superclass.
                return super.onOptionsItemSelected(item);
            case GeoMapView:
                if (GeoMapFragment.isFragmentReady())
                {
                    return GeoMapFragment.getInstance().onOptionsItemSelected(item);
                }
                return super.onOptionsItemSelected(item);
            // The picker's result is not used; the superclass handles the item afterwards.
            case ContactsPicker:
                if (ContactsPickerFragment.isActive())
                    ContactsPickerFragment.getInstance().onOptionsItemSelected(item);
                return super.onOptionsItemSelected(item);
            case DocShare:
            {
                if(ContactData.isActiveFor(null))
                {
                    return ContactData.getInstance().onOptionsItemSelected(item);
                }
                break;
            }
            case CreateMeeting:
                if (CreateMeetingFragment.isActive())
                    return CreateMeetingFragment.getInstance().onOptionsItemSelected(item);
                break;
            case ActiveSessions:
                if(SessionListFragment.getInstance() != null) return SessionListFragment.getInstance().onOptionsItemSelected(item);
                break;
            case Whiteboard:
                if (WhiteboardFragment.getInstance() != null)
                    return WhiteboardFragment.getInstance().onOptionsItemSelected(item);
                break;
            case ClubbedImages:
                if(ClubbedImagesFragment.getInstance() != null) return ClubbedImagesFragment.getInstance().onOptionsItemSelected(item);
                break;
            case Recordings:
                if(RecordingsFragment.isActive()) return RecordingsFragment.getInstance().onOptionsItemSelected(item);
                break;
            case AddPersonalContact:
                if(AddPersonalContactFragment.isActive()) return AddPersonalContactFragment.getInstance().onOptionsItemSelected(item);
                break;
            case Meetings:
            {
                if (MeetingsFragment.isMeetingsVisible())
                {
                    return MeetingsFragment.getInstance().onOptionsItemSelected(item);
                }
            }
            break;
            default:
                break;
        }

        // Items the page did not claim are handled here by id.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                if (_page == ChatData.Screen.Contacts){
                    ContactsFragment.getInstance().toggleDragMode(item);
                } else if (_page == ChatData.Screen.Input){
                    UserInputFragment.getInstance().onOptionsItemSelected(item);
                }
                return true;

            // Delete all asks for confirmation on the registration page and goes to the status
            // page's handler there.
            case R.id.action_delete_all:
                switch (_page) {
                    case Registration:

                        confirmDialog = new GroupInfo(
                                -1,
                                LanguageUtils.passThrough("", "Delete Account"),
                                LanguageUtils.passThrough("", "Are you sure want to delete this account?")
                        );
                        confirmDialog.setLabels(LanguageUtils.passThrough("D19", "Yes"), LanguageUtils.passThrough("", "No"));
                        showDialogFromInfo();
                        break;
                    case Status:
                        if (StatusFragment.isActive()) StatusFragment.getInstance().onOptionsItemSelected(item);
                        break;
                    default:
                        break;
                }
                return true;

            case R.id.action_status:
                openConversation(ChatData.Screen.Status);
                return true;

            // On the calls or chats tab this item opens Recordings; on contacts it is passed to
            // the contacts page.
            case R.id.action_refresh:
                if (CallsFragment.isActive() || ChatsFragment.isInstanceActive())
                {
                    MainActivity.getInstance().openConversation(ChatData.Screen.Recordings);
                }
                else if (ContactsFragment.isInstanceActive())
                {
                    ContactsFragment.getInstance().onOptionsItemSelected(item);
                }
                return true;

            case R.id.action_schedule_meeting_refresh:
                if (CallsFragment.isActive()) {
                    MOCA_STATUS_CODE l = Moca.instance().getCallLogs();
                    if (l != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
                    }
                }
                return true;

            case R.id.action_settings:
                openConversation(ChatData.Screen.Settings);
                return true;

            case R.id.action_map:
                if(session.locationServicesOn) openConversation(ChatData.Screen.ContactMap);
                else ToastHelper.show2("Location feature is not enabled. Please check with your administrator");
                return true;

            case R.id.action_gallery:
                openConversation(ChatData.Screen.ProfileGallery);
                return true;

            case R.id.action_wb_sessions:
                // This item opens the personal contact form, and only on the contacts tab.
                if(_page ==ChatData.Screen.Contacts) openConversation(ChatData.Screen.AddPersonalContact);
                return true;

            case R.id.action_registered_numbers:
                if (RegistrationFragment.isLoggedIn())
                {
                    RegistrationFragment.getInstance().onOptionsItemSelected(item);
                }
                else if (ContactsFragment.isInstanceActive())
                {
                    ContactsFragment.getInstance().showAccountSwitcher();
                }
                return true;
            case R.id.action_starredMessages:
                MainActivity.getInstance().openConversation(ChatData.Screen.StarMessages);
                return true;

            // Home and My Status privacy are consumed without action.
            case android.R.id.home:
            case R.id.action_mystatus_privacy:
                return true;
            // Flips backgroundMode, which goBack reads on the chat list.
            case R.id.action_bg_mode:
                setResumed(!backgroundMode);
                return true;

            case R.id.action_meetings_list:
                openConversation(ChatData.Screen.Meetings);
                return true;


            // The SDK is deactivated and its calls cleared before the registration page opens.
            case R.id.action_new_registration:
                deactivateMoca();
                MainActivity.getInstance().showScreen(ChatData.Screen.Registration,null);
                return true;


            case R.id.action_add_predefine_text:
                if(PredefinedFragment.isActive())
                {
                    PredefinedFragment.getInstance().onOptionsItemSelected(item);
                }
                return true;
        }
        // Items not matched above go to the superclass.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Closes everything that depends on the activity being in front: the pending share, camera
     * preview, registration receiver, menus, popups, dialogs and cached media copies.
     */
    @Override
    protected void onPause() {
        lastLifecycleEvent = "onPause";
        ChatManager.clearPendingShare();
        CameraPreview.getInstance().suspend();

        // The receiver is unregistered and the flag reset so onResume can register it again.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        // Reset even when no receiver exists.
        isForegroundNotice = false;
        if (optionsMenu != null) optionsMenu.close();

        releaseCallController();
        MediaStorage.clearThumbnails();
        MediaStorage.clearCopies();
        // Closes the start menu and restores the kept tab.
        showStartMenu(false);
        // Mode -1 with show false closes the whiteboard invite dialog.
        showProgress(-1, false);
        ChatManager.getInstance().dismissMeetingDialog();
        dismissAlertDialog();
        AppUtils.dismissDialog();
        super.onPause();
    }

    /**
     * Nothing is written to outState and super is not called, so the platform saves no view or
     * fragment state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {


    }

    /**
     * Hides every listed item, then shows the items for the page on screen, partly here and partly
     * through the page's own onPrepareOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        int[] actionMenuIds = this.actionMenuIds;
        // Each id must exist in the inflated menu, since findItem's result is used without a
        // check.
        for (int actionId : actionMenuIds) {
            menu.findItem(actionId).setVisible(false);
        }
        // Returning false before any page exists shows no menu.
        if (currentFragment == null) return false;

        Screen showPage = currentSubPage;
        // As in onOptionsItemSelected, the remembered tab is used only when the fragment shows it.
        if (!((PageFragment) currentFragment).matchesPage(showPage)) showPage = currentScreen;
        switch (showPage) {
            case Calls:
            case Chats:
            case Contacts:
            case MyStatus:

                // Search is hidden on the My Status tab and shown on the other list tabs.
                menu.findItem(R.id.action_search).setVisible(showPage != Screen.MyStatus);

                MenuItem addItem = menu.findItem(R.id.action_add);
                addItem.setVisible(true);
                if (showPage == Screen.Calls) {
                    addItem.setIcon(R.drawable.call_pickup_icon);
                } else if (showPage == Screen.Chats) {
                    addItem.setIcon(R.drawable.msg_icon);
                }
                addItem.setVisible(false);
                menu.findItem(R.id.action_status).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("D4", "Status"));
                menu.findItem(R.id.action_mystatus_privacy).setVisible(false)
                        .setTitle(LanguageUtils.passThrough("V39", "Privacy"));
                menu.findItem(R.id.action_settings).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("D6", "Settings"));
                menu.findItem(R.id.action_map).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("V179", "Map"));

                menu.findItem(R.id.action_subscribe).setVisible(false);
                menu.findItem(R.id.action_gallery).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("D7", "Gallery"));
                // The meetings item shows the meeting count when it is not zero, for example
                // "Meetings List (3)".
                int count = ChatManager.getInstance().getMeetingCount();
                String title = LanguageUtils.passThrough("D7", "Meetings List");
                if (count != 0) title += " (" + count + ")";
                menu.findItem(R.id.action_meetings_list).setVisible(true)
                        .setTitle(title);
                menu.findItem(R.id.action_wb_sessions).setVisible(false)
                        .setTitle(LanguageUtils.passThrough("", "Add personal contact"));
                break;
            default:
                break;
        }

        // page-specific items, keyed by the page's position in FragmentType
        int pageIndex = showPage.ordinal();
        // The second switch adds page-specific items or hands the menu to the page, by ordinal
        // position.
        switch (pageIndex) {
            case 1:
                RegistrationFragment registration = RegistrationFragment.getInstance();
                if (registration != null)
                    registration.onPrepareOptionsMenu(menu);
                break;
            case 3: {
                menu.findItem(R.id.action_clear_callLogs)
                        .setTitle(LanguageUtils.passThrough("D41", "Clear call logs"));
                menu.findItem(R.id.action_clear_callLogs).setVisible(false);
                Drawable refreshIcon = BitmapUtils.loadTintedDrawable(R.drawable.wb_refresh_black_24dp, -1, selectedColor(true));
                menu.findItem(R.id.action_schedule_meeting_refresh).setVisible(false).setIcon(refreshIcon)
                        .setTitle(LanguageUtils.passThrough("", "Refresh call logs"));
                menu.findItem(R.id.action_refresh).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("", "Recordings"));
                break;
            }
            case 4:
                menu.findItem(R.id.action_starredMessages).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("D36", "Starred messages"));
                menu.findItem(R.id.action_refresh).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("", "Recordings"));
                break;
            case 5:
            case 6:
                menu.findItem(R.id.action_refresh).setVisible(true)
                        .setTitle(LanguageUtils.passThrough("D3",
                                showPage == Screen.MyStatus ? "Contacts Refresh" : "Refresh"));
                menu.findItem(R.id.action_edit).setVisible(false);
                break;
            case 7:
                ContactMapFragment contactMap = ContactMapFragment.getInstance();
                if (contactMap != null)
                    contactMap.onPrepareOptionsMenu(menu);
                break;
            case 8:
                break;
            case 9:
                if (ChatViewFragment.isChatOpen())
                    ChatViewFragment.getInstance().onPrepareOptionsMenu(menu);
                break;
            case 17:
                ContactsPickerFragment room = ContactsPickerFragment.getInstance();
                if (room != null)
                    room.onPrepareOptionsMenu(menu);
                break;
            case 18:
                ConfPartyListFragment setup = ConfPartyListFragment.getInstance();
                if (setup != null)
                    setup.onPrepareOptionsMenu(menu);
                break;
            case 19:
                CreateMeetingFragment chat = CreateMeetingFragment.getInstance();
                if (chat != null)
                    chat.onPrepareOptionsMenu(menu);
                break;
            case 21:
                ProfileImageFragment records = ProfileImageFragment.getInstance();
                if (records != null)
                    records.onPrepareOptionsMenu(menu);
                break;
            case 24:
                AddPersonalContactFragment broadcastFragment = AddPersonalContactFragment.getInstance();
                if (broadcastFragment != null)
                    broadcastFragment.onPrepareOptionsMenu(menu);
                break;
            case 25:
                menu.findItem(R.id.action_delete_all).setVisible(true);
                break;
            // On the settings page the reset item shows for notification settings, and an Update
            // item for call forwarding.
            case 26:
                if (SettingsFragment.isSettingsOpen()) {
                    SettingsRow setting = SettingsFragment.getInstance().getTopSetting();
                    if (setting != null &&
                            (setting.setting == SettingsItem.Notifications ||
                                    setting.setting == SettingsItem.Custom_Notifications))
                        menu.findItem(R.id.action_reset_notification_settings).setVisible(true);
                    if (setting != null &&
                            (setting.setting == SettingsItem.CC_CallForward)) {
                        Drawable icon = BitmapUtils.loadTintedDrawable(R.drawable.tick_single, -1, selectedColor(true));
                        menu.findItem(R.id.action_schedule_meeting_create).setVisible(true)
                                .setTitle(LanguageUtils.passThrough("", "Update"))
                                .setIcon(icon);

                    }
                }
                break;
            case 29:
                UserInputFragment broadcastListFragment = UserInputFragment.getInstance();
                if (broadcastListFragment != null)
                    broadcastListFragment.onPrepareOptionsMenu(menu);
                break;
            case 32:
                SessionListFragment queueFragment = SessionListFragment.getInstance();
                if (queueFragment != null)
                    queueFragment.onPrepareOptionsMenu(menu);
                break;
            case 33:
                RecordingsFragment scheduledMeetings = RecordingsFragment.getInstance();
                if (scheduledMeetings != null)
                    scheduledMeetings.onPrepareOptionsMenu(menu);
                break;
            case 36:
                MediaViewerFragment socialMediaFragment = MediaViewerFragment.getInstance();
                if (socialMediaFragment != null)
                    socialMediaFragment.onPrepareOptionsMenu(menu);
                break;
            case 37:
                ContactData endpointsFragment = ContactData.getInstance();
                if (endpointsFragment != null)
                    endpointsFragment.onPrepareOptionsMenu(menu);
                break;
            case 38:
                if (GeoMapFragment.canShare())
                    menu.findItem(R.id.action_share).setVisible(true)
                            .setShowAsAction(2);
                break;
            case 39:
                WhiteboardFragment whiteboardList = WhiteboardFragment.getInstance();
                if (whiteboardList != null)
                    whiteboardList.onPrepareOptionsMenu(menu);
                break;
            case 41:
                ScreenShareFragment groupMembers = ScreenShareFragment.getInstance();
                if (groupMembers != null)
                    groupMembers.onPrepareOptionsMenu(menu);
                break;
            case 42:
                menu.findItem(R.id.action_add_predefine_text).setVisible(true);
                break;
            case 43:
                ClubbedImagesFragment editContact = ClubbedImagesFragment.getInstance();
                if (editContact != null)
                    editContact.onPrepareOptionsMenu(menu);
                break;
            default:
                break;
        }

        // The superclass result decides whether the menu shows.
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Results go to PermissionHelper; any exception is swallowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {

                }
            }
            PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
        }
    }

    /**
     * Marks the activity resumed, attaches the badge helper, gives the SDK this context, registers
     * the registration receiver again and refreshes the tab titles.
     */
    @Override
    protected void onResume() {

        super.onResume();
        lastLifecycleEvent = "onResume";
        BadgeHelper.attach(this);
        // The SDK gets the current context on each resume.
        Moca.instance().updateContext(MainActivity.this);
        registerRegistrationReceiver();
        MainActivity.getInstance().updateTabLabels();

    }


    /**
     * Restores profile activities, picks up widget and link intents, and then either, with the SDK
     * already running, reopens the call view and pending targets after a second, or initializes
     * the SDK and opens the first page.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A start after exitApp finishes at once.
        if (exiting) {
            finish();
            return;
        }

        // Without a push type on the intent, a profile that was on screen is opened again, since
        // those pages are separate activities.
        if (TextUtils.isEmpty(getIntent().getStringExtra("NTY_STYPE"))) {
            if (currentScreen == Screen.BuddyProfile) {
                Object contact = screenHistory.get(screenHistory.size() - 1).second;
                openBuddyProfile(contact);
            } else if (currentScreen == Screen.Profile) {
                Intent myIntent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(myIntent);
            }
        }

        // With a chat open, the rest of onStart is skipped, including the foreground flag and the
        // state update.
        if (ChatViewFragment.isChatOpen()) return;

        lastLifecycleEvent = "onStart";
        inForeground = true;
        ToastHelper.init(this);

        Contact buddy = null;

        // A widget start loads the contact saved for that widget id and takes the first one.
        if (getIntent().getIntExtra("WIDGET_ID", 0) != 0) {


            int widgetId = getIntent().getIntExtra("WIDGET_ID", 0);

            ArrayList<Contact> buddyAndGroup = AppPrefs.loadContactsForWidget(MainActivity.getInstance(), widgetId, null);


            if (buddyAndGroup != null && buddyAndGroup.size() != 0) {

                buddy = buddyAndGroup.get(0);

            }

        } else if (!TextUtils.isEmpty(getIntent().getStringExtra("CONTACT_ID")) && !getIntent().getStringExtra("CONTACT_ID").equalsIgnoreCase("0")) {

            // A contact id other than "0" loads that contact instead.
            String id = getIntent().getStringExtra("CONTACT_ID");

            ArrayList<Contact> buddyAndGroup = AppPrefs.loadContactsForWidget(MainActivity.getInstance(), 0, id);

            if (buddyAndGroup != null && buddyAndGroup.size() != 0) {

                buddy = buddyAndGroup.get(0);

            }

        }

        String action = getIntent().getStringExtra("WIDGET_ACTION");

        // The widget action is passed on once and then blanked on the intent so it is not
        // repeated.
        if (buddy != null && !TextUtils.isEmpty(action)) {


            handledNewIntent = ChatManager.setPendingAction(action, buddy);
            // The action is blanked by putting an empty string, so the check above fails on later
            // starts.
            getIntent().putExtra("WIDGET_ACTION", "");

        }

        // if the intent carries a link or meeting parameters, keep it pending
        if (getIntent().getData() != null ||
                getIntent().getStringExtra("customAppUri") != null ||
                getIntent().getStringExtra("SM_ID") != null) {
            // A link or meeting parameter on the intent is stored for openPendingMeeting in the
            // delayed task.
            ChatManager.setPendingMeeting(getIntent());

        }

        // ACTIVE replaces any earlier state so onCreate no longer sees EXIT.
        appState = ChatData.BackgroundState.ACTIVE;
        // A value above 0 means the last SDK initialize succeeded, so the delayed resume task runs
        // instead of setup; the registration page is excluded.
        if (lastTabIndex > 0 && currentScreen != Screen.Registration) {

            // The one-second delay lets the restored page settle before the call view or pending
            // items take over.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // With nothing handled and no call view on screen, the call view reopens for
                    // the call it showed, or else for the first session, if that call is still in
                    // progress.
                    if (!handledNewIntent && currentScreen != Screen.CallView) {
                        String callId = CallViewFragment.getCallId();
                        if (callId == null) {
                            return;
                        }
                        ChatData.CallSession call = ChatManager.getInstance().findSession(callId, null);
                        // A call view id without a session falls back to the first session id.
                        if (TextUtils.isEmpty(callId) || call == null) {
                            List<String> callIds =
                                    ChatManager.getInstance().getSessionIds();
                            if (callIds.size() != 0) {
                                callId = callIds.get(0);
                                if (!TextUtils.isEmpty(callId)) {
                                    call = ChatManager.getInstance().findSession(callId, null);
                                }
                            }
                        }
                        if (call != null && call.isInProgress() && currentScreen != Screen.CallView) {
                            MainActivity.getInstance().showScreen(Screen.CallView, call.callId);
                        }
                    }
                    // Pending targets, shares and meetings open after the call view check.
                    ChatManager.openPendingTarget();
                    ChatManager.handlePendingShare();
                    ChatManager.openPendingMeeting();
                }
            }, 1000);
        } else {
            // The first login time decides below whether setup goes to the home tab or to
            // registration.
            long firstLoginTime = AppPrefs.getFirstLoginTime();
            initMoca();

            // After a login, the SDK is initialized through initMoca(true, false); a normal user
            // then goes to the home tab and a guest to registration. Without a login the
            // registration page opens.
            if (firstLoginTime != -1 && lastTabIndex != 1) {

                initMoca(true, false);
                if (!AppPrefs.isLastLoginGuest()) {
                    hideNavigation();
                } else {

                    MainActivity.getInstance().openConversation(Screen.Registration);

                }

            } else {
                // The badge is hidden while the registration page shows.
                badgeImage.setVisibility(View.GONE);
                showScreen(Screen.Registration, RegistrationFragment.currentUser);
            }

        }
    }

    /**
     * Records the stop and, after 500 ms, refreshes the ongoing-call notification so a call shows
     * while the app is not in front.
     */
    @Override
    protected void onStop() {

        lastLifecycleEvent = "onStop";
        inForeground = false;
        // finish removes this runnable so it does not run after teardown.
        uiHandler.postDelayed(deferredRefresh, 500);
        BadgeHelper.update(this, ChatManager.getInstance().getTotalUnread());
        super.onStop();
    }

    /**
     * Creates the SDK once per process with the app name and the files directory, feeds it the
     * launch intent and any push data received so far, turns on pagination, registers the system
     * receiver and applies map settings.
     */
    public void initMoca() {
        if (isInitialized) return;

        isInitialized = true;

        String play = "" + getFilesDir();

        Moca.create(this, getSessionId(), play);
        // Push data held by the messaging service is taken and handed to the SDK; when there was
        // any, the service's pending runnable and its notifications are cancelled.
        List<MOCA_FCM_INFO> fcmMessages = MyFirebaseMessagingService.takePendingFcmInfos(true);
        Moca.instance().handleFcmMessages(getIntent(), fcmMessages, false);
        if (fcmMessages.size() > 0) {
            MyFirebaseMessagingService.cancelPendingRunnable();
            MyFirebaseMessagingService.cancelAllNotifications();
        }
        Moca.instance().setPagination(true);
        // Registering here means onEvent starts receiving system events only after the SDK exists.
        registerNetworkReceiver();
        ContactMapFragment.applySettings();
    }


    /**
     * Deactivates the SDK and clears its calls through the shared handler, which initMoca(boolean,
     * boolean) must have created.
     */
    public void deactivateMoca() {
        Moca.instance().deactivate();
        mocaListener.handleCallCleared(null);
    }

    /**
     * Closes the search view if it is open and collapses its action view; before the menu is built
     * there is no view and nothing happens.
     */
    public void collapseSearch() {

        if (searchView == null) {
            return;
        }
        if (!searchView.isIconified()) {

            searchView.setIconified(true);
        }
        // Called even when the view was already iconified, so the collapsed state is applied
        // again.
        searchView.onActionViewCollapsed();
    }

}
