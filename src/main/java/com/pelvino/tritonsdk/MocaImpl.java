/*
 * Keeps the SDK's session state in static fields and runs its background work as Runnables posted
 * on one Handler. That work covers registering again and delivering queued push payloads,
 * resending pending messages, batching acknowledgements, refreshing presence, periodic checks and
 * audio routing. The constructor must run first: it stores the Context, derives appId and sdkName,
 * initialises PreferenceStore and loads native libraries. Request methods check state and session
 * availability, validate input, call sdkInterface or MocaMessageBuilder, then record results in
 * MessageDatabase, FileTable or CallRegistry. Listener callbacks are posted about 100 ms later
 * through handler instead of being called inline.
 *
 * Connects an app-facing OnMocaListener to the native sdkInterface and to the local message, file,
 * contact and account tables. Outgoing files and messages are checked against the connection
 * state, handed to the native layer or queued while offline, and recorded in the database.
 * Address-book entries are merged into the contact table, and native or database outcomes are
 * reported back to the listener. Most of the shared state is static and is used by every instance:
 * the session profile, the state value, the Context and one Handler. Listener callbacks are mostly
 * posted to that Handler, so the listener must be set before any send, sync or read notification
 * runs. loadNativeLibs must run before any sdkInterface call.
 *
 * Implements the client-side operations of a calling and messaging SDK on top of a native
 * interface (sdkInterface), local contact, group, message and file tables, and MocaMessageBuilder,
 * which sends protocol messages. Most public operations are synchronized and first require the
 * static state to be MOCA_STATE_ACTIVATED and the session profile to be available, returning a
 * status code otherwise. They then validate arguments, read or update the local tables, and either
 * call the native interface or delegate to the message builder. Listener callbacks are often
 * posted to the shared static Handler so they run after the table changes. Login completion drives
 * expiry deletions, queued transfer and IM tasks, and a full contact and message refresh.
 *
 * Implements the SDK's call, conference, contact, file and whiteboard-session operations on top of
 * the sdkInterface bridge. Nearly every public method checks the same gate first: the shared
 * static state must be MOCA_STATE_ACTIVATED and session must report isAvailable(). Failing that,
 * it returns NOT_ACTIVATED or INVALIDSTATE and changes nothing. Call data lives in
 * CallRegistry, keyed by connection id. A method looks up the CallSession, validates it, asks
 * sdkInterface to act, and only if that returns true updates the CallSession state string, video
 * managers and timeouts. Listener callbacks and delayed cleanup are posted through the static
 * handler; the synchronized methods serialize on this instance, and wbSessions is guarded by its
 * own lock.
 *
 * Implements the conference, group and profile operations of the Moca API as synchronized methods
 * that check state, validate input and then forward to the native SDK bridge in sdkInterface. Most
 * calls follow the same path. They require the shared static state to be MOCA_STATE_ACTIVATED and
 * the session to be available, look up the CallSession by ID in CallRegistry, call sdkInterface,
 * and report the outcome as a MOCA_STATUS_CODE rather than throwing. Video calls also adjust the
 * call's MocaVideoManager, either before or after the SDK request depending on the operation.
 * Role, mute and sharing actions pass a command string to changeParticipantRole. Activation state,
 * session and SDK bridge are static and shared by every instance, while listener and deactivated
 * belong to each instance.
 *
 * Implements the SDK's public operations: each method checks the shared static session state,
 * validates its arguments and then either answers from the local tables (messages, contacts,
 * groups, members, accounts) or hands a request to MocaMessageBuilder, whose status code it
 * returns. Most server-bound calls need state to be MOCA_STATE_ACTIVATED and session.isAvailable()
 * before anything is sent. Local results and deferred notices reach the app through listener,
 * callback and the shared handler. reset() runs after the database is refreshed and pushes the
 * status, message, group and contact lists back to the app before it drops to idle.
 *
 * Implements the application-facing operations of the SDK on top of a native SDK interface, local
 * message, file, group and account tables, and a message builder that sends protocol events. Most
 * public operations are synchronized and first check that the shared static state is activated and
 * the session available, then validate arguments, and then either delegate to the message builder
 * or update local rows and report through the listener. initialize must run first: it builds the
 * SDK interface, callback and database, restores the last account into the static session, and
 * starts activation on a background thread whose result is posted back through the static handler.
 * Read-receipt methods mark local rows read and notify the listener in step with the receipts they
 * send.
 *
 * Implements the SDK's public call, messaging, group and registration operations as synchronized
 * methods over static state shared by every instance: the connection state, the session profile,
 * feature flags and one handler. Most methods first require the ACTIVATED state and an available
 * session, then check their arguments, then hand off to MocaMessageBuilder or sdkInterface and
 * return that status code. Call-control methods share one pattern: getMessageForSend turns a call
 * id into either an error status or a file record, and CallRegistry.isShareCall then picks a
 * presentation event or a call control event. Pagination and search post their database work to
 * the handler and return OK at once, with results arriving later through
 * listener.onPaginationData.
 *
 * Implements the SDK's messaging, file-sharing and session-setting calls on top of process-wide
 * static state: the current MOCA_STATE, the signed-in user profile in session, and the feature
 * flags. Most methods follow the same order. They check state and registration, validate
 * arguments, and look up the contact or group in the local tables. They then hand off to
 * MocaMessageBuilder for signalling or to uploadFile for transfers, and report every outcome as a
 * MOCA_STATUS_CODE rather than an exception. File and document sends return the new transfer id by
 * appending it to the caller's StringBuffer.
 *
 * Implements the SDK's public operations for calls, video, whiteboards, voicemail, contacts,
 * status posts, meetings, privacy and audio routing. Most methods are synchronized on the instance
 * and first check the shared static state and session login. If that check fails they return a
 * status code and change nothing; otherwise they validate arguments and hand the request to
 * MocaMessageBuilder, sdkInterface or the upload path. Process-wide state (lifecycle state,
 * context, session, feature flags, handler) lives in static fields set by the static block.
 * Listener, permission flags and audio components are held per instance. Call ids are resolved
 * through CallRegistry and MocaVideoManager.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.pelvino.tritonsdk.ContactModel.AccountRecord;
import com.pelvino.tritonsdk.ContactModel.ContactRecord;
import com.pelvino.tritonsdk.ContactModel.FileRecord;
import com.pelvino.tritonsdk.ContactModel.GroupMemberRecord;
import com.pelvino.tritonsdk.ContactModel.GroupRecord;
import com.pelvino.tritonsdk.ContactModel.ImRecord;
import com.pelvino.tritonsdk.ContactModel.LikeEntry;
import com.pelvino.tritonsdk.ContactModel.MyStatusRecord;
import com.pelvino.tritonsdk.ContactModel.NotificationScope;
import com.pelvino.tritonsdk.MocaCommon.RegistrationState;
import com.pelvino.tritonsdk.MessageDatabase.Column;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Concrete Moca. Static fields hold process-wide session data, and instance fields hold media
 * objects, the listener and the sync and reconnect bookkeeping.
 *
 * The synchronized methods lock the instance, not the class, so the static fields below are shared
 * by every instance without a common lock.
 */
// the main methods used by the application
final class MocaImpl extends Moca {
    /**
     * Native bridge used for uploads, ending calls and conferences, and teardown through
     * Destructor. It is static, so every instance drives the same native session.
     *
     * Native bridge used for activation, call rejection, video quality and call timeouts; it is
     * static, so every instance shares the same one.
     *
     * Bridge that every call and conference action goes through; its boolean result alone decides
     * between MOCA_STATUS_OK and MOCA_STATUS_OPERATIONFAILED.
     *
     * Bridge that performs the real call operations; every guarded method dereferences it without
     * a null check once its checks pass, so it must be assigned before any call reaches that
     * point.
     *
     * Shared by every instance because it is static; initialize replaces it, and the call, file
     * and request paths all use the same object.
     *
     * Native-side interface used for registration, starring, video pause, call start and DTMF;
     * static, so every instance drives the same one.
     *
     * Static and never assigned here, so it stays null until set elsewhere; setConnectionType
     * dereferences it and would throw NullPointerException before that.
     */
    protected static MocaSDKInterface sdkInterface;
    private static String logTag = "ao";
    /**
     * Starts as IDLING. sendMessage rejects only IDLING for an online session, most other requests
     * need ACTIVATED, and loginGuest needs CONNECTED.
     *
     * Starts idle. The send and sync checks compare it against ACTIVATED, CONNECTED and IDLING,
     * and notifyInitialized moves it to INITED.
     *
     * Gate checked at the top of most operations: any other value makes them return NOTACTIVATED
     * or INVALIDSTATE before any side effect.
     *
     * Static, so every instance shares it; only MOCA_STATE_ACTIVATED lets the call and contact
     * methods below proceed.
     *
     * Starts idle and is set back to idle by deactivate; any value other than MOCA_STATE_ACTIVATED
     * makes the guarded methods return NOTACTIVATED, or INVALIDSTATE for createGroup and the
     * invite call.
     *
     * Static, so every instance sees and changes the same activation state, profile, flags, domain
     * and handler.
     *
     * Checked as MOCA_STATE_ACTIVATED by most operations; initialize refuses to run unless it is
     * still MOCA_STATE_IDLING.
     *
     * Most operations require MOCA_STATE_ACTIVATED; register instead requires
     * MOCA_STATE_CONNECTED.
     *
     * Starts at IDLING. Most methods require ACTIVATED, while sendIM and the retry-enabled file
     * sends only reject IDLING.
     *
     * Shared by every instance; nearly all operations compare it to MOCA_STATE_ACTIVATED before
     * doing anything.
     */
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * Starts null; conferenceJoin calls removeIncomingCallTimeout on it after a successful join,
     * so it must be set before any join succeeds.
     *
     * Receives the native SDK's callbacks; refreshMyStatus also uses it to delete expired status
     * entries.
     */
    protected static MocaImplCB callback = null;
    protected static Context context = null;
    /**
     * The current user's profile, shared by every instance. loginGuest overwrites its fields, and
     * every task reads its online, registered and availability flags.
     *
     * Current user. isAvailable selects the online or queued path, and registerTime together with
     * the sync timestamps throttles contact sync requests.
     *
     * Current user's profile: isAvailable() is the second half of the activation gate,
     * locationLabel is the upload path, and online/lastSeenTime decide whether onLoginComplete
     * does a full refresh.
     *
     * The second half of the activation gate is isAvailable() on this object; changePassword also
     * writes its displayName on success.
     *
     * Signed-in user's profile; its isAvailable result is checked together with state, and
     * saveProfile copies its fields into the user database.
     *
     * Holds the current user's identity, guest-client flags and presence; initialize resets it and
     * refills it from the stored account.
     *
     * Filled by register and read by every state check through isAvailable().
     *
     * Shared user profile: read for registration, displayName, username and the chatAndMediaRetry
     * and readReceipts flags, and mutated by the setters below.
     */
    protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
    // the same profile under the names the callback code (MocaImplCB) reads it by; set with session
    protected static MocaCommon.UserProfile user, account;
    protected static MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
    /**
     * Set by register to "regular::" plus the SIP address; register also tests it for the
     * "guest::" prefix.
     */
    protected static String loginId = "";
    /**
     * Its initialized and serverReachable flags, together with session.registered, gate the resend
     * and acknowledgement tasks, both at their start and for each record.
     *
     * Its recording flag must be set before getMessageForSend returns a file.
     *
     * The recording flag gates fetchMedia and the reconnect deletion loops; setActivated clears it
     * on every call.
     *
     * recording gates both document sends; networkPreference is written by setNetworkPreference.
     */
    protected static SessionFlags features = new SessionFlags();
    protected static String filesDirPath = "";
    protected static String appId = "";
    protected static String sdkName = "";
    protected static String domain = "";
    /**
     * Set on the first loadNativeLibs call, so the native and database libraries load at most once
     * per process.
     */
    private static boolean nativeLibsLoaded = false;
    /**
     * Created without a Looper argument, so on Android it binds to the looper of the thread that
     * initialises this class. All delayed listener callbacks run there.
     *
     * Created without a Looper argument, so it binds to the Looper of the thread that first loads
     * this class; every posted listener callback runs there.
     *
     * Created during class initialization with the no-argument constructor, so it is bound to the
     * Looper of the thread that first loads this class.
     *
     * The no-argument Handler binds to the Looper of the thread that initialises this class, so
     * the delayed join callbacks run on that thread.
     *
     * Created when the class loads, so posted runnables run on the looper of that thread;
     * Android's no-argument Handler needs a looper on that thread.
     *
     * Created when the class loads, so it posts to the looper of the thread that first loaded this
     * class; both the delayed login and the activation result run there.
     *
     * Runs the delayed network-status check and all pagination and search queries on its looper
     * thread, not on the calling thread.
     *
     * The no-argument Handler binds to the Looper of the thread that runs this class's static
     * initialisation, and setMyStatusMute posts its deferred work there.
     */
    protected static Handler handler = new Handler();
    private static String lastRequestTag = "";
    /**
     * When true, sendMessageList only replays the stored pagination request instead of delivering
     * the full message list.
     *
     * Pagination and search refuse to run while this is false.
     */
    protected static boolean initialized = false;
    /**
     * Last pagination request; sendMessageList replays it only when its type is non-empty.
     *
     * Overwritten by every requestPaginationData call, even one that then fails the database
     * check.
     */
    protected static MocaCommon.PaginationInfo paginationRequest = new MocaCommon.PaginationInfo();
    private static int retryCount = -1;
    private static long lastSyncTime = -1;
    private static long lastPollTime = -1;
    private MocaAudioRecorderImpl audioRecorder;
    private MocaAudioPlayerImpl audioPlayer;
    private MocaVideoCB videoCallback;
    /**
     * May be null; setAudioVolume then does nothing and setSpeakerphoneOn returns OPERATIONFAILED.
     */
    public AudioRouter audioRouter;
    /**
     * Must be set before deleteGroup3, fetchMedia or onLoginComplete run, because they call it
     * directly.
     *
     * Per-instance listener; the runnables posted by conferenceJoin read it when they run, not
     * when they are posted, so it must still be set at that moment.
     *
     * Set by initialize and used without a null check by refreshMyStatus and the batch read
     * methods, so those need a successful initialize first.
     *
     * Called from posted runnables in register, requestPaginationData and searchPaginationData, so
     * it must be set before those calls post work.
     */
    protected OnMocaListener listener = null;
    /**
     * Reflects whether WRITE_EXTERNAL_STORAGE is granted, refreshed by refreshStoragePermission.
     *
     * These three flags are checked by updatePermissions, so each permission is acted on the first
     * time it is seen as granted.
     */
    private boolean storagePermission = false;
    private boolean audioPermission = false;
    private boolean contactsPermission = false;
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
     *
     * scheduleDeleteTask does nothing while this list is empty.
     *
     * Holds FCM entries that carry a non-empty payload until a scheduled task processes them.
     */
    private List<MOCA_FCM_INFO> pendingFcm = new ArrayList<>();
    private DatabaseHelper database;
    private long taskDelay = 100L;

