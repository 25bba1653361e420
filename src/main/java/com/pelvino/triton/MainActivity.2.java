package com.pelvino.triton;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.whiteboard.WhiteboardInviteDialog;
import com.pelvino.triton.whiteboard.WhiteboardSessions;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
		  View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
		  PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener {

	public static String pendingChatId = "";
	private class LoaderTask implements Runnable{
		private com.pelvino.triton.apputils.SoundClip _soundClip;
		public long lastRunTime = -1;
		private String filePath;
		private String channelId;
		private String eventId;
		private int chatId;
		private void cancelTask(){if(_soundClip!=null) _soundClip.stop();}
		private void configure(String file,String channelId, int chatId, String eventId) {
			this.filePath = file;
			this.channelId = channelId;
			this.chatId = chatId;
			this.eventId = eventId;
		}
		private boolean isCallActive(){
			if(_soundClip!=null) return _soundClip.isPlaying();
			return false;
		}
		@Override
		public void run() {
			cancelTask();
			_soundClip = new com.pelvino.triton.apputils.SoundClip(filePath,channelId,chatId,eventId);
			_soundClip.setLooping(false);
			if(!TextUtils.isEmpty(eventId)) {
				_soundClip.setDelaySeconds(5);
			}
			_soundClip.play();
			// lastRunTime stays -1 until the first play. It is set only after play() returns.
			lastRunTime = System.currentTimeMillis();
		}
	}


	private static final String TAG;
	public static final String CHANNEL_ID;
	public static ChatData.Account session;
	private Window window;
	private static String appName;
	private Toolbar toolbar;
	private LinearLayout headerLayout,bottomLayout;
	private RelativeLayout headerLayout2,bottomNavLayout;
	private LinearLayout actionLayout;
	private TextView titleText, subtitleView,statusText;
	private static int primaryColor, statusBarColor,statusBarColor2, secondaryColor,pageBackgroundColor, iconColorLight,accentColor2,selectedColorLight, selectedColorDark;
	public static ChatData.FragmentType currentScreen;
	private static ChatData.FragmentType currentSubPage;
	private ImageView avatarView,statusIcon;
	private FrameLayout fragmentContainer,overlayFrame = null;
	private static MainActivity instance;

	private int lastIndex = -1;

	private TextView chatsTab,recentTab,contactsTab,conferenceTab;
	public static ChatData.SessionState appState;
	private com.pelvino.triton.apputils.CallStateListener phoneStateListener = null;
	private com.pelvino.triton.fcm.ChatMessage fcmMessage = new com.pelvino.triton.fcm.ChatMessage();
	private RelativeLayout activeSessionHolder;
	private RelativeLayout appInfoLayout;
	private NotificationManager notificationManager;

	private Menu optionsMenu = null;
	private List<ChatData.Pair2<ChatData.FragmentType,Object>> screenHistory = new ArrayList<>();
	private com.pelvino.triton.dialogs.ContactPopup cachedAdapter = null;
	private ImageView badgeImage,indicatorIcon,logoView;
	private FloatingActionButton addFab, audioFab, fabNewCall, dialerFab, fabVoicemail, addFab2;
	private Animation fabOpenAnimation, fabCloseAnimation, fabRotateBack, fabRotateAnticlockwiseAnimation;
	private View contentView;
	private BroadcastReceiver broadcastReceiver;
	private Dialog activeDialog;
	private com.pelvino.triton.dialogs.GroupInfo confirmDialog;
	public WhiteboardInviteDialog whiteboardDialog;
	private boolean isForegroundNotice = false;
	private SystemEventReceiver eventListener = null;
	private Intent pendingLaunchIntent = null;
	private long lastActivityTime = System.currentTimeMillis();
	private static String[] appNameVariants;

	/**
	 * The index must lie within appNameVariants.
	 */
	public static String getString2(int index) {
		return appNameVariants[index];
	}

	/**
	 * A blank or whitespace-only query switches search off and passes an empty string, so a page
	 * never filters on spaces alone. The switch goes by the ordinal of the page type, so
	 * reordering the FragmentType constants changes which fragment gets the query. Ordinals 3, 4
	 * and 5 hand off to whichever tab sub-page is current.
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

	private void dispatchToChatView(boolean search, String query, boolean exact) {
		if (search && (query == null || query.trim().length() == 0)) {
			query = "";
			search = false;
		}
		switch (currentScreen) {
			case ChatView:
				if (com.pelvino.triton.ChatSessionFragment.isChatOpen()) {
					ChatSessionFragment.getInstance().setSearchQuery(search, query, exact);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * With no types given this returns false.
	 */
	public static boolean isCurrentPage(ChatData.FragmentType... types) {
		for (ChatData.FragmentType t : types) {
			if (currentScreen == t) return true;
		}
		return false;
	}


    private void applyTheme() {
        // The change flag is cleared before the colors are applied.
        com.pelvino.triton.theme.ThemeManager.getInstance().setChanged(false);
        applyThemeColors();
        applyThemeColors2();
    }


	private void applyThemeColors2() {
		window = getWindow();
		// Integer.MIN_VALUE is the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS window flag. Without it
		// setStatusBarColor has no visible effect.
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
     * The flag stops a second registration of the same receiver. With no receiver set, nothing is
     * registered and the flag stays false.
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
     * A user-fixable error shows the Play services dialog (request code 9000) and keeps the
     * activity. Any other error finishes it. Both cases return false.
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
	 * Title, message and each button are added only when their text is non-empty. Only the
	 * positive button acts: it unregisters and shows a toast on any status other than OK. The
	 * dialog's context comes from the static instance, which must already be set.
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
		activeDialog = builder.create();
		activeDialog.show();
	}

	/**
	 * The reference is cleared even when the dialog was no longer showing.
	 */
	private void dismissAlertDialog(){
		if(activeDialog!=null){
			if(activeDialog.isShowing()){
				activeDialog.dismiss();
			}
			activeDialog = null;
		}
	}


	private void registerNetworkReceiver(){
		lastActivityTime = System.currentTimeMillis();
		eventListener = new SystemEventReceiver(this);
        final IntentFilter theFilter = eventListener.createIntentFilter(true);
        pendingLaunchIntent = this.registerReceiver(eventListener, theFilter);
	}

	private void unregisterNetworkReceiver(){
		if(pendingLaunchIntent!=null){
			this.unregisterReceiver(eventListener);
		}
		pendingLaunchIntent = null;
		eventListener = null;
	}
	/**
	 * Empty or null parts become "", so ("wb", null, null) always hashes the key "nty_wb__".
	 * Callers must pass the same three values to reach the same notification again.
	 */
	public static int buildNotificationId(String action, String sId, String sType) {
		sId = TextUtils.isEmpty(sId) ? "" : sId;
		sType = TextUtils.isEmpty(sType) ? "" : sType;
		action = TextUtils.isEmpty(action) ? "" : action;
		final String key = "nty_" + action + "_" + sId + "_" + sType;
		return key.hashCode();
	}
	/**
	 * The light variant is always selectedColorLight. The dark variant uses selectedColorDark in
	 * the dark theme and the primary color otherwise.
	 */
	public static int selectedColor(boolean light) {
		if (com.pelvino.triton.theme.ThemeManager.isDarkTheme()) {
			return light ? selectedColorLight : selectedColorDark;
		}
		return light ? selectedColorLight : primaryColor;
	}

	/**
	 * Empty targets never match. The mobile number is checked first. A target with "@" is compared
	 * with the full login id, and one without "@" with the local part. The session must be
	 * non-null.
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
	 * The id is looked up in this order: the "SM_ID" extra, the "customAppUri" extra, then the
	 * text after the first "=" of the data URI. For "a=b=c" that gives "b".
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
			// An id that is not yet known returns null while the session is active. Otherwise a
			// placeholder meeting carrying only the id is created.
			if(m == null) {
				if(session!=null&&session.IsActive){
					return m;
				}
				m = new ChatData.Meeting();
				m.id = callId;
			}
			m.fromIntent = true;
		}
		return m;
	}



	public static boolean isPage(ChatData.FragmentType type) {
		return currentScreen == type;
	}

	/**
	 * True only when both the current page and the requested type are tab pages. They need not be
	 * the same tab.
	 */
	public static boolean isTabPage(ChatData.FragmentType type) {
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
	 * Unlike isTabPage, MyStatus also counts as a list page here.
	 */
	private boolean isListPage(ChatData.FragmentType type) {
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



	private static void setInstance(MainActivity activity) {
        MainActivity.instance = activity;
    }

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
     * The toolbar is black in the dark theme, whatever the primary color is.
     */
    public static int getToolbarColor() {
        return com.pelvino.triton.theme.ThemeManager.isDarkTheme() ? Color.BLACK : primaryColor;
    }

	/**
	 * Ordinals map to tab slots: 1 conference, 2 recent, 3 contacts, 4 chats. Slot 5 matches no
	 * tab, so every tab is drawn gray. Any unlisted page type falls to slot 3 and highlights
	 * contacts. The parameter hides the static currentScreen field.
	 */
	private void updateTabStyles(ChatData.FragmentType currentScreen) {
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
	 * Passing pop=false only peeks at the top entry. An empty history yields Chats with no
	 * argument and is never popped further.
	 */
	private ChatData.Pair2<ChatData.FragmentType,Object> popBackStack(boolean pop) {
		ChatData.Pair2<ChatData.FragmentType,Object> stack = new ChatData.Pair2<>(ChatData.FragmentType.Chats,null);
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
	 * The flag describes the state before the call. Passing true closes the menu: close
	 * animations, not clickable, GONE. Passing false opens it. The main button rotates in the
	 * matching direction.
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

		if (session.settings.isPstnEnabled)
		{
			// Voicemail shows when it is enabled, or when it is disabled but ChatManager holds at
			// least one item.
			boolean showVoiceMail = (session.settings.isVoicemailEnabled) ||
					((!session.settings.isVoicemailEnabled) && ChatManager.getInstance().getItems().size() > 0) ? true : false;
			if (showVoiceMail)
			{
				fabVoicemail.startAnimation(open ? fabCloseAnimation : fabOpenAnimation);
				fabVoicemail.setClickable(!open);
				setFabVisibility(fabVoicemail, open ? View.GONE : View.VISIBLE);
			}
			else if (open && fabVoicemail.getVisibility() == View.VISIBLE)
			{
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
	 * Showing with no pending invites falls through to the cancel at the end, so any old
	 * notification is removed. Posting and cancelling share the id built from ("wb", null, null),
	 * and the same id is the PendingIntent request code.
	 */
	private void updateWhiteboardNotification(boolean show) {
		if (show) {
			List<String> pendingInvites = WhiteboardSessions.pendingInvites;
			if (pendingInvites != null && pendingInvites.size() != 0) {
				Intent intent = new Intent(this, PendingIntentNotification.class);
				intent.putExtra("NTY_STYPE", "wbim");
				intent.putExtra("NTY_SID", "wbim");
				int notificationId = buildNotificationId("wb", null, null);
				PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
				int size = WhiteboardSessions.pendingInvites.size();
				// With three pending invites the title reads "WhiteBoard (3)". A single invite
				// gets no count.
				String title = size > 1 ? "WhiteBoard (" + size + ")" : "WhiteBoard";
				androidx.core.app.h.d builder = new androidx.core.app.h.d(this, CHANNEL_ID);
				builder.a((CharSequence) title);
				builder.b((CharSequence) null);
				androidx.core.app.h.e inboxStyle = new androidx.core.app.h.e(builder);
				// list at most five invites
				int count = Math.min(size, 5);
				// At most five lines are listed. Ids whose invite record is not found add no line,
				// so fewer than five may appear.
				for (int i = 0; i < count; i++) {
					ChatData.WhiteboardInvite invite = WhiteboardSessions.findInvite(WhiteboardSessions.pendingInvites.get(i));
					if (invite != null) {
						inboxStyle.b(">>" + invite.title);
					}
				}
				builder.a(contentIntent);
				builder.b(true);
				builder.c(false);
				builder.a(com.pelvino.triton.apputils.AppIcons.getNotificationIcon());
				notificationManager.notify(notificationId, builder.b());
				return;
			}
		} else if (notificationManager == null) {
			return;
		}
		notificationManager.cancel(buildNotificationId("wb", null, null));
	}

	public void toggleStatusIndicator() {
		this.showStartMenu(false);
	}

	public void refreshOptionsMenu() {
		onPrepareOptionsMenu(optionsMenu);
	}

	public void reloadCurrentPage() {
		updateFabVisibility(currentScreen);

	}



	public void applyWindowBackground() {
		fragmentContainer.setBackgroundColor(getPageBackgroundColor());
		this.getWindow().setBackgroundDrawable(null);
	}

	public void updateTabLabels() {
		// The app badge is refreshed before the list-page check, so it updates on every screen.
		com.pelvino.triton.apputils.BadgeUtils.updateBadge(this, ChatManager.getInstance().getTotalUnread());

		if(!isListPage(currentScreen)) return;
		int malCount = com.pelvino.triton.apputils.AppPrefs.getInt(-1, "RECENT_COUNT", 0);
		int unreadCount = com.pelvino.triton.apputils.AppPrefs.getInt(-1, "UNREAD_CHAT_COUNT", 0);
		if (malCount > 0) {
			// Counts above 99 are capped, so 150 reads "Recent (99+)".
			recentTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("V11","Recent") + " (" + (malCount > 99 ? "99+" : malCount) + ")");
		} else {
			recentTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("V11","Recent"));
		}

		// unreadChats follows the stored unread count: true when it is above zero, false
		// otherwise.
		if (unreadCount > 0) {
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


	public void showMyStatusTab() {
		contactsTab.setText(com.pelvino.triton.apputils.LanguageUtils.passThrough("","My Status"));
		statusIcon.setVisibility(View.VISIBLE);
	}


	public void openOwnChat(){
		this.resetHeader(-1,true,getSessionId(),session.displayName);
	}
	public void refreshLayout() {
		exitApp();
	}


	public void cancelAllNotifications() {
		notificationManager.cancelAll();
	}

	public void hideNavigation(){
		openHomeTab(false);
	}


	public void releaseCallController(){
		if(cachedAdapter!=null) {
			cachedAdapter.dismiss();
			cachedAdapter = null;
		}
	}

	public androidx.fragment.app.FragmentManager getFragmentManagerCompat() {
		return getSupportFragmentManager();
	}

	/**
	 * A batch of more than one pending push always opens the chat list, before the message type is
	 * looked at. An empty id returns before reset(), so the message stays pending.
	 */
	public void handlePendingPushIntent() {
		MyFirebaseMessagingService.cancelAllNotifications();
		if(fcmMessage.getPendingCount() > 1) {
			getInstance().openConversation(ChatData.FragmentType.Chats);
		}else if(fcmMessage.isImType()){
			String id;
			if(fcmMessage.isGroup()) {
				id = fcmMessage.getGroupId();
				if(TextUtils.isEmpty(id)) return;
				fcmMessage.reset();
				// A group chat with no active call is only stored in pendingChatId and not opened
				// now.
				id = ChatManager.toGroupId(id);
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
			ChatData.Call call;
			// Group whiteboards key the session on the contact id, direct ones on the contact
			// number. The same key is used for sessionKey and remoteId.
			if(fcmMessage.getType().startsWith("group")) {
				id = fcmMessage.getGroupId();
				id = ChatManager.toGroupId(id);
				c = ChatManager.getInstance().getContactByNumber(id);
				if(c == null) return;
				getInstance().showScreen(ChatData.FragmentType.Whiteboard, c);
				call = ChatManager.getInstance().createSession(c.id,c.name,true);
				call.sessionKey = c.id;
				id = c.id;
			}else {
				id = fcmMessage.getFrom();
				c = ChatManager.getInstance().getContactByNumber(id);
				if(c == null) return;
				getInstance().showScreen(ChatData.FragmentType.Whiteboard, c);
				call = ChatManager.getInstance().createSession(c.number,c.name,true);
				call.sessionKey = c.number;
				id = c.number;
			}
			call.remoteId = id;
			call.displayName = c.name;
			call.avatarUrl = c.photo;
			call.callType = ChatData.CallType.WB;
			ChatManager.getInstance().addSession(call);
		}else  if(fcmMessage.getType().equals("missed")){
			getInstance().openConversation(ChatData.FragmentType.Calls);
		}
	}

	public com.pelvino.triton.fcm.ChatMessage getFcmMessage() {
		return fcmMessage;
	}

}
