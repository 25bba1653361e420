// Stand-in for the native engine "Xobo" (libXobo) for running under Robolectric: a shadow of the SDK's
// native boundary that hands every call to XoboEngine, the engine-and-server stand-in.
package com.pelvino.xobo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadows the 44 natives of {@code com.pelvino.tritonsdk.MocaSDKInterface}. Argument positions are read
 * as the SDK sends them. The licence check {@link #UnlockSDK} always refuses.
 */
@Implements(className = "com.pelvino.tritonsdk.MocaSDKInterface", isInAndroidSdk = false)
public class ShadowMocaSDKInterface {

    protected XoboEngine engine() {
        return XoboEngine.get();
    }

    /** The licence check: the stand-in has no licence to give, so it refuses every key. */
    @Implementation
    protected boolean UnlockSDK(String key) {
        return false;
    }

    @Implementation
    protected void Destructor() {
        engine().destroy();
    }

    @Implementation
    protected boolean HandleHTTPResponse(String resCmd, String res) {
        return engine().httpResponse(resCmd, res);
    }

    @Implementation
    protected boolean Init(Object context) {
        return engine().init(context);
    }

    @Implementation
    protected boolean Activate() {
        return engine().activate();
    }

    @Implementation
    protected boolean Deactivate() {
        return engine().deactivate();
    }

    @Implementation
    protected boolean Register(String localName, String username, String password, String realm, String transport) {
        // the SDK passes (registration id, encoded e-mail, SIP address, "", department)
        return engine().register(password);
    }

    @Implementation
    protected boolean SetDnsServers(String servers) {
        return true;
    }

    @Implementation
    protected boolean SendViaTemplate(int msgid, String msg, boolean add_tag) {
        return engine().send(msgid, msg);
    }

    @Implementation
    protected boolean UnRegisterAccount(String guestuserId) {
        return engine().unregisterAccount(guestuserId);
    }

    @Implementation
    protected boolean UpdateCertValidation(boolean customCertValidationRequired, String customCertValidationExpression) {
        return true;
    }

    @Implementation
    protected boolean PostToJniMsg(int OpId, String OpData) {
        return true;
    }

    @Implementation
    protected void SetInterfaceObjects(Object obj, Object prev, Object videoprev) {
        // audio and video devices are Robolectric's; the stand-in carries no media
    }

    @Implementation
    protected boolean CallAccept(String call_id, String remoteUri, boolean isVideoCall, String sdpOffer, String j_exten_hdr) {
        return engine().callAccept(call_id, remoteUri);
    }

    @Implementation
    protected boolean CallReject(String call_id, String remoteUri, String details) {
        return engine().callReject(call_id, remoteUri);
    }

    @Implementation
    protected boolean CallStart(String call_id, String remoteUri, boolean isVideoCall, String sdpOffer, String phnno) {
        // the SDK passes (remote user, call id, video, kind, refer type)
        return engine().callStart(call_id, remoteUri, isVideoCall);
    }

    @Implementation
    protected boolean CallTimeoutReset(String call_id, int duration) {
        return true;
    }

    @Implementation
    protected boolean CallHold(String call_id, boolean order) {
        return engine().callEvent(call_id, order ? "hold" : "unhold");
    }

    @Implementation
    protected boolean CallMute(String call_id, boolean onoff) {
        return engine().callEvent(call_id, onoff ? "mute" : "unmute");
    }

    @Implementation
    protected boolean CallAddRemoveVideo(String call_id, boolean onoff) {
        return engine().callVideo(call_id, onoff);
    }

    @Implementation
    protected boolean CallDTMF(String call_id, char digit) {
        return true;
    }

    @Implementation
    protected boolean CallEnd(String call_id, String remoteUrl) {
        return engine().callEnd(call_id);
    }

    @Implementation
    protected boolean CallPreRequest(String call_id, String remoteUri, boolean isVideoCall) {
        return true;
    }

    @Implementation
    protected boolean SetVideoQuality(String conf_id) {
        return true;
    }

    @Implementation
    protected boolean PauseVideo(String call_id, boolean pause) {
        if (engine().callEvent(call_id, pause ? "pause" : "resume")) return true;
        return true; // a conference's video: nothing to tell the others
    }

    @Implementation
    protected boolean ConferenceDropVideo(String call_id) {
        return true;
    }

    @Implementation
    protected boolean ConferenceAddVideo(String call_id) {
        return true;
    }

    @Implementation
    protected boolean UploadFile(String base_url, String resourcename, String resource_info, String resource, String auth_username, String auth_token, String selfie) {
        // the SDK passes (file id, group, contact, encoded name, encoded path, size, extra)
        return engine().upload(base_url, resourcename, resource_info, resource, auth_token);
    }

    @Implementation
    protected boolean UploadDocs(String resourcename, String resource_path, String resource_info, String mimetype, String auth_username, String auth_token, String call_id, String group_id) {
        // the SDK passes (file id, group, contact, encoded name, encoded path, size, extra, doc type)
        return engine().upload(resourcename, resource_path, resource_info, mimetype, auth_token);
    }

    @Implementation
    protected boolean ConferenceHold(String confRef_id) {
        return true;
    }

    @Implementation
    protected boolean ConferenceUnHold(String confRef_id) {
        return true;
    }

    @Implementation
    protected boolean ConferenceStart(String confRef_id, String roomName, boolean isAudioConf, boolean isModerator) {
        // the SDK passes (participant ids, conference id, video, moderator)
        return engine().conferenceStart(confRef_id, roomName, isAudioConf);
    }

    @Implementation
    protected boolean ConferenceJoin(String conference_id, boolean isAudioConf) {
        return engine().conferenceJoin(conference_id);
    }

    @Implementation
    protected boolean JoinScheduleConference(String rec_id, boolean isAudioConf, boolean videoOn, boolean isModerator, String confName) {
        return engine().conferenceStart(confName, rec_id, isAudioConf) && engine().conferenceJoin(rec_id);
    }

    @Implementation
    protected boolean ConferenceEnd(String confRefno, boolean dropAll, boolean endCall) {
        return engine().conferenceEnd(confRefno, endCall);
    }

    @Implementation
    protected boolean ConferenceReject(String confName, String confUri, String details) {
        return engine().conferenceReject(confName);
    }

    @Implementation
    protected boolean ConferenceMute(String confName, boolean isMute) {
        return engine().conferenceMute(confName, isMute);
    }

    @Implementation
    protected boolean AddPartyToConf(String conf_id, String call_id, boolean isAudio) {
        return engine().conferenceAddParty(conf_id, call_id);
    }

    @Implementation
    protected boolean RemoveParty(String conference_id, String call_id, boolean isWithCall) {
        return engine().conferenceRemoveParty(conference_id, call_id);
    }

    @Implementation
    protected boolean DirectlySendXmlMessagae(String cmdXml, boolean direct_sendmsg) {
        return engine().direct(cmdXml);
    }

    @Implementation
    protected String GenerateKeyForDB(String url, String token) {
        return engine().keyForDb(url, token);
    }

    @Implementation
    protected boolean StarredMessage(String message_id, boolean status) {
        return engine().star(message_id, status);
    }

    @Implementation
    protected boolean MonitorNetwork(boolean status) {
        return true;
    }

    @Implementation
    protected static String PushNotificationData2(String data, String param) {
        return XoboEngine.pushData(data);
    }
}
