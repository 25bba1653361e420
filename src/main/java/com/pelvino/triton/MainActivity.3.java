package com.pelvino.triton;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvino.triton.ChatHelper.Call;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.ChatThread;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.LoginUser;
import com.pelvino.triton.ChatHelper.Meeting;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.Screen;
import com.pelvino.triton.ChatHelper.SessionState;
import com.pelvino.triton.dialogs.ContactPopup;
import com.pelvino.triton.whiteboard.WhiteboardInviteDialog;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.SoundClip;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, androidx.core.app.a.a_2,
        PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener {

    private static final String TAG;
    public static final String CHANNEL_ID;

    public static LoginUser session;
    private static MocaEventHandler mocaListener;
    private static int lastTabIndex;

    public static SessionState appState;
    public static boolean isAppRunning;

    private class LoaderTask implements Runnable {
        private SoundClip worker;
        private String callId;
        private String account;
        private String targetUri;
        private int mode;
        /**
         * Stays -1 until run() has completed once. After that it holds the time play() was
         * started.
         */
        public long lastRunTime = -1;

        private void cancelTask() {
            if(worker != null){
                worker.stop();
            }
        }

        private void configure(String callId, String account, int mode, String targetUri){
            this.callId = callId;
            this.account = account;
            this.targetUri = targetUri;
            this.mode = mode;
        }

        /**
         * Returns false when run() has never created a worker.
         */
        private boolean isCallActive(){
            boolean playing = false;
            if(this.worker != null){
                playing = this.worker.isPlaying();
            }
            return playing;
        }

        @Override
        public void run(){
            // Stops any clip still playing before creating a new one, so only one clip from this
            // task plays at a time.
            cancelTask();
            this.worker = new SoundClip(this.callId, this.account, this.mode, this.targetUri);
            this.worker.setLooping(false);
            // A non-empty targetUri delays playback by 5 seconds. An empty or null one plays at
            // once.
            if(!TextUtils.isEmpty(this.targetUri)){
                this.worker.setDelaySeconds(5);
            }
            this.worker.play();
            this.lastRunTime = System.currentTimeMillis();
        }
    }

    private RelativeLayout headerLayout2;
    private ImageView iconView;
    private TextView charText;
    private View contentView;
    private BroadcastReceiver broadcastReceiver;
    private ImageView blockedIcon;
    public WhiteboardInviteDialog progressDialog;
    private NotificationManager notificationManager;
    /**
     * Messages still listed in a notification, keyed by notification id.
     */
    private Map<Integer, List<ChatMessage>> pendingMessages = new HashMap<>();
    public Handler uiHandler = new Handler();
    private ImageView backButton;
    private ImageView avatarView;
    private TextView noNetworkText;
    private ContactPopup cachedAdapter2 = null;
    private Contact selectedBuddy = null;
    private boolean isBusy = false;

    public void initGcmRegistration() {
        broadcastReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = null;
                // A missing preference counts as false, so the toast shows until the flag has been
                // stored as true.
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
            // Any exception from starting the service is swallowed, and registration is then not
            // attempted.
            try {
                Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                startService(intent);
            } catch (Exception ex) {
            }
        }
    }

    public void onGcmComplete()
    {

    }

    public MOCA_STATUS_CODE initMoca(boolean clearListener, boolean forceRefresh) {
        // lastTabIndex is 1 only after a successful initialize. With clearListener false, a second
        // call then returns OK without initializing again.
        if (!clearListener && lastTabIndex == 1) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        // The listener is replaced only when forced or when none exists yet, so repeated calls
        // keep the same handler.
        if (forceRefresh || mocaListener == null) {
            mocaListener = new MocaEventHandler();
        }
        MOCA_STATUS_CODE initialize = Moca.instance().initialize(mocaListener);
        boolean ok = initialize == MOCA_STATUS_CODE.MOCA_STATUS_OK;
        // A failed initialize leaves this at 0, so the next call tries again instead of returning
        // early.
        lastTabIndex = ok ? 1 : 0;
        return initialize;
    }

    public void updateHeader(int imageRes, String path, String url, boolean colored, String username, String displayName) {
        boolean showPresence = true;
        // With no resource (-1), no path and no url, there is nothing to draw, so the whole header
        // image area is hidden.
        if (imageRes == -1 && TextUtils.isEmpty(path) && url == null) {
            f().a(false);
            headerLayout2.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            return;
        }
        f().a(true);
        int iconSize = (int) getResources().getDimension(com.mursal.R.dimen.fragment_header_icon_size);
        boolean loadDefault = false;
        Bitmap bitmap = null;

        // Image source priority is a local image file first, then the url, then the resource.
        // loadDefault is true only when the resource was used.
        if (BitmapUtils.isImageFile(path)) {
            bitmap = BitmapUtils.decodeSampledFile(path, iconSize, iconSize);
        } else if (!TextUtils.isEmpty(url)) {
            bitmap = BitmapUtils.loadScaledBitmapFromUri(Uri.parse(url), iconSize, iconSize, -1);
        }

        if (bitmap == null) {
            bitmap = BitmapUtils.decodeSampledResource(imageRes, iconSize, iconSize);
            loadDefault = true;
        }

        headerLayout2.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);

        if (selectedBuddy != null && selectedBuddy.blocked) {
            blockedIcon.setVisibility(View.VISIBLE);
        }else{
            blockedIcon.setVisibility(View.GONE);
        }

        // The circle's diameter is the bitmap width, e.g. a 96 px wide bitmap gives a 96 px
        // circle.
        Bitmap roundImage = BitmapUtils.makeCircular(bitmap, bitmap.getWidth());
        iconView.setImageBitmap(roundImage);

        // With a selected contact, colored hides the presence indicator and the contact's
        // visibility is passed in. Without one, the indicator shows only when not colored.
        if (selectedBuddy != null) {
            if (colored) {
                showPresence = false;
            }
            AppUtils.setPresenceIndicator(showPresence, selectedBuddy.isContactVisible(), contentView, displayName);
        } else {
            AppUtils.setPresenceIndicator(!colored, true, contentView, displayName);
        }

        // The default-image branch shows initials when the username yields any, and otherwise a
        // tinted icon. Colored headers for a selected contact get the group circle instead.
        if (loadDefault) {
            if (selectedBuddy == null || !colored) {
                if (TextUtils.isEmpty(ChatHelper.getInitials(username))) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setBackground(null);
                    if (!ThemeManager.isDarkTheme()) {
                        iconView.setColorFilter(getPageBackgroundColor());
                    }
                    charText.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.GONE);
                    charText.setText(ChatHelper.getInitials(username));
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
                // For this username the content view is hidden even though the icon stays.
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
            // A real image clears the tint, background and initials left by an earlier default
            // header.
            iconView.setBackground(null);
            iconView.setColorFilter(null);
            charText.setVisibility(View.GONE);
        }
    }



    public void showProgress(int mode, boolean show) {
        // The notification is updated whenever a manager exists, before and regardless of the
        // dialog handling below.
        if(notificationManager != null){
            updateWhiteboardNotification(mode != 0);
        }
        // The dialog is reused while it exists. Hiding it, or mode 0, dismisses it and drops the
        // reference, so the next show builds a new one.
        if(show && mode != 0){
            if (progressDialog == null) {
                progressDialog = new WhiteboardInviteDialog(getInstance());
            }
            progressDialog.loadInvites();
            progressDialog.show();
        }else if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public void resetHeader(int type, boolean hideHeader, String title, String subtitle){
        setHeader(title, subtitle);
        // Unlike updateHeader, this always turns the avatar off, and hides the rest only when
        // hideHeader is set.
        f().a(false);
        this.avatarView.setVisibility(View.GONE);
        if (hideHeader) {
            this.headerLayout2.setVisibility(View.GONE);
            this.iconView.setVisibility(View.GONE);
            this.charText.setVisibility(View.GONE);
            this.contentView.setVisibility(View.GONE);
            this.blockedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Extras are read up front because the delayed runnables below capture them. A missing id
        // reads as -1.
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
        // 65535 is the largest char value and matches no case below, so an action missing from the
        // first switch falls through to the default branch and is ignored.
        char event = 65535;
        // Maps each broadcast action to a small event code that the second switch dispatches on. A
        // new action needs an entry in both switches.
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
        switch (event) {
            case 0:
                // Screen off marks the activity busy and stops any ringing incoming call.
                isBusy = true;
                ChatManager.getInstance().stopIncomingCall(null);
                return;
            case 1:
                isBusy = false;
                if (ChatManager.getInstance().hasActiveCall()) {
                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_NEW_TASK. The new-task flag is
                    // needed because this starts from the application context, and clear-top
                    // brings the existing activity forward for the active call.
                    intent2.addFlags(67108864);
                    intent2.addFlags(268435456);
                    startActivity(intent2);
                    return;
                }
                return;
            case 2:
                // A missing extra reads as -1. Only 0 (unplugged) and 1 (plugged) are passed to
                // the SDK.
                int headsetState = intent.getIntExtra("state", -1);
                CallManager.audioRoute = headsetState;
                if (headsetState == 0 || headsetState == 1) {
                    Moca.instance().updateBroadcastReceiver(intent);
                }
                if (ChatManager.getInstance().hasActiveSession()) {
                    for (String sessionId : ChatManager.getInstance().getSessionIds()) {
                        Call findSession = ChatManager.getInstance().findSession(sessionId, sessionId);
                        if (findSession.isActive()) {
                            // Only sessions with the speaker on are touched. Plugging in turns it
                            // off and records that, so a later unplug leaves it off. The field
                            // changes only if the SDK call returns OK.
                            if (findSession.speakerOn && Moca.instance().setSpeakerphoneOn(headsetState == 0) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                findSession.speakerOn = headsetState == 0;
                            }
                            if (CallViewFragment.isCallActiveFor(findSession.callId)) {
                                CallViewFragment.getInstance().refreshHeader();
                            }
                        }
                    }
                    return;
                }
                return;
            case 3:
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get("networkInfo");
                NetworkInfo.State state = networkInfo.getState();
                // isAppRunning tracks connectivity here and is true only for CONNECTED. The reply
                // handler reads it to refuse sending while offline.
                isAppRunning = state == NetworkInfo.State.CONNECTED;
                Moca.instance().updateBroadcastReceiver(intent);
                return;
            case 6:
            case 7:
            case 8:
                Moca.instance().updateBroadcastReceiver(intent);
                return;
            case 5:
                Locale locale = Locale.getDefault();
                locale.getDisplayLanguage();
                // The computed display language is not used. Only the ready mark matters.
                LanguageUtils.markReady();
                return;
            case 9:
            case 10:
                AppUtils.handleIntent(TAG + "=>onAppBroadcastReceive", intent);
                // Accept cancels the notification and opens the activity first. The call is
                // answered 350 ms later, when the permissions are checked.
                if (action.equals("AVCALLACCEPT")) {
                    notificationManager.cancel(id);
                    Intent intent3 = new Intent(getApplicationContext(), PendingIntentNotification.class);
                    intent3.putExtra("NTY_USER", user);
                    intent3.putExtra("NTY_STYPE", stype);
                    intent3.putExtra("NTY_SID", sid);
                    startActivity(intent3);
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Audio needs only the microphone permission, video also needs the
                            // camera. Without them nothing is sent. Group session types join the
                            // conference, others accept the call.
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
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        notificationManager.cancel(id);
                        // With no local session, the call is rejected directly and the ringtone
                        // keyed by sid is stopped.
                        Call call = ChatManager.getInstance().findSession(sid, (String) null);
                        if (call == null) {
                            Moca.instance().callReject(sid);
                            AudioPlaybackManager.getInstance().stopSound(sid, "audio");
                            return;
                        }
                        CallViewFragment callViewFragment = CallViewFragment.getInstance();
                        // The call view gets the first chance to handle the reject. Only if it is
                        // absent or declines is the call rejected and the session ended here.
                        if (callViewFragment != null ? !callViewFragment.handleRemoteEvent(sid, "reject") : true) {
                            Moca.instance().callReject(sid);
                            AudioPlaybackManager.getInstance().stopSound(call.sessionId, "audio");
                            call.state = "reject";
                            ChatManager.getInstance().endSession(call.sessionId);
                        }
                    }
                }, 10);
                return;
            case 11:
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Concatenation turns the CharSequence from the reply extra into a String.
                        String replyText = "" + SystemEventReceiver.getExtraCharSequence(intent, "CHATMSGREPLY");

                        // Offline replies are not queued. The user gets a toast and the
                        // notification is removed.
                        if(!isAppRunning){
                            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W116", "Unable to send. Try again later."), -1);
                            if(notificationManager != null) {
                                notificationManager.cancel(id);
                            }
                        }else {
                            // When the login session is inactive, nothing is sent and no feedback
                            // is given.
                            if (session.IsActive) {
                                // Passed to the SDK as an output buffer. Its contents become the
                                // local message id.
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
                                        chatMessage.groupId = groupId;
                                        chatMessage.contactId = user;
                                    }else {
                                        chatMessage.setContact(ChatManager.getInstance().getContactByNumber(user));
                                    }
                                    chatMessage.messageId = messageId.toString();
                                    chatMessage.text = replyText;
                                    chatMessage.timestamp = System.currentTimeMillis();
                                    chatMessage.type = MessageType.Msg;
                                    chatMessage.status = MessageStatus.Sending;
                                    ChatManager.getInstance().addMessage(chatMessage, false);

                                    // One-to-one threads are keyed by the user number, groups by
                                    // the id returned from toGroupId.
                                    String threadId = user;
                                    if(isGroup){
                                        threadId = ChatManager.toGroupId(groupId);
                                    }

                                    ChatThread chatThread = ChatManager.getInstance().findChat(threadId);
                                    // Works on a copy of the thread's messages, so marking them
                                    // read does not walk the live list.
                                    ArrayList<ChatMessage> unread = new ArrayList<>(chatThread.messages);
                                    markMessagesAsRead(unread, isGroup, groupId, user, chatThread);

                                    // If the notification still lists pending messages, the reply
                                    // is appended and the notification rebuilt after 500 ms.
                                    // Otherwise it is cancelled.
                                    if (pendingMessages.get(id) != null) {
                                        addItemForType(id, chatMessage);
                                        uiHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                buildNotification(chatMessage.messageId, isGroup ? "gim" : "im", chatMessage.contactId, chatMessage.groupId, false);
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
                // Dismissing only forgets the pending messages. The messages stay unread.
                clearPending(id);
                return;
            case 13:
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        notificationManager.cancel(id);
                        clearPending(id);

                        String threadId = user;
                        if(isGroup){
                            threadId = ChatManager.toGroupId(groupId);
                        }

                        ChatThread chatThread = ChatManager.getInstance().findChat(threadId);
                        ArrayList<ChatMessage> unread = new ArrayList<>(chatThread.messages);
                        markMessagesAsRead(unread, isGroup, groupId, user, chatThread);
                    }
                }, 250);
                return;
            case 14:
                // The activity is opened before the call is placed 250 ms later. No call starts
                // without a stream type and a known contact.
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
                            // The check is case-insensitive, so any stream type containing "video"
                            // starts a video call.
                            boolean isVideo = mediaStreamType.toLowerCase().contains("video");
                            CallManager.startCall(contact.number, isVideo, false, "normal");
                        }
                    }
                }, 250);
                return;
            case 15:
                boolean mapActive = ContactMapFragment.isMapActive();
                boolean hasPermission = PermissionHelper.checkPermission(Permission.ACCESS_FINE_LOCATION, false);
                // The map is reloaded only while it is showing and permission is held. The
                // location update needs only the permission.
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

    public void startChat(Context context, Contact contact, String pageName) {
        // Any call controller is released before the popup is replaced.
        releaseCallController();
        cachedAdapter2 = new ContactPopup(context, contact, pageName);
        cachedAdapter2.show();
    }

    public void startGroupChat(Context context, Contact contact, String pageName, Meeting meeting) {
        releaseCallController();
        cachedAdapter2 = new ContactPopup(context, contact, pageName, meeting);
        cachedAdapter2.show();
    }

    public void setCurrentContact(Contact contact) {
        selectedBuddy = contact;
    }

    public void removeMessage(ChatMessage chatMessage) {
        // Only standard message types are tracked in notifications.
        if(chatMessage.isStandardType()){
            String messageType = chatMessage.isGroup ? "gim" : "im";
            // The notification id comes from the group id for group messages and from the contact
            // id otherwise.
            int id = buildNotificationId(chatMessage.isGroup ? chatMessage.groupId : chatMessage.contactId, messageType, chatMessage.groupId);
            List<ChatMessage> pending = pendingMessages.get(id);

            if (pending != null && pending.size() > 0) {
                pending.remove(chatMessage);
                // Removing the last pending message cancels the notification. Otherwise it is
                // rebuilt without a highlighted message id.
                if (pending.size() == 0) {
                    cancelNotification(id);
                } else {
                    buildNotification("", messageType, chatMessage.contactId, chatMessage.groupId, false);
                }
            }
        }
    }

    public void openConversation(Screen nextScreen) {
        showScreen(nextScreen, null);
    }

}
