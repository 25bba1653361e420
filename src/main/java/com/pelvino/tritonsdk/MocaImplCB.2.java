package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvino.tritonsdk.ContactRecord;
import com.pelvino.tritonsdk.GroupMemberRecord;
import com.pelvino.tritonsdk.GroupRecord;
import com.pelvino.tritonsdk.ImRecord;
import com.pelvino.tritonsdk.RegistrationState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives server notifications, applies them to the local contact, group, member, message and
 * user tables, and forwards them to the registered OnMocaListener.
 */
final class MocaImplCB extends MocaJavaCB implements FtStatusListener {

    private MocaImpl session = null;
    private OnMocaListener listener = null;

    /**
     * Carries a response so that it can be run later through handleResponse, with null as the last
     * argument.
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

    /**
     * Display names are HTML-encoded because they are embedded in bold markup. A null name is
     * returned as null.
     */
    private static String htmlName(String name) {
        return name == null ? null : TextUtils.htmlEncode(name);
    }

    /**
     * Applies an incoming server notification (presence, contacts, groups, members, voicemail)
     * to the local databases and reports it to the listener.
     */
    private void handleMessage(MocaCommon.ServerCommand type, String message,
                               HashMap<String, String> params, HashMap<String, String> values,
                               MOCA_FCM_INFO info) {
        // The fcm marker is removed before parsing so it does not show up in parsed values or
        // extracted elements.
        if (params.containsKey("fcm")) {
            message = message.replace("<fcm/>", "");
        }
        // Callers may pass values already parsed. Otherwise the message is parsed here as flat
        // XML.
        HashMap<String, String> tmpValues = values;
        if (tmpValues == null) {
            tmpValues = XmlParser.parseFlatXml(type, true, message);
        }
        // The push timestamp is used when there is one, so local messages and edit times follow
        // the server event rather than the time of arrival.
        long time = info != null ? info.when : System.currentTimeMillis();

        // Branches are tested in this order and each one returns. When a notification carries
        // several keys, only the first matching branch runs.
        if (params.get("selfdevicelist") != null) { // self device list
            String username = tmpValues.get("username");
            String content = "<devices>" + XmlUtil.extractElement(message, "devices") + "</devices>";
            List<Map<String, String>> items = XmlParser.parseRows(content, "name", "udid");
            // The stored device list is replaced only when at least one row is parsed. An empty or
            // missing list leaves the previous devices in place.
            if (items != null && items.size() != 0) {
                MocaImpl.account.devices.clear();
                // This call is made only when more than one device is listed.
                if (items.size() > 1) {
                    session.isSubscribed(MocaSettings.MOCA_FEATURE.MultiLogin);
                }
                List<MOCA_DEVICE_INFO> devices = new ArrayList<>();
                for (Map<String, String> item : items) {
                    String name = item.get("name");
                    String udid = item.get("udid");
                    String deviceId = ValueParser.shortUdid(udid);
                    MOCA_DEVICE_INFO device = new MOCA_DEVICE_INFO(deviceId, udid, name);
                    // Without a udid, the device keeps its default isSelf value.
                    if (udid != null) {
                        device.isSelf = udid.equals(MocaImpl.account.udid);
                    }
                    devices.add(device);
                }
                MocaImpl.account.devices.addAll(devices);
                listener.registeredDevices(username, devices);
            }
            return;
        }
        if (params.get("ctinfo") != null) { // contact profile update -> presence, statusmsg, lastseen
            String username = tmpValues.get("contactusername");
            String presence = tmpValues.get("presence");
            String statusMsg = tmpValues.get("statusmsg");
            if (MocaImpl.isOwnId(username)) {
                updateProfile(presence, statusMsg);
                return;
            }
            MOCA_CONTACT contact = session.getContact(false, username);
            if (contact == null) {
                return;
            }
            String lastSeen = tmpValues.get("lastseen");
            // Unescaping happens only after the own-profile branch, so updateProfile receives
            // presence and status as they came in the notification.
            presence = ValueParser.unescape(presence);
            statusMsg = ValueParser.unescape(statusMsg);
            boolean flag = (contact.isBlocked) || (contact.iAmBlocked);
            // A contact blocked in either direction is always shown Offline and its cached picture
            // is removed. If it is already Offline, nothing is written or reported, so repeated
            // updates stay silent.
            if (flag) {
                if (contact.presence.equals("Offline")) {
                    return;
                }
                presence = "Offline";
                FileUtils.deleteFile(FileUtils.getCustomPicBPath(username, true));
            }
            if (contact.updatePresence(presence, statusMsg, lastSeen)) {
                ContentValues values2 = new ContentValues();
                values2.put(ContactTable.Column.Presence.name(), contact.presence);
                // When the contact blocked us, the status message is cleared. When we blocked
                // them, only presence is written, and status and last-seen keep their stored
                // values.
                if (contact.iAmBlocked) {
                    contact.statusMsg = "";
                    values2.put(ContactTable.Column.StatusMsg.name(), contact.statusMsg);
                } else if (flag == false) {
                    values2.put(ContactTable.Column.StatusMsg.name(), contact.statusMsg);
                    values2.put(ContactTable.Column.Lastseen.name(), contact.lastSeenAt);
                }
                ContactTable.getInstance().updateContact(values2, username);
                // The listener hears presence changes only for contacts that are not blocked in
                // either direction.
                if (flag == false) {
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                }
            }
            return;
        }
        if (params.get("ctstatus") != null) { // block status of a contact -> iamblocked, unblocked
            if (!tmpValues.containsKey("iamblocked") && !tmpValues.containsKey("unblocked")) {
                return;
            }
            String fromUser = tmpValues.get("fromuser");
            String username = tmpValues.get("username");
            boolean isMe = MocaImpl.isOwnId(fromUser);
            // isMe means the block or unblock was done by this account, so the contact is the
            // target user. Otherwise the contact blocked us and is identified by fromuser.
            String contactId = isMe ? username : fromUser;
            MOCA_CONTACT contact = session.getContact(false, contactId);
            if (contact == null) {
                return;
            }
            boolean iab = tmpValues.containsKey("iamblocked");
            ContentValues values2 = new ContentValues();
            if (iab) {
                contact.presence = "Offline";
                contact.statusMsg = "";
                values2.put(ContactTable.Column.Presence.name(), "Offline");
                values2.put(ContactTable.Column.StatusMsg.name(), "");
            }
            // Our own block state goes to the Blocked column and being blocked by the contact goes
            // to the IAB column. Unblocking re-requests presence, and when the contact unblocks
            // us, also its picture.
            if (isMe) {
                values2.put(ContactTable.Column.Blocked.name(), iab);
                ContactTable.getInstance().updateContact(values2, contact.mobileNo);
                session.getContact(true, null);
                if (iab) {
                    listener.onContactBlocked(contact.mobileNo, true, false);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                } else {
                    listener.onContactUnblocked(contact.mobileNo, true, false);
                    MocaMessageBuilder.getContactPresence(contact.mobileNo);
                }
            } else {
                values2.put(ContactTable.Column.IAB.name(), iab);
                ContactTable.getInstance().updateContact(values2, contact.mobileNo);
                session.getContact(true, null);
                if (iab) {
                    listener.onContactBlocked(contact.mobileNo, true, true);
                    listener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                    listener.onReceivedContactPicture(contact.mobileNo, null);
                } else {
                    listener.onContactUnblocked(contact.mobileNo, true, true);
                    MocaMessageBuilder.getContactPresence(contact.mobileNo);
                    MocaMessageBuilder.getCustomPicture(contact.mobileNo, false);
                }
            }
            return;
        }
        if (params.get("locationinfo") != null) {
            String username = tmpValues.get("contactusername");
            MOCA_CONTACT contact = session.getContact(false, username);
            if (contact == null) {
                return;
            }
            String latitude = tmpValues.get("latitude");
            String longitude = tmpValues.get("longitude");
            String udid = tmpValues.get("udid");
            if (contact.isBlocked || contact.iAmBlocked) {
                return;
            }
            MocaSettings.MOCA_LOCATION data = new MocaSettings.MOCA_LOCATION();
            data.latitude = latitude;
            data.longitude = longitude;
            // Location ids combine the username with the short udid, for example "user1_" followed
            // by the short id, so that each device of one user is kept apart.
            data.udid = username + "_" + ValueParser.shortUdid(udid);
            data.user = username;
            listener.onLocation(data);
            return;
        }
        if (params.get("mystatus") != null) {
            ignoreEvent(true, message);
            return;
        }
        if (params.get("imedit") != null) {
            String imId = tmpValues.get("imid");
            if (TextUtils.isEmpty(imId)) {
                return;
            }
            // The raw text is stored, while the listener gets the decoded form. An edit also
            // resets the stored status to Delivered.
            String text = tmpValues.get("msg"); //value maybe empty
            ImRecord record = MessageDatabase.getInstance().getMessage(imId);
            if (record != null) {
                MOCA_IM msg = new MOCA_IM(record, false);
                msg.message = ValueParser.decodeMessage(false, text);
                msg.lastEditTime = time;
                ContentValues values2 = new ContentValues();
                values2.put(MessageDatabase.Column.Message.name(), text);
                values2.put(MessageDatabase.Column.LastEditTime.name(), msg.lastEditTime);
                values2.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.Delivered.ordinal());
                MessageDatabase.getInstance().updateMessage(values2, imId);
                if (!TextUtils.isEmpty(record.groupId)) {
                    listener.onReceivedGroupEditIM(record.groupId, imId, msg);
                } else {
                    listener.onReceivedEditIM(record.contactId, imId, msg);
                }
            }
            return;
        }
        if (params.get("likemessage") != null) {
            String imId = tmpValues.get("imid");
            if (TextUtils.isEmpty(imId)) {
                return;
            }
            // A missing or unparsable islike value counts as a dislike.
            boolean z = ValueParser.parseBoolean(tmpValues.get("islike"), false);
            ImRecord record = MessageDatabase.getInstance().getMessage(imId);
            if (record != null) {
                if (!TextUtils.isEmpty(record.groupId)) {
                    listener.onReceivedLikeDislikeInfo(null, record.groupId, imId, z, true);
                } else {
                    listener.onReceivedLikeDislikeInfo(record.contactId, null, imId, z, true);
                }
            }
            return;
        }
        if (params.get("deleteim") != null) {
            // The first argument is true only when the notification came with push info.
            deleteIm(info != null, null, tmpValues.get("imid"), null, true);
            return;
        }
        if (params.get("review") != null) {
            String imId = tmpValues.get("imid");
            String groupId = tmpValues.get("groupid");
            String statusValue = tmpValues.get("status");
            String reviewBy = tmpValues.get("reviewby");
            MocaSettings.ReviewStatus status = MocaSettings.ReviewStatus.None;
            // A missing status or "ignored" maps to Ignored. Every other value maps to None.
            if (statusValue == null || statusValue.equals("ignored")) {
                status = MocaSettings.ReviewStatus.Ignored;
            }
            MessageDatabase.getInstance().updateReviewStatus(imId, status, reviewBy);
            listener.onReceivedReviewIM(groupId, reviewBy, imId, reviewBy, status);
            return;
        }
        if (params.get("messagedeleted") != null) {
            // The rows are wrapped in a single root so that parseRows sees one document.
            message = "<groupims>" + XmlUtil.extractElement(message, "groupims") + "</groupims>";
            List<Map<String, String>> items = XmlParser.parseRows(message, "groupid", "imid", "reviewby");
            if (items == null) {
                return;
            }
            if (items.size() == 0) {
                return;
            }
            boolean flag = info != null;
            for (Map<String, String> item : items) {
                deleteIm(flag, null, item.get("imid"), item.get("reviewby"), true);
            }
            return;
        }
        if (params.get("imrecalled") != null) {
            recallIm(tmpValues.get("recalledmobile"), tmpValues.get("imid"), true);
            return;
        }
        if (params.get("deleteimbycontact") != null) { // chat deletion for a contact
            String username = tmpValues.get("contactusername");
            String action = ValueParser.normalize(tmpValues.get("action"));
            // Any action containing "clear" is reported as a clear, and everything else as a
            // delete.
            action = action.contains("clear") ? "clear" : "delete";
            List<ImRecord> imList = MessageDatabase.getInstance().getP2pMessages(username);
            // Peer-to-peer messages are removed from the database. The listener is told even when
            // there were none.
            boolean flag = imList != null && imList.size() != 0;
            if (flag) {
                List<String> imIds = new ArrayList<>();
                for (ImRecord im : imList) {
                    imIds.add(im.imId);
                }
                MessageDatabase.getInstance().deleteMessages(imIds);
            }
            listener.onDeleteIMByContact(username, action.equals("clear"), true);
            return;
        }
        if (params.get("deleteimbygroupid") != null) { // chat deletion for a group
            String groupId = tmpValues.get("groupid");
            String fromUser = tmpValues.get("fromuser");
            // Group chat deletions are applied only when this account issued them. The messages
            // are marked deleted rather than removed.
            if (!MocaImpl.isOwnId(fromUser)) {
                return;
            }
            String action = ValueParser.normalize(tmpValues.get("action"));
            action = action.contains("clear") ? "clear" : "delete";
            List<ImRecord> imList = MessageDatabase.getInstance().getGroupMessages(groupId);
            boolean flag = imList != null && imList.size() != 0;
            if (flag) {
                List<String> imIds = new ArrayList<>();
                for (ImRecord i : imList) {
                    imIds.add(i.imId);
                }
                MessageDatabase.getInstance().markDeleted(groupId, imIds);
            }
            listener.onDeleteIMByGid(groupId, action.equals("clear"), true);
            return;
        }
        boolean groupAdd = params.get("groupadd") != null;
        boolean groupDelete = params.get("groupdelete") != null;
        boolean groupRename = params.get("renamegroup") != null;
        if (groupAdd || groupRename || groupDelete) {
            String fromUser = tmpValues.get("fromuser");
            fromUser = fromUser != null ? fromUser : "";
            // A notification without fromuser is ignored, so fromUser is never empty below.
            if (TextUtils.isEmpty(fromUser)) {
                return;
            }
            String contactUsername = tmpValues.get("contactusername");
            String groupId = tmpValues.get("groupid");
            String rawGroupName = tmpValues.get("groupname");
            String owner = tmpValues.get("owner");
            String groupName = ValueParser.unescape(rawGroupName);
            GroupRecord group = GroupTable.getInstance().getGroup(groupId);
            if (group != null) {
                // A rename to the current name is dropped so that no duplicate "renamed" message
                // is produced.
                if (groupRename && !ValueParser.isChanged(group.name, groupName)) {
                    return;
                }
                if (TextUtils.isEmpty(fromUser)) {
                    fromUser = group.owner;
                }
            }
            String byUser = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(fromUser)) + "</b> ";
            MOCA_IM imForGroup = null;
            if (groupAdd) {
                boolean enabled = ValueParser.parseBoolean(tmpValues.get("enable"), true);
                // Adding to an unknown group creates it and posts a "created" message. Adding to a
                // deleted group revives it under the new name. An existing live group only gets
                // new members.
                if (group == null) {
                    GroupRecord rec = new GroupRecord();
                    rec.groupId = groupId;
                    rec.name = groupName;
                    rec.owner = owner;
                    rec.isEnabled = enabled;
                    GroupTable.getInstance().insert(rec);
                    String createdText = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(owner)) + "</b> has created <b>" + htmlName(groupName) + "</b> conversation";
                    imForGroup = createLocalIm(null, groupId, createdText, time);
                } else if (group.isDeleted) {
                    ContentValues cv = new ContentValues();
                    if (group.isEnabled != enabled) {
                        cv.put(GroupTable.GroupColumn.IsEnabled.name(), enabled);
                    }
                    cv.put(GroupTable.GroupColumn.IsDeleted.name(), false);
                    cv.put(GroupTable.GroupColumn.Name.name(), groupName);
                    GroupTable.getInstance().updateGroup(cv, groupId);
                }
            } else if (groupRename && group != null) {
                ContentValues values2 = new ContentValues();
                values2.put(GroupTable.GroupColumn.Name.name(), groupName);
                GroupTable.getInstance().updateGroup(values2, groupId);
            }
            // This is read after a new group row may have been inserted but before any members are
            // inserted, so it holds the membership as it was before this notification. That list
            // decides which added users are skipped and whether a removed user was a member.
            List<String> memberList = MemberTable.getInstance().getUsernames(groupId);
            MOCA_IM imForGroupHistory = null;
            String transactionId = null;
            String text = null;
            if (groupAdd) {
                String data = "<contacts>" + XmlUtil.extractElement(message, "contacts") + "</contacts>";
                transactionId = ValueParser.normalize(tmpValues.get("transactionid"));
                String contactDisplayName = tmpValues.get("contactdisplayname");
                String memberName = "";
                List<Pair<String, String>> list2 = new ArrayList<>();
                // The contacts element holds either rows with username and displayname, or a plain
                // list of usernames, in which case the username also serves as the display name.
                boolean hasUsernames = data.contains("username");
                if (hasUsernames) {
                    List<Map<String, String>> rows = XmlParser.parseRows(data, "username", "displayname");
                    if (rows.size() != 0) {
                        for (Map<String, String> item : rows) {
                            list2.add(new Pair<>(item.get("username"), item.get("displayname")));
                        }
                    }
                } else {
                    ArrayList<String> items = ValueParser.parseList(data, true);
                    if (items.size() != 0) {
                        for (String item : items) {
                            list2.add(new Pair<>(item, item));
                        }
                    }
                }
                int ii = 0;
                for (Pair<String, String> tag : list2) {
                    // Users who are already members are skipped, so a repeated add does not insert
                    // duplicates or name them again.
                    if (memberList != null && memberList.contains(tag.first)) {
                        continue;
                    }
                    GroupMemberRecord rec = new GroupMemberRecord();
                    rec.groupId = groupId;
                    rec.username = tag.first;
                    rec.transactionId = transactionId;
                    // The owner gets the owner role and is left out of the added-names text.
                    boolean isOwner = tag.first.equals(owner);
                    if (isOwner) {
                        rec.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                    }
                    rec.displayName = ContactTable.getInstance().getDisplayName(tag.first);
                    // When the contact table has no better name than the username, the
                    // notification's contactdisplayname is used for the contact it names, and the
                    // row's displayname for anyone else.
                    if (rec.displayName.equals(tag.first)) {
                        rec.displayName = !TextUtils.isEmpty(contactDisplayName) && contactUsername.equals(tag.first) ? ValueParser.unescape(contactDisplayName) : ValueParser.unescape(tag.second);
                    }
                    MemberTable.getInstance().insert(rec);
                    if (!isOwner) {
                        // The names are joined with commas, for example "<b>Ann</b>, <b>you</b>".
                        memberName += (ii != 0 ? ", " : "") + (MocaImpl.isOwnId(rec.username) ? "<b>you</b>" : "<b>" + htmlName(rec.displayName) + "</b>");
                        ii++;
                    }
                }
                // When the add carries a transaction id that matches a stored message, that
                // message is rewritten to list every non-owner member recorded under the
                // transaction, including members added by earlier notifications of the same
                // transaction. The listener then gets an edit instead of a new message. The whole
                // list sits inside one bold pair.
                if (!TextUtils.isEmpty(transactionId)) {
                    // the message of the add transaction is edited to list the members added by it
                    ImRecord rec = MessageDatabase.getInstance().getMessage(transactionId);
                    String addedNames = null;
                    if (rec != null) {
                        List<GroupMemberRecord> records = MemberTable.getInstance().queryByTransaction(groupId, transactionId);
                        boolean hasRecords = records != null && records.size() != 0;
                        if (hasRecords) {
                            StringBuffer sb = new StringBuffer("<b>");
                            int jj = 0;
                            for (GroupMemberRecord member : records) {
                                if (member.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()) {
                                    continue;
                                }
                                sb.append(jj != 0 ? ", " : "");
                                sb.append(MocaImpl.isOwnId(member.username) ? "<b>you</b>" : htmlName(member.displayName));
                                jj++;
                            }
                            addedNames = sb.append("</b>").toString();
                        }
                    }
                    if (!TextUtils.isEmpty(addedNames)) {
                        memberName = byUser + " added " + addedNames + " to this conversation";
                        ContentValues values2 = new ContentValues();
                        values2.put(MessageDatabase.Column.IsEdited.name(), true);
                        values2.put(MessageDatabase.Column.Message.name(), ValueParser.encodeMessage(memberName, true));
                        MessageDatabase.getInstance().updateMessage(values2, transactionId);
                        imForGroupHistory = new MOCA_IM(rec, true);
                        imForGroupHistory.isEdited = true;
                        imForGroupHistory.message = memberName;
                    }
                }
                // The "added ... to this conversation" prefix is applied here only when no stored
                // message was edited. If every listed user was already a member, the text stays
                // empty. Then no member message is posted and the add, rename or delete listener
                // callbacks below are not fired.
                if (imForGroupHistory == null && !TextUtils.isEmpty(memberName)) {
                    memberName = byUser + " added " + memberName + " to this conversation";
                }
                text = memberName;
            } else if (groupRename) {
                text = byUser + "has renamed the conversation to <b>" + htmlName(groupName) + "</b>";
            } else if (groupDelete) {
                // Removal takes effect only for a current member. Removing this account also marks
                // the whole group deleted.
                if (memberList != null && memberList.contains(contactUsername)) {
                    MemberTable.getInstance().deleteMember(groupId, contactUsername);
                    if (MocaImpl.isOwnId(contactUsername)) {
                        text = byUser + "removed <b>you</b> from this conversation";
                        GroupTable.getInstance().setDeleted(groupId, true);
                    } else {
                        text = byUser + "removed <b>" + htmlName(ContactTable.getInstance().getDisplayName(contactUsername)) + "</b> from this conversation";
                    }
                }
            }
            // Groups are refreshed before the listeners run, so that they see the updated tables.
            session.refreshGroups();
            if (imForGroup != null) {
                listener.onReceivedGroupIM(imForGroup.gid, imForGroup.imId, imForGroup);
            }
            if (!TextUtils.isEmpty(text)) {
                if (imForGroupHistory != null) {
                    listener.onReceivedGroupEditIM(imForGroupHistory.gid, imForGroupHistory.imId, imForGroupHistory);
                } else {
                    // For an add, the local message takes the transaction id as its id. For rename
                    // and delete that id is null.
                    MOCA_IM imForMember = createLocalIm(transactionId, groupId, text, time);
                    listener.onReceivedGroupIM(groupId, imForMember.imId, imForMember);
                }
                if (groupAdd) {
                    listener.onContactAddedToGroup(groupId, contactUsername, fromUser, true);
                    session.getGroupPicture(groupId, true);
                } else if (groupRename) {
                    listener.onRenamedGroup(groupId, groupName, true);
                } else if (groupDelete) {
                    listener.onContactDeletedFromGroup(groupId, null, true);
                }
            }
            return;
        }
        if (params.get("disablegroup") != null || params.get("enablegroup") != null) {
            String groupId = tmpValues.get("groupid");
            String fromUser = tmpValues.get("fromuser");
            // If both keys are present, the group is enabled.
            boolean enable = params.get("enablegroup") != null;
            GroupTable.getInstance().setEnabled(groupId, enable);
            listener.onChangeGroupStatus(groupId, fromUser, enable ? "enabled" : "disabled");
            return;
        }
        if (params.get("groupdeleted") != null) {
            String groupId = tmpValues.get("groupid");
            String fromUser = tmpValues.get("fromuser");
            if (MocaImpl.isOwnId(fromUser)) {
                deleteGroup(groupId, true);
            } else {
                GroupRecord group = GroupTable.getInstance().getGroup(groupId);
                // The deletion notice is posted only once: a group that is missing or already
                // deleted gets no message and keeps its files. The listener is always told, with a
                // flag for whether the group row still exists.
                if (group != null && !group.isDeleted) {
                    FileUtils.deleteFile(FileUtils.getCustomPicGPath(groupId, true));
                    String byName = ContactTable.getInstance().getDisplayName(fromUser);
                    GroupTable.getInstance().setDeleted(groupId, true);
                    String text = "Group deleted by <b>" + htmlName(byName) + "</b>";
                    MOCA_IM im = createLocalIm(null, groupId, text, time);
                    listener.onReceivedGroupIM(groupId, im.imId, im);
                }
                listener.onDeletedGroup(groupId, fromUser, GroupTable.getInstance().getGroup(groupId) != null, true);
            }
            return;
        }
        // group member role change -> contactusername, groupid, role
        if (params.get("changegrouprole") != null || params.get("grouprole") != null || params.get("groupinfo") != null) {
            // With moderation off, only explicit role changes are applied. groupinfo always names
            // a moderator.
            if (!MocaImpl.account.isModerationEnabled()) {
                if (params.get("changegrouprole") == null) {
                    return;
                }
            }
            MOCA_GROUP_ROLE newRole;
            String groupId, memberId;
            if (params.get("groupinfo") != null) {
                groupId = tmpValues.get("groupid");
                memberId = tmpValues.get("moderator");
                newRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
            } else {
                groupId = tmpValues.get("groupid");
                memberId = tmpValues.get("contactusername");
                newRole = MOCA_GROUP_ROLE.get(tmpValues.get("role"));
            }
            // oldRole stays null for a member not found in the table, so the role is then always
            // written. Stored roles are ordinals and are looked up through their string form.
            MOCA_GROUP_ROLE oldRole = null;
            List<GroupMemberRecord> members = MemberTable.getInstance().queryByGroup(groupId);
            if (members != null && members.size() != 0) {
                for (int j = 0; j < members.size(); j++) {
                    if (members.get(j).username.equals(memberId)) {
                        oldRole = MOCA_GROUP_ROLE.get("" + members.get(j).role);
                        break;
                    }
                }
            }
            // An unchanged role produces no write and no notification.
            if (newRole == oldRole) {
                return;
            }
            ContentValues values2 = new ContentValues();
            values2.put(MemberTable.MemberColumn.Role.name(), newRole.ordinal());
            MemberTable.getInstance().updateMember(values2, groupId, memberId);
            listener.onChangeGroupRole(groupId, memberId, newRole);
            notifyModeratorChange(true, groupId, memberId, newRole.ordinal(), time);
            return;
        }
        if (params.get("custompicture") != null) {
            String username = tmpValues.get("contactusername");
            if (TextUtils.isEmpty(username)) {
                return;
            }
            ContactRecord contact = ContactTable.getInstance().getContact(username);
            // A picture is requested for an unknown contact too. Only blocked contacts are
            // skipped.
            if (contact == null) {
                MocaMessageBuilder.getCustomPicture(username, true);
            } else if (contact.isBlocked || contact.iAmBlocked) {
                return;
            } else {
                MocaMessageBuilder.getCustomPicture(username, true);
            }
            return;
        }
        if (params.get("customgrouppicture") != null) {
            String groupId = tmpValues.get("groupid");
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            GroupRecord group = GroupTable.getInstance().getGroup(groupId);
            if (group != null && !group.isDeleted) {
                MocaMessageBuilder.getGroupPicture(groupId, true);
            }
            return;
        }
        if (params.get("deletecustompicture") != null) {
            String username = tmpValues.get("contactusername");
            if (TextUtils.isEmpty(username)) {
                return;
            }
            String path;
            if (MocaImpl.isOwnId(username)) {
                path = FileUtils.getCustomPicsPath(true);
                FileUtils.deleteFile(path);
                MocaImpl.account.picturePath = null;
                ContentValues values2 = new ContentValues();
                values2.put(UserDatabase.Column.Picture.name(), "");
                UserDatabase.getInstance().update(values2, MocaImpl.account.getUserId());
                listener.onProfilePictureChanged(path, true);
            } else {
                path = FileUtils.getCustomPicBPath(username, true);
                boolean flag = ContactTable.getInstance().setDownloadPath(username, "");
                // Nothing is reported when no stored path changed and no cached file exists, so a
                // repeated delete stays silent.
                if (!flag && !FileUtils.isReadableFile(path)) {
                    return;
                }
                FileUtils.deleteFile(path);
                listener.onReceivedContactPicture(username, null);
            }
            return;
        }
        if (params.get("deletegrouppicture") != null) {
            String groupId = tmpValues.get("groupid");
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            String path = FileUtils.getCustomPicGPath(groupId, true);
            boolean flag = GroupTable.getInstance().setPicUrl(groupId, "");
            // As with contact pictures, a delete that changes nothing is not reported.
            if (!flag && !FileUtils.isReadableFile(path)) {
                return;
            }
            FileUtils.deleteFile(path);
            listener.onGroupPictureChanged(groupId, null, true);
            return;
        }
        if (params.get("grouphistory") != null) {
            String groupId = tmpValues.get("groupid");
            String history = ValueParser.normalize(tmpValues.get("history"));
            String enabledBy = tmpValues.get("enabledby");
            String username = tmpValues.get("contactusername");
            List<String> members = MemberTable.getInstance().getUsernames(groupId);
            // History changes are applied only for users who are current members of the group.
            if (members == null || !members.contains(username)) {
                return;
            }
            // The group messages are fetched only when history was switched on by someone else.
            if (!MocaImpl.isOwnId(enabledBy) && history.equals("true")) {
                MocaMessageBuilder.getGroupIm(groupId);
            }
            listener.onReceivedGroupHistory(username, groupId, history.equals("true"));
            return;
        }
        if (params.get("exitfromgroup") != null) {
            String groupId = tmpValues.get("groupid");
            String username = tmpValues.get("contactusername");
            if (MocaImpl.isOwnId(username)) {
                exitGroup(groupId, true, time);
            } else {
                List<String> usernames = MemberTable.getInstance().getUsernames(groupId);
                // An exit of someone who is not a member is ignored, so the exit message is posted
                // only once.
                if (usernames != null && usernames.contains(username)) {
                    MemberTable.getInstance().deleteMember(groupId, username);
                    listener.onContactDeletedFromGroup(groupId, username, true);
                    String text = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(username)) + "</b> have exited from this conversation";
                    MOCA_IM im = createLocalIm(null, groupId, text, time);
                    listener.onReceivedGroupIM(groupId, im.imId, im);
                }
            }
            return;
        }
        if (params.get("userstatus") != null) {
            String status = ValueParser.normalize(tmpValues.get("status"));
            String username = tmpValues.get("contactusername");
            boolean isSelf = MocaImpl.isOwnId(username);
            if (isSelf && status.equals("unregistered")) {
                // The account flag makes self-unregistration run only once. Repeated notices
                // return without clearing the session again.
                if (!MocaImpl.account.unregistered) {
                    MocaImpl.account.setRegistered(false);
                    MocaImpl.account.devices.clear();
                    session.clearSession();
                    listener.onUserUnregistered(MocaImpl.account.username, true);
                }
                return;
            }
            ContactRecord contact = ContactTable.getInstance().getContact(username);
            if (contact != null) {
                ContentValues values2 = new ContentValues();
                if (status.equals("registered")) {
                    values2.put(ContactTable.Column.IsServerContact.name(), true);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.Registered.ordinal());
                } else if (status.equals("unregistered")) {
                    // A contact that unregisters is dropped from every group it belonged to, with
                    // an "is left" message in each group.
                    List<String> groupIds = MemberTable.getInstance().getGroupIds(username);
                    if (groupIds != null && groupIds.size() != 0) {
                        for (String groupId : groupIds) {
                            boolean deleted = MemberTable.getInstance().deleteMember(groupId, username);
                            if (deleted) {
                                // The id is built from the group, the hash of the username and the
                                // event time. For example, group "7", hash 12345 and time 1000
                                // give "gid7_removed12345_1000".
                                String imId = "gid" + groupId + "_removed" + username.hashCode() + "_" + time;
                                String text = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(username)) + "</b> is left";
                                MOCA_IM im = createLocalIm(imId, groupId, text, time);
                                listener.onReceivedGroupIM(im.gid, im.imId, im);
                            }
                        }
                    }
                    values2.put(ContactTable.Column.IsServerContact.name(), false);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.NotRegistered.ordinal());
                }
                ContactTable.getInstance().updateContact(values2, username);
            }
            // The listener is told even when the contact is unknown locally.
            listener.onReceivedUserStatus(username, status);
            return;
        }
        if (params.get("deleteduser") != null || params.get("enableduser") != null || params.get("disableduser") != null) {
            // The branch is chosen by the params keys, but the action is read from the parsed
            // values. Enabled takes precedence over disabled, and disabled over deleted. If none
            // of these keys is present, the action stays empty.
            String action = tmpValues.containsKey("deleteduser") ? "deleted" : "";
            if (tmpValues.containsKey("enableduser")) {
                action = "enabled";
            } else if (tmpValues.containsKey("disableduser")) {
                action = "disabled";
            }
            String username = tmpValues.get("username");
            // Only the deletion of this account ends the session. Enabling or disabling it falls
            // through to the contact handling.
            boolean deleted = MocaImpl.isOwnId(username) && action.equals("deleted");
            if (deleted) {
                if (!MocaImpl.account.unregistered) {
                    MocaImpl.account.setRegistered(false);
                    MocaImpl.account.devices.clear();
                    session.clearSession();
                    listener.onUserUnregistered(MocaImpl.account.username, true);
                }
                return;
            }
            ContactRecord contact = ContactTable.getInstance().getContact(username);
            if (contact != null) {
                ContentValues values2 = new ContentValues();
                if (action.equals("enabled")) {
                    values2.put(ContactTable.Column.IsServerContact.name(), true);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.Registered.ordinal());
                    values2.put(ContactTable.Column.Disabled.name(), false);
                } else if (action.equals("disabled")) {
                    values2.put(ContactTable.Column.IsServerContact.name(), true);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.Registered.ordinal());
                    values2.put(ContactTable.Column.Disabled.name(), true);
                } else if (action.equals("deleted")) {
                    List<String> groupIds = MemberTable.getInstance().getGroupIds(username);
                    if (groupIds != null && groupIds.size() != 0) {
                        for (String groupId : groupIds) {
                            boolean success = MemberTable.getInstance().deleteMember(groupId, username);
                            if (success) {
                                String imId = "gid" + groupId + "_removed" + username.hashCode() + "_" + time;
                                String text = "<b>" + htmlName(ContactTable.getInstance().getDisplayName(username)) + "</b> is left";
                                MOCA_IM im = createLocalIm(imId, groupId, text, time);
                                listener.onReceivedGroupIM(im.gid, im.imId, im);
                            }
                        }
                    }
                    values2.put(ContactTable.Column.Deleted.name(), true);
                    values2.put(ContactTable.Column.IsServerContact.name(), false);
                    values2.put(ContactTable.Column.State.name(), RegistrationState.NotRegistered.ordinal());
                }
                ContactTable.getInstance().updateContact(values2, username);
            }
            listener.onReceivedUserStatus(username, action);
            return;
        }
        if (params.get("voicemail") != null) {
            // Any new, updated or deleted voicemail is reported as a single inbox update.
            if (tmpValues.containsKey("new") || tmpValues.containsKey("update") || tmpValues.containsKey("delete")) {
                listener.onServerNotify("voicemail", "inboxupdate", "new");
            }
            return;
        }
    }
}
