/*
 * Keeps the SDK's session state in static fields and runs its background work as Runnables posted
 * on one Handler. That work covers registering again and delivering queued push payloads,
 * resending pending messages, batching acknowledgements, refreshing presence, periodic checks and
 * audio routing. The constructor must run first: it stores the Context, derives appId and sdkName,
 * initialises PreferenceStore and loads native libraries. Request methods check state and session
 * availability, validate input, call sdkInterface or MocaMessageBuilder, then record results in
 * MessageDatabase, FileTable or CallRegistry. Listener callbacks are posted about 100 ms later
 * through handler instead of being called inline.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MocaImpl extends Moca {
    protected static MocaSDKInterface sdkInterface;
    private static String logTag = "ao";
    /**
     * Starts as IDLING. sendMessage rejects only IDLING for an online session, most other requests
     * need ACTIVATED, and loginGuest needs CONNECTED.
     */
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    protected static MocaImplCB callback = null;
    protected static Context context = null;
    /**
     * The current user's profile, shared by every instance. loginGuest overwrites its fields, and
     * every task reads its online, registered and availability flags.
     */
    protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
    protected static MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
    protected static String loginId = "";
    /**
     * Its initialized and serverReachable flags, together with session.registered, gate the resend
     * and acknowledgement tasks, both at their start and for each record.
     */
    protected static SessionFlags features = new SessionFlags();
    protected static String filesDirPath = "";
    protected static String appId = "";
    protected static String sdkName = "";
    protected static String domain = "";
    private static boolean initialized3 = false;
    /**
     * Created without a Looper argument, so on Android it binds to the looper of the thread that
     * initialises this class. All delayed listener callbacks run there.
     */
    protected static Handler handler = new Handler();
    private static String lastRequestTag = "";
    protected static boolean initialized = false;
    protected static MocaCommon.PaginationInfo paginationRequest = new MocaCommon.PaginationInfo();
    private static int retryCount = -1;
    private static long lastSyncTime = -1;
    private static long lastPollTime = -1;
    private static String defaultVideoResolution = "240p";
    private MocaAudioRecorderImpl audioRecorder;
    private MocaAudioPlayerImpl audioPlayer;
    private MocaVideoCB videoCallback;
    public AudioRouter audioRouter;
    protected OnMocaListener listener = null;
    private boolean sdkStarted = false;
    private boolean audioPermission = false;
    private boolean initialized2 = false;
    /**
     * Preference keys. Only regOutPrefKey is written here, by loginGuest, which stores the
     * deactivated flag under it.
     */
    private final String regPrefKey = "mocatsregu";
    private final String regIdPrefKey = "mocatsreguid";
    private final String regOutPrefKey = "mocatsreguout";
    /**
     * Push messages waiting for delivery. fcmTask drains it from the front, so they are handed on
     * in arrival order.
     */
    private List<MOCA_FCM_INFO> pendingFcm = new ArrayList<>();
    private UserDataStore database = null;
    private long taskDelay = 100L;

    /**
     * When run, abandons registration with reason "giveup".
     */
    private Runnable giveUpTask = new Runnable() {
        @Override
        public void run() {
            stopRegistration("giveup");
        }
    };

    /**
     * Cleared on guest login and persisted under regOutPrefKey so the stored value matches the
     * live flag.
     */
    private boolean deactivated = false;
    protected MOCA_SCHEDULE_MEETING scheduleMeeting = new MOCA_SCHEDULE_MEETING();

    // registers again if needed, then hands the queued push messages to the callback
    private Runnable fcmTask = new Runnable() {
        @Override
        public void run() {
            // Registers only when there is something to deliver and the session is unavailable. It
            // uses the same arguments as loginGuest: contact name, encoded email, SIP address, an
            // empty field and department.
            if (pendingFcm.size() != 0 && !session.isAvailable()) {
                sdkInterface.Register(session.contactName, ValueParser.encode(session.email), session.getSipAddress(), "", session.department);
            }
            while (pendingFcm.size() != 0) {
                MOCA_FCM_INFO info = pendingFcm.remove(0);
                String callType = "";
                // Any type containing "pstn", for example "pstn_incoming", selects the "pstncall"
                // parsing mode. A null or other type parses with an empty mode.
                if (info.type != null && info.type.contains("pstn")) {
                    callType = "pstncall";
                }
                String payload = parsePushPayload(info.payload, callType);
                // A parsed payload of three characters or fewer, such as "{}", is not passed on,
                // but it has already been removed from the queue, so it is dropped.
                if (!TextUtils.isEmpty(payload) && payload.length() > 3) {
                    callback.postFcm(payload, info);
                }
            }
        }
    };

    // sends again the messages that are still pending
    private Runnable resendQueuedTask = new Runnable() {
        @Override
        public void run() {
            // Offline sessions skip resending entirely. The gate below is checked before the
            // database query and again for each record.
            if (!session.online) {
                return;
            }
            if (!session.registered || !features.initialized || !features.serverReachable) {
                return;
            }
            List<ContactModel.ImRecord> list = MessageDatabase.getInstance().getPendingMessages(true);
            if (list == null || list.size() == 0) {
                return;
            }
            for (ContactModel.ImRecord record : list) {
                // Checking again for each record stops the batch as soon as registration or
                // reachability drops partway through. Records not yet handled stay in the database
                // for a later run.
                if (!session.registered || !features.initialized || !features.serverReachable) {
                    return;
                }
                switch (record.type) {
                    case File:
                    case Audio:
                    case Video:
                    case Picture:
                    case DocShare:
                        // A media record still marked Queued is uploaded; any other media record
                        // is resent. Text records pass their own imId in the buffer, while media
                        // records pass an empty one.
                        if (record.direction == MOCA_DIRECTION_STATUS.Queued) {
                            uploadQueuedMedia(record);
                        } else {
                            resendMedia(true, record.imId, new StringBuffer());
                        }
                        break;
                    default:
                        resendText(true, record.imId, new StringBuffer(record.imId));
                        break;
                }
            }
        }
    };

    // acknowledges the received messages, batched per contact or group
    private Runnable ackTask = new Runnable() {
        @Override
        public void run() {
            if (!session.registered || !features.initialized || !features.serverReachable) {
                return;
            }
            List<ContactModel.ImRecord> list = MessageDatabase.getInstance().getUnacknowledgedMessages();
            if (list == null || list.size() == 0) {
                return;
            }
            // key: 'm' for media or '0', then 'g' + group id or 'c' + contact id
            Map<String, List<String>> grouped = new HashMap<>();
            // The counter only limits the number of passes to the list's size. Each pass takes the
            // head with remove(0), so records are handled in list order.
            for (int remaining = list.size() - 1; remaining >= 0; remaining--) {
                ContactModel.ImRecord record = list.remove(0);
                // Breaking here still lets the loop below acknowledge the ids already grouped.
                if (!session.registered || !features.initialized || !features.serverReachable) {
                    break;
                }
                boolean media;
                switch (record.type) {
                    case File:
                    case Audio:
                    case Video:
                    case Picture:
                    case DocShare:
                        media = true;
                        break;
                    default:
                        media = false;
                        break;
                }
                String key;
                if (TextUtils.isEmpty(record.groupId)) {
                    // For example, a media record from contact "42" with no group gives key
                    // "mc42", and a text record in group "g7" gives "0gg7".
                    key = (media ? "m" : "0") + "c" + record.contactId;
                } else {
                    key = (media ? "m" : "0") + "g" + record.groupId;
                }
                List<String> ids = grouped.get(key);
                if (ids == null) {
                    ids = new ArrayList<>();
                }
                ids.add(record.imId);
                // Putting the list back is needed only the first time, when it was just created;
                // later puts store the same list again.
                grouped.put(key, ids);
            }
            for (String key : grouped.keySet()) {
                List<String> ids = grouped.get(key);
                // The prefix is always exactly two characters, so the first gives the media flag,
                // the second gives group or contact, and the rest is the target id.
                boolean media = key.charAt(0) == 'm';
                boolean isGroup = key.charAt(1) == 'g';
                String target = key.substring(2);
                // at most 1500 ids per request
                StringBuffer buffer = new StringBuffer();
                int count = 0;
                while (ids.size() != 0) {
                    String id = ids.remove(0);
                    if (count != 0) {
                        buffer.append(",");
                    }
                    count++;
                    buffer.append(id);
                    // A request is sent when the batch reaches 1500 ids or the list runs out. For
                    // example, 3200 ids go out as batches of 1500, 1500 and 200.
                    if (count != 1500 && ids.size() != 0) {
                        continue;
                    }
                    if (isGroup) {
                        MocaMessageBuilder.ackGroupMessages(media, buffer.toString(), target);
                    } else {
                        MocaMessageBuilder.ackContactMessages(media, buffer.toString(), target);
                    }
                    // Starting a new buffer and count means the next batch does not begin with a
                    // comma.
                    buffer = new StringBuffer();
                    count = 0;
                }
            }
        }
    };

    protected List<Pair<String, String>> pendingRequests = new ArrayList<>();
    private long lastRequestTime = -1L;
    private String pendingName = "";
    private String pendingValue = "";
    private List<MocaSettings.MocaWbSession> wbSessions = new ArrayList<>();
    private List<Pair<String, List<PendingEvents.Entry>>> pendingEvents = new ArrayList<>();
    private List<String> pendingIds = new ArrayList<>();
    private List<MOCA_CONTACT> pendingContacts = new ArrayList<>();
    private long lastActivityTime = System.currentTimeMillis();

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshPresence(false, true);
        }
    };

    private boolean refreshScheduled = false;
    private long lastCheckTime = System.currentTimeMillis();

    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            runPeriodicCheck();
        }
    };

    private boolean checkScheduled = false;

    /**
     * Brings the audio route in line with the call registry: routing starts when any call is
     * active and stops otherwise, whatever triggered the post.
     */
    private Runnable audioRouteTask = new Runnable() {
        @Override
        public void run() {
            if (CallRegistry.hasActiveCall()) {
                audioRouter.startRouting(false);
            } else {
                audioRouter.stopRouting(false);
            }
        }
    };

    /**
     * Sets the static context, so a later instance replaces it for every static user.
     */
    protected MocaImpl(final Context context, String appName, String domainName) {
        MocaImpl.context = context;
        filesDirPath = context.getFilesDir().getAbsolutePath();
        // Spaces are removed everywhere, and trim then strips other whitespace at the ends. For
        // example, "My App" gives appId "MyApp" and sdkName "MyAppSDK".
        appId = appName.replace(" ", "").trim();
        sdkName = appId + "SDK";

        // PreferenceStore is initialised before anything here or in loginGuest reads or writes
        // preferences.
        PreferenceStore.init(context);

        refreshStoragePermission();
        // These permissions are read once, at construction. startConference checks permissions
        // again at call time instead of using these fields.
        audioPermission = PermissionUtils.check(PermissionUtils.PermissionType.RECORD_AUDIO);
        initialized2 = PermissionUtils.check(PermissionUtils.PermissionType.READ_CONTACTS);

        // Native libraries load last, after the file path and names are set.
        loadNativeLibs();

    }

    /**
     * Queues a download for a stored file record and returns OK only if FileTransferManager
     * accepts it. Every earlier refusal returns before anything is registered in CallRegistry.
     */
    private synchronized MOCA_STATUS_CODE startFileTransfer(final String mediaId, int partIndex, boolean thumbnail) {

        if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!session.isAvailable()) ) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if(TextUtils.isEmpty(mediaId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        final ContactModel.FileRecord record = FileTable.getInstance().findById(mediaId);

        if(record == null) {
            ContactModel.ImRecord message = MessageDatabase.getInstance().getMessage(mediaId);
            if (message != null && !TextUtils.isEmpty(message.sipAddress)){
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        }

        // A thumbnail request is refused when the record's availability flag is set.
        if((thumbnail) && record.isAvailableFlag()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        String groupId = record.groupId;

        boolean isCompleted = false;

        // For a group file, a group id that passes hasMinimumLength marks the transfer completed
        // at the end. Otherwise the group must exist locally and not be disabled.
        if(!TextUtils.isEmpty(groupId)) {
            if(NetworkUtils.hasMinimumLength(groupId)) {
                isCompleted = true;
            } else {
                ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(groupId);
                if(group == null || group.disabled) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                }
            }
        }

        if(!CallRegistry.canStartCall()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // Refuses when a call or transfer keyed by the same mediaId already exists, so the same
        // media is not downloaded twice at once.
        if(CallRegistry.findCall(mediaId) != null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        String fileExtension = null;

        // A DocShare needs a document extension, which is kept for setDocShare below.
        if(record.type == MocaCommon.MessageType.DocShare) {
            fileExtension = FileUtils.getFileExtension(record.fileName);
            if (!FileUtils.isDocumentExt(fileExtension)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

        }

        FileTransferInfo ti = new FileTransferInfo("download", record.fileName);
        ti.setKey(mediaId);
        ti.setThumbnail(thumbnail);
        ti.setFileName(record.fileName);
        ti.setExtra(record.extra);

        String path = "";

        // Group files get a thumbnail URL from the group and encoded owner, with the encoded URL
        // as the second URL argument. Contact files pass the encoded owner there instead.
        if(!TextUtils.isEmpty(record.groupId)) {
            ti.setThumbUrl(record.groupId, ValueParser.encode(record.owner));
            path = ValueParser.encode(record.url);
            ti.setUrl(record.url, path);
        } else {
            ti.setUrl(record.url, ValueParser.encode(record.owner));
        }
        ti.setHash("none");

        // Sets the content id by type. MyStatus uses statusText plus the record id. DocShare uses
        // a slide image path per part. Any other type uses the file path, with "_thumbnail" added
        // for thumbnails.
        if(record.type == MocaCommon.MessageType.MyStatus) {
            ti.myStatus = true;
            ti.setContentId(session.statusText + record.id);

        } else if(record.type == MocaCommon.MessageType.DocShare) {

            // Part -1 means unspecified and becomes the first slide. For example, folder "/f/", id
            // "9" gives "/f/9slide1.png".
            if(partIndex == -1) {
                partIndex = 1;
            }
            ti.setPartIndex(partIndex);
            // The part count is copied from the record only when the transfer has none (-1) and
            // the record knows one.
            if(ti.getPartCount() == -1 && record.partCount != -1) {
                ti.setPartCount(record.partCount);
            }
            path = record.folder + record.id + "slide" + partIndex + ".png";
            ti.setContentId(path);
            ti.setDocShare(fileExtension);

        } else {
            path = thumbnail ? (record.folder + record.id + "_thumbnail") : (record.folder + record.id);
            ti.setContentId(path);
        }

        ti.setAction("uploadurlfound");

        if(!ti.isCompleted() && isCompleted) {
            ti.setCompleted(true);
        }

        // The transfer is registered and the transfer handler started before the enqueue attempt.
        CallRegistry.addTransfer(ti);
        MocaImplCB.startFtHandler();
        boolean enqueued = FileTransferManager.enqueueTransfer(ti);

        if(!enqueued) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Validates guest credentials, fills the session, switches the local user store, saves the
     * registration and profile, registers natively, then sends the meeting login.
     */
    private synchronized MOCA_STATUS_CODE loginGuest(String eventData, final String api, final String feed, final String guide) {
        if(!session.guestClient.isOn) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        }
        // api and feed must be 1 to 64 characters. guide defaults to "and" plus api, so a default
        // built from an api of 62 characters or more exceeds 64 and is rejected; for example, 63
        // gives 66.
        if(TextUtils.isEmpty(api) || api.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        if(TextUtils.isEmpty(feed) || feed.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        String method = guide;
        if(TextUtils.isEmpty(method)) {
            method = "and" + api;
        }
        if(TextUtils.isEmpty(method) || method.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        // A stored registration id is required. It becomes the contact name and, in meeting mode,
        // seeds the user name hash.
        String regId = getRegistrationId();
        if(TextUtils.isEmpty(regId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // When not CONNECTED, returns INVALIDSTATE at once. 100 ms later it reports "No network"
        // only if features are still uninitialised and either paused or active.
        if(state != MOCA_STATE.MOCA_STATE_CONNECTED) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!features.initialized && (features.paused || features.active)) {
                        listener.onNetworkStatus(false, "No network");
                    }
                }
            }, 100);
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

        loginId = "guest::" + api;

        PreferenceStore.put("mPrevLoginUser", loginId);

        session.contactName = regId;
        session.guestClient.unregisterOn = false;

        // Meeting mode keeps only letters, digits, '.', '_' and '-' from api and appends the
        // registration id's hashCode. For example, "a b!" with hash 123 gives "ab123", and
        // department adds a fixed guest domain suffix.
        if(eventData.equals("joinmeeting")) {
            session.email = api;

            String userName = session.email.replaceAll("[^a-zA-Z0-9._-]", "") + regId.hashCode();
            session.sipAddress = userName;
            session.department = userName + "@guest.pelvino.com";
            session.authUser = "";

        } else {
            // Other modes take the email as the text before the first '@' in api and use the whole
            // api as SIP address and department, with feed as auth user.
            session.email = api.substring(0, api.indexOf("@"));
            session.sipAddress = api;
            session.authUser = feed;
            session.department = api;
        }

        session.phone = method;
        // The session is marked not registered and logged out before Register is sent.
        session.registrationState = MocaCommon.RegisterState.NotRegister;
        session.setLoggedIn(false);

        session.normalizeDepartment();

        // delete existing account on user switch
        List<ContactModel.AccountRecord> list = UserDatabase.getInstance().queryAllSorted(UserDatabase.Column.Time);
        if (list != null && list.size() != 0) {
            for(final ContactModel.AccountRecord record : list) {
                // Deletes every stored account whose non-blank userId differs from the new SIP
                // address. The matching account is kept before switchUser.
                if(!ValueParser.isBlank(record.userId) && !session.getSipAddress().equals(record.userId)) {
                    database.deleteData(record.userId);
                }
            }
        }

        database.switchUser(session);

        saveRegistration(session.contactName, session.getSipAddress());

        saveProfile();

        deactivated = false;

        PreferenceStore.put(regOutPrefKey, deactivated);

        // Register is sent before the meeting login. A failing login status is returned as is, and
        // the delete task is then not scheduled.
        sdkInterface.Register(session.contactName, ValueParser.encode(session.email), session.getSipAddress(), "", session.department);

        MOCA_STATUS_CODE status = MocaMessageBuilder.sendMeetingLogin(feed, eventData);

        if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return status;
        }

        scheduleDeleteTask(1);

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * An online session needs only a non-IDLING state. Otherwise the state must be ACTIVATED and
     * the session available. Raw text must be 1 to 40960 characters, checked before encoding.
     */
    private MOCA_STATUS_CODE sendMessage(final String groupId, final String userId, String data, String sipAddress, StringBuffer uuid) {

        if(session.online) {
            if (state == MOCA_STATE.MOCA_STATE_IDLING) {
                return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
            }
        } else {
            if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!session.isAvailable()) )
                return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if(TextUtils.isEmpty(data) || data.length() > 1024*40) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        String hash = ValueParser.format(sipAddress, true);

        data = ValueParser.encodeBody(true, data);

        String givenId = null;

        // A non-empty uuid supplies the message id and marks an existing message. An empty one
        // gets a fresh id.
        if(uuid != null && uuid.length() != 0) {
            givenId = uuid.toString();
        }

        final String requestId = givenId == null ? ValueParser.newRequestId() : givenId;

        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        long timestamp = System.currentTimeMillis();

        if(session.isAvailable()) {

            if(!TextUtils.isEmpty(groupId)) {

                // An active group session sends over the "im" channel, appends the id and posts
                // "success" after 100 ms. It then returns without writing to the database.
                if(CallRegistry.isGroupActive(groupId)) {
                    status = MocaMessageBuilder.sendImOrWbMessage("im", groupId, requestId, data);
                    if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        uuid.append(requestId);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSentGroupIM(groupId, requestId, "success");
                            }
                        }, 100);
                    }
                    return status;
                }

                status = MocaMessageBuilder.sendImToGroup(requestId, groupId, data, hash, timestamp);

            } else {
                status = MocaMessageBuilder.sendImToUser(requestId, userId, data, hash, timestamp);
            }

        } else if(!TextUtils.isEmpty(groupId) && CallRegistry.isGroupActive(groupId)) {
            return status;
        }

        if(uuid.length() == 0) {

            // A new message is stored with direction Sending if the send succeeded and Queued
            // otherwise, with the encoded text in sipAddress. Its id is appended so the caller
            // learns it.
            ContactModel.ImRecord record = new ContactModel.ImRecord();

            record.imId = requestId;
            record.contactId = userId;
            record.groupId = groupId;
            record.sipAddress = data;
            record.outgoing = true;

            ContactModel.log(logTag + "=>sendIm", true, record);

            record.type = MOCA_IM_TYPE.Text;
            record.time = timestamp;
            record.direction = (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.Queued;
            record.hash = hash;
            MessageDatabase.getInstance().insertMessage(false, record);
            uuid.append(requestId);

        } else {

            // For an existing message only its time is refreshed.
            ContentValues values = new ContentValues();
            values.put(MessageDatabase.Column.Time.name(), Long.valueOf(timestamp));
            MessageDatabase.getInstance().updateMessage(values, requestId);
        }

        // A failed send is reported as "queued" after 100 ms. The method still returns OK because
        // the message is kept in MessageDatabase.
        if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            final String message = requestId;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!TextUtils.isEmpty(groupId)) {
                        listener.onSentGroupIM(groupId, message, "queued");
                    } else  {
                        listener.onSentIM(userId, message, "queued");
                    }
                }
            }, 100);
        }


        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }


    /**
     * Joins non-blank addresses with commas for checkUser; for example, ["a", " ", "b"] gives
     * "a,b". An empty list fails, but a list of only blanks sends an empty string.
     */
    private synchronized MOCA_STATUS_CODE addContacts(final String sipAddress, List<String> data) {
        if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!session.isAvailable())) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

        if(data.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        StringBuffer buffer = new StringBuffer();

        for(String address : data) {
            if(TextUtils.isEmpty(address) || address.trim().length() == 0) {
                continue;
            }
            if(buffer.length() != 0) {
                buffer.append(",");
            }
            buffer.append(address);
        }

        return MocaMessageBuilder.checkUser(buffer.toString());
    }

    private synchronized MOCA_STATUS_CODE startConference(List<String> sipAddresses, StringBuffer requestTag, boolean includeVideo, final List<String> callerIds) {

        // Checks run in order: subscription, state, permissions (camera too for video), a non-null
        // tag buffer, then whether recording is possible. If recording is not possible, the buffer
        // is cleared.
        if(!isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!session.isAvailable()) ) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if(includeVideo) {
            if(!PermissionUtils.check(PermissionUtils.PermissionType.RECORD_AUDIO, PermissionUtils.PermissionType.CAMERA) ) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        } else if(! PermissionUtils.check(PermissionUtils.PermissionType.RECORD_AUDIO) ) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if(requestTag == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if(!CallRegistry.canRecord()) {
            if(requestTag.length() != 0) {
                requestTag.delete(0, requestTag.length());
            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        String ids = "";

        if(sipAddresses != null && sipAddresses.size() != 0) {

            // Iterates backwards so removals do not shift unvisited entries. Disabled or IAB
            // contacts are removed from the caller's own list.
            for(int i=sipAddresses.size() - 1; i>=0; i--) {

                String id = sipAddresses.get(i);

                if(ContactTable.getInstance().isDisabledOrIab(id)) {
                    sipAddresses.remove(id);
                }
            }

            if(sipAddresses.size() != 0) {
                ids = joinIds(sipAddresses);
            }
        }

        String tag = null;
        // A caller-supplied tag is used only for guest by-user sessions with a non-empty buffer.
        // The buffer is emptied so it can receive the final tag.
        if(session.guestClient.isByUser && requestTag.length() != 0) {
            tag = requestTag.toString();
            requestTag.delete(0, requestTag.length());
        } else {
            tag = ValueParser.newRequestId();
        }

        boolean status = sdkInterface.ConferenceStart(ids, tag, includeVideo, true);
        if (status) {
            // Tone audio gets true as its first flag only when no call is active. The conference
            // is registered with state "init" before joining.
            this.audioRouter.routeToneAudio(CallRegistry.countActive() == 0 ? true : false, false, false);
            CallSession call = CallRegistry.createConference(tag, sipAddresses, includeVideo ? "video" : "audio");
            call.setSipAddress(session.getSipAddress());
            call.setStateFromString("init");

            conferenceJoin(tag, includeVideo);
        } else {
            // A null tag makes the method return OPERATIONFAILED without appending anything to the
            // buffer.
            tag = null;
        }

        if(!TextUtils.isEmpty(tag)) {
            requestTag.append(tag);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
    }

    /**
     * Updates the settings row for this scope and id, or inserts one when none exists. targetId is
     * set only for Contact or Group scope. The row is read back so the result reflects what was
     * stored.
     */
    private synchronized MocaSettings.MOCA_NOTIFICATIONS updateNotifications2(final MocaSettings.MOCA_NOTIFICATIONS input, final ContactModel.NotificationScope type, final String guid) {

        ContactModel.NotificationSettings record = NotificationSettingsStore.getInstance().queryByTypeAndGid(type, guid);

        if (record != null) {

            ContentValues values = record.toContentValues(input);
            NotificationSettingsStore.getInstance().update(values, type, guid);

        } else {

            record = new ContactModel.NotificationSettings();

            record.scope = type;

            switch (type) {
                case Contact:
                case Group:
                    record.targetId = guid;
                    break;
                default:
                    break;
            }

            record.apply(input);

            NotificationSettingsStore.getInstance().insert(record);
        }

        record = NotificationSettingsStore.getInstance().queryByTypeAndGid(type, guid);

        return new MocaSettings.MOCA_NOTIFICATIONS(record);
    }
}
