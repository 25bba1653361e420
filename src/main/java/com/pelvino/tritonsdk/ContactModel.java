package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * Row types of the local database: one nested class per table, filled by the table readers
 * (MessageDatabase, FileTable, GroupTable, MemberTable, ContactTable, MessageTable,
 * StatusMoreInfoStore, UserDatabase, NotificationSettingsStore) and written back by their inserts.
 * Enum fields are stored as ordinals; the int setters map a stored ordinal back to the constant
 * and fall back to the first constant when the value is out of range (the readers pass -1 for text
 * that does not parse).
 */
final class ContactModel {

    private ContactModel() {
    }

    /** Registration state of an account or contact; the one in MocaCommon. */
    static MocaCommon.RegistrationState toRegistrationState(int index) {
        MocaCommon.RegistrationState[] values = MocaCommon.RegistrationState.values();
        return (index >= 0 && index < values.length) ? values[index] : MocaCommon.RegistrationState.NotRegister;
    }

    /**
     * Unpacks a compressed message text in place (ValueParser.transform) and clears the flag, so
     * the record can be matched or shown as plain text. log writes the tag to the debug log.
     */
    static void decompress(String tag, boolean log, ImRecord record) {
        if (record == null || !record.isCompressed)
            return;
        record.message = ValueParser.transform(false, record.message);
        record.isCompressed = false;
        if (log)
            AppLogger.logMessage(tag, "decompress imId:" + record.imId);
    }

    /** Debug log line for a message record. */
    static void logRecord(String tag, boolean log, ImRecord record) {
        if (log && record != null)
            AppLogger.logMessage(tag, "imId:" + record.imId + ", type:" + record.type + ", status:" + record.status);
    }

    /** Whom a notification settings row is for. */
    enum NotificationScope {
        Default,
        Contact,
        Group
    }

    /** A row of the IM table (one chat message, 1:1 when gid is empty, else group). */
    static class ImRecord {
        public String imId = "", gid = "", rUsername = "";
        public String message = "";
        public MOCA_IM_TYPE type = MOCA_IM_TYPE.Text;
        public long time = -1, readTime = -1, lastEditTime = -1, expireAt = -1;
        public String ttl = "", trackId = "", reviewBy = "";
        public boolean isReceived = false, isCompressed = false, isEdited = false;
        public boolean isStarred = false, isDeleted = false, mark4Delete = false;
        public MOCA_DIRECTION_STATUS localStatus = MOCA_DIRECTION_STATUS.None, status = MOCA_DIRECTION_STATUS.None;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        /** Not stored: a record read back has none, so MOCA_IM treats a deleted one as recalled. */
        public String recall = "";

        public ImRecord() {
        }

        /** A row for a message as the server or the app gives it (the reverse of MOCA_IM(ImRecord)). */
        public ImRecord(MOCA_IM im) {
            imId = im.imId;
            gid = im.gid;
            rUsername = im.mobileno;
            isReceived = im.isReceived;
            isCompressed = im.isCompressed;
            message = im.message;
            ttl = im.ttl;
            type = im.type;
            time = im.time;
            readTime = im.readTime;
            lastEditTime = im.lastEditTime;
            localStatus = im.localStatus;
            status = im.status;
            reviewStatus = im.reviewStatus;
            reviewBy = im.reviewBy;
            trackId = im.trackId;
            isStarred = im.isStarred;
            isEdited = im.isEdited;
            mark4Delete = im.mark4Delete;
            recall = im.recall;
        }

