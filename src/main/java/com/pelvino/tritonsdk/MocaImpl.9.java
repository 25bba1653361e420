/*
 * Implements the SDK's messaging, file-sharing and session-setting calls on top of process-wide
 * static state: the current MOCA_STATE, the signed-in user profile in session, and the feature
 * flags. Most methods follow the same order. They check state and registration, validate
 * arguments, and look up the contact or group in the local tables. They then hand off to
 * MocaCallActions for signalling or to uploadFile for transfers, and report every outcome as a
 * MOCA_STATUS_CODE rather than an exception. File and document sends return the new transfer id by
 * appending it to the caller's StringBuffer.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import java.util.List;

/**
 * The synchronized methods lock the instance, not the class, so the static fields below are shared
 * by every instance without a common lock.
 */
final class MocaImpl extends Moca {
    /**
     * Static and never assigned here, so it stays null until set elsewhere; setConnectionType
     * dereferences it and would throw NullPointerException before that.
     */
    protected static MocaSDKInterface sdkInterface;

    /**
     * Starts at IDLING. Most methods require ACTIVATED, while sendIM and the retry-enabled file
     * sends only reject IDLING.
     */
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * Shared user profile: read for registration, displayName, username and the chatAndMediaRetry
     * and readReceipts flags, and mutated by the setters below.
     */
    protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
    /**
     * recording gates both document sends; networkPreference is written by setNetworkPreference.
     */
    protected static SessionFlags features = new SessionFlags();
    /**
     * The no-argument Handler binds to the Looper of the thread that runs this class's static
     * initialisation, and setMyStatusMute posts its deferred work there.
     */
    protected static Handler handler = new Handler();
    /**
     * Holds the last non-empty, upper-cased value passed to setConnectionType.
     */
    private static String networkType = "";

    protected static boolean initialized = false;
    /**
     * May be null; setAudioVolume then does nothing and setSpeakerphoneOn returns OPERATIONFAILED.
     */
    public AudioRouter audioRouter;
    protected List<Pair<String, String>> pairs;
    private Runnable runnable;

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
            if (relation == null || relation.deleted || !relation.joined) {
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
            if (relation == null || relation.deleted || !relation.joined) {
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
            result = MocaCallActions.sendGroupTypingStatus(group, typing);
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
                callbackCode = MocaCallActions.sendTypingStatus(contact, typing);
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

        result = MocaCallActions.sendRecordingAction(contact, username, action);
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
                result = MocaCallActions.sendUiFeature(feature, from, to);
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
                String scmd = ValueParser.generateSid();
                sid.append(scmd);
                // There are three routes. A group with an ad-hoc event goes as an ad-hoc "wb"
                // message. A group without one goes peer-to-peer with wbs.user in the second user
                // slot. A one-to-one session puts wbs.user in the third slot.
                if (wbs.isGroup) {
                    boolean adhocEvent = CallRegistry.isAdHocEvent(contact);
                    if (adhocEvent) {
                        result = MocaCallActions.sendAdHocMessage("wb", contact, sid.toString(), customtext);
                    }
                    else {
                        //P2P event.
                        result = MocaCallActions.sendP2pMessage(sid.toString(), wbs.user, "", customtext, "");
                    }
                }
                else {
                    //1:1 P2P.
                    result = MocaCallActions.sendP2pMessage(sid.toString(), "", wbs.user, customtext, "");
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
        result = MocaCallActions.registerDeviceToken(token);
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
        if (record == null || record.deleted)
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
        result = MocaCallActions.setGroupEnabled(group, enable);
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
        if (relation == null || relation.deleted) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        boolean supportCheckRole = true;
        boolean adminGroupSupported = true;
        boolean checkRole = MemberTable.getInstance().hasAdminRole(group, supportCheckRole, adminGroupSupported);
        if (!checkRole) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        FileTransferInfo fti = new FileTransferInfo("upload", path);
        fti.pictureUpload = true;
        // The attachment name is derived from the group id. The variable is reused below to hold
        // the upload id, whose emptiness decides the result.
        String attachment = FileUtils.getGroupPictureName(group, false);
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
        result = MocaCallActions.sendLocation(contact, locDetails);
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
                statusRecord.body = statusRecord.displayText = "mute" + (mute ? "On" : "Off");
                statusRecord.contact = contact;
                statusRecord.direction = MOCA_DIRECTION_STATUS.None;
                statusRecord.type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
                if (mute) {
                    statusRecord.timestamp = System.currentTimeMillis();
                }
                else {
                    statusRecord.timestamp = -1;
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
            rc = MocaCallActions.sendProfileInfo(info_str, presence_str);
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
        fti.pictureUpload = true;
        String attachment = FileUtils.getProfilePictureName(false);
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
        int activeCallsCount = CallRegistry.getActiveCallCount();
        if (activeCallsCount > 0) {
            audioRouter.routeVoiceAudio(enable);
        } else {
            audioRouter.routeNoneAudio(enable);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
}
