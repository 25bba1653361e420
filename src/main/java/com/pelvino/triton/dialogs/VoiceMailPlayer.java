/*
 * Plays a voice-mail recording from a URL inside an AlertDialog, with a play/stop button, a seek
 * bar and position and duration labels, using Android's MediaPlayer. The constructor inflates the
 * layout through MainActivity and wires the play button and a dismiss-cleanup listener. load()
 * prepares a player synchronously and can start playback through a button click once the player is
 * prepared. play() switches the Moca speakerphone on and records its earlier state, which stop(),
 * close() and dismissal restore. While playing, progressUpdater reposts itself each second to
 * update the position label and the seek bar.
 */
package com.pelvino.triton.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.VoiceMailFragment;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

public class VoiceMailPlayer {
    private static final String TAG = "n";

    private String sourceName = null;
    private String sourceUrl;

    /**
     * Null when nothing is loaded, after a failed load, or after stop(); play() then reloads from
     * sourceUrl.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Bound to the looper of the thread that constructs the player; progressUpdater runs there.
     */
    private Handler handler = new Handler();

    private ProgressBar progressBar;
    private TextView positionText;
    private TextView durationText;
    private Button playButton;
    private SeekBar seekBar;

    private AlertDialog playerDialog = null;
    private boolean seekEnabled = true;
    /**
     * Speakerphone state captured at the last play start, written back by restoreSpeaker().
     */
    private boolean speakerWasOn = false;

    private final View v;

    /**
     * The seek bar counts whole seconds; for example, a position of 12,345 ms sets progress 12.
     * Removing pending callbacks before reposting keeps only one update chain alive.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (mediaPlayer == null)
                return;
            positionText.setText(MediaStorage.formatDuration(mediaPlayer.getCurrentPosition()));
            seekBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(this, 1000);
        }
    };

    public VoiceMailPlayer() {

        AlertDialog.Builder voiceMailAlert = new AlertDialog.Builder(MainActivity.getInstance());
        v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.voice_mail_player_dialog, null);

        voiceMailAlert.setView(v);
        progressBar = v.findViewById(R.id.vmpdPbPlayProgress);
        seekBar = v.findViewById(R.id.vmpdSbseekAudio);
        positionText = v.findViewById(R.id.vmpdTvPlayDuration);
        durationText = v.findViewById(R.id.vmpdTvEndDuration);
        playButton = v.findViewById(R.id.vmpdBtnPlay);

        playerDialog = voiceMailAlert.create();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: it stops when audio is playing and otherwise plays or
                // reloads.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stop();
                } else {
                    play();
                }
            }
        });

        // Stops the progress updates and releases the player. The speaker is restored only if
        // audio was still playing at dismissal.
        playerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(progressUpdater);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    restoreSpeaker();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            }
        });
    }

    /**
     * With no player loaded it calls load() with autoPlay. The prepared listener then clicks the
     * button, which re-enters here with a loaded player and starts playback.
     */
    private void play() {
        playButton.setBackgroundResource(R.drawable.video_player_stop);
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {

                speakerWasOn = Moca.instance().isSpeakerphoneOn();
                if (!speakerWasOn)
                    Moca.instance().setSpeakerphoneOn(true);
                mediaPlayer.start();
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 1000);
            }
        } else
            load(sourceUrl, true);
    }

    private void restoreSpeaker() {
        Moca.instance().setSpeakerphoneOn(speakerWasOn);
    }

    public View getView() {
        return v;
    }

    /**
     * Releases any previous player first, so only one MediaPlayer is held at a time.
     */
    public void load(String url, final boolean autoPlay) {
        this.sourceUrl = url;
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (percent == 100)
                        progressBar.setVisibility(View.GONE);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (VoiceMailFragment.isVoiceMailVisible())
                        VoiceMailFragment.getInstance().hideProgress();

                    progressBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    // performClick goes through the toggle listener, so playback starts only if
                    // the player is not already playing.
                    if (autoPlay)
                        playButton.performClick();

                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });

            // prepare() blocks until the source is ready; the duration read below depends on it.
            mediaPlayer.prepare();
            // Sets the seek bar range in whole seconds; for example, 95,600 ms gives a maximum of
            // 95.
            int maxSeconds = mediaPlayer.getDuration() / 1000;
            seekBar.setMax(maxSeconds);

            durationText.setText(MediaStorage.formatDuration(mediaPlayer.getDuration()));
        } catch (Exception e) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            progressBar.setVisibility(View.GONE);
            if (VoiceMailFragment.isVoiceMailVisible())
                VoiceMailFragment.getInstance().hideProgress();
        }
    }

    public void setSeekEnabled(boolean seekEnabled) {
        this.seekEnabled = seekEnabled;
        seekBar.setEnabled(this.seekEnabled);
    }

    public void show() {

        if (playerDialog != null)
            playerDialog.show();
    }

    /**
     * Dismissing the dialog also runs the dismiss listener's cleanup.
     */
    public void close() {
        handler.removeCallbacks(progressUpdater);
        if (playerDialog != null) {
            if (playerDialog.isShowing())
                playerDialog.dismiss();
            if (mediaPlayer != null)
                mediaPlayer.stop();
            restoreSpeaker();
        }
    }

    /**
     * Restores the speaker to the state recorded when playback started.
     */
    public void stop() {
        // Does nothing when no player is loaded.
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
        mediaPlayer.release();
        restoreSpeaker();
        // Resets the position label, the seek bar and the button icon to the idle state.
        positionText.setText("00:00");
        seekBar.setProgress(0);
        playButton.setBackgroundResource(android.R.drawable.ic_media_play);
        handler.removeCallbacks(progressUpdater);
        // Clearing the reference makes the next play() reload the source from sourceUrl.
        mediaPlayer = null;
    }
}
