/*
 * Implements the SDK's call, conference, contact, file and whiteboard-session operations on top of
 * the sdkInterface bridge. Nearly every public method checks the same gate first: the shared
 * static state must be MOCA_STATE_ACTIVATED and session must report isAvailable(). Failing that,
 * it returns NOT_ACTIVATED or INVALIDSTATE and changes nothing. Call data lives in
 * SessionRegistry, keyed by connection id. A method looks up the CallInfo, validates it, asks
 * sdkInterface to act, and only if that returns true updates the CallInfo state string, video
 * managers and timeouts. Listener callbacks and delayed cleanup are posted through the static
 * handler; the synchronized methods serialize on this instance, and wbSessions is guarded by its
 * own lock.
 */
package com.pelvino.tritonsdk;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import java.util.ArrayList;
import java.util.List;

final class MocaImpl extends Moca {

    /**
     * Bridge that every call and conference action goes through; its boolean result alone decides
     * between MOCA_STATUS_OK and MOCA_STATUS_OPERATIONFAILED.
     */
    protected static MocaSDKInterface sdkInterface;

    /**
     * Static, so every instance shares it; only MOCA_STATE_ACTIVATED lets the call and contact
     * methods below proceed.
     */
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * The second half of the activation gate is isAvailable() on this object; changePassword also
     * writes its displayName on success.
     */
    protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
    protected static MocaImplCB callback = null;
    protected static MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
    protected OnMocaListener listener = null;
    /**
     * Created during class initialization with the no-argument constructor, so it is bound to the
     * Looper of the thread that first loads this class.
     */
    protected static Handler handler = new Handler();
    /**
     * Starts empty; callStart treats only "2g" and "3g" as the slow-network case, so an empty or
     * unknown value takes the normal branch.
     */
    private static String networkType = "";
    /**
     * Guarded by synchronizing on the list itself rather than on this instance, so find and remove
     * do not contend with the synchronized call methods.
     */
    private List<MocaSettings.MocaWbSession> wbSessions;
    /**
     * Compared against the current time in scheduleRefresh to choose between running pendingTask
     * at once and delaying it.
     */
    private long lastActivityTime2;
    public AudioRouter audioRouter;
    private boolean initialized2 = false;
    private boolean deactivated;
    /**
     * Always removed from the handler before being posted again, so at most one queued copy exists
     * at a time.
     */
    private Runnable pendingTask;
    /**
     * Membership in this list is what sets isAbContact when buildContactList rebuilds the
     * contacts.
     */
    private List<String> abContactIds;
    /**
     * Posted 250 ms after each endCallCleanup, and any earlier pending post is removed first, so
     * several calls ending close together produce one run.
     */
    private Runnable cleanupTask;
    /**
     * Cleared and refilled in database order by buildContactList; the sorted copy goes only to the
     * listener.
     */
    private List<MOCA_CONTACT> contacts;


