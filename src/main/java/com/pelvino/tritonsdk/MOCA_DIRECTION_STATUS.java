package com.pelvino.tritonsdk;

/**
 * Delivery state of a message or status post, from queued on this device to read by the peer.
 * Stored in the local database by ordinal.
 */
public enum MOCA_DIRECTION_STATUS {
	None,
	Queued,
	Sending,
	Sent,
	Delivered,
	Received,
	Read,
	UiFailed,
	UiCancelled
}
