/*
 * Single callback delivering a request's success flag, status, text and headers.
 */
package com.pelvino.tritonsdk;

interface StatusCallback {

	// status callback interface
	void onStatus(HttpRequest request, boolean success, int status, String text, String headers);
}
