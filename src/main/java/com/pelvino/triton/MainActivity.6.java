package com.pelvino.triton;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.pelvino.triton.Models.Call;
import com.pelvino.triton.Models.CallState;
import com.pelvino.triton.Models.ChatMessage;
import com.pelvino.triton.Models.GroupAction;
import com.pelvino.triton.Models.LoginUser;
import com.pelvino.triton.Models.Screen;
import com.pelvino.triton.Models.WhiteboardAction;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.Logger;
import com.pelvino.triton.apputils.MemoryMonitor;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.SoundClip;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.dialogs.PopupMenu2.MenuItem2;
import com.pelvino.triton.dialogs.PopupMenu2.OnItemSelectedListener;
import com.pelvino.triton.whiteboard.WhiteboardController;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings.MOCA_FEATURE;
import com.mursal.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
	ActivityCompat.OnRequestPermissionsResultCallback, PageFragment.OnFragmentSelectedListener,
	SystemEventReceiver.ReceiverListener {


	private static final String TAG;

	private static String lastLifecycleEvent;

	public static final String CHANNEL_ID;

	public static LoginUser session;

	private static String lastLocale;

	public static Screen currentScreen;
	private static Screen currentSubPage;  //maintain a reference to the current tab

	public static boolean isAppRunning;

	private Window window;

	private Toolbar toolbar;

	private ImageView avatarView;
	private ImageView secondaryAvatarView;

	private NotificationManager notificationManager;

	private int lastIndex = -1;

	private boolean exiting = false;

	private Map<Integer, List<ChatMessage>> pendingMessages = new HashMap<Integer, List<ChatMessage>>();

	public Handler uiHandler = new Handler();

	private boolean backgroundMode = false;

	private Screen pendingSection = Screen.None;

	private PopupMenu2 chatController = null;

	private List<MenuItem2> chatItems = new ArrayList<MenuItem2>();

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
		private SoundClip worker;
		
		//the arguments
		private String accountId;
		private String account;
		
		private int mode;
		
		private String extraText;
		
		/**
		 * -1 means the task has never run.
		 */
		public long lastRunTime = -1;
		
		private void cancelTask() {
			
			if (worker != null) {
				worker.stop();
			}
		}
		
		/**
		 * Configure the players arguments
		 */
		private void configure(String accountId, String account, int mode, String extraText) {
			
			this.accountId = accountId;
			this.account = account;
			this.mode = mode;
			this.extraText = extraText;
		}
		
		private boolean isCallActive() {
			
			if (worker != null) {
				return worker.isPlaying();
			} 
			
			return false;
		}
		
		@Override
		public void run() {
			
			
			// Stops the previous clip first, so at most one call sound plays at a time.
			cancelTask();
			
			worker = new SoundClip(accountId, account, mode, extraText);
			
			worker.setLooping(false);
			
			// With extra text the clip starts 5 seconds later.
			if (!TextUtils.isEmpty(extraText)) {
				worker.setDelaySeconds(5);
			}
			
			worker.play();
			
			// Records the start so playDtmfTone can space out rapid key presses.
			lastRunTime = System.currentTimeMillis();
		}
	}
	
	
	private LoaderTask notifyTask = new LoaderTask();

 
	public void onConnectionChanged(String status, boolean isConnectedText) {
		
		if (isAppRunning && !lastLocale.equalsIgnoreCase("Network disconnected")) {
			
		} else if (isAppRunning) {
			// Shown only while the app is running and lastLocale matches "Network disconnected",
			// ignoring case.
			String message = lastLocale.equalsIgnoreCase("Network disconnected") ? LanguageUtils.passThrough("", "Network disconnected") : lastLocale;
			ToastHelper.showCustom(message, true, Gravity.TOP, -1, Color.parseColor("#888888"));
		}
		
		if (WhiteboardController.isActive()) {
			
			// The whiteboard is told "connected" or "disconnected" from isAppRunning, not from
			// status.
			WhiteboardController.sendWbEvent(
				WhiteboardAction.GROUP_DISABLED, 
				"", 
				isAppRunning ? "connected" : "disconnected"
			);
		}
	}
	
	
	/**
	 * A sound is skipped entirely in silent or vibrate ringer mode, and in that case the window
	 * flags are left unchanged as well.
	 */
	public void onCallEnded(String err) {
		
		int mode = AudioPlaybackManager.getInstance().getRingerMode2();
		if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
			return;
		}
		
		// Only one notifyTask exists, so removing it first keeps a single run pending and a newer
		// sound replaces one not yet played.
		uiHandler.removeCallbacks(notifyTask);
		uiHandler.postDelayed(notifyTask, 500); //always give the beep a 500ms run delay
		
		window.clearFlags(128 | 524288);  //stop keeping the screen on and showing when locked
		
		// The task reads its arguments only when it runs, so configuring after posting works while
		// this runs on the uiHandler thread within the 500 ms delay.
		notifyTask.configure(err, "callend", R.raw.hangup, null);
	}
	
	/**
	 * Play the join or leave sound of a meeting
	 */
	public void playMeetingSound(String sessionId, boolean joinSound) {
		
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
	
	public void setResumed(boolean resumed) {
		this.backgroundMode = resumed;
	}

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
		
		// Any open menu is always dismissed and released first, whether or not a new one is built.
		if (chatController != null) {
			if (chatController.isShowing()) {
				chatController.dismiss();
			}
			chatController = null;
		}
		
		// With clear false, no menu is shown. Only a pending list tab, if any, is restored.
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
		
		chatItems.clear();
		chatItems.add(new MenuItem2("Start a group chat", -1, LanguageUtils.passThrough("D302", "Start a group chat")));
		chatItems.add(new MenuItem2("Start audio conference", -1, LanguageUtils.passThrough("D303", "Start audio conference")));
		chatItems.add(new MenuItem2("Start video conference", -1, LanguageUtils.passThrough("D304", "Start video conference")));
		
		String meet = LanguageUtils.passThrough("D305", "Schedule a meeting");
		
		chatItems.add(new MenuItem2("meeting", -1, meet));
		chatItems.add(new MenuItem2("Blast message", -1, LanguageUtils.passThrough("D149", "Blast message")));
		
		chatController = new PopupMenu2(getInstance(), -1, null, null);
		chatController.setItems(chatItems, new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position, boolean operation, MenuItem2 item) {
			
				if (operation) {
					
					// Item ids are the fixed English strings added above and matched here. The
					// displayed text is localized separately, so ids and cases must change
					// together.
					switch(item.id) {
					case "Start audio conference":
						//check feature subscription
						if (Moca.instance().isSubscribed(MOCA_FEATURE.Conference)) {
							ContactsPickerFragment.show(PickerType.GroupAudioCall, null, null); 
						} else {
							// Without a conference subscription the menu closes and app state is
							// cleared instead.
							showStartMenu(false);
							AppUtils.clearState();
						}
						
						break;
						
					case "Start video conference":
						//check feature subscription
						if (Moca.instance().isSubscribed(MOCA_FEATURE.Conference)) {
							ContactsPickerFragment.show(PickerType.GroupVideoCall, null, null);
						} else {
							showStartMenu(false);
							AppUtils.clearState();
						}
						
						break;
						
					case "Blast message":
						ContactsPickerFragment
							.show(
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
				
				// Every selection closes the menu, including cancels where operation is false.
				showStartMenu(false);
			}
		});
		
		chatController.setWidth(
			ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 300 : 350)
		);
		
		chatController.setYOffset(
			ScreenUtils.dpToPx(10)
		);

		chatController.setCancelOnTouchOutside(true);
		chatController.show();
	}

	/*
	 * Clear any pending messages for recipient
	 */
	public void clearPending(int to_id) {
		
		// The removed list is also emptied, which affects any other holder of the same list.
		List<ChatMessage> list = pendingMessages.remove(to_id);
		if (list != null) {
			list.clear();
		}
	}

	
	@Override
	public void onFragmentSelected(Screen type) {
		
		// The bar is shown by default. CallView hides it again below.
		togglePanel(true);
		
		switch(type) {
		case MainChatsPager:
			resetHeader(
				-1, 
				true, 
				getSessionId(), 
				null
			);
			
			break;
		
		case EditProfile:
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
			
		case SettingsView:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D6", "Settings"), 
				null
			);
			
			break;
			
		case StatusView:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D4", "Status"), 
				null
			);
			
			break;
			
		case Help:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("V38", "Help and About"), 
				null
			);
			
			break;
			
		case StarredMessages:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D36", "Starred Messages"), 
				null
			);
			
			break;
			
		case Gallery:
		case Document:
			resetHeader(
				R.drawable.ic_menu_back, 
				true, 
				LanguageUtils.passThrough("D7", "Gallery"), 
				null
			);
			
			break;
			
		case InviteFriends:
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
			
		// Screens without their own header fall back to the user's own chat. List tabs then
		// restore the last selected tab.
		default:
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
		
		// Refreshed last, because the notification depends on whether the call view is now the
		// current screen.
		updateCallNotification(true);
	}

	/**
	 * Play the DTMF tone of a keypad digit, '*' or '#'
	 */
	public void playDtmfTone(String code) {
		
		if (TextUtils.isEmpty(code)) {
			return;
		}
		
		int number = ValueParser.parseInt(code, -1);
		
		int soundResId = -1;
		
		// Text that is not a number parses to -1 and can only match '*' or '#'. Numbers outside 0
		// to 9, such as "12", leave soundResId at -1 and nothing plays.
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
		
		// Dropping a queued tone first means rapid taps keep only the latest digit pending.
		uiHandler.removeCallbacks(notifyTask);
		notifyTask.configure(code, "dtmf", soundResId, null);
		
		// A tone started within the last 100 ms makes the next one wait 50 ms. For example, keys
		// at 0 ms and 80 ms give the second tone a 50 ms delay, while a key at 150 ms plays at
		// once.
		if (notifyTask.lastRunTime != -1) {
			if (System.currentTimeMillis() - notifyTask.lastRunTime <= 100) {
				uiHandler.postDelayed(notifyTask, 50);
				return;
			}
		}
		
		uiHandler.post(notifyTask);
	}
	

	public void togglePanel(boolean show) {
		
		ActionBar bar = getSupportActionBar();
		if (bar == null) {
			return;
		}
		
		// The call view always hides the bar, whatever show is.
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
		
		if (notificationManager != null) {
			notificationManager.cancel(id);
		}
	}

	/**
	 * Maintain the tab position
	 */
	public void setCurrentView(Screen view) {
		
		MainActivity.currentSubPage = view;
		PageFragment.setActivePage(currentSubPage);

		// Switching to any tab except Calls refreshes the missed-call count.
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
			
		// Only Calls and Chats go on to refresh the tab labels.
		default:
			return;
		}

		updateTabLabels();
	}

	public void showMessage(String text) {
		showMessage(text, null);
	}


	public boolean isInBackground(boolean checkTasks) {
		
		ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();

		if (procInfo != null && procInfo.size() != 0) {

			for (ActivityManager.RunningAppProcessInfo pro : procInfo) {

				// Only the process whose pid equals lastIndex is checked. Foreground counts as
				// visible, background and service count as hidden.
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
		
		// Other importance levels or no match fall back to the top task: the app counts as in the
		// background when that task's top activity belongs to another package.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(3); 

		ComponentName componentInfo = taskInfo.get(0).topActivity;

		return !componentInfo.getPackageName().equals(getPackageName());
	}

	@Override
	public void finish() {
		
		lastLifecycleEvent = "finish";
		
		// Any failure during cleanup is logged, and super.finish() still runs.
		try {
		
			if (Moca.instance() != null) {
				Moca.instance().finalize("byuser");
			}
			
			// The queued refresh is removed before the notification is cancelled, so it cannot
			// post the notification again after finishing.
			uiHandler.removeCallbacks(deferredRefresh);
			updateCallNotification(false);
			
			stopPhoneStateListener();
		
			unregisterNetworkReceiver();
			
			MemoryMonitor.stopMonitor();
			
			AppUtils.updateWakeLock(this, false, false);
			
		} catch (Exception e) {
			
			Logger.logError(TAG, e);
		}

		super.finish();
	}
	
	public void onDismissed(int reqCode) {
		
	}
	
	public void onAppActive(String action) {
		
		// Calls are changed only on the "active" action.
		if (!action.equals("active")) {
			return;
		}
		
		final List<String> sessions = ChatManager.getInstance().getSessionIds();
		
        MOCA_STATUS_CODE status = null;
		
        for (final String sessionId : sessions) {
        	
        	final Call session = ChatManager.getInstance().findSession((String) null, sessionId);
        	if (session == null || !session.isActive()) {
        		continue;
        	}
        	
        	// Outgoing calls still being set up are ended, incoming calls are rejected and
        	// connected calls are put on hold. Other states are left as they are.
        	switch(session.state) {
			case Calling:
			case Connecting:
				
				if (session.isGroup) { 
					status = Moca.instance().conferenceEnd(sessionId);
				} else {
					status = Moca.instance().callEnd(sessionId);
				}
			
				MocaCallActions.getInstance().endCall(sessionId, "end");
				
				break;
				
			case Incoming:
				
				if (session.isGroup) {
					status = Moca.instance().conferenceReject(sessionId);
				} else {
					status = Moca.instance().callReject(sessionId);
				}
				
				MocaCallActions.getInstance().endCall(sessionId, "reject");
				
				break;
				
			case Connected:  //active
				
				if (!session.onHold) {
				
					if (session.isGroup) {
						status = Moca.instance().conferenceHold(sessionId);
					} else {
						status = Moca.instance().callHold(sessionId);
					}
					
					//updated flag
					if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						session.onHold = true;
					}
				}
			
				break;
         }
        	
			// Any status other than OK shows one generic retry toast.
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
		
		if (!active) {
			
			if (notificationManager != null) {
				notificationManager.cancel(R.string.app_name);
			}
			
			return;
		}
		
		List<String> sessions = ChatManager.getInstance().getSessionIds();
		
		// From here on notificationManager must already be set, since only the inactive branch
		// checks it for null.
		if (sessions == null || sessions.size() == 0) {
			
			//auto remove
			notificationManager.cancel(R.string.app_name);
			return;
		}
		
		String foreground = CallViewFragment.getCallId();
		if (foreground == null) {
			foreground = "";
		}
		
		Call mainSession; 
		
		// While the call view is in front, the notification shows a session other than the one on
		// screen. With one session there is nothing else to show.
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
			
			// In the background, the foreground call is preferred: the second session when it is
			// the foreground one, otherwise the first.
			if (sessions.size() == 2 && sessions.get(1).equals(foreground)) {
				mainSession = ChatManager.getInstance().findSession(null, sessions.get(1));
			} else {
				mainSession = ChatManager.getInstance().findSession(null, sessions.get(0)); 
			}
		}
		
		if (mainSession == null || mainSession.isEnded()) {
			
			notificationManager.cancel(R.string.app_name);
			return;
		}
		
		//a single incoming session is shown as alerting instead
		if (sessions.size() == 1 && mainSession.state == CallState.Incoming) {
			
			notificationManager.cancel(R.string.app_name);
			
			if (isInBackground(false)) { //show alerting when in background
				buildNotification(mainSession.sessionId, mainSession.getSessionType(), mainSession.user, mainSession.groupId, false);
			}
			
			return;
		}
		
		final String callId = mainSession.sessionId;
        
        Intent i = new Intent(this, PendingIntentNotification.class);
		i.putExtra("NTY_SID", callId);
		i.putExtra("NTY_USER", mainSession.user);
		
		i.putExtra("NTY_IS_GROUP", mainSession.isGroup); 
		i.putExtra("NTY_GROUP_ID", mainSession.groupId); 
		
		i.putExtra("NTY_STYPE", mainSession.getSessionType());
		
		// PendingIntents that differ only in extras count as the same intent. A random action
		// keeps them apart, and FLAG_CANCEL_CURRENT drops the previous one.
		i.setAction(getSessionId() + Math.random());  //unique action so each pending intent is distinct

		PendingIntent pendingIntent = PendingIntent.getActivity(
			this, 
			0,
			i,
			PendingIntent.FLAG_CANCEL_CURRENT
		);
        
        String title = LanguageUtils.formatString("M807", "%s ongoing call", getResources().getString(R.string.app_name));
        String content = LanguageUtils.passThrough("M604", "Touch to return to the call.");
        
        //show when the call started
        long timeInMillis = mainSession.connectedTime > 0 ? mainSession.connectedTime : mainSession.startTime; 
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        	.a((CharSequence) title)
            .b(content)
            .a(AppUtils.getAppIconRes())
            .a(pendingIntent)
            .b(true)
            .c(false)
            .a(timeInMillis);
    
        // The count appears only when more than one session is queued.
        if (sessions.size() != 1) {
        	builder.b(sessions.size());  //display the number of items in the queue
        }
        
        showChatNotification(null, mainSession.user, mainSession.groupId);
        
		// The chat notification above is updated even when the call notification is not posted.
		if (!mainSession.isHidden() && mainSession.isActive()) {
			notificationManager.notify(R.string.app_name, builder.b());
		}
	}
	
	public void openHomeTab(boolean groupOnly) {
	
		// With groupOnly, the Chats tab also needs a non-empty chat list. Otherwise it opens
		// whenever chat is enabled, and Contacts opens instead.
		boolean hasActiveChats = groupOnly ? MainActivity.session.chatEnabled && ChatManager.getInstance().getChatList(false, true).size() != 0 : MainActivity.session.chatEnabled;
		
		MainActivity.getInstance().openConversation(
			hasActiveChats ? Screen.Chats : Screen.Contacts
		);
	}
}
