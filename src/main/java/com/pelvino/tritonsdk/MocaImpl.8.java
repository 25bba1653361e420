/*
 * Implements the SDK's public call, messaging, group and registration operations as synchronized
 * methods over static state shared by every instance: the connection state, the session profile,
 * feature flags and one handler. Most methods first require the ACTIVATED state and an available
 * session, then check their arguments, then hand off to MocaMessageBuilder or sdkInterface and
 * return that status code. Call-control methods share one pattern: getMessageForSend turns a call
 * id into either an error status or a file record, and CallRegistry.isShareCall then picks a
 * presentation event or a call control event. Pagination and search post their database work to
 * the handler and return OK at once, with results arriving later through
 * listener.onPaginationData.
 */
package com.pelvino.tritonsdk;
import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

final class MocaImpl extends Moca {
	/**
	 * Native-side interface used for registration, starring, video pause, call start and DTMF;
	 * static, so every instance drives the same one.
	 */
	protected static MocaSDKInterface sdkInterface;
	/**
	 * Most operations require MOCA_STATE_ACTIVATED; register instead requires
	 * MOCA_STATE_CONNECTED.
	 */
	protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
	private boolean initialized2 = false; 
	/**
	 * Filled by register and read by every state check through isAvailable().
	 */
	protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
	protected static MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
	/**
	 * Set by register to "regular::" plus the SIP address; register also tests it for the
	 * "guest::" prefix.
	 */
	protected static String loginId = "";
	protected static SessionFlags features = new SessionFlags();
	/**
	 * Runs the delayed network-status check and all pagination and search queries on its looper
	 * thread, not on the calling thread.
	 */
	protected static Handler handler = new Handler();
	public AudioRouter audioRouter;
	/**
	 * Called from posted runnables in register, requestPaginationData and searchPaginationData, so
	 * it must be set before those calls post work.
	 */
	protected OnMocaListener listener = null;

	/**
	 * Only "2g" and "3g" change how screenShareStart configures a call.
	 */
	private static String networkType = "";
	/**
	 * Pagination and search refuse to run while this is false.
	 */
	protected static boolean initialized = false;
	/**
	 * Overwritten by every requestPaginationData call, even one that then fails the database
	 * check.
	 */
	protected static MocaCommon.PaginationInfo paginationRequest = new MocaCommon.PaginationInfo();
	private MocaAudioPlayerImpl audioPlayer;
	private long lastActivityTime2;
	private DatabaseHelper database;
	/**
	 * While true, every message still Sending in the next non-empty page is marked failed; the
	 * flag is cleared once such a page is processed.
	 */
	private boolean reconnecting;
	/**
	 * Cleared by register and persisted under "mocatsreguout".
	 */
	private boolean deactivated;

