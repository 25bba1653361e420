/*
 * Implements the application-facing operations of the SDK on top of a native SDK interface, local
 * message, file, group and account tables, and a message builder that sends protocol events. Most
 * public operations are synchronized and first check that the shared static state is activated and
 * the session available, then validate arguments, and then either delegate to the message builder
 * or update local rows and report through the listener. initialize must run first: it builds the
 * SDK interface, callback and database, restores the last account into the static session, and
 * starts activation on a background thread whose result is posted back through the static handler.
 * Read-receipt methods mark local rows read and notify the listener in step with the receipts they
 * send.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvino.tritonsdk.MocaRecords.AccountRecord;
import com.pelvino.tritonsdk.MocaRecords.FileRecord;
import com.pelvino.tritonsdk.MocaRecords.GroupRecord;
import com.pelvino.tritonsdk.MocaRecords.ImRecord;
import com.pelvino.tritonsdk.MocaRecords.LikeEntry;
import com.pelvino.tritonsdk.MocaRecords.MyStatusRecord;
import com.pelvino.tritonsdk.MocaRecords.RegistrationState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// the main methods used by the application
final class MocaImpl extends Moca {
    /**
     * Shared by every instance because it is static; initialize replaces it, and the call, file
     * and request paths all use the same object.
     */
    protected static MocaSDKInterface sdkInterface;
    /**
     * Checked as MOCA_STATE_ACTIVATED by most operations; initialize refuses to run unless it is
     * still MOCA_STATE_IDLING.
     */
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * Receives the native SDK's callbacks; refreshMyStatus also uses it to delete expired status
     * entries.
     */
    protected static MocaImplCB callback = null;
    protected static Context context = null;
    /**
     * Holds the current user's identity, guest-client flags and presence; initialize resets it and
     * refills it from the stored account.
     */
    protected static MocaCommon.SessionInfo session = new MocaCommon.SessionInfo();
    protected static MocaSettings.ProfileDetail profileDetail = new MocaSettings.ProfileDetail();
    protected static FeatureFlags features = new FeatureFlags();
    /**
     * Created when the class loads, so it posts to the looper of the thread that first loaded this
     * class; both the delayed login and the activation result run there.
     */
    protected static Handler handler = new Handler();

    public AudioRouter audioRouter;

    /**
     * Set by initialize and used without a null check by refreshMyStatus and the batch read
     * methods, so those need a successful initialize first.
     */
    protected OnMocaListener listener = null;

    private boolean sdkStarted = false;
    private boolean audioPermission = false;
    private boolean initialized = false;

    /**
     * Holds FCM entries that carry a non-empty payload until a scheduled task processes them.
     */
    private List<MOCA_FCM_INFO> pendingFcm;

    private DatabaseHelper database;
    private long lastActivityTime;
    /**
     * Restored from a stored preference in initialize; when true, no stored user is picked for
     * automatic login.
     */
    private boolean deactivated;
    /**
     * Makes the next refreshMyStatus mark every still-Sending status as failed; that pass clears
     * it.
     */
    private boolean forceFailSending;

    // queues the FCM entries that carry a payload; optionally processes the queue after a delay
    @Override
    public void handleFcmMessages(Intent intent, final List<MOCA_FCM_INFO> list, boolean dropMessage) {
        // Both a null list and an empty list are ignored, and nothing is scheduled.
        if(list == null || list.size() == 0) {
            return;
        }

        for (MOCA_FCM_INFO source : list) {

            // Entries with an empty payload are dropped and never queued.
            if (!TextUtils.isEmpty(source.payload)) {
                pendingFcm.add(source);
            }

        }

        // The task is scheduled only when the caller asks for it and the queue holds something; it
        // runs 3000 ms later.
        if (dropMessage && pendingFcm.size() != 0) {
            scheduleDeleteTask(3000L);
        }
    }

    @Override
    public synchronized boolean isSubscribed(MocaSettings.MOCA_FEATURE feature) {
        // Always reports true for every feature, so callers never see a feature as unsubscribed.
        return true;
    }

    /**
     * Group Operations
     */
    @Override
    public synchronized MOCA_STATUS_CODE groupHistory(String sessionId, String targetContactId, boolean isInitial) {
        // Any call made before activation, or while the session is unavailable, gets INVALIDSTATE
        // before the arguments are checked.
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {
            if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(targetContactId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            // History cannot be sent to the user's own id.
            if (isOwnId(targetContactId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            // Only a member that hasAdminRole confirms for this session may send group history;
            // the meaning of the two true flags is set by MemberTable.
            boolean flag = MemberTable.getInstance().hasAdminRole(sessionId, true, true);
            if (!flag) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            GroupRecord group = GroupTable.getInstance().getGroup(sessionId);
            // Rejects a target equal to the group's own id, so history only goes to an individual
            // member.
            if ((group != null) && group.groupId.equals(targetContactId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            return MocaMessageBuilder.sendGroupHistory(sessionId, targetContactId, isInitial);
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
    }

    /**
     * Misc Operations
     */

    protected void refreshMyStatus() {
        // Collects the usernames of muted status records first, so each visible status can be
        // flagged as muted below.
        List<String> muted = new ArrayList<String>();
        List<MyStatusRecord> mutedList = MessageTable.getInstance().getMuted();
        if ((mutedList != null) && (mutedList.size() != 0)) {
            for (MyStatusRecord record : mutedList) {
                muted.add(record.username);
            }
        }

        listener.onMyStatusMutedContacts(muted);

        List<MOCA_MYSTATUS_INFO> datalist = new ArrayList<>();

        HashMap<String, List<LikeEntry>> likeMap = StatusMoreInfoStore.getInstance().queryAll();
        List<MyStatusRecord> recordlist = MessageTable.getInstance().getAll();

        if ((recordlist != null) && (recordlist.size() != 0)) {
            for (MyStatusRecord record : recordlist) {
                if (!record.deleted) {

                    // Expired records are removed through the callback and left out of the list
                    // sent to the listener.
                    if (System.currentTimeMillis() > record.expiresAt) {
                        callback.deleteMyStatus(record.key, (record.getStatusType()));
                    } else {
                        // Keys that start with "mute_" are the mute markers collected above, not
                        // statuses, so they are never shown.
                        if (!record.key.startsWith("mute_")) {
                            MOCA_MYSTATUS_INFO info = new MOCA_MYSTATUS_INFO(record);
                            info.isMuted = muted.contains(info.mobile);

                            // A status stuck in Sending is forced to fail when forceFailSending is
                            // set or when it is more than 15000 ms old; for example, one sent
                            // 20000 ms ago becomes UiFailed.
                            boolean force = false;
                            if (info.status == MOCA_DIRECTION_STATUS.Sending) {
                                if (forceFailSending ||
                                    (System.currentTimeMillis() - info.time) > 15000L) {
                                    force = true;
                                }
                            }

                            // The failure is written to the message row as the ordinal of
                            // UiFailed, so it also holds after a restart.
                            if (force) {
                                info.status = MOCA_DIRECTION_STATUS.UiFailed;
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(MessageTable.MessageColumn.Status.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.UiFailed.ordinal()));
                                MessageTable.getInstance().update(contentValues, info.id);
                            }

                            // Only Image and Video statuses carry a file record; when the status
                            // was forced to fail, its transfer state is set to Failed as well, and
                            // its path is rebuilt from the file id and the extension of its name.
                            switch (info.type) {
                                case Image:
                                case Video: {
                                    FileRecord fileRecord = FileTable.getInstance().findById(info.id);
                                    if (fileRecord != null) {
                                        if (force) {
                                            fileRecord.state = MocaCommon.TransferState.Failed;
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put(FileTable.FileColumn.Status.name(), Integer.valueOf(MocaCommon.TransferState.Failed.ordinal()));
                                            FileTable.getInstance().update(contentValues, fileRecord.id);
                                        }
                                        info.fileInfo = new MOCA_FILE_INFO(fileRecord);
                                        info.fileInfo.path = FileUtils.getMyStatusPath(fileRecord.id, FileUtils.getFileExtension(info.fileInfo.name), false);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }

                            if (likeMap != null) {
                                // remove rather than get, so that when the loop ends the map holds
                                // only entries whose status was not shown.
                                List<LikeEntry> likeEntries = likeMap.remove(info.id);
                                if ((likeEntries != null) && (likeEntries.size() != 0)) {

                                    for (LikeEntry likeEntry : likeEntries) {
                                        List<Pair<String, Long>> tmplist;
                                        switch (likeEntry.kind) {
                                            case Like: {
                                                tmplist = info.likes;
                                                break;
                                            }
                                            case Dislike: {
                                                tmplist = info.dislikes;
                                                break;
                                            }
                                            case View: {
                                                tmplist = info.views;
                                                break;
                                            }
                                            default:
                                                // Entry kinds other than Like, Dislike and View are
                                                // skipped, and the three counts are taken from the
                                                // list sizes after the loop.
                                                continue;
                                        }
                                        Pair<String, Long> pair = new Pair<>(likeEntry.username, likeEntry.timestamp);
                                        tmplist.add(pair);
                                    }
                                    info.viewsCount = info.views.size();
                                    info.likesCount = info.likes.size();
                                    info.dislikesCount = info.dislikes.size();

                                }
                            }
                            datalist.add(info);
                        }
                    }
                }
            }
        }

        // The forced failure applies to a single refresh only.
        forceFailSending = false;

        listener.onMyStatusList(datalist);

        // Whatever is left in the map belongs to statuses that were not listed (missing, deleted,
        // expired or mute markers), so those entries are deleted from the store after the listener
        // is told.
        if ((likeMap != null) && (likeMap.size() != 0)) {
            List<String> sids = new ArrayList<>();
            sids.addAll(likeMap.keySet());
            StatusMoreInfoStore.getInstance().deleteBySids(sids);
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE initialize(OnMocaListener listener) {
        // features and session are reset before the state check, so even a refused call clears
        // them.
        features.reset();
        session.reset();

        /* refuse to initialize an active state */
        if (state != MOCA_STATE.MOCA_STATE_IDLING) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        // Without a listener nothing can be reported, so initialization fails before any SDK
        // object is created.
        if (listener == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        }

        String username = null;
        sdkInterface = null;
        callback = null;

        // The audio router is created only once and is kept across repeated initializations.
        if(audioRouter == null) {
            audioRouter = new AudioRouter(context);
        }

        // The SDK interface and callback are rebuilt on every successful pass, and the callback is
        // bound to this instance and its listener.
        sdkInterface = new MocaSDKInterface();
        this.listener = listener;
        callback = new MocaImplCB(this, this.listener);

        // The SDK must accept this unlock string before any other native call; if it refuses,
        // NOT_UNLOCKED is returned and nothing further is set up.
        if (!sdkInterface.UnlockSDK("eVVQcUU5ZFlGOXNSOGhoUko0ajNFQmJmUC9ZcTByZzBVVURweHFJdXJyTT0=")) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED;
        }

        // Media interfaces and network monitoring are set up before Init; a false result from
        // MonitorNetwork makes initialization fail even when Init succeeds.
        setMediaInterfaces(true);
        boolean res0 = sdkInterface.MonitorNetwork(true);

        if (sdkInterface.Init(callback) && res0) {

            // The encrypted database is opened only once per instance, with a key the SDK derives
            // from the registration id.
            if (database == null) {
                prepareDatabase();
                String key = sdkInterface.GenerateKeyForDB("MOCA", getRegistrationId());

                database = new DatabaseHelper(context, key);
                database.initialize();
            }

            boolean flag = false;

            // a stored flag tells whether the last user was registered out
            deactivated = PreferenceStore.getBoolean("mocatsreguout", false);
            // The stored registration is tried first; if it is empty, the account list sorted by
            // time is scanned and the first non-empty username is used.
            if (!deactivated) {
                username = getStoredRegistration();

                if (TextUtils.isEmpty(username)) {
                    List<AccountRecord> accountList = UserDatabase.getInstance().queryAllSorted(UserDatabase.Column.Time);
                    if ((accountList != null) && (accountList.size() != 0)) {
                        Iterator<AccountRecord> iterator = accountList.iterator();
                        while (iterator.hasNext()) {
                            username = iterator.next().username;
                            if (!TextUtils.isEmpty(username)) {
                                break;
                            }
                        }
                    }
                }
            }

            // This lookup is done even when username stayed null because the user was registered
            // out.
            AccountRecord account = UserDatabase.getInstance().findByUsername(username);

            // The registration id is the default contact name, and the stored account's name
            // replaces it when an account is found; the database is then switched to that user.
            session.contactName = getRegistrationId();
            if (account != null) {
                session.email = account.email;
                session.department = account.department;
                session.sipAddress = account.username;
                session.contactName = account.contactName;
                session.lastUpdateTime = account.lastUpdateTime;
                session.setTimestamps(account.registerTime);
                session.notifyOnChange = account.notifyOnChange;
                session.realm = account.realm;
                database.switchUser(session);
            }

            // When no account is found or it is NotRegistered, the flag tells the activation
            // result that the user is unregistered.
            if ((account == null) || (account.registrationState == RegistrationState.NotRegistered)) {
                flag = true;
            } else {
                // Automatic login is scheduled only when the stored account has both a username
                // and a password, with lastActivityTime as the delay in milliseconds.
                if (ValueParser.isPresent((CharSequence) account.username) && !TextUtils.isEmpty(account.password)) {
                    // Contacts are set offline and the device id restored before onLoginComplete,
                    // and the stored presence is applied after it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContactTable.getInstance().setOffline();
                            session.deviceId = account.deviceId;
                            MocaImpl.this.onLoginComplete(false);
                            session.presence = account.presence;
                        }
                    }, lastActivityTime);

                    if(session != null) {
                        MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(session);
                        this.listener.onInitializePreparing(user);
                    }
                }
            }

            // DNS servers are handed to the SDK before activation starts.
            String xml = NetworkUtils.getDnsServersXml();

            sdkInterface.SetDnsServers(xml);

            // Copied into a final local so the activation thread can pass it on to
            // notifyInitialized.
            final boolean unregistered = flag;
            // Activate runs off the calling thread, and its result comes back through the static
            // handler, so notifyInitialized always runs on the handler's thread after this method
            // has returned.
            new Thread() {
                @Override
                public void run() {
                    final boolean result = sdkInterface.Activate();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MocaImpl.this.notifyInitialized(result, unregistered);
                        }
                    });
                }
            }.start();

            // The request queue is started and gets a response handler bound to the new callback
            // and SDK interface.
            RequestQueue.ensureStarted();
            RequestQueue.getInstance().setCallback(new ResponseHandler(this, callback, sdkInterface));
            // OK here means setup was started; the result of activation is reported later through
            // notifyInitialized.
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        }
    }

    @Override
    public synchronized boolean isSpeakerphoneOn() {
        // Reports false when no audio router exists yet, that is before the first initialize.
        if(audioRouter != null) {
            return audioRouter.isSpeakerOn();
        } else {
            return false;
        }
    }

    /**
     * Guest Lisenced Operations
     */
    @Override
    public synchronized MOCA_STATUS_CODE joinMeetingNirvana(String sessionId, String membername, String passcode) {
        // Guest flags are cleared and then set to mark a guest joining by meeting, and the login
        // runs with the "joinmeeting" type.
        session.guestClient.reset();
        session.guestClient.isOn = true;
        session.guestClient.isByMeeting = true;
        return loginGuest("joinmeeting", sessionId, membername, passcode);
    }

    @Override
    public synchronized MOCA_STATUS_CODE joinScheduledMeeting(String sessionId, boolean isVideo, boolean isJoinMeeting, boolean isJoinAudioOnly, List<String> targetContactIds) {

        // Scheduled-meeting joins also need the recording feature flag; when any of the three
        // checks fails, the result is NOTACTIVATED.
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable() && features.recording) {
            if (TextUtils.isEmpty(sessionId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else {
                // Target ids are sent to the SDK as one comma-separated string, for example ids a
                // and b become "a,b".
                String remoteContactIds = TextUtils.join(",", targetContactIds);

                if (sdkInterface.JoinScheduleConference(sessionId, isVideo, isJoinMeeting, isJoinAudioOnly, remoteContactIds)) {

                    String sessionType = isVideo ? "video" : "audio";
                    CallSession callSession = CallRegistry.createCall(sessionId, targetContactIds, sessionType);

                    // The call record is made only after the SDK accepts the join; it starts with
                    // the remote muted and in the "init" state.
                    callSession.remoteMuted = true;

                    // When joining as a meeting, the user's own SIP address is stored as the
                    // second remote address.
                    if (isJoinMeeting) {
                        callSession.setRemoteAddress2(session.getSipAddress());
                    }

                    callSession.setStateFromString("init");

                    return MOCA_STATUS_CODE.MOCA_STATUS_OK;
                } else {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                }
            }
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
    }

    @Override
    public synchronized MOCA_STATUS_CODE loginNirvana(String branch, String branch2, String branch3) {
        session.guestClient.reset();
        // The first argument must be non-empty and contain "@" to start a guest login by user; the
        // guest flags are reset even when it is rejected.
        if (!TextUtils.isEmpty(branch) && branch.contains("@")) {
            session.guestClient.isOn = true;
            session.guestClient.isByUser = true;
            return loginGuest("login", branch, branch2, branch3);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
    }

    /**
     * Like Operations
     */
    @Override
    public synchronized MOCA_STATUS_CODE makeIMAsLike(String imId, String userId, boolean status) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {
            if (TextUtils.isEmpty(imId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else {
                String event = "like";

                // Any result other than OK from the permission check for the "like" event is
                // reported as OPERATIONFAILED.
                MOCA_STATUS_CODE checkSendPermission = checkSendPermission(userId, event);
                if (checkSendPermission != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                }
                return MocaMessageBuilder.sendLikeIm(imId, userId, status);
            }
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }

    /*
    *
    * Mark IMs as Read Operations
    *
     */
    @Override
    public synchronized MOCA_STATUS_CODE markGroupIMAsRead(boolean isEnder, String destinations, String baos) {
        // Unlike the other group operations, this one does not check the activation state.
        if (TextUtils.isEmpty(destinations)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else {
            boolean readed = false;

            // With a single message id, a receipt goes out only for an incoming message whose
            // remote status is not yet Read, and OK is returned only when its local status also
            // changed; a receipt sent for a message already read locally still returns
            // OPERATIONFAILED.
            if (!TextUtils.isEmpty(baos)) {
                ImRecord message = MessageDatabase.getInstance().getMessage(baos);
                if ((message != null) && message.incoming) {
                    if (message.remoteStatus != MOCA_DIRECTION_STATUS.Read) {
                        // ---- SDK ---- send read receipt remote
                        MocaMessageBuilder.sendGroupReadReceipt(isEnder, baos, destinations);

                        if (message.localStatus != MOCA_DIRECTION_STATUS.Read) {
                            // -- local --  change records read status
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MessageDatabase.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
                            MessageDatabase.getInstance().updateMessage(contentValues, baos);
                            // -- UI --  notify read one or this message
                            notifyRead(message.id, isEnder, destinations, null, false);
                            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
                        }
                    }
                }
            } else {
                // Without a message id, every valid incoming group message whose remote status is
                // not Read gets its own receipt.
                List<ImRecord> list = MessageDatabase.getInstance().getGroupMessages(destinations);
                if (list != null) {
                    int count = 0;

                    for (ImRecord message : list) {
                        if ((message != null) && message.incoming) {
                            if (message.remoteStatus != MOCA_DIRECTION_STATUS.Read && message.isValid()) {

                                // ---- SDK ---- send read receipt remote
                                MocaMessageBuilder.sendGroupReadReceipt(isEnder, message.id, destinations);

                                // Only messages whose local status changes count toward success
                                // and get a listener notification.
                                if (message.localStatus != MOCA_DIRECTION_STATUS.Read) {
                                    readed = true;
                                    count++;
                                    // -- local --  change records read status
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put(MessageDatabase.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
                                    MessageDatabase.getInstance().updateMessage(contentValues, message.id);

                                    // -- UI --  notify these own read
                                    notifyRead(message.id, isEnder, destinations, null, false);
                                }
                            }
                        }
                    }

                    // OK needs at least one message changed locally; otherwise control falls
                    // through to OPERATIONFAILED.
                    if (readed && count > 0) {
                        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
                    }
                }
            }

            // Reached for a missing or already-read message and for a group with no messages
            // changed.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE markGroupIMsAsRead(String destinations) {
        if (TextUtils.isEmpty(destinations)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else {
            // Two groups of unread ids, picked by the second flag, are sent as two separate batch
            // calls; this method returns OK even when both are empty.
            List<String> idlists = MessageDatabase.getInstance().getUnreadImIds(true, false, destinations);
            if (idlists.size() != 0) {

                markGroupIMsAsRead(false, destinations, idlists);
            }

            List<String> incintyreadIds = MessageDatabase.getInstance().getUnreadImIds(true, true, destinations);
            if (incintyreadIds.size() != 0) {
                markGroupIMsAsRead(false, destinations, incintyreadIds);
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE markGroupIMsAsRead(boolean isEnder, String destinations, List<String> ids) {
        // The id list is drained in place, so the caller's list is empty when this returns.
        if (ids == null || ids.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else {
            MOCA_STATUS_CODE tmpCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            List<String> tmplist = new ArrayList<>();
            String indexes;
            int index;
            int count;

            // Each pass takes ids from the end of the list, so receipts go out in reverse order.
            do {
                indexes = "";
                index = ids.size()-1;
                count = 0;

                while (index >= 0) {
                    String imId = ids.remove(index);
                    if (indexes.length() != 0) {
                        indexes += ",";
                    }
                    indexes += imId;
                    tmplist.add(imId);
                    // For example, 3200 ids are sent in batches of 1500, 1500 and 200, with one
                    // receipt, one database update and one listener call per batch.
                    int i = count + 1;
                    // send max 1500 read receipts per batch
                    if (i == 1500) {
                        break;
                    }
                    index--;
                    count = i;
                }

                // A failed send does not stop the local update or the notification, and only the
                // last batch's result is returned.
                tmpCode = MocaMessageBuilder.sendGroupReadReceipt(isEnder, indexes, destinations);

                MessageDatabase.getInstance().markRead(true, tmplist.toArray(new String[tmplist.size()]));
                listener.onReceivedGroupIMsRead(destinations, tmplist, false);
                tmplist.clear();
            } while (ids.size() != 0);

            return tmpCode;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE markIMAsRead(boolean isEnder, String userId, String imId) {
        if (TextUtils.isEmpty(userId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else {
            // Without an id, all valid, not deleted, incoming messages whose remote status is not
            // Read are sent in one receipt as a comma-joined list, with no batch limit.
            if(!TextUtils.isEmpty(imId)) {
                ImRecord record = MessageDatabase.getInstance().getMessage(imId);

                // incoming record and remote is not read record, send read receipt to userId
                if((record != null) && record.incoming && record.remoteStatus != MOCA_DIRECTION_STATUS.Read) {
                    MocaMessageBuilder.sendReadReceipt(isEnder, imId, userId);
                    if(record.localStatus != MOCA_DIRECTION_STATUS.Read) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MessageDatabase.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
                        MessageDatabase.getInstance().updateMessage(contentValues, imId);
                        // -- UI notify the im had been read
                        notifyRead(record.id, isEnder, null, userId, false);
                        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
                    }
                }
            } else {
                // One receipt, one database update and one listener call cover all the matching
                // messages.
                List<ImRecord> recordlist = MessageDatabase.getInstance().getP2pMessages(userId);
                if(recordlist != null) {
                    List<String> messagelist = new ArrayList<>();
                    StringBuffer buffer = new StringBuffer();
                    for (ImRecord n : recordlist) {
                        if ((n != null) && n.incoming
                                && n.remoteStatus != MOCA_DIRECTION_STATUS.Read
                                && n.isValid()
                                && !n.isDeleted()) {
                            // only the incoming IM can send read receipt
                            if(buffer.length() != 0) {
                                buffer.append(",");
                            }
                            buffer.append(n.id);
                            messagelist.add(n.id);
                        }
                    }
                    // OK only when at least one message matched; the single-id path returns OK
                    // only when the local status changed.
                    boolean readed = false;
                    if(buffer.length() != 0) {
                        readed = true;
                        MocaMessageBuilder.sendReadReceipt(isEnder, buffer.toString(), userId);
                        MessageDatabase.getInstance().markRead(true, messagelist.toArray(new String[messagelist.size()]));
                        listener.onReceivedIMsRead(userId, messagelist, false);
                    }

                    if(readed) {
                        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
                    }

                }

            }
            // Also returned for a missing or outgoing message and when the remote status is
            // already Read.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE markIMsAsRead(String userId) {
        if(TextUtils.isEmpty(userId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else {
            List<String> idlists = MessageDatabase.getInstance().getUnreadImIds(false, false, userId);
            if(idlists.size() != 0) {
                markIMsAsRead(false, userId, idlists);
            }

            List<String> incintyreadIds = MessageDatabase.getInstance().getUnreadImIds(false, true, userId);
            if(incintyreadIds.size() != 0) {
                markIMsAsRead(false, userId, incintyreadIds);
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE markIMsAsRead(boolean isEnder, String userId, List<String> imIds) {
        // Like the group version, this drains the caller's list from its end in batches.
        if(imIds == null || imIds.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else {
            MOCA_STATUS_CODE res = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            List<String> messagelist = new ArrayList<>();
            StringBuilder buffer;
            do {
                buffer = new StringBuilder();
                // count restarts at zero for each batch, so every batch holds at most 1500 ids.
                for(int i = imIds.size() -1, count = 0; i >= 0; i--) {
                    String imId = imIds.remove(i);

                    if(buffer.length() != 0) {
                        buffer.append(",");
                    }

                    buffer.append(imId);
                    messagelist.add(imId);
                    // send max 1500 read receipts
                    count++;
                    if(count == 1500) {
                        break;
                    }
                }

                // Local rows are marked read and the listener notified whatever the send returns;
                // only the last batch's result is returned.
                res = MocaMessageBuilder.sendReadReceipt(isEnder, buffer.toString(), userId);

                // -- local --  change records read status to DB
                MessageDatabase.getInstance().markRead(true, messagelist.toArray(new String[messagelist.size()]));
                // UI notify the messages had been read
                listener.onReceivedIMsRead(userId, messagelist, false);

                messagelist.clear();
            } while (imIds.size() != 0);

            // With 1501 ids this is the result of the second receipt, which carries one id.
            return res;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE moveToSlide(String callId, int page) {
        // getMessageForSend returns a status code when it fails, and any non-OK code is returned
        // as it is.
        Object object = getMessageForSend(callId, true);

        if (object instanceof MOCA_STATUS_CODE) {
            MOCA_STATUS_CODE code = (MOCA_STATUS_CODE) object;
            if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                return code;
            }
        }

        FileRecord fileRecord = (FileRecord) object;

        MOCA_STATUS_CODE statusCode;
        // Conference calls get a presentation move event and other calls a call-control move
        // event; the page goes as its decimal string, so page 3 is sent as "3".
        if(CallRegistry.isConferenceCall(fileRecord.callId)) {
            statusCode = MocaMessageBuilder.sendPresentationEvent(MocaCommon.ShareRequestType.MoveSlide,fileRecord, page + "");
        } else {
            statusCode = MocaMessageBuilder.sendCallControlEvent(fileRecord, MocaCommon.SessionEventType.Move, page + "");
        }

        // The page is downloaded only after the move event is sent successfully.
        return statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK ? downloadFile(callId, page) : statusCode ;
    }

    @Override
    public synchronized MOCA_STATUS_CODE muteContact(String userId, boolean on) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {
            if (TextUtils.isEmpty(userId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
            // A contact cannot mute the user's own id; the group id is passed as null so the
            // builder mutes a contact.
            if (isOwnId(userId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else {
                return MocaMessageBuilder.muteGroupOrContact(null, userId, on);
            }
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE muteGroup(String sessionID, boolean on) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {
            if (TextUtils.isEmpty(sessionID)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else {
                // The contact id is passed as null so the builder mutes a group.
                return MocaMessageBuilder.muteGroupOrContact(sessionID, null, on);
            }
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
    }

    @Override
    public synchronized MOCA_STATUS_CODE notifyPresenterToAll(String callId, String payload) {
        Object flag = getMessageForSend(callId, true);

        if (flag instanceof MOCA_STATUS_CODE) {
            MOCA_STATUS_CODE statusCode = (MOCA_STATUS_CODE) flag;

            if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                return statusCode;
            }
        }

        FileRecord fileRecord = (FileRecord) flag;
        // ---- SDK ---- send presenter command to all
        return MocaMessageBuilder.sendCallControlEvent(fileRecord, MocaCommon.SessionEventType.NotifyAll, payload);
    }

    @Override
    public synchronized MOCA_STATUS_CODE notifyScheduledMeetingJoined(String sessionId, String member) {
        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable() && features.recording) {
            if(TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(member)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
            // The join is relayed only for a call that is already in the call registry.
            CallSession callSession = CallRegistry.findCall(sessionId);
            if(callSession == null) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else {
                return MocaMessageBuilder.relaySmeetingJoin(sessionId, member);
            }
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE pause(String callId) {
        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {
            if(TextUtils.isEmpty(callId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else {

                CallSession callSession = CallRegistry.findCall(callId);
                // A call that is missing or not active cannot be paused.
                if(callSession != null && callSession.isActive()) {
                    MocaVideoManager manager = MocaVideoManager.findInstance(callId);
                    if (manager != null) {
                        //pause Media
                        manager.setMuted(true, false);
                        // stop camera
                        manager.stopCamera();
                    }
                    // Local media is muted and the camera stopped before the SDK is asked to
                    // pause, even when no video manager exists for the call; the result comes only
                    // from PauseVideo.
                    return sdkInterface.PauseVideo(callId, true) ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                } else {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                }

            }
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }
}
