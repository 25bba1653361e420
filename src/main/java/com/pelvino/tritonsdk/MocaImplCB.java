/*
 * Turns server payloads and file-transfer events into local database changes and listener
 * callbacks for one SDK session. Raw XML arrives through Callback or postFcm, is wrapped in a
 * ParseMessageTask posted to handler, and the task reads the command from the opening tag before
 * handleResponse parses the payload into a flat map and switches on that command. Notices go on to
 * handleMessage, conference and relay events to handleConferenceState and handleSessionState, bulk
 * history and contact lists to postToWorkerThread through the worker queue, and other live notices
 * to handleServerNotify. Call states arm CallTimeoutTask timers kept in timeoutTasks. State is
 * shared through static MocaImpl fields, the database singletons and this class's maps of
 * presenters, slides, custom pictures and early-deleted message ids.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvino.tritonsdk.ContactModel.ContactRecord;
import com.pelvino.tritonsdk.ContactModel.AccountRecord;
import com.pelvino.tritonsdk.ContactModel.FileRecord;
import com.pelvino.tritonsdk.ContactModel.GroupMemberRecord;
import com.pelvino.tritonsdk.ContactModel.GroupRecord;
import com.pelvino.tritonsdk.ContactModel.ImRecord;
import com.pelvino.tritonsdk.ContactModel.LikeEntry;
import com.pelvino.tritonsdk.ContactModel.MyStatusRecord;
import com.pelvino.tritonsdk.ContactModel.NotificationScope;
import com.pelvino.tritonsdk.MocaCommon.RegistrationState;
import com.pelvino.tritonsdk.MocaCommon.ServerCommand;
import com.pelvino.tritonsdk.MocaCommon.SessionEventType;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Callback target for one session. Callback takes raw server XML, postFcm takes payloads delivered
 * by push, and the two onMocaFtStatus overrides take file-transfer progress and results. Each of
 * these only posts a runnable to handler, so the real work runs on the thread whose looper handler
 * was bound to. session and listener are fixed at construction and used for every state change and
 * callback below.
 */
final class MocaImplCB extends MocaJavaCB implements FtStatusListener {

    /**
     * Deferred replay of a CALL payload whose session status was "terminated". The CALL case
     * rewrites that status to "nowuiterminated" and posts this runnable 45000 ms later. At most
     * one is pending, held in pendingTerminated, and cancelPendingTerminated drops it when the
     * call turns active, when the network goes down, or when another termination for a known call
     * arrives.
     */
    private class DelayTerminatedMsg implements Runnable {
        private int callbackId;
        private MocaCommon.ServerCommand type;
        private String message;

        private DelayTerminatedMsg(int callbackId, MocaCommon.ServerCommand type, String message) {
            this.callbackId = callbackId;
            this.type = type;
            this.message = message;
        }

        @Override
        public void run() {
            // Re-enters handleResponse with null push info, so the replay counts as a live,
            // non-push message stamped with the current time. The CALL case then sees
            // "nowuiterminated", finds the call still registered and turns it back into a plain
            // "terminated" that reaches the listener. If the call was removed meanwhile, the
            // status stays "nowuiterminated", matches no gate case and is dropped.
            handleResponse(callbackId, type, message, null);
        }

        @Override
        public String toString() {
            // Renders the callback id, the command and the rewritten payload on one line.
            return new StringBuffer("DelayTerminatedMsg{").append("callbackId=").append(callbackId).append(", type=")
                    .append(type).append(", message='").append(message).append('\'').append('}').toString();
        }
    }

    /**
     * Unit of work for one incoming payload, built by Callback and postFcm and run on handler. It
     * works out the command from the payload's opening tag and hands the full text plus the
     * optional push info to handleResponse.
     */
    private class ParseMessageTask implements Runnable {
        private final int callbackId;
        private final String message;
        private final MOCA_FCM_INFO info;

        public ParseMessageTask(int callbackId, String message, MOCA_FCM_INFO info) {
            this.callbackId = callbackId;
            this.message = message;
            this.info = info;
        }

        @Override
        public void run() {
            try {
                // the command is taken from the first tag of the payload
                String head = message.substring(0, Math.min(message.length(), 40));
                // Only the first 40 characters are searched, and the tag keeps its closing
                // bracket: a payload starting "<im><imid>" yields "<im>". When no '>' occurs
                // within those 40 characters, indexOf gives -1 and substring(0, 0) passes the
                // empty string to fromPayload.
                MocaCommon.ServerCommand type = MocaCommon.ServerCommand.fromPayload(head.substring(0, head.indexOf(">") + 1));
                // A tag that maps to NONE ends handling before the payload is parsed at all, so
                // unknown commands never reach the listener.
                if (type == MocaCommon.ServerCommand.NONE) {
                    return;
                }
                // The push info travels with the payload so handleResponse can mark it as
                // push-delivered and use the push time.
                handleResponse(callbackId, type, message, info);
            } catch (Exception e) {
                // malformed payloads are ignored
            }
        }
    }

    /**
     * Timeouts in milliseconds: 30000 ms for a connecting call and 20000 ms for an unanswered
     * incoming call.
     */
    protected static final long CONNECTING_TIMEOUT = 30000L;
    protected static final long INCOMING_CALL_TIMEOUT = 20000L;
    private static HashMap<String, String> cachedValues = new HashMap<>();
    private static List<String> cachedIds = new ArrayList<>();
    /**
     * The one pending termination replay, or null. The CALL case calls cancelPendingTerminated
     * before storing a new one, so an older runnable never stays queued behind a newer one.
     */
    private DelayTerminatedMsg pendingTerminated;
    /**
     * Prefix for the log lines written by logRecord and logMessage calls in this class.
     */
    private String TAG = MocaImplCB.class.getSimpleName();
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object. Parsed payloads, push payloads, transfer callbacks, call timeouts,
     * auto-delete timers and the delayed termination replay all run there, one after another.
     */
    private        Handler                  handler         = new Handler();
    private MocaImpl session = null;
    private OnMocaListener listener = null;
    /**
     * Call id to its pending CallTimeoutTask. setIncomingCallTimeout and setConnectingCallTimeout
     * add an entry only when none exists, removeIncomingCallTimeout removes whichever kind is
     * stored, and a task removes its own entry when it fires.
     */
    private HashMap<String, CallTimeoutTask> timeoutTasks = new HashMap<>();
    private int counter = 0;
    /**
     * Set to the current clock by markUpdate whenever a transport error is handled.
     */
    private long lastTimestamp = -1L;
    /**
     * File id (or, for presentationcontrol session events, the value of the callid header) to the
     * username presenting it. It is filled from MCU fileshared and presentationcontrol payloads
     * and from finished uploads, and read when a join notice must be answered or when a shared
     * document finishes downloading.
     */
    private HashMap<String, String> presenters = new HashMap<>();
    /**
     * Last slide number seen per presentation, stored as text. handleSessionState reads it, with 1
     * as the default, when answering a participant who joins.
     */
    private HashMap<String, String> currentSlides = new HashMap<>();
    private HashMap<String, String> valueMap = new HashMap<>();
    /**
     * Static list of message ids whose deletion arrived while the message was not yet stored.
     * deleteIm adds to it and saveIm refuses any id it holds, so a history sync cannot bring such
     * a message back. Both methods synchronize on the list itself.
     */
    static  private List<String> pendingIds = new ArrayList<>();
    /**
     * Static cache of picture data keyed by a kind character plus an id: "g" plus the group id for
     * groups, "c" plus the username for contacts. addAllCustomPictures fills it with the keys it
     * receives, and handleCustomPicture(boolean, String) reads it, so a contact entry is found
     * later only when its key starts with 'c'.
     */
    private static HashMap<String, String> customPictures = new HashMap<>();

    /**
     * Shared by all instances and raised by Callback and postFcm. Its value at posting time
     * becomes the callback id, which postToWorkerThread embeds in its progress ids, for example
     * the wire name plus "_12".
     */
    private static int callbackCounter = 0;
    /**
     * Counts transport errors, raised by markUpdate.
     */
    private int pendingCount = 0;

    /**
     * Both references are kept for the life of the object. listener is used without null checks
     * throughout, so the caller must supply one.
     */
    protected MocaImplCB(MocaImpl session, OnMocaListener listener) {
        this.session = session;
        this.listener = listener;
    }

    /**
     * Builds, stores and returns a local information message for a group. An empty imId becomes
     * "gid" + groupId + "_" + timestamp, so group "g1" at time 5000 gets "gidg1_5000". A time of
     * zero or less is replaced by the current clock. The text is escaped before it is stored, so
     * callers pass their markup unescaped. The sender is always the own SIP address and the type
     * is UiInfo; the returned MOCA_IM is built from the record just inserted.
     */
    private MOCA_IM createLocalIm(String imId, String groupId, String text, long time) {
        long timestamp = time <= 0L ? System.currentTimeMillis() : time;
        String id = TextUtils.isEmpty(imId) ? "gid" + groupId + "_" + timestamp : imId;
        String sender = MocaImpl.user.getSipAddress();
        String escaped = ValueParser.escape(text);
        ImRecord record = new ImRecord();
        record.fill(id, groupId, sender, escaped, timestamp, null);
        record.type = MOCA_IM_TYPE.UiInfo;
        MessageDatabase.getInstance().insertMessage(false, record);
        return new MOCA_IM(record, true);
    }

    /**
     * Removes the queued termination replay from handler and forgets it. When nothing is pending
     * it does nothing.
     */
    private void cancelPendingTerminated() {
        if (pendingTerminated != null) {
            handler.removeCallbacks(pendingTerminated);
            pendingTerminated = null;
        }
    }

