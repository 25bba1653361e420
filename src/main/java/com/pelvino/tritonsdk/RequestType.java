package com.pelvino.tritonsdk;

/**
 * Lists the request kinds that RequestBuilder, RequestQueue and ResponseHandler switch on. Each
 * kind carries a fixed numeric code in its code field.
 */
enum RequestType {
	None( 0 ),
	GET_ALL_CONTACTS( 1 ),
	SYNC_ALL_CONTACTS( 2 ),
	GET_CUSTOM_PICTURE( 3 ), 
	GET_GROUP_PICTURE( 4 ), 
	GET_All_PICTURES( 5 ), 
	GET_CONTACTS_PRESENCE( 6 ), 
	GET_CONTACTS_LOCATION( 7 ), 
	GET_ALL_RECORDINGS( 8 ), 
	CALL_LOGS( 9 ), 
	LIST_OF_SPECIAL_DIAL_PLANS( 10 ), 
	FORGET_PASSWORD( 101 ), 
	NIRVANA_INVITE_PARTIES ( 1001 ), 
	Last( 10000 );
	public final int code;
	RequestType( int code ) {
		this.code = code;
	}
};
