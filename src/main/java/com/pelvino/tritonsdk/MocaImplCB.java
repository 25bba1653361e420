package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.ContactRecord;
import com.pelvino.tritonsdk.FileRecord;
import com.pelvino.tritonsdk.GroupMemberRecord;
import com.pelvino.tritonsdk.GroupRecord;
import com.pelvino.tritonsdk.ImRecord;
import com.pelvino.tritonsdk.LikeEntry;
import com.pelvino.tritonsdk.MyStatusRecord;
import com.pelvino.tritonsdk.NotificationScope;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives parsed server payloads and turns each one into local storage updates and listener
 * callbacks. Nearly all of the work goes through handleResponse, which handles one ServerCommand
 * per switch case and returns from every case.
 */
final class MocaImplCB extends MocaJavaCB implements FtStatusListener {

    /**
     * Holds a CALL payload that will be replayed later through handleResponse. Only one can be
     * pending at a time; see pendingTerminated.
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
            // It replays with null push info, so when becomes the replay time, and fcm is true
            // only if the payload itself carries an fcm tag.
            handleResponse(callbackId, type, message, null);
        }

        @Override
        public String toString() {
            return new StringBuffer("DelayTerminatedMsg{").append("callbackId=").append(callbackId).append(", type=")
                    .append(type).append(", message='").append(message).append('\'').append('}').toString();
        }
    }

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
            // Any exception while classifying or handling a payload is swallowed, so one bad
            // message never stops the thread that runs these tasks.
            try {
                // the command is taken from the first tag of the payload
                String head = message.substring(0, Math.min(message.length(), 40));
                // Only the first 40 characters are scanned, and the tag is cut at the first '>'.
                // For "<im><imid>1</imid>…" that gives "<im>". A first tag that does not close
                // within 40 characters yields no tag text at all.
                MocaCommon.ServerCommand type = MocaCommon.ServerCommand.fromPayload(head.substring(0, head.indexOf(">") + 1));
                // Payloads whose tag maps to NONE are dropped without any callback.
                if (type == MocaCommon.ServerCommand.NONE) {
                    return;
                }
                handleResponse(callbackId, type, message, info);
            } catch (Exception e) {
                // malformed payloads are ignored
            }
        }
    }

    protected static final long CONNECTING_TIMEOUT = 30000L;
    protected static final long INCOMING_CALL_TIMEOUT = 20000L;
    private static int callbackCount;
    private static HashMap<String, String> cachedValues = new HashMap<>();
    private static List<String> cachedIds = new ArrayList<>();
    /**
     * Holds at most one delayed termination. cancelPendingTerminated removes it from the handler
     * queue and clears it.
     */
    private DelayTerminatedMsg pendingTerminated;
    private String TAG = MocaImplCB.class.getSimpleName();
    private Handler handler = new Handler();
    private MocaImpl session = null;
    private OnMocaListener listener = null;
    private HashMap<String, TimeoutTask> timeoutTasks = new HashMap<>();
    private int counter = 0;
    private long lastTimestamp = -1L;
    /**
     * Maps file id to the current presenter of a shared presentation.
     */
    private HashMap<String, String> presenters = new HashMap<>();
    /**
     * Maps file id to its current slide number, stored as text.
     */
    private HashMap<String, String> currentSlides = new HashMap<>();

    protected MocaImplCB(MocaImpl session, OnMocaListener listener) {
        this.session = session;
        this.listener = listener;
    }

    /**
     * Stores a local info line (type UiInfo) in a group conversation, sent by this user, and
     * returns it for the listener. A non-positive time means now. Without an imId, the id is built
     * from the group and the timestamp; group "G1" at time 1000 gives "gidG1_1000".
     */
    private MOCA_IM createLocalIm(String imId, String groupId, String text, long time) {
        long timestamp = time <= 0L ? System.currentTimeMillis() : time;
        String id = TextUtils.isEmpty(imId) ? "gid" + groupId + "_" + timestamp : imId;
        String sender = MocaImpl.user.getSipAddress();
        // The text is escaped before it is stored. The returned MOCA_IM is built from the stored
        // record.
        String escaped = ValueParser.escape(text);
        ImRecord record = new ImRecord();
        record.fill(id, groupId, sender, escaped, timestamp, null);
        record.imType = MOCA_IM_TYPE.UiInfo;
        MessageDatabase.getInstance().insertMessage(false, record);
        return new MOCA_IM(record, true);
    }

    /**
     * Safe to call when nothing is pending.
     */
    private void cancelPendingTerminated() {
        if (pendingTerminated != null) {
            handler.removeCallbacks(pendingTerminated);
            pendingTerminated = null;
        }
    }

