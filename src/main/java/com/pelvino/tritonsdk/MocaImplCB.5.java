package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.AccountRecord;
import com.pelvino.tritonsdk.FileRecord;
import com.pelvino.tritonsdk.GroupMemberRecord;
import com.pelvino.tritonsdk.GroupRecord;
import com.pelvino.tritonsdk.ImRecord;
import com.pelvino.tritonsdk.MyStatusRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives SDK callbacks and file transfer status, updates the local tables and forwards results
 * to the listener. Status callbacks are posted to the Handler created with this object, so they
 * run on the thread of that Handler's looper.
 */
final class MocaImplCB extends MocaJavaCB implements FtStatusListener
{
    private String          TAG         = MocaImplCB.class.getSimpleName();
    private Handler         handler     = new Handler();
    private MocaImpl        session     = null;
    private OnMocaListener  listener    = null;
    private HashMap<String, String> presenters  = new HashMap<>();

    /**
     * Static, so the pending ids and cached pictures are shared by every instance.
     */
    private static List<String>        pendingIds     = new ArrayList<>();
    private static HashMap<String, String> customPictures = new HashMap<>();

    /**
     * Replays a delayed response through handleResponse with no FCM info.
     */
    private class DelayTerminatedMsg implements Runnable
    {
        private int                      callbackId;
        private MocaCommon.ServerCommand type;
        private String                   message;

        private DelayTerminatedMsg(int callbackId, MocaCommon.ServerCommand type, String message)
        {
            this.callbackId = callbackId;
            this.type       = type;
            this.message    = message;
        }

        @Override
        public void run()
        {
            MocaImplCB.this.handleResponse(callbackId, type, message, null);
        }

        @Override
        public String toString()
        {
            return new StringBuffer("DelayTerminatedMsg{").append("callbackId=").append(callbackId).append(", type=").append(type)
                    .append(", message='").append(message).append('\'').append('}').toString();
        }
    }

    /**
     * Parses a push message and hands it to handleResponse. Any exception, including one from a
     * null message, is swallowed.
     */
    private class FcmMessageTask implements Runnable
    {
        private final int           callbackId;
        private final String        message;
        private final MOCA_FCM_INFO info;

        public FcmMessageTask(int callbackId, String message, MOCA_FCM_INFO info)
        {
            this.callbackId = callbackId;
            this.message    = message;
            this.info       = info;
        }

        @Override
        public void run()
        {
            try
            {
                // The command tag is read from the first characters of the message, up to the first '>'
                String head = message.substring(0, Math.min(message.length(), 40));
                // When the first 40 characters hold no '>', indexOf gives -1 and the tag parsed is
                // the empty string. A message whose tag parses to NONE is dropped.
                MocaCommon.ServerCommand type   = MocaCommon.ServerCommand.parse(head.substring(0, head.indexOf(">") + 1));

                if (type == MocaCommon.ServerCommand.NONE)
                {
                    return;
                }

                MocaImplCB.this.handleResponse(callbackId, type, message, info);
            }
            catch (Exception ignored)
            {

            }
        }
    }

