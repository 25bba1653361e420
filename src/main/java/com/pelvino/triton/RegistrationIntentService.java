/*
 * Runs on the IntentService worker thread: it fetches the Firebase instance token, gives it to
 * CallManager, subscribes to each topic in TOPICS, and stores whether this succeeded under
 * "sentTokenToServer" in the default shared preferences.
 */
package com.pelvino.triton;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = RegistrationIntentService.class.getSimpleName();
	private static final String[] TOPICS = {"global"};

	public RegistrationIntentService() {
		super(TAG);
	}

	private void sendTokenToServer(String token) {

		Log.v(TAG, "sendRegistrationToServer");

		CallManager.setDeviceToken(token);
	}

	private void subscribeTopics(String token) {

		// Subscription does not use the token; each name in TOPICS is subscribed in turn.
		for (String topic : TOPICS) {

			FirebaseMessaging.getInstance().subscribeToTopic(topic);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {

			String token = FirebaseInstanceId.getInstance().getToken();

			sendTokenToServer(token);

			subscribeTopics(token);

			sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

		} catch (Exception e) {

			// Any exception from fetching, handing off or subscribing stores false, so the flag is
			// true only when every step returned without throwing.
			sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
		}
	}
}
