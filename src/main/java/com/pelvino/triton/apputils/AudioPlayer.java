/*
 * Plays one audio file into a bound play icon, seek bar and time label, keeping the speakerphone
 * forced on while sound plays and restoring its earlier state afterwards. bind must run before any
 * other call, because the views are used without null checks. startPlayback builds and starts a
 * MediaPlayer. progressUpdater then refreshes the label and seek bar, in whole seconds, every 500
 * ms, and user drags on the seek bar move the player. pausePlayback, onCompletion and
 * releasePlayer stop the updates and put the speaker back, all through one Handler.
 */
package com.pelvino.triton.apputils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.CallManager;
import com.pelvino.tritonsdk.Moca;

public class AudioPlayer implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "s";
    private String key;
    private MediaPlayer mediaPlayer;
    private ImageView playIcon;
    private SeekBar seekBar;
    private TextView timeView;
    private String filePath = "";
    /**
     * Speaker state captured before playback forced it on; restoreSpeaker writes it back.
     */
    private boolean speakerWasOn = false;
    private int itemId = -1;
    /**
     * The no-argument Handler uses the constructing thread's Looper, so the object must be built
     * on a thread that has one, and all posted work runs there.
     */
    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null)
                return;

            // A ringing call pauses playback and ends polling until playback is started or resumed
            // again.
            if (CallStateListener.isCallRinging(false)) {
                pausePlayback();
                handler.removeCallbacks(progressUpdater);
                return;
            }

            // Re-applied on every tick so the speaker stays on for the whole of playback.
            CallManager.ensureSpeakerphone();

            timeView.setText(MediaStorage.formatDuration(mediaPlayer.getCurrentPosition()));
            // Seek bar units are seconds: a position of 12,750 ms gives progress 12.
            seekBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);
            // Clearing before reposting keeps at most one pending update, even if run was also
            // scheduled from elsewhere.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(this, 500);
        }
    };
    private void initSeekListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer != null) {
                    // Only user drags seek; setProgress calls from progressUpdater report fromUser
                    // false and so never feed back into the player. Progress 42 seeks to 42,000
                    // ms.
                    if (fromUser) {
                        mediaPlayer.seekTo(progress * 1000);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion takes the full release path, so after a track ends the player is null and
        // togglePlayback does nothing until startPlayback runs again.
        releasePlayer();
    }
    private void restoreSpeaker() {
        Moca instance = Moca.instance();
        instance.setSpeakerphoneOn(speakerWasOn);
    }

    /**
     * Builds a new player on each call. The speaker state is saved before ensureSpeakerphone so
     * restoreSpeaker can put it back. Any failure is logged and leaves no player.
     */
    public void startPlayback() {
        try {
            // Read before the old player is released: when restarting during playback the speaker
            // is already forced on, so re-reading it would save the forced state instead of the
            // earlier one.
            boolean wasPlaying = isPlaying();
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);

            Moca instance = Moca.instance();
            if (!wasPlaying)
                speakerWasOn = instance.isSpeakerphoneOn();

            CallManager.ensureSpeakerphone();

            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
            playIcon.setImageResource(android.R.drawable.ic_media_pause);

            // Duration in milliseconds cut to whole seconds to match the seek bar, e.g. 65,400 ms
            // gives a maximum of 65.
            int duration = mediaPlayer.getDuration();
            duration /= 1000;
            seekBar.setMax(duration);
            // First refresh after one second; progressUpdater then repeats every 500 ms.
            handler.postDelayed(progressUpdater, 1000);

        }
        catch (Exception e) {
            Log.e(TAG, "Playback failed", e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void bind(ImageView playIcon, SeekBar seekBar, TextView timeView, String path, int itemId, String key) {
        this.playIcon = playIcon;
        this.seekBar = seekBar;
        this.timeView = timeView;
        this.filePath = path;
        this.itemId = itemId;
        this.key = key;
        initSeekListener();
    }
    /**
     * Needs filePath equal to path and the bound key equal to the itemId argument; an empty itemId
     * always fails, and after releasePlayer clears filePath no non-empty path matches.
     */
    public boolean matches(String path, String itemId) {
        boolean retVal = true;

        if (filePath == null || TextUtils.isEmpty(itemId))
            retVal = false;
        else if (!filePath.equals(path))
            retVal = false;
        else if (!this.key.equals(itemId))
            retVal = false;

        return retVal;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void togglePlayback() {
        // Does nothing while a call is ringing or active.
        if (CallStateListener.isCallRinging(true) || CallStateListener.isCallActive(true))
            return;
        if (mediaPlayer == null)
            return;

        playIcon.setImageResource(android.R.drawable.ic_media_pause);
        // A paused player resumes from its current position after saving the speaker state afresh;
        // a playing one goes through startPlayback, which builds a new player from the file's
        // start.
        if (!mediaPlayer.isPlaying()) {
            Moca instance = Moca.instance();
            speakerWasOn = instance.isSpeakerphoneOn();
            CallManager.ensureSpeakerphone();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);
        }
        else {
            startPlayback();
        }
    }

    /**
     * Pauses, remembers the position, and 10 ms later seeks back to it, resumes and re-syncs the
     * seek bar and polling.
     */
    public void restartAtPosition() {
        if (mediaPlayer == null)
            return;

        mediaPlayer.pause();
        playIcon.setImageResource(android.R.drawable.ic_media_pause);
        final int position = mediaPlayer.getCurrentPosition();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mediaPlayer.seekTo(position);
                CallManager.ensureSpeakerphone();
                mediaPlayer.start();
                seekBar.setProgress(position / 1000);
                int duration = mediaPlayer.getDuration();
                duration /= 1000;
                seekBar.setMax(duration);
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 1000);
                mediaPlayer.setOnCompletionListener(AudioPlayer.this);
            }
        }, 10);
    }

    public void pausePlayback() {
        if (mediaPlayer == null)
            return;

        playIcon.setImageResource(android.R.drawable.ic_media_play);
        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
        // Pausing hands the speaker back to its saved state.
        restoreSpeaker();
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            // Clearing the path makes matches fail for the old item, so bind must supply a path
            // again before replaying.
            filePath = "";
            // Duration and seek range are read before stop and release, leaving the label showing
            // the full length and the bar at zero.
            timeView.setText(MediaStorage.formatDuration(mediaPlayer.getDuration()));
            seekBar.setMax(mediaPlayer.getDuration() / 1000);
            mediaPlayer.stop();
            seekBar.setProgress(0);
            playIcon.setImageResource(android.R.drawable.ic_media_play);
            restoreSpeaker();
            handler.removeCallbacks(progressUpdater);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The player exists from construction, so the null checks fail only after releasePlayer or a
     * failed startPlayback.
     */
    public AudioPlayer() {
        mediaPlayer = new MediaPlayer();
    }
}
