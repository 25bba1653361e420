package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class MocaImplCB extends MocaJavaCB implements FtStatusListener {
    private String TAG = MocaImplCB.class.getSimpleName();
    private MocaImpl session = null;
    private OnMocaListener listener = null;
    private HashMap<String, String> valueMap = new HashMap<>();

    static  private List<String> pendingIds = new ArrayList<>();
    /**
     * Replays a stored response through handleResponse with no extra payload when run.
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
            handleResponse(callbackId, type, message, null);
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

    private void saveIm(MocaCommon.ServerCommand type, boolean incoming, MOCA_IM im){
        // pendingIds is static, so this skip applies across every instance. A pending id is
        // neither stored as a file nor as a message.
        if (pendingIds.contains(im.imId))
            return;

        ContactModel.ImRecord imRecord = new ContactModel.ImRecord(im);
        if (imRecord.type == MOCA_IM_TYPE.File || imRecord.type == MOCA_IM_TYPE.DocShare){
            FileTransferInfo fileInfo = new FileTransferInfo("temp", im.fileInfo.name);
            if (im.type == MOCA_IM_TYPE.DocShare){
                fileInfo.setDocShare(FileUtils.getFileExtension(im.fileInfo.name));
            }
            fileInfo.updateMediaType();
            imRecord.text = MocaUtil.fileTitle(im.fileInfo.name, true);
            imRecord.type = im.type == MOCA_IM_TYPE.DocShare ? MOCA_IM_TYPE.DocShare : fileInfo.getMediaType();

            ContactModel.FileRecord fileRecord = new ContactModel.FileRecord();
            fileRecord.id = im.imId;
            fileRecord.peerId = im.mobileno;
            fileRecord.displayName = im.mobileno;
            fileRecord.groupId = im.gid;
            fileRecord.url = MocaUtil.decode(im.message);
            fileRecord.fileName = im.fileInfo.name;
            // Size stays -1 and state Alert unless the target file already exists locally. In that
            // case the real length is recorded and the state becomes Complete.
            fileRecord.size = -1;
            fileRecord.messageType = fileInfo.getStatus();
            fileRecord.state = MocaCommon.TransferState.Alert;
            fileRecord.time = im.time;
            fileRecord.ttl = im.ttl;
            fileRecord.slideCount = -1;
            fileRecord.outgoing = false;
            String mediaDir = String.valueOf(MocaUtil.getMediaDir(imRecord.type));
            // The path is built from the message id and the extension of the name in the message,
            // so it can point anywhere. The check below drops the whole message, with no file row
            // and no message row, when the path leaves mediaDir.
            fileRecord.path = mediaDir + fileRecord.id + "." + FileUtils.getFileExtension(im.fileInfo.name);
            if (!isInsideDir(mediaDir, fileRecord.path))
                return;

            if (FileUtils.isReadableFile(fileRecord.path)){
                fileRecord.size = new File(fileRecord.path).length();
                fileRecord.state = MocaCommon.TransferState.Complete;
            }
            if (TextUtils.isEmpty(fileRecord.ttl) && imRecord.type == MOCA_IM_TYPE.DocShare){ // a document share without ttl expires after 10 minutes when older than 6 hours, else after 2 hours
                // The products stay within int range: 6 * 3600 * 1000 = 21,600,000. Example: an
                // entry seven hours old gets a ttl of 600,000 ms, so its expiryTime = im.time +
                // 600,000, which is already past.
                long ttl = System.currentTimeMillis() - im.time > 6 * 3600 * 1000 ? 10 * 60 * 1000L : 2 * 3600 * 1000L;
                fileRecord.ttl = "" + ttl;
                fileRecord.expiryTime = im.time + ttl;
                imRecord.ttl = fileRecord.ttl;
                imRecord.expiryTime = fileRecord.expiryTime;
            }
            FileTable.getInstance().insert(fileRecord);
        }
        else {
            im.isCompressed = true;
            ContactModel.prepareRecord(TAG + "=>" + type, true, imRecord);
        }

        MessageDatabase.getInstance().insertMessage(incoming, imRecord);
    }

    /**
     * Both paths are made canonical first, so "..", "." and symbolic links are resolved before
     * comparing. The separator is appended so a sibling such as "/media/imgX/a" does not pass for
     * base "/media/img". Any IOException counts as outside.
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

    private void updateProfile(String status, String signature){
        String statusMsg = MocaUtil.decode(status);
        String signatureMsg = MocaUtil.decode(signature);

        ContentValues values = new ContentValues();
        // Presence changes only when the decoded status is non-empty and differs. getPresence
        // falls back to the current presence.
        if (!TextUtils.isEmpty(statusMsg) && MocaUtil.differs("" + MocaImpl.profile.presence, statusMsg)){
            MocaImpl.profile.presence = MOCA_USER_PRESENCE.getPresence(statusMsg, MocaImpl.profile.presence);
            values.put(UserDatabase.Column.Presence.name(), "" + MocaImpl.profile.presence);
        }

        if (!TextUtils.isEmpty(signatureMsg) && MocaUtil.differs(MocaImpl.profile.statusMsg, signatureMsg)){
            MocaImpl.profile.statusMsg = signatureMsg;
            values.put(UserDatabase.Column.StatusMsg.name(), MocaImpl.profile.statusMsg);
        }

        UserDatabase.getInstance().update(values, MocaImpl.profile.getUserId());
        // The listener is notified even when neither field changed.
        listener.onProfileInfoChanged(MocaImpl.profile.displayName, MocaImpl.profile.presence, MocaImpl.profile.statusMsg);
    }

    /**
     * isDelete is passed as the string "true" or "false", not a boolean.
     */
    private void recallIm(String groupId, String messageId, boolean isIndividual){
        if (TextUtils.isEmpty(messageId))
            return;

        String chatId = "";
        String isDelete = "false";
        if (isIndividual){
            ContactModel.ImRecord record = MessageDatabase.getInstance().getMessage(messageId);
            if (record == null || record.deleted)
                return;

            if (record.isFile()){
                ContactModel.FileRecord fileRecord = FileTable.getInstance().findById(messageId);
                if (fileRecord != null){
                    // The local file is removed for received files, and for outgoing ones only
                    // when the stored name contains the message id. The file row is removed in
                    // both cases, while the message is only flagged as deleted.
                    if (!fileRecord.outgoing || fileRecord.fileName.contains(messageId)) FileUtils.deleteFile(fileRecord.path);
                    FileTable.getInstance().deleteById(messageId);
                }
            }

            MessageDatabase.getInstance().setDeleteFlag(messageId, true);

            // The groupId parameter is overwritten with the peer. For group recalls nothing local
            // changes, and the listener gets an empty chatId, the given groupId and "false".
            chatId = record.groupId;
            groupId = record.peerId;
            isDelete = "true";
        }

        listener.onReceivedRecallIM(chatId, groupId, messageId, isDelete);
    }

    private void deleteGroup(String gid, boolean isLeader){
        // Only the leader removes local data. In order, this covers messages, members, the group
        // row and the custom group picture.
        if (isLeader){
            MessageDatabase.getInstance().deleteByGroup(gid);

            List<String> members = MemberTable.getInstance().getUsernames(gid);
            if (members != null && members.size() != 0)
                MemberTable.getInstance().deleteByGroup(gid);

            GroupTable.getInstance().deleteByGroup(gid);
            FileUtils.deleteFile(FileUtils.getCustomPicGPath(gid, true));
        }

        // The result is read back from the table after the deletions, not taken from the delete
        // calls.
        boolean isSuccess = GroupTable.getInstance().getGroup(gid) == null;
        listener.onDeletedGroup(gid, null, !isSuccess, isLeader);
    }

    private void exitGroup(String gid, boolean isLeader, long timestamp){
        if (isLeader){
            // If this user's membership is already gone, the exit is not processed again, so no
            // second notice or deletion event is sent.
            if (MemberTable.getInstance().getMember(gid, MocaImpl.profile.getUserId()) == null)
                return;

            MemberTable.getInstance().deleteMember(gid, MocaImpl.profile.getUserId());
        }

        listener.onExitedFromGroup(gid, null, isLeader);
        if (isLeader){
            MOCA_IM im = createLocalIm(null, gid, "You have exited from this conversation", timestamp);
            listener.onReceivedGroupIM(im.gid, im.imId, im);
            // The group row is only flagged, not removed, so the success flag reported below
            // depends on whether getGroup still returns it.
            GroupTable.getInstance().setDeleted(gid, true);
            boolean isSuccess = GroupTable.getInstance().getGroup(gid) == null;
            listener.onDeletedGroup(gid, null, !isSuccess, isLeader);

            MocaMessageBuilder.removeGroupRelay(gid, "exitgroup");
        }
    }

    private void activateAccount(HashMap<String, String> json){
        MocaImpl.profile.displayName = MocaUtil.decode(json.get("dispname"));
        MocaImpl.features.activated = true;
        MocaImpl.profile.activated = true;
        MocaImpl.profile.account.tenantName = json.get("tenantname");
        MocaImpl.profile.account.companyName = json.get("companyname");
        MocaImpl.profile.account.personalMeetingId = json.get("personalmeetingid");
        // A missing or non-numeric account state or aid becomes -1.
        MocaImpl.profile.account.accountState = MocaUtil.toInt(json.get("accountstate"), -1);
        MocaImpl.profile.account.aid = MocaUtil.toInt(json.get("aid"), -1);

        // The session state and activation flag are set only after all profile fields are filled.
        MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
        session.setActivated(true);
    }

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
        if ((isSelf && MocaImpl.isOwnId(json.get("touser")))) {
            return;
        }

        final String fileId = json.get("fileid");
        final String type = json.get("type");
        final String url = json.get("url");
        final boolean isPresentation = json.containsKey("presentationshare");

        FileTransferInfo info = CallRegistry.getTransfer(fileId);
        if (json.containsKey("grouppicture")){
            // Example: url "u?fid=" and fileId "42" give "u?fid=42&custompic=true".
            String picUrl = url + fileId +"&custompic=true";

            GroupTable.getInstance().setPicUrl(groupId, picUrl);
            MocaMessageBuilder.setGroupPicture(groupId, picUrl);
            return;
        }
        else if (info != null && info.customPicture){
            // The group-picture check runs before this, so a group picture never reaches the
            // custom-picture branch. Both branches end the request without creating any file or
            // message record.
            if (type != null && type.equals("download") || MocaImpl.isOwnId(to)) {
                MocaMessageBuilder.setCustomPicture(url + fileId +"&custompic=true");
            }
            return;
        }

        // An individual file from another user who is a pending call is answered with a delete and
        // not stored.
        if (!isSelf && TextUtils.isEmpty(groupId) && isPendingCall(from)){
            MocaMessageBuilder.sendDeleteIm(fileId, from, "", false);
            return;
        }

        int slideCount = MocaUtil.toInt(json.get("slidecount"), -1);
        ContactModel.FileRecord record = FileTable.getInstance().findById(fileId);
        // A missing or empty type is treated as an upload acknowledgement. Because of that, type
        // is non-null in the download branch.
        if (TextUtils.isEmpty(type) || type.equals("upload")){
            if (record != null){
                ContentValues values = new ContentValues();
                values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Sent.ordinal());
                if (isPresentation && record.messageType == MocaCommon.MessageType.DocShare && !TextUtils.isEmpty(url))
                    values.put(FileTable.FileColumn.Url.name(), url);
                // The slide count is filled only when none is stored yet (0 or less) and the
                // request carries one.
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
                        to = imRecord.peerId;
                    listener.onSentIM(to, fileId, "success");
                }
            }
            if (isPresentation && record != null && record.messageType == MocaCommon.MessageType.DocShare)
                session.downloadFile(fileId);
        }
        else if (type.equals("download")){
            // A fileId that already has a file row is ignored, so repeated download notices create
            // no duplicates.
            if (record != null)
                return;

            String filename = MocaUtil.decode(json.get("filedisplayname"));
            if (isPresentation && !FileUtils.isDocumentExt(FileUtils.getFileExtension(filename)))
                return;

            String personName = json.get("fromdisplayname");
            String filesize = json.get("filesize");
            String ttl = json.get("ttl");
            String toId = json.get("touser");
            long timestamp = MocaUtil.toTime(json.get("timestamp"), System.currentTimeMillis());
            if (isLiveConf && TextUtils.isEmpty(ttl))
                ttl = "7200000";

            String fromDisplayName = MocaUtil.decode(personName);

            FileTransferInfo fileInfo = new FileTransferInfo("temp", filename);
            if (isPresentation){
                fileInfo.setDocShare(FileUtils.getFileExtension(filename));
            }
            fileInfo.updateMediaType();
            fileInfo.setFileSize(MocaUtil.toLong(filesize, -1L));
            fileInfo.setTimestamp(timestamp);
            fileInfo.setExtra(ttl);
            // A missing or unparsable ttl gives -1, and then no expiryTime is set. Example:
            // timestamp 1,000,000 with ttl "7200000" gives an expiry of 8,200,000.
            long time = MocaUtil.toLong(ttl, -1L);

            ContactModel.ImRecord imRecord = new ContactModel.ImRecord();
            imRecord.id = fileId;
            // For an individual file sent by this user, the peer is the recipient. In every other
            // case the peer is the sender.
            if (TextUtils.isEmpty(groupId) && isSelf){ // individual message
                imRecord.peerId = toId;
            }
            else
                imRecord.peerId = from;
            imRecord.text = MocaUtil.fileLabel(filename);
            imRecord.type = fileInfo.getMediaType();
            imRecord.groupId = groupId;
            imRecord.time = timestamp;
            imRecord.direction = isSelf ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.Received;
            if (!isSelf)
                imRecord.receiveStatus = MOCA_DIRECTION_STATUS.Received;
            imRecord.incoming = !isSelf;

            imRecord.ttl = ttl;
            if (time > 0)
                imRecord.expiryTime = imRecord.time + time;
            MessageDatabase.getInstance().insertMessage(false, imRecord);

            ContactModel.FileRecord fileRecord = new ContactModel.FileRecord();
            fileRecord.id = fileId;
            fileRecord.peerId = imRecord.peerId;
            fileRecord.displayName = fromDisplayName;
            fileRecord.groupId = groupId;
            fileRecord.url = url;
            fileRecord.fileName = filename;
            fileRecord.size = fileInfo.getFileSize();
            fileRecord.messageType = fileInfo.getStatus();
            fileRecord.state = isSelf ? MocaCommon.TransferState.Sent : MocaCommon.TransferState.Alert;
            fileRecord.time = imRecord.time;
            fileRecord.ttl = imRecord.ttl;
            fileRecord.expiryTime = imRecord.expiryTime;
            fileRecord.slideCount = slideCount;
            fileRecord.outgoing = isSelf;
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

    private void ignoreEvent(boolean toSelf, String userId) {
    }

    private void notifyModeratorChange(boolean toSelf, String gid, String userId, int role, long timestamp){
        // Only events addressed to this user produce a notice. Roles other than moderator and
        // participant produce none.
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
                // The display name is wrapped in <b> markup inside the notice text.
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

    private void updateGroupMembers(boolean toSelf, String gid, String owner, List<String> newMembers, boolean isModerator, long timestamp){
        if (newMembers.size() == 0)
            return;

        List<String> members = MemberTable.getInstance().getUsernames(gid);
        for (String username : newMembers){
            // The owner keeps the owner role. Every other user in the list gets the same role,
            // moderator or participant, set by isModerator.
            int role = username.equals(owner) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()
                    : (isModerator ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal() : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal());

            if (members != null && members.contains(username)){
                ContactModel.GroupMemberRecord oldRecord = MemberTable.getInstance().getMember(gid, username);
                // An existing member is updated, and a notice is raised, only when the role
                // actually changes.
                if (oldRecord != null && oldRecord.role != role){
                    ContentValues values = new ContentValues();
                    values.put(MemberTable.MemberColumn.Role.name(), role);
                    MemberTable.getInstance().updateMember(values, gid, username);

                    notifyModeratorChange(toSelf, gid, username, role, timestamp);
                }
            }
            else {
                ContactModel.GroupMemberRecord record = new ContactModel.GroupMemberRecord();
                record.groupId = gid;
                record.userId = username;
                record.role = role;
                MemberTable.getInstance().insert(record);

                if (members == null)
                    members = new ArrayList<>();
                // Newly inserted users are added to the local list. A username repeated in
                // newMembers then takes the existing-member path instead of being inserted a
                // second time.
                members.add(username);
            }
        }
    }
}