    /**
     * Central dispatcher for one payload. It parses the text into a flat map, decides whether the
     * payload came through push and which time to stamp, then switches on the command. Simple
     * responses update the databases and call the listener directly. Notices, conference and relay
     * events, bulk lists and other live notices go to handleMessage, handleConferenceState,
     * handleSessionState, the worker queue and handleServerNotify. callbackId matters only for the
     * worker queue and the termination replay.
     */
    private void handleResponse(int callbackId, MocaCommon.ServerCommand type, String message, MOCA_FCM_INFO info) {
        // Nested elements collapse into one flat map per payload. Handlers that need repeated
        // elements therefore read message again with XmlUtil or XmlParser.
        HashMap<String, String> map = XmlParser.parseFlatXml(type, false, message);
        String status = map.get("status");

        boolean fcm;
        // A payload counts as push-delivered when it carries an "fcm" element or arrived with push
        // info. In the second case the marker is also added to map, because handleMessage,
        // handleFileRequest and handleConferenceState test that key rather than the info object.
        if (!map.containsKey("fcm")) {
            if (info == null) {
                fcm = false;
            } else {
                map.put("fcm", "fcm");
                fcm = true;
            }
        } else {
            fcm = true;
        }

        long when;
        // Push payloads use the time stored in their push info and live payloads the current
        // clock. The value stamps every local message and record created below.
        if (info != null) {
            when = info.when;
        } else {
            when = System.currentTimeMillis();
        }

        // A missing status becomes "", so statusLower is never null and success is false. Only a
        // case-insensitive exact "success" counts: "Success" passes, "partialsuccess" does not.
        String statusLower = (status == null ? "" : status).toLowerCase();
        boolean success = statusLower.equals("success");

        switch (type) {
            // Read receipts for messages and files, one-to-one or group. Only successful receipts
            // do anything; failed ones fall to the final return.
            case MEDIA_READ:
            case GROUP_MEDIA_READ:
            case FILE_READ:
            case GROUP_FILE_READ:
            case GROUP_IM_READ:
            case IM_READ: {
                String peer = null;
                if (success) {
                    boolean isFile;
                    // File-style receipts look the id up under fileid first. Plain message
                    // receipts use imid, and an empty fileid also falls back to imid.
                    switch (type) {
                        case MEDIA_READ:
                        case GROUP_MEDIA_READ:
                        case FILE_READ:
                        case GROUP_FILE_READ:
                            isFile = true;
                            break;
                        default:
                            isFile = false;
                            break;
                    }

                    // The reader is named by username, falling back to fromuser. self is true when
                    // the reader is this account, for example on another of its devices.
                    String user = map.get("username");
                    if (TextUtils.isEmpty(user)) {
                        user = map.get("fromuser");
                    }

                    boolean self = MocaImpl.isOwnId(user);
                    if (!self) {
                        // read receipts of these commands from other users are ignored
                        int ordinal = type.ordinal();
                        // Compares ordinals, not constants, so the dropped commands are whichever
                        // ServerCommand constants sit at positions 68, 70 and 72. Reordering or
                        // inserting constants in that enum changes which receipts from other users
                        // are dropped.
                        if (ordinal == 70 || ordinal == 72 || ordinal == 68) {
                            return;
                        }
                    }

                    String imId = map.get(isFile ? "fileid" : "imid");
                    if (TextUtils.isEmpty(imId)) {
                        imId = map.get("imid");
                    }

                    // Comma-joined ids are handled as a batch: "a,b" gives two ids, all stored
                    // ones are marked read at once, and only records that were not already
                    // received and read are reported. Records with a group id go to the group
                    // list, others to the one-to-one list, and both lists are reported against the
                    // same peer, taken from the first reported record.
                    if (!TextUtils.isEmpty(imId) && imId.contains(",")) {
                        String[] ims = imId.split(",");
                        List<ImRecord> records = MessageDatabase.getInstance().getMessagesByImIds(ims);
                        if (records != null && records.size() != 0) {
                            // The records were fetched before this update, so the loop below still
                            // sees their old local status and can tell which were already read.
                            MessageDatabase.getInstance().markRead(false, ims);
                            List<String> list = new ArrayList<>();
                            List<String> groupIms = new ArrayList<>();
                            for (ImRecord imRecord : records) {
                                if (imRecord.isReceived && imRecord.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(imRecord.gid)) {
                                    groupIms.add(imRecord.imId);
                                } else {
                                    list.add(imRecord.imId);
                                }
                                if (peer == null) {
                                    if (TextUtils.isEmpty(imRecord.gid)) {
                                        peer = imRecord.rUsername;
                                    } else {
                                        peer = imRecord.gid;
                                    }
                                }
                            }
                            if (groupIms.size() != 0) {
                                listener.onReceivedGroupIMsRead(peer, groupIms, self);
                            }
                            if (list.size() != 0) {
                                listener.onReceivedIMsRead(peer, list, self);
                            }
                        }
                        // A batch never falls through to the single-id path, even when none of its
                        // ids is stored.
                        return;
                    }

                    // Single id: an id that is not stored produces no update and no callback.
                    ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                    if (record != null) {
                        String group = map.get("groupid");
                        ContentValues cv = new ContentValues();
                        // LocalStatus is written only when it was not Read yet, while Status and
                        // ReadTime are always overwritten, so a repeated receipt refreshes the
                        // read time.
                        if (record.localStatus != MOCA_DIRECTION_STATUS.Read) {
                            cv.put(MessageDatabase.Column.LocalStatus.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                        }
                        cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                        cv.put(MessageDatabase.Column.ReadTime.name(), System.currentTimeMillis());
                        MessageDatabase.getInstance().updateMessage(cv, imId);
                        // Tests the record as it was before the update, so a received message that
                        // was already read locally is not reported a second time.
                        if (record.isReceived && record.localStatus == MOCA_DIRECTION_STATUS.Read) {
                            return;
                        }
                        // Group receipts report the group and the reader from the payload;
                        // one-to-one receipts report the stored peer of the message.
                        if (isFile) {
                            if (!TextUtils.isEmpty(group)) {
                                listener.onReceivedGroupMediaRead(group, user, imId, self);
                                return;
                            }
                            listener.onReceivedMediaRead(record.rUsername, imId, self);
                            return;
                        }
                        if (!TextUtils.isEmpty(group)) {
                            listener.onReceivedGroupIMRead(group, user, imId, self);
                            return;
                        }
                        listener.onReceivedIMRead(record.rUsername, imId, self);
                        return;
                    }
                }
                return;
            }

            case SERVER_INFO: {
                String serverType = map.get("type");
                // domain goes into the static MocaImpl.domain before the listener runs, so code
                // inside onServerInfo already reads the new value.
                MocaImpl.domain = map.get("domain");
                String name = map.get("name");
                listener.onServerInfo(serverType, MocaImpl.domain, name);
                return;
            }

            case CERTS: {
                // Only certificate info that applyCertInfo accepts is validated; anything else
                // resets the stored certificate state and nothing is reported.
                if (XmlParser.applyCertInfo(message)) {
                    MocaImpl.session.certState.validateChain();
                    long expiry = MocaImpl.user.certState.getExpiry();
                    // Reporting is skipped when the expiry is known and the clock is no more than
                    // 60000 ms past it. That includes every expiry still ahead: an expiry 10000 ms
                    // in the future gives -10000, which is not above 60000. With an expiry of -1,
                    // or one more than a minute past, the chain is validated again and the result
                    // goes to the native layer.
                    if (expiry != -1L && System.currentTimeMillis() - expiry <= 60000L) {
                        return;
                    }
                    boolean valid = MocaImpl.session.certState.validateChain();
                    String certInfo = MocaImpl.user.certState.getCertInfo();
                    MocaImpl.sdkInterface.UpdateCertValidation(valid, certInfo);
                    return;
                }
                MocaImpl.session.certState.reset();
                return;
            }

            case CERT_VERIFY_STATUS: {
                // Only the literal "failed" marks the certificate as unverified; a missing tag or
                // any other value counts as verified.
                boolean verified = true;
                String verifyStatus = XmlParser.extractTagValue(message, "certverifystatus");
                if (verifyStatus != null && verifyStatus.equals("failed")) {
                    verified = false;
                }
                MocaImpl.features.certFailed = !verified;
                String certInfo = MocaImpl.user.certState.getCertInfo();
                listener.onCertVerifyStatus(verified, certInfo);
                // A failed verification takes the network state down and leaves the SDK idling,
                // after the listener has already been told.
                if (!verified) {
                    session.setNetworkState(false, false);
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_IDLING;
                }
                return;
            }

            case REGISTER: {
                // "joinmeeting" also loads the scheduled meeting from the same map and reports a
                // copy of it; "login" only activates the account. Any successful register marks
                // the user Registered and saves the profile, whatever its type.
                if (success) {
                    String registerType = ValueParser.orEmpty(map.get("type"));
                    if (registerType.equals("joinmeeting")) {
                        activateAccount(map);
                        session.scheduledMeeting.loadFromMap(map);
                        listener.onReceivedScheduleMeeting(new MOCA_SCHEDULE_MEETING(session.scheduledMeeting));
                    } else if (registerType.equals("login")) {
                        activateAccount(map);
                    }
                    MocaImpl.user.registrationState = MocaCommon.RegistrationState.Registered;
                    session.saveProfile();
                    return;
                }
                // A missing or unreadable status code shows as -1, giving "-1:Registration is not
                // successful".
                int code = ValueParser.parseInt(map.get("statuscode"), -1);
                listener.onErrorOccurred(code + ":Registration is not successful");
                return;
            }

            case PROVISIONAL_DETAILS:
            case LOGIN: {
                // PROVISIONAL_DETAILS and LOGIN share handling: feature flags and service URLs are
                // copied into the static user, and the state moves to ACTIVATED.
                if (success) {
                    String mapUrl = map.get("mapurl");
                    String wbUrl = map.get("wburl");
                    String staticMapUrl = map.get("staticmapurl");
                    MocaImpl.user.p2pRecording = ValueParser.parseBool(map.get("p2precording"), false);
                    MocaImpl.user.mcuRecording = ValueParser.parseBool(map.get("mcurecording"), false);
                    MocaImpl.user.locationServices = ValueParser.parseBool(map.get("locationservices"), false);
                    MocaImpl.user.mapUrl = mapUrl;
                    MocaImpl.user.wbUrl = wbUrl;
                    // The download base is everything up to "rest" plus the next character. wbUrl
                    // "x/rest/wb" gives index 2 and prefix "x/rest/", so downloadUrl becomes
                    // "x/rest/downloadfile.php?filename=". Without "rest" the previous downloadUrl
                    // is kept.
                    int index = wbUrl == null ? -1 : wbUrl.indexOf("rest");
                    if (index != -1) {
                        MocaImpl.user.downloadUrl = wbUrl.substring(0, index + 5) + "downloadfile.php?filename=";
                    }
                    MocaImpl.user.staticMapUrl = staticMapUrl;
                    MocaImpl.features.activated = true;
                    MocaImpl.user.provisioned = true;
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
                    // Presence from the server is adopted only when it reports at least one active
                    // session of this user, with the current presence passed as getPresence's
                    // fallback.
                    if (ValueParser.parseInt(map.get("selfActiveUsersCount"), -1) > 0) {
                        String presence = ValueParser.decodeValue(map.get("presence"));
                        MocaImpl.user.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaImpl.user.presence);
                    }
                    // Registration is flagged before the request for the display name goes out.
                    session.setRegistered(true);
                    MocaMessageBuilder.sendGetDisplayName();
                    return;
                }
                listener.onErrorOccurred("Login is not successful");
                return;
            }

            case UNREGISTER: {
                // Local session data is cleared only on success, but the listener hears the result
                // either way.
                if (success) {
                    MocaImpl.user.setOnline(false);
                    MocaImpl.user.sessionData.clear();
                    session.reset();
                }
                listener.onUserUnregistered(MocaImpl.session.getUsername(), success);
                return;
            }

            case SET_DEVICE_TOKEN: {
                if (success) {
                    // The stored token may carry the "DTADD||" marker. Once the server confirms,
                    // every occurrence of the marker is removed, so "DTADD||abc" is stored as
                    // "abc".
                    String token = UserDatabase.getInstance().getDeviceToken(MocaImpl.user);
                    if (!TextUtils.isEmpty(token)) {
                        String newToken = token.startsWith("DTADD||") ? token.replace("DTADD||", "") : token;
                        UserDatabase.getInstance().setDeviceToken(MocaImpl.user, newToken);
                    }
                }
                listener.onDeviceToken("add", success);
                return;
            }

            case DELETE_DEVICE_TOKEN: {
                if (success) {
                    // A confirmed delete stores an empty token.
                    UserDatabase.getInstance().setDeviceToken(MocaImpl.user, "");
                }
                listener.onDeviceToken("delete", success);
                return;
            }

            case PRIVACY: {
                if (success) {
                    // When the server answers with "empty", it holds no privacy settings, so the
                    // local ones are uploaded and no callback is made.
                    if (map.containsKey("empty")) {
                        MocaMessageBuilder.sendPrivacySettings(MocaImpl.user.privacy);
                        return;
                    }
                    MocaImpl.user.privacy.parse(map);
                }
                // The privacy object is reported only for answers carrying statusmessage; other
                // answers report null.
                if (map.containsKey("statusmessage")) {
                    listener.onReceivedPrivacyStatus(MocaImpl.user.privacy, success);
                } else {
                    listener.onReceivedPrivacyStatus(null, success);
                }
                // After a successful privacy answer without statusmessage, the current presence
                // and status message are sent again.
                if (success && !map.containsKey("statusmessage")) {
                    session.setProfileInfo(MocaImpl.user.presence, MocaImpl.user.statusMessage);
                }
                return;
            }

            case CF_SETTINGS: {
                String setting = map.get("setting");
                // When the flat map has no setting, the raw payload is searched for the tag.
                if (TextUtils.isEmpty(setting)) {
                    setting = XmlParser.extractTagValue(message, "setting");
                }
                String exclusionList = map.get("exclusionlist");
                String forwardTo = map.get("forwardto");
                listener.onReceivedCallForwardSetting(setting, forwardTo, exclusionList, success);
                return;
            }

            case GET_MY_DISPLAY_NAME: {
                // Only a non-empty, changed display name is saved and reported.
                // MocaImpl.user.displayName must not be null, since equals is called on it.
                if (success) {
                    String displayName = ValueParser.decodeValue(map.get("displayname"));
                    if (!TextUtils.isEmpty(displayName) && !MocaImpl.user.displayName.equals(displayName)) {
                        MocaImpl.user.displayName = displayName;
                        session.saveProfile();
                        listener.onProfileInfoChanged(MocaImpl.user.displayName, MocaImpl.user.presence,
                                MocaImpl.user.statusMessage);
                    }
                }
                return;
            }

            case SELF_CUSTOM_MESSAGE: {
                if (success) {
                    String statusMessage = ValueParser.decodeValue(map.get("statusmsg"));
                    // Same rule for the status message, which must not be null either.
                    if (!TextUtils.isEmpty(statusMessage) && !MocaImpl.user.statusMessage.equals(statusMessage)) {
                        MocaImpl.user.statusMessage = statusMessage;
                        session.saveProfile();
                        listener.onProfileInfoChanged(MocaImpl.user.displayName, MocaImpl.user.presence,
                                MocaImpl.user.statusMessage);
                    }
                }
                return;
            }

            case CHECK_USER: {
                if (success) {
                    // The server splits the queried numbers into SDK users (mocausers) and others
                    // (nonmocausers).
                    String mocaString = map.get("mocausers");
                    String notMocaString = map.get("nonmocausers");
                    List<String> mocaList = ValueParser.splitList(mocaString, true);
                    List<String> notMocaList = ValueParser.splitList(notMocaString, true);
                    boolean notifyAll;
                    // A single answer while contacts wait in session.contactPairs settles that one
                    // pending contact: mocausers "a" alone calls handlePendingContact(true, "a"),
                    // nonmocausers "b" alone calls handlePendingContact(false, "b"). Any other
                    // count, or no pending contacts, syncs the whole result through syncContacts3.
                    if (mocaList.size() + notMocaList.size() == 1 && session.contactPairs.size() != 0) {
                        if (mocaList.size() == 1) {
                            session.handlePendingContact(true, mocaList.get(0));
                            notifyAll = false;
                        } else if (notMocaList.size() != 1) {
                            notifyAll = true;
                        } else {
                            session.handlePendingContact(false, notMocaList.get(0));
                            notifyAll = false;
                        }
                    } else {
                        notifyAll = true;
                    }
                    if (notifyAll) {
                        session.syncContacts3(mocaList, notMocaList);
                    }
                }
                return;
            }

            case INVITE_FRIEND: {
                String username = map.get("username");
                listener.onContactInvited(username, success);
                return;
            }

            case ADD_CONTACT: {
                // ADD_CONTACT has two shapes: without groupid it adds a personal contact, with
                // groupid it adds a member to a group. A payload without contactusername is
                // ignored.
                String contactUser = map.get("contactusername");
                if (TextUtils.isEmpty(contactUser)) {
                    return;
                }
                String groupId = map.get("groupid");
                String rawDisplayName = map.get("displayname");
                String email = map.get("emailid");
                String displayName = ValueParser.decodeValue(rawDisplayName);

                boolean saved;
                // The personal contact row is written even on failure, but only success marks it
                // as a server contact; saved records whether saveContact reported the write.
                if (TextUtils.isEmpty(groupId)) {
                    String presence = ValueParser.decodeValue(map.get("presence"));
                    long lastSeen = ValueParser.parseLong(map.get("lastseen"), -1L);
                    String statusMessage = ValueParser.decodeValue(map.get("statusmsg"));
                    String contactType = map.get("contactnumbertype");

                    MOCA_CONTACT contact = new MOCA_CONTACT();
                    contact.mobileNo = contactUser;
                    if (!TextUtils.isEmpty(displayName)) {
                        contact.displayName = displayName;
                    } else {
                        contact.displayName = contact.mobileNo;
                    }
                    contact.email = email;
                    contact.type = contactType;
                    contact.presence = presence;
                    contact.lastSeenAt = lastSeen;
                    contact.statusMsg = statusMessage;
                    contact.state = MocaCommon.RegistrationState.Registered;
                    contact.isDeleted = false;
                    if (success) {
                        contact.isServerContact = true;
                    }
                    saved = ContactTable.getInstance().saveContact(contact);
                } else {
                    saved = false;
                }

                if (success) {
                    if (!TextUtils.isEmpty(groupId)) {
                        // A member already stored is ignored, so a repeated response neither
                        // inserts twice nor repeats the information message.
                        if (MemberTable.getInstance().getMember(groupId, contactUser) == null) {
                            String memberName = displayName;
                            // An empty display name falls back to the name stored for the contact.
                            if (TextUtils.isEmpty(displayName)) {
                                String storedName = ContactTable.getInstance().getDisplayName(contactUser);
                                if (!TextUtils.isEmpty(storedName)) {
                                    memberName = storedName;
                                }
                            }

                            GroupMemberRecord member = new GroupMemberRecord();
                            member.gid = groupId;
                            member.rUsername = contactUser;
                            member.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
                            member.displayName = memberName;
                            // The transaction id ties together every member added by one request;
                            // CREATE_GROUP gives all its invitations for one group the same id.
                            String transactionId = ValueParser.orEmpty(map.get("transactionid"));
                            member.transactionId = transactionId;
                            MemberTable.getInstance().insert(member);
                            if (!TextUtils.isEmpty(groupId)) {
                                listener.onContactAddedToGroup(groupId, contactUser, null, success);
                            }

                            // members added in one transaction share a single info message
                            ImRecord record = MessageDatabase.getInstance().getMessage(transactionId);
                            List<GroupMemberRecord> members;
                            String text;
                            // When an earlier member of the same transaction already created the
                            // message stored under the transaction id, that message is rewritten
                            // to list every member recorded for the transaction. Example: A and B
                            // are invited with one id; A's response creates "You have added A",
                            // B's finds that message and edits it to name "A, B".
                            if (record != null
                                    && (members = MemberTable.getInstance().queryByTransaction(groupId, transactionId)) != null
                                    && members.size() != 0) {
                                StringBuffer sb = new StringBuffer("<b>You</b> have added <b>");
                                boolean comma = false;
                                for (GroupMemberRecord added : members) {
                                    if (comma) {
                                        sb.append(", ");
                                    }
                                    sb.append(added.displayName);
                                    comma = true;
                                }
                                text = sb.append("</b> to this conversation").toString();
                            } else {
                                text = null;
                            }

                            // The rewritten text is stored re-encoded and flagged as edited, and
                            // is reported as an edit rather than a new message.
                            if (!TextUtils.isEmpty(text)) {
                                ContentValues cv = new ContentValues();
                                cv.put(MessageDatabase.Column.IsEdited.name(), true);
                                cv.put(MessageDatabase.Column.Message.name(), ValueParser.encodeMessage(true, text));
                                MessageDatabase.getInstance().updateMessage(cv, transactionId);
                                MOCA_IM im = new MOCA_IM(record, true);
                                im.isEdited = true;
                                im.message = text;
                                listener.onReceivedGroupEditIM(im.gid, im.imId, im);
                                return;
                            }

                            // First member of the transaction: a new message is created with the
                            // transaction id as its id, which the next member's response will then
                            // find.
                            text = "<b>You</b> have added <b>" + memberName + "</b> to this conversation";
                            MOCA_IM im = createLocalIm(transactionId, groupId, text, when);
                            listener.onReceivedGroupIM(im.gid, im.imId, im);
                            return;
                        }
                        return;
                    }
                    // A personal contact is reported as added only when saveContact reported the
                    // write.
                    if (!saved) {
                        return;
                    }
                } else if (!TextUtils.isEmpty(groupId)) {
                    // Failed group adds are reported for the group; failed personal adds fall
                    // through and are reported with success false.
                    listener.onContactAddedToGroup(groupId, contactUser, null, success);
                    return;
                }
                listener.onContactAdded(contactUser, success);
                return;
            }

            case UPDATE_CONTACT: {
                if (!success) {
                    return;
                }
                // The contact comes from contactusername or, failing that, username. Updates about
                // the own user or an unknown contact are ignored, and only non-empty fields that
                // differ from the stored row are written.
                String contactUser = map.get("contactusername");
                String username = map.get("username");
                if (TextUtils.isEmpty(contactUser)) {
                    contactUser = username;
                }
                if (!TextUtils.isEmpty(contactUser) && !MocaImpl.session.getUsername().equals(contactUser)) {
                    ContactRecord contact = ContactTable.getInstance().getContact(contactUser);
                    if (contact == null) {
                        return;
                    }
                    String displayName = map.get("displayname");
                    String email = map.get("emailid");
                    ContentValues cv = new ContentValues();
                    if (!TextUtils.isEmpty(displayName) && ValueParser.differs(contact.displayName, displayName)) {
                        cv.put(ContactTable.Column.RName.name(), displayName);
                    }
                    if (!TextUtils.isEmpty(email) && ValueParser.differs(contact.email, email)) {
                        cv.put(ContactTable.Column.Email.name(), email);
                    }
                    ContactTable.getInstance().updateContact(cv, contactUser);
                }
                return;
            }

            case DELETE_CONTACT: {
                String contactUser = map.get("contactusername");
                // Messages are read before the contact row is deleted, so the server is asked to
                // delete the chat only when one existed locally.
                if (success) {
                    FileUtils.deleteCustomPicB(contactUser);
                    List<ImRecord> records = MessageDatabase.getInstance().getP2pMessages(contactUser);
                    ContactTable.getInstance().deleteContact(contactUser);
                    session.buildContactList(false, true);
                    if (records != null && records.size() != 0) {
                        MocaMessageBuilder.deleteImContact(contactUser, false);
                    }
                } else {
                    // A failed delete still removes a contact the server never had. success
                    // becomes true when the contact is unknown or local-only, so only a failed
                    // delete of a server contact reaches the listener as a failure.
                    ContactRecord contact = ContactTable.getInstance().getContact(contactUser);
                    if (contact != null && !contact.isServerContact) {
                        ContactTable.getInstance().deleteContact(contactUser);
                    }
                    if (contact == null || !contact.isServerContact) {
                        success = true;
                    }
                }
                listener.onContactDeleted(contactUser, success);
                return;
            }

            case GET_CONTACTS:
            case GET_IMS:
            case GROUP_IMS:
                // Bulk lists are parsed later in postToWorkerThread, with map passed as its
                // requestCtx; that map supplies the action and groupid values read there.
                WorkerQueueThread.enqueue(this, new MocaCommon.PendingRequest(callbackId, type, message, map));
                return;

            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT: {
                String contactUser = map.get("contactusername");
                // Both blocking and unblocking store presence Offline; after an unblock the real
                // presence is requested again below.
                boolean blocked = type == MocaCommon.ServerCommand.BLOCK_CONTACT;
                if (success) {
                    ContentValues cv = new ContentValues();
                    cv.put(ContactTable.Column.Blocked.name(), blocked);
                    cv.put(ContactTable.Column.Presence.name(), "Offline");
                    ContactTable.getInstance().updateContact(cv, contactUser);
                }
                if (blocked) {
                    listener.onContactBlocked(contactUser, success, false);
                } else {
                    listener.onContactUnblocked(contactUser, success, false);
                }
                // After a successful block, the cached contact shows offline and its picture is
                // cleared; after an unblock the cache is reloaded and presence requested. The
                // third callback argument is false here, as in handleMessage when this account did
                // the blocking.
                if (success) {
                    if (blocked) {
                        MOCA_CONTACT contact = session.getContact(false, contactUser);
                        if (contact != null) {
                            contact.presence = "Offline";
                            session.getContact(true, null);
                            listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg,
                                    contact.lastSeenAt);
                            listener.onReceivedContactPicture(contactUser, null);
                        }
                        return;
                    }
                    session.getContact(true, null);
                    MocaMessageBuilder.getContactPresence(contactUser);
                }
                return;
            }

            case LOCATION:
            // Location and TURN responses need no handling here.
            case TURN_DETAILS:
                return;

            case GET_ALL_CONTACTS: {
                if (success) {
                    // The full contact list is fetched over HTTP from the returned URL, with the
                    // cached list cleared first. Every HTTP follow-up below is skipped when
                    // buildRequest returns null or the request is already queued.
                    MocaImpl.user.allContacts.clear();
                    String url = map.get("url");
                    if (!TextUtils.isEmpty(url)) {
                        HttpRequest request = RequestBuilder.buildRequest(RequestType.GET_ALL_CONTACTS, url);
                        if (request != null && !request.queued) {
                            RequestQueue.getInstance().enqueue(request);
                        }
                    }
                }
                return;
            }

            case SYNC_CONTACTS: {
                if (success) {
                    String url = map.get("url");
                    // With a URL the sync result is downloaded. Without one the sync is finished,
                    // so the pending sync time is committed and the profile saved.
                    if (!TextUtils.isEmpty(url)) {
                        HttpRequest request = RequestBuilder.buildRequest(RequestType.SYNC_ALL_CONTACTS, url);
                        if (request != null && !request.queued) {
                            RequestQueue.getInstance().enqueue(request);
                        }
                        return;
                    }
                    MocaImpl.user.setContactSyncTime(MocaImpl.user.pendingSyncTime);
                    session.saveProfile();
                }
                return;
            }

            case GET_PRESENCE_CONTACTS: {
                if (success) {
                    String url = map.get("uploadurl");
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    HttpRequest request = RequestBuilder.buildRequest(RequestType.GET_CONTACTS_PRESENCE, url);
                    if (request != null && !request.queued) {
                        RequestQueue.getInstance().enqueue(request);
                    }
                }
                return;
            }

            case GET_CONTACTS_LOCATION: {
                if (success) {
                    String url = map.get("uploadurl");
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    HttpRequest request = RequestBuilder.buildRequest(RequestType.GET_CONTACTS_LOCATION, url);
                    if (request != null && !request.queued) {
                        RequestQueue.getInstance().enqueue(request);
                    }
                }
                return;
            }

            case GET_ALL_RECORDINGS: {
                if (success) {
                    String url = map.get("uploadurl");
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    HttpRequest request = RequestBuilder.buildRequest(RequestType.GET_ALL_RECORDINGS, url);
                    if (request != null && !request.queued) {
                        RequestQueue.getInstance().enqueue(request);
                    }
                }
                return;
            }

            case CALL_LOG: {
                // The payload holds a single log, so it is wrapped as
                // <root><calllogs>…</calllogs></root> for the list parser. Only a result of
                // exactly one entry is reported, flagged as live.
                List<MocaSettings.MOCA_CALL_LOG> logs = XmlParser.parseCallLogs(type,
                        XmlUtil.wrapElement("root", XmlUtil.wrapElement("calllogs", message)));
                if (logs.size() == 1) {
                    MocaSettings.MOCA_CALL_LOG log = logs.get(0);
                    log.isLive = true;
                    listener.onCallLog(log);
                }
                return;
            }

            case CALL_LOGS: {
                if (success) {
                    String url = map.get("uploadurl");
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    HttpRequest request = RequestBuilder.buildRequest(RequestType.CALL_LOGS, url);
                    if (request != null && !request.queued) {
                        RequestQueue.getInstance().enqueue(request);
                    }
                }
                return;
            }

            case NOTIFY:
                // Notices carry many sub-types; values is null so handleMessage parses the payload
                // again in its own mode.
                handleMessage(type, message, map, null, info);
                return;

            case GROUPS:
            case GET_GROUPS: {
                List<MOCA_GROUP_CONTACT> groups;
                boolean addParty;
                // GET_GROUPS responses feed the "addgroup" path of handleGetGroupMsg and GROUPS
                // notices the "addparty" path, each with its own parser.
                if (type == MocaCommon.ServerCommand.GET_GROUPS) {
                    addParty = false;
                    groups = XmlParser.parseGroups(type, message);
                } else {
                    addParty = true;
                    groups = XmlParser.parseGroupElements(type, message);
                }
                handleGetGroupMsg(addParty ? "addparty" : "addgroup", groups, when);
                return;
            }

            case CREATE_GROUP: {
                String groupId = map.get("groupid");
                String groupName = ValueParser.decodeValue(map.get("groupname"));
                if (success) {
                    // A group already stored ends handling here, so the owner row, callbacks and
                    // invitations are not repeated.
                    if (GroupTable.getInstance().getGroup(groupId) != null) {
                        return;
                    }
                    GroupRecord group = new GroupRecord();
                    group.gid = groupId;
                    group.name = groupName;
                    group.owner = MocaImpl.user.getSipAddress();
                    GroupTable.getInstance().insert(group);

                    List<String> members = MemberTable.getInstance().getUsernames(groupId);
                    // If this account is already a member, handling stops before the callback and
                    // before the invitations below.
                    if (members != null && members.contains(MocaImpl.user.getSipAddress())) {
                        return;
                    }

                    GroupMemberRecord owner = new GroupMemberRecord();
                    owner.gid = groupId;
                    owner.rUsername = MocaImpl.session.getSipAddress();
                    owner.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                    MemberTable.getInstance().insert(owner);

                    listener.onCreatedGroup(groupId, groupName, success);
                    session.sendGroupContacts();
                    MOCA_IM im = createLocalIm(null, groupId,
                            "<b>You</b> have created <b>" + groupName + "</b> conversation", when);
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                } else {
                    listener.onCreatedGroup(groupId, groupName, success);
                }

                if (success) {
                    List<String> participants = new ArrayList<>();
                    String participantString = map.get("participants");
                    if (!TextUtils.isEmpty(participantString)) {
                        participants = ValueParser.splitList(participantString, true);
                    }
                    // Each participant is invited with one shared transaction id, "tid_" + count +
                    // "_" + a new id, so three participants share "tid_3_" plus that id; the
                    // ADD_CONTACT responses use it to merge their information messages. Name, type
                    // and email come from the contact table, falling back to the number,
                    // "username" and "".
                    if (participants != null && participants.size() != 0) {
                        String transactionId = "tid_" + participants.size() + "_" + ValueParser.newId();
                        for (String mobileNo : participants) {
                            ContactRecord contact = ContactTable.getInstance().getContact(mobileNo);
                            String displayName = contact != null ? contact.displayName : mobileNo;
                            String contactType = contact != null ? contact.type : "username";
                            String email = contact != null ? contact.email : "";
                            MocaMessageBuilder.sendAddContact(mobileNo, ValueParser.escape(displayName), contactType,
                                    email, groupId, ValueParser.escape(groupName), true, transactionId);
                        }
                    }
                }
                return;
            }

            case RENAME_GROUP: {
                String groupId = map.get("groupid");
                String newGroupName = ValueParser.decodeValue(map.get("newgroupname"));
                // A failed rename only reaches the listener; the stored name and history stay
                // unchanged.
                if (success) {
                    ContentValues cv = new ContentValues();
                    cv.put(GroupTable.GroupColumn.Name.name(), newGroupName);
                    GroupTable.getInstance().updateGroup(cv, groupId);
                    MOCA_IM im = createLocalIm(null, groupId,
                            "<b>You</b> have renamed the conversation to <b>" + newGroupName + "</b>", when);
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                }
                listener.onRenamedGroup(groupId, newGroupName, success);
                return;
            }

            case EXIT_FROM_GROUP:
                // The success flag becomes the isLeader argument of exitGroup and deleteGroup, so
                // only a successful response removes local data.
                exitGroup(map.get("groupid"), success, when);
                return;

            case DELETE_GROUP:
                deleteGroup(map.get("groupid"), success);
                return;

            case DELETE_CONTACT_FROM_GROUP: {
                String groupId = map.get("groupid");
                String contactUser = map.get("contactusername");
                // removed is true only when the server accepted and a member row was actually
                // deleted. The information message needs both, so a repeated response adds no
                // second message.
                boolean removed = success && MemberTable.getInstance().deleteMember(groupId, contactUser);
                listener.onContactDeletedFromGroup(groupId, contactUser, success);
                if (success && removed) {
                    String text = "<b>You</b> have removed <b>" + ContactTable.getInstance().getDisplayName(contactUser)
                            + "</b> from this conversation";
                    MOCA_IM im = createLocalIm(null, groupId, text, when);
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                }
                return;
            }

            case CHANGE_GROUP_ROLE: {
                if (success) {
                    String groupId = map.get("groupid");
                    String contactUser = map.get("contactusername");
                    // A missing role defaults to the participant ordinal. The number indexes
                    // MOCA_GROUP_ROLE.values(), so a value outside the enum throws after the row
                    // was already updated, and ParseMessageTask drops the rest.
                    int role = ValueParser.parseInt(map.get("role"), MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal());
                    ContentValues cv = new ContentValues();
                    cv.put(MemberTable.MemberColumn.Role.name(), role);
                    MemberTable.getInstance().updateMember(cv, groupId, contactUser);
                    listener.onChangeGroupRole(groupId, contactUser, MOCA_GROUP_ROLE.values()[role]);
                    notifyModeratorChange(true, groupId, contactUser, role, when);
                }
                return;
            }

            case ENABLE_GROUP:
            case DISABLE_GROUP: {
                String groupId = map.get("groupid");
                String fromUser = map.get("fromuser");
                if (success) {
                    // Only success changes the stored flag; a failure is reported as "fail".
                    boolean enabled = type == MocaCommon.ServerCommand.ENABLE_GROUP;
                    GroupTable.getInstance().setEnabled(groupId, enabled);
                    listener.onChangeGroupStatus(groupId, fromUser, enabled ? "enabled" : "disabled");
                    return;
                }
                listener.onChangeGroupStatus(groupId, fromUser, "fail");
                return;
            }

            case GET_CUSTOM_PICTURE:
            case GET_GROUP_PICTURE: {
                String picData = map.get("picdata");
                // Picture answers with data start an HTTP download; custom and group pictures
                // differ only in request type.
                if (success && !TextUtils.isEmpty(picData)) {
                    RequestType requestType;
                    String[] args;
                    if (type == MocaCommon.ServerCommand.GET_CUSTOM_PICTURE) {
                        requestType = RequestType.GET_CUSTOM_PICTURE;
                        args = new String[]{picData};
                    } else {
                        requestType = RequestType.GET_GROUP_PICTURE;
                        args = new String[]{picData};
                    }
                    HttpRequest request = RequestBuilder.buildRequest(requestType, args);
                    if (request != null && !request.queued) {
                        RequestQueue.getInstance().enqueue(request);
                    }
                }
                return;
            }

            case GET_CUSTOM_PICTURE_OLD:
                // success is passed as ignoreStatus, which makes handleCustomPicture return at
                // once on failure.
                handleCustomPicture(success, false, map);
                return;

            case DELETE_CUSTOM_PICTURE: {
                // The own picture path is worked out first so the listener receives it on failure
                // too.
                String path = FileUtils.getCustomPicsPath(true);
                if (success) {
                    FileUtils.deleteFile(path);
                    MocaImpl.user.picturePath = null;
                    ContentValues cv = new ContentValues();
                    cv.put(UserDatabase.Column.Picture.name(), "");
                    UserDatabase.getInstance().update(cv, MocaImpl.user.getSipAddress());
                }
                listener.onProfilePictureChanged(path, success);
                return;
            }

            case DELETE_GROUP_PICTURE: {
                String groupId = map.get("groupid");
                // The local group picture is deleted whatever the outcome, and the listener gets
                // the outcome.
                if (!TextUtils.isEmpty(groupId)) {
                    FileUtils.deleteFile(FileUtils.getCustomPicGPath(groupId, true));
                    listener.onGroupPictureChanged(groupId, null, success);
                }
                return;
            }

            case GET_GROUP_PICTURE_OLD:
                handleCustomPicture(success, true, map);
                return;

            case PRESENCE:
                // value is the presence and statusmsg the status message; updateProfile writes
                // only the fields that changed.
                if (success) {
                    updateProfile(map.get("value"), map.get("statusmsg"));
                }
                return;

            case MYSTATUS: {
                String statusId = map.get("statusid");
                // Only a status post still stored is updated: Sent on success, UiFailed otherwise.
                if (MessageTable.getInstance().findBySid(statusId) != null) {
                    ContentValues cv = new ContentValues();
                    MOCA_DIRECTION_STATUS newStatus = success ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.UiFailed;
                    cv.put(MessageTable.MessageColumn.Status.name(), newStatus.ordinal());
                    MessageTable.getInstance().update(cv, statusId);
                    listener.onMyStatusUpdate(statusId, success);
                }
                return;
            }

            case CONTACT_STATUS:
                handleContactStatus(false, message);
                return;

            case LIKE_MYSTATUS_MESSAGE: {
                String statusId = map.get("statusid");
                String isLike = map.get("islike");
                String username = map.get("username");
                // islike defaults to true when missing.
                boolean like = ValueParser.parseBool(isLike, true);
                String title = null;
                String likedBy = null;
                String dislikedBy = null;
                MyStatusRecord record;
                if (success && (record = MessageTable.getInstance().findBySid(statusId)) != null) {
                    title = record.caption;
                    boolean insertNew = true;
                    HashMap<String, List<LikeEntry>> likes = StatusMoreInfoStore.getInstance().queryBySidAndType(statusId,
                            MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.LikeOrDislike);
                    // Stored like or dislike entries for this status are flipped when the new
                    // value differs, and any such entry prevents a new insert. The update is keyed
                    // by status id, so it rewrites the type of every entry stored for that status.
                    // A flip reports neither likedBy nor dislikedBy; only a new entry names the
                    // user.
                    if (likes != null && likes.size() != 0) {
                        List<LikeEntry> list = likes.get(statusId);
                        if (list != null && list.size() != 0) {
                            for (LikeEntry entry : list) {
                                switch (entry.type) {
                                    case Like:
                                        if (!like) {
                                            ContentValues cv = new ContentValues();
                                            cv.put(StatusMoreInfoStore.StatusColumn.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal());
                                            StatusMoreInfoStore.getInstance().update(cv, statusId);
                                        }
                                        break;
                                    case Dislike:
                                        if (like) {
                                            ContentValues cv = new ContentValues();
                                            cv.put(StatusMoreInfoStore.StatusColumn.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal());
                                            StatusMoreInfoStore.getInstance().update(cv, statusId);
                                        }
                                        break;
                                    default:
                                        // Entries of other types are skipped without clearing
                                        // insertNew.
                                        continue;
                                }
                                insertNew = false;
                            }
                        }
                    }
                    if (insertNew) {
                        LikeEntry entry = new LikeEntry();
                        entry.sid = statusId;
                        entry.rUsername = username;
                        entry.time = System.currentTimeMillis();
                        if (like) {
                            entry.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like;
                            likedBy = username;
                        } else {
                            entry.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike;
                            dislikedBy = username;
                        }
                        StatusMoreInfoStore.getInstance().insert(entry);
                    }
                }
                listener.onReceivedMyStatusLikeDislikeInfo(title, statusId, likedBy, dislikedBy, success);
                return;
            }

            case GET_MYSTATUS_LIKEDISLIKE_DETAILS: {
                String statusId = map.get("statusid");
                String likedMobiles = map.get("likedmobiles");
                String dislikedMobiles = map.get("dislikedmobiles");
                MyStatusRecord record = MessageTable.getInstance().findBySid(statusId);
                String title = record != null ? record.caption : null;
                listener.onReceivedMyStatusLikeDislikeInfo(title, statusId, likedMobiles, dislikedMobiles, success);
                return;
            }

            case UPDATE_VIEW_FOR_MYSTATUS: {
                String statusId = map.get("statusid");
                String username = map.get("username");
                // views is 0 when missing or unreadable, and the listener gets that number even
                // when nothing was stored.
                int views = ValueParser.parseInt(map.get("views"), 0);
                MyStatusRecord record;
                String title;
                if (success && (record = MessageTable.getInstance().findBySid(statusId)) != null) {
                    title = record.caption;
                    ContentValues cv = new ContentValues();
                    cv.put(MessageTable.MessageColumn.ViewCount.name(), views);
                    MessageTable.getInstance().update(cv, statusId);
                } else {
                    title = null;
                }
                listener.onReceivedMyStatusViewCount(title, statusId, views, success);
                return;
            }

            case GET_MYSTATUS_VIEWED_TS: {
                String statusId = map.get("statusid");
                String username = map.get("username");
                // The record may be null and is passed to MOCA_MYSTATUS_INFO as it is.
                MyStatusRecord record = MessageTable.getInstance().findBySid(statusId);
                MOCA_MYSTATUS_INFO statusInfo = new MOCA_MYSTATUS_INFO(record);
                listener.onReceivedMyStatusViewDetails(statusInfo, success);
                return;
            }

            case DELETE_MYSTATUS_MESSAGE: {
                String statusId = map.get("statusid");
                String username = map.get("username");
                if (success) {
                    MyStatusRecord record = MessageTable.getInstance().findBySid(statusId);
                    if (record != null) {
                        // hasFile decides whether the file row is removed along with the status.
                        deleteMyStatus(statusId, record.hasFile());
                    }
                }
                listener.onReceivedMyStatusDelete(username, statusId, success);
                return;
            }

            case IM:
            case GROUP_IM: {
                // Three shapes share this case: a message from another user, a copy of one this
                // account sent (possibly from another device), and a bare server acknowledgement
                // without fromuser.
                String imId = map.get("imid");
                if (success) {
                    String fromUser = map.get("fromuser");
                    String groupId = map.get("groupid");
                    // One-to-one messages from a sender that isPendingCall accepts are deleted on
                    // the server at once and never stored.
                    if (TextUtils.isEmpty(groupId) && isPendingCall(fromUser)) {
                        MocaMessageBuilder.sendDeleteIm(imId, fromUser, "", false);
                        return;
                    }
                    String ttl = map.get("ttl");
                    if (!TextUtils.isEmpty(fromUser)) {
                        String text = map.get("msg");
                        if (TextUtils.isEmpty(text)) {
                            text = map.get("text");
                        }
                        if (text == null) {
                            text = "";
                        }
                        if (groupId == null) {
                            groupId = "";
                        }
                        MOCA_IM im;
                        // The sender is this account: either the echo of a message sent here or a
                        // copy of one sent elsewhere.
                        if (MocaImpl.isOwnId(fromUser)) {
                            ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                            if (record != null) {
                                // Already Sent means this echo was handled before; returning here
                                // also skips the auto-delete scheduling below.
                                if (record.status == MOCA_DIRECTION_STATUS.Sent) {
                                    return;
                                }
                                // The stored ttl replaces the payload's value.
                                ttl = record.ttl;
                                ContentValues cv = new ContentValues();
                                cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                                MessageDatabase.getInstance().updateMessage(cv, imId);
                                if (!TextUtils.isEmpty(groupId)) {
                                    listener.onSentGroupIM(groupId, imId, "success");
                                } else {
                                    listener.onSentIM(fromUser, imId, "success");
                                }
                            } else if (!TextUtils.isEmpty(text)) {
                                // message sent from another device of this user
                                String toUser = map.get("touser");
                                long timestamp = ValueParser.parseLong(map.get("timestamp"), -1L);
                                // The server timestamp is used when present, otherwise when.
                                long time = timestamp != -1L ? timestamp : when;
                                ImRecord sent = new ImRecord();
                                sent.imId = imId;
                                sent.message = text;
                                sent.isReceived = false;
                                ContactModel.logRecord(TAG + "->" + type, true, sent);
                                sent.type = MOCA_IM_TYPE.Text;
                                sent.time = time;
                                sent.status = MOCA_DIRECTION_STATUS.Sent;
                                sent.ttl = ttl;
                                // Group copies keep the sender as peer; one-to-one copies are
                                // filed under touser and dropped when it is missing.
                                if (!TextUtils.isEmpty(groupId)) {
                                    sent.gid = groupId;
                                    sent.rUsername = fromUser;
                                    if (TextUtils.isEmpty(groupId)) {
                                        return;
                                    }
                                } else {
                                    if (TextUtils.isEmpty(toUser)) {
                                        return;
                                    }
                                    sent.rUsername = toUser;
                                }
                                // Only a newly inserted row is reported; when insertMessage
                                // returns false nothing is said.
                                if (MessageDatabase.getInstance().insertMessage(false, sent)) {
                                    im = new MOCA_IM(sent, true);
                                    im.isFcm = fcm;
                                    // Stored text may be compressed; the callback copy is unpacked
                                    // first, while the stored row keeps its compressed form.
                                    if (im.isCompressed) {
                                        im.isCompressed = false;
                                        im.message = ValueParser.unpackMessage(im.message);
                                    }
                                    if (TextUtils.isEmpty(groupId)) {
                                        listener.onReceivedIM(toUser, imId, im);
                                    } else {
                                        listener.onReceivedGroupIM(groupId, imId, im);
                                    }
                                }
                            }
                        } else {
                            // Message from another user: stored as Received both in status and
                            // local status, timestamped like the copies above.
                            long timestamp = ValueParser.parseLong(map.get("timestamp"), -1L);
                            long time = timestamp == -1L ? when : timestamp;
                            ImRecord received = new ImRecord();
                            received.fill(imId, groupId, fromUser, text, time, ttl);
                            received.status = MOCA_DIRECTION_STATUS.Received;
                            received.localStatus = MOCA_DIRECTION_STATUS.Received;
                            received.isReceived = true;
                            ContactModel.logRecord(TAG + "->" + type, true, received);
                            if (MessageDatabase.getInstance().insertMessage(false, received)) {
                                im = new MOCA_IM(received, true);
                                im.isFcm = fcm;
                                if (im.isCompressed) {
                                    im.isCompressed = false;
                                    im.message = ValueParser.unpackMessage(im.message);
                                }
                                if (TextUtils.isEmpty(groupId)) {
                                    listener.onReceivedIM(fromUser, imId, im);
                                } else {
                                    listener.onReceivedGroupIM(groupId, imId, im);
                                }
                            }
                        }
                    } else {
                        // Acknowledgement: the stored message becomes Sent, and an empty fromUser
                        // falls back to the stored peer. Unknown ids are ignored.
                        ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                        if (record != null) {
                            ttl = record.ttl;
                            ContentValues cv = new ContentValues();
                            cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                            MessageDatabase.getInstance().updateMessage(cv, imId);
                            if (TextUtils.isEmpty(groupId)) {
                                if (TextUtils.isEmpty(fromUser)) {
                                    fromUser = record.rUsername;
                                }
                                listener.onSentIM(fromUser, imId, "success");
                            } else {
                                listener.onSentGroupIM(groupId, imId, "success");
                            }
                        }
                    }
                    // A non-empty ttl starts the one-to-one auto-delete timer; setAutoDelete reads
                    // the ttl of the stored record, not the payload.
                    if (!TextUtils.isEmpty(ttl)) {
                        setAutoDelete(imId, null);
                    }
                    return;
                }
                // Failure: a stored message is marked UiFailed and reported to whichever
                // conversation it belongs to.
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                if (record != null) {
                    ContentValues cv = new ContentValues();
                    cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
                    MessageDatabase.getInstance().updateMessage(cv, imId);
                    if (!TextUtils.isEmpty(record.gid)) {
                        listener.onSentGroupIM(record.gid, imId, "fail");
                        return;
                    }
                    listener.onSentIM(record.rUsername, imId, "fail");
                }
                return;
            }

            case IM_TYPING_STATUS:
            case GROUP_IM_TYPING_STATUS: {
                String fromUser = map.get("fromuser");
                // Typing notices without a sender or from this account are ignored, and so are
                // one-to-one ones from a sender isPendingCall accepts.
                if (TextUtils.isEmpty(fromUser) || MocaImpl.isOwnId(fromUser)) {
                    return;
                }
                String groupId = map.get("groupid");
                boolean typing = ValueParser.parseBool(map.get("msgtyping"), false);
                if (!TextUtils.isEmpty(groupId)) {
                    listener.onReceiveIMGroupTypingStatus(groupId, fromUser, typing);
                    return;
                }
                if (!isPendingCall(fromUser)) {
                    listener.onReceiveIMTypingStatus(fromUser, typing);
                }
                return;
            }

            case IM_EDIT: {
                // Only stored one-to-one messages are edited; edits of group messages return
                // without effect.
                String imId = map.get("imid");
                String fromUser = map.get("fromuser");
                if (success) {
                    ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                    if (record != null) {
                        MOCA_IM im = new MOCA_IM(record, true);
                        ContentValues cv = new ContentValues();
                        if (TextUtils.isEmpty(record.gid)) {
                            if (!TextUtils.isEmpty(fromUser)) {
                                // The edited text is stored as received with the compressed flag
                                // set, then unpacked only in the callback copy.
                                im.message = map.get("msg");
                                im.isCompressed = true;
                                AppLogger.logMessage(TAG + "=>IM_EDIT", "" + im);
                                im.lastEditTime = when;
                                cv.put(MessageDatabase.Column.IsCompressed.name(), im.isCompressed);
                                cv.put(MessageDatabase.Column.Message.name(), im.message);
                                cv.put(MessageDatabase.Column.LastEditTime.name(), im.lastEditTime);
                                // An own edit of a message the peer already read re-reports the
                                // read and keeps the status; otherwise the status returns to Sent.
                                // An edit by the peer sets Received.
                                if (MocaImpl.isOwnId(fromUser)) {
                                    if (record.status == MOCA_DIRECTION_STATUS.Read) {
                                        listener.onReceivedIMRead(record.rUsername, imId, false);
                                    } else {
                                        cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                                    }
                                } else {
                                    cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Received.ordinal());
                                }
                                MessageDatabase.getInstance().updateMessage(cv, imId);
                                if (im.isCompressed) {
                                    im.isCompressed = false;
                                    im.message = ValueParser.unpackMessage(im.message);
                                }
                                listener.onReceivedEditIM(record.rUsername, imId, im);
                                return;
                            }
                            // No fromuser: a plain acknowledgement of the own edit, confirmed to
                            // the listener as sent.
                            if (record.status == MOCA_DIRECTION_STATUS.Read) {
                                listener.onReceivedIMRead(record.rUsername, imId, false);
                            } else {
                                cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                                MessageDatabase.getInstance().updateMessage(cv, imId);
                            }
                            listener.onSentIM(record.rUsername, imId, "success");
                        }
                        return;
                    }
                }
                return;
            }

