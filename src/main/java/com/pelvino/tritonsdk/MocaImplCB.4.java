package com.pelvino.tritonsdk;

import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.ContactModel.ContactRecord;
import com.pelvino.tritonsdk.ContactModel.FileRecord;
import com.pelvino.tritonsdk.MocaCommon.ServerCommand;
import com.pelvino.tritonsdk.MocaCommon.SessionEventType;
import java.util.HashMap;
import java.util.Set;

final class MocaImplCB extends MocaJavaCB implements FtStatusListener {

    private Handler handler = new Handler();

    private MocaImpl session = null;

    private OnMocaListener listener = null;

    /**
     * Static, so every instance shares one map of picture paths, keyed as in addAllCustomPictures.
     */
    private static HashMap<String, String> customPictures = new HashMap<>();

    /**
     * Static, so callback ids keep counting across instances.
     */
    private static int callbackCounter = 0;
    private int pendingCount = 0;
    private long lastTimestamp = -1;

    /**
     * Both maps are keyed by call id, and both hold the last value received for that call.
     */
    private HashMap<String, String> presenters = new HashMap<>();
    private HashMap<String, String> currentSlides = new HashMap<>();


    /**
     * Replays a terminated message through handleResponse later, with no push info.
     */
    private class DelayTerminatedMsg implements Runnable {

        private int callbackId;
        private ServerCommand type;
        private String message;

        private DelayTerminatedMsg(int id, ServerCommand type, String message) {
            this.callbackId = id;
            this.type = type;
            this.message = message;
        }

