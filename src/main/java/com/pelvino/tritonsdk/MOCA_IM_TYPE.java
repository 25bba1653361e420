package com.pelvino.tritonsdk;

/**
 * Kind of an instant message. Stored in the local database by ordinal; the server only sees
 * "1" for File and "2" for DocShare (XmlParser).
 */
public enum MOCA_IM_TYPE {
	Text,
	Picture,
	Audio,
	Video,
	File,
	DocShare,
	UiInfo,
	UiError
}
