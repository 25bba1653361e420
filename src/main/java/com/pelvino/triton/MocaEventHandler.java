package com.pelvino.triton;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MapInfo;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_CONTACT;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_MEDIA_QUALITY_INFO;
import com.pelvino.tritonsdk.MOCA_MYSTATUS_INFO;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.OnMocaListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's SDK listener, created by MainActivity.initMoca and handed to Moca.initialize. Each
 * callback passes its event to the MainActivity, ChatManager, CallManager and page handlers that
 * wait for it; callbacks no app handler waits for are left empty. The SDK posts the callbacks on
 * its Handler, which initMoca's thread (the main thread) owns, so handlers may touch views.
 */
public class MocaEventHandler implements OnMocaListener {

    /** Where the login stands; RegistrationFragment and CallManager.logout set it too. */
    public static ChatData.RegistrationState sessionState = ChatData.RegistrationState.None;
    private static MocaEventHandler instance = null;
    private boolean sdkConnected = false;
    private List<ChatData.LoginUser> accounts = new ArrayList<>();

    public MocaEventHandler() {
        instance = this;
    }

    public static MocaEventHandler getInstance() {
        return instance;
    }

    /** True once the SDK reported its gateway connection, false again when it drops it. */
    public boolean isSdkConnected() {
        return sdkConnected;
    }

    /** The accounts registered on this device, as onSDKConnected last reported them. */
    public List<ChatData.LoginUser> getAccounts() {
        return accounts;
    }

    /**
     * Tears down the local session of a call the SDK has ended, rejected or lost: its ringtone
     * stops, the call view shows the end and is left as for its own hang-up (which has set End
     * already), and the session leaves ChatManager.
     */
    public void endCall(String sessionId, String reason) {
        ChatData.CallSession call = ChatManager.getInstance().findSession(sessionId, sessionId);
        if (call == null) return;
        ChatManager.getInstance().stopIncomingCall(call.callId);
        if (call.state != ChatData.CallState.End && CallViewFragment.isCallShowing(call.callId)) CallViewFragment.getInstance().onCallEnded(reason, MOCA_STATUS_CODE.MOCA_STATUS_OK, null);
        call.endReason = reason;
        call.state = ChatData.CallState.End;
        ChatManager.getInstance().endSession(call.callId);
        ActiveSessionBar.getInstance().refresh(false);
    }

    /** A message with a file is going away: a transfer still open for it is cancelled. */
    public void handleFileTransfer(ChatData.ChatMessage message) {
        if (ChatManager.getInstance().getOpenIds().contains(message.id)) {
            Moca.instance().cancelFile(message.id);
            ChatManager.getInstance().removeOpenId(message.id);
        }
    }