    protected void deleteIm(boolean delay, String message, String iid, String review, boolean deleteFile)
    {
        // delay matters only when the message is not stored yet.
        ImRecord record = MessageDatabase.getInstance().getMessage(iid);

        if (record == null)
        {
            if (delay)
            {
                // Removing before adding keeps each id in the shared pending list once and moves a
                // repeated id to the end.
                pendingIds.remove(iid);
                pendingIds.add(iid);
            }
            return;
        }

        FileRecord record2 = null;
        boolean isUrlExist  = false;

        if (deleteFile && record.isFile() &&
            (record2 = FileTable.getInstance().findById(iid)) != null)
        {
            isUrlExist = !TextUtils.isEmpty(record2.picUrl);

            // The disk file is deleted only when this user is not the owner or the member list
            // contains the id. The file row is removed either way.
            if (!record2.owner || record2.members.contains(iid))
            {
                FileUtils.deleteFile(record2.picPath);
            }

            FileTable.getInstance().deleteById(iid);
        }

        if (TextUtils.isEmpty(record.groupId))
        {
            if (deleteFile)
            {
                MessageDatabase.getInstance().deleteMessage(iid);
            }

            // A non-empty message overrides the stored username as the reported sender.
            String from = TextUtils.isEmpty(message) ? record.username : message;
            listener.onReceivedDeleteIM(from, iid, deleteFile);
        }
        else
        {
            if (deleteFile)
            {
                if (!TextUtils.isEmpty(review))
                {
                    MessageDatabase.getInstance().deleteMessage(iid);
                    listener.onReceivedReviewIM(record.groupId, record.username,
                                                record.sender, review, MocaSettings.ReviewStatus.Approved);
                }
                else
                {
                    // A group message that still has a local media path or a remote picture url,
                    // or is still queued, keeps its row with the delete flag cleared. It returns
                    // before the recall notification.
                    if (!TextUtils.isEmpty(record.mediaPath) || isUrlExist ||
                        record.status == MOCA_DIRECTION_STATUS.Queued)
                    {
                        MessageDatabase.getInstance().setDeleteFlag(iid, false);
                        listener.onReceivedGroupDeleteIM(record.groupId, iid, deleteFile);
                        return;
                    }
                    else
                    {
                        MessageDatabase.getInstance().setDeleteFlag(iid, true);
                    }
                }
            }

            // Recall is reported only when there is no review text. With review text and
            // deleteFile, the review callback above has already reported it. Without deleteFile
            // the recall still goes out, with "false".
            if (TextUtils.isEmpty(review))
            {
                listener.onReceivedRecallIM(record.groupId, record.username,
                                            iid, (deleteFile ? "true" : "false"));
            }
        }
    }

