/*
 * Persists one FileSettings snapshot as XML under the "session" key of a private SharedPreferences
 * file, and getSession returns that text as stored, or "" when nothing has been saved.
 */
package com.pelvino.triton.filepicker;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
	private static final String TAG = "k";
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Context context;

	public SessionStore(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("FilePicker_SharedPreference", 0);
		editor = prefs.edit();
	}

	public String getSession() {
		return prefs.getString("session", "");
	}

	public void saveSession(FileSettings session) {
		editor.putString("session", session.toXml()).commit();
	}
}
