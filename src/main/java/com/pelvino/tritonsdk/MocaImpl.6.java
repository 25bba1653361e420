/*
 * Implements the SDK's public operations: each method checks the shared static session state,
 * validates its arguments and then either answers from the local tables (messages, contacts,
 * groups, members, accounts) or hands a request to MocaMessageBuilder, whose status code it
 * returns. Most server-bound calls need state to be MOCA_STATE_ACTIVATED and session.isAvailable()
 * before anything is sent. Local results and deferred notices reach the app through listener,
 * callback and the shared handler. reset() runs after the database is refreshed and pushes the
 * status, message, group and contact lists back to the app before it drops to idle.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import com.pelvino.tritonsdk.MessageDatabase.Column;
import com.pelvino.tritonsdk.Records.AccountRecord;
import com.pelvino.tritonsdk.Records.ContactRecord;
import com.pelvino.tritonsdk.Records.GroupMemberRecord;
import com.pelvino.tritonsdk.Records.GroupRecord;
import com.pelvino.tritonsdk.Records.ImRecord;
import com.pelvino.tritonsdk.Records.NotificationScope;
import java.util.ArrayList;
import java.util.List;

final class MocaImpl extends Moca {
	/**
	 * Static, so every instance sees and changes the same activation state, profile, flags, domain
	 * and handler.
	 */
	protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
	protected static MocaImplCB callback = null;
	protected static MocaCommon.UserProfile session = new MocaCommon.UserProfile();
	protected static MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
	protected static SessionFlags features = new SessionFlags();
	protected static String domain = "";
	/**
	 * Created when the class loads, so posted runnables run on the looper of that thread;
	 * Android's no-argument Handler needs a looper on that thread.
	 */
	protected static Handler handler = new Handler();
	public    AudioRouter audioRouter;
	protected OnMocaListener listener = null;
	private boolean initialized2 = false;
	private DatabaseHelper database;
	protected MOCA_SCHEDULE_MEETING scheduledMeeting;

	@Override
	public synchronized MOCA_STATUS_CODE deleteContact(String contactNo) {
		// The same state check returns INVALIDSTATE here but NOTACTIVATED or OPERATIONFAILED in
		// other methods, so callers must handle each code per method.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    if (TextUtils.isEmpty(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // The user cannot delete their own id from the contact list.
	    if (isOwnId(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.deleteContact(contactNo);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteContactFromGroup(String groupId, String contactNo) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    if (isOwnId(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    if (! MemberTable.getInstance().hasAdminRole(groupId, true, true)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupId);
	    if (group != null && group.ownerId.equals(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.deleteContactFromGroup(groupId, contactNo);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteDeviceToken() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		// An empty token is sent to the server, and the stored account token is only rewritten
		// when that send reports OK, so a failed send leaves local data unchanged.
		MOCA_STATUS_CODE result = MocaMessageBuilder.sendDeviceToken("");
		if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			UserDatabase.getInstance().updateDeviceToken(session, "DTADD||");
		}

		return result;
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteGroup(String groupId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		if (TextUtils.isEmpty(groupId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupId);
	    if (group == null) {
	        return null;
	    }

	    // Only the group's owner may delete it.
	    if (! isOwnId(group.ownerId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.deleteGroup(groupId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMessageByContactNo(final String contactNo, boolean archived) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    if (TextUtils.isEmpty(contactNo)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    return MocaMessageBuilder.deleteImContact(contactNo, archived);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean archived) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    if (TextUtils.isEmpty(groupId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    return MocaMessageBuilder.deleteImByGroup(groupId, archived);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMessageByImId(final String imId) {
		if (TextUtils.isEmpty(imId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    ImRecord im = MessageDatabase.getInstance().getMessage(imId);
	    if (im == null) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // A queued message is removed through the callback without contacting the server
	    if (im.status == MOCA_DIRECTION_STATUS.Queued) {
	        handler.post(new Runnable() {
				@Override
				public void run() {
					callback.deleteIm(false, null, imId, null, true);
				}
			});

	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    // Group messages are removed through a group relay, and direct ones through sendDeleteIm,
	    // whose last flag is true unless the message was local only.
	    if (! TextUtils.isEmpty(im.groupId)) {
	    	return MocaMessageBuilder.relayGroupImDelete(imId, im.groupId);
	    }

	    return MocaMessageBuilder.sendDeleteIm(imId, im.remoteId, im.groupId, !im.localOnly);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteMyStatus(String contactNo) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		return MocaMessageBuilder.deleteMyStatus(contactNo);
	}

	@Override
	public synchronized MOCA_STATUS_CODE deleteVoicemail(String voicemailId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}

		return MocaMessageBuilder.sendVisualVoicemailStatus("delete", voicemailId, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE downloadFile(String payload) {
		// The download overloads share one entry point: -1 is passed when no size is given, and
		// the last flag is true only for thumbnails.
		return startFileTransfer(payload, -1, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE downloadFile(String payload, int maxSize) {
		return startFileTransfer(payload, maxSize, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE downloadThumbnail(String payload) {
		return startFileTransfer(payload, -1, true);
	}

	protected void reset () {

		// The database is refreshed first so that every list pushed below is built from the new
		// data.
		this.database.refresh();

		this.refreshMyStatus();

		this.sendMessageList();

		this.sendGroupContacts();

		this.buildContactList(false, true);

		// A guest client session keeps its current state, and any other session returns to idle
		// before the stored registration is cleared.
		if (! session.guestClient.isOn) {
			state = MOCA_STATE.MOCA_STATE_IDLING;
		}

		clearStoredRegistration();
	}

	@Override
	public synchronized MOCA_STATUS_CODE editGroupIM(final String msg, final String groupId, final String imId) {
		 if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		    }

		    // The encoded text is sent first, and the local row is only changed once the server
		    // send reports OK.
		    if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(imId)) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		    }

		    String lastMsg = ValueParser.encodeMessage(true, msg);
		    MOCA_STATUS_CODE result = MocaMessageBuilder.sendImOrWbMessage(imId, groupId, "", lastMsg );

			if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ContentValues values = new ContentValues();

				// Encoded text shorter than 64 characters is escaped and marked uncompressed, and
				// longer text is stored as it is with IsCompressed true; a 40-character message is
				// escaped, a 100-character one is not.
				if (lastMsg.length() < 64) {
					lastMsg = ValueParser.escapeValue(lastMsg);
					values.put(Column.IsCompressed.name(), false);
				} else {
					values.put(Column.IsCompressed.name(), true);
				}

				values.put(Column.Message.name(), lastMsg);
				values.put(Column.LastEditTime.name(), System.currentTimeMillis());
				// The edited row goes back to Sending with a new edit time until the server
				// answers.
				values.put(Column.Status.name(), MOCA_DIRECTION_STATUS.Sending.ordinal());
				MessageDatabase.getInstance().updateMessage(values, imId);
			}

			return result;
	}

	@Override
	public synchronized MOCA_STATUS_CODE editIM(final String msg, final String destination, final String imId) {
		 if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		    }

		    if (TextUtils.isEmpty(destination) || TextUtils.isEmpty(imId)) {
		        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		    }

		    String lastMsg = ValueParser.encodeMessage(true, msg);
		    MOCA_STATUS_CODE result = MocaMessageBuilder.sendImOrWbMessage(imId, "", destination, lastMsg );

			if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ContentValues values = new ContentValues();

				if (lastMsg.length() < 64) {
					lastMsg = ValueParser.escapeValue(lastMsg);
					values.put(Column.IsCompressed.name(), false);
				} else {
					values.put(Column.IsCompressed.name(), true);
				}

				values.put(Column.Message.name(), lastMsg);
				values.put(Column.LastEditTime.name(), System.currentTimeMillis());
				values.put(Column.Status.name(), MOCA_DIRECTION_STATUS.Sending.ordinal());
				MessageDatabase.getInstance().updateMessage(values, imId);
			}

			return result;
	}

	@Override
	public synchronized MOCA_STATUS_CODE endWb(final String sessionId) {
		// Always reports OK whatever removeWbSession finds for the id.
		removeWbSession(sessionId, null);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE exitFromGroup(final String groupId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    if (TextUtils.isEmpty(groupId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupId);
	    if (group == null) {
	        return null;
	    }

	    List<GroupMemberRecord> members = MemberTable.getInstance().queryByGroup(groupId);
	    boolean isMainAdmin = false;
	    if (members != null) {
	        // Scans the members for the caller's own entry and stops there; the group owner may
	        // not leave the group.
	        for (int i = 0; i < members.size(); i++) {
	            GroupMemberRecord member = members.get(i);
	            if (isOwnId(member.username)) {
	                isMainAdmin = member.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
	                break;
	            }
	        }
	    }

	    if (isMainAdmin) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // For a group already marked deleted there is no server to ask, so only the local
	    // membership row is removed and the listener is told after 10 ms through the handler.
	    if (group.deleted) {
	        MemberTable.getInstance().deleteMember(groupId, session.getSipAddress());
	        
	        handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onExitedFromGroup(groupId, null, true);
				}
			}, 10);
	        
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

		return MocaMessageBuilder.exitGroup(groupId);
	}

	/**
	 * Builds a login list from every stored account sorted by display name; an empty or missing
	 * result gives an empty list, never null.
	 */
	protected synchronized ArrayList<MOCA_LOGIN_USER> listLoginUsers() {
		ArrayList<MOCA_LOGIN_USER> users = new ArrayList<>();

		List<AccountRecord> records = UserDatabase.getInstance().queryAllSorted(UserDatabase.AccountColumn.DisplayName);
		if (records != null && records.size() != 0) {
			for (AccountRecord record : records) {
				users.add(new MOCA_LOGIN_USER(record));
			}
		}

		return users;
	}

	@Override
	public synchronized MOCA_STATUS_CODE feccReset(String sessionId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    com.pelvino.tritonsdk.CallSession session1 = CallRegistry.find(sessionId);
	    // FECC commands need an active call that supports video.
	    if (session1 == null || ! session1.isActive() || ! session1.supportsVideo()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    return MocaMessageBuilder.sendFeccReset(sessionId, session1.getRemoteAddress());
	}

	@Override
	public synchronized MOCA_STATUS_CODE feccZoomInOut(String sessionId, float zoom) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    com.pelvino.tritonsdk.CallSession callSession = CallRegistry.find(sessionId);
	    if (callSession == null || ! callSession.isActive() || ! callSession.supportsVideo()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // The last zoom sent is kept in the session's volume field, so sending the same value
	    // twice in a row is refused before anything reaches the peer.
	    if (callSession.volume == zoom) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    callSession.volume = zoom;
	    return MocaMessageBuilder.sendFeccToUser(sessionId, callSession.getRemoteAddress(), false, zoom);
	}

	@Override
	public synchronized MOCA_STATUS_CODE finalize(final String arg0) {
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE flipCamera(String sessionId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    com.pelvino.tritonsdk.CallSession session = CallRegistry.find(sessionId);
	    if (session == null) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    // The flag is toggled before the camera is switched and is passed as the front-camera
	    // setting; without a video manager for the id the call fails.
	    session.enabled = ! session.enabled;
	    MocaVideoManager video = MocaVideoManager.findInstance(sessionId);
	    if (video != null && video.setFrontCamera(session.enabled)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

	    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE forgetPassword(String username, String email) {
		// At least one of username and email is needed; a missing one is sent as an empty string
		// and both are trimmed.
		if (TextUtils.isEmpty(username) && TextUtils.isEmpty(email)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

	    username = username == null ? "" : username.trim();
	    email = email == null ? "" : email.trim();

	    // The reset endpoint depends on the configured server domain
	    String domainUrl = "https://api.vendor.example/rest/ForgotPassword.php";
	    // Two domains are matched by substring and one only by exact equality; any other domain
	    // keeps the default endpoint.
	    if (domain.contains("tenant-a.example")) {
	        domainUrl = "https://web.tenant-a.example/rest/ForgotPassword.php";
	    } else if (domain.equals("tenant-b.example")) {
	        domainUrl = "https://portal.tenant-b.example/rest/ForgotPassword.php";
	    } else if (domain.contains("tenant-c.example")) {
	        domainUrl = "https://web.tenant-c.example/rest/ForgotPassword.php";
	    }

	    HttpRequest request = RequestBuilder.buildRequest(RequestType.FORGET_PASSWORD, domainUrl, username, email);
	    // The request is queued only when it was built and not marked failed; the reply arrives
	    // later, not through this return value.
	    if (request != null && !request.failed) {
	        RequestQueue.getInstance().enqueue(request);
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	    }

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}

	/**
	 * Builds one group contact per stored group, adds the caller's role, the owner's number and a
	 * readable picture path, then hands the list to the listener; with no groups an empty list is
	 * still delivered.
	 */
	protected void sendGroupContacts() {
		List<MOCA_GROUP_CONTACT> contacts = new ArrayList<>();

		List<GroupRecord> records = GroupTable.getInstance().queryAll();
		if (records == null || records.size() == 0) {
			listener.onGroupContactList(contacts);
			return;
		}

		String transient2 = null;
		MOCA_GROUP_CONTACT contact = null;

		for (GroupRecord group : records) {
			contact = new MOCA_GROUP_CONTACT(group);

			List<GroupMemberRecord> memberRecords = MemberTable.getInstance().queryByGroup(contact.groupId);
			if (memberRecords != null) {
				// Stop once both the own role and the owner are found
				int counter = 0;
				for (int i = 0; i < memberRecords.size(); i++) {
					GroupMemberRecord member = memberRecords.get(i);

					if (isOwnId(member.mobileNo)) {
						contact.setRole(member.role);
						counter++;
						if (counter == 2) break;
					}

					if (member.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()) {
						contact.mobileNo = member.mobileNo;
						counter++;
						if (counter == 2) break;
					}
				}
			}

			// A picture path is only kept when the file is readable, so the contact carries null
			// instead of a dead path.
			transient2 = FileUtils.getCustomPicGPath(contact.groupId, true);
			if (! FileUtils.isReadableFile(transient2)) {
				transient2 = null;
			}

			contact.picturePath = transient2;
			contacts.add(contact);
		}

		listener.onGroupContactList(contacts);
	}

	@Override
	public List<MOCA_CONTACT> getBlockedContacts() {
		List<MOCA_CONTACT> contacts = new ArrayList<>();

		List<ContactRecord> records = ContactTable.getInstance().queryContacts(true);
		if (records != null && records.size() != 0) {
			for (ContactRecord record : records) {
				contacts.add(new MOCA_CONTACT(record));
			}
		}

		return contacts;
	}

	@Override
	public synchronized MOCA_STATUS_CODE getCallLogs() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getAllCallLogs();
	}

	@Override
	public synchronized String getContactPicture(final String contactNo, boolean fetch) {
		 ContactRecord contact = ContactTable.getInstance().getContact(contactNo);
		    // Unknown, blocked or disabled contacts get no picture path at all.
		    if (contact == null || contact.blocked || contact.disabled) {
		        return null;
		    }

		    // A fetch only sends a request for a fresh picture; the path returned is the one
		    // already on disk.
		    if (fetch && session.isAvailable()) {
				MocaMessageBuilder.getCustomPicture(contactNo, false);
			}

		    // The stored path is used when it is readable, otherwise the default custom picture
		    // path for the number.
		    return FileUtils.isReadableFile(contact.picturePath) ? contact.picturePath : FileUtils.getCustomPicBPath(contactNo, true);
	}

	@Override
	public List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId) {
		List<GroupMemberRecord> records = MemberTable.getInstance().queryByGroup(groupId);
		List<MOCA_GROUP_CONTACT> members = new ArrayList<>();

		if (records != null && records.size() != 0) {
			for (GroupMemberRecord record : records) {
				members.add(new MOCA_GROUP_CONTACT(record));
			}
		}

		return members;
	}

	@Override
	public synchronized MOCA_STATUS_CODE getContactsLocation() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getContactLocation();
	}

	@Override
	public synchronized String getGroupPicture(String groupid, boolean fetch) {
		if (TextUtils.isEmpty(groupid)) {
	        return null;
	    }

	    // Ids longer than 10 characters are rejected before the group table is queried.
	    if (groupid.length() > 10) {
	        return null;
	    }

	    GroupRecord group = GroupTable.getInstance().getGroup(groupid);
	    if (group == null || group.deleted) {
	        return null;
	    }

	    if (fetch && session.isAvailable()) {
	    	MocaMessageBuilder.getGroupPicture(groupid, false);
	    }

	    return FileUtils.getCustomPicGPath(groupid, true);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getLikeDislikeMessages(String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

	    if (TextUtils.isEmpty(imId)) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getImiLike(imId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getMeetingInfo(String meetingId) {
		// Meeting calls also need the recording feature flag, and report NOTACTIVATED when it is
		// off.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable() || ! features.recording) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

		return MocaMessageBuilder.getMeetingInfo(meetingId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getMeetings() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable() || ! features.recording) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
	    }

		return MocaMessageBuilder.sendScheduledMeeting("list", (MOCA_SCHEDULE_MEETING) null);
	}

	@Override
	public MOCA_STATE getMocaState() {
		return state;
	}

	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotifications() {
		// All three notification getters read the same settings source, changing only the scope
		// and its id.
		return getNotificationSettings(NotificationScope.Default, null, true);
	}

	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contactNo) {
		return getNotificationSettings(NotificationScope.Contact, contactNo, true);
	}

	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId) {
		return getNotificationSettings(NotificationScope.Group, groupId, true);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getPersonalContacts() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    return MocaMessageBuilder.listPersonalContacts();
	}

	@Override
	public synchronized MOCA_STATUS_CODE getProfileDetails() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    return MocaMessageBuilder.sendGetProfileDetails();
	}

	@Override
	public String getProfileDisplayName() {
		return session != null ? session.email : "";
	}

	@Override
	public synchronized String getProfilePicture(boolean fetch) {
		if (fetch) {
			if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isAvailable()) {
				// The fetch is skipped when not activated, but the local picture path is still
				// returned.
				MocaMessageBuilder.getCustomPicture(session.getSipAddress(), false);
			}
		}

		return FileUtils.getCustomPicsPath(true);
	}

	@Override
	public synchronized MOCA_STATUS_CODE getRecordings() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	    }

		return MocaMessageBuilder.getAllRecordings();
	}

	@Override
	public synchronized MOCA_STATUS_CODE getSpecialDialPlans() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

	    return MocaMessageBuilder.listSpecialDialplan();
	}

	@Override
	public synchronized int getUnreadCount(boolean isGroup, String targetId) {
		// No state check, since the count comes only from the local message database.
		return MessageDatabase.getInstance().countUnread(isGroup, targetId);
	}

	@Override
	public String getVersion(boolean extended) {
		if (extended) {
			return "1.0.0303202045";
		}
		return "1.0.030320";
	}

	@Override
	public synchronized MOCA_STATUS_CODE getVisualVoicemails() {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || ! session.isAvailable()) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
	    }

		return MocaMessageBuilder.listVisualVoicemail();
	}

}
