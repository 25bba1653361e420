/*
 * Connects an app-facing OnMocaListener to the native sdkInterface and to the local message, file,
 * contact and account tables. Outgoing files and messages are checked against the connection
 * state, handed to the native layer or queued while offline, and recorded in the database.
 * Address-book entries are merged into the contact table, and native or database outcomes are
 * reported back to the listener. Most of the shared state is static and is used by every instance:
 * the session profile, the state value, the Context and one Handler. Listener callbacks are mostly
 * posted to that Handler, so the listener must be set before any send, sync or read notification
 * runs. loadNativeLibs must run before any sdkInterface call.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Concrete Moca. Static fields hold process-wide session data, and instance fields hold media
 * objects, the listener and the sync and reconnect bookkeeping.
 */
final class MocaImpl extends Moca
{

    /**
     * Native bridge used for uploads, ending calls and conferences, and teardown through
     * Destructor. It is static, so every instance drives the same native session.
     */
    protected static MocaSDKInterface sdkInterface;
    private static   String          logTag               = "ao";
    /**
     * Starts idle. The send and sync checks compare it against ACTIVATED, CONNECTED and IDLING,
     * and notifyInitialized moves it to INITED.
     */
    protected static MOCA_STATE    state              = MOCA_STATE.MOCA_STATE_IDLING;
    protected static MocaImplCB    callback           = null;
    protected static Context               context            = null;

    /**
     * Current user. isAvailable selects the online or queued path, and registerTime together with
     * the sync timestamps throttles contact sync requests.
     */
    protected static MocaCommon.UserProfile          session            = new MocaCommon.UserProfile();
    protected static MocaSettings.ProfileDetail      profile            = new MocaSettings.ProfileDetail();

    protected static String               loginId            = "";

    /**
     * Its recording flag must be set before getMessageForSend returns a file.
     */
    protected static SessionFlags         features           = new SessionFlags();

    protected static String               filesDirPath       = "";
    protected static String               appId              = "";

    /**
     * Set on the first loadNativeLibs call, so the native and database libraries load at most once
     * per process.
     */
    private static   boolean              initialized3       = false;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that first loads
     * this class; every posted listener callback runs there.
     */
    protected static Handler               handler            = new Handler();
    /**
     * When true, sendMessageList only replays the stored pagination request instead of delivering
     * the full message list.
     */
    protected static boolean               initialized        = false;

    /**
     * Last pagination request; sendMessageList replays it only when its type is non-empty.
     */
    protected static MocaCommon.PaginationInfo       paginationRequest  = new MocaCommon.PaginationInfo();

    private    MocaAudioRecorderImpl audioRecorder       = null;
    private    MocaAudioPlayerImpl audioPlayer         = null;
    private    MocaVideoCB         videoCallback     = null;
    public AudioRouter            audioRouter       = null;

    protected OnMocaListener listener           = null;

    /**
     * Reflects whether WRITE_EXTERNAL_STORAGE is granted, refreshed by refreshStoragePermission.
     */
    private          boolean               sdkStarted         = false;
    private          boolean               initialized2       = false;

    private final String regOutPrefKey;

    private          long                 lastActivityTime;
    /**
     * Timeout task; rescheduleTimeout removes it before reposting, so at most one copy is ever
     * pending on the handler.
     */
    private          Runnable             giveUpTask;
    protected        MOCA_SCHEDULE_MEETING scheduledMeeting;

    protected List<Pair<String, String>>  contactPairs;
    /**
     * Phone numbers already handled by syncContacts2 across calls. It is dereferenced there, so it
     * must be assigned before any sync runs.
     */
    private List<String>             abContactIds;
    /**
     * When true, sendMessageList marks every message still in Sending as failed, whatever its age;
     * it is cleared after the list is delivered.
     */
    private          boolean               reconnecting;
    /**
     * Stamped when sendMessageList delivers the full list to the listener.
     */
    private          long                 lastActivityTime2;
    private          Runnable             delayedTask;

