/*
 * Lists the three group roles and parses a role from its string code.
 */
package com.pelvino.tritonsdk;

public enum MOCA_GROUP_ROLE {
	MOCA_GROUP_ROLE_OWNER,
	MOCA_GROUP_ROLE_MODERATOR, 
	MOCA_GROUP_ROLE_PARTICIPANT;

	public static MOCA_GROUP_ROLE get(String type) {
		MOCA_GROUP_ROLE temp = null;
		
		// "0" gives owner, "1" gives moderator, and any other string gives participant. type must
		// not be null, because a switch on a null String throws NullPointerException.
		switch (type) {
			case "0":
				temp = MOCA_GROUP_ROLE_OWNER;
				break;

			case "1":
				temp = MOCA_GROUP_ROLE_MODERATOR;
				break;
				
			default:
                temp = MOCA_GROUP_ROLE_PARTICIPANT;
				break;
		}
		
		return temp;
	}
}
