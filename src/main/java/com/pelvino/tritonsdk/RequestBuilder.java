/*
 * Turns a RequestType plus string arguments into an HttpRequest ready for RequestQueue. Each case
 * reads the target URL from args[0]. Most cases build a form-encoded POST body that ends with the
 * session's username and udid, read from MocaImpl.session. The switch fills the local url, body,
 * headers and extraParams. A shared tail then stamps an id, copies the non-empty parts onto the
 * request and switches off traffic logging.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Date;

final class RequestBuilder {
	public static final String TAG = "ag";

	/**
	 * Every request starts as a GET with an empty URL, body, headers and params. A type with no
	 * case here, such as Last, comes out as a GET to an empty URL that carries only the indexed
	 * args.
	 */
	protected static HttpRequest buildRequest( RequestType type, String... args ) {
		HttpConstants.HttpMethod method = HttpConstants.HttpMethod.GET;
		StringBuffer url = new StringBuffer();
		StringBuffer body = new StringBuffer();
		ContentValues extraParams = new ContentValues();
		ContentValues headers = new ContentValues();
		
		// never assigned: failures while building leave the request partially filled
		String errorMessage = null;
		
		try {
			switch( type ) {
			case None:
				// With no args, None produces an empty URL. Otherwise args[0] is the URL and the
				// later args are written into extraParams, which then become request.params.
				if( args.length != 0 ) {
					url.append( args[ 0 ] );
					for( int i = 1; i < args.length; ) {
						extraParams.put( args[ i++ ], args[ i ] );
					}
				}
				break;
			case FORGET_PASSWORD:
				// args[1] and args[2] are the username and the email. They are appended to the
				// form body exactly as passed.
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;
				body.append( "username=" + args[ 1 ] );
				body.append( "&email=" + args[ 2 ] );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case LIST_OF_SPECIAL_DIAL_PLANS:
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;
				
				// The four list queries that follow differ only in this type value, and each one
				// also sends the session username and udid.
				body.append( "type=specialdialplan" );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case CALL_LOGS:
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;
				
				body.append( "type=calllogs" );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case GET_ALL_RECORDINGS:
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;

				body.append( "type=recording" );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case GET_CONTACTS_LOCATION:
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;

				body.append( "type=location" );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case GET_CONTACTS_PRESENCE:
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;

				body.append( "type=presence" );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case GET_CUSTOM_PICTURE:
			case GET_GROUP_PICTURE:
			case GET_All_PICTURES:
				url.append( args[ 0 ] );
				// The stored picture sync time is shifted to GMT (normalizeGmt) and formatted with
				// ValueParser.defaultFormat. Only custom and group picture requests send it.
				long timestamp = ValueParser.normalizeGmt(
					MocaImpl.session.getPicturesSyncTime(
						true
					)
				);
				String requestTimestamp = ValueParser.defaultFormat.format(
					new Date(
						timestamp
					)
				);
				method = HttpConstants.HttpMethod.POST;

				// Any type other than GET_CUSTOM_PICTURE sends getgrouppic=true, and that includes
				// GET_All_PICTURES. GET_All_PICTURES also leaves out the timestamp, although one
				// is still computed.
				body.append( type == RequestType.GET_CUSTOM_PICTURE ? "getcustompic=true" :  "getgrouppic=true" );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				if( type != RequestType.GET_All_PICTURES ) {
					body.append( "&timestamp=" + requestTimestamp );
				}
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case GET_ALL_CONTACTS:
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;

				// An optional args[1] picks the listing. Args (url, "xyz") give the body
				// type=xyz&username=...&udid=..., while a missing or empty args[1] gives
				// getallcontacts=true&username=...&udid=...
				String contactsType = args.length >= 2 ? args[ 1 ] : null;
				if( !TextUtils.isEmpty( contactsType ) ) {
					body.append( "type=" );
				} else {
					contactsType = "getallcontacts=true";
				}
				body.append( contactsType );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				// The tenant is added only when the session config has isByUser set.
				if( MocaImpl.session.config.isByUser ) {
					body.append( "&tenant=" + MocaImpl.session.getTenant() );
				}
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case SYNC_ALL_CONTACTS:
				url.append( args[ 0 ] );
				// The contacts sync time is normalized in the same way as the picture time, but it
				// is always sent as the timestamp field.
				long timestamp1 = ValueParser.normalizeGmt( MocaImpl.session.getContactsSyncTime( true ) );
				String requestTimestamp1 = ValueParser.defaultFormat.format(
					new Date(
						timestamp1
					)
				);
				method = HttpConstants.HttpMethod.POST;

				// The optional args[1] follows the same rule as in GET_ALL_CONTACTS. The fallback
				// here is synccontacts=true, and no tenant is sent.
				String syncType = args.length >= 2 ? args[ 1 ] : null;
				if( !TextUtils.isEmpty( syncType ) ) {
					body.append( "type=" );
				} else {
					syncType = "synccontacts=true";
				}
				body.append( syncType );
				body.append( "&username=" + MocaImpl.session.getUsername() );
				body.append( "&udid=" + MocaImpl.session.udid );
				body.append( "&timestamp=" + requestTimestamp1 );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			case NIRVANA_INVITE_PARTIES:
				url.append( args[ 0 ] );
				method = HttpConstants.HttpMethod.POST;
				// args[1] is taken as the complete form body and sent unchanged.
				body.append( args[ 1 ] );
				headers.put( "Content-type", "application/x-www-form-urlencoded" );
				break;
			default:
				break;
			}
		} catch( Exception e ) {
		}
		// The id joins the build time in millis, the type name and the URL's hash, for example
		// 1234-CALL_LOGS-<hash of url>. Two builds of the same type and URL in the same
		// millisecond therefore share an id.
		String requestId = ( System.currentTimeMillis() + "-" + type + "-" + url.toString().hashCode() );
		
		HttpRequest request = new HttpRequest( url.toString(), type, method, null );
		request.id = requestId;
		if( !TextUtils.isEmpty( errorMessage ) ) {
			request.invalid = true;
		} else {
			// The raw args are stored on the request whatever its type.
			request.setIndexedParams( args );
			// An empty params or headers set is not assigned, so the request keeps whatever the
			// HttpRequest constructor set.
			if( extraParams.size() != 0 ) {
				request.params = extraParams;
			}
			if( headers.size() != 0 ) {
				request.headers = headers;
			}
			// A payload is set only when a case appended to the body. A POST or PUT that has a
			// body but no Content-type header falls back to application/json.
			if( body.length() != 0 ) {
				request.payload = body.toString();
				if( ( method == HttpConstants.HttpMethod.POST || method == HttpConstants.HttpMethod.PUT ) && TextUtils.isEmpty( request.headers.getAsString( "Content-type" ) ) ) {
					request.headers.put( "Content-type", "application/json" );
				}
			}
			// Built requests never keep response headers; processRequest copies them only when
			// logTraffic is true.
			request.logTraffic = false;
		}
		return request;
	}
}