        /**
         * What differs in im from this stored row, keyed by MessageDatabase.Column names with the
         * value types MessageDatabase.updateMessage reads (Boolean flags, Integer statuses, Long
         * times).
         */
        public ContentValues toValues(MOCA_IM im) {
            ContentValues values = new ContentValues();
            if (ValueParser.differs(gid, im.gid))
                values.put(MessageDatabase.Column.GId.name(), im.gid);
            if (ValueParser.differs(rUsername, im.mobileno))
                values.put(MessageDatabase.Column.RUsername.name(), im.mobileno);
            if (ValueParser.differs(message, im.message))
                values.put(MessageDatabase.Column.Message.name(), im.message);
            if (ValueParser.differs(ttl, im.ttl))
                values.put(MessageDatabase.Column.Ttl.name(), im.ttl);
            if (ValueParser.differs(reviewBy, im.reviewBy))
                values.put(MessageDatabase.Column.ReviewBy.name(), im.reviewBy);
            if (ValueParser.differs(trackId, im.trackId))
                values.put(MessageDatabase.Column.TrackId.name(), im.trackId);
            if (type != im.type)
                values.put(MessageDatabase.Column.Type.name(), im.type.ordinal());
            if (isReceived != im.isReceived)
                values.put(MessageDatabase.Column.IsReceived.name(), im.isReceived);
            if (isCompressed != im.isCompressed)
                values.put(MessageDatabase.Column.IsCompressed.name(), im.isCompressed);
            if (isEdited != im.isEdited)
                values.put(MessageDatabase.Column.IsEdited.name(), im.isEdited);
            if (isStarred != im.isStarred)
                values.put(MessageDatabase.Column.IsStarred.name(), im.isStarred);
            if (mark4Delete != im.mark4Delete)
                values.put(MessageDatabase.Column.Mark4Delete.name(), im.mark4Delete);
            if (localStatus != im.localStatus)
                values.put(MessageDatabase.Column.LocalStatus.name(), im.localStatus.ordinal());
            if (status != im.status)
                values.put(MessageDatabase.Column.Status.name(), im.status.ordinal());
            if (reviewStatus != im.reviewStatus)
                values.put(MessageDatabase.Column.ReviewStatus.name(), im.reviewStatus.ordinal());
            if (time != im.time)
                values.put(MessageDatabase.Column.Time.name(), im.time);
            if (readTime != im.readTime)
                values.put(MessageDatabase.Column.ReadTime.name(), im.readTime);
            if (lastEditTime != im.lastEditTime)
                values.put(MessageDatabase.Column.LastEditTime.name(), im.lastEditTime);
            return values;
        }

        /** Sets the fields every new message has: ids, peer (sender or receiver), text and time. */
        public void fill(String imId, String gid, String rUsername, String message, long time, String ttl) {
            this.imId = imId;
            this.gid = gid;
            this.rUsername = rUsername;
            this.message = message;
            this.time = time;
            this.ttl = ttl;
        }

        public void setType(int index) {
            MOCA_IM_TYPE[] values = MOCA_IM_TYPE.values();
            type = (index >= 0 && index < values.length) ? values[index] : MOCA_IM_TYPE.Text;
        }

        /** local selects the LocalStatus column (this device's view), else Status (the peer's). */
        public void setStatus(boolean local, int index) {
            MOCA_DIRECTION_STATUS[] values = MOCA_DIRECTION_STATUS.values();
            MOCA_DIRECTION_STATUS value = (index >= 0 && index < values.length) ? values[index] : MOCA_DIRECTION_STATUS.None;
            if (local)
                localStatus = value;
            else
                status = value;
        }

        public void setReviewStatus(int index) {
            MocaSettings.ReviewStatus[] values = MocaSettings.ReviewStatus.values();
            reviewStatus = (index >= 0 && index < values.length) ? values[index] : MocaSettings.ReviewStatus.None;
        }

        /** Deleted or marked for delete: not shown in searches. */
        public boolean isHidden() {
            return isDeleted || mark4Delete;
        }

        /** Marked for delete (mark4delete), not yet deleted. */
        public boolean isPendingDelete() {
            return mark4Delete;
        }

        /** A real chat message: it has an id and is not a local info or error line. */
        public boolean isValid() {
            return !TextUtils.isEmpty(imId) && type != MOCA_IM_TYPE.UiInfo && type != MOCA_IM_TYPE.UiError;
        }

