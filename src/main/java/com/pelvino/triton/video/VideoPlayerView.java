/*
 * Plays one audio or video file through a MediaPlayer that draws onto a TextureView, with a seek
 * bar, elapsed and total time labels, a volume bar and a button that switches between the video's
 * own aspect ratio and the display's. attach inflates the controls and creates the player, so it
 * must run before the other calls. play and switchTo post the load to the handler, and
 * startPlayback prepares the media, forces the speakerphone on and starts a progress loop. When
 * the texture is destroyed, the position is kept and needsReload is set, so a new texture or
 * togglePlayPause loads the media again and seeks back.
 */
package com.pelvino.triton.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.CallManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.io.File;
import java.io.IOException;

public class VideoPlayerView implements MediaPlayer.OnCompletionListener,
		TextureView.SurfaceTextureListener,
		SeekBar.OnSeekBarChangeListener {

	private Context context;
	private LinearLayout seekBarHolder;
	private TextView currentDurationView;
	private TextView totalDurationView;
	private TextureView surfaceView;
	private MediaPlayer mediaPlayer;
	private Surface surface;
	private SeekBar progressBar;
	private SeekBar volumeBar;
	private ImageView emptyView;
	private ImageView fullScreenButton;
	private final String TAG = VideoPlayerView.class.getSimpleName();
	private Handler handler = new Handler();
	/**
	 * startPlayback treats true as "media is loaded, seek to savedPosition and start";
	 * togglePlayPause sets it true on pause and false on start, and stop, reload, switchTo and
	 * onCompletion clear it.
	 */
	private boolean playing;
	private boolean needsReload;
	private Uri mediaUri;
	private PlaybackListener listener;
	/**
	 * Milliseconds that the resume branch of startPlayback and reload seek to; it is -1 until a
	 * pause, savePosition or surface loss records one, and onCompletion sets it to 0.
	 */
	private int savedPosition = -1;
	private boolean resumeOnLoad;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Set by pauseOnConfigChange; resume does nothing while it is -1 and sets it back to -1 after
	 * use.
	 */
	private int pausedPosition = -1;
	/**
	 * Static, so a seek set through setPendingSeek before media is loaded is shared by every
	 * instance; startPlayback applies it once after prepare and then clears it.
	 */
	private static int pendingSeek = -1;
	private boolean audioOnly;
	/**
	 * True while the next press of the full-screen button sizes to the display; each press flips
	 * it.
	 */
	private boolean fillScreen = true;

	/**
	 * Speakerphone state from before playback forced it on; speakerphoneSaved stops later starts
	 * from overwriting it until restoreSpeakerphone runs.
	 */
	private boolean speakerphoneState = false;
	private boolean speakerphoneSaved = false;

	public VideoPlayerView(PlaybackListener listener) {
		this.listener = listener;
	}

	public static void setPendingSeek(int time) {
		pendingSeek = time;
	}

	/**
	 * Shows the file's embedded picture in emptyView. With no picture, the current image is kept,
	 * and an exception while reading shows the tinted generic audio icon instead.
	 */
	private void loadCoverArt(String path) {
		try {
			MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
			byte[] art;
			try {
				metaRetriver.setDataSource(path);

				art = metaRetriver.getEmbeddedPicture();
			} finally {
				// Released in finally, so the retriever is freed even when setDataSource throws.
				metaRetriver.release();
			}

			if (art == null)
				return;

			Bitmap songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
			emptyView.setImageBitmap(songImage);
		} catch (Exception e) {
			emptyView.setImageResource(R.drawable.filepicker_audio_icon);
			emptyView.setColorFilter(MainActivity.getTextColor());
		}
	}

	private AlertDialog.Builder errorDialogBuilder = null;

	/**
	 * Hides the video, disables seeking, zeroes both labels and shows an alert naming the file;
	 * one builder is reused across errors.
	 */
	private void showPlaybackError(String filePath) {
		surfaceView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setEnabled(false);
		currentDurationView.setText("0:00");
		totalDurationView.setText("0:00");

		if (errorDialogBuilder == null) {
			errorDialogBuilder = new AlertDialog.Builder(context);
		}

		String mediaName = new File(filePath).getName();
		errorDialogBuilder
				.setTitle(
						LanguageUtils.passThrough
								("D150", "Failed"))
				.setMessage(
						LanguageUtils.passThrough
								("W259", "Unable to play - " + mediaName))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						errorDialogBuilder.setCancelable(true);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	private void resetUi() {
		needsReload = false;
		progressBar.setProgress(0);
		currentDurationView.setText("0:00");
		totalDurationView.setText("0:00");
	}

	private void startPlayback() throws IOException {
		// The speakerphone state is captured only on the first start since the last restore, not
		// while it is still forced on, so that stop and onCompletion can restore it.
		if (!speakerphoneSaved)
			speakerphoneState = Moca.instance().isSpeakerphoneOn();
		speakerphoneSaved = true;

		CallManager.ensureSpeakerphone();

		// Resume branch: the media is still prepared, so it only seeks back to savedPosition and
		// starts.
		if (playing) {
			playing = true;
			progressBar.setEnabled(true);
			mediaPlayer.seekTo(savedPosition);
			mediaPlayer.start();
			handler.postDelayed(progressUpdater, 1000);
		} else {
			if (resumeOnLoad) {
				// The player holds no media here, so it loads again and then seeks to the saved
				// position.
				pendingSeek = savedPosition;
				resumeOnLoad = false;
				// The nested call sees resumeOnLoad false and takes the load branch, which applies
				// pendingSeek.
				startPlayback();
				return;
			} else {
				if (mediaPlayer == null)
					mediaPlayer = new MediaPlayer();

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setSurface(surface);
				// setDataSource needs the player in its idle state, which a new player or reset
				// gives; prepare blocks until the media is ready.
				mediaPlayer.setDataSource(context, mediaUri);
				mediaPlayer.prepare();

				// The seek bar works in whole seconds: a 95,400 ms file gives max 95, and progress
				// is position / 1000.
				int mediaDuration = mediaPlayer.getDuration() / 1000;

				progressBar.setMax(mediaDuration);
				totalDurationView
						.setText(""
								+ MediaStorage.formatDuration(mediaPlayer
										.getDuration()));

				videoWidth = mediaPlayer.getVideoWidth();
				videoHeight = mediaPlayer.getVideoHeight();

				applyTransform();

				// Seek position requested before the media was loaded
				if (pendingSeek != -1) {
					progressBar.setProgress(pendingSeek / 1000);
					mediaPlayer.seekTo(pendingSeek);
					pendingSeek = -1;
				}

				// The progress loop first runs after one second, then reschedules itself every 100
				// ms.
				handler.postDelayed(progressUpdater, 1000);
			}

			mediaPlayer.start();
			progressBar.setEnabled(true);
		}
	}

	// Loads the media again on the reset player and continues from the saved position.
	private void reload() throws IOException {
		mediaPlayer.reset();
		playing = false;
		startPlayback();
		// The seek comes after startPlayback because the load branch honours only pendingSeek, not
		// savedPosition.
		mediaPlayer.seekTo(savedPosition);
	}

	/**
	 * Puts back the state captured before playback and lets the next start capture it again.
	 */
	private void restoreSpeakerphone() {
		Moca.instance().setSpeakerphoneOn(speakerphoneState);
		speakerphoneSaved = false;
	}

	/**
	 * Stops rescheduling once the player is not playing, so a pause or completion ends the loop;
	 * while it runs, it keeps the speakerphone forced on.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (!isMediaPlaying())
				return;

			CallManager.ensureSpeakerphone();

			currentDurationView.setText("" + MediaStorage
					.formatDuration(mediaPlayer.getCurrentPosition()));
			progressBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);
			handler.postDelayed(this, 100);
		}

	};

	/**
	 * play, switchTo, togglePlayPause, resume, handleSurfaceDestroyed and onCompletion call this
	 * without a null check; only stop checks it.
	 */
	public interface PlaybackListener {
		public void onStateChanged(PlaybackState state);
	}

	public enum PlaybackState {
		Play, Pause, Stop, Finish
	}

	public int getHolderHeight() {
		return seekBarHolder.getHeight();
	}

	public void setVolume(int volume) {
		volumeBar.setProgress(volume);
	}

	/**
	 * The maximum is set first, so the default is clamped against the new range.
	 */
	public void setVolumeRange(int volume, int defaultVolume) {
		volumeBar.setMax(volume);
		volumeBar.setProgress(defaultVolume);
	}

	public void attach(Context context, LinearLayout layout) {
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.videoplayer_child, null);
		seekBarHolder = (LinearLayout) view
				.findViewById(R.id.vcLlSeekBarHolder);
		currentDurationView = (TextView) view
				.findViewById(R.id.vpChildTvCurrentDuration);
		totalDurationView = (TextView) view
				.findViewById(R.id.vpChildTvTotalDuration);
		surfaceView = (TextureView) view
				.findViewById(R.id.vpChildSurfaceView);
		fullScreenButton = (ImageView) view
				.findViewById(R.id.vpChildIvFullScreen);
		emptyView = (ImageView) view.findViewById(R.id.vpChildIvEmptyView);
		surfaceView.setSurfaceTextureListener(this);

		// Frees a player left from an earlier attach before a new one is created.
		release();
		mediaPlayer = new MediaPlayer();
		progressBar = (SeekBar) view.findViewById(R.id.vpChildSbVideo);
		volumeBar = (SeekBar) view.findViewById(R.id.vcRlSbVolumeControl);
		mediaPlayer.setOnCompletionListener(this);

		currentDurationView.setTextColor(MainActivity.getTextColor());
		totalDurationView.setTextColor(MainActivity.getTextColor());

		layout.addView(view);

		resetUi();

		progressBar.setOnSeekBarChangeListener(this);
		fullScreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The display's pixel size becomes the target, so applyTransform fits the
				// display's aspect ratio; the other branch restores the video's own size.
				if (fillScreen) {
					DisplayMetrics metrics = VideoPlayerView.this.context.getResources()
							.getDisplayMetrics();
					videoWidth = metrics.widthPixels;
					videoHeight = metrics.heightPixels;
				} else {
					videoWidth = mediaPlayer.getVideoWidth();
					videoHeight = mediaPlayer.getVideoHeight();
				}
				fillScreen = !fillScreen;
				applyTransform();
			}
		});
	}

	/**
	 * Records a position only when the player was running, so resume restarts only what was
	 * playing; exceptions from the player are ignored.
	 */
	public void pauseOnConfigChange(Configuration newConfig) {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				pausedPosition = mediaPlayer.getCurrentPosition();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The work is posted to the handler; if media is already playing, the call toggles it to pause
	 * instead of loading.
	 */
	public void play(String path) {
		if (audioOnly)
			loadCoverArt(path);

		mediaUri = Uri.parse(path);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (!mediaUri.toString().isEmpty()) {
						if (isMediaPlaying()) {
							togglePlayPause();
						} else {
							startPlayback();
							listener.onStateChanged(PlaybackState.Play);
						}
					}
				} catch (Exception e) {
					showPlaybackError(path);
				}
			}

		}, 1);
	}

	public void setAudioOnly(boolean audioOnly) {
		this.audioOnly = audioOnly;

		if (audioOnly) {
			emptyView.setVisibility(View.VISIBLE);
			surfaceView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing without a player; otherwise it resets the player, notifies Stop, disables
	 * seeking and restores the speakerphone.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			playing = false;

			if (listener != null)
				listener.onStateChanged(PlaybackState.Stop);

			progressBar.setProgress(0);
			progressBar.setEnabled(false);
			currentDurationView.setText("0:00");

			restoreSpeakerphone();
		}
	}

	/**
	 * A state of 1 toggles the volume bar; any other value is passed to setVisibility as a View
	 * visibility constant.
	 */
	public void setControlsVisibility(int state) {
		if (state == 1) {
			View view = volumeBar;
			int state2;

			if (view.getVisibility() == View.VISIBLE)
				state2 = View.GONE;
			else
				state2 = View.VISIBLE;

			view.setVisibility(state2);
		} else
			volumeBar.setVisibility(state);
	}

	public void switchTo(String path) {
		mediaUri = Uri.parse(path);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (!mediaUri.toString().isEmpty()) {
						// playing is checked too, because a paused player still holds media, and
						// it must be reset before setDataSource.
						if (mediaPlayer.isPlaying() || playing) {
							mediaPlayer.stop();
							mediaPlayer.reset();
							playing = false;
						}
						startPlayback();
						listener.onStateChanged(PlaybackState.Play);
					}
				} catch (Exception e) {
					showPlaybackError(path);
				}
			}

		}, 100);
	}

	public void setResumeOnLoad(boolean b) {
		resumeOnLoad = b;
	}

	/**
	 * Continues after pauseOnConfigChange. It seeks to pausedPosition only when resumeOnLoad is
	 * set, since a paused player otherwise keeps its position.
	 */
	public void resume() {
		if (pausedPosition == -1)
			return;

		try {
			playing = true;

			if (resumeOnLoad) {
				mediaPlayer.seekTo(pausedPosition);
				resumeOnLoad = false;
			}

			pausedPosition = -1;

			CallManager.ensureSpeakerphone();

			mediaPlayer.start();
			handler.postDelayed(progressUpdater, 100);
			listener.onStateChanged(PlaybackState.Play);
			progressBar.setEnabled(true);
		} catch (Exception e) {
		}
	}

	// Frees the player for good when the view is discarded; only attach makes a new one.
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void refreshVideoSize() {
		if (mediaPlayer != null) {
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();

			applyTransform();
		}
	}

	// Scales the texture to the video's aspect ratio and centres it
	public void applyTransform() {
		int vw = videoWidth;
		int vh = videoHeight;
		int tw = surfaceView.getWidth();
		int th = surfaceView.getHeight();
		int scaledW, scaledH;

		// Example: a 1920x1080 video in a 1080x1920 view gives ratio 0.5625 and heightFit 607;
		// 1920 > 607, so the picture is 1080x607 and moves down (1920-607)/2 = 656 px.
		double ratio = (double) vh / vw;
		int heightFit = (int) (tw * ratio);

		if (th > heightFit) {
			scaledW = tw;
			scaledH = heightFit;
		} else {
			// The height limits here, so the width follows from it: th / ratio.
			scaledW = (int) (th / ratio);
			scaledH = th;
		}

		int translateX = (tw - scaledW) / 2;
		int translateY = (th - scaledH) / 2;

		Matrix matrix = new Matrix();
		surfaceView.getTransform(matrix);

		float scaleX = (float) scaledW / tw;
		float scaleY = (float) scaledH / th;

		// setScale replaces earlier matrix content, so repeated calls don't compound.
		matrix.setScale(scaleX, scaleY);
		matrix.postTranslate(translateX, translateY);
		surfaceView.setTransform(matrix);
	}

	/**
	 * Returns true after pausing and false after starting. With needsReload set, it loads the
	 * media again and seeks to savedPosition before starting; the listener hears the new state
	 * first.
	 */
	public boolean togglePlayPause() throws IOException {
		if (mediaPlayer.isPlaying()) {
			listener.onStateChanged(PlaybackState.Pause);
			mediaPlayer.pause();
			savedPosition = mediaPlayer.getCurrentPosition();
			playing = true;
		} else {
			listener.onStateChanged(PlaybackState.Play);
			if (needsReload) {
				reload();
			}
			handler.postDelayed(progressUpdater, 100);
			mediaPlayer.start();
			playing = false;
		}

		return playing;
	}

	public void savePosition() {
		this.savedPosition = mediaPlayer.getCurrentPosition();
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	/**
	 * If playing, it pauses and keeps the position. If paused with a kept position, it only marks
	 * a reload. Otherwise, it resets the labels and marks nothing.
	 */
	public void handleSurfaceDestroyed() {
		if (isMediaPlaying()) {
			mediaPlayer.pause();
			savedPosition = mediaPlayer.getCurrentPosition();
			playing = true;

			listener.onStateChanged(PlaybackState.Finish);
		} else if (!playing) {
			resetUi();
			return;
		}
		needsReload = true;
	}

	public boolean isMediaPlaying() {
		if (mediaPlayer != null)
			return mediaPlayer.isPlaying();
		else
			return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		listener.onStateChanged(PlaybackState.Finish);
		savedPosition = 0;
		mediaPlayer.stop();
		mediaPlayer.reset();
		playing = false;
		needsReload = true;
		restoreSpeakerphone();
		progressBar.setEnabled(false);
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
		// Only user drags seek, so the update loop setting progress doesn't seek; seconds become
		// milliseconds, e.g. 42 gives 42000.
		if (mediaPlayer != null && fromUser) {
			mediaPlayer.seekTo(progress * 1000);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {

	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// Each texture gets a new Surface, which the load branch of startPlayback hands to the
		// player; a pending reload plays onto it.
		this.surface = new Surface(surface);

		try {
			if (needsReload) {
				reload();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		handleSurfaceDestroyed();
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
}
