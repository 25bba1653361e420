package com.pelvino.tritonsdk;


/**
 * Every native method binds by name and parameter types to a symbol in the native library.
 * Renaming a method, changing its parameters, or moving the class to another package breaks that
 * link. The call then fails with UnsatisfiedLinkError at run time rather than at compile time.
 */
final class MocaSDKInterface {

	protected MocaSDKInterface()
	{

	}

	/**
	 * Destructor.
	 */
	protected native void Destructor();
	
	
	/**
	 * HandleHTTPResponse.
	 */
	protected native boolean HandleHTTPResponse(String resCmd, String res);
	
	
	/**
	 * Initalize the sdk.
	 */
	protected native boolean Init(Object context);
	

	/**
	 * Called to activate SDK
	 * @param none.
	 * @see - Called from java to c++.
	 */
	protected native boolean Activate();

	/**
	 * Called to deactivate SDK
	 * @param none.
	 * @see - Called from java to c++.
	 */
    protected native boolean Deactivate();

    /**
	 * For unlocking the sdk
	 * @param key a string
	 * @see - Called from java to c++
	 */
    protected native boolean UnlockSDK(String key);

	/**
	 * For Registering sdk with provided server details
	 * 
	 * @see - Called from java to c++.
	 */
	protected native boolean Register(String localName, String username, String password, String realm, String transport);

	/**
	 * For setting dns server
	 * 
	 * @param servers - dns server address needs to be pass.
	 * @see - Called from java to c++.
	 */
	protected native boolean SetDnsServers(String servers);
	

	/**
	 * Instance native method. Its symbol signature is fixed by the parameter list (int, String,
	 * boolean), so the Java and native declarations must change together.
	 */
	protected native boolean SendViaTemplate(final int msgid, final String msg, final boolean add_tag);
	/**
	 * For unregistering an account and setting as guest user
	 * 
	 * @param guestuserId - guest user id.
	 * @see - Called from java to c++.
	 */
	protected native boolean UnRegisterAccount(String guestuserId);
	
	

	/**
	 * Method to JNI interface for updating cert validation configuration.
	 */
	protected native boolean  UpdateCertValidation(final boolean customCertValidationRequired, final String customCertValidationExpression);
	
	
	/**
	 * Posts an operation with its data to the native layer.
	 */
	protected native boolean PostToJniMsg(int OpId, String OpData);	
	
	/**
	 * Passing Local & Native, Audio & Video interface object to C++
	 */		
	protected native void SetInterfaceObjects(Object obj, Object prev, Object videoprev);	

	/**
	 * Called for cc remote uri answering.
	 * 
	 * @parm remoteUri , sdp string
	 * @see - Called from java to c++.
	 */
	protected native boolean CallAccept(String call_id, String remoteUri, boolean isVideoCall, String sdpOffer, String j_exten_hdr);

	/**
	 * Called for cc remote uri rejecting.
	 * 
	 * @parm call_id, remoteUri, details
	 * @see - Called from java to c++.
	 */
	protected native boolean CallReject(String call_id, String remoteUri, String details);

	/**
	 * Called for cc remote uri outgoing call.
	 * 
	 * @parm remoteUri,sdp offer.
	 * @see - Called from java to c++.
	 */
	protected native boolean CallStart(String call_id, String remoteUri, boolean isVideoCall, String sdpOffer, String phnno);
	
	/**
	 * Called when incoming call ringing timer starts
	 * 
	 * @parm call_id, duration
	 * @see - Called from java to c++.
	 */
	protected native boolean CallTimeoutReset(String call_id, int duration);
	
	
	/**
	 * Called for cc remote uri hold and unhold.
	 * 
	 * @parm remoteUri, holdoption.
	 * @see - Called from java to c++.
	 */	
	protected native boolean CallHold(String call_id, boolean order);


	/**
	 * Called to turn mute on or off for incoming and outgoing call from SDK.
	 * 
	 * @parm remoteUri, onoff
	 * @see - Called from java to c++.
	 */	
    protected native boolean CallMute(String call_id, boolean onoff);

    /**
	 * Called to notify add or remove video.
	 * 
	 * @parm remoteUri, onoff
	 * @see - Called from java to c++.
	 */	
    protected native boolean CallAddRemoveVideo(String call_id, boolean onoff);
	
    /**
	 * Called to send a DTMF digit on the call.
	 * 
	 * @parm call_id, digit
	 * @see - Called from java to c++.
	 */		
	protected native boolean CallDTMF(String call_id, char digit);
	
	
    /**
	 * Called to end the call.
	 * 
	 * @parm call_id, remoteUrl
	 * @see - Called from java to c++.
	 */
	protected native boolean CallEnd(String call_id, String remoteUrl);	
	
