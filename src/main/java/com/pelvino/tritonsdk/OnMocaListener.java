/*
 * Declares the callbacks through which the SDK reports events to the application: initialization
 * and login, one-to-one and group messaging, calls, contacts and profile data, settings lists,
 * file transfers, conferences and presentations. Every method returns void, and outcomes arrive as
 * parameters, most often a success boolean or a status string, rather than as exceptions. No
 * method has a default body, so an implementer must define all of them, including both overloads
 * of onRecording and of onReceivedLikeDislikeInfo.
 */
package com.pelvino.tritonsdk;

import java.util.List;

public interface OnMocaListener 
{
	void onInitializePreparing(MOCA_LOGIN_USER mLogin);
	/**
	 * Both initialization callbacks carry a MOCA_LOGIN_USER; only onInitialized adds a
	 * MOCA_STATUS_CODE result.
	 */
	void onInitialized(MOCA_STATUS_CODE result, MOCA_LOGIN_USER mLogin);
	
	/**
	 * Received messages arrive as a full MOCA_IM, while sent ones carry only the message string;
	 * both are keyed by peer id and mime_id.
	 */
	void onReceivedIM(String id, String mime_id, MOCA_IM moca_im);
	void onSentIM(String id, String mime_id, String message);
	/**
	 * A single read receipt passes one mime_ids string, while onReceivedIMsRead passes a list of
	 * message ids.
	 */
	void onReceivedIMRead(String id, String mime_ids, boolean read);
	void onReceivedIMsRead(String id, List<String> listIMs, boolean read);
	void onReceiveIMTypingStatus(String id, boolean typing);
	void onReceivedMediaRead(String id, String media_id, boolean read);
	/**
	 * The group typing notice adds the member who is typing, which the one-to-one version on the
	 * line above does not need.
	 */
	void onReceiveIMGroupTypingStatus(String groupId, String member, boolean typing);
	
	/**
	 * Group management callbacks pass isAdmin; the delete callbacks also pass isLogout.
	 */
	void onCreatedGroup(String gid, String name, boolean isAdmin);
	void onRenamedGroup(String gid, String name, boolean isAdmin);
	void onDeletedGroup(String groupId, String deletedBy, boolean isAdmin, boolean isLogout);
	void onDeleteIMByContact(String contact, boolean success, boolean isLogout);
	void onDeleteIMByGid(String gid, boolean success, boolean isLogout);
	void onContactAddedToGroup(String gid, String sip, String gname, boolean isAdmin);
	void onContactDeletedFromGroup(String gid, String sip, boolean isAdmin);
	void onExitedFromGroup(String groupId, String gname, boolean isAdmin);
	/**
	 * Group muting uses the same MocaSettings.MOCA_NOTIFICATIONS type as onContactMuted.
	 */
	void onGroupMuted(String gid, MocaSettings.MOCA_NOTIFICATIONS muted, boolean isAdmin);
	void onReceivedGroupHistory(String jid, String gid, boolean disabled);
	void onSentGroupIM(String id, String mime_id, String message);
	void onReceivedGroupIM(String id, String mime_id, MOCA_IM moca_im);
	/**
	 * Group read receipts name the reader separately from the group, unlike the one-to-one form;
	 * onReceivedGroupMediaRead adds readEx.
	 */
	void onReceivedGroupIMRead(String groupId, String reader, String messageId, boolean read);
	void onReceivedGroupIMsRead(String gid, List<String> listIMs, boolean read);
	void onReceivedGroupMediaRead(String id, String media_id, String readEx, boolean read);
	/**
	 * Group members come as MOCA_GROUP_CONTACT, not the MOCA_CONTACT used by onContactList.
	 */
	void onGroupContactList(List<MOCA_GROUP_CONTACT> listContacts);
	
