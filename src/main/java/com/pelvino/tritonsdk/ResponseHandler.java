/*
 * Receives each finished HttpRequest from RequestQueue, moves the work onto MocaImpl.handler and
 * dispatches on the request type. A response counts as OK only for status 200–299. OK bodies are
 * parsed with XmlParser or passed to the SDK interface, and the results go to the session
 * listener, the MocaImplCB listener, the contact table or WorkerQueueThread. GET_ALL_CONTACTS
 * responses also drive a chain through session.pendingUrlTypes, building and queuing the next
 * request each time. After the switch, a broadcast flag queues an init-completed UI notification,
 * and a dataChanged flag refreshes the sync timestamp and saves the profile.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ResponseHandler implements StatusCallback {
	
	private static final String TAG = "ak";

	private MocaImpl session;
	private MocaImplCB listener;
	private final long maxSize = 1024 * 1024;
	private MocaSDKInterface sdkInterface;
	protected ResponseHandler( MocaImpl session, MocaImplCB listener, MocaSDKInterface sdkInterface ) {
		
		this.session = session;
		this.listener = listener;
		this.sdkInterface = sdkInterface;
	}
	
	/**
	 * Builds the params attached to every PendingRequest queued here. Only httptype varies; status
	 * and action are fixed.
	 */
	public HashMap< String, String > createParams( String uitype ) {
		HashMap< String, String > params = new HashMap<>();
		
		params.put( "status", "success" );
		params.put( "httptype", uitype );
		params.put( "action", "fullsync" );
		
		return params;
	}
	
	@Override
	public void onStatus( final HttpRequest request, final boolean success, final int httpStatus, final String httpUrl, final String httpBody ) {
		final ResponseHandler responseHandler = this;
		// Handling runs on the handler's thread, not on the queue thread. An exception there is
		// logged and the response is dropped.
		MocaImpl.handler.post( new Runnable() {
			public void run() {
				try {
					responseHandler.handleResponse( request, success, httpStatus, httpUrl, httpBody );
				} catch( Exception e ) {
					Log.e( TAG, "Failed to handle response", e );
					
				}
			}
		} );
	}

	public void handleResponse( HttpRequest request, boolean success, int httpStatus, String httpUrl, String httpBody ) {
		RequestType reqType = request.type;
		boolean broadcast = false;
		boolean dataChanged = false;
		boolean responseOK = httpStatus >= 200 && httpStatus < 300;
		switch( reqType ) {
		case GET_CUSTOM_PICTURE:
		case GET_GROUP_PICTURE:
			// GET_All_PICTURES responses are not handled here; they fall through to default.
			if( responseOK && !TextUtils.isEmpty( httpBody ) ) {
				MocaImpl.session.lastPictureSync = System.currentTimeMillis();
				LinkedHashMap< String, Object > groups = XmlParser.parseToMap(
					httpBody
				);
				boolean isGroupPic = reqType == RequestType.GET_GROUP_PICTURE;
				Set< String > keys = groups.keySet();
	            HashMap< String, String > customPictures = new HashMap< String, String >();
	            for( String mobileNo : keys ) {
	                Object obj = groups.get( mobileNo );
	                if( obj instanceof LinkedHashMap< ?, ? > ) {
	                    LinkedHashMap<String,Object> attribute =  (LinkedHashMap<String,Object>)obj;

	                    // Each map entry becomes "g"+gid for group pictures or "c"+ctusername for
	                    // custom ones, with picdata as its string value. Entries whose value is
	                    // not a map are skipped.
	                    customPictures.put(

	                        ( isGroupPic ? "g" + attribute.get( "gid" ) : "c" + attribute.get( "ctusername" ) )

	                        , attribute.get( "picdata" ) + "" );
	                }
	            }
	            if( customPictures.size() != 0 ) {
	                listener.addAllCustomPictures(

	                	customPictures

	                );
	            }
			}
			break;
		case NIRVANA_INVITE_PARTIES:
			if( !responseOK ) {
				session.listener.onErrorOccurred(

					"InvitePartyFailed"

				);
			}
			break;
		case GET_ALL_CONTACTS:
			// request the next pending url type; notify completion once none are left
			if( MocaImpl.session.pendingUrlTypes.size() != 0 ) {
				Pair<String,String> nextType = MocaImpl.session.pendingUrlTypes.remove( 0 );
				if( !TextUtils.isEmpty( nextType.second ) ) {
					HttpRequest nextRequest = RequestBuilder.buildRequest(

						RequestType.GET_ALL_CONTACTS, nextType.second, nextType.first

					);
					if( nextRequest != null && !nextRequest.invalid ) {
						nextRequest.extras.put(

							"type", nextType.first

						);
						RequestQueue.getInstance().enqueue(

							nextRequest

						);
					}
				}
			} else {
				broadcast = true;
			}
			if( responseOK ) {
				if( !TextUtils.isEmpty( httpBody ) ) {
					String uiType = request.extras.get( "type" );
					if( TextUtils.isEmpty( uiType ) ) {
						// With no type tag, the body goes to the SDK interface, and this break
						// leaves the outer switch. dataChanged is still true for the steps after
						// it.
						sdkInterface.HandleHTTPResponse("GET_ALL_CONTACTS", httpBody);
						dataChanged = true;
						break;
					}
					MocaSettings.MocaInitUrlType urlType = MocaSettings.MocaInitUrlType.get(

						uiType

					);
					switch( urlType ) {
					case AllContacts :
						WorkerQueueThread.enqueue(
							listener,
							new MocaCommon.PendingRequest(
								-11001
								, MocaCommon.ServerCommand.GET_CONTACTS
								, httpBody 
								, createParams(
									uiType
								)
							)
						);
						// Only AllContacts and the untagged case mark data as changed. The two IM
						// types queue their work without triggering a profile save.
						dataChanged = true;
						break;
					case P2pIms:
						WorkerQueueThread.enqueue(
							listener,
							new MocaCommon.PendingRequest(
								-11004
								, MocaCommon.ServerCommand.GET_IMS
								, httpBody 
								, createParams(
									uiType
								)
							)
						);
						break;
					case GroupIms:
						WorkerQueueThread.enqueue(
							listener,
							new MocaCommon.PendingRequest(
								-11005
								, MocaCommon.ServerCommand.MULTIPLE_GROUP_IMS
								, httpBody 
								, createParams(
									uiType
								)
							)
						);
						break;
					case AllGroupsAndGroupContact :
						String groupsTag = "groups", groupPartyTag = "groupcontacts";
						List< MOCA_GROUP_CONTACT > groups = XmlParser.parseGroupList(
							groupsTag, httpBody
						);
						List< MOCA_GROUP_CONTACT > parties = XmlParser.parseGroupList(
							groupPartyTag, httpBody
						);
						// Each party takes the name of the last group in the list whose groupId
						// matches. Its role becomes owner for the user's own number, moderator
						// when inviteToken contains the session username, and participant
						// otherwise. A party with no matching group keeps its parsed values.
						for( int i = 0; i < parties.size(); i++ ) {
							MOCA_GROUP_CONTACT party = parties.get( i );
							for( int j = groups.size() - 1; j >= 0; j-- ) {
								MOCA_GROUP_CONTACT group = groups.get( j );
								if( group.groupId.equals( party.groupId ) ) {
									party.groupName = group.groupName;
									party.role = MocaImpl.isOwnId(
										party.mobileNo
									)? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER
									: ( party.inviteToken.contains(
										MocaImpl.session.getUsername()
									)? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR
									: MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT );
									break;
								}
							}
						}
						listener.handleGetGroupMsg(
							"addgroupaddparty"
							, parties
							, -1
						);
						break;
					default:
						break;
					}
				}
			}
			break;
		case SYNC_ALL_CONTACTS:
			// A sync that is not OK neither broadcasts nor marks data changed.
			broadcast = responseOK;
			dataChanged = responseOK;
			if( responseOK ) {
				if( !TextUtils.isEmpty( httpBody ) ) {
					sdkInterface.HandleHTTPResponse("SYNC_CONTACTS", httpBody);
				}
			}
			break;
		case GET_CONTACTS_PRESENCE:
			if( responseOK && !TextUtils.isEmpty( httpBody ) ) {
				List< MOCA_CONTACT > updates = XmlParser.parseContacts(
					MocaCommon.ServerCommand.GET_PRESENCE_CONTACTS, httpBody
				);
				// Only contacts already in ContactTable are updated, and only when collectChanges
				// finds differing fields. The contact list is rebuilt after every OK presence
				// response, even when nothing changed.
				for( int i = 0; i < updates.size(); i++ ) {
					MOCA_CONTACT update = updates.get( i );
					ContactModel.ContactRecord contact = ContactTable.getInstance().getContact(
						update.mobileNo
					);
					if( contact != null ) {
						ContentValues values = contact.collectChanges(
							new ContentValues(), update
						);
						if( values.size() != 0 ) {
							ContactTable.getInstance().updateContact( values, update.mobileNo );
						}
					}
				}
				session.buildContactList( false, true );
			}
			break;
		case GET_CONTACTS_LOCATION:
			if( responseOK && !TextUtils.isEmpty( httpBody ) ) {
				// The body is wrapped in a root element before parsing; the recordings body below
				// is parsed without this wrapping.
				String wrappedBody = "<root>" + httpBody + "</root>";
				List< MocaSettings.MOCA_LOCATION > locations = XmlParser.parseLocations(
					MocaCommon.ServerCommand.GET_CONTACTS_LOCATION
					, wrappedBody
				);
				session.listener.onLocations(
					locations
				);
			}
			break;
		case GET_ALL_RECORDINGS:
			if( responseOK && !TextUtils.isEmpty( httpBody ) ) {
				List< MocaSettings.MOCA_RECORDING > recordings = XmlParser.parseRecordings(
					MocaCommon.ServerCommand.GET_ALL_RECORDINGS
					, httpBody
				);
				session.listener.onRecordings(
					recordings
				);
			}
			break;
		case CALL_LOGS:

			if( responseOK && !TextUtils.isEmpty( httpBody ) ) {
				String wrappedBody = "<root>" + httpBody + "</root>";
				List< MocaSettings.MOCA_CALL_LOG > callLogs = XmlParser.parseCallLogs(
					MocaCommon.ServerCommand.HTTP_RESPONSE_PARSER
					, wrappedBody
				);
				session.listener.onCallLogs(
					callLogs
				);
			}
			break;
		case LIST_OF_SPECIAL_DIAL_PLANS:
			if( responseOK && !TextUtils.isEmpty( httpBody ) ) {
				String wrappedBody = "<root>" + httpBody + "</root>";
				List< MocaSettings.SpecialDialPlan > dialPlans = XmlParser.parseDialPlans(
					MocaCommon.ServerCommand.HTTP_RESPONSE_PARSER
					, wrappedBody
				);
				session.listener.onSpecialDialPlans(
					dialPlans
				);
			}
			break;
		case FORGET_PASSWORD:
			if( responseOK && !TextUtils.isEmpty( httpBody ) ) {
				// Any body that contains the substring "success" is reported as true.
				session.listener.onForgetPassword(
					httpBody.contains( "success" )
				);
			}
			break;
		default:
			break;
		}
		// Besides broadcast, a pending requestSelfPic while config.isOn is set also fires the
		// notification. The flag is cleared first so that it fires only once.
		if( broadcast || ( MocaImpl.session.config.isOn && MocaImpl.session.config.requestSelfPic ) ) {
			MocaImpl.session.config.requestSelfPic = false;
			StringBuffer xml = new StringBuffer();
			xml.append( "<uinotify>" );
			xml.append( "</uinotify>" );
			WorkerQueueThread.enqueue(
				this.listener,

				new MocaCommon.PendingRequest(
					-11050
					, MocaCommon.ServerCommand.UI_NOTIFY
					, xml.toString() 
					, createParams(
						"initcompleted"
					)
				)

			);
		}
		if( dataChanged ) {
			// The sync timestamp is refreshed from getSyncTimestamp(true) before the profile is
			// saved, so the saved profile carries the new value.
			MocaImpl.session.setSyncTimestamp( MocaImpl.session.getSyncTimestamp( true ) );
			session.saveProfile();
		}
	}
}