	@Override
	public synchronized MOCA_STATUS_CODE playVoicemail(String voicemailId) {
		// Unlike most methods here, a wrong state returns INVALIDSTATE rather than NOTACTIVATED.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		return MocaMessageBuilder.sendPlayVoicemail(voicemailId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationEnd(String callId) {
		// A non-OK status from getMessageForSend is returned as is; any other result is used as
		// the call's file record.
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}
		Records.FileRecord fileRecord = (Records.FileRecord)object;
		// End and leave both use the End type: share calls pass "end" here and "leave" in
		// presentationLeave, and other calls pass "true" here and "false" there.
		if (CallRegistry.isShareCall (fileRecord.sessionId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.End, fileRecord, "end");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.End, "true");
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationJoin(String callId) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}
		Records.FileRecord fileRecord = (Records.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.sessionId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.Join, fileRecord, "");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.Join, "");
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationLeave(String callId) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		Records.FileRecord fileRecord = (Records.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.sessionId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.End, fileRecord, "leave");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.End, "false");
		}
	}
	@Override
	public synchronized MOCA_STATUS_CODE publishLocation(String latitude, String longitude) {
		// Checks run in order (state, then non-empty coordinates, then subscription), so an
		// unsubscribed user with an empty latitude gets OPERATIONFAILED, not
		// SUBSCRIPTION_REQUIRED.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		if ((TextUtils.isEmpty (latitude)) || (TextUtils.isEmpty (longitude))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		if (!isSubscribed(MocaSettings.MOCA_FEATURE.LocationServer)) return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		return MocaMessageBuilder.sendPublishLocation(latitude, longitude);
	}

	@Override
	public synchronized MOCA_STATUS_CODE recallIM(String groupId, String userId, String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;

		if (TextUtils.isEmpty(imId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		Records.ImRecord record = MessageDatabase.getInstance().getMessage(imId);
		if (record == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// A message already recalled cannot be recalled again, so in the group branch below
		// !record.recalled is always true.
		if (record.recalled) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		if (!TextUtils.isEmpty(groupId)) {
			// group delete message
			Records.GroupRecord group = GroupTable.getInstance().getGroup(groupId);
			if (group == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			if (group.removed) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			if (!group.joined) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

			List<String> groupMembers = MemberTable.getInstance().getUsernames(groupId);
			if (groupMembers == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			// The caller may delete in a group only while its own SIP address is in that group's
			// member list.
			if (!groupMembers.contains(session.getSipAddress())) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			return MocaMessageBuilder.sendDeleteIm(imId, record.sender, record.recipient, !record.recalled);
		} 

		// Reached only when groupId is empty; that empty groupId is passed on to recallMessage.
		return MocaMessageBuilder.recallMessage(groupId, userId, imId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE register(boolean anonymous, String sipAddress, String authId, String organization) {
		// With the guest client on, a guest login is reset and registration goes ahead, while any
		// other login is refused.
		if (session.guestClient.isOn) {
			if (loginId.startsWith("guest::")) {
				session.guestClient.reset();
			}
			else { 
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			}
		}
		if ((TextUtils.isEmpty(sipAddress)) || (TextUtils.isEmpty(authId))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// Length limits: an anonymous SIP address may have at most 18 characters and a named one
		// at most 64, so a 19-character anonymous address fails here.
		if ((anonymous)) {
			if (sipAddress.length() > 18) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		} else {
			if (sipAddress.length() > 64) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		if (authId.length() > 64) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// The default organization is "and" plus the SIP address, which then has to fit in 64
		// characters; for example, a 62-character address with no organization gives 65 characters
		// and fails.
		if (TextUtils.isEmpty (organization)) organization = "and" + sipAddress;
		if ((TextUtils.isEmpty(organization)) || (organization.length() > 64)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		String contactName = getRegistrationId();
		if (TextUtils.isEmpty(contactName)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		// Outside CONNECTED the call returns INVALIDSTATE at once, and a check 100 ms later
		// reports "No network" to the listener if features is not initialized but is paused or
		// active.
		if (state != MOCA_STATE.MOCA_STATE_CONNECTED) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((!features.initialized) && ((features.paused) || (features.active))) listener.onNetworkStatus (false, "No network");
				}
			}, 100);
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}

		// The login id is stored under "mPrevLoginUser" before any registration message is sent.
		loginId = "regular::" + sipAddress;
		PreferenceStore.putString ("mPrevLoginUser", loginId);
		session.contactName = contactName;
		session.sipAddress = sipAddress;
		session.authUser = authId;
		// email takes the part before the first '@' (for example "user@host" gives "user"),
		// department holds the full address and phone holds the organization.
		session.email = sipAddress.substring (0, sipAddress.indexOf ("@"));
		session.department = sipAddress;
		session.phone = organization;

		// The session starts unregistered and logged out; the database is switched to this user
		// before the registration and profile are saved.
		session.registrationState = MocaCommon.RegistrationState.NotRegister;
		session.setLoggedIn (false);
		session.normalizeDepartment();
		database.switchUser(session);
		saveRegistration (session.contactName, session.getSipAddress());
		saveProfile();
		
		deactivated = false;
		PreferenceStore.putBoolean ("mocatsreguout", deactivated);
		
		sdkInterface.Register (session.contactName, ValueParser.encode (session.email), session.getSipAddress(), "", session.department);
		// If sending the register message fails, its status is returned and the delete task is not
		// scheduled.
		MOCA_STATUS_CODE status = MocaMessageBuilder.sendRegister (anonymous);
		if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;

		scheduleDeleteTask(1);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;

	}

	@Override
	public synchronized MOCA_STATUS_CODE rejectGrantControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		// The call lookup runs first, so its error wins over a bad address; an empty address or
		// the caller's own id is refused.
		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		Records.FileRecord fileRecord = (Records.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.sessionId)) {
			// Share calls send the target address prefixed with "0" as the event text; other calls
			// send the bare address.
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.RequestReject, fileRecord, "0" + sipAddress);
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RejectGrant, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE rejectRevokeControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		Records.FileRecord fileRecord = (Records.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.sessionId)) {
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.RejectRevoke, fileRecord, "0" + sipAddress);
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RejectRevoke, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroup(String value) {
		// Delegates with false as the second argument to deleteGroup3.
		return deleteGroup3(value, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroupPicture(String value) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty(value)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		Records.GroupRecord group = GroupTable.getInstance().getGroup(value);
		if (group == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		if (group.removed) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// Only a member holding the admin role in this group may remove its picture.
		if (!MemberTable.getInstance().hasAdminRole (value, true, true)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.deleteGroupPicture(value);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeProfilePicture() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;

		return MocaMessageBuilder.deleteCustomPicture();
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeStarMessage(String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty(imId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		// Unstars through sdkInterface and reports OK without checking that the message exists or
		// waiting for any result.
		sdkInterface.StarredMessage (imId, false);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE renameGroup(String groupId, String title) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		// A title must have between 1 and 64 characters.
		if ((TextUtils.isEmpty(groupId)) || (TextUtils.isEmpty(title)) || (title.length() > 64)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		Records.GroupRecord group = GroupTable.getInstance().getGroup(groupId);
		if (group == null) return null;
		if (group.removed) return null;
		// Renaming needs the admin role in the group.
		if (!MemberTable.getInstance().hasAdminRole(groupId, true, true)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.renameGroup(groupId, title);
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestGrantControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		Records.FileRecord fileRecord = (Records.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.sessionId)) {
			// A share-call request sends empty text, while a regular call passes the target
			// address.
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.Request, fileRecord, "");
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RequestGrant, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestPaginationData(final String requestId, final int startIndex, final int pageSize, final String type, final String targetId) {
		// Only these checks are synchronous; the query itself runs later on the handler, so OK
		// means the query was queued, not answered.
		if (!initialized) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		paginationRequest.populate (requestId, startIndex, pageSize, type, targetId);
		if (MessageDatabase.getInstance() == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// Records when the most recent pagination request was accepted.
		lastActivityTime2 = System.currentTimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<Records.ImRecord> list = null;
				List<MOCA_IM> paginationData = new ArrayList<MOCA_IM>();
				// "contact" and "group" page through one conversation with no search key, and
				// "recent" gives the newest message of each conversation; any other type leaves
				// list null, so the listener gets an empty list.
				switch (type) {
				case "contact":
				case "group":
					list = MessageDatabase.getInstance().queryMessages(requestId, startIndex, pageSize, type, targetId, null);
					break;
				case "recent":
					list = MessageDatabase.getInstance().getLatestMessagesPerConversation(requestId, pageSize, null);
					break;
				default:
					break;
				}
				if (list != null && list.size() != 0) {
					for (Records.ImRecord record : list) {
						// Deleted messages are left out of the page, so it can hold fewer than
						// pageSize entries.
						if (record.deleted) {
							continue;
						}
						MOCA_IM msiIm = new MOCA_IM(record, true);
						boolean fileAvailable = false;
						// a message still sending after a reconnect or for over 15 seconds is marked failed
						if (msiIm.status == MOCA_DIRECTION_STATUS.Sending && (reconnecting || (System.currentTimeMillis() - msiIm.time > 15000L))) {
							// Worked case: for a message with time 1000 read at 17000, 16000 ms
							// have passed, which is over 15000, so it becomes UiFailed; the new
							// status ordinal is also written to the database so the failure
							// persists.
							msiIm.status = MOCA_DIRECTION_STATUS.UiFailed;
							ContentValues cv = new ContentValues();
							cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
							MessageDatabase.getInstance().updateMessage(cv, msiIm.imId);
							// Failed messages ask MOCA_FILE_INFO.get for file info with the
							// available flag set.
							fileAvailable = true;
						}
						msiIm.fileInfo = MOCA_FILE_INFO.get(msiIm.imId, msiIm.type, fileAvailable);
						paginationData.add(msiIm);
					}
					// Cleared only after a non-empty page, so an empty result leaves a pending
					// reconnect to mark the next page.
					reconnecting = false;
				}
				listener.onPaginationData(requestId, startIndex, pageSize, type, targetId, paginationData);
			}
		});
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestRevokeControl(String callId, String sipAddress) {
		Object object = getMessageForSend (callId, true);
		if (object instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status = (MOCA_STATUS_CODE)object;
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;
		}

		if ((TextUtils.isEmpty (sipAddress)) || (isOwnId (sipAddress))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		Records.FileRecord fileRecord = (Records.FileRecord)object;
		if (CallRegistry.isShareCall (fileRecord.sessionId)) {
			// Unlike the reject methods, a share-call revoke passes the bare address without a "0"
			// prefix.
			return MocaMessageBuilder.sendPresentationEvent (MocaCommon.ShareRequestType.RequestRevoke, fileRecord, sipAddress);
		} else {
			return MocaMessageBuilder.sendCallControlEvent (fileRecord, MocaCommon.SessionEventType.RequestRevoke, sipAddress);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE resendFile(String imId, StringBuffer localPath) {
		// Resending a file goes through fetchMedia with false as the first argument.
		return fetchMedia (false, imId, localPath);
	}

	@Override
	public MOCA_STATUS_CODE resendIm(String imId, StringBuffer localPath) {
		// Delegates to resendIM with false as the first argument.
		return resendIM (false, imId, localPath);
	}

	@Override
	public synchronized MOCA_STATUS_CODE resume(String callId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty (callId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		CallSession callSession = CallRegistry.find(callId);
		if (callSession == null || !callSession.isActive()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		// PauseVideo with false resumes video; only on success is any local video manager for the
		// call unmuted.
		if (sdkInterface.PauseVideo (callId, false)) {
			MocaVideoManager manager = MocaVideoManager.findInstance (callId);
			if (manager != null) manager.setMuted (false, false);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		} else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE reviewIM(String imId, String json) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty(json)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		// The message must pass checkSendPermission for the "review" action.
		if (checkSendPermission(imId, "review") != MOCA_STATUS_CODE.MOCA_STATUS_OK) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.reviewMessage(imId, json);
	}

	@Override
	public synchronized MOCA_STATUS_CODE screenShareEnd(String callId) {
		// Ending a screen share ends the call with an empty reason.
		return endCall(callId, "");
	}

	@Override
	public synchronized MOCA_STATUS_CODE screenShareStart(String targetId, StringBuffer callId, String transferTo) {
		// Validates the target and call id for media type "ss" before any call state is touched.
		MOCA_STATUS_CODE status = canSendMedia (targetId, callId.toString(), "ss");
		if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;

		CallSession callSession = CallRegistry.find(callId.toString());
		String cb;
		String mtype;
		// Existing MO2ACCEPT transfer: reuse its id and media type and force transferTo to
		// "transfer"; other existing session: needs a timestamp other than -1 and uses "preinit";
		// no session: a new id is generated and the caller's transferTo is kept.
		if (callSession != null) {
			if (callSession.isTransferType("MO2ACCEPT")) {
				cb = callId.toString();
				mtype = callSession.transferInfo.mediaType;
				transferTo = "transfer";
			} else 
			{
				if (callSession.timestamp == -1) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				transferTo = "preinit";
				cb = callId.toString();
				mtype = "";
			}
		} else {
			cb = ValueParser.newCallId();
			mtype = "";
		}

		boolean bres = sdkInterface.CallStart (targetId, cb, true, transferTo, mtype);
		if (bres) {
			CallRegistry.onCallStarted();

			// After a successful start, any earlier session is set to "init" and a registry entry
			// of type "ss" is created for the call id in use.
			if (callSession != null) callSession.setStateFromString ("init");
			CallSession item = CallRegistry.create(cb, targetId, "ss");
			// The new id is written back only into an empty buffer and never for an MO2ACCEPT
			// transfer.
			if ((!item.isTransferType("MO2ACCEPT")) && (callId.length() == 0)) callId.append (cb);
			// On 2g or 3g the call is configured with both flags true; otherwise with both false,
			// and an offline contact gets a call timeout of 60 * 1000 = 60000 ms.
			if ((networkType.equals("2g")) || (networkType.equals("3g"))) {
				configureCall (true, item, true);
			} else {
				configureCall (false, item, false);
				MOCA_CONTACT contact = getContact(false, targetId);
				if ((contact != null) && (contact.presence.equalsIgnoreCase("Offline"))) sdkInterface.CallTimeoutReset (cb, 60 * 1000);
			}
		}

		return bres ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE searchPaginationData(final String requestId, final int startIndex, final int pageSize, final String targetId, final String dbName, final String key) {
		// A search key is required unless targetId contains "starmsg".
		if (!initialized || (!targetId.contains("starmsg") && TextUtils.isEmpty(key))) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		if (MessageDatabase.getInstance() == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<Records.ImRecord> list = null;
				List<MOCA_IM> paginationData = new ArrayList<MOCA_IM>();
				// targetId is matched by substring, and "contact" or "group" is tested before
				// "all", so a target holding both goes to queryMessages; a target with none of
				// them yields an empty list.
				if (targetId.contains("contact") || targetId.contains("group")) {
					list = MessageDatabase.getInstance().queryMessages(requestId, startIndex, pageSize, targetId, dbName, key);
				} else if (targetId.contains("all")) {
					if (targetId.contains("starmsg")) {
						list = MessageDatabase.getInstance().getStarredMessages(requestId, pageSize);
					} else {
						// Without "starmsg", the per-conversation latest messages are filtered by
						// key.
						list = MessageDatabase.getInstance().getLatestMessagesPerConversation(requestId, pageSize, key);
					}
				}
				if (list != null && list.size() != 0) {
					for (Records.ImRecord record : list) {
						if (record.deleted) {
							continue;
						}
						MOCA_IM msiIm = new MOCA_IM(record, true);
						boolean fileAvailable = false;
						if (msiIm.status == MOCA_DIRECTION_STATUS.Sending && (reconnecting || (System.currentTimeMillis() - msiIm.time > 15000))) {
							msiIm.status = MOCA_DIRECTION_STATUS.UiFailed;
							ContentValues cv = new ContentValues();
							cv.put(MessageDatabase.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
							MessageDatabase.getInstance().updateMessage(cv, msiIm.imId);
							fileAvailable = true;
						}
						msiIm.fileInfo = MOCA_FILE_INFO.get(msiIm.imId, msiIm.type, fileAvailable);
						paginationData.add(msiIm);
					}
					reconnecting = false;
				}
				// targetId and dbName go in the callback positions that requestPaginationData
				// fills with type and targetId.
				listener.onPaginationData(requestId, startIndex, pageSize, targetId, dbName, paginationData);
			}
		});
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendDTMF(String callId, char digit) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isAvailable()) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		if (TextUtils.isEmpty (callId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		CallSession callSession = CallRegistry.find(callId);
		// DTMF needs a known call that is still active; the status reflects only what CallDTMF
		// returns.
		if (callSession == null || !callSession.isActive()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		if (sdkInterface.CallDTMF (callId, digit)) return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	
}