    /**
     * When run, abandons registration with reason "giveup".
     *
     * Timeout task; rescheduleTimeout removes it before reposting, so at most one copy is ever
     * pending on the handler.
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
     *
     * Makes deactivate run its work only once per instance; the value is also written to
     * preferences.
     *
     * Restored from a stored preference in initialize; when true, no stored user is picked for
     * automatic login.
     *
     * Cleared by register and persisted under "mocatsreguout".
     */
    private boolean deactivated = false;
    protected MOCA_SCHEDULE_MEETING scheduledMeeting = new MOCA_SCHEDULE_MEETING();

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
                String payload = decodePushData(info.payload, callType);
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
            if (!session.isRegistered() || !features.initialized || !features.serverReachable) {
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
                if (!session.isRegistered() || !features.initialized || !features.serverReachable) {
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
                        if (record.status == MOCA_DIRECTION_STATUS.Queued) {
                            resendFile(record);
                        } else {
                            fetchMedia(true, record.imId, new StringBuffer());
                        }
                        break;
                    default:
                        resendMessage(true, record.imId, new StringBuffer(record.imId));
                        break;
                }
            }
        }
    };

    // acknowledges the received messages, batched per contact or group
    private Runnable ackTask = new Runnable() {
        @Override
        public void run() {
            if (!session.isRegistered() || !features.initialized || !features.serverReachable) {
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
                if (!session.isRegistered() || !features.initialized || !features.serverReachable) {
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
                if (TextUtils.isEmpty(record.gid)) {
                    // For example, a media record from contact "42" with no group gives key
                    // "mc42", and a text record in group "g7" gives "0gg7".
                    key = (media ? "m" : "0") + "c" + record.rUsername;
                } else {
                    key = (media ? "m" : "0") + "g" + record.gid;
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
                        MocaMessageBuilder.sendGroupReadReceipt(media, buffer.toString(), target);
                    } else {
                        MocaMessageBuilder.sendReadReceipt(media, buffer.toString(), target);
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
    /**
     * Guarded by its own lock when adding, because joinWhiteboard is not synchronized on this
     * instance.
     *
     * Guarded by synchronizing on the list itself rather than on this instance, so find and remove
     * do not contend with the synchronized call methods.
     */
    private List<MocaSettings.MocaWbSession> wbSessions = new ArrayList<>();
    private List<String> pendingIds = new ArrayList<>();
    private List<MOCA_CONTACT> pendingContacts = new ArrayList<>();
    private          long                 lastActivityTime;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            startTime = System.currentTimeMillis();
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
                audioRouter.routeVoiceAudio(false);
            } else {
                audioRouter.routeNoneAudio(false);
            }
        }
    };

    /**
     * Pending contacts keyed by id in first, with extra text in second; handlePendingContact
     * removes each one on first use.
     */
    protected List<Pair<String, String>>  contactPairs = new ArrayList<>();
    /**
     * Phone numbers already handled by syncContacts2 across calls.
     *
     * Usernames that keep their server-contact flag during the removal pass of syncContacts3.
     *
     * Membership in this list is what sets isAbContact when buildContactList rebuilds the
     * contacts.
     */
    private List<String>             abContactIds = new ArrayList<>();
    /**
     * When true, sendMessageList marks every message still in Sending as failed, whatever its age;
     * it is cleared after the list is delivered.
     *
     * While true, every message still Sending in the next non-empty page is marked failed; the
     * flag is cleared once such a page is processed.
     */
    private          boolean               reconnecting;
    /**
     * Stamped when sendMessageList delivers the full list to the listener.
     *
     * Compared against the current time in scheduleRefresh to choose between running pendingTask
     * at once and delaying it.
     */
    private          long                 lastMessageListTime;
    private          Runnable             delayedTask;

    /**
     * Cache filled lazily by getContact; empty means it will be reloaded from ContactTable.
     *
     * Cleared and refilled in database order by buildContactList; the sorted copy goes only to the
     * listener.
     */
    private List<MOCA_CONTACT> contacts = new ArrayList<>();
    /**
     * currentUser, currentPassword and lastLoginTime hold the group id, transaction id and
     * creation time used by addContactToGroup; currentUser starts empty, since equals is called
     * on it.
     */
    private String currentUser = "";
    private String currentPassword;
    private long lastLoginTime;
    /**
     * Reference time for scheduleRefresh's 3000 ms window.
     */
    private long startTime;
    /**
     * The task fields are always removed from the handler before being posted again, so each has
     * at most one pending copy.
     */
    private Runnable reconnectTask = refreshTask;
    /**
     * Always removed from the handler before being posted again, so at most one queued copy exists
     * at a time.
     */
    private Runnable pendingTask = () -> sendMessageList();
    private Runnable imQueueTask = resendQueuedTask;
    private Runnable transferTask = ackTask;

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
    /**
     * Starts empty; callStart treats only "2g" and "3g" as the slow-network case, so an empty or
     * unknown value takes the normal branch.
     *
     * Only "2g" and "3g" change how screenShareStart configures a call.
     *
     * Holds the last non-empty, upper-cased value passed to setConnectionType.
     */
    private static String networkType = "";
    /**
     * Posted 250 ms after each endCallCleanup, and any earlier pending post is removed first, so
     * several calls ending close together produce one run.
     */
    private Runnable cleanupTask = audioRouteTask;
    /**
     * Makes the next refreshMyStatus mark every still-Sending status as failed; that pass clears
     * it.
     */
    private boolean forceFailSending;
    protected List<Pair<String, String>> pairs;
    private Runnable runnable;

    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so tasks posted
     * through handler run on that thread; loading the class on a thread without a Looper throws.
     */
    static
    {
        state = MOCA_STATE.MOCA_STATE_IDLING;
        context = null;
        session = new MocaCommon.UserProfile();
        user = account = session;
        features = new SessionFlags();
        handler = new Handler();
        defaultVideoResolution = "240p";
    }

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
        audioPermission = PermissionUtils.check(PermissionUtils.Permission.RECORD_AUDIO);
        contactsPermission = PermissionUtils.check(PermissionUtils.Permission.READ_CONTACTS);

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
            if (message != null && !TextUtils.isEmpty(message.message)){
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        }

        // A thumbnail request is refused when the record's availability flag is set.
        if((thumbnail) && record.isUpload) {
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
                if(group == null || !group.isEnabled) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                }
            }
        }

        if(!CallRegistry.canProceed()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // Refuses when a call or transfer keyed by the same mediaId already exists, so the same
        // media is not downloaded twice at once.
        if(CallRegistry.findCall(mediaId) != null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        String fileExtension = null;

        // A DocShare needs a document extension, which is kept for setDocShare below.
        if(record.fileType == MocaCommon.MessageType.DocShare) {
            fileExtension = FileUtils.getFileExtension(record.fileName);
            if (!FileUtils.isDocumentExt(fileExtension)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

        }

        FileTransferInfo ti = new FileTransferInfo("download", record.fileName);
        ti.setKey(mediaId);
        ti.setThumbnail(thumbnail);
        ti.setFileName(record.fileName);
        ti.setExtra(record.ttl);

        String path = "";

        // Group files get a thumbnail URL from the group and encoded owner, with the encoded URL
        // as the second URL argument. Contact files pass the encoded owner there instead.
        if(!TextUtils.isEmpty(record.groupId)) {
            ti.setThumbUrl(record.groupId, ValueParser.encode(record.remoteUsername));
            path = ValueParser.encode(record.url);
            ti.setUrl(record.url, path);
        } else {
            ti.setUrl(record.url, ValueParser.encode(record.remoteUsername));
        }
        ti.setHash("none");

        // Sets the content id by type. MyStatus uses statusText plus the record id. DocShare uses
        // a slide image path per part. Any other type uses the file path, with "_thumbnail" added
        // for thumbnails.
        if(record.fileType == MocaCommon.MessageType.MyStatus) {
            ti.myStatus = true;
            ti.setContentId(session.statusText + record.fileId);

        } else if(record.fileType == MocaCommon.MessageType.DocShare) {

            // Part -1 means unspecified and becomes the first slide. For example, folder "/f/", id
            // "9" gives "/f/9slide1.png".
            if(partIndex == -1) {
                partIndex = 1;
            }
            ti.setPartIndex(partIndex);
            // The part count is copied from the record only when the transfer has none (-1) and
            // the record knows one.
            if(ti.getPartCount() == -1 && record.slideCount != -1) {
                ti.setPartCount(record.slideCount);
            }
            path = folderFor(record) + record.fileId + "slide" + partIndex + ".png";
            ti.setContentId(path);
            ti.setDocShare(fileExtension);

        } else {
            path = thumbnail ? (folderFor(record) + record.fileId + "_thumbnail") : (folderFor(record) + record.fileId);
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
     * The folder a downloaded file of this record's type is stored in: the media folder of its
     * type (ValueParser.dirForType), else the documents folder.
     */
    private static String folderFor(ContactModel.FileRecord record) {
        for (MOCA_IM_TYPE type : MOCA_IM_TYPE.values()) {
            if (type.name().equals(record.fileType.name())) {
                return ValueParser.dirForType(type);
            }
        }
        return FileUtils.getDocsPath();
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

        PreferenceStore.putString("mPrevLoginUser", loginId);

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
        session.registrationState = MocaCommon.RegistrationState.NotRegister;
        session.setLoggedIn(false);

        session.normalizeDepartment();

        // delete existing account on user switch
        List<ContactModel.AccountRecord> list = UserDatabase.getInstance().queryAllSorted(UserDatabase.Column.Time);
        if (list != null && list.size() != 0) {
            for(final ContactModel.AccountRecord record : list) {
                // Deletes every stored account whose non-blank userId differs from the new SIP
                // address. The matching account is kept before switchUser.
                if(!TextUtils.isEmpty(record.username) && !session.getSipAddress().equals(record.username)) {
                    database.deleteData(record.username);
                }
            }
        }

        database.switchUser(session);

        saveRegistration(session.contactName, session.getSipAddress());

        saveProfile();

        deactivated = false;

        PreferenceStore.putBoolean(regOutPrefKey, deactivated);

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

        String hash = ValueParser.encode(sipAddress, true);

        data = ValueParser.escape(data);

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
            record.rUsername = userId;
            record.gid = groupId;
            record.message = data;
            record.isReceived = false;

            ContactModel.logRecord(logTag + "=>sendIm", true, record);

            record.type = MOCA_IM_TYPE.Text;
            record.time = timestamp;
            record.status = (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.Queued;
            record.trackId = hash;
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
            if(!PermissionUtils.check(PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA) ) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        } else if(! PermissionUtils.check(PermissionUtils.Permission.RECORD_AUDIO) ) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if(requestTag == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if(!CallRegistry.canProceed()) {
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
            this.audioRouter.routeToneAudio(CallRegistry.count() == 0 ? true : false, false, false);
            CallSession call = CallRegistry.createConference(tag, sipAddresses, includeVideo ? "video" : "audio");
            call.setLocalAddress(session.getSipAddress());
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

        ContactModel.NotificationSettingsData record = NotificationSettingsStore.getInstance().queryByTypeAndGid(type, guid);

        if (record != null) {

            ContentValues values = record.toContentValues(input);
            NotificationSettingsStore.getInstance().update(values, type, guid);

        } else {

            record = new ContactModel.NotificationSettingsData();

            record.type = type;

            switch (type) {
                case Contact:
                case Group:
                    record.rUsernameGid = guid;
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

    /**
     * Starts an upload, or queues it while offline, and records it. It returns the transfer id, or
     * null for an invalid transfer or a failed native call. A first send adds the transfer to CallRegistry and writes a
     * file row, plus a chat row unless it is a status; avatars get only the registry entry. An
     * online resend only re-registers the transfer and returns early, so no database rows are
     * duplicated.
     */
    private String uploadFile(FileTransferInfo transfer, boolean resend)
    {
        if(!transfer.isValid())
            return null;

        // The native upload calls take the size as a string.
        String size = "" + transfer.getSize();
        String path = transfer.getPath();
        // Avatar paths are resolved through FileUtils.resolvePath before encoding; all other paths
        // are encoded as given.
        String encodedPath = ValueParser.encode(transfer.customPicture ? FileUtils.resolvePath(path) : path);
        String encodedName = ValueParser.encode(transfer.getName(true));
        String id;

        // A resent transfer or a status upload keeps its existing id
        if(resend || transfer.myStatus)
            id = transfer.getId();
        else
            id = ValueParser.generateId();

        boolean started;
        // Offline uploads skip the native call and are treated as started, so they are recorded as
        // Queued.
        if(session.isAvailable())
        {
            // Documents go through UploadDocs with their doc type; every other file uses
            // UploadFile with the same arguments.
            if(transfer.isDocument())
            {
                String docType = transfer.getDocType();
                started = sdkInterface.UploadDocs(id, transfer.getGroup(true), transfer.getContact(true), encodedName,
                                                  encodedPath, size, transfer.getExtra(), docType);
            }
            else
                started = sdkInterface.UploadFile(id, transfer.getGroup(true), transfer.getContact(true), encodedName,
                                                  encodedPath, size, transfer.getExtra());

            // A resend already has its message and file rows. It is only re-added to CallRegistry
            // when missing, and it returns the id even when the native call reported failure.
            if(resend)
            {
                if(CallRegistry.getTransfer(id) == null)
                {
                    transfer.setTime(System.currentTimeMillis());
                    CallRegistry.addTransfer(transfer);
                }

                return id;
            }
        }
        else
            started = true;  // offline: queued and sent later

        // Only transfers that started, or were queued offline, get an id, a time and a registry
        // entry. When the native call fails, null is returned and nothing is stored.
        if(started)
        {
            transfer.setId(id);
            transfer.prepare();
            transfer.setTime(System.currentTimeMillis());
            CallRegistry.addTransfer(transfer);

            // Avatar uploads stop here, with no message or file row.
            if(transfer.customPicture)
                return id;

            // Status uploads get no chat row. Other uploads are stored as Sending when online and
            // Queued when offline.
            if(!transfer.myStatus)
            {
                ContactModel.ImRecord record = new ContactModel.ImRecord();
                record.imId = id;
                record.rUsername = transfer.getContact(true);
                record.gid = transfer.getGroup(true);
                record.message = ValueParser.encode(transfer.getCaption());
                record.type = transfer.getType();
                record.status = session.isAvailable() ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.Queued;
                record.time = transfer.getTime();
                record.ttl = transfer.getExtra();
                MessageDatabase.getInstance().insertMessage(false, record);
            }

            // A file row is written for every non-avatar transfer, status uploads included.
            final ContactModel.FileRecord file = new ContactModel.FileRecord();
            file.fileId = id;
            file.remoteUsername = transfer.getContact(true);
            file.groupId = transfer.getGroup(true);
            file.fileName = transfer.getName(true);
            file.displayName = transfer.getRemoteIdOrEmpty(true);
            file.filePath = transfer.getPath();
            file.fileSize = transfer.getSize();
            file.fileType = transfer.getStatus();
            file.status = MocaCommon.TransferState.None;
            file.time = transfer.getTime();
            file.ttl = transfer.getExtra();

            // For a status, extra holds a duration added to the send time. For example, time 1000
            // and extra "5000" give expiry 6000. An unparsable extra yields -1, so the expiry
            // becomes time - 1.
            if(transfer.myStatus && !TextUtils.isEmpty(file.ttl))
                file.expireAt = transfer.getTime() + ValueParser.parseLong(file.ttl, -1L);

            FileTable.getInstance().insert(file);

            // Offline chat uploads report "queued" to the listener 50 ms later on the handler, as
            // a group callback when groupId is set and a one-to-one callback otherwise.
            if(!transfer.myStatus && !session.isAvailable())
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!TextUtils.isEmpty(file.groupId))
                            MocaImpl.this.listener.onSentGroupIM(file.groupId, file.fileId, "queued");
                        else
                            MocaImpl.this.listener.onSentIM(file.remoteUsername, file.fileId, "queued");
                    }
                }, 50L);
        }

        return started ? id : null;
    }

    /**
     * A "pstncall" payload is decoded locally and every other type goes to the native
     * PushNotificationData2. Any exception, including a null infoType, yields null.
     */
    public static String decodePushData(String data , String infoType)
    {
        String result = null;

        try
        {
            if (infoType.equals("pstncall")) {
                result = ValueParser.decode(data);
            } else {
                result = MocaSDKInterface.PushNotificationData2(data , infoType);
            }

        }
        catch(Exception e)
        {
        }

        return result;
    }

    /**
     * Joins ids with commas, for example ["a","b"] gives "a,b". The list must not be empty,
     * because deleteCharAt(-1) throws on an empty buffer.
     */
    private String joinIds(List<String> contactIds)
    {
        StringBuffer sb = new StringBuffer();
        for(String contactId : contactIds)
        {
            sb.append(contactId);
            sb.append(",");
        }

        // Drops the trailing comma left by the loop.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Rebuilds an upload from the stored file row and reuses its id, so uploadFile in resend mode
     * keeps the existing message. When no file row exists, nothing is resent.
     */
    private void resendFile(ContactModel.ImRecord record)
    {
        MOCA_IM im = new MOCA_IM(record, true);
        ContactModel.FileRecord file = FileTable.getInstance().findById(im.imId);

        if(file == null)
            return;

        im.fileInfo = new MOCA_FILE_INFO(file);
        FileTransferInfo transfer = new FileTransferInfo("upload", im.fileInfo.path);
        transfer.setId(file.fileId);

        // A group id takes precedence; the contact is used only when the record has no group.
        if(!TextUtils.isEmpty(record.gid))
            transfer.setGroup(record.gid, record.gid);
        else
            transfer.setContact(record.rUsername, record.rUsername);

        // Shared documents get a doc type derived from the file name before the upload is
        // prepared.
        if(im.type == MOCA_IM_TYPE.DocShare)
            transfer.setDocType(FileUtils.getFileExtension(im.fileInfo.name));

        transfer.prepare();
        transfer.setSize(im.fileInfo.size);
        uploadFile(transfer, true);
    }

    /**
     * Posts to the handler one of four read callbacks: media or text, group or one-to-one, the
     * group form being used whenever groupId is non-empty.
     */
    private void notifyRead(final String imId, final boolean media, final String groupId, final String contactId,
                            final boolean read)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(media)
                {
                    if(!TextUtils.isEmpty(groupId))
                        MocaImpl.this.listener.onReceivedGroupMediaRead(groupId, contactId, imId, read);
                    else
                        MocaImpl.this.listener.onReceivedMediaRead(contactId, imId, read);
                }
                else if(!TextUtils.isEmpty(groupId))
                    MocaImpl.this.listener.onReceivedGroupIMRead(groupId, contactId, imId, read);
                else
                    MocaImpl.this.listener.onReceivedIMRead(contactId, imId, read);
            }
        });
    }

    /**
     * Merges address-book entries into the contact table. Existing, non-deleted contacts get
     * changed columns updated, and contacts that are neither known nor the user's own are
     * inserted. With allowNullList set, the method also rebuilds the contact list and sends the
     * server every non-deleted, non-own contact id through addContacts.
     */
    private synchronized void syncContacts2(final String imId, boolean allowNullList, boolean forceSend, List<ContactLoader.ContactEntry> contacts)
    {
        List<String> contactIds = new ArrayList<String>();
        List<ContactModel.ContactRecord> myContactIds = null;
        if(contacts == null)
            contacts = new ArrayList<ContactLoader.ContactEntry>();

        // The contact table is read only when there are entries to compare.
        if(contacts.size() != 0)
            myContactIds = ContactTable.getInstance().getAllContacts();

        for(int x = 0; x < contacts.size(); x++)
        {
            ContactLoader.ContactEntry entry = contacts.get(x);

            // abContactIds persists between calls, so a number merged once is skipped by every
            // later sync.
            if(abContactIds.contains(entry.digits))
                continue;

            abContactIds.add(entry.digits);

            // A missing photo or the literal text "null" is stored as an empty string, so the
            // comparisons below treat both alike.
            if((entry.icon == null) || entry.icon.equals("null"))
                entry.icon = "";

            boolean insert = true;
            if(myContactIds != null)
                for(int y = 0; y < myContactIds.size(); y++)
                {
                    ContactModel.ContactRecord myContact = myContactIds.get(y);

                    // Contacts are matched by contactId equal to the phone number. A deleted match
                    // is neither updated nor re-inserted.
                    if(myContact.rUsername.equals(entry.digits))
                    {
                        insert = false;

                        if(!myContact.deleted)
                        {
                            boolean update = false;
                            ContentValues cv = new ContentValues();

                            if(ValueParser.differs(myContact.displayName, entry.title))
                            {
                                update = true;
                                cv.put(ContactTable.Column.RName.name(), entry.title);
                            }

                            if(ValueParser.differs(myContact.type, entry.type))
                            {
                                update = true;
                                cv.put(ContactTable.Column.Type.name(), entry.type);
                            }

                            if(ValueParser.differs(myContact.email, entry.extra))
                            {
                                update = true;
                                cv.put(ContactTable.Column.Email.name(), entry.extra);
                            }

                            // A picture change is written locally but does not set update, so on
                            // its own it never triggers updateContact.
                            if(ValueParser.differs(myContact.picture, entry.icon))
                                cv.put(ContactTable.Column.Picture.name(), entry.icon);

                            if(cv.size() != 0)
                                ContactTable.getInstance().updateContact(cv, entry.digits);

                            // Changes are pushed only for managed contacts, either when name, type
                            // or email changed or when forceSend is set.
                            if((forceSend || update) && myContact.isServerContact)
                                updateContact(null, entry.digits, entry.title,
                                              entry.type, entry.extra);

                            // Unregistered, non-own contacts are collected for addContacts without
                            // duplicates.
                            if(allowNullList && (myContact.state == MocaCommon.RegistrationState.NotRegister)
                               && !isOwnId(myContact.rUsername) && !contactIds
                                .contains(myContact.rUsername))
                                contactIds.add(myContact.rUsername);
                        }

                        break;
                    }
                }

            if(insert && !isOwnId(entry.digits))
            {
                ContactModel.ContactRecord newContact = new ContactModel.ContactRecord();
                newContact.rUsername = entry.digits;
                newContact.displayName = entry.title;
                newContact.picture = entry.icon;
                newContact.type = entry.type;
                ContactTable.getInstance().insertContact(false, newContact);

                if(allowNullList && !isOwnId(newContact.rUsername) && !contactIds.contains(newContact.rUsername))
                    contactIds.add(newContact.rUsername);
            }
        }

        // Posted to the handler, so the list is rebuilt after the current handler message
        // completes rather than inside this synchronized block.
        if(allowNullList)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    MocaImpl.this.buildContactList(false, true);
                }
            });

        // Final id set: every non-deleted, non-own contact is added. Ids of deleted contacts are
        // removed even if collected above, so a number re-found in the address book but deleted in
        // the table is not sent.
        if(allowNullList)
        {
            List<ContactModel.ContactRecord> contactRecords = ContactTable.getInstance().getAllContacts();

            if(contactRecords != null)
                for(int y = 0; y < contactRecords.size(); y++)
                {
                    ContactModel.ContactRecord contactRecord = contactRecords.get(y);

                    if(contactRecord.deleted)
                        contactIds.remove(contactRecord.rUsername);
                    else if(!isOwnId(contactRecord.rUsername) && !contactIds
                            .contains(contactRecord.rUsername))
                        contactIds.add(contactRecord.rUsername);
                }

            // Called even when the list is empty.
            addContacts(imId, contactIds);
        }
    }

    /**
     * Checks, in order: activated and available state, a non-empty contact, the permissions the
     * callId needs, CallRegistry.canStart for mediaId, and that the contact is not disabled. A
     * callId containing "video" needs microphone and camera, "audio" needs the microphone, and any
     * other callId skips the permission check. callId must be non-null.
     */
    private MOCA_STATUS_CODE canSendMedia(String contactId, String mediaId, String callId)
    {
        if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable())
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;

        if(TextUtils.isEmpty(contactId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if(callId.contains("video"))
        {
            if(!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA))
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        else if(callId.contains("audio"))
        {
            if(!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO))
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if(!CallRegistry.canProceed(mediaId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if(ContactTable.getInstance().isDisabledOrIab(contactId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Re-sends a stored message through sendIM or sendGroupIM after decoding it if needed. On
     * success, updateTime keeps the record, restamps its time and reports "sending" after 100 ms.
     * Otherwise the old record is deleted and the listener is told it was deleted.
     */
    private MOCA_STATUS_CODE resendMessage(boolean updateTime, String imId, StringBuffer buffer)
    {
        final ContactModel.ImRecord record = MessageDatabase.getInstance().getMessage(imId);

        if(record == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        String message;
        if(record.isCompressed)
            message = ValueParser.transform(false, record.message);
        else
            message = record.message;

        MOCA_STATUS_CODE code;
        if(!TextUtils.isEmpty(record.gid))
            code = sendGroupIM(message, record.gid, record.trackId, buffer);
        else
            code = sendIM(message, record.rUsername, record.trackId, buffer);

        if(code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            if(updateTime)
            {
                ContentValues cv = new ContentValues();
                cv.put(MessageDatabase.Column.Time.name(), System.currentTimeMillis());
                MessageDatabase.getInstance().updateMessage(cv, imId);

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!TextUtils.isEmpty(record.gid))
                            MocaImpl.this.listener.onSentGroupIM(record.gid, record.imId, "sending");
                        else
                            MocaImpl.this.listener.onSentIM(record.rUsername, record.imId, "sending");
                    }
                }, 100L);
            }
            else
            {
                MessageDatabase.getInstance().deleteMessage(record.imId);

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!TextUtils.isEmpty(record.gid))
                            MocaImpl.this.listener.onReceivedGroupDeleteIM(record.gid, record.imId, true);
                        else
                            MocaImpl.this.listener.onReceivedDeleteIM(record.rUsername, record.imId, true);
                    }
                });
            }
        }

        return code;
    }

    /**
     * Context must be an Activity, since it is cast unconditionally. On the main thread the toast
     * is shown directly; any other thread posts it to the handler.
     */
    protected static void showToast(final String message)
    {
        if(TextUtils.isEmpty(message) || (context == null) || ((Activity) context).isFinishing()
           || ((Activity) context).isDestroyed())
            return;

        if(Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        else
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(MocaImpl.context, message, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * With set true, it creates the recorder and player, fetches the video callback, registers all
     * three with the native layer, and gives MocaVideoManager the shared context and handler. With
     * set false, it calls Destructor before dropping the references.
     */
    private void setMediaInterfaces(boolean set)
    {
        if(set)
        {
            audioRecorder = new MocaAudioRecorderImpl();
            audioPlayer = new MocaAudioPlayerImpl();
            videoCallback = MocaVideoManager.getVideoCallback();

            sdkInterface.SetInterfaceObjects(audioRecorder, audioPlayer, videoCallback);
            MocaVideoManager.setContext(context);
            MocaVideoManager.setHandler(handler);
        }
        else
        {
            sdkInterface.Destructor();
            audioRecorder = null;
            audioPlayer = null;
            videoCallback = null;
        }
    }

    /**
     * Returns either a MOCA_STATUS_CODE or a FileRecord, so callers must check the type. The file
     * must exist, not be Failed, and be sendable. Non-internal callers also need a group file.
     */
    private Object getMessageForSend(String messageId, boolean internal)
    {
        if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable() || !features.recording)
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;

        if(TextUtils.isEmpty(messageId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        ContactModel.FileRecord file = FileTable.getInstance().findById(messageId);

        if((file == null) || (file.status == MocaCommon.TransferState.Failed) || (file.fileType != MocaCommon.MessageType.DocShare))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if(!internal && TextUtils.isEmpty(file.groupId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        return file;
    }

    /**
     * A delay of zero or less only cancels the pending task.
     */
    private void rescheduleTimeout(long delay)
    {
        handler.removeCallbacks(giveUpTask);

        if(delay > 0)
            handler.postDelayed(giveUpTask, delay);
    }

    /**
     * Gives up what is left of the registration after the engine was deactivated: the calls still
     * held are ended and the listener is told the network is gone, with reason as the text.
     */
    private void stopRegistration(String reason)
    {
        endActiveCalls(reason);
        listener.onNetworkStatus(false, reason);
    }

    /**
     * Shows the stored contact list and, while the session is available, asks the server for the
     * contacts' presence; its answer rebuilds the list again (ResponseHandler).
     */
    protected void refreshPresence(boolean offline, boolean notify)
    {
        buildContactList(offline, notify);

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable())
            MocaMessageBuilder.getContactsPresence();
    }

    /**
     * One round of the background work: queued messages are sent again and received ones are
     * acknowledged.
     */
    protected void runPeriodicCheck()
    {
        resendQueuedTask.run();
        ackTask.run();
    }

    /**
     * The encrypted database needs the SQLCipher libraries; loadNativeLibs loads them at most once
     * per process.
     */
    private void prepareDatabase()
    {
        loadNativeLibs();
    }

    /**
     * Ids containing "@" are compared with the SIP address, and all other ids with userId. For
     * example, "123@host" matches only when getSipAddress returns exactly that string.
     */
    protected static boolean isOwnId(String contactId)
    {
        if(session == null || contactId == null)
            return false;

        return contactId.equals(contactId.contains("@") ? session.getSipAddress() : session.email);
    }

    /**
     * For every registered call, cleanup runs first, then the native end call. Established calls
     * end as conferences and others as plain calls, and the listener is notified synchronously on
     * the calling thread.
     */
    private void endActiveCalls(String calleeId)
    {
        List<String> list = CallRegistry.allIds();
        String id;

        for(int i = 0; i < list.size(); i++)
        {
            id = list.get(i);
            CallSession call = CallRegistry.getCall(id);

            if(call != null)
            {
                endCallCleanup(id, true);

                if(call.isEstablished())
                {
                    sdkInterface.ConferenceEnd(id, false, true);
                    listener.onReceivedConferenceEnded(id);
                }
                else
                {
                    sdkInterface.CallEnd(id, "");
                    listener.onReceivedCallEnd(id);
                }
            }
        }
    }

    /**
     * Always sets INITED. It reports failure only when error is true and setState is false; any
     * other combination reports OK with the current user.
     */
    private void notifyInitialized(boolean setState, boolean error)
    {
        state = MOCA_STATE.MOCA_STATE_INITED;
        MOCA_LOGIN_USER user = session != null ? new MOCA_LOGIN_USER(session) : null;

        if(error && !setState)
            listener.onInitialized(MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED, user);
        else
            listener.onInitialized(MOCA_STATUS_CODE.MOCA_STATUS_OK, user);
    }

    /**
     * Allowed only while CONNECTED. It re-registers with the stored account, which must exist,
     * have a password, and not be UnRegistered.
     */
    private synchronized MOCA_STATUS_CODE reregister(String userKey)
    {
        if(state != MOCA_STATE.MOCA_STATE_CONNECTED)
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;

        if(TextUtils.isEmpty(userKey))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        ContactModel.AccountRecord record = UserDatabase.getInstance().findByUsername(userKey);

        if(record == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if(TextUtils.isEmpty(record.password) || (record.state == MocaCommon.RegistrationState.UnRegister))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        return register(false, record.username, record.password, record.deviceName);
    }

    /**
     * With forceSety set, it asks the server for a contact sync: a partial sync when a previous
     * sync exists and partial is set, otherwise a full sync. Without forceSety, it only resends
     * group contacts, rebuilds the list locally, and returns OPERATIONFAILED.
     */
    private synchronized MOCA_STATUS_CODE checkSyncStatus(boolean partial, boolean forceSety)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if(forceSety)
        {
            if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable())
                return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;

            long sync = System.currentTimeMillis() - session.getSyncTimestamp(false);
            long delta = System.currentTimeMillis() - session.registerTime;
            // For example, with a sync 10 s ago or a registration 10 s ago, nothing is sent and
            // OPERATIONFAILED is returned. A timestamp of -1 makes sync very large, so it never
            // blocks.
            if(sync < 15000 || delta < 15000)
                return result;  // at most one sync request every 15 seconds

            String updateDate = "";
            if((session.getSyncTimestamp(false) != -1) && partial) // partial
            {
                String lastSyncUpdate = ValueParser.defaultFormat.format(new Date(ValueParser.normalizeGmt(session.getSyncTimestamp(true))));
                result = MocaMessageBuilder.sendContactsSync(true, lastSyncUpdate);
            }
            else // full
            {
                // A full sync sends an empty date when no previous sync time is known.
                if(session.getSyncTimestamp(true) != -1)
                    updateDate = ValueParser.defaultFormat.format(new Date(ValueParser.normalizeGmt(session.getSyncTimestamp(true))));
                result = MocaMessageBuilder.sendContactsSync(false, updateDate);
            }

            // A successful request restamps registerTime, which starts the next 15-second window.
            if(result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                session.registerTime = System.currentTimeMillis();
        }
        else
        {
            sendGroupContacts();
            buildContactList(false, true);
        }

        return result;
    }

    /**
     * Writes both values to the package-named private preferences with a synchronous commit.
     */
    private void saveRegistration(String refID, String registration)
    {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(),
                                                                  Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mocatsregu", registration);
        editor.putString("mocatsreguid", refID);
        editor.commit();
    }

    /**
     * An "im" with autoReconnect is allowed in every state except IDLING; everything else needs
     * ACTIVATED and an available session. An id with an active call passes. Otherwise the id must
     * name an enabled, non-deleted group whose members include the user's SIP address, so a plain
     * contact without an active call fails. callId must be non-null.
     */
    private MOCA_STATUS_CODE checkSendPermission(String contactId, String callId)
    {
        if(session.autoReconnect && callId.equals("im"))
        {
            if(state == MOCA_STATE.MOCA_STATE_IDLING)
                return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        else
        {
            if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable())
                return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

        if(TextUtils.isEmpty(contactId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if(CallRegistry.isEstablishedCall(contactId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;

        ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(contactId);

        if((group != null) && (!group.isDeleted) && (group.isEnabled))
        {
            List<String> members = MemberTable.getInstance().getUsernames(contactId);

            if((members != null) && (members.contains(session.getSipAddress())))
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            else
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
    }

    /**
     * Reloads a stored message, decodes and decompresses it, attaches its file info, and delivers
     * it to the listener again as a received group or one-to-one message.
     */
    private void reInsertOnReSent(String imId)
    {
        ContactModel.ImRecord record = MessageDatabase.getInstance().getMessage(imId);

        if(record == null)
            return;

        if(record.isCompressed)
            ContactModel.decompress(logTag + "->reInsertOnReSent", true, record);

        MOCA_IM im = new MOCA_IM(record, true);

        if(im.isCompressed)
        {
            im.isCompressed = false;
            im.message = ValueParser.transform(false, im.message);
        }

        im.fileInfo = MOCA_FILE_INFO.get(im.imId, im.type, false);

        if(!TextUtils.isEmpty(record.gid))
            listener.onReceivedGroupIM(record.gid, imId, im);
        else
            listener.onReceivedIM(record.rUsername, imId, im);
    }

    /**
     * The permission flag is refreshed before storage is initialised with the app id and files
     * path.
     */
    private void refreshStoragePermission()
    {
        storagePermission = PermissionUtils.hasPermissions(PermissionUtils.Permission.WRITE_EXTERNAL_STORAGE);

        FileUtils.initStorage(appId, filesDirPath);
    }

    /**
     * The flag is set before loading, so a failed load is not retried. The bundled loader is tried
     * first and System.loadLibrary is the fallback; the database libraries load in the same pass.
     * Later calls only log false.
     */
    private void loadNativeLibs()
    {
        boolean result = false;
        if(!nativeLibsLoaded)
        {
            nativeLibsLoaded = true;

            String path = context.getFilesDir().getAbsolutePath();
            result = NativeLibLoader.loadNativeLibrary(context, path, "Xobo");

            if(!result)
                System.loadLibrary("Xobo");

            SQLiteDatabase.loadLibs(context);  // also load SQLCipher
        }

        Log.v(logTag, "loadLib " + result);
    }

    private String getStoredRegistration()
    {
        return PreferenceStore.getString("mocatsregu", null);
    }

    private void clearStoredRegistration()
    {
        PreferenceStore.remove("mocatsregu");
    }

    /**
     * Returns the stored id, or else the device id, which is saved when non-empty. It can return
     * null or empty when neither is available.
     */
    private String getRegistrationId()
    {
        String regIdentifier = PreferenceStore.getString("mocatsreguid", null);

        if(TextUtils.isEmpty(regIdentifier))
        {
            regIdentifier = ValueParser.androidId(context);

            if(!TextUtils.isEmpty(regIdentifier))
            {
                SharedPreferences settings = context.getSharedPreferences(context.getPackageName(),
                                                                          Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("mocatsreguid", regIdentifier);
                editor.commit();
            }
        }

        return regIdentifier;
    }

    private void unused()
    {
    }

    /**
     * Once initialized, it only replays the last pagination request with an "auto" id and returns.
     * Otherwise it delivers every non-hidden stored message, then clears reconnecting and stamps
     * lastMessageListTime.
     */
    private void sendMessageList()
    {
        if(initialized)
        {
            if(!TextUtils.isEmpty(paginationRequest.type))
                requestPaginationData("auto" + System.currentTimeMillis(),
                                      paginationRequest.fromIndex, paginationRequest.limit,
                                      paginationRequest.type, paginationRequest.user);

            return;
        }

        List<MOCA_IM> messageList = new ArrayList<MOCA_IM>();
        List<ContactModel.ImRecord> databaseRecord = MessageDatabase.getInstance().getAllMessages();

        if((databaseRecord != null) && (databaseRecord.size() != 0))
        {
            for(ContactModel.ImRecord record : databaseRecord)
            {
                if(record.isHidden())
                    continue;

                boolean recheck = true;
                MOCA_IM im = new MOCA_IM(record, true);

                // Messages stuck in Sending are marked as failed
                if((im.status == MOCA_DIRECTION_STATUS.Sending) && (reconnecting || (System.currentTimeMillis() - im.time > 15000)))
                {
                    im.status = MOCA_DIRECTION_STATUS.UiFailed;
                    ContentValues cv = new ContentValues();
                    cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());

                    MessageDatabase.getInstance().updateMessage(cv, im.imId);
                }
                else
                    recheck = false;

                im.fileInfo = MOCA_FILE_INFO.get(im.imId, im.type, recheck);
                messageList.add(im);
            }
        }

        reconnecting = false;
        lastMessageListTime = System.currentTimeMillis();
        listener.onMessageList(messageList);
    }

    /**
     * Always calls the listener, with an empty list when nothing is muted.
     */
    private void sendMutedContacts()
    {
        List<String> list = new ArrayList<String>();
        List<ContactModel.MyStatusRecord> items = MessageTable.getInstance().getMuted();

        if((items != null) && (items.size() != 0))
            for(ContactModel.MyStatusRecord item : items)
                list.add(item.remoteUsername);

        listener.onMyStatusMutedContacts(list);
    }

    protected long getLastActivityTime()
    {
        return lastActivityTime;
    }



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
        if (!group.isEnabled && !local) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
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
        if (!record.isUpload || record.status != MocaCommon.TransferState.Failed) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        // These logEvent calls record, under one mediaId, the start, the send result and the
        // deletion of the old entry.
        CallRegistry.logEvent("init", mediaId, null);
        if (record.fileType == MocaCommon.MessageType.DocShare) {
            if (!TextUtils.isEmpty(record.groupId)) {
                status = sendDocumentToGroup(record.groupId, imId, record.filePath, record.fileName);
            } else {
                status = sendDocumentToContact(record.remoteUsername, imId, record.filePath, record.fileName);
            }
        } else {
            if (!TextUtils.isEmpty(record.groupId)) {
                status = sendFileToGroup(record.groupId, imId, record.filePath, record.fileName);
            } else {
                status = sendFileToContact(record.remoteUsername, imId, record.filePath, record.fileName);
            }
        }
        CallRegistry.logEvent("get_media", mediaId, "" + imId);
        // Old entries are kept when the send failed or when imId still equals the original record
        // id, so a resend that reuses the id deletes nothing.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK
                && (imId == null || !imId.toString().equals(record.fileId))) {
            CallRegistry.logEvent("del_old", mediaId, "" + imId);
            FileTable.getInstance().deleteById(record.fileId);
            ContactModel.ImRecord record1 = MessageDatabase.getInstance().getMessage(record.fileId);
            if (record1 != null) {
                MessageDatabase.getInstance().deleteMessage(record.fileId);
                if (!TextUtils.isEmpty(record1.gid)) {
                    listener.onReceivedGroupDeleteIM(record1.gid, record1.imId, true);
                } else {
                    listener.onReceivedDeleteIM(record1.rUsername, record1.imId, true);
                }
                if (toggle && imId != null) {
                    reInsertOnReSent(imId.toString());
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
        ContactModel.NotificationSettingsData settings = NotificationSettingsStore.getInstance().queryByTypeAndGid(scope, value);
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
        if (record == null || record.blocked || record.deleted) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(groupId);
        String userName = "group-name";
        if (group != null) {
            userName = group.name;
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
                    if (c.state == MocaCommon.RegistrationState.NotRegister) {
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
            String username = list1.get(i);
            boolean newC = true;
            if (list != null && list.size() != 0) {
                ContactModel.ContactRecord record = null;
                for (ContactModel.ContactRecord c : list) {
                    if (c.rUsername.equals(username)) {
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
                    if (!record.isServerContact) {
                        values.put(ContactTable.Column.IsServerContact.name(),
                                true);
                    }
                    if (record.state != MocaCommon.RegistrationState.Registered) {
                        ++added;
                        values.put(ContactTable.Column.State.name(),
                                MocaCommon.RegistrationState.Registered.ordinal());
                        newC = false;
                    }
                    // Clearing only the deleted or server flag writes the row but does not raise
                    // added, so it alone does not rebuild the contact list.
                    if (values.size() != 0) {
                        ContactTable.getInstance().updateContact(values, username);
                    }
                }
            }
            if (newC) {
                ++added;
                ContactModel.ContactRecord contact = new ContactModel.ContactRecord();
                contact.rUsername = username;
                contact.displayName = username;
                contact.type = "Mobile";
                contact.state = MocaCommon.RegistrationState.Registered;
                ContactTable.getInstance().insertContact(false, contact);
            }
        }
        // Re-read after the inserts so the removal pass also sees rows added above.
        list = ContactTable.getInstance().getAllContacts();
        int removed = 0;
        if (list != null && list.size() != 0) {
            for (int i = list2.size() - 1; i >= 0; i--) {
                String username = list2.get(i);
                for (ContactModel.ContactRecord c : list) {
                    if (c.rUsername.equals(username)) {
                        ContentValues values = new ContentValues();
                        // A server contact not in abContactIds loses its server flag and is
                        // deleted, and counts as removed; contacts in abContactIds keep the flag
                        // but are still marked NotRegistered.
                        if (c.isServerContact && !abContactIds.contains(c.rUsername)) {
                            values.put(ContactTable.Column.IsServerContact.name(), false);
                            ++removed;
                            deleteContact(c.rUsername);
                        }
                        if (c.state != MocaCommon.RegistrationState.NotRegister) {
                            values.put(ContactTable.Column.State.name(), MocaCommon.RegistrationState.NotRegister.ordinal());
                        }
                        ContactTable.getInstance().updateContact(values, username);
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
                    if (fx.isUpload && fx.expireAt <= time
                            || time >= fx.expireAt && fx.fileType != MocaCommon.MessageType.MyStatus && !fx.isDeleted) {
                        MocaMessageBuilder.sendDeleteIm(fx.fileId, fx.remoteUsername, fx.groupId, fx.isUpload);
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
                    if (time < im.expireAt) continue;
                    if ((im.type == MOCA_IM_TYPE.UiInfo) || im.isStarred) continue;
                    MocaMessageBuilder.sendDeleteIm(im.imId, im.rUsername, im.gid, !im.isReceived);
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
                    if (fx.isDeleted) continue;
                    // A future due time schedules an auto-delete for later; a past one deletes at
                    // once with the first flag false.
                    long delay = fx.expireAt - System.currentTimeMillis();
                    final ContactModel.FileRecord fx1 = fx;
                    if (delay > 0) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                callback.doAutoDelete(true, fx1.fileId, fx1.filePath);
                            }
                        }, delay);
                    } else {
                        callback.doAutoDelete(false, fx.fileId, fx.filePath);
                        // The file on disk is removed only for inactive records or when its path
                        // contains the record id.
                        if (!fx.isUpload || fx.filePath.contains(fx.fileId)) {
                            FileUtils.deleteFile(fx.filePath);
                        }
                    }
                }
            }
            List<ContactModel.ImRecord> list2 = MessageDatabase.getInstance().getExpiringMessages();
            if (list2 != null && list2.size() != 0) {
                for (ContactModel.ImRecord im : list2) {
                    if ((im.type == MOCA_IM_TYPE.UiInfo)) continue;
                    long delay = im.expireAt - System.currentTimeMillis();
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
            record.rUsername = id;
            record.displayName = id;
            record.type = "Mobile";
            record.state = MocaCommon.RegistrationState.Registered;
            record.did = p.second;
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

        if (CallRegistry.allIds().size() != 0) {
            rescheduleTimeout(activate ? -1 : 60000);
        }
        features.recording = false;
        return signal;
    }

    /**
     * Records what the engine reports about the network: initialized is false only when the
     * server certificate failed, reachable tells whether the network is up. Together with a
     * registered session they let the resend and acknowledgement tasks run.
     */
    protected void setNetworkState(boolean initialized, boolean reachable) {
        features.initialized = initialized;
        features.serverReachable = reachable;
    }

    /**
     * The server accepted the account (register answered): the profile is marked activated.
     */
    protected void setActivated(boolean activated) {
        session.activated = activated;
    }

    /**
     * The server confirmed the login: the user is logged in, the features that need a logged-in
     * session (recording flag) are on, and the login is completed online, which reports it to the
     * listener, sends what is queued and syncs the contacts.
     */
    protected void setRegistered(boolean registered) {
        session.setLoggedIn(registered);
        features.recording = registered;
        if (registered) {
            onLoginComplete(true);
        }
    }



    /**
     * Rejects a conference invitation. The remote address is sent as the contact only when the
     * call is not remote-muted and the address is non-empty; otherwise an empty string is sent.
     * Only when sdkInterface accepts the rejection is the call marked "reject" and its video and
     * registry entry torn down. An unknown connection id and a refused rejection both return
     * OPERATIONFAILED.
     */
    protected synchronized MOCA_STATUS_CODE rejectConference(String connectionId, boolean pstnDial, String reason) {

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            CallSession callInfo = CallRegistry.getCall(connectionId);

            if(callInfo != null) {

                String contactId = "";

                if(!callInfo.remoteMuted && !TextUtils.isEmpty(callInfo.getRemoteAddress())) {
                    contactId = callInfo.getRemoteAddress();
                }

                if(sdkInterface.ConferenceReject(connectionId, contactId, reason)) {

                    callInfo.setStateFromString("reject");
                    endCallCleanup(connectionId, pstnDial);

                    return MOCA_STATUS_CODE.MOCA_STATUS_OK;
                }
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
    }


    /**
     * Scans entries in order and tests id, then user, on each entry, so the first entry matching
     * either key wins. With entries [A(id=1,user=u), B(id=2)], calling find("2","u") returns A. A
     * null key is never compared, and the result is null when nothing matches.
     */
    protected MocaSettings.MocaWbSession findWbSession(String id, String user) {

        synchronized (wbSessions) {

            for (int i = 0; i < wbSessions.size(); i++) {

                MocaSettings.MocaWbSession session = wbSessions.get(i);

                if (id != null && session.id.equals(id)) {
                    return session;
                } else if (user != null && session.user.equals(user)) {
                    return session;
                }
            }

            return null;
        }
    }


    /**
     * Prefers the stored registration. When that is empty it falls back to the username of the
     * first account in the Time-sorted list. It re-registers only when the chosen value passes
     * ValueParser.isValidId, so an empty table or an invalid id does nothing.
     */
    protected void loadRecentContact() {

        String recentContact = MocaImpl.this.getStoredRegistration();

        if(TextUtils.isEmpty(recentContact)) {

            List<ContactModel.AccountRecord> accounts = UserDatabase.getInstance().queryAllSorted(UserDatabase.Column.Time);

            if(accounts != null && accounts.size() != 0) {
                recentContact = accounts.get(0).username;
            }
        }

        if(!TextUtils.isEmpty(recentContact) && recentContact.contains("@")) {
            MocaImpl.this.reregister(recentContact);
        }
    }


    /**
     * Cancels any queued pendingTask first; when maxDelay is zero or negative, that cancellation
     * is all that happens. Otherwise, if the last activity was more than 3 seconds ago, the task
     * runs as soon as possible. For example, with activity 5000 ms ago the task is posted at once,
     * while with activity 1000 ms ago and maxDelay 2000 it runs after 2000 ms.
     */
    protected void scheduleRefresh(long maxDelay) {

        handler.removeCallbacks(pendingTask);

        if(maxDelay > 0) {

            long millis = System.currentTimeMillis() - lastMessageListTime;

            if(millis > 3 * DateUtils.SECOND_IN_MILLIS) {
                handler.post(pendingTask);
            } else {
                handler.postDelayed(pendingTask, maxDelay);
            }
        }
    }


    /**
     * The video listener is detached before stopVideo, so stopping the video does not report back
     * to the old listener. The manager and the call are then removed from their registries, so
     * later lookups by this id return null.
     */
    protected void endCallCleanup(final String contactId, boolean delay) {

        MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

        if(videoManager != null){

            videoManager.setListener((OnMocaVideoListener) null);
            videoManager.stopVideo(true, true);
        }

        MocaVideoManager.removeInstance(contactId);

        CallRegistry.removeCall(contactId);

        handler.removeCallbacks(cleanupTask);
        handler.postDelayed(cleanupTask, 250L);
    }


    /**
     * Empties the address-book id list, then resyncs contacts through syncContacts2 with "-1" and
     * no callback.
     */
    protected synchronized void resetAbList(boolean providerMode, boolean retainOld) {

        abContactIds.clear();
        abContactIds.clear();

        syncContacts2("-1", providerMode, false, null);
    }


    /**
     * Blocking is refused for an empty property and for the user's own id. The inactive case
     * returns INVALIDSTATE here, not NOT_ACTIVATED as the call methods do. The result is whatever
     * MocaMessageBuilder.setBlocked reports.
     */
    @Override
    public synchronized MOCA_STATUS_CODE blockContact(String property) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if (TextUtils.isEmpty(property)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else if (isOwnId(property)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            return MocaMessageBuilder.blockContact(property, true);

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
    }


    /**
     * Uses the same first-match rule as findWbSession and removes only that one entry. It returns
     * right after removing, so the index shift never affects the loop; nothing happens when no
     * entry matches.
     */
    protected void removeWbSession(String id, String user) {

        synchronized (wbSessions) {

            for (int i = 0; i < wbSessions.size(); i++) {

                MocaSettings.MocaWbSession session = wbSessions.get(i);

                if (id != null && session.id.equals(id)) {
                    wbSessions.remove(session);
                    return;
                } else if (user != null && session.user.equals(user)) {
                    wbSessions.remove(session);
                    return;
                }
            }
        }
    }


    /**
     * Rebuilds the contacts field from every ContactTable record, skipping hidden records and the
     * user's own id. Each contact gets its group ids, its picture path, its address-book flag and,
     * when in group chat or when the session is unavailable, a forced "Offline" presence. The
     * listener receives a sorted copy plus an empty removal list, and only when notify is true; in
     * that case listener must be set.
     */
    protected void buildContactList(boolean isGroupChat, boolean notify) {

        List<MOCA_CONTACT> contactList = new ArrayList<>();
        List<MOCA_CONTACT> removalList = new ArrayList<>();
        List<ContactModel.ContactRecord> records = ContactTable.getInstance().getAllContacts();

        contacts.clear();

        if (records != null && records.size() != 0) {

            for (ContactModel.ContactRecord record : records) {

                if (record.deleted) {continue;}

                if(isOwnId(record.rUsername)) {continue;}

                MOCA_CONTACT contact = new MOCA_CONTACT(record);
                contact.groupIds = MemberTable.getInstance().getGroupIds(record.rUsername);

                String picturePath;

                // the picture path is only looked up for contacts that are not blocked either way
                if(!contact.isBlocked && !contact.iAmBlocked && FileUtils.isReadableFile(picturePath = FileUtils.getCustomPicBPath(record.rUsername, true))) {
                    // Because of short-circuit evaluation, the picture path is computed only when
                    // both block flags are false; any other case, or an unreadable file, leaves
                    // the path null.
                    contact.downloadPath = picturePath;
                } else {
                    contact.downloadPath = null;
                }

                contact.isAbContact = abContactIds.contains(record.rUsername);

                if(isGroupChat || !session.isAvailable()) {
                    contact.presence = "Offline";
                }

                contactList.add(contact);
                contacts.add(contact);
            }

            MessageSorter.sortContacts(contactList);
        }

        if (notify) {
            listener.onContactList(contactList, removalList);
        }
    }


    protected boolean isReady() {
        return deactivated;
    }

    /**
     * Accepts only a call still in CallState.Request. An MO2RX transfer is not accepted
     * directly: its incoming timeouts are cleared and it is marked MO2ACCEPT. A new call is then
     * started through callStart on the same id, and the token becomes MO2STARTED if that succeeds.
     * For other calls, extra and contact are assembled from the transfer record, the ringing flag
     * and the outgoing flag, and then passed to CallAccept.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callAccept(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallSession callInfo = CallRegistry.getCall(contactId);

            if(callInfo == null || callInfo.getState() != CallState.Request) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            String extra = "";
            String contact = "";

            if(callInfo.contactRecord != null) {

                if(callInfo.isTransferType("MO2RX")) {

                    callback.removeIncomingCallTimeout(contactId);
                    callback.removeIncomingCallTimeout(callInfo.contactRecord.displayName);

                    callInfo.contactRecord.token = "MO2ACCEPT";

                    StringBuffer buffer = new StringBuffer(contactId);

                    // The buffer already holds contactId, so callStart reuses this id and, seeing
                    // MO2ACCEPT, sends it as a transfer with the recorded displayName as refer
                    // type.
                    MOCA_STATUS_CODE statusCode = callStart(callInfo.getRemoteAddress(), buffer, callInfo.supportsVideo(), "normal");

                    if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        callInfo.contactRecord.token = "MO2STARTED";
                    }

                    return statusCode;
                }

                extra = callInfo.getTransferKind();

                if(!TextUtils.isEmpty(callInfo.contactRecord.uri)) {
                    contact = callInfo.contactRecord.uri;
                }

            } else if(callInfo.ringing) {
                // Used only when there is no transfer record; the outgoing branch below may still
                // prefix this value.
                extra = "pushcall::" + callInfo.referType;
            }

            if(callInfo.outgoing) {

                // The prefix goes before whatever was built above. For example, a ringing outgoing
                // call with referType "x" sends "pstncallpushcall::x", and a set displayName
                // replaces any transfer uri as the contact.
                extra = "pstncall" + extra;

                if(!TextUtils.isEmpty(callInfo.displayName)) {
                    contact = "privateip::" + callInfo.displayName;
                }
            }

            if(sdkInterface.CallAccept(callInfo.getRemoteAddress(), contactId, callInfo.supportsVideo(), extra, contact)) {

                callback.removeIncomingCallTimeout(contactId);
                // After a successful accept, the incoming timeout is removed and the connecting
                // timeout is set to false before the state changes to "accept".
                callback.setConnectingCallTimeout(contactId, false);

                callInfo.setStateFromString("accept");

                MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

                // The chat is opened unless a video manager exists and is in preview mode.
                if(videoManager == null || !videoManager.isPreviewMode()) {
                    MocaImpl.this.openChat(contactId,  callInfo.supportsVideo(),true);
                }

                // Posted rather than called directly, so the listener runs later on the handler's
                // thread, outside this synchronized method.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceivedCallAccepted(contactId);
                    }
                });

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Needs both audio and camera permissions, and an active call that does not already carry
     * video. Otherwise it fails before contacting sdkInterface.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callAddVideo(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallSession callInfo = CallRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive() || callInfo.supportsVideo()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallAddRemoveVideo(contactId, true)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    @Override
    public synchronized MOCA_STATUS_CODE callEnd(String contactId) {
        // All checks and teardown are done by endCall; the reason passed is empty.
        return endCall(contactId, "");
    }


    /**
     * Only an active call can be held. After the hold succeeds, the local video is mirrored and
     * the camera stopped; callUnhold reverses only the mirroring.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callHold(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallSession callInfo = CallRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallHold(contactId, true)) {

                MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

                if(videoManager != null) {
                    videoManager.setMirrored(true);
                    videoManager.stopCamera();
                }

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * Same gate and active-call check as hold; success depends only on CallMute.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callMute(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallSession callInfo = CallRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallMute(contactId, true)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * Checks media permission through canSendMedia and skips the activation gate used elsewhere.
     * It generates a fresh id and registers a "preinit" call stamped with the current time, and it
     * writes the new id to the caller's buffer only on success. A later callStart with that id
     * finds the call, whose timestamp is not -1, and starts it with kind "preinit".
     */
    @Override
    public synchronized MOCA_STATUS_CODE callPreRequest(String internalId, StringBuffer contactId, boolean useVideo, String receivedKind) {

        MOCA_STATUS_CODE statusCode = canSendMedia(internalId, contactId.toString(), useVideo ? "video" : "audio");

        if(statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return statusCode;
        }

        String contact = ValueParser.generateId();

        if (sdkInterface.CallPreRequest(internalId, contact, useVideo)) {

            // The count is read before createCall, so activeCalls == 0 means this will be the
            // first call, and that is passed on to the tone routing.
            int activeCalls = CallRegistry.getCallCount();

            audioRouter.routeToneAudio(activeCalls == 0, false, false);

            CallSession callInfo2 = CallRegistry.createCall(contact, internalId, useVideo ? "video" : "audio");

            callInfo2.setStateFromString("preinit");
            callInfo2.timestamp = System.currentTimeMillis();

            // A kind containing "pstncall" marks the call outgoing, which later makes callAccept
            // prefix "pstncall".
            if(receivedKind != null && receivedKind.contains("pstncall")) {
                callInfo2.outgoing = true;
            }

            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OK;
            contactId.append(contact);
        } else {
            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return statusCode;
    }


    @Override
    public synchronized MOCA_STATUS_CODE callReject(String contactId) {
        // Delegates to rejectCall with the fixed reason "Busy" and the pstn flag false.
        return rejectCall(contactId, false, "Busy");
    }


    /**
     * Local video is stopped and preview mode set before CallAddRemoveVideo is asked. The manager
     * is reset only when that request succeeds; on failure it stays in preview mode with video
     * stopped.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callRemoveVideo(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallSession callInfo = CallRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive() || !callInfo.supportsVideo()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

            if(videoManager != null) {
                videoManager.setPreviewMode(true);
                videoManager.stopVideo(true, false);
            }

            if(sdkInterface.CallAddRemoveVideo(contactId, false)) {

                if(videoManager != null) {
                    videoManager.reset();
                }

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Picks the id and kind from what the registry already holds for contactId. For an MO2ACCEPT
     * transfer it keeps the id, takes the refer type from the transfer record and uses kind
     * "transfer". An existing call with timestamp -1 is refused. Any other existing call is
     * started as "preinit", and an unknown id gets a newly generated one.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callStart(String properties, StringBuffer contactId, boolean useVideo, String receivedKind) {

        MOCA_STATUS_CODE statusCode = canSendMedia(properties, contactId.toString(), useVideo ? "video" : "audio");

        if(statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return statusCode;
        }

        CallSession callInfo;
        String contact;
        String referType = "";

        callInfo = CallRegistry.getCall(contactId.toString());

        if (callInfo != null) {

            if(callInfo.isTransferType("MO2ACCEPT")) {

                contact = contactId.toString();
                referType = callInfo.contactRecord.displayName;
                receivedKind = "transfer";

            } else if(callInfo.timestamp == -1) {

                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

            } else {

                receivedKind = "preinit";
                contact = contactId.toString();
            }

        } else {

            contact = ValueParser.generateId();
        }

        if (sdkInterface.CallStart(properties, contact, useVideo, receivedKind, referType)) {

            int activeCalls = CallRegistry.getCallCount();

            audioRouter.routeToneAudio(activeCalls == 0, false, false);

            // The call is registered only after CallStart succeeds, so a failure leaves the
            // registry as it was.
            callInfo = CallRegistry.createCall(contact, properties, useVideo ? "video" : "audio");

            callInfo.setStateFromString("init");

            // The new id is appended only when the caller's buffer was empty and the call is not
            // an MO2ACCEPT transfer, so ids passed in are never duplicated.
            if(!callInfo.isTransferType("MO2ACCEPT") && (contactId.length()==0)) {
                contactId.append(contact);
            }

            // A "2g" or "3g" network configures the call with both flags true. On any other
            // network the flags are false, and the call timeout is reset to 60000 ms (60 s) when
            // the target contact's presence is "Offline".
            if (networkType.equalsIgnoreCase("2g") || networkType.equalsIgnoreCase("3g")) {
                configureCall(true, callInfo, true);
            } else {

                configureCall(false, callInfo, false);

                MOCA_CONTACT info = getContact(false, properties);

                if(info != null && info.presence.equalsIgnoreCase("Offline")) {
                    sdkInterface.CallTimeoutReset(contact, 60000);
                }
            }

            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        } else {
            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return statusCode;
    }


    /**
     * The subscription is checked before the activation gate, so an unsubscribed user gets
     * SUBSCRIPTION_REQUIRED even when inactive. Only active calls that are not still connecting
     * can be transferred.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callTransfer(final String internalId, final String properties) {

        if(!isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(internalId) || TextUtils.isEmpty(properties)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            CallSession callInfo = CallRegistry.getCall(internalId);

            if(callInfo == null || !callInfo.isActive() || callInfo.isConnecting()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            MOCA_STATUS_CODE statusCode = MocaMessageBuilder.sendCallTransfer(false, callInfo, properties, null);

            if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                // Records the outbound transfer on the call: id "self", the target as uri, the
                // internal id as displayName, and token MO1TX.
                callInfo.contactRecord = new MocaCommon.ContactRecord();
                callInfo.contactRecord.id = "self";
                callInfo.contactRecord.uri = properties;
                callInfo.contactRecord.displayName = internalId;
                callInfo.contactRecord.token = "MO1TX";

                // 250 ms after a successful send, the original call is ended with reason
                // "Transferring" and the listener is told it ended.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endCall(internalId, "Transferring");
                        listener.onReceivedCallEnd(internalId);
                    }
                }, 250);
            }

            return statusCode;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Mirrors callHold but only restores the mirroring; the camera stopped by callHold is not
     * restarted here.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callUnhold(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallSession callInfo = CallRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallHold(contactId, false)) {

                MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

                if(videoManager != null) {
                    videoManager.setMirrored(false);
                }

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * The counterpart of callMute, passing false to CallMute.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callUnmute(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallSession callInfo = CallRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallMute(contactId, false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * Checks only the activation state, not session availability. It needs both a FileTable record
     * and a live transfer in CallRegistry; the cancel itself is handed to FileTransferManager.
     */
    @Override
    public synchronized MOCA_STATUS_CODE cancelFile(String fileMessageId) {

        if(state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        } else if(TextUtils.isEmpty(fileMessageId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else if(FileTable.getInstance().findById(fileMessageId) == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        FileTransferInfo transferInfo = CallRegistry.findFileTransfer(fileMessageId);

        if(transferInfo == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        FileTransferManager.cancelTransfer(transferInfo);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }


    /**
     * Both arguments must be non-empty, and MemberTable.hasAdminRole(contactId, true, false) must
     * hold before the change is sent. The inactive case returns INVALIDSTATE.
     */
    @Override
    public synchronized MOCA_STATUS_CODE changeGroupRole(final String contactId, final String properties, final MOCA_GROUP_ROLE profile) {

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId) || TextUtils.isEmpty(properties)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(!MemberTable.getInstance().hasAdminRole(contactId, true, false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            return MocaMessageBuilder.sendGroupRoleChange(properties, contactId, profile);

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
    }


    /**
     * Both arguments must be non-empty. When the builder reports OK, the second argument is stored
     * as session.displayName.
     */
    @Override
    public synchronized MOCA_STATUS_CODE changePassword(final String properties, final String contactId) {

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(properties) || TextUtils.isEmpty(contactId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            MOCA_STATUS_CODE statusCode =  MocaMessageBuilder.changePassword(properties, contactId);

            if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                session.displayName = contactId;
            }

            return statusCode;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

    }


    /**
     * Fails on an empty participant list or connection id, on an inactive call, or on a
     * remote-muted call with no address. Otherwise the ids are joined and sent through
     * MocaMessageBuilder, with no filtering of disabled contacts.
     */
    @Override
    public synchronized MOCA_STATUS_CODE conferenceAddExternalParticipants(String connectionId, List<String> participants) {

        if(!isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(participants.size() == 0 || TextUtils.isEmpty(connectionId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            CallSession callInfo = CallRegistry.getCall(connectionId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else if(callInfo.remoteMuted && !callInfo.hasAnyAddress()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            return MocaMessageBuilder.addPartiesToMeeting(connectionId, joinIds(participants));

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Has the same checks as the external variant, but also filters the list and sends it through
     * AddPartyToConf with the call's video flag.
     */
    @Override
    public synchronized MOCA_STATUS_CODE conferenceAddParticipants(String connectionId, List<String> participants) {

        if(!isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(participants.size() == 0 || TextUtils.isEmpty(connectionId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            CallSession callInfo = CallRegistry.getCall(connectionId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else if(callInfo.remoteMuted && !callInfo.hasAnyAddress()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            // Walks backwards so each removal leaves earlier indices in place. It edits the
            // caller's list directly: for example, [a, b, c] with b disabled becomes [a, c]. If
            // every entry is removed, the method fails below.
            for(int i = (participants.size() - 1); i >= 0; i--) {

                String participantId = participants.get(i);

                if(ContactTable.getInstance().isDisabledOrIab(participantId)) {
                    participants.remove(participantId);
                }
            }

            if(participants.size() == 0) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            String participantIds = joinIds(participants);

            if(sdkInterface.AddPartyToConf(connectionId, participantIds, callInfo.supportsVideo())) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            } else {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }



    @Override
    public synchronized MOCA_STATUS_CODE conferenceAddVideo(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID))
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        call.extraHeader = "addvideo";
        if (!sdkInterface.ConferenceAddVideo(callID)) {
            call.extraHeader = "";
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceChangeRole(String callID, String participant, boolean host) {
        return changeParticipantRole(callID, "role:" + host, participant);
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceDropVideo(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID))
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        call.extraHeader = "dropvideo";
        MocaVideoManager vm = MocaVideoManager.findInstance(callID);
        if (vm != null) {
            vm.setPreviewMode(true);
            vm.stopVideo(true, true);
        }

        if (!sdkInterface.ConferenceDropVideo(callID)) {
            call.extraHeader = "";
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (vm != null) {
            vm.reset();
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceEnd(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        MocaMessageBuilder.notifyConferenceEnd(callID, call.supportsVideo() ? "video" : "audio", false);
        if (!sdkInterface.ConferenceEnd(callID, call.supportsVideo(), false)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceHold(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID))
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!sdkInterface.ConferenceHold(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        MocaVideoManager player = MocaVideoManager.findInstance(callID);
        if (player != null) {
            player.setMirrored(true);
            player.stopCamera();
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING data) {

        if (!session.guestClient.isOn || data.participants.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        
        // Builds a form-style body: the display name and title go through encode, the two pins
        // through escape, and the participant addresses are joined with commas as they are.
        StringBuffer sb = new StringBuffer();
        sb.append("ownerdisplayname=").append(ValueParser.encode(session.email));
        sb.append("&owneremail=").append(session.department);
        sb.append("&meetingname=").append(ValueParser.encode(data.title));
        // startTime is parsed to epoch milliseconds and re-formatted with the shared dateFormat,
        // so the body carries that format whatever format the caller supplied.
        long ts = ValueParser.normalizeGmt(data.startTime);
        String d = ValueParser.defaultFormat.format(new Date(ts));
        sb.append("&meetingstarttime=").append(d);
        sb.append("&duration=").append(data.durationType);
        sb.append("&toemail=").append(TextUtils.join(",", data.participants));
        sb.append("&ownerpin=").append(ValueParser.escape(data.hostPin));
        sb.append("&participantpin=").append(ValueParser.escape(data.participantPin));
        sb.append("&meetingid=").append(data.id);

        RequestType type = RequestType.NIRVANA_INVITE_PARTIES;
        String requestUrl = "https://meeting-service.example/rest/MeetingMail.php";
        HttpRequest req = RequestBuilder.buildRequest(type, requestUrl, sb.toString());
        // A null request or one flagged invalid stops here. Otherwise OK means only that a request
        // was built and handed to the queue, not that any reply arrived.
        if (req == null || req.invalid) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        RequestQueue.getInstance().enqueue(req);

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceJoin(String callID, boolean isMixed) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID))
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!call.isRequestSent() && !this.isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if (call.ringing) {
            sdkInterface.ConferenceStart("", callID, isMixed, false);
        }

        if (!sdkInterface.ConferenceJoin(callID, isMixed)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // Clears the pending incoming-call timeout only after the SDK join succeeds, so a failed
        // join leaves that timeout running.
        callback.removeIncomingCallTimeout(callID);
        // A call whose request was already sent moves to "accept" and gets two delayed callbacks;
        // any other call moves to "init" and gets none.
        if (call.isRequestSent()) {
            call.setStateFromString("accept");
            // For a join at time t, onConferenceJoined fires at about t+100 ms and
            // onReceivedCallConnected at about t+2000 ms, both on the static handler's thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onConferenceJoined(callID);
                }
            }, 100);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onReceivedCallConnected(callID);
                }
            }, 2000);
        }
        else {
            call.setStateFromString("init");
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceLeave(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        MocaMessageBuilder.notifyConferenceEnd(callID, call.supportsVideo() ? "video" : "audio", true);
        if (!sdkInterface.ConferenceEnd(callID, call.supportsVideo(), true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceLectureMode(String callID, boolean enableLectureMode) {
        return MocaMessageBuilder.setLectureMode(callID, enableLectureMode);
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceMuteAll(String callID) {
        return changeParticipantRole(callID, "muteall", "");
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceMuteParticipant(String callID, String participant) {

        if (TextUtils.isEmpty(participant) ) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return changeParticipantRole(callID, "mute", participant);
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferencePauseVideo(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive() || !call.supportsVideo()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        MocaVideoManager vm = MocaVideoManager.findInstance(callID);
        if (vm != null) {
            vm.setMuted(true, false);
            vm.stopCamera();
        }

        if (!sdkInterface.PauseVideo(callID, true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceReject(String callID) {
        return rejectConference(callID, false, "busy");
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceRemoveParticipants(String callID, List<String> participantAddresses) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (participantAddresses.size() == 0 || TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // A muted call with no address of its own cannot remove participants.
        if (call.remoteMuted && !call.hasAnyAddress()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // The addresses are combined into one string by joinIds and sent with the call's video
        // flag.
        String addrs = joinIds(participantAddresses);
        if (!sdkInterface.RemoveParty(callID, addrs, call.supportsVideo())) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceResumeVideo(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive() || !call.supportsVideo()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!sdkInterface.PauseVideo(callID, false)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        MocaVideoManager vm = MocaVideoManager.findInstance(callID);
        if (vm != null) {
            vm.setMuted(false, false);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceSelfMute(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        
        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!sdkInterface.ConferenceMute(callID, true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceSelfUnmute(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        
        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!sdkInterface.ConferenceMute(callID, false)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceSharingJoin(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return changeParticipantRole(callID, "addas", session.getSipAddress());
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceSharingLeave(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return changeParticipantRole(callID, "dropas", session.getSipAddress());
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceSpotlight(String callID, String participant) {
        return changeParticipantRole(callID, "spotlight", participant == null ? "" : participant);
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceStart(List<String> participantUsernames, StringBuffer meetingID, boolean supportsVideo) {
        return startConference(participantUsernames, meetingID, supportsVideo, null);
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceUnHold(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID))
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!sdkInterface.ConferenceUnHold(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        MocaVideoManager player = MocaVideoManager.findInstance(callID);
        if (player != null) {
            player.setMirrored(false);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceUnmuteAll(String callID) {
        return changeParticipantRole(callID, "unmuteall", "");
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceUnmuteParticipant(String callID, String participant) {

        if (TextUtils.isEmpty(participant) ) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return changeParticipantRole(callID, "unmute", participant);
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceVideoLayoutChange(String callID, String layoutName) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID) || TextUtils.isEmpty(layoutName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MocaMessageBuilder.changeMeetingLayout(callID, "videolayoutchange", layoutName, "");
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceVideoTransitionChange(String callID, String videoID, String transition) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID) || TextUtils.isEmpty(videoID) || TextUtils.isEmpty(transition)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!transition.equals("prev") && !transition.equals("next")) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MocaMessageBuilder.changeMeetingLayout(callID, "videotransitionchange", videoID, transition);
    }

    @Override
    public synchronized MOCA_STATUS_CODE createGroup(String groupName) {
        return createGroup(groupName, null);
    }

    @Override
    public synchronized MOCA_STATUS_CODE createGroup(String groupName, List<String> addresses) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

        if (TextUtils.isEmpty(groupName) || groupName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // Removes entries from the caller's own list. Iterating from the end keeps the indices
        // still to be visited valid. For example, [a, b, c] with b blocked: i=2 keeps c, i=1
        // removes b, i=0 keeps a, leaving [a, c]. Addresses with no stored contact are kept.
        if (addresses != null && addresses.size() != 0) {
            /* drop contacts that blocked us or are disabled */
            for (int i = addresses.size() - 1; i >= 0; --i) {
                String sipAddress = addresses.get(i);
                MOCA_CONTACT contact = getContact(false, sipAddress);
                if (contact != null && (contact.iAmBlocked || contact.isDisabled)) {
                    addresses.remove(i);
                }
            }
        }

        return MocaMessageBuilder.sendAddGroup(groupName, addresses);
    }

    /**
     * Used internally to end an ordinary call. A call in state None or End is rejected, while
     * every other state goes on to teardown.
     */
    protected synchronized MOCA_STATUS_CODE endCall(String callID, String reason) {

        if (TextUtils.isEmpty(callID)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        CallSession call = CallRegistry.find(callID);
        if (call == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        switch (call.getState()) {
            case None:
            case End:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        boolean ok;
        // Only for calls without SRTP, the video manager's listener is detached and its video
        // stopped before the end request.
        if (!call.supportsSrtp()){
            MocaVideoManager vm = MocaVideoManager.findInstance(callID);
            if (vm != null) {
                vm.setListener(null);
                vm.stopVideo(true, true);
            }
        }

        // A call in the MTRXTRANSFERRING transfer state counts as ended without sending anything
        // to the SDK.
        if (call.isTransferType("MTRXTRANSFERRING")) {
            // call was transferred, we should not send end call message
            ok = true;
        }
        else {
            ok = sdkInterface.CallEnd(callID, reason);
        }

        // The state is set to "end" and cleanup runs only when ending succeeded or was skipped for
        // a transfer.
        if (ok) {
            call.setStateFromString("end");
            endCallCleanup(callID, false);
        }

        return ok ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
    }

    /**
     * Copies the session into a fresh record, reset first so that unset fields start from their
     * defaults, and stores it under the SIP address. A new user is inserted and registered; an
     * existing user is updated with values from toValues(found).
     */
    protected void saveProfile() {
        ContactModel.AccountRecord f = new ContactModel.AccountRecord();
        f.udid = session.contactName;
        f.username = session.sipAddress;
        f.password = session.authUser;
        f.email = session.email;
        f.deviceName = session.phone;
        f.lastContactsSyncTime = session.getSyncTimestamp(false);
        // Stores the enum's ordinal, so reordering the registration-state constants would change
        // the meaning of stored rows.
        f.setState(session.registrationState.ordinal());

        ContactModel.AccountRecord found = UserDatabase.getInstance().findByUsername(f.username);
        if (found == null) {
            UserDatabase.getInstance().insert(f);
            saveRegistration(f.udid, f.username);
        }
        else {
            ContentValues cv = f.toValues(found);
            UserDatabase.getInstance().update(cv, f.username);

            // A session without a device ID takes the one already stored for this user.
            if (TextUtils.isEmpty(session.udid)) {
                session.udid = found.udid;
            }
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE deactivate() {

        if (deactivated) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        sdkInterface.Deactivate();
        state = MOCA_STATE.MOCA_STATE_IDLING;
        deactivated = true;

        PreferenceStore.putBoolean("mocatsreguout", deactivated);

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized String decompressText(String profile, String compressed, String md5) {
        if (md5 == null || md5.length() == 0)
            return md5;

        return ValueParser.transform(false, md5);
    }
 

	@Override
	public synchronized MOCA_STATUS_CODE deleteContact(String contactNo) {
		// The same state check returns INVALIDSTATE here but NOTACTIVATED or OPERATIONFAILED in
		// other methods, so callers must handle each code per method.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    if (TextUtils.isEmpty(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // The user cannot delete their own id from the contact list.
	    if (isOwnId(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.deleteContact(contactNo);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteContactFromGroup(String groupId, String contactNo) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    if (isOwnId(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    if (! MemberTable.getInstance().hasAdminRole(groupId, true, true)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupId);
	    if (group != null && group.owner.equals(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.deleteContactFromGroup(groupId, contactNo);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteDeviceToken() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		// An empty token is sent to the server, and the stored account token is only rewritten
		// when that send reports OK, so a failed send leaves local data unchanged.
		MOCA_STATUS_CODE result = MocaMessageBuilder.sendDeviceToken("");
		if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			UserDatabase.getInstance().updateDeviceToken(session, "DTADD||");
		}

		return result;
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteGroup(String groupId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		if (TextUtils.isEmpty(groupId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupId);
	    if (group == null) {
	        return null;
	    }

	    // Only the group's owner may delete it.
	    if (! isOwnId(group.owner)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.deleteGroup(groupId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMessageByContactNo(final String contactNo, boolean archived) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    if (TextUtils.isEmpty(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    return MocaMessageBuilder.deleteImContact(contactNo, archived);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean archived) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    if (TextUtils.isEmpty(groupId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    return MocaMessageBuilder.deleteImByGroup(groupId, archived);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMessageByImId(final String imId) {
		if (TextUtils.isEmpty(imId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    ImRecord im = MessageDatabase.getInstance().getMessage(imId);
	    if (im == null) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // A queued message is removed through the callback without contacting the server
	    if (im.status == MOCA_DIRECTION_STATUS.Queued) {
	        handler.post(new Runnable() {
				@Override
				public void run() {
					callback.deleteIm(false, null, imId, null, true);
				}
			});

	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    // Group messages are removed through a group relay, and direct ones through sendDeleteIm,
	    // whose last flag is true unless the message was local only.
	    if (! TextUtils.isEmpty(im.gid)) {
	    	return MocaMessageBuilder.relayGroupImDelete(imId, im.gid);
	    }

	    return MocaMessageBuilder.sendDeleteIm(imId, im.rUsername, im.gid, !im.isReceived);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMyStatus(String contactNo) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		return MocaMessageBuilder.deleteMyStatus(contactNo);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteVoicemail(String voicemailId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}

		return MocaMessageBuilder.sendVisualVoicemailStatus("delete", voicemailId, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE downloadFile(String payload) {
		// The download overloads share one entry point: -1 is passed when no size is given, and
		// the last flag is true only for thumbnails.
		return startFileTransfer(payload, -1, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE downloadFile(String payload, int maxSize) {
		return startFileTransfer(payload, maxSize, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE downloadThumbnail(String payload) {
		return startFileTransfer(payload, -1, true);
	}

	protected void reset () {

		// The database is refreshed first so that every list pushed below is built from the new
		// data.
		this.database.refresh();

		this.refreshMyStatus();

		this.sendMessageList();

		this.sendGroupContacts();

		this.buildContactList(false, true);

		// A guest client session keeps its current state, and any other session returns to idle
		// before the stored registration is cleared.
		if (! session.guestClient.isOn) {
			state = MOCA_STATE.MOCA_STATE_IDLING;
		}

		clearStoredRegistration();
	}

	@Override
	public synchronized MOCA_STATUS_CODE editGroupIM(final String msg, final String groupId, final String imId) {
		 if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		    }

		    // The encoded text is sent first, and the local row is only changed once the server
		    // send reports OK.
		    if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(imId)) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		    }

		    String lastMsg = ValueParser.encodeMessage(true, msg);
		    MOCA_STATUS_CODE result = MocaMessageBuilder.sendImOrWbMessage(imId, groupId, "", lastMsg );

			if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ContentValues values = new ContentValues();

				// Encoded text shorter than 64 characters is escaped and marked uncompressed, and
				// longer text is stored as it is with IsCompressed true; a 40-character message is
				// escaped, a 100-character one is not.
				if (lastMsg.length() < 64) {
					lastMsg = ValueParser.escapeValue(lastMsg);
					values.put(Column.IsCompressed.name(), false);
				} else {
					values.put(Column.IsCompressed.name(), true);
				}

				values.put(Column.Message.name(), lastMsg);
				values.put(Column.LastEditTime.name(), System.currentTimeMillis());
				// The edited row goes back to Sending with a new edit time until the server
				// answers.
				values.put(Column.Status.name(), MOCA_DIRECTION_STATUS.Sending.ordinal());
				MessageDatabase.getInstance().updateMessage(values, imId);
			}

			return result;
	}

	@Override
	public synchronized MOCA_STATUS_CODE editIM(final String msg, final String destination, final String imId) {
		 if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		    }

		    if (TextUtils.isEmpty(destination) || TextUtils.isEmpty(imId)) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		    }

		    String lastMsg = ValueParser.encodeMessage(true, msg);
		    MOCA_STATUS_CODE result = MocaMessageBuilder.sendImOrWbMessage(imId, "", destination, lastMsg );

			if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ContentValues values = new ContentValues();

				if (lastMsg.length() < 64) {
					lastMsg = ValueParser.escapeValue(lastMsg);
					values.put(Column.IsCompressed.name(), false);
				} else {
					values.put(Column.IsCompressed.name(), true);
				}

				values.put(Column.Message.name(), lastMsg);
				values.put(Column.LastEditTime.name(), System.currentTimeMillis());
				values.put(Column.Status.name(), MOCA_DIRECTION_STATUS.Sending.ordinal());
				MessageDatabase.getInstance().updateMessage(values, imId);
			}

			return result;
	}

	@Override
	public synchronized MOCA_STATUS_CODE endWb(final String sessionId) {
		// Always reports OK whatever removeWbSession finds for the id.
		removeWbSession(sessionId, null);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE exitFromGroup(final String groupId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    if (TextUtils.isEmpty(groupId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupId);
	    if (group == null) {
	        return null;
	    }

	    List<GroupMemberRecord> members = MemberTable.getInstance().queryByGroup(groupId);
	    boolean isMainAdmin = false;
	    if (members != null) {
	        // Scans the members for the caller's own entry and stops there; the group owner may
	        // not leave the group.
	        for (int i = 0; i < members.size(); i++) {
	            GroupMemberRecord member = members.get(i);
	            if (isOwnId(member.rUsername)) {
	                isMainAdmin = member.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
	                break;
	            }
	        }
	    }

	    if (isMainAdmin) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // For a group already marked deleted there is no server to ask, so only the local
	    // membership row is removed and the listener is told after 10 ms through the handler.
	    if (group.isDeleted) {
	        MemberTable.getInstance().deleteMember(groupId, session.getSipAddress());
	        
	        handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onExitedFromGroup(groupId, null, true);
				}
			}, 10);
	        
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

		return MocaMessageBuilder.exitGroup(groupId);
	}

	/**
	 * Builds a login list from every stored account sorted by display name; an empty or missing
	 * result gives an empty list, never null.
	 */
	protected synchronized ArrayList<MOCA_LOGIN_USER> listLoginUsers() {
		ArrayList<MOCA_LOGIN_USER> users = new ArrayList<>();

		List<AccountRecord> records = UserDatabase.getInstance().queryAllSorted(UserDatabase.Column.DisplayName);
		if (records != null && records.size() != 0) {
			for (AccountRecord record : records) {
				users.add(new MOCA_LOGIN_USER(record));
			}
		}

		return users;
	}

	@Override
	public synchronized MOCA_STATUS_CODE feccReset(String sessionId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    com.pelvino.tritonsdk.CallSession session1 = CallRegistry.find(sessionId);
	    // FECC commands need an active call that supports video.
	    if (session1 == null || ! session1.isActive() || ! session1.supportsVideo()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    return MocaMessageBuilder.sendFeccReset(sessionId, session1.getRemoteAddress());
	}

	@Override
	public synchronized MOCA_STATUS_CODE feccZoomInOut(String sessionId, float zoom) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    com.pelvino.tritonsdk.CallSession callSession = CallRegistry.find(sessionId);
	    if (callSession == null || ! callSession.isActive() || ! callSession.supportsVideo()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // The last zoom sent is kept in the session's volume field, so sending the same value
	    // twice in a row is refused before anything reaches the peer.
	    if (callSession.volume == zoom) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    callSession.volume = zoom;
	    return MocaMessageBuilder.sendFeccToUser(sessionId, callSession.getRemoteAddress(), false, zoom);
	}

	@Override
	public synchronized MOCA_STATUS_CODE finalize(final String arg0) {
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE flipCamera(String sessionId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    com.pelvino.tritonsdk.CallSession session = CallRegistry.find(sessionId);
	    if (session == null) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // The flag is toggled before the camera is switched and is passed as the front-camera
	    // setting; without a video manager for the id the call fails.
	    session.enabled = ! session.enabled;
	    MocaVideoManager video = MocaVideoManager.findInstance(sessionId);
	    if (video != null && video.setFrontCamera(session.enabled)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

	    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE forgetPassword(String username, String email) {
		// At least one of username and email is needed; a missing one is sent as an empty string
		// and both are trimmed.
		if (TextUtils.isEmpty(username) && TextUtils.isEmpty(email)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    username = username == null ? "" : username.trim();
	    email = email == null ? "" : email.trim();

	    // The reset endpoint depends on the configured server domain
	    String domainUrl = "https://api.vendor.example/rest/ForgotPassword.php";
	    // Two domains are matched by substring and one only by exact equality; any other domain
	    // keeps the default endpoint.
	    if (domain.contains("tenant-a.example")) {
	        domainUrl = "https://web.tenant-a.example/rest/ForgotPassword.php";
	    } else if (domain.equals("tenant-b.example")) {
	        domainUrl = "https://portal.tenant-b.example/rest/ForgotPassword.php";
	    } else if (domain.contains("tenant-c.example")) {
	        domainUrl = "https://web.tenant-c.example/rest/ForgotPassword.php";
	    }

	    HttpRequest request = RequestBuilder.buildRequest(RequestType.FORGET_PASSWORD, domainUrl, username, email);
	    // The request is queued only when it was built and not marked failed; the reply arrives
	    // later, not through this return value.
	    if (request != null && !request.invalid) {
	        RequestQueue.getInstance().enqueue(request);
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	/**
	 * Builds one group contact per stored group, adds the caller's role, the owner's number and a
	 * readable picture path, then hands the list to the listener; with no groups an empty list is
	 * still delivered.
	 */
	protected void sendGroupContacts() {
		List<MOCA_GROUP_CONTACT> contacts = new ArrayList<>();

		List<GroupRecord> records = GroupTable.getInstance().queryAll();
		if (records == null || records.size() == 0) {
			listener.onGroupContactList(contacts);
			return;
		}

		String picturePath = null;
		MOCA_GROUP_CONTACT contact = null;

		for (GroupRecord group : records) {
			contact = new MOCA_GROUP_CONTACT(group);

			List<GroupMemberRecord> memberRecords = MemberTable.getInstance().queryByGroup(contact.groupId);
			if (memberRecords != null) {
				// Stop once both the own role and the owner are found
				int counter = 0;
				for (int i = 0; i < memberRecords.size(); i++) {
					GroupMemberRecord member = memberRecords.get(i);

					if (isOwnId(member.rUsername)) {
						contact.setRole(member.role);
						counter++;
						if (counter == 2) break;
					}

					if (member.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()) {
						contact.mobileNo = member.rUsername;
						counter++;
						if (counter == 2) break;
					}
				}
			}

			// A picture path is only kept when the file is readable, so the contact carries null
			// instead of a dead path.
			picturePath = FileUtils.getCustomPicGPath(contact.groupId, true);
			if (! FileUtils.isReadableFile(picturePath)) {
				picturePath = null;
			}

			contact.picturePath = picturePath;
			contacts.add(contact);
		}

		listener.onGroupContactList(contacts);
	}

	@Override
	public List<MOCA_CONTACT> getBlockedContacts() {
		List<MOCA_CONTACT> contacts = new ArrayList<>();

		List<ContactRecord> records = ContactTable.getInstance().queryContacts(true);
		if (records != null && records.size() != 0) {
			for (ContactRecord record : records) {
				contacts.add(new MOCA_CONTACT(record));
			}
		}

		return contacts;
	}

	@Override
	public synchronized MOCA_STATUS_CODE getCallLogs() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getAllCallLogs();
	}

	@Override
	public synchronized String getContactPicture(final String contactNo, boolean fetch) {
		 ContactRecord contact = ContactTable.getInstance().getContact(contactNo);
		    // Unknown, blocked or disabled contacts get no picture path at all.
		    if (contact == null || contact.blocked || contact.disabled) {
		        return null;
		    }

		    // A fetch only sends a request for a fresh picture; the path returned is the one
		    // already on disk.
		    if (fetch && session.isAvailable()) {
				MocaMessageBuilder.getCustomPicture(contactNo, false);
			}

		    // The stored path is used when it is readable, otherwise the default custom picture
		    // path for the number.
		    return FileUtils.isReadableFile(contact.downloadPath) ? contact.downloadPath : FileUtils.getCustomPicBPath(contactNo, true);
	}

	@Override
	public List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId) {
		List<GroupMemberRecord> records = MemberTable.getInstance().queryByGroup(groupId);
		List<MOCA_GROUP_CONTACT> members = new ArrayList<>();

		if (records != null && records.size() != 0) {
			for (GroupMemberRecord record : records) {
				members.add(new MOCA_GROUP_CONTACT(record));
			}
		}

		return members;
	}

	@Override
	public synchronized MOCA_STATUS_CODE getContactsLocation() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getContactLocation();
	}

	@Override
	public synchronized String getGroupPicture(String groupid, boolean fetch) {
		if (TextUtils.isEmpty(groupid)) {
	        return null;
	    }

	    // Ids longer than 10 characters are rejected before the group table is queried.
	    if (groupid.length() > 10) {
	        return null;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupid);
	    if (group == null || group.isDeleted) {
	        return null;
	    }

	    if (fetch && session.isAvailable()) {
	    	MocaMessageBuilder.getGroupPicture(groupid, false);
	    }

	    return FileUtils.getCustomPicGPath(groupid, true);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getLikeDislikeMessages(String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    if (TextUtils.isEmpty(imId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getImLikes(imId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getMeetingInfo(String meetingId) {
		// Meeting calls also need the recording feature flag, and report NOTACTIVATED when it is
		// off.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable() || ! features.recording) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

		return MocaMessageBuilder.getMeetingInfo(meetingId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getMeetings() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable() || ! features.recording) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

		return MocaMessageBuilder.sendScheduledMeeting("list", (MOCA_SCHEDULE_MEETING) null);
	}

	@Override
	public MOCA_STATE getMocaState() {
		return state;
	}

	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotifications() {
		// All three notification getters read the same settings source, changing only the scope
		// and its id.
		return getNotificationSettings(NotificationScope.Default, null, true);
	}

	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contactNo) {
		return getNotificationSettings(NotificationScope.Contact, contactNo, true);
	}

	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId) {
		return getNotificationSettings(NotificationScope.Group, groupId, true);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getPersonalContacts() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    return MocaMessageBuilder.getPersonalContacts();
	}

	@Override
	public synchronized MOCA_STATUS_CODE getProfileDetails() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    return MocaMessageBuilder.sendGetProfileDetails();
	}

	@Override
	public String getProfileDisplayName() {
		return session != null ? session.email : "";
	}

	@Override
	public synchronized String getProfilePicture(boolean fetch) {
		if (fetch) {
			if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {
				// The fetch is skipped when not activated, but the local picture path is still
				// returned.
				MocaMessageBuilder.getCustomPicture(session.getSipAddress(), false);
			}
		}

		return FileUtils.getCustomPicsPath(true);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getRecordings() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getAllRecordings();
	}

	@Override
	public synchronized MOCA_STATUS_CODE getSpecialDialPlans() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    return MocaMessageBuilder.listSpecialDialplan();
	}

	@Override
	public synchronized int getUnreadCount(boolean isGroup, String targetId) {
		// No state check, since the count comes only from the local message database.
		return MessageDatabase.getInstance().countUnread(isGroup, targetId);
	}

	@Override
	public String getVersion(boolean extended) {
		if (extended) {
			return "1.0.0303202045";
		}
		return "1.0.030320";
	}

	@Override
	public synchronized MOCA_STATUS_CODE getVisualVoicemails() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		return MocaMessageBuilder.listVisualVoicemail();
	}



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
            if ((group != null) && group.gid.equals(targetContactId)) {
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
                muted.add(record.remoteUsername);
            }
        }

        listener.onMyStatusMutedContacts(muted);

        List<MOCA_MYSTATUS_INFO> datalist = new ArrayList<>();

        HashMap<String, List<LikeEntry>> likeMap = StatusMoreInfoStore.getInstance().queryAll();
        List<MyStatusRecord> recordlist = MessageTable.getInstance().getAll();

        if ((recordlist != null) && (recordlist.size() != 0)) {
            for (MyStatusRecord record : recordlist) {
                if (!record.isDeleted) {

                    // Expired records are removed through the callback and left out of the list
                    // sent to the listener.
                    if (System.currentTimeMillis() > record.expireAt) {
                        callback.deleteMyStatus(record.sid, (record.hasFile()));
                    } else {
                        // Keys that start with "mute_" are the mute markers collected above, not
                        // statuses, so they are never shown.
                        if (!record.sid.startsWith("mute_")) {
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
                                            fileRecord.status = MocaCommon.TransferState.Failed;
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put(FileTable.FileColumn.Status.name(), Integer.valueOf(MocaCommon.TransferState.Failed.ordinal()));
                                            FileTable.getInstance().update(contentValues, fileRecord.fileId);
                                        }
                                        info.fileInfo = new MOCA_FILE_INFO(fileRecord);
                                        info.fileInfo.path = FileUtils.getMyStatusPath(fileRecord.fileId, FileUtils.getFileExtension(info.fileInfo.name), false);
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
                                        switch (likeEntry.type) {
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
                                        Pair<String, Long> pair = new Pair<>(likeEntry.rUsername, likeEntry.time);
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
        /* refuse to initialize an active state */
        if (state != MOCA_STATE.MOCA_STATE_IDLING) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        // features and session are reset only after the state check, so a refused call leaves the
        // active session as it is.
        features.reset();
        session.reset();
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
        boolean networkMonitored = sdkInterface.MonitorNetwork(true);

        if (sdkInterface.Init(callback) && networkMonitored) {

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
                session.department = account.username;
                session.sipAddress = account.username;
                session.contactName = account.udid;
                session.lastUpdateTime = account.time;
                session.setTimestamps(account.lastContactsSyncTime);
                database.switchUser(session);
            }

            // When no account is found or it is NotRegistered, the flag tells the activation
            // result that the user is unregistered.
            if ((account == null) || (account.state == RegistrationState.NotRegister)) {
                flag = true;
            } else {
                // Automatic login is scheduled only when the stored account has both a username
                // and a password, with lastActivityTime as the delay in milliseconds.
                if (!TextUtils.isEmpty((CharSequence) account.username) && !TextUtils.isEmpty(account.password)) {
                    // Contacts are set offline and the device id restored before onLoginComplete,
                    // and the stored presence is applied after it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContactTable.getInstance().setOffline();
                            session.udid = account.udid;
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
                    CallSession callSession = CallRegistry.createConference(sessionId, targetContactIds, sessionType);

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
                if ((message != null) && message.isReceived) {
                    if (message.status != MOCA_DIRECTION_STATUS.Read) {
                        // ---- SDK ---- send read receipt remote
                        MocaMessageBuilder.sendGroupReadReceipt(isEnder, baos, destinations);

                        if (message.localStatus != MOCA_DIRECTION_STATUS.Read) {
                            // -- local --  change records read status
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MessageDatabase.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
                            MessageDatabase.getInstance().updateMessage(contentValues, baos);
                            // -- UI --  notify read one or this message
                            notifyRead(message.imId, isEnder, destinations, null, false);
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
                        if ((message != null) && message.isReceived) {
                            if (message.status != MOCA_DIRECTION_STATUS.Read && message.isValid()) {

                                // ---- SDK ---- send read receipt remote
                                MocaMessageBuilder.sendGroupReadReceipt(isEnder, message.imId, destinations);

                                // Only messages whose local status changes count toward success
                                // and get a listener notification.
                                if (message.localStatus != MOCA_DIRECTION_STATUS.Read) {
                                    readed = true;
                                    count++;
                                    // -- local --  change records read status
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put(MessageDatabase.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
                                    MessageDatabase.getInstance().updateMessage(contentValues, message.imId);

                                    // -- UI --  notify these own read
                                    notifyRead(message.imId, isEnder, destinations, null, false);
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
                if((record != null) && record.isReceived && record.status != MOCA_DIRECTION_STATUS.Read) {
                    MocaMessageBuilder.sendReadReceipt(isEnder, imId, userId);
                    if(record.localStatus != MOCA_DIRECTION_STATUS.Read) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MessageDatabase.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
                        MessageDatabase.getInstance().updateMessage(contentValues, imId);
                        // -- UI notify the im had been read
                        notifyRead(record.imId, isEnder, null, userId, false);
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
                        if ((n != null) && n.isReceived
                                && n.status != MOCA_DIRECTION_STATUS.Read
                                && n.isValid()
                                && !n.isDeleted) {
                            // only the incoming IM can send read receipt
                            if(buffer.length() != 0) {
                                buffer.append(",");
                            }
                            buffer.append(n.imId);
                            messagelist.add(n.imId);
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
        if(CallRegistry.isShareCall(fileRecord.groupId)) {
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
        Object object = getMessageForSend(callId, true);

        if (object instanceof MOCA_STATUS_CODE) {
            MOCA_STATUS_CODE statusCode = (MOCA_STATUS_CODE) object;

            if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                return statusCode;
            }
        }

        FileRecord fileRecord = (FileRecord) object;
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
                return MocaMessageBuilder.joinScheduledMeeting(sessionId, member);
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


	@Override
	public synchronized MOCA_STATUS_CODE playVoicemail(String voicemailId) {
		// Unlike most methods here, a wrong state returns INVALIDSTATE rather than NOTACTIVATED.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		return MocaMessageBuilder.sendPlayVoicemail(voicemailId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationEnd(String callId) {
		// A non-OK status from getMessageForSend is returned as is; any other result is used as
		// the call's file record.
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}
		ContactModel.FileRecord fileRecord = (ContactModel.FileRecord)object;
		// End and leave both use the End type: share calls pass "end" here and "leave" in
		// presentationLeave, and other calls pass "true" here and "false" there.
		if (CallRegistry.isShareCall (fileRecord.groupId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.End, fileRecord, "end");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.End, "true");
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationJoin(String callId) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}
		ContactModel.FileRecord fileRecord = (ContactModel.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.groupId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.Join, fileRecord, "");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.Join, "");
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationLeave(String callId) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		ContactModel.FileRecord fileRecord = (ContactModel.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.groupId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.End, fileRecord, "leave");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.End, "false");
		}
	}
	@Override
	public synchronized MOCA_STATUS_CODE publishLocation(String latitude, String longitude) {
		// Checks run in order (state, then non-empty coordinates, then subscription), so an
		// unsubscribed user with an empty latitude gets OPERATIONFAILED, not
		// SUBSCRIPTION_REQUIRED.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		if ((TextUtils.isEmpty (latitude)) || (TextUtils.isEmpty (longitude))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		if (!isSubscribed(MocaSettings.MOCA_FEATURE.LocationServer)) return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		return MocaMessageBuilder.sendPublishLocation(latitude, longitude);
	}

	@Override
	public synchronized MOCA_STATUS_CODE recallIM(String groupId, String userId, String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;

		if (TextUtils.isEmpty(imId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		ContactModel.ImRecord record = MessageDatabase.getInstance().getMessage(imId);
		if (record == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// A message already recalled cannot be recalled again, so in the group branch below
		// !record.recalled is always true.
		if (record.isDeleted) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		if (!TextUtils.isEmpty(groupId)) {
			// group delete message
			ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(groupId);
			if (group == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			if (group.isDeleted) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			if (!group.isEnabled) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

			List<String> groupMembers = MemberTable.getInstance().getUsernames(groupId);
			if (groupMembers == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			// The caller may delete in a group only while its own SIP address is in that group's
			// member list.
			if (!groupMembers.contains(session.getSipAddress())) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			return MocaMessageBuilder.sendDeleteIm(imId, record.rUsername, record.gid, !record.isDeleted);
		} 

		// Reached only when groupId is empty; that empty groupId is passed on to recallMessage.
		return MocaMessageBuilder.recallMessage(groupId, userId, imId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE register(boolean anonymous, String sipAddress, String authId, String organization) {
		// With the guest client on, a guest login is reset and registration goes ahead, while any
		// other login is refused.
		if (session.guestClient.isOn) {
			if (loginId.startsWith("guest::")) {
				session.guestClient.reset();
			}
			else { 
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			}
		}
		if ((TextUtils.isEmpty(sipAddress)) || (TextUtils.isEmpty(authId))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// Length limits: an anonymous SIP address may have at most 18 characters and a named one
		// at most 64, so a 19-character anonymous address fails here.
		if ((anonymous)) {
			if (sipAddress.length() > 18) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		} else {
			if (sipAddress.length() > 64) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		if (authId.length() > 64) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// The default organization is "and" plus the SIP address, which then has to fit in 64
		// characters; for example, a 62-character address with no organization gives 65 characters
		// and fails.
		if (TextUtils.isEmpty (organization)) organization = "and" + sipAddress;
		if ((TextUtils.isEmpty(organization)) || (organization.length() > 64)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		String contactName = getRegistrationId();
		if (TextUtils.isEmpty(contactName)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		// Outside CONNECTED the call returns INVALIDSTATE at once, and a check 100 ms later
		// reports "No network" to the listener if features is not initialized but is paused or
		// active.
		if (state != MOCA_STATE.MOCA_STATE_CONNECTED) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((!features.initialized) && ((features.paused) || (features.active))) listener.onNetworkStatus (false, "No network");
				}
			}, 100);
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}

		// The login id is stored under "mPrevLoginUser" before any registration message is sent.
		loginId = "regular::" + sipAddress;
		PreferenceStore.putString ("mPrevLoginUser", loginId);
		session.contactName = contactName;
		session.sipAddress = sipAddress;
		session.authUser = authId;
		// email takes the part before the first '@' (for example "user@host" gives "user"),
		// department holds the full address and phone holds the organization.
		session.email = sipAddress.contains ("@") ? sipAddress.substring (0, sipAddress.indexOf ("@")) : sipAddress;
		session.department = sipAddress;
		session.phone = organization;

		// The session starts unregistered and logged out; the database is switched to this user
		// before the registration and profile are saved.
		session.registrationState = MocaCommon.RegistrationState.NotRegister;
		session.setLoggedIn (false);
		session.normalizeDepartment();
		database.switchUser(session);
		saveRegistration (session.contactName, session.getSipAddress());
		saveProfile();
		
		deactivated = false;
		PreferenceStore.putBoolean ("mocatsreguout", deactivated);
		
		sdkInterface.Register (session.contactName, ValueParser.encode (session.email), session.getSipAddress(), "", session.department);
		// If sending the register message fails, its status is returned and the delete task is not
		// scheduled.
		MOCA_STATUS_CODE status = MocaMessageBuilder.sendRegister (anonymous);
		if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;

		scheduleDeleteTask(1);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;

	}

	@Override
	public synchronized MOCA_STATUS_CODE rejectGrantControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		// The call lookup runs first, so its error wins over a bad address; an empty address or
		// the caller's own id is refused.
		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		ContactModel.FileRecord fileRecord = (ContactModel.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.groupId)) {
			// Share calls send the target address prefixed with "0" as the event text; other calls
			// send the bare address.
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.RequestReject, fileRecord, "0" + sipAddress);
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RejectGrant, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE rejectRevokeControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		ContactModel.FileRecord fileRecord = (ContactModel.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.groupId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.RejectRevoke, fileRecord, "0" + sipAddress);
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RejectRevoke, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroup(String value) {
		// Delegates with false as the second argument to deleteGroup3.
		return deleteGroup3(value, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroupPicture(String value) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty(value)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(value);
		if (group == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		if (group.isDeleted) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// Only a member holding the admin role in this group may remove its picture.
		if (!MemberTable.getInstance().hasAdminRole (value, true, true)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.deleteGroupPicture(value);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeProfilePicture() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;

		return MocaMessageBuilder.deleteCustomPicture();
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeStarMessage(String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty(imId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		// Unstars through sdkInterface and reports OK without checking that the message exists or
		// waiting for any result.
		sdkInterface.StarredMessage (imId, false);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE renameGroup(String groupId, String title) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		// A title must have between 1 and 64 characters.
		if ((TextUtils.isEmpty(groupId)) || (TextUtils.isEmpty(title)) || (title.length() > 64)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		ContactModel.GroupRecord group = GroupTable.getInstance().getGroup(groupId);
		if (group == null) return null;
		if (group.isDeleted) return null;
		// Renaming needs the admin role in the group.
		if (!MemberTable.getInstance().hasAdminRole(groupId, true, true)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.renameGroup(groupId, title);
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestGrantControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		ContactModel.FileRecord fileRecord = (ContactModel.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.groupId)) {
			// A share-call request sends empty text, while a regular call passes the target
			// address.
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.Request, fileRecord, "");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RequestGrant, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestPaginationData(final String requestId, final int startIndex, final int pageSize, final String type, final String targetId) {
		// Only these checks are synchronous; the query itself runs later on the handler, so OK
		// means the query was queued, not answered.
		if (!initialized) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		paginationRequest.populate (requestId, startIndex, pageSize, type, targetId);
		if (MessageDatabase.getInstance() == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// Records when the most recent pagination request was accepted.
		lastMessageListTime = System.currentTimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<ContactModel.ImRecord> list = null;
				List<MOCA_IM> paginationData = new ArrayList<MOCA_IM>();
				// "contact" and "group" page through one conversation with no search key, and
				// "recent" gives the newest message of each conversation; any other type leaves
				// list null, so the listener gets an empty list.
				switch (type) {
				case "contact":
				case "group":
					list = MessageDatabase.getInstance().queryMessages(requestId, startIndex, pageSize, type, targetId, null);
					break;
				case "recent":
					list = MessageDatabase.getInstance().getLatestMessagesPerConversation(requestId, pageSize, null);
					break;
				default:
					break;
				}
				if (list != null && list.size() != 0) {
					for (ContactModel.ImRecord record : list) {
						// Deleted messages are left out of the page, so it can hold fewer than
						// pageSize entries.
						if (record.isDeleted) {
							continue;
						}
						MOCA_IM msiIm = new MOCA_IM(record, true);
						boolean fileAvailable = false;
						// a message still sending after a reconnect or for over 15 seconds is marked failed
						if (msiIm.status == MOCA_DIRECTION_STATUS.Sending && (reconnecting || (System.currentTimeMillis() - msiIm.time > 15000L))) {
							// Worked case: for a message with time 1000 read at 17000, 16000 ms
							// have passed, which is over 15000, so it becomes UiFailed; the new
							// status ordinal is also written to the database so the failure
							// persists.
							msiIm.status = MOCA_DIRECTION_STATUS.UiFailed;
							ContentValues cv = new ContentValues();
							cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
							MessageDatabase.getInstance().updateMessage(cv, msiIm.imId);
							// Failed messages ask MOCA_FILE_INFO.get for file info with the
							// available flag set.
							fileAvailable = true;
						}
						msiIm.fileInfo = MOCA_FILE_INFO.get(msiIm.imId, msiIm.type, fileAvailable);
						paginationData.add(msiIm);
					}
					// Cleared only after a non-empty page, so an empty result leaves a pending
					// reconnect to mark the next page.
					reconnecting = false;
				}
				listener.onPaginationData(requestId, startIndex, pageSize, type, targetId, paginationData);
			}
		});
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestRevokeControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		ContactModel.FileRecord fileRecord = (ContactModel.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.groupId)) {
			// Unlike the reject methods, a share-call revoke passes the bare address without a "0"
			// prefix.
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.RequestRevoke, fileRecord, sipAddress);
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RequestRevoke, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE resendFile(String imId, StringBuffer localPath) {
		// Resending a file goes through fetchMedia with false as the first argument.
		return fetchMedia (false, imId, localPath);
	}

	@Override
	public MOCA_STATUS_CODE resendIm(String imId, StringBuffer localPath) {
		// Delegates to resendMessage with false as the first argument.
		return resendMessage (false, imId, localPath);
	}

	@Override
	public synchronized MOCA_STATUS_CODE resume(String callId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty (callId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		CallSession callSession = CallRegistry.find(callId);
		if (callSession == null || !callSession.isActive()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		// PauseVideo with false resumes video; only on success is any local video manager for the
		// call unmuted.
		if (sdkInterface.PauseVideo (callId, false)) {
			MocaVideoManager manager = MocaVideoManager.findInstance (callId);
			if (manager != null) manager.setMuted (false, false);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		} else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE reviewIM(String imId, String json) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty(json)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// The message must pass checkSendPermission for the "review" action.
		if (checkSendPermission(imId, "review") != MOCA_STATUS_CODE.MOCA_STATUS_OK) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.reviewMessage(imId, json);
	}

	@Override
	public synchronized MOCA_STATUS_CODE screenShareEnd(String callId) {
		// Ending a screen share ends the call with an empty reason.
		return endCall(callId, "");
	}

	@Override
	public synchronized MOCA_STATUS_CODE screenShareStart(String targetId, StringBuffer callId, String transferTo) {
		// Validates the target and call id for media type "ss" before any call state is touched.
		MOCA_STATUS_CODE status = canSendMedia (targetId, callId.toString(), "ss");
		if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;

		CallSession callSession = CallRegistry.find(callId.toString());
		String cb;
		String mtype;
		// Existing MO2ACCEPT transfer: reuse its id and media type and force transferTo to
		// "transfer"; other existing session: needs a timestamp other than -1 and uses "preinit";
		// no session: a new id is generated and the caller's transferTo is kept.
		if (callSession != null) {
			if (callSession.isTransferType("MO2ACCEPT")) {
				cb = callId.toString();
				mtype = (callSession.supportsVideo() ? "video" : "audio");
				transferTo = "transfer";
			} else 
			{
				if (callSession.timestamp == -1) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				transferTo = "preinit";
				cb = callId.toString();
				mtype = "";
			}
		} else {
			cb = ValueParser.newUuid();
			mtype = "";
		}

		boolean bres = sdkInterface.CallStart (targetId, cb, true, transferTo, mtype);
		if (bres) {
			CallRegistry.onCallStarted();

			// After a successful start, any earlier session is set to "init" and a registry entry
			// of type "ss" is created for the call id in use.
			if (callSession != null) callSession.setStateFromString ("init");
			CallSession item = CallRegistry.create(cb, targetId, "ss");
			// The new id is written back only into an empty buffer and never for an MO2ACCEPT
			// transfer.
			if ((!item.isTransferType("MO2ACCEPT")) && (callId.length() == 0)) callId.append (cb);
			// On 2g or 3g the call is configured with both flags true; otherwise with both false,
			// and an offline contact gets a call timeout of 60 * 1000 = 60000 ms.
			if ((networkType.equalsIgnoreCase("2g")) || (networkType.equalsIgnoreCase("3g"))) {
				configureCall (true, item, true);
			} else {
				configureCall (false, item, false);
				MOCA_CONTACT contact = getContact(false, targetId);
				if ((contact != null) && (contact.presence.equalsIgnoreCase("Offline"))) sdkInterface.CallTimeoutReset (cb, 60 * 1000);
			}
		}

		return bres ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE searchPaginationData(final String requestId, final int startIndex, final int pageSize, final String targetId, final String dbName, final String key) {
		// A search key is required unless targetId contains "starmsg".
		if (!initialized || (!targetId.contains("starmsg") && TextUtils.isEmpty(key))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		if (MessageDatabase.getInstance() == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<ContactModel.ImRecord> list = null;
				List<MOCA_IM> paginationData = new ArrayList<MOCA_IM>();
				// targetId is matched by substring, and "contact" or "group" is tested before
				// "all", so a target holding both goes to queryMessages; a target with none of
				// them yields an empty list.
				if (targetId.contains("contact") || targetId.contains("group")) {
					list = MessageDatabase.getInstance().queryMessages(requestId, startIndex, pageSize, targetId, dbName, key);
				} else if (targetId.contains("all")) {
					if (targetId.contains("starmsg")) {
						list = MessageDatabase.getInstance().getStarredMessages(requestId, pageSize);
					} else {
						// Without "starmsg", the per-conversation latest messages are filtered by
						// key.
						list = MessageDatabase.getInstance().getLatestMessagesPerConversation(requestId, pageSize, key);
					}
				}
				if (list != null && list.size() != 0) {
					for (ContactModel.ImRecord record : list) {
						if (record.isDeleted) {
							continue;
						}
						MOCA_IM msiIm = new MOCA_IM(record, true);
						boolean fileAvailable = false;
						if (msiIm.status == MOCA_DIRECTION_STATUS.Sending && (reconnecting || (System.currentTimeMillis() - msiIm.time > 15000))) {
							msiIm.status = MOCA_DIRECTION_STATUS.UiFailed;
							ContentValues cv = new ContentValues();
							cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
							MessageDatabase.getInstance().updateMessage(cv, msiIm.imId);
							fileAvailable = true;
						}
						msiIm.fileInfo = MOCA_FILE_INFO.get(msiIm.imId, msiIm.type, fileAvailable);
						paginationData.add(msiIm);
					}
					reconnecting = false;
				}
				// targetId and dbName go in the callback positions that requestPaginationData
				// fills with type and targetId.
				listener.onPaginationData(requestId, startIndex, pageSize, targetId, dbName, paginationData);
			}
		});
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendDTMF(String callId, char digit) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty (callId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		CallSession callSession = CallRegistry.find(callId);
		// DTMF needs a known call that is still active; the status reflects only what CallDTMF
		// returns.
		if (callSession == null || !callSession.isActive()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		if (sdkInterface.CallDTMF (callId, digit)) return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	


    /**
     * Uploads a supported document to one contact. Checks run in a fixed order. A missing DocShare
     * subscription gives SUBSCRIPTION_REQUIRED. Being not activated, not registered, or having
     * features.recording off gives NOTACTIVATED. An empty argument or an unknown, blocked or
     * deleted contact gives OPERATIONFAILED. On success the file id is appended to sid, so pass an
     * empty buffer to read back just the id.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendDocumentToContact(String contact, StringBuffer sid, String path, String customfileName) {
        // Default for every failure after validation: an unready registry, an unsupported MIME
        // type or an empty upload id all return this.
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (!isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED
                || !session.isRegistered() || !MocaImpl.features.recording) {
            //Not registered.
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(contact) || TextUtils.isEmpty(path)) {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // The lookup runs only after the emptiness check, so getContact never sees an empty id.
        ContactModel.ContactRecord relation = ContactTable.getInstance().getContact(contact);
        if (relation == null || relation.blocked || relation.deleted) {
            //Contact not exist.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // Must succeed before any transfer is built; on false the method falls through with
        // OPERATIONFAILED and leaves sid untouched.
        boolean success = CallRegistry.ensureReady();
        if (success) {
            // The custom name is encoded only after every check has passed, and the encoded form
            // is what goes on the transfer.
            customfileName = ValueParser.encode(customfileName, true);
            String mimetype = FileUtils.getMimeType(path);
            // Documents whose MIME type isSupportedDocument rejects are not uploaded and yield
            // plain OPERATIONFAILED.
            if (FileUtils.isSupportedDocument(mimetype)) {
                FileTransferInfo fti = new FileTransferInfo("upload", path);
                fti.setContact(contact, session.displayName);
                fti.setCustomFileName(customfileName);
                fti.setMimeType(mimetype);
                // An empty or null id means no transfer was started.
                String fid = uploadFile(fti, false);
                if (!TextUtils.isEmpty(fid)) {
                    // The id is appended, not assigned, so any earlier content in the buffer stays
                    // in front of it.
                    sid.append(fid);
                    result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
                }
            }
        }
        return result;
    }

    /**
     * Group counterpart of sendDocumentToContact with the same subscription, state and recording
     * gates. An ad-hoc group skips the table checks. A regular group must exist, not be deleted,
     * be joined, and list the current username among its members. Unlike the contact version, the
     * file path must also pass isValidFile.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendDocumentToGroup(String group, StringBuffer sid, String path, String customfileName) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (!isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED
                || !session.isRegistered() || !MocaImpl.features.recording) {
            //Not registered.
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(group) || TextUtils.isEmpty(path)) {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // A non-null ad-hoc event marks the group as ad hoc, which decides whether the group and
        // member tables are consulted at all.
        boolean isAdHoc = CallRegistry.findAdHocEvent(group) != null;
        // original is the label passed to setGroup next to the id: the group id itself for ad hoc,
        // or relation.name for a regular group.
        String original = group;

        if (isAdHoc) {
            //Ad hoc group.
            customfileName = "7200000";
            original = group;
        } else {
            //Regular group.
            ContactModel.GroupRecord relation = GroupTable.getInstance().getGroup(group);
            if (relation == null || relation.isDeleted || !relation.isEnabled) {
                //Group not exist.
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
            original = relation.name;

            List<String> usernames = MemberTable.getInstance().getUsernames(group);
            // A null member list is treated the same as not being a member.
            if (usernames == null || !usernames.contains(session.getUsername())) {
                //Not in this group.
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        }

        boolean success = CallRegistry.ensureReady();
        if (success) {
            // File validity is checked only after the registry is ready; a failure returns
            // OPERATIONFAILED.
            success = FileUtils.isValidFile(path);
            if (success) {
                customfileName = ValueParser.encode(customfileName, true);
                String mimetype = FileUtils.getMimeType(path);
                if (FileUtils.isSupportedDocument(mimetype)) {
                    FileTransferInfo fti = new FileTransferInfo("upload", path);
                    fti.setGroup(group, original);
                    fti.setCustomFileName(customfileName);
                    fti.setMimeType(mimetype);
                    // Passes the ad-hoc flag to the transfer so it follows the routing chosen
                    // above.
                    fti.setAdHoc(isAdHoc);

                    String fid = uploadFile(fti, false);
                    if (!TextUtils.isEmpty(fid)) {
                        sid.append(fid);
                        result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Delegates with a null forward type. The nested call re-enters the same monitor, which Java
     * allows, so it does not block.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendFileToContact(String contact, StringBuffer sid, String path, String customfileName) {
        return sendFileToContact(contact, sid, path, customfileName, null);
    }

    /**
     * Uploads any file type to a contact, with no subscription, recording or MIME check. The state
     * gate depends on session.chatAndMediaRetry. When it is true, every state except IDLING is
     * accepted, even before registration. When it is false, the session must be ACTIVATED and
     * registered. Sending to one's own id is rejected.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendFileToContact(String contact, StringBuffer sid, String path, String customfileName, MOCA_IM_TYPE forwardType) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (session.chatAndMediaRetry)
        {
            if (state == MOCA_STATE.MOCA_STATE_IDLING) {
                //Not logged in.
                return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
            }
        }
        else//session.chatAndMediaRetry == false
        {
            if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
                //Not registered.
                return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
            }
        }

        if (TextUtils.isEmpty(contact) || TextUtils.isEmpty(path) || isOwnId(contact)) {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        ContactModel.ContactRecord relation = ContactTable.getInstance().getContact(contact);
        if (relation == null || relation.blocked || relation.deleted) {
            //Contact not exist.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        boolean success = CallRegistry.ensureReady();
        if (success) {
            customfileName = ValueParser.encode(customfileName, true);
            FileTransferInfo fti = new FileTransferInfo("upload", path);
            fti.setContact(contact, session.displayName);
            fti.setCustomFileName(customfileName);
            // forwardType is null when called through the four-argument overload.
            fti.setForwardType(forwardType);

            int oldlen = sid.length();
            String fid = uploadFile(fti, false);
            if (!TextUtils.isEmpty(fid)) {
                sid.append(fid);
                result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        }
        return result;
    }

    /**
     * Same routing as sendDocumentToGroup, but it uses the retry-relaxed state gate, checks no
     * subscription, recording or MIME type, and keeps the caller's custom name for ad-hoc groups.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendFileToGroup(String group, StringBuffer sid, String path, String customfileName)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (session.chatAndMediaRetry)
        {
            if (state == MOCA_STATE.MOCA_STATE_IDLING) {
                //Not logged in.
                return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
            }
        }
        else//session.chatAndMediaRetry == false
        {
            if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
                //Not registered.
                return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
            }
        }

        if (TextUtils.isEmpty(group) || TextUtils.isEmpty(path)) {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        boolean isAdHoc = CallRegistry.findAdHocEvent(group) != null;
        String original = group;

        if (isAdHoc) {
            //Ad hoc group.
            original = group;
        }
        else {
            //Regular group.
            ContactModel.GroupRecord relation = GroupTable.getInstance().getGroup(group);
            if (relation == null || relation.isDeleted || !relation.isEnabled) {
                //Group not exist.
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
            original = relation.name;

            List<String> usernames = MemberTable.getInstance().getUsernames(group);
            if (usernames == null || !usernames.contains(session.getUsername())) {
                //Not in this group.
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        }

        boolean success = CallRegistry.ensureReady();
        if (success) {
            success = FileUtils.isValidFile(path);
            if (success) {
                customfileName = ValueParser.encode(customfileName, true);
                FileTransferInfo fti = new FileTransferInfo("upload", path);
                fti.setGroup(group, original);
                fti.setCustomFileName(customfileName);
                fti.setAdHoc(isAdHoc);

                String fid = uploadFile(fti, false);
                if (!TextUtils.isEmpty(fid)) {
                    sid.append(fid);
                    result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
                }
            }
        }

        return result;
    }

    /**
     * Only the empty-text check is done here. Every other validation comes from
     * checkSendPermission with the "im" kind, and any non-OK code it gives is returned to the
     * caller unchanged.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendGroupIM(String text, String group, String customtext, StringBuffer sid)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (TextUtils.isEmpty(text))
        {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        //General permission check.
        MOCA_STATUS_CODE check_result = checkSendPermission(group, "im");
        if (check_result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            // A null contact with a group selects the group path of sendMessage.
            result = sendMessage(group, null, text, customtext, sid);
        }
        else
        {
            result = check_result;
        }
        return result;
    }

    /**
     * Not synchronized. Unlike sendGroupIM, any rejection by checkSendPermission is collapsed into
     * OPERATIONFAILED rather than passed through.
     */
    @Override
    public MOCA_STATUS_CODE sendGroupIMTypingStatus(String group, boolean typing)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        MOCA_STATUS_CODE check_result = checkSendPermission(group, "typing");
        if (check_result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            result = MocaMessageBuilder.sendGroupTyping(group, typing);
        }
        return result;
    }

    /**
     * Only IDLING is rejected, with INVALIDSTATE, so messages can be sent before registration
     * completes. The contact must exist, not be blocked or deleted, and not be the user's own id.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendIM(String text, String contact, String customtext, StringBuffer sid) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (state == MOCA_STATE.MOCA_STATE_IDLING) {
            //Not logged in.
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

        if (TextUtils.isEmpty(contact) || isOwnId(contact) || TextUtils.isEmpty(text)) {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        ContactModel.ContactRecord relation = ContactTable.getInstance().getContact(contact);
        if (relation == null || relation.blocked || relation.deleted) {
            //Contact not exist.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // The group is null and the contact is set, the mirror of the sendGroupIM call.
        result = sendMessage(null, contact, text, customtext, sid);
        return result;
    }

    /**
     * Not synchronized; a single if-else chain picks one code. A bad state gives INVALIDSTATE, and
     * a bad argument or contact gives OPERATIONFAILED.
     */
    @Override
    public MOCA_STATUS_CODE sendIMTypingStatus(String contact, boolean typing)
    {
        MOCA_STATUS_CODE callbackCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
            //Not registered.
            callbackCode = MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        else if (TextUtils.isEmpty(contact) || isOwnId(contact)) {
            //Invalid arguments.
            callbackCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        else {
            ContactModel.ContactRecord relation = ContactTable.getInstance().getContact(contact);
            if (relation == null || relation.blocked || relation.deleted) {
                //Contact not exist.
                callbackCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
            else {
                //Valid contact.
                callbackCode = MocaMessageBuilder.sendTyping(contact, typing);
            }
        }
        return callbackCode;
    }

    /**
     * Every rejection returns the same OPERATIONFAILED, so callers cannot tell a state error from
     * an unsupported action. contact and username are passed through unchecked.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendP2pRecordingAction(String contact, String username, String action) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED
                || !session.isRegistered()) {
            //Not registered.
            return result;
        }

        if (TextUtils.isEmpty(action)) {
            //Invalid arguments.
            return result;
        }

        boolean valid = false;
        // Runs once; break leaves with valid set. equals is case-sensitive, so "p2precstop" passes
        // and "P2PRECSTOP" is rejected.
        do {
            if ("p2precstart".equals(action)
                    || "p2precstop".equals(action)
                    || "p2pconferenceended".equals(action)) {
                valid = true;
                break;
            }
        } while (false);

        if (!valid) {
            //Not supported.
            return result;
        }

        result = MocaMessageBuilder.sendSessionState(contact, username, action);
        return result;
    }

    /**
     * Not activated or not registered gives NOTACTIVATED. An empty from or to gives FAILED.
     * feature itself is not checked before sending.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendUiFeatureMsg(String feature, String from, String to)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isRegistered())
        {
            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to))
            {
                result = MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
            }
            else
            {
                result = MocaMessageBuilder.sendUiFeature(feature, from, to);
            }
        }
        else//error state
        {
            result = MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
        return result;
    }

    /**
     * Needs an existing whiteboard session for the contact. A new sid is generated and appended to
     * the caller's buffer, and the whole buffer is then sent. A buffer already holding "x" plus a
     * generated "abc" therefore sends "xabc", so pass an empty buffer. Returns INVALIDSTATE when
     * not activated or registered.
     */
    @Override
    public synchronized MOCA_STATUS_CODE sendWbIM(String contact, String customtext, StringBuffer sid)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isRegistered())
        {
            if (TextUtils.isEmpty(contact))
            {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
            else
            {
                MocaSettings.MocaWbSession wbs = findWbSession(contact, null);
                if (wbs == null) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                }

                // The sid is appended before sending, so the caller gets it back even if the send
                // then fails.
                sid.append(ValueParser.newUuid());
                // There are three routes. A group with an ad-hoc event goes as an ad-hoc "wb"
                // message. A group without one goes peer-to-peer with wbs.user in the second user
                // slot. A one-to-one session puts wbs.user in the third slot.
                if (wbs.isGroup) {
                    boolean adhocEvent = CallRegistry.isAdHocEvent(contact);
                    if (adhocEvent) {
                        result = MocaMessageBuilder.sendImOrWbMessage("wb", contact, sid.toString(), customtext);
                    }
                    else {
                        //P2P event.
                        result = MocaMessageBuilder.sendP2pMessage(sid.toString(), wbs.user, "", customtext, "");
                    }
                }
                else {
                    //1:1 P2P.
                    result = MocaMessageBuilder.sendP2pMessage(sid.toString(), "", wbs.user, customtext, "");
                }
            }
        }
        return result;
    }

    /**
     * -1 turns the speaker on; any other value reapplies call audio through applyCallAudio.
     * Nothing happens while audioRouter is null.
     */
    @Override
    public synchronized void setAudioVolume(int volume) {
        if (audioRouter != null && volume != -1) {
            audioRouter.applyCallAudio();
        } else if (audioRouter != null) {
            audioRouter.setSpeakerOn(true);
        }
    }

    /**
     * Always returns OK without touching any state.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setBackgroundMode(boolean enable)
    {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * The flag only relaxes the state gate in sendFileToContact and sendFileToGroup. It is kept in
     * memory only, unlike setReadReceipts, which also writes the database.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setChatAndMediaRetry(boolean flag) {
        if (session.chatAndMediaRetry == flag) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        session.chatAndMediaRetry = flag;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * The parameter shadows the static field, hence the MocaImpl qualifier when storing it. The
     * value is upper-cased first, so "wifi" is stored and posted as "WIFI". An empty or null value
     * returns OPERATIONFAILED and leaves the stored value unchanged.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setConnectionType(String networkType) {
        if (!TextUtils.isEmpty(networkType)) {
            networkType = networkType.toUpperCase();
            MocaImpl.networkType = networkType;

            // Requires sdkInterface to have been assigned; message code 111 is passed through as
            // is.
            sdkInterface.PostToJniMsg(111, networkType);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
    }

    /**
     * Registers the token remotely first and persists it only when that returns OK, so a failed
     * registration leaves the stored token unchanged.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setDeviceToken(String token)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
        if (TextUtils.isEmpty(token)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        result = MocaMessageBuilder.sendDeviceToken(token);
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            // The database gets the prefixed form, for example "abc" becomes "DTADD||abc", while
            // registerDeviceToken received the bare token.
            token = "DTADD||" + token;
            UserDatabase.getInstance().updateDeviceToken(session, token);
        }
        return result;
    }

    /**
     * The group must exist and not be deleted, but need not be joined, and the user must hold the
     * admin role. Bad state gives INVALIDSTATE; every other rejection gives OPERATIONFAILED.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setGroupEnable(String group, boolean enable)
    {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

        if (TextUtils.isEmpty(group))
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        ContactModel.GroupRecord record = GroupTable.getInstance().getGroup(group);
        if (record == null || record.isDeleted)
        {
           return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        boolean supportCheckRole = true;
        boolean adminGroupSupported = true;
        // Both flags are fixed at true here, so the role check always runs in its admin-group
        // form.
        boolean checkRole = MemberTable.getInstance().hasAdminRole(group, supportCheckRole, adminGroupSupported);
        if (!checkRole)
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        result = MocaMessageBuilder.enableGroup(group, enable);
        return result;
    }

    /**
     * Requires an existing, non-deleted group and the admin role. A bad state returns
     * OPERATIONFAILED here, where setProfilePicture returns NOTACTIVATED. The path is checked only
     * for emptiness before the upload.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setGroupPicture(String group, String path) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
            //Not registered.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (TextUtils.isEmpty(group) || TextUtils.isEmpty(path)) {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        ContactModel.GroupRecord relation = GroupTable.getInstance().getGroup(group);
        if (relation == null || relation.isDeleted) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        boolean supportCheckRole = true;
        boolean adminGroupSupported = true;
        boolean checkRole = MemberTable.getInstance().hasAdminRole(group, supportCheckRole, adminGroupSupported);
        if (!checkRole) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        FileTransferInfo fti = new FileTransferInfo("upload", path);
        fti.customPicture = true;
        // The attachment name is derived from the group id. The variable is reused below to hold
        // the upload id, whose emptiness decides the result.
        String attachment = FileUtils.getCustomPicGPath(group, false);
        fti.setAttachment(attachment);
        fti.setGroup(group, relation.name);

        attachment = uploadFile(fti, false);
        return TextUtils.isEmpty(attachment) ? MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED : MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Zoom applies to the video manager found for that contact. The result is OK only if a manager
     * exists and setZoom reports success.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setLocalRemoteZoomScale(String contact, float scale) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        MocaVideoManager vMgr = MocaVideoManager.findInstance(contact);
        if (vMgr != null && vMgr.setZoom(scale)) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return result;
    }

    /**
     * Any state failure returns OPERATIONFAILED. contact and locDetails are passed on without any
     * checks.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setLocation(String contact, String locDetails) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        result = MocaMessageBuilder.sendPublishLocation(contact, locDetails);
        return result;
    }

    /**
     * Mute state is a message row keyed "mute_" plus the contact, for example "mute_user1", and
     * the row's existence means muted. Absent with mute inserts it. Present with unmute deletes
     * it. The other two cases change nothing. Any non-empty contact returns OK.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setMyStatusMute(String contact, boolean mute) {
        if (TextUtils.isEmpty(contact)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        String muteSid = "mute_" + contact;
        if (MessageTable.getInstance().findBySid(muteSid) == null) {
            //Not muted contact.
            if (mute) {
                // Reached only when mute is true, so the body is always "muteOn" and the timestamp
                // is the current time.
                ContactModel.MyStatusRecord statusRecord = new ContactModel.MyStatusRecord();
                statusRecord.sid = muteSid;
                statusRecord.text = statusRecord.caption = "mute" + (mute ? "On" : "Off");
                statusRecord.remoteUsername = contact;
                statusRecord.status = MOCA_DIRECTION_STATUS.None;
                statusRecord.type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
                if (mute) {
                    statusRecord.time = System.currentTimeMillis();
                }
                else {
                    statusRecord.time = -1;
                }
                MessageTable.getInstance().insert(statusRecord);
            }
        }
        else {
            //Already muted.
            if (!mute) {
                MessageTable.getInstance().deleteBySid(muteSid);
            }
        }
        // Scheduled on every call, even when no row changed. It runs 10 ms later on the handler's
        // looper thread, after this synchronized method has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMutedContacts();
            }
        }, 10);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Not synchronized, with no state check; it only stores the flag.
     */
    @Override
    public MOCA_STATUS_CODE setNetworkPreference(boolean enable) {
        features.networkPreference = enable;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Writes enable into the shared static initialized field.
     */
    @Override
    public void setPagination(boolean enable) {
        initialized = enable;
    }

    /**
     * Checks ACTIVATED but not registration, and is not synchronized. Names from 1 to 64
     * characters are accepted, so 64 passes and 65 fails. An accepted name is stored in session
     * and persisted through saveProfile.
     */
    @Override
    public MOCA_STATUS_CODE setProfileDisplayName(String displayName)
    {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        boolean valid = !TextUtils.isEmpty(displayName) && displayName.length() <= 64;
        if (valid)
        {
            session.displayName = displayName;
            saveProfile();
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
    }

    /**
     * A null presence is sent as Online and a null info as an empty string. Info over 64
     * characters is rejected. Both strings are escaped before sending. Not being activated or
     * registered gives OPERATIONFAILED.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String info)
    {
        MOCA_STATUS_CODE rc = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isRegistered())
        {
            boolean valid = info == null || info.length() <= 64;
            if (!valid)
            {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            String presence_str = presence == null? MOCA_USER_PRESENCE.Online.toString() : presence.toString();
            String info_str = info == null? "" : info;
            presence_str = ValueParser.escape(presence_str);
            info_str = ValueParser.escape(info_str);
            rc = MocaMessageBuilder.publishPresence(presence_str, info_str);
        }
        return rc;
    }

    /**
     * Uploads the user's own picture under the name getProfilePictureName gives. The path must be
     * non-empty and pass isValidFile. OK means uploadFile returned a non-empty id.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setProfilePicture(String path) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isRegistered()) {
            //Not registered.
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(path)) {
            //Invalid arguments.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        boolean valid = FileUtils.isValidFile(path);
        if (!valid) {
            //Invalid file specified.
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        FileTransferInfo fti = new FileTransferInfo("upload", path);
        fti.customPicture = true;
        String attachment = FileUtils.getCustomPicsPath(false);
        fti.setAttachment(attachment);
        fti.setContact(session.getUsername(), session.displayName);

        attachment = uploadFile(fti, false);
        return TextUtils.isEmpty(attachment) ? MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED : MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Updates the session flag first and then the ReadReceipts column of the row for the current
     * username. When the value is unchanged, nothing is written.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setReadReceipts(boolean enable) {
        if (session.readReceipts == enable) {
            //No need to change.
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        session.readReceipts = enable;

        ContentValues values = new ContentValues();
        values.put(UserDatabase.Column.ReadReceipts.name(), enable);

        //Call Database interface to update.
        UserDatabase.getInstance().update(values, session.getUsername());
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Routing depends on whether any call is active. With at least one, voice routing applies;
     * with none, the idle routing applies. Returns OPERATIONFAILED only when audioRouter is null.
     */
    @Override
    public synchronized MOCA_STATUS_CODE setSpeakerphoneOn(boolean enable)
    {
        if (audioRouter == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        //set audio route based on call state
        int activeCallsCount = CallRegistry.count();
        if (activeCallsCount > 0) {
            audioRouter.routeVoiceAudio(enable);
        } else {
            audioRouter.routeNoneAudio(enable);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

	
	/**
	 * State and login are checked before the id, so an inactive SDK reports NOTACTIVATED even for
	 * an empty id.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setStarMessage(String id)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			
			sdkInterface.StarredMessage(id, true);
			
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		}
	}
	
	/**
	 * A null listener asks to detach. With no video manager yet it fails, because there is nothing
	 * to detach. A non-null listener creates a manager and starts a video session; the last
	 * argument is true while the call is not yet established. With an existing manager the
	 * listener is always replaced first, so a detach reports OPERATIONFAILED but still takes
	 * effect, and so does attaching to a manager that is already started or stopped.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setVideoListener(String callId, OnMocaVideoListener listener)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		
		if(listener != null)
		{
			if(!session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
		}

		CallSession callInfo = CallRegistry.find(callId);
		if(callInfo == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		MocaVideoManager videoManager = MocaVideoManager.findInstance(callId);
		if(videoManager == null)
		{
			if(listener == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			
			videoManager = MocaVideoManager.getOrCreate(callInfo.supportsVideo(), callId);
			videoManager.setListener(listener);
			
			openChat(callId, callInfo.supportsVideo(), !callInfo.isEstablished());
		}
		else
		{
			videoManager.setListener(listener);
			
			if(listener == null || videoManager.isStarted() || videoManager.isStopped()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			
			videoManager.showVideoView();
		}
		
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}
	
	/**
	 * Has no state check, so it works before activation but needs sdkInterface to be set. Input is
	 * lowercased: "720P" is accepted as "720p", while "1080p" is rejected and leaves the default
	 * unchanged.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setVideoQuality(String res)
	{
		if(TextUtils.isEmpty(res))
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		
		String r = res.toLowerCase();
		
		if(r.equals("120p") || r.equals("240p") || r.equals("480p") || r.equals("720p"))
		{
			defaultVideoResolution = r;
			
			sdkInterface.SetVideoQuality(r); 
			
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enabled)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			return MocaMessageBuilder.updateDepositVoicemail(enabled);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	/**
	 * When enabled the message is stored in session.locationLabel, and when disabled that field is
	 * cleared. This happens before the update request is built.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setVoicemailGreeting(boolean enabled, String message)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			if(enabled)
			{
				session.locationLabel = message;
			}
			else
			{
				session.locationLabel = "";
			}
				
			return MocaMessageBuilder.updateVoicemailGreeting(enabled);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE setVoicemailRead(String vmId, boolean read)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			return MocaMessageBuilder.sendVisualVoicemailStatus("read", vmId, read);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	/**
	 * If a call already exists for gid, this side uses gid itself as the session id; otherwise an
	 * id is generated from the group. The id is written to wbSid only if the buffer is empty, so a
	 * value the caller supplied is kept.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE startGroupWb(String gid, StringBuffer wbSid)
	{
		boolean bInitiator = CallRegistry.find(gid) != null;
		
		String sid = bInitiator ? gid : MocaSettings.MocaWbSession.GUID(gid, "");
		
		MOCA_STATUS_CODE ret = joinWhiteboard(true, true, gid, sid);
		
		if(ret == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		{
			if(wbSid.length() == 0)
			{
				wbSid.append(sid);
			}
		}
		
		return ret;
	}
	
	/**
	 * Always appends the generated id, so callers should pass an empty buffer.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE startWb(String uri, StringBuffer wbSid)
	{
		String sid = MocaSettings.MocaWbSession.GUID("", uri);
		
		MOCA_STATUS_CODE ret = joinWhiteboard(true, false, uri, sid);
		
		if(ret == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		{
			wbSid.append(sid);
		}
		
		return ret;
	}
	
	/**
	 * The subscription is checked before state, so an unsubscribed user gets SUBSCRIPTION_REQUIRED
	 * even when not activated. The target device must have a type, and the call must be
	 * established and not already switching.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE switchDevice(String callId, String extension)
	{
		if(!isSubscribed(MocaSettings.MOCA_FEATURE.SwitchDevice)) return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
		
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn())
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		}
		
		if(TextUtils.isEmpty(callId) || TextUtils.isEmpty(extension))
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		
		MOCA_DEVICE_INFO device = session.findDevice(extension);
		
		if(device == null || TextUtils.isEmpty(device.type)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		CallSession callInfo = CallRegistry.find(callId);
		 
		if(callInfo == null || !callInfo.isEstablished() || callInfo.isSelfTransfer()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		MOCA_STATUS_CODE ret = MocaMessageBuilder.sendCallTransfer(true, callInfo, device.name, device.type);
		
		if(ret == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		{
			// Records the switch only after the request was sent, marking the local side ("self")
			// as the initiator, with the call id as uri.
			callInfo.contactRecord = new MocaCommon.ContactRecord();
			callInfo.contactRecord.enabled = true;
			callInfo.contactRecord.id = "self";
			callInfo.contactRecord.displayName = device.name;
			callInfo.contactRecord.uri = callId;
			callInfo.contactRecord.token = "MO1TX";
		}
		
		return ret;
	}
	
	/**
	 * Only checks that the username exists in UserDatabase. Registration is saved from the current
	 * session's contact name and address, not from ph.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE switchUser(String ph)
	{
		if(!TextUtils.isEmpty(ph))
		{
			UserDatabase db = UserDatabase.getInstance();
			ContactModel.AccountRecord record = db.findByUsername(ph);
			
			if(record != null)
			{
				deactivated = false;
				
				PreferenceStore.putBoolean("mocatsreguout", deactivated);
				
				saveRegistration(session.contactName, session.getSipAddress());
				
				// initialize runs about 10 ms later on the handler's thread, after this
				// synchronized call has returned, instead of being called while the lock is held.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						MocaImpl.this.initialize(MocaImpl.this.listener);
					}
				}, 10);
				
				return MOCA_STATUS_CODE.MOCA_STATUS_OK;
			}
			else
			{
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			}
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE syncContacts(boolean userInitiated)
	{
		return checkSyncStatus(false, userInitiated);
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE unblockContact(String id)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE; 
		
		if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(isOwnId(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.blockContact(id, false);
	}
	
	/**
	 * Stopping the worker queue and ending calls happen before the login check, so both occur even
	 * when this returns OPERATIONFAILED.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE unregister()
	{
		WorkerQueueThread.stopQueue();
		
		endActiveCalls("unreg");
		
		if(!session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		boolean bok = false;
		
		switch (state)
		{
			// Unregistering is attempted only from REGISTER_PENDING or ACTIVATED; every other
			// state falls through with bok false.
			case MOCA_STATE_REGISTER_PENDING:
			case MOCA_STATE_ACTIVATED:
			{
				bok = sdkInterface.UnRegisterAccount(session.getSipAddress());
				
				if(bok)
				{
					session.available = true;
					// A guest client is marked and fully reset. For a normal account, the stored
					// record is stamped with the current time and the UnRegister state, and its
					// password is blanked.
					if(session.guestClient.isOn)
					{
						session.guestClient.unregisterOn = true;
						reset();
					}
					else
					{
						ContentValues values = new ContentValues();
						
						values.put(UserDatabase.Column.Time.name(), System.currentTimeMillis());
						values.put(UserDatabase.Column.State.name(), MocaCommon.RegistrationState.UnRegister.ordinal());
						values.put(UserDatabase.Column.Password.name(), "");
						
						UserDatabase.getInstance().update(values, session.getSipAddress());
					}
				}
				
				break;
			}
			
			default:
			{
				
			}
		}
		
		return bok ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}
	
	
	/**
	 * Not synchronized, so it can run alongside the locked operations. It reads CallRegistry and
	 * audioRouter without the instance lock.
	 */
	@Override
	public void updateBroadcastReceiver(Intent intent)
	{
		String action = intent.getAction();
		
		// Audio goes to the voice route while a call is active, else to none
		if(action.equals("android.intent.action.HEADSET_PLUG"))
		{
			// This local shadows the static state field; only plug values 0 and 1 are handled, and
			// anything else, including a missing extra (-1), is ignored.
			int state = intent.getIntExtra("state", -1);
			
			if((state != 0 && state != 1) || audioRouter == null) return;
			
			if(!CallRegistry.hasActiveCall())
			{
				audioRouter.routeNoneAudio(false);
			}
			else
			{
				audioRouter.routeVoiceAudio(false);
			}
		}
		else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
		{
			android.net.NetworkInfo info = (android.net.NetworkInfo)intent.getExtras().get("networkInfo");
	        info.getState();
		}
		else if(action.equals("android.media.AUDIO_BECOMING_NOISY"))
		{
			if(audioRouter == null) return;
			
			audioRouter.routeVoiceAudio(false);
		}
		else if(action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED") || action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
		{
			if(audioRouter == null) return;
			
			if(!CallRegistry.hasActiveCall())
        	{					
				audioRouter.routeNoneAudio(false);
        	}
        	else
        	{
        		audioRouter.routeVoiceAudio(false);
        	}
		}
	}
	
	/**
	 * Forwards the feature, number and options unchanged; validating them is left to the message
	 * builder.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateCallForward(String feature, String number, Map<String, String> options)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			return MocaMessageBuilder.sendCallForward(feature, number, options);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	/**
	 * The 64-character limit is checked on the raw name, before normalization. Either a name or
	 * comments must be non-empty. Null fields are sent as empty strings.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateContact(String stype, String id, String name, String email, String comments)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE; 
		
		if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED; 
		
		if(name != null && name.length() > 64) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(isOwnId(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(TextUtils.isEmpty(name) && TextUtils.isEmpty(comments)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(comments == null) comments = "";
		if(name == null) name = "";
		if(email == null) email = "";
		if(stype == null) stype = "";
		
		name = ValueParser.normalize(name);
		
		return MocaMessageBuilder.sendContactUpdate(stype, id, name, email, comments);
	}
	
	/**
	 * Replaces the static context that all instances share, without taking the lock.
	 */
	@Override
	public void updateContext(Context ctx)
	{
		context = ctx;
	}
	
	/**
	 * Rejects a repeat vote: a like fails if a Like record already exists for sid, and a dislike
	 * fails if a Dislike exists. For example, with only a Dislike stored, like=true is sent.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateLikesForMyStatus(String sid, boolean like)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		StatusMoreInfoStore store = StatusMoreInfoStore.getInstance();
		HashMap<String, List<ContactModel.LikeEntry>> map = store.queryBySid(sid);
		
		if(map != null && map.size() != 0)
		{
			List<ContactModel.LikeEntry> list = map.get(sid);
			
			if(list != null && list.size() != 0)
			{
				for(ContactModel.LikeEntry n : list)
				{
					switch (n.type)
					{
						case Like:
						{
							if(like) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
							break;
						}
						
						case Dislike:
						{
							if(!like) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
							break;
						}
						
						default:
						{
							break;
						}
					}	
				}
			}
		}
		
		return MocaMessageBuilder.sendMarkLikes(sid, like);
	}
	
	/**
	 * Also needs features.recording. A null type throws NullPointerException in the string switch.
	 * Create and update both require a valid meeting with a start time; delete skips validation.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateMeeting(String type, MOCA_SCHEDULE_MEETING meeting)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn() || !features.recording)
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		}
		
		if(meeting == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		switch (type)
		{
			case "create":
			{
				if(!meeting.isValid()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				if(!meeting.hasStartTime()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				
				break;
			}
			
			case "update":
			{
				if(!meeting.isValid()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				if(!meeting.hasStartTime()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				
				break;
			}
			
			case "delete":
			{
				break;
			}
			
			default:
			{
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			}
		}
		
		return MocaMessageBuilder.sendScheduledMeeting(type, meeting);
	}
	
	/**
	 * The generated id is appended to sid before anything is sent, so the buffer is filled even on
	 * failure.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE mediaType, String path, String text, StringBuffer sid)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		if(mediaType == null || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.None) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Image || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Video)
		{
			if(!FileUtils.isReadableFile(path)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		
		MOCA_STATUS_CODE ret;
		String smid = ValueParser.generateId();
		sid.append(smid);
		
		ContactModel.MyStatusRecord n = new ContactModel.MyStatusRecord();
		
		n.sid = sid.toString();
		n.remoteUsername = session.getSipAddress();
		n.caption = text;
		n.filePath = path;
		n.type = mediaType;
		n.time = System.currentTimeMillis();
		n.extra1 = "" + ValueParser.newUuid();
		n.extra2 = n.time + ValueParser.newUuid();
		
		// Text goes straight to the message builder. Every other type, including ones not checked
		// for an existing file above, goes through the upload path using the file's path, MIME
		// type and size.
		if(mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Text)
		{
			ret = MocaMessageBuilder.sendMyStatus(sid.toString(), mediaType, path, text);
			
			MOCA_DIRECTION_STATUS status = ret == MOCA_STATUS_CODE.MOCA_STATUS_OK ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.UiFailed;
			
			n.status = status;
		}
		else
		{
			File file = new File(path);
			
			n.fileName = FileUtils.getMimeType(file.toString());
			n.filePath = file.getAbsolutePath();
			n.fileSize = file.length();
			
			FileTransferInfo transfer = new FileTransferInfo("upload", n.filePath);
			transfer.setUrl(session.getSipAddress(), session.email);
			transfer.setExtra(n.extra1);
			transfer.setKey(n.sid);
			transfer.myStatus = true;
			
			String fileURL = uploadFile(transfer, false);
			
			if(!TextUtils.isEmpty(fileURL))
			{
				ret = MOCA_STATUS_CODE.MOCA_STATUS_OK;
				
				n.status = MOCA_DIRECTION_STATUS.Sending;
			}
			else
			{
				ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				
				n.status = MOCA_DIRECTION_STATUS.UiFailed;
			}
		}
		
		// The record is inserted whatever the outcome, with status Sending or UiFailed, so a
		// failed post still appears locally.
		MessageTable mt = MessageTable.getInstance();
		
		mt.insert(n);
		
		return ret;
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE type, List<String> ids)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}
	
	/**
	 * Dispatches on type, passing the key that scopes the setting: null for Default, the group id
	 * for Group, and rMobile for Contact. Any other type returns null.
	 */
	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS mn)
	{
		switch (mn.type)
		{
			case Default:
			{
				return updateNotifications2(mn, mn.type, null);
			}
			
			case Group:
			{
				return updateNotifications2(mn, mn.type, mn.gid);
			}
			
			case Contact:
			{
				return updateNotifications2(mn, mn.type, mn.rMobile);
			}
			
			default:
			{
				break;
			}
		}
		
		return null;
	}
	
	@Override
	public synchronized void updatePermissions()
	{
		// Storage, audio and contacts permissions are each re-checked only until first seen
		// granted. Once audio is granted, an existing recorder is reopened.
		if(!storagePermission)
		{
			if(PermissionUtils.isGranted(PermissionUtils.Permission.WRITE_EXTERNAL_STORAGE))
			{
				refreshStoragePermission();
			}
		}
		
		if(!audioPermission)
		{
			if(PermissionUtils.isGranted(PermissionUtils.Permission.RECORD_AUDIO))
			{
				audioPermission = true;
				
				if(audioRecorder != null) audioRecorder.reopen();
			}
		}
		
		if(!contactsPermission)
		{
			if(PermissionUtils.isGranted(PermissionUtils.Permission.READ_CONTACTS))
			{
				contactsPermission = true;
			}
		}
	}
	
	/**
	 * The local privacy settings are updated before sending, so they change even if the send
	 * fails.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY mp)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		if(mp == null || !mp.isValid()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		session.privacySettings.set(mp);
		
		return MocaMessageBuilder.sendPrivacySettings(mp);
	}
	
	/**
	 * A broadcaster value containing "delete" routes to deletion and ignores type and addresses. A
	 * null broadcaster throws NullPointerException.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateRecording(String type, String recordId, String broadcaster, String addresses)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(broadcaster.contains("delete"))
		{
			return MocaMessageBuilder.deleteRecording(recordId);
		}
		else
		{
			return MocaMessageBuilder.sendRecordingAction(type, recordId, broadcaster, addresses);
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE updateViewCountForMyStatus(String id)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		return MocaMessageBuilder.getMyStatusUpdate(id);
	}
}
