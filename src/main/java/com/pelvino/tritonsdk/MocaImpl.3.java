/*
 * Implements the client-side operations of a calling and messaging SDK on top of a native
 * interface (sdkInterface), local contact, group, message and file tables, and MocaMessageBuilder,
 * which sends protocol messages. Most public operations are synchronized and first require the
 * static state to be MOCA_STATE_ACTIVATED and the session profile to be available, returning a
 * status code otherwise. They then validate arguments, read or update the local tables, and either
 * call the native interface or delegate to the message builder. Listener callbacks are often
 * posted to the shared static Handler so they run after the table changes. Login completion drives
 * expiry deletions, queued transfer and IM tasks, and a full contact and message refresh.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import java.util.Arrays;
import java.util.List;

final class MocaImpl extends Moca {

    /**
     * Native bridge used for activation, call rejection, video quality and call timeouts; it is
     * static, so every instance shares the same one.
     */
    protected static MocaSDKInterface sdkInterface;

    /**
     * Gate checked at the top of most operations: any other value makes them return NOTACTIVATED
     * or INVALIDSTATE before any side effect.
     */
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * Must be set before deleteGroup3, fetchMedia or onLoginComplete run, because they call it
     * directly.
     */
    protected OnMocaListener listener = null;
    protected static MocaImplCB callback = null;

    private MocaAudioPlayerImpl audioPlayer;

    /**
     * Current user's profile: isAvailable() is the second half of the activation gate,
     * locationLabel is the upload path, and online/lastSeenTime decide whether onLoginComplete
     * does a full refresh.
     */
    protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
    protected static MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
    /**
     * The recording flag gates fetchMedia and the reconnect deletion loops; setActivated clears it
     * on every call.
     */
    protected static SessionFlags features = new SessionFlags();

    public AudioRouter audioRouter;

    /**
     * Guarded by its own lock when adding, because joinWhiteboard is not synchronized on this
     * instance.
     */
    private List<MocaSettings.MocaWbSession> wbSessions;
    /**
     * Pending contacts keyed by id in first, with extra text in second; handlePendingContact
     * removes each one on first use.
     */
    protected List<Pair<String, String>> contactPairs;

    /**
     * Cache filled lazily by getContact; empty means it will be reloaded from ContactTable.
     */
    private List<MOCA_CONTACT> contacts;
    /**
     * currentUser, currentPassword and lastLoginTime hold the group id, transaction id and
     * creation time used by addContactToGroup; currentUser must be non-null before that method's
     * first call, since equals is called on it.
     */
    private String currentUser;
    private String currentPassword;
    private long lastLoginTime;

    protected static Handler handler = new Handler();
    /**
     * Reference time for scheduleRefresh's 3000 ms window.
     */
    private long startTime;
    /**
     * The task fields are always removed from the handler before being posted again, so each has
     * at most one pending copy.
     */
    private Runnable reconnectTask;
    private boolean reconnecting;
    private Runnable pendingTask;
    private Runnable imQueueTask;
    private Runnable transferTask;
    private Runnable fcmTask;

    /**
     * Milliseconds: an online session last seen less than this long ago skips the refresh at the
     * end of onLoginComplete.
     */
    private static final int MAX_LASTSEEN = 3000;

    /**
     * Call timeout in milliseconds passed to CallTimeoutReset when configureCall switches to
     * LOW_RES.
     */
    private static final int BANDWIDTH_DELAY = 60000;
    private static final String LOW_RES = "120p";
    private static String lowBandwidthNote = "", defaultVideoResolution = "240p";
    protected static MocaCommon.PaginationInfo paginationRequest = new MocaCommon.PaginationInfo();

    /**
     * Usernames that keep their server-contact flag during the removal pass of syncContacts3.
     */
    private List<String> abContactIds;
    private boolean initialized2 = false;
    /**
     * scheduleDeleteTask does nothing while this list is empty.
     */
    private List<MOCA_FCM_INFO> pendingFcm;
    protected MOCA_SCHEDULE_MEETING scheduledMeeting;

    /**
     * Queues an upload of the file at session.locationLabel as a voicemail greeting. It returns
     * OPERATIONFAILED for an empty or unreadable path, and null when the built transfer info fails
     * isValid.
     */
    protected synchronized MOCA_STATUS_CODE uploadFile(String localAlias) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
        String path = session.locationLabel;
        if (TextUtils.isEmpty(path)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        if (!FileUtils.isReadableFile(path)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        FileTransferInfo info = new FileTransferInfo("upload", path);
        info.vmGreeting = true;
        info.setUrl(session.getSipAddress(), session.email);
        if (!info.isValid()) {
            // Returns null here rather than a status code, so callers must handle null.
            return null;
        }
        // Key, media type and timestamp are set before the transfer is registered in CallRegistry,
        // and the content id is set before enqueueTransfer hands the info on.
        info.setKey(ValueParser.newKey());
        info.updateMediaType();
        info.setTimestamp(System.currentTimeMillis());
        CallRegistry.addTransfer(info);
        MocaImplCB.startFtHandler();
        info.setContentId(localAlias);
        FileTransferManager.enqueueTransfer(info);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Changes a conference participant's role or applies a conference action on the call whose id
     * is owner. role must be non-null unless the restricted branch below rejects it first.
     */
    public synchronized MOCA_STATUS_CODE changeParticipantRole(String owner, String role, String remote) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
        if (TextUtils.isEmpty(owner)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        CallSession cs = CallRegistry.findCall(owner);
        if (cs == null || !cs.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        // For a remote-muted call without any address, only "spotlight", "addas" and "dropas" are
        // accepted; every other action fails.
        if (cs.remoteMuted && !cs.hasAnyAddress()) {
            if (!Arrays.asList("spotlight", "addas", "dropas").contains(role)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        }
        // Any role containing "role" becomes a role change, with the boolean taken from whether it
        // contains "true": "role:true" gives changeConferenceRole(owner, remote, true), while
        // "spotlight" goes to conferenceAction.
        if (role.contains("role")) {
            return MocaMessageBuilder.changeConferenceRole(owner, remote, role.contains("true"));
        }
        return MocaMessageBuilder.conferenceAction(owner, role, remote);
    }

    /**
     * Deletes a group's members, group row and messages at once, then posts the relay and listener
     * callback to the handler. local=true skips the relay and also allows deleting a disabled
     * group. A missing group returns null instead of a status code.
     */
    public synchronized MOCA_STATUS_CODE deleteGroup3(String id, boolean local) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        if (TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(id);
        if (group == null) return null;
        if (!group.enabled && !local) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        MemberTable.getInstance().deleteByGroup(id);
        GroupTable.getInstance().deleteByGroup(id);
        MessageDatabase.getInstance().deleteByGroup(id);
        handler.post(new Runnable() {
            public void run() {
                if (!local) {
                    MocaMessageBuilder.removeGroupRelay(id, "removegroup");
                }
                listener.onDeletedGroup(id, null, false, true);
            }
        });
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Rejects an incoming call only while it is in the Request state; any other state, or an
     * unknown id, gives OPERATIONFAILED.
     */
    protected synchronized MOCA_STATUS_CODE rejectCall(String callId, boolean local, String status) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
        if (TextUtils.isEmpty(callId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        CallSession cs = CallRegistry.findCall(callId);
        if (cs != null && cs.getState() == CallState.Request) {
            boolean sent = sdkInterface.CallReject(cs.getRemoteAddress(), callId, status);
            // The transfer extra is sent for these two transfer types whether or not the native
            // reject succeeded.
            if (cs.isTransferType("MO2RX") || cs.isTransferType("MTRXTRANSFERRING")) {
                MocaMessageBuilder.sendCallTransferExtra(cs);
            }
            // Local state is marked "reject" and cleanup runs only when the native reject was
            // sent, so a failed reject leaves the call untouched.
            if (sent) {
                cs.setStateFromString("reject");
                endCallCleanup(callId, local);
            }
            return sent ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
    }

    /**
     * Resends a file record whose transfer failed, choosing the document or file sender and the
     * group or contact target from the record. imId is passed to the sender and compared
     * afterwards. If record.id is "A" and imId holds "B" after a successful send, the old file row
     * and message "A" are deleted, the listener is told, and "B" is reinserted when toggle is
     * true.
     */
    public synchronized MOCA_STATUS_CODE fetchMedia(boolean toggle, String mediaId, StringBuffer imId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
        if (!features.recording) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
        if (TextUtils.isEmpty(mediaId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        ContactModel.FileRecord record = FileTable.getInstance().findById(mediaId);
        if (record == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        // Only active records in the Failed transfer state can be resent.
        if (!record.active || record.transferState != MocaCommon.TransferState.Failed) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        // These logEvent calls record, under one mediaId, the start, the send result and the
        // deletion of the old entry.
        CallRegistry.logEvent("init", mediaId, null);
        if (record.messageType == MocaCommon.MessageType.DocShare) {
            if (!TextUtils.isEmpty(record.groupId)) {
                status = sendDocumentToGroup(record.groupId, imId, record.filePath, record.mediaId);
            } else {
                status = sendDocumentToContact(record.contactId, imId, record.filePath, record.mediaId);
            }
        } else {
            if (!TextUtils.isEmpty(record.groupId)) {
                status = sendFileToGroup(record.groupId, imId, record.filePath, record.mediaId);
            } else {
                status = sendFileToContact(record.contactId, imId, record.filePath, record.mediaId);
            }
        }
        CallRegistry.logEvent("get_media", mediaId, "" + imId);
        // Old entries are kept when the send failed or when imId still equals the original record
        // id, so a resend that reuses the id deletes nothing.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK
                && (imId == null || !imId.toString().equals(record.id))) {
            CallRegistry.logEvent("del_old", mediaId, "" + imId);
            FileTable.getInstance().deleteById(record.id);
            ContactModel.ImRecord record1 = MessageDatabase.getInstance().getMessage(record.id);
            if (record1 != null) {
                MessageDatabase.getInstance().deleteMessage(record.id);
                if (!TextUtils.isEmpty(record1.groupId)) {
                    listener.onReceivedGroupDeleteIM(record1.groupId, record1.imId, true);
                } else {
                    listener.onReceivedDeleteIM(record1.fromUser, record1.imId, true);
                }
                if (toggle && imId != null) {
                    reinsertIM(imId.toString());
                }
            }
        }
        return status;
    }

    /**
     * Registers a whiteboard session. The subscription, state and argument checks apply only when
     * value is true, so value=false still registers a session without them.
     */
    protected MOCA_STATUS_CODE joinWhiteboard(boolean value, boolean replay, String wbId, String owner) {
        if (value) {
            if (!isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
            }
            if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
            }
            if (TextUtils.isEmpty(wbId) || TextUtils.isEmpty(owner)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        }
        // This local session shadows the static user profile for the rest of the method.
        MocaSettings.MocaWbSession session = findWbSession(owner, wbId);
        if (session == null) {
            session = new MocaSettings.MocaWbSession(owner, replay, wbId);
            synchronized (wbSessions) {
                wbSessions.add(session);
            }
            // A join message is sent only for a newly created group session whose id is a known
            // group id; an existing session returns OK with no message.
            if (session.isGroup && CallRegistry.isGroupId(session.id)) {
                return MocaMessageBuilder.sendImOrWbMessage("joinwb", session.id, "", "");
            }
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Returns stored notification settings for a scope and key. Only the Default scope may have an
     * empty value. Defaults are built only when nothing is stored and contact is true; otherwise
     * the result is null.
     */
    protected synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationSettings(ContactModel.NotificationScope scope, String value, boolean contact) {
        if (scope == null) return null;
        if (scope != ContactModel.NotificationScope.Default && TextUtils.isEmpty(value)) {
            return null;
        }
        MocaSettings.MOCA_NOTIFICATIONS notifications = null;
        ContactModel.NotificationSettings settings = NotificationSettingsStore.getInstance().queryByTypeAndGid(scope, value);
        if (settings != null) {
            notifications = new MocaSettings.MOCA_NOTIFICATIONS(settings);
        } else if (contact) {
            // no stored settings: build defaults for the requested scope
            notifications = new MocaSettings.MOCA_NOTIFICATIONS();
            notifications.type = scope;
            if (scope == ContactModel.NotificationScope.Contact) {
                notifications.rMobile = value;
            } else if (scope == ContactModel.NotificationScope.Group) {
                notifications.gid = value;
            }
        }
        return notifications;
    }

    /**
     * getOrCreate may return null, in which case nothing is shown; preview mode is set before the
     * view is shown.
     */
    protected MocaVideoManager openChat(String context, boolean value, boolean view) {
        MocaVideoManager manager = MocaVideoManager.getOrCreate(value, context);
        if (manager != null) {
            manager.setPreviewMode(view);
            manager.showVideoView();
        }
        return manager;
    }

    /**
     * getMessageForSend returns either a status code or a record; any non-OK code is passed
     * straight back. For a group, the presentation event gets the mobile id with a "1" prefix
     * ("abc" becomes "1abc"); a one-to-one call gets it unprefixed.
     */
    @Override
    public synchronized MOCA_STATUS_CODE acceptGrantControl(String callId, String mobile) {
        Object object = getMessageForSend(callId, true);
        if (object instanceof MOCA_STATUS_CODE) {
            MOCA_STATUS_CODE code = (MOCA_STATUS_CODE) object;
            if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK) return code;
        }
        if (TextUtils.isEmpty(mobile) || isOwnId(mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        ContactModel.FileRecord fx = (ContactModel.FileRecord) object;
        if (CallRegistry.isGroupId(fx.groupId)) {
            return MocaMessageBuilder.sendPresentationEvent(MocaCommon.ShareRequestType.RequestAccept,
                    fx, "1" + mobile);
        }
        return MocaMessageBuilder.sendCallControlEvent(fx,
                MocaCommon.SessionEventType.AcceptGrant, mobile);
    }

    /**
     * Same flow as acceptGrantControl, sending AcceptRevoke instead of RequestAccept or
     * AcceptGrant.
     */
    @Override
    public synchronized MOCA_STATUS_CODE acceptRevokeControl(String callId, String mobile) {
        Object object = getMessageForSend(callId, true);
        if (object instanceof MOCA_STATUS_CODE) {
            MOCA_STATUS_CODE code = (MOCA_STATUS_CODE) object;
            if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK) return code;
        }
        if (TextUtils.isEmpty(mobile) || isOwnId(mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        ContactModel.FileRecord fx = (ContactModel.FileRecord) object;
        if (CallRegistry.isGroupId(fx.groupId)) {
            return MocaMessageBuilder.sendPresentationEvent(MocaCommon.ShareRequestType.AcceptRevoke,
                    fx, "1" + mobile);
        }
        return MocaMessageBuilder.sendCallControlEvent(fx,
                MocaCommon.SessionEventType.AcceptRevoke, mobile);
    }

    /**
     * Invites a contact into a group. The caller must hold the admin role in it, and the contact
     * must exist and be neither blocked nor hidden. displayName must be 1 to 64 characters before
     * normalization. When the group row is missing, the literal "group-name" is sent as the group
     * name.
     */
    @Override
    public synchronized MOCA_STATUS_CODE addContactToGroup(String groupId, String id,
                                                           String displayName, String mobile, String name) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(id)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        if (TextUtils.isEmpty(displayName) || displayName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        if (name == null) name = "";
        displayName = ValueParser.normalize(displayName);
        if (isOwnId(id)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        ContactModel.ContactRecord record = ContactTable.getInstance().getContact(id);
        if (record == null || record.blocked || record.hidden) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(groupId);
        String userName = "group-name";
        if (group != null) {
            userName = group.groupName;
        }
        if (!MemberTable.getInstance().hasAdminRole(groupId, true, true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        if (name == null) name = "";
        String password = "";
        userName = ValueParser.normalize(userName);
        // reuse the transaction id for repeated invites to the same group within 2 seconds
        if (!currentUser.equals(groupId) || (System.currentTimeMillis() - lastLoginTime) > 2000) {
            currentUser = groupId;
            lastLoginTime = System.currentTimeMillis();
            currentPassword = "tid_1_" + ValueParser.newKey();
        }
        password = currentPassword;
        return MocaMessageBuilder.sendAddContact(id, displayName, "", name, groupId, userName, false, password);
    }

    /**
     * Needs a non-null contact with at least one number and a display name; storage and sending
     * are left to the builder.
     */
    @Override
    public synchronized MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact pc) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        if (pc == null || pc.numbers.size() == 0 || TextUtils.isEmpty(pc.displayName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        return MocaMessageBuilder.sendPersonalContact(pc);
    }

    /**
     * Finds a contact by mobile number in the cache. prefetch=true clears the cache, and any empty
     * cache is reloaded without NotRegistered entries, so getContact(true, null) only refreshes.
     * If every stored contact is NotRegistered, the cache stays empty and is reloaded on each
     * call.
     */
    protected MOCA_CONTACT getContact(boolean prefetch, String id) {
        if (prefetch) {
            contacts.clear();
        }
        if (contacts.size() == 0) {
            List<ContactModel.ContactRecord> list = ContactTable.getInstance().getAllContacts();
            if (list != null && list.size() != 0) {
                for (ContactModel.ContactRecord c : list) {
                    if (c.registrationState == ContactModel.RegistrationState.NotRegistered) {
                        continue;
                    }
                    contacts.add(new MOCA_CONTACT(c));
                }
            }
        }
        if (TextUtils.isEmpty(id)) return null;
        for (MOCA_CONTACT c : contacts) {
            if (c.mobileNo.equals(id)) return c;
        }
        return null;
    }

    /**
     * Restarts the fcmTask timer; an empty pendingFcm or a non-positive delay leaves any pending
     * run unchanged.
     */
    private void scheduleDeleteTask(long delay) {
        if (pendingFcm.size() == 0 || delay <= 0) {
            return;
        }
        handler.removeCallbacks(fcmTask);
        handler.postDelayed(fcmTask, delay);
    }

    // marks list1 as registered contacts (adding missing ones) and list2 as not registered
    protected void syncContacts3(List<String> list1, List<String> list2) {
        List<ContactModel.ContactRecord> list = ContactTable.getInstance().getAllContacts();
        int added = 0;
        // Each username in list1 is matched against one snapshot of the table: an existing row has
        // its deleted flag cleared, its server flag set and its state set to Registered, and an
        // unknown name is inserted as a new Registered contact.
        for (int i = list1.size() - 1; i >= 0; i--) {
            String s2 = list1.get(i);
            boolean newC = true;
            if (list != null && list.size() != 0) {
                ContactModel.ContactRecord record = null;
                for (ContactModel.ContactRecord c : list) {
                    if (c.username.equals(s2)) {
                        record = c;
                        break;
                    }
                }
                if (record != null) {
                    newC = false;
                    ContentValues values = new ContentValues();
                    if (record.deleted) {
                        values.put(ContactTable.Column.Deleted.name(), false);
                    }
                    if (!record.serverContact) {
                        values.put(ContactTable.Column.IsServerContact.name(),
                                true);
                    }
                    if (record.registrationState != ContactModel.RegistrationState.Registered) {
                        ++added;
                        values.put(ContactTable.Column.State.name(),
                                ContactModel.RegistrationState.Registered.ordinal());
                        newC = true;
                    }
                    // Clearing only the deleted or server flag writes the row but does not raise
                    // added, so it alone does not rebuild the contact list.
                    if (values.size() != 0) {
                        ContactTable.getInstance().updateContact(values, s2);
                    }
                }
            }
            if (newC) {
                ++added;
                ContactModel.ContactRecord contact = new ContactModel.ContactRecord();
                contact.username = s2;
                contact.displayName = s2;
                contact.source = "Mobile";
                contact.registrationState = ContactModel.RegistrationState.Registered;
                ContactTable.getInstance().insertContact(false, contact);
            }
        }
        // Re-read after the inserts so the removal pass also sees rows added above.
        list = ContactTable.getInstance().getAllContacts();
        int removed = 0;
        if (list != null && list.size() != 0) {
            for (int i = list2.size() - 1; i >= 0; i--) {
                String s2 = list2.get(i);
                for (ContactModel.ContactRecord c : list) {
                    if (c.username.equals(s2)) {
                        ContentValues values = new ContentValues();
                        // A server contact not in abContactIds loses its server flag and is
                        // deleted, and counts as removed; contacts in abContactIds keep the flag
                        // but are still marked NotRegistered.
                        if (c.serverContact && !abContactIds.contains(c.username)) {
                            values.put(ContactTable.Column.IsServerContact.name(), false);
                            ++removed;
                            deleteContact(c.username);
                        }
                        if (c.registrationState != ContactModel.RegistrationState.NotRegistered) {
                            values.put(ContactTable.Column.State.name(), ContactModel.RegistrationState.NotRegistered.ordinal());
                        }
                        ContactTable.getInstance().updateContact(values, s2);
                    }
                }
            }
        }
        // The contact list is rebuilt only when some row was added, re-registered or removed.
        if (added != 0 || removed != 0) {
            buildContactList(false, true);
        }
    }

    /**
     * Marks the user logged in, stores the time and state under the SIP address, and notifies the
     * listener; a guest client stops there. The reconnect path sends delete messages for expired
     * records, while the first-login path schedules local auto-deletes. Both then refresh contacts
     * and messages unless the session was seen online within MAX_LASTSEEN.
     */
    protected void onLoginComplete(boolean reconnect) {
        session.registrationState = MocaCommon.RegistrationState.LoggedIn;
        session.setOnline(reconnect);

        ContentValues values = new ContentValues();
        values.put(UserDatabase.Column.Time.name(), System.currentTimeMillis());
        values.put(UserDatabase.Column.State.name(), session.registrationState.ordinal());
        UserDatabase.getInstance().update(values, session.getSipAddress());
        MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(session);
        user.time = System.currentTimeMillis();
        listener.onUserLoggedIn(user);
        if (session.guestClient.isOn) return;

        if (reconnect) {
            long time = System.currentTimeMillis();

            List<ContactModel.FileRecord> list1 = FileTable.getInstance().getExpiring();
            if (list1 != null && list1.size() != 0) {

                for (ContactModel.FileRecord fx : list1) {
                    // The loop stops at once if features are not initialized or recording is off,
                    // leaving later records for another login.
                    if (!features.initialized || !features.recording) {
                        break;
                    }
                    // && binds tighter than ||: a record qualifies if it is active and due, or if
                    // it is past dueTime, not a MyStatus message and not done.
                    if (fx.active && fx.isDue()
                            || time >= fx.dueTime && fx.messageType != MocaCommon.MessageType.MyStatus && !fx.done) {
                        MocaMessageBuilder.sendDeleteIm(fx.id, fx.contactId, fx.groupId, fx.active);
                    }
                }
            }
            List<ContactModel.ImRecord> list2 = MessageDatabase.getInstance().getExpiringMessages();
            if (list2 != null && list2.size() != 0) {
                for (ContactModel.ImRecord im : list2) {
                    if (!features.initialized || !features.recording) {
                        break;
                    }
                    // Messages not yet expired, system messages and locked messages are skipped;
                    // the last argument is true for messages that are not local.
                    if (time < im.expiry) continue;
                    if (im.systemMessage || im.locked) continue;
                    MocaMessageBuilder.sendDeleteIm(im.imId, im.fromUser, im.groupId, !im.isLocal);
                }
            }
            // Remove-then-post keeps repeated logins from stacking these tasks; the IM queue task
            // runs 500 ms before the transfer task.
            handler.removeCallbacks(transferTask);
            handler.postDelayed(transferTask, 5000);
            handler.removeCallbacks(imQueueTask);
            handler.postDelayed(imQueueTask, 4500);
            checkSyncStatus(true, true);
        } else {
            List<ContactModel.FileRecord> list1 = FileTable.getInstance().getExpiring();
            if (list1 != null && list1.size() != 0) {
                for (ContactModel.FileRecord fx : list1) {
                    if (fx.done) continue;
                    // A future due time schedules an auto-delete for later; a past one deletes at
                    // once with the first flag false.
                    long delay = fx.dueTime - System.currentTimeMillis();
                    final ContactModel.FileRecord fx1 = fx;
                    if (delay > 0) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                callback.doAutoDelete(true, fx1.id, fx1.filePath);
                            }
                        }, delay);
                    } else {
                        callback.doAutoDelete(false, fx.id, fx.filePath);
                        // The file on disk is removed only for inactive records or when its path
                        // contains the record id.
                        if (!fx.active || fx.filePath.contains(fx.id)) {
                            FileUtils.deleteFile(fx.filePath);
                        }
                    }
                }
            }
            List<ContactModel.ImRecord> list2 = MessageDatabase.getInstance().getExpiringMessages();
            if (list2 != null && list2.size() != 0) {
                for (ContactModel.ImRecord im : list2) {
                    if (im.systemMessage) continue;
                    long delay = im.expiry - System.currentTimeMillis();
                    final ContactModel.ImRecord im1 = im;
                    if (delay > 0) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                callback.doAutoDelete(true, im1.imId, null);
                            }
                        }, delay);
                    } else {
                        callback.doAutoDelete(false, im.imId, null);
                    }
                }
            }
        }
        boolean expired = true;
        // An online session seen 1200 ms ago returns here; at 3000 ms or more, or when offline
        // (lastSeenTime is then reset to now), the full refresh below runs.
        if (session.online) {
            long delay = System.currentTimeMillis() - session.lastSeenTime;
            expired = delay < MAX_LASTSEEN ? false : true;
        } else {
            expired = true;
            session.lastSeenTime = System.currentTimeMillis();
        }
        if (!expired) {
            return;
        }
        // The flag is set before the refresh calls, which run in this order: address book, group
        // contacts, contact list, message list, own status.
        reconnecting = true;
        resetAbList(false, false);
        sendGroupContacts();
        buildContactList(true, true);
        sendMessageList();
        refreshMyStatus();
    }

    /**
     * Always cancels a pending reconnectTask, and a non-positive delay means cancel only. Once
     * more than 3000 ms have passed since startTime, the task is posted at once and delay is
     * ignored: with startTime 1000 ms ago and a delay of 5000, it runs in 5000 ms, but with
     * startTime 4000 ms ago it runs next.
     */
    protected void scheduleRefresh(boolean reconnecting, long delay) {
        handler.removeCallbacks(reconnectTask);
        if (delay <= 0) {
            return;
        }
        if ((System.currentTimeMillis() - startTime) > 3000) {
            handler.post(reconnectTask);
        } else {
            handler.postDelayed(reconnectTask, delay);
        }
    }

    /**
     * video=true lowers capture to LOW_RES and resets the call timeout to BANDWIDTH_DELAY, and
     * replace=true also sends the low-bandwidth note to the remote side. video=false restores
     * defaultVideoResolution.
     */
    synchronized protected void configureCall(boolean video, CallSession cs, boolean replace) {
        if (video) {
            sdkInterface.SetVideoQuality(LOW_RES);
            sdkInterface.CallTimeoutReset(cs.getCallId(), BANDWIDTH_DELAY);
            if (replace) {
                MocaMessageBuilder.sendLowBandwidth(cs.getCallId(), cs.getRemoteAddress(), lowBandwidthNote);
            }
        } else {
            sdkInterface.SetVideoQuality(defaultVideoResolution);
        }
    }

    /**
     * Takes the first pending pair whose key equals id out of contactPairs; nothing happens if
     * none matches. With added=true, a Registered contact carrying the pair's text is inserted
     * unless a row already exists; otherwise a friend invite is sent from the normalized session
     * email.
     */
    protected void handlePendingContact(boolean added, String id) {
        Pair<String, String> p = null;
        for (int i = 0; i < contactPairs.size(); i++) {
            Pair<String, String> pair = contactPairs.get(i);
            if (pair.first.equals(id)) {
                p = contactPairs.remove(i);
                break;
            }
        }
        if (p == null) return;
        if (added) {
            ContactModel.ContactRecord record = ContactTable.getInstance().getContact(id);
            if (record != null) return;
            record = new ContactModel.ContactRecord();
            record.username = id;
            record.displayName = id;
            record.source = "Mobile";
            record.registrationState = ContactModel.RegistrationState.Registered;
            record.extraText = p.second;
            ContactTable.getInstance().insertContact(false, record);
        } else {
            MocaMessageBuilder.inviteFriend(ValueParser.normalize(session.email), id, p.second);
        }
    }

    /**
     * Returns the native activate or deactivate result. With calls in the registry, their timeout
     * is rescheduled to -1 on activation or 60000 on deactivation, and the recording flag is
     * cleared in both cases.
     */
    protected boolean setActivated(boolean persist, boolean activate) {
        boolean signal = false;
        if (activate) {
            signal = sdkInterface.Activate();
        } else {
            signal = sdkInterface.Deactivate();
        }

        if (CallRegistry.getCalls().size() != 0) {
            rescheduleTimeout(activate ? -1 : 60000);
        }
        features.recording = false;
        return signal;
    }
}
