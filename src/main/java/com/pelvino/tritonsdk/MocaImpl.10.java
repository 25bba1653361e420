/*
 * Implements the SDK's public operations for calls, video, whiteboards, voicemail, contacts,
 * status posts, meetings, privacy and audio routing. Most methods are synchronized on the instance
 * and first check the shared static state and session login. If that check fails they return a
 * status code and change nothing; otherwise they validate arguments and hand the request to
 * MocaMessageBuilder, sdkInterface or the upload path. Process-wide state (lifecycle state,
 * context, session, feature flags, handler) lives in static fields set by the static block.
 * Listener, permission flags and audio components are held per instance. Call ids are resolved
 * through CallRegistry and MocaVideoManager.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MocaImpl extends Moca
{
	/**
	 * Shared by every instance; nearly all operations compare it to MOCA_STATE_ACTIVATED before
	 * doing anything.
	 */
	protected static MOCA_STATE state;
	
	protected static Context context;
	protected static MocaSDKInterface sdkInterface;
	protected static MocaCommon.Session session;
	protected static FeatureFlags features;
	protected static Handler handler;
	
	protected OnMocaListener listener = null;
	
	/**
	 * Holds only lowercased values that setVideoQuality accepted.
	 */
	private static String defaultVideoResolution;
	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, so tasks posted
	 * through handler run on that thread; loading the class on a thread without a Looper throws.
	 */
	static
	{
		state = MOCA_STATE.MOCA_STATE_IDLING;
		context = null;
		session = new MocaCommon.Session();
		features = new FeatureFlags();
		handler = new Handler();
		defaultVideoResolution = "240p";
	}
	
	private MocaAudioRecorderImpl audioRecorder;
	public AudioRouter audioRouter;
	
	/**
	 * These three flags are checked by updatePermissions, so each permission is acted on the first
	 * time it is seen as granted.
	 */
	private boolean sdkStarted = false;
	private boolean audioPermission = false;
	private boolean initialized2 = false;
	private boolean deactivated;
	private Runnable pendingTask;
	
	/**
	 * State and login are checked before the id, so an inactive SDK reports NOTACTIVATED even for
	 * an empty id.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setStarMessage(String id)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			
			sdkInterface.StarredMessage(id, true);
			
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		}
	}
	
	/**
	 * A null listener asks to detach. With no video manager yet it fails, because there is nothing
	 * to detach. A non-null listener creates a manager and starts a video session; the last
	 * argument is true while the call is not yet established. With an existing manager the
	 * listener is always replaced first, so a detach reports OPERATIONFAILED but still takes
	 * effect, and so does attaching to a manager that is already started or stopped.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setVideoListener(String callId, OnMocaVideoListener listener)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED) return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		
		if(listener != null)
		{
			if(!session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
		}

		CallInfo callInfo = CallRegistry.find(callId);
		if(callInfo == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		MocaVideoManager videoManager = MocaVideoManager.find(callId);
		if(videoManager == null)
		{
			if(listener == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			
			videoManager = MocaVideoManager.create(callInfo.getCallType(), callId);
			videoManager.setListener(listener);
			
			startVideoSession(callId, callInfo.getCallType(), !callInfo.isEstablished());
		}
		else
		{
			videoManager.setListener(listener);
			
			if(listener == null || videoManager.isStarted() || videoManager.isStopped()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			
			videoManager.start();
		}
		
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}
	
	/**
	 * Has no state check, so it works before activation but needs sdkInterface to be set. Input is
	 * lowercased: "720P" is accepted as "720p", while "1080p" is rejected and leaves the default
	 * unchanged.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setVideoQuality(String res)
	{
		if(TextUtils.isEmpty(res))
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		
		String r = res.toLowerCase();
		
		if(r.equals("120p") || r.equals("240p") || r.equals("480p") || r.equals("720p"))
		{
			defaultVideoResolution = r;
			
			sdkInterface.SetVideoQuality(r); 
			
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enabled)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			return MocaMessageBuilder.updateDepositVoicemail(enabled);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	/**
	 * When enabled the message is stored in session.locationLabel, and when disabled that field is
	 * cleared. This happens before the update request is built.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE setVoicemailGreeting(boolean enabled, String message)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			if(enabled)
			{
				session.locationLabel = message;
			}
			else
			{
				session.locationLabel = "";
			}
				
			return MocaMessageBuilder.updateVoicemailGreeting(enabled);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE setVoicemailRead(String vmId, boolean read)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			return MocaMessageBuilder.sendVisualVoicemailStatus("read", vmId, read);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	/**
	 * If a call already exists for gid, this side uses gid itself as the session id; otherwise an
	 * id is generated from the group. The id is written to wbSid only if the buffer is empty, so a
	 * value the caller supplied is kept.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE startGroupWb(String gid, StringBuffer wbSid)
	{
		boolean bInitiator = CallRegistry.find(gid) != null;
		
		String sid = bInitiator ? gid : MocaSettings.MocaWbSession.GUID(gid, "");
		
		MOCA_STATUS_CODE ret = joinWhiteboard(true, true, gid, sid);
		
		if(ret == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		{
			if(wbSid.length() == 0)
			{
				wbSid.append(sid);
			}
		}
		
		return ret;
	}
	
	/**
	 * Always appends the generated id, so callers should pass an empty buffer.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE startWb(String uri, StringBuffer wbSid)
	{
		String sid = MocaSettings.MocaWbSession.GUID("", uri);
		
		MOCA_STATUS_CODE ret = joinWhiteboard(true, false, uri, sid);
		
		if(ret == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		{
			wbSid.append(sid);
		}
		
		return ret;
	}
	
	/**
	 * The subscription is checked before state, so an unsubscribed user gets SUBSCRIPTION_REQUIRED
	 * even when not activated. The target device must have a type, and the call must be
	 * established and not already switching.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE switchDevice(String callId, String extension)
	{
		if(!isSubscribed(MocaSettings.MOCA_FEATURE.SwitchDevice)) return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
		
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn())
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		}
		
		if(TextUtils.isEmpty(callId) || TextUtils.isEmpty(extension))
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		
		MOCA_DEVICE_INFO device = session.findDevice(extension);
		
		if(device == null || TextUtils.isEmpty(device.type)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		CallInfo callInfo = CallRegistry.find(callId);
		 
		if(callInfo == null || !callInfo.isEstablished() || callInfo.isSwitching()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		MOCA_STATUS_CODE ret = MocaMessageBuilder.sendDeviceSwitch(true, callInfo, device.name, device.type);
		
		if(ret == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		{
			// Records the switch only after the request was sent, marking the local side ("self")
			// as the initiator, with the call id as uri.
			callInfo.deviceSwitch = new MocaCommon.DeviceSwitch();
			callInfo.deviceSwitch.enabled = true;
			callInfo.deviceSwitch.id = "self";
			callInfo.deviceSwitch.displayName = device.name;
			callInfo.deviceSwitch.uri = callId;
			callInfo.deviceSwitch.token = "MO1TX";
		}
		
		return ret;
	}
	
	/**
	 * Only checks that the username exists in UserDatabase. Registration is saved from the current
	 * session's contact name and address, not from ph.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE switchUser(String ph)
	{
		if(!TextUtils.isEmpty(ph))
		{
			UserDatabase db = UserDatabase.getInstance();
			Records.AccountRecord record = db.findByUsername(ph);
			
			if(record != null)
			{
				deactivated = false;
				
				PreferenceStore.putBoolean("mocatsreguout", deactivated);
				
				saveRegistration(session.contactName, session.getSipAddress());
				
				// initialize runs about 10 ms later on the handler's thread, after this
				// synchronized call has returned, instead of being called while the lock is held.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						MocaImpl.this.initialize(MocaImpl.this.listener);
					}
				}, 10);
				
				return MOCA_STATUS_CODE.MOCA_STATUS_OK;
			}
			else
			{
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			}
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE syncContacts(boolean userInitiated)
	{
		return checkSyncStatus(false, userInitiated);
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE unblockContact(String id)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE; 
		
		if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(isOwnId(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

		return MocaMessageBuilder.blockContact(id, false);
	}
	
	/**
	 * Stopping the worker queue and ending calls happen before the login check, so both occur even
	 * when this returns OPERATIONFAILED.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE unregister()
	{
		WorkerQueueThread.stopQueue();
		
		endActiveCalls("unreg");
		
		if(!session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		boolean bok = false;
		
		switch (state)
		{
			// Unregistering is attempted only from REGISTER_PENDING or ACTIVATED; every other
			// state falls through with bok false.
			case MOCA_STATE_REGISTER_PENDING:
			case MOCA_STATE_ACTIVATED:
			{
				bok = sdkInterface.UnRegisterAccount(session.getSipAddress());
				
				if(bok)
				{
					session.available = true;
					// A guest client is marked and fully reset. For a normal account, the stored
					// record is stamped with the current time and the UnRegister state, and its
					// password is blanked.
					if(session.guestClient.isOn)
					{
						session.guestClient.unregisterOn = true;
						reset();
					}
					else
					{
						ContentValues values = new ContentValues();
						
						values.put(UserDatabase.Column.Time.name(), System.currentTimeMillis());
						values.put(UserDatabase.Column.State.name(), MocaCommon.RegistrationState.UnRegister.ordinal());
						values.put(UserDatabase.Column.Password.name(), "");
						
						UserDatabase.getInstance().update(values, session.getSipAddress());
					}
				}
				
				break;
			}
			
			default:
			{
				
			}
		}
		
		return bok ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}
	
	
	/**
	 * Not synchronized, so it can run alongside the locked operations. It reads CallRegistry and
	 * audioRouter without the instance lock.
	 */
	@Override
	public void updateBroadcastReceiver(Intent intent)
	{
		String action = intent.getAction();
		
		// Audio goes to the voice route while a call is active, else to none
		if(action.equals("android.intent.action.HEADSET_PLUG"))
		{
			// This local shadows the static state field; only plug values 0 and 1 are handled, and
			// anything else, including a missing extra (-1), is ignored.
			int state = intent.getIntExtra("state", -1);
			
			if((state != 0 && state != 1) || audioRouter == null) return;
			
			if(!CallRegistry.hasActiveCall())
			{
				audioRouter.routeNoneAudio(false);
			}
			else
			{
				audioRouter.routeVoiceAudio(false);
			}
		}
		else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
		{
			android.net.NetworkInfo info = (android.net.NetworkInfo)intent.getExtras().get("networkInfo");
	        info.getState();
		}
		else if(action.equals("android.media.AUDIO_BECOMING_NOISY"))
		{
			if(audioRouter == null) return;
			
			audioRouter.routeVoiceAudio(false);
		}
		else if(action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED") || action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
		{
			if(audioRouter == null) return;
			
			if(!CallRegistry.hasActiveCall())
        	{					
				audioRouter.routeNoneAudio(false);
        	}
        	else
        	{
        		audioRouter.routeVoiceAudio(false);
        	}
		}
	}
	
	/**
	 * Forwards the feature, number and options unchanged; validating them is left to the message
	 * builder.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateCallForward(String feature, String number, Map<String, String> options)
	{
		if(state == MOCA_STATE.MOCA_STATE_ACTIVATED && session.isLoggedIn())
		{
			return MocaMessageBuilder.sendCallForward(feature, number, options);
		}
		else
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		}
	}
	
	/**
	 * The 64-character limit is checked on the raw name, before normalization. Either a name or
	 * comments must be non-empty. Null fields are sent as empty strings.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateContact(String stype, String id, String name, String email, String comments)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE; 
		
		if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED; 
		
		if(name != null && name.length() > 64) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(isOwnId(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(TextUtils.isEmpty(name) && TextUtils.isEmpty(comments)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(comments == null) comments = "";
		if(name == null) name = "";
		if(email == null) email = "";
		if(stype == null) stype = "";
		
		name = ValueParser.normalize(name);
		
		return MocaMessageBuilder.sendContactUpdate(stype, id, name, email, comments);
	}
	
	/**
	 * Replaces the static context that all instances share, without taking the lock.
	 */
	@Override
	public void updateContext(Context ctx)
	{
		context = ctx;
	}
	
	/**
	 * Rejects a repeat vote: a like fails if a Like record already exists for sid, and a dislike
	 * fails if a Dislike exists. For example, with only a Dislike stored, like=true is sent.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateLikesForMyStatus(String sid, boolean like)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		StatusMoreInfoStore store = StatusMoreInfoStore.getInstance();
		HashMap<String, List<Records.MyStatusLikeRecord>> map = store.queryBySid(sid);
		
		if(map != null && map.size() != 0)
		{
			List<Records.MyStatusLikeRecord> list = map.get(sid);
			
			if(list != null && list.size() != 0)
			{
				for(Records.MyStatusLikeRecord n : list)
				{
					switch (n.type)
					{
						case Like:
						{
							if(like) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
							break;
						}
						
						case Dislike:
						{
							if(!like) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
							break;
						}
						
						default:
						{
							break;
						}
					}	
				}
			}
		}
		
		return MocaMessageBuilder.sendStatusLike(sid, like);
	}
	
	/**
	 * Also needs features.recording. A null type throws NullPointerException in the string switch.
	 * Create and update both require a valid meeting with a start time; delete skips validation.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateMeeting(String type, MOCA_SCHEDULE_MEETING meeting)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn() || !features.recording)
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_NOTACTIVATED;
		}
		
		if(meeting == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		switch (type)
		{
			case "create":
			{
				if(!meeting.isValid()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				if(!meeting.hasStartTime()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				
				break;
			}
			
			case "update":
			{
				if(!meeting.isValid()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				if(!meeting.hasStartTime()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				
				break;
			}
			
			case "delete":
			{
				break;
			}
			
			default:
			{
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
			}
		}
		
		return MocaMessageBuilder.sendMeeting(type, meeting);
	}
	
	/**
	 * The generated id is appended to sid before anything is sent, so the buffer is filled even on
	 * failure.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE mediaType, String path, String text, StringBuffer sid)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		if(mediaType == null || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.None) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Image || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Video)
		{
			if(!FileNames.exists(path)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		}
		
		MOCA_STATUS_CODE ret;
		String smid = ValueParser.generateId();
		sid.append(smid);
		
		Records.MyStatusRecord n = new Records.MyStatusRecord();
		
		n.content = sid.toString();
		n.owner = session.getSipAddress();
		n.caption = text;
		n.path = path;
		n.mediaType = mediaType;
		n.timestamp = System.currentTimeMillis();
		n.id = "" + Records.MyStatusRecord.nextId();
		n.key = n.timestamp + Records.MyStatusRecord.nextId();
		
		// Text goes straight to the message builder. Every other type, including ones not checked
		// for an existing file above, goes through the upload path using the file's path, MIME
		// type and size.
		if(mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Text)
		{
			ret = MocaMessageBuilder.sendMyStatus(sid.toString(), mediaType, path, text);
			
			MOCA_DIRECTION_STATUS status = ret == MOCA_STATUS_CODE.MOCA_STATUS_OK ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.UiFailed;
			
			n.status = status;
		}
		else
		{
			File file = new File(path);
			
			n.mimeType = FileNames.getMimeType(file.toString());
			n.filePath = file.getAbsolutePath();
			n.fileSize = file.length();
			
			FileTransferInfo transfer = new FileTransferInfo("upload", n.filePath);
			transfer.setUrl(session.getSipAddress(), session.email);
			transfer.setExtra(n.id);
			transfer.setKey(n.content);
			transfer.myStatus = true;
			
			String fileURL = uploadFile(transfer, false);
			
			if(!TextUtils.isEmpty(fileURL))
			{
				ret = MOCA_STATUS_CODE.MOCA_STATUS_OK;
				
				n.status = MOCA_DIRECTION_STATUS.Sending;
			}
			else
			{
				ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
				
				n.status = MOCA_DIRECTION_STATUS.UiFailed;
			}
		}
		
		// The record is inserted whatever the outcome, with status Sending or UiFailed, so a
		// failed post still appears locally.
		MessageTable mt = MessageTable.getInstance();
		
		mt.insert(n);
		
		return ret;
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE type, List<String> ids)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
	}
	
	/**
	 * Dispatches on type, passing the key that scopes the setting: null for Default, the group id
	 * for Group, and rMobile for Contact. Any other type returns null.
	 */
	@Override
	public synchronized MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS mn)
	{
		switch (mn.type)
		{
			case Default:
			{
				return updateNotifications2(mn, mn.type, null);
			}
			
			case Group:
			{
				return updateNotifications2(mn, mn.type, mn.gid);
			}
			
			case Contact:
			{
				return updateNotifications2(mn, mn.type, mn.rMobile);
			}
			
			default:
			{
				break;
			}
		}
		
		return null;
	}
	
	@Override
	public synchronized void updatePermissions()
	{
		// Storage, audio and contacts permissions are each re-checked only until first seen
		// granted. Once audio is granted, an existing recorder is reopened.
		if(!sdkStarted)
		{
			if(PermissionUtils.isGranted(PermissionUtils.PermissionType.WRITE_EXTERNAL_STORAGE))
			{
				refreshStoragePermission();
			}
		}
		
		if(!audioPermission)
		{
			if(PermissionUtils.isGranted(PermissionUtils.PermissionType.RECORD_AUDIO))
			{
				audioPermission = true;
				
				if(audioRecorder != null) audioRecorder.reopen();
			}
		}
		
		if(!initialized2)
		{
			if(PermissionUtils.isGranted(PermissionUtils.PermissionType.READ_CONTACTS))
			{
				initialized2 = true;
			}
		}
	}
	
	/**
	 * The local privacy settings are updated before sending, so they change even if the send
	 * fails.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY mp)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		
		if(mp == null || !mp.isValid()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		session.privacySettings.set(mp);
		
		return MocaMessageBuilder.sendPrivacySettings(mp);
	}
	
	/**
	 * A broadcaster value containing "delete" routes to deletion and ignores type and addresses. A
	 * null broadcaster throws NullPointerException.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE updateRecording(String type, String recordId, String broadcaster, String addresses)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		if(broadcaster.contains("delete"))
		{
			return MocaMessageBuilder.deleteRecording(recordId);
		}
		else
		{
			return MocaMessageBuilder.sendRecordingUpdate(type, recordId, broadcaster, addresses);
		}
	}
	
	@Override
	public synchronized MOCA_STATUS_CODE updateViewCountForMyStatus(String id)
	{
		if(state != MOCA_STATE.MOCA_STATE_ACTIVATED || !session.isLoggedIn()) return MOCA_STATUS_CODE.MOCA_STATUS_INVALIDSTATE;
		if(TextUtils.isEmpty(id)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
		
		return MocaMessageBuilder.getMyStatusUpdate(id);
	}
}
