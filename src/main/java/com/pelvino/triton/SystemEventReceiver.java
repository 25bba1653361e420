/*
 * Forwards received broadcasts to a listener supplied at construction, without filtering anything
 * itself. createIntentFilter picks the actions. With notifications enabled, it adds screen,
 * headset, connectivity, ringer, locale, location, audio and Bluetooth changes plus the app's
 * notification actions; otherwise it adds only screen off. The call actions are added in both
 * cases. getExtraCharSequence reads a value from RemoteInput results.
 */
package com.pelvino.triton;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

public class SystemEventReceiver extends BroadcastReceiver
{
	private static final String TAG = "d";

	private ReceiverListener listener = null;

	public interface ReceiverListener {
		void onEvent(Context context, Intent intent);
	}

	public SystemEventReceiver(ReceiverListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns an empty string when the intent carries no RemoteInput results.
	 */
	public static CharSequence getExtraCharSequence(Intent intent, String key) {
		Bundle b = RemoteInput.getResultsFromIntent(intent);
		if(b != null) {
			return b.getCharSequence(key);
		}
		return "";
	}

	/**
	 * Only broadcasts whose action matches one added here reach onReceive once the receiver is
	 * registered with this filter.
	 */
	public IntentFilter createIntentFilter(boolean listenNotifications) {
		IntentFilter intentFilter = new IntentFilter();

        if(listenNotifications) {
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
			intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
			intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			// A custom action must equal one of these strings exactly for its broadcast to match.
			intentFilter.addAction("CHATMSGREPLY");
			intentFilter.addAction("MARKASREAD");
			intentFilter.addAction("CLOSE");
			intentFilter.addAction("NOTIFICATIONDISMISS");
		}else{
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		}

		// av call intents
		intentFilter.addAction("AVCALLACCEPT");
		intentFilter.addAction("AVCALLREJECT");
		intentFilter.addAction("AVCALLDISMISS");
		intentFilter.addAction("CALLBACK");

        return intentFilter;
	}

	// Forwards every received broadcast to the listener
	@Override
	public void onReceive(Context context, Intent intent) {
		// The listener is called without a null check, so the constructor must be given a non-null
		// one.
		listener.onEvent(context, intent);
	}
}