    /**
     * Starts an upload, or queues it while offline, and records it. It returns the transfer id, or
     * null for an invalid transfer. A first send adds the transfer to CallRegistry and writes a
     * file row, plus a chat row unless it is a status; avatars get only the registry entry. An
     * online resend only re-registers the transfer and returns early, so no database rows are
     * duplicated.
     */
    private String uploadFile(FileTransfer transfer, boolean resend)
    {
        if(!transfer.isValid())
            return null;

        // The native upload calls take the size as a string.
        String size = "" + transfer.getSize();
        String path = transfer.getPath();
        // Avatar paths are resolved through FileUtils.resolvePath before encoding; all other paths
        // are encoded as given.
        String encodedPath = ValueParser.encode(transfer.isAvatar ? FileUtils.resolvePath(path) : path);
        String encodedName = ValueParser.encode(transfer.getName(true));
        String id;

        // A resent transfer or a status upload keeps its existing id
        if(resend || transfer.isStatus)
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
        // entry. When the native call fails, the id is still returned but nothing is stored.
        if(started)
        {
            transfer.setId(id);
            transfer.prepare();
            transfer.setTime(System.currentTimeMillis());
            CallRegistry.addTransfer(transfer);

            // Avatar uploads stop here, with no message or file row.
            if(transfer.isAvatar)
                return id;

            // Status uploads get no chat row. Other uploads are stored as Sending when online and
            // Queued when offline.
            if(!transfer.isStatus)
            {
                DataModel.ImRecord record = new DataModel.ImRecord();
                record.id = id;
                record.contactId = transfer.getContact(true);
                record.groupId = transfer.getGroup(true);
                record.message = ValueParser.encode(transfer.getCaption());
                record.type = transfer.getType();
                record.status = session.isAvailable() ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.Queued;
                record.time = transfer.getTime();
                record.extra = transfer.getExtra();
                MessageDatabase.getInstance().insertMessage(false, record);
            }

            // A file row is written for every non-avatar transfer, status uploads included.
            final DataModel.FileRecord file = new DataModel.FileRecord();
            file.id = id;
            file.contactId = transfer.getContact(true);
            file.groupId = transfer.getGroup(true);
            file.name = transfer.getName(true);
            file.caption = transfer.getCaption(true);
            file.path = transfer.getPath();
            file.size = transfer.getSize();
            file.format = transfer.getFormat();
            file.transferState = MocaCommon.TransferState.None;
            file.time = transfer.getTime();
            file.extra = transfer.getExtra();

            // For a status, extra holds a duration added to the send time. For example, time 1000
            // and extra "5000" give expiry 6000. An unparsable extra yields -1, so the expiry
            // becomes time - 1.
            if(transfer.isStatus && !TextUtils.isEmpty(file.extra))
                file.expiryTime = transfer.getTime() + ValueParser.parseLong(file.extra, -1L);

            FileTable.getInstance().insertFile(file);

            // Offline chat uploads report "queued" to the listener 50 ms later on the handler, as
            // a group callback when groupId is set and a one-to-one callback otherwise.
            if(!transfer.isStatus && !session.isAvailable())
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!TextUtils.isEmpty(file.groupId))
                            MocaImpl.this.listener.onSentGroupIM(file.groupId, file.id, "queued");
                        else
                            MocaImpl.this.listener.onSentIM(file.contactId, file.id, "queued");
                    }
                }, 50L);
        }

        return id;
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
                result = ValueParser.decodePstnPush(data);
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
    private void resendFile(DataModel.ImRecord record)
    {
        MOCA_IM im = new MOCA_IM(record, true);
        DataModel.FileRecord file = FileTable.getInstance().findById(im.imId);

        if(file == null)
            return;

        im.fileInfo = new MOCA_FILE_INFO(file);
        FileTransfer transfer = new FileTransfer("upload", im.fileInfo.path);
        transfer.setId(file.id);

        // A group id takes precedence; the contact is used only when the record has no group.
        if(!TextUtils.isEmpty(record.groupId))
            transfer.setGroup(record.groupId, record.groupId);
        else
            transfer.setContact(record.contactId, record.contactId);

        // Shared documents get a doc type derived from the file name before the upload is
        // prepared.
        if(im.type == MOCA_IM_TYPE.DocShare)
            transfer.setDocType(FileUtils.getFileType(im.fileInfo.name));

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
    private synchronized void syncContacts2(final String imId, boolean allowNullList, boolean forceSend, List<AddressBook.ContactEntry> contacts)
    {
        List<String> contactIds = new ArrayList<String>();
        List<DataModel.ContactRecord> myContactIds = null;
        if(contacts == null)
            contacts = new ArrayList<AddressBook.ContactEntry>();

        // The contact table is read only when there are entries to compare.
        if(contacts.size() != 0)
            myContactIds = ContactTable.getInstance().getAllContacts();

        for(int x = 0; x < contacts.size(); x++)
        {
            AddressBook.ContactEntry entry = contacts.get(x);

            // abContactIds persists between calls, so a number merged once is skipped by every
            // later sync.
            if(abContactIds.contains(entry.phoneNumber))
                continue;

            abContactIds.add(entry.phoneNumber);

            // A missing photo or the literal text "null" is stored as an empty string, so the
            // comparisons below treat both alike.
            if((entry.photoUri == null) || entry.photoUri.equals("null"))
                entry.photoUri = "";

            boolean insert = true;
            if(myContactIds != null)
                for(int y = 0; y < myContactIds.size(); y++)
                {
                    DataModel.ContactRecord myContact = myContactIds.get(y);

                    // Contacts are matched by contactId equal to the phone number. A deleted match
                    // is neither updated nor re-inserted.
                    if(myContact.contactId.equals(entry.phoneNumber))
                    {
                        insert = false;

                        if(!myContact.deleted)
                        {
                            boolean update = false;
                            ContentValues cv = new ContentValues();

                            if(ValueParser.differs(myContact.displayName, entry.displayName))
                            {
                                update = true;
                                cv.put(ContactTable.Column.RName.name(), entry.displayName);
                            }

                            if(ValueParser.differs(myContact.type, entry.phoneType))
                            {
                                update = true;
                                cv.put(ContactTable.Column.Type.name(), entry.phoneType);
                            }

                            if(ValueParser.differs(myContact.email, entry.email))
                            {
                                update = true;
                                cv.put(ContactTable.Column.Email.name(), entry.email);
                            }

                            // A picture change is written locally but does not set update, so on
                            // its own it never triggers updateContact.
                            if(ValueParser.differs(myContact.picture, entry.photoUri))
                                cv.put(ContactTable.Column.Picture.name(), entry.photoUri);

                            if(cv.size() != 0)
                                ContactTable.getInstance().updateContact(cv, entry.phoneNumber);

                            // Changes are pushed only for managed contacts, either when name, type
                            // or email changed or when forceSend is set.
                            if((forceSend || update) && myContact.managed)
                                updateContact(null, entry.phoneNumber, entry.displayName,
                                              entry.phoneType, entry.email);

                            // Unregistered, non-own contacts are collected for addContacts without
                            // duplicates.
                            if(allowNullList && (myContact.registrationState == DataModel.RegistrationState.NotRegistered)
                               && !isOwnId(myContact.contactId) && !contactIds
                                .contains(myContact.contactId))
                                contactIds.add(myContact.contactId);
                        }

                        break;
                    }
                }

            if(insert && !isOwnId(entry.phoneNumber))
            {
                DataModel.ContactRecord newContact = new DataModel.ContactRecord();
                newContact.contactId = entry.phoneNumber;
                newContact.displayName = entry.displayName;
                newContact.picture = entry.photoUri;
                newContact.type = entry.phoneType;
                ContactTable.getInstance().insertContact(false, newContact);

                if(allowNullList && !isOwnId(newContact.contactId) && !contactIds.contains(newContact.contactId))
                    contactIds.add(newContact.contactId);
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
            List<DataModel.ContactRecord> contactRecords = ContactTable.getInstance().getAllContacts();

            if(contactRecords != null)
                for(int y = 0; y < contactRecords.size(); y++)
                {
                    DataModel.ContactRecord contactRecord = contactRecords.get(y);

                    if(contactRecord.deleted)
                        contactIds.remove(contactRecord.contactId);
                    else if(!isOwnId(contactRecord.contactId) && !contactIds
                            .contains(contactRecord.contactId))
                        contactIds.add(contactRecord.contactId);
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
            if(!PermissionUtils.hasPermissions(PermissionType.RECORD_AUDIO, PermissionType.CAMERA))
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }
        else if(callId.contains("audio"))
        {
            if(!PermissionUtils.hasPermissions(PermissionType.RECORD_AUDIO))
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if(!CallRegistry.canStart(mediaId))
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
        final DataModel.ImRecord record = MessageDatabase.getInstance().getMessage(imId);

        if(record == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        String message;
        if(record.encoded)
            message = ValueParser.decode(false, record.message);
        else
            message = record.message;

        MOCA_STATUS_CODE code;
        if(!TextUtils.isEmpty(record.groupId))
            code = sendGroupIM(message, record.groupId, record.extra, buffer);
        else
            code = sendIM(message, record.contactId, record.extra, buffer);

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
                        if(!TextUtils.isEmpty(record.groupId))
                            MocaImpl.this.listener.onSentGroupIM(record.groupId, record.id, "sending");
                        else
                            MocaImpl.this.listener.onSentIM(record.contactId, record.id, "sending");
                    }
                }, 100L);
            }
            else
            {
                MessageDatabase.getInstance().deleteMessage(record.id);

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!TextUtils.isEmpty(record.groupId))
                            MocaImpl.this.listener.onReceivedGroupDeleteIM(record.groupId, record.id, true);
                        else
                            MocaImpl.this.listener.onReceivedDeleteIM(record.contactId, record.id, true);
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

        DataModel.FileRecord file = FileTable.getInstance().findById(messageId);

        if((file == null) || (file.transferState == MocaCommon.TransferState.Failed) || (!file.isSendable()))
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
     * Ids containing "@" are compared with the SIP address, and all other ids with userId. For
     * example, "123@host" matches only when getSipAddress returns exactly that string.
     */
    protected static boolean isOwnId(String contactId)
    {
        if(session == null || contactId == null)
            return false;

        return contactId.equals(contactId.contains("@") ? session.getSipAddress() : session.userId);
    }

    /**
     * For every registered call, cleanup runs first, then the native end call. Established calls
     * end as conferences and others as plain calls, and the listener is notified synchronously on
     * the calling thread.
     */
    private void endActiveCalls(String calleeId)
    {
        List<String> list = CallRegistry.getCallIds();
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

        DataModel.AccountRecord record = UserDatabase.getInstance().findByUsername(userKey);

        if(record == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        if(TextUtils.isEmpty(record.password) || (record.registrationState == DataModel.RegistrationState.UnRegistered))
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        return register(false, record.username, record.password, record.domain);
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
                String lastSyncUpdate = ValueParser.dateFormat.format(new Date(ValueParser.convertTime(session.getSyncTimestamp(true))));
                result = MocaMessageBuilder.sendContactsSync(true, lastSyncUpdate);
            }
            else // full
            {
                // A full sync sends an empty date when no previous sync time is known.
                if(session.getSyncTimestamp(true) != -1)
                    updateDate = ValueParser.dateFormat.format(new Date(ValueParser.convertTime(session.getSyncTimestamp(true))));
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

        if(CallRegistry.isActive(contactId))
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;

        DataModel.GroupRecord group = GroupTable.getInstance().getGroup(contactId);

        if((group != null) && (!group.deleted) && (group.enabled))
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
        DataModel.ImRecord record = MessageDatabase.getInstance().getMessage(imId);

        if(record == null)
            return;

        if(record.encoded)
            DataModel.decodeRecord(logTag + "->reInsertOnReSent", true, record);

        MOCA_IM im = new MOCA_IM(record, true);

        if(im.isCompressed)
        {
            im.isCompressed = false;
            im.message = ValueParser.decompress(im.message);
        }

        im.fileInfo = MOCA_FILE_INFO.get(im.imId, im.type, false);

        if(!TextUtils.isEmpty(record.groupId))
            listener.onReceivedGroupIM(record.groupId, imId, im);
        else
            listener.onReceivedIM(record.contactId, imId, im);
    }

    /**
     * The permission flag is refreshed before storage is initialised with the app id and files
     * path.
     */
    private void refreshStoragePermission()
    {
        sdkStarted = PermissionUtils.hasPermissions(PermissionType.WRITE_EXTERNAL_STORAGE);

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
        if(!initialized3)
        {
            initialized3 = true;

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
            regIdentifier = ValueParser.getDeviceId(context);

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
     * lastActivityTime2.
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
        List<DataModel.ImRecord> databaseRecord = MessageDatabase.getInstance().getAllMessages();

        if((databaseRecord != null) && (databaseRecord.size() != 0))
        {
            for(DataModel.ImRecord record : databaseRecord)
            {
                if(record.hidden)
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
        lastActivityTime2 = System.currentTimeMillis();
        listener.onMessageList(messageList);
    }

    /**
     * Always calls the listener, with an empty list when nothing is muted.
     */
    private void sendMutedContacts()
    {
        List<String> list = new ArrayList<String>();
        List<DataModel.MyStatusRecord> items = MessageTable.getInstance().getMuted();

        if((items != null) && (items.size() != 0))
            for(DataModel.MyStatusRecord item : items)
                list.add(item.contactId);

        listener.onMyStatusMutedContacts(list);
    }

    protected long getLastActivityTime()
    {
        return lastActivityTime;
    }

}
