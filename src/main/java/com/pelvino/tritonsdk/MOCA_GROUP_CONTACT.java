/*
 * Holds either one member of a group or one group as a whole, depending on which record it is
 * built from. A member record fills the role and history flag. A group record fills the name,
 * flags, picture and creation time, and puts the owner in mobileNo.
 */
package com.pelvino.tritonsdk;

/**
 * Class representing all mocachat group records
 */

public class MOCA_GROUP_CONTACT {
	public String mobileNo = "", groupId = "", groupName = "", picturePath = "";
	public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
	public boolean isEnabled = true, isDeleted = false, historyOn = false;
	public long createdAt = -1;
	
	protected String ownerMobile = "", inviteToken = "", groupKey = "";

	public MOCA_GROUP_CONTACT() {
	}

	public MOCA_GROUP_CONTACT(ContactModel.GroupMemberRecord groupMemberRec) {
		mobileNo = groupMemberRec.rUsername;
		groupId = groupMemberRec.gid;
		historyOn = groupMemberRec.historyOn;
		setRole(groupMemberRec.role);
	}

	public MOCA_GROUP_CONTACT(ContactModel.GroupRecord groupRec) {
		mobileNo = groupRec.owner;
		groupId = groupRec.gid;
		groupName = groupRec.name;
		isEnabled = groupRec.isEnabled;
		isDeleted = groupRec.isDeleted;
		picturePath = groupRec.picUrl;
		createdAt = groupRec.createdAt;
	}

	public void setRole(int value) {
		// -1 maps to participant. Any other value indexes MOCA_GROUP_ROLE.values(): 0 is owner, 1
		// is moderator, 2 is participant. Anything else throws.
		role = (value != -1) ? (MOCA_GROUP_ROLE.values()[value]) : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
	}

	@Override
	public String toString() {
		String value = "";

		return value;
	}
}