    /** The remote side added video and the camera may be used: our video joins the call. */
    public void handleVideoAdded(String callId, String sessionId) {
        if (Moca.instance().callAddVideo(callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) callEvent(sessionId, null, "Video added");
    }

    /**
     * After CallViewFragment accepts a call, the call must connect within the SDK's connecting
     * time (30 s); one still connecting then is ended as MainActivity.onAppActive ends it.
     */
    public void scheduleEndCallCheck() {
        handler.removeCallbacks(endCallCheck);
        handler.postDelayed(endCallCheck, 30000L);
    }

    /** CallViewFragment stops: the pending check is dropped. */
    public void cancelEndCallCheck() {
        handler.removeCallbacks(endCallCheck);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endCallCheck = new Runnable() {
        @Override
        public void run() {
            ChatData.CallSession call = ChatManager.getInstance().findSession(CallViewFragment.getCallId(), null);
            if (call == null || call.state != ChatData.CallState.Connecting) return;
            MOCA_STATUS_CODE status = call.isConference ? Moca.instance().conferenceEnd(call.callId) : Moca.instance().callEnd(call.callId);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) endCall(call.sessionId, "end");
        }
    };

    /** MainActivity.deactivateMoca passes null: every call is cleared. */
    public void handleCallCleared(String callId) {
        List<String> ids = callId == null ? ChatManager.getInstance().getSessionIds() : Collections.singletonList(callId);
        for (String id : ids) endCall(id, "end");
    }

    // Refreshes the call view and the active-session bar after a call event; a state is set first.
    private static void callEvent(String callId, ChatData.CallState state, String action) {
        ChatData.CallSession call = ChatManager.getInstance().findSession(callId, callId);
        if (call == null) return;
        if (state != null) call.state = state;
        if (action.equals("Video added")) call.mediaType = ChatData.CallMediaType.Video;
        else if (action.equals("Video removed")) call.mediaType = ChatData.CallMediaType.Audio;
        if (CallViewFragment.isCallShowing(call.callId)) CallViewFragment.getInstance().onCallEvent(action);
        ActiveSessionBar.getInstance().refresh(true);
    }

    // A call or conference rings: its session is kept and MainActivity rings and notifies.
    private static void incomingCall(String callId, String from, boolean video, boolean conference) {
        ChatData.CallSession call = ChatManager.getInstance().findSession(callId, callId);
        if (call == null) {
            call = ChatManager.getInstance().createSession(from, CallManager.getDisplayName(from), true);
            call.callId = callId;
            call.sessionId = callId;
            call.isConference = conference;
            if (conference) call.conferenceId = callId;
            call.mediaType = video ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
            ChatManager.getInstance().addSession(call);
        }
        ActiveSessionBar.getInstance().refresh(true);
        MainActivity.getInstance().handleIncomingEvent(callId, (conference ? "group" : "") + (video ? "video" : conference ? "audio" : "call"), from, null, true);
    }

    // An incoming IM (type "im", "gim", "ft" or "gft") joins its chat and is announced.
    private static void receiveIm(String from, String groupId, String imId, MOCA_IM im, String type) {
        ChatData.ChatMessage message = new ChatData.ChatMessage(im);
        ChatManager.getInstance().addMessage(message, true);
        if (MessageUtils.isScheduledMeeting(im.message)) {
            ChatData.Meeting meeting = MessageUtils.parseScheduledMeeting(im.message);
            if (meeting != null) ChatManager.getInstance().addOrUpdateMeeting(meeting);
        }
        if (type.endsWith("ft")) CallManager.downloadAttachment(message);
        MainActivity.getInstance().handleIncomingEvent(imId, type, from, groupId, true);
    }

    private static Bundle bundle(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        return data;
    }

    // Results of the conferences CallManager started to escalate, merge or record a call.
    private static void conferenceResult(String confId, String status) {
        CallManager.onP2pConvertResult(confId, status);
        CallManager.onMergeResult(confId, status);
        CallManager.onRecordStartResult(confId, status);
        CallManager.onRecordStopResult(confId, status);
    }

    // A contact device's location (udid "user_hash") becomes a map pin, or moves the pin it has.
    private static void placePin(MocaSettings.MOCA_LOCATION location) {
        MapInfo pin = new MapInfo();
        pin.setUserId(location.udid);
        pin.setDisplayName(CallManager.getDisplayName(location.user));
        pin.setLatitude(location.latitude);
        pin.setLongitude(location.longitude);
        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(location.user);
        if (contact != null) pin.setStatus(contact.presence);
        pin.setAction(ContactMapFragment.findPinByName(location.udid) == null ? ContactMapFragment.actionAddMap : ContactMapFragment.actionMovePin);
        ContactMapFragment.dispatchPinAction(true, pin);
    }

    private static void reloadContacts() {
        if (ContactsFragment.isInstanceActive()) ContactsFragment.getInstance().reload(false);
    }

    // A block or unblock the SDK confirmed reaches the contact; byContact marks one the contact
    // made against us.
    private static void blockResult(String sip, boolean success, boolean byContact, boolean blocked) {
        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(sip);
        if (!success || contact == null) return;
        if (byContact) contact.iAmBlocked = blocked;
        else contact.isBlocked = blocked;
        reloadContacts();
    }

    // A chat's typing flag follows what its peer reports; the open chat's header shows it.
    private static void setTyping(String chatKey, boolean typing) {
        ChatData.GroupFlagHolder chat = ChatManager.getInstance().findChat(chatKey);
        if (chat != null) chat.typing = typing;
        ChatViewFragment.refreshPresence();
    }

    // An edited message takes its new text and shows the edited mark.
    private static void editMessage(ChatData.ChatMessage message, MOCA_IM im) {
        if (message == null) return;
        message.message = im.message;
        message.compressed = im.isCompressed;
        message.edited = true;
        ChatViewFragment.onPresenceChanged(false, message.gid, message.number);
    }

    @Override
    public void onInitializePreparing(MOCA_LOGIN_USER mLogin) {
    }

    @Override
    public void onInitialized(MOCA_STATUS_CODE result, MOCA_LOGIN_USER mLogin) {
        if (RegistrationFragment.getInstance() != null) RegistrationFragment.getInstance().onRegistrationStatus(result, true, mLogin);
    }

    @Override
    public void onReceivedIM(String id, String mime_id, MOCA_IM moca_im) {
        receiveIm(id, null, mime_id, moca_im, "im");
    }

    @Override
    public void onSentIM(String id, String mime_id, String message) {
        ChatManager.getInstance().applyMessageAction(ChatManager.MessageAction.Sent, id, mime_id, bundle("sent", message), true);
    }

    @Override
    public void onReceivedIMRead(String id, String mime_ids, boolean read) {
        ChatManager.getInstance().applyMessageAction(ChatManager.MessageAction.Read, id, mime_ids, bundle("from", id), true);
    }

    @Override
    public void onReceivedIMsRead(String id, List<String> listIMs, boolean read) {
        ChatManager.getInstance().markMessages(ChatManager.MessageAction.Read, id, new ArrayList<>(listIMs), true);
    }

    @Override
    public void onReceiveIMTypingStatus(String id, boolean typing) {
        setTyping(id, typing);
    }

    @Override
    public void onReceivedMediaRead(String id, String media_id, boolean read) {
        onReceivedIMRead(id, media_id, read);
    }

    @Override
    public void onReceiveIMGroupTypingStatus(String groupId, String member, boolean typing) {
        // The SDK passes group, member and state.
        setTyping(ChatManager.toGroupId(groupId), typing);
    }

    @Override
    public void onCreatedGroup(String gid, String name, boolean isAdmin) {
        // The SDK passes group id, name and success. The contact the chat was opened on (keyed by
        // the encoded name) gives way to the real group, whose chat then shows in its place.
        if (!isAdmin) return;
        ChatData.Contact group = new ChatData.Contact();
        group.isGroup = true;
        group.groupId = gid;
        group.mobileNo = ChatManager.toGroupId(gid);
        group.displayName = name;
        group.provisionalId = AppUtils.encodeTempName(name);
        group.normalizeFields();
        if (ChatManager.getInstance().replaceContactByGroup(group) && ChatViewFragment.isSameChat(null, group.provisionalId))
            MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, group);
    }

    @Override
    public void onRenamedGroup(String gid, String name, boolean isAdmin) {
        ChatData.GroupInfo group = ChatManager.getInstance().getGroupInfo(gid);
        if (group != null) {
            group.groupName = name;
            ChatManager.getInstance().updateActiveCall(group);
        }
        UserInputFragment.onGroupChanged(gid, "rename");
    }

    @Override
    public void onDeletedGroup(String groupId, String deletedBy, boolean isAdmin, boolean isLogout) {
        // The SDK passes the group id first.
        ChatManager.getInstance().removeActiveCall(groupId);
        ChatManager.getInstance().applyMessageAction(ChatManager.MessageAction.DeleteGroup, ChatManager.toGroupId(groupId), null, new Bundle(), true);
    }

    @Override
    public void onDeleteIMByContact(String contact, boolean success, boolean isLogout) {
        if (success) ChatManager.getInstance().removeMessages(contact, null);
    }

    @Override
    public void onDeleteIMByGid(String gid, boolean success, boolean isLogout) {
        if (success) ChatManager.getInstance().removeMessages(ChatManager.toGroupId(gid), null);
    }

