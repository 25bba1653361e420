package com.pelvino.triton.apputils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;

/**
 * Singleton that keeps a queue of SoundClips plus one current clip. Starting playback stops the
 * current clip first. Vibration pulses are scheduled on a Handler.
 */
public class AudioPlaybackManager {

    protected static final String TAG = "ai";

    private static AudioPlaybackManager instance;

    private final ArrayList<SoundClip> queue = new ArrayList<SoundClip>();
    /**
     * The no-argument Handler binds to the looper of the thread that first builds the instance, so
     * the delayed vibration pulses run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Each pulse vibrates for 2000 ms. vibratePattern posts pulses 3000 ms apart, which leaves a 1
     * s pause between them.
     */
    private Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            Vibrator v = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(2000);
        }
    };

    private SoundClip current = null;





    /**
     * With a silent ringer nothing plays. With vibrate, the clip only may vibrate and is never
     * played. In any other mode the clip plays and the speakerphone is set from is_quiet and the
     * session state.
     */
    private void startPlayback(SoundClip sound_to_start, String sound_name, String category, boolean is_quiet){

        // stop any currently playing sound
        if(current != null){
            current.stop();
            current = null;
        }

        if(sound_to_start != null){

            switch (getRingerMode2()){
                case AudioManager.RINGER_MODE_SILENT:{
                    break;
                }
                case AudioManager.RINGER_MODE_VIBRATE:{

                    // vibrate if necessary
                    if(sound_to_start.active == true && shouldVibrate(category) != false && !is_quiet){
                        vibratePattern();
                    }
                    break;
                }
                default:{
                    sound_to_start.active = true;
                    if(sound_to_start.active == true && shouldVibrate(category) != false && !is_quiet){
                        vibratePattern();
                    }
                    // start playing the sound

                    sound_to_start.play();
                    current = sound_to_start;
                    // With no active session for this sound name, speaker follows !is_quiet. With
                    // an active session it also needs the visible session's speakerOn.
                    boolean is_speakerphone_on = false;
                    boolean isSessionActive = ChatManager.getInstance().isSessionActive(sound_name);

                    if(!isSessionActive){
                        is_speakerphone_on = !is_quiet;
                    }else{
                        ChatData.CallSession visibleSession = ChatManager.getInstance().getVisibleSession();
                        is_speakerphone_on = !is_quiet && visibleSession.isSpeakerOn;
                    }

                    Moca.instance().setSpeakerphoneOn(is_speakerphone_on);

                    break;
                }
            }//swtich getRingerMode
        }
    }

    /**
     * Returns false when there is no vibrator, and for category "lobby" in any letter case.
     * category must be non-null. Returns true in vibrate mode, or in an audible mode when
     * VIBRATE_WHEN_RINGING is 1.
     */
    public static boolean shouldVibrate(String category) {

        Vibrator v = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) {
            return false;
        }

        if(category.equalsIgnoreCase("lobby"))
            return false;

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


    // Singleton class.
    private AudioPlaybackManager(){


    }

    /**
     * Lazy creation without locking, so first use must come from a single thread.
     */
    public static AudioPlaybackManager getInstance(){

        if(instance == null) {
            instance = new AudioPlaybackManager();
        }

        return instance;
    }

    /**
     * Pending pulses are cleared first so repeated calls do not stack. Ten pulses start at 0,
     * 3000, …, 27000 ms, and the last one ends at 29 s.
     */
    private void vibratePattern() {

        handler.removeCallbacks(vibrateRunnable);

        // The empty category means the "lobby" exclusion never applies here.
        if (shouldVibrate("")) {
            for (int i = 0; i < 10; i++) {
                handler.postDelayed(vibrateRunnable, i * 3000);
            }
        }
    }

    /**
     * Cancels pending pulses and restarts the pattern only while some queued clip is still marked
     * active.
     */
    private void vibrateIfPlaying(){
        handler.removeCallbacks(vibrateRunnable);

        if (queue.size() > 0 && shouldVibrate("")) {
            synchronized (queue){
                // search for a sound in the queue that is marked as playing. If we fail to find one, then we need to cancel the vibration
                for (SoundClip sound : queue) {
                    if(sound.active){
                        vibratePattern();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the current AudioManager ringer mode on every call, with no caching.
     */
    public int getRingerMode2(){

        AudioManager audioManager = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);

        return audioManager.getRingerMode();
    }

    // Stops and removes queued sounds with this key (in every category when it contains "all"),
    // then restarts the current sound if it is still queued.
    public void stopSound(String sound_name, String category) {


        synchronized (queue) {

            if(queue.size() > 0) {

                SoundClip sound = null;
                // contains() is a substring test, so a category such as "callend" also takes the
                // remove-all branch. In either branch the current clip is stopped only when its
                // category equals the given one exactly, ignoring case.
                if(!category.contains("all")){
                    for (int i = 0; i < queue.size(); i++) {

                        sound = queue.get(i);

                        // Key comparison is case-sensitive and category comparison is not. Only
                        // the first match is removed, so duplicates of the same key stay queued.
                        if (sound.key.equals(sound_name) && sound.category.equalsIgnoreCase(category)) {

                            // remove this matching sound
                            sound.stop();
                            queue.remove(sound);
                            break;
                        }
                    }

                }else {
                    // go in reverse order so removals don't shift the items still to be checked
                    for (int i = queue.size() - 1; i >= 0; --i) {
                        sound = queue.get(i);

                        if (sound.key.equals(sound_name)) {
                            sound.stop();
                            queue.remove(sound);
                        }
                    }
                }
                // stop the current sound too if it matches
                if(current != null && current.key.equals(sound_name) && current.category.equalsIgnoreCase(category)){
                    current.stop();
                    current = null;
                }
            }
        }


        vibrateIfPlaying();

        // restart the current sound if it is still queued and no longer playing; a restart
        // would replay it from the start without looping
        SoundClip next_sound = current;

        // current was cleared above when it matched, so a restart happens only for a non-matching
        // current clip. The lookup below matches by key alone and may pick a clip from another
        // category.
        if(next_sound != null && !next_sound.isPlaying()) {

            // make sure this sound is still in the queue
            boolean found_sound = false;
            for(int i = 0; i < queue.size(); i++){

                next_sound = queue.get(i);
                if(next_sound.key.equals(current.key)){

                    // yes, this sound still exists, so play it.
                    found_sound = true;
                    break;
                }
            }

            if(found_sound) {
                // The clip's exclusive flag arrives in startPlayback as is_quiet.
                startPlayback(next_sound, next_sound.key, next_sound.category, next_sound.exclusive);
            }
        }
    }


    /**
     * Every call queues a new clip, even for a key already queued. The clip is played at once
     * unless the ringer is silent or on vibrate.
     */
    public void playSound(String sound_key, String category, boolean is_quiet, boolean is_repeat, int audio_resource, String audio_uri) {
         // create a sound clip object.
        SoundClip sound = new SoundClip(sound_key, category, audio_resource, audio_uri);

        synchronized (queue) {
            // add the new sound clip to the queue
            queue.add(sound);
        }

        startPlayback(sound, sound_key, category, is_quiet);
    }


    /**
     * Returns the key of the first queued clip that is actually playing, or null when none is.
     */
    public String getPlayingSoundName() {

        synchronized (queue) {

            if (queue.size() == 0){
                return null;
            }

            for (SoundClip sound : queue) {
                if(sound.isPlaying()){
                    return sound.key;
                }
            }
        }

        return null;
    }

    /**
     * Only the first clip with a matching key (ignoring case) is checked. A later playing
     * duplicate is not reported.
     */
    public boolean isSoundPlaying(String sound_name){
        synchronized (queue) {
            for (SoundClip sound : queue) {
                if(sound.key.equalsIgnoreCase(sound_name)) {
                    return sound.isPlaying();
                }
            }
        }

        return false;
    }
}
