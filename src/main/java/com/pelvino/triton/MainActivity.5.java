package com.pelvino.triton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.triton.whiteboard.WhiteboardInviteDialog;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity
    extends AppCompatActivity
    implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener {

  public static final String CHANNEL_ID;
  public static final String CHANNEL_NAME;
  public static ChatData.FragmentType currentScreen;
  private static final String TAG;
  private static boolean fabExpanded;

  public WhiteboardInviteDialog progressDialog;
  private int lastIndex = -1;
  private TextView noNetworkText;
  private FloatingActionButton addFab, addFab2;
  /**
   * The result key is the same string as the reply action name used when notifications are built.
   */
  private RemoteInput replyAction = new RemoteInput.Builder("CHATMSGREPLY").setLabel("Reply").a();
  private ImageView avatarView;
  private NotificationManager notificationManager;
  private Window window;
  /**
   * Keyed by notification id. The entries for an id are cleared when that notification is
   * cancelled from the database.
   */
  private Map<Integer, List<ChatData.ChatMessage>> pendingMessages = new HashMap<>();
  private Toolbar toolbar;



  /**
   * Plays one clip per run. The previous clip is stopped first, so at most one clip from this task
   * plays at a time.
   */
  private class LoaderTask
      implements Runnable {

    /**
     * Stays -1 until run() first completes, then holds the time in milliseconds after play()
     * returned.
     */
    public long lastRunTime = -1;
    private String accountId, account;
    private int mode;
    private String extraText;
    private com.pelvino.triton.apputils.SoundClip worker;

    private void cancelTask() {
      if (worker != null) {
        worker.stop();
      }
    }

    private void configure(String account_1, String contactNo, int mode, String extraText) {
      this.accountId = account_1;
      this.account = contactNo;
      this.mode = mode;
      this.extraText = extraText;
    }

    private boolean isCallActive() {
      if (worker != null) {
        return worker.isPlaying();
      } else {
        return false;
      }
    }

    @Override
    public void run() {
      cancelTask();
      worker = new com.pelvino.triton.apputils.SoundClip(accountId, account, mode, extraText);
      worker.setLooping(false);
      if (!TextUtils.isEmpty(extraText)) {
        // A clip with extra text starts after a five-second delay.
        worker.setDelaySeconds(5);
      }
      worker.play();
      lastRunTime = System.currentTimeMillis();
    }
  }

  public void handleIncomingEvent(final String sessionId, final String type, final String contactNo, final String groupId, final boolean playTone) {
    MocaSettings.MOCA_NOTIFICATIONS settings;
    int dndType = 0;
    boolean fromBackground;
    boolean muted = false;
    boolean payloadProcessed = false;
    boolean backToCallScreen = false;
    boolean wakeScreen = false;
    final ChatData.DoNotDisturbSettings dnd = PrivacySettings.getInstance().getPrefs().notifications.doNotDisturb;

    // Do-not-disturb applies when it is enabled and active now, or when it is scheduled but not
    // enabled. A true payloadProcessed (silentMessages off) skips the background call-screen
    // launch below. A true backToCallScreen (vibrateOff false) suppresses vibration for calls and
    // messages.
    if (dnd.enabled && dnd.isActiveAt(dnd.hasAnyDay())) {
      dndType = 1;
      payloadProcessed = !dnd.silentMessages;
      backToCallScreen = !dnd.vibrateOff;
      dnd.loadExceptions();
    } else if (dnd.scheduled && !dnd.enabled) {
      dndType = 1;
      payloadProcessed = !dnd.silentMessages;
      backToCallScreen = !dnd.vibrateOff;
    }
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
    // Per-chat settings are kept only when the chat is muted or customized. Otherwise the global
    // notification settings are used, with sound forced on and customization off, and everything
    // below reads those values.
    if (settings == null || !muted && !settings.isCustomizationOn()) {
      settings = Moca.instance().getNotifications();
      settings.setImPlaySoundOn(true);
      settings.setCustomizationOn(false);
    }
    fromBackground = isInBackground(false);
    // Types not listed here, such as whiteboard events, only reach the wake and notification logic
    // below.
    switch (type) {
      //Play the sound
      case "groupaudio":
      case "groupvideo":
      case "video":
      // If another call is already active, the new call only gets a notification. The early return
      // also skips the wake lock and the playTone block below.
      case "call": {
        ChatData.Call call = ContactStore.getInstance().findSession(sessionId, (String) null);
        if (call != null) {
          if (!com.pelvino.triton.apputils.CallStateListener.isCallActive(false)) {
            ContactStore.getInstance().dismissMeetingDialog();
            // Under do-not-disturb the per-chat mute is ignored for ringing, and only callAlerts
            // decides.
            if (dndType == 0 && !muted || dndType != 0 && dnd.callAlerts) {
              String customizedCallTone = null;
              // The tone is the settings' call file, or else the system default ringtone resolved
              // to a file path.
              if (playTone && settings != null) {
                if (!TextUtils.isEmpty(settings.getCallFilePath())) {
                  customizedCallTone = settings.getCallFilePath();
                } else if (TextUtils.isEmpty(customizedCallTone)) {
                  Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getInstance().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                  customizedCallTone = com.pelvino.triton.apputils.FilePathResolver.getPath2(getInstance(), ringtoneUri);
                }
              }
              // The tone is skipped only for an outgoing call that has playRingtone set and whose
              // sound is already playing, so an ongoing ringback is not restarted.
              if ( ( !call.playRingtone || !call.isOutgoing() ) || ( !com.pelvino.triton.apputils.AudioPlaybackManager.getInstance().isSoundPlaying(sessionId))) {
                playCallTone(sessionId, playTone, customizedCallTone);
              }
            }
          } else {
            buildNotification(sessionId, type, contactNo, groupId, false);
            return;
          }
          //vibrate if enabled.
          if (!backToCallScreen && !muted && settings != null) {
            com.pelvino.triton.apputils.VibrationHelper.getInstance().vibrate(settings.getCallVibrateLevel());
          }
        }

        // In the foreground, profile screens are closed so that the incoming call view can take
        // over.
        if (!fromBackground) {
          if (BuddyProfileActivity.isShowing((String) null, (String) null)) {
            BuddyProfileActivity.getInstance().finish();
          } else if (ProfileActivity.isResumed()) {
            ProfileActivity.getInstance().finish();
          }

          if (call != null && call.callState == ChatData.CallState.Incoming) {
            MainActivity.this.window.addFlags(524416);
            MainActivity.this.closeOptionsMenu();
            getInstance().showScreen(ChatData.FragmentType.CallView, call.callId);
          }
        }

        wakeScreen = true;
        break;
      }

      case "ft":
      case "gft":
      case "im":
      case "gim": {
        boolean sameChat = false;
        // Message alerts are skipped while the same chat is open or while a call is active.
        if (dndType == 0 && !muted || (dndType != 0 && dnd.messageAlerts)) {
          if (ChatViewFragment.isChatOpen()) {
            sameChat = ChatViewFragment.isSameChat(contactNo, groupId);
          }
          if (!sameChat && !com.pelvino.triton.apputils.CallStateListener.isCallActive(false)) {
            if (!ContactStore.getInstance().hasActiveSession()) {
              Moca.instance().setSpeakerphoneOn(true);
            }

            MainActivity.this.showChatNotification(sessionId, type, settings);
          }
        }
        // Vibration ignores the do-not-disturb messageAlerts flag. It checks for an open chat
        // again because sameChat is only computed when alerts are allowed.
        if (!backToCallScreen && !muted && !sameChat && !ChatViewFragment.isSameChat(contactNo, groupId)) {
          com.pelvino.triton.apputils.VibrationHelper.getInstance().vibrate(settings.getImVibrateLevel());
        }
        break;
      }

      case "ss": {
        ChatData.Call call = ContactStore.getInstance().findSession(sessionId, (String) null);
        // Screen share requests are shown only when do-not-disturb is off and the chat is not
        // muted.
        if (call != null && dndType == 0  && !muted) {
          call.screenState = ChatData.CallState.Incoming;
          getInstance().showScreen(ChatData.FragmentType.ScreenShare, sessionId);
        }
      }
    }

    // The wake lock is updated only while the keyguard is locked. wakeScreen is true only for call
    // types.
    if (AppUtils.isKeyguardLocked(getInstance())) {
      AppUtils.updateWakeLock(MainActivity.this, true, wakeScreen);
    }
    // playTone decides whether anything is posted. An incoming call in the background brings this
    // activity forward and shows the call view instead of a notification. An open chat with the
    // same contact gets no notification, except for whiteboard types. A muted chat with
    // notifications off gets none.
    if (playTone) {
      if (fromBackground && !payloadProcessed) {
        //Handling incoming call when app is in background. Immediate user attention is required
        if (muted) {
          if (settings == null || (!settings.isNotificationOn())) {
            return;
          }
        } else {
          ChatData.Call call = ContactStore.getInstance().findSession(sessionId, (String) null);
          if (call != null && call.callState == ChatData.CallState.Incoming) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            MainActivity.this.window.addFlags(524416);
            MainActivity.this.closeOptionsMenu();
            getInstance().showScreen(ChatData.FragmentType.CallView, call.callId);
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
        return;
      } else if (muted) {
        if (settings == null || (!settings.isNotificationOn())) {
          return;
        }
      }
      MainActivity.this.buildNotification(sessionId, type, contactNo, groupId, muted);
    }
  }

  public void cancelNotification(final String session, final String type, final String number, final boolean fromDb) {

    if (fromDb) {
      // Cancels coming from the database are ignored when exactly one device is registered. Only
      // these cancels also clear the pending messages for the id.
      if (ContactStore.getInstance().getDevices().size() == 1) {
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
   * Incoming calls ring with the custom tone when one is given. Outgoing calls play ringback and
   * ignore customTone.
   */
  public void playCallTone(String sessionId, boolean incoming, String customTone) {
    if (incoming) {
      com.pelvino.triton.apputils.AudioPlaybackManager.getInstance().playSound(sessionId, "audio", false, false, com.mursal.R.raw.ringing, customTone);
    } else {
      com.pelvino.triton.apputils.AudioPlaybackManager.getInstance().playSound(sessionId, "audio", true, false, com.mursal.R.raw.ringback, null);
    }
  }

  /**
   * List screens show the second button. Moving to a different list screen, or to any other
   * screen, collapses an expanded menu. Other screens also hide and disable the second button.
   */
  public void updateFabVisibility(ChatData.FragmentType screen) {
    switch (screen) {
      case Calls:
      case Contacts:
      case Chats:
      case Conferences: {
        addFab2.b();
        addFab2.setClickable(true);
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
        if (addFab2.isShown()) {
          addFab2.setClickable(false);
          addFab2.c();
        }
        if (addFab2.getVisibility() == View.VISIBLE) {
          addFab2.setClickable(false);
          addFab2.c();
        }
      }
    }

  }

  /**
   * An unknown number gets a contact created on the fly, with its number derived through
   * fromGroupId. The chat screen is opened only when a different chat is showing.
   */
  public void openChat(String sessionId, String groupId) {
    ChatData.Contact contact;
    contact = ContactStore.getInstance().getContactByNumber(sessionId);

    if (contact == null) {
      String number = ContactStore.fromGroupId(sessionId);
      contact = ContactStore.getInstance().getOrCreateContact(sessionId, sessionId, number);
    }
    contact.chatKey = groupId;

    if (!ChatViewFragment.isSameChat(contact.number, contact.groupId)) {
      getInstance().showScreen(ChatData.FragmentType.ChatView, contact);
    }
  }

  /**
   * Posts or replaces the notification for one chat, call or whiteboard event. For a group,
   * getActiveCall(groupId) must find an entry, because its name is read without a check.
   */
  public void buildNotification(final String sessionId, final String type, final String contactNo, final String groupId, final boolean muted) {

    String session, displayName = contactNo;
    String action;
    int count = 0;
    int whiteboardCount = 0;
    boolean isGroupChat = false;
    ChatData.ChatThread chat = null;
    ChatData.Call session2 = null;
    int notifyId;

    if (!TextUtils.isEmpty(groupId)) {
      isGroupChat = true;
      displayName = ContactStore.getInstance().getActiveCall(groupId).name;
      session = groupId;
    } else {
      ChatData.Contact contact = ContactStore.getInstance().getContactByNumber(contactNo);
      if (contact != null) {
        displayName = contact.displayName;
      }
      session = contactNo;
    }

    // File transfers reuse the message ids ("ft" as "im", "gft" as "gim"), so a file and a text
    // from the same chat update one notification.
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

    int smallIcon = AppUtils.getAppIconRes();

    // Types outside these cases post nothing.
    switch (type) {

      case "gim":
      case "im":
      case "gft":
      case "ft":

        String chatKey = isGroupChat ? ContactStore.toGroupId(groupId) : contactNo;
        chat = ContactStore.getInstance().findChat(chatKey);
        if (chat != null) {
          count = chat.unreadCount;
        }
        break;

      case "call":
      case "audio":
      case "video":
      case "groupaudio":
      case "groupvideo":

        session2 = ContactStore.getInstance().findSession(sessionId, (String) null);
        break;

      case "wbim":
      case "groupwbim":
        ChatData.MessageStyle style = WhiteboardFragment.findSession(sessionId);
        if (style != null) {
          // Every whiteboard notification found here shares the one "wb" id, so only the latest is
          // visible.
          notifyId = MainActivity.buildNotificationId("wb", null, null);
          whiteboardCount = WhiteboardFragment.unreadSessionIds.size();
        }
        break;

      default:
        return;
    }

    ChatData.SettingsPrefs prefs = PrivacySettings.getInstance().getPrefs();
    // Message contents are hidden when the profile setting is enabled. With no prefs they are
    // shown.
    boolean hideMessage = prefs != null ? prefs.profile.enabled : false;

    boolean isMsgNotication = type.equals("im") || type.equals("gim") || type.equals("groupim") || type.equals("ft") || type.equals("gft");

    String newText = null;
    String text = null;
    if (isMsgNotication) {
      if (prefs != null && chat != null && chat.messages.size() != 0) {
        ChatData.ChatMessage newestMessage = chat.messages.get(chat.messages.size() - 1);
        // A "groupadd" session marks being added to a group. With no contactNo the text is just "
        // added you".
        if (type.equals("gim") && sessionId.equals("groupadd")) {
          String adder = contactNo;
          if (!TextUtils.isEmpty(contactNo)) {
            ChatData.Contact adderContact = ContactStore.getInstance().getContactByNumber(contactNo);
            if (adderContact != null) {
              adder = adderContact.displayName;
            }
          } else {
            adder = "";
          }
          text = adder + " added you";
        } else {
          text = Html.fromHtml(newestMessage.getPreviewText()).toString();
        }
        newText = buildNotificationText(type, session2, hideMessage, text);
      }
    } else {
      newText = buildNotificationText(type, session2, hideMessage, null);
    }

    // On Android O and later a channel's importance, lights and vibration are fixed once it is
    // created, so changing these values does not affect a channel that already exists.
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

    notificationBuilder.c(true);
    notificationBuilder.a(smallIcon);

    if (whiteboardCount > 1) {
      notificationBuilder.a((CharSequence) ("Whiteboard (" + whiteboardCount + ")"));
    } else if (isMsgNotication && hideMessage) {
      notificationBuilder.a((CharSequence) (displayName + " (" + count + " Messages)"));
    } else {
      notificationBuilder.a((CharSequence) displayName);
    }

    boolean checkForReply = false;
    if (sessionId.equals("groupadd")) {
      String result = ScreenUtils.isNormalOrSmall ? " : Added you" : "'";
      notificationBuilder.a((CharSequence) (ScreenUtils.isNormalOrSmall ? "" + displayName + result : "Added you to this conversation '" + displayName + result));
    } else if (!hideMessage && chat != null && isMsgNotication) {

      notificationBuilder.b((CharSequence) null);
      NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle(notificationBuilder);
      int numMsgsToShow = Math.min(count, 5);
      addItemForType(notifyId, null);

      List<ChatData.ChatMessage> pending = new ArrayList<>();
      if (pendingMessages.size() != 0) {
        for (Map.Entry mypend : pendingMessages.entrySet()) {
          if (notifyId == (int) mypend.getKey()) {
            pending = (List<ChatData.ChatMessage>) mypend.getValue();
          }
        }
      }

      int cnt = 0;
      // The loop walks backwards from the newest message. cnt counts every message looked at, not
      // only received ones, so with count 0 it never reaches the limit and scans the whole thread.
      for (int i = chat.messages.size() - 1; i >= 0; i--) {
        ChatData.ChatMessage msg = chat.messages.get(i);
        if (msg.isReceivedOnly()) {
          if (pending.size() != 0) {
            boolean isAlreadyDisplayed = false;
            for (int k = 0; k < pending.size(); k++) {
              // Messages already in the pending list for this notification id are matched by id
              // and not added a second time.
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
        } else if (i == chat.messages.size() - 1 && msg.own) {
          checkForReply = true;
        }

        cnt++;
        if (cnt == numMsgsToShow) break;
      }

      if (pending.size() > 0) {
        // At most the last five pending entries are shown. With seven pending, start is 2 and
        // indexes 2 to 6 are listed.
        int showLast = Math.min(pending.size(), 5);
        int start = pending.size() - showLast;
        for (int x = start; x < pending.size(); x++) {
          String sender = "";
          if (pending.get(x).own) {
            sender = LanguageUtils.passThrough("V394", "You");
          } else {
            if (pending.get(x).named) {
              sender = pending.get(x).sender;
            }
          }
          SpannableStringBuilder preview = new SpannableStringBuilder(sender);
          preview.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, preview.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          if (pending.get(x).messageType == ChatData.MESSAGE_TYPE.Msg) {
            if (pending.get(x).showBar) pending.get(x).decompress(TAG + "=>showNotificationBar");
            Spanned html = Html.fromHtml(pending.get(x).html);
            bigTextStyle.b(preview.append(" ").append(html.toString()));
          } else if (pending.get(x).isStandardType()) {
            bigTextStyle.b(preview.append(" ").append(pending.get(x).messageType.getLabel()));
          }
        }
      }
      // Unread messages beyond the five shown are summarized; count 8 gives "+3 more".
      int remaining = count - numMsgsToShow;
      if (remaining > 0) {
        bigTextStyle.a("+" + remaining + " more");
      }
      notificationBuilder.setStyle(bigTextStyle);
    } else if (!hideMessage && (type.equals("wbim") || type.equals("groupwbim"))) {

      notificationBuilder.b((CharSequence) newText);
      NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle(notificationBuilder);

      int numMsgsToShow = Math.min(whiteboardCount, 5);
      for (int i = 0; i < numMsgsToShow; i++) {
        ChatData.MessageStyle style = WhiteboardFragment.findSession(WhiteboardFragment.unreadSessionIds.get(i));
        if (style != null) {
          bigTextStyle.b(">>" + style.title);
        }
        if (i == numMsgsToShow) break;
      }
    } else {
      notificationBuilder.b((CharSequence) newText);
    }

    // Sound and high priority apply only to unmuted, non-call notifications that have a session id
    // and where the user did not send the newest message.
    if (!muted && (!checkForReply) && (!TextUtils.isEmpty(sessionId)) && !(type.equals("call") || type.equals("audio") || type.equals("video") || type.equals("groupaudio") || type.equals("groupvideo"))) {
      notificationBuilder.d(Notification.PRIORITY_HIGH);
      Uri uri = getInstance() != null ? null : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      notificationBuilder.setSound(uri);
    }
    notificationBuilder.c(displayName + " : " + newText);

    Intent notifyIntent = new Intent();
    PendingIntent pendingIntent;
    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    notifyIntent.putExtra("NTY_ID", notifyId);
    notifyIntent.putExtra("NTY_SID", sessionId);
    notifyIntent.putExtra("NTY_USER", session);
    notifyIntent.putExtra("NTY_IS_GROUP", isGroupChat);
    notifyIntent.putExtra("NTY_GROUP_ID", groupId);

    // A missed call is recognised only from the wording of newText, so this depends on
    // buildNotificationText containing "missed".
    if (newText != null && newText.toLowerCase().contains("missed")) {
      notifyIntent.putExtra("NTY_STYPE", "missed");
      notifyIntent.putExtra("NTY_MSTYPE", type);
    } else {
      notifyIntent.putExtra("NTY_STYPE", type);
    }

    if (isMsgNotication) {
      if (prefs != null && !prefs.profile.enabled) {
        if (!checkForReply && !sessionId.equals("groupadd")) {
          notificationBuilder.a(com.mursal.R.drawable.ic_done_black_24dp, "Mark as Read",
              createActionPendingIntent(this, "MARKASREAD", notifyIntent, notifyId));
        }
        // Inline reply through RemoteInput requires Android 7.0 (API 24) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !sessionId.equals("groupadd")) {
          notificationBuilder.a(new NotificationCompat.Action.Builder(android.R.drawable.ic_media_play, "Reply",
              createActionPendingIntent(this, "CHATMSGREPLY", notifyIntent, notifyId)).addRemoteInput(replyAction).a(true).a());
        }
      }
      notificationBuilder.c(false);
      notificationBuilder.b(createActionPendingIntent(this, "NOTIFICATIONDISMISS", notifyIntent, notifyId));

    } else {
      // A call with no session, or one already answered, takes the missed-call or whiteboard path.
      // An unanswered call gets Accept and Reject, unless another call is active, in which case
      // its session is ended.
      if (session2 == null || session2.answered) {
        if (type.equals("wbim") || type.equals("groupwbim")) {
          notificationBuilder.b(true);
        } else {
          if (newText.toLowerCase().contains("missed")) {
            // The notification under this id is removed before the missed-call one is posted with
            // the same id.
            notificationManager.cancel(notifyId);

            if (type.contains("call") || type.contains("audio") || type.contains("video")) {
              notificationBuilder.a(android.R.drawable.sym_action_call, "Call Back", createActionPendingIntent(this, "CALLBACK", notifyIntent, notifyId));
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.a(new NotificationCompat.Action.Builder(com.mursal.R.drawable.ic_menu_send, "Message",
                    createActionPendingIntent(this, "CHATMSGREPLY", notifyIntent, notifyId)).addRemoteInput(replyAction).a(true).a());
              }
            }
          }
        }
      } else {
        if (com.pelvino.triton.apputils.CallStateListener.isCallActive(false)) {
          ContactStore.getInstance().endSession(sessionId);
        } else {
          notificationBuilder.b(true);
          notificationBuilder.a(android.R.drawable.sym_action_call, "Accept",
              createActionPendingIntent(this, "AVCALLACCEPT", notifyIntent, notifyId));
          notificationBuilder.a(android.R.drawable.ic_menu_close_clear_cancel, "Reject",
              createActionPendingIntent(this, "AVCALLREJECT", notifyIntent, notifyId));
        }
      }
    }
    notifyIntent.setClass(this, PendingIntentNotification.class);
    if (type.equals("wbim") || type.equals("groupwbim")) {
      // Using notifyId as the request code keeps each notification's PendingIntent separate.
      // Without FLAG_UPDATE_CURRENT, a whiteboard PendingIntent that still exists for the id keeps
      // its earlier extras.
      pendingIntent = PendingIntent.getActivity(this, notifyId, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
    } else {
      pendingIntent = PendingIntent.getActivity(this, notifyId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }

    notificationBuilder.a(pendingIntent);
    notificationManager.notify(notifyId, notificationBuilder.b());
  }


}