    @Override
    public void onContactAddedToGroup(String gid, String sip, String gname, boolean isAdmin) {
        UserInputFragment.onGroupChanged(gid, "add");
        // gname carries who added the member; being added ourselves is announced as "groupadd".
        if (MainActivity.isOwnAddress(sip) && gname != null) MainActivity.getInstance().handleIncomingEvent("groupadd", "gim", gname, gid, true);
    }

    @Override
    public void onContactDeletedFromGroup(String gid, String sip, boolean isAdmin) {
        UserInputFragment.onGroupChanged(gid, "delete");
        GroupParticipantsFragment.onGroupChanged(gid);
    }

    @Override
    public void onExitedFromGroup(String groupId, String gname, boolean isAdmin) {
        // The SDK passes the group id first.
        ChatManager.getInstance().removeActiveCall(groupId);
        UserInputFragment.onGroupChanged(groupId, "exit");
    }

    @Override
    public void onGroupMuted(String gid, MocaSettings.MOCA_NOTIFICATIONS muted, boolean isAdmin) {
        // The SDK passes the group's settings with the mute applied; they are kept, and the chat
        // list shows the group muted or not.
        Moca.instance().updateNotifications(muted);
        if (ChatsFragment.isInstanceActive()) ChatsFragment.getInstance().refresh(true);
    }

    @Override
    public void onReceivedGroupHistory(String jid, String gid, boolean disabled) {
    }

    @Override
    public void onSentGroupIM(String id, String mime_id, String message) {
        ChatManager.getInstance().applyMessageAction(ChatManager.MessageAction.Sent, ChatManager.toGroupId(id), mime_id, bundle("sent", message), true);
    }

    @Override
    public void onReceivedGroupIM(String id, String mime_id, MOCA_IM moca_im) {
        receiveIm(moca_im.mobileno, id, mime_id, moca_im, "gim");
    }

    @Override
    public void onReceivedGroupIMRead(String groupId, String reader, String messageId, boolean read) {
        // The SDK passes group, reader, message id.
        ChatManager.getInstance().applyMessageAction(ChatManager.MessageAction.Read, ChatManager.toGroupId(groupId), messageId, bundle("from", reader), true);
    }

    @Override
    public void onReceivedGroupIMsRead(String gid, List<String> listIMs, boolean read) {
        ChatManager.getInstance().markMessages(ChatManager.MessageAction.Read, ChatManager.toGroupId(gid), new ArrayList<>(listIMs), true);
    }

    @Override
    public void onReceivedGroupMediaRead(String id, String media_id, String readEx, boolean read) {
        onReceivedGroupIMRead(id, media_id, readEx, read);
    }

    @Override
    public void onGroupContactList(List<MOCA_GROUP_CONTACT> listContacts) {
        List<ChatData.GroupInfo> groups = new ArrayList<>();
        for (MOCA_GROUP_CONTACT group : listContacts) groups.add(new ChatData.GroupInfo(group));
        ChatManager.getInstance().setActiveCalls(groups);
    }

    @Override
    public void onReceivedCallRequest(String caller, String callId, boolean video, String alertInfo, String delegate) {
        // The SDK passes the caller first, then the call id (here and in the push form below).
        incomingCall(callId, caller, video, false);
    }

    @Override
    public void onReceivedPushCallRequest(String caller, String callId, boolean video, String alertInfo, String cname) {
        CallManager.addCallNotification(callId, caller, video, false, cname, alertInfo);
    }

    @Override
    public void onReceivedCallAccepted(String call_id) {
        callEvent(call_id, ChatData.CallState.Connecting, "general");
    }

    @Override
    public void onReceivedCallRetrying(String call_id, String sip) {
        callEvent(call_id, null, "general");
    }

    @Override
    public void onReceivedCallReject(String call_id) {
        endCall(call_id, "reject");
    }

    @Override
    public void onReceivedCallConnected(String call_id) {
        ChatManager.getInstance().stopIncomingCall(call_id);
        callEvent(call_id, ChatData.CallState.Connected, "active");
    }

    @Override
    public void onReceivedCallTerminated(String call_id) {
        endCall(call_id, "end");
    }

    @Override
    public void onReceivedCallEnd(String call_id) {
        endCall(call_id, "end");
    }

    @Override
    public void onReceivedCallForwardSetting(String sip, String forwardType, String forwardTo, boolean enabled) {
    }

    @Override
    public void onContactList(List<MOCA_CONTACT> listContacts, List<MOCA_CONTACT> listSubscribed) {
        List<ChatData.Contact> contacts = new ArrayList<>();
        for (MOCA_CONTACT contact : listContacts) contacts.add(new ChatData.Contact(contact));
        ChatManager.getInstance().replaceContacts(contacts);
        CallManager.saveContactNames(contacts);
        reloadContacts();
    }

    @Override
    public void onContactAdded(String sip, boolean success) {
    }

    @Override
    public void onMyStatusList(List<MOCA_MYSTATUS_INFO> listMyStatusInfo) {
        MyStatusHelper.notifyStatusesChanged(false, listMyStatusInfo);
    }

    @Override
    public void onMessageList(List<MOCA_IM> listIMs) {
        List<ChatData.ChatMessage> messages = new ArrayList<>();
        for (MOCA_IM im : listIMs) messages.add(new ChatData.ChatMessage(im));
        ChatManager.getInstance().addMessages(false, true, messages);
    }

    @Override
    public void onPaginationData(String id, int type, int subtype, String starts, String end, List<MOCA_IM> listIMs) {
        // Star searches (ids "starmsg…") fill the starred list; chat-list searches ("csearch…") stay
        // out of the chats; of other pages, messages not yet held go in front of their chats.
        if (id.startsWith("starmsg")) {
            ChatManager.getInstance().setStarredMessages(listIMs);
            if (StarMessagesFragment.isActive()) StarMessagesFragment.getInstance().refreshList(true);
            return;
        }
        if (id.startsWith("csearch")) return;
        List<ChatData.ChatMessage> messages = new ArrayList<>();
        for (MOCA_IM im : listIMs) {
            if (ChatManager.getInstance().findMessage(im.mobileno, im.gid, im.imId) == null) messages.add(new ChatData.ChatMessage(im));
        }
        ChatManager.getInstance().addMessages(false, false, messages);
    }

