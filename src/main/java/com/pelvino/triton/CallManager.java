/*
 * Static call and chat helpers that sit between the app's screens and the Moca SDK singleton.
 * Methods check login, permissions or local session state, call the SDK, then on success update
 * ChatManager sessions or open a screen through MainActivity, and toast on failure. Merging calls,
 * escalating a one-to-one call to a group and recording each run as a side conference. That
 * conference's id is tied to the original session id in one of four static maps: the starting and
 * store methods fill them, the join methods consume entries, and the on...Result methods look them
 * up. Download rules need updateConnectionType to have set networkType first.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CalendarHelper;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.NetworkStateHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.SoundClip;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.fcm.ChatMessage;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_CONTACT;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every member is static, so all callers share one set of maps, dialogs and network state.
 */
public class CallManager {
    /**
     * Private so the class cannot be instantiated.
     */
    private CallManager() {}

    private static final String TAG = "ao";
    /**
     * Kept across ringDevice calls so a clip that is still playing can be stopped before a new one
     * starts.
     */
    private static SoundClip ringtonePlayer;
    /**
     * Dialog references are kept so the matching dismiss helper can close the dialog and then
     * clear the field.
     */
    private static AlertDialog deleteTokenDialog;
    private static ProgressDialog progressDialog;
    private static AlertDialog unblockDialog;
    /**
     * Filled by addCallNotification. getLastNotification reads the newest entry at the tail, and
     * containsNoify searches the list and can remove an entry.
     */
    protected static List<ChatMessage> notifications = new ArrayList<>();
    /**
     * Key is a conference id and value is the one-to-one session it escalates. It is filled by
     * p2pConvert and storeEscalatedCall and emptied by joinEscalatedConference or
     * onP2pConvertResult.
     */
    private static HashMap<String,String> escalatedCalls=new HashMap<>();
    /**
     * Key is a merge conference id, or a reused group session id. Value is the merged session ids
     * joined with "::", or the first value parsed by storeMergedCall.
     */
    private static HashMap<String,String> mergedCalls=new HashMap<>();
    /**
     * Last token passed to setDeviceToken; setDeviceTokenEnabled(true) sends it again.
     */
    private static String token="";
    /**
     * Full lower-cased network type name, reset to wifi on every updateConnectionType call.
     */
    private static String connectionType="wifi";
    /**
     * Always one of wifi, mobile or roaming after updateConnectionType; isDownloadAllowed switches
     * on it.
     */
    private static String networkType="wifi";
    /**
     * Message ids whose downloadFile request the SDK refused; retryPendingDownloads retries them.
     */
    private static List<String> pendingDownloads=new ArrayList<>();
    public static List<ChatData.MyStatus> listItems = new ArrayList<>();
    private static List<String> queuedIds = new ArrayList<>();
    /**
     * Key is the recording conference id and value is the session being recorded. startRecording
     * and storeRecordStartCall add entries, and joinRecordingConference removes them.
     */
    private static HashMap<String,String>recordStartCalls=new HashMap<>();
    /**
     * Key is the new one-to-one call id and value is the recorded conference, for
     * joinRecordingStopCall and onRecordStopResult.
     */
    private static HashMap<String,String>recordStopCalls=new HashMap<>();
    private static AlertDialog logoutDialog=null;
    private static AlertDialog sessionsDialog=null;
    /**
     * Only one call menu exists at a time: showCallMenu dismisses and clears it before building
     * another.
     */
    private static PopupMenu2 callMenu=null;
    /**
     * Shared item list, cleared at the start of every showCallMenu call before it is rebuilt.
     */
    private static List<PopupMenu2.MenuItem2>menuItems=new ArrayList<>();
    /**
     * Starts at -1; ensureSpeakerphone forces the speakerphone on only when this equals 0.
     */
    public static int audioRoute=-1;
    /**
     * Names build up in memory across saveContactNames calls, and the whole map is written under
     * sdnfn.dat, which getAliasName reads back.
     */
    private static HashMap<String,String> contactNames=new HashMap<>();

    /**
     * The SDK is asked by groupId when isGroup is set and by peerId otherwise; the count is
     * returned unchanged.
     */
    public static int getUnreadCount(String chatId, boolean isGroup, String groupId, String peerId) {
        Moca con = Moca.instance();
        int unread = con.getUnreadCount(isGroup, !isGroup ? peerId : groupId);
        return unread;
    }

    /**
     * Returns the most recently appended notification without removing it, or null when none are
     * stored.
     */
    public static ChatMessage getLastNotification() {
        if (notifications.size() == 0)
            return null;
        return notifications.get(notifications.size() - 1);
    }

    /**
     * Returns the first notification whose call id equals val and whose group flag equals isGroup,
     * or null for an empty val, an empty list or no match.
     */
    public static ChatMessage containsNoify(String val, boolean isGroup, boolean remove) {
        if (TextUtils.isEmpty(val))
            return null;

        if (notifications.size() == 0)
            return null;

        Iterator<ChatMessage> iterator = notifications.iterator();

        while (iterator.hasNext()) {
            ChatMessage notification = iterator.next();

            if (notification.getCallId().equals(val)) {
                if (notification.isGroup() == isGroup) {
                    // Removal goes through the list rather than the iterator, but the method
                    // returns straight after, so the iterator is never advanced past the change.
                    if (remove)
                        notifications.remove(notification);

                    return notification;
                }
            }
        }
        return null;
    }

