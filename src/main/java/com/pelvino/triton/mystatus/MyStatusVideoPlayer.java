/*
 * Plays one video file on a given SurfaceView using a single MediaPlayer. loadVideo creates the
 * player when needed, sets the file, attaches the display either at once or when the surface is
 * created, prepares synchronously, then resizes the surface and optionally starts playback once
 * prepared. play, pause and reset do nothing without a player; stop releases it, so the next
 * loadVideo builds a new one. End of playback is passed to the completion listener, which must be
 * set before a video can finish.
 */
package com.pelvino.triton.mystatus;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvino.tritonsdk.AppLogger;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ScreenUtils;

import java.io.File;

public class MyStatusVideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    private static String TAG = "b";
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer = null;
    private PlaybackCompletionListener completionListener = null;
    private SurfaceHolder.Callback surfaceCallback = null;

    MyStatusVideoPlayer(SurfaceView surface) {
        this.surfaceView = surface;
    }

    /**
     * Creates the player only once and registers this object for completion and size events; any
     * exception is swallowed, leaving the player null.
     */
    private void prepareMediaPlayer(){
        try{
            if(mediaPlayer==null){
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
            }
        }catch (Exception e){
        }
    }

    // Fits the surface into the screen while keeping the video's aspect ratio
    public void resizeSurface(){
        // Needs a prepared player. Example: a 1080x1920 screen and a 1920x1080 video give scaleW
        // 0.5625 and scaleH about 1.78, so the width fills at 1080 and the height is 1080 / 1.78,
        // about 607.
        int deviceHeight = ScreenUtils.getScreenSize().height;
        int deviceWidth = ScreenUtils.getScreenSize().width;
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        float viewWidth = (float)deviceWidth;
        float viewHeight = (float)deviceHeight;
        float scaleW = viewWidth / videoWidth;
        float scaleH = viewHeight / videoHeight;
        float aspectRatio = videoWidth / videoHeight;
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // A larger width scale means the height limits the fit, so the height fills the screen and
        // the width follows from the aspect ratio.
        if (scaleW > scaleH) {
            layoutParams.width = (int) (viewHeight * aspectRatio);
            layoutParams.height = deviceHeight;
        } else {
            layoutParams.width = deviceWidth;
            layoutParams.height = (int)(viewWidth / aspectRatio);
        }

        surfaceView.setLayoutParams(layoutParams);

    }

    public void setCompletionListener(PlaybackCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Nothing happens if the path is empty, the file can't be read or there is no surface, and
     * every exception is swallowed. MediaPlayer only accepts a data source in its idle state, so
     * reloading needs reset or stop first.
     */
    public void loadVideo(final String videoPath, final boolean autoPlay) {
        try{
            prepareMediaPlayer();
            if(!TextUtils.isEmpty(videoPath)&& MediaStorage.isReadableFile(new File(videoPath).getPath())&&surfaceView!=null){
                mediaPlayer.setDataSource(videoPath);
                if(surfaceView.getVisibility()==View.GONE){
                    surfaceView.setVisibility(View.VISIBLE);
                }
                // Drops the previous callback so that only one callback attaches the display.
                if(surfaceCallback != null){
                    surfaceView.getHolder().removeCallback(surfaceCallback);
                }
                surfaceCallback = new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        boolean isValidSurface = holder.getSurface().isValid();
                        AppLogger.logMessage(TAG, "surfaceCreated isValidSurface:" + isValidSurface);
                        if(isValidSurface && mediaPlayer != null){
                            mediaPlayer.setDisplay(holder);
                        }
                    }
                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        AppLogger.logMessage(TAG, "surfaceChanged");
                    }
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        AppLogger.logMessage(TAG, "surfaceDestroyed");
                    }
                };
                surfaceView.getHolder().addCallback(surfaceCallback);
                // A surface that already exists gets no surfaceCreated call, so the display is
                // attached directly.
                if(surfaceView.getHolder().getSurface().isValid()){
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                }
                // Registered before prepare so that preparation triggers the resize and the
                // optional autoplay.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        resizeSurface();
                        if(autoPlay) {
                            play();
                        }
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.seekTo(1);
            }
        } catch (Exception ex) {
        }
    }

    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Releases the player and clears the field; play, pause, isPlaying and reset then do nothing
     * until loadVideo runs again.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Unlike stop, keeps the same player instance and returns it to its idle state.
     */
    public void reset() {
        if(mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Always reports true.
        completionListener.onPlaybackComplete(true);
    }

    public interface PlaybackCompletionListener {
        public void onPlaybackComplete(boolean immediate);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }
}
