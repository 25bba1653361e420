/*
 * Runs a repeating vibration pattern for a chosen mode through one shared instance. Each pulse is
 * a two-second vibration posted on a handler, with pulses three seconds apart, and a new request
 * or cancel removes any pulses still pending. Whether to vibrate at all depends on the device
 * having a vibrator and on the current ringer settings.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import com.pelvino.triton.MainActivity;
import com.pelvino.tritonsdk.MocaSettings;

public class VibrationController {

    protected static final String TAG = "am";

    private static VibrationController instance = new VibrationController();
    private Handler handler = new Handler();

    private Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            Vibrator v = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(2000);
        }
    };

    private VibrationController() {

    }

    public static VibrationController getInstance() {
        return instance;
    }

    /**
     * Vibrate ringer mode always allows vibration, and an audible ringer allows it only when the
     * system setting to vibrate when ringing is 1. Silent mode, or a device without a vibrator,
     * returns false.
     */
    private static boolean canVibrateNow() {

        Vibrator device = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

        if (device == null || !device.hasVibrator()) {
            return false;
        }

        AudioManager audioManager = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;

        } else if (ringerMode != AudioManager.RINGER_MODE_SILENT && Settings.System.getInt(MainActivity.getInstance().getApplicationContext().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1) {
            // The ringer is audible; vibrate only when the system asks to vibrate while ringing.
            return true;
        }

        return false;
    }

    public void vibrate2(MocaSettings.MOCA_VIBRATE_MODE mode) {

        // Off mode returns before pending pulses are removed, so a pattern started earlier keeps
        // running.
        if (mode == MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF) {
            return;
        }

        int vibrateRepeat = 0;

        // Pending pulses are cleared before the check below, so a request that cannot vibrate
        // still stops an earlier pattern.
        handler.removeCallbacks(vibrateRunnable);

        if (!canVibrateNow()) {
            return;
        }

        switch (mode) {

            case VIBRATE_MODE_DEFAULT:
                vibrateRepeat = 3;
                break;

            case VIBRATE_MODE_SHORT:
                vibrateRepeat = 1;
                break;

            case VIBRATE_MODE_LONG:
                vibrateRepeat = 5;
                break;
        }

        // For example, default mode posts pulses at 0, 3000 and 6000 ms.
        for (int i = 0; i < vibrateRepeat; i++) {
            handler.postDelayed(vibrateRunnable, i * 3000);
        }
    }

    public void cancel() {
        handler.removeCallbacks(vibrateRunnable);
    }
}