    /**
     * Returns null on success and a retry message on failure, so callers test for null instead of
     * a boolean.
     */
    public static String exitGroup(String groupId) {
        Moca moca = Moca.instance();

        if (moca.exitFromGroup(groupId) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            return com.pelvino.triton.apputils.LanguageUtils.passThrough("W106","Try again later");

        return null;
    }

    /**
     * Ranks the called numbers by how often they appear in callLogs, highest first. It drops the
     * user's own numbers, hidden contacts and contacts already returned by getRecentContacts.
     * Example: logs A, B, A, C, A, B count to A=3, B=2 and C=1; if B is a recent contact, the
     * result is A then C.
     */
    public static List<ChatData.Contact> getFrequentContacts(List<ChatData.CallLogEntry> callLogs) {
        Map<String, Integer> originalMap = new HashMap<String, Integer>();

        List<ChatData.Contact> contacts = new ArrayList<>();
        List<ChatData.Contact> mainContact = new ArrayList<>();
        // Recent contacts are excluded below, so the two lists never show the same mobile number.
        mainContact.addAll(getRecentContacts());

        boolean check;
        List<Map.Entry<String, Integer>> entryList;

        if (callLogs.size() > 0) {
            for (ChatData.CallLogEntry callLog : callLogs) {
                // A number seen for the first time reads as null, which counts as 0, so it is
                // stored as 1.
                Integer count = originalMap.get(callLog.number);
                int inc = (count != null) ? count : 0;
                originalMap.put(callLog.number, inc + 1);
            }
        }

        if (originalMap.size() > 0) {
            entryList = new ArrayList<>(originalMap.entrySet());

            // highest count first
            Collections.sort(entryList, new Comparator<Map.Entry<String, Integer>>() {
                // Compares entry2 against entry1 so larger counts come first. Equal counts keep
                // the HashMap iteration order, which is unspecified.
                public int compareEntries(Map.Entry<String, Integer> entry1, Map.Entry<String, Integer> entry2) {
                    return entry2.getValue().compareTo(entry1.getValue());
                }

                @Override
                public int compare(Map.Entry<String, Integer> entry1, Map.Entry<String, Integer> entry2) {
                    return this.compareEntries(entry1, entry2);
                }

            });

            for (int i = 0; i < entryList.size(); i++) {
                String t = entryList.get(i).getKey();

                if (!MainActivity.isOwnAddress(t)) {
                    ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(t);

                    if (contact == null) {
                        // Numbers with no known contact get one created, with an empty name, so
                        // they can still be listed.
                        contact = ChatManager.getInstance().getOrCreateContact(t, null, "");
                    }

                    if (!contact.isHiddenFlag) {
                        check = true;

                        // Linear scan comparing mobile numbers ignoring case; one match is enough
                        // to skip the contact.
                        for (int x = 0; x < mainContact.size(); x++) {
                            if (mainContact.get(x).mobileNo.equalsIgnoreCase(contact.mobileNo)) {
                                check = false;
                                break;
                            }
                        }

                        if (check)
                            contacts.add(contact);
                    }
                }
            }
        }
        return contacts;
    }

    /**
     * Makes one pass over all pending ids and drops each one the SDK accepts. While some still
     * fail and retry is above 1, the method reschedules itself 5000 ms later with retry - 1.
     * Example: retry = 3 gives at most three passes about five seconds apart.
     */
    public static void retryPendingDownloads(final int retry) {
        if (!MainActivity.session.IsActive)
            return;

        if (pendingDownloads.size() == 0)
            return;

        Moca moca = Moca.instance();
        MOCA_STATUS_CODE status = null;

        // Walks backwards so that removing an accepted id does not shift the ids not yet visited.
        for (int i = pendingDownloads.size() - 1; i >= 0; i--) {
            String id = pendingDownloads.get(i);
            status = moca.downloadFile(id);

            // Removes by value, so only the first occurrence of a duplicated id is dropped.
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                pendingDownloads.remove(id);
        }

        // The login may have ended during the pass; then no further pass is scheduled.
        if (!MainActivity.session.IsActive)
            return;

        if (pendingDownloads.size() == 0)
            return;

        if (retry > 1) {
            // Without a MainActivity instance no retry is posted, and the remaining ids stay
            // pending for a later call.
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryPendingDownloads(retry - 1);
                    }
                }, 5000);
        }
    }

    /**
     * If ChatManager reports any running activity, the sessions dialog is shown instead. Its
     * confirm button ends everything and comes back here. Otherwise the push warning is shown: Yes
     * leads to confirmDeleteToken, and No closes the app after a short progress pause without
     * deleting the token.
     */
    public static void confirmLogout(final Context context) {
        if (ChatManager.getInstance().hasAnyActivity()) {
            confirmSessions(context);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(com.pelvino.triton.apputils.LanguageUtils.passThrough("","If you logout, you will not be receiving any push notifications from your contacts"));

        builder.setPositiveButton(com.pelvino.triton.apputils.LanguageUtils.passThrough("D19","Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDeleteToken(context);
            }
        });

        builder.setNegativeButton(com.pelvino.triton.apputils.LanguageUtils.passThrough("D18","No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissLogoutDialog();
                showProgress(false, com.pelvino.triton.apputils.LanguageUtils.passThrough("","Please wait"), com.pelvino.triton.apputils.LanguageUtils.passThrough("","Logout processing..."));

                // After 750 ms the progress dialog is dismissed before ProfileActivity, if
                // showing, and then MainActivity are finished.
                MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();

                        if (ProfileActivity.isShowing())
                            ProfileActivity.getInstance().finish();

                        MainActivity.getInstance().finish();
                    }
                }, 750);
            }
        });

        // Stored so dismissLogoutDialog can close it later.
        logoutDialog = builder.create();
        logoutDialog.show();
    }

    /**
     * The title is set only when it is non-empty. The positive button unblocks peerId through the
     * SDK, and the negative one dismisses and clears unblockDialog.
     */
    public static void showUnblockDialog(Context context, String title, String message, String positiveText, String negativeText, final String peerId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Moca moca = Moca.instance();
                MOCA_STATUS_CODE status = moca.unblockContact(peerId);

                // A null status produces no toast; only a non-OK status does.
                if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("W107","Unable to process. Try again later"), -1);
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissUnblockDialog();
            }
        });

        unblockDialog = builder.create();
        unblockDialog.show();
    }

    /**
     * Without microphone permission the meeting is parked in pendingMeeting and permission is
     * requested with code 2021. A meeting that already has a session is just shown again.
     */
    public static void joinMeeting(ChatData.Meeting meeting) {
        if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
            PermissionHelper.pendingMeeting = meeting;
            PermissionHelper.requestPermissions(2021, new Permission[]{Permission.RECORD_AUDIO});
            return;
        }

        // Meeting sessions use the meeting id as both call id and session id, as set further down,
        // so the same id is passed for both keys.
        ChatData.CallSession session = ChatManager.getInstance().findSession(meeting.id, meeting.id);

        if (session != null) {
            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
            return;
        }

        // While another call is active the join is skipped without any message.
        if (com.pelvino.triton.apputils.CallStateListener.isCallActive(true))
            return;

        List<String> members = new ArrayList<>();
        members.addAll(meeting.participants);

        // The meeting's calendar alarm is cancelled only when calendar write permission is already
        // granted.
        if (PermissionHelper.checkPermission(Permission.WRITE_CALENDAR, true)) {
            CalendarHelper calHelper = new CalendarHelper(MainActivity.getInstance());
            calHelper.cancelAlarm(meeting.id);
        }

        Moca moca = Moca.instance();
        // The third argument tells the SDK whether the user is the meeting host.
        MOCA_STATUS_CODE status = moca.joinScheduledMeeting(meeting.id, false, MainActivity.isOwnAddress(meeting.host), true, members);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            String meetingId = meeting.id;
            String peerId = meeting.host;
            String displayName = null;

            ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(peerId);

            if (contact == null)
                contact = ChatManager.getInstance().getOrCreateContact(peerId, displayName, null);

            // Looked up again so that a session which already exists for the meeting is reused
            // rather than added twice.
            session = ChatManager.getInstance().findSession(meetingId, meetingId);

            if (session == null) {
                // The last argument is true when someone else hosts the meeting.
                session = ChatManager.getInstance().createSession(contact.mobileNo, contact.displayName, !MainActivity.isOwnAddress(meeting.host));
                session.callId = meetingId;
                session.sessionId = meetingId;
                session.mediaType = ChatData.CallMediaType.Audio;
                session.isConference = true;
                session.isMeeting = true;
                session.startConference(meetingId, members);
                ChatManager.getInstance().addSession(session);
            }

            // State is set to Connecting for both a new and a reused session before the call view
            // is shown.
            session.state = ChatData.CallState.Connecting;
            MainActivity.getInstance().handleIncomingEvent(session.callId, "call", peerId, displayName, false);
            ActiveSessionBar.getInstance().onPeersChanged();
            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
        } else {
            // If the app is not running, the no-internet text is shown with an empty key;
            // otherwise the meeting-join failure text is used.
            String title = "";
            String message = "There is no internet connection. Please try again later";

            if (MainActivity.isAppRunning) {
                title = "W60";
                message = "Meeting join failed";
            }

            ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough(title, message), -1);
        }
    }

    /**
     * Looks the session up by callId as a name when none is passed, and does nothing for an
     * unknown or inactive session. The local end with reason preend runs only when the SDK accepts
     * callEnd and MocaEventHandler exists.
     */
    public static void endCall(ChatData.CallSession session, String callId) {
        if (session == null)
            session = ChatManager.getInstance().findSessionByName(callId);

        if (session == null)
            return;

        if (!session.callActive)
            return;

        Moca moca = Moca.instance();
        MOCA_STATUS_CODE status = moca.callEnd(session.sessionId);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (MocaEventHandler.getInstance() == null)
                return;

            MocaEventHandler.getInstance().endCall(session.sessionId, "preend");
        }
    }

    /**
     * Chooses between fetching the thumbnail, queuing the full file, or doing nothing. Example: an
     * FtImage with nothing on disk fetches only its thumbnail. Once the thumbnail exists, a later
     * call queues the full file, subject to queueDownload's network rules.
     */
    public static void downloadAttachment(ChatData.ChatMessage message) {
        boolean checkAvail = MediaStorage.isReadableFile(message.fileInfo.path) || MediaStorage.isReadableFile(message.fileInfo.thumbnailPath);

        if (!checkAvail) {
            // daysBetween gives a fractional day count, so 7.5 days already counts as older than 7
            // and the message is marked unavailable.
            float diff = AppUtils.daysBetween(message.time, System.currentTimeMillis());

            if (diff > 7) {
                message.message = com.pelvino.triton.apputils.LanguageUtils.passThrough("","File is not available");
                message.fileUnavailable = true;
                return;
            }
        }

        boolean autoDownload = true;

        // Audio and doc-share messages never fetch a thumbnail here; if their file is missing they
        // go straight to queueDownload.
        if (message.type == ChatData.MessageType.FtAudio || message.type == ChatData.MessageType.DocShare)
            autoDownload = false;

        // The stored thumbnail path is replaced with the resolved candidate before the checks
        // below rely on it.
        message.fileInfo.thumbnailPath = resolveThumbnailPath(message);

        if (autoDownload && !MediaStorage.isReadableFile(message.fileInfo.path) && !MediaStorage.isReadableFile(message.fileInfo.thumbnailPath)) {
            // An FtFile with nothing on disk skips the thumbnail and falls through to queue the
            // file itself.
            if (message.type != ChatData.MessageType.FtFile) {
                Moca.instance().downloadThumbnail(message.id);
                return;
            }
        } else if (MediaStorage.isReadableFile(message.fileInfo.path)) {
            return;
        }

        queueDownload(message.fileInfo.name, message.id, message.fileInfo.path);
    }

    /**
     * Removes the mapping for uid whatever the outcome. On failed, it clears p2pconvert and, if
     * the original call is held, tries to unhold it and shows a toast. On success, p2pconvert is
     * replaced by p2pterminated. Any other status only drops the mapping.
     */
    public static void onP2pConvertResult(String uid, String status) {
        String sessionId = CallManager.escalatedCalls.remove(uid);

        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.CallSession session = ChatManager.getInstance().findSession(null, sessionId);

            if (session != null)
                if (status.equals("failed")) {
                    session.properties.remove("p2pconvert");

                    if (session.isOnHold) {
                        Moca moca = Moca.instance();
                        MOCA_STATUS_CODE status2 = moca.callUnhold(session.sessionId);

                        if (status2 == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            session.isOnHold = false;

                        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Unable to escalate to group call."), -1);
                    }
                }

            // Looked up again so the success branch below works from its own lookup, independent
            // of the failure branch.
            session = ChatManager.getInstance().findSession(null, sessionId);

            if (session != null)
                if (status.equals("success")) {
                    session.properties.remove("p2pconvert");
                    session.properties.put("p2pterminated", "true");
                }
        }
    }

    /**
     * With no message, marks every pending message of the peer or group as read. With one message,
     * it skips a message that is already read and a one-to-one message whose peer is the user's
     * own address.
     */
    public static void markRead(String groupId, String peerId, ChatData.ChatMessage message) {
        if (message == null) {
            // Both ids empty leaves nothing to look up, so the call returns at once.
            if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(peerId))
                return;

            List<ChatData.ChatMessage> messages = ChatManager.getInstance().getPendingMessages(peerId, groupId);

            if (messages.size() == 0)
                return;

            for (ChatData.ChatMessage mChat : messages) {
                markAsRead(mChat);
            }
            return;
        }

        if (message.isRead || message.messageStatus == ChatData.MessageStatus.Read)
            return;

        // An empty groupId means a one-to-one chat.
        if (TextUtils.isEmpty(groupId) && MainActivity.isOwnAddress(peerId))
            return;

        markAsRead(message);
    }

    /**
     * Does nothing when the network rules reject this file type, the login is inactive, or the
     * file already exists locally. A request the SDK refuses is added to pendingDownloads; an
     * accepted one is not tracked here.
     */
    public static void queueDownload(String fileName, String messageId, String localPath) {
        boolean autoDownload = isDownloadAllowed(fileName);

        if (autoDownload) {
            if (!MainActivity.session.IsActive)
                return;

            boolean availble = MediaStorage.isReadableFile(localPath);

            if (!availble) {
                Moca moca = Moca.instance();
                MOCA_STATUS_CODE status = moca.downloadFile(messageId);

                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    pendingDownloads.add(messageId);
            }
        }
    }

    /**
     * Records a one-to-one call by holding it and starting a conference whose only listed
     * participant is the same peer. It sends the peer both ids and opens a local session for the
     * conference. recordStartCalls then maps the conference id back to the held call, for
     * joinRecordingConference and onRecordStartResult.
     */
    public static void startRecording(String sessionId, String peerId, boolean isVideo) {
        // Output buffer that the SDK fills with the new conference id.
        StringBuffer ids = new StringBuffer();

        // Needs a connected SDK and an active login; otherwise the method returns silently.
        if (MocaEventHandler.getInstance().isSdkConnected()) {
            if (!MainActivity.session.IsActive)
                return;
        } else {
            return;
        }

        ChatData.CallSession session = ChatManager.getInstance().findSession(sessionId, sessionId);

        if (!session.isOnHold) {
            Moca moca = Moca.instance();
            MOCA_STATUS_CODE status = moca.callHold(session.sessionId);

            // isOnHold changes only when the SDK accepts the hold; the conference is started
            // whether or not it did.
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                session.isOnHold = (!session.isOnHold);
        }

        List<String> participants = new ArrayList<>();
        participants.add(session.number);

        Moca moca = Moca.instance();
        MOCA_STATUS_CODE status = moca.conferenceStart(participants, ids, isVideo);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // An OK status with no id written leaves nothing to track, so the method stops here
            // and the call stays as it is.
            if (ids.length() == 0)
                return;

            // The id order is (call, conference) with true here; stopRecording passes (call,
            // conference) reversed, with false.
            String fpArgs = MessageUtils.encodeP2pRecord(sessionId, ids.toString(), true);
            String messageId = UUID.randomUUID().toString();
            moca.sendUiFeatureMsg(messageId, session.number, fpArgs);
            session.properties.put("p2precordstart", "true");

            // The conference session belongs to the user, with recording flags set and marked as
            // merged.
            ChatData.CallSession session2 = ChatManager.getInstance().createSession(MainActivity.session.getLoginId(), MainActivity.session.displayName, false);
            session2.callId = ids.toString();
            session2.sessionId = ids.toString();
            session2.isConference = true;
            session2.recordingBlocked = true;
            session2.recordingRequested = true;
            session2.mergedCall = true;
            session2.mediaType = isVideo ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
            session2.properties.put("p2precordstart", "true");
            session2.startConference(session2.callId, participants);

            recordStartCalls.put(ids.toString(), sessionId);
            ChatManager.getInstance().addSession(session2);
            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session2.callId);
        }
    }

    /**
     * The type is video or audio, prefixed with group for group calls, for example groupvideo. The
     * display name goes into the tags only when it is non-empty.
     */
    public static void addCallNotification(String callId, String userId, boolean video, boolean group, String displayName, String reason) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setCallId(callId);
        chatMessage.setFrom(userId);
        String eventName = video ? "video" : "audio";
        chatMessage.setType((group ? "group" : "") + eventName);

        if (!TextUtils.isEmpty(displayName))
            chatMessage.setTags(displayName);

        // The stored reason is always the constant AVCONTENT.
        chatMessage.setReason("AVCONTENT");
        notifications.add(chatMessage);
    }

    /**
     * Consumes the mapping for uId, so a second call with the same id returns false. The mapping
     * is dropped even when the original session is gone. Returns true once the original session is
     * found, even if joining fails; that failure is reported by a toast.
     */
    public static boolean joinEscalatedConference(String uId, boolean isVideo) {
        String sessionId = escalatedCalls.remove(uId);

        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.CallSession activeCall = ChatManager.getInstance().findSession(sessionId, sessionId);

            if (activeCall != null) {
                // The flag is set before callEnd, so it is already present when
                // MocaEventHandler.endCall runs for this session.
                activeCall.properties.put("p2pconvert", "true");
                Moca moca = Moca.instance();
                MOCA_STATUS_CODE status = moca.callEnd(sessionId);

                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    MocaEventHandler.getInstance().endCall(sessionId, "end");

                status = moca.conferenceJoin(uId, isVideo);

                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Unable to escalate to group call."), -1);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the SDK accepts a pre-request or a call start. Checks run in order:
     * blocked contact (offer unblock), missing permissions, blocked by the peer, any active call,
     * and an in-progress session for this number. Each failed check shows its own dialog, request
     * or toast and returns false.
     */
    public static boolean startCall(String uId, boolean isVideo, boolean preRequest, String from) {
        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(uId);

        // A number with no known contact gets one created with the number as its display name.
        if (contact == null)
            contact = ChatManager.getInstance().getOrCreateContact(uId, uId, null);

        if (contact.isBlocked) {
            String message = com.pelvino.triton.apputils.LanguageUtils.formatString("","Unblock %s to plcae a %s call",contact.displayName,isVideo ? "video" : "audio");
            String positiveText = com.pelvino.triton.apputils.LanguageUtils.passThrough("V146","UNBLOCK");
            String negativeText = com.pelvino.triton.apputils.LanguageUtils.passThrough("D22","CANCEL");

            showUnblockDialog(MainActivity.getInstance(), null, message, positiveText, negativeText, contact.mobileNo);
            return false;
        }

        if (isVideo) {
            if (!PermissionHelper.checkPermission(Permission.CAMERA, false) || !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
                // The target is kept in PermissionHelper.pendingTarget while permission is
                // requested. Both exits further down clear it again.
                PermissionHelper.pendingTarget = uId;
                PermissionHelper.requestPermissions(2011, Permission.CAMERA, Permission.RECORD_AUDIO);
                return false;
            }
        } else if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
            PermissionHelper.pendingTarget = uId;
            PermissionHelper.requestPermissions(2010, new Permission[]{Permission.RECORD_AUDIO});
            return false;
        }

        if (contact.iAmBlocked) {
            ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("W149","Unable to place a call now."), -1);
            return false;
        }

        if (ChatManager.getInstance().hasActiveCall()) {
            ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Call is active"), -1);
            return false;
        }

        ChatData.CallSession session = ChatManager.getInstance().findSessionByName(uId);

        // An in-progress session for the same number that is not marked active is just shown
        // again, and no new call is placed.
        if (session != null && (!session.callActive) && session.number.equalsIgnoreCase(contact.mobileNo) && session.isInProgress()) {
            if (BuddyProfileActivity.isOpen(null, null))
                BuddyProfileActivity.getInstance().finish();

            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
            return false;
        }

        StringBuffer ids = new StringBuffer();
        MOCA_STATUS_CODE status = null;

        // With the SDK disconnected or the login inactive, status stays null and the failure path
        // below runs.
        if (MocaEventHandler.getInstance().isSdkConnected()) {
            if (MainActivity.session.IsActive) {
                if (preRequest) {
                    Moca moca = Moca.instance();
                    status = moca.callPreRequest(contact.mobileNo, ids, isVideo, from);
                } else {
                    // For a real start over an existing session, that session's id is written into
                    // ids and the session is marked inactive before callStart.
                    if (session != null) {
                        ids.append(session.sessionId);
                        session.callActive = false;
                    }

                    Moca moca = Moca.instance();
                    status = moca.callStart(contact.mobileNo, ids, isVideo, from);
                }
            }
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (session == null) {
                session = ChatManager.getInstance().createSession(contact.mobileNo, contact.displayName, false);
                // Both callId and sessionId take the id the SDK wrote into ids.
                session.callId = ids.toString();
                session.callActive = true;
                session.sessionId = ids.toString();
                // from must be non-null here; pstncall marks the session as PSTN.
                session.pstn = from.equals("pstncall");
                session.mediaType = isVideo ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
                ChatManager.getInstance().addSession(session);
            }

            // A pre-request only registers the session; the tone and the call view are shown only
            // for a real start.
            if (!preRequest) {
                MainActivity.getInstance().playCallTone(session.callId, false, null);

                if (BuddyProfileActivity.isOpen(null, null))
                    BuddyProfileActivity.getInstance().finish();

                MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
            }

            if (!TextUtils.isEmpty(PermissionHelper.pendingTarget))
                PermissionHelper.pendingTarget = "";

            return true;
        }

        // ids is non-empty when an existing session's id was written into it or the SDK wrote one.
        // endCall is then asked to close it, looking the session up by uId when session is null.
        if (ids.length() != 0)
            endCall(session, uId);

        String title = "";
        String message = "There is no internet connection. Please try again later";

        // If the app is not running, the no-internet text is shown; otherwise the call-failure
        // text.
        if (MainActivity.isAppRunning) {
            title = "W149";
            message = "Unable to place a call now.";
        }

        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough(title, message), -1);

        if (!TextUtils.isEmpty(PermissionHelper.pendingTarget))
            PermissionHelper.pendingTarget = "";

        return false;
    }

    /**
     * True when connectionType equals any of the given names ignoring case. Example: with
     * connectionType wifi, isConnectionType("mobile", "WIFI") is true. A null or empty argument
     * list, or an empty connectionType, gives false.
     */
    protected static boolean isConnectionType(String... types) {
        if (!TextUtils.isEmpty(connectionType)) {
            if (types != null && types.length != 0) {
                for (String type : types) {
                    if (connectionType.equalsIgnoreCase(type))
                        return true;
                }
            }

        }
        return false;
    }

    /**
     * Enabling sends the token last stored by setDeviceToken; disabling deletes it on the SDK
     * side. The result is always true, whatever the SDK returns.
     */
    public static boolean setDeviceTokenEnabled(boolean enable) {
        if (enable)
            Moca.instance().setDeviceToken(token);
        else
            Moca.instance().deleteDeviceToken();

        return true;
    }

    /**
     * Returns true without contacting the SDK when location permission is missing, or when the
     * stored flag is already set and force is false. Otherwise it sends the coordinates and
     * returns, and stores, whether the SDK accepted them. The reason argument does not affect the
     * result.
     */
    public static boolean updateLocation(boolean force, int reason) {
        boolean updated = false;

        // With force, the stored flag is cleared first, so it stays false if the permission check
        // below fails.
        if (force)
            AppPrefs.setLocationEnabled(false);

        if (PermissionHelper.checkPermission(Permission.ACCESS_FINE_LOCATION, false)) {
            Location location = new LocationService(MainActivity.getInstance(), null).getLocation();
            // Coordinates stay empty strings when no location is available, and those empty
            // strings are still sent.
            String latitude = "";
            String longitude = "";

            if (location != null) {
                // Concatenating with an empty string turns each double into its decimal text.
                latitude = "" + location.getLatitude();
                longitude = "" + location.getLongitude();
            }

            if (force || !AppPrefs.isLocationEnabled()) {
                if (Moca.instance().setLocation(latitude, longitude) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    updated = true;

                AppPrefs.setLocationEnabled(updated);
                return updated;
            }
        }
        return true;
    }

    /**
     * Whether one of the user's groups already has this name (ignoring case); a new or renamed
     * group must not take it.
     */
    public static boolean hasActiveCall(String groupName) {
        for (ChatData.GroupInfo group : ChatManager.getInstance().getActiveCalls()) {
            // Groups with a null name are skipped instead of compared.
            if (group.groupName != null && group.groupName.equalsIgnoreCase(groupName))
                return true;
        }
        return false;
    }

    /**
     * True only when the SDK accepts; no local session or group state changes here.
     */
    public static boolean createGroup(String displayName, List<String> members) {
        Moca myMoca = Moca.instance();
        MOCA_STATUS_CODE status = myMoca.createGroup(displayName, members);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            return true;

        return false;
    }

    /**
     * Same permission flow as startCall, with pendingTarget "conf" and the participants kept in
     * pendingParticipants. A group whose call is already active is ignored.
     */
    public static void startGroupCall(String sessionId, List<String> participants, boolean isVideo) {
        if (isVideo) {
            if (!PermissionHelper.checkPermission(Permission.CAMERA, false) || !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
                // The permission description is shown as a toast before the request.
                ToastHelper.showOnMainThread(Permission.CAMERA.getDescription(), -1);

                PermissionHelper.pendingTarget = "conf";
                PermissionHelper.pendingParticipants = participants;
                PermissionHelper.requestPermissions(2011, Permission.CAMERA, Permission.RECORD_AUDIO);
                return;
            }
        } else if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
            ToastHelper.showOnMainThread(Permission.RECORD_AUDIO.getDescription(), -1);

            PermissionHelper.pendingTarget = "conf";
            PermissionHelper.pendingParticipants = participants;
            PermissionHelper.requestPermissions(2010, new Permission[]{Permission.RECORD_AUDIO});
            return;
        }

        // A session id whose group is marked as a call group turns the call into a no-op, with no
        // message shown.
        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.GroupInfo info = ChatManager.getInstance().getGroupInfo(sessionId);

            if (info != null && info.isCallGroup)
                return;
        }

        if (ChatManager.getInstance().hasActiveCall()) {
            ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Call is active"), -1);
            return;
        }

        StringBuffer ids = new StringBuffer();
        MOCA_STATUS_CODE status = null;

        if (MocaEventHandler.getInstance().isSdkConnected()) {
            if (MainActivity.session.IsActive) {
                Moca moca = Moca.instance();
                // With the SDK disconnected or the login inactive, status stays null and the
                // failure toast below is shown.
                status = moca.conferenceStart(participants, ids, isVideo);
            }
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ChatData.CallSession session = ChatManager.getInstance().createSession(MainActivity.session.getLoginId(), MainActivity.session.displayName, false);
            session.callId = ids.toString();
            session.sessionId = ids.toString();
            session.mediaType = isVideo ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
            session.startConference(session.callId, participants);
            ChatManager.getInstance().addSession(session);
            MainActivity.getInstance().playCallTone(session.callId, false, null);
            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
            return;
        } else if (status == com.pelvino.tritonsdk.MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
            AppUtils.clearState();
            return;
        }

        String title = "";
        String message = "There is no internet connection. Please try again later";

        if (MainActivity.isAppRunning) {
            title = "W150";
            message = "Unable to place a group call now.";
        }

        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough(title, message), -1);

        // Parked data is cleared only when both a target and a non-empty participant list are set.
        if (!TextUtils.isEmpty(PermissionHelper.pendingTarget) && PermissionHelper.pendingParticipants.size() > 0) {
            PermissionHelper.pendingTarget = "";
            PermissionHelper.pendingParticipants.clear();
        }
    }

    /**
     * Holds every listed call that is not already held. If none of them is a conference, it starts
     * a new conference and maps its id to the merged session ids. Otherwise it reuses the last
     * conference in the list. Example: calls [s1, s2] with no conference gives a new conference X
     * and mergedCalls[X] = "s1::s2". Calls [s1, g] with g a conference gives mergedCalls[g] = "s1"
     * and invites s1's peer.
     */
    public static void mergeCalls(List<String> calls, List<String> participants, boolean isVideo) {
        if (calls.size() == 0)
            return;

        StringBuffer ids = new StringBuffer();
        // Starts as FAILED, so that when the group path is taken or the SDK is offline, the
        // new-conference branch below is skipped.
        MOCA_STATUS_CODE status = com.pelvino.tritonsdk.MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        ChatData.CallSession groupSession = null;

        if (MocaEventHandler.getInstance().isSdkConnected()) {
            if (MainActivity.session.IsActive) {
                for (int i = 0; i < calls.size(); i++) {
                    String sessionId = calls.get(i);
                    ChatData.CallSession session = ChatManager.getInstance().findSession(sessionId, sessionId);

                    if (session != null) {
                        // If several calls are conferences, the last one in the list wins.
                        if (session.isConference)
                            groupSession = session;

                        if (!session.isOnHold) {
                            Moca moca = Moca.instance();
                            MOCA_STATUS_CODE status2 = moca.callHold(session.sessionId);

                            if (status2 == com.pelvino.tritonsdk.MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                session.isOnHold = (!session.isOnHold);
                        }
                    }
                }

                Moca moca = null;

                if (groupSession == null) {
                    // The new conference is started with an empty participant list; participants
                    // are only recorded locally through startConference.
                    List<String> callsTo = new ArrayList<>();
                    moca = Moca.instance();
                    status = moca.conferenceStart(callsTo, ids, isVideo);
                }
            }
        }

        // Every merged call must still have a session, because each one is flagged mergecalls
        // without a null check.
        if (status == com.pelvino.tritonsdk.MOCA_STATUS_CODE.MOCA_STATUS_OK && !TextUtils.isEmpty(ids)) {
            for (String sessionId : calls) {
                ChatData.CallSession session2 = ChatManager.getInstance().findSession(sessionId, sessionId);
                session2.properties.put("mergecalls", "true");
            }

            String val = TextUtils.join("::", calls);
            ChatData.CallSession session = ChatManager.getInstance().createSession(MainActivity.session.getLoginId(), MainActivity.session.displayName, false);
            session.callId = ids.toString();
            session.sessionId = ids.toString();
            session.mergedCall = true;
            session.mediaType = isVideo ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
            session.properties.put("mergecalls", "true");
            mergedCalls.put(ids.toString(), val);
            session.startConference(session.callId, participants);
            ChatManager.getInstance().addSession(session);
            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
            return;
        }

        if (groupSession != null) {
            for (String sessionId3 : calls) {
                String addr = groupSession.sessionId;

                if (addr.equals(sessionId3)) {
                    // The removal inside the for-each loop is followed at once by break, so the
                    // iterator is not used again. It also removes the entry from the caller's
                    // list.
                    calls.remove(sessionId3);
                    break;
                }
            }

            for (String sessionId3 : calls) {
                ChatData.CallSession session2 = ChatManager.getInstance().findSession(sessionId3, sessionId3);
                session2.properties.put("mergecalls", "true");
            }

            String val = TextUtils.join("::", calls);
            List<String> addrList1 = new ArrayList<>();
            addrList1.addAll(participants);
            // Passing through a HashSet drops duplicate participants but does not keep their
            // order.
            Set<String> set = new HashSet<>();
            set.addAll(addrList1);
            addrList1.clear();
            addrList1.addAll(set);

            groupSession.mediaType = isVideo ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
            groupSession.properties.put("mergecalls", "true");
            mergedCalls.put(groupSession.sessionId, val);
            groupSession.startConference(groupSession.callId, addrList1);
            // Sends each merged peer its merge message and adds the peers to the reused
            // conference.
            addMergedParticipants(groupSession.sessionId);
            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, groupSession.callId);
            return;
        }

        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("W156","Unable to merge call now."), -1);
    }

    /**
     * Looks up the chat of remoteId as a group id and does nothing if it is unknown or hidden. For
     * each unsent message that builds a doc-share item, it ends the presentation (endAction) or
     * leaves it, deletes the local slide files and the message, and goes back if that item is on
     * screen. Finally it ends the call session tied to the chat's whiteboard.
     */
    public static void clearPresentations(boolean endAction, String remoteId) {
        String uid = ChatManager.toGroupId(remoteId);
        ChatData.GroupFlagHolder threads = ChatManager.getInstance().findChat(uid);

        if (threads != null)
            if (!threads.hidden) {
                List<ChatData.ChatMessage> chatMessageList = threads.getUnsentMessages();

                for (int x = 0; x < chatMessageList.size(); x++) {
                    ChatData.ChatMessage message = chatMessageList.get(x);
                    ChatData.ShareItem lstItem = AppUtils.buildDocShareMessage(message);

                    if (lstItem != null) {
                        if (endAction) {
                            Moca moca = Moca.instance();
                            moca.presentationEnd(lstItem.id);
                        } else {
                            Moca moca = Moca.instance();
                            moca.presentationLeave(lstItem.id);
                        }

                        // The folder comes from the first attachment path with /slide1.png cut
                        // off; for example /x/deck/slide1.png gives /x/deck. A first path without
                        // that suffix is used unchanged.
                        String dirPath = "";

                        if (lstItem.attachments != null && lstItem.attachments.size() != 0) {
                            for (ChatData.AttachmentItem attachment : lstItem.attachments) {
                                MediaStorage.deleteFile(attachment.localPath);

                                if (TextUtils.isEmpty(dirPath))
                                    dirPath = attachment.localPath;
                            }

                            MediaStorage.deleteDirectory(dirPath.replace("/slide1.png", ""));
                        }

                        Moca moca = Moca.instance();
                        moca.deleteMessageByImId(message.id);

                        // When ContactData.isActiveFor reports this item, a back press is sent to
                        // MainActivity.
                        if (ContactData.isActiveFor(lstItem.id))
                            MainActivity.getInstance().onBackPressed();
                    }
                }

                // The whiteboard is looked up with the raw remoteId, not the converted group id.
                ChatData.WhiteboardSession pSession = WhiteboardFragment.findSession(remoteId);

                if (pSession != null) {
                    ChatData.CallSession session = ChatManager.getInstance().findSession(pSession.sessionId, pSession.sessionId);

                    if (session != null)
                        ChatManager.getInstance().endSession(session.callId);
                }
            }
    }

    /**
     * Any existing menu is dismissed first, so show = false, or a null call, just closes it.
     * curScreen is matched against callview, chatview, whiteboard, screenshare and docshare::<id>
     * to hide the entry for the screen already open.
     */
    public static void showCallMenu(boolean show, final String curScreen, final ChatData.CallSession call) {
        if (callMenu != null) {
            callMenu.dismiss();
            callMenu = null;
        }

        if (!show)
            return;

        if (call == null)
            return;

        String subtitle = "";

        menuItems.clear();

        // The call view entry is offered only off the call screen and while the call is in
        // progress.
        if (!curScreen.equals("callview") && call.isInProgress())
            menuItems.add(new PopupMenu2.MenuItem2("conf call", -1, com.pelvino.triton.apputils.LanguageUtils.passThrough("","Call view")));

        // Unread counts go into the label; for example, 2 unread messages give Chat(2).
        if (!curScreen.equals("chatview"))
            menuItems.add(new PopupMenu2.MenuItem2("conf im", -1, (call.unreadImCount > 0) ? com.pelvino.triton.apputils.LanguageUtils.formatString("","Chat(%s)",""+call.unreadImCount) : com.pelvino.triton.apputils.LanguageUtils.passThrough("","Chat")));

        if (!curScreen.equals("whiteboard"))
            menuItems.add(new PopupMenu2.MenuItem2("conf wb", -1, (call.unreadWhiteboards > 0) ? com.pelvino.triton.apputils.LanguageUtils.formatString("","Whiteboard(%s)",""+call.unreadWhiteboards) : com.pelvino.triton.apputils.LanguageUtils.passThrough("","Whiteboard")));

        menuItems.add(new PopupMenu2.MenuItem2("conf ft", -1, (call.unreadFileCount > 0) ? com.pelvino.triton.apputils.LanguageUtils.formatString("","File transfer(%s)",""+call.unreadFileCount) : com.pelvino.triton.apputils.LanguageUtils.passThrough("","File transfer")));
        menuItems.add(new PopupMenu2.MenuItem2("conf ds", -1, (call.unreadDocCount > 0) ? com.pelvino.triton.apputils.LanguageUtils.formatString("","Doc share(%s)",""+call.unreadDocCount) : com.pelvino.triton.apputils.LanguageUtils.passThrough("","Doc share")));

        // Screen share is offered only while call.isRecording is set and the screen share view is
        // not the current one.
        if (!curScreen.equals("screenshare"))
            if (call.isRecording)
                menuItems.add(new PopupMenu2.MenuItem2("conf ss", -1, com.pelvino.triton.apputils.LanguageUtils.passThrough("","Screen share")));

        if (call.sharedItems.size() > 0) {
            List<PopupMenu2.MenuItem2> dsMenuItems = new ArrayList<>();

            for (int i = 0; i < call.sharedItems.size(); i++) {
                ChatData.ShareItem dsItem = call.sharedItems.get(i);
                PopupMenu2.MenuItem2 sItem = new PopupMenu2.MenuItem2(dsItem.id, -1, dsItem.name);

                // The doc share currently shown is renamed with [Present] and made unclickable,
                // but it is left out of the list, so it does not appear.
                if (curScreen.startsWith("docshare::") && sItem.id.equals(curScreen.split("::")[1])) {
                    sItem.clickable = false;
                    sItem.title = dsItem.name + "[Present]";
                } else {
                    dsMenuItems.add(sItem);
                }
            }

            // The non-clickable header is added only when at least one other doc share remains.
            if (dsMenuItems.size() > 0) {
                PopupMenu2.MenuItem2 sepMenuItem = new PopupMenu2.MenuItem2("joined ds", -1, com.pelvino.triton.apputils.LanguageUtils.passThrough("","Joined DocShare's"));
                sepMenuItem.clickable = false;
                menuItems.add(sepMenuItem);
                menuItems.addAll(dsMenuItems);
            }
        }

        if (call.isConference) {
            if (call.isMeeting) {
                ChatData.Meeting meeting = ChatManager.getInstance().findMeeting(call.sessionId);

                if (meeting != null)
                    subtitle = meeting.title;
            } else {
                // An incoming conference is named after the caller and an outgoing one after the
                // user, for example "Ann's Conference".
                subtitle = com.pelvino.triton.apputils.LanguageUtils.formatString("","%s's Conference",(call.direction == ChatData.CallDirection.Incoming) ? call.displayName : MainActivity.session.displayName);
            }
        } else {
            subtitle = call.displayName;
        }

        callMenu = new PopupMenu2(MainActivity.getInstance(), 1001, null, com.pelvino.triton.apputils.LanguageUtils.passThrough("",subtitle));

        callMenu.setItems(menuItems, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position, boolean atPressed, PopupMenu2.MenuItem2 item) {
                // Only selections with atPressed set do anything.
                if (atPressed) {
                    String test = item.id;
                    ChatData.Contact contact;

                    switch (test) {
                        case "conf call":
                            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, call.callId);
                            break;
                        case "conf wb":
                            String peerId = "";
                            String sId = "";

                            // A conference whiteboard is keyed by session id and a one-to-one one
                            // by peer number; the other argument stays empty.
                            if (call.isConference)
                                sId = call.sessionId;
                            else
                                peerId = call.number;

                            String tag = WhiteboardFragment.startWb2(peerId, sId);

                            // If the tag is still among the unread whiteboard ids, a progress
                            // indicator with that count is shown instead of opening the board.
                            if (WhiteboardFragment.unreadSessionIds.contains(tag)) {
                                MainActivity.getInstance().showProgress(WhiteboardFragment.unreadSessionIds.size(), true);
                                break;
                            }

                            ChatData.WhiteboardSession session = WhiteboardFragment.findSession(tag);

                            if (session != null)
                                MainActivity.getInstance().showScreen(ChatData.Screen.Whiteboard, session);
                            else {
                                // No whiteboard session exists yet, so one is built from the call
                                // and added to WhiteboardFragment.sessions before it is shown.
                                ChatData.Contact contact3 = null;

                                if (call.isConference)
                                    contact3 = ChatManager.getInstance().getContactForSession(call, call.displayName);
                                else
                                    contact3 = ChatManager.getInstance().getContactByNumber(call.number);

                                session = new ChatData.WhiteboardSession();
                                session.isGroup = call.isConference;
                                session.isLiveConf = call.isConference;
                                session.mobileNo = call.number;
                                session.sessionName = contact3.displayName;
                                session.sessionId = tag;

                                WhiteboardFragment.sessions.add(session);
                                MainActivity.getInstance().showScreen(ChatData.Screen.Whiteboard, session);
                            }
                            break;
                        case "conf ft":
                            // Unread files open the message view for the contact; otherwise the
                            // chat view opens with pendingAction filetransfer.
                            if (call.unreadFileCount > 0) {
                                String targetId = call.isConference ? ChatManager.getInstance().getContactForSession(call, call.displayName).mobileNo : call.number;

                                MainActivity.getInstance().showMessage(targetId);
                                return;
                            }

                            if (call.isConference)
                                contact = ChatManager.getInstance().getContactForSession(call, call.displayName);
                            else
                                contact = ChatManager.getInstance().getContactByNumber(call.number);

                            contact.pendingAction = "filetransfer";
                            MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, contact);
                            break;
                        case "conf im":
                            String targetId = call.isConference ? ChatManager.getInstance().getContactForSession(call, call.displayName).mobileNo : call.number;

                            MainActivity.getInstance().showMessage(targetId);
                            break;
                        case "conf ds":
                            // Unread documents open the message view; otherwise the chat view
                            // opens with pendingAction docshare.
                            if (call.unreadDocCount > 0) {
                                String targetId1 = call.isConference ? ChatManager.getInstance().getContactForSession(call, call.displayName).mobileNo : call.number;

                                MainActivity.getInstance().showMessage(targetId1);
                                return;
                            }

                            if (call.isConference)
                                contact = ChatManager.getInstance().getContactForSession(call, call.displayName);
                            else
                                contact = ChatManager.getInstance().getContactByNumber(call.number);

                            contact.pendingAction = "docshare";
                            MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, contact);
                            break;
                        case "conf ss":
                            // If screen share is not yet connecting or connected, a join is
                            // attempted when the call allows ssjoin, and only OK marks it
                            // Connecting. Otherwise the screen share view is shown.
                            if (call.screenShareState != ChatData.CallState.Connecting && call.screenShareState != ChatData.CallState.Connected) {
                                if (!call.canPerform("ssjoin"))
                                    return;

                                Moca moca = Moca.instance();
                                MOCA_STATUS_CODE status = moca.conferenceSharingJoin(call.sessionId);

                                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                    call.screenShareState = ChatData.CallState.Connecting;
                                return;
                            }

                            MainActivity.getInstance().showScreen(ChatData.Screen.ScreenShare, call.callId);
                            break;
                        default:
                            // Any other id is a doc share item. The inner break leaves only the
                            // for loop; the outer one leaves the switch.
                            for (int i = 0; i < call.sharedItems.size(); i++)
                                if (item.id.equals(call.sharedItems.get(i).id)) {
                                    MainActivity.getInstance().showScreen(ChatData.Screen.DocShare, call.sharedItems.get(i));
                                    break;
                                }
                            break;
                    }
                }
            }
        });

        // Width 250 dp and vertical offset 10 dp are converted to pixels for this screen.
        callMenu.setWidth(com.pelvino.triton.apputils.ScreenUtils.dpToPx(250));
        callMenu.setYOffset(com.pelvino.triton.apputils.ScreenUtils.dpToPx(10));
        callMenu.setCancelOnTouchOutside(true);
        callMenu.show();
    }

    /**
     * An empty id sets the user's profile picture, and any other id sets that group's picture. On
     * failure, the toast gets screen's ordinal, or -1 when no screen is given.
     */
    public static boolean setPicture(ChatData.Screen screen, final String id, String filePath) {
        Moca moca = Moca.instance();
        MOCA_STATUS_CODE status = TextUtils.isEmpty(id) ? moca.setProfilePicture(filePath) : moca.setGroupPicture(id, filePath);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            return true;

        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("W106","Try again later"), (screen == null) ? -1 : screen.ordinal());
        return false;
    }

    /**
     * Consumes the mergedCalls entry for uId and, if that session exists, flags it mergecalls,
     * ends it and joins conference uId. Returns true once the session is found, even if the join
     * fails; a toast reports that. Without the session, the entry is still dropped and false is
     * returned.
     */
    public static boolean joinMergedConference(String uId, boolean isVideo) {
        String sessionId = mergedCalls.remove(uId);

        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.CallSession activeCall = ChatManager.getInstance().findSession(sessionId, sessionId);

            if (activeCall != null) {
                activeCall.properties.put("mergecalls", "true");
                Moca moca = Moca.instance();
                MOCA_STATUS_CODE status = moca.callEnd(sessionId);

                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    MocaEventHandler.getInstance().endCall(sessionId, "end");

                status = moca.conferenceJoin(uId, isVideo);

                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("T71","Unable to merge call."), -1);
                return true;
            }
        }
        return false;
    }

    /**
     * Null means success; otherwise a retry message is returned. It calls the SDK's deleteGroup,
     * whereas deleteGroup below calls removeGroup.
     */
    public static String destroyGroup(String groupId) {
        Moca moca = Moca.instance();

        if (moca.deleteGroup(groupId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            return null;

        return com.pelvino.triton.apputils.LanguageUtils.passThrough("W106","Try again later");
    }

    /**
     * Resets to "wifi" first so that an unavailable network still leaves a defined type. networkType
     * narrows the network type name to "wifi", "roaming" or "mobile" for the download rules;
     * connectionType keeps the full lower-cased name.
     */
    protected static void updateConnectionType() {
        connectionType = "wifi";
        networkType = "wifi";

        NetworkStateHelper state = new NetworkStateHelper(MainActivity.getInstance());

        if (state.refreshNetworkInfo() && state.isConnected()) {
            connectionType = state.info.type.toLowerCase();
            // For example, type WIFI gives wifi and wifi; a roaming mobile type gives its
            // lower-cased name and roaming; any other type gives mobile.
            networkType = connectionType.contains("wifi") ? "wifi" : state.info.roaming ? "roaming" : "mobile";
        }

        // The SDK always gets the full name, which is wifi when no connected network was found.
        Moca.instance().setConnectionType(connectionType);
    }

    /**
     * The confirm button ends every call and file transfer through endAllCalls, then opens
     * confirmLogout again. The second button only closes this dialog.
     */
    private static void confirmSessions(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Your session(s) is in progress, Are you sure want to proceed logout"));

        builder.setPositiveButton(com.pelvino.triton.apputils.LanguageUtils.passThrough("","End sessions & Proceed"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (endAllCalls())
                    confirmLogout(context);
            }
        });

        builder.setNegativeButton(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissSessionsDialog();
            }
        });

        sessionsDialog = builder.create();
        sessionsDialog.show();
    }

    /**
     * Resends each failed message of the peer or group. Text goes through resendIm, file messages
     * through resendFile when the local file exists, and a DocShare whose file is missing is
     * downloaded again. A single toast at the end reports one or more failures.
     */
    public static void resendFailedMessages(String groupId, String remoteId) {
        if (!MainActivity.session.IsActive)
            return;

        MOCA_STATUS_CODE status = null;
        int failedCount = 0;

        Moca moca = Moca.instance();
        List<ChatData.ChatMessage> failedMessages = ChatManager.getInstance().getFailedMessages(remoteId, groupId);

        if (failedMessages.size() == 0)
            return;

        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(remoteId);
        ChatData.ChatMessage message2 = null;

        for (ChatData.ChatMessage message : failedMessages) {
            // A fresh buffer for each message, which the SDK fills with the id of the resent
            // message.
            StringBuffer id = new StringBuffer();

            if (message.type == ChatData.MessageType.Msg) {
                moca = Moca.instance();
                status = moca.resendIm(message.id, id);

                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    failedCount += 1;
                else if (!id.toString().equals(message.id)) {
                    message2 = ChatViewFragment.buildMessage(contact, id.toString(), message.message, message.type, null, null);
                    ChatManager.getInstance().addMessage(message2, false);
                }
            } else {
                if (message.fileInfo != null) {
                    if (MediaStorage.isReadableFile(message.fileInfo.path)) {
                        moca = Moca.instance();
                        status = moca.resendFile(message.id, id);

                        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            failedCount += 1;
                        else if (!id.toString().equals(message.id)) {
                            ChatData.FileInfo info = new ChatData.FileInfo(true, message.fileInfo.path);
                            message2 = ChatViewFragment.buildMessage(contact, id.toString(), message.message, message.type, info, null);
                            ChatManager.getInstance().addMessage(message2, false);
                        }
                    } else {
                        // Other file types whose local file is missing are skipped and not counted
                        // as failed.
                        if (message.type == ChatData.MessageType.DocShare) {
                            moca = Moca.instance();
                            status = moca.downloadFile(message.id);

                            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                failedCount += 1;
                        }
                    }
                }
            }
        }

        if (failedCount != 0)
            ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("W116","Unable to send. Try again later."), -1);
    }

    /**
     * Consumes the recordStartCalls entry for uId. When the conference session for uId exists, it
     * is marked as recording. When the recorded call also exists, that call is ended and
     * conference uId is joined. Returns true only when both sessions are found; a failed join
     * still returns true, with a toast.
     */
    public static boolean joinRecordingConference(String uId, boolean isVideo) {
        String sessionId = recordStartCalls.remove(uId);

        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.CallSession prevSession = ChatManager.getInstance().findSession(sessionId, sessionId);
            ChatData.CallSession activeCall = ChatManager.getInstance().findSession(uId, uId);

            if (activeCall != null) {
                activeCall.recordingBlocked = true;
                activeCall.recordingRequested = true;

                if (prevSession != null) {
                    // The flag is set before callEnd, so it is already present when
                    // MocaEventHandler.endCall handles the ending call.
                    prevSession.properties.put("p2precordstart", "true");
                    Moca moca = Moca.instance();
                    MOCA_STATUS_CODE status = moca.callEnd(sessionId);

                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        MocaEventHandler.getInstance().endCall(sessionId, "end");

                    status = moca.conferenceJoin(uId, isVideo);

                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Unable to start recording"), -1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Enabling saves the current presence in userPresence and sends Busy, and disabling sends the
     * saved presence back. Example: Available, then enable, sends Busy; a later disable sends
     * Available. Enabling while already Busy saves Busy, so nothing is sent.
     */
    public static void setBusyPresence(boolean enable) {
        if (MainActivity.session == null)
            return;

        if (!MainActivity.session.IsActive)
            return;

        com.pelvino.tritonsdk.MOCA_USER_PRESENCE presence = null;

        if (enable) {
            MainActivity.session.userPresence = MainActivity.session.presence;
            presence = MOCA_USER_PRESENCE.Busy;
        } else {
            presence = MainActivity.session.userPresence;
        }

        // Runs after userPresence may have just been overwritten. Nothing is sent while the
        // remembered presence is Busy.
        if (MainActivity.session.userPresence == MOCA_USER_PRESENCE.Busy)
            return;

        Moca moca = Moca.instance();
        moca.setProfileInfo(presence, MainActivity.session.statusMsg);
    }

    /**
     * Loads the stored favorites list, or starts empty, then adds or removes sessionId, updates
     * the chat's flag, saves the list under sacfn.dat and refreshes the chats list if it is
     * active.
     */
    public static void favoriteChat(boolean unMark, String sessionId) {
        Object obj = getFavoriteChats();
        ArrayList<String> list = null;

        if (obj != null)
            list = (ArrayList<String>) obj;
        else
            list = new ArrayList<String>();

        ChatData.GroupFlagHolder chat = ChatManager.getInstance().findChat(sessionId);

        if (unMark) {
            list.remove(sessionId);
            chat.favorite = false;
        } else {
            list.add(sessionId);
            chat.favorite = true;

            // pinChat receives isPinned, which is true here, as its unMark argument, so marking a
            // pinned chat as favorite also unpins it.
            if (chat.isPinned)
                pinChat(chat.isPinned, sessionId);
        }

        AppPrefs.saveObject("sacfn.dat", list);
        ChatManager.getInstance().updateChat(chat);

        if (ChatsFragment.isInstanceActive())
            ChatsFragment.getInstance().refreshList(true, true, false);
    }

    /**
     * Safe to call with no dialog open; the reference is cleared so that a later call does
     * nothing.
     */
    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Yes closes this dialog, shows a non-cancelable progress dialog and deletes the device token
     * while the app is running. Otherwise it shows a toast and closes the progress dialog. On the
     * running path the progress dialog stays open in this method.
     */
    private static void confirmDeleteToken(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Are you sure?"));

        builder.setPositiveButton(com.pelvino.triton.apputils.LanguageUtils.passThrough("D19","Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDeleteTokenDialog();

                ChatData.isSelectionMode = true;
                showProgress(false, com.pelvino.triton.apputils.LanguageUtils.passThrough("","Please wait"), com.pelvino.triton.apputils.LanguageUtils.passThrough("","Deleting token..."));

                if (MainActivity.isAppRunning) {
                    setDeviceTokenEnabled(false);
                } else {
                    ToastHelper.show2(com.pelvino.triton.apputils.LanguageUtils.passThrough("W107","Unable to process. Try again later"));
                    dismissProgress();
                }
            }
        });

        builder.setNegativeButton(com.pelvino.triton.apputils.LanguageUtils.passThrough("V50","Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDeleteTokenDialog();
            }
        });

        deleteTokenDialog = builder.create();
        deleteTokenDialog.show();
    }

    /**
     * Reads the mapping without removing it, unlike onP2pConvertResult, so joinRecordingConference
     * can still consume it. On failed, it clears p2precordstart and, if the call is held, tries to
     * unhold it with a toast. On success, the flag is replaced by p2pterminated.
     */
    public static void onRecordStartResult(String uId, String status) {
        String sessionId = recordStartCalls.get(uId);

        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.CallSession session = ChatManager.getInstance().findSession(null, sessionId);

            if (session != null)
                if (status.equals("failed")) {
                    session.properties.remove("p2precordstart");

                    if (session.isOnHold) {
                        Moca moca = Moca.instance();
                        MOCA_STATUS_CODE status2 = moca.callUnhold(session.sessionId);

                        if (status2 == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            session.isOnHold = false;

                        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Unable to start recording."), -1);
                    }
                }

            if (session != null)
                if (status.equals("success")) {
                    session.properties.remove("p2precordstart");
                    session.properties.put("p2pterminated", "true");
                }
        }
    }

    /**
     * True when any group member reported by the SDK is one of the user's own addresses. A null or
     * empty member list gives false.
     */
    public static boolean containsSelf(String groupId) {
        List<MOCA_GROUP_CONTACT> result = Moca.instance().getContactsByGroupId(groupId);

        if (result == null)
            return false;

        if (result.size() == 0)
            return false;

        for (MOCA_GROUP_CONTACT groupContact : result) {
            if (MainActivity.isOwnAddress(groupContact.mobileNo))
                return true;
        }

        return false;
    }

    /**
     * Consumes the recordStopCalls entry for uId. It flags the recorded conference, leaves it, and
     * accepts the one-to-one call uId. If the accept fails, a toast is shown and that call's
     * session is marked merged. Returns true whenever an entry was found.
     */
    public static boolean joinRecordingStopCall(String uId, boolean isVideo) {
        String sessionId = recordStopCalls.remove(uId);

        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.CallSession mainSession = ChatManager.getInstance().findSession(uId, uId);
            ChatData.CallSession prevSession = ChatManager.getInstance().findSession(sessionId, sessionId);

            prevSession.recordingBlocked = true;
            prevSession.properties.put("p2precordstop", "true");

            Moca moca = Moca.instance();
            MOCA_STATUS_CODE status = moca.conferenceLeave(sessionId);

            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                MocaEventHandler.getInstance().endCall(sessionId, "end");

            status = moca.callAccept(uId);

            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Recording failed"), -1);
                mainSession.mergedCall = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only when audioRoute is 0, and only switches the speakerphone on if it is off.
     */
    public static void ensureSpeakerphone() {
        if (audioRoute == 0) {
            Moca moca = Moca.instance();

            if (!moca.isSpeakerphoneOn()) {
                moca.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Needs exactly two parsed values: the second becomes the key and the first the value.
     * Example: [s1, c9] stores c9 → s1, so joinEscalatedConference("c9") later finds s1.
     */
    public static void storeEscalatedCall(String message) {
        String[] data = MessageUtils.parseCallIds(message);

        if (data == null)
            return;

        if (data.length != 2)
            return;

        String addrList = data[0];
        String session = data[1];
        escalatedCalls.put(session, addrList);
    }

    /**
     * Both lookups use sessionId, so groupSession and prevSession are the same session. On success
     * that session gets p2precordstop replaced by p2pterminated and the conference is ended. On
     * failed, the flag is cleared and a held conference is unheld, with a toast.
     */
    public static void onRecordStopResult(String uId, String status) {
        String sessionId = recordStopCalls.get(uId);
        ChatData.CallSession groupSession = ChatManager.getInstance().findSession(sessionId, sessionId);

        if (TextUtils.isEmpty(sessionId))
            return;

        ChatData.CallSession prevSession = ChatManager.getInstance().findSession(sessionId, sessionId);

        if (prevSession != null)
            if (status.equals("failed")) {
                prevSession.properties.remove("p2precordstop");

                if (prevSession.isOnHold) {
                    Moca moca = Moca.instance();
                    MOCA_STATUS_CODE status2 = moca.conferenceUnHold(prevSession.sessionId);

                    if (status2 == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        prevSession.isOnHold = false;

                    ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Recording failed"), -1);
                }
            }

        if (groupSession != null)
            if (status.equals("success")) {
                groupSession.properties.remove("p2precordstop");
                groupSession.properties.put("p2pterminated", "true");
            }

        if (prevSession != null)
            if (status.equals("success")) {
                prevSession.properties.remove("p2precordstop");
                prevSession.properties.put("p2pterminated", "true");
                Moca.instance().conferenceEnd(sessionId);
            }
    }

    /**
     * Callers here cast a non-null result to ArrayList<String>.
     */
    public static Object getPinnedChats() {
        return AppPrefs.loadObject("spcfn.dat");
    }

    /**
     * Reads without removing, so joinEscalatedConference can still consume the entry.
     */
    public static String getEscalatedCall(String uId) {
        String value = escalatedCalls.get(uId);
        return value;
    }

    public static Object getFavoriteChats() {
        return AppPrefs.loadObject("sacfn.dat");
    }

    /**
     * Looks up the session ids merged into conference addr, collects the distinct peer numbers of
     * the sessions still found, sends each peer a merge message, then adds them all to addr. Peers
     * are paired with stored session ids by position. Example: "s1::s2" with peers A and B sends A
     * (s1, addr) and B (s2, addr).
     */
    public static void addMergedParticipants(String addr) {
        if (TextUtils.isEmpty(addr))
            return;

        if (!mergedCalls.containsKey(addr))
            return;

        String values = mergedCalls.get(addr);

        if (TextUtils.isEmpty(values))
            return;

        String[] sessions = TextUtils.split(values, "::");
        List<String> addrList1 = new ArrayList<>();

        for (String sessionId : sessions) {
            ChatData.CallSession activeCall = ChatManager.getInstance().findSession(sessionId, sessionId);

            if (activeCall != null)
                if (!addrList1.contains(activeCall.number))
                    addrList1.add(activeCall.number);
        }

        List<String> calls2 = new ArrayList<>();
        Collections.addAll(calls2, sessions);

        for (int y = 0; y < addrList1.size(); y++) {
            String s = MessageUtils.encodeMergeCalls(calls2.get(y), addr);
            String messageId = UUID.randomUUID().toString();
            Moca.instance().sendUiFeatureMsg(messageId, addrList1.get(y), s);
        }
        Moca.instance().conferenceAddParticipants(addr, addrList1);
    }

    /**
     * Returns at most 3 distinct contacts from the notices, in notice order. Meeting entries resolve
     * through their call id, and entries with no matching contact are skipped.
     */
    public static ArrayList<ChatData.Contact> getRecentContacts() {
        List<ChatData.CallLogEntry> calls = new ArrayList<>();
        ArrayList<ChatData.Contact> finalCallLogs = new ArrayList<>();
        calls.addAll(ChatManager.getInstance().getNotices());

        if (calls.size() == 0)
            return finalCallLogs;

        for (int x = 0; x < calls.size(); x++) {
            ChatData.CallLogEntry c = calls.get(x);

            if (!MainActivity.isOwnAddress(c.number)) {
                ChatData.Contact contact = null;

                if (c.isMeeting)
                    contact = ChatManager.getInstance().getContactByNumber(ChatManager.toGroupId(c.callId));
                else
                    contact = ChatManager.getInstance().getContactByNumber(c.number);

                if (contact != null)
                    if (finalCallLogs.size() < 3)
                        if (!finalCallLogs.contains(contact))
                            finalCallLogs.add(contact);

                // Stops reading notices as soon as three contacts are collected.
                if (finalCallLogs.size() >= 3)
                    break;
            }
        }
        return finalCallLogs;
    }

    /**
     * Same shape as storeEscalatedCall: the second parsed value is the key and the first the
     * value, stored in mergedCalls.
     */
    public static void storeMergedCall(String message) {
        String[] data = MessageUtils.parseCallIdsFromPayload(message);

        if (data == null)
            return;

        if (data.length != 2)
            return;

        String addrList = data[0];
        String session = data[1];
        mergedCalls.put(session, addrList);
    }

    /**
     * Reads without removing; joinMergedConference consumes the entry.
     */
    public static String getMergedCall(String session) {
        String val = mergedCalls.get(session);
        return val;
    }

    /**
     * Whether the user can still take part in this chat: for a group id, the group is among the
     * user's groups and enabled; for a peer number, that contact is known and not blocked.
     */
    public static boolean containsBlockedMember(String id) {
        ChatData.GroupInfo group = ChatManager.getInstance().getGroupInfo(id);
        if (group != null)
            return group.isEnabled && !group.isDeleted;

        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(id);
        return contact != null && !contact.isBlocked;
    }

    /**
     * Wraps each member reported by the SDK in a Contact. An empty id, or a null or empty member
     * list, gives an empty list.
     */
    public static List<ChatData.Contact> getGroupContacts(String groupId) {
        List<ChatData.Contact> list = new ArrayList<ChatData.Contact>();

        if (TextUtils.isEmpty(groupId))
            return list;

        List<MOCA_GROUP_CONTACT> result = Moca.instance().getContactsByGroupId(groupId);

        if (result == null)
            return list;

        if (result.size() == 0)
            return list;

        for (MOCA_GROUP_CONTACT groupContact : result) {
            ChatData.Contact contact = new ChatData.Contact(groupContact);
            list.add(contact);
        }

        return list;
    }

    /**
     * The token is always stored. It is sent only when PrivacySettings exists, has prefs and push
     * is enabled; otherwise a later setDeviceTokenEnabled(true) sends it.
     */
    public static void setDeviceToken(String t) {
        token = t;

        if (PrivacySettings.getInstance() == null)
            return;

        ChatData.UserSettings settings = PrivacySettings.getInstance().getPrefs();

        if (settings == null)
            return;

        if (settings.pushEnabled)
            Moca.instance().setDeviceToken(token);
    }

    /**
     * True when a group in getActiveCalls has exactly this id, compared case-sensitively; each
     * listed group needs a non-null id.
     */
    public static boolean isGroupCallActive(String groupId) {
        ArrayList<ChatData.GroupInfo> activeGames = ChatManager.getInstance().getActiveCalls();

        if (activeGames.size() == 0)
            return false;

        for (int i = 0; i < activeGames.size(); i++) {
            ChatData.GroupInfo boardGame = activeGames.get(i);
            String gId = boardGame.groupId;

            if (gId.equals(groupId))
                return true;
        }
        return false;
    }

    /**
     * The second parsed value, the conference, becomes the key and the first the value, matching
     * what startRecording stores.
     */
    public static void storeRecordStartCall(String message) {
        String[] data = MessageUtils.parseCallIdsFromBody(message);

        if (data == null)
            return;

        if (data.length != 2)
            return;

        String addrList = data[0];
        String session = data[1];
        recordStartCalls.put(session, addrList);
    }

    /**
     * Reads without removing; joinRecordingConference consumes the entry.
     */
    public static String getRecordStartCall(String session) {
        String val = recordStartCalls.get(session);
        return val;
    }

    private static void dismissLogoutDialog() {
        if (logoutDialog != null) {
            if (logoutDialog.isShowing())
                logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    /**
     * Unlike the other store methods, the first parsed value is the key and the second the value.
     * Example: [c7, g2] stores c7 → g2, which joinRecordingStopCall("c7") then finds.
     */
    public static void storeRecordStopCall(String message) {
        String[] data = MessageUtils.parseCallIdsFromBody(message);

        if (data == null)
            return;

        if (data.length != 2)
            return;

        String addrList = data[0];
        String session = data[1];
        recordStopCalls.put(addrList, session);
    }

    /**
     * Each in-progress session is ended, and its local end runs on SDK success. A meeting the user
     * may add parties to is ended for everyone, other conferences are left, and one-to-one calls
     * are ended. Every open file transfer is then cancelled. Each id is taken out of its list once
     * handled; the method returns true when both lists are empty and otherwise runs again.
     */
    private static boolean endAllCalls() {
        List<String> calls = ChatManager.getInstance().getSessionIds();

        for (int i = calls.size() - 1; i >= 0; i--) {
            String sessionId = calls.get(i);
            ChatData.CallSession session = ChatManager.getInstance().findSession(sessionId, sessionId);

            if (session.isInProgress()) {
                MOCA_STATUS_CODE status = null;
                Moca moca = null;

                if (session.isConference) {
                    if ((session.isMeeting) && (session.isActionAllowed("addparty"))) {
                        moca = Moca.instance();
                        status = moca.conferenceEnd(sessionId);
                    } else {
                        moca = Moca.instance();
                        status = moca.conferenceLeave(sessionId);
                    }
                } else {
                    moca = Moca.instance();
                    status = moca.callEnd(sessionId);
                }

                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    MocaEventHandler.getInstance().endCall(sessionId, "end");
            }

            calls.remove(sessionId);
        }

        List<String> sIds = ChatManager.getInstance().getOpenIds();

        for (int i = sIds.size() - 1; i >= 0; i--) {
            String sessionId = sIds.get(i);
            Moca moca = Moca.instance();
            moca.cancelFile(sessionId);
            sIds.remove(sessionId);
        }

        if ((calls.size() == 0) && (sIds.size() == 0))
            return true;

        return endAllCalls();
    }

    private static void dismissSessionsDialog() {
        if (sessionsDialog != null) {
            if (sessionsDialog.isShowing())
                sessionsDialog.dismiss();
            sessionsDialog = null;
        }
    }

    /**
     * Parses a device id and a scope. single logs out when that id is one of the user's own
     * devices. Any other scope logs out when some own device has a different id. Example: scope
     * all and id D1 with own devices D1 and D2: D2 differs, so logout(true) runs.
     */
    public static void onRemoteLogout(String message) {
        String[] data = MessageUtils.parseDeviceAndWhom(message);
        String deviceId = data[0];
        String whom = data[1];

        boolean accepted = false;

        List<MOCA_DEVICE_INFO> devices = ChatManager.getInstance().getDevices();

        if (whom.equals("single")) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                MOCA_DEVICE_INFO device = devices.get(i);

                if (device.isSelf && deviceId.equals(device.id)) {
                    accepted = true;
                    break;
                }
            }
        } else {
            for (int i = devices.size() - 1; i >= 0; i--) {
                MOCA_DEVICE_INFO device = devices.get(i);

                if (device.isSelf && (!deviceId.equals(device.id))) {
                    accepted = true;
                    break;
                }
            }
        }

        if (accepted)
            CallManager.logout(true);
    }

    private static void dismissDeleteTokenDialog() {
        if (deleteTokenDialog != null) {
            if (deleteTokenDialog.isShowing())
                deleteTokenDialog.dismiss();
            deleteTokenDialog = null;
        }
    }

    /**
     * Rings only when the parsed id matches one of the user's own devices, and only the first
     * match is handled. A clip that is still playing is stopped first, and the notification sound
     * is used when no default ringtone exists. The speakerphone is forced on and the clip plays
     * once with a 5-second delay setting.
     */
    public static void ringDevice(String message) {
        String deviceId = MessageUtils.parseDeviceId(message);
        List<MOCA_DEVICE_INFO> devices = ChatManager.getInstance().getDevices();

        for (MOCA_DEVICE_INFO device : devices) {
            if (device.isSelf && deviceId.equals(device.id)) {
                if (ringtonePlayer != null) {
                    if (ringtonePlayer.isPlaying()) {
                        ringtonePlayer.setListener(null);
                        ringtonePlayer.stop();
                    }
                }

                Uri checkUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                if (checkUri == null)
                    checkUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Moca.instance().setSpeakerphoneOn(true);
                ringtonePlayer = new SoundClip("playringtone", "remotecaller", checkUri);
                ringtonePlayer.setDelaySeconds(5);
                ringtonePlayer.setLooping(false);
                ringtonePlayer.play();
                break;
            }
        }
    }

    private static void dismissUnblockDialog() {
        if (unblockDialog != null) {
            if (unblockDialog.isShowing())
                unblockDialog.dismiss();
            unblockDialog = null;
        }
    }

    /**
     * Leaves conference data[1] only when it is one of the current session ids; a refused leave
     * shows a toast.
     */
    public static void leaveConference(String message) {
        String[] data = MessageUtils.parseCallIdsFromBody(message);

        if (data == null)
            return;

        String session = data[1];

        List<String> addrList1 = ChatManager.getInstance().getSessionIds();

        boolean found = false;

        for (int i = 0; i < addrList1.size(); i++)
            if (addrList1.get(i).equals(session)) {
                found = true;
                break;
            }

        if (found) {
            Moca moca = Moca.instance();
            MOCA_STATUS_CODE status = moca.conferenceLeave(session);

            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                ToastHelper.show2(com.pelvino.triton.apputils.LanguageUtils.passThrough("W107","Unable to process. Try again later"));
        }
    }

    /**
     * Returns the name saved by saveContactNames, or null when the saved map lacks the number. The
     * number itself is returned only when no map was ever saved.
     */
    public static String getAliasName(String contactNumber) {
        Object obj = AppPrefs.loadObject("sdnfn.dat");

        if (obj != null) {
            HashMap<String, String> dNames = (HashMap<String, String>) obj;
            return dNames.get(contactNumber);
        }

        return contactNumber;
    }

    /**
     * Own address gives the session's display name, a known contact gives its name, and anything
     * else gives the address unchanged.
     */
    public static String getDisplayName(String address) {
        if (MainActivity.isOwnAddress(address))
            return MainActivity.session.displayName;

        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(address);

        if (contact != null)
            return contact.displayName;

        return address;
    }

    /**
     * Decides from networkType, set by updateConnectionType, and the user's per-network rules. Any
     * other networkType value means no automatic download.
     */
    private static boolean isDownloadAllowed(String fileName) {
        // PrivacySettings must have an instance and prefs here; neither is checked for null.
        ChatData.UserSettings config = PrivacySettings.getInstance().getPrefs();
        boolean canDownload = false;

        String contentType = MediaStorage.getMimeType(fileName, false);

        switch (networkType) {
            case "wifi":
                // Wifi reads the allMedia list, mobile the images list and roaming the noMedia
                // list. Each list is checked entry by entry in matchesMediaType.
                canDownload = matchesMediaType(config.media.filter.allMedia, contentType);
                break;
            case "mobile":
                canDownload = matchesMediaType(config.media.filter.images, contentType);
                break;
            case "roaming":
                canDownload = matchesMediaType(config.media.filter.noMedia, contentType);
                break;
        }
        return canDownload;
    }

    /**
     * True when any listed type matches the MIME type by substring: image, audio or video.
     * All_Media returns true at once. Example: [Images, Audio] with image/png gives true, and with
     * video/mp4 gives false. An empty list gives false.
     */
    private static boolean matchesMediaType(List<ChatData.MediaType> types, String contentType) {
        boolean matched = false;

        for (ChatData.MediaType type : types) {
            switch (type) {
                case Images:
                    if (contentType.contains("image"))
                        matched = true;
                    break;
                case Audio:
                    if (contentType.contains("audio"))
                        matched = true;
                    break;
                case Video:
                    if (contentType.contains("video"))
                        matched = true;
                    break;
                case All_Media:
                    return true;
                default:
                    break;
            }
        }

        return matched;
    }

    /**
     * Keeps the current thumbnail path if it is readable. Otherwise it tries
     * <dir><id>_thumbnail.png and then .jpg in the images, videos or docs folder by message type.
     * If neither exists it returns the .png name. Example: FtImage m1 with only the jpg present
     * gives the images folder plus m1_thumbnail.jpg.
     */
    private static String resolveThumbnailPath(ChatData.ChatMessage cMessage) {
        if (MediaStorage.isReadableFile(cMessage.fileInfo.thumbnailPath))
            return cMessage.fileInfo.thumbnailPath;

        String dir = "";

        if (cMessage.type == ChatData.MessageType.FtImage)
            dir = MediaStorage.getImagesDir() + cMessage.id + "_" + "thumbnail" + "." ;
        else if (cMessage.type == ChatData.MessageType.FtVideo)
            dir = MediaStorage.getVideosDir() + cMessage.id + "_" + "thumbnail" + "." ;
        else
            dir = MediaStorage.getDocsDir() + cMessage.id + "_" + "thumbnail" + "." ;
        if (MediaStorage.isReadableFile(dir + "png"))
            return dir + "png";
        else if (MediaStorage.isReadableFile(dir + "jpg"))
            return dir + "jpg";

        return dir + "png";
    }


    /**
     * Null means success; otherwise a retry message is returned. It calls the SDK's removeGroup.
     */
    public static String deleteGroup(String groupId) {
        Moca moca = Moca.instance();

        if (moca.removeGroup(groupId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            return null;

        return com.pelvino.triton.apputils.LanguageUtils.passThrough("W106","Try again later");
    }

    /**
     * Wraps each blocked contact reported by the SDK; a null or empty result gives an empty list.
     */
    public static List<ChatData.Contact> getBlockedContacts() {
        List<ChatData.Contact> contacts = new ArrayList<ChatData.Contact>();
        List<MOCA_CONTACT> collection = Moca.instance().getBlockedContacts();

        if (collection == null)
            return contacts;

        if (collection.size() == 0)
            return contacts;

        for (MOCA_CONTACT moca : collection) {
            ChatData.Contact contact = new ChatData.Contact(moca);
            contacts.add(contact);
        }

        return contacts;
    }

    /**
     * Reads the mapping without removing it, so joinMergedConference can still consume it. On
     * failed, it clears mergecalls and, if the session is held, tries to unhold it with a toast.
     * On success, mergecalls is replaced by p2pterminated.
     */
    public static void onMergeResult(String uId, String status) {
        String sessionId = mergedCalls.get(uId);

        if (!TextUtils.isEmpty(sessionId)) {
            ChatData.CallSession session = ChatManager.getInstance().findSession(null, sessionId);

            if (session != null)
                if (status.equals("failed")) {
                    session.properties.remove("mergecalls");

                    if (session.isOnHold) {
                        Moca moca = Moca.instance();
                        MOCA_STATUS_CODE status2 = moca.callUnhold(session.sessionId);

                        if (status2 == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            session.isOnHold = false;

                        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("T71","Unable to merge call."), -1);
                    }
                }

            if (session != null)
                if (status.equals("success")) {
                    session.properties.remove("mergecalls");
                    session.properties.put("p2pterminated", "true");
                }
        }
    }

    /**
     * Stops a recording conference by holding it and calling peerId one-to-one. It sends the peer
     * both ids and opens a local session for the new call. recordStopCalls maps the new call id
     * back to the conference for joinRecordingStopCall and onRecordStopResult.
     */
    public static void stopRecording(String sessionId, String peerId, boolean isVideo) {
        StringBuffer ids = new StringBuffer();

        if (MocaEventHandler.getInstance().isSdkConnected()) {
            if (!MainActivity.session.IsActive)
                return;
        } else {
            return;
        }

        ChatData.CallSession session = ChatManager.getInstance().findSession(sessionId, sessionId);

        if (session == null)
            return;

        if (!session.isOnHold) {
            Moca moca = Moca.instance();
            MOCA_STATUS_CODE status = moca.conferenceHold(session.sessionId);

            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                session.isOnHold = (!session.isOnHold);
        }

        // Goes on only if the conference ended up held; a refused hold stops here with a toast.
        if (!session.isOnHold) {
            ToastHelper.show2(com.pelvino.triton.apputils.LanguageUtils.passThrough("W107","Unable to process. Try again later"));
            return;
        }

        Moca moca = Moca.instance();
        MOCA_STATUS_CODE status = moca.callStart(peerId, ids, isVideo, "normal");

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (ids.length() == 0)
                return;

            String args = MessageUtils.encodeP2pRecord(ids.toString(), sessionId, false);
            String messageId = UUID.randomUUID().toString();

            moca = Moca.instance();
            // The status of this send is not checked; the session is still created below.
            status = moca.sendUiFeatureMsg(messageId, peerId, args);

            session.properties.put("p2precordstop", "true");

            ChatData.CallSession session2 = ChatManager.getInstance().createSession(peerId, getDisplayName(peerId), false);
            session2.callId = ids.toString();
            session2.sessionId = ids.toString();
            session2.isConference = false;
            session2.mergedCall = true;
            session2.mediaType = isVideo ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
            session2.properties.put("p2precordstop", "true");

            recordStopCalls.put(ids.toString(), sessionId);
            ChatManager.getInstance().addSession(session2);
            MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session2.callId);
        }
    }

    /**
     * Escalates one-to-one call uid into a conference. It needs audio permission, plus camera for
     * video, then holds the call, adds its peer to participants and starts a conference. It sends
     * the peer the convert message and, if that send succeeds, opens the conference session and
     * stores escalatedCalls[conference] = uid.
     */
    public static void p2pConvert(String uid, List<String> participants, boolean isVideo) {
        if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
            ToastHelper.showOnMainThread(Permission.RECORD_AUDIO.getDescription(), -1);
            return;
        }

        if (isVideo && (!PermissionHelper.checkPermission(Permission.CAMERA, false))) {
            ToastHelper.showOnMainThread(Permission.CAMERA.getDescription(), -1);
            return;
        }

        if (TextUtils.isEmpty(uid))
            return;

        StringBuffer ids = new StringBuffer();
        MOCA_STATUS_CODE status = null;

        if (MocaEventHandler.getInstance().isSdkConnected()) {
            if (MainActivity.session.IsActive) {
                ChatData.CallSession session3 = ChatManager.getInstance().findSession(uid, uid);
                Moca moca = Moca.instance();
                status = moca.callHold(uid);

                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    if (session3 != null)
                        session3.isOnHold = true;

                    ChatData.CallSession session2 = ChatManager.getInstance().findSession(uid, uid);
                    // participants is changed in place: the held call's peer is appended if it is
                    // not already listed.
                    if (!participants.contains(session2.number))
                        participants.add(session2.number);

                    moca = Moca.instance();
                    status = moca.conferenceStart(participants, ids, isVideo);

                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        String args = MessageUtils.encodeP2pConvert(uid, ids.toString());
                        String messageId = UUID.randomUUID().toString();

                        moca = Moca.instance();
                        status = moca.sendUiFeatureMsg(messageId, session2.number, args);
                    } else {
                        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Unable to escalate to group call now.."), -1);
                    }
                } else {
                    ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("","Unable to escalate to group call now."), -1);
                }
            }
        }

        // status now holds the result of the message send, so a refused send skips session
        // creation even though the conference started.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            if (ids.length() != 0) {
                ChatData.CallSession session = ChatManager.getInstance().findSession(uid, uid);
                session.properties.put("p2pconvert", "true");

                session = ChatManager.getInstance().createSession(MainActivity.session.getLoginId(), MainActivity.session.displayName, false);
                session.callId = ids.toString();
                session.sessionId = ids.toString();
                session.mergedCall = true;
                session.mediaType = isVideo ? ChatData.CallMediaType.Video : ChatData.CallMediaType.Audio;
                session.properties.put("p2pconvert", "true");
                session.startConference(session.callId, participants);

                escalatedCalls.put(ids.toString(), uid);
                ChatManager.getInstance().addSession(session);
                MainActivity.getInstance().showScreen(ChatData.Screen.CallView, session.callId);
                return;
            }

        // Every path that reaches here, including the SDK being offline, shows this toast, after
        // any more specific one above.
        ToastHelper.showOnMainThread(com.pelvino.triton.apputils.LanguageUtils.passThrough("W150","Unable to place a group call now."), -1);
    }

    /**
     * Groups are keyed by groupId and others by mobileNo. Names build up across calls, and the
     * whole map is saved each time.
     */
    public static void saveContactNames(List<ChatData.Contact> items) {
        for (ChatData.Contact item : items) {
            if (item.isGroup)
                CallManager.contactNames.put(item.groupId, item.displayName);
            else
                CallManager.contactNames.put(item.mobileNo, item.displayName);
        }

        AppPrefs.saveObject("sdnfn.dat", contactNames);
    }

    /**
     * Group messages are marked with the group id, one-to-one messages with the sender.
     */
    private static void markAsRead(ChatData.ChatMessage item) {
        if (item == null)
            return;

        if (item.isGroup) {
            Moca con = Moca.instance();
            con.markGroupIMAsRead(item.isFileType(), item.gid, item.id);
        } else {
            Moca con = Moca.instance();
            con.markIMAsRead(item.isFileType(), item.number, item.id);
        }
    }

    /**
     * Built on MainActivity.getCurrentActivity and stored so dismissProgress can close it.
     */
    private static void showProgress(boolean cancelable, String title, String body) {
        progressDialog = new ProgressDialog(MainActivity.getCurrentActivity());
        progressDialog.setCancelable(cancelable);
        progressDialog.setTitle(title);
        progressDialog.setMessage(body);
        progressDialog.show();
    }

    /**
     * Unregisters first, and shows the progress dialog whatever the result. On success it clears
     * login state and chats, deactivates the SDK and finishes the activities after 50 ms per
     * session plus 750 ms. For example, two sessions give 850 ms.
     */
    public static void logout(boolean byRemote) {
        // Sessions are counted before the chats are cleared, because the count sets the closing
        // delay.
        List<String> sessionIds = ChatManager.getInstance().getSessionIds();
        // Read before clearSession so the username can be written back after the session is wiped.
        String username = AppPrefs.getPreviousUsername();
        MOCA_STATUS_CODE status = Moca.instance().unregister();

        showProgress(true,
                LanguageUtils.passThrough("","Please wait"),
                LanguageUtils.passThrough("", byRemote ? "Logout processing by remote login..." : "Logout processing..."));

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            RegistrationFragment.setPendingAuth(true);
            MocaEventHandler.sessionState = ChatData.RegistrationState.None;
            MainActivity.session.IsActive = false;
            ChatManager.getInstance().clearAllChats();
            AppPrefs.clearSession();
            AppPrefs.setPreviousUsername(username);
            RegistrationFragment.clearCurrentUser();

            MainActivity.getInstance().deactivateMoca();
            MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    if (ProfileActivity.isShowing())
                        ProfileActivity.getInstance().finish();

                    MainActivity.getInstance().finish();
                }
            }, sessionIds.size() * 50 + 750);
        } else {
            ToastHelper.showOnMainThread("Try again later.", -1);
        }
    }

    /**
     * At most three chats can be pinned: a fourth request shows a toast and saves nothing.
     * Unpinning always saves the list, refreshes the chat and refreshes the chats list if it is
     * active.
     */
    public static void pinChat(boolean unMark, String sessionId) {
        Object obj = getPinnedChats();
        ArrayList<String> list = null;

        if (obj != null)
            list = (ArrayList<String>) obj;
        else
            list = new ArrayList<String>();

        boolean changed = false;

        ChatData.GroupFlagHolder chat = ChatManager.getInstance().findChat(sessionId);

        if (unMark) {
            list.remove(sessionId);
            chat.isPinned = false;
            changed = true;
        } else {
            if (list.size() >= 3) {
                ToastHelper.show2(LanguageUtils.formatString("","You can only pin upto %s chats","3"));
            } else {
                list.add(sessionId);
                chat.isPinned = true;
                changed = true;
            }
        }

        if (changed) {
            AppPrefs.saveObject("spcfn.dat", list);
            ChatManager.getInstance().updateChat(chat);

            if (ChatsFragment.isInstanceActive())
                ChatsFragment.getInstance().refreshList(true, true, false);
        }
    }
}
