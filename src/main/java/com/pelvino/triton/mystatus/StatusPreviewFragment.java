/*
 * Shows one of the user's statuses full-screen: the entry at position in the shared static
 * statuses list, chosen by the ITEM_POSITION argument. showCurrentStatus picks a GIF view, a
 * zoomable image view or a video surface by status type and file suffix, and builds a fresh
 * MyStatusVideoPlayer each time. Tapping the play button or the video area toggles playback.
 * Pausing the fragment, or a visibility-hint change while it is visible, pauses a displayed video.
 * On completion the player is reset and the same video reloaded so it can play again.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.TouchImageView;
import com.pelvino.triton.apputils.ToastHelper;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class StatusPreviewFragment extends  PageFragment implements View.OnClickListener,MyStatusVideoPlayer.PlaybackCompletionListener {

    private static final String TAG = "i";

    //region LOCAL FIELDS
    private static StatusPreviewFragment instance = null;
    /**
     * Static and shared by every instance, and never filled by this class. Position indexes into
     * it, so it must already hold that entry when the view is built.
     */
    public static List<ChatData.MyStatus> statuses = new ArrayList<>();

    private  View scribbleHolder;

    private GifImageView gifImageView;
    private TouchImageView imageView;
    private SurfaceView videoSurface;
    private RelativeLayout videoContainer;
    private View root;
    private ImageView playButton;
    /**
     * Set on create and resume and cleared on pause; setUserVisibleHint calls Fragment.isVisible()
     * rather than reading this field.
     */
    private boolean isVisible = false;

    private MyStatusVideoPlayer player = null;
    private int position = 0;

    //endregion

    public StatusPreviewFragment() {
        page = ChatData.Screen.MyStatusPreview;
    }

    //region FRAGMENT-LIFE-CYCLE
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // While the fragment is shown, any hint change pauses a displayed video and brings back
        // the play button.
        if(isVisible())
        {
            if(player != null && videoContainer.getVisibility() == View.VISIBLE) {
                playButton.setVisibility(View.VISIBLE);
                player.pause();
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        MyStatusHelper.showAttachMenu(false);

        // A playing video is paused and the play button shown. If the list has no current status,
        // the method returns before doing either.
        if(videoContainer != null && videoContainer.getVisibility() == View.VISIBLE) {

            if(player != null && player.isPlaying()) {
                ChatData.MyStatus status = getCurrentStatus();
                if(status == null)
                    return;

                player.pause();
            }

            playButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.getInstance().togglePanel(false);

        View v = inflater.inflate(R.layout.mystatus_preview_fragment, container, false);
        setInstance(this);
        // Without arguments the index defaults to 1.
        position = getArguments() != null ? getArguments().getInt("ITEM_POSITION") : 1;

        bindViews(v);

        return v;
    }

    //endregion

    public static StatusPreviewFragment getInstance() {
        return instance;
    }

    private void bindViews(View v) {


        imageView = (TouchImageView) v.findViewById(R.id.mprfIvTouchImageView);
        videoSurface = (SurfaceView) v.findViewById(R.id.mprfSvVideoStatus);
        gifImageView = (GifImageView) v.findViewById(R.id.mprfGifIvImageStatus);
        videoContainer = (RelativeLayout) v.findViewById(R.id.mprfRlVideoStatusContainer);
        scribbleHolder = v.findViewById(R.id.mprfRlScribbleHolder);
        root = v.findViewById(R.id.mprfRlRoot);

        playButton = (ImageView) v.findViewById(R.id.mprfIvPlayVideo);

        playButton.setOnClickListener(this);
        videoContainer.setOnClickListener(this);

        // Tags the root view with its index so the index can be read back from the view.
        v.setTag(position);
        showCurrentStatus();
    }

    private void togglePlayback(ImageView playButton)
    {
        // With no player, a toast reports that playback is impossible. Otherwise the button is
        // hidden while playing and shown while paused.
        if(player != null) {
            if (!player.isPlaying()) {
                playButton.setVisibility(View.GONE);
                player.play();
            }
            else {
                playButton.setVisibility(View.VISIBLE);
                player.pause();
            }
        }
        else
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("","Unable to play"), -1);
    }

    public static void setInstance(StatusPreviewFragment instance) {
        StatusPreviewFragment.instance = instance;
    }

    private void showCurrentStatus()
    {
        // Stops and drops any earlier player before a new one is bound to the same surface.
        if(player != null) {
            player.stop();
            player = null;
        }

        // The result is not null-checked, so the list must be non-empty here.
        ChatData.MyStatus status = getCurrentStatus();

        player = new MyStatusVideoPlayer(videoSurface);
        player.setCompletionListener(this);

        imageView.setVisibility(View.GONE);
        gifImageView.setVisibility(View.GONE);

        // Image statuses ending in gif, such as "a.gif", use the GIF view, and others use the
        // touch image view. Videos reveal the container and load into the player. A text status
        // leaves both image views hidden.
        switch (status.type)
        {
            case Image:
                 gifImageView.setVisibility(status.mediaPath.endsWith("gif") ? View.VISIBLE : View.GONE);
                 imageView.setVisibility(!status.mediaPath.endsWith("gif") ? View.VISIBLE : View.GONE);

                 MyStatusHelper.showMediaStatus(status.id,status.mediaPath,imageView,gifImageView);
                break;

            case Video:

                videoContainer.setVisibility(View.VISIBLE);
                player.loadVideo(status.mediaPath,false);
                break;
        }
    }

    @Override
    public void onPlaybackComplete(boolean isPlaying) {

        if(isPlaying) {
            if(playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (player != null) {

                // Reset and reload return the same video to its start, ready for the play button.
                player.reset();
                ChatData.MyStatus status = getCurrentStatus();
                if(status == null)
                    return;

                player.loadVideo(status.mediaPath,false);
            }
        }

    }

    public ChatData.MyStatus getCurrentStatus()
    {
        // Returns null only when the list is empty; a position past the end throws
        // IndexOutOfBoundsException.
        if(statuses.size() > 0)
            return statuses.get(position);
        else
            return null;
    }

    public boolean isVideoPlaying()
    {
        return player != null && player.isPlaying();
    }

    /**
     * After this call, togglePlayback shows the "Unable to play" toast until showCurrentStatus
     * builds a new player.
     */
    public void releasePlayer()
    {
        if(player != null) {
            player.stop();
            player = null;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.mprfIvPlayVideo:
            case R.id.mprfRlVideoStatusContainer:
                togglePlayback(playButton);
                break;

            default:
                break;
        }
    }
}