	/**
	 * Direct requests pass caller, callId and delegate. The push variant on the next line passes
	 * cname instead of delegate. The call callbacks after these are keyed by call id.
	 */
	void onReceivedCallRequest(String caller, String callId, boolean video, String alertInfo, String delegate);
	void onReceivedPushCallRequest(String caller, String callId, boolean video, String alertInfo, String cname);
	void onReceivedCallAccepted(String call_id);
	/**
	 * Retrying is the only call-state callback here that carries a sip as well as the call id.
	 */
	void onReceivedCallRetrying(String call_id, String sip);
	void onReceivedCallReject(String call_id);
	void onReceivedCallConnected(String call_id);
	void onReceivedCallTerminated(String call_id);
	void onReceivedCallEnd(String call_id);
	/**
	 * Call forwarding is keyed by sip, not by call id, and reports the type and target as strings.
	 */
	void onReceivedCallForwardSetting(String sip, String forwardType, String forwardTo, boolean enabled);
	
	/**
	 * Two separate lists are delivered together, so both must be handled in one call.
	 */
	void onContactList(List<MOCA_CONTACT> listContacts, List<MOCA_CONTACT> listSubscribed);
	void onContactAdded(String sip, boolean success);
	void onMyStatusList(List<MOCA_MYSTATUS_INFO> listMyStatusInfo);
	void onMessageList(List<MOCA_IM> listIMs);
	/**
	 * A page of history is bounded by starts and end as strings and classified by the int type and
	 * subtype.
	 */
	void onPaginationData(String id, int type, int subtype, String starts, String end, List<MOCA_IM> listIMs);
	void onContactDeleted(String sip, boolean success);
	/**
	 * Block and unblock add a refresh flag next to success.
	 */
	void onContactBlocked(String sip, boolean success, boolean refresh);
	void onContactUnblocked(String sip, boolean success, boolean refresh);
	void onProfilePictureChanged(String url_pic, boolean success);
	void onUserLoggedIn(MOCA_LOGIN_USER mLogin);
	void onChangePassword(boolean success);
	void onGroupPictureChanged(String url, String name, boolean success);
	void onForgetPassword(boolean success);
	void onContact(MOCA_CONTACT contact, String endTime);
	void onProfileDetail(MocaSettings.ProfileDetail detail);
	void onPlayVoicemail(String voicemailUrl);
	/**
	 * Presence is typed MOCA_USER_PRESENCE here, but onContactInfo passes it as a String with
	 * lastSeenAt as a long.
	 */
	void onProfileInfoChanged(String displayName, MOCA_USER_PRESENCE presence, String statusMessage);
	void onUpdateVoicemailInfo(String id, String type, boolean success);
	void onUserUnregistered(String uid, boolean success);
	void onDeviceToken(String action, boolean success);
	/**
	 * This callback has no on prefix, so search for it by its exact name.
	 */
	void registeredDevices(String sip, List<MOCA_DEVICE_INFO> listDevices);
	void onSpecialDialPlans(List<MocaSettings.SpecialDialPlan> listSDP);
	void onChangeGroupStatus(String gid, String name, String description);
	void onContactMuted(String sip, MocaSettings.MOCA_NOTIFICATIONS type, boolean success);
	void onContactInvited(String sip, boolean success);
	void onContactInfo(String sip, String presence, String statusMessage, long lastSeenAt);
	void onPersonalContacts(List<MocaSettings.PersonalContact> listPC);
	void onLocations(List<MocaSettings.MOCA_LOCATION> listLocations);
	void onLocation(MocaSettings.MOCA_LOCATION location);
	void onUpdateDepositVoicemail(boolean update, boolean deposit);
	void onChangeGroupRole(String gid, String sip, MOCA_GROUP_ROLE role);
	void onCallLogs(List<MocaSettings.MOCA_CALL_LOG> listCallLogs);
	void onCallLog(MocaSettings.MOCA_CALL_LOG callLog);
	void onMyStatusMutedContacts(List<String> listMuted);
	void onMyStatusUpdate(String statusId, boolean success);
	/**
	 * The single dial plan comes with a path string; onSpecialDialPlans delivers a list without
	 * one.
	 */
	void onSpecialDialPlan(MocaSettings.SpecialDialPlan sdp, String path);
	/**
	 * Star callbacks carry both a status string and a starred boolean.
	 */
	void onStarIM(String id, String mime_id, String status, boolean starred);
	void onStarGroupIM(String id, String mime_id, String status, boolean starred);
	void onMeetings(List<MOCA_SCHEDULE_MEETING> listSMs);
	void onMeetingInfo(String uid, MOCA_SCHEDULE_MEETING sm, String log);
	void onMeetingUpdateInfo(String action, String meetingId);
	/**
	 * The two onRecording overloads differ only in their parameter types: one takes a
	 * MOCA_RECORDING object, the other the conference, recording and recorder ids.
	 */
	void onRecording(MocaSettings.MOCA_RECORDING _rec, boolean starred);
	void onRecordings(List<MocaSettings.MOCA_RECORDING> listRecordings);
	void onRecording(String confId, String recordingId, String recordedBy, boolean success);
	void onRecordingDelete(String url, boolean success);
	