    @Override
    public void onContactDeleted(String sip, boolean success) {
        if (success && ChatManager.getInstance().removeContact(sip)) reloadContacts();
    }

    @Override
    public void onContactBlocked(String sip, boolean success, boolean refresh) {
        // refresh is true when the contact blocked us, false for our own block.
        blockResult(sip, success, refresh, true);
        SettingsFragment.refreshPrivacyPage();
    }

    @Override
    public void onContactUnblocked(String sip, boolean success, boolean refresh) {
        blockResult(sip, success, refresh, false);
        SettingsFragment.refreshPrivacyPage();
    }

    @Override
    public void onProfilePictureChanged(String url_pic, boolean success) {
        if (ProfileActivity.isShowing()) ProfileActivity.getInstance().refresh(true);
    }

    @Override
    public void onUserLoggedIn(MOCA_LOGIN_USER mLogin) {
        sessionState = ChatData.RegistrationState.LoggedIn;
        MainActivity.session.IsActive = true;
        // The login user carries no domain; onServerInfo keeps it.
        MainActivity.session.displayName = mLogin.displayName;
        MainActivity.session.mobileNo = mLogin.mobileNo;
        MainActivity.session.email = mLogin.email;
        MainActivity.session.deviceName = mLogin.deviceName;
        MainActivity.session.presence = mLogin.presence;
        MainActivity.session.statusMsg = mLogin.statusMsg;
        MainActivity.session.locationServicesOn = mLogin.locationServicesOn;
        MainActivity.session.meetingRecordingOn = mLogin.meetingRecordingOn;
        MainActivity.session.p2pRecordingOn = mLogin.p2pRecordingOn;
        MainActivity.session.guest.set(mLogin.guest);
        MainActivity.session.hasChatAccess = Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.IM);
        MainActivity.session.hasCallAccess = Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Audio);
        // The presence picked on the registration page is applied once the login completes.
        if (ChatData.presence != null) Moca.instance().setProfileInfo(ChatData.presence, MainActivity.session.statusMsg);
        ChatData.presence = null;
        Moca.instance().getProfileDetails();
        MainActivity.session.mapUrl = mLogin.mapUrl;
        MainActivity.session.wbUrl = mLogin.wbUrl;
        MainActivity.session.staticMapUrl = mLogin.staticMapUrl;
        AppPrefs.recordLogin(mLogin.mobileNo);
        MainActivity.getInstance().openHomeTab(false);
        MainActivity.getInstance().initGcmRegistration();
    }

    @Override
    public void onChangePassword(boolean success) {
    }

    @Override
    public void onGroupPictureChanged(String url, String name, boolean success) {
    }

    @Override
    public void onForgetPassword(boolean success) {
    }

    @Override
    public void onContact(MOCA_CONTACT contact, String endTime) {
    }

    @Override
    public void onProfileDetail(MocaSettings.ProfileDetail detail) {
        MessageUtils.applyProfileLimits(detail);
        MainActivity.session.profile.set(detail);
    }

    @Override
    public void onPlayVoicemail(final String voicemailUrl) {
        // The SDK passes the voicemail's URL, named by its message id; the file is fetched into the
        // "voicemail" folder VoiceMailFragment.playVoiceMail looks it up by, and played there.
        final String path = MediaStorage.getAudiosDir() + "voicemail/" + MediaStorage.getFileName(voicemailUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                try {
                    new File(path).getParentFile().mkdirs();
                    saved = MediaStorage.saveStream(new URL(voicemailUrl).openStream(), path);
                } catch (Exception ignored) {
                }
                final boolean downloaded = saved;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoiceMailFragment page = VoiceMailFragment.getInstance();
                        if (page == null) return;
                        if (downloaded) page.playVoiceMail(path);
                        else page.hideProgress();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onProfileInfoChanged(String displayName, MOCA_USER_PRESENCE presence, String statusMessage) {
        // The SDK passes display name, presence and status message.
        MainActivity.session.displayName = displayName;
        MainActivity.session.presence = presence;
        MainActivity.session.statusMsg = statusMessage;
        if (StatusFragment.isActive()) StatusFragment.getInstance().syncStatusFromProfile();
        if (ProfileActivity.isShowing()) ProfileActivity.getInstance().refresh(false);
    }

    @Override
    public void onUpdateVoicemailInfo(String id, String type, boolean success) {
        if (VoiceMailFragment.getInstance() != null) VoiceMailFragment.getInstance().onVoiceMailEvent(id, type);
    }

    @Override
    public void onUserUnregistered(String uid, boolean success) {
    }

    @Override
    public void onDeviceToken(String action, boolean success) {
        // The SDK passes "add" or "delete"; CallManager.confirmDeleteToken set isSelectionMode
        // before it deleted the token to log out.
        if (!action.equals("delete") || !ChatData.isSelectionMode) return;
        ChatData.isSelectionMode = false;
        CallManager.dismissProgress();
        if (success) CallManager.logout(false);
        else ToastHelper.show2(LanguageUtils.passThrough("W107", "Unable to process. Try again later"));
    }

    @Override
    public void registeredDevices(String sip, List<MOCA_DEVICE_INFO> listDevices) {
        ChatManager.getInstance().setDevices(sip, listDevices);
    }

    @Override
    public void onSpecialDialPlans(List<MocaSettings.SpecialDialPlan> listSDP) {
        ChatManager.getInstance().setDialPlans(listSDP);
    }

    @Override
    public void onChangeGroupStatus(String gid, String name, String description) {
        UserInputFragment.onGroupChanged(gid, description);
    }

    @Override
    public void onContactMuted(String sip, MocaSettings.MOCA_NOTIFICATIONS type, boolean success) {
    }

    @Override
    public void onContactInvited(String sip, boolean success) {
    }

    @Override
    public void onContactInfo(String sip, String presence, String statusMessage, long lastSeenAt) {
        // The SDK passes number, presence, status message and last-seen time.
        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(sip);
        if (contact == null) return;
        contact.presence = presence;
        contact.statusMsg = statusMessage;
        contact.lastSeenAt = lastSeenAt;
        if (ContactsFragment.isInstanceActive()) ContactsFragment.getInstance().onPresenceChanged("presence", sip);
    }

    @Override
    public void onPersonalContacts(List<MocaSettings.PersonalContact> listPC) {
        ChatManager.getInstance().setPersonalContacts(listPC);
        reloadContacts();
    }

    @Override
    public void onLocations(List<MocaSettings.MOCA_LOCATION> listLocations) {
        ChatManager.getInstance().setLocations(listLocations);
        for (MocaSettings.MOCA_LOCATION location : listLocations) placePin(location);
    }

    @Override
    public void onLocation(MocaSettings.MOCA_LOCATION location) {
        onLocations(Collections.singletonList(location));
    }

    @Override
    public void onUpdateDepositVoicemail(boolean update, boolean deposit) {
    }

    @Override
    public void onChangeGroupRole(String gid, String sip, MOCA_GROUP_ROLE role) {
        UserInputFragment.onGroupChanged(gid, "role");
        GroupParticipantsFragment.onGroupChanged(gid);
    }

    @Override
    public void onCallLogs(List<MocaSettings.MOCA_CALL_LOG> listCallLogs) {
        List<ChatData.CallLogEntry> logs = new ArrayList<>();
        for (MocaSettings.MOCA_CALL_LOG log : listCallLogs) logs.add(new ChatData.CallLogEntry(log));
        ChatManager.getInstance().setNotices(false, logs);
        if (CallsFragment.isActive()) CallsFragment.getInstance().reload();
    }

    @Override
    public void onCallLog(MocaSettings.MOCA_CALL_LOG callLog) {
        List<ChatData.CallLogEntry> logs = new ArrayList<>();
        logs.add(new ChatData.CallLogEntry(callLog));
        ChatManager.getInstance().setNotices(true, logs);
        if (CallsFragment.isActive()) CallsFragment.getInstance().reload();
    }

    @Override
    public void onMyStatusMutedContacts(List<String> listMuted) {
    }

    @Override
    public void onMyStatusUpdate(String statusId, boolean success) {
        // The SDK passes the status id.
        MyStatusHelper.updateSendState(statusId, success);
    }

    @Override
    public void onSpecialDialPlan(MocaSettings.SpecialDialPlan sdp, String path) {
        ChatManager.getInstance().updateDialPlan(sdp, path);
    }

    @Override
    public void onStarIM(String id, String mime_id, String status, boolean starred) {
        Bundle data = new Bundle();
        data.putBoolean("star", status.equals("add"));
        ChatManager.getInstance().applyMessageAction(ChatManager.MessageAction.Star, id, mime_id, data, true);
    }

    @Override
    public void onStarGroupIM(String id, String mime_id, String status, boolean starred) {
        onStarIM(ChatManager.toGroupId(id), mime_id, status, starred);
    }

    @Override
    public void onMeetings(List<MOCA_SCHEDULE_MEETING> listSMs) {
        ChatManager.getInstance().clearMeetings();
        for (MOCA_SCHEDULE_MEETING meeting : listSMs) ChatManager.getInstance().addOrUpdateMeeting(new ChatData.Meeting(meeting));
        if (MeetingsFragment.isMeetingsVisible()) MeetingsFragment.getInstance().loadMeetings(false);
    }

    @Override
    public void onMeetingInfo(String uid, MOCA_SCHEDULE_MEETING sm, String log) {
        if (sm != null) {
            ChatData.Meeting meeting = new ChatData.Meeting(sm);
            ChatManager.getInstance().addOrUpdateMeeting(meeting);
            CreateMeetingFragment.addToCalendar(meeting);
        }
        if (MeetingsFragment.isMeetingsVisible()) MeetingsFragment.getInstance().loadMeetings(false);
    }

    @Override
    public void onMeetingUpdateInfo(String action, String meetingId) {
        // The SDK passes the action ("create", "update", "delete") and the meeting id.
        if (action.equals("delete")) ChatManager.getInstance().removeMeeting(meetingId);
        if (MeetingsFragment.isMeetingsVisible()) MeetingsFragment.getInstance().loadMeetings(false);
    }

    @Override
    public void onRecording(MocaSettings.MOCA_RECORDING _rec, boolean starred) {
        ChatManager.getInstance().addRecording(_rec);
        if (RecordingsFragment.isActive()) RecordingsFragment.getInstance().loadRecordings();
    }

    @Override
    public void onRecordings(List<MocaSettings.MOCA_RECORDING> listRecordings) {
        ChatManager.getInstance().setRecordings(listRecordings);
        if (RecordingsFragment.isActive()) RecordingsFragment.getInstance().loadRecordings();
    }

    @Override
    public void onRecording(String confId, String recordingId, String recordedBy, boolean success) {
        // The SDK passes conference id, recording id, who records and the result, but no action:
        // a recording the call does not show yet has started, a shown one has stopped.
        ChatData.CallSession call = ChatManager.getInstance().findSession(confId, confId);
        if (call == null || !success) return;
        call.isRecording = !call.isRecording;
        callEvent(confId, null, call.isRecording ? "recordstarted" : "recordstopped");
    }

    @Override
    public void onRecordingDelete(String url, boolean success) {
        if (success && ChatManager.getInstance().removeRecording(url) && RecordingsFragment.isActive()) RecordingsFragment.getInstance().loadRecordings();
    }

    @Override
    public void onFileRequest(String sip, MOCA_IM im) {
        receiveIm(sip, null, im.imId, im, "ft");
    }

    @Override
    public void onFileTransferStatus(String group, String peer, String fileId, String path, long current, long total, String status) {
        // The SDK passes group, peer, file id, path, done and total bytes.
        ClubbedImagesFragment.updateTransferProgress(fileId, current, total);
        ChatViewFragment.updateProgress(fileId, current, total);
    }

    @Override
    public void onFileStatus(String group, String peer, String fileId, String path, String status, int progress, String kind) {
        // The SDK passes group, peer (a download's URL), file id, path, the transfer state and its
        // kind; an active transfer stays open (CallManager cancels open ones on logout) until it
        // ends either way. Status media ("mystatus") that completes is shown; a completed file
        // (not its thumbnail) opens from its message from then on.
        if (status.equals("Active")) ChatManager.getInstance().addOpenId(fileId);
        else ChatManager.getInstance().removeOpenId(fileId);
        if (status.equals("Complete") && kind.equals("mystatus")) MyStatusHelper.onMediaLoaded(fileId, path);
        ChatData.ChatMessage done = status.equals("Complete") && !kind.endsWith("thumbnail") ? ChatManager.getInstance().findMessage(fileId) : null;
        if (done == null || done.fileInfo == null) return;
        done.fileInfo.path = path;
        done.fileInfo.complete = true;
        ChatViewFragment.onPresenceChanged(false, done.gid, done.number);
    }

    @Override
    public void onProgressStatus(String sip, String fileId, int current, int total, boolean done) {
    }

    @Override
    public void onReceivedLikeDislikeInfo(String sip, String translated, String value, boolean disslike, boolean dislike) {
    }

    @Override
    public void onReceivedLikeDislikeInfo(String mimeId, String mimeOwner, List<String> listLike, List<String> listDislike, boolean shouldRefresh) {
    }

    @Override
    public void onReceivedContactPicture(String sip, String picture) {
        if (ChatsFragment.isInstanceActive()) ChatsFragment.getInstance().refreshIfChatListed(null, sip);
    }

    @Override
    public void onNetworkStatus(boolean status, String success) {
        // success carries the status text.
        MainActivity.getInstance().onConnectionChanged(success, status);
        if (status) {
            CallManager.updateConnectionType();
        } else {
            ChatManager.getInstance().refreshPresence();
            ContactMapFragment.markAllOffline();
        }
    }

    @Override
    public void onFileRequestGroup(String sip, MOCA_IM data) {
        receiveIm(data.mobileno, data.gid, data.imId, data, "gft");
    }

    @Override
    public void onReceivedGroupWBIM(String channelId, String userId, String userName, MOCA_IM im) {
        WhiteboardFragment.handleIncomingIM(channelId, im);
    }

    @Override
    public void onReceivedGroupEditIM(String channelId, String messageId, MOCA_IM moca_im) {
        editMessage(ChatManager.getInstance().findMessage(null, channelId, messageId), moca_im);
    }

    @Override
    public void onReceivedGroupDeleteIM(String userId, String messageId, boolean isSucceed) {
        ChatManager.getInstance().removeMessages(ChatManager.toGroupId(userId), new ArrayList<>(Collections.singletonList(messageId)));
    }

    @Override
    public void onReceivedUiFeatureMsg(String messageId, String sender, String encodedPayload, boolean conferenceLive) {
        // The SDK passes message id, sender, the base64 payload and whether a conference is live;
        // the payload's root tag says which CallManager handler takes it.
        String payload = AppUtils.base64Decode(encodedPayload);
        if (payload == null) return;
        if (payload.startsWith("<p2pconvert>")) CallManager.storeEscalatedCall(encodedPayload);
        else if (payload.startsWith("<mergecalls>")) CallManager.storeMergedCall(encodedPayload);
        else if (payload.startsWith("<p2precordstart>")) CallManager.storeRecordStartCall(encodedPayload);
        else if (payload.startsWith("<p2precordstop>")) CallManager.storeRecordStopCall(encodedPayload);
        else if (payload.startsWith("<p2precordend>")) CallManager.leaveConference(encodedPayload);
        else if (payload.startsWith("<logout>")) CallManager.onRemoteLogout(encodedPayload);
        else if (payload.startsWith("<playtone>")) CallManager.ringDevice(encodedPayload);
    }

    @Override
    public void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING data) {
        ChatManager.getInstance().addOrUpdateMeeting(new ChatData.Meeting(data));
        ChatManager.getInstance().showMeetingDialog();
    }

    @Override
    public void onErrorOccurred(String message) {
        if (RegistrationFragment.getInstance() != null && sessionState != ChatData.RegistrationState.LoggedIn) RegistrationFragment.showMessageOnUi(message);
        else MainActivity.getInstance().onStatusMessage(message, System.currentTimeMillis());
    }

    @Override
    public void onReceivedHostNotify(String callId, String event) {
        ChatManager.getInstance().setNetworkLost(event);
    }

    @Override
    public void onReceivedEditIM(String userId, String messageId, MOCA_IM moca_im) {
        editMessage(ChatManager.getInstance().findMessage(userId, null, messageId), moca_im);
    }

    @Override
    public void onServerInfo(String serverType, String domain, String serverName) {
        // The SDK passes server type, domain and name.
        MainActivity.session.domain = domain;
    }

    @Override
    public void onServerNotify(String callId, String event, String data) {
    }

    @Override
    public void onReconnect(String sip, boolean success, String reason) {
        callEvent(sip, null, "general");
    }

    @Override
    public void onSDKConnected(boolean connected, List<MOCA_LOGIN_USER> listUsers) {
        sdkConnected = connected;
        if (listUsers != null) {
            accounts.clear();
            for (MOCA_LOGIN_USER user : listUsers) accounts.add(new ChatData.LoginUser(user));
        }
        RegistrationFragment registration = RegistrationFragment.getInstance();
        if (registration != null) registration.applyConnectionState(connected, 1, accounts.isEmpty() ? null : accounts.get(0));
    }

    @Override
    public void onReceivedCallTransferring(String callId) {
        ChatData.CallSession call = ChatManager.getInstance().findSession(callId, callId);
        if (call != null) call.isTransferred = true;
        callEvent(callId, null, "transferring");
    }

    @Override
    public void onReceivedCallTransfer(String caller, String newCallId, boolean video, String transferKind, String referrer, String referCallId) {
        // The SDK passes the caller, the new call id, video, the transfer kind, the referrer and
        // the transferred call's id; it accepts the new call itself.
        incomingCall(newCallId, caller, video, false);
        ChatData.CallSession call = ChatManager.getInstance().findSession(newCallId, newCallId);
        if (call != null) call.referer = new ChatData.Participant(referrer, CallManager.getDisplayName(referrer));
    }

    @Override
    public void onReceivedNetworkDropVideo(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedDropVideo(String callId) {
        callEvent(callId, null, "Video removed");
    }

    @Override
    public void onReceivedNetworkVideoDropped(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedCallVideoDropped(String callId) {
        callEvent(callId, null, "Video removed");
    }

    @Override
    public void onReceivedRemotePause(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedRemoteResume(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedPreCallConnected(String callId) {
        callEvent(callId, ChatData.CallState.PreConnected, "general");
    }

    @Override
    public void onReceivedAddVideo(String callId) {
        // Request code 2019 brings PermissionHelper back to handleVideoAdded once the camera is
        // granted.
        if (PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            handleVideoAdded(callId, callId);
            return;
        }
        PermissionHelper.pendingTarget = callId + "::" + callId;
        PermissionHelper.requestPermissions(2019, Permission.CAMERA);
    }

    @Override
    public void onReceivedCallVideoAdded(String callId) {
        callEvent(callId, null, "Video added");
    }

    @Override
    public void onReceivedReviewIM(String userId, String messageId, String callback, String name, MocaSettings.ReviewStatus reviewStatus) {
    }

    @Override
    public void onReceivedRecallIM(String chatId, String peer, String messageId, String withFile) {
        // The SDK passes group, peer, message id and whether the file went too.
        ChatData.ChatMessage recalled = ChatManager.getInstance().findMessage(peer, chatId, messageId);
        if (recalled == null) return;
        recalled.recalled = true;
        recalled.hideDeletedNote();
        ChatViewFragment.onPresenceChanged(false, recalled.gid, recalled.number);
    }

    @Override
    public void onReceivedConferenceRequest(String callId, String callback, String confId) {
        // The SDK passes conference id, "video" or "audio", and the inviting user. Conferences
        // that CallManager set up to escalate, merge or record a call are joined at once.
        boolean video = callback.equals("video");
        if (CallManager.joinEscalatedConference(callId, video) || CallManager.joinMergedConference(callId, video)
                || CallManager.joinRecordingConference(callId, video) || CallManager.joinRecordingStopCall(callId, video)) return;
        incomingCall(callId, confId, video, true);
    }

    @Override
    public void onReceivedConferenceEnded(String callId) {
        endCall(callId, "end");
    }

    @Override
    public void onReceivedConferenceReject(String callId) {
        endCall(callId, "reject");
    }

    @Override
    public void onReceivedWBIM(String sessionId, String sender, String messageId, MOCA_IM im) {
        // The SDK passes the whiteboard session id first.
        WhiteboardFragment.handleIncomingIM(sessionId, im);
    }

    @Override
    public void onReceivedPushConferenceRequest(String confId, String cname, boolean video) {
        CallManager.addCallNotification(confId, cname, video, true, CallManager.getDisplayName(cname), null);
    }

    @Override
    public void onReceivedRemoteZoomReset(String callId) {
        if (CallViewFragment.isCallShowing(callId)) CallViewFragment.getInstance().resetZoomSeekBar();
    }

    @Override
    public void onReceivedRemoteZoomStatus(String callId, float f) {
    }

    @Override
    public void onReceivedRemoteHold(String callId) {
        ChatData.CallSession call = ChatManager.getInstance().findSession(callId, callId);
        if (call != null) call.isRemoteHold = true;
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedRemoteMute(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedHold(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedUnHold(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedRemoteUnMute(String callId) {
        callEvent(callId, null, "general");
    }

    @Override
    public void onReceivedRemoteUnHold(String callId) {
        ChatData.CallSession call = ChatManager.getInstance().findSession(callId, callId);
        if (call != null) call.isRemoteHold = false;
        callEvent(callId, null, "general");
    }

    @Override
    public void onVisualVoicemails(List<MocaSettings.VisualVoicemail> listVisualVoicemail) {
        List<ChatData.Voicemail> voicemails = new ArrayList<>();
        for (MocaSettings.VisualVoicemail voicemail : listVisualVoicemail) voicemails.add(new ChatData.Voicemail(voicemail));
        ChatManager.getInstance().setItems(voicemails);
        if (VoiceMailFragment.getInstance() != null) VoiceMailFragment.getInstance().loadVoiceMails();
    }

    @Override
    public void onReceivedDeleteIM(String userId, String messageId, boolean isSucceed) {
        ChatManager.getInstance().removeMessages(userId, new ArrayList<>(Collections.singletonList(messageId)));
    }

    @Override
    public void onReceivedUserStatus(String userId, String message) {
    }

    @Override
    public void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO data) {
        // Audio quality is shown on the local icon, video quality on the remote one.
        if (CallViewFragment.isCallShowing(data.getCallId())) CallViewFragment.getInstance().updateMediaQuality(data.isAudio(), data.getEvent());
    }

    @Override
    public void onReceivedPresentationShare(String callId, String status, String eventsourceID, int sourceType, int participantID, byte[] sdp) {
    }

    @Override
    public void onReceivedMyStatusLikeDislikeInfo(String caption, String statusId, String likedBy, String dislikedBy, boolean success) {
        // The SDK passes the caption, the id of our status, who liked and who disliked (numbers,
        // comma separated, or null) and whether it succeeded.
        ChatData.MyStatus status = MyStatusHelper.findStatusItem(MainActivity.session.getLoginId(), statusId);
        if (!success || status == null) return;
        MyStatusHelper.putViewers(status, 1, likedBy);
        MyStatusHelper.putViewers(status, 2, dislikedBy);
        MyStatusHelper.refreshStatusPages(status);
    }

    @Override
    public void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> listMyStatusInfo) {
        MyStatusHelper.notifyStatusesChanged(true, listMyStatusInfo);
    }

    @Override
    public void onReceivedMyStatusViewCount(String caption, String statusId, int viewCount, boolean isUpdated) {
        // The SDK passes the caption, the id of our status, the count and whether it succeeded.
        ChatData.MyStatus status = MyStatusHelper.findStatusItem(MainActivity.session.getLoginId(), statusId);
        if (!isUpdated || status == null) return;
        status.setViewCount(viewCount);
        MyStatusHelper.refreshStatusPages(status);
    }

    @Override
    public void onReceivedMyStatusViewDetails(MOCA_MYSTATUS_INFO data, boolean isUpdated) {
        ChatData.MyStatus status = MyStatusHelper.findStatusItem(MainActivity.session.getLoginId(), data.id);
        if (!isUpdated || status == null) return;
        MyStatusHelper.putViewers(status, data);
        MyStatusHelper.refreshStatusPages(status);
    }

    @Override
    public void onReceivedMyStatusDelete(String poster, String statusId, boolean isUpdated) {
        // The SDK passes the poster and the status id.
        if (isUpdated) MyStatusHelper.removeStatusItem(poster, statusId);
    }

    @Override
    public void onMocaCallFailed(String mocaCallId, String mocaFailedInfo) {
        conferenceResult(mocaCallId, "failed");
        endCall(mocaCallId, "failed");
    }

    @Override
    public void onReceivedPrivacyStatus(MocaSettings.MOCA_PRIVACY data, boolean isUpdated) {
        SettingsFragment.refreshPrivacyPage();
    }

    @Override
    public void onPresentationRevokeControl(String statusCode, String folderId, String slideId, String username, String errMsg) {
        if (ContactData.isActiveFor(null)) ContactData.getInstance().handleEvent("revokecontrol");
    }

    @Override
    public void onPresentationGrantControl(String statusCode, String folderId, String slideId, String username, String errMsg) {
        if (ContactData.isActiveFor(null)) ContactData.getInstance().handleEvent("grantcontrol");
    }

    @Override
    public void onCertVerifyStatus(boolean status, String callback) {
        if (!status) RegistrationFragment.showCertificateError();
    }

    @Override
    public void onVideoLayoutInfo(String callId, MocaSettings.VideoLayoutInfo data) {
    }

    @Override
    public void onConferenceParticipantStatus(String confId, String sessionKind, String status, String participant) {
        // The SDK passes conference id, session kind, the participant's status and the participant.
        ChatData.CallSession call = ChatManager.getInstance().findSession(confId, confId);
        if (call == null || participant == null) return;
        // "mute" and "unmute" mark the participant muted; other statuses are its status.
        if (status.equals("mute") || status.equals("unmute")) {
            if (call.participants != null) for (ChatData.Participant p : call.participants) if (p.number.equals(participant)) p.muted = status.equals("mute");
        } else call.updateParticipantStatus(participant, status);
        if (!MainActivity.isOwnAddress(participant) && (status.equals("joined") || status.equals("left"))) MainActivity.getInstance().playMeetingSound(confId, status.equals("joined"));
        if (ConfPartyListFragment.isShowingConference(confId)) ConfPartyListFragment.getInstance().loadParticipants("status", participant);
    }

    @Override
    public void onPresentationMoveToSlide(String statusCode, String text, String folderId, int slideNumber) {
        if (ContactData.isActiveFor(null)) ContactData.getInstance().handleEvent("movetoslide");
    }

    @Override
    public void onConferenceJoining(String confId, String joinState) {
        // The SDK passes the conference id first, then "waiting" or "trying".
        if (joinState.equals("waiting")) MainActivity.getInstance().playLobbyMusic(confId);
        ChatData.CallSession call = ChatManager.getInstance().findSession(confId, confId);
        if (call != null) call.joinState = joinState;
        callEvent(confId, null, "general");
    }

    @Override
    public void onConferenceJoined(String confId) {
        conferenceResult(confId, "success");
        ChatData.CallSession call = ChatManager.getInstance().findSession(confId, confId);
        if (call != null) call.joinState = "";
        ChatManager.getInstance().stopIncomingCall(confId);
        callEvent(confId, ChatData.CallState.Connected, "active");
        if (CallViewFragment.isCallShowing(confId)) CallViewFragment.getInstance().maybeShowRecordTag();
    }

    @Override
    public void onPresentationStatus(String errCode, String confId, String participantId, String metadata, String fileName) {
    }

    @Override
    public void onConferenceSharingStatus(String confId, String user, String state, String shareUrl) {
        // The SDK passes conference id, user, "joined", "left" or "failed", and the share's URL.
        ChatData.CallSession call = ChatManager.getInstance().findSession(confId, confId);
        if (call == null) return;
        call.screenShareState = state.equals("joined") ? ChatData.CallState.Connected : ChatData.CallState.None;
        if (!state.equals("joined")) return;
        call.shareUrl = shareUrl;
        MainActivity.getInstance().showScreen(ChatData.Screen.ScreenShare, call.callId);
    }

    @Override
    public void onConferenceSharingNotify(String confId, String sharer, String state) {
        // The SDK passes conference id, the sharer, and "on" when the share starts.
        if (state.equals("on")) MainActivity.getInstance().handleIncomingEvent(confId, "ss", sharer, null, true);
    }

    @Override
    public void onConferenceLectureMode(String confId, String mode, boolean success) {
        // The SDK passes the conference id first, as for the role change below.
        callEvent(confId, null, "general");
    }

    @Override
    public void onConferenceChangeRole(String confId, String participant, boolean success) {
        callEvent(confId, null, "general");
    }

    @Override
    public void onConferenceSpotlight(String confId, String participant, boolean success) {
        // The SDK passes the conference id first, then the participant in the spotlight (none: the
        // one this user asked for).
        ChatData.CallSession call = ChatManager.getInstance().findSession(confId, confId);
        if (call != null) {
            call.spotlightId = TextUtils.isEmpty(participant) ? call.pendingSpotlight : participant;
            call.spotlightName = CallManager.getDisplayName(call.spotlightId);
        }
        if (CallViewFragment.isCallShowing(confId)) CallViewFragment.getInstance().updateSpotlight();
    }

    @Override
    public void onLicenseExpired(String licenseKey) {
        RegistrationFragment.showLicenseExpired();
    }

    @Override
    public void onPresenterNotify(String statusCode, String confId, String mediaType, String errorDesc) {
        if (ContactData.isActiveFor(null)) ContactData.getInstance().handleEvent("presenternotify");
    }
}
