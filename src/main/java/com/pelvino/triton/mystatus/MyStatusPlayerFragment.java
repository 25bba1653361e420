/*
 * Plays one contact's group of status items full screen, one after another, with a row of progress
 * bars on top and a bottom sheet that holds either the viewer list (own statuses) or a reply box
 * (other people's statuses). setStatusSource picks the group and start position, onCreateView
 * binds the views, and onActivityCreated builds the bars and calls showStatus. showStatus renders
 * one item and starts a CountDownTimer whose finish moves to the next item or leaves the screen.
 * The current index, pause flag, remaining time and duration are static fields, so every instance
 * shares them. Touches, caption commands from MyStatusHelper and bottom-sheet state changes pause
 * through pauseProgress and resume through scheduleAdvance.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MyStatusPlayerFragment extends PageFragment implements View.OnClickListener,  View.OnTouchListener, MyStatusVideoPlayer.PlaybackCompletionListener, CaptionListener {

    /**
     * Index into statusData.statuses of the item on screen. It is static, so it is shared by every
     * instance; onCreate resets it to 0, and menus, replies, downloads and deletes all read the
     * item at this index.
     */
    private static int currentIndex;
    /**
     * Set by pauseProgress. When createProgressTimer sees it set, it clears it and keeps the
     * current bar's progress instead of refilling the bars, so a paused item continues rather than
     * restarting.
     */
    private static boolean isPaused;
    /**
     * Milliseconds left on the running timer, updated on each tick. showStatus sets it to the full
     * duration, and scheduleAdvance uses it as the length of the replacement timer and then sets
     * it back to 0.
     */
    private static long remainingTime;

    private static final String TAG = "h";
    /**
     * One bar per status, or a single bar when isFromMyStatus is set. Every lookup uses
     * isFromMyStatus ? 0 : position, so in that mode every item drives bar 0.
     */
    private ProgressBar[] progressBars = null;

    /**
     * When true, only one bar is built and onStatusFinished closes the player after the first item
     * ends instead of moving to the next one.
     */
    private boolean isFromMyStatus = false;
    /**
     * When true, showStatus opens the bottom sheet instead of starting the timer, and a video is
     * paused 50 ms after it loads. scheduleAdvance clears the flag on its first resume.
     */
    private boolean isFromViewer = false;
    /**
     * While true, the bottom-sheet callback neither pauses nor resumes playback. showStatus clears
     * it after it starts a new timer.
     */
    public boolean isHolding = false;

    /**
     * Length of the current item's timer: 5000 ms for text and images, and the clip length capped
     * at 30000 ms for readable videos. The tick interval is this value divided by 100, so a full
     * run is about 100 one-percent steps.
     */
    private static long progressDuration;
    /**
     * Null means no timer owns playback. scheduleAdvance only creates a timer while this is null,
     * and pauseProgress and stopPlayback set it back to null.
     */
    private CountDownTimer progressTimer = null;

    private ChatData.MyStatusGroup statusData = null;
    /**
     * Result of resending a failed own status. updateUploadState polls it on each tick and hides
     * the upload UI once it reads OK.
     */
    private MOCA_STATUS_CODE pendingStatus = null;

    private MyStatusVideoPlayer videoPlayer = null;
    private boolean isResumed = false;
    private long touchDownTime = 0;
    /**
     * A Handler created with no looper argument, so it is bound to the looper of the thread that
     * constructs the fragment. It runs the delayed resume, the view-count refresh and the video
     * pause.
     */
    private final Handler handler = new Handler();
    private String initialStatusId = "";
    /**
     * Number of ids in groupStatusIds. onStatusFinished compares the finished index with
     * statusCount - 1 to decide whether to close the player.
     */
    private static int statusCount;
    /**
     * Start index for the isFromMyStatus path. It is 0 unless initialStatusId is found, and
     * indexOfStatus sets it to -1 when the id is missing.
     */
    private static int startPosition;

    /**
     * Status ids in the order statusData.getIds returns them. Download and cancel take the entry
     * at currentIndex.
     */
    private List<String> groupStatusIds = new ArrayList<>();
    /**
     * Set when setStatusSource finds no group for the address; onActivityCreated then leaves the
     * screen before building anything.
     */
    private boolean isStatusMissing = false;
    /**
     * Ids collected by reloadViewers; showStatus empties the list every time it runs.
     */
    private List<String> removedStatusIds = new ArrayList<>();
    /**
     * Y position of the last ACTION_DOWN, or -1 when none has been recorded since the last
     * release. onTouch treats -1 like an upward swipe.
     */
    private float touchStartY = -1;

    private PopupMenu2 popupMenu = null;
    private List<PopupMenu2.MenuItem2> popupItems = new ArrayList<>();

    /**
     * Refreshes the date line, then reposts itself every 30000 ms. onActivityCreated and onResume
     * remove any pending copy before posting it with a 1000 ms delay, so only one chain runs, and
     * onPause removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshViewCount();
            handler.postDelayed(this, 30000);
        }
    };

    /**
     * The attached player. onAttach sets it, and onDetach clears it only when it still points to
     * the detaching fragment, so a newer player stays registered.
     */
    private static MyStatusPlayerFragment instance = null;

    /**
     * Fills every bar before index count to 100 and sets the current bar to 1, so that bar's tick
     * counter starts there. For count 2, bars 0 and 1 become full and the current bar starts at 1.
     */
    private void updateProgressBars(int count, ProgressBar currentProgress) {
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                progressBars[i].setProgress(100);
            }
        }
        currentProgress.setProgress(1);
    }

    /**
     * Builds an image request keyed by mobileNo plus "_" plus groupId, with the profile icon as
     * fallback. loadPhotoInfo runs before imageWidth and imageHeight are read for the size, and
     * the contact's initials are passed as text for the initials view.
     */
    private void loadProfileImage(int imageIndex, ChatData.Contact contact, ImageView profile, TextView initials) {

        ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.groupId, imageIndex,
                com.mursal.R.drawable.profile_icon);

        contact.loadPhotoInfo();

        request.setSize(contact.imageWidth, contact.imageHeight);
        request.setText(ChatData.getInitials(contact.displayName));

        MainActivity.imageLoader.display(profile, initials, request);
    }

    /**
     * The id is used both as the index into progressBars and as the view id, so the array must
     * already be allocated with room for it. Zero width with weight 1 lets all bars share the
     * container's width equally against the weight sum set by the caller.
     */
    private void addProgressBar(Context context, int id) {
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 6, 1.0f);
        params.setMarginEnd(2);
        params.setMargins(0, 3, 0, 3);
        progressBar.setPaddingRelative(2, 2, 2, 2);

        progressBar.setIndeterminate(false);
        styleProgressBar(progressBar, true);
        progressBar.setMax(100);
        progressBar.setId(id);
        progressBars[id] = progressBar;
        progressContainer.addView(progressBar, params);
    }

    private CoordinatorLayout root;
    private MyStatusTouchImageView statusImage;
    private GifImageView gifImage;

    private TextView textStatus;
    private SurfaceView videoView;
    private LinearLayout uploadContainer, msgContainer, viewerCountContainer, buddyReplyContainer, progressContainer;
    private TextView retryButton, msgText, expandMsgButton, viewerCountText, dateText, profileCharText, nameText, titleText;
    private FrameLayout sendingFrame;
    private ProgressBar downloadProgressBar;
    private ImageView profileImage, backButton, menuButton;

    private LinearLayout replyTitleHolder;
    private ImageView deleteButton, forwardButton, sendButton, buddyPhoto;
    private TextView buddyNameText, buddyTypeText;
    private RelativeLayout buddyHolder, bottomSheetRoot, viewerHolder, replyHolder;
    private BottomSheetBehavior bottomSheet;
    private View separator;
    private ViewerListAdapter viewerAdapter;
    private ListView viewerList;
    private EditText replyInput;
    private LinearLayout footer;
    private String currentStatusId;
    private LinearLayout downloadContainer;
    private TextView downloadText;

    /**
     * Looks up every view, creates a new video player on the surface, registers the click and
     * touch handlers, sets the default hidden states, and registers this fragment as
     * MyStatusHelper's caption listener. It ends with setupBottomSheet, which needs these views
     * already bound.
     */
    private void bindViews(View view) {

        // Status
        root = view.findViewById(com.mursal.R.id.mpfClRoot);
        statusImage = view.findViewById(com.mursal.R.id.mpfIvImageStatus);
        gifImage = view.findViewById(com.mursal.R.id.mpfGifIvImageStatus);
        textStatus = view.findViewById(com.mursal.R.id.mpfTvTextStatus);
        videoView = view.findViewById(com.mursal.R.id.mpfSvVideoStatus);

        // Status Container
        uploadContainer = view.findViewById(com.mursal.R.id.mpfLlUploadContainer);
        retryButton = view.findViewById(com.mursal.R.id.mpfTvRetry);
        sendingFrame = view.findViewById(com.mursal.R.id.mpfFlSending);
        msgContainer = view.findViewById(com.mursal.R.id.mpfLlMsgContainer);
        msgText = view.findViewById(com.mursal.R.id.mpfTvMsg);
        expandMsgButton = view.findViewById(com.mursal.R.id.mpfTvExpandMsg);
        viewerCountContainer = view.findViewById(com.mursal.R.id.mvfLlViewerCountContainer);
        viewerCountText = view.findViewById(com.mursal.R.id.mvfTvViewerCount);
        buddyReplyContainer = view.findViewById(com.mursal.R.id.mvfLlBuddyReplyContainer);
        progressContainer = view.findViewById(com.mursal.R.id.mpfLlProgrssbarContainer);

        // Title bar
        backButton = view.findViewById(com.mursal.R.id.mpfIvBack);
        profileImage = view.findViewById(com.mursal.R.id.mpfIvProfileImage);
        profileCharText = view.findViewById(com.mursal.R.id.mpfTvProfileChar);
        nameText = view.findViewById(com.mursal.R.id.mpfTvName);
        dateText = view.findViewById(com.mursal.R.id.mpfTvDate);
        menuButton = view.findViewById(com.mursal.R.id.mpfIvMenu);

        downloadContainer = view.findViewById(com.mursal.R.id.mpfLlDownloadContainer);
        downloadText = view.findViewById(com.mursal.R.id.mpfTvDownload);
        downloadProgressBar = view.findViewById(com.mursal.R.id.mpfPbDownloading);

        // Video player
        videoPlayer = new MyStatusVideoPlayer(videoView);


        // Bottom sheet
        bottomSheetRoot = view.findViewById(com.mursal.R.id.mvfRlRoot);
        bottomSheet = BottomSheetBehavior.from(bottomSheetRoot);

        viewerList = view.findViewById(com.mursal.R.id.mvfLvViewer);
        footer = view.findViewById(com.mursal.R.id.mvfLlFooter);
        titleText = view.findViewById(com.mursal.R.id.mvfTvTitle);
        replyTitleHolder = view.findViewById(com.mursal.R.id.mvfLlReplyTitleHolder);

        deleteButton = view.findViewById(com.mursal.R.id.mvfIvDelete);
        forwardButton = view.findViewById(com.mursal.R.id.mvfIvForward);
        separator = view.findViewById(com.mursal.R.id.mvfVwSeparator);

        viewerHolder = view.findViewById(com.mursal.R.id.mvfRlViewerHolder);
        replyHolder = view.findViewById(com.mursal.R.id.mvfRlReplyHolder);
        replyInput = view.findViewById(com.mursal.R.id.mvfEtReply);
        sendButton = view.findViewById(com.mursal.R.id.mvfIvSend);

        buddyNameText = view.findViewById(com.mursal.R.id.mvfTvBuddyName);
        buddyTypeText = view.findViewById(com.mursal.R.id.mvfTvBuddyType);
        buddyPhoto = view.findViewById(com.mursal.R.id.mvfIvPhoto);
        buddyHolder = view.findViewById(com.mursal.R.id.mvfRlBuddyHolder);

        viewerHolder.setBackground(BitmapUtils.createRoundedRectangle(getResources().getColor(com.mursal.R.color.colorLightGrey), 5));

        // Touch Events
        root.setOnTouchListener(this);
        statusImage.setOnTouchListener(this);
        videoView.setOnTouchListener(this);

        // Click buttons
        backButton.setOnClickListener(this);
        viewerCountContainer.setOnClickListener(this);
        buddyReplyContainer.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        sendingFrame.setOnClickListener(this);
        downloadText.setOnClickListener(this);
        downloadProgressBar.setOnClickListener(this);
        expandMsgButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // Callback
        videoPlayer.setCompletionListener(this);

        // Default state
        downloadContainer.setVisibility(View.GONE);
        uploadContainer.setVisibility(View.GONE);
        expandMsgButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        menuButton.setColorFilter(getResources().getColor(com.mursal.R.color.white));

        profileImage.setClipToOutline(true);
        // Caption commands such as pause, resume and swipes arrive through onCaptionChanged.
        // onDetach unregisters the listener only when this fragment is still the registered
        // instance.
        MyStatusHelper.setCaptionListener(this);

        setupBottomSheet();
    }

    /**
     * A successful item gets a white bar on a light background, while a failed upload gets a red
     * bar on a reddish background. The same bar is restyled as the send state changes.
     */
    private void styleProgressBar(ProgressBar progressBar, boolean isSuccess) {
        int backColor;
        int color;

        if (isSuccess) {
            backColor = Color.parseColor("#EEEEEE");
            color = Color.WHITE;

        } else {
            backColor = Color.parseColor("#FFFA6969");
            color = Color.RED;
        }

        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backColor));
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    /**
     * The thumbnail is shown first only when it is readable, the media file is larger than 2 *
     * 1024 * 1024 = 2097152 bytes, and the path does not end in "gif". Both callers then call
     * showMediaStatus for the full media; a 3 MB jpeg shows its thumbnail first, and a 1 MB one
     * skips this step.
     */
    private void showLargeImage(ChatData.MyStatus status) {

        long fileSize = MediaStorage.getFileSize(status.mediaPath);

        if (MediaStorage.isReadableFile(status.thumbPath)) {
            if (fileSize > 2 * 1024 * 1024 && !status.mediaPath.endsWith("gif")) {
                ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(status.id, -1,
                        com.mursal.R.drawable.profile_icon);
                request.setPath(status.thumbPath, null);

                MainActivity.imageLoader.display(statusImage, null, request);
            }
        }
    }



    /**
     * Renders one of the user's own statuses. It returns null for an index outside the list, and
     * showStatus then starts no timer. It sets the upload UI, date, viewer count, duration and
     * caption, and only the view matching the status type is made visible.
     */
    private ChatData.MyStatus showOwnStatusItem(int position) {

        if (position < 0 || position >= statusData.statuses.size()) {
            return null;
        }

        ChatData.MyStatus status = statusData.statuses.get(position);
        boolean isFailed;

        // Sending container
        isFailed = status.sendState == ChatData.MessageSendState.Failed || status.sendState == ChatData.MessageSendState.CouldNotSend;

        if (status.sendState != ChatData.MessageSendState.Success) {
            uploadContainer.setVisibility(View.VISIBLE);

            // A failed item is resent as soon as it is shown. The result is kept so that
            // updateUploadState can clear the upload UI on a later tick.
            if (isFailed) {
                pendingStatus = MyStatusHelper.sendStatus(true, status);
            }

            retryButton.setVisibility(isFailed ? View.VISIBLE : View.GONE);
            sendingFrame.setVisibility(!isFailed ? View.VISIBLE : View.GONE);
            styleProgressBar(progressBars[isFromMyStatus ? 0 : position], !isFailed);

        } else {
            uploadContainer.setVisibility(View.GONE);
            styleProgressBar(progressBars[isFromMyStatus ? 0 : position], true);
        }

        // A failed item shows its send state name. Otherwise a time of 0 shows "Sending..", and
        // any other time is formatted.
        dateText.setText(isFailed ? status.sendState + "" : (status.time == 0 ? "Sending.." : MyStatusHelper.formatStatusTime(status.time)));
        viewerCountText.setText(status.getViewers().size() + "");

        currentStatusId = status.id;

        // Resets to the 5000 ms default and hides all four content views, so only the case below
        // makes the right one visible again.
        progressDuration = 5000;
        statusImage.setVisibility(View.GONE);
        gifImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);

        switch (status.type) {
            case Text:
                MyStatusHelper.applyTextStatus(status.mediaPath, root, textStatus);
                break;

            case Image:
                root.setBackgroundColor(Color.BLACK);
                showLargeImage(status);
                MyStatusHelper.showMediaStatus(status.id, status.mediaPath, statusImage, gifImage);
                break;

            case Video:
                root.setBackgroundColor(Color.BLACK);

                // Only a readable file changes the duration. A 12000 ms clip keeps 12000, a 45000
                // ms clip is cut to 30000, and an unreadable file keeps 5000.
                if (MediaStorage.isReadableFile(status.mediaPath)) {
                    long duration = MediaStorage.getMediaDuration(status.mediaPath);

                    if (duration <= 30000)
                        progressDuration = duration;
                    else progressDuration = 30000;
                }
                videoPlayer.loadVideo(status.mediaPath, true);

                // Keep the video paused when opened from the viewer list
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFromViewer)
                            videoPlayer.pause();
                    }
                }, 50);

                break;
        }

        // The caption container's visibility must be set first, because showMessage does nothing
        // unless it is visible.
        msgContainer.setVisibility(TextUtils.isEmpty(status.caption) ? View.GONE : View.VISIBLE);
        showMessage(status.caption);

        return status;
    }

    public static MyStatusPlayerFragment getInstance() {
        return instance;
    }

    /**
     * Any open menu is dismissed first. With false, playback resumes through scheduleAdvance. With
     * true, the progress is paused and a menu with a mute or unmute entry is shown at the top end.
     */
    private void showOptionsMenu(boolean show) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (!show) {
            scheduleAdvance(currentIndex);
            return;
        }
        pauseProgress();

        popupItems.clear();
        // The label follows the group's current mute state, and the same label is passed as the
        // action to the dialog.
        popupItems.add(new PopupMenu2.MenuItem2("mute", -1, statusData.isMuted ? "Unmute" : "Mute"));

        popupMenu = new PopupMenu2(getActivity(), -1, null, null);
        popupMenu.setItems(popupItems, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position, boolean value, PopupMenu2.MenuItem2 data) {
                if (value) {
                    switch (data.id) {
                        case "mute":
                            MyStatusHelper.showStatusActionDialog(null, MyStatusPlayerFragment.this.statusData, MyStatusPlayerFragment.this.statusData.isMuted ? "Unmute" : "Mute");
                            break;

                        case "like":
                            updateLike(true);
                            break;

                        case "dislike":
                            updateLike(false);
                            break;
                    }
                }
                // Runs after every selection callback, whatever the value, so the menu closes and
                // playback resumes.
                MyStatusPlayerFragment.this.showOptionsMenu(false);
            }
        });
        popupMenu.setWidth(ScreenUtils.dpToPx(250));
        popupMenu.setYOffset(ScreenUtils.dpToPx(10));
        popupMenu.setGravity(Gravity.END | Gravity.TOP);
        popupMenu.setCancelOnTouchOutside(true);
        popupMenu.show();
    }

    /**
     * Renders a status from another person. It returns null for -1, for missing data or for an
     * index past the end. While the media is not loaded, the download UI is shown and the reply
     * area and viewer list are hidden.
     */
    private ChatData.MyStatus showBuddyStatusItem(int position) {
        if (position == -1 || statusData == null) {
            return null;
        }

        if (position >= statusData.statuses.size()) {
            return null;
        }

        ChatData.MyStatus status = statusData.statuses.get(position);

        // Text has no file to fetch, so it counts as loaded at once and never shows the download
        // UI.
        if (status.type == MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
            status.isMediaLoaded = true;
        }

        downloadContainer.setVisibility(status.isMediaLoaded ? View.GONE : View.VISIBLE);
        buddyReplyContainer.setVisibility(status.isMediaLoaded ? View.VISIBLE : View.GONE);
        replyHolder.setVisibility(status.isMediaLoaded ? View.VISIBLE : View.GONE);
        viewerList.setVisibility(status.isMediaLoaded ? View.VISIBLE : View.GONE);
        dateText.setText(MyStatusHelper.formatStatusTime(status.time));

        progressDuration = 5000;
        statusImage.setVisibility(View.GONE);
        gifImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        currentStatusId = status.id;

        switch (status.type) {
            case Text:
                MyStatusHelper.applyTextStatus(status.mediaPath, root, textStatus);
                break;

            case Image:
                root.setBackgroundColor(Color.BLACK);
                showLargeImage(status);
                MyStatusHelper.showMediaStatus(status.id, status.mediaPath, statusImage, gifImage);
                break;

            case Video:
                root.setBackgroundColor(Color.BLACK);

                if (MediaStorage.isReadableFile(status.mediaPath)) {
                    long duration = MediaStorage.getMediaDuration(status.mediaPath);

                    if (duration <= 30000)
                        progressDuration = duration;
                    else progressDuration = 30000;
                }
                videoPlayer.loadVideo(status.mediaPath, true);
                break;
        }

        msgContainer.setVisibility(TextUtils.isEmpty(status.caption) ? View.GONE : View.VISIBLE);
        showMessage(status.caption);

        // The view is reported only once the media is loaded. hasOwnViewer is set only on an OK
        // result, so a failed report is sent again the next time the item is shown.
        if (!status.hasOwnViewer && status.isMediaLoaded) {
            if (Moca.instance().updateViewCountForMyStatus(status.id) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                status.hasOwnViewer = true;
            }
        }
        return status;
    }

    /**
     * Acts on the item at currentIndex and shows a toast only when the SDK call returns OK.
     */
    private void updateLike(boolean liked) {

        ChatData.MyStatus status = statusData.statuses.get(currentIndex);

        if (Moca.instance().updateLikesForMyStatus(status.id, liked) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastHelper.showOnMainThread(liked ? "Liked" : "DisLiked", -1);
        }
    }

    /**
     * An empty address matches whatever group is open. Otherwise an own group is matched with
     * isOwnAddress and any other group by its mobile number. A match returns whether the player is
     * resumed, so a paused or detached player reports false.
     */
    public static boolean isShowingStatus(String address) {
        if (instance == null) return false;

        if (TextUtils.isEmpty(address)
                || (instance.statusData != null && (instance.statusData.isMine ? MainActivity.isOwnAddress(address) : address.equals(instance.statusData.mobile)))) {
            return instance.isResumed;
        }
        return false;
    }

    /**
     * Linear search by id; it returns -1 for an empty id or when no status matches.
     */
    private int indexOfStatus(String statusId) {

        if (!TextUtils.isEmpty(statusId)) {
            for (int i = 0; i < statusData.statuses.size(); i++) {
                ChatData.MyStatus status = statusData.statuses.get(i);

                if (status.id.equals(statusId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Picks the bar for the position. A fresh start fills the earlier bars and sets this bar to 1,
     * while a resume after a pause clears isPaused and keeps the bar's progress. Ticks every
     * progressDuration / 100 ms: a 5000 ms item ticks every 50 ms.
     */
    private CountDownTimer createProgressTimer(final int position) {

        final ProgressBar currentProgress = progressBars[isFromMyStatus ? 0 : position];

        if (!MyStatusPlayerFragment.isPaused) {
            updateProgressBars(isFromMyStatus ? 0 : position, currentProgress);
        } else MyStatusPlayerFragment.isPaused = false;

        CountDownTimer countDownTimer = new CountDownTimer(MyStatusPlayerFragment.progressDuration, MyStatusPlayerFragment.progressDuration / 100) {

            // The counter is read when the timer is created, after the bar was reset or left as it
            // was, and each tick adds one step.
            int i = currentProgress.getProgress();

            @Override
            public void onTick(long millisUntilFinished) {
                i++;
                currentProgress.setProgress(i);
                // Stored on every tick so that a later pause can resume with the time left.
                remainingTime = millisUntilFinished;
                // The upload result is polled on every tick, so a resend that succeeds updates the
                // screen within one tick interval.
                updateUploadState();
            }

            @Override
            public void onFinish() {
                currentProgress.setProgress(100);
                onStatusFinished(position);
            }
        };
        return countDownTimer;
    }

    /**
     * Resumes after 100 ms only if no timer exists. Several posts in a row start one timer,
     * because the first sets progressTimer. The video resumes, and the new timer runs for the time
     * left. For example, a pause with 2000 ms left gives a 2000 ms timer ticking every 20 ms.
     */
    private void scheduleAdvance(final int position) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressTimer == null) {
                    if (videoPlayer != null)
                        videoPlayer.play();

                    isFromViewer = false;
                    progressDuration = remainingTime;
                    // Cleared so that a later resume uses the time recorded by the new timer, not
                    // this value again.
                    remainingTime = 0;
                    progressTimer = createProgressTimer(position);
                    progressTimer.start();
                }
            }
        }, 100);
    }

    /**
     * The full text is set first, and the line count is checked in a post because it is only known
     * after layout. Text longer than 3 lines is cut to 3 and the expand button is shown.
     */
    private void showMessage(String msg) {

        if (msgContainer.getVisibility() == View.VISIBLE) {
            msgText.setText(msg);
            msgText.setMaxLines(Integer.MAX_VALUE);

            msgText.post(new Runnable() {
                @Override
                public void run() {
                    if (msgText.getLineCount() <= 3) {
                        expandMsgButton.setVisibility(View.GONE);
                    } else {
                        expandMsgButton.setVisibility(View.VISIBLE);
                        msgText.setMaxLines(3);
                    }
                }
            });
        }
    }

    /**
     * Reads the send state from the user's own group at currentIndex and returns if there is no
     * such group. With true it shows the sending look (white bar, sending frame); with false it
     * shows the failed look (red bar, retry button).
     */
    private void showSendingState(boolean retry) {

        ChatData.MyStatusGroup myStatusGroup = MyStatusHelper.findGroup(MainActivity.session.getLoginId());

        if (myStatusGroup == null) {
            return;
        }

        ChatData.MessageSendState sendState = myStatusGroup.statuses.get(currentIndex).sendState;

        styleProgressBar(progressBars[isFromMyStatus ? 0 : currentIndex], retry);
        retryButton.setVisibility(retry ? View.GONE : View.VISIBLE);
        sendingFrame.setVisibility(retry ? View.VISIBLE : View.GONE);
        dateText.setText(sendState + "");
    }

    /**
     * Styles the buttons and holders first. Without statusData it returns before the sheet
     * callback is attached. Own groups show the viewer list, and other people's groups show the
     * reply box with buddy info.
     */
    private void setupBottomSheet() {
        forwardButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        deleteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        forwardButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        footer.setOnClickListener(this);

        buddyHolder.setBackground(BitmapUtils.createRoundedRectangle(getResources().getColor(com.mursal.R.color.colorLightGrey), 5));
        replyHolder.setBackground(BitmapUtils.createRoundedRectangle(Color.WHITE, 5));

        if (statusData == null) {
            return;
        }

        if (statusData.isMine) {
            replyHolder.setVisibility(View.GONE);
            viewerList.setVisibility(View.VISIBLE);
        } else {
            viewerList.setVisibility(View.GONE);
            showBuddyInfo();
        }

        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View view, int state) {

                // Any settled or settling state pauses a running, resumed player that is not held.
                // A collapse therefore pauses first and then resumes just below, which restarts
                // the timer from the time left.
                if (state != BottomSheetBehavior.STATE_DRAGGING) {
                    if (!isPaused && isResumed && !isHolding) {
                        pauseProgress();
                    }
                }

                switch (state) {

                    case BottomSheetBehavior.STATE_COLLAPSED:
                        footer.setVisibility(View.VISIBLE);

                        // isPaused is already true here because of the pause above, so a collapse
                        // resumes playback whenever the fragment is resumed and not held.
                        if (isResumed && isPaused && !isHolding) {
                            scheduleAdvance(currentIndex);
                        }
                        break;

                    case BottomSheetBehavior.STATE_EXPANDED:
                        footer.setVisibility(View.INVISIBLE);

                        // Buddy info is refreshed on each expand, so it matches the item now at
                        // currentIndex.
                        if (!statusData.isMine) {
                            showBuddyInfo();
                        }
                        break;

                    case BottomSheetBehavior.STATE_SETTLING:
                        footer.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onSlide(View view, float v) {
            }
        });
    }

    /**
     * Tags the page as the status player screen.
     */
    public MyStatusPlayerFragment() {
        super();
        page = ChatData.Screen.MyStatusPlayer;
    }

    /**
     * Does nothing once stopPlayback has set the player to null. Otherwise it stops the video and
     * collapses an expanded sheet. It closes the screen after the last item or in isFromMyStatus
     * mode, and otherwise shows the next item. With 3 statuses, id 1 shows item 2 and id 2 closes.
     */
    private void onStatusFinished(int id) {

        if (videoPlayer == null) {
            return;
        }
        videoPlayer.stop();

        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            toggleBottomSheet();
        }

        if (isFromMyStatus || id >= statusCount - 1) {
            stopPlayback();
            MainActivity.getInstance().onBackPressed();

        } else showStatus(id + 1);
    }

    /**
     * Takes the item at currentIndex and queues a resume before sending. The reply is sent as an
     * IM to the group's mobile. Only on OK does it clear the input, close the sheet, and add a
     * local message in Sending state that carries the reply info.
     */
    private void sendReply(String reply) {

        ChatData.MyStatus status = statusData.statuses.get(currentIndex);

        if (status == null) {
            return;
        }

        AppUtils.hideCurrentKeyboard();
        scheduleAdvance(currentIndex);

        String xmlMessage = MessageUtils.buildReplyXml(status, null, reply);
        // sendIM fills this buffer with the id of the new message, which becomes the local
        // message's id.
        StringBuffer messageId = new StringBuffer();

        if (Moca.instance().sendIM(xmlMessage, statusData.mobile, null, messageId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Sending Reply"), page.ordinal());
            replyInput.setText("");
            toggleBottomSheet();

            ChatData.ChatMessage message = new ChatData.ChatMessage();
            message.id = messageId.toString();
            message.message = reply;
            message.number = statusData.mobile;
            message.name = statusData.name;
            message.time = System.currentTimeMillis();
            message.type = ChatData.MessageType.Msg;
            message.messageStatus = ChatData.MessageStatus.Sending;

            ChatData.ReplyInfo replyInfo;

            // A text reply stores the status's msg tag value as its text. A media reply stores the
            // media path instead.
            if (status.type == MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
                String msg = ValueParser.extractTagValue(status.mediaPath, "msg");
                replyInfo = new ChatData.ReplyInfo(reply, status.type.name(), null, null, msg, statusData.mobile, statusData.mobile, status.id, ChatData.ReplyType.MyStatus, 0);

            } else {
                replyInfo = new ChatData.ReplyInfo(reply, status.type.name(), null, status.mediaPath, null, statusData.mobile, statusData.mobile, status.id, ChatData.ReplyType.MyStatus, 0);
            }

            message.reply = replyInfo;
            ChatManager.getInstance().addMessage(message, false);
        }
    }

    /**
     * Shows the reply holder and, when there is a status at currentIndex, fills in the subtitle,
     * type and preview for the item being replied to. The name color comes from the group mobile's
     * hash, so the same contact always gets the same palette entry.
     */
    private void showBuddyInfo() {
        replyHolder.setVisibility(View.VISIBLE);

        if (statusData.statuses.size() == 0) {
            return;
        }

        ChatData.MyStatus status = statusData.statuses.get(currentIndex);

        if (status == null) {
            return;
        }

        // For example, a hash of 17 with a palette of 8 colors gives index 1.
        int colorIndex = Math.abs(statusData.mobile.hashCode()) % AppUtils.colorResIds.length;
        int color = MainActivity.getInstance().getResources().getColor(com.mursal.R.color.colorLightGrey);

        if (colorIndex <= AppUtils.colorResIds.length) {
            color = MainActivity.getInstance().getResources().getColor(AppUtils.colorResIds[colorIndex]);

            separator.setBackground(BitmapUtils.createCornerRadiiDrawable(color, 5, 0));
        }

        buddyNameText.setText(LanguageUtils.formatString("", "%s - Status", status.subtitle));
        buddyNameText.setTextColor(color);

        if (status.isMediaType()) {
            buddyTypeText.setText(status.type.name());
            buddyPhoto.setVisibility(View.VISIBLE);

            ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(status.id, -1,
                    com.mursal.R.drawable.profile_icon);
            request.setPath(status.mediaPath, null);
            request.setSize(200, 200);

            MainActivity.imageLoader.display(buddyPhoto, null, request);

        } else {
            // The msg tag holds Base64 text, which is decoded before it is shown as the preview
            // line.
            String msgText = AppUtils.base64Decode(ValueParser.extractTagValue(status.mediaPath, "msg"));

            buddyTypeText.setText(msgText);
            buddyPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on each tick. It acts only once pendingStatus is OK, and returns after clearing it when
     * the own group or the current index no longer exists. On success it shows the caption
     * container, the date and a white bar, and decrements the unsent counter once.
     */
    private void updateUploadState() {
        if (pendingStatus != null) {
            if (pendingStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ChatData.MyStatusGroup myStatusGroup = MyStatusHelper.findGroup(MainActivity.session.getLoginId());

                if (myStatusGroup == null || myStatusGroup.statuses.size() == 0 || myStatusGroup.statuses.size() <= currentIndex) {
                    pendingStatus = null;
                    return;
                }
                ChatData.MyStatus mystatus = myStatusGroup.statuses.get(currentIndex);
                uploadContainer.setVisibility(View.GONE);
                msgContainer.setVisibility(View.VISIBLE);
                dateText.setText(mystatus.time == 0 ? mystatus.sendState + "" : MyStatusHelper.formatStatusTime(mystatus.time));
                styleProgressBar(progressBars[isFromMyStatus ? 0 : currentIndex], true);
                MyStatusHelper.unsentCount--;
                pendingStatus = null;
            }
        }
    }

    /**
     * Always marks the player as paused. It pauses the video and cancels the timer only when a
     * timer exists, so the next scheduleAdvance creates a fresh one.
     */
    private void pauseProgress() {
        MyStatusPlayerFragment.isPaused = true;

        if (progressTimer != null) {
            videoPlayer.pause();
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * The video player is torn down even when no timer is running. Nulling the player makes later
     * onStatusFinished calls return early.
     */
    private void stopPlayback() {
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer = null;
        }
        if (progressTimer != null) {

            progressTimer.cancel();
            progressTimer = null;
            // The index is reset only together with a timer cancel.
            currentIndex = 0;
        }

    }

    /**
     * Forwards the user's own item at currentIndex: text as a decoded message, images and videos
     * as file messages. The single message is handed to the contacts picker screen.
     */
    private void forwardStatus() {
        ChatData.MyStatus currentStatus = currentStatus();

        if (currentStatus == null) {
            return;
        }

        ArrayList<ChatData.ChatMessage> chatMessages = new ArrayList<>();
        ChatData.ChatMessage message = new ChatData.ChatMessage();

        switch (currentStatus.type) {
            case Text:
                message.type = ChatData.MessageType.Msg;
                message.text = AppUtils.base64Decode(MyStatusHelper.parseXmlTag(currentStatus.mediaPath, "msg"));
                break;

            case Image:
                message.type = ChatData.MessageType.FtImage;
                message.fileInfo = new ChatData.FileInfo(true, currentStatus.mediaPath);
                break;

            case Video:
                message.type = ChatData.MessageType.FtVideo;
                message.fileInfo = new ChatData.FileInfo(true, currentStatus.mediaPath);
                break;
        }
        message.time = System.currentTimeMillis();
        chatMessages.add(message);
        MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, chatMessages);
    }

    /**
     * Looks only in the logged-in user's own group and returns null when that group is missing or
     * too short for currentIndex.
     */
    private ChatData.MyStatus currentStatus() {
        ChatData.MyStatusGroup myStatusGroup = MyStatusHelper.findGroup(MainActivity.session.getLoginId());

        if (myStatusGroup == null || myStatusGroup.statuses.size() <= currentIndex) {
            return null;
        }
        return myStatusGroup.statuses.get(currentIndex);
    }

    /**
     * Applies only to own groups and skips the last item. It re-formats the date, or shows the
     * send state while the time is still 0.
     */
    private void refreshViewCount() {
        if (statusData.isMine) { // My status only
            if (currentIndex < statusCount - 1) {

                ChatData.MyStatusGroup myStatusGroup = MyStatusHelper.findGroup(MainActivity.session.getLoginId());

                if (myStatusGroup == null) {
                    return;
                }
                ChatData.MyStatus statusRef = myStatusGroup.statuses.get(currentIndex);

                if (statusRef == null) {
                    return;
                }

                long timeStamp = statusRef.time;
                dateText.setText(timeStamp != 0 ? MyStatusHelper.formatStatusTime(timeStamp) : statusRef.sendState + "");
            }
        }
    }

    /**
     * Switches only between collapsed and expanded; in any other state, such as dragging or
     * settling, the call does nothing.
     */
    public void toggleBottomSheet() {
        switch (bottomSheet.getState()) {
            case BottomSheetBehavior.STATE_COLLAPSED:
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

    /**
     * Sets the shared index, renders the item and records its full duration as the remaining time.
     * A null result stops here with no timer. From the viewer list the sheet opens instead.
     * Otherwise a timer is created but started only when no download is pending, and an unstarted
     * timer still blocks scheduleAdvance until pauseProgress clears it.
     */
    public void showStatus(final int index) {

        if (removedStatusIds.size() != 0) {
            removedStatusIds.clear();
        }

        currentIndex = index;
        ChatData.MyStatus status;

        if (statusData.isMine) {
            status = showOwnStatusItem(index);

        } else {
            status = showBuddyStatusItem(index);
            if (status != null) {
                // The download button shows only while the item's file is not readable.
                downloadText.setVisibility(MediaStorage.isReadableFile(status.mediaPath) ? View.GONE : View.VISIBLE);
            }
        }

        if (status == null) {
            return;
        }
        remainingTime = progressDuration;

        if (isFromViewer) {
            footer.setVisibility(View.INVISIBLE);
            toggleBottomSheet();

        } else {
            progressTimer = createProgressTimer(index);

            if (downloadContainer.getVisibility() != View.VISIBLE) {
                progressTimer.start();
            }

            if (isHolding) {
                isHolding = false;
            }
        }
    }

    public void setInstance(MyStatusPlayerFragment fragment) {
        instance = fragment;
    }

    /**
     * A group object opens that group from the start. A map is read for the keys statusId,
     * username, isFromViewer and isFromMyStatus. A missing isFromMyStatus key means true, and a
     * present key without username falls back to the login id. An unknown address marks the status
     * as missing.
     */
    public void setStatusSource(Object source) {
        startPosition = 0;

        if (source instanceof ChatData.MyStatusGroup) {
            statusData = (ChatData.MyStatusGroup) source;
            isFromMyStatus = false;
        } else if (source instanceof HashMap) {
            HashMap<String, Object> specificStatus = (HashMap<String, Object>) source;
            initialStatusId = (String) specificStatus.get("statusId");
            String address = (String) specificStatus.get("username");

            if (specificStatus.containsKey("isFromViewer")) {
                isFromViewer = ValueParser.parseBoolean(specificStatus.get("isFromViewer"), false);
            }

            if (specificStatus.containsKey("isFromMyStatus")) {
                isFromMyStatus = ValueParser.parseBoolean(specificStatus.get("isFromMyStatus"), false);

                if (!specificStatus.containsKey("username"))
                    address = MainActivity.session.getLoginId();

            } else isFromMyStatus = true;

            statusData = MyStatusHelper.findGroup(address);

            if (statusData == null) {
                isStatusMissing = true;
                return;
            }
            // Sorted oldest first before the lookup, so startPosition indexes the sorted list.
            MyStatusHelper.sortItemsOldestFirst(statusData.statuses);

            if (!TextUtils.isEmpty(initialStatusId)) {
                startPosition = indexOfStatus(initialStatusId);
            }
        }
    }

    /**
     * A null status id just re-shows the current status. Any other value rebuilds the id list and
     * the bars from the group. If the current index no longer fits, or the player came from My
     * Status, the player closes.
     */
    public void reloadViewers(String removedStatusId) {

        if (removedStatusId == null) {
            showStatus(currentIndex);

        } else {
            // Only ids already in the list are recorded as removed; showStatus clears them again.
            if (groupStatusIds.contains(removedStatusId)) {
                removedStatusIds.add(removedStatusId);
            }
            groupStatusIds.clear();
            statusCount = 0;

            groupStatusIds.addAll(statusData.getIds());
            statusCount = groupStatusIds.size();

            // Rebuilds the bars, viewer list and title only when the current index still fits and
            // the player is not in isFromMyStatus mode. Otherwise it stops playback and goes back.
            if (!isFromMyStatus && currentIndex <= statusCount - 1) {
                replyTitleHolder.setBackgroundColor(MainActivity.getPrimaryColor());
                titleText.setTextColor(ThemeManager.isDarkTheme() ? Color.BLACK : Color.WHITE);

                viewerCountContainer.setVisibility(statusData.isMine ? View.VISIBLE : View.GONE);
                buddyReplyContainer.setVisibility(statusData.isMine ? View.GONE : View.VISIBLE);
                progressContainer.removeAllViews();

                progressContainer.setWeightSum(isFromMyStatus ? 1 : statusCount);
                progressBars = new ProgressBar[isFromMyStatus ? 1 : statusCount];

                if (!statusData.isMine) {
                    viewerHolder.setVisibility(View.GONE);
                }

                // Each pass overwrites the title and the adapter contents, so after the loop they
                // show the last status's viewers. statuses.get(i) relies on statuses lining up
                // with the ids.
                for (int i = 0; i < progressBars.length; i++) {
                    addProgressBar(getActivity(), i);

                    if (statusData.isMine) {

                        ChatData.MyStatus status = statusData.statuses.get(i);

                        if (viewerAdapter == null) {
                            viewerAdapter = new ViewerListAdapter(getActivity());
                            viewerList.setAdapter(viewerAdapter);
                        }

                        Collection values = status.getViewers().values();
                        int totalViewers = values.size();

                        titleText.setText(LanguageUtils.formatString("", "Viewed by %s", totalViewers + ""));
                        viewerList.setVisibility(totalViewers == 0 ? View.GONE : View.VISIBLE);
                        viewerAdapter.setViewers(new ArrayList<>(values));
                        viewerAdapter.notifyDataSetChanged();
                    }
                }

                // Cleared so that the following createProgressTimer refills the earlier bars
                // instead of continuing a paused bar.
                if (isPaused) {
                    isPaused = false;
                }
                showStatus(currentIndex);

            } else {
                stopPlayback();
                MainActivity.getInstance().onBackPressed();
            }
        }
    }

    /**
     * Shows the status again when it is the one on screen, e.g. once its media, send result or
     * viewers arrived. The running timer is stopped first, so only the new one advances.
     */
    public void refreshStatus(String statusId) {
        // equals is called on statusId, so a null id throws here.
        if (statusId.equals(currentStatusId)) {
            pauseProgress();
            showStatus(currentIndex);
        }
    }

    /**
     * Only the video is stopped; the progress timer keeps running and ends the item on its own.
     */
    @Override
    public void onPlaybackComplete(boolean isCompleted) {
        if (isCompleted) {
            videoPlayer.stop();
        }
    }

    /**
     * Pause returns without resuming. Resume collapses an expanded sheet. Clicked either collapses
     * the sheet or skips to the next item at once. Swipe Up expands and pauses only from
     * collapsed. Swipe Down toggles the sheet. Cases that break resume through scheduleAdvance,
     * and unknown captions are ignored.
     */
    @Override
    public void onCaptionChanged(String caption) {

        switch (caption) {
            case "CDT Pause":
                pauseProgress();
                return;

            case "CDT Resume":
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    toggleBottomSheet();
                }
                break;

            case "CDT Clicked":
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    isPaused = false;
                    onStatusFinished(currentIndex);
                    return;
                }
                break;

            case "Swipe Up":
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    pauseProgress();
                    return;
                }
                return;

            case "Swipe Down":
                toggleBottomSheet();
                break;

            default:
                return;
        }
        scheduleAdvance(currentIndex);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Leaves the screen before any view work when setStatusSource found no group.
        if (isStatusMissing || statusData == null) {
            MainActivity.getInstance().goBack(TAG);
            return;
        }
        // The runnable is removed before it is posted, so a second call does not start a second
        // refresh chain.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 1000);

        groupStatusIds.clear();
        statusCount = 0;

        if (statusData.isMine) {
            nameText.setText(LanguageUtils.passThrough("", "My Status"));
            menuButton.setVisibility(View.GONE);
            MyStatusHelper.showOwnAvatar(profileImage, profileCharText);

        } else {
            nameText.setText(statusData.name);
            menuButton.setVisibility(View.VISIBLE);

            ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(statusData.mobile);

            if (contact != null) {
                loadProfileImage(0, contact, profileImage, profileCharText);
            }
            // Other people's statuses are sorted oldest first here, before the ids are taken, so
            // ids and items line up by position.
            MyStatusHelper.sortItemsOldestFirst(statusData.statuses);
        }

        groupStatusIds.addAll(statusData.getIds());
        statusCount = groupStatusIds.size();

        replyTitleHolder.setBackgroundColor(MainActivity.getPrimaryColor());
        titleText.setTextColor(ThemeManager.isDarkTheme() ? Color.BLACK : Color.WHITE);

        // The weight sum matches the bar count, so each bar's weight of 1 gives it an equal share
        // of the width.
        progressContainer.setWeightSum(isFromMyStatus ? 1 : statusCount);
        viewerCountContainer.setVisibility(statusData.isMine ? View.VISIBLE : View.GONE);
        buddyReplyContainer.setVisibility(statusData.isMine ? View.GONE : View.VISIBLE);

        progressBars = new ProgressBar[isFromMyStatus ? 1 : statusCount];

        if (!statusData.isMine) {
            viewerHolder.setVisibility(View.GONE);
        }

        for (int i = 0; i < progressBars.length; i++) {

            addProgressBar(getActivity(), i);

            if (statusData.isMine) { // My Status

                ChatData.MyStatus status = statusData.statuses.get(i);

                if (viewerAdapter == null) {
                    viewerAdapter = new ViewerListAdapter(getActivity());
                    viewerList.setAdapter(viewerAdapter);
                }
                Collection values = status.getViewers().values();
                int totalViewers = values.size();

                titleText.setText(LanguageUtils.formatString("", "Viewed by %s", totalViewers + ""));
                viewerList.setVisibility(totalViewers == 0 ? View.GONE : View.VISIBLE);
                viewerAdapter.setViewers(new ArrayList<>(values));
                viewerAdapter.notifyDataSetChanged();
            }
        }
        // isFromMyStatus uses the matched start index. If the id was not found it is -1,
        // showOwnStatusItem returns null and nothing plays. Other people's groups start at their
        // first unviewed item.
        int position;

        if (isFromMyStatus) {
            position = startPosition;
        } else {
            position = 0;
        }

        if (!isFromMyStatus && !statusData.isMine && statusData.statuses != null) {
            position = statusData.firstUnviewedIndex();
        }
        showStatus(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment as the instance that isShowingStatus and callers of getInstance
        // see.
        setInstance(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.mursal.R.id.mvfLlFooter:
                ToastHelper.showOnMainThread("click view", -1);
                break;

            case com.mursal.R.id.mpfIvBack:
                MainActivity.getInstance().onBackPressed();
                break;

            // Shows the sending look, then after 2000 ms switches back to the failed look with the
            // retry button.
            case com.mursal.R.id.mpfTvRetry:
                showSendingState(true);

                retryButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSendingState(false);
                    }
                }, 2000);
                break;

            case com.mursal.R.id.mpfFlSending:
                showSendingState(false);
                break;

            case com.mursal.R.id.mvfLlBuddyReplyContainer:
                toggleBottomSheet();
                break;

            // Deletes the user's own item at currentIndex through the action dialog; nothing
            // happens if the own group has no item there.
            case com.mursal.R.id.mvfIvDelete: {

                ChatData.MyStatus currentStatus = currentStatus();

                if (currentStatus != null) {
                    ArrayList<String> statusIds = new ArrayList<>();
                    statusIds.add(currentStatus.id);

                    MyStatusHelper.showStatusActionDialog(statusIds, statusData, "Delete");
                }
            }
            break;

            case com.mursal.R.id.mvfIvForward:
                forwardStatus();
                break;

            case com.mursal.R.id.mvfIvSend:
                String replyText = replyInput.getText().toString();

                // An empty reply shows a prompt and sends nothing.
                if (TextUtils.isEmpty(replyText)) {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Please type text"), page.ordinal());

                } else sendReply(replyText);
                break;

            case com.mursal.R.id.mpfTvDownload:
                downloadText.setVisibility(View.GONE);
                // The text button is swapped for the progress bar, which itself acts as the cancel
                // button in the case below.
                downloadProgressBar.setVisibility(View.VISIBLE);

                ChatData.MyStatus status = statusData.statuses.get(currentIndex);

                if (status != null) {
                    if (!MediaStorage.isReadableFile(status.mediaPath)) {
                        // The download id is taken from groupStatusIds at the current index. This
                        // relies on that list lining up with statuses by position.
                        Moca.instance().downloadFile(groupStatusIds.get(currentIndex));
                    }
                }
                break;

            case com.mursal.R.id.mpfPbDownloading:
                downloadText.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.GONE);
                // Cancels the download by the same id that the download case used, and restores
                // the download button.
                Moca.instance().cancelFile(groupStatusIds.get(currentIndex));
                break;

            case com.mursal.R.id.mpfTvExpandMsg:
                expandMsgButton.setVisibility(View.GONE);
                msgText.setMaxLines(Integer.MAX_VALUE);
                break;

            case com.mursal.R.id.mpfIvMenu:
                showOptionsMenu(true);
                break;
        }
    }

    /**
     * Resets the static playback state, since any earlier player may have left it changed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyStatusPlayerFragment.isPaused = false;
        isResumed = true;
        currentIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the main panel before the layout is inflated and bound.
        MainActivity.getInstance().togglePanel(false);
        View view = inflater.inflate(com.mursal.R.layout.mystatus_player_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Marks the player as not resumed and stops playback. It unregisters the instance and caption
     * listener only if no newer player has replaced it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        isResumed = false;
        stopPlayback();
        if (instance == this) {
            setInstance(null);
            MyStatusHelper.setCaptionListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the view-count refresh while the screen is not in front.
        handler.removeCallbacks(refreshRunnable);
        isResumed = false;
        MyStatusHelper.resumeStatusPlayback((ChatData.MyStatusGroup) null);
    }

    @Override
    public void onResume() {
        // Restarts the refresh when there is data and resumes a paused item through
        // scheduleAdvance.
        super.onResume();
        isResumed = true;
        if (statusData != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 1000);
        }

        if (MyStatusPlayerFragment.isPaused) {
            scheduleAdvance(currentIndex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Touch Events
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case com.mursal.R.id.mpfClRoot:
            case com.mursal.R.id.mpfIvImageStatus:
            case com.mursal.R.id.mpfSvVideoStatus:
            case com.mursal.R.id.mpfTvTextStatus:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getY();
                        touchDownTime = System.currentTimeMillis();
                        pauseProgress();
                        return true;

                    case MotionEvent.ACTION_UP:

                        // While the image is zoomed, every release only collapses the sheet and
                        // resumes, so zoom gestures never skip items.
                        if (statusImage.isZoomed()) {
                            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                toggleBottomSheet();
                            }
                            scheduleAdvance(currentIndex);
                            return false;
                        }

                        float touchEndY = event.getY();
                        int elapsedTime = (int) (System.currentTimeMillis() - touchDownTime);
                        float diffDistance = touchEndY - touchStartY;

                        // Short taps under 200 ms skip to the next item, or just collapse an open
                        // sheet. A press from y 400 released at 410 after 120 ms skips, while a
                        // press held for 500 ms resumes.
                        if ((diffDistance < 0 ? -diffDistance : diffDistance) < 150) {

                            if (elapsedTime < 200) {
                                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    scheduleAdvance(currentIndex);

                                } else {
                                    MyStatusPlayerFragment.isPaused = false;
                                    onStatusFinished(currentIndex);
                                }

                            } else {
                                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    toggleBottomSheet();
                                }
                                scheduleAdvance(currentIndex);
                            }

                        } else if (touchStartY == -1 || touchStartY > touchEndY) {
                            // Upward swipe, or no recorded press: the sheet toggles and playback
                            // stays paused. A press at 800 released at 500 moves 300 px up and
                            // lands here.
                            toggleBottomSheet();
                            pauseProgress();

                        } else if (touchStartY < touchEndY && bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                            // A downward swipe with the sheet not expanded closes the player.
                            MainActivity.getInstance().onBackPressed();
                            return false;

                        } else {
                            // A downward swipe on an expanded sheet collapses it and resumes.
                            toggleBottomSheet();
                            scheduleAdvance(currentIndex);
                        }
                        // Reset so that the next release without a recorded press is handled as an
                        // upward swipe.
                        touchStartY = -1;
                        return false;
                }
                break;
        }
        return false;
    }
}
