/*
 * Chooses between speakerphone and Bluetooth SCO for call audio through AudioManager. The
 * constructor saves the speakerphone state, mode and voice-call volume. Each route method passes a
 * purpose string and a flag to routeAudio, which sets the mode and speaker or SCO and caches the
 * speaker state it ends with. applyCallAudio reapplies that cached state at a fixed volume, so
 * routing should come first, and setSpeakerOn puts back the saved values.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.media.AudioManager;

final class AudioRouter {
    public static final String tag = "u";
    private AudioManager audioManager;

    private boolean speakerOn = false;
    private boolean speakerOnAtStart;
    private int volumeAtStart;
    private int modeAtStart;

    public AudioRouter(Context ctx) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        saveAudioState();
    }

    /**
     * Trace: "tone" with enable true leaves the mode alone and turns enable off when A2DP or a
     * wired headset is on, so the speaker is not used. "tone" with enable false forces
     * MODE_NORMAL. Any other purpose forces MODE_IN_COMMUNICATION, whatever enable is.
     */
    private void routeAudio(String extra, boolean enable) {

        if(extra.equals("tone") && enable) {

            if(audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn()) {
                enable = false;
            }

        } else {

            int currentAudioMode = audioManager.getMode();
            if ((extra.equals("tone")) && currentAudioMode != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else if (!extra.equals("tone") && currentAudioMode != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }

        speakerOn = audioManager.isSpeakerphoneOn();

        if(enable) {

            if(audioManager.isBluetoothA2dpOn())
                audioManager.setBluetoothScoOn(false);

            if(!speakerOn)
                audioManager.setSpeakerphoneOn(true);

        } else {

            // Disabling while A2DP is on moves audio to Bluetooth SCO and starts the SCO link,
            // rather than only turning the speaker off.
            if(audioManager.isBluetoothA2dpOn()) {

                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();

            } else {

                if(speakerOn)
                    audioManager.setSpeakerphoneOn(false);
            }
        }

        // Read back from AudioManager so the cache holds the state actually in effect, which
        // applyCallAudio later reapplies.
        speakerOn = audioManager.isSpeakerphoneOn();
    }

    private void saveAudioState() {
        speakerOnAtStart = audioManager.isSpeakerphoneOn();
        modeAtStart = audioManager.getMode();
        volumeAtStart = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public void routeToneAudio(boolean hasCall, boolean calling, boolean ringingPreferred) {
        routeAudio("tone", hasCall);
    }

    public void routeNoneAudio(boolean hasCall) {
        routeAudio("none", hasCall);
    }

    public void routeVoiceAudio(boolean enable) {
        routeAudio("voice", enable);
    }

    /**
     * Sets voice-call volume to 70% of its maximum, with the fraction dropped by the int cast: a
     * maximum of 7 gives 4, and a maximum of 15 gives 10. Flags 0 means no volume UI is shown.
     */
    public void applyCallAudio() {

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int newVolume = (int) (maxVolume * 0.7f);

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newVolume, 0);
        audioManager.setSpeakerphoneOn(speakerOn);

        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Both branches end by restoring the voice-call volume saved at construction, which undoes the
     * 70% level set by applyCallAudio.
     */
    public void setSpeakerOn(boolean flag) {

        if(flag) {
            if(!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
        } else if(audioManager.isSpeakerphoneOn() != speakerOnAtStart) {
            audioManager.setSpeakerphoneOn(speakerOnAtStart);
        }

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volumeAtStart, 0);
    }

    public boolean isSpeakerOn() {
        speakerOn = audioManager.isSpeakerphoneOn();
        return speakerOn;
    }

}
