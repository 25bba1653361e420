/*
 * Holds one contact's data, built either from a stored contact record or from a map of string
 * fields. updatePresence merges incoming presence, status and last-seen values and reports whether
 * anything changed. normalize clears an email stored as the text "null".
 */
package com.pelvino.tritonsdk;

import java.util.HashMap;
import java.util.List;

/**
 *  Class representing all mocachat contacts records
 */

public class MOCA_CONTACT {
	protected String key = "";
	public String mobileNo = "", ccode = "", rawMobileNo = "";
	public String displayName = "";
	public String type = "", presence =  "", statusMsg = "", downloadPath = "", photoUri = "";

    protected MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
	public String email = "";
	public String did = "";
	public String extn = "";
	public MocaCommon.RegistrationState state = MocaCommon.RegistrationState.Registered;
	public boolean isDisabled = false, isBlocked = false, isDeleted = false;
	public boolean isAbContact = false;

	public long lastSeenAt = -1;
	public boolean iAmBlocked = false, isMuted = false, isServerContact = true;
    public List<String> groupIds = null;

	public MOCA_CONTACT() {
	}

	/**
	 * Copies the record field by field. The record's state is converted through its ordinal, so
	 * its enum must list constants in the same order as RegistrationState.
	 */
	protected MOCA_CONTACT(ContactModel.ContactRecord rec) {
		mobileNo = rec.rUsername;
		displayName = rec.displayName;
		type = rec.type;

		isBlocked = rec.blocked;
		iAmBlocked = rec.iab;

		presence = rec.presence;
		statusMsg = rec.statusMsg;
		lastSeenAt = rec.lastSeen;

		downloadPath = rec.downloadPath;
		photoUri = rec.picture;
		
		email = rec.email;
		did = rec.did;
		extn = rec.extn;

		setState(rec.state.ordinal());

		isDisabled = rec.disabled;
		isDeleted = rec.deleted;
	    isMuted = rec.isMuted;
	}
	
	/**
	 * Only username, email, display name (decoded), extension and did are set. A missing key gives
	 * null from HashMap.get, which replaces the "" default.
	 */
	protected static MOCA_CONTACT fromMap(HashMap<String, String> map){
		MOCA_CONTACT instance = new MOCA_CONTACT();
		
		instance.mobileNo = map.get("username");
		instance.email = map.get("email");
		
		instance.displayName = ValueParser.decodeText(map.get("displayname"));
		instance.extn = map.get("extension");
		instance.did = map.get("did");		
		
		return instance;
	}
	
	/**
	 * presence and statusMsg change only when both the current and the new value are non-null and
	 * they differ. Returns true if any of the three fields changed.
	 */
	protected boolean updatePresence(String up_status, String up_alert, String up_location) {
		boolean isDirty = false;
		
		if (presence != null && up_status != null && !presence.equals(up_status)) {
			presence = up_status;
			isDirty = true;
		}
		
		//status
		if (statusMsg != null && up_alert != null && !statusMsg.equals(up_alert) ) {
			statusMsg = up_alert;
			isDirty = true;
		}
		
		// The third argument is parsed as the last-seen time, with -1 as the fallback. Any change,
		// including to -1, marks the contact dirty.
		long lastSeen = ValueParser.parseLong(up_location, -1);
		if (lastSeenAt != lastSeen){
			lastSeenAt = lastSeen;
			isDirty = true;
		}

		return isDirty;
	}
	
	public void normalize(){
		if (null != email){
			// Compared without regard to case, so "NULL" is cleared as well.
			if (email.equalsIgnoreCase("null")) email = "";
		}
	}
	
	public void setState(int index){
		// index must lie within RegistrationState.values(), otherwise the array lookup throws
		// ArrayIndexOutOfBoundsException.
		state = MocaCommon.RegistrationState.values()[index];
	}
	
	@Override
	public String toString(){
		String value = "";

		return value;
	}
}
