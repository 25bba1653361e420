/*
 * Plays one sound, identified by a key and a category, through a MediaPlayer built from a URI, a
 * raw resource or a file path. play picks the source and starts playback. The completion listener
 * either calls play again while looping is set or marks the clip finished. An optional delay stops
 * the clip after that time, and stop turns looping off, releases the player and switches the
 * speakerphone off when no call is active.
 */
package com.pelvino.triton.apputils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvino.triton.CallManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.tritonsdk.Moca;

import java.io.File;

public class SoundClip {

    private final String TAG = getClass().getSimpleName();

    public String key;
    public String category;
    public int resId;
    public String filePath;
    /**
     * Defaults to true, so a clip keeps looping until stop or setLooping(false).
     */
    public boolean looping = true;
    public int delayMs;
    public boolean exclusive = false;
    public boolean active = true;
    private boolean finished = false;
    private MediaPlayer player;
    private Uri uri = null;
    private Handler handler = new Handler();

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Receives playback error and completion events. **/
    public interface PlaybackListener {
        public void onPlaybackEvent(String sound_name, String category, String event_msg);
    }

    private PlaybackListener listener;

    public SoundClip(String key, String category, Uri uri){
        this.key = key;
        this.category = category;
        this.uri = uri;
    }

    public SoundClip(String key, String category, boolean exclusive, int resId, String filePath) {
        this.key = key;
        this.category = category;
        this.exclusive = exclusive;
        this.resId = resId;
        this.filePath = filePath;
    }

    public SoundClip(String key, String category, int resId, String filePath) {
        this(key, category, false, resId, filePath);
    }

    public void setDelaySeconds(int delaySeconds) {
        // Stored in milliseconds, so 5 seconds becomes 5000; a value of 0 or less means no
        // automatic stop.
        delayMs = delaySeconds * 1000;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public boolean play() {
        try {

            // A URI takes precedence; otherwise an empty file path falls back to the resource id,
            // where -1 means no sound and play returns false.
            if (uri != null) {

                player = MediaPlayer.create(MainActivity.getInstance(), uri);

            } else if (TextUtils.isEmpty(filePath)) {

                if (resId == -1) {
                    return false;
                }

                player = MediaPlayer.create(MainActivity.getInstance(), resId);

            } else {
                File checkFile = new File(filePath);

                // A missing or empty file makes play return false without creating a player.
                if (!checkFile.exists() || checkFile.length() == 0) {
                    return false;
                }

                player = MediaPlayer.create(MainActivity.getInstance(), Uri.parse(filePath));
            }

            // The call-end sound also sets the speakerphone from CallManager.audioRoute, turning
            // it on only when the route is 0.
            if (category.equals("callend")){
                Moca.instance().setSpeakerphoneOn(CallManager.audioRoute == 0);
            }

            player.start();
            player.setLooping(looping);
            finished = false;

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    handler.removeCallbacks(replayRunnable);

                    if (listener != null) {
                        listener.onPlaybackEvent(key, category, "onError{what:" + what + ",extra:" + extra + "}");
                    }

                    // Returning false lets MediaPlayer go on to call the completion listener.
                    return false;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {

                    if (player != null) {
                        player.release();
                    }

                    if (listener != null) {
                        listener.onPlaybackEvent(key, category, "onCompletion{loop:" + looping + ",isComplete:" + finished + "}");
                    }

                    // Each restart builds a new player, because the one that just completed was
                    // released above; stop clears looping first so that no restart follows.
                    if (looping) {
                        play();
                    } else {
                        finished = true;
                        handler.removeCallbacks(replayRunnable);
                    }
                }
            });

            // Each play call, restarts included, schedules another stop after delayMs.
            if (delayMs > 0) {
                handler.postDelayed(replayRunnable, delayMs);
            }

        } catch (Exception ignore) {
            return false;

        }

        return true;
    }

    public void stop() {
        try {

            looping = false;

            // A finished clip's player was already released by the completion listener, so it is
            // not touched again.
            if (finished) {
                return;
            }

            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }

            handler.removeCallbacks(replayRunnable);

            if (!CallStateListener.isCallActive(false)){
                Moca.instance().setSpeakerphoneOn(false);
            }

        } catch (Exception ignore) {

        }
    }

    public boolean isPlaying() {
        try {
            // Any exception from the player counts as not playing.
            return !finished && player != null && player.isPlaying();

        } catch (Exception ignore) {
        }

        return false;
    }

    private Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

}