	/**
	 * Called when remote uri ringing is starting on to SDK.
	 * 
	 * @parm call-id and remoteUri
	 * @see - Called from java to c++.
	 */
	protected native boolean CallPreRequest(String call_id, String remoteUri, boolean isVideoCall);
	
	/**
	 * Called to change the video quality.
	 * 
	 * @see - Called from java to c++.
	 */
	protected native boolean SetVideoQuality(String conf_id);

    /**
	 * Called to pause or resume video on the call.
	 * @parm call id.
	 * @see - Called from java to c++.
	 */
	protected native boolean PauseVideo(String call_id, boolean pause);
	
	
    /**
	 * Called to drop video from the conference.
	 * @parm call id.
	 * @see - Called from java to c++.
	 */
    protected native boolean ConferenceDropVideo(String call_id);
	
	
    /**
	 * Called to add video to the conference.
	 * @parm call id.
	 * @see - Called from java to c++.
	 */
    protected native boolean ConferenceAddVideo(String call_id);	
	/**
	 * For uploading a file
	 * 
	 * @see - Called from java to c++.
	 */
	protected native boolean UploadFile(String base_url, String resourcename, String resource_info, String resource, String auth_username, String auth_token, String selfie);
	
	/**
	 * For uploading documents
	 * 
	 * @see - Called from java to c++.
	 */
	protected native boolean UploadDocs(String resourcename, String resource_path, String resource_info, String mimetype, String auth_username, String auth_token, String call_id, String group_id);
	
	
    /**
	 * Holds the conference.
	 * 
	 * @see - Called from java to c++.
	 * 
	 */
	
	protected native boolean ConferenceHold(String confRef_id);
    
	/**
	 * Resumes the held conference.
	 * 
	 * @see - Called from java to c++.
	 * 
	 */
	
	protected native boolean ConferenceUnHold(String confRef_id);
	
	/**
	 * Creating conference.
	 * 
	 * @see - Called from java to c++.
	 * @type - application to SDK
	 */	
	protected native boolean ConferenceStart(String confRef_id, String roomName, boolean isAudioConf,boolean isModerator);
	
	/**
	 * Join - conference.
	 * 
	 * @parm call_id,and if it is audio_conf
	 * @see - Called from java to c++.
	 * @type - application to SDK
	 */		
	protected native boolean ConferenceJoin(String conference_id, boolean isAudioConf);
	

	/**
	 * The Java booleans reach native code as jboolean in the declared order. Reordering
	 * isAudioConf, videoOn and isModerator without changing the native side swaps their meanings
	 * silently.
	 */
	protected native boolean JoinScheduleConference(String rec_id, boolean isAudioConf, boolean videoOn,boolean isModerator, String confName);
	
	
	/**
	 * The native side receives dropAll and endCall positionally. Both are booleans, so swapping
	 * them compiles cleanly on either side.
	 */
	protected native boolean ConferenceEnd(String confRefno,boolean dropAll,boolean endCall);
	
	
    /**
	 * Rejecting conference.
	 * 
	 * @see - Called from java to c++.
	 * @type - application to SDK
	 */		
	protected native boolean ConferenceReject(String confName, String confUri, String details);
	
	/**
	 * Muting or unmuting conference.
	 * 
	 * @see - Called from java to c++.
	 * @type - application to SDK
	 */		
	protected native boolean ConferenceMute(String confName, boolean isMute);

	/**
	 * Adding party to the conference.
	 * 
	 * @parm conf_id, call_id
	 * @see - Called from java to c++.
	 * @type - application to SDK
	 */			
	protected native boolean AddPartyToConf(String conf_id, String call_id, boolean isAudio);
	
    /**
	 * Removing party to the conference.
	 * 
	 * @parm conference id and call_id,isWithCall.
	 * @see - Called from java to c++.
	 * @type - application to SDK
	 */		
	protected native boolean RemoveParty(String conference_id, String call_id, boolean isWithCall);
	
	
	/**
	 * The method name is part of the native symbol. Correcting its spelling here alone breaks the
	 * binding.
	 */
	protected native boolean DirectlySendXmlMessagae(String cmdXml, boolean direct_sendmsg);

	
	/**
	 * Returns a Java String built by native code. The result can be null if the native side
	 * returns no object.
	 */
	protected native String GenerateKeyForDB(String url, String token);
	
	
	/**
	 * Binds to a native symbol taking (String, boolean). The status flag is passed through as a
	 * jboolean.
	 */
	protected native boolean StarredMessage(String message_id, boolean status);


	/**
	 * Native method taking only a boolean status. Its symbol must match this exact signature.
	 */
	protected native boolean MonitorNetwork(boolean status);	
	
	
	/**
	 * Static native method. It receives the class rather than an instance, so it can be called
	 * without a MocaSDKInterface object. Making it an instance method changes the native signature
	 * it binds to.
	 */
	protected native static String PushNotificationData2(String data, String param);

}