        /** The same types MOCA_FILE_INFO.get treats as files. */
        public boolean isFile() {
            switch (type) {
                case Picture:
                case Audio:
                case Video:
                case File:
                case DocShare:
                    return true;
                default:
                    return false;
            }
        }
    }

    /** A row of the media table (a file sent or received, also status and picture uploads). */
    static class FileRecord {
        public String fileId = "", remoteUsername = "", groupId = "", displayName = "";
        public String filePath = "", fileName = "", url = "", ttl = "";
        public long fileSize = -1, time = -1, expireAt = -1;
        public short slideCount = -1;
        public boolean isUpload = true, isDeleted = false;
        public MocaCommon.MessageType fileType = MocaCommon.MessageType.None;
        public MocaCommon.TransferState status = MocaCommon.TransferState.None;

        public FileRecord() {
        }

        public void setFileType(int index) {
            MocaCommon.MessageType[] values = MocaCommon.MessageType.values();
            fileType = (index >= 0 && index < values.length) ? values[index] : MocaCommon.MessageType.None;
        }

        public void setStatus(int index) {
            MocaCommon.TransferState[] values = MocaCommon.TransferState.values();
            status = (index >= 0 && index < values.length) ? values[index] : MocaCommon.TransferState.None;
        }
    }

    /** A row of the group table. */
    static class GroupRecord {
        public String gid = "", name = "", owner = "", picUrl = "", statusMsg = "";
        public long createdAt = -1;
        public boolean isEnabled = true, isDeleted = false;

        public GroupRecord() {
        }

        /** A row for a group as the server lists it (the reverse of MOCA_GROUP_CONTACT(GroupRecord)). */
        public GroupRecord(MOCA_GROUP_CONTACT group) {
            gid = group.groupId;
            name = group.groupName;
            owner = group.mobileNo;
            picUrl = group.picturePath;
            isEnabled = group.isEnabled;
            isDeleted = group.isDeleted;
            createdAt = group.createdAt;
        }

