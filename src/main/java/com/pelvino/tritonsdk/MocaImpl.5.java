/*
 * Implements the conference, group and profile operations of the Moca API as synchronized methods
 * that check state, validate input and then forward to the native SDK bridge in sdkInterface. Most
 * calls follow the same path. They require the shared static state to be MOCA_STATE_ACTIVATED and
 * the session to be available, look up the CallSession by ID in CallRegistry, call sdkInterface,
 * and report the outcome as a MOCA_STATUS_CODE rather than throwing. Video calls also adjust the
 * call's MocaVideoManager, either before or after the SDK request depending on the operation.
 * Role, mute and sharing actions pass a command string to changeParticipantRole. Activation state,
 * session and SDK bridge are static and shared by every instance, while listener and deactivated
 * belong to each instance.
 */
package com.pelvino.tritonsdk;
import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import java.util.Date;
import java.util.List;

final class MocaImpl extends Moca
{
    /**
     * Bridge that performs the real call operations; every guarded method dereferences it without
     * a null check once its checks pass, so it must be assigned before any call reaches that
     * point.
     */
    protected static MocaSDKInterface sdkInterface;
    /**
     * Starts idle and is set back to idle by deactivate; any value other than MOCA_STATE_ACTIVATED
     * makes the guarded methods return NOTACTIVATED, or INVALIDSTATE for createGroup and the
     * invite call.
     */
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * Starts null; conferenceJoin calls removeIncomingCallTimeout on it after a successful join,
     * so it must be set before any join succeeds.
     */
    protected static MocaImplCB callback = null;
    /**
     * Signed-in user's profile; its isAvailable result is checked together with state, and
     * saveProfile copies its fields into the user database.
     */
    protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
    protected static MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class, so
     * the delayed join callbacks run on that thread.
     */
    protected static Handler handler = new Handler();

    /**
     * Per-instance listener; the runnables posted by conferenceJoin read it when they run, not
     * when they are posted, so it must still be set at that moment.
     */
    protected OnMocaListener listener = null;
    public AudioRouter audioRouter;

    private boolean initialized2 = false;
    /**
     * Makes deactivate run its work only once per instance; the value is also written to
     * preferences.
     */
    private boolean deactivated;

    @Override
    public synchronized MOCA_STATUS_CODE conferenceAddVideo(String callID) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || session.isAvailable() == false) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

        if (TextUtils.isEmpty(callID))
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        if (!PermissionUtils.hasPermissions(PermissionUtils.PermissionType.RECORD_AUDIO, PermissionUtils.PermissionType.CAMERA)) {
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
        long ts = ValueParser.parseTime(data.startTime);
        String d = ValueParser.dateFormat.format(new Date(ts));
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

        if (call.isRinging) {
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
        if (call.isMuted && !call.hasAnyAddress()) {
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
        ChatModel.ContactRecord f = new ChatModel.ContactRecord();
        f.reset();
        f.contactName = session.contactName;
        f.sipAddress = session.sipAddress;
        f.authUser = session.authUser;
        f.email = session.email;
        f.department = session.department;
        f.phone = session.phone;
        f.syncTimestamp = session.getSyncTimestamp(false);
        f.notifyOnChange = session.notifyOnChange;
        // Stores the enum's ordinal, so reordering the registration-state constants would change
        // the meaning of stored rows.
        f.setRegistrationState(session.registrationState.ordinal());

        ChatModel.ContactRecord found = UserDatabase.getInstance().findByUsername(f.sipAddress);
        if (found == null) {
            UserDatabase.getInstance().insert(f);
            saveRegistration(f.contactName, f.sipAddress);
        }
        else {
            ContentValues cv = f.toValues(found);
            UserDatabase.getInstance().update(cv, f.sipAddress);

            // A session without a device ID takes the one already stored for this user.
            if (TextUtils.isEmpty(session.deviceId)) {
                session.deviceId = found.deviceId;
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

        return ValueParser.decompress(md5);
    }
 }
