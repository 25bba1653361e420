/*
 * Defines the HTTP verbs that RequestBuilder assigns to each built request.
 */
package com.pelvino.tritonsdk;

class HttpConstants {
	
	private static final String TAG = "ah";

	protected enum HttpMethod {
		GET, 
		POST, 
		PUT, 
		DELETE
	}
}