        /**
         * What group changes in this stored row, keyed by GroupTable.GroupColumn names. Name,
         * owner, picture and creation time count only when given, so a listing without them keeps
         * the stored values.
         */
        public ContentValues toUpdateValues(MOCA_GROUP_CONTACT group) {
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(group.groupName) && ValueParser.differs(name, group.groupName))
                values.put(GroupTable.GroupColumn.Name.name(), group.groupName);
            if (!TextUtils.isEmpty(group.mobileNo) && ValueParser.differs(owner, group.mobileNo))
                values.put(GroupTable.GroupColumn.Owner.name(), group.mobileNo);
            if (!TextUtils.isEmpty(group.picturePath) && ValueParser.differs(picUrl, group.picturePath))
                values.put(GroupTable.GroupColumn.PicUrl.name(), group.picturePath);
            if (group.createdAt > 0 && createdAt != group.createdAt)
                values.put(GroupTable.GroupColumn.CreatedAt.name(), group.createdAt);
            if (isEnabled != group.isEnabled)
                values.put(GroupTable.GroupColumn.IsEnabled.name(), group.isEnabled);
            if (isDeleted != group.isDeleted)
                values.put(GroupTable.GroupColumn.IsDeleted.name(), group.isDeleted);
            return values;
        }
    }

    /** A row of the group member table: one member of one group. role is a MOCA_GROUP_ROLE ordinal. */
    static class GroupMemberRecord {
        public String gid = "", rUsername = "", displayName = "", transactionId = "";
        public int role = -1, state = 0;
        public boolean historyOn = false;

        public GroupMemberRecord() {
        }
    }

    /** A row of the address book table: one contact of the current user. */
    static class ContactRecord {
        public String rUsername = "", displayName = "", type = "", presence = "", statusMsg = "";
        public String email = "", picture = "", downloadPath = "", did = "", extn = "";
        public MocaCommon.RegistrationState state = MocaCommon.RegistrationState.Registered;
        public boolean disabled = false, blocked = false, deleted = false, iab = false;
        public boolean isServerContact = true, isMuted = false;
        public long lastSeen = -1;

        public ContactRecord() {
        }

        public ContactRecord(MOCA_CONTACT contact) {
            rUsername = contact.mobileNo;
            displayName = contact.displayName;
            type = contact.type;
            presence = contact.presence;
            statusMsg = contact.statusMsg;
            email = contact.email;
            picture = contact.photoUri;
            downloadPath = contact.downloadPath;
            did = contact.did;
            extn = contact.extn;
            state = contact.state;
            disabled = contact.isDisabled;
            blocked = contact.isBlocked;
            deleted = contact.isDeleted;
            iab = contact.iAmBlocked;
            isServerContact = contact.isServerContact;
            isMuted = contact.isMuted;
            lastSeen = contact.lastSeenAt;
        }

        public void setState(int index) {
            state = toRegistrationState(index);
        }

        /**
         * Adds to values what a presence update changes: display name (when given), presence and
         * status text (when not null) and the last-seen time. Keys are ContactTable.Column names,
         * as ContactTable.updateContact expects.
         */
        public ContentValues collectChanges(ContentValues values, MOCA_CONTACT contact) {
            if (!TextUtils.isEmpty(contact.displayName) && ValueParser.differs(displayName, contact.displayName))
                values.put(ContactTable.Column.RName.name(), contact.displayName);
            if (contact.presence != null && ValueParser.differs(presence, contact.presence))
                values.put(ContactTable.Column.Presence.name(), contact.presence);
            if (contact.statusMsg != null && ValueParser.differs(statusMsg, contact.statusMsg))
                values.put(ContactTable.Column.StatusMsg.name(), contact.statusMsg);
            if (lastSeen != contact.lastSeenAt)
                values.put(ContactTable.Column.Lastseen.name(), contact.lastSeenAt);
            return values;
        }

        /** Every field of contact that differs from this stored row, keyed by ContactTable.Column name. */
        public ContentValues toContentValues(MOCA_CONTACT contact) {
            ContentValues values = collectChanges(new ContentValues(), contact);
            if (ValueParser.differs(type, contact.type))
                values.put(ContactTable.Column.Type.name(), contact.type);
            if (ValueParser.differs(email, contact.email))
                values.put(ContactTable.Column.Email.name(), contact.email);
            if (ValueParser.differs(picture, contact.photoUri))
                values.put(ContactTable.Column.Picture.name(), contact.photoUri);
            if (ValueParser.differs(downloadPath, contact.downloadPath))
                values.put(ContactTable.Column.DownloadPath.name(), contact.downloadPath);
            if (ValueParser.differs(did, contact.did))
                values.put(ContactTable.Column.DID.name(), contact.did);
            if (ValueParser.differs(extn, contact.extn))
                values.put(ContactTable.Column.Extn.name(), contact.extn);
            if (contact.state != null && state != contact.state)
                values.put(ContactTable.Column.State.name(), contact.state.ordinal());
            if (disabled != contact.isDisabled)
                values.put(ContactTable.Column.Disabled.name(), contact.isDisabled);
            if (blocked != contact.isBlocked)
                values.put(ContactTable.Column.Blocked.name(), contact.isBlocked);
            if (deleted != contact.isDeleted)
                values.put(ContactTable.Column.Deleted.name(), contact.isDeleted);
            if (iab != contact.iAmBlocked)
                values.put(ContactTable.Column.IAB.name(), contact.iAmBlocked);
            if (isServerContact != contact.isServerContact)
                values.put(ContactTable.Column.IsServerContact.name(), contact.isServerContact);
            if (isMuted != contact.isMuted)
                values.put(ContactTable.Column.IsMuted.name(), contact.isMuted);
            return values;
        }
    }

    /** A row of the status table: one status post (own or a contact's). */
    static class MyStatusRecord {
        public String sid = "", remoteUsername = "", text = "", caption = "";
        public String fileName = "", filePath = "", url = "", ttl = "", extra1 = "", extra2 = "";
        public long fileSize = -1, time = -1, expireAt = -1, muteStartAt = -1, muteEndAt = -1;
        public int likeCount = 0, dislikeCount = 0, viewCount = 0;
        public boolean isDeleted = false, isViewed = false;
        public MocaSettings.MOCA_MYSTATUS_TYPE type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
        public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.None;

        public MyStatusRecord() {
        }

        public void setType(int index) {
            type = MocaSettings.MOCA_MYSTATUS_TYPE.parse(index);
        }

        /** Image and video posts have a file (as MOCA_MYSTATUS_INFO.isFt). */
        public boolean hasFile() {
            return type == MocaSettings.MOCA_MYSTATUS_TYPE.Image || type == MocaSettings.MOCA_MYSTATUS_TYPE.Video;
        }

        public void setStatus(int index) {
            MOCA_DIRECTION_STATUS[] values = MOCA_DIRECTION_STATUS.values();
            status = (index >= 0 && index < values.length) ? values[index] : MOCA_DIRECTION_STATUS.None;
        }
    }

    /** A row of the status more-info table: one like, dislike or view of a status post. */
    static class LikeEntry {
        public String sid = "", rUsername = "", extra1 = "", extra2 = "";
        public long time = -1;
        public MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None;

        public LikeEntry() {
        }

        public void setType(int index) {
            type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.parse(index);
        }
    }

    /** A row of the account table: one user that has logged in on this device. */
    static class AccountRecord {
        public String username = "", password = "", udid = "", displayName = "", statusMsg = "";
        public String picture = "", email = "", deviceName = "", deviceToken = "";
        public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;
        public MocaCommon.RegistrationState state = MocaCommon.RegistrationState.NotRegister;
        public long time = -1, lastContactsSyncTime = -1;
        public boolean readReceipts = false, hideContacts = false;
        /** Not stored in the account table; the session holds the map URL given at login. */
        public String mapUrl = "";

        public AccountRecord() {
        }

        public void setState(int index) {
            state = toRegistrationState(index);
        }

        /**
         * What this row sets that differs from stored, keyed by UserDatabase.Column names. Only
         * text given here counts, so fields left empty keep their stored values; presence,
         * picture and flags are updated on their own elsewhere.
         */
        public ContentValues toValues(AccountRecord stored) {
            ContentValues values = new ContentValues();
            putIfGiven(values, UserDatabase.Column.Password, password, stored.password);
            putIfGiven(values, UserDatabase.Column.UDID, udid, stored.udid);
            putIfGiven(values, UserDatabase.Column.DisplayName, displayName, stored.displayName);
            putIfGiven(values, UserDatabase.Column.StatusMsg, statusMsg, stored.statusMsg);
            putIfGiven(values, UserDatabase.Column.Picture, picture, stored.picture);
            putIfGiven(values, UserDatabase.Column.Email, email, stored.email);
            putIfGiven(values, UserDatabase.Column.DeviceName, deviceName, stored.deviceName);
            putIfGiven(values, UserDatabase.Column.DeviceToken, deviceToken, stored.deviceToken);
            if (state != stored.state)
                values.put(UserDatabase.Column.State.name(), state.ordinal());
            if (lastContactsSyncTime > 0 && lastContactsSyncTime != stored.lastContactsSyncTime)
                values.put(UserDatabase.Column.LastContactsSyncTime.name(), lastContactsSyncTime);
            return values;
        }

        private static void putIfGiven(ContentValues values, UserDatabase.Column column, String value, String stored) {
            if (!TextUtils.isEmpty(value) && ValueParser.differs(stored, value))
                values.put(column.name(), value);
        }
    }

    /**
     * A row of the notification table: the settings of one scope (Default, one contact or one
     * group, named by rUsernameGid). Levels, popups, colours and mute type are the ordinals of the
     * MocaSettings enums.
     */
    static class NotificationSettingsData {
        public String username = "", rUsernameGid = "";
        public NotificationScope type = NotificationScope.Default;
        public String imFilePath = "", callFilePath = "", groupFilePath = "";
        public int imVibrateLevel = 0, imPopup = 0, imNotificationColor = 0;
        public int groupVibrateLevel = 0, groupPopup = 0, groupNotificationColor = 0;
        public int callVibrateLevel = 0, muteType = 0;
        public boolean playSoundsIm = false, customizationOn = false, muteOn = false, notifyOn = false;
        public long muteExpireAt = -1;

        public NotificationSettingsData() {
        }

        public void setType(int index) {
            NotificationScope[] values = NotificationScope.values();
            type = (index >= 0 && index < values.length) ? values[index] : NotificationScope.Default;
        }

        /** Called once a row is read: text columns that were NULL become "". */
        public void onLoaded() {
            if (rUsernameGid == null) rUsernameGid = "";
            if (imFilePath == null) imFilePath = "";
            if (callFilePath == null) callFilePath = "";
            if (groupFilePath == null) groupFilePath = "";
        }

        /** Takes the settings (not the scope) of settings into this row. */
        public void apply(MocaSettings.MOCA_NOTIFICATIONS settings) {
            imFilePath = settings.imFilePath;
            callFilePath = settings.callFilePath;
            groupFilePath = settings.groupFilePath;
            imVibrateLevel = settings.imVibrateLevel.ordinal();
            imPopup = settings.imPopup.ordinal();
            imNotificationColor = settings.imNotificationColor.ordinal();
            groupVibrateLevel = settings.groupVibrateLevel.ordinal();
            groupPopup = settings.groupPopup.ordinal();
            groupNotificationColor = settings.groupNotificationColor.ordinal();
            callVibrateLevel = settings.callVibrateLevel.ordinal();
            playSoundsIm = settings.playSoundsIm;
            customizationOn = settings.customizationOn;
            muteOn = settings.muteOn;
            notifyOn = settings.notifyOn;
            muteType = settings.muteType.ordinal();
            muteExpireAt = settings.muteExpireAt;
        }

        /**
         * The settings of settings as an update of this row, keyed by NotificationColumn constant
         * names with the value types NotificationSettingsStore.update reads.
         */
        public ContentValues toContentValues(MocaSettings.MOCA_NOTIFICATIONS settings) {
            ContentValues values = new ContentValues();
            values.put(NotificationSettingsStore.NotificationColumn.ImFilePath.name(), settings.imFilePath);
            values.put(NotificationSettingsStore.NotificationColumn.CallFilePath.name(), settings.callFilePath);
            values.put(NotificationSettingsStore.NotificationColumn.GroupFilePath.name(), settings.groupFilePath);
            values.put(NotificationSettingsStore.NotificationColumn.ImVibrateLevel.name(), settings.imVibrateLevel.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.ImPopup.name(), settings.imPopup.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.ImNotificationColor.name(), settings.imNotificationColor.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.GroupVibrateLevel.name(), settings.groupVibrateLevel.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.GroupPopup.name(), settings.groupPopup.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.GroupNotificationColor.name(), settings.groupNotificationColor.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.CallVibrateLevel.name(), settings.callVibrateLevel.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.PlaySoundsIm.name(), settings.playSoundsIm);
            values.put(NotificationSettingsStore.NotificationColumn.CustomizationOn.name(), settings.customizationOn);
            values.put(NotificationSettingsStore.NotificationColumn.MuteOn.name(), settings.muteOn);
            values.put(NotificationSettingsStore.NotificationColumn.NotifyOn.name(), settings.notifyOn);
            values.put(NotificationSettingsStore.NotificationColumn.MuteType.name(), settings.muteType.ordinal());
            values.put(NotificationSettingsStore.NotificationColumn.MuteExpireAt.name(), settings.muteExpireAt);
            return values;
        }
    }
}
