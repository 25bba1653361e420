package com.pelvino.tritonsdk;

import static com.pelvino.tritonsdk.DbModel.logMessage;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.DbModel.FileRecord;
import com.pelvino.tritonsdk.DbModel.ImRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles parsed server responses and pushed payloads: merges messages and contacts into the local
 * database, reports progress to the listener and runs call timeouts on the handler thread.
 */
final class MocaImplCB extends MocaJavaCB implements MocaEventListener {
    private String TAG = MocaImplCB.class.getSimpleName();
    /**
     * Static, so ids keep increasing across all instances.
     */
    private static int                      callbackCounter = 0;
    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so
     * every posted task and timeout runs on that thread.
     */
    private        Handler                  handler         = new Handler();
    private MocaImpl session = null;
    private OnMocaListener                  listener        = null;
    private HashMap<String, CallTimeoutTask> timeoutTasks = new HashMap<>();
    private HashMap<String, String> presenters = new HashMap<>();

    protected void postFcm(String message, MOCA_FCM_INFO info) {
        callbackCounter++;
        handler.post(new ParseMessageTask(callbackCounter, message, info));
    }

    /**
     * requestCtx must be non-null for the IMS, GROUP_IMS, GROUP_COLLECTIONS_IMS and INIT_COMPLETED
     * cases, which read from it.
     */
    public void postToWorkerThread(final int callbackId, final MocaCommon.ServerCommand type, final String message,
                                   HashMap<String, String> requestCtx) {
        // Callback 7 gives "<wire name>_7", which tags every progress report for this response.
        String progressId1 = type.getWireName() + "_" + callbackId;
        String progressId2;

        switch (type) {
            case IMS:

                // A null parse result ends processing with no refresh scheduled.
                List<MOCA_IM> Ims = XmlParser.parseIms(type, message, null);
                if (Ims == null)
                    return;

                String action = ValueParser.orEmpty(requestCtx.get("action"));
                boolean fullSync = action.equals("fullsync");

                progressId2 = "ims";

                int totalImsDownloaded = Ims.size();

                // Snapshot of stored p2p summaries. In a full sync the matched rows are removed,
                // and whatever remains is considered for deletion.
                List<ImRecord> sqlIms = MessageDatabase.getInstance().getConversationSummaries("p2p");
                int sqlImsCount = sqlIms.size();

                if (Ims.size() != 0) {
                    MessageDatabase.getInstance().beginTransaction();

                    // Progress fires at i = 1, 251, 501 and so on, reporting 2, 252, 502 of the
                    // total. The final report after the loop carries the done flag.
                    for (int i = 0; i < Ims.size(); i++) {

                        // report progress every 250 records
                        if (i % 250 == 1)
                            this.listener.onProgressStatus(progressId1, progressId2, i + 1, totalImsDownloaded, false);

                        boolean canInsert = true;

                        MOCA_IM mocaIm = Ims.get(i);


                        // Records without an id cannot be matched or updated, so they are skipped.
                        if (TextUtils.isEmpty(mocaIm.imId))
                            continue;

                        // With no stored summaries the lookup is skipped, and every record is
                        // inserted in bulk mode.
                        if (sqlImsCount > 0) {

                            // locate in database
                            ImRecord imRecord = MessageDatabase.getInstance().getMessage(mocaIm.imId);
                            if (imRecord != null) {
                                canInsert = false;

                                // Dropping the matched row from the snapshot keeps it from being
                                // deleted after the loop; the break ends iteration right after the
                                // removal, so the list is not modified mid-iteration.
                                if (fullSync) {
                                    for (ImRecord imDbRecord : sqlIms) {
                                        if (imDbRecord.imId.equals(mocaIm.imId)) {
                                            sqlIms.remove(imDbRecord);
                                            break;
                                        }
                                    }
                                }

                                // A received message already read locally stays Read locally. Its
                                // status is forced to Read only when audioPermission is off.
                                if (imRecord.received && imRecord.status == MOCA_DIRECTION_STATUS.Read) {
                                    mocaIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.session.audioPermission) {
                                        mocaIm.status = MOCA_DIRECTION_STATUS.Read;
                                    }
                                }
                                logMessage(TAG + "=>GET_IMS",true, mocaIm);
                                ContentValues values = imRecord.toValues(mocaIm);
                                MessageDatabase.getInstance().updateMessage(values, mocaIm.imId);
                            }
                        }
                        if (canInsert) {
                            saveIm(type, sqlImsCount <= 0, mocaIm);
                        }
                    }
                    MessageDatabase.getInstance().endTransaction();
                    this.listener.onProgressStatus(progressId1, progressId2, totalImsDownloaded, totalImsDownloaded, true);
                }

                // Runs even when the server returned nothing, so a full sync with an empty list
                // leaves every stored p2p summary as a deletion candidate.
                if (fullSync) {

                    // the remaining records were not returned by the server
                    if (sqlIms.size() != 0) {

                        // Walk backwards because removals shift later entries; going down, the
                        // entries still to visit sit at lower indices and keep their positions.
                        for (int i = sqlIms.size() - 1; i >= 0; i--) {
                            ImRecord imDbRecord = sqlIms.get(i);
                            // Only records flagged pending-delete remain candidates for deletion.
                            if (!imDbRecord.isPendingDelete()) {
                                sqlIms.remove(imDbRecord);
                                continue;
                            }
                            // A pending-delete record with no file record stays a candidate and is
                            // deleted below.
                            FileRecord fileRecord = FileTable.getInstance().findById(imDbRecord.imId);
                            if (fileRecord == null) {
                                continue;
                            }
                            // Upload status None, or Failed with the file retained, exempts the
                            // record from deletion; any other status leaves it in the list to be
                            // deleted.
                            switch (fileRecord.uploadStatus) {
                                case None:
                                    sqlIms.remove(imDbRecord);
                                    break;
                                case Failed:
                                    if (fileRecord.retained) {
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

                this.session.scheduleRefresh(500);
                break;

            case GROUP_IMS:

                // Without a group id, return with no refresh and no progress report.
                String groupId = requestCtx.get("groupid");
                if (TextUtils.isEmpty(groupId))
                    return;

                List<MOCA_IM> groupIms = XmlParser.parseIms(type, message, groupId);

                // An empty result still schedules a refresh but reports no progress.
                if (groupIms.size() == 0) {
                    this.session.scheduleRefresh(500);
                    break;
                }

                // Records are sorted before the merge, so inserts happen in sorted order.
                MessageSorter.sort(groupIms);

                // A null result is treated as zero stored rows.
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

                        // Linear scan per record, so cost grows with stored rows times downloaded
                        // records.
                        for (ImRecord imRecord : sqlGroupIms) {
                            if (imRecord.imId.equals(mocaIm.imId)) {
                                canInsert = false;
                                logMessage(TAG + "=>GROUP_IMS",true, mocaIm);
                                if (imRecord.received && imRecord.status == MOCA_DIRECTION_STATUS.Read) {
                                    mocaIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    if (!MocaImpl.session.audioPermission) {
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

            case GROUP_COLLECTIONS_IMS:

                // pairs of group id and group ims xml
                List<String> groupImsXml = XmlParser.extractGroupIms(MocaCommon.ServerCommand.GROUP_IMS, message);

                String groupIdKey;
                Map<String, List<MOCA_IM>> imListByGroup = new HashMap<>();
                int parsedGroupImsItems = 0;

                // Entries are consumed two at a time as group id then XML, so the list must hold
                // an even number of entries.
                for (int j = 0; j < groupImsXml.size(); ) {
                    groupIdKey = groupImsXml.get(j++);
                    String msgXml = groupImsXml.get(j++);

                    // Entries with no XML, XML not starting with "<groupims>", or an empty group
                    // id are skipped.
                    if (msgXml == null || !msgXml.startsWith("<groupims>") ||
                            TextUtils.isEmpty(groupIdKey))
                        continue;

                    // A "<groupims>" block with no "<groupim>" element contributes nothing.
                    if (msgXml.contains("<groupim>")) {

                        List<MOCA_IM> groupIm = XmlParser.parseIms(type, msgXml, groupIdKey);

                        if (groupIm.size() <= 0)
                            continue;

                        if (groupIm.size() > 1)
                            MessageSorter.sort(groupIm);

                        // A repeated group id replaces the earlier list, while parsedGroupImsItems
                        // still counts both.
                        imListByGroup.put(groupIdKey, groupIm);
                        parsedGroupImsItems += groupIm.size();
                    }
                }

                action_gim = ValueParser.orEmpty(requestCtx.get("action"));
                gimSync = action_gim.equals("fullsync");

                int globalGroupImRecord = 0;

                // One transaction covers every group in the collection.
                MessageDatabase.getInstance().beginTransaction();

                // HashMap iteration order is unspecified, so groups are stored in no particular
                // order.
                for (String currentGroupId : imListByGroup.keySet()) {
                    progressId2 = "groupims_" + currentGroupId;

                    List<MOCA_IM> ims = imListByGroup.get(currentGroupId);

                    // check whether freshly downloaded records CANNOT be found in database
                    List<ImRecord> groupImRecs = MessageDatabase.getInstance().getGroupMessages(currentGroupId);

                    int groupImRecs_count = 0;
                    if (groupImRecs != null) {
                        groupImRecs_count = groupImRecs.size();
                    }

                    for (int i = 0; i < ims.size(); i++, globalGroupImRecord++) {
                        // The counter runs across all groups, so progress is measured against the
                        // total. For groups of 200 and 100 it reports 2/300 and 252/300.
                        if (globalGroupImRecord % 250 == 1)
                            this.listener.onProgressStatus(progressId1, progressId2,
                                    globalGroupImRecord + 1, parsedGroupImsItems, false);

                        boolean canInsert = true;

                        MOCA_IM groupIm = ims.get(i);
                        if (groupImRecs_count > 0) {

                            for (ImRecord groupImRec : groupImRecs) {
                                if (groupImRec.imId.equals(groupIm.imId)) {
                                    canInsert = false;
                                    logMessage(TAG + "=>GROUP_IMS",true, groupIm);
                                    if (groupImRec.received && groupImRec.status == MOCA_DIRECTION_STATUS.Read) {
                                        groupIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                        if (!MocaImpl.session.audioPermission) {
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
                            // This branch tests the incoming record's own flags, because a new
                            // record has no stored row to consult.
                            if (groupIm.isReceived && groupIm.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                groupIm.localStatus = MOCA_DIRECTION_STATUS.Read;
                                if (!MocaImpl.session.audioPermission) {
                                    groupIm.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }
                            // Bulk mode is used when the group had no stored rows, or during a
                            // full sync with at most one stored row.
                            saveIm(type, groupImRecs_count <= 0 || (gimSync && groupImRecs_count <= 1), groupIm);
                        }
                    }

                    // Per-group reports never set done. Only the "groupims_all" report after the
                    // transaction does.
                    this.listener.onProgressStatus(progressId1, progressId2, globalGroupImRecord, parsedGroupImsItems, false);
                }

                MessageDatabase.getInstance().endTransaction();

                this.listener.onProgressStatus(progressId1, "groupims_all", parsedGroupImsItems, parsedGroupImsItems,
                        true);

                this.session.scheduleRefresh(500);
                break;

            case CONTACTLIST:

                List<MOCA_CONTACT> Contacts = XmlParser.parseContacts(type, message);

                // With rows already stored, each contact is merged; with an empty table, all
                // contacts are bulk-inserted in one transaction.
                if (ContactTable.getInstance().getCount() > 0) {

                    for (int i = 0; i < Contacts.size(); i++) {
                        MOCA_CONTACT ct1 = Contacts.get(i);

                        boolean canInsert;

                        // The own number is skipped only in this merge path; the bulk insert below
                        // does not skip it.
                        if (MocaImpl.isOwnId(ct1.mobileNo))
                            continue;

                        // A non-empty key makes the entry a group membership, keyed by that group
                        // id, rather than a contact row.
                        if (!TextUtils.isEmpty(ct1.key)) {
                            List<DbModel.GroupMemberRecord> groupMemberRecords = MemberTable.getInstance().queryByGroup(ct1.key);

                            canInsert = true;
                            boolean canUpdate = false;

                            if (groupMemberRecords != null && groupMemberRecords.size() != 0) {
                                for (DbModel.GroupMemberRecord gm : groupMemberRecords) {
                                    if (gm.username.equals(ct1.mobileNo)) {
                                        canInsert = false;
                                        // Roles are compared and stored by enum ordinal, so
                                        // reordering the role enum changes what stored values
                                        // mean.
                                        canUpdate = gm.role != ct1.role.ordinal();
                                        break;
                                    }
                                }
                            }

                            if (canInsert) {
                                DbModel.GroupMemberRecord gm = new DbModel.GroupMemberRecord();
                                gm.groupId = ct1.key;
                                gm.username = ct1.mobileNo;
                                gm.role = ct1.role.ordinal();
                                MemberTable.getInstance().insert(gm);
                            } else if (canUpdate) {
                                ContentValues values = new ContentValues();
                                values.put(MemberTable.MemberColumn.Role.name(), ct1.role.ordinal());
                                MemberTable.getInstance().updateMember(values, ct1.key, ct1.mobileNo);
                            }
                        } else {
                            DbModel.ContactRecord ctDbRecord = ContactTable.getInstance().getContact(ct1.mobileNo);
                            if (ctDbRecord != null) {
                                // Keep the stored download path when the server sends none, before
                                // the diff is built.
                                if (TextUtils.isEmpty(ct1.downloadPath)) {
                                    ct1.downloadPath = ctDbRecord.downloadPath;
                                }
                                ContentValues values = ctDbRecord.toValues(ct1);
                                // An empty diff means nothing changed, so no update is issued.
                                if (values.size() != 0) {
                                    ContactTable.getInstance().updateContact(values, ct1.mobileNo);
                                }
                            } else {
                                ctDbRecord = new DbModel.ContactRecord(ct1);
                                ContactTable.getInstance().insertContact(false, ctDbRecord);
                            }
                            // Only a server-side mute is applied, as a one-year mute. A contact
                            // not muted on the server does not clear a local mute.
                            if (ct1.isMuted) {
                                MocaSettings.MOCA_NOTIFICATIONS notifications = this.session.getNotificationsByContactNo(ctDbRecord.username);
                                // Here isMuted is true, so this means the local settings are not
                                // muted yet.
                                if (ct1.isMuted != notifications.isMuteOn()) {
                                    notifications.setMute(true);
                                    notifications.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_YEAR);
                                    this.session.updateNotifications(notifications);
                                }
                            }
                        }
                    }
                } else {
                    ContactTable.getInstance().beginTransaction();

                    for (int i = 0; i < Contacts.size(); i++) {
                        MOCA_CONTACT ct = Contacts.get(i);

                        DbModel.ContactRecord ctDbRecord = new DbModel.ContactRecord(ct);
                        ContactTable.getInstance().insertContact(true, ctDbRecord);
                    }
                    ContactTable.getInstance().endTransaction();
                    // Mute settings are applied only after the contact transaction has ended.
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
                this.session.scheduleUpdate(true, 500);
                break;

            case INIT_COMPLETED:

                // Acts only when the request was tagged "initcompleted".
                String xx = requestCtx.get("httptype");
                if (xx != null && xx.equals("initcompleted")) {
                    this.listener.onProgressStatus(progressId1, "initcompleted", 0, 0, true);
                    // While the audio player is on, only the custom picture is requested; presence
                    // and group pictures are skipped.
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
     * Replays a response through handleResponse with no push info.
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
            MocaImplCB.this.handleResponse(callbackId, type, message, null);
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("DelayTerminatedMsg{");
            sb.append("callbackId=").append(callbackId);
            sb.append(", type=").append(type);
            sb.append(", message='").append(message).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }


    /**
     * Detects the command from the opening tag and dispatches it on the handler thread.
     */
    private class ParseMessageTask implements Runnable {
        private final int         callbackId;
        private final String      message;
        private final MOCA_FCM_INFO info;

        public ParseMessageTask(int callbackId, String message, MOCA_FCM_INFO info) {
            this.callbackId = callbackId;
            this.message = message;
            this.info = info;
        }

        @Override
        public void run() {
            try {
                String substring = this.message.substring(0, Math.min(this.message.length(), 40));
                // The header runs up to the first '>' within the first 40 characters; "<ims>..."
                // yields "<ims>". With no '>' in that span the header is empty.
                String header = substring.substring(0, substring.indexOf(">") + 1);
                MocaCommon.ServerCommand type = MocaCommon.ServerCommand.fromPayload(header);
                if (type == MocaCommon.ServerCommand.NONE)
                    return;
                MocaImplCB.this.handleResponse(this.callbackId, type, this.message, this.info);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One map serves both connecting and incoming timeouts, so this cancels either kind.
     */
    protected void removeIncomingCallTimeout(String callId) {
        CallTimeoutTask task = this.timeoutTasks.remove(callId);
        if (task != null)
            this.handler.removeCallbacks(task);
    }

    /**
     * A group message takes its expiry from its file record, a p2p message from the message row. A
     * missing or non-positive value schedules nothing.
     */
    protected void setAutoDelete(String messageId, String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            FileRecord fileRecord = FileTable.getInstance().findById(messageId);
            if (fileRecord != null) {
                long mills = ValueParser.parseLong(fileRecord.expireAfter, -1);
                if (mills > 0) {
                    // The absolute expiry is stored so it survives in the database; the in-memory
                    // delete runs 1 s later. A 60000 ms expiry fires at 61000 ms.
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
                long mills = ValueParser.parseLong(imRecord.expireMillis, -1);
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
     * Does nothing if a timeout is already registered for this call id; otherwise it fires after
     * 30 s.
     */
    protected void setConnectingCallTimeout(String callId, boolean conference) {
        CallTimeoutTask timeout = this.timeoutTasks.get(callId);
        if (timeout == null) {
            timeout = new CallTimeoutTask(callId, conference);
            this.timeoutTasks.put(callId, timeout);
            this.handler.postDelayed(timeout, TimeUnit.SECONDS.toMillis(30));
        }
    }

    protected void setIncomingCallTimeout(String callId, boolean conference, MOCA_FCM_INFO info) {
        CallTimeoutTask timeout = this.timeoutTasks.get(callId);
        if (timeout == null) {
            timeout = new CallTimeoutTask(callId, conference);
            this.timeoutTasks.put(callId, timeout);
            long mills;
            // A call already marked missed times out after 1 ms. Otherwise conferences wait 45 s
            // and other calls 20 s.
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
     * Decides, in priority order, whether a call that outlived its timeout is ended, retried or
     * left alone.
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
            // A call no longer registered needs no action.
            CallSession call = CallRegistry.findCall(this.callId);
            if (call == null)
                return;
            // A call in the transfer state is ended before the other checks.
            if (call.isTransferType("MTRXTRANSFERRING")) {
                MocaImplCB.this.session.endCall(this.callId, "");
                MocaImplCB.this.listener.onReceivedCallEnd(call.getCallId());
            } else if (call.isConnecting()) {
                // A reinvite retry is attempted before giving up on a connecting call.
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
                return;
            } else if (call.canRetryRedirect()) {
                MocaImplCB.this.listener.onReceivedCallRetrying(this.callId, "reconnect");
                MocaImplCB.this.setConnectingCallTimeout(this.callId, false);
                return;
            } else {
                // An unanswered call is rejected with "Noanswer".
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
