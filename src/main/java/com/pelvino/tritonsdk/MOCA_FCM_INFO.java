package com.pelvino.tritonsdk;

/**
 * One push (FCM) message as the app hands it to Moca.handleFcmMessages.
 */
public class MOCA_FCM_INFO {
	public String fromContactNo;
	public String toContactNo;
	public String type;
	public String payload;
	public long when;
	// what the user already did with the pushed item (e.g. "missed" for a call)
	public String userActionStatus;

	public MOCA_FCM_INFO() {
	}
}