	void onFileRequest(String sip, MOCA_IM im);
	/**
	 * Transfer progress uses long counts here and int counts in onProgressStatus, while
	 * onFileStatus passes one int progress value.
	 */
	void onFileTransferStatus(String group, String peer, String fileId, String path, long current, long total, String status);
	void onFileStatus(String group, String peer, String fileId, String path, String status, int progress, String kind);
	void onProgressStatus(String sip, String fileId, int current, int total, boolean done);
	void onReceivedLikeDislikeInfo(String sip, String translated, String value, boolean disslike, boolean dislike);
	/**
	 * The second overload reports likes and dislikes as lists of users per message.
	 */
	void onReceivedLikeDislikeInfo(String mimeId, String mimeOwner, 
			List<String> listLike, List<String> listDislike, boolean shouldRefresh);
	void onReceivedContactPicture(String sip, String picture);
	void onNetworkStatus(boolean status, String success);
	void onFileRequestGroup(String sip, MOCA_IM data);
	void onReceivedGroupWBIM(String channelId, String userId,
			String userName, MOCA_IM im);
	void onReceivedGroupEditIM(String channelId,
			String messageId, MOCA_IM moca_im);
	void onReceivedGroupDeleteIM(String userId,
			String messageId, boolean isSucceed);
	void onReceivedUiFeatureMsg(String messageId, String sender,
			String encodedPayload, boolean conferenceLive);
	void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING data);
	void onErrorOccurred(String message);
	void onReceivedHostNotify(String callId, String event);
	void onReceivedEditIM(String userId, String messageId, MOCA_IM moca_im);
	void onServerInfo(String serverType, String domain, String serverName);
	void onServerNotify(String callId, String event, String data);
	void onReconnect(String sip, boolean success, String reason);
	void onSDKConnected(boolean connected, List<MOCA_LOGIN_USER> listUsers);
	void onReceivedCallTransferring(String callId);
	/**
	 * A transfer brings a new call id together with the referring call id;
	 * onReceivedCallTransferring passes only the current call id.
	 */
	void onReceivedCallTransfer(String caller, String newCallId, boolean video, String transferKind,
			String referrer, String referCallId);
	/**
	 * Each video drop or add notice takes only the call id.
	 */
	void onReceivedNetworkDropVideo(String callId);
	void onReceivedDropVideo(String callId);
	void onReceivedNetworkVideoDropped(String callId);
	void onReceivedCallVideoDropped(String callId);
	void onReceivedRemotePause(String callId);
	void onReceivedRemoteResume(String callId);
	void onReceivedPreCallConnected(String callId);
	void onReceivedAddVideo(String callId);
	void onReceivedCallVideoAdded(String callId);
	void onReceivedReviewIM(String userId, String messageId, String callback, String name, MocaSettings.ReviewStatus reviewStatus);
	void onReceivedRecallIM(String chatId, String peer, String messageId, String withFile);
	void onReceivedConferenceRequest(String callId, String callback, String confId);
	void onReceivedConferenceEnded(String callId);
	void onReceivedConferenceReject(String callId);
	void onReceivedWBIM(String sessionId, String sender,
			String messageId, MOCA_IM im);
	void onReceivedPushConferenceRequest(String confId, String cname, boolean video);
	void onReceivedRemoteZoomReset(String callId);
	/**
	 * Zoom status is the only call callback with a float value.
	 */
	void onReceivedRemoteZoomStatus(String callId, float f);
	void onReceivedRemoteHold(String callId);
	void onReceivedRemoteMute(String callId);
	void onReceivedHold(String callId);
	void onReceivedUnHold(String callId);
	void onReceivedRemoteUnMute(String callId);
	void onReceivedRemoteUnHold(String callId);
	void onVisualVoicemails(List<MocaSettings.VisualVoicemail> listVisualVoicemail);
	void onReceivedDeleteIM(String userId, String messageId, boolean isSucceed);
	void onReceivedUserStatus(String userId, String message);

	void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO data);
	/**
	 * Presentation share passes raw sdp bytes together with int source type and participant id.
	 */
	void onReceivedPresentationShare(String callId, String status, String eventsourceID, int sourceType, int participantID, byte[] sdp);
	/**
	 * The status-post callbacks mark changes with isUpdated, or with success for like and dislike.
	 */
	void onReceivedMyStatusLikeDislikeInfo(String caption, String statusId,
			String likedBy, String dislikedBy, boolean success);
	void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> listMyStatusInfo);
	void onReceivedMyStatusViewCount(String caption, String statusId, int viewCount, boolean isUpdated);
	void onReceivedMyStatusViewDetails(MOCA_MYSTATUS_INFO data, boolean isUpdated);
	void onReceivedMyStatusDelete(String poster, String statusId, boolean isUpdated);
	void onMocaCallFailed(String mocaCallId, String mocaFailedInfo);
	void onReceivedPrivacyStatus(MocaSettings.MOCA_PRIVACY data, boolean isUpdated);
	/**
	 * Revoke and grant share the same signature, so only the method called tells them apart.
	 */
	void onPresentationRevokeControl(String statusCode, String folderId, String slideId,
			String username, String errMsg);
	void onPresentationGrantControl(String statusCode, String folderId, String slideId,
			String username, String errMsg);
	void onCertVerifyStatus(boolean status, String callback);
	void onVideoLayoutInfo(String callId, MocaSettings.VideoLayoutInfo data);
	void onConferenceParticipantStatus(String confId, String sessionKind, String status, String participant);
	/**
	 * Moving to a slide passes an int slide number, whereas grant and revoke use a slideId string.
	 */
	void onPresentationMoveToSlide(String statusCode, String text, String folderId, int slideNumber);
	void onConferenceJoining(String confId, String joinState);
	void onConferenceJoined(String confId);
	/**
	 * Presentation status leads with errCode, then confId and participantId.
	 */
	void onPresentationStatus(
			String errCode,
			String confId,
			String participantId,
			String metadata,
			String fileName);
	void onConferenceSharingStatus(String confId, String user,
			String state, String shareUrl);
	/**
	 * Same leading confId and user order as onConferenceSharingStatus, without the share URL.
	 */
	void onConferenceSharingNotify(String confId, String sharer,
			String state);
	/**
	 * Lecture mode, role change and spotlight share one shape: confId, a mode or participant, and a boolean.
	 */
	void onConferenceLectureMode(String confId, String mode,
			boolean success);
	void onConferenceChangeRole(String confId, String participant,
			boolean success);
	void onConferenceSpotlight(String confId, String participant,
			boolean success);
	/**
	 * License expiry passes only the key string.
	 */
	void onLicenseExpired(String licenseKey);
	/**
	 * Presenter notices lead with a status code, like the presentation control callbacks.
	 */
	void onPresenterNotify(String statusCode, String confId, String mediaType, String errorDesc);
	
}
