/*
 * Shared SDK types live here: enums naming share requests, session events, transfer states, media
 * events, registration states and server commands, plus small value holders and UserProfile, which
 * carries the signed-in user's state. Incoming payloads are mapped to a ServerCommand by searching
 * for each command's tag in declaration order, and numeric media events are mapped to MediaEvent
 * by ordinal, so reordering either enum changes those results. UserProfile builds its nested
 * objects once in the constructor, points several alias fields at them, and then calls reset(),
 * which clears most fields while resetting the shared objects in place so the aliases stay
 * attached.
 */
package com.pelvino.tritonsdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MocaCommon
{

	protected enum ShareRequestType {
		FileShareSend,
		DocShareSend,
		Join,
		Request,
		RequestAccept,
		RequestReject,
		RequestRevoke,
		AcceptRevoke,
		RejectRevoke,
		MoveSlide,
		End
	}

	/**
	 * Two strings with a readable toString; the constructor overwrites the "" defaults with
	 * whatever it is given, null included.
	 */
	protected static class CustomPair {
		public String first = "";
		public String second = "";

		public CustomPair(String first, String second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer("CustomPair{");
			sb.append("first:").append(first);
			sb.append(", second:").append(second);
			sb.append('}');
			return sb.toString();
		}
	}

	/** A command waiting for its response, stamped with its creation time. */
	protected static class PendingRequest {
		protected int requestId;
		protected ServerCommand command;
		protected String payload;
		protected HashMap<String, String> params;
		/**
		 * Set from System.currentTimeMillis() at construction, so a request's age is the current
		 * time minus this value.
		 */
		protected long createdTime;

		protected PendingRequest(int requestId, ServerCommand command, String payload, HashMap<String, String> params) {
			this.requestId = requestId;
			this.command = command;
			this.payload = payload;
			this.params = params;
			createdTime = System.currentTimeMillis();
		}
	}

	
    protected static class ContactRecord {
    	
    	String id;
    	String token;
    	String uri;
    	String displayName;
    	boolean enabled;
    	
    	public String toString()
    	{
    		return "";
    	}
    }
    
	
	/**
	 * Immutable set of six counters; the constructor stores its arguments in order, so (1, 2, 3,
	 * 4, 5, 15) gives registration 1, auth_general 2, call_requests 3, messaging_general 4,
	 * other_general 5 and totalNumeraction 15.
	 */
	protected static class NumericSnapshot {
		
		public NumericSnapshot(int reg, int auth, int call, int message, int other, int total) {
			
			registration = reg;
			auth_general = auth;
			call_requests = call;
			messaging_general = message;
			other_general = other;
			totalNumeraction = total;
		}
		
		final int registration;
		final int auth_general;
		final int call_requests;		
		final int messaging_general;
		final int other_general;
		final int totalNumeraction;
	}
	
	
	/**
	 * Holds one paged request's window; a new instance starts with empty strings and zero index
	 * and limit until populate fills them.
	 */
	protected static class PaginationInfo {
		String reqId = "";
		int fromIndex = 0;
		int limit = 0;
		String type = "";
		String user = "";
		
		/**
		 * Overwrites all five fields at once, so reusing an instance leaves nothing from the
		 * previous page.
		 */
		public void populate(final String reqid, final int frmIdx, final int lmt, final String type, final String user) {
			reqId = reqid;
			fromIndex = frmIdx;
			limit = lmt;
			this.type = type;
			this.user = user;
		}
		public PaginationInfo() {
		}
		
		public String toString() {
			
			StringBuffer sb = new StringBuffer("PaginationInfo{");
			sb.append("reqId='").append(reqId).append('\'');
			sb.append(", fromIndex=").append(fromIndex);
			sb.append(", limit=").append(limit);
			sb.append(", type='").append(type).append('\'');
			sb.append(", user='").append(user).append('\'');
			sb.append('}');
			return sb.toString();			
		}

	}


	protected enum SessionEventType {
		
		Join,
		Move,
		Notify,
		NotifyAll,
		RequestGrant,
		RequestRevoke,
		AcceptGrant,
		AcceptRevoke,
		RejectGrant,
		RejectRevoke,		
		End;		
	}
	
	
	protected enum TransferState {
		
		None,
		Init,
		Alert,
		Active,
		Complete,
		Sent,
		Received,
		Failed,
	}
	
	
	/**
	 * Each constant carries a group tag; fromOrdinal looks constants up by position, so adding or
	 * reordering constants changes which number maps to which event.
	 */
	protected enum MediaEvent {		
		
		NO_EVENT_NTFY					("no"),
		DM_PLAY_STARTED					("dm"),
		DM_PLAY_FINISHED				("dm"),
		DM_PLAY_STOPPED					("dm"),
		DM_PAUSED						("dm"),
		DM_PLAY_RESUMED					("dm"),
		DM_PLAY_FAILED					("dm"),
		DM_BUFFERING_STARTED			("dm"),
		DM_BUFFERING_FINISHED			("dm"),
		DM_INTERNETRADIO_TITLE			("dm"),
		DM_INTERNETRADIO_STREAMDETAILS	("dm"),
		DM_INVALID_URL					("dm"),
		DM_MAX_STATION_REACHED			("dm"),
		DM_STREAMSIZE_OBTAINED			("dm"),
		DM_CUSTOMTONE_ENDED				("dm"),
		DM_CUSTOMTONE_FAILED			("dm"),
		
		AUDIO_MEDIA_NOKA				("audio"),
		AUDIO_MEDIA_PKTLOSS_LOW			("audio"),
		AUDIO_MEDIA_PKTLOSS_MED			("audio"),
		AUDIO_MEDIA_PKTLOSS_HIGH		("audio"),
		AUDIO_MEDIA_RECOVERED_LOW		("audio"),
		AUDIO_MEDIA_RECOVERED_MED		("audio"),
		AUDIO_MEDIA_RECOVERED_HIGH		("audio"),
		AUDIO_MEDIA_PKTAVG_HIGH			("audio"),
		AUDIO_MEDIA_PKTAVG_MED			("audio"),
		AUDIO_MEDIA_PKTAVG_LOW			("audio"),
		AUDIO_NOMICFRAMES				("audio"),

		VIDEO_RECREATE_CHANNEL			("video"),
		VIDEO_MEDIA_NOKA				("video"),
		VIDEO_MEDIA_PKTLOSS_LOW			("video"),
		VIDEO_MEDIA_PKTLOSS_MED			("video"),
		VIDEO_MEDIA_PKTLOSS_HIGH		("video"),
		VIDEO_MEDIA_RECOVERED_LOW		("video"),
		VIDEO_MEDIA_RECOVERED_MED		("video"),
		VIDEO_MEDIA_RECOVERED_HIGH		("video"),
		VIDEO_MEDIA_PKTAVG_HIGH			("video"),
		VIDEO_MEDIA_PKTAVG_MED			("video"),
		VIDEO_MEDIA_PKTAVG_LOW			("video"),
		VIDEO_MEDIA_IFRAME_REQUEST		("video"),
		VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE	("video"),
		VIDEO_MEDIA_RECOVERED_VIDEO_RESUME			("video"),
		VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION	("video"),
		VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION	("video"),
		VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION	("video"),

		VIDEO_REQUEST_IFRAME			("videoiframe"),
		APPSHARE_REQUEST_IFRAME			("appsahreiframe"),
		
		UNKNOWN_EVENT_NTFY				("unknown");
		
		
		private final String tag;
		
		MediaEvent(String tag) {
			this.tag = tag;						
		}
		
		/**
		 * Parses the text as an index into values(); -1 from the parser yields UNKNOWN_EVENT_NTFY,
		 * and any other index outside the array throws and is caught with the same result. For
		 * example "1" gives DM_PLAY_STARTED and "999" gives UNKNOWN_EVENT_NTFY.
		 */
		public static MediaEvent fromOrdinal(String value) {
			MediaEvent retVal = UNKNOWN_EVENT_NTFY;
			try {
				final int idx = ValueParser.parseInt(value, -1);
				if (-1 != idx) {
					retVal = MediaEvent.values()[idx];
				}
			} catch (Exception e) {
				
			}
			return retVal;		

		}
		
		/**
		 * Audio and video variants of the same condition share one code, so
		 * AUDIO_MEDIA_PKTAVG_HIGH and VIDEO_MEDIA_PKTAVG_HIGH both give "yh". Constants without a
		 * case, such as the DM_ events, return "Unknown", and a null argument throws when the
		 * switch reads it.
		 */
		public static String toShortCode(MediaEvent type) {
			
			String retVal = "Unknown";
			
			switch (type) {				
			case AUDIO_MEDIA_PKTLOSS_LOW:
			case VIDEO_MEDIA_PKTLOSS_LOW:
				retVal = "rl";
				break;
			case AUDIO_MEDIA_PKTLOSS_MED:
			case VIDEO_MEDIA_PKTLOSS_MED:
				retVal = "rm";
				break;
			case AUDIO_MEDIA_PKTLOSS_HIGH:
			case VIDEO_MEDIA_PKTLOSS_HIGH:
				retVal = "rh";
				break;
			case AUDIO_MEDIA_RECOVERED_LOW:
			case VIDEO_MEDIA_RECOVERED_LOW:
				retVal = "gl";
				break;				
			case AUDIO_MEDIA_RECOVERED_MED:
			case VIDEO_MEDIA_RECOVERED_MED:
				retVal = "gm";
				break;				
			case AUDIO_MEDIA_RECOVERED_HIGH:
			case VIDEO_MEDIA_RECOVERED_HIGH:
				retVal = "gh";
				break;				
			case AUDIO_MEDIA_PKTAVG_LOW:
			case VIDEO_MEDIA_PKTAVG_LOW:
				retVal = "yl";
				break;
			case AUDIO_MEDIA_PKTAVG_MED:
			case VIDEO_MEDIA_PKTAVG_MED:
				retVal = "ym";
				break;
			case AUDIO_MEDIA_PKTAVG_HIGH:
			case VIDEO_MEDIA_PKTAVG_HIGH:
				retVal = "yh";

				break;
			case AUDIO_MEDIA_NOKA:
			case VIDEO_MEDIA_NOKA:
				retVal = "nd";
				break;
				
			case VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE:
				retVal = "videopause";
				break;

			case VIDEO_MEDIA_RECOVERED_VIDEO_RESUME:
				retVal = "videoresume";
				break;

			case VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION:
				retVal = "lowresh";
				break;

			case VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION:
				retVal = "lowresm";
				break;

			case VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION:
				retVal = "lowresl";
				break;
				
			}
			
			return retVal;	
		}
		
		public String getTag() {
			return tag;
		}
		
	}

	
	public enum RegistrationState {
		NotRegister,		
		Registered,
		LoggedIn,		
		UnRegister
	}
	
	
	/**
	 * Each constant pairs with the tag name used on the wire; fromPayload searches these names in
	 * declaration order.
	 */
	protected enum ServerCommand
	{
		NONE("none"),
		SERVER_INFO("serverinfo"),
		CERTS("certs"),
		CERT_VERIFY_STATUS("certverifystatus"),
		REGISTER("register"),
		LOGIN("login"),
		UNREGISTER("unregister"),
		SET_DEVICE_TOKEN("setdevicetoken"),
		DELETE_DEVICE_TOKEN("deletedevicetoken"),
		PROVISIONAL_DETAILS("provisionaldetails"),
		SUBSCRIBE("subscribe"),
		WEB_ACCESS("webaccess"),
		QR_CODE("qrcode"),
		PRIVACY("privacy"),
		CF_SETTINGS("cfsettings"),
		CHECK_USER("checkuser"),
		GET_MY_DISPLAY_NAME("getmydisplayname"),
		SELF_CUSTOM_MESSAGE("selfcustommessage"),
		INVITE_FRIEND("invitefriend"),
		ADD_CONTACT("addcontact"),
		UPDATE_CONTACT("updatecontact"),
		DELETE_CONTACT("deletecontact"),
		GET_CONTACTS("getcontacts"),
		BLOCK_CONTACT("blockcontact"),
		UNBLOCK_CONTACT("unblockcontact"),
		SYNC_CONTACTS("synccontacts"),
		GET_ALL_CONTACTS("getallcontacts"),
		GET_PRESENCE_CONTACT("getpresencecontact"),
		GET_PRESENCE_CONTACTS("getcontactspresence"),
		LOCATION("location"),
		GET_CONTACTS_LOCATION("getcontactslocation"),
		GET_ALL_RECORDINGS("getallrecordings"),
		CALL_LOG("calllog"),
		CALL_LOGS("calllogs"),
		CREATE_GROUP("creategroup"),
		DELETE_GROUP("deletegroup"),
		DELETE_CONTACT_FROM_GROUP("deletecontactfromgroup"),
		CHANGE_GROUP_ROLE("changegrouprole"),
		EXIT_FROM_GROUP("exitfromgroup"),
		RENAME_GROUP("renamegroup"),
		GET_GROUPS("getgroups"),
		GROUPS("groups"),
		DISABLE_GROUP("disablegroup"),
		ENABLE_GROUP("enablegroup"),
		PROFILE_PICTURE("profilepicture"),
		GET_CUSTOM_PICTURE("getcustompicture"),
		GET_GROUP_PICTURE("getgrouppicture"),
		GET_CUSTOM_PICTURE_OLD("getcustompicture_OLD"),
		GET_GROUP_PICTURE_OLD("getgrouppicture_OLD"),
		DELETE_CUSTOM_PICTURE("deletecustompicture"),
		DELETE_GROUP_PICTURE("deletegrouppicture"),	
		PRESENCE("presence"),
		MYSTATUS("mystatus"),
		CONTACT_STATUS("contactstatus"),
		LIKE_MYSTATUS_MESSAGE("likemystatusmessage"),
		GET_MYSTATUS_LIKEDISLIKE_DETAILS("getmystatuslikedislikedetails"),
		UPDATE_VIEW_FOR_MYSTATUS("updateviewformystatus"),
		GET_MYSTATUS_VIEWED_TS("getmystatusviewedts"),
		DELETE_MYSTATUS_MESSAGE("deletemystatusmessage"),
		MYSTATUS_PRIVACY("mystatusprivacy"),		
		GET_IMS("ims"),
		IM("im"),
		DELETE_IM("deleteim"),
		DELETE_IM_BY_CONTACT("deleteimbycontact"),
		GROUP_IM("groupim"),
		GROUP_IMS("groupims"),
		MULTIPLE_GROUP_IMS("multiplegroupims"),
		IM_READ("imread"),
		GROUP_IM_READ("groupimread"),
		MEDIA_READ("mediaread"),
		GROUP_MEDIA_READ("groupmediaread"),
		FILE_READ("fileread"),
		GROUP_FILE_READ("groupfileread"),
		IM_TYPING_STATUS("imtypingstatus"),
		GROUP_IM_TYPING_STATUS("groupimtypingstatus"),
		SET_IM_AS_FAVOURITE("setimasfavourite"),
		REMOVE_IM_AS_FAVOURITE("removeimasfavourite"),
		LIKE_MESSAGE("likemessage"),
		GET_LIKE_DISLIKE_DETAILS("getlikedislikedetails"),
		IM_EDIT("imedit"),
		REVIEW("review"),
		RECALL_IM("recallim"),
		WBIM("wbim"),
		GROUP_WBIM("groupwbim"),
		NOTIFY("notify"),
		GET_KEY_FOR_MEDIA("getkeyformedia"),
		MEDIA("media"),
		GROUP_MEDIA("groupmedia"),
		CALL("call"),
		FECC("fecc"),
		CREATE_CONFERENCE("createconference"),
		JOIN_CONF("joinconf"),
		JOIN_SCHEDULED_CONF("joinscheduledconf"),
		CONF_INVITE("confinvite"),
		CONFERENCE("conference"),
		PARTICIPANT("participant"),
		REMOVE_PARTY("removeparty"),
		END_CONF("endconf"),
		LEAVE_CONF("leaveconf"),
		HANDLE_EVENT("handleevent"),
		MCU_RESPONSE("mcuresponse"),
		MCU_GENERIC("mcugeneric"),
		RELAY("relay"),
		MUTE("mute"),
		UNMUTE("unmute"),
		MUTE_GROUP("mutegroup"),
		UNMUTE_GROUP("unmutegroup"),
		GENERIC("generic"),
		RECORDING("recording"),
		LICENSE("license"),		
		GET_GATEWAY("getgateway"),		
		TRANSPORT("transport"),		
		NETWORK_CONNECTED("networkconnected"),		
		NETWORK_DISCONNECTED("networkdisconnected"),	
		TURN_DETAILS("turndetails"),		
		SERVER_NOTIFY("servernotify"),		
		SERVER_LIVE_NOTIFY_DISABLED_USER("disableduser"),		
		SERVER_LIVE_NOTIFY_ENABLED_USER("enableduser"),		
		SERVER_LIVE_NOTIFY_DELETE_USER("deleteduser"),		
		SERVER_LIVE_NOTIFY_ADDED_USER("addeduser"),		
		SERVER_LIVE_NOTIFY_VOICEMAIL_ENABLED("voicemailenabled"),		
		SERVER_LIVE_NOTIFY_VOICEMAIL_DISABLED("voicemaildisabled"),		
		SERVER_LIVE_NOTIFY_ATTACH_EXTENSION("attachextension"),		
		SERVER_LIVE_NOTIFY_DETACH_EXTENSION("detachextension"),		
		SERVER_LIVE_NOTIFY_ATTACH_DID("attachdid"),		
		SERVER_LIVE_NOTIFY_DETACH_DID("detachdid"),		
		SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_ADDED("specialdialinadded"),		
		SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_DELETED("specialdialindeleted"),		
		SERVER_LIVE_NOTIFY_RECORDING_ENABLED("recordingenabled"),		
		SERVER_LIVE_NOTIFY_RECORDING_DISABLED("recordingdisabled"),		
		SERVER_LIVE_NOTIFY_LOCATION_ENABLED("locationenabled"),		
		SERVER_LIVE_NOTIFY_LOCATION_DISABLED("locationdisabled"),
		/**
		 * Shares the wire name "addeduser" with SERVER_LIVE_NOTIFY_ADDED_USER, so fromPayload,
		 * which stops at the first match in declaration order, resolves that tag to the earlier
		 * constant.
		 */
		HTTP_RESPONSE_PARSER("addeduser"),
		UI_NOTIFY("uinotify"),
		;
		private final String wireName;
		ServerCommand(String tag) { wireName = tag; }
	
		/** Returns the first command (other than NONE) whose opening tag appears in the payload. */
		public static ServerCommand fromPayload(final String payload) {
			ServerCommand retVal = NONE;
			for (ServerCommand command : ServerCommand.values())
			{
				if (command != NONE && payload.contains("<" + command.getWireName() + ">"))
				{
					retVal = command;
					break;
				}
			}
			return retVal;
			}
		public String getWireName() {
			return wireName;
			}
	}
	
	
		protected enum MessageType
		{
			None,
			Picture,				
			Audio,
			Video,
			File,
			DocShare,
			CustomPicture,
			MyStatus,
			VmGreeting,
		}
		
		
		/**
		 * All state of the local user: identity, registration and login flags, timestamps where -1
		 * means not yet set, server-granted features, and nested settings objects that other SDK
		 * code reaches through alias fields.
		 */
		protected static class UserProfile 
		{
			public String sipAddress;
			public String authUser;
			protected String displayName;
			public String contactName;
			public String email;
			public String department;
			public String phone;
			protected String realm;
			protected String nickname;
			protected String transport;
			protected String proxy;
			protected String alias;
			public MOCA_USER_PRESENCE presence;
			public String udid;
			public RegistrationState registrationState;
			public boolean loggedIn;
			public boolean available;
			public boolean needsReauth;
			public boolean online;
			public boolean autoAnswer;
			public boolean videoEnabled;
			public boolean muted;
			protected String locationLabel;
			protected boolean hasPendingUpdate;
			protected long lastSeenTime;
			protected long lastUpdateTime;
			private long syncTimestamp;
			protected long registerTime;
			protected long presenceTimestamp;
			protected boolean notifyOnChange;
			protected boolean autoReconnect;
			protected List<Pair<String, String>> customProperties;
			protected List<MOCA_DEVICE_INFO> devices;
			protected MocaSettings.MOCA_PRIVACY privacySettings;
			protected MocaSettings.GuestClient guestClient;
			private String accessLevel;
			protected boolean blocked; 
			protected CertificateChainValidator state;
			// the same objects under the names other parts of the SDK use
			protected MocaSettings.GuestClient config, tenantInfo, audioPlayer, nirvana, account;
			protected CertificateChainValidator certState, certificates;
			protected MocaSettings.MOCA_PRIVACY privacy;
			// read receipts go out only when on; stored in the account row (setReadReceipts)
			public boolean readReceipts = true;
			public boolean chatAndMediaRetry;
			public boolean skipStatusOnRead;
			public boolean activated;
			public boolean provisioned;
			public boolean videoCallback;
			public boolean isNewInstall;
			public boolean isNewUserCheckPending;
			// features the server grants at login
			public boolean p2pRecording, mcuRecording, locationServices;
			public String mapUrl, wbUrl, downloadUrl, staticMapUrl;
			// guest (meeting) display name; the pending new password of changePassword
			public String guestName = "";
			public String newPassword = "";
			public String statusMessage = "";
			public String statusText = "";
			public String picturePath;
			public long lastPictureSync = -1L;
			public long pendingSyncTime = -1L;
			// download URLs of the init lists still to fetch: type name first, URL second
			protected List<Pair<String, String>> pendingUrlTypes = new ArrayList<Pair<String, String>>();
			protected List<MOCA_CONTACT> allContacts = new ArrayList<MOCA_CONTACT>();
			protected HashMap<String, String> sessionData = new HashMap<String, String>();
			
			/**
			 * Timestamps start at -1. The nested objects are created once, then the alias fields
			 * are pointed at them, so config, tenantInfo, audioPlayer, nirvana and account are all
			 * the same GuestClient, and certState and certificates are the same validator as
			 * state.
			 */
			public UserProfile()
			{
				lastSeenTime = -1L;
				lastUpdateTime = -1L;
				syncTimestamp = -1L;
				registerTime = -1L;
				presenceTimestamp = -1L;
				notifyOnChange = true;
				autoReconnect = true;
				customProperties = new ArrayList<Pair<String, String>>();				
				devices = new ArrayList<MOCA_DEVICE_INFO>();
				privacySettings = new MocaSettings.MOCA_PRIVACY();
				guestClient = new MocaSettings.GuestClient();
				accessLevel = "basic";
				blocked = false;
				state = new CertificateChainValidator();
				// Has to run after guestClient exists and before reset(), since reset resets
				// guestClient and state in place and the aliases must already refer to them.
				config = tenantInfo = audioPlayer = nirvana = account = guestClient;
				certState = certificates = state;
				reset();
			}
			
			/**
			 * Linear search by id; returns the first device whose id equals deviceId, or null when
			 * the list is empty or nothing matches.
			 */
			protected MOCA_DEVICE_INFO findDevice(final String deviceId)
			{
				MOCA_DEVICE_INFO retVal = null;
				if (false == devices.isEmpty())
				{
					for(MOCA_DEVICE_INFO device : devices)
					{
						if (device.id.equals(deviceId))
						{
							retVal = device;
							break;
						}
					}
				}
				return retVal;
			}

			/**
			 * Returns identity, presence, registration and flags to their starting values.
			 * guestClient and state are reset in place, so the aliases stay valid; privacySettings
			 * is replaced with a new object and privacy is re-pointed at it. Fields not assigned
			 * here, such as displayName, alias, customProperties, allContacts, sessionData and the
			 * feature flags, keep their values.
			 */
			public void reset()
			{
				sipAddress = "";
				authUser = "";
				contactName = "";
				email = "";
				department = "";
				phone = "";
				realm = "";
				proxy = "";
				transport = "";
				nickname = "";
				// A cleared profile reports Online presence, while online stays false until
				// setOnline(true) is called.
				presence = MOCA_USER_PRESENCE.Online;
				udid = "";
				registrationState = RegistrationState.NotRegister;
				loggedIn = false;
				online = false;
				available = false;
				notifyOnChange = true;
				autoReconnect = true;
				hasPendingUpdate = false;
				lastSeenTime = -1L;
				lastUpdateTime = -1L;
				syncTimestamp = -1L;
				presenceTimestamp = -1L;
				registerTime = -1L;
				devices.clear();
				privacySettings = new MocaSettings.MOCA_PRIVACY();
				privacy = privacySettings;
				accessLevel = "basic";
				blocked = false;
				autoAnswer = false;
				videoEnabled = false;
				muted = false;
				state.reset();				
				guestClient.reset();
				locationLabel = "";
			}
			
			/**
			 * Stores one value into both the contact sync and presence timestamps, so the two
			 * getters agree afterwards.
			 */
			public void setTimestamps(long timestamp)
			{
				syncTimestamp = timestamp;
				presenceTimestamp = timestamp;
			}
			
			/**
			 * needsReauth follows the login flag, so it becomes true on login and false on logout.
			 */
			protected void setLoggedIn(boolean loggedIn)
			{
				this.loggedIn = loggedIn;
				needsReauth = loggedIn;
			}
			
			/**
			 * Treats both null and the literal text "null" in any letter case as having no
			 * department, leaving "".
			 */
			public void normalizeDepartment()
			{
				if (null == department || department.equalsIgnoreCase("null"))
				{
					department = "";
				}
			}
			
			public void setSyncTimestamp(final long timestamp)
			{
				syncTimestamp = timestamp;
			}
			
			/**
			 * Going offline forces presence to Offline; going online leaves the previous presence
			 * value unchanged.
			 */
			public void setOnline(boolean online)
			{
				this.online = online;
				if (false == this.online)
				{
					this.presence = MOCA_USER_PRESENCE.Offline;
				}
			}
			
			/**
			 * Both branches return syncTimestamp, so the result is -1 until setSyncTimestamp or
			 * setTimestamps stores a value, whatever the sync argument.
			 */
			public long getSyncTimestamp(boolean sync)
			{
				long retVal = -1L;
				if (syncTimestamp != -1L && sync)
				{
					retVal = syncTimestamp;
				}
				else
				{
					retVal = syncTimestamp;
				}
				return retVal;
			}				
			
			public String getSipAddress()
			{
				return sipAddress;
				
			}			

			/**
			 * These accessors all return sipAddress, so the user name and the user id are always
			 * the same string.
			 */
			public String getUserName() { return getSipAddress(); }
			public String getUsername() { return getSipAddress(); }
			public String getUserId() { return getSipAddress(); }
			public String getTenant() { return guestClient.tenantName; }
			public long getContactsSyncTime(boolean sync) { return getSyncTimestamp(sync); }
			public void setContactSyncTime(long timestamp) { setSyncTimestamp(timestamp); }
			/**
			 * Ignores its argument and returns lastPictureSync, which is -1 until something
			 * assigns it.
			 */
			public long getPicturesSyncTime(boolean sync) { return lastPictureSync; }

			/**
			 * LoggedIn also counts as registered, so only NotRegister and UnRegister return false.
			 */
			public boolean isRegistered()
			{
				return registrationState == RegistrationState.Registered || registrationState == RegistrationState.LoggedIn;
			}

			public boolean isLoggedIn() { return loggedIn; }

			// group moderation: when off, only explicit changegrouprole notices change member roles
			protected boolean moderationEnabled = true;
			public boolean isModerationEnabled() { return moderationEnabled; }

			/**
			 * Passing false gives UnRegister rather than the NotRegister that reset() sets;
			 * isRegistered returns false for both.
			 */
			public void setRegistered(boolean registered)
			{
				registrationState = registered ? RegistrationState.Registered : RegistrationState.UnRegister;
			}

			/**
			 * As with getSyncTimestamp, both branches return presenceTimestamp, which stays -1
			 * until setTimestamps assigns it.
			 */
			public long getPresenceTimestamp(boolean sync)
			{
				long retVal = -1L;
				if (presenceTimestamp != -1L && sync)
				{
					retVal = presenceTimestamp;
				}
				else
				{
					retVal = presenceTimestamp;
				}
				return retVal;
			}				
			
			/**
			 * Takes everything after the first '@', so "1001@pbx" gives "pbx"; an address without
			 * '@', including an empty one, gives "".
			 */
			public String getDomain()
			{
				String retVal = "";
				int atPos = sipAddress.indexOf("@");
				if (atPos != -1)
				{
					retVal = sipAddress.substring(atPos + 1);
				}
				return retVal;
			}
			
			/**
			 * A user counts as available only while online and while the global feature flags
			 * neither hide nor disable presence; the available field is not consulted.
			 */
			public boolean isAvailable() {
				return (!MocaImpl.features.presenceHidden && !MocaImpl.features.presenceDisabled && this.online);
			}
			
			
			public String toString()
			{
				return "";
			}
			
		}
	
}