    /**
     * Rejects a conference invitation. The remote address is sent as the contact only when the
     * call is not remote-muted and the address is non-empty; otherwise an empty string is sent.
     * Only when sdkInterface accepts the rejection is the call marked "reject" and its video and
     * registry entry torn down. An unknown connection id and a refused rejection both return
     * OPERATIONFAILED.
     */
    protected synchronized MOCA_STATUS_CODE rejectConference(String connectionId, boolean pstnDial, String reason) {

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            CallInfo callInfo = SessionRegistry.getCall(connectionId);

            if(callInfo != null) {

                String contactId = "";

                if(!callInfo.remoteMuted && !TextUtils.isEmpty(callInfo.getRemoteAddress())) {
                    contactId = callInfo.getRemoteAddress();
                }

                if(sdkInterface.ConferenceReject(connectionId, contactId, reason)) {

                    callInfo.setStateFromString("reject");
                    endCallCleanup(connectionId, pstnDial);

                    return MOCA_STATUS_CODE.MOCA_STATUS_OK;
                }
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
    }


    /**
     * Scans entries in order and tests id, then user, on each entry, so the first entry matching
     * either key wins. With entries [A(id=1,user=u), B(id=2)], calling find("2","u") returns A. A
     * null key is never compared, and the result is null when nothing matches.
     */
    protected MocaSettings.MocaWbSession findWbSession(String id, String user) {

        synchronized (wbSessions) {

            for (int i = 0; i < wbSessions.size(); i++) {

                MocaSettings.MocaWbSession session = wbSessions.get(i);

                if (id != null && session.id.equals(id)) {
                    return session;
                } else if (user != null && session.user.equals(user)) {
                    return session;
                }
            }

            return null;
        }
    }


    /**
     * Prefers the stored registration. When that is empty it falls back to the username of the
     * first account in the Time-sorted list. It re-registers only when the chosen value passes
     * ValueParser.isValidId, so an empty table or an invalid id does nothing.
     */
    protected void loadRecentContact() {

        String recentContact = MocaImpl.this.getStoredRegistration();

        if(TextUtils.isEmpty(recentContact)) {

            List<ContactModel.AccountRecord> accounts = UserDatabase.getInstance().queryAllSorted(UserDatabase.Column.Time);

            if(accounts != null && accounts.size() != 0) {
                recentContact = accounts.get(0).username;
            }
        }

        if(!TextUtils.isEmpty(recentContact) && ValueParser.isValidId(recentContact)) {
            MocaImpl.this.reregister(recentContact);
        }
    }


    /**
     * Cancels any queued pendingTask first; when maxDelay is zero or negative, that cancellation
     * is all that happens. Otherwise, if the last activity was more than 3 seconds ago, the task
     * runs as soon as possible. For example, with activity 5000 ms ago the task is posted at once,
     * while with activity 1000 ms ago and maxDelay 2000 it runs after 2000 ms.
     */
    protected void scheduleRefresh(long maxDelay) {

        handler.removeCallbacks(pendingTask);

        if(maxDelay > 0) {

            long millis = System.currentTimeMillis() - lastActivityTime2;

            if(millis > 3 * DateUtils.SECOND_IN_MILLIS) {
                handler.post(pendingTask);
            } else {
                handler.postDelayed(pendingTask, maxDelay);
            }
        }
    }


    /**
     * The video listener is detached before stopVideo, so stopping the video does not report back
     * to the old listener. The manager and the call are then removed from their registries, so
     * later lookups by this id return null.
     */
    protected void endCallCleanup(final String contactId, boolean delay) {

        MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

        if(videoManager != null){

            videoManager.setListener((OnMocaVideoListener) null);
            videoManager.stopVideo(true, true);
        }

        MocaVideoManager.removeInstance(contactId);

        SessionRegistry.removeCall(contactId);

        handler.removeCallbacks(cleanupTask);
        handler.postDelayed(cleanupTask, 250L);
    }


    /**
     * Empties the address-book id list, then resyncs contacts through syncContacts2 with "-1" and
     * no callback.
     */
    protected synchronized void resetAbList(boolean providerMode, boolean retainOld) {

        abContactIds.clear();
        abContactIds.clear();

        syncContacts2("-1", providerMode, false, null);
    }


    /**
     * Blocking is refused for an empty property and for the user's own id. The inactive case
     * returns INVALIDSTATE here, not NOT_ACTIVATED as the call methods do. The result is whatever
     * MocaMessageBuilder.setBlocked reports.
     */
    @Override
    public synchronized MOCA_STATUS_CODE blockContact(String property) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if (TextUtils.isEmpty(property)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else if (isOwnId(property)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            return MocaMessageBuilder.setBlocked(property, true);

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
    }


    /**
     * Uses the same first-match rule as findWbSession and removes only that one entry. It returns
     * right after removing, so the index shift never affects the loop; nothing happens when no
     * entry matches.
     */
    protected void removeWbSession(String id, String user) {

        synchronized (wbSessions) {

            for (int i = 0; i < wbSessions.size(); i++) {

                MocaSettings.MocaWbSession session = wbSessions.get(i);

                if (id != null && session.id.equals(id)) {
                    wbSessions.remove(session);
                    return;
                } else if (user != null && session.user.equals(user)) {
                    wbSessions.remove(session);
                    return;
                }
            }
        }
    }


    /**
     * Rebuilds the contacts field from every ContactTable record, skipping hidden records and the
     * user's own id. Each contact gets its group ids, its picture path, its address-book flag and,
     * when in group chat or when the session is unavailable, a forced "Offline" presence. The
     * listener receives a sorted copy plus an empty removal list, and only when notify is true; in
     * that case listener must be set.
     */
    protected void buildContactList(boolean isGroupChat, boolean notify) {

        List<MOCA_CONTACT> contactList = new ArrayList<>();
        List<MOCA_CONTACT> removalList = new ArrayList<>();
        List<ContactModel.ContactRecord> records = ContactTable.getInstance().getAllContacts();

        contacts.clear();

        if (records != null && records.size() != 0) {

            for (ContactModel.ContactRecord record : records) {

                if (record.hidden) {continue;}

                if(isOwnId(record.key)) {continue;}

                MOCA_CONTACT contact = new MOCA_CONTACT(record);
                contact.groupIds = MemberTable.getInstance().getGroupIds(record.key);

                String picturePath;

                // the picture path is only looked up for contacts that are not blocked either way
                if(!contact.isBlocked && !contact.iAmBlocked && FileUtils.isReadableFile(picturePath = FileUtils.getCustomPicBPath(record.key, true))) {
                    // Because of short-circuit evaluation, the picture path is computed only when
                    // both block flags are false; any other case, or an unreadable file, leaves
                    // the path null.
                    contact.downloadPath = picturePath;
                } else {
                    contact.downloadPath = null;
                }

                contact.isAbContact = abContactIds.contains(record.key);

                if(isGroupChat || !session.isAvailable()) {
                    contact.presence = "Offline";
                }

                contactList.add(contact);
                contacts.add(contact);
            }

            MessageSorter.sortContacts(contactList);
        }

        if (notify) {
            listener.onContactList(contactList, removalList);
        }
    }


    protected boolean isReady() {
        return deactivated;
    }

    /**
     * Accepts only a call still in ClientState.Request. An MO2RX transfer is not accepted
     * directly: its incoming timeouts are cleared and it is marked MO2ACCEPT. A new call is then
     * started through callStart on the same id, and the token becomes MO2STARTED if that succeeds.
     * For other calls, extra and contact are assembled from the transfer record, the ringing flag
     * and the outgoing flag, and then passed to CallAccept.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callAccept(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallInfo callInfo = SessionRegistry.getCall(contactId);

            if(callInfo == null || callInfo.getState() != ClientState.Request) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            String extra = "";
            String contact = "";

            if(callInfo.transferRecord != null) {

                if(callInfo.isTransferType("MO2RX")) {

                    callback.removeIncomingCallTimeout(contactId);
                    callback.removeIncomingCallTimeout(callInfo.transferRecord.displayName);

                    callInfo.transferRecord.token = "MO2ACCEPT";

                    StringBuffer buffer = new StringBuffer(contactId);

                    // The buffer already holds contactId, so callStart reuses this id and, seeing
                    // MO2ACCEPT, sends it as a transfer with the recorded displayName as refer
                    // type.
                    MOCA_STATUS_CODE statusCode = callStart(callInfo.getRemoteAddress(), buffer, callInfo.supportsVideo(), "normal");

                    if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        callInfo.transferRecord.token = "MO2STARTED";
                    }

                    return statusCode;
                }

                extra = callInfo.getTransferKind();

                if(!TextUtils.isEmpty(callInfo.transferRecord.uri)) {
                    contact = callInfo.transferRecord.uri;
                }

            } else if(callInfo.ringing) {
                // Used only when there is no transfer record; the outgoing branch below may still
                // prefix this value.
                extra = "pushcall::" + callInfo.referType;
            }

            if(callInfo.outgoing) {

                // The prefix goes before whatever was built above. For example, a ringing outgoing
                // call with referType "x" sends "pstncallpushcall::x", and a set displayName
                // replaces any transfer uri as the contact.
                extra = "pstncall" + extra;

                if(!TextUtils.isEmpty(callInfo.displayName)) {
                    contact = "privateip::" + callInfo.displayName;
                }
            }

            if(sdkInterface.CallAccept(callInfo.getRemoteAddress(), contactId, callInfo.supportsVideo(), extra, contact)) {

                callback.removeIncomingCallTimeout(contactId);
                // After a successful accept, the incoming timeout is removed and the connecting
                // timeout is set to false before the state changes to "accept".
                callback.setConnectingCallTimeout(contactId, false);

                callInfo.setStateFromString("accept");

                MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

                // The chat is opened unless a video manager exists and is in preview mode.
                if(videoManager == null || !videoManager.isPreviewMode()) {
                    MocaImpl.this.openChat(contactId,  callInfo.supportsVideo(),true);
                }

                // Posted rather than called directly, so the listener runs later on the handler's
                // thread, outside this synchronized method.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceivedCallAccepted(contactId);
                    }
                });

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Needs both audio and camera permissions, and an active call that does not already carry
     * video. Otherwise it fails before contacting sdkInterface.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callAddVideo(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(!PermissionUtils.hasPermissions(PermissionUtils.PermissionType.RECORD_AUDIO, PermissionUtils.PermissionType.CAMERA)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallInfo callInfo = SessionRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive() || callInfo.supportsVideo()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallAddRemoveVideo(contactId, true)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    @Override
    public synchronized MOCA_STATUS_CODE callEnd(String contactId) {
        // All checks and teardown are done by endCall; the reason passed is empty.
        return endCall(contactId, "");
    }


    /**
     * Only an active call can be held. After the hold succeeds, the local video is mirrored and
     * the camera stopped; callUnhold reverses only the mirroring.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callHold(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallInfo callInfo = SessionRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallHold(contactId, true)) {

                MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

                if(videoManager != null) {
                    videoManager.setMirrored(true);
                    videoManager.stopCamera();
                }

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * Same gate and active-call check as hold; success depends only on CallMute.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callMute(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallInfo callInfo = SessionRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallMute(contactId, true)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * Checks media permission through canSendMedia and skips the activation gate used elsewhere.
     * It generates a fresh id and registers a "preinit" call stamped with the current time, and it
     * writes the new id to the caller's buffer only on success. A later callStart with that id
     * finds the call, whose timestamp is not -1, and starts it with kind "preinit".
     */
    @Override
    public synchronized MOCA_STATUS_CODE callPreRequest(String internalId, StringBuffer contactId, boolean useVideo, String receivedKind) {

        MOCA_STATUS_CODE statusCode = canSendMedia(internalId, contactId.toString(), useVideo ? "video" : "audio");

        if(statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return statusCode;
        }

        String contact = ValueParser.generateId();

        if (sdkInterface.CallPreRequest(internalId, contact, useVideo)) {

            // The count is read before createCall, so activeCalls == 0 means this will be the
            // first call, and that is passed on to the tone routing.
            int activeCalls = SessionRegistry.getCallCount();

            audioRouter.routeToneAudio(activeCalls == 0, false, false);

            CallInfo callInfo2 = SessionRegistry.createCall(contact, internalId, useVideo ? "video" : "audio");

            callInfo2.setStateFromString("preinit");
            callInfo2.timestamp = System.currentTimeMillis();

            // A kind containing "pstncall" marks the call outgoing, which later makes callAccept
            // prefix "pstncall".
            if(receivedKind != null && receivedKind.contains("pstncall")) {
                callInfo2.outgoing = true;
            }

            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OK;
            contactId.append(contact);
        } else {
            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return statusCode;
    }


    @Override
    public synchronized MOCA_STATUS_CODE callReject(String contactId) {
        // Delegates to rejectCall with the fixed reason "Busy" and the pstn flag false.
        return rejectCall(contactId, false, "Busy");
    }


    /**
     * Local video is stopped and preview mode set before CallAddRemoveVideo is asked. The manager
     * is reset only when that request succeeds; on failure it stays in preview mode with video
     * stopped.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callRemoveVideo(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallInfo callInfo = SessionRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive() || !callInfo.supportsVideo()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

            if(videoManager != null) {
                videoManager.setPreviewMode(true);
                videoManager.stopVideo(true, false);
            }

            if(sdkInterface.CallAddRemoveVideo(contactId, false)) {

                if(videoManager != null) {
                    videoManager.reset();
                }

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Picks the id and kind from what the registry already holds for contactId. For an MO2ACCEPT
     * transfer it keeps the id, takes the refer type from the transfer record and uses kind
     * "transfer". An existing call with timestamp -1 is refused. Any other existing call is
     * started as "preinit", and an unknown id gets a newly generated one.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callStart(String properties, StringBuffer contactId, boolean useVideo, String receivedKind) {

        MOCA_STATUS_CODE statusCode = canSendMedia(properties, contactId.toString(), useVideo ? "video" : "audio");

        if(statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return statusCode;
        }

        CallInfo callInfo;
        String contact;
        String referType = "";

        callInfo = SessionRegistry.getCall(contactId.toString());

        if (callInfo != null) {

            if(callInfo.isTransferType("MO2ACCEPT")) {

                contact = contactId.toString();
                referType = callInfo.transferRecord.displayName;
                receivedKind = "transfer";

            } else if(callInfo.timestamp == -1) {

                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

            } else {

                receivedKind = "preinit";
                contact = contactId.toString();
            }

        } else {

            contact = ValueParser.generateId();
        }

        if (sdkInterface.CallStart(properties, contact, useVideo, receivedKind, referType)) {

            int activeCalls = SessionRegistry.getCallCount();

            audioRouter.routeToneAudio(activeCalls == 0, false, false);

            // The call is registered only after CallStart succeeds, so a failure leaves the
            // registry as it was.
            callInfo = SessionRegistry.createCall(contact, properties, useVideo ? "video" : "audio");

            callInfo.setStateFromString("init");

            // The new id is appended only when the caller's buffer was empty and the call is not
            // an MO2ACCEPT transfer, so ids passed in are never duplicated.
            if(!callInfo.isTransferType("MO2ACCEPT") && (contactId.length()==0)) {
                contactId.append(contact);
            }

            // A "2g" or "3g" network configures the call with both flags true. On any other
            // network the flags are false, and the call timeout is reset to 60000 ms (60 s) when
            // the target contact's presence is "Offline".
            if (networkType.equals("2g") || networkType.equals("3g")) {
                configureCall(true, callInfo, true);
            } else {

                configureCall(false, callInfo, false);

                MOCA_CONTACT info = getContact(false, properties);

                if(info != null && info.presence.equalsIgnoreCase("Offline")) {
                    sdkInterface.CallTimeoutReset(contact, 60000);
                }
            }

            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        } else {
            statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        return statusCode;
    }


    /**
     * The subscription is checked before the activation gate, so an unsubscribed user gets
     * SUBSCRIPTION_REQUIRED even when inactive. Only active calls that are not still connecting
     * can be transferred.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callTransfer(final String internalId, final String properties) {

        if(!isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(internalId) || TextUtils.isEmpty(properties)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            CallInfo callInfo = SessionRegistry.getCall(internalId);

            if(callInfo == null || !callInfo.isActive() || callInfo.isConnecting()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            MOCA_STATUS_CODE statusCode = MocaMessageBuilder.sendCallTransfer(false, callInfo, properties, null);

            if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                // Records the outbound transfer on the call: id "self", the target as uri, the
                // internal id as displayName, and token MO1TX.
                callInfo.transferRecord = new MocaCommon.ContactRecord();
                callInfo.transferRecord.id = "self";
                callInfo.transferRecord.uri = properties;
                callInfo.transferRecord.displayName = internalId;
                callInfo.transferRecord.token = "MO1TX";

                // 250 ms after a successful send, the original call is ended with reason
                // "Transferring" and the listener is told it ended.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endCall(internalId, "Transferring");
                        listener.onReceivedCallEnd(internalId);
                    }
                }, 250);
            }

            return statusCode;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Mirrors callHold but only restores the mirroring; the camera stopped by callHold is not
     * restarted here.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callUnhold(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallInfo callInfo = SessionRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallHold(contactId, false)) {

                MocaVideoManager videoManager = MocaVideoManager.findInstance(contactId);

                if(videoManager != null) {
                    videoManager.setMirrored(false);
                }

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * The counterpart of callMute, passing false to CallMute.
     */
    @Override
    public synchronized MOCA_STATUS_CODE callUnmute(String contactId) {

        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId)) {return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;}

            CallInfo callInfo = SessionRegistry.getCall(contactId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(sdkInterface.CallMute(contactId, false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }

    }


    /**
     * Checks only the activation state, not session availability. It needs both a FileTable record
     * and a live transfer in SessionRegistry; the cancel itself is handed to FileTransferManager.
     */
    @Override
    public synchronized MOCA_STATUS_CODE cancelFile(String fileMessageId) {

        if(state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        } else if(TextUtils.isEmpty(fileMessageId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        } else if(FileTable.getInstance().findById(fileMessageId) == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        FileTransferInfo transferInfo = SessionRegistry.getFileTransfer(fileMessageId);

        if(transferInfo == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        FileTransferManager.cancelTransfer(transferInfo);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }


    /**
     * Both arguments must be non-empty, and MemberTable.hasAdminRole(contactId, true, false) must
     * hold before the change is sent. The inactive case returns INVALIDSTATE.
     */
    @Override
    public synchronized MOCA_STATUS_CODE changeGroupRole(final String contactId, final String properties, final MOCA_GROUP_ROLE profile) {

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(contactId) || TextUtils.isEmpty(properties)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            if(!MemberTable.getInstance().hasAdminRole(contactId, true, false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            return MocaMessageBuilder.changeGroupRole(contactId, properties, profile);

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }
    }


    /**
     * Both arguments must be non-empty. When the builder reports OK, the second argument is stored
     * as session.displayName.
     */
    @Override
    public synchronized MOCA_STATUS_CODE changePassword(final String properties, final String contactId) {

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(TextUtils.isEmpty(properties) || TextUtils.isEmpty(contactId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            MOCA_STATUS_CODE statusCode =  MocaMessageBuilder.changePassword(properties, contactId);

            if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                session.displayName = contactId;
            }

            return statusCode;

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
        }

    }


    /**
     * Fails on an empty participant list or connection id, on an inactive call, or on a
     * remote-muted call with no address. Otherwise the ids are joined and sent through
     * MocaMessageBuilder, with no filtering of disabled contacts.
     */
    @Override
    public synchronized MOCA_STATUS_CODE conferenceAddExternalParticipants(String connectionId, List<String> participants) {

        if(!isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(participants.size() == 0 || TextUtils.isEmpty(connectionId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            CallInfo callInfo = SessionRegistry.getCall(connectionId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else if(callInfo.remoteMuted && !callInfo.hasAnyAddress()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            return MocaMessageBuilder.addExternalParticipants(connectionId, joinIds(participants));

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }


    /**
     * Has the same checks as the external variant, but also filters the list and sends it through
     * AddPartyToConf with the call's video flag.
     */
    @Override
    public synchronized MOCA_STATUS_CODE conferenceAddParticipants(String connectionId, List<String> participants) {

        if(!isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {

            if(participants.size() == 0 || TextUtils.isEmpty(connectionId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            CallInfo callInfo = SessionRegistry.getCall(connectionId);

            if(callInfo == null || !callInfo.isActive()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            } else if(callInfo.remoteMuted && !callInfo.hasAnyAddress()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            // Walks backwards so each removal leaves earlier indices in place. It edits the
            // caller's list directly: for example, [a, b, c] with b disabled becomes [a, c]. If
            // every entry is removed, the method fails below.
            for(int i = (participants.size() - 1); i >= 0; i--) {

                String participantId = participants.get(i);

                if(ContactTable.getInstance().isDisabledOrIab(participantId)) {
                    participants.remove(participantId);
                }
            }

            if(participants.size() == 0) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

            String participantIds = joinIds(participants);

            if(sdkInterface.AddPartyToConf(connectionId, participantIds, callInfo.supportsVideo())) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            } else {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }

        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
        }
    }

}