        @Override
        public void run() {
            // The push info is always null for a delayed replay.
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

    private class ParseMessageTask implements Runnable {
        private final int callbackId;
        private final String message;
        private final MOCA_FCM_INFO info;
        public ParseMessageTask(int id, String message, MOCA_FCM_INFO fcmInfo) {
            callbackId = id;
            this.message = message;
            info = fcmInfo;
        }

        @Override
        public void run() {
            try {
                // Only the first 40 characters are searched, and the cut is made just after the
                // first '>', so "<tag>body" yields "<tag>". When no '>' appears within those 40
                // characters, index is -1 and buf becomes the empty string.
                String buf = message.substring(0, Math.min(message.length(), 40));
                int index = buf.indexOf(">");
                buf = buf.substring(0, index + 1);
                final ServerCommand type = ServerCommand.fromPayload(buf);
                // Messages whose tag maps to NONE are dropped without dispatch.
                if (type == ServerCommand.NONE) return;
                handleResponse(callbackId, type, message, info);
            }
            catch (Exception e) {}
        }
    }


    private void handleConferenceState(boolean isPush, String event, HashMap<String, String> headers, MOCA_FCM_INFO fcmInfo) {
        // The presence of an fcm header, whatever its value, marks the request as ringing from a
        // push.
        boolean isRinging = headers.containsKey("fcm");

        String callId = headers.get("confid");
        CallSession conferenceSession = CallRegistry.find(callId);

        // a timeout or reject may name the conference by its call id
        if(conferenceSession == null && (event.contains("timeout") || event.contains("reject"))) {
            String confCallId = headers.get("callid");
            CallSession callSession = CallRegistry.find(confCallId);
            if (callSession != null && callSession.isConference()) {
                conferenceSession = CallRegistry.find(confCallId);
                callId = confCallId;
            }
        }

        // A request for an unknown conference creates its session; a request for a known one is
        // treated as a join. Any other event for an unknown conference is ignored.
        if (event.equals("request")) {
            if(conferenceSession == null) {
                String fromUserId = headers.get("username"); // for pending call case
                // A pending caller is rejected before the capacity check, and no session is
                // created for it.
                if(!TextUtils.isEmpty(fromUserId) && isPendingCall(fromUserId)) {
                    MocaImpl.sdkInterface.ConferenceReject(callId, fromUserId, ""); // decline incoming conference request from the pending user
                    return;
                }
                if(!CallRegistry.canAcceptCall()) {
                    // The reject needs a non-null user, so a missing username becomes empty.
                    if (fromUserId == null) fromUserId = "";
                    MocaImpl.sdkInterface.ConferenceReject(callId, fromUserId, ""); // decline incoming conference request because no more calls can be taken
                    return;
                }

                // Counted before create, so zero means the new conference is the only call; only
                // then does the audio router get true as its first argument.
                final int activeCount = CallRegistry.getActiveCount();

                String sessionType = headers.get("sessiontype");
                // The sessiontype header is required for a new request. Without it this line
                // throws, and ParseMessageTask drops the message.
                String audioOrVideo = sessionType.equalsIgnoreCase("video") ? "video" : "audio";
                conferenceSession = CallRegistry.create(callId, null, audioOrVideo);

                conferenceSession.setRemoteUser(fromUserId);
                if (isRinging) {
                    conferenceSession.ringing = isRinging;
                }
                session.audioRouter.start(activeCount == 0, false, false);

            } else {
                event = "joinconf"; // already known, handle as a join
            }
        } else if (conferenceSession == null) {
            return;
        }

        String username;
        String action;
        String confType;
        String confStatus;

        switch (event) {
            case "joinconf":
            case "joinscheduledconf":
                confStatus = ValueParser.normalize(headers.get("status"));
                if(confStatus.equals("failed") || confStatus.equals("failure")) {
                    removeIncomingCallTimeout(callId);
                    conferenceSession.setState("end");
                    session.endCallCleanup(callId, true);
                    MocaImpl.sdkInterface.ConferenceEnd(callId, false, true);
                    listener.onMocaCallFailed(callId, "");
                    break;
                }
                conferenceSession.setState("active");
                if (conferenceSession.isVideo()) {
                    MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                    if (mocaVideo != null) {
                        mocaVideo.setPreviewMode(false);
                        if (!mocaVideo.isCameraActive()) {
                            mocaVideo.showVideoView();
                        }
                    }
                }
                conferenceSession.trying = false;
                conferenceSession.waiting = false;
                // Any status other than success is reported as joining. Statuses other than
                // waiting and trying leave both flags false.
                if (!confStatus.equals("success")) {
                    if (confStatus.equals("waiting")) {
                        conferenceSession.waiting = true;
                    } else if (confStatus.equals("trying")) {
                        conferenceSession.trying = true;
                    }
                    listener.onConferenceJoining(callId, confStatus);
                } else {
                    listener.onConferenceJoined(callId);
                }
                // Returns instead of breaking, so joins skip the state report and the push video
                // step below.
                return;
            case "create":
                // Only outgoing conferences change state here: a live push makes them active,
                // otherwise they fail.
                if(conferenceSession.isOutgoing()) {
                    if(isPush) {
                        event = "active";
                    } else {
                        event = "failed";
                    }
                    conferenceSession.setState(event);
                }
                break;
            case "active":
                conferenceSession.setState(event);
                // apply a pending video change
                if (!TextUtils.isEmpty(conferenceSession.extraHeader)) {
                    switch (conferenceSession.extraHeader) {
                        case "addvideo":
                            conferenceSession.setMediaStatus("addvideo"); // set status
                            conferenceSession.setMediaType("video"); // convert to video
                            MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                            if (mocaVideo != null) {
                                mocaVideo.setPreviewMode(false);
                            }
                            conferenceSession.extraHeader = "";
                            break;
                        case "dropvideo":
                            conferenceSession.setMediaStatus("dropvideo"); // set status
                            conferenceSession.setMediaType("audio"); // convert to audio
                            conferenceSession.extraHeader = "";
                            break;
                    }
                }
                break;
            case "addvideo":
                conferenceSession.setMediaStatus("addvideo");
                conferenceSession.setMediaType("video");
                MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                if(mocaVideo != null) {
                    mocaVideo.setPreviewMode(false);
                }
                conferenceSession.extraHeader = ""; // clear out header
                break;
            case "dropvideo":
                conferenceSession.setMediaStatus("dropvideo");
                conferenceSession.setMediaType("audio");
                conferenceSession.extraHeader = ""; // clear out header
                break;
            // Reached only for a new conference, since a known one was turned into a join above.
            case "request":
            case "preactive":
                conferenceSession.setState(event);
                break;
            case "reject":
            case "partytimeout":
            case "mute":
            case "unmute":
                username = headers.get("username");
                action = headers.get("action");
                confType = ValueParser.normalize(headers.get("sessiontype"));
                if(TextUtils.isEmpty(action)) { // a conference reject may come without an action
                    if(event.equals("reject")) action = "reject";
                }
                // With no username, the switch falls out to the state report below, which repeats
                // the current state.
                if(username != null) {
                    if(MocaImpl.isOwnId(username) && event.equals("reject")) {
                        removeIncomingCallTimeout(callId);
                        conferenceSession.setState("reject");
                        session.endCallCleanup(callId, true);
                        MocaImpl.sdkInterface.ConferenceEnd(callId, false, true);
                        listener.onReceivedConferenceReject(callId);
                        return;
                    }
                    if(action != null) {
                        listener.onConferenceParticipantStatus(callId, confType, action, username);
                    }
                    return;
                }
                break;
            // end falls through to timeout and then to default, so both set the state and run the
            // cleanup.
            case "end":
                // finish the call
            case "timeout":
                conferenceSession.setState(event);
                session.endCallCleanup(callId, true);
            default:
        }

        // Reports from the state left by the switch above, not from the event. Events that leave
        // the state unchanged, such as addvideo on an active conference, report that state again.
        // In that case the media status picks the listener call.
        switch (conferenceSession.getState()) {
            case Request:
                // The incoming timeout is armed with the push info that came with the request.
                setIncomingCallTimeout(conferenceSession.getId(), true, fcmInfo);
                if(conferenceSession.ringing) {
                    listener.onReceivedPushConferenceRequest(callId, conferenceSession.getRemoteUser(), conferenceSession.isVideo());
                } else {
                    listener.onReceivedConferenceRequest(conferenceSession.getId(), conferenceSession.isVideo() ? "video" : "audio", conferenceSession.getRemoteUser());
                }
                break;
            case PreActive:
                listener.onReceivedPreCallConnected(callId);
                break;
            case Active:
                // A null media status counts as none, so the default branch reports the call
                // connected and clears the incoming timeout.
                String headerValue = conferenceSession.getMediaStatus();
                if (headerValue == null) headerValue = "";
                switch (headerValue) {
                    case "addvideo":
                        listener.onReceivedAddVideo(callId);
                        break;
                    case "dropvideo":
                        listener.onReceivedDropVideo(callId);
                        break;
                    case "videoadded":
                        listener.onReceivedCallVideoAdded(callId);
                        break;
                    case "videodropped":
                        listener.onReceivedCallVideoDropped(callId);
                        break;
                    default:
                        removeIncomingCallTimeout(callId);
                        listener.onReceivedCallConnected(callId);
                        break;
                }
                break;
            case End:
            case Timeout:
                // A timeout already reported is not reported twice; an end always is.
                if((conferenceSession.getState() == CallState.Timeout) && conferenceSession.isTimeoutReported()) {
                    return;
                }
                removeIncomingCallTimeout(callId);
                listener.onReceivedConferenceEnded(callId);
                break;
            default:
        }
        // After the state report, a pushed active video conference gets its view shown if the
        // camera is not already showing it.
        if (isPush && conferenceSession.isVideo()) {
            if (event.equals("active")) {
                MocaVideoManager mocaVideo = MocaVideoManager.findInstance(callId);
                if (mocaVideo != null) {
                    mocaVideo.setPreviewMode(false);
                    if (!mocaVideo.isCameraActive()) {
                        mocaVideo.showVideoView();
                    }
                }
            }
        }
    }

    /**
     * Maps a sessionstate header to a conference event. Only conferencereject and
     * conferencetimeout reach handleConferenceState; every other value is handled here or ignored,
     * and returns.
     */
    private void handleSessionState(boolean isLiveActive, HashMap<String, String> headers, MOCA_FCM_INFO info) {
        String value;
        String event = ValueParser.normalize(headers.get("sessionstate"));

        String callId = "";
        switch (event) {
            case "exitgroup":
                if(MocaImpl.isOwnId(headers.get("fromuser"))) {
                    String groupId = headers.get("groupid");
                    exitGroup(groupId, true, -1L);
                }
                return;
            case "removegroup":
                if(MocaImpl.isOwnId(headers.get("fromuser"))) {
                    String groupId = headers.get("groupid");
                    session.removeGroup(groupId, true);
                }
                return;
            case "conferencereject":
                event = "reject";
                break;
            case "conferencetimeout":
                // insert parameter and change method to partytimeout
                String toUser = headers.get("touser");
                // A timeout without a target, or aimed at this user, ends our own side. A timeout
                // aimed at anyone else is rewritten in the caller's headers map into a
                // partytimeout for that user.
                if(TextUtils.isEmpty(toUser) || MocaImpl.isOwnId(toUser)) {
                    event = "timeout";
                } else {
                    headers.remove("touser");
                    headers.put("username", toUser);
                    headers.put("action", "timeout");
                    event = "partytimeout";
                }
                break;
            case "lowbandwidth":
                callId = headers.get("callid");
                CallSession conferenceSession = CallRegistry.find(callId);
                String network = headers.get("network");
                // Conferences and reports without a network value are ignored; the network is
                // stored on one-to-one calls only.
                if(conferenceSession == null || conferenceSession.isConference() || network == null) return;
                conferenceSession.network = network;
                // Only 2g and 3g switch on low bandwidth; any other value is stored and nothing
                // else happens.
                if(network.equals("2g") || network.equals("3g")) {
                    session.setLowBandwidth(true, conferenceSession, false);
                    return;
                }
                return; // do nothing
            case "uifeature":
                String id = headers.get("id");
                value = headers.get("frommobile");
                String payload = headers.get("payload");
                listener.onReceivedUiFeatureMsg(id, value, payload, isLiveActive);
                return;
            case "groupimdelete":

                final String groupId = headers.get("groupid");
                if(TextUtils.isEmpty(groupId)) {
                    return;
                }
                String messageId = headers.get("imid");
                ContactModel.ImRecord im = MessageDatabase.getInstance().getMessage(messageId);
                if(im == null) {
                    return;
                }
                // remove attachment
                if (im.hasFile()) {
                    FileTable.getInstance().deleteById(messageId);
                }
                MessageDatabase.getInstance().setDeleteFlag(messageId, false);
                listener.onReceivedGroupDeleteIM(groupId, messageId, isLiveActive);
                return;
            case "presentationcontrol":
                callId = headers.get("callid");
                final String ownId = headers.get("fromuser");
                final FileRecord fileRecord = FileTable.getInstance().findById(callId);
                if (fileRecord == null) {
                    // do nothing
                    return;
                }

                // get slide change first
                value = headers.get("movetoslide");
                if (!TextUtils.isEmpty(value)) {
                    int slide = ValueParser.toInt(value, -1);
                    // Only slide numbers above zero count; zero, negative or non-numeric values
                    // are ignored. The raw string is stored for the join reply below.
                    if (slide > 0) {
                        currentSlides.put(callId, value);
                        listener.onPresentationMoveToSlide(fileRecord.fileId, fileRecord.fileName, callId, slide);
                    }
                }

                // get presenter next
                if (headers.containsKey("presenter")) {
                    value = headers.get("presenter");
                    if (!TextUtils.isEmpty(value)) {
                        presenters.put(callId, value);
                        listener.onPresenterNotify(fileRecord.fileId, fileRecord.fileName, callId, value);
                    }
                }

                // check for grant or revoke control second
                value = ValueParser.normalize(headers.get("grantcontrol"));
                // Priority: grant, then revoke, then join, then end. At most one of these reaches
                // the listener per message, after any slide and presenter updates.
                switch(value) {
                    case "request":
                    case "accept":
                    case "reject":
                        // Control changes sent by this user, or by no sender, are not reported.
                        if(!MocaImpl.isOwnId(ownId) && !TextUtils.isEmpty(ownId)) {
                            listener.onPresentationGrantControl(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);
                        }
                        return;
                    default:
                        value = ValueParser.normalize(headers.get("revokecontrol"));
                        switch(value) {
                            case "request":
                            case "accept":
                            case "reject":
                                if(!MocaImpl.isOwnId(ownId) && !TextUtils.isEmpty(ownId)) {
                                    listener.onPresentationRevokeControl(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);
                                }
                                return;
                            default:
                                if(headers.containsKey("join")) { // check for join final
                                    value = "join";
                                    listener.onPresentationStatus(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);

                                    // reply back with slide notification
                                    final String presenter = presenters.get(callId);
                                    if(!MocaImpl.isOwnId(ownId) && !TextUtils.isEmpty(presenter)) {
                                        // Slide defaults to 1 when none was recorded for this
                                        // call. For example, joiner "u2", presenter "u1" and slide
                                        // 3 send "u2||u1||3".
                                        int currentSlide = ValueParser.toInt(currentSlides.get(callId), 1);
                                        MocaMessageBuilder.sendPresentationEvent(fileRecord, SessionEventType.Notify, ownId + "||" + presenter + "||" + currentSlide);
                                    }

                                } else { // check for end final
                                    value = ValueParser.normalize(headers.get("end"));
                                    if(!TextUtils.isEmpty(value)) {
                                        listener.onPresentationStatus(fileRecord.fileId, fileRecord.fileName, callId, ownId, value);
                                    }
                                }
                                return;
                        }
                }
            default:
                return;
        }
        handleConferenceState(isLiveActive, event, headers, info);
    }

    /**
     * Returns false for types it does not handle, so the caller can process them another way.
     */
    private boolean handleServerNotify(int callbackId, String message, ServerCommand type, HashMap<String, String> headers) {
        MOCA_CONTACT contact;
        switch(type) {
            case SERVER_LIVE_NOTIFY_ADDED_USER:
                contact = MOCA_CONTACT.fromMap(headers);
                listener.onContact(contact, "added");
                break;
            case SERVER_LIVE_NOTIFY_ATTACH_EXTENSION:
                listener.onServerNotify("extension", "attach", headers.get("extension"));
                break;
            case SERVER_LIVE_NOTIFY_DETACH_EXTENSION:
                listener.onServerNotify("extension", "detach", "");
                break;
            case SERVER_LIVE_NOTIFY_ATTACH_DID:
                listener.onServerNotify("did", "attach", headers.get("did"));
                break;
            case SERVER_LIVE_NOTIFY_DETACH_DID:
                listener.onServerNotify("did", "detach", "");
                break;
            case SERVER_LIVE_NOTIFY_VOICEMAIL_ENABLED:
                listener.onServerNotify("voicemail", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_VOICEMAIL_DISABLED:
                listener.onServerNotify("voicemail", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_RECORDING_ENABLED:
                listener.onServerNotify("recording", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_RECORDING_DISABLED:
                listener.onServerNotify("recording", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_LOCATION_ENABLED:
                listener.onServerNotify("location", "enabled", "");
                break;
            case SERVER_LIVE_NOTIFY_LOCATION_DISABLED:
                listener.onServerNotify("location", "disabled", "");
                break;
            case SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_ADDED: {
                MocaSettings.SpecialDialPlan dialPlan = MocaSettings.SpecialDialPlan.parse(headers);
                listener.onSpecialDialPlan(dialPlan, "added");
                break;
            }
            case SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_DELETED: {
                MocaSettings.SpecialDialPlan dialPlan = MocaSettings.SpecialDialPlan.parse(headers);
                listener.onSpecialDialPlan(dialPlan, "deleted");
                break;
            }
            case SERVER_LIVE_NOTIFY_ENABLED_USER:
            case SERVER_LIVE_NOTIFY_DELETE_USER:
            case SERVER_LIVE_NOTIFY_DISABLED_USER:
                // The type's wire name is set to "true" both in the incoming headers and in a
                // fresh map that holds only it and the username.
                headers.put(type.getWireName(), "true");
                HashMap<String, String> notify = new HashMap<>();
                notify.put(type.getWireName(), "true");
                notify.put("username", headers.get("username"));
                handleMessage(type, message, headers, notify, null);
                break;
            default:
                return false;
        }
        return true;
    }

    // true when the caller is another user whose contact entry is marked pending
    private boolean isPendingCall(String fromUser) {
        if(TextUtils.isEmpty(fromUser) || MocaImpl.isOwnId(fromUser)) {
            return false;
        }
        // check if the caller is in pending call list
        ContactRecord contact = ContactTable.getInstance().getContact(fromUser);
        return (contact != null && contact.pending);
    }

    private void markUpdate() {
        pendingCount++;
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Order: the incoming timeout is dropped first, then the native session is closed, resources
     * are freed, and the listener is told last. header must be non-null.
     */
    private void handleCallEnd(String callId, String header) {
        removeIncomingCallTimeout(callId);
        MocaImpl.sdkInterface.CallEnd(callId, ""); // close the internal call session
        session.endCallCleanup(callId, true); // cleanup all resources
        if (header.equals("switchdevice")) { // Check if the call was transfered
            MocaImpl.showToast("Switch device completed");
        } else if (header.equals("transferred")) {
            MocaImpl.showToast("Call transferred");
        }
        listener.onReceivedCallEnd(callId);
    }

    private void resetAudioState() {
        // Runs only when the audio player is off and a video callback is flagged. Clearing the
        // flag first makes this happen once per flag.
        if(!MocaImpl.session.audioPlayer.isOn && MocaImpl.session.videoCallback) {
            MocaImpl.session.videoCallback = false;
            ContactTable.getInstance().setOffline();
        }
    }

    protected static void startFtHandler() {
        FileTransferManager.startTransfer();
        // The listener is set only after the transfer manager has started.
        FileTransferManager.setListener(MocaImpl.callback);
    }

    @Override
    protected synchronized void Callback(String message) {
        callbackCounter++;
        if(TextUtils.isEmpty(message)) return;
        final ParseMessageTask task = new ParseMessageTask(callbackCounter, message, null);
        handler.post(task);
    }

    /**
     * Each key is a one-letter kind followed by an id: 'g' marks a group and any other letter a
     * user, so "g42" means group "42". Keys must have at least one character, or substring and
     * charAt throw. An empty path means the picture was deleted.
     */
    protected void addAllCustomPictures(HashMap<String, String> files) {
        Set<String> keys = files.keySet();
        String path, uid;
        char begin;
        for(String key : keys) {
            path = files.get(key);
            uid = key.substring(1);
            if(TextUtils.isEmpty(path)) {
                begin = key.charAt(0);
                if(begin == 'g') {
                    PictureFiles.delete(PictureFiles.getPath(uid, true));
                    listener.onGroupPictureChanged(uid, null, true);
                } else {
                    // User picture deletions go through handleMessage with a made-up
                    // deletecustompicture header instead of deleting the file here.
                    HashMap<String, String> header = new HashMap<>();
                    header.put("deletecustompicture", "true");
                    HashMap<String, String> info = new HashMap<>();
                    info.put("contactusername", uid);
                    handleMessage(ServerCommand.NONE, "empty", header, info, null);
                }
            }
            else {
                // The path is stored in the shared map before the picture handler runs.
                customPictures.put(key, path);
                begin = key.charAt(0);
                if(begin == 'g') {
                    handleCustomPicture(true, uid);
                } else {
                    handleCustomPicture(false, uid);
                }

            }
        }
    }

}