            case DELETE_IM: {
                String imId = map.get("imid");
                // The push flag becomes deleteIm's delay flag, fromuser its sender override, and
                // success decides whether rows and files are actually removed.
                deleteIm(fcm, map.get("fromuser"), imId, null, success);
                return;
            }

            case DELETE_IM_BY_CONTACT: {
                String contactUser = map.get("contactusername");
                // "clear" versus any other action is only passed on; locally both remove every
                // one-to-one message of the contact.
                boolean clear = ValueParser.orEmpty(map.get("action")).equals("clear");
                if (success) {
                    List<ImRecord> records = MessageDatabase.getInstance().getP2pMessages(contactUser);
                    if (records != null && records.size() != 0) {
                        List<String> imIds = new ArrayList<>();
                        for (ImRecord record : records) {
                            imIds.add(record.imId);
                        }
                        MessageDatabase.getInstance().deleteMessages(imIds);
                    }
                }
                listener.onDeleteIMByContact(contactUser, clear, success);
                return;
            }

            case SET_IM_AS_FAVOURITE: {
                String imId = map.get("imid");
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                String mobileNo = null;
                String groupId = null;
                // An unknown message is reported with null peer and group; only stored messages
                // are updated, and only on success.
                if (record != null) {
                    if (!TextUtils.isEmpty(record.gid)) {
                        groupId = record.gid;
                    } else {
                        mobileNo = record.rUsername;
                    }
                    if (success) {
                        MessageDatabase.getInstance().setFavourite(imId, true);
                    }
                }
                if (!TextUtils.isEmpty(groupId)) {
                    listener.onStarGroupIM(groupId, imId, "add", success);
                    return;
                }
                listener.onStarIM(mobileNo, imId, "add", success);
                return;
            }

            case REMOVE_IM_AS_FAVOURITE: {
                String imId = map.get("imid");
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                String mobileNo = null;
                String groupId = null;
                if (record != null) {
                    if (!TextUtils.isEmpty(record.gid)) {
                        groupId = record.gid;
                    } else {
                        mobileNo = record.rUsername;
                    }
                    if (success) {
                        MessageDatabase.getInstance().setFavourite(imId, false);
                    }
                }
                if (!TextUtils.isEmpty(groupId)) {
                    listener.onStarGroupIM(groupId, imId, "remove", success);
                    return;
                }
                listener.onStarIM(mobileNo, imId, "remove", success);
                return;
            }

            case LIKE_MESSAGE: {
                String imId = map.get("imid");
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                String groupId = null;
                String mobileNo = null;
                if (record != null) {
                    if (!TextUtils.isEmpty(record.gid)) {
                        groupId = record.gid;
                    } else {
                        mobileNo = record.rUsername;
                    }
                }
                // LIKE_MESSAGE always reports a like; the peer or group comes from the stored
                // message.
                listener.onReceivedLikeDislikeInfo(mobileNo, groupId, imId, true, success);
                return;
            }

            case GET_LIKE_DISLIKE_DETAILS: {
                String imId = map.get("imid");
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                String groupId;
                ArrayList<String> liked;
                ArrayList<String> disliked;
                // The liked and disliked lists are parsed only for stored messages; otherwise all
                // three values are null.
                if (record != null) {
                    String likedMobiles = map.get("likedmobiles");
                    String dislikedMobiles = map.get("dislikedmobiles");
                    liked = ValueParser.splitList(likedMobiles, true);
                    disliked = ValueParser.splitList(dislikedMobiles, true);
                    groupId = record.gid;
                } else {
                    groupId = null;
                    liked = null;
                    disliked = null;
                }
                listener.onReceivedLikeDislikeInfo(groupId, imId, liked, disliked, success);
                return;
            }

            case RECALL_IM:
                // success becomes recallIm's isIndividual flag and username its group argument. On
                // success the stored message is recalled; on failure the listener gets an empty
                // chat id, the username and "false".
                recallIm(map.get("username"), map.get("imid"), success);
                return;

            case REVIEW: {
                String imId = map.get("imid");
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                // The review is recorded as submitted by this account on success; a failure is
                // reported as UiFailed and nothing is stored.
                if (record != null) {
                    if (success) {
                        MessageDatabase.getInstance().updateReviewStatus(imId, MocaSettings.ReviewStatus.Submitted,
                                MocaImpl.user.getSipAddress());
                        listener.onReceivedReviewIM(record.gid, record.rUsername, record.imId,
                                MocaImpl.user.getSipAddress(), MocaSettings.ReviewStatus.Submitted);
                        return;
                    }
                    listener.onReceivedReviewIM(record.gid, record.rUsername, record.imId, MocaImpl.session.getSipAddress(),
                            MocaSettings.ReviewStatus.UiFailed);
                }
                return;
            }

            case WBIM:
            case GROUP_WBIM: {
                String groupId = map.get("groupid");
                String fromUser = map.get("fromuser");
                // Whiteboard messages are ignored when sent by this account, when both sender and
                // group are missing, or when a one-to-one one comes from a sender isPendingCall
                // accepts. Nothing is stored; the whiteboard session is joined before the listener
                // is told.
                if (!MocaImpl.isOwnId(fromUser)
                        && (!TextUtils.isEmpty(fromUser) || !TextUtils.isEmpty(groupId))
                        && (!TextUtils.isEmpty(groupId) || !isPendingCall(fromUser))) {
                    String imId = map.get("imid");
                    String msg = map.get("msg");
                    String ttl = map.get("ttl");
                    MOCA_IM im = new MOCA_IM();
                    im.imId = imId;
                    im.gid = groupId;
                    im.mobileno = fromUser;
                    im.message = msg;
                    im.ttl = ttl;
                    im.status = MOCA_DIRECTION_STATUS.Received;
                    im.isReceived = true;
                    String wbGuid = MocaSettings.MocaWbSession.GUID(groupId, fromUser);
                    if (TextUtils.isEmpty(groupId)) {
                        session.joinWhiteboard(false, false, fromUser, wbGuid);
                    } else {
                        session.joinWhiteboard(false, true, groupId, wbGuid);
                    }
                    if (TextUtils.isEmpty(groupId)) {
                        listener.onReceivedWBIM(wbGuid, fromUser, imId, im);
                        return;
                    }
                    listener.onReceivedGroupWBIM(wbGuid, groupId, imId, im);
                }
                return;
            }

