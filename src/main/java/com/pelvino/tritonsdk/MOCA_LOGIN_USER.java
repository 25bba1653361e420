/*
 * Holds the logged-in user's account data, built from a live user profile or from a stored account
 * record. The two constructors fill different subsets of the fields, and fields the source lacks
 * keep their defaults. setPresence parses a presence value, falling back to Offline.
 */
package com.pelvino.tritonsdk;

/**
 *  Class representing all mocachat login records
 */

public class MOCA_LOGIN_USER {
	public String mobileNo = "", password = "", domain = "", displayName = "", email = "";
	public String deviceName = "";
	public long time = -1;
	public boolean IsActive = false;

	public MocaCommon.RegistrationState state;
	public String statusMsg = "", mapUrl = "", wbUrl = "";
	public String staticMapUrl = "";

	public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;

	public MocaSettings.GuestClient guest = new MocaSettings.GuestClient();

	public boolean meetingRecordingOn, p2pRecordingOn, locationServicesOn;

	public MOCA_LOGIN_USER() {
	}

	/**
	 * Each field is copied from the profile field assigned on its line. state and time are not set
	 * here, so state stays null and time stays -1.
	 */
	protected MOCA_LOGIN_USER(MocaCommon.UserProfile profile) {
		mobileNo = profile.sipAddress;
		password = profile.authUser;
		displayName = profile.email;

		email = profile.department;
		deviceName = profile.phone;

		presence = profile.presence;
		statusMsg = profile.udid;
		IsActive = profile.online;

		mapUrl = profile.mapUrl;
		wbUrl = profile.wbUrl;
		staticMapUrl = profile.staticMapUrl;

		meetingRecordingOn = profile.videoEnabled;
		p2pRecordingOn = profile.autoAnswer;
		locationServicesOn = profile.muted;

		// Guest settings are copied only when the profile's guest client is on. Otherwise the
		// default GuestClient is kept.
		if (profile.guestClient.isOn)
			guest.set(profile.guestClient);
	}

	/**
	 * wbUrl, staticMapUrl, IsActive and the three feature flags are not set here and keep their
	 * defaults.
	 */
	protected MOCA_LOGIN_USER(ContactModel.AccountRecord rec) {
		mobileNo = rec.username;
		password = rec.password;
		displayName = rec.displayName;

		email = rec.email;
		deviceName = rec.deviceName;

		time = rec.time;
		state = rec.state;

		statusMsg = rec.statusMsg;
		presence = rec.presence;

		mapUrl = rec.mapUrl;
	}

	public void setPresence(String value){
		// Parses the value through MOCA_USER_PRESENCE.getPresence, with Offline passed as the
		// fallback.
		presence = MOCA_USER_PRESENCE.getPresence(value, MOCA_USER_PRESENCE.Offline);
	}

	@Override
	public String toString(){
		String value = "";
		return value;
	}
}
