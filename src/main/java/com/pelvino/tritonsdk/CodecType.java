/*
 * Defines twenty package-private codec constants, with NOCODEC at ordinal zero.
 */
package com.pelvino.tritonsdk;

enum CodecType {
	NOCODEC, 
	G729, 
	PCMU, 
	PCMA, 
	ILBC, 
	SPEEX,
	L16, 
	GSMFR, 
	AMRNB, 
	V263, 
	V263P, 
	V264,
	MPEG4, 
	APPSH,
	FTRAN, 
	V261, 
	DSKSH, 
	ASTRM, 
	VSTRM, 
	ALBUM;
}