    /**
     * The file row goes only with deleteFile. Status details and the status message are always
     * removed.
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

            // A message record takes precedence over a file record for removability, sender and
            // group.
            if (msg != null)
            {
                removable   = msg.removable;
                from        = msg.username;
                groupId     = msg.groupId;
            }
            else if (fr != null)
            {
                removable   = !fr.owner;
                from        = fr.name;
                groupId     = fr.groupId;
            }

            // The file is deleted only when the path contains the tag, so a path naming another
            // item stays on disk.
            if (removable && !TextUtils.isEmpty(path) && path.contains(tag))
            {
                FileUtils.deleteFile(path);
            }

            // Hidden items lose their file on disk but keep their rows and send no notifications.
            if ((msg != null && msg.hidden) || (fr != null && fr.hidden))
            {
                return;
            }

            // A status file has its rows removed outright, with no peer message and no listener
            // callback.
            if (fr != null && fr.type == MocaCommon.MessageType.MyStatus)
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
                    // The peer is told only when both notification features are on. The last
                    // argument is true for items this user may not remove.
                    MocaMessageBuilder.sendDeleteIm(tag, from, groupId, !removable);
                }

                if (!TextUtils.isEmpty(path))
                {
                    // Other items keep their file row, marked deleted instead of removed.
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
        // Group and contact ids share one cache, so the prefix keeps them apart. For example,
        // group "42" is looked up as "g42".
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
        // This passes true as ignoreStatus, since the forwarded method returns at once otherwise.
        handleCustomPicture(true, isGroup, data);
    }

    protected void handleCustomPicture(boolean ignoreStatus, boolean isGroup, HashMap<String, String> message)
    {
        // With ignoreStatus false nothing is done.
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

            String local    = ValueParser.decodeValue(message.get("picdata"));

            if (TextUtils.isEmpty(local))
            {
                return;
            }

            String name     = ValueParser.extractField(local, "filename=", "&custompic");
            boolean isNew   = GroupTable.getInstance().setPicUrl(groupId, local);
            AppLogger.logMessage(TAG, "handleCustomPicture isNewPic:" + isNew);

            // When setPicUrl reports no new picture, nothing is downloaded.
            if (!isNew) return;

            if (TextUtils.isEmpty(name))
            {
                // Without a file name in the picture data, the key is a safe form of "cp" plus the
                // group id, followed by the current time in milliseconds. Repeated pictures
                // therefore get distinct keys.
                name    = ValueParser.toSafeName("cp" + groupId, true) + System.currentTimeMillis();
            }

            String filePath = FileUtils.getCustomPicGPath(groupId, false);

            info    = new FileTransferInfo("download", filePath);
            info.customPicture = true;
            info.setKey(name);
            info.setFileName(filePath);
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
                // Falls back to "username" when "contactusername" is missing or empty.
                from    = message.get("username");
            }

            if (TextUtils.isEmpty(from))
            {
                return;
            }

            MOCA_CONTACT contact    = session.getContact(false, from);

            // No picture is stored or removed for a contact that has blocked this user.
            if (contact != null && contact.iAmBlocked)
            {
                return;
            }

            String local    = ValueParser.decodeValue(message.get("picdata"));
            String url      = null;

            // Empty picture data means the picture was removed. The own picture is cleared on
            // disk, in the account and in the database. A contact's picture file is deleted and
            // reported only when the table changed or a readable file was there.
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

            String name     = ValueParser.extractField(local, "filename=", "&custompic");

            if (MocaImpl.isOwnId(from))
            {
                AccountRecord accountRecord   = UserDatabase.getInstance().findByUsername(MocaImpl.account.getUsername());
                MocaImpl.account.picturePath    = accountRecord.picturePath;

                // When the stored own picture file is still readable, it is reported again and no
                // download starts.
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
                boolean updated = ContactTable.getInstance().setDownloadPath(from, local);

                // A false return from setDownloadPath stops here, so no download starts.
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
            info.setUrl(from, from);
            info.setDirection("download");
            info.setHash("none");
            info.setContentId(local);
        }

        // The media id is cleared and the action set before registration. The transfer is
        // registered and the handler started before it is queued, so its status callbacks can find
        // it.
        info.setMediaId(null);
        info.setAction("uploadurlfound");

        CallRegistry.register(info);
        startFtHandler();
        FileTransferManager.enqueueTransfer(info);
    }

    protected void handleGetGroupMsg(String action, List<MOCA_GROUP_CONTACT> contacts, long time)
    {
        if (contacts != null && contacts.size() != 0)
        {
            List<String> list   = new ArrayList<>();
            // Walking from the end and removing by index keeps the indexes still to visit valid
            // and keeps the last entry for each groupId. For example, groups [A, B, A] become [B,
            // A].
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
                        if (l.groupId.equals(contact.groupId))
                        {
                            // An existing group is updated only for "addgroup" actions and only
                            // with the columns toUpdateValues returns. For other actions it is
                            // left untouched.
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
                    // The local message id joins the group id and creation time. For example,
                    // group "g1" created at 1000 gives "create_gidg1_1000". With no creation time
                    // the current time goes into the id, but createdAt is still passed on as
                    // given.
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
                                // Owners already in the invited list are dropped, so each user is
                                // written once, with the invited flag.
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
                                // History is only switched on, never off, and only for users not
                                // already in the group's history.
                                if (!localHistory.contains(s))
                                {
                                    MemberTable.getInstance().setHistoryOn(contact.groupId, s, true);
                                }
                            }
                        }
                    }

                    // Only a non-empty member list prunes the table, so a group with no invite or
                    // owner list keeps its local members.
                    if (mo.size() != 0)
                    {
                        List<GroupMemberRecord> members    = MemberTable.getInstance().queryByGroup(contact.groupId);

                        for (GroupMemberRecord m : members)
                        {
                            if (!mo.contains(m.username))
                            {
                                MemberTable.getInstance().deleteMember(contact.groupId, m.username);
                            }
                        }
                    }
                }
            }
            else
            {
                for (int i = 0; i < contacts.size(); i++)
                {
                    MOCA_GROUP_CONTACT cg   = contacts.get(i);
                    String username = cg.mobileNo;

                    List<String> memeberss  = MemberTable.getInstance().getUsernames(cg.groupId);

                    // The sender is added with the role it came with. The own account is then
                    // added with the same role when missing, unless the sender is the own account.
                    if (memeberss == null || !memeberss.contains(cg.mobileNo))
                    {
                        if (memeberss == null)
                        {
                            memeberss = new ArrayList<>();
                        }

                        GroupMemberRecord member   = new GroupMemberRecord();
                        member.groupId  = cg.groupId;
                        member.username = cg.mobileNo;
                        member.role     = cg.role.ordinal();
                        MemberTable.getInstance().insert(member);
                        memeberss.add(cg.mobileNo);

                        if (!MocaImpl.isOwnId(cg.mobileNo))
                        {
                            String me   = MocaImpl.account.getUsername();

                            if (!memeberss.contains(me))
                            {
                                GroupMemberRecord self = new GroupMemberRecord();
                                self.groupId    = cg.groupId;
                                self.username   = me;
                                self.role       = cg.role.ordinal();
                                MemberTable.getInstance().insert(self);
                            }
                        }
                    }
                }
            }
        }

        // This runs even when contacts is null or empty.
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
                    // Progress of profile and group pictures is not reported to the listener.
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
                    if (info.customPicture)
                    {
                        // For pictures, only a successful transfer at its completed action does
                        // anything. Every picture transfer returns before the file-table updates
                        // below.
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
                                        // A completed upload for a contact other than the own
                                        // account gets no callback.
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
                        // part stays -1 except for document shares. There, uploads report the part
                        // count and downloads the part index.
                        int part    = -1;

                        if (info.isDocShare())
                        {
                            part = info.isUpload() ? info.getPartCount() : info.getPartIndex();
                        }

                        if (info.isDocShare() && info.isCompletedAction() && info.isDownload())
                        {
                            listener.onReceivedPresentationShare(info.getUrl(), info.getThumbUrl(),
                                                                 info.getKey(), info.getPartIndex(),
                                                                 info.getPartCount(), info.getData());

                            if (info.isCompleted())
                            {
                                // The presenter comes from presenters, filled when this user's
                                // upload completes. It is null for a key that was never put.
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

                        // Thumbnails and voicemail greeting requests leave the registry here and
                        // skip the file and message updates below.
                        if (info.isThumbnail() || info.vmGreetingRequest)
                        {
                            CallRegistry.remove(info.getKey());
                            return;
                        }
                    }
                }
                catch (Exception ignored)
                {

                }

                // A separate try, so a failure in the listener calls above does not stop the
                // database updates.
                try
                {
                    ContentValues values    = new ContentValues();
                    String from             = null;

                    // ignoreStatus true is the success path. False marks the file row Failed.
                    if (ignoreStatus)
                    {
                        if (info.isUpload())
                        {
                            if (info.isCompletedAction())
                            {
                                from    = info.getFilePath();

                                values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Complete.ordinal());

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
                                                                                                  record.username);
                                        // The send result decides between Sending and UiFailed on
                                        // the status record.
                                        record.status   = code == MOCA_STATUS_CODE.MOCA_STATUS_OK ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.UiFailed;
                                    }
                                }
                                else if (info.isCompleted())
                                {
                                    // A fully completed upload announces the share and records
                                    // this user as its presenter.
                                    MocaMessageBuilder.sendPresentationEvent(info.isDocShare() ? MocaCommon.ShareRequestType.DocShareSend : MocaCommon.ShareRequestType.FileShareSend,
                                                                             info, null);
                                    String me   = MocaImpl.account.getUsername();
                                    presenters.put(info.getKey(), me);
                                    listener.onPresenterNotify(MocaImpl.account.getUsername(), info.getThumbUrl(),
                                                               info.getKey(), me);
                                }
                                else
                                {
                                    // Otherwise the upload is announced as a group or one-to-one
                                    // message, as a document share when it is one.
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
                            info.updateMediaType();
                            values.put(FileTable.FileColumn.FilePath.name(), info.getFilePath());
                            // FileType takes the ordinal of info.getStatus() after
                            // updateMediaType.
                            values.put(FileTable.FileColumn.FileType.name(), info.getStatus().ordinal());
                            values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Complete.ordinal());

                            from    = info.getFilePath();
                        }
                    }
                    else
                    {
                        values.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Failed.ordinal());
                    }

                    String key  = info.getKey();
                    if (values.size() != 0)
                    {
                        // The file row is updated only when it exists; nothing is inserted here.
                        if (FileTable.getInstance().findById(key) != null)
                        {
                            FileTable.getInstance().update(values, key);
                        }

                        if (!info.myStatus && MessageDatabase.getInstance().getMessage(key) != null)
                        {
                            // Failure is reported only for transfers with a message row, never for
                            // status items. A message containing "cancel", in any case, also marks
                            // the row UiCancelled.
                            if (!ignoreStatus)
                            {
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
                                    // Group failures report "fail" and one-to-one failures report
                                    // "false".
                                    listener.onSentGroupIM(groupId, key, "fail");
                                }
                                else
                                {
                                    listener.onSentIM(info.getUrl(), key, "false");
                                }
                            }
                        }
                    }

                    // The registry entry is kept while a successful transfer has not reached its
                    // completed action.
                    if (!ignoreStatus || info.isCompletedAction())
                    {
                        CallRegistry.remove(info.getKey());
                        CallRegistry.release(key);
                    }

                    // from is set only at a completed action. So auto-delete is armed only for
                    // finished files that isCompleted() does not report as completed.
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
}