            case GET_KEY_FOR_MEDIA: {
                String ftStatus = "init";
                String fileId = map.get("fileid");
                FileTransferInfo transfer = CallRegistry.findFileTransfer(fileId);
                if (transfer == null) {
                    return;
                }
                // The transfer handler is started, and the token and URL are set, before
                // FileTransferManager.enqueueTransfer is called.
                if (success) {
                    startFtHandler();
                    transfer.setToken(map.get("token"));
                    transfer.setUrl(map.get("url"));
                    if (FileTransferManager.enqueueTransfer(transfer)) {
                        CallRegistry.notifyTransfer(null, "ft_start", fileId);
                    } else {
                        ftStatus = "failed";
                    }
                } else {
                    ftStatus = "failed";
                }
                // Picture transfers report only failures, and only when removeFileTransfer found
                // the transfer, so a second failure for the same transfer is not reported again.
                if (transfer.customPicture) {
                    if (ftStatus.equals("failed") && CallRegistry.removeFileTransfer(transfer.getFileId())) {
                        if (transfer.isGroupPicture()) {
                            listener.onGroupPictureChanged(transfer.getGroupId(), null, false);
                            return;
                        }
                        listener.onProfilePictureChanged(null, false);
                    }
                    return;
                }
                // Temporary transfers have no rows. Others record a failure in both tables, or
                // store the URL the server issued.
                if (!transfer.isTemporary()) {
                    if (ftStatus.equals("failed")) {
                        if (MessageDatabase.getInstance().getMessage(fileId) != null) {
                            ContentValues cv = new ContentValues();
                            cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
                            MessageDatabase.getInstance().updateMessage(cv, fileId);
                        }
                        if (FileTable.getInstance().getFile(fileId) != null) {
                            ContentValues cv = new ContentValues();
                            cv.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Failed.ordinal());
                            FileTable.getInstance().update(cv, fileId);
                        }
                    } else if (FileTable.getInstance().getFile(fileId) != null) {
                        ContentValues cv = new ContentValues();
                        cv.put(FileTable.FileColumn.Url.name(), transfer.getUrl());
                        FileTable.getInstance().update(cv, fileId);
                    }
                }
                // The file size is narrowed to int for the callback.
                listener.onFileStatus(transfer.getGroupId(), transfer.getMobileNo(), transfer.getFileId(),
                        transfer.getFileName(), ftStatus, (int) transfer.getFileSize(), transfer.getFileType());
                // A failed transfer is forgotten together with its resend info.
                if (ftStatus.equals("failed")) {
                    CallRegistry.removeFileTransfer(transfer.getFileId());
                    CallRegistry.removeResendInfo(fileId);
                }
                return;
            }

            case MEDIA:
            case GROUP_MEDIA:
                // Media notices matter only on success; GROUP_MEDIA sets the group flag.
                if (success) {
                    handleFileRequest(map, type == MocaCommon.ServerCommand.GROUP_MEDIA);
                }
                return;

            case CALL: {
                // CALL runs in four steps: normalise the status, decide whether it may proceed,
                // create the call for a new request, then update the call and report according to
                // its resulting state.
                String callId = map.get("callid");
                String callUser = map.get("username");
                String mediaType = ValueParser.orEmpty(map.get("sessiontype"));
                String callStatus = ValueParser.orEmpty(map.get("sessionstatus"));
                if (callStatus.equals("request")) {
                    String callType = ValueParser.orEmpty(map.get("calltype"));
                    // Device-switch requests are handled as transfers, with a "switchdevice" key
                    // left in map for the later steps.
                    if (callType.equals("switchdevice")) {
                        callType = "transfer";
                        map.put("calltype", "transfer");
                        map.put("switchdevice", "");
                    }
                    String referCallId = ValueParser.orEmpty(map.get("refercallid"));
                    // A transfer whose referenced call is unknown here is ignored.
                    if (callType.equals("transfer") && !TextUtils.isEmpty(referCallId)
                            && CallRegistry.findCall(referCallId) == null) {
                        return;
                    }
                }

                // A "$$video" suffix marks the video leg of a call: "c1$$video" with "active"
                // becomes call "c1" with "videoadded", and with "failed" becomes "addvideofailed".
                if ((callStatus.equals("active") || callStatus.equals("failed")) && callId.endsWith("$$video")) {
                    callId = callId.replace("$$video", "");
                    if (callStatus.equals("active")) {
                        callStatus = "videoadded";
                    } else {
                        callStatus = "addvideofailed";
                    }
                } else if (callStatus.contains("terminated")) {
                    // Termination statuses for unknown calls pass on unchanged and are dropped
                    // later for lack of a call.
                    if (CallRegistry.findCall(callId) != null) {
                        cancelPendingTerminated();
                        if (callStatus.equals("removeuiterminated")) {
                            return;
                        }
                        // The first "terminated" is held back for 45000 ms. Every occurrence of
                        // the status text in the payload is replaced by "nowuiterminated" for the
                        // replay, which is cancelled if the call goes active, the network drops or
                        // another termination arrives first.
                        if (callStatus.equals("terminated")) {
                            // the UI is told about the termination only after a delay
                            String delayed = message.replace(map.get("sessionstatus"), "nowuiterminated");
                            pendingTerminated = new DelayTerminatedMsg(callbackId, type, delayed);
                            handler.postDelayed(pendingTerminated, 45000L);
                            return;
                        }
                        // The replay becomes an ordinary termination from here on.
                        if (callStatus.equals("nowuiterminated")) {
                            map.put("sessionstatus", "terminated");
                            callStatus = "terminated";
                        }
                    }
                } else if (TextUtils.isEmpty(callStatus) && ValueParser.orEmpty(map.get("status")).equals("failure")) {
                    callStatus = "failed";
                }

                CallSession call = CallRegistry.findCall(callId);
                // Gate: decides whether this status may go on, given the call found for the id.
                switch (callStatus) {
                    case "request":
                    case "refer": {
                        // A caller that isPendingCall accepts is rejected at once.
                        if (!TextUtils.isEmpty(callUser) && isPendingCall(callUser)) {
                            MocaImpl.sdkInterface.CallReject(callId, callUser, "");
                            return;
                        }
                        String pendingCallId = CallRegistry.findPreInitId();
                        // A call still being set up here is ended first, and the new request then
                        // continues.
                        if (!TextUtils.isEmpty(pendingCallId)) {
                            handleCallEnd(pendingCallId, "");
                            break;
                        }
                        // When no further call can be taken, a request for a known call addressed
                        // to its own remote user ends that call as "forward"; anything else is
                        // rejected.
                        if (!CallRegistry.canAcceptCall()) {
                            CallSession existing = CallRegistry.findCall(callId);
                            String toUser = map.get("touser");
                            if (existing != null && existing.getRemoteUser().equals(toUser)) {
                                handleCallEnd(callId, "forward");
                            } else {
                                MocaImpl.sdkInterface.CallReject(callId, callUser, "");
                            }
                            return;
                        }
                        break;
                    }
                    case "transferring":
                        // The transfer marker lets CallTimeoutTask end the call if the transfer
                        // does not finish before the ring timer fires.
                        call.contactRecord = new MocaCommon.ContactRecord();
                        call.contactRecord.token = "MTRXTRANSFERRING";
                        setIncomingCallTimeout(callId, false, info);
                        listener.onReceivedCallTransferring(callId);
                        return;
                    case "transferred":
                        // A transfer completion for a call no longer present only shows a toast,
                        // then falls through so the native side ends the call too.
                        if (call == null) {
                            MocaImpl.showToast(map.containsKey("switchdevice")
                                    ? "Switch device completed" : "Call transferred");
                        }
                        // fall through
                    case "accept":
                    case "preactive":
                    case "active":
                        if (call == null) {
                            MocaImpl.sdkInterface.CallEnd(callId, "");
                            return;
                        }
                        break;
                    case "hold":
                    case "unhold":
                    case "pause":
                    case "resume":
                    case "mute":
                    case "unmute":
                    case "addvideo":
                    case "addvideofailed":
                    case "videoadded":
                    case "dropvideo":
                    case "videodropped":
                    case "networkvideodropped":
                    case "networkdropvideo":
                        // Media changes need a known, active call; for unknown calls the native
                        // side is told to end.
                        if (call == null) {
                            MocaImpl.sdkInterface.CallEnd(callId, "");
                            return;
                        }
                        if (!call.isActive()) {
                            return;
                        }
                        break;
                    case "terminated":
                    case "timeout":
                    case "noanswer":
                    case "busy":
                    case "reject":
                    case "end":
                    case "failed":
                    case "handoff":
                        if (call == null) {
                            return;
                        }
                        break;
                    case "conferencereject":
                        // Conference rejects go to the conference handler.
                        handleConferenceState(true, "reject", map, info);
                        break;
                    default:
                        return;
                }

                // New request: the call is created as video only for a "video" session type, and
                // tone audio is routed as for a first call when no other call existed. PSTN calls
                // keep their private IP.
                if (callStatus.equals("request") || callStatus.equals("refer")) {
                    int callCount = CallRegistry.count();
                    CallSession created = CallRegistry.createCall(callId, callUser,
                            mediaType.equalsIgnoreCase("video") ? "video" : "audio");
                    created.isPstn = map.containsKey("pstncall");
                    if (created.isPstn) {
                        created.privateIp = map.get("privateip");
                    }
                    session.audioRouter.routeToneAudio(callCount == 0, false, false);
                    call = created;
                }

                switch (callStatus) {
                    case "request":
                    case "refer":
                    case "accept":
                    case "preactive":
                    case "active":
                        // Normal progress: an active call clears any handoff and cancels a pending
                        // termination replay.
                        if (call.isActive()) {
                            call.handoffUser = null;
                            cancelPendingTerminated();
                        }
                        call.setStatus(callStatus);
                        break;
                    case "transferred":
                        return;
                    case "mute":
                    case "unmute":
                        // Changes made by this account change the call's own state; those of the
                        // remote side are only reported.
                        if (MocaImpl.isOwnId(callUser)) {
                            call.setMute(callStatus);
                            break;
                        }
                        if (callStatus.equals("mute")) {
                            listener.onReceivedRemoteMute(callId);
                            return;
                        }
                        listener.onReceivedRemoteUnMute(callId);
                        return;
                    case "hold":
                    case "unhold":
                        if (MocaImpl.isOwnId(callUser)) {
                            call.setHoldState(callStatus);
                            if (callStatus.equals("hold")) {
                                listener.onReceivedHold(callId);
                                break;
                            }
                            listener.onReceivedUnHold(callId);
                            break;
                        }
                        if (callStatus.equals("hold")) {
                            listener.onReceivedRemoteHold(callId);
                        } else {
                            listener.onReceivedRemoteUnHold(callId);
                        }
                        return;
                    case "pause":
                    case "resume":
                        if (MocaImpl.isOwnId(callUser)) {
                            call.setPause(callStatus);
                            break;
                        }
                        if (callStatus.equals("pause")) {
                            listener.onReceivedRemotePause(callId);
                        } else {
                            listener.onReceivedRemoteResume(callId);
                        }
                        return;
                    case "addvideo":
                    case "videoadded":
                    case "dropvideo":
                    case "videodropped":
                    case "networkvideodropped":
                    case "networkdropvideo":
                    case "addvideofailed": {
                        // Video states also switch the media type: only "addvideo" and
                        // "videoadded" make the call video. For video, a manager is created and
                        // enabled when local video starts; for audio, an existing manager stops
                        // and is removed.
                        call.setVideoStatus(callStatus);
                        call.setMediaType(!callStatus.equals("addvideo") && !callStatus.equals("videoadded")
                                ? "audio" : "video");
                        if (call.isVideo()) {
                            MocaVideoManager manager = MocaVideoManager.getOrCreate(true, callId);
                            if (manager != null && callStatus.contains("add") && call.isLocalVideo()) {
                                manager.setVideoEnabled(true);
                            }
                            break;
                        }
                        MocaVideoManager manager = MocaVideoManager.findInstance(callId);
                        if (manager != null) {
                            manager.setCapturing(true);
                            manager.setListener((OnMocaVideoListener) null);
                            manager.stopVideo(true, true);
                            MocaVideoManager.removeInstance(callId);
                        }
                        break;
                    }
                    case "terminated":
                    case "timeout":
                    case "noanswer":
                    case "busy":
                    case "reject":
                    case "end":
                    case "failed":
                        // Ending states stop the ring timer and clean up before the status is
                        // stored.
                        removeIncomingCallTimeout(callId);
                        session.endCallCleanup(callId, true);
                        // An outgoing call that ends without ever having been active is recorded
                        // as a timeout.
                        if (callStatus.equals("end") && call.isOutgoing()) {
                            if (call.getActiveTime() <= 0L) {
                                callStatus = "timeout";
                            }
                            call.setStatus(callStatus);
                            break;
                        }
                        if (callStatus.equals("failed") && call.isConference()) {
                            MocaImpl.sdkInterface.ConferenceEnd(callId, false, true);
                        }
                        call.setStatus(callStatus);
                        break;
                    case "handoff": {
                        // Handoff: "tryingtoreconnect" is reported; "failed" ends a conference
                        // outright or fails a normal call.
                        call.handoffUser = callUser;
                        String extra = ValueParser.orEmpty(map.get("extra"));
                        if (extra.equals("tryingtoreconnect")) {
                            listener.onReconnect(callId, true, extra);
                            break;
                        }
                        if (extra.equals("failed")) {
                            if (call.isConference()) {
                                listener.onReconnect(callId, false, "failed");
                                MocaImpl.sdkInterface.ConferenceEnd(callId, false, true);
                                map.put("confid", callId);
                                handleConferenceState(true, "end", map, info);
                                return;
                            }
                            removeIncomingCallTimeout(callId);
                            session.endCallCleanup(callId, true);
                            call.setStatus("failed");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Reporting follows the state the call ended up in, not the raw status.
                switch (call.getState()) {
                    case Request: {
                        // Every incoming request starts the ring timer.
                        setIncomingCallTimeout(callId, false, info);
                        String callType = ValueParser.orEmpty(map.get("calltype"));
                        String referCallId = ValueParser.orEmpty(map.get("refercallid"));
                        boolean switchDevice = map.containsKey("switchdevice");
                        if (callType.equals("transfer")) {
                            // Refer leg of a transfer: the call gets a new id, the ring timer
                            // moves to that id, and the referrer is shown, decoded when this is a
                            // device switch.
                            if (callStatus.equals("refer")) {
                                call.contactRecord = new MocaCommon.ContactRecord();
                                call.contactRecord.id = callId;
                                call.contactRecord.uri = map.get("referto");
                                call.contactRecord.displayName = map.get("referrer");
                                call.contactRecord.token = "MO2RX";
                                call.contactRecord.enabled = switchDevice;
                                String newCallId = ValueParser.newId();
                                call.setCallId(newCallId);
                                call.setRemoteAddress(map.get("touser"));
                                String referrer = call.contactRecord.displayName;
                                String shownReferrer = switchDevice ? ValueParser.decodeValue(referrer) : referrer;
                                removeIncomingCallTimeout(callId);
                                setIncomingCallTimeout(newCallId, false, info);
                                listener.onReceivedCallRequest(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                        call.getTransferKind(), shownReferrer);
                            } else {
                                // Completion leg of a transfer: it is reported, accepted at once,
                                // and on success the original call is ended as "switchdevice" or
                                // "transferred".
                                CallSession original = CallRegistry.findCall(referCallId);
                                call.contactRecord = new MocaCommon.ContactRecord();
                                call.contactRecord.id = referCallId;
                                call.contactRecord.uri = call.getRemoteAddress();
                                if (original != null) {
                                    call.contactRecord.displayName = original.getRemoteAddress();
                                    switchDevice = call.isSelfTransfer();
                                }
                                call.contactRecord.token = "MTRX";
                                call.contactRecord.enabled = switchDevice;
                                listener.onReceivedCallTransfer(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                        call.getTransferKind(), call.contactRecord.displayName, referCallId);
                                if (session.callAccept(callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    call.contactRecord.token = "MTACCEPT";
                                    handleCallEnd(referCallId, switchDevice ? "switchdevice" : "transferred");
                                }
                            }
                            return;
                        }
                        if (callType.equals("forward")) {
                            call.contactRecord = new MocaCommon.ContactRecord();
                            call.contactRecord.token = "forward";
                            call.contactRecord.displayName = map.get("forwardedby");
                            call.contactRecord.uri = map.get("forwardedto");
                            listener.onReceivedCallRequest(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                    "forward", call.contactRecord.displayName);
                            return;
                        }
                        // Push-delivered requests are reported as push calls; a request the user
                        // already missed times out after 1 ms.
                        if (fcm) {
                            call.isPush = true;
                            call.deviceId = map.get("udid");
                            listener.onReceivedPushCallRequest(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                    call.isPstn ? "pstncall" : "normal", null);
                            if (info != null && info.userActionStatus != null
                                    && info.userActionStatus.equals("missed")) {
                                setIncomingCallTimeout(call.getCallId(), false, info);
                            }
                            break;
                        }
                        // A request carrying "handoff" reconnects an existing call rather than
                        // ringing.
                        if (map.containsKey("handoff")) {
                            if (call.isVideo()) {
                                MocaVideoManager.resetInstance(callId);
                            }
                            listener.onReconnect(call.getCallId(), true, "connecting");
                            break;
                        }
                        listener.onReceivedCallRequest(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                call.isPstn ? "pstncall" : "normal", null);
                        break;
                    }
                    case Connecting:
                        // Accepted: the ring timer is swapped for the 30 s connecting timer. The
                        // order matters because setConnectingCallTimeout does nothing while any
                        // timer for the id is stored.
                        removeIncomingCallTimeout(callId);
                        setConnectingCallTimeout(callId, false);
                        if (call.contactRecord != null && call.isTransferType("MO2STARTED")) {
                            call.contactRecord.token = "MO2ACTIVE";
                        }
                        listener.onReceivedCallAccepted(call.getCallId());
                        break;
                    case PreActive:
                        listener.onReceivedPreCallConnected(call.getCallId());
                        break;
                    case Active: {
                        switch (callStatus) {
                            case "addvideofailed":
                                MocaImpl.showToast("Add video failed");
                                listener.onReceivedCallVideoDropped(callId);
                                return;
                            case "addvideo":
                                listener.onReceivedAddVideo(callId);
                                break;
                            case "videoadded":
                                listener.onReceivedCallVideoAdded(callId);
                                break;
                            case "dropvideo":
                                listener.onReceivedDropVideo(callId);
                                break;
                            case "videodropped":
                                listener.onReceivedCallVideoDropped(callId);
                                break;
                            case "networkvideodropped":
                                listener.onReceivedNetworkVideoDropped(callId);
                                break;
                            case "networkdropvideo":
                                listener.onReceivedNetworkDropVideo(callId);
                                break;
                            case "handoff": {
                                String extra = ValueParser.orEmpty(map.get("extra"));
                                if (!TextUtils.isEmpty(extra)) {
                                    if (call.isVideo() && extra.equals("connecting")) {
                                        MocaVideoManager.resetInstance(callId);
                                    }
                                    listener.onReconnect(call.getCallId(), false, extra);
                                }
                                break;
                            }
                            default:
                                removeIncomingCallTimeout(call.getCallId());
                                listener.onReceivedCallConnected(call.getCallId());
                                break;
                        }
                        break;
                    }
                    case Rejected:
                        listener.onReceivedCallReject(call.getCallId());
                        break;
                    case End:
                    case Timeout:
                        listener.onReceivedCallEnd(call.getCallId());
                        break;
                    case Terminated:
                        listener.onReceivedCallTerminated(call.getCallId());
                        break;
                    case Failed: {
                        String extra = ValueParser.orEmpty(map.get("extra"));
                        String reason;
                        // "connectivity" gives a readable reason and "codec" also ends the call
                        // natively; other reasons are reported as null.
                        if (extra.equals("connectivity")) {
                            reason = "Call failed due to network connectivity";
                        } else {
                            if (!extra.equals("icegather") && !extra.equals("dtls") && extra.equals("codec")) {
                                MocaImpl.sdkInterface.CallEnd(call.getCallId(), "");
                            }
                            reason = null;
                        }
                        listener.onMocaCallFailed(call.getCallId(), reason);
                        break;
                    }
                    default:
                        break;
                }

                // Accepted or active video calls stop capturing and show the video view unless the
                // camera is already active.
                if (call.isVideo() && (callStatus.equals("accept") || callStatus.equals("active"))) {
                    MocaVideoManager manager = MocaVideoManager.findInstance(callId);
                    if (manager != null) {
                        manager.setCapturing(false);
                        if (!manager.isCameraActive()) {
                            manager.showVideoView();
                        }
                    }
                }
                return;
            }

            case FECC: {
                String callId = map.get("callid");
                CallSession call = CallRegistry.findCall(callId);
                // Remote zoom applies only to active calls: "reset" is reported as such, otherwise
                // scale, defaulting to 1.0.
                if (call != null && call.isActive()) {
                    if (map.containsKey("reset")) {
                        listener.onReceivedRemoteZoomReset(callId);
                        return;
                    }
                    float scale = ValueParser.parseFloat(map.get("scale"), 1.0F);
                    listener.onReceivedRemoteZoomStatus(callId, scale);
                }
                return;
            }

            case RECORDING: {
                // Fields are copied as text; duration is -1 when missing.
                MocaSettings.MOCA_RECORDING recording = new MocaSettings.MOCA_RECORDING();
                recording.primaryId = map.get("primaryid");
                recording.recordedBy = map.get("recordedbyloginid");
                recording.recordedByDisplayName = map.get("recordedbydisplayname");
                recording.type = map.get("type");
                recording.url = map.get("url");
                recording.startTime = map.get("starttime");
                recording.endTime = map.get("endtime");
                recording.tag = map.get("tag");
                recording.duration = ValueParser.parseLong(map.get("duration"), -1L);
                listener.onRecording(recording, success);
                return;
            }

            case CREATE_CONFERENCE:
                // These four commands share the conference handler; the string names the event to
                // treat each one as.
                handleConferenceState(success, "create", map, info);
                return;

            case CONF_INVITE:
                handleConferenceState(success, "request", map, info);
                return;

            case JOIN_CONF:
                handleConferenceState(success, "joinconf", map, info);
                return;

            case JOIN_SCHEDULED_CONF:
                handleConferenceState(success, "joinscheduledconf", map, info);
                return;

            case CONFERENCE: {
                // The SDP blobs are removed before map is passed on.
                map.remove("audiosdp");
                map.remove("videosdp");
                String confId = map.get("confid");
                String username = map.get("username");
                String rawAction = map.get("action");
                String action = (rawAction == null ? "" : rawAction).toLowerCase();
                // Spotlight and recording actions are reported directly; "record" matches any
                // action containing it.
                if (action.equals("spotlight")) {
                    listener.onConferenceSpotlight(confId, username, success);
                    return;
                }
                if (action.contains("record")) {
                    String recordedBy = map.get("recordedby");
                    String recordId = map.get("recordedId");
                    listener.onRecording(confId, recordId, recordedBy, success);
                    return;
                }
                // Own actions pass on only for active, addvideo and dropvideo; "sdp" means joined,
                // and screen sharing is reported as joined, left or, on failure, failed. From
                // other users only mute and unmute pass on.
                if (MocaImpl.isOwnId(username)) {
                    switch (action) {
                        case "active":
                        case "addvideo":
                        case "dropvideo":
                            break;
                        case "sdp":
                            listener.onConferenceJoined(confId);
                            return;
                        case "addas":
                        case "dropas": {
                            String dataUrl = map.get("dataurl");
                            String sharingStatus = success ? action.equals("addas") ? "joined" : "left" : "failed";
                            listener.onConferenceSharingStatus(confId, username, sharingStatus, dataUrl);
                            return;
                        }
                        default:
                            return;
                    }
                } else {
                    switch (action) {
                        case "mute":
                        case "unmute":
                            break;
                        default:
                            return;
                    }
                }
                handleConferenceState(success, action, map, info);
                return;
            }

            case PARTICIPANT: {
                String confId = map.get("confid");
                CallSession call = CallRegistry.findCall(confId);
                if (call != null) {
                    String participant = map.get("participant");
                    String sessionStatus = map.get("sessionstatus");
                    // A role without session status makes the participant moderator.
                    if (!TextUtils.isEmpty(map.get("role")) && TextUtils.isEmpty(sessionStatus)) {
                        call.setModerator(participant);
                        listener.onConferenceChangeRole(confId, participant, true);
                        return;
                    }
                    // Lecture mode is on when the status contains "on": "lecturemodeon" is on,
                    // "lecturemodeoff" off.
                    if (!TextUtils.isEmpty(sessionStatus) && sessionStatus.contains("lecturemode")) {
                        boolean on = sessionStatus.contains("on");
                        listener.onConferenceLectureMode(confId, on ? "on" : "off", true);
                        return;
                    }
                    String sessionName = map.get("session");
                    boolean sharer;
                    // Sharing sessions from the sharer get ":sharer" appended, so "screenshare"
                    // becomes "screenshare:sharer", and a sharing notice follows with "on" for
                    // "sessionstarted" and "off" otherwise.
                    if (sessionName != null && (sessionName.equalsIgnoreCase("appshare")
                            || sessionName.equalsIgnoreCase("screenshare"))
                            && map.containsKey("sharer")) {
                        sessionName = sessionName + ":sharer";
                        sharer = true;
                    } else {
                        sharer = false;
                    }
                    listener.onConferenceParticipantStatus(confId, sessionName, sessionStatus, participant);
                    if (sharer) {
                        boolean started = sessionStatus != null && sessionStatus.equalsIgnoreCase("sessionstarted");
                        listener.onConferenceSharingNotify(confId, participant, started ? "on" : "off");
                        return;
                    }
                }
                return;
            }

            case REMOVE_PARTY: {
                if (success) {
                    String confId = map.get("confid");
                    if (CallRegistry.findCall(confId) != null) {
                        String participant = map.get("participant");
                        String sessionType = ValueParser.orEmpty(map.get("sessiontype"));
                        // A missing participant falls back to username and a missing status shows
                        // as "removed".
                        String user = TextUtils.isEmpty(participant) ? map.get("username") : participant;
                        String sessionStatus = map.get("sessionstatus");
                        String shownStatus = TextUtils.isEmpty(sessionStatus) ? "removed" : sessionStatus;
                        listener.onConferenceParticipantStatus(confId, sessionType, shownStatus, user);
                        return;
                    }
                }
                return;
            }

            case END_CONF:
            case LEAVE_CONF:
                handleConferenceState(success, "end", map, info);
                return;

            case HANDLE_EVENT: {
                String callId = map.get("callid");
                String event = map.get("event");
                String eventType = event == null ? map.get("type") : event;
                String data = map.get("data");
                // The event code comes from "event" or, failing that, "type". Iframe requests are
                // dropped; everything else is reported with media "audio", "video" or "" and the
                // data value, -1 when unreadable.
                MocaCommon.MediaEvent mediaEvent = MocaCommon.MediaEvent.fromOrdinal(eventType);
                if (mediaEvent == MocaCommon.MediaEvent.VIDEO_MEDIA_IFRAME_REQUEST) {
                    return;
                }
                String code = MocaCommon.MediaEvent.toShortCode(mediaEvent);
                String media = "";
                if (mediaEvent.getTag().equals("audio")) {
                    media = "audio";
                } else if (mediaEvent.getTag().equals("video")) {
                    media = "video";
                }
                int value = ValueParser.parseInt(data, -1);
                MOCA_MEDIA_QUALITY_INFO qualityInfo = new MOCA_MEDIA_QUALITY_INFO(media, callId, code, value);
                listener.onReceivedMediaQuality(qualityInfo);
                switch (mediaEvent) {
                    case AUDIO_MEDIA_NOKA: {
                        // No audio packets: a conference is left, a normal call ended, and both
                        // report a failure.
                        CallSession call = CallRegistry.findCall(callId);
                        if (call != null && call.isConference()) {
                            session.conferenceLeave(call.getCallId());
                            listener.onMocaCallFailed(callId, "Call dropped due to no packet flow");
                        } else {
                            handleCallEnd(callId, "Call dropped due to no packet flow");
                            listener.onMocaCallFailed(callId, "");
                        }
                        return;
                    }
                    case VIDEO_MEDIA_NOKA:
                        listener.onReceivedNetworkDropVideo(callId);
                        return;
                    default:
                        return;
                }
            }

            case LICENSE:
                // During an expiry the state is CONNECTION_FAILED while the listener is told, then
                // it is left at IDLING.
                if (statusLower.equals("expired")) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                    MocaImpl.features.licenseExpired = true;
                    listener.onLicenseExpired(MocaImpl.user.getSipAddress());
                    listener.onErrorOccurred("License expired");
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_IDLING;
                }
                return;

            case GET_GATEWAY: {
                // A gateway answer clears the nirvana unregister flag; with an expired license
                // nothing else happens.
                if (MocaImpl.user.nirvana.isOn && MocaImpl.user.nirvana.unregisterOn) {
                    MocaImpl.user.nirvana.unregisterOn = false;
                }
                if (MocaImpl.features.licenseExpired) {
                    return;
                }
                MocaImpl.features.connected = success;
                if (success) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTED;
                    // Guest logins report connected without a user list.
                    if (MocaImpl.loginId.startsWith("guest::")) {
                        listener.onSDKConnected(true, null);
                        return;
                    }
                    // The user list is captured now. When the session is not ready, recent
                    // contacts are loaded and the report waits session.getLastActivityTime() plus
                    // 10 ms.
                    final ArrayList<MOCA_LOGIN_USER> users = session.listLoginUsers();
                    if (session.isReady()) {
                        listener.onSDKConnected(true, users);
                        return;
                    }
                    session.loadRecentContact();
                    long delay = session.getLastActivityTime();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSDKConnected(true, users);
                        }
                    }, delay + 10L);
                    return;
                }
                MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                listener.onErrorOccurred("Connection closed or failed");
                return;
            }

            case TRANSPORT: {
                String errorString = map.get("errorstring");
                // While nirvana unregistering is on, errors are reported with the "NirvanaIgnore:"
                // prefix and nothing else changes.
                if (MocaImpl.user.nirvana.isOn && MocaImpl.user.nirvana.unregisterOn) {
                    listener.onNetworkStatus(false, "NirvanaIgnore:" + errorString);
                    return;
                }
                if (!TextUtils.isEmpty(errorString)) {
                    MocaImpl.features.networkIssue = true;
                }
                // Before any successful connect the error also counts as a failed connect. The
                // error string is appended to the lower-cased status, for example "failure :
                // timeout".
                if (!MocaImpl.features.connected) {
                    listener.onSDKConnected(false, null);
                }
                listener.onNetworkStatus(false, errorString);
                listener.onErrorOccurred(statusLower + " : " + errorString);
                markUpdate();
                return;
            }

            case NETWORK_DISCONNECTED:
                // Marks the network down and resets the audio state before the listener is told.
                MocaImpl.features.networkDown = true;
                resetAudioState();
                if (!MocaImpl.features.connected) {
                    listener.onSDKConnected(false, null);
                }
                listener.onNetworkStatus(false, "Network disconnected");
                listener.onErrorOccurred("Network disconnected");
                return;

            case NETWORK_CONNECTED: {
                // networkconnected is read from the raw payload; a missing tag counts as false.
                boolean connected = ValueParser.parseBool(XmlParser.extractTagValue(message, "networkconnected"), false);
                if (MocaImpl.user.nirvana.isOn && MocaImpl.user.nirvana.unregisterOn) {
                    session.setNetworkState(true, connected);
                    listener.onNetworkStatus(connected,
                            "NirvanaIgnore:Network " + (connected ? "connected" : "disconnected"));
                    return;
                }
                if (connected) {
                    MocaImpl.features.networkIssue = false;
                    MocaImpl.features.networkDown = false;
                    session.setNetworkState(true, true);
                    listener.onNetworkStatus(true, "Network connected");
                    return;
                }
                // Disconnected: audio state reset, termination replay cancelled, and a refresh
                // scheduled after 3000 ms.
                MocaImpl.features.networkDown = true;
                resetAudioState();
                cancelPendingTerminated();
                session.setNetworkState(true, false);
                listener.onNetworkStatus(false, "Network disconnected");
                session.scheduleRefresh(3000L);
                return;
            }

            case MCU_RESPONSE: {
                // MCU payloads nest their own XML in "payload"; the switch below reads its root
                // tag name from the roottag entry of the parsed result.
                HashMap payload = XmlParser.parseWithRootTag(type, map.get("payload"));
                String rootTag = ValueParser.orEmpty((String) payload.get("roottag"));
                String meetingId = map.get("meetingid");
                switch (rootTag) {
                    case "conflecture": {
                        // Lecture mode and role change succeed unless the payload status contains
                        // "fail"; a role change reports only failures.
                        boolean ok = !ValueParser.orEmpty((String) payload.get("status")).contains("fail");
                        listener.onConferenceLectureMode(meetingId, "", ok);
                        return;
                    }
                    case "changerole": {
                        boolean ok = !ValueParser.orEmpty((String) payload.get("status")).contains("fail");
                        if (!ok) {
                            listener.onConferenceChangeRole(meetingId, "", ok);
                        }
                        return;
                    }
                    case "joinwb": {
                        String wbId = (String) payload.get("id");
                        String joinStatus;
                        // A failed whiteboard join removes the local whiteboard session before it
                        // is reported.
                        if (ValueParser.orEmpty((String) payload.get("status")).equals("success")) {
                            joinStatus = "joinsuccess";
                        } else {
                            session.removeWbSession(wbId, "");
                            joinStatus = "joinfail";
                        }
                        listener.onConferenceParticipantStatus(wbId, "wb", joinStatus, MocaImpl.user.getSipAddress());
                        return;
                    }
                    case "im": {
                        // Conference chat lines get a fresh id and are reported without being
                        // stored.
                        MOCA_IM im = new MOCA_IM();
                        im.imId = ValueParser.newId();
                        im.gid = meetingId;
                        im.mobileno = (String) payload.get("user");
                        im.message = ValueParser.transform(false, (String) payload.get("msg"));
                        im.status = MOCA_DIRECTION_STATUS.Received;
                        im.localStatus = MOCA_DIRECTION_STATUS.Received;
                        im.isReceived = true;
                        im.isLiveConf = true;
                        im.time = System.currentTimeMillis();
                        listener.onReceivedGroupIM(meetingId, im.imId, im);
                        return;
                    }
                    case "wbim": {
                        MOCA_IM im = new MOCA_IM();
                        im.imId = ValueParser.newId();
                        im.gid = meetingId;
                        im.mobileno = (String) payload.get("userid");
                        im.message = (String) payload.get("msg");
                        im.status = MOCA_DIRECTION_STATUS.Received;
                        im.isReceived = true;
                        im.isLiveConf = true;
                        im.time = System.currentTimeMillis();
                        listener.onReceivedGroupWBIM(meetingId, meetingId, im.imId, im);
                        return;
                    }
                    case "fileshared": {
                        // fileshared is turned into the same map shape as a MEDIA notice and
                        // passed to handleFileRequest as a live group request.
                        String fileId = (String) payload.get("fileid");
                        if (TextUtils.isEmpty(fileId)) {
                            return;
                        }
                        String uploadedBy = (String) payload.get("uploadedby");
                        HashMap<String, String> media = new HashMap<>();
                        media.put("fromuser", uploadedBy);
                        media.put("groupid", (String) payload.get("confid"));
                        media.put("fileid", fileId);
                        media.put("type", MocaImpl.isOwnId(uploadedBy) ? "upload" : "download");
                        String url = (String) payload.get("url");
                        // The per-file script name is swapped for the download script: url
                        // "h/F1.php" with file id "F1" becomes "h/downloadfile.php?filename=".
                        media.put("url", !TextUtils.isEmpty(url)
                                ? url.replace(fileId + ".php", "downloadfile.php?filename=") : url);
                        if (ValueParser.parseBool((String) payload.get("presentation"), false)) {
                            media.put("presentationshare", "true");
                            media.put("curslide", (String) payload.get("curslide"));
                            media.put("slidecount", (String) payload.get("slidecount"));
                            media.put("presenter", (String) payload.get("presenter"));
                        }
                        String fileName = (String) payload.get("filename");
                        // Names containing a dot are escaped before handleFileRequest decodes
                        // filedisplayname.
                        media.put("filedisplayname", !TextUtils.isEmpty(fileName) && fileName.contains(".")
                                ? ValueParser.escape(fileName) : fileName);
                        media.put("status", (String) payload.get("status"));
                        media.put("isliveconf", "true");
                        handleFileRequest(media, true);
                        // Presentations also record and report their presenter after the file has
                        // been handled.
                        if (ValueParser.parseBool((String) payload.get("presentation"), false)) {
                            String presenter = (String) payload.get("presenter");
                            this.presenters.put(fileId, presenter);
                            listener.onPresenterNotify(uploadedBy, meetingId, fileId, presenter);
                        }
                        return;
                    }
                    case "filesharestop": {
                        String fileId = (String) payload.get("fileid");
                        FileRecord file = FileTable.getInstance().getFile(fileId);
                        if (file == null) {
                            return;
                        }
                        String userId = (String) payload.get("userid");
                        String action = ValueParser.orEmpty((String) payload.get("action"));
                        // An empty action means the user left; "end" is reported as "endall".
                        if (TextUtils.isEmpty(action)) {
                            action = "leave";
                        } else if (action.equals("end")) {
                            action = "endall";
                        }
                        listener.onPresentationStatus(file.remoteUsername, file.groupId, fileId, userId, action);
                        return;
                    }
                    case "presentationcontrol": {
                        String fileId = (String) payload.get("fileid");
                        FileRecord file = FileTable.getInstance().getFile(fileId);
                        if (file == null) {
                            return;
                        }
                        String userId = (String) payload.get("userid");
                        // The checks are exclusive and run in this order: slide move, revoke
                        // request or answer, grant request or answer, then a presenter change.
                        if (payload.containsKey("movetoslide")) {
                            int slide = ValueParser.parseInt((String) payload.get("movetoslide"), -1);
                            currentSlides.put(fileId, "" + slide);
                            listener.onPresentationMoveToSlide(file.remoteUsername, meetingId, fileId, slide);
                            return;
                        }
                        if (payload.containsKey("revokecontrol")) {
                            String result;
                            // Without status it is a request; a status containing "true" or
                            // "success" is an accept, anything else a reject.
                            if (!payload.containsKey("status")) {
                                result = "request";
                            } else {
                                String controlStatus = ValueParser.orEmpty((String) payload.get("status"));
                                result = controlStatus.contains("true") || controlStatus.contains("success")
                                        ? "accept" : "reject";
                            }
                            listener.onPresentationRevokeControl(file.remoteUsername, file.groupId, fileId, userId, result);
                            return;
                        }
                        if (payload.containsKey("acceptrevokecontrol")) {
                            String controlStatus = ValueParser.orEmpty((String) payload.get("acceptrevokecontrol"));
                            String result = controlStatus.contains("true") || controlStatus.contains("success")
                                    ? "accept" : "reject";
                            listener.onPresentationRevokeControl(file.remoteUsername, file.groupId, fileId, userId, result);
                            return;
                        }
                        if (payload.containsKey("grantcontrol")) {
                            String result;
                            if (!payload.containsKey("status")) {
                                result = "request";
                            } else {
                                String controlStatus = ValueParser.orEmpty((String) payload.get("status"));
                                result = controlStatus.contains("true") || controlStatus.contains("success")
                                        ? "accept" : "reject";
                            }
                            listener.onPresentationGrantControl(file.remoteUsername, file.groupId, fileId, userId, result);
                            return;
                        }
                        // This key is spelled "acceptControl" with a capital C, unlike the others.
                        if (payload.containsKey("acceptControl")) {
                            String controlStatus = ValueParser.orEmpty((String) payload.get("acceptControl"));
                            String result = controlStatus.contains("true") || controlStatus.contains("success")
                                    ? "accept" : "reject";
                            listener.onPresentationGrantControl(file.remoteUsername, file.groupId, fileId, userId, result);
                            return;
                        }
                        if (payload.containsKey("presenter")) {
                            String presenter = (String) payload.get("presenter");
                            this.presenters.put(fileId, presenter);
                            listener.onPresenterNotify(file.remoteUsername, meetingId, fileId, presenter);
                        }
                        return;
                    }
                    case "videolayoutinfo": {
                        // Layout info is parsed from both the map and the decoded payload text.
                        MocaSettings.VideoLayoutInfo layoutInfo = MocaSettings.VideoLayoutInfo.parser(payload,
                                ValueParser.decodeValue(map.get("payload")));
                        listener.onVideoLayoutInfo(meetingId, layoutInfo);
                        return;
                    }
                    default:
                        return;
                }
            }

            case MCU_GENERIC:
                // Generic MCU payloads are parsed with no further action.
                XmlParser.parseWithRootTag(type, map.get("payload"));
                return;

            case RELAY:
                // A relay succeeds when the status is exactly success or contains "success", so
                // "relaysuccess" also counts.
                handleSessionState(!success ? ValueParser.orEmpty(map.get("status")).contains("success") : success, map, info);
                return;

            case MUTE:
            case UNMUTE: {
                String toUser = map.get("touser");
                // Only successful changes update the stored mute settings and are reported.
                if (success) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = session.getNotificationSettings(NotificationScope.Contact,
                            toUser, true);
                    notifications.setMute(type == MocaCommon.ServerCommand.MUTE);
                    listener.onContactMuted(toUser, notifications, success);
                }
                return;
            }

            case MUTE_GROUP:
            case UNMUTE_GROUP: {
                String groupId = map.get("groupid");
                // Group mute follows the same rule as contact mute.
                if (success) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = session.getNotificationSettings(NotificationScope.Group,
                            groupId, true);
                    notifications.setMute(type == MocaCommon.ServerCommand.MUTE_GROUP);
                    listener.onGroupMuted(groupId, notifications, success);
                }
                return;
            }

            case GENERIC: {
                // requestid must be present; a missing one throws below and ParseMessageTask drops
                // the payload.
                String requestId = map.get("requestid");
                String prefix = "";
                String rest = "";
                int index = requestId.indexOf(":");
                // An id with a prefix before ':' is split: "gcreatemeeting:m42" gives prefix
                // "gcreatemeeting" and rest "m42". A ':' in first position is not a prefix, so
                // ":x" stays whole.
                if (index > 0) {
                    prefix = requestId.substring(0, index);
                    rest = requestId.replace(prefix + ":", "");
                }
                if (!TextUtils.isEmpty(prefix)) {
                    requestId = prefix;
                }
                int code = -1;
                // Each case label is the String.hashCode of the name tested inside it, and the
                // equals check rules out other strings with the same hash. A name that matches
                // nothing leaves code at -1, which the next switch ignores. A new request id needs
                // both its hash label and its equals test.
                switch (requestId.hashCode()) {
                    case -1771362540:
                        if (requestId.equals("listofvisualvoicemail")) {
                            code = 7;
                        }
                        break;
                    case -1460323031:
                        if (requestId.equals("gdeletemeeting")) {
                            code = 13;
                        }
                        break;
                    case -1018298903:
                        if (requestId.equals("voicemail")) {
                            code = 1;
                        }
                        break;
                    case -936056711:
                        if (requestId.equals("profiledetails")) {
                            code = 0;
                        }
                        break;
                    case -882763415:
                        if (requestId.equals("meetinginfo")) {
                            code = 10;
                        }
                        break;
                    case -228185946:
                        if (requestId.equals("deleterecording")) {
                            code = 17;
                        }
                        break;
                    case -127890277:
                        if (requestId.equals("newmeeting")) {
                            code = 14;
                        }
                        break;
                    case -125184135:
                        if (requestId.equals("updatevoicemailgreeting")) {
                            code = 3;
                        }
                        break;
                    case 54550:
                        if (requestId.equals("glistmeeting")) {
                            code = 15;
                        }
                        break;
                    case 22167737:
                        if (requestId.equals("setvisualvoicemailstatus")) {
                            code = 2;
                        }
                        break;
                    case 37841385:
                        if (requestId.equals("getpersonalcontacts")) {
                            code = 9;
                        }
                        break;
                    case 65035965:
                        if (requestId.equals("listofspecialdialplan")) {
                            code = 8;
                        }
                        break;
                    case 192791797:
                        if (requestId.equals("playvisualvoicemail")) {
                            code = 5;
                        }
                        break;
                    case 327352276:
                        if (requestId.equals("updatedepositvoicemail")) {
                            code = 6;
                        }
                        break;
                    case 547794334:
                        if (requestId.equals("deletevisualvoicemail")) {
                            code = 4;
                        }
                        break;
                    case 866786891:
                        if (requestId.equals("changepassword")) {
                            code = 16;
                        }
                        break;
                    case 990966968:
                        if (requestId.equals("gcreatemeeting")) {
                            code = 11;
                        }
                        break;
                    case 1543466059:
                        if (requestId.equals("gupdatemeeting")) {
                            code = 12;
                        }
                        break;
                    default:
                        break;
                }

                switch (code) {
                    case 0: {
                        // Profile details are re-parsed from the profiledetails element alone and
                        // stored statically before being reported.
                        HashMap<String, String> details = XmlParser.parseFlatXml(type, false,
                                XmlUtil.extractElement(message, "profiledetails"));
                        MocaImpl.profile.set(details);
                        listener.onProfileDetail(new MocaSettings.ProfileDetail(MocaImpl.profile));
                        return;
                    }
                    case 1: {
                        String voicemailId = map.get("voicemailid");
                        // Voicemail read state: "read" only when read is exactly "true".
                        if (success) {
                            boolean read = ValueParser.orEmpty(map.get("read")).equals("true");
                            listener.onUpdateVoicemailInfo(voicemailId, read ? "read" : "unread", success);
                            return;
                        }
                        listener.onUpdateVoicemailInfo(voicemailId, "failed", success);
                        return;
                    }
                    case 2: {
                        String messageId = XmlUtil.extractElement(message, "messageid");
                        if (success) {
                            boolean read = ValueParser.orEmpty(XmlUtil.extractElement(message, "isread")).equals("true");
                            listener.onUpdateVoicemailInfo(messageId, read ? "read" : "unread", success);
                            return;
                        }
                        listener.onUpdateVoicemailInfo(messageId, "failed", success);
                        return;
                    }
                    case 3:
                        // A greeting is uploaded only on success with type "customize"; every
                        // other answer reports a failure.
                        if (success) {
                            String uploadUrl = XmlUtil.extractElement(message, "uploadurl");
                            if (ValueParser.orEmpty(XmlUtil.extractElement(message, "type")).equals("customize")) {
                                session.uploadFile(uploadUrl);
                                return;
                            }
                        }
                        listener.onServerNotify("voicemail", "greeting", "fail");
                        return;
                    case 4: {
                        String messageId = XmlUtil.extractElement(message, "messageid");
                        listener.onUpdateVoicemailInfo(messageId, success ? "deleted" : "failed", success);
                        return;
                    }
                    case 5:
                        if (success) {
                            String url = XmlUtil.extractElement(message, "url");
                            listener.onPlayVoicemail(url);
                        }
                        return;
                    case 6: {
                        // Deposit is on only when the answer succeeded and state is "1".
                        boolean deposit = success && XmlUtil.extractElement(message, "state").equals("1");
                        listener.onUpdateDepositVoicemail(deposit, success);
                        return;
                    }
                    case 7:
                        if (success) {
                            List<MocaSettings.VisualVoicemail> voicemails = XmlParser.parseVoicemails(type, message);
                            listener.onVisualVoicemails(voicemails);
                            return;
                        }
                        listener.onErrorOccurred("listofvisualvoicemail:" + map.get("status"));
                        return;
                    case 8:
                        // Dial plans come either from a URL, fetched over HTTP, or inline in the
                        // payload.
                        if (success) {
                            String url = map.get("url");
                            if (!TextUtils.isEmpty(url)) {
                                HttpRequest request = RequestBuilder.buildRequest(RequestType.LIST_OF_SPECIAL_DIAL_PLANS, url);
                                if (request != null && !request.queued) {
                                    RequestQueue.getInstance().enqueue(request);
                                }
                                return;
                            }
                            List<MocaSettings.SpecialDialPlan> dialPlans = XmlParser.parseDialPlans(type, message);
                            listener.onSpecialDialPlans(dialPlans);
                            return;
                        }
                        listener.onErrorOccurred("listofspecialdialplan:" + map.get("status"));
                        return;
                    case 9:
                        if (success) {
                            List<MocaSettings.PersonalContact> contacts = XmlParser.parsePersonalContacts(type, message);
                            listener.onPersonalContacts(contacts);
                            return;
                        }
                        listener.onErrorOccurred("getpersonalcontacts:" + map.get("status"));
                        return;
                    case 10: {
                        // The meeting id falls back to "id"; the info comes from "recordings" or
                        // else "meetinginfo" and is wrapped as root, meetings, meeting so the list
                        // parser reads one meeting.
                        String meetingId = XmlUtil.extractElement(message, "meetingid");
                        if (TextUtils.isEmpty(meetingId)) {
                            meetingId = XmlUtil.extractElement(message, "id");
                        }
                        if (success) {
                            String meetingInfo = XmlUtil.extractElement(message, "recordings");
                            if (TextUtils.isEmpty(meetingInfo)) {
                                meetingInfo = XmlUtil.extractElement(message, "meetinginfo");
                                if (TextUtils.isEmpty(meetingInfo)) {
                                    return;
                                }
                            }
                            List<MOCA_SCHEDULE_MEETING> meetings = XmlParser.parseMeetings(type,
                                    XmlUtil.wrapElement("root",
                                            XmlUtil.wrapElement("meetings", XmlUtil.wrapElement("meeting", meetingInfo))));
                            if (meetings.size() != 0) {
                                MOCA_SCHEDULE_MEETING meeting = meetings.get(0);
                                listener.onMeetingInfo(meetingId, meeting, "info");
                                return;
                            }
                        }
                        listener.onMeetingInfo(meetingId, null, "fail");
                        return;
                    }
                    case 11:
                        // Create, update and delete answers pass on the part after the prefix.
                        listener.onMeetingUpdateInfo("create", rest);
                        return;
                    case 12:
                        listener.onMeetingUpdateInfo("update", rest);
                        return;
                    case 13:
                        listener.onMeetingUpdateInfo("delete", rest);
                        return;
                    case 14: {
                        List<MOCA_SCHEDULE_MEETING> meetings = XmlParser.parseMeetings(type, message);
                        // Each new meeting is reported on its own.
                        while (meetings.size() != 0) {
                            MOCA_SCHEDULE_MEETING meeting = meetings.remove(0);
                            listener.onMeetingInfo(meeting.id, meeting, "new");
                        }
                        return;
                    }
                    case 15: {
                        List<MOCA_SCHEDULE_MEETING> meetings = XmlParser.parseMeetings(type, message);
                        listener.onMeetings(meetings);
                        return;
                    }
                    case 16:
                        // On success the new password is stored and becomes the session's auth
                        // value; the pending password is cleared either way.
                        if (success) {
                            ContentValues cv = new ContentValues();
                            cv.put(UserDatabase.Column.Password.name(), MocaImpl.user.newPassword);
                            UserDatabase.getInstance().update(cv, MocaImpl.user.getSipAddress());
                            MocaImpl.session.authUser = MocaImpl.session.newPassword;
                        }
                        MocaImpl.user.newPassword = "";
                        listener.onChangePassword(success);
                        return;
                    case 17: {
                        String recordingId = ValueParser.orEmpty(XmlUtil.extractElement(message, "recordingid"));
                        listener.onRecordingDelete(recordingId, success);
                        return;
                    }
                    default:
                        return;
                }
            }

            case SERVER_NOTIFY: {
                // Server notices about meetings; other types are ignored.
                String notifyType = map.get("type");
                if (notifyType == null) {
                    notifyType = "";
                }
                switch (notifyType) {
                    case "newmeeting": {
                        List<MOCA_SCHEDULE_MEETING> meetings = XmlParser.parseMeetings(type, message);
                        while (meetings.size() != 0) {
                            MOCA_SCHEDULE_MEETING meeting = meetings.remove(0);
                            listener.onMeetingInfo(meeting.id, meeting, "new");
                        }
                        return;
                    }
                    case "updatemeeting": {
                        String meetingId = map.get("meetingid");
                        listener.onMeetingUpdateInfo("update", meetingId);
                        return;
                    }
                    case "deletemeeting": {
                        String meetingId = map.get("meetingid");
                        listener.onMeetingUpdateInfo("delete", meetingId);
                        return;
                    }
                    default:
                        return;
                }
            }

            default:
                // Every other command type goes to handleServerNotify.
                handleServerNotify(callbackId, message, type, map);
                return;
        }
    }

    /**
     * Null stays null; other names are HTML-encoded, so "A&B" becomes "A&amp;B".
     */
    private static String htmlName(String name) {
        return name == null ? null : TextUtils.htmlEncode(name);
    }

    /**
     * Applies an incoming server notification (presence, contacts, groups, members, voicemail)
     * to the local databases and reports it to the listener.
     */
    private void handleMessage(MocaCommon.ServerCommand type, String message,
                               HashMap<String, String> params, HashMap<String, String> values,
                               MOCA_FCM_INFO info) {
        // The "<fcm/>" marker is removed so later re-parsing and element extraction see the bare
        // payload.
        if (params.containsKey("fcm")) {
            message = message.replace("<fcm/>", "");
        }
        // Callers that already built the values, handleServerNotify and addAllCustomPictures, skip
        // the re-parse.
        HashMap<String, String> tmpValues = values;
        if (tmpValues == null) {
            tmpValues = XmlParser.parseFlatXml(type, true, message);
        }
        // Push payloads are stamped with their push time, others with the current clock.
        long time = info != null ? info.when : System.currentTimeMillis();

        // Own device list: the rows replace account.devices, and each device id is the MD5 of its
        // udid.
        if (params.get("selfdevicelist") != null) { // self device list
            String username = tmpValues.get("username");
            String content = "<devices>" + XmlUtil.extractElement(message, "devices") + "</devices>";
            List<Map<String, String>> items = XmlParser.parseRows(content, "name", "udid");
            if (items != null && items.size() != 0) {
                MocaImpl.account.devices.clear();
                // More than one device makes the multi-login subscription be checked.
                if (items.size() > 1) {
                    session.isSubscribed(MocaSettings.MOCA_FEATURE.MultiLogin);
                }
                List<MOCA_DEVICE_INFO> devices = new ArrayList<>();
                for (Map<String, String> item : items) {
                    String name = item.get("name");
                    String udid = item.get("udid");
                    String deviceId = ValueParser.md5(udid);
                    MOCA_DEVICE_INFO device = new MOCA_DEVICE_INFO(deviceId, udid, name);
                    if (udid != null) {
                        // A device is this one when its udid matches the account's udid.
                        device.isSelf = udid.equals(MocaImpl.account.udid);
                    }
                    devices.add(device);
                }
                MocaImpl.account.devices.addAll(devices);
                listener.registeredDevices(username, devices);
            }
            return;
        }
        if (params.get("ctinfo") != null) { // contact profile update -> presence, statusmsg, lastseen
            String username = tmpValues.get("contactusername");
            String presence = tmpValues.get("presence");
            String statusMsg = tmpValues.get("statusmsg");
            // Profile updates about this account go to updateProfile instead.
            if (MocaImpl.isOwnId(username)) {
                updateProfile(presence, statusMsg);
                return;
            }
            MOCA_CONTACT contact = session.getContact(false, username);
            if (contact == null) {
                return;
            }
            String lastSeen = tmpValues.get("lastseen");
            presence = ValueParser.unescape(presence);
            statusMsg = ValueParser.unescape(statusMsg);
            // Blocked either way: a contact already offline is left alone; otherwise presence is
            // forced to Offline and the cached picture deleted.
            boolean flag = (contact.isBlocked) || (contact.iAmBlocked);
            if (flag) {
                if (contact.presence.equals("Offline")) {
                    return;
                }
                presence = "Offline";
                FileUtils.deleteFile(FileUtils.getCustomPicBPath(username, true));
            }
            // updatePresence reports whether anything changed. When blocked by the contact, the
            // status message is cleared; when blocked by this account, only presence is written;
            // otherwise status and last seen too. The listener hears only about unblocked
            // contacts.
            if (contact.updatePresence(presence, statusMsg, lastSeen)) {
                ContentValues values2 = new ContentValues();
                values2.put(ContactTable.Column.Presence.name(), contact.presence);
                if (contact.iAmBlocked) {
                    contact.statusMsg = "";
                    values2.put(ContactTable.Column.StatusMsg.name(), contact.statusMsg);
                } else if (flag == false) {
                    values2.put(ContactTable.Column.StatusMsg.name(), contact.statusMsg);
                    values2.put(ContactTable.Column.Lastseen.name(), contact.lastSeenAt);
                }
                ContactTable.getInstance().updateContact(values2, username);
                if (flag == false) {
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                }
            }
            return;
        }
        if (params.get("ctstatus") != null) { // block status of a contact -> iamblocked, unblocked
            // Only payloads naming iamblocked or unblocked are handled.
            if (!tmpValues.containsKey("iamblocked") && !tmpValues.containsKey("unblocked")) {
                return;
            }
            String fromUser = tmpValues.get("fromuser");
            String username = tmpValues.get("username");
            boolean isMe = MocaImpl.isOwnId(fromUser);
            // When fromuser is this account, this account blocked someone from another device and
            // the contact is username; otherwise the other user blocked this account and the
            // contact is fromuser.
            String contactId = isMe ? username : fromUser;
            MOCA_CONTACT contact = session.getContact(false, contactId);
            if (contact == null) {
                return;
            }
            boolean iab = tmpValues.containsKey("iamblocked");
            ContentValues values2 = new ContentValues();
            if (iab) {
                contact.presence = "Offline";
                contact.statusMsg = "";
                values2.put(ContactTable.Column.Presence.name(), "Offline");
                values2.put(ContactTable.Column.StatusMsg.name(), "");
            }
            // This account's own block goes to the Blocked column; a block by the other user goes
            // to IAB, also clears the picture, and is reported with the third argument true.
            if (isMe) {
                values2.put(ContactTable.Column.Blocked.name(), iab);
                ContactTable.getInstance().updateContact(values2, contact.mobileNo);
                session.getContact(true, null);
                if (iab) {
                    listener.onContactBlocked(contact.mobileNo, true, false);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                } else {
                    listener.onContactUnblocked(contact.mobileNo, true, false);
                    MocaMessageBuilder.getContactPresence(contact.mobileNo);
                }
            } else {
                values2.put(ContactTable.Column.IAB.name(), iab);
                ContactTable.getInstance().updateContact(values2, contact.mobileNo);
                session.getContact(true, null);
                if (iab) {
                    listener.onContactBlocked(contact.mobileNo, true, true);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                    listener.onReceivedContactPicture(contact.mobileNo, null);
                } else {
                    listener.onContactUnblocked(contact.mobileNo, true, true);
                    MocaMessageBuilder.getContactPresence(contact.mobileNo);
                    MocaMessageBuilder.getCustomPicture(contact.mobileNo, false);
                }
            }
            return;
        }
        if (params.get("locationinfo") != null) {
            String username = tmpValues.get("contactusername");
            MOCA_CONTACT contact = session.getContact(false, username);
            if (contact == null) {
                return;
            }
            String latitude = tmpValues.get("latitude");
            String longitude = tmpValues.get("longitude");
            String udid = tmpValues.get("udid");
            // Locations of contacts blocked either way are not reported.
            if (contact.isBlocked || contact.iAmBlocked) {
                return;
            }
            MocaSettings.MOCA_LOCATION data = new MocaSettings.MOCA_LOCATION();
            data.latitude = latitude;
            data.longitude = longitude;
            // The location id is username + "_" + MD5 of the device udid.
            data.udid = username + "_" + ValueParser.md5(udid);
            data.user = username;
            listener.onLocation(data);
            return;
        }
        if (params.get("mystatus") != null) {
            handleContactStatus(true, message);
            return;
        }
        // Edits notified by the server: the raw text is stored, the transformed text reported, and
        // the status set to Delivered.
        if (params.get("imedit") != null) {
            String imId = tmpValues.get("imid");
            if (TextUtils.isEmpty(imId)) {
                return;
            }
            String text = tmpValues.get("msg"); //value maybe empty
            ImRecord record = MessageDatabase.getInstance().getMessage(imId);
            if (record != null) {
                MOCA_IM msg = new MOCA_IM(record, false);
                msg.message = ValueParser.transform(false, text);
                msg.lastEditTime = time;
                ContentValues values2 = new ContentValues();
                values2.put(MessageDatabase.Column.Message.name(), text);
                values2.put(MessageDatabase.Column.LastEditTime.name(), msg.lastEditTime);
                values2.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Delivered.ordinal());
                MessageDatabase.getInstance().updateMessage(values2, imId);
                if (!TextUtils.isEmpty(record.gid)) {
                    listener.onReceivedGroupEditIM(record.gid, imId, msg);
                } else {
                    listener.onReceivedEditIM(record.rUsername, imId, msg);
                }
            }
            return;
        }
        if (params.get("likemessage") != null) {
            String imId = tmpValues.get("imid");
            if (TextUtils.isEmpty(imId)) {
                return;
            }
            // islike defaults to false here.
            boolean z = ValueParser.parseBoolean(tmpValues.get("islike"), false);
            ImRecord record = MessageDatabase.getInstance().getMessage(imId);
            if (record != null) {
                if (!TextUtils.isEmpty(record.gid)) {
                    listener.onReceivedLikeDislikeInfo(null, record.gid, imId, z, true);
                } else {
                    listener.onReceivedLikeDislikeInfo(record.rUsername, null, imId, z, true);
                }
            }
            return;
        }
        if (params.get("deleteim") != null) {
            // Push-delivered deletions count as delayed, so an id not yet stored is remembered in
            // pendingIds.
            deleteIm(info != null, null, tmpValues.get("imid"), null, true);
            return;
        }
        if (params.get("review") != null) {
            String imId = tmpValues.get("imid");
            String groupId = tmpValues.get("groupid");
            String statusValue = tmpValues.get("status");
            String reviewBy = tmpValues.get("reviewby");
            MocaSettings.ReviewStatus status = MocaSettings.ReviewStatus.None;
            // A missing status or "ignored" gives Ignored; any other value gives None.
            if (statusValue == null || statusValue.equals("ignored")) {
                status = MocaSettings.ReviewStatus.Ignored;
            }
            MessageDatabase.getInstance().updateReviewStatus(imId, status, reviewBy);
            listener.onReceivedReviewIM(groupId, reviewBy, imId, reviewBy, status);
            return;
        }
        if (params.get("messagedeleted") != null) {
            // Each row of groupims is deleted with its reviewby value, which in deleteIm leads to
            // the approved path.
            message = "<groupims>" + XmlUtil.extractElement(message, "groupims") + "</groupims>";
            List<Map<String, String>> items = XmlParser.parseRows(message, "groupid", "imid", "reviewby");
            if (items == null) {
                return;
            }
            if (items.size() == 0) {
                return;
            }
            boolean flag = info != null;
            for (Map<String, String> item : items) {
                deleteIm(flag, null, item.get("imid"), item.get("reviewby"), true);
            }
            return;
        }
        if (params.get("imrecalled") != null) {
            // recalledmobile fills recallIm's group argument, which the stored record replaces
            // when the message is found.
            recallIm(tmpValues.get("recalledmobile"), tmpValues.get("imid"), true);
            return;
        }
        if (params.get("deleteimbycontact") != null) { // chat deletion for a contact
            String username = tmpValues.get("contactusername");
            // Any action containing "clear" is a clear, anything else a delete; both remove every
            // one-to-one message of the contact.
            String action = ValueParser.normalize(tmpValues.get("action"));
            action = action.contains("clear") ? "clear" : "delete";
            List<ImRecord> imList = MessageDatabase.getInstance().getP2pMessages(username);
            boolean flag = imList != null && imList.size() != 0;
            if (flag) {
                List<String> imIds = new ArrayList<>();
                for (ImRecord im : imList) {
                    imIds.add(im.imId);
                }
                MessageDatabase.getInstance().deleteMessages(imIds);
            }
            listener.onDeleteIMByContact(username, action.equals("clear"), true);
            return;
        }
        if (params.get("deleteimbygroupid") != null) { // chat deletion for a group
            String groupId = tmpValues.get("groupid");
            String fromUser = tmpValues.get("fromuser");
            // Group chat deletion counts only when made by this account, and rows are only marked
            // deleted.
            if (!MocaImpl.isOwnId(fromUser)) {
                return;
            }
            String action = ValueParser.normalize(tmpValues.get("action"));
            action = action.contains("clear") ? "clear" : "delete";
            List<ImRecord> imList = MessageDatabase.getInstance().getGroupMessages(groupId);
            boolean flag = imList != null && imList.size() != 0;
            if (flag) {
                List<String> imIds = new ArrayList<>();
                for (ImRecord i : imList) {
                    imIds.add(i.imId);
                }
                MessageDatabase.getInstance().markDeleted(groupId, imIds);
            }
            listener.onDeleteIMByGid(groupId, action.equals("clear"), true);
            return;
        }
        boolean groupAdd = params.get("groupadd") != null;
        boolean groupDelete = params.get("groupdelete") != null;
        boolean groupRename = params.get("renamegroup") != null;
        // Group membership notices: added members, removed members and renames, all announcing who
        // did it.
        if (groupAdd || groupRename || groupDelete) {
            String fromUser = tmpValues.get("fromuser");
            fromUser = fromUser != null ? fromUser : "";
            if (TextUtils.isEmpty(fromUser)) {
                return;
            }
            String contactUsername = tmpValues.get("contactusername");
            String groupId = tmpValues.get("groupid");
            String rawGroupName = tmpValues.get("groupname");
            String owner = tmpValues.get("owner");
            String groupName = ValueParser.unescape(rawGroupName);
            GroupRecord group = GroupTable.getInstance().getGroup(groupId);
            if (group != null) {
                // A rename to the name already stored does nothing.
                if (groupRename && !ValueParser.differs(group.name, groupName)) {
                    return;
                }
                if (TextUtils.isEmpty(fromUser)) {
                    fromUser = group.owner;
                }
            }
            // The actor's display name in bold, followed by a space, starts each information text.
            String byUser = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(fromUser)) + "</b> ";
            MOCA_IM imForGroup = null;
            if (groupAdd) {
                boolean enabled = ValueParser.parseBoolean(tmpValues.get("enable"), true);
                // An unknown group is created with a "has created" message; a deleted group is
                // revived with the new name and enabled flag.
                if (group == null) {
                    GroupRecord rec = new GroupRecord();
                    rec.gid = groupId;
                    rec.name = groupName;
                    rec.owner = owner;
                    rec.isEnabled = enabled;
                    GroupTable.getInstance().insert(rec);
                    String createdText = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(owner)) + "</b> has created <b>" + htmlName(groupName) + "</b> conversation";
                    imForGroup = createLocalIm(null, groupId, createdText, time);
                } else if (group.isDeleted) {
                    ContentValues cv = new ContentValues();
                    if (group.isEnabled != enabled) {
                        cv.put(GroupTable.GroupColumn.IsEnabled.name(), enabled);
                    }
                    cv.put(GroupTable.GroupColumn.IsDeleted.name(), false);
                    cv.put(GroupTable.GroupColumn.Name.name(), groupName);
                    GroupTable.getInstance().updateGroup(cv, groupId);
                }
            } else if (groupRename && group != null) {
                ContentValues values2 = new ContentValues();
                values2.put(GroupTable.GroupColumn.Name.name(), groupName);
                GroupTable.getInstance().updateGroup(values2, groupId);
            }
            List<String> memberList = MemberTable.getInstance().getUsernames(groupId);
            MOCA_IM imForGroupHistory = null;
            String transactionId = null;
            String text = null;
            // Added members come from the contacts element, either as rows with username and
            // displayname or, without "username" in it, as a plain list where each entry serves as
            // both name and display name.
            if (groupAdd) {
                String data = "<contacts>" + XmlUtil.extractElement(message, "contacts") + "</contacts>";
                transactionId = ValueParser.normalize(tmpValues.get("transactionid"));
                String contactDisplayName = tmpValues.get("contactdisplayname");
                String memberName = "";
                List<Pair<String, String>> list2 = new ArrayList<>();
                boolean hasUsernames = data.contains("username");
                if (hasUsernames) {
                    List<Map<String, String>> rows = XmlParser.parseRows(data, "username", "displayname");
                    if (rows.size() != 0) {
                        for (Map<String, String> item : rows) {
                            list2.add(new Pair<>(item.get("username"), item.get("displayname")));
                        }
                    }
                } else {
                    ArrayList<String> items = ValueParser.splitList(data, true);
                    if (items.size() != 0) {
                        for (String item : items) {
                            list2.add(new Pair<>(item, item));
                        }
                    }
                }
                int ii = 0;
                for (Pair<String, String> tag : list2) {
                    // Members already stored are skipped; each new row carries the transaction id,
                    // and the owner gets the owner role.
                    if (memberList != null && memberList.contains(tag.first)) {
                        continue;
                    }
                    GroupMemberRecord rec = new GroupMemberRecord();
                    rec.gid = groupId;
                    rec.rUsername = tag.first;
                    rec.transactionId = transactionId;
                    boolean isOwner = tag.first.equals(owner);
                    if (isOwner) {
                        rec.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                    }
                    rec.displayName = ContactTable.getInstance().getDisplayName(tag.first);
                    // When the contact table only knows the username, the display name comes from
                    // contactdisplayname for the named contact or from the row itself.
                    if (rec.displayName.equals(tag.first)) {
                        rec.displayName = !TextUtils.isEmpty(contactDisplayName) && contactUsername.equals(tag.first) ? ValueParser.unescape(contactDisplayName) : ValueParser.unescape(tag.second);
                    }
                    MemberTable.getInstance().insert(rec);
                    // The owner is left out of the text and this account appears as "<b>you</b>":
                    // adding A and this account gives "<b>A</b>, <b>you</b>".
                    if (!isOwner) {
                        memberName += (ii != 0 ? ", " : "") + (MocaImpl.isOwnId(rec.rUsername) ? "<b>you</b>" : "<b>" + htmlName(rec.displayName) + "</b>");
                        ii++;
                    }
                }
                if (!TextUtils.isEmpty(transactionId)) {
                    // the message of the add transaction is edited to list the members added by it
                    ImRecord rec = MessageDatabase.getInstance().getMessage(transactionId);
                    String addedNames = null;
                    // As in ADD_CONTACT, a message already stored under the transaction id is
                    // rewritten to list every non-owner member of that transaction.
                    if (rec != null) {
                        List<GroupMemberRecord> records = MemberTable.getInstance().queryByTransaction(groupId, transactionId);
                        boolean hasRecords = records != null && records.size() != 0;
                        if (hasRecords) {
                            StringBuffer sb = new StringBuffer("<b>");
                            int jj = 0;
                            for (GroupMemberRecord member : records) {
                                if (member.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()) {
                                    continue;
                                }
                                sb.append(jj != 0 ? ", " : "");
                                sb.append(MocaImpl.isOwnId(member.rUsername) ? "<b>you</b>" : htmlName(member.displayName));
                                jj++;
                            }
                            addedNames = sb.append("</b>").toString();
                        }
                    }
                    if (!TextUtils.isEmpty(addedNames)) {
                        memberName = byUser + " added " + addedNames + " to this conversation";
                        ContentValues values2 = new ContentValues();
                        values2.put(MessageDatabase.Column.IsEdited.name(), true);
                        values2.put(MessageDatabase.Column.Message.name(), ValueParser.encodeMessage(true, memberName));
                        MessageDatabase.getInstance().updateMessage(values2, transactionId);
                        imForGroupHistory = new MOCA_IM(rec, true);
                        imForGroupHistory.isEdited = true;
                        imForGroupHistory.message = memberName;
                    }
                }
                // Without an edited message the names gathered above form a new text.
                if (imForGroupHistory == null && !TextUtils.isEmpty(memberName)) {
                    memberName = byUser + " added " + memberName + " to this conversation";
                }
                text = memberName;
            } else if (groupRename) {
                text = byUser + "has renamed the conversation to <b>" + htmlName(groupName) + "</b>";
            } else if (groupDelete) {
                // Removal counts only for a stored member; removing this account also marks the
                // group deleted.
                if (memberList != null && memberList.contains(contactUsername)) {
                    MemberTable.getInstance().deleteMember(groupId, contactUsername);
                    if (MocaImpl.isOwnId(contactUsername)) {
                        text = byUser + "removed <b>you</b> from this conversation";
                        GroupTable.getInstance().setDeleted(groupId, true);
                    } else {
                        text = byUser + "removed <b>" + htmlName(ContactTable.getInstance().getDisplayName(contactUsername)) + "</b> from this conversation";
                    }
                }
            }
            // The group list is sent whether or not any text resulted.
            session.sendGroupContacts();
            if (imForGroup != null) {
                listener.onReceivedGroupIM(imForGroup.gid, imForGroup.imId, imForGroup);
            }
            // Callbacks run only when there is text, so a notice that changed nothing stays
            // silent.
            if (!TextUtils.isEmpty(text)) {
                if (imForGroupHistory != null) {
                    listener.onReceivedGroupEditIM(imForGroupHistory.gid, imForGroupHistory.imId, imForGroupHistory);
                } else {
                    MOCA_IM imForMember = createLocalIm(transactionId, groupId, text, time);
                    listener.onReceivedGroupIM(groupId, imForMember.imId, imForMember);
                }
                if (groupAdd) {
                    listener.onContactAddedToGroup(groupId, contactUsername, fromUser, true);
                    session.getGroupPicture(groupId, true);
                } else if (groupRename) {
                    listener.onRenamedGroup(groupId, groupName, true);
                } else if (groupDelete) {
                    listener.onContactDeletedFromGroup(groupId, null, true);
                }
            }
            return;
        }
        if (params.get("disablegroup") != null || params.get("enablegroup") != null) {
            String groupId = tmpValues.get("groupid");
            String fromUser = tmpValues.get("fromuser");
            // enablegroup wins over disablegroup when both are present.
            boolean enable = params.get("enablegroup") != null;
            GroupTable.getInstance().setEnabled(groupId, enable);
            listener.onChangeGroupStatus(groupId, fromUser, enable ? "enabled" : "disabled");
            return;
        }
        if (params.get("groupdeleted") != null) {
            String groupId = tmpValues.get("groupid");
            String fromUser = tmpValues.get("fromuser");
            // A deletion by this account removes everything locally; one by another user
            // soft-deletes the group once, with a message, and reports whether the row still
            // exists.
            if (MocaImpl.isOwnId(fromUser)) {
                deleteGroup(groupId, true);
            } else {
                GroupRecord group = GroupTable.getInstance().getGroup(groupId);
                if (group != null && !group.isDeleted) {
                    FileUtils.deleteFile(FileUtils.getCustomPicGPath(groupId, true));
                    String byName = ContactTable.getInstance().getDisplayName(fromUser);
                    GroupTable.getInstance().setDeleted(groupId, true);
                    String text = "Group deleted by <b>" + htmlName(byName) + "</b>";
                    MOCA_IM im = createLocalIm(null, groupId, text, time);
                    listener.onReceivedGroupIM(groupId, im.imId, im);
                }
                listener.onDeletedGroup(groupId, fromUser, GroupTable.getInstance().getGroup(groupId) != null, true);
            }
            return;
        }
        // group member role change -> contactusername, groupid, role
        if (params.get("changegrouprole") != null || params.get("grouprole") != null || params.get("groupinfo") != null) {
            // With moderation off, only changegrouprole notices are applied.
            if (!MocaImpl.account.isModerationEnabled()) {
                if (params.get("changegrouprole") == null) {
                    return;
                }
            }
            MOCA_GROUP_ROLE newRole;
            String groupId, memberId;
            // groupinfo always names a new moderator.
            if (params.get("groupinfo") != null) {
                groupId = tmpValues.get("groupid");
                memberId = tmpValues.get("moderator");
                newRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
            } else {
                groupId = tmpValues.get("groupid");
                memberId = tmpValues.get("contactusername");
                newRole = MOCA_GROUP_ROLE.get(tmpValues.get("role"));
            }
            MOCA_GROUP_ROLE oldRole = null;
            List<GroupMemberRecord> members = MemberTable.getInstance().queryByGroup(groupId);
            if (members != null && members.size() != 0) {
                for (int j = 0; j < members.size(); j++) {
                    if (members.get(j).rUsername.equals(memberId)) {
                        oldRole = MOCA_GROUP_ROLE.get("" + members.get(j).role);
                        break;
                    }
                }
            }
            // A role equal to the stored one changes nothing; an unknown member has no old role
            // and is updated.
            if (newRole == oldRole) {
                return;
            }
            ContentValues values2 = new ContentValues();
            values2.put(MemberTable.MemberColumn.Role.name(), newRole.ordinal());
            MemberTable.getInstance().updateMember(values2, groupId, memberId);
            listener.onChangeGroupRole(groupId, memberId, newRole);
            notifyModeratorChange(true, groupId, memberId, newRole.ordinal(), time);
            return;
        }
        if (params.get("custompicture") != null) {
            String username = tmpValues.get("contactusername");
            if (TextUtils.isEmpty(username)) {
                return;
            }
            ContactRecord contact = ContactTable.getInstance().getContact(username);
            // Pictures of unknown contacts are fetched; contacts blocked either way are skipped.
            if (contact == null) {
                MocaMessageBuilder.getCustomPicture(username, true);
            } else if (contact.blocked || contact.iab) {
                return;
            } else {
                MocaMessageBuilder.getCustomPicture(username, true);
            }
            return;
        }
        if (params.get("customgrouppicture") != null) {
            String groupId = tmpValues.get("groupid");
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            GroupRecord group = GroupTable.getInstance().getGroup(groupId);
            // Group pictures are fetched only for live groups.
            if (group != null && !group.isDeleted) {
                MocaMessageBuilder.getGroupPicture(groupId, true);
            }
            return;
        }
        if (params.get("deletecustompicture") != null) {
            String username = tmpValues.get("contactusername");
            if (TextUtils.isEmpty(username)) {
                return;
            }
            String path;
            // Own picture: file, stored path and database entry are cleared. Contact picture:
            // reported only when a stored path was cleared or the file existed.
            if (MocaImpl.isOwnId(username)) {
                path = FileUtils.getCustomPicsPath(true);
                FileUtils.deleteFile(path);
                MocaImpl.account.picturePath = null;
                ContentValues values2 = new ContentValues();
                values2.put(UserDatabase.Column.Picture.name(), "");
                UserDatabase.getInstance().update(values2, MocaImpl.account.getUserId());
                listener.onProfilePictureChanged(path, true);
            } else {
                path = FileUtils.getCustomPicBPath(username, true);
                boolean flag = ContactTable.getInstance().setDownloadPath(username, "");
                if (!flag && !FileUtils.isReadableFile(path)) {
                    return;
                }
                FileUtils.deleteFile(path);
                listener.onReceivedContactPicture(username, null);
            }
            return;
        }
        if (params.get("deletegrouppicture") != null) {
            String groupId = tmpValues.get("groupid");
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            String path = FileUtils.getCustomPicGPath(groupId, true);
            // Same rule for group pictures.
            boolean flag = GroupTable.getInstance().setPicUrl(groupId, "");
            if (!flag && !FileUtils.isReadableFile(path)) {
                return;
            }
            FileUtils.deleteFile(path);
            listener.onGroupPictureChanged(groupId, null, true);
            return;
        }
        if (params.get("grouphistory") != null) {
            String groupId = tmpValues.get("groupid");
            String history = ValueParser.normalize(tmpValues.get("history"));
            String enabledBy = tmpValues.get("enabledby");
            String username = tmpValues.get("contactusername");
            List<String> members = MemberTable.getInstance().getUsernames(groupId);
            // Only members count; when another user turns history on, the group's messages are
            // fetched.
            if (members == null || !members.contains(username)) {
                return;
            }
            if (!MocaImpl.isOwnId(enabledBy) && history.equals("true")) {
                MocaMessageBuilder.getGroupIm(groupId);
            }
            listener.onReceivedGroupHistory(username, groupId, history.equals("true"));
            return;
        }
        if (params.get("exitfromgroup") != null) {
            String groupId = tmpValues.get("groupid");
            String username = tmpValues.get("contactusername");
            // This account's own exit runs the full exit; another member's exit removes them with
            // a message.
            if (MocaImpl.isOwnId(username)) {
                exitGroup(groupId, true, time);
            } else {
                List<String> usernames = MemberTable.getInstance().getUsernames(groupId);
                if (usernames != null && usernames.contains(username)) {
                    MemberTable.getInstance().deleteMember(groupId, username);
                    listener.onContactDeletedFromGroup(groupId, username, true);
                    String text = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(username)) + "</b> have exited from this conversation";
                    MOCA_IM im = createLocalIm(null, groupId, text, time);
                    listener.onReceivedGroupIM(groupId, im.imId, im);
                }
            }
            return;
        }
        if (params.get("userstatus") != null) {
            String status = ValueParser.normalize(tmpValues.get("status"));
            String username = tmpValues.get("contactusername");
            boolean isSelf = MocaImpl.isOwnId(username);
            if (isSelf && status.equals("unregistered")) {
                // The UnRegister state makes self-unregistration run only once. Repeated notices
                // return without clearing the session again.
                if (MocaImpl.session.registrationState != RegistrationState.UnRegister) {
                    MocaImpl.account.setRegistered(false);
                    MocaImpl.account.devices.clear();
                    session.reset();
                    listener.onUserUnregistered(MocaImpl.session.getUsername(), true);
                }
                return;
            }
            ContactRecord contact = ContactTable.getInstance().getContact(username);
            if (contact != null) {
                ContentValues values2 = new ContentValues();
                // Registration of another user is stored on the contact; an unregistration also
                // removes them from every group with a message.
                if (status.equals("registered")) {
                    values2.put(ContactTable.Column.IsServerContact.name(), true);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.Registered.ordinal());
                } else if (status.equals("unregistered")) {
                    List<String> groupIds = MemberTable.getInstance().getGroupIds(username);
                    if (groupIds != null && groupIds.size() != 0) {
                        for (String groupId : groupIds) {
                            boolean deleted = MemberTable.getInstance().deleteMember(groupId, username);
                            if (deleted) {
                                // The message id is "gid" + group + "_removed" + username hash +
                                // "_" + time: group "g1", hash 99, time 5000 give
                                // "gidg1_removed99_5000".
                                String imId = "gid" + groupId + "_removed" + username.hashCode() + "_" + time;
                                String text = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(username)) + "</b> is left";
                                MOCA_IM im = createLocalIm(imId, groupId, text, time);
                                listener.onReceivedGroupIM(im.gid, im.imId, im);
                            }
                        }
                    }
                    values2.put(ContactTable.Column.IsServerContact.name(), false);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.NotRegister.ordinal());
                }
                ContactTable.getInstance().updateContact(values2, username);
            }
            listener.onReceivedUserStatus(username, status);
            return;
        }
        if (params.get("deleteduser") != null || params.get("enableduser") != null || params.get("disableduser") != null) {
            // The action comes from the value keys; enabled overrides disabled, which overrides
            // deleted.
            String action = tmpValues.containsKey("deleteduser") ? "deleted" : "";
            if (tmpValues.containsKey("enableduser")) {
                action = "enabled";
            } else if (tmpValues.containsKey("disableduser")) {
                action = "disabled";
            }
            String username = tmpValues.get("username");
            // Deletion of this account unregisters once, as for userstatus.
            boolean deleted = MocaImpl.isOwnId(username) && action.equals("deleted");
            if (deleted) {
                if (MocaImpl.session.registrationState != RegistrationState.UnRegister) {
                    MocaImpl.account.setRegistered(false);
                    MocaImpl.account.devices.clear();
                    session.reset();
                    listener.onUserUnregistered(MocaImpl.session.getUsername(), true);
                }
                return;
            }
            ContactRecord contact = ContactTable.getInstance().getContact(username);
            if (contact != null) {
                ContentValues values2 = new ContentValues();
                // Enabled and disabled users stay registered server contacts with the Disabled
                // flag set accordingly; deleted users leave all groups and are flagged deleted.
                if (action.equals("enabled")) {
                    values2.put(ContactTable.Column.IsServerContact.name(), true);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.Registered.ordinal());
                    values2.put(ContactTable.Column.Disabled.name(), false);
                } else if (action.equals("disabled")) {
                    values2.put(ContactTable.Column.IsServerContact.name(), true);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.Registered.ordinal());
                    values2.put(ContactTable.Column.Disabled.name(), true);
                } else if (action.equals("deleted")) {
                    List<String> groupIds = MemberTable.getInstance().getGroupIds(username);
                    if (groupIds != null && groupIds.size() != 0) {
                        for (String groupId : groupIds) {
                            boolean success = MemberTable.getInstance().deleteMember(groupId, username);
                            if (success) {
                                String imId = "gid" + groupId + "_removed" + username.hashCode() + "_" + time;
                                String text = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(username)) + "</b> is left";
                                MOCA_IM im = createLocalIm(imId, groupId, text, time);
                                listener.onReceivedGroupIM(im.gid, im.imId, im);
                            }
                        }
                    }
                    values2.put(ContactTable.Column.Deleted.name(), true);
                    values2.put(ContactTable.Column.IsServerContact.name(), false);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.NotRegister.ordinal());
                }
                ContactTable.getInstance().updateContact(values2, username);
            }
            listener.onReceivedUserStatus(username, action);
            return;
        }
        if (params.get("voicemail") != null) {
            // Any new, update or delete entry reports an inbox update.
            if (tmpValues.containsKey("new") || tmpValues.containsKey("update") || tmpValues.containsKey("delete")) {
                listener.onServerNotify("voicemail", "inboxupdate", "new");
            }
            return;
        }
    }

    /**
     * Stores one synced message, unless its deletion already arrived.
     */
    private void saveIm(MocaCommon.ServerCommand type, boolean incoming, MOCA_IM im){
        synchronized (pendingIds) {
            if (pendingIds.contains(im.imId))
                return;
        }

        ContactModel.ImRecord imRecord = new ContactModel.ImRecord(im);
        // File and document messages also get a file row whose path lies in the media directory
        // for their type.
        if (imRecord.type == MOCA_IM_TYPE.File || imRecord.type == MOCA_IM_TYPE.DocShare){
            FileTransferInfo fileInfo = new FileTransferInfo("temp", im.fileInfo.name);
            if (im.type == MOCA_IM_TYPE.DocShare){
                fileInfo.setDocShare(FileUtils.getFileExtension(im.fileInfo.name));
            }
            fileInfo.updateMediaType();
            imRecord.message = FileUtils.getFileNameFromPath(im.fileInfo.name);
            imRecord.type = im.type == MOCA_IM_TYPE.DocShare ? MOCA_IM_TYPE.DocShare : fileInfo.getMediaType();

            ContactModel.FileRecord fileRecord = new ContactModel.FileRecord();
            fileRecord.fileId = im.imId;
            fileRecord.remoteUsername = im.mobileno;
            fileRecord.displayName = im.mobileno;
            fileRecord.groupId = im.gid;
            fileRecord.url = ValueParser.decode(im.message);
            fileRecord.fileName = im.fileInfo.name;
            fileRecord.fileSize = -1;
            fileRecord.fileType = fileInfo.getStatus();
            fileRecord.status = MocaCommon.TransferState.Alert;
            fileRecord.time = im.time;
            fileRecord.ttl = im.ttl;
            fileRecord.slideCount = -1;
            fileRecord.isUpload = false;
            String mediaDir = String.valueOf(ValueParser.dirForType(imRecord.type));
            fileRecord.filePath = mediaDir + fileRecord.fileId + "." + FileUtils.getFileExtension(im.fileInfo.name);
            // A path that leaves the media directory, for instance through "../" in the id, stops
            // the whole save.
            if (!isInsideDir(mediaDir, fileRecord.filePath))
                return;

            // A file already present is marked Complete with its real size.
            if (FileUtils.isReadableFile(fileRecord.filePath)){
                fileRecord.fileSize = new File(fileRecord.filePath).length();
                fileRecord.status = MocaCommon.TransferState.Complete;
            }
            if (TextUtils.isEmpty(fileRecord.ttl) && imRecord.type == MOCA_IM_TYPE.DocShare){ // a document share without ttl expires after 10 minutes when older than 6 hours, else after 2 hours
                // Document shares without ttl get one: older than 6 hours gives 600000 ms,
                // otherwise 7200000 ms. A share from 7 hours ago gets expireAt = its time +
                // 600000, already in the past.
                long ttl = System.currentTimeMillis() - im.time > 6 * 3600 * 1000 ? 10 * 60 * 1000L : 2 * 3600 * 1000L;
                fileRecord.ttl = "" + ttl;
                fileRecord.expireAt = im.time + ttl;
                imRecord.ttl = fileRecord.ttl;
                imRecord.expireAt = fileRecord.expireAt;
            }
            FileTable.getInstance().insert(fileRecord);
        }
        else {
            // Text messages set the compressed flag on im and are logged.
            im.isCompressed = true;
            ContactModel.logRecord(TAG + "=>" + type, true, imRecord);
        }

        // incoming is passed through to insertMessage unchanged.
        MessageDatabase.getInstance().insertMessage(incoming, imRecord);
    }

    /**
     * Compares canonical paths and adds a separator to the base, so "/a/bc/x" is not inside
     * "/a/b". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path){
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Applies a presence and status message from the server to the own profile and always
     * notifies, even when nothing changed.
     */
    private void updateProfile(String status, String signature){
        String statusMsg = ValueParser.decode(status);
        String signatureMsg = ValueParser.decode(signature);

        ContentValues values = new ContentValues();
        // Presence is compared as text with the current value.
        if (!TextUtils.isEmpty(statusMsg) && ValueParser.differs("" + MocaImpl.session.presence, statusMsg)){
            MocaImpl.session.presence = MOCA_USER_PRESENCE.getPresence(statusMsg, MocaImpl.session.presence);
            values.put(UserDatabase.Column.Presence.name(), "" + MocaImpl.session.presence);
        }

        if (!TextUtils.isEmpty(signatureMsg) && ValueParser.differs(MocaImpl.session.statusMessage, signatureMsg)){
            MocaImpl.session.statusMessage = signatureMsg;
            values.put(UserDatabase.Column.StatusMsg.name(), MocaImpl.session.statusMessage);
        }

        UserDatabase.getInstance().update(values, MocaImpl.session.getUserId());
        listener.onProfileInfoChanged(MocaImpl.session.displayName, MocaImpl.session.presence, MocaImpl.session.statusMessage);
    }

    /**
     * Callers pass a username or group, a message id and a success flag. With the flag set and the
     * message stored and live, its own copy of a file is deleted (downloads, or uploads whose name
     * holds the id), the row soft-deleted, and chat id, peer and "true" reported.
     */
    private void recallIm(String groupId, String messageId, boolean isIndividual){
        if (TextUtils.isEmpty(messageId))
            return;

        String chatId = "";
        String isDelete = "false";
        // Without the flag nothing is read or changed, and the given value is reported with an
        // empty chat id and "false".
        if (isIndividual){
            ContactModel.ImRecord record = MessageDatabase.getInstance().getMessage(messageId);
            if (record == null || record.isDeleted)
                return;

            if (record.isFile()){
                ContactModel.FileRecord fileRecord = FileTable.getInstance().findById(messageId);
                if (fileRecord != null){
                    if (!fileRecord.isUpload || fileRecord.fileName.contains(messageId)) FileUtils.deleteFile(fileRecord.filePath);
                    FileTable.getInstance().deleteById(messageId);
                }
            }

            MessageDatabase.getInstance().setDeleteFlag(messageId, true);

            chatId = record.gid;
            groupId = record.rUsername;
            isDelete = "true";
        }

        listener.onReceivedRecallIM(chatId, groupId, messageId, isDelete);
    }

    /**
     * isLeader carries the success flag: only then are messages, members, group row and picture
     * removed. The third callback argument is true when the group row still exists.
     */
    private void deleteGroup(String gid, boolean isLeader){
        if (isLeader){
            MessageDatabase.getInstance().deleteByGroup(gid);

            List<String> members = MemberTable.getInstance().getUsernames(gid);
            if (members != null && members.size() != 0)
                MemberTable.getInstance().deleteByGroup(gid);

            GroupTable.getInstance().deleteByGroup(gid);
            FileUtils.deleteFile(FileUtils.getCustomPicGPath(gid, true));
        }

        boolean isSuccess = GroupTable.getInstance().getGroup(gid) == null;
        listener.onDeletedGroup(gid, null, !isSuccess, isLeader);
    }

    /**
     * With isLeader set and this account still a member, the membership is deleted and reported, a
     * message added, the group soft-deleted and the relay removed. Otherwise only a failed exit is
     * reported.
     */
    private void exitGroup(String gid, boolean isLeader, long timestamp){
        if (isLeader){
            if (MemberTable.getInstance().getMember(gid, MocaImpl.session.getUserId()) == null)
                return;

            MemberTable.getInstance().deleteMember(gid, MocaImpl.session.getUserId());
        }

        listener.onExitedFromGroup(gid, null, isLeader);
        if (isLeader){
            MOCA_IM im = createLocalIm(null, gid, "You have exited from this conversation", timestamp);
            listener.onReceivedGroupIM(im.gid, im.imId, im);
            GroupTable.getInstance().setDeleted(gid, true);
            boolean isSuccess = GroupTable.getInstance().getGroup(gid) == null;
            listener.onDeletedGroup(gid, null, !isSuccess, isLeader);

            MocaMessageBuilder.removeGroupRelay(gid, "exitgroup");
        }
    }

    /**
     * Copies activation data from a register answer into the static session and moves the state to
     * ACTIVATED.
     */
    private void activateAccount(HashMap<String, String> json){
        MocaImpl.session.displayName = ValueParser.decode(json.get("dispname"));
        MocaImpl.features.activated = true;
        MocaImpl.session.activated = true;
        MocaImpl.session.account.tenantName = json.get("tenantname");
        MocaImpl.session.account.companyName = json.get("companyname");
        MocaImpl.session.account.personalMeetingId = json.get("personalmeetingid");
        MocaImpl.session.account.accountState = ValueParser.parseInt(json.get("accountstate"), -1);
        MocaImpl.session.account.aid = ValueParser.parseInt(json.get("aid"), -1);

        MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
        session.setActivated(true);
    }

    /**
     * Handles a file notice, one-to-one or group: confirms uploads, records downloads and stores
     * picture URLs.
     */
    private void handleFileRequest(HashMap<String, String> json, boolean isGroupRequest){
        boolean isLiveConf = false;
        String groupId = "";
        if (isGroupRequest){
            groupId = json.get("groupid");
            isLiveConf = json.containsKey("isliveconf");
            if (TextUtils.isEmpty(groupId))
                return;
        }
        String from = json.get("fromuser");
        String to = json.get("touser");
        final boolean isSelf = MocaImpl.isOwnId(from);
        // Notices from this account to itself are ignored.
        if ((isSelf && MocaImpl.isOwnId(json.get("touser")))) {
            return;
        }

        final String fileId = json.get("fileid");
        final String type = json.get("type");
        final String url = json.get("url");
        final boolean isPresentation = json.containsKey("presentationshare");

        FileTransferInfo info = CallRegistry.getTransfer(fileId);
        // Group pictures store url + fileId + "&custompic=true": url "u?f=" with id "9" gives
        // "u?f=9&custompic=true", which is also sent to the server.
        if (json.containsKey("grouppicture")){
            String picUrl = url + fileId +"&custompic=true";

            GroupTable.getInstance().setPicUrl(groupId, picUrl);
            MocaMessageBuilder.setGroupPicture(groupId, picUrl);
            return;
        }
        else if (info != null && info.customPicture){
            // A custom-picture transfer sends its URL when the notice is a download or addressed
            // to this account.
            if (type != null && type.equals("download") || MocaImpl.isOwnId(to)) {
                MocaMessageBuilder.setCustomPicture(url + fileId +"&custompic=true");
            }
            return;
        }

        // One-to-one files from a sender isPendingCall accepts are deleted on the server.
        if (!isSelf && TextUtils.isEmpty(groupId) && isPendingCall(from)){
            MocaMessageBuilder.sendDeleteIm(fileId, from, "", false);
            return;
        }

        int slideCount = ValueParser.parseInt(json.get("slidecount"), -1);
        ContactModel.FileRecord record = FileTable.getInstance().findById(fileId);
        // Upload confirmation (or no type): file and message become Sent.
        if (TextUtils.isEmpty(type) || type.equals("upload")){
            if (record != null){
                ContentValues values = new ContentValues();
                values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Sent.ordinal());
                // Presentations store their URL; slide count is written only when not set yet.
                if (isPresentation && record.fileType == MocaCommon.MessageType.DocShare && !TextUtils.isEmpty(url))
                    values.put(FileTable.FileColumn.Url.name(), url);
                if (record.slideCount <= 0 && slideCount != -1)
                    values.put(FileTable.FileColumn.SlideCount.name(), slideCount);
                FileTable.getInstance().update(values, fileId);
            }

            ContactModel.ImRecord imRecord = MessageDatabase.getInstance().getMessage(fileId);
            if (imRecord != null){
                ContentValues values = new ContentValues();
                values.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                MessageDatabase.getInstance().updateMessage(values, fileId);

                if (isGroupRequest){
                    listener.onSentGroupIM(groupId, fileId, "success");
                }
                else {
                    if (TextUtils.isEmpty(to))
                        to = imRecord.rUsername;
                    listener.onSentIM(to, fileId, "success");
                }
            }
            // Own presentations are then downloaded.
            if (isPresentation && record != null && record.fileType == MocaCommon.MessageType.DocShare)
                session.downloadFile(fileId);
        }
        else if (type.equals("download")){
            // A download notice for a file already stored is ignored.
            if (record != null)
                return;

            String filename = ValueParser.decode(json.get("filedisplayname"));
            // Presentations must have a document extension.
            if (isPresentation && !FileUtils.isDocumentExt(FileUtils.getFileExtension(filename)))
                return;

            String personName = json.get("fromdisplayname");
            String filesize = json.get("filesize");
            String ttl = json.get("ttl");
            String toId = json.get("touser");
            long timestamp = ValueParser.parseLong(json.get("timestamp"), System.currentTimeMillis());
            // Live conference files without ttl get 7200000 ms.
            if (isLiveConf && TextUtils.isEmpty(ttl))
                ttl = "7200000";

            String fromDisplayName = ValueParser.decode(personName);

            FileTransferInfo fileInfo = new FileTransferInfo("temp", filename);
            if (isPresentation){
                fileInfo.setDocShare(FileUtils.getFileExtension(filename));
            }
            fileInfo.updateMediaType();
            fileInfo.setFileSize(ValueParser.parseLong(filesize, -1L));
            fileInfo.setTimestamp(timestamp);
            fileInfo.setExtra(ttl);
            long time = ValueParser.parseLong(ttl, -1L);

            ContactModel.ImRecord imRecord = new ContactModel.ImRecord();
            imRecord.imId = fileId;
            // Own one-to-one files are filed under the receiver, all others under the sender.
            if (TextUtils.isEmpty(groupId) && isSelf){ // individual message
                imRecord.rUsername = toId;
            }
            else
                imRecord.rUsername = from;
            imRecord.message = FileUtils.getFileNameFromPath(filename);
            imRecord.type = fileInfo.getMediaType();
            imRecord.gid = groupId;
            imRecord.time = timestamp;
            imRecord.status = isSelf ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.Received;
            if (!isSelf)
                imRecord.localStatus = MOCA_DIRECTION_STATUS.Received;
            imRecord.isReceived = !isSelf;

            imRecord.ttl = ttl;
            // expireAt is set only for a positive ttl: time 1000, ttl 500 gives 1500.
            if (time > 0)
                imRecord.expireAt = imRecord.time + time;
            MessageDatabase.getInstance().insertMessage(false, imRecord);

            ContactModel.FileRecord fileRecord = new ContactModel.FileRecord();
            fileRecord.fileId = fileId;
            fileRecord.remoteUsername = imRecord.rUsername;
            fileRecord.displayName = fromDisplayName;
            fileRecord.groupId = groupId;
            fileRecord.url = url;
            fileRecord.fileName = filename;
            fileRecord.fileSize = fileInfo.getFileSize();
            fileRecord.fileType = fileInfo.getStatus();
            fileRecord.status = isSelf ? MocaCommon.TransferState.Sent : MocaCommon.TransferState.Alert;
            fileRecord.time = imRecord.time;
            fileRecord.ttl = imRecord.ttl;
            fileRecord.expireAt = imRecord.expireAt;
            // Slide count is narrowed to short.
            fileRecord.slideCount = (short) slideCount;
            fileRecord.isUpload = isSelf;
            FileTable.getInstance().insert(fileRecord);

            MOCA_IM im = new MOCA_IM(imRecord, true);
            im.fileInfo = new MOCA_FILE_INFO(false, fileId);
            im.fileInfo.name = filename;
            im.fileInfo.size = fileInfo.getFileSize();
            if (isPresentation) im.fileInfo.slideCount = slideCount;
            im.isFcm = json.containsKey("fcm");
            im.isLiveConf = isLiveConf;
            if (isGroupRequest)
                listener.onFileRequestGroup(groupId, im);
            else
                listener.onFileRequest(from, im);
        }
    }

    /**
     * Stores the status posts of contacts and reports them. Each child element of the root is one
     * post (username, statusid, type "1" image / "2" video / else text, text, caption, url,
     * filename, filesize, timestamp, ttl); a root that carries statusid itself is a single post.
     * Own posts and posts without id or owner are skipped. A live notice (live) reports only posts
     * not stored yet; a contactstatus response reports every post it lists.
     */
    private void handleContactStatus(boolean live, String message) {
        String[] columns = {"username", "statusid", "type", "text", "caption", "url", "filename", "filesize", "timestamp", "ttl"};
        List<Map<String, String>> rows = XmlParser.parseRows(message, columns);
        HashMap<String, String> flat = XmlParser.parseFlatXml(MocaCommon.ServerCommand.CONTACT_STATUS, false, message);
        // A root that carries statusid itself is added as one more row.
        if (flat.containsKey("statusid")) {
            rows.add(flat);
        }
        List<MOCA_MYSTATUS_INFO> list = new ArrayList<>();
        for (Map<String, String> row : rows) {
            String statusId = row.get("statusid");
            String username = row.get("username");
            if (TextUtils.isEmpty(statusId) || TextUtils.isEmpty(username) || MocaImpl.isOwnId(username)) {
                continue;
            }
            MyStatusRecord record = MessageTable.getInstance().findBySid(statusId);
            // New posts are stored as received; known ones are reported only for contactstatus
            // responses.
            if (record == null) {
                record = new MyStatusRecord();
                record.sid = statusId;
                record.remoteUsername = username;
                String type = ValueParser.nullToEmpty(row.get("type"));
                record.type = type.equals("1") ? MocaSettings.MOCA_MYSTATUS_TYPE.Image
                        : type.equals("2") ? MocaSettings.MOCA_MYSTATUS_TYPE.Video : MocaSettings.MOCA_MYSTATUS_TYPE.Text;
                record.text = ValueParser.decode(ValueParser.nullToEmpty(row.get("text")));
                record.caption = ValueParser.decode(ValueParser.nullToEmpty(row.get("caption")));
                record.url = ValueParser.nullToEmpty(row.get("url"));
                record.fileName = ValueParser.nullToEmpty(row.get("filename"));
                record.fileSize = ValueParser.parseLong(row.get("filesize"), -1L);
                record.time = ValueParser.parseLong(row.get("timestamp"), System.currentTimeMillis());
                record.ttl = ValueParser.nullToEmpty(row.get("ttl"));
                // expireAt is set only for a positive ttl: timestamp 1000, ttl 500 gives 1500.
                long ttl = ValueParser.parseLong(record.ttl, -1L);
                if (ttl > 0) {
                    record.expireAt = record.time + ttl;
                }
                record.status = MOCA_DIRECTION_STATUS.Received;
                MessageTable.getInstance().insert(record);
            } else if (live) {
                continue;
            }
            list.add(new MOCA_MYSTATUS_INFO(record));
        }
        if (list.size() != 0) {
            listener.onReceivedMyStatusList(list);
        }
    }

    /**
     * Adds a group message for a role change, only when toSelf is set and the role is moderator or
     * participant.
     */
    private void notifyModeratorChange(boolean toSelf, String gid, String userId, int role, long timestamp){
        if (!toSelf)
            return;

        String notification = null;
        if (MocaImpl.isOwnId(userId)){
            if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()){
                notification = "You are Moderator for this conversation now";
            }
            else if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal()){
                notification = "You are no longer Moderator for this conversation now";
            }
        }
        else
        {
            String username = ContactTable.getInstance().getDisplayName(userId);
            if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()){
                notification = "<b>" + username + "</b> is Moderator for this conversation now";
            }
            else if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal()){
                notification = "<b>" + username + "</b> is no longer a Moderator for this conversation";
            }
        }

        if (!TextUtils.isEmpty(notification)){
            MOCA_IM im = createLocalIm(null, gid, notification, timestamp);
            listener.onReceivedGroupIM(gid, im.imId, im);
        }
    }

    /**
     * Applies a member list to a group: each name gets the owner role, the moderator role or the
     * participant role.
     */
    private void updateGroupMembers(boolean toSelf, String gid, String owner, List<String> newMembers, boolean isModerator, long timestamp){
        if (newMembers.size() == 0)
            return;

        List<String> members = MemberTable.getInstance().getUsernames(gid);
        for (String username : newMembers){
            int role = username.equals(owner) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()
                    : (isModerator ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal() : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal());

            // Stored members whose role differs are updated and announced; new ones are inserted
            // and added to the local list, so duplicates in newMembers are inserted once.
            if (members != null && members.contains(username)){
                ContactModel.GroupMemberRecord oldRecord = MemberTable.getInstance().getMember(gid, username);
                if (oldRecord != null && oldRecord.role != role){
                    ContentValues values = new ContentValues();
                    values.put(MemberTable.MemberColumn.Role.name(), role);
                    MemberTable.getInstance().updateMember(values, gid, username);

                    notifyModeratorChange(toSelf, gid, username, role, timestamp);
                }
            }
            else {
                ContactModel.GroupMemberRecord record = new ContactModel.GroupMemberRecord();
                record.gid = gid;
                record.rUsername = username;
                record.role = role;
                MemberTable.getInstance().insert(record);

                if (members == null)
                    members = new ArrayList<>();
                members.add(username);
            }
        }
    }

    /**
     * isPush carries the calling case's success flag; isRinging is true when the payload was
     * push-delivered.
     */
    private void handleConferenceState(boolean isPush, String event, HashMap<String, String> headers, MOCA_FCM_INFO fcmInfo) {
        boolean isRinging = headers.containsKey("fcm");

        String callId = headers.get("confid");
        CallSession conferenceSession = CallRegistry.find(callId);

        // a timeout or reject may name the conference by its call id
        if(conferenceSession == null && (event.contains("timeout") || event.contains("reject"))) {
            String confCallId = headers.get("callid");
            CallSession callSession = CallRegistry.find(confCallId);
            // The fallback id is used only when it belongs to a conference.
            if (callSession != null && callSession.isConference()) {
                conferenceSession = CallRegistry.find(confCallId);
                callId = confCallId;
            }
        }

        // A new request creates the conference unless the caller is pending or no call can be
        // taken; a known conference is handled as a join.
        if (event.equals("request")) {
            if(conferenceSession == null) {
                String fromUserId = headers.get("username"); // for pending call case
                if(!TextUtils.isEmpty(fromUserId) && isPendingCall(fromUserId)) {
                    MocaImpl.sdkInterface.ConferenceReject(callId, fromUserId, ""); // decline incoming conference request from the pending user
                    return;
                }
                if(!CallRegistry.canAcceptCall()) {
                    if (fromUserId == null) fromUserId = "";
                    MocaImpl.sdkInterface.ConferenceReject(callId, fromUserId, ""); // decline incoming conference request because no more calls can be taken
                    return;
                }

                final int activeCount = CallRegistry.count();

                // sessiontype must be present.
                String sessionType = headers.get("sessiontype");
                String audioOrVideo = sessionType.equalsIgnoreCase("video") ? "video" : "audio";
                conferenceSession = CallRegistry.create(callId, null, audioOrVideo);

                conferenceSession.setRemoteAddress(fromUserId);
                if (isRinging) {
                    conferenceSession.ringing = isRinging;
                }
                session.audioRouter.routeToneAudio(activeCount == 0, false, false);

            } else {
                event = "joinconf"; // already known, handle as a join
            }
        } else if (conferenceSession == null) {
            return;
        }

        String username;
        String action;
        String confType;
        String confStatus;

        switch (event) {
            case "joinconf":
            case "joinscheduledconf":
                // A failed join ends the conference; otherwise it turns active, video is shown,
                // and waiting or trying is reported before the join.
                confStatus = ValueParser.normalize(headers.get("status"));
                if(confStatus.equals("failed") || confStatus.equals("failure")) {
                    removeIncomingCallTimeout(callId);
                    conferenceSession.setStateFromString("end");
                    session.endCallCleanup(callId, true);
                    MocaImpl.sdkInterface.ConferenceEnd(callId, false, true);
                    listener.onMocaCallFailed(callId, "");
                    break;
                }
                conferenceSession.setStateFromString("active");
                if (conferenceSession.isVideo()) {
                    MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                    if (mocaVideo != null) {
                        mocaVideo.setPreviewMode(false);
                        if (!mocaVideo.isCameraActive()) {
                            mocaVideo.showVideoView();
                        }
                    }
                }
                conferenceSession.trying = false;
                conferenceSession.waiting = false;
                if (!confStatus.equals("success")) {
                    if (confStatus.equals("waiting")) {
                        conferenceSession.waiting = true;
                    } else if (confStatus.equals("trying")) {
                        conferenceSession.trying = true;
                    }
                    listener.onConferenceJoining(callId, confStatus);
                } else {
                    listener.onConferenceJoined(callId);
                }
                return;
            case "create":
                // Only outgoing conferences change: success makes them active, failure failed.
                if(conferenceSession.isOutgoing()) {
                    if(isPush) {
                        event = "active";
                    } else {
                        event = "failed";
                    }
                    conferenceSession.setStateFromString(event);
                }
                break;
            case "active":
                conferenceSession.setStateFromString(event);
                // apply a pending video change
                if (!TextUtils.isEmpty(conferenceSession.extraHeader)) {
                    switch (conferenceSession.extraHeader) {
                        case "addvideo":
                            conferenceSession.setMediaStatus("addvideo"); // set status
                            conferenceSession.setMediaType("video"); // convert to video
                            MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                            if (mocaVideo != null) {
                                mocaVideo.setPreviewMode(false);
                            }
                            conferenceSession.extraHeader = "";
                            break;
                        case "dropvideo":
                            conferenceSession.setMediaStatus("dropvideo"); // set status
                            conferenceSession.setMediaType("audio"); // convert to audio
                            conferenceSession.extraHeader = "";
                            break;
                    }
                }
                break;
            case "addvideo":
                conferenceSession.setMediaStatus("addvideo");
                conferenceSession.setMediaType("video");
                MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                if(mocaVideo != null) {
                    mocaVideo.setPreviewMode(false);
                }
                conferenceSession.extraHeader = ""; // clear out header
                break;
            case "dropvideo":
                conferenceSession.setMediaStatus("dropvideo");
                conferenceSession.setMediaType("audio");
                conferenceSession.extraHeader = ""; // clear out header
                break;
            case "request":
            case "preactive":
                conferenceSession.setStateFromString(event);
                break;
            case "reject":
            case "partytimeout":
            case "mute":
            case "unmute":
                // Rejects, timeouts and mute changes name a participant. This account's own reject
                // ends the conference; others are reported. Without username, the state switch
                // runs.
                username = headers.get("username");
                action = headers.get("action");
                confType = ValueParser.normalize(headers.get("sessiontype"));
                if(TextUtils.isEmpty(action)) { // a conference reject may come without an action
                    if(event.equals("reject")) action = "reject";
                }
                if(username != null) {
                    if(MocaImpl.isOwnId(username) && event.equals("reject")) {
                        removeIncomingCallTimeout(callId);
                        conferenceSession.setStateFromString("reject");
                        session.endCallCleanup(callId, true);
                        MocaImpl.sdkInterface.ConferenceEnd(callId, false, true);
                        listener.onReceivedConferenceReject(callId);
                        return;
                    }
                    if(action != null) {
                        listener.onConferenceParticipantStatus(callId, confType, action, username);
                    }
                    return;
                }
                break;
            case "end":
                // finish the call
            case "timeout":
                // End and timeout both set the state and clean up.
                conferenceSession.setStateFromString(event);
                session.endCallCleanup(callId, true);
            default:
        }

        switch (conferenceSession.getState()) {
            case Request:
                // Incoming requests ring for 45 s, or 1 ms when missed; push requests use their
                // own callback.
                setIncomingCallTimeout(conferenceSession.getId(), true, fcmInfo);
                if(conferenceSession.ringing) {
                    listener.onReceivedPushConferenceRequest(callId, conferenceSession.getRemoteUser(), conferenceSession.isVideo());
                } else {
                    listener.onReceivedConferenceRequest(conferenceSession.getId(), conferenceSession.isVideo() ? "video" : "audio", conferenceSession.getRemoteUser());
                }
                break;
            case PreActive:
                listener.onReceivedPreCallConnected(callId);
                break;
            case Active:
                String headerValue = conferenceSession.getMediaStatus();
                if (headerValue == null) headerValue = "";
                switch (headerValue) {
                    case "addvideo":
                        listener.onReceivedAddVideo(callId);
                        break;
                    case "dropvideo":
                        listener.onReceivedDropVideo(callId);
                        break;
                    case "videoadded":
                        listener.onReceivedCallVideoAdded(callId);
                        break;
                    case "videodropped":
                        listener.onReceivedCallVideoDropped(callId);
                        break;
                    default:
                        removeIncomingCallTimeout(callId);
                        listener.onReceivedCallConnected(callId);
                        break;
                }
                break;
            case End:
            case Timeout:
                // A timeout already reported is not reported again.
                if((conferenceSession.getState() == CallState.Timeout) && conferenceSession.isTimeoutReported()) {
                    return;
                }
                removeIncomingCallTimeout(callId);
                listener.onReceivedConferenceEnded(callId);
                break;
            default:
        }
        // Successful video activation shows the view.
        if (isPush && conferenceSession.isVideo()) {
            if (event.equals("active")) {
                MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                if (mocaVideo != null) {
                    mocaVideo.setPreviewMode(false);
                    if (!mocaVideo.isCameraActive()) {
                        mocaVideo.showVideoView();
                    }
                }
            }
        }
    }

    /**
     * Handles relay session events named by sessionstate; only reject and timeout events go on to
     * handleConferenceState.
     */
    private void handleSessionState(boolean isLiveActive, HashMap<String, String> headers, MOCA_FCM_INFO info) {
        String value;
        String event = ValueParser.normalize(headers.get("sessionstate"));

        String callId = "";
        switch (event) {
            case "exitgroup":
                if(MocaImpl.isOwnId(headers.get("fromuser"))) {
                    String groupId = headers.get("groupid");
                    exitGroup(groupId, true, -1L);
                }
                return;
            case "removegroup":
                if(MocaImpl.isOwnId(headers.get("fromuser"))) {
                    String groupId = headers.get("groupid");
                    session.deleteGroup3(groupId, true);
                }
                return;
            case "conferencereject":
                event = "reject";
                break;
            case "conferencetimeout":
                // insert parameter and change method to partytimeout
                String toUser = headers.get("touser");
                // An empty target or this account is a timeout of the conference; another target
                // becomes a participant timeout: touser "b" gives username "b" and action
                // "timeout".
                if(TextUtils.isEmpty(toUser) || MocaImpl.isOwnId(toUser)) {
                    event = "timeout";
                } else {
                    headers.remove("touser");
                    headers.put("username", toUser);
                    headers.put("action", "timeout");
                    event = "partytimeout";
                }
                break;
            case "lowbandwidth":
                // Low bandwidth matters only for non-conference calls; 2g or 3g reconfigures the
                // call.
                callId = headers.get("callid");
                CallSession conferenceSession = CallRegistry.find(callId);
                String network = headers.get("network");
                if(conferenceSession == null || conferenceSession.isConference() || network == null) return;
                conferenceSession.networkType = network;
                if(network.equals("2g") || network.equals("3g")) {
                    session.configureCall(true, conferenceSession, false);
                    return;
                }
                return; // do nothing
            case "uifeature":
                String id = headers.get("id");
                value = headers.get("frommobile");
                String payload = headers.get("payload");
                listener.onReceivedUiFeatureMsg(id, value, payload, isLiveActive);
                return;
            case "groupimdelete":

                // Group deletions need a stored message; file rows go, and the message is
                // soft-deleted.
                final String groupId = headers.get("groupid");
                if(TextUtils.isEmpty(groupId)) {
                    return;
                }
                String messageId = headers.get("imid");
                ContactModel.ImRecord im = MessageDatabase.getInstance().getMessage(messageId);
                if(im == null) {
                    return;
                }
                // remove attachment
                if (im.isFile()) {
                    FileTable.getInstance().deleteById(messageId);
                }
                MessageDatabase.getInstance().setDeleteFlag(messageId, false);
                listener.onReceivedGroupDeleteIM(groupId, messageId, isLiveActive);
                return;
            case "presentationcontrol":
                // The callid header names the shared file.
                callId = headers.get("callid");
                final String ownId = headers.get("fromuser");
                final FileRecord fileRecord = FileTable.getInstance().findById(callId);
                if (fileRecord == null) {
                    // do nothing
                    return;
                }

                // get slide change first
                value = headers.get("movetoslide");
                // Only slide numbers above 0 are stored and reported.
                if (!TextUtils.isEmpty(value)) {
                    int slide = ValueParser.parseInt(value, -1);
                    if (slide > 0) {
                        currentSlides.put(callId, value);
                        listener.onPresentationMoveToSlide(fileRecord.fileId, fileRecord.fileName, callId, slide);
                    }
                }

                // get presenter next
                if (headers.containsKey("presenter")) {
                    value = headers.get("presenter");
                    if (!TextUtils.isEmpty(value)) {
                        presenters.put(callId, value);
                        listener.onPresenterNotify(fileRecord.fileId, fileRecord.fileName, callId, value);
                    }
                }

                // check for grant or revoke control second
                value = ValueParser.normalize(headers.get("grantcontrol"));
                // Grant is checked before revoke, and only other users are reported.
                switch(value) {
                    case "request":
                    case "accept":
                    case "reject":
                        if(!MocaImpl.isOwnId(ownId) && !TextUtils.isEmpty(ownId)) {
                            listener.onPresentationGrantControl(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);
                        }
                        return;
                    default:
                        value = ValueParser.normalize(headers.get("revokecontrol"));
                        switch(value) {
                            case "request":
                            case "accept":
                            case "reject":
                                if(!MocaImpl.isOwnId(ownId) && !TextUtils.isEmpty(ownId)) {
                                    listener.onPresentationRevokeControl(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);
                                }
                                return;
                            default:
                                if(headers.containsKey("join")) { // check for join final
                                    value = "join";
                                    listener.onPresentationStatus(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);

                                    // reply back with slide notification
                                    final String presenter = presenters.get(callId);
                                    // A join by another user is answered with
                                    // "user||presenter||slide", for example "b||a||3", slide
                                    // defaulting to 1.
                                    if(!MocaImpl.isOwnId(ownId) && !TextUtils.isEmpty(presenter)) {
                                        int currentSlide = ValueParser.parseInt(currentSlides.get(callId), 1);
                                        MocaMessageBuilder.sendCallControlEvent(fileRecord, SessionEventType.Notify, ownId + "||" + presenter + "||" + currentSlide);
                                    }

                                } else { // check for end final
                                    value = ValueParser.normalize(headers.get("end"));
                                    if(!TextUtils.isEmpty(value)) {
                                        listener.onPresentationStatus(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);
                                    }
                                }
                                return;
                        }
                }
            default:
                return;
        }
        handleConferenceState(isLiveActive, event, headers, info);
    }

    /**
     * Maps server live notices to listener calls; returns false for other types.
     */
    private boolean handleServerNotify(int callbackId, String message, ServerCommand type, HashMap<String, String> headers) {
        MOCA_CONTACT contact;
        switch(type) {
            case SERVER_LIVE_NOTIFY_ADDED_USER:
                contact = MOCA_CONTACT.fromMap(headers);
                listener.onContact(contact, "added");
                break;
            case SERVER_LIVE_NOTIFY_ATTACH_EXTENSION:
                listener.onServerNotify("extension", "attach", headers.get("extension"));
                break;
            case SERVER_LIVE_NOTIFY_DETACH_EXTENSION:
                listener.onServerNotify("extension", "detach", "");
                break;
            case SERVER_LIVE_NOTIFY_ATTACH_DID:
                listener.onServerNotify("did", "attach", headers.get("did"));
                break;
            case SERVER_LIVE_NOTIFY_DETACH_DID:
                listener.onServerNotify("did", "detach", "");
                break;
            case SERVER_LIVE_NOTIFY_VOICEMAIL_ENABLED:
                listener.onServerNotify("voicemail", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_VOICEMAIL_DISABLED:
                listener.onServerNotify("voicemail", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_RECORDING_ENABLED:
                listener.onServerNotify("recording", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_RECORDING_DISABLED:
                listener.onServerNotify("recording", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_LOCATION_ENABLED:
                listener.onServerNotify("location", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_LOCATION_DISABLED:
                listener.onServerNotify("location", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_ADDED: {
                MocaSettings.SpecialDialPlan dialPlan = MocaSettings.SpecialDialPlan.parse(headers);
                listener.onSpecialDialPlan(dialPlan, "added");
                break;
            }
            case SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_DELETED: {
                MocaSettings.SpecialDialPlan dialPlan = MocaSettings.SpecialDialPlan.parse(headers);
                listener.onSpecialDialPlan(dialPlan, "deleted");
                break;
            }
            case SERVER_LIVE_NOTIFY_ENABLED_USER:
            case SERVER_LIVE_NOTIFY_DELETE_USER:
            case SERVER_LIVE_NOTIFY_DISABLED_USER:
                // User state notices are passed to handleMessage with the wire name key in both
                // maps.
                headers.put(type.getWireName(), "true");
                HashMap<String, String> notify = new HashMap<>();
                notify.put(type.getWireName(), "true");
                notify.put("username", headers.get("username"));
                handleMessage(type, message, headers, notify, null);
                break;
            default:
                return false;
        }
        return true;
    }

    // true when the caller is another user whose contact entry is marked pending
    private boolean isPendingCall(String fromUser) {
        // Empty or own ids are never pending; others are when their stored contact has the blocked
        // flag.
        if(TextUtils.isEmpty(fromUser) || MocaImpl.isOwnId(fromUser)) {
            return false;
        }
        // check if the caller is in pending call list
        ContactRecord contact = ContactTable.getInstance().getContact(fromUser);
        return (contact != null && contact.blocked);
    }

    /**
     * Counts a transport error and records its time.
     */
    private void markUpdate() {
        pendingCount++;
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Ends a call: timer removed, native call ended, resources cleaned, then a toast for a switch
     * or transfer, then the callback.
     */
    private void handleCallEnd(String callId, String header) {
        removeIncomingCallTimeout(callId);
        MocaImpl.sdkInterface.CallEnd(callId, ""); // close the internal call session
        session.endCallCleanup(callId, true); // cleanup all resources
        if (header.equals("switchdevice")) { // Check if the call was transfered
            MocaImpl.showToast("Switch device completed");
        } else if (header.equals("transferred")) {
            MocaImpl.showToast("Call transferred");
        }
        listener.onReceivedCallEnd(callId);
    }

    /**
     * When the audio player is off and videoCallback set, the flag is cleared and every contact
     * marked offline.
     */
    private void resetAudioState() {
        if(!MocaImpl.session.audioPlayer.isOn && MocaImpl.session.videoCallback) {
            MocaImpl.session.videoCallback = false;
            ContactTable.getInstance().setOffline();
        }
    }

    /**
     * Starts the transfer manager and sets MocaImpl.callback as its listener.
     */
    protected static void startFtHandler() {
        FileTransferManager.startTransfer();
        FileTransferManager.setListener(MocaImpl.callback);
    }

    @Override
    protected synchronized void Callback(String message) {
        // The counter is raised even for empty messages, which are then dropped.
        callbackCounter++;
        if(TextUtils.isEmpty(message)) return;
        final ParseMessageTask task = new ParseMessageTask(callbackCounter, message, null);
        handler.post(task);
    }

    /**
     * Keys are a kind character plus an id; an empty path means the picture was removed.
     */
    protected void addAllCustomPictures(HashMap<String, String> files) {
        Set<String> keys = files.keySet();
        String path, uid;
        char begin;
        for(String key : keys) {
            path = files.get(key);
            uid = key.substring(1);
            if(TextUtils.isEmpty(path)) {
                begin = key.charAt(0);
                if(begin == 'g') {
                    FileUtils.deleteFile(FileUtils.getCustomPicGPath(uid, true));
                    listener.onGroupPictureChanged(uid, null, true);
                } else {
                    // Removed contact pictures run through handleMessage as a synthetic
                    // deletecustompicture notice.
                    HashMap<String, String> header = new HashMap<>();
                    header.put("deletecustompicture", "true");
                    HashMap<String, String> info = new HashMap<>();
                    info.put("contactusername", uid);
                    handleMessage(ServerCommand.NONE, "empty", header, info, null);
                }
            }
            else {
                // Present pictures are cached, then handled.
                customPictures.put(key, path);
                begin = key.charAt(0);
                if(begin == 'g') {
                    handleCustomPicture(true, uid);
                } else {
                    handleCustomPicture(false, uid);
                }

            }
        }
    }


    /**
     * Deletes a stored message. delay remembers missing ids; message overrides the sender
     * reported; review marks approval; deleteFile removes files and rows.
     */
    protected void deleteIm(boolean delay, String message, String iid, String review, boolean deleteFile)
    {
        ImRecord record = MessageDatabase.getInstance().getMessage(iid);

        if (record == null)
        {
            if (delay)
            {
                // Remove then add keeps each id once, at the end.
                synchronized (pendingIds) {
                    pendingIds.remove(iid);
                    pendingIds.add(iid);
                }
            }
            return;
        }

        FileRecord record2 = null;
        boolean isUrlExist  = false;

        if (deleteFile && record.isFile() &&
            (record2 = FileTable.getInstance().findById(iid)) != null)
        {
            isUrlExist = !TextUtils.isEmpty(record2.url);

            // Own uploads are kept unless their name holds the id; received files are deleted.
            if (!record2.isUpload || record2.fileName.contains(iid))
            {
                FileUtils.deleteFile(record2.filePath);
            }

            FileTable.getInstance().deleteById(iid);
        }

        // One-to-one messages are deleted outright when deleteFile is set, and reported.
        if (TextUtils.isEmpty(record.gid))
        {
            if (deleteFile)
            {
                MessageDatabase.getInstance().deleteMessage(iid);
            }

            String from = TextUtils.isEmpty(message) ? record.rUsername : message;
            listener.onReceivedDeleteIM(from, iid, deleteFile);
        }
        else
        {
            if (deleteFile)
            {
                // Reviewed group messages are deleted and reported approved.
                if (!TextUtils.isEmpty(review))
                {
                    MessageDatabase.getInstance().deleteMessage(iid);
                    listener.onReceivedReviewIM(record.gid, record.rUsername,
                                                record.imId, review, MocaSettings.ReviewStatus.Approved);
                }
                else
                {
                    // Group messages with a file, URL or queued status are soft-deleted with false
                    // and reported as deleted; others with true, then reported as recalled.
                    if ((record2 != null && !TextUtils.isEmpty(record2.filePath)) || isUrlExist ||
                        record.status == MOCA_DIRECTION_STATUS.Queued)
                    {
                        MessageDatabase.getInstance().setDeleteFlag(iid, false);
                        listener.onReceivedGroupDeleteIM(record.gid, iid, deleteFile);
                        return;
                    }
                    else
                    {
                        MessageDatabase.getInstance().setDeleteFlag(iid, true);
                    }
                }
            }

            if (TextUtils.isEmpty(review))
            {
                listener.onReceivedRecallIM(record.gid, record.rUsername,
                                            iid, (deleteFile ? "true" : "false"));
            }
        }
    }

    /**
     * Removes a status post, its extra info, and, when asked, its file row.
     */
    protected void deleteMyStatus(String sid, boolean deleteFile)
    {
        if (deleteFile)
        {
            FileTable.getInstance().deleteById(sid);
        }

        StatusMoreInfoStore.getInstance().deleteBySid(sid);
        MessageTable.getInstance().deleteBySid(sid);
    }

    /**
     * Runs when a message's ttl expires; path is a file path or a group id.
     */
    protected void doAutoDelete(boolean ignoreStatus, String tag, String path)
    {
        try
        {
            ImRecord msg   = MessageDatabase.getInstance().getMessage(tag);
            FileRecord fr  = FileTable.getInstance().findById(tag);

            if (msg == null && fr == null) return;

            boolean removable   = false;
            String  from        = "";
            String  groupId     = "";

            // Received messages and downloads are removable; their file is deleted only when path
            // contains the id.
            if (msg != null)
            {
                removable   = msg.isReceived;
                from        = msg.rUsername;
                groupId     = msg.gid;
            }
            else if (fr != null)
            {
                removable   = !fr.isUpload;
                from        = fr.remoteUsername;
                groupId     = fr.groupId;
            }

            if (removable && !TextUtils.isEmpty(path) && path.contains(tag))
            {
                FileUtils.deleteFile(path);
            }

            // Hidden or deleted entries stop here.
            if ((msg != null && msg.isHidden()) || (fr != null && fr.isDeleted))
            {
                return;
            }

            // Status files are removed silently; others notify the server when notifications are
            // on, then are soft-deleted and reported.
            if (fr != null && fr.fileType == MocaCommon.MessageType.MyStatus)
            {
                if (!TextUtils.isEmpty(path))
                {
                    FileTable.getInstance().deleteById(tag);
                }
                MessageDatabase.getInstance().deleteMessage(tag);
            }
            else
            {
                if (MocaImpl.features.notifyEnabled && MocaImpl.features.sendNotifications)
                {
                    MocaMessageBuilder.sendDeleteIm(tag, from, groupId, !removable);
                }

                if (!TextUtils.isEmpty(path))
                {
                    FileTable.getInstance().markDeleted(tag);
                }

                MessageDatabase.getInstance().setDeleteFlag(tag, false);

                if (!TextUtils.isEmpty(groupId))
                {
                    listener.onReceivedGroupDeleteIM(groupId, tag, true);
                }
                else
                {
                    listener.onReceivedDeleteIM(from, tag, true);
                }
            }
        }
        catch (Exception ignored)
        {

        }
    }

    protected void handleCustomPicture(boolean isGroup, String identifier)
    {
        // Looks up the cached data and passes it on as picdata.
        String key  = (isGroup ? "g" : "c") + identifier;
        String val  = customPictures.get(key);

        if (TextUtils.isEmpty(val))
        {
            return;
        }

        HashMap<String, String> data    = new HashMap<>();

        if (isGroup)
        {
            data.put("groupid", identifier);
        }
        else
        {
            data.put("contactusername", identifier);
            data.put("ccode", "");
        }

        data.put("picdata", val);
        handleCustomPicture(true, isGroup, data);
    }

    protected void handleCustomPicture(boolean ignoreStatus, boolean isGroup, HashMap<String, String> message)
    {
        // ignoreStatus carries success; a failure does nothing.
        if (!ignoreStatus)
        {
            return;
        }

        FileTransferInfo info   = null;

        if (isGroup)
        {
            String groupId  = message.get("groupid");

            if (TextUtils.isEmpty(groupId))
            {
                return;
            }

            // Group: the decoded picdata is stored; only a changed value starts a download.
            String local    = ValueParser.decodeValue(message.get("picdata"));

            if (TextUtils.isEmpty(local))
            {
                return;
            }

            // The name comes from between filename= and &custompic, or is generated from "cp" + id
            // + the clock.
            String name     = ValueParser.between(local, "filename=", "&custompic");
            boolean isNew   = GroupTable.getInstance().setPicUrl(groupId, local);
            AppLogger.logMessage(TAG, "handleCustomPicture isNewPic:" + isNew);

            if (!isNew) return;

            if (TextUtils.isEmpty(name))
            {
                name    = ValueParser.toSafeName("cp" + groupId, true) + System.currentTimeMillis();
            }

            String filePath = FileUtils.getCustomPicGPath(groupId, false);

            info    = new FileTransferInfo("download", filePath);
            info.customPicture = true;
            info.setKey(name);
            info.setFileName(filePath);
            // The group id is stored as thumb URL, which onMocaFtStatus uses to recognise group
            // pictures.
            info.setThumbUrl(groupId, groupId);
            info.setDirection("download");
            info.setHash("none");
            info.setContentId(local);
        }
        else
        {
            String from     = message.get("contactusername");

            if (TextUtils.isEmpty(from))
            {
                from    = message.get("username");
            }

            if (TextUtils.isEmpty(from))
            {
                return;
            }

            MOCA_CONTACT contact    = session.getContact(false, from);

            // Pictures of contacts that blocked this account are skipped.
            if (contact != null && contact.iAmBlocked)
            {
                return;
            }

            String local    = ValueParser.decodeValue(message.get("picdata"));
            String url      = null;

            // Empty picdata means removal: own picture cleared, or a contact's when a path was
            // cleared or the file existed.
            if (TextUtils.isEmpty(local))
            {
                if (MocaImpl.isOwnId(from))
                {
                    String uName    = FileUtils.getCustomPicsPath(true);
                    FileUtils.deleteFile(uName);

                    MocaImpl.account.picturePath    = null;
                    ContentValues values    = new ContentValues();
                    values.put(UserDatabase.Column.Picture.name(), "");
                    UserDatabase.getInstance().update(values, MocaImpl.account.getUsername());

                    listener.onProfilePictureChanged(uName, ignoreStatus);
                }
                else
                {
                    String path = FileUtils.getCustomPicBPath(from, true);
                    boolean updated = ContactTable.getInstance().setDownloadPath(from, "");

                    if (updated || FileUtils.isReadableFile(path))
                    {
                        FileUtils.deleteFile(path);
                        listener.onReceivedContactPicture(from, null);
                    }
                }

                return;
            }

            String name     = ValueParser.between(local, "filename=", "&custompic");

            if (MocaImpl.isOwnId(from))
            {
                AccountRecord accountRecord   = UserDatabase.getInstance().findByUsername(MocaImpl.account.getUsername());
                MocaImpl.session.picturePath    = accountRecord.picture;

                // Own picture: a readable stored file is reported without downloading.
                if (FileUtils.isReadableFile(MocaImpl.account.picturePath))
                {
                    listener.onProfilePictureChanged(MocaImpl.account.picturePath, true);
                    return;
                }

                if (TextUtils.isEmpty(name))
                {
                    name    = ValueParser.toSafeName("cp" + from, true) + System.currentTimeMillis();
                }
                url     = FileUtils.getCustomPicsPath(false);
            }
            else
            {
                // Contact: only a changed path starts a download.
                boolean updated = ContactTable.getInstance().setDownloadPath(from, local);

                if (!updated)
                {
                    return;
                }

                if (TextUtils.isEmpty(name))
                {
                    name    = ValueParser.toSafeName("cp" + from, true) + System.currentTimeMillis();
                }
                url     = FileUtils.getCustomPicBPath(from, false);
            }

            info    = new FileTransferInfo("download", url);
            info.customPicture = true;
            info.setKey(name);
            info.setFileName(url);
            // The username is stored as URL, which onMocaFtStatus reads back.
            info.setUrl(from, from);
            info.setDirection("download");
            info.setHash("none");
            info.setContentId(local);
        }

        info.setMediaId(null);
        info.setAction("uploadurlfound");

        // The transfer is registered before the manager starts and gets it.
        CallRegistry.putFileTransfer(info);
        startFtHandler();
        FileTransferManager.enqueueTransfer(info);
    }

    /**
     * Applies a group list for action "addgroup" or "addparty"; the group list is sent at the end
     * even when empty.
     */
    protected void handleGetGroupMsg(String action, List<MOCA_GROUP_CONTACT> contacts, long time)
    {
        if (contacts != null && contacts.size() != 0)
        {
            List<String> list   = new ArrayList<>();
            // Duplicates are removed walking backwards, keeping the last: g1(a), g2, g1(b) becomes
            // g2, g1(b).
            for (int i = contacts.size() - 1; i >= 0; i--)
            {
                MOCA_GROUP_CONTACT c    = contacts.get(i);

                if (list.contains(c.groupId))
                {
                    contacts.remove(i);
                }
                else
                {
                    list.add(c.groupId);
                }
            }

            List<GroupRecord> localList    = GroupTable.getInstance().queryAll();
            int clen    = localList == null ? 0 : localList.size();

            for (int i =0; i < contacts.size(); i++)
            {
                MOCA_GROUP_CONTACT contact  = contacts.get(i);
                boolean group   = true;

                if (clen != 0)
                {
                    for (GroupRecord l : localList)
                    {
                        if (l.gid.equals(contact.groupId))
                        {
                            // Known groups are updated only for "addgroup"; new ones are inserted
                            // with a "has created" message not reported.
                            if (action.contains("addgroup"))
                            {
                                ContentValues values    = l.toUpdateValues(contact);

                                if (values.size() != 0)
                                {
                                    GroupTable.getInstance().updateGroup(values, contact.groupId);
                                }
                            }
                            group   = false;
                            break;
                        }
                    }
                }

                if (group)
                {
                    GroupRecord record  = new GroupRecord(contact);
                    GroupTable.getInstance().insert(record);

                    if (localList == null)
                    {
                        localList   = new ArrayList<>();
                    }
                    localList.add(record);

                    String creator  = ContactTable.getInstance().getDisplayName(contact.mobileNo);
                    String message  = "<b>" + creator + "</b> has created <b>" + contact.groupName + "</b> conversation";
                    // Message id "create_gid" + id + "_" + creation time, or the clock when 0.
                    createLocalIm("create_gid" + contact.groupId + "_" + (contact.createdAt > 0L ? contact.createdAt : System.currentTimeMillis()),
                                  contact.groupId, message, contact.createdAt);
                }
            }

            if (action.contains("addparty"))
            {
                for (int i = 0; i < contacts.size(); i++)
                {
                    MOCA_GROUP_CONTACT contact  = contacts.get(i);
                    List<String> mo = new ArrayList<>();

                    // addparty: invited users become moderators, owners not invited become
                    // participants, history flags are set, and stored members not listed are
                    // removed.
                    if (!TextUtils.isEmpty(contact.inviteToken))
                    {
                        List<String> invited    = ValueParser.splitList(contact.inviteToken, true);
                        mo.addAll(invited);
                        updateGroupMembers(false, contact.groupId, contact.mobileNo,
                                           invited, true, time);
                    }
                    if (!TextUtils.isEmpty(contact.ownerMobile))
                    {
                        List<String> owners = ValueParser.splitList(contact.ownerMobile, true);
                        if (mo != null && mo.size() != 0)
                        {
                            for (String s : mo)
                            {
                                owners.remove(s);
                            }
                        }
                        mo.addAll(owners);
                        updateGroupMembers(false, contact.groupId, contact.mobileNo,
                                           owners, false, time);
                    }
                    if (!TextUtils.isEmpty(contact.groupKey))
                    {
                        List<String> history = ValueParser.splitList(contact.groupKey, true);
                        if (history != null && history.size() != 0)
                        {
                            List<String> localHistory   = MemberTable.getInstance().getHistoryUsernames(contact.groupId);

                            for (String s : history)
                            {
                                if (!localHistory.contains(s))
                                {
                                    MemberTable.getInstance().setHistoryOn(contact.groupId, s, true);
                                }
                            }
                        }
                    }

                    // Removal runs only when some members were listed.
                    if (mo.size() != 0)
                    {
                        List<GroupMemberRecord> members    = MemberTable.getInstance().queryByGroup(contact.groupId);

                        for (GroupMemberRecord m : members)
                        {
                            if (!mo.contains(m.rUsername))
                            {
                                MemberTable.getInstance().deleteMember(contact.groupId, m.rUsername);
                            }
                        }
                    }
                }
            }
            else
            {
                // addgroup: each row is a membership with its role; when it names another user,
                // this account is also added with that role.
                for (int i = 0; i < contacts.size(); i++)
                {
                    MOCA_GROUP_CONTACT cg   = contacts.get(i);
                    String username = cg.mobileNo;

                    List<String> memeberss  = MemberTable.getInstance().getUsernames(cg.groupId);

                    if (memeberss == null || !memeberss.contains(cg.mobileNo))
                    {
                        if (memeberss == null)
                        {
                            memeberss = new ArrayList<>();
                        }

                        GroupMemberRecord member   = new GroupMemberRecord();
                        member.gid  = cg.groupId;
                        member.rUsername = cg.mobileNo;
                        member.role     = cg.role.ordinal();
                        MemberTable.getInstance().insert(member);
                        memeberss.add(cg.mobileNo);

                        if (!MocaImpl.isOwnId(cg.mobileNo))
                        {
                            String me   = MocaImpl.account.getUsername();

                            if (!memeberss.contains(me))
                            {
                                GroupMemberRecord self = new GroupMemberRecord();
                                self.gid    = cg.groupId;
                                self.rUsername   = me;
                                self.role       = cg.role.ordinal();
                                MemberTable.getInstance().insert(self);
                            }
                        }
                    }
                }
            }
        }

        session.sendGroupContacts();
    }

    @Override
    public void onMocaFtStatus(final FileTransferInfo info, final long done, final long total)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Progress of picture transfers is not reported.
                    if (info.customPicture)
                    {
                        return;
                    }

                    listener.onFileTransferStatus(info.getThumbUrl(), info.getUrl(),
                                                  info.getKey(), info.getFilePath(), done, total,
                                                  info.getTypeTag());
                }
                catch (Exception ignored)
                {

                }
            }
        });
    }

    @Override
    public void onMocaFtStatus(final FileTransferInfo info, final boolean ignoreStatus, final MocaCommon.TransferState status, final String message)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Picture transfers: finished uploads are announced to the server and
                    // reported; finished downloads are reported as group, contact or own picture.
                    if (info.customPicture)
                    {
                        if (ignoreStatus && info.isCompletedAction())
                        {
                            if (info.isUpload())
                            {
                                String filename = info.getFileName();

                                MOCA_STATUS_CODE code;
                                if (info.hasThumbUrl())
                                {
                                    code    = MocaMessageBuilder.sendUploadInGroup(info.getKey(),
                                                                                   info.getThumbUrlOrEmpty(true),
                                                                                   "upload",
                                                                                   "", filename,
                                                                                   "" + info.getFileSize(), "",
                                                                                   -1L, true);
                                }
                                else
                                {
                                    code = MocaMessageBuilder.sendFileUpload(info.getKey(),
                                                                             info.getUrlOrEmpty(true),
                                                                             "upload",
                                                                             "", filename, "" + info.getFileSize(), "", -1L);
                                }

                                if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                {
                                    if (info.hasThumbUrl())
                                    {
                                        listener.onGroupPictureChanged(info.getThumbUrl(), info.getFilePath(), true);
                                    }
                                    else if (!MocaImpl.isOwnId(info.getUrl()))
                                    {
                                        // An upload of a contact's picture is not reported.
                                        return;
                                    }
                                    else
                                    {
                                        MocaImpl.account.picturePath = info.getFilePath();

                                        ContentValues values    = new ContentValues();
                                        values.put(UserDatabase.Column.Picture.name(), info.getFilePath());
                                        UserDatabase.getInstance().update(values, MocaImpl.account.getUsername());

                                        listener.onProfilePictureChanged(info.getFilePath(), true);
                                    }
                                }
                            }
                            else if (info.isDownload())
                            {
                                ContentValues values    = new ContentValues();

                                if (info.hasThumbUrl())
                                {
                                    listener.onGroupPictureChanged(info.getThumbUrl(), info.getFilePath(), true);
                                }
                                else if (!MocaImpl.isOwnId(info.getUrl()))
                                {
                                    listener.onReceivedContactPicture(info.getUrl(), info.getFilePath());
                                }
                                else
                                {
                                    MocaImpl.account.picturePath = info.getFilePath();
                                    values.put(UserDatabase.Column.Picture.name(), info.getFilePath());
                                    UserDatabase.getInstance().update(values, MocaImpl.account.getUsername());

                                    listener.onProfilePictureChanged(info.getFilePath(), true);
                                }
                            }
                        }
                        return;
                    }

                    // Status post files report status only.
                    if (info.myStatus)
                    {
                        listener.onFileStatus(info.getThumbUrl(),
                                              info.getUrl(),
                                              info.getKey(),
                                              info.getFilePath(),
                                              status + "",
                                              -1,
                                              info.getTypeTag());
                    }
                    else
                    {
                        // Document shares report the part count for uploads and the part index for
                        // downloads.
                        int part    = -1;

                        if (info.isDocShare())
                        {
                            part = info.isUpload() ? info.getPartCount() : info.getPartIndex();
                        }

                        // Downloaded document parts are reported as presentation parts, with the
                        // presenter once complete.
                        if (info.isDocShare() && info.isCompletedAction() && info.isDownload())
                        {
                            listener.onReceivedPresentationShare(info.getUrl(), info.getThumbUrl(),
                                                                 info.getKey(), info.getPartIndex(),
                                                                 info.getPartCount(), info.getData());

                            if (info.isCompleted())
                            {
                                String presenter    = presenters.get(info.getKey());

                                listener.onPresenterNotify(info.getUrl(), info.getThumbUrl(), info.getKey(),
                                                           presenter);
                            }
                        }
                        else
                        {
                            listener.onFileStatus(info.getThumbUrl(), info.getUrl(), info.getKey(), info.getFilePath(),
                                                  status + "", part, info.getTypeTag());
                        }

                        // Thumbnails and voicemail greetings are forgotten and stop here.
                        if (info.isThumbnail() || info.vmGreeting)
                        {
                            CallRegistry.remove(info.getKey());
                            return;
                        }
                    }
                }
                catch (Exception ignored)
                {

                }

                try
                {
                    ContentValues values    = new ContentValues();
                    String from             = null;

                    // Successful uploads mark the file Complete and announce it.
                    if (ignoreStatus)
                    {
                        if (info.isUpload())
                        {
                            if (info.isCompletedAction())
                            {
                                from    = info.getFilePath();

                                values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Complete.ordinal());

                                // Status uploads send an info XML with sid, type, name, size and
                                // the media id as URL.
                                if (info.myStatus)
                                {
                                    MyStatusRecord record  = MessageTable.getInstance().findBySid(info.getKey());

                                    if (record != null)
                                    {
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append("<info>").append("<sid>").append(info.getKey()).append("</sid>").
                                        append("<type>").append(record.type.ordinal()).append("</type>").
                                        append("<fn>").append(info.getFileName()).append("</fn>").
                                        append("<fs>").append(info.getFileSize()).append("</fs>").
                                        append("<url>").append(info.getMediaId()).append("</url>").
                                        append("</info>");

                                        MOCA_STATUS_CODE code   = MocaMessageBuilder.sendMyStatus(info.getKey(),
                                                                                                  record.type,
                                                                                                  buffer.toString(),
                                                                                                  record.remoteUsername);
                                        record.status   = code == MOCA_STATUS_CODE.MOCA_STATUS_OK ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.UiFailed;
                                    }
                                }
                                else if (info.isCompleted())
                                {
                                    // Completed shares send a presentation event and make this
                                    // account the presenter.
                                    MocaMessageBuilder.sendPresentationEvent(info.isDocShare() ? MocaCommon.ShareRequestType.DocShareSend : MocaCommon.ShareRequestType.FileShareSend,
                                                                             info, null);
                                    String me   = MocaImpl.account.getUsername();
                                    presenters.put(info.getKey(), me);
                                    listener.onPresenterNotify(MocaImpl.account.getUsername(), info.getThumbUrl(),
                                                               info.getKey(), me);
                                }
                                else
                                {
                                    // Other uploads are announced as group or one-to-one files or
                                    // documents.
                                    if (info.hasThumbUrl())
                                    {
                                        if (!info.isDocShare())
                                        {
                                            MocaMessageBuilder.sendUploadInGroup(info.getKey(),
                                                                                 info.getThumbUrlOrEmpty(true),
                                                                                 "upload",
                                                                                 "",
                                                                                 info.getFileName(),
                                                                                 "" + info.getFileSize(),
                                                                                 info.getExtra(),
                                                                                 info.getTimestamp(), false);
                                        }
                                        else
                                        {
                                            MocaMessageBuilder.sendDocsUpload(info.getKey(), true,
                                                                              info.getThumbUrlOrEmpty(true),
                                                                              "upload",
                                                                              "",
                                                                              info.getFileName(),
                                                                              "" + info.getFileSize(),
                                                                              info.getExtra(),
                                                                              "" + info.getPartCount(),
                                                                              info.getDocShareId(),
                                                                              info.getTimestamp());
                                        }
                                    }
                                    else
                                    {
                                        if (!info.isDocShare())
                                        {
                                            MocaMessageBuilder.sendFileUpload(info.getKey(),
                                                                              info.getUrlOrEmpty(true),
                                                                              "upload",
                                                                              "",
                                                                              info.getFileName(),
                                                                              "" + info.getFileSize(),
                                                                              info.getExtra(),
                                                                              info.getTimestamp());
                                        }
                                        else
                                        {
                                            MocaMessageBuilder.sendDocsUpload(info.getKey(), false,
                                                                              info.getUrlOrEmpty(true),
                                                                              "upload",
                                                                              "",
                                                                              info.getFileName(),
                                                                              "" + info.getFileSize(),
                                                                              info.getExtra(),
                                                                              "" + info.getPartCount(),
                                                                              info.getDocShareId(),
                                                                              info.getTimestamp());
                                        }
                                    }
                                }
                            }
                        }
                        else if (info.isCompletedAction())
                        {
                            // Downloads store path, type and Complete.
                            info.updateMediaType();
                            values.put(FileTable.FileColumn.FilePath.name(), info.getFilePath());
                            values.put(FileTable.FileColumn.FileType.name(), info.getStatus().ordinal());
                            values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Complete.ordinal());

                            from    = info.getFilePath();
                        }
                    }
                    else
                    {
                        // Failures mark the file Failed.
                        values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Failed.ordinal());
                    }

                    String key  = info.getKey();
                    if (values.size() != 0)
                    {
                        if (FileTable.getInstance().findById(key) != null)
                        {
                            FileTable.getInstance().update(values, key);
                        }

                        if (!info.myStatus && MessageDatabase.getInstance().getMessage(key) != null)
                        {
                            if (!ignoreStatus)
                            {
                                // Failed message transfers become UiCancelled when the message
                                // mentions cancel, then are reported as "fail" for groups or
                                // "false" one-to-one.
                                if (message.toLowerCase().contains("cancel"))
                                {
                                    ContentValues values1   = new ContentValues();
                                    values1.put(MessageDatabase.Column.Status.name(),
                                                MOCA_DIRECTION_STATUS.UiCancelled.ordinal());
                                    MessageDatabase.getInstance().update(values1, key);
                                }
                                String groupId  = info.getThumbUrl();

                                if (!TextUtils.isEmpty(groupId))
                                {
                                    listener.onSentGroupIM(groupId, key, "fail");
                                }
                                else
                                {
                                    listener.onSentIM(info.getUrl(), key, "false");
                                }
                            }
                        }
                    }

                    // Failed or completed transfers are forgotten.
                    if (!ignoreStatus || info.isCompletedAction())
                    {
                        CallRegistry.remove(info.getKey());
                        CallRegistry.removeFileTransfer(key);
                    }

                    // The file path is passed to setAutoDelete.
                    if (!TextUtils.isEmpty(from) && !info.isCompleted())
                    {
                        setAutoDelete(key, from);
                    }

                }
                catch (Exception ignored)
                {

                }
            }
        });
    }

    /**
     * Posts a push payload as a parse task with its push info.
     */
    protected void postFcm(String message, MOCA_FCM_INFO info) {
        callbackCounter++;
        handler.post(new ParseMessageTask(callbackCounter, message, info));
    }

    /**
     * requestCtx must be non-null for the GET_IMS, GROUP_IMS, MULTIPLE_GROUP_IMS and UI_NOTIFY
     * cases, which read from it.
     */
    public void postToWorkerThread(final int callbackId, final MocaCommon.ServerCommand type, final String message,
                                   HashMap<String, String> requestCtx) {
        // Progress ids are the wire name plus "_" plus the callback id.
        String progressId1 = type.getWireName() + "_" + callbackId;
        String progressId2;

        switch (type) {
            case GET_IMS:

                List<MOCA_IM> Ims = XmlParser.parseIms(type, message, null);
                if (Ims == null)
                    return;

                // "fullsync" also removes stored messages the server no longer returns.
                String action = ValueParser.orEmpty(requestCtx.get("action"));
                boolean fullSync = action.equals("fullsync");

                progressId2 = "ims";

                int totalImsDownloaded = Ims.size();

                List<ImRecord> sqlIms = MessageDatabase.getInstance().getConversationSummaries("p2p");
                int sqlImsCount = sqlIms.size();

                if (Ims.size() != 0) {
                    MessageDatabase.getInstance().beginTransaction();

                    // Progress is reported when i % 250 == 1, so at 2, 252, 502 records.
                    for (int i = 0; i < Ims.size(); i++) {

                        // report progress every 250 records
                        if (i % 250 == 1)
                            this.listener.onProgressStatus(progressId1, progressId2, i + 1, totalImsDownloaded, false);

                        boolean canInsert = true;

                        MOCA_IM mocaIm = Ims.get(i);


                        if (TextUtils.isEmpty(mocaIm.imId))
                            continue;

                        // Stored messages are updated, keeping a local read; under full sync they
                        // are struck off the snapshot.
                        if (sqlImsCount > 0) {

                            // locate in database
                            ImRecord imRecord = MessageDatabase.getInstance().getMessage(mocaIm.imId);
                            if (imRecord != null) {
                                canInsert = false;

                                if (fullSync) {
                                    for (ImRecord imDbRecord : sqlIms) {
                                        if (imDbRecord.imId.equals(mocaIm.imId)) {
                                            sqlIms.remove(imDbRecord);
                                            break;
                                        }
                                    }
                                }

                                // A received message already read locally stays Read locally. Its
                                // status is forced to Read only when skipStatusOnRead is off.
                                if (imRecord.isReceived && imRecord.status == MOCA_DIRECTION_STATUS.Read) {
                                    mocaIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.session.skipStatusOnRead) {
                                        mocaIm.status = MOCA_DIRECTION_STATUS.Read;
                                    }
                                }
                                AppLogger.logMessage(TAG + "=>GET_IMS", "" + mocaIm);
                                ContentValues values = imRecord.toValues(mocaIm);
                                MessageDatabase.getInstance().updateMessage(values, mocaIm.imId);
                            }
                        }
                        // incoming is true only when no one-to-one conversation was stored.
                        if (canInsert) {
                            saveIm(type, sqlImsCount <= 0, mocaIm);
                        }
                    }
                    MessageDatabase.getInstance().endTransaction();
                    this.listener.onProgressStatus(progressId1, progressId2, totalImsDownloaded, totalImsDownloaded, true);
                }

                if (fullSync) {

                    // the remaining records were not returned by the server
                    if (sqlIms.size() != 0) {

                        // Snapshot entries not returned are deleted when pending delete, unless
                        // their file status is None or Failed and not deleted.
                        for (int i = sqlIms.size() - 1; i >= 0; i--) {
                            ImRecord imDbRecord = sqlIms.get(i);
                            if (!imDbRecord.isPendingDelete()) {
                                sqlIms.remove(imDbRecord);
                                continue;
                            }
                            FileRecord fileRecord = FileTable.getInstance().findById(imDbRecord.imId);
                            if (fileRecord == null) {
                                continue;
                            }
                            switch (fileRecord.status) {
                                case None:
                                    sqlIms.remove(imDbRecord);
                                    break;
                                case Failed:
                                    if (!fileRecord.isDeleted) {
                                        sqlIms.remove(imDbRecord);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }


                        List<String> targets = new ArrayList<>();

                        if (sqlIms.size() != 0) {
                            for (ImRecord imRecord : sqlIms)
                                targets.add(imRecord.imId);

                            MessageDatabase.getInstance().deleteMessages(targets);
                        }
                    }
                }

                // A refresh follows after 500 ms.
                this.session.scheduleRefresh(500);
                break;

            case GROUP_IMS:

                // groupid must be present; messages are sorted and matched against stored ones.
                String groupId = requestCtx.get("groupid");
                if (TextUtils.isEmpty(groupId))
                    return;

                List<MOCA_IM> groupIms = XmlParser.parseIms(type, message, groupId);

                if (groupIms.size() == 0) {
                    this.session.scheduleRefresh(500);
                    break;
                }

                MessageSorter.sortIms(groupIms);

                List<ImRecord> sqlGroupIms = MessageDatabase.getInstance().getGroupMessages(groupId);
                int sqlGImsCount = 0;

                if (sqlGroupIms != null) {
                    sqlGImsCount = sqlGroupIms.size();
                }

                progressId2 = "groupims_" + groupId;

                String action_gim = ValueParser.orEmpty(requestCtx.get("action"));
                boolean gimSync = action_gim.equals("fullsync");

                for (int i = 0; i < groupIms.size(); i++) {

                    if (i % 250 == 1)
                        this.listener.onProgressStatus(progressId1, progressId2, i + 1, groupIms.size(), false);

                    boolean canInsert = true;

                    MOCA_IM mocaIm = groupIms.get(i);
                    if (sqlGImsCount > 0) {

                        for (ImRecord imRecord : sqlGroupIms) {
                            if (imRecord.imId.equals(mocaIm.imId)) {
                                canInsert = false;
                                AppLogger.logMessage(TAG + "=>GROUP_IMS", "" + mocaIm);
                                if (imRecord.isReceived && imRecord.status == MOCA_DIRECTION_STATUS.Read) {
                                    mocaIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.session.skipStatusOnRead) {
                                        mocaIm.status = MOCA_DIRECTION_STATUS.Read;
                                    }
                                }
                                ContentValues values = imRecord.toValues(mocaIm);
                                MessageDatabase.getInstance().updateMessage(values, mocaIm.imId);
                                break;
                            }
                        }
                    }
                    if (canInsert) {
                        saveIm(type, sqlGImsCount <= 0, mocaIm);
                    }
                }

                this.listener.onProgressStatus(progressId1, progressId2, groupIms.size(), groupIms.size(), true);
                this.session.scheduleRefresh(500);
                break;

            case MULTIPLE_GROUP_IMS:

                // pairs of group id and group ims xml
                List<String> groupImsXml = XmlParser.extractGroupIms(MocaCommon.ServerCommand.GROUP_IMS, message);

                String groupIdKey;
                Map<String, List<MOCA_IM>> imListByGroup = new HashMap<>();
                int parsedGroupImsItems = 0;

                // The list alternates group id and XML; invalid pairs are skipped.
                for (int j = 0; j < groupImsXml.size(); ) {
                    groupIdKey = groupImsXml.get(j++);
                    String msgXml = groupImsXml.get(j++);

                    if (msgXml == null || !msgXml.startsWith("<groupims>") ||
                            TextUtils.isEmpty(groupIdKey))
                        continue;

                    if (msgXml.contains("<groupim>")) {

                        List<MOCA_IM> groupIm = XmlParser.parseIms(type, msgXml, groupIdKey);

                        if (groupIm.size() <= 0)
                            continue;

                        if (groupIm.size() > 1)
                            MessageSorter.sortIms(groupIm);

                        imListByGroup.put(groupIdKey, groupIm);
                        parsedGroupImsItems += groupIm.size();
                    }
                }

                action_gim = ValueParser.orEmpty(requestCtx.get("action"));
                gimSync = action_gim.equals("fullsync");

                int globalGroupImRecord = 0;

                MessageDatabase.getInstance().beginTransaction();

                for (String currentGroupId : imListByGroup.keySet()) {
                    progressId2 = "groupims_" + currentGroupId;

                    List<MOCA_IM> ims = imListByGroup.get(currentGroupId);

                    // check whether freshly downloaded records CANNOT be found in database
                    List<ImRecord> groupImRecs = MessageDatabase.getInstance().getGroupMessages(currentGroupId);

                    int groupImRecs_count = 0;
                    if (groupImRecs != null) {
                        groupImRecs_count = groupImRecs.size();
                    }

                    // Progress uses one counter over all groups.
                    for (int i = 0; i < ims.size(); i++, globalGroupImRecord++) {
                        if (globalGroupImRecord % 250 == 1)
                            this.listener.onProgressStatus(progressId1, progressId2,
                                    globalGroupImRecord + 1, parsedGroupImsItems, false);

                        boolean canInsert = true;

                        MOCA_IM groupIm = ims.get(i);
                        if (groupImRecs_count > 0) {

                            for (ImRecord groupImRec : groupImRecs) {
                                if (groupImRec.imId.equals(groupIm.imId)) {
                                    canInsert = false;
                                    AppLogger.logMessage(TAG + "=>GROUP_IMS", "" + groupIm);
                                    if (groupImRec.isReceived && groupImRec.status == MOCA_DIRECTION_STATUS.Read) {
                                        groupIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                        if (!MocaImpl.session.skipStatusOnRead) {
                                            groupIm.status = MOCA_DIRECTION_STATUS.Read;
                                        }
                                    }
                                    ContentValues values = groupImRec.toValues(groupIm);
                                    MessageDatabase.getInstance().updateMessage(values, groupIm.imId);
                                    break;
                                }
                            }
                        }
                        if (canInsert) {
                            if (groupIm.isReceived && groupIm.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                groupIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                if (!MocaImpl.session.skipStatusOnRead) {
                                    groupIm.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }
                            // incoming when no rows were stored, or under full sync with at most
                            // one.
                            saveIm(type, groupImRecs_count <= 0 || (gimSync && groupImRecs_count <= 1), groupIm);
                        }
                    }

                    this.listener.onProgressStatus(progressId1, progressId2, globalGroupImRecord, parsedGroupImsItems, false);
                }

                MessageDatabase.getInstance().endTransaction();

                this.listener.onProgressStatus(progressId1, "groupims_all", parsedGroupImsItems, parsedGroupImsItems,
                        true);

                this.session.scheduleRefresh(500);
                break;

            case GET_CONTACTS:

                List<MOCA_CONTACT> Contacts = XmlParser.parseContacts(type, message);

                // With stored contacts: a key means a group membership; other rows update or
                // insert the contact, keeping its picture path.
                if (ContactTable.getInstance().getCount() > 0) {

                    for (int i = 0; i < Contacts.size(); i++) {
                        MOCA_CONTACT ct1 = Contacts.get(i);

                        boolean canInsert;

                        if (MocaImpl.isOwnId(ct1.mobileNo))
                            continue;

                        if (!TextUtils.isEmpty(ct1.key)) {
                            List<ContactModel.GroupMemberRecord> groupMemberRecords = MemberTable.getInstance().queryByGroup(ct1.key);

                            canInsert = true;
                            boolean canUpdate = false;

                            if (groupMemberRecords != null && groupMemberRecords.size() != 0) {
                                for (ContactModel.GroupMemberRecord gm : groupMemberRecords) {
                                    if (gm.rUsername.equals(ct1.mobileNo)) {
                                        canInsert = false;
                                        canUpdate = gm.role != ct1.role.ordinal();
                                        break;
                                    }
                                }
                            }

                            if (canInsert) {
                                ContactModel.GroupMemberRecord gm = new ContactModel.GroupMemberRecord();
                                gm.gid = ct1.key;
                                gm.rUsername = ct1.mobileNo;
                                gm.role = ct1.role.ordinal();
                                MemberTable.getInstance().insert(gm);
                            } else if (canUpdate) {
                                ContentValues values = new ContentValues();
                                values.put(MemberTable.MemberColumn.Role.name(), ct1.role.ordinal());
                                MemberTable.getInstance().updateMember(values, ct1.key, ct1.mobileNo);
                            }
                        } else {
                            ContactModel.ContactRecord ctDbRecord = ContactTable.getInstance().getContact(ct1.mobileNo);
                            if (ctDbRecord != null) {
                                if (TextUtils.isEmpty(ct1.downloadPath)) {
                                    ct1.downloadPath = ctDbRecord.downloadPath;
                                }
                                ContentValues values = ctDbRecord.toContentValues(ct1);
                                if (values.size() != 0) {
                                    ContactTable.getInstance().updateContact(values, ct1.mobileNo);
                                }
                            } else {
                                ctDbRecord = new ContactModel.ContactRecord(ct1);
                                ContactTable.getInstance().insertContact(false, ctDbRecord);
                            }
                            // Muted contacts are muted for one year unless already muted.
                            if (ct1.isMuted) {
                                MocaSettings.MOCA_NOTIFICATIONS notifications = this.session.getNotificationsByContactNo(ctDbRecord.rUsername);
                                if (ct1.isMuted != notifications.isMuteOn()) {
                                    notifications.setMute(true);
                                    notifications.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_YEAR);
                                    this.session.updateNotifications(notifications);
                                }
                            }
                        }
                    }
                } else {
                    // Empty table: bulk insert in one transaction, then the mute pass.
                    ContactTable.getInstance().beginTransaction();

                    for (int i = 0; i < Contacts.size(); i++) {
                        MOCA_CONTACT ct = Contacts.get(i);

                        ContactModel.ContactRecord ctDbRecord = new ContactModel.ContactRecord(ct);
                        ContactTable.getInstance().insertContact(true, ctDbRecord);
                    }
                    ContactTable.getInstance().endTransaction();
                    for (int i = 0; i < Contacts.size(); i++) {
                        MOCA_CONTACT ct = Contacts.get(i);
                        if (ct.isMuted) {
                            MocaSettings.MOCA_NOTIFICATIONS notifications = this.session.getNotificationsByContactNo(ct.mobileNo);
                            if (ct.isMuted != notifications.isMuteOn()) {
                                notifications.setMute(true);
                                notifications.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_YEAR);
                                this.session.updateNotifications(notifications);
                            }
                        }
                    }
                }
                this.session.scheduleRefresh(true, 500);
                break;

            case UI_NOTIFY:

                String xx = requestCtx.get("httptype");
                // initcompleted: with the audio player on, only custom pictures are requested.
                if (xx != null && xx.equals("initcompleted")) {
                    this.listener.onProgressStatus(progressId1, "initcompleted", 0, 0, true);
                    if (MocaImpl.session.audioPlayer.isOn) {
                        MocaMessageBuilder.getCustomPicture("", true);
                        return;
                    }
                    MocaMessageBuilder.getContactsPresence();
                    MocaMessageBuilder.getCustomPicture("", true);
                    MocaMessageBuilder.getGroupPicture("", true);
                }

                break;

            default:
                break;
        }
    }


    /**
     * Removes the timer for the id, of either kind.
     */
    protected void removeIncomingCallTimeout(String callId) {
        CallTimeoutTask task = this.timeoutTasks.remove(callId);
        if (task != null)
            this.handler.removeCallbacks(task);
    }

    /**
     * A non-empty second argument uses the file ttl; otherwise the message ttl. ttl 60000 fires
     * after 61000 ms.
     */
    protected void setAutoDelete(String messageId, String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            FileRecord fileRecord = FileTable.getInstance().findById(messageId);
            if (fileRecord != null) {
                long mills = ValueParser.parseLong(fileRecord.ttl, -1);
                if (mills > 0) {
                    fileRecord.expireAt = System.currentTimeMillis() + mills;
                    ContentValues values = new ContentValues();
                    values.put(FileTable.FileColumn.ExpireAt.name(), fileRecord.expireAt);
                    FileTable.getInstance().update(values, messageId);
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doAutoDelete(true, messageId, groupId);
                        }
                    }, mills + 1000);
                }
            }
        } else {
            ImRecord imRecord = MessageDatabase.getInstance().getMessage(messageId);
            if (imRecord != null) {
                long mills = ValueParser.parseLong(imRecord.ttl, -1);
                if (mills > 0) {
                    imRecord.expireAt = System.currentTimeMillis() + mills;
                    ContentValues values = new ContentValues();
                    values.put(MessageDatabase.Column.ExpireAt.name(), imRecord.expireAt);
                    MessageDatabase.getInstance().updateMessage(values, messageId);
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doAutoDelete(true, messageId, null);
                        }
                    }, mills + 1000);
                }
            }
        }
    }

    /**
     * Arms the 30 s timer unless one exists.
     */
    protected void setConnectingCallTimeout(String callId, boolean conference) {
        CallTimeoutTask timeout = this.timeoutTasks.get(callId);
        if (timeout == null) {
            timeout = new CallTimeoutTask(callId, conference);
            this.timeoutTasks.put(callId, timeout);
            this.handler.postDelayed(timeout, TimeUnit.SECONDS.toMillis(30));
        }
    }

    /**
     * Missed pushes time out after 1 ms, conferences after 45 s, calls after 20 s.
     */
    protected void setIncomingCallTimeout(String callId, boolean conference, MOCA_FCM_INFO info) {
        CallTimeoutTask timeout = this.timeoutTasks.get(callId);
        if (timeout == null) {
            timeout = new CallTimeoutTask(callId, conference);
            this.timeoutTasks.put(callId, timeout);
            long mills;
            if (info != null && info.userActionStatus != null && info.userActionStatus.equals("missed")) {
                mills = 1;
            } else if (conference) {
                mills = TimeUnit.SECONDS.toMillis(45);
            } else {
                mills = TimeUnit.SECONDS.toMillis(20);
            }
            this.handler.postDelayed(timeout, mills);
        }
    }

    /**
     * Fires a call timeout: ends, retries or rejects depending on call state.
     */
    private class CallTimeoutTask implements Runnable {
        private String callId;
        private boolean conference;

        public CallTimeoutTask(String callId, boolean conference) {
            this.callId = callId;
            this.conference = conference;
        }

        @Override
        public void run() {
            // A newer task for the same id stays stored.
            if (MocaImplCB.this.timeoutTasks.get(this.callId) == this)
                MocaImplCB.this.timeoutTasks.remove(this.callId);
            CallSession call = CallRegistry.findCall(this.callId);
            if (call == null)
                return;
            if (call.isTransferType("MTRXTRANSFERRING")) {
                MocaImplCB.this.session.endCall(this.callId, "");
                MocaImplCB.this.listener.onReceivedCallEnd(call.getCallId());
            } else if (call.isConnecting()) {
                // A connecting call may retry once more before it is ended.
                if (call.canRetryReinvite()) {
                    MocaImplCB.this.listener.onReceivedCallRetrying(this.callId, "retry");
                    MocaImplCB.this.setConnectingCallTimeout(this.callId, false);
                    return;
                }
                if (this.conference) {
                    MocaImplCB.this.session.conferenceEnd(call.getCallId());
                } else {
                    MocaImplCB.this.session.callEnd(call.getCallId());
                }
                MocaImplCB.this.listener.onReceivedCallEnd(call.getCallId());
            } else if (!call.isRequestSent() || call.isActive()) {
                // Calls not requested or already active need nothing.
                return;
            } else if (call.canRetryRedirect()) {
                // Redirect retries re-arm the timer; otherwise the call is rejected as unanswered.
                MocaImplCB.this.listener.onReceivedCallRetrying(this.callId, "reconnect");
                MocaImplCB.this.setConnectingCallTimeout(this.callId, false);
                return;
            } else {
                if (this.conference) {
                    MocaImplCB.this.session.rejectConference(this.callId, true, "Noanswer");
                } else {
                    MocaImplCB.this.session.rejectCall(this.callId, true, "Noanswer");
                }
                MocaImplCB.this.listener.onReceivedCallEnd(call.getCallId());
            }
        }
    }
}