    /**
     * Parses the payload once into a flat map, then handles it according to type. info is non-null
     * only for messages delivered by push.
     */
    private void handleResponse(int callbackId, MocaCommon.ServerCommand type, String message, MOCA_FCM_INFO info) {
        HashMap<String, String> map = XmlParser.parseFlatXml(type, false, message);
        String status = map.get("status");

        // fcm is true when the payload has its own fcm tag or arrived with push info. In the
        // second case an "fcm" key is added to the map, so code further on that reads the map also
        // sees it.
        boolean fcm;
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

        // Push messages carry their own event time. All other messages are stamped with the time
        // they are handled here.
        long when;
        if (info != null) {
            when = info.when;
        } else {
            when = System.currentTimeMillis();
        }

        // Status is compared case-insensitively. A missing status counts as not successful.
        String statusLower = (status == null ? "" : status).toLowerCase();
        boolean success = statusLower.equals("success");

        switch (type) {
            case MEDIA_READ:
            case GROUP_MEDIA_READ:
            case FILE_READ:
            case GROUP_FILE_READ:
            case GROUP_IM_READ:
            case IM_READ: {
                String peer = null;
                if (success) {
                    boolean isFile;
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

                    // The receipt's user comes from "username", falling back to "fromuser". self
                    // is true when it names this user's own id.
                    String user = map.get("username");
                    if (TextUtils.isEmpty(user)) {
                        user = map.get("fromuser");
                    }

                    boolean self = MocaImpl.isOwnId(user);
                    if (!self) {
                        // read receipts of these commands from other users are ignored
                        int ordinal = type.ordinal();
                        if (ordinal == 70 || ordinal == 72 || ordinal == 68) {
                            return;
                        }
                    }

                    // File and media receipts carry "fileid" and fall back to "imid".
                    String imId = map.get(isFile ? "fileid" : "imid");
                    if (TextUtils.isEmpty(imId)) {
                        imId = map.get("imid");
                    }

                    // A comma-separated id list is a batch receipt. All ids are marked read in one
                    // call, and the single-message path below is skipped.
                    if (!TextUtils.isEmpty(imId) && imId.contains(",")) {
                        String[] ims = imId.split(",");
                        List<ImRecord> records = MessageDatabase.getInstance().getMessagesByImIds(ims);
                        // When none of the listed ids are stored, nothing is marked or reported.
                        if (records != null && records.size() != 0) {
                            MessageDatabase.getInstance().markRead(false, ims);
                            List<String> list = new ArrayList<>();
                            List<String> groupIms = new ArrayList<>();
                            for (ImRecord imRecord : records) {
                                // Local messages already marked read are updated but not reported
                                // again.
                                if (imRecord.isLocal && imRecord.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(imRecord.gid)) {
                                    groupIms.add(imRecord.imId);
                                } else {
                                    list.add(imRecord.imId);
                                }
                                // The peer comes from the first reported record: its group id, or
                                // the mobile number for one-to-one messages. The same peer is
                                // passed to both callbacks.
                                if (peer == null) {
                                    if (TextUtils.isEmpty(imRecord.gid)) {
                                        peer = imRecord.mobileNo;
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
                        return;
                    }

                    ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                    if (record != null) {
                        String group = map.get("groupid");
                        ContentValues cv = new ContentValues();
                        // LocalStatus is written only when it is not already Read. Status and
                        // ReadTime are always overwritten.
                        if (record.localStatus != MOCA_DIRECTION_STATUS.Read) {
                            cv.put(MessageDatabase.Column.LocalStatus.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                        }
                        cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                        cv.put(MessageDatabase.Column.ReadTime.name(), System.currentTimeMillis());
                        MessageDatabase.getInstance().updateMessage(cv, imId);
                        // This test uses the record as loaded before the update. A local message
                        // that was already read still gets the new ReadTime, but raises no
                        // callback.
                        if (record.isLocal && record.localStatus == MOCA_DIRECTION_STATUS.Read) {
                            return;
                        }
                        if (isFile) {
                            if (!TextUtils.isEmpty(group)) {
                                listener.onReceivedGroupMediaRead(group, user, imId, self);
                                return;
                            }
                            listener.onReceivedMediaRead(record.mobileNo, imId, self);
                            return;
                        }
                        if (!TextUtils.isEmpty(group)) {
                            listener.onReceivedGroupIMRead(group, user, imId, self);
                            return;
                        }
                        listener.onReceivedIMRead(record.mobileNo, imId, self);
                        return;
                    }
                }
                return;
            }

            case SERVER_INFO: {
                String serverType = map.get("type");
                MocaImpl.domain = map.get("domain");
                String name = map.get("name");
                listener.onServerInfo(serverType, MocaImpl.domain, name);
                return;
            }

            case CERTS: {
                if (XmlParser.isCertOk(message)) {
                    MocaImpl.user.certState.refresh();
                    long expiry = MocaImpl.user.certState.getExpiry();
                    // The validation update is skipped while a known expiry lies no more than
                    // 60000 ms (1 min) in the past. That includes any expiry still in the future:
                    // an expiry at now + 5000 gives -5000, so it returns.
                    if (expiry != -1L && System.currentTimeMillis() - expiry <= 60000L) {
                        return;
                    }
                    boolean valid = MocaImpl.user.certState.isValid();
                    String certInfo = MocaImpl.user.certState.getCertInfo();
                    MocaImpl.sdkInterface.UpdateCertValidation(valid, certInfo);
                    return;
                }
                // A certificate payload that fails the check clears the stored certificate state
                // and reports nothing.
                MocaImpl.user.certState.clear();
                return;
            }

            case CERT_VERIFY_STATUS: {
                // Only an explicit "failed" counts as unverified. A missing tag counts as
                // verified.
                boolean verified = true;
                String verifyStatus = XmlParser.extractTagValue(message, "certverifystatus");
                if (verifyStatus != null && verifyStatus.equals("failed")) {
                    verified = false;
                }
                MocaImpl.features.certFailed = !verified;
                String certInfo = MocaImpl.user.certState.getCertInfo();
                listener.onCertVerifyStatus(verified, certInfo);
                // An unverified certificate drops the network state and moves the SDK to IDLING
                // after the listener has been told.
                if (!verified) {
                    session.setNetworkState(false, false);
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_IDLING;
                }
                return;
            }

            case REGISTER: {
                if (success) {
                    String registerType = ValueParser.orEmpty(map.get("type"));
                    // Only "joinmeeting" and "login" apply login parameters. The scheduled meeting
                    // is filled before the listener gets its copy.
                    if (registerType.equals("joinmeeting")) {
                        applyLoginParams(map);
                        session.scheduledMeeting.loadFromMap(map);
                        listener.onReceivedScheduleMeeting(new MOCA_SCHEDULE_MEETING(session.scheduledMeeting));
                    } else if (registerType.equals("login")) {
                        applyLoginParams(map);
                    }
                    // Any successful register, whatever its type, marks the user Registered and
                    // saves the profile.
                    MocaImpl.user.registrationState = MocaCommon.RegistrationState.Registered;
                    session.saveProfile();
                    return;
                }
                // A missing status code is reported as -1, giving "-1:Registration is not
                // successful".
                int code = ValueParser.parseInt(map.get("statuscode"), -1);
                listener.onErrorOccurred(code + ":Registration is not successful");
                return;
            }

            case PROVISIONAL_DETAILS:
            case LOGIN: {
                if (success) {
                    String mapUrl = map.get("mapurl");
                    String wbUrl = map.get("wburl");
                    String staticMapUrl = map.get("staticmapurl");
                    MocaImpl.user.p2pRecording = ValueParser.parseBool(map.get("p2precording"), false);
                    MocaImpl.user.mcuRecording = ValueParser.parseBool(map.get("mcurecording"), false);
                    MocaImpl.user.locationServices = ValueParser.parseBool(map.get("locationservices"), false);
                    MocaImpl.user.mapUrl = mapUrl;
                    MocaImpl.user.wbUrl = wbUrl;
                    // The download URL keeps wbUrl up to "rest" plus the one character after it.
                    // "a/rest/wb" gives "a/rest/downloadfile.php?filename=". Without "rest", the
                    // previous download URL is kept.
                    int index = wbUrl.indexOf("rest");
                    if (index != -1) {
                        MocaImpl.user.downloadUrl = wbUrl.substring(0, index + 5) + "downloadfile.php?filename=";
                    }
                    MocaImpl.user.staticMapUrl = staticMapUrl;
                    MocaImpl.features.activated = true;
                    MocaImpl.user.provisioned = true;
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
                    // Presence from the server is applied only when it reports at least one active
                    // session of this user. A missing count parses as -1 and keeps the current
                    // presence.
                    if (ValueParser.parseInt(map.get("selfActiveUsersCount"), -1) > 0) {
                        String presence = ValueParser.decodeValue(map.get("presence"));
                        MocaImpl.user.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaImpl.user.presence);
                    }
                    // Registration is marked first; only then is the display name requested.
                    session.setRegistered(true);
                    MocaMessageBuilder.sendGetDisplayName();
                    return;
                }
                listener.onErrorOccurred("Login is not successful");
                return;
            }

            case UNREGISTER: {
                if (success) {
                    MocaImpl.user.setOnline(false);
                    MocaImpl.user.sessionData.clear();
                    session.reset();
                }
                listener.onUserUnregistered(MocaImpl.user.username, success);
                return;
            }

            case SET_DEVICE_TOKEN: {
                if (success) {
                    String token = UserDatabase.getInstance().getDeviceToken(MocaImpl.user);
                    if (!TextUtils.isEmpty(token)) {
                        // A token stored with the "DTADD||" marker becomes the plain token once
                        // the add succeeds. On failure the stored token keeps its marker.
                        String newToken = token.startsWith("DTADD||") ? token.replace("DTADD||", "") : token;
                        UserDatabase.getInstance().setDeviceToken(MocaImpl.user, newToken);
                    }
                }
                listener.onDeviceToken("add", success);
                return;
            }

            case DELETE_DEVICE_TOKEN: {
                if (success) {
                    // A successful delete stores an empty token.
                    UserDatabase.getInstance().setDeviceToken(MocaImpl.user, "");
                }
                listener.onDeviceToken("delete", success);
                return;
            }

            case PRIVACY: {
                if (success) {
                    // An "empty" privacy response makes the client send its own current settings.
                    // No listener is called.
                    if (map.containsKey("empty")) {
                        MocaMessageBuilder.sendPrivacySettings(MocaImpl.user.privacy);
                        return;
                    }
                    MocaImpl.user.privacy.parse(map);
                }
                // The privacy object is passed only when the response carries "statusmessage";
                // otherwise the listener gets null.
                if (map.containsKey("statusmessage")) {
                    listener.onReceivedPrivacyStatus(MocaImpl.user.privacy, success);
                } else {
                    listener.onReceivedPrivacyStatus(null, success);
                }
                // After a successful privacy update without a status message, the profile info is
                // sent again.
                if (success && !map.containsKey("statusmessage")) {
                    session.setProfileInfo(MocaImpl.user.presence, MocaImpl.user.statusMessage);
                }
                return;
            }

            case CF_SETTINGS: {
                String setting = map.get("setting");
                // When the flat parse yields no "setting", the tag is read directly from the raw
                // payload.
                if (TextUtils.isEmpty(setting)) {
                    setting = XmlParser.extractTagValue(message, "setting");
                }
                String exclusionList = map.get("exclusionlist");
                String forwardTo = map.get("forwardto");
                listener.onReceivedCallForwardSetting(setting, forwardTo, exclusionList, success);
                return;
            }

            case GET_MY_DISPLAY_NAME: {
                if (success) {
                    String displayName = ValueParser.decodeValue(map.get("displayname"));
                    // The display name is changed only to a non-empty, different value. It is
                    // saved before the listener is told.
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
                    String mocaString = map.get("mocausers");
                    String notMocaString = map.get("nonmocausers");
                    List<String> mocaList = ValueParser.splitList(mocaString, true);
                    List<String> notMocaList = ValueParser.splitList(notMocaString, true);
                    boolean notifyAll;
                    // A single-user result while contactPairs is non-empty is answered through
                    // checkUserFound. All other results go to the bulk notifyCheckUsers.
                    if (mocaList.size() + notMocaList.size() == 1 && session.contactPairs.size() != 0) {
                        if (mocaList.size() == 1) {
                            session.checkUserFound(true, mocaList.get(0));
                            notifyAll = false;
                        } else if (notMocaList.size() != 1) {
                            notifyAll = true;
                        } else {
                            session.checkUserFound(false, notMocaList.get(0));
                            notifyAll = false;
                        }
                    } else {
                        notifyAll = true;
                    }
                    if (notifyAll) {
                        session.notifyCheckUsers(mocaList, notMocaList);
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
                String contactUser = map.get("contactusername");
                // A response without a contact user name is ignored.
                if (TextUtils.isEmpty(contactUser)) {
                    return;
                }
                String groupId = map.get("groupid");
                String rawDisplayName = map.get("displayname");
                String email = map.get("emailid");
                String displayName = ValueParser.decodeValue(rawDisplayName);

                boolean saved;
                // Only direct adds (no group id) are written to the contact table, even when the
                // server reports failure. isServerContact is set only on success.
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
                        // When no display name is given, the mobile number is shown instead.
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
                        // A contact who is already a group member is ignored: nothing is inserted
                        // and no callback is raised.
                        if (MemberTable.getInstance().getMember(groupId, contactUser) == null) {
                            String memberName = displayName;
                            if (TextUtils.isEmpty(displayName)) {
                                String storedName = ContactTable.getInstance().getDisplayName(contactUser);
                                if (!TextUtils.isEmpty(storedName)) {
                                    memberName = storedName;
                                }
                            }

                            GroupMemberRecord member = new GroupMemberRecord();
                            member.groupId = groupId;
                            member.username = contactUser;
                            member.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
                            member.displayName = memberName;
                            // A missing transaction id becomes the empty string.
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
                            // Members added under one transaction id share one info message, whose
                            // id is that transaction id. The first add creates it ("…added
                            // <b>Ann</b>…"). Each later add rewrites it with every member of the
                            // transaction in insertion order ("…added <b>Ann, Bob</b>…") and
                            // reports it as an edit.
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

                            if (!TextUtils.isEmpty(text)) {
                                ContentValues cv = new ContentValues();
                                cv.put(MessageDatabase.Column.IsEdited.name(), true);
                                cv.put(MessageDatabase.Column.Message.name(), ValueParser.escapeMessage(text, true));
                                MessageDatabase.getInstance().updateMessage(cv, transactionId);
                                MOCA_IM im = new MOCA_IM(record, true);
                                im.isEdited = true;
                                im.message = text;
                                listener.onReceivedGroupEditIM(im.gid, im.imId, im);
                                return;
                            }

                            // Reached for the first member of a transaction, or when the members
                            // of the transaction cannot be listed. An empty transaction id makes
                            // createLocalIm generate a "gid…" id, so that message cannot be merged
                            // later.
                            text = "<b>You</b> have added <b>" + memberName + "</b> to this conversation";
                            MOCA_IM im = createLocalIm(transactionId, groupId, text, when);
                            listener.onReceivedGroupIM(im.gid, im.imId, im);
                            return;
                        }
                        return;
                    }
                    // A successful direct add that could not be saved locally raises no callback.
                    if (!saved) {
                        return;
                    }
                } else if (!TextUtils.isEmpty(groupId)) {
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
                String contactUser = map.get("contactusername");
                String username = map.get("username");
                if (TextUtils.isEmpty(contactUser)) {
                    contactUser = username;
                }
                if (!TextUtils.isEmpty(contactUser) && !MocaImpl.user.username.equals(contactUser)) {
                    ContactRecord contact = ContactTable.getInstance().getContact(contactUser);
                    if (contact == null) {
                        return;
                    }
                    String displayName = map.get("displayname");
                    String email = map.get("emailid");
                    ContentValues cv = new ContentValues();
                    if (!TextUtils.isEmpty(displayName) && ValueParser.isDifferent(contact.displayName, displayName)) {
                        cv.put(ContactTable.Column.RName.name(), displayName);
                    }
                    if (!TextUtils.isEmpty(email) && ValueParser.isDifferent(contact.email, email)) {
                        cv.put(ContactTable.Column.Email.name(), email);
                    }
                    ContactTable.getInstance().updateContact(cv, contactUser);
                }
                return;
            }

            case DELETE_CONTACT: {
                String contactUser = map.get("contactusername");
                // The contact's one-to-one messages are fetched before the contact row is deleted.
                // A server-side delete of those messages is requested only when some exist
                // locally.
                if (success) {
                    PictureUtil.deleteContactFiles(contactUser);
                    List<ImRecord> records = MessageDatabase.getInstance().getP2pMessages(contactUser);
                    ContactTable.getInstance().deleteContact(contactUser);
                    session.updateContactList(false, true);
                    if (records != null && records.size() != 0) {
                        MocaMessageBuilder.sendDeleteImsByContact(contactUser, false);
                    }
                } else {
                    // When the server fails, a local-only contact is deleted anyway and reported
                    // as deleted. So is a contact that is not stored at all. Server contacts keep
                    // the failure.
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
                // These bulk responses are queued for the worker thread together with the map
                // already parsed here.
                WorkerQueueThread.enqueue(this, new MocaCommon.PendingRequest(callbackId, type, message, map));
                return;

            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT: {
                String contactUser = map.get("contactusername");
                boolean blocked = type == MocaCommon.ServerCommand.BLOCK_CONTACT;
                if (success) {
                    ContentValues cv = new ContentValues();
                    // Both block and unblock store presence as "Offline". After an unblock, the
                    // contact's presence is requested again.
                    cv.put(ContactTable.Column.Blocked.name(), blocked);
                    cv.put(ContactTable.Column.Presence.name(), "Offline");
                    ContactTable.getInstance().updateContact(cv, contactUser);
                }
                if (blocked) {
                    listener.onContactBlocked(contactUser, success, false);
                } else {
                    listener.onContactUnblocked(contactUser, success, false);
                }
                if (success) {
                    if (blocked) {
                        // For a block, the cached contact is set Offline, then the listener gets
                        // the new info and a null picture.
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
            case TURN_DETAILS:
                return;

            case GET_ALL_CONTACTS: {
                if (success) {
                    // The cached list is cleared on every success, even when no download URL comes
                    // back.
                    MocaImpl.user.allContacts.clear();
                    String url = map.get("url");
                    if (!TextUtils.isEmpty(url)) {
                        HttpRequest request = RequestBuilder.buildRequest(RequestType.GET_ALL_CONTACTS, url);
                        // A request that is already queued is not queued again. The same rule
                        // applies to every RequestQueue use in this method.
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
                    if (!TextUtils.isEmpty(url)) {
                        HttpRequest request = RequestBuilder.buildRequest(RequestType.SYNC_ALL_CONTACTS, url);
                        if (request != null && !request.queued) {
                            RequestQueue.getInstance().enqueue(request);
                        }
                        return;
                    }
                    // A sync without a download URL counts as complete, so the pending sync time
                    // is committed right away.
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
                List<MocaSettings.MOCA_CALL_LOG> logs = XmlParser.parseCallLogs(type,
                        XmlUtil.wrapElement("root", XmlUtil.wrapElement("calllogs", message)));
                // The payload is wrapped in root/calllogs so that the list parser can read it.
                // Only a result of exactly one entry is forwarded, marked as live.
                if (logs.size() == 1) {
                    MocaSettings.MOCA_CALL_LOG log = logs.get(0);
                    log.isLive = true;
                    session.settingsListener.onCallLog(log);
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
                handleNotify(type, message, map, null, info);
                return;

            case GROUPS:
            case GET_GROUPS: {
                List<MOCA_GROUP_CONTACT> groups;
                boolean addParty;
                // GET_GROUPS and GROUPS use different parsers and are passed on with the tags
                // "addgroup" and "addparty".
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
                    // A group that is already stored makes this success a no-op, including the
                    // participant adds below.
                    if (GroupTable.getInstance().getGroup(groupId) != null) {
                        return;
                    }
                    GroupRecord group = new GroupRecord();
                    group.groupId = groupId;
                    group.name = groupName;
                    group.owner = MocaImpl.user.getSipAddress();
                    GroupTable.getInstance().insert(group);

                    // If this user is already a member, the method returns before the listener
                    // call, the info message and the participant adds.
                    List<String> members = MemberTable.getInstance().getUsernames(groupId);
                    if (members != null && members.contains(MocaImpl.user.getSipAddress())) {
                        return;
                    }

                    GroupMemberRecord owner = new GroupMemberRecord();
                    owner.groupId = groupId;
                    owner.username = MocaImpl.user.getSipAddress();
                    owner.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                    MemberTable.getInstance().insert(owner);

                    listener.onCreatedGroup(groupId, groupName, success);
                    session.refreshGroups();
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
                    if (participants != null && participants.size() != 0) {
                        // All participants of a new group share one transaction id, such as
                        // "tid_3_<id>" for three participants. Their ADD_CONTACT responses
                        // therefore merge into a single info message.
                        String transactionId = "tid_" + participants.size() + "_" + ValueParser.newId();
                        for (String mobileNo : participants) {
                            ContactRecord contact = ContactTable.getInstance().getContact(mobileNo);
                            // Participants not in the contact table are added with their number as
                            // display name, type "username" and an empty email.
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
                // The rename info message is created only on success. The listener is told either
                // way.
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
                exitGroup(map.get("groupid"), success, when);
                return;

            case DELETE_GROUP:
                deleteGroup(map.get("groupid"), success);
                return;

            case DELETE_CONTACT_FROM_GROUP: {
                String groupId = map.get("groupid");
                String contactUser = map.get("contactusername");
                // The member row is deleted only on success. The info message appears only if a
                // row was actually removed.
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
                    // A missing role defaults to the participant ordinal.
                    int role = ValueParser.parseInt(map.get("role"), MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal());
                    ContentValues cv = new ContentValues();
                    cv.put(MemberTable.MemberColumn.Role.name(), role);
                    MemberTable.getInstance().updateMember(cv, groupId, contactUser);
                    // The role must be a valid MOCA_GROUP_ROLE ordinal, because it is used as an
                    // index into values().
                    listener.onChangeGroupRole(groupId, contactUser, MOCA_GROUP_ROLE.values()[role]);
                    addRoleChangeIm(true, groupId, contactUser, role, when);
                }
                return;
            }

            case ENABLE_GROUP:
            case DISABLE_GROUP: {
                String groupId = map.get("groupid");
                String fromUser = map.get("fromuser");
                if (success) {
                    // ENABLE_GROUP enables the group and DISABLE_GROUP disables it. A failure
                    // reports "fail" for either.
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
                if (success && !TextUtils.isEmpty(picData)) {
                    RequestType requestType;
                    String[] args;
                    // Both picture types pass only the picture data as the request argument.
                    if (type == MocaCommon.ServerCommand.GET_CUSTOM_PICTURE) {
                        requestType = RequestType.GET_CUSTOM_PICTURE;
                        args = new String[]{picData};
                    } else {
                        requestType = RequestType.GET_GROUP_PICTURE;
                        args = new String[]{picData};
                    }
                    HttpRequest request = RequestBuilder.buildPictureRequest(requestType, args);
                    if (request != null && !request.queued) {
                        RequestQueue.getInstance().enqueue(request);
                    }
                }
                return;
            }

            case GET_CUSTOM_PICTURE_OLD:
                handleCustomPicture(success, false, map);
                return;

            case DELETE_CUSTOM_PICTURE: {
                // The path is worked out before the delete and reported whether or not the delete
                // succeeded.
                String path = PictureUtil.getProfilePicturePath(true);
                if (success) {
                    PictureUtil.deleteFile(path);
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
                if (!TextUtils.isEmpty(groupId)) {
                    PictureUtil.deleteFile(PictureUtil.getGroupPicturePath(groupId, true));
                    listener.onGroupPictureChanged(groupId, null, success);
                }
                return;
            }

            case GET_GROUP_PICTURE_OLD:
                handleCustomPicture(success, true, map);
                return;

            case PRESENCE:
                if (success) {
                    onTmoPresence(map.get("value"), map.get("statusmsg"));
                }
                return;

            case MYSTATUS: {
                String statusId = map.get("statusid");
                // Status results apply only to statuses stored locally: Sent on success, UiFailed
                // otherwise.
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
                // A missing "islike" counts as a like.
                boolean like = ValueParser.parseBool(isLike, true);
                String title = null;
                String likedBy = null;
                String dislikedBy = null;
                MyStatusRecord record;
                if (success && (record = MessageTable.getInstance().findBySid(statusId)) != null) {
                    title = record.title;
                    // Once a Like or Dislike entry exists for the status, no new entry is
                    // inserted. likedBy and dislikedBy are set only when an entry is inserted.
                    boolean insertNew = true;
                    HashMap<String, List<LikeEntry>> likes = StatusMoreInfoStore.getInstance().queryBySidAndType(statusId,
                            MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.LikeOrDislike);
                    if (likes != null && likes.size() != 0) {
                        List<LikeEntry> list = likes.get(statusId);
                        if (list != null && list.size() != 0) {
                            for (LikeEntry entry : list) {
                                switch (entry.type) {
                                    case Like:
                                        if (!like) {
                                            ContentValues cv = new ContentValues();
                                            cv.put(StatusMoreInfoStore.StatusColumn.Type.name(), entry.type.ordinal());
                                            StatusMoreInfoStore.getInstance().update(cv, statusId);
                                        }
                                        break;
                                    case Dislike:
                                        if (like) {
                                            ContentValues cv = new ContentValues();
                                            cv.put(StatusMoreInfoStore.StatusColumn.Type.name(), entry.type.ordinal());
                                            StatusMoreInfoStore.getInstance().update(cv, statusId);
                                        }
                                        break;
                                    default:
                                        continue;
                                }
                                insertNew = false;
                            }
                        }
                    }
                    if (insertNew) {
                        LikeEntry entry = new LikeEntry();
                        entry.statusId = statusId;
                        entry.username = username;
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
                // The listener is always called. title is null on failure or for an unknown status
                // id.
                listener.onReceivedMyStatusLikeDislikeInfo(title, statusId, likedBy, dislikedBy, success);
                return;
            }

            case GET_MYSTATUS_LIKEDISLIKE_DETAILS: {
                String statusId = map.get("statusid");
                String likedMobiles = map.get("likedmobiles");
                String dislikedMobiles = map.get("dislikedmobiles");
                MyStatusRecord record = MessageTable.getInstance().findBySid(statusId);
                String title = record != null ? record.title : null;
                listener.onReceivedMyStatusLikeDislikeInfo(title, statusId, likedMobiles, dislikedMobiles, success);
                return;
            }

            case UPDATE_VIEW_FOR_MYSTATUS: {
                String statusId = map.get("statusid");
                String username = map.get("username");
                // A missing view count is stored and reported as 0.
                int views = ValueParser.parseInt(map.get("views"), 0);
                MyStatusRecord record;
                String title;
                if (success && (record = MessageTable.getInstance().findBySid(statusId)) != null) {
                    title = record.title;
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
                MyStatusRecord record = MessageTable.getInstance().findBySid(statusId);
                // record may be null here.
                MOCA_MYSTATUS_INFO statusInfo = new MOCA_MYSTATUS_INFO(record);
                listener.onReceivedMyStatusViewDetails(statusInfo, success);
                return;
            }

            case DELETE_MYSTATUS_MESSAGE: {
                String statusId = map.get("statusid");
                String username = map.get("username");
                // The local status and its files are removed only on success. The listener hears
                // about failures too.
                if (success) {
                    MyStatusRecord record = MessageTable.getInstance().findBySid(statusId);
                    if (record != null) {
                        deleteMyStatus(statusId, record.hasFile());
                    }
                }
                listener.onReceivedMyStatusDelete(username, statusId, success);
                return;
            }

            case IM:
            case GROUP_IM: {
                String imId = map.get("imid");
                if (success) {
                    String fromUser = map.get("fromuser");
                    String groupId = map.get("groupid");
                    // A one-to-one IM from a user for whom isPendingCall holds is deleted on the
                    // server and never stored.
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
                        // From here on, text and groupId are never null; a missing group id
                        // becomes the empty string.
                        if (text == null) {
                            text = "";
                        }
                        if (groupId == null) {
                            groupId = "";
                        }
                        MOCA_IM im;
                        // An IM from this user's own id is either the server's ack of a message
                        // stored here or a copy of one sent from another device.
                        if (MocaImpl.isOwnId(fromUser)) {
                            ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                            if (record != null) {
                                // An ack for a message already marked Sent is a duplicate and
                                // returns before any auto-delete is scheduled.
                                if (record.status == MOCA_DIRECTION_STATUS.Sent) {
                                    return;
                                }
                                // For acks, the ttl comes from the stored record, not from the
                                // payload.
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
                                // A missing timestamp falls back to the push or handling time.
                                long timestamp = ValueParser.parseLong(map.get("timestamp"), -1L);
                                long time = timestamp != -1L ? timestamp : when;
                                ImRecord sent = new ImRecord();
                                sent.imId = imId;
                                sent.message = text;
                                sent.isReceived = true;
                                ImLogger.logRecord(TAG + "->" + type, true, sent);
                                sent.imType = MOCA_IM_TYPE.Text;
                                sent.time = time;
                                sent.status = MOCA_DIRECTION_STATUS.Sent;
                                sent.ttl = ttl;
                                if (!TextUtils.isEmpty(groupId)) {
                                    sent.gid = groupId;
                                    sent.mobileNo = fromUser;
                                    if (TextUtils.isEmpty(groupId)) {
                                        return;
                                    }
                                } else {
                                    // A one-to-one copy needs "touser", because that user is the
                                    // conversation peer.
                                    if (TextUtils.isEmpty(toUser)) {
                                        return;
                                    }
                                    sent.mobileNo = toUser;
                                }
                                // When the insert fails, no callback is raised.
                                if (MessageDatabase.getInstance().insertMessage(false, sent)) {
                                    im = new MOCA_IM(sent, true);
                                    im.isFcm = fcm;
                                    // Only the object given to the listener is unpacked. The
                                    // stored record keeps the packed text.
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
                            long timestamp = ValueParser.parseLong(map.get("timestamp"), -1L);
                            long time = timestamp == -1L ? when : timestamp;
                            ImRecord received = new ImRecord();
                            received.fill(imId, groupId, fromUser, text, time, ttl);
                            received.status = MOCA_DIRECTION_STATUS.Received;
                            received.localStatus = MOCA_DIRECTION_STATUS.Received;
                            received.isReceived = true;
                            ImLogger.logRecord(TAG + "->" + type, true, received);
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
                        // An IM without "fromuser" is the ack for a message sent from here.
                        ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                        if (record != null) {
                            ttl = record.ttl;
                            ContentValues cv = new ContentValues();
                            cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                            MessageDatabase.getInstance().updateMessage(cv, imId);
                            if (TextUtils.isEmpty(groupId)) {
                                if (TextUtils.isEmpty(fromUser)) {
                                    fromUser = record.mobileNo;
                                }
                                listener.onSentIM(fromUser, imId, "success");
                            } else {
                                listener.onSentGroupIM(groupId, imId, "success");
                            }
                        }
                    }
                    // Every successful IM that carries a ttl schedules an auto-delete, including
                    // acks whose ttl came from the stored record.
                    if (!TextUtils.isEmpty(ttl)) {
                        setAutoDelete(imId, null);
                    }
                    return;
                }
                // On failure, a stored message is marked UiFailed and reported as "fail".
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                if (record != null) {
                    ContentValues cv = new ContentValues();
                    cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
                    MessageDatabase.getInstance().updateMessage(cv, imId);
                    if (!TextUtils.isEmpty(record.gid)) {
                        listener.onSentGroupIM(record.gid, imId, "fail");
                        return;
                    }
                    listener.onSentIM(record.mobileNo, imId, "fail");
                }
                return;
            }

            case IM_TYPING_STATUS:
            case GROUP_IM_TYPING_STATUS: {
                String fromUser = map.get("fromuser");
                // Typing status from this user's own id is ignored.
                if (TextUtils.isEmpty(fromUser) || MocaImpl.isOwnId(fromUser)) {
                    return;
                }
                String groupId = map.get("groupid");
                boolean typing = ValueParser.parseBool(map.get("msgtyping"), false);
                if (!TextUtils.isEmpty(groupId)) {
                    listener.onReceiveIMGroupTypingStatus(groupId, fromUser, typing);
                    return;
                }
                // One-to-one typing from a user for whom isPendingCall holds is not shown.
                if (!isPendingCall(fromUser)) {
                    listener.onReceiveIMTypingStatus(fromUser, typing);
                }
                return;
            }

            case IM_EDIT: {
                String imId = map.get("imid");
                String fromUser = map.get("fromuser");
                if (success) {
                    ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                    if (record != null) {
                        MOCA_IM im = new MOCA_IM(record, true);
                        ContentValues cv = new ContentValues();
                        // Only one-to-one messages are edited here; group records are ignored.
                        if (TextUtils.isEmpty(record.gid)) {
                            if (!TextUtils.isEmpty(fromUser)) {
                                im.message = map.get("msg");
                                // The edited text is stored as received and marked compressed. It
                                // is unpacked only for the listener.
                                im.isCompressed = true;
                                ImLogger.logIm(TAG + "=>IM_EDIT", true, im);
                                // The edit time is the push or handling time, not a time from the
                                // payload.
                                im.lastEditTime = when;
                                cv.put(MessageDatabase.Column.IsCompressed.name(), im.isCompressed);
                                cv.put(MessageDatabase.Column.Message.name(), im.message);
                                cv.put(MessageDatabase.Column.LastEditTime.name(), im.lastEditTime);
                                // For the user's own edits, a message that was already read is
                                // reported as read again and keeps its status. Otherwise it goes
                                // back to Sent.
                                if (MocaImpl.isOwnId(fromUser)) {
                                    if (record.status == MOCA_DIRECTION_STATUS.Read) {
                                        listener.onReceivedIMRead(record.mobileNo, imId, false);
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
                                listener.onReceivedEditIM(record.mobileNo, imId, im);
                                return;
                            }
                            // Without "fromuser", this is the ack for a local edit.
                            if (record.status == MOCA_DIRECTION_STATUS.Read) {
                                listener.onReceivedIMRead(record.mobileNo, imId, false);
                            } else {
                                cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                                MessageDatabase.getInstance().updateMessage(cv, imId);
                            }
                            listener.onSentIM(record.mobileNo, imId, "success");
                        }
                        return;
                    }
                }
                return;
            }

            case DELETE_IM: {
                String imId = map.get("imid");
                deleteIm(fcm, map.get("fromuser"), imId, null, success);
                return;
            }

            case DELETE_IM_BY_CONTACT: {
                String contactUser = map.get("contactusername");
                // "clear" only picks the flag given to the listener. A successful response deletes
                // the messages either way.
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
                if (record != null) {
                    if (!TextUtils.isEmpty(record.gid)) {
                        groupId = record.gid;
                    } else {
                        mobileNo = record.mobileNo;
                    }
                    if (success) {
                        MessageDatabase.getInstance().setFavourite(imId, true);
                    }
                }
                // The listener is called even for unknown ids, with a null peer, and whether or
                // not the call succeeded.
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
                        mobileNo = record.mobileNo;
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
                        mobileNo = record.mobileNo;
                    }
                }
                listener.onReceivedLikeDislikeInfo(mobileNo, groupId, imId, true, success);
                return;
            }

            case GET_LIKE_DISLIKE_DETAILS: {
                String imId = map.get("imid");
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                String groupId;
                ArrayList<String> liked;
                ArrayList<String> disliked;
                if (record != null) {
                    String likedMobiles = map.get("likedmobiles");
                    String dislikedMobiles = map.get("dislikedmobiles");
                    // The like lists are parsed only for messages stored locally.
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
                recallIm(map.get("username"), map.get("imid"), success);
                return;

            case REVIEW: {
                String imId = map.get("imid");
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);
                if (record != null) {
                    // Reviews are recorded with this user's address as the reviewer.
                    if (success) {
                        MessageDatabase.getInstance().updateReviewStatus(imId, MocaSettings.ReviewStatus.Submitted,
                                MocaImpl.user.getSipAddress());
                        listener.onReceivedReviewIM(record.gid, record.mobileNo, record.imId,
                                MocaImpl.user.getSipAddress(), MocaSettings.ReviewStatus.Submitted);
                        return;
                    }
                    listener.onReceivedReviewIM(record.gid, record.mobileNo, record.imId, MocaImpl.user.getSipAddress(),
                            MocaSettings.ReviewStatus.UiFailed);
                }
                return;
            }

            case WBIM:
            case GROUP_WBIM: {
                String groupId = map.get("groupid");
                String fromUser = map.get("fromuser");
                // A whiteboard IM is handled only when it is not this user's own and names a
                // sender or a group. A one-to-one one is also dropped when isPendingCall holds for
                // the sender.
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
                    // The session GUID is built from the group id and the sender.
                    String wbGuid = MocaSettings.MocaWbSession.GUID(groupId, fromUser);
                    if (TextUtils.isEmpty(groupId)) {
                        session.handleWbIm(false, false, fromUser, wbGuid);
                    } else {
                        session.handleWbIm(false, true, groupId, wbGuid);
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
                FileTransfer transfer = CallRegistry.findTransfer(fileId);
                if (transfer == null) {
                    return;
                }
                // The transfer handler is started, and the token and URL are set, before
                // FtHandler.start is called.
                if (success) {
                    startFtHandler();
                    transfer.setToken(map.get("token"));
                    transfer.setUrl(map.get("url"));
                    if (FtHandler.start(transfer)) {
                        CallRegistry.notifyTransfer(null, "ft_start", fileId);
                    } else {
                        ftStatus = "failed";
                    }
                } else {
                    ftStatus = "failed";
                }
                // Picture transfers report only failures, and only once: removeTransfer must
                // succeed for the callback to fire.
                if (transfer.isPicture) {
                    if (ftStatus.equals("failed") && CallRegistry.removeTransfer(transfer.getFileId())) {
                        if (transfer.isGroupPicture()) {
                            listener.onGroupPictureChanged(transfer.getGroupId(), null, false);
                            return;
                        }
                        listener.onProfilePictureChanged(null, false);
                    }
                    return;
                }
                // Temporary transfers leave the message and file tables untouched.
                if (!transfer.isTemporary()) {
                    if (ftStatus.equals("failed")) {
                        if (MessageDatabase.getInstance().getMessage(fileId) != null) {
                            ContentValues cv = new ContentValues();
                            cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
                            MessageDatabase.getInstance().updateMessage(cv, fileId);
                        }
                        if (FileTable.getInstance().getFile(fileId) != null) {
                            ContentValues cv = new ContentValues();
                            cv.put(FileTable.Column.Status.name(), MocaCommon.FileStatus.Failed.ordinal());
                            FileTable.getInstance().update(cv, fileId);
                        }
                    } else if (FileTable.getInstance().getFile(fileId) != null) {
                        ContentValues cv = new ContentValues();
                        cv.put(FileTable.Column.Url.name(), transfer.getUrl());
                        FileTable.getInstance().update(cv, fileId);
                    }
                }
                listener.onFileStatus(transfer.getGroupId(), transfer.getMobileNo(), transfer.getFileId(),
                        transfer.getFileName(), ftStatus, transfer.getFileSize(), transfer.getFileType());
                // A failed transfer is removed and cleared only after the listener has seen
                // "failed".
                if (ftStatus.equals("failed")) {
                    CallRegistry.removeTransfer(transfer.getFileId());
                    CallRegistry.clearTransfer(fileId);
                }
                return;
            }

            case MEDIA:
            case GROUP_MEDIA:
                if (success) {
                    handleMediaMessage(map, type == MocaCommon.ServerCommand.GROUP_MEDIA);
                }
                return;

            case CALL: {
                String callId = map.get("callid");
                String callUser = map.get("username");
                String mediaType = ValueParser.orEmpty(map.get("sessiontype"));
                String callStatus = ValueParser.orEmpty(map.get("sessionstatus"));
                if (callStatus.equals("request")) {
                    String callType = ValueParser.orEmpty(map.get("calltype"));
                    // A device switch is handled as a transfer. The empty "switchdevice" key is
                    // left in the map as a marker, and later steps read it: the transferred toast
                    // text and the switchDevice flag of a refer.
                    if (callType.equals("switchdevice")) {
                        callType = "transfer";
                        map.put("calltype", "transfer");
                        map.put("switchdevice", "");
                    }
                    String referCallId = ValueParser.orEmpty(map.get("refercallid"));
                    // A transfer that names a refer call this client does not know is dropped
                    // before any session is created.
                    if (callType.equals("transfer") && !TextUtils.isEmpty(referCallId)
                            && CallRegistry.findCall(referCallId) == null) {
                        return;
                    }
                }

                // A call id ending in "$$video" marks the video-upgrade leg of an existing call.
                // The suffix is stripped so that the status applies to the base call. For example,
                // "c1$$video" with "active" becomes call "c1" with "videoadded", and with "failed"
                // it becomes "addvideofailed".
                if ((callStatus.equals("active") || callStatus.equals("failed")) && callId.endsWith("$$video")) {
                    callId = callId.replace("$$video", "");
                    if (callStatus.equals("active")) {
                        callStatus = "videoadded";
                    } else {
                        callStatus = "addvideofailed";
                    }
                } else if (callStatus.contains("terminated")) {
                    if (CallRegistry.findCall(callId) != null) {
                        cancelPendingTerminated();
                        // "removeuiterminated" only cancels a pending delayed termination. It is
                        // dropped here, so it never reaches the status switches below.
                        if (callStatus.equals("removeuiterminated")) {
                            return;
                        }
                        // A plain "terminated" is not reported right away. The payload's status
                        // value is rewritten to "nowuiterminated" and replayed after 45000 ms (45
                        // s). When the replay arrives, that status becomes "terminated" again and
                        // flows on to the listener. Any newer terminated-family status for a known
                        // call first cancels the pending replay. So a "removeuiterminated" that
                        // arrives inside the 45 s window means the UI never sees the termination.
                        if (callStatus.equals("terminated")) {
                            // the UI is told about the termination only after a delay
                            String delayed = message.replace(map.get("sessionstatus"), "nowuiterminated");
                            pendingTerminated = new DelayTerminatedMsg(callbackId, type, delayed);
                            handler.postDelayed(pendingTerminated, 45000L);
                            return;
                        }
                        if (callStatus.equals("nowuiterminated")) {
                            map.put("sessionstatus", "terminated");
                            callStatus = "terminated";
                        }
                    }
                } else if (TextUtils.isEmpty(callStatus) && ValueParser.orEmpty(map.get("status")).equals("failure")) {
                    callStatus = "failed";
                }

                // call is looked up only after the id has been normalised above. For "request" and
                // "refer" it is replaced by the newly created session further down.
                CallSession call = CallRegistry.findCall(callId);
                switch (callStatus) {
                    case "request":
                    case "refer": {
                        // A request from a user for whom isPendingCall holds is rejected
                        // immediately, and no session is created.
                        if (!TextUtils.isEmpty(callUser) && isPendingCall(callUser)) {
                            MocaImpl.sdkInterface.CallReject(callUser, callId, "");
                            return;
                        }
                        // If another call is still pending, that call is ended first, and this
                        // request then goes on to create its own session.
                        String pendingCallId = CallRegistry.getPendingCallId();
                        if (!TextUtils.isEmpty(pendingCallId)) {
                            handleCallEnd(pendingCallId, "");
                            break;
                        }
                        // When no further call can be accepted, a request whose id matches an
                        // existing call with the same remote user as "touser" ends that call with
                        // reason "forward". Every other request is rejected.
                        if (!CallRegistry.canAcceptCall()) {
                            CallSession existing = CallRegistry.findCall(callId);
                            String toUser = map.get("touser");
                            if (existing != null && existing.getRemoteUser().equals(toUser)) {
                                handleCallEnd(callId, "forward");
                            } else {
                                MocaImpl.sdkInterface.CallReject(callUser, callId, "");
                            }
                            return;
                        }
                        break;
                    }
                    // "transferring" expects the call to exist, because call is dereferenced
                    // without a null check.
                    case "transferring":
                        call.transferInfo = new MocaCommon.TransferInfo();
                        call.transferInfo.state = "MTRXTRANSFERRING";
                        setIncomingCallTimeout(callId, false, info);
                        listener.onReceivedCallTransferring(callId);
                        return;
                    // A "transferred" status for a call this client no longer holds shows a toast
                    // and then falls through to end the call on the server. For a known call, the
                    // second switch returns without notifying anyone.
                    case "transferred":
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
                        // In-call media and hold changes need a registered call. An unknown call
                        // id is ended on the server, and a call that is not active is ignored.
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
                        conferenceStatus(true, "reject", map, info);
                        break;
                    default:
                        return;
                }

                // The call count is read before the new session is created. A count of 0 tells
                // applyRoute that this is the first call, so the audio route is set up from
                // scratch.
                if (callStatus.equals("request") || callStatus.equals("refer")) {
                    int callCount = CallRegistry.countCalls();
                    CallSession created = CallRegistry.createCall(callId, callUser,
                            mediaType.equalsIgnoreCase("video") ? "video" : "audio");
                    // privateip is read only for PSTN calls, which are recognised by the mere
                    // presence of the "pstncall" key.
                    created.isPstn = map.containsKey("pstncall");
                    if (created.isPstn) {
                        created.privateIp = map.get("privateip");
                    }
                    session.audioRouter.applyRoute(callCount == 0, false, false);
                    call = created;
                }

                switch (callStatus) {
                    case "request":
                    case "refer":
                    case "accept":
                    case "preactive":
                    case "active":
                        // A call that is already active and gets a connect-type status is coming
                        // back from a handoff. The handoff user is cleared and any delayed
                        // termination is cancelled before the new status is set.
                        if (call.isActive()) {
                            call.handoffUser = null;
                            cancelPendingTerminated();
                        }
                        call.setStatus(callStatus);
                        break;
                    case "transferred":
                        return;
                    // Mute and unmute from this user update the local call state and carry on to
                    // the state switch. From the remote side they only raise the remote callbacks
                    // and stop here.
                    case "mute":
                    case "unmute":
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
                            call.setHold(callStatus);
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
                        call.setVideoStatus(callStatus);
                        // Only "addvideo" and "videoadded" leave the call as video. Every other
                        // video status turns it back to audio, so the branch below releases and
                        // destroys the call's video manager.
                        call.setMediaType(!callStatus.equals("addvideo") && !callStatus.equals("videoadded")
                                ? "audio" : "video");
                        if (call.isVideo()) {
                            MocaVideoManager manager = session.getVideoManager(callId, true, true);
                            if (manager != null && callStatus.contains("add") && call.isLocalVideo()) {
                                manager.setVideoEnabled(true);
                            }
                            break;
                        }
                        MocaVideoManager manager = MocaVideoManager.findInstance(callId);
                        if (manager != null) {
                            manager.setCapturing(true);
                            manager.setListener((OnMocaVideoListener) null);
                            manager.release(true, true);
                            manager.destroy();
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
                        removeIncomingCallTimeout(callId);
                        session.endCallCleanup(callId, true);
                        // An outgoing call that ends before it was ever connected (connected time
                        // <= 0) is reported as "timeout" instead of "end".
                        if (callStatus.equals("end") && call.isOutgoing()) {
                            if (call.getConnectedTime() <= 0L) {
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
                    // For "handoff", "tryingtoreconnect" only raises onReconnect. "failed" ends a
                    // conference through conferenceStatus, or cleans up a one-to-one call and
                    // marks it failed. Any other extra value just records the handoff user.
                    case "handoff": {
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
                                conferenceStatus(true, "end", map, info);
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

                // Callbacks are chosen by the call state after setStatus, not by the raw status
                // string.
                switch (call.getState()) {
                    case Request: {
                        setIncomingCallTimeout(callId, false, info);
                        String callType = ValueParser.orEmpty(map.get("calltype"));
                        String referCallId = ValueParser.orEmpty(map.get("refercallid"));
                        boolean switchDevice = map.containsKey("switchdevice");
                        if (callType.equals("transfer")) {
                            // For a transfer "refer", this device takes over the call under a
                            // freshly generated id. The ring timeout is cleared and set again
                            // under that new id. The referrer is decoded only for device switches.
                            if (callStatus.equals("refer")) {
                                call.transferInfo = new MocaCommon.TransferInfo();
                                call.transferInfo.callId = callId;
                                call.transferInfo.referTo = map.get("referto");
                                call.transferInfo.referrer = map.get("referrer");
                                call.transferInfo.state = "MO2RX";
                                call.transferInfo.switchDevice = switchDevice;
                                String newCallId = ValueParser.newId();
                                call.setCallId(newCallId);
                                call.setRemoteAddress(map.get("touser"));
                                String referrer = call.transferInfo.referrer;
                                String shownReferrer = switchDevice ? ValueParser.decodeValue(referrer) : referrer;
                                removeIncomingCallTimeout(newCallId);
                                setIncomingCallTimeout(newCallId, false, info);
                                listener.onReceivedCallRequest(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                        call.getCallType(), shownReferrer);
                            } else {
                                // The other side of a transfer is accepted automatically. Only
                                // when that accept returns MOCA_STATUS_OK is the original call
                                // ended, with reason "switchdevice" or "transferred".
                                CallSession original = CallRegistry.findCall(referCallId);
                                call.transferInfo = new MocaCommon.TransferInfo();
                                call.transferInfo.callId = referCallId;
                                call.transferInfo.referTo = call.getRemoteUser();
                                if (original != null) {
                                    call.transferInfo.referrer = original.getRemoteUser();
                                    switchDevice = call.isSwitchDevice();
                                }
                                call.transferInfo.state = "MTRX";
                                call.transferInfo.switchDevice = switchDevice;
                                listener.onReceivedCallTransfer(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                        call.getCallType(), call.transferInfo.referrer, referCallId);
                                if (session.callAccept(callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    call.transferInfo.state = "MTACCEPT";
                                    handleCallEnd(referCallId, switchDevice ? "switchdevice" : "transferred");
                                }
                            }
                            return;
                        }
                        if (callType.equals("forward")) {
                            call.transferInfo = new MocaCommon.TransferInfo();
                            call.transferInfo.state = "forward";
                            call.transferInfo.referrer = map.get("forwardedby");
                            call.transferInfo.referTo = map.get("forwardedto");
                            listener.onReceivedCallRequest(call.getRemoteUser(), call.getCallId(), call.isVideo(),
                                    "forward", call.transferInfo.referrer);
                            return;
                        }
                        // A request delivered by push is reported through
                        // onReceivedPushCallRequest. If the push already records the user action
                        // "missed", the ring timeout is armed again with that push info.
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
                        // A request carrying a "handoff" key is a reconnect of an existing
                        // conversation. It raises onReconnect("connecting") instead of ringing,
                        // and resets any video instance first.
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
                    // Once the call is accepted, the ring timeout gives way to the connecting
                    // timeout.
                    case Connecting:
                        removeIncomingCallTimeout(callId);
                        setConnectingCallTimeout(callId, false);
                        if (call.transferInfo != null && call.isTransferState("MO2STARTED")) {
                            call.transferInfo.state = "MO2ACTIVE";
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
                        if (extra.equals("connectivity")) {
                            reason = "Call failed due to network connectivity";
                        } else {
                            // CallEnd is sent from here only when extra is "codec". Only
                            // "connectivity" produces a reason text; every other extra value
                            // reports a null reason.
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

                // After a video call is accepted or becomes active, capturing stops, and the
                // remote view is shown only when the camera is not already active.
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
                if (call != null && call.isActive()) {
                    if (map.containsKey("reset")) {
                        listener.onReceivedRemoteZoomReset(callId);
                        return;
                    }
                    // A missing scale is reported as 1.0.
                    float scale = ValueParser.parseFloat(map.get("scale"), 1.0F);
                    listener.onReceivedRemoteZoomStatus(callId, scale);
                }
                return;
            }

            case RECORDING: {
                MocaSettings.MOCA_RECORDING recording = new MocaSettings.MOCA_RECORDING();
                recording.primaryId = map.get("primaryid");
                recording.recordedBy = map.get("recordedbyloginid");
                recording.recordedByDisplayName = map.get("recordedbydisplayname");
                recording.type = map.get("type");
                recording.url = map.get("url");
                recording.startTime = map.get("starttime");
                recording.endTime = map.get("endtime");
                recording.tag = map.get("tag");
                // A missing duration is reported as -1.
                recording.duration = ValueParser.toLong(map.get("duration"), -1L);
                listener.onRecording(recording, success);
                return;
            }

            case CREATE_CONFERENCE:
                conferenceStatus(success, "create", map, info);
                return;

            case CONF_INVITE:
                conferenceStatus(success, "request", map, info);
                return;

            case JOIN_CONF:
                conferenceStatus(success, "joinconf", map, info);
                return;

            case JOIN_SCHEDULED_CONF:
                conferenceStatus(success, "joinscheduledconf", map, info);
                return;

            case CONFERENCE: {
                // The SDP blobs are dropped from the map before it is passed on.
                map.remove("audiosdp");
                map.remove("videosdp");
                String confId = map.get("confid");
                String username = map.get("username");
                String rawAction = map.get("action");
                String action = (rawAction == null ? "" : rawAction).toLowerCase();
                // Spotlight and recording actions are reported for any user.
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
                // For this user, only "active", "addvideo" and "dropvideo" go on to
                // conferenceStatus. For other users, only mute and unmute do.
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
                            // Success gives "joined" for "addas" and "left" for "dropas"; failure
                            // gives "failed".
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
                conferenceStatus(success, action, map, info);
                return;
            }

            case PARTICIPANT: {
                String confId = map.get("confid");
                CallSession call = CallRegistry.findCall(confId);
                if (call != null) {
                    String participant = map.get("participant");
                    String sessionStatus = map.get("sessionstatus");
                    // A role without a session status is a moderator change.
                    if (!TextUtils.isEmpty(map.get("role")) && TextUtils.isEmpty(sessionStatus)) {
                        call.setModerator(participant);
                        listener.onConferenceChangeRole(confId, participant, true);
                        return;
                    }
                    // Lecture mode counts as on when the session status contains "on".
                    if (!TextUtils.isEmpty(sessionStatus) && sessionStatus.contains("lecturemode")) {
                        boolean on = sessionStatus.contains("on");
                        listener.onConferenceLectureMode(confId, on ? "on" : "off", true);
                        return;
                    }
                    String sessionName = map.get("session");
                    boolean sharer;
                    // A share session from its sharer is reported as e.g. "appshare:sharer" and
                    // then as a sharing notice. The notice is "on" only for "sessionstarted".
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
                        // The participant falls back to "username", and a missing status is
                        // reported as "removed".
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
                conferenceStatus(success, "end", map, info);
                return;

            case HANDLE_EVENT: {
                String callId = map.get("callid");
                String event = map.get("event");
                // "event" takes priority over "type". Video iframe requests are ignored.
                String eventType = event == null ? map.get("type") : event;
                String data = map.get("data");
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
                // Missing or unparsable data is reported as -1.
                int value = ValueParser.parseInt(data, -1);
                MOCA_MEDIA_QUALITY_INFO qualityInfo = new MOCA_MEDIA_QUALITY_INFO(media, callId, code, value);
                listener.onReceivedMediaQuality(qualityInfo);
                switch (mediaEvent) {
                    // When audio packets stop, a conference is left and reported as failed with a
                    // reason. A one-to-one call is ended with that reason and reported with an
                    // empty one.
                    case AUDIO_MEDIA_NOKA: {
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
                // The state is CONNECTION_FAILED while the listeners run and IDLING afterwards.
                if (statusLower.equals("expired")) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                    MocaImpl.features.licenseExpired = true;
                    listener.onLicenseExpired(MocaImpl.user.getSipAddress());
                    listener.onErrorOccurred("License expired");
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_IDLING;
                }
                return;

            case GET_GATEWAY: {
                if (MocaImpl.user.nirvana.isOn && MocaImpl.user.nirvana.unregisterOn) {
                    MocaImpl.user.nirvana.unregisterOn = false;
                }
                // Once the license has expired, gateway responses are ignored, apart from clearing
                // the nirvana unregister flag above.
                if (MocaImpl.features.licenseExpired) {
                    return;
                }
                MocaImpl.features.connected = success;
                if (success) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTED;
                    // Guest logins connect without a user list.
                    if (MocaImpl.loginId.startsWith("guest::")) {
                        listener.onSDKConnected(true, null);
                        return;
                    }
                    final ArrayList<String> users = session.listLoginUsers();
                    if (session.isReady()) {
                        listener.onSDKConnected(true, users);
                        return;
                    }
                    session.loadRecentContact();
                    // When the session is not ready, onSDKConnected is posted after
                    // getLastActivityTime() + 10 ms. The user list is captured before the wait.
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
                // While nirvana unregister is active, transport errors are only passed on with a
                // "NirvanaIgnore:" prefix. No state changes.
                if (MocaImpl.user.nirvana.isOn && MocaImpl.user.nirvana.unregisterOn) {
                    listener.onNetworkStatus(false, "NirvanaIgnore:" + errorString);
                    return;
                }
                // Only a non-empty error string marks a network issue.
                if (!TextUtils.isEmpty(errorString)) {
                    MocaImpl.features.networkIssue = true;
                }
                if (!MocaImpl.features.connected) {
                    listener.onSDKConnected(false, null);
                }
                listener.onNetworkStatus(false, errorString);
                listener.onErrorOccurred(statusLower + " : " + errorString);
                markUpdate();
                return;
            }

            case NETWORK_DISCONNECTED:
                MocaImpl.features.networkDown = true;
                resetAudioState();
                if (!MocaImpl.features.connected) {
                    listener.onSDKConnected(false, null);
                }
                listener.onNetworkStatus(false, "Network disconnected");
                listener.onErrorOccurred("Network disconnected");
                return;

            case NETWORK_CONNECTED: {
                boolean connected = ValueParser.parseBool(XmlParser.extractTagValue(message, "networkconnected"), false);
                if (MocaImpl.user.nirvana.isOn && MocaImpl.user.nirvana.unregisterOn) {
                    session.setNetworkState(true, connected);
                    listener.onNetworkStatus(connected,
                            "NirvanaIgnore:Network " + (connected ? "connected" : "disconnected"));
                    return;
                }
                // Any delayed call termination is cancelled when the network drops, and a refresh
                // is scheduled after 3000 ms.
                if (connected) {
                    MocaImpl.features.networkIssue = false;
                    MocaImpl.features.networkDown = false;
                    session.setNetworkState(true, true);
                    listener.onNetworkStatus(true, "Network connected");
                    return;
                }
                MocaImpl.features.networkDown = true;
                resetAudioState();
                cancelPendingTerminated();
                session.setNetworkState(true, false);
                listener.onNetworkStatus(false, "Network disconnected");
                session.scheduleRefresh(3000L);
                return;
            }

            case MCU_RESPONSE: {
                HashMap payload = XmlParser.parseMcuPayload(type, map.get("payload"));
                String rootTag = ValueParser.orEmpty((String) payload.get("roottag"));
                String meetingId = map.get("meetingid");
                switch (rootTag) {
                    case "conflecture": {
                        // Any status containing "fail" counts as failure.
                        boolean ok = !ValueParser.orEmpty((String) payload.get("status")).contains("fail");
                        listener.onConferenceLectureMode(meetingId, "", ok);
                        return;
                    }
                    case "changerole": {
                        boolean ok = !ValueParser.orEmpty((String) payload.get("status")).contains("fail");
                        // Only failed role changes are reported from here.
                        if (!ok) {
                            listener.onConferenceChangeRole(meetingId, "", ok);
                        }
                        return;
                    }
                    case "joinwb": {
                        String wbId = (String) payload.get("id");
                        String joinStatus;
                        if (ValueParser.orEmpty((String) payload.get("status")).equals("success")) {
                            joinStatus = "joinsuccess";
                        } else {
                            // A failed whiteboard join closes that whiteboard before the status is
                            // reported.
                            session.closeWhiteboard(wbId, "");
                            joinStatus = "joinfail";
                        }
                        listener.onConferenceParticipantStatus(wbId, "wb", joinStatus, MocaImpl.user.getSipAddress());
                        return;
                    }
                    case "im": {
                        MOCA_IM im = new MOCA_IM();
                        // Live conference IMs get a fresh local id and are not stored.
                        im.imId = ValueParser.newId();
                        im.gid = meetingId;
                        im.mobileno = (String) payload.get("user");
                        im.message = ValueParser.decodeText(false, (String) payload.get("msg"));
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
                        String fileId = (String) payload.get("fileid");
                        if (TextUtils.isEmpty(fileId)) {
                            return;
                        }
                        String uploadedBy = (String) payload.get("uploadedby");
                        HashMap<String, String> media = new HashMap<>();
                        media.put("fromuser", uploadedBy);
                        media.put("groupid", (String) payload.get("confid"));
                        media.put("fileid", fileId);
                        // This synthesized map is handled like a group media message, as an upload
                        // for this user and a download for others.
                        media.put("type", MocaImpl.isOwnId(uploadedBy) ? "upload" : "download");
                        String url = (String) payload.get("url");
                        // The upload URL is turned into a download URL: with file id "f1",
                        // "x/f1.php" becomes "x/downloadfile.php?filename=".
                        media.put("url", !TextUtils.isEmpty(url)
                                ? url.replace(fileId + ".php", "downloadfile.php?filename=") : url);
                        if (ValueParser.parseBool((String) payload.get("presentation"), false)) {
                            media.put("presentationshare", "true");
                            media.put("curslide", (String) payload.get("curslide"));
                            media.put("slidecount", (String) payload.get("slidecount"));
                            media.put("presenter", (String) payload.get("presenter"));
                        }
                        String fileName = (String) payload.get("filename");
                        media.put("filedisplayname", !TextUtils.isEmpty(fileName) && fileName.contains(".")
                                ? ValueParser.escape(fileName) : fileName);
                        media.put("status", (String) payload.get("status"));
                        media.put("isliveconf", "true");
                        handleMediaMessage(media, true);
                        if (ValueParser.parseBool((String) payload.get("presentation"), false)) {
                            String presenter = (String) payload.get("presenter");
                            // The presenter of each shared file is kept by file id.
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
                        // A missing action means "leave", and "end" is reported as "endall".
                        if (TextUtils.isEmpty(action)) {
                            action = "leave";
                        } else if (action.equals("end")) {
                            action = "endall";
                        }
                        listener.onPresentationStatus(file.uploadedBy, file.groupId, fileId, userId, action);
                        return;
                    }
                    case "presentationcontrol": {
                        String fileId = (String) payload.get("fileid");
                        FileRecord file = FileTable.getInstance().getFile(fileId);
                        if (file == null) {
                            return;
                        }
                        String userId = (String) payload.get("userid");
                        // Only one control key is handled per payload, in the order shown.
                        if (payload.containsKey("movetoslide")) {
                            int slide = ValueParser.parseInt((String) payload.get("movetoslide"), -1);
                            currentSlides.put(fileId, "" + slide);
                            listener.onPresentationMoveToSlide(file.uploadedBy, meetingId, fileId, slide);
                            return;
                        }
                        if (payload.containsKey("revokecontrol")) {
                            String result;
                            if (!payload.containsKey("status")) {
                                result = "request";
                            } else {
                                String controlStatus = ValueParser.orEmpty((String) payload.get("status"));
                                // A status containing "true" or "success" means accept. No status
                                // at all means a new request.
                                result = controlStatus.contains("true") || controlStatus.contains("success")
                                        ? "accept" : "reject";
                            }
                            listener.onPresentationRevokeControl(file.uploadedBy, file.groupId, fileId, userId, result);
                            return;
                        }
                        if (payload.containsKey("acceptrevokecontrol")) {
                            String controlStatus = ValueParser.orEmpty((String) payload.get("acceptrevokecontrol"));
                            String result = controlStatus.contains("true") || controlStatus.contains("success")
                                    ? "accept" : "reject";
                            listener.onPresentationRevokeControl(file.uploadedBy, file.groupId, fileId, userId, result);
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
                            listener.onPresentationGrantControl(file.uploadedBy, file.groupId, fileId, userId, result);
                            return;
                        }
                        if (payload.containsKey("acceptControl")) {
                            String controlStatus = ValueParser.orEmpty((String) payload.get("acceptControl"));
                            String result = controlStatus.contains("true") || controlStatus.contains("success")
                                    ? "accept" : "reject";
                            listener.onPresentationGrantControl(file.uploadedBy, file.groupId, fileId, userId, result);
                            return;
                        }
                        if (payload.containsKey("presenter")) {
                            String presenter = (String) payload.get("presenter");
                            this.presenters.put(fileId, presenter);
                            listener.onPresenterNotify(file.uploadedBy, meetingId, fileId, presenter);
                        }
                        return;
                    }
                    case "videolayoutinfo": {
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
                XmlParser.parseMcuPayload(type, map.get("payload"));
                return;

            case RELAY:
                // A failure status that still contains "success" is treated as success.
                handleRelay(!success ? ValueParser.orEmpty(map.get("status")).contains("success") : success, map, info);
                return;

            case MUTE:
            case UNMUTE: {
                String toUser = map.get("touser");
                if (success) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = session.getNotifications(NotificationScope.Contact,
                            toUser, true);
                    notifications.setMute(type == MocaCommon.ServerCommand.MUTE);
                    listener.onContactMuted(toUser, notifications, success);
                }
                return;
            }

            case MUTE_GROUP:
            case UNMUTE_GROUP: {
                String groupId = map.get("groupid");
                if (success) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = session.getNotifications(NotificationScope.Group,
                            groupId, true);
                    notifications.setMute(type == MocaCommon.ServerCommand.MUTE_GROUP);
                    listener.onGroupMuted(groupId, notifications, success);
                }
                return;
            }

            case GENERIC: {
                String requestId = map.get("requestid");
                String prefix = "";
                String rest = "";
                // The request id may be "name:detail". Given "gcreatemeeting:m7", the name selects
                // the handler and "m7" is passed on as rest. A colon at index 0 is not split.
                int index = requestId.indexOf(":");
                if (index > 0) {
                    prefix = requestId.substring(0, index);
                    rest = requestId.replace(prefix + ":", "");
                }
                if (!TextUtils.isEmpty(prefix)) {
                    requestId = prefix;
                }
                int code = -1;
                // The hash is String.hashCode of the name. Each case confirms the match with
                // equals, because different strings can share a hash.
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

                // The numbers from 0 to 17 are local to this method and only pick a branch below.
                switch (code) {
                    case 0: {
                        HashMap<String, String> details = XmlParser.parseFlatXml(type, false,
                                XmlUtil.extractElement(message, "profiledetails"));
                        MocaImpl.profile.set(details);
                        listener.onProfileDetail(new MocaSettings.ProfileDetail(MocaImpl.profile));
                        return;
                    }
                    case 1: {
                        String voicemailId = map.get("voicemailid");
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
                        if (success) {
                            String uploadUrl = XmlUtil.extractElement(message, "uploadurl");
                            // A failure, or any greeting type other than "customize", is reported
                            // as a greeting failure.
                            if (ValueParser.orEmpty(XmlUtil.extractElement(message, "type")).equals("customize")) {
                                session.uploadVoicemailGreeting(uploadUrl);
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
                        // Deposit is on only for a successful response whose state is "1".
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
                        // The meeting id falls back to "id". "recordings" is preferred over
                        // "meetinginfo". When both are empty, no callback is raised.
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
                            // The fragment is wrapped in root/meetings/meeting so that the list
                            // parser can read it.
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
                        // Each new meeting is reported on its own, and the parsed list is emptied
                        // along the way.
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
                        // The new password is stored and used only on success. The pending value
                        // is cleared either way.
                        if (success) {
                            ContentValues cv = new ContentValues();
                            cv.put(UserDatabase.Column.Password.name(), MocaImpl.user.newPassword);
                            UserDatabase.getInstance().update(cv, MocaImpl.user.getSipAddress());
                            MocaImpl.user.password = MocaImpl.user.newPassword;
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
                String notifyType = map.get("type");
                if (notifyType == null) {
                    notifyType = "";
                }
                // A missing notify type is handled as empty and ignored.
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
                // Every other command type goes to handleDefaultResponse.
                handleDefaultResponse(callbackId, message, type, map);
                return;
        }
    }
}
