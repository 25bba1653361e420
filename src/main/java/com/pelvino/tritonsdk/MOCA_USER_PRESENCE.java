/*
 * Maps a text presence value onto one of four states, with a caller-chosen default for anything
 * unrecognized.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.Locale;

public enum MOCA_USER_PRESENCE {
	Online, Offline, Away, Busy;

	public static MOCA_USER_PRESENCE getPresence(String presence,
			MOCA_USER_PRESENCE defaultPresence) {
		if (TextUtils.isEmpty(presence))
			return defaultPresence;

		try {
			// Matching ignores case, so "BUSY" gives Busy; null, empty or unknown text returns
			// defaultPresence.
			switch (presence.toLowerCase(Locale.ROOT)) {
			case "online":
				return Online;
			case "offline":
				return Offline;
			case "away":
				return Away;
			case "busy":
				return Busy;
			}

		} catch (Exception ignore) {
			// Do nothing
		}

		return defaultPresence;
	}
}
