/*
 * Shows one shared chat item full screen: images and documents in a swipeable pager that can
 * overlay a stored scribble replay, or audio and video in a player with a playlist, tap-to-show
 * controls and swipe-to-change volume. onCreateView calls showMedia, which picks a layout from
 * mediaData.type, so setMediaData must run before the view is created. A static instance, set in
 * onAttach and cleared in onDetach, lets removeDeletedItem, getInstance and isViewerActive reach
 * the open viewer. One Handler runs the delayed UI work, and the static wasPaused flag makes
 * onStart rebuild the layout after onPause stopped the player.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.TouchImageView;
import com.pelvino.triton.drawing.ScribbleView;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.filepicker.FilePickerDialog;
import com.pelvino.triton.video.VideoItem;
import com.pelvino.triton.video.VideoPlayerView;
import com.pelvino.triton.video.VideoPopupAdapter;
import com.mursal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Used both for image and document attachments, through the nested pager adapter, and for audio or
 * video, through VideoPlayerView; the two paths share mediaHolder, currentIndex and the Handler.
 */
public class MediaViewerFragment extends PageFragment implements View.OnClickListener,
		VideoPlayerView.PlaybackListener, FilePickerDialog.FileChooserCallback {
	/**
	 * Builds one page per attachment and turns the image view's swipe callbacks into pager moves,
	 * keeping the outer currentIndex in step.
	 */
	private class ImagePagerAdapter extends PagerAdapter implements TouchImageView.SwipeListener {

		public ImagePagerAdapter() {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.image_view_child_item, container,
					false);

			TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.ivciTouchImageView);
			// The listener is set through the class, not the view instance, so the adapter that
			// most recently built a page is the one that gets swipes.
			TouchImageView.setOnSwipeListener(this);

			ChatData.AttachmentItem item = items.get(position);
			// An attachment counts as local only when setItems found a stored scribble for its id.
			if (ScribbleStore.autoSave && item.local) {
				// Only the image size is needed; the scribble pad draws over a transparent tint
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(item.localPath, options);

				// These outer fields feed setBounds in showScribblePad, so the replay is scaled to
				// the real image size without decoding its pixels.
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;

				imageView.setImageDrawable(new ColorDrawable(Color.parseColor("#11FF0000")));
			} else {
				if (MediaStorage.isReadableFile(item.localPath)) {
					// Decoded at a reduced sample size around 512 by 512 pixels, which keeps large
					// images from being loaded at full resolution.
					imageView.setImageBitmap(BitmapUtils.decodeSampledFile(item.localPath, 512, 512));
				} else {
					ToastHelper.showOnMainThread(LanguageUtils.passThrough(
							"W147", "Sorry, this media file doesn't exist on your internal storage."), page.ordinal());
				}
			}

			container.addView(itemView);

			// The position tag is what currentImageView searches for with findViewWithTag, so it
			// must stay equal to the page index.
			itemView.setTag(position);

			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The cast requires the inflated page root to be a RelativeLayout; any other root type
			// throws here.
			container.removeView((RelativeLayout) object);
		}

		private ArrayList<ChatData.AttachmentItem> items = new ArrayList<>();
		private LayoutInflater inflater;

		/**
		 * Clears first, so null or empty input leaves an empty pager with a count of zero.
		 */
		public void setItems(ArrayList<ChatData.AttachmentItem> items) {
			this.items.clear();
			if (items == null || items.size() == 0 ) {
				return;
			}

			for (int index = 0; index < items.size(); index++) {
				ChatData.AttachmentItem item =  items.get(index);
				// Sets the flag on the caller's own item objects, so mediaData.attachments sees
				// the same local values.
				item.local = ScribbleStore.getScribble(item.id) != null;
				this.items.add(item);
			}
		}

		@Override
		public void onSwipe(String direction) {
			// "toleft" moves forward and "toright" moves back, each clamped to the range 0 to size
			// minus 1.
			if (direction.equalsIgnoreCase("toleft")) {
				if (currentIndex < (mediaData.attachments.size() - 1)) {
					currentIndex++;
				}
			} else if (direction.equalsIgnoreCase("toright")) {
				if (currentIndex > 0) {
					currentIndex--;
				}
			}

			// True whenever there are at least two attachments: with index 0 the right-hand test
			// holds, and with any later index the left-hand one does; with a single attachment,
			// index 0 fails both and the pager is left alone.
			if ((currentIndex > 0) || (currentIndex < mediaData.attachments.size() - 1)) {
				viewPager.setCurrentItem(currentIndex, true);
			}
		}
	}

	/**
	 * Called for the first item by setupPager and afterwards by the page-change listener; it
	 * refreshes the header count, the info line, the star and the scribble overlay.
	 */
	private void showItem(int index) {
		currentIndex = index;

		ChatData.AttachmentItem item = mediaData.attachments.get(currentIndex);

		// For example, the third of five attachments gives "3 of 5", since currentIndex is
		// zero-based.
		String title = (currentIndex + 1) + " of " + mediaData.attachments.size();
		MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, title,"");
		final String info = item.name + " | " + dateFormat.format(new Date(item.timestamp));
		infoTitle.setText(info);
		favIcon.setImageResource(item.starred ? R.drawable.btn_star_big_on : R.drawable.btn_star_big_off);

		showScribblePad(item);
	}

	private void bindPagerViews(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.ivdLlViewPager);
		infoTitle = (TextView) view.findViewById(R.id.ivdRlTvTitle);
		favIcon = (ImageView) view.findViewById(R.id.ivdRlIvFav);
		infoHolder = (RelativeLayout) view.findViewById(R.id.ivdRlInfoHolder);
	}

	/**
	 * Static, so it survives a new fragment instance; onCreateView resets it and onStart reads it.
	 */
	private static boolean wasPaused = false;

	// Drops a deleted file from the open viewer, closing it when nothing is left to show
	public static void removeDeletedItem(ChatData.MessageType type, String path, String sourceId) {
		if (type != ChatData.MessageType.FtVideo) {
			if (instance == null) return;

			boolean found = false;
			int index = -1;
			// Searches from the end and needs both path and id to match, so a second attachment
			// with the same file but another id is kept.
			for (int i = instance.mediaData.attachments.size() - 1; i >= 0; i--) {
				final ChatData.AttachmentItem item = instance.mediaData.attachments.get(i);
				if (item.localPath.equals(path) && item.id.equals(sourceId)) {
					found = true;
					index = i;
					break;
				}
			}

			if (!found) return;

			instance.mediaData.attachments.remove(index);
			// Rebuilding with showMedia recreates the pager from the shortened list; only when the
			// list becomes empty does control fall through to close the viewer.
			if (instance.mediaData.attachments.size() != 0) {
				instance.showMedia(false);
				return;
			}
		} else {
			// For video only the file now playing matters; a different path leaves the viewer
			// open.
			if (instance == null || !instance.currentPath.equals(path)) return;
		}

		MainActivity.getInstance().onBackPressed();
	}

	private void showScribblePad(final ChatData.AttachmentItem item) {
		// Any running replay is stopped before switching items, so the previous item's scribble
		// cannot keep drawing over the new one.
		if (scribblePad != null) scribblePad.stopReplay();

		// The overlay is hidden unless auto-save is on, the item has an id and a scribble is
		// stored for it.
		if (!ScribbleStore.autoSave || TextUtils.isEmpty(item.id) ||
				ScribbleStore.getScribble(item.id) == null) {
			scribbleHolder.setVisibility(View.GONE);
			return;
		}

		scribbleHolder.setVisibility(View.VISIBLE);
		scribbleHolder.bringToFront();

		// The pad is created once and reused for later items; only its bounds and replay data
		// change.
		if (scribblePad == null) {
			scribblePad = new ScribbleView(getActivity());
			scribblePad.setSelectionMode(true);
			scribblePad.setBackgroundColor(getResources().getColor(R.color.file_picker_list_item_color));
			scribbleHolder.addView(scribblePad);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scribblePad .getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		}

		// A pad that is not yet ready gets a one-second delay before its bounds are set and the
		// replay is loaded; a ready one runs almost at once.
		final int delay = scribblePad.isReady() ? 1 : 1000;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final ScreenUtils.ScreenSize size = ScreenUtils.getScreenSize();
				// imageWidth and imageHeight are -1 until a page with a scribble has been built,
				// so early calls pass those values through.
				scribblePad.setBounds(imageWidth, imageHeight, size.width, size.height);
				scribblePad.loadReplay(item.id, ScribbleStore.getScribble(item.id));
			}
		}, delay);
	}

	private void shareFile(String path) {
		try {
			final String mimeType = MediaStorage.getMimeType(path, true);
			if (TextUtils.isEmpty(mimeType)) {
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107",
						"Unable to process. Try again later"), page.ordinal());
				return;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mimeType);

			File media = new File(path);
			// The authority must match the app's FileProvider declaration. Paths outside its roots
			// throw, and the catch below reports that.
			Uri uri = FileProvider.getUriForFile(MainActivity.getInstance(),
					MainActivity.getInstance().getPackageName() + ".provider", media);
			intent.putExtra(Intent.EXTRA_STREAM, uri);

			startActivity(Intent.createChooser(
					intent, LanguageUtils.passThrough("", "Share file using")));
		} catch (Exception ex) {
			ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107",
					"Unable to process. Try again later"), page.ordinal());
		}
	}

	/**
	 * Rebuilds both parallel lists from scratch, so entry i of playlistNames and playlistItems
	 * describe the same file.
	 */
	private void loadPlaylist(ArrayList<String> filePaths) {
		playlistItems.clear();
		playlistNames.clear();
		for (String path : filePaths) {
			File file = new File(path);
			final String name = file.getName();
			playlistNames.add(name);

			// For "clip.mp4" the format is "mp4" and the title "clip"; a name without a dot makes
			// substring(0, -1) throw, which reaches setupVideo's catch.
			final String format = name.substring(name.lastIndexOf(".") + 1, name.length());
			final String title = name.substring(0, name.lastIndexOf("."));
			playlistItems.add(new VideoItem(file.getAbsolutePath(), title, format,
					MediaStorage.formatFileSize(file.length()), file.lastModified(),
					dateTimeFormat.format(new Date(file.lastModified()))));
		}

		// The adapter is created once and only given new items later, so the list view keeps the
		// same adapter across reloads.
		if (playlistAdapter == null) {
			playlistAdapter = new VideoPopupAdapter(context);
			playlistView.setAdapter(playlistAdapter);
		}

		playlistAdapter.setItems(playlistItems);
		setTitleAt(0);
		playlistView.setVisibility(View.GONE);

		// The label shows the count, for example "Play List(3)" for three files; the list itself
		// starts hidden and the label toggles it in onClick.
		String listFormat = LanguageUtils.formatString("", "Play List(%s)",playlistNames.size() + "");
		playlistLabel.setText(listFormat);
	}

	private void setTitleAt(int index) {
		titleText.setText(playlistNames.get(index));
	}

	/**
	 * resume is true only when onStart rebuilds after a pause; then the layout is restored but
	 * playback is not started again.
	 */
	private void showMedia(final boolean resume) {
		View layout = null;
		switch (mediaData.type) {
			case Image:
			case DocShare:
				layout = inflater.inflate(R.layout.image_view_dialog, null);
				bindPagerViews(layout);
				setupPager();
				setupPageListener();
				MainActivity.getInstance().togglePanel(false);
				break;

			case Audio:
			case Video:
				layout = inflater.inflate(R.layout.videoplayer_popup, null);

				bindVideoViews(layout);
				setupVideo();
				setupListeners();
				String videoType = mediaData.type == ChatData.ShareType.Audio ? "Audio":"Video";
				MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back,
						true, videoType,CallManager.getDisplayName(mediaData.chatId));
				setControlsVisible(true);

				// The 250 ms delay lets the newly added layout attach before the player starts.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!resume) {
							playMedia();
						}
					}
				}, 250);
				// Player controls start hidden and are shown by vertical swipes on videoHolder.
				if (mediaPlayer != null) mediaPlayer.setControlsVisibility(View.GONE);
				break;
		}

		// Only one media layout is kept in mediaHolder; the previous one is removed before the new
		// one is added.
		if (currentLayout != null) mediaHolder.removeView(currentLayout);
		currentLayout = layout;
		mediaHolder.addView(layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mediaHolder.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		mediaHolder.setBackgroundColor(MainActivity.getSecondaryColor());
	}

	private void bindVideoViews(View layout) {
		titleText = (TextView) layout.findViewById(R.id.vpRlTvTitle);
		titleHolder = (LinearLayout) layout.findViewById(R.id.vpLlTitleHolder);
		parentHolder = (RelativeLayout) layout.findViewById(R.id.vpRlParentHolder);
		videoHolder = (LinearLayout) layout.findViewById(R.id.vpLlVideoPlayerHolder);
		controlHolder = (LinearLayout) layout.findViewById(R.id.vpLlControlHolder);
		playlistHolder = (LinearLayout) layout.findViewById(R.id.vpLlPlaylistHolder);
		playButton = (ImageButton) layout.findViewById(R.id.vpRlIBtnPlay);
		stopButton = (ImageButton) layout.findViewById(R.id.vpRlIBtnStop);
		closeButton = (ImageButton) layout.findViewById(R.id.vpRlTvIBtnClose);
		playlistLabel = (TextView) layout.findViewById(R.id.vpLlTvPlayList);
		playlistView = (ListView) layout.findViewById(R.id.vpLlVideoPlaylist);
	}

	/**
	 * Attaches the player to the current videoHolder each time, since every showMedia call
	 * inflates new views.
	 */
	private void setupPlayer(boolean isAudio) {
		// The player is created once per fragment and reused; onDestroy releases it.
		if (mediaPlayer == null) mediaPlayer = new VideoPlayerView(this);

		mediaPlayer.attach(context, videoHolder);

		if (!isAudio) resizeVideoHolder();

		mediaPlayer.setAudioOnly(isAudio);
		mediaPlayer.setVolumeRange(maxVolume, volume);
	}

	public static MediaViewerFragment getInstance() {
		return instance;
	}

	/**
	 * Showing the panel restarts a five-second timer after which hideControlsRunnable hides it
	 * again.
	 */
	private void setControlsVisible(boolean visible) {
		controlsVisible = visible;
		MainActivity.getInstance().togglePanel(visible);

		if (visible) {
			// Removing first keeps only one pending hide, so repeated taps push the deadline back
			// instead of stacking hides.
			handler.removeCallbacks(hideControlsRunnable);
			handler.postDelayed(hideControlsRunnable, 5000);
		}
	}

	/**
	 * False both when no viewer is attached and when the attached one is not the active page.
	 */
	public static boolean isViewerActive() {
		if (instance == null) return false;

		return instance.isActivePage();
	}

	private void setupPager() {
		// Clamps the start index to the last item: a startIndex of 7 with 3 attachments gives 2.
		currentIndex = Math.min(mediaData.startIndex, mediaData.attachments.size() - 1);

		pagerAdapter = new ImagePagerAdapter();
		pagerAdapter.setItems((ArrayList<ChatData.AttachmentItem>) mediaData.attachments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);

		viewPager.setBackgroundColor(MainActivity.getSecondaryColor());
		infoHolder.setBackgroundColor(MainActivity.getPrimaryColor());
		showItem(currentIndex);

		infoHolder.setVisibility(View.GONE);
	}

	/**
	 * Any open picker is dismissed and dropped first, so at most one exists; calling with false
	 * only closes it.
	 */
	private void toggleFilePicker(boolean show) {
		if (filePicker != null) {
			if (filePicker.isShowing()) {
				filePicker.dismiss();
			}

			filePicker = null;
		}

		if (!show) return;

		// The path is fixed when the picker opens, so onFileChosen copies that file even if the
		// user moves to another item meanwhile.
		pendingPath = currentMediaPath();
		if (TextUtils.isEmpty(pendingPath)) return;

		filePicker = new FilePickerDialog(getActivity());
		// The call order sets the filter and listener, then the start folder, then folder-select
		// mode for the pending file, before the dialog is shown.
		filePicker.openForFileSelect(fileFilter, this);
		filePicker.setStartPath(MediaStorage.getAppDir());
		filePicker.openForFolderSelect(pendingPath);
		filePicker.show();
	}

	private void setupPageListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showItem(position);
			}
		});
		// The star is hidden here, after showItem has already set its image.
		favIcon.setVisibility(View.GONE);
	}

	private void setupListeners() {
		playButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		playlistLabel.setOnClickListener(this);

		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentPath = playlistItems.get(position).getPath();
				setTitleAt(position);
				startPlayback();
			}
		});

		// A touch that ends within 200 ms of going down counts as a tap and shows the panel.
		parentHolder.setOnTouchListener(new View.OnTouchListener() {
			private long downTime = -1;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						final long delta = System.currentTimeMillis() - downTime;
						if (delta < 200) setControlsVisible(true);
						break;
				}
				// Returning false leaves the event for the child views, including videoHolder's
				// own listener.
				return false;
			}
		});

		// Double tap resizes the player, a vertical swipe changes the volume
		videoHolder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastDownTime = System.currentTimeMillis();
						// A down within 200 ms of the previous up while media is playing counts as
						// a double tap and resizes the player.
						if (((lastDownTime - lastUpTime) <= 200) && mediaPlayer.isMediaPlaying())
							toggleVideoControls();
						downX = (int) event.getX();
						downY = (int) event.getY();
						break;
					case MotionEvent.ACTION_UP:
						lastUpTime = System.currentTimeMillis();
						if ((lastUpTime - lastDownTime) < 200) setControlsVisible(true);
						break;
					case MotionEvent.ACTION_MOVE:
						moveX = (int) event.getX();
						moveY = (int) event.getY();

						// A vertical swipe means moving more than 10 px up or down while staying
						// within 10 px sideways: down at (100, 300) and a move to (105, 280)
						// counts as swipe up.
						if ((moveY < (downY - 10)) && ((moveX > (downX - 10)) && (moveX < (downX + 10)))) {
							swipeUp = true;
							scrolling = true;
							mediaPlayer.setControlsVisibility(View.VISIBLE);
						} else if ((moveY > (downY + 10)) && ((moveX > (downX - 10)) && (moveX < (downX + 10)))) {
							swipeUp = false;
							scrolling = true;
							mediaPlayer.setControlsVisibility(View.VISIBLE);
						} else {
							scrolling = false;
						}

						if (scrolling) adjustVolume();

						// Move events and other actions return here and skip the hide timer below;
						// only down and up restart it.
						return true;
					default:
						return true;
				}

				// Player controls disappear two seconds after the last down or up on the video.
				handler.removeCallbacks(hideVideoRunnable);
				handler.postDelayed(hideVideoRunnable, 2000);
				return true;
			}
		});

		// Asking the parent not to intercept lets the list scroll inside the player layout; the
		// flag is released on up.
		playlistView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				// The event is passed to the list's own handling and then consumed, so item clicks
				// and scrolling still work.
				v.onTouchEvent(event);
				return true;
			}
		});
	}

	private void setupVideo() {
		try {
			ArrayList<ChatData.AttachmentItem> items = (ArrayList<ChatData.AttachmentItem>) mediaData.attachments;
			// Without attachments the single file at mediaData.path is played; otherwise the
			// playlist is built and its first entry becomes currentPath.
			if (items == null || items.isEmpty()) {
				currentPath = mediaData.path;
				titleText.setText(CallManager.getDisplayName(mediaData.chatId));
			} else {
				ArrayList<String> paths = new ArrayList<>();
				for (int index = 0; index < items.size(); index++) {
					paths.add(items.get(index).localPath);
				}
				loadPlaylist(paths);
				// Any exception in this block stops the remaining setup without a message,
				// including the player attach and the colors below.
				currentPath = playlistItems.get(0).getPath();
			}

			playlistHolder.setVisibility(View.GONE);
			setupAudio();

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			setupPlayer(mediaData.type == ChatData.ShareType.Audio);

			titleHolder.setBackgroundColor(MainActivity.getStatusBarColor());
			controlHolder.setBackgroundColor(MainActivity.getSurfaceColor());
			videoHolder.setBackgroundColor(context.getResources().getColor(R.color.file_picker_list_item_color));
			titleHolder.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the current and maximum music-stream volume that setupPlayer hands to the player and
	 * adjustVolume works within.
	 */
	private void setupAudio() {

		audioManager = (AudioManager) context.getSystemService(
				Context.AUDIO_SERVICE);

		if (audioManager != null) {
			volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
	}

	// Changes the volume by one step every three move events
	private void adjustVolume() {
		if (swipeUp) {
			if (volume < maxVolume) {
				// Counters start at 0 and are checked before they increase: on the fourth swipe-up
				// move the counter is 3, so volume rises and the counter restarts at 1, then it
				// rises again on every third move; the up and down counters are separate.
				if (volumeUpSteps == 3) {
					volume++;
					volumeUpSteps = 0;
				}
				volumeUpSteps++;
			}
		} else {
			if (volume > 0) {
				if (volumeDownSteps == 3) {
					volume--;
					volumeDownSteps = 0;
				}
				volumeDownSteps++;
			}
		}

		mediaPlayer.setVolume(volume);
		// Flags of 0 change the system music volume without showing the system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	private void playMedia() {
		try {
			// An unreadable path only shows a toast; the player is not asked to play.
			if (MediaStorage.isReadableFile(currentPath)) {
				mediaPlayer.play(currentPath);
				showStopButtonDelayed();
			} else {
				ToastHelper.showOnMainThread(LanguageUtils.passThrough(
						"W147", "Sorry, this media file doesn't exist on your internal storage."), page.ordinal());
			}
		} catch (Exception ex) {
		}
	}

	private void startPlayback() {
		try {
			mediaPlayer.switchTo(currentPath);
			showStopButtonDelayed();
		} catch (Exception ex) {
		}
	}

	/**
	 * After 120 ms the stop button is shown only if playback really started.
	 */
	private void showStopButtonDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer.isMediaPlaying()) {
					stopButton.setVisibility(View.VISIBLE);
				}
			}
		}, 120);
	}

	/**
	 * videoWidth is recorded once, on the first double tap, and the -1 value marks it as
	 * unmeasured.
	 */
	private void toggleVideoControls() {
		if (videoWidth == -1) videoWidth = videoHolder.getWidth();

		resizeVideoHolder();

		// Saving the position and setting resume-on-load lets switchTo continue from the same
		// point instead of restarting.
		mediaPlayer.savePosition();
		mediaPlayer.setResumeOnLoad(true);

		if (mediaPlayer.isMediaPlaying()) {
			startPlayback();
		}
	}

	private void resizeVideoHolder() {
		videoHolder.getLayoutParams().width = screenWidth;
		// Leaves room for the player's own holder: a 1920 px screen with a 200 px holder gives
		// 1920 - 200 - 5 = 1715 px.
		videoHolder.getLayoutParams().height = (screenHeight - mediaPlayer.getHolderHeight()) - 5;
		videoHolder.requestLayout();
		titleHolder.setVisibility(View.GONE);
	}

	private TouchImageView currentImageView() {
		// Relies on the tag set in instantiateItem; the current page must already be built, or
		// childView is null.
		View childView = viewPager.findViewWithTag(viewPager.getCurrentItem());
		TouchImageView imageView = (TouchImageView)
				childView.findViewById(R.id.ivciTouchImageView);

		return imageView;
	}

	private void pauseMedia() {
		if (mediaPlayer != null && mediaPlayer.isMediaPlaying()) {
			// Pausing goes through the player's surface-destroyed handling, and only while media
			// is playing.
			mediaPlayer.handleSurfaceDestroyed();
		}
	}

	private String currentMediaPath() {
		String path = null;
		switch (mediaData.type) {
			case DocShare :
			case Image:
				if (mediaData.attachments == null || mediaData.attachments.size() == 0) break ;

				final ChatData.AttachmentItem item = mediaData.attachments.get(currentIndex);
				if (item != null) path = item.localPath;
				break;

			case Audio:
			case Video :
				// For audio and video this uses mediaData.path, not the playlist's currentPath,
				// and returns null if that file cannot be read.
				if (MediaStorage.isReadableFile(mediaData.path)) path = mediaData.path;
				break;
		}

		return path;
	}

	private static void setInstance(MediaViewerFragment fragment) {
		instance = fragment;
	}

	/**
	 * The bottom panel is toggled together with the info bar, and the bar is pinned to the
	 * parent's bottom each time it is shown.
	 */
	public void toggleInfo() {
		if (infoHolder.getVisibility() == View.VISIBLE) {
			infoHolder.setVisibility(View.GONE);
			MainActivity.getInstance().togglePanel(false);
		} else {
			MainActivity.getInstance().togglePanel(true);
			infoHolder.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
					infoHolder.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			infoHolder.setLayoutParams(params);
		}
	}

	/**
	 * Keeps the play button's image in step with the player: pause icon while playing, play icon
	 * otherwise, and the stop button hidden once stopped or finished.
	 */
	@Override
	public void onStateChanged(VideoPlayerView.PlaybackState state) {
		switch (state) {
			case Play:
				playButton.setBackgroundResource(R.drawable.video_player_pause);
				break;
			case Stop:
			case Finish:
				playButton.setBackgroundResource(R.drawable.video_player_play);
				stopButton.setVisibility(View.GONE);
				break;
			case Pause:
				playButton.setBackgroundResource(R.drawable.video_player_play);
				break;
		}
	}

	/**
	 * Input of any other type is ignored, leaving the previous mediaData in place.
	 */
	public void setMediaData(Object data) {
		if (data instanceof ChatData.ShareItem) {
			mediaData = (ChatData.ShareItem) data;
		}
	}

	@Override
	public void onFileChosen(boolean saved, final String folderPath, ArrayList<String> fileNames) {
		if (!saved) {
			return;
		}

		// Posting defers the copy until after the picker callback returns; the toast reports
		// "Copied" or the generic failure message.
		handler.post(new Runnable() {
			@Override
			public void run() {
				final String name = MediaStorage.getFileName(pendingPath);

				String tag = "W107";
				String text = "Unable to process. Try again later";
				// The copy keeps the original file name inside the chosen folder.
				if (MediaStorage.copyFile(pendingPath, folderPath + "/" + name)) {
					tag = "W148";
					text = "Copied";
				}

				ToastHelper.showOnMainThread(LanguageUtils.passThrough(tag, text), page.ordinal());
			}
		});
	}

	/**
	 * Returning true consumes the back press; for images this happens only when a zoom was reset.
	 */
	public boolean handleBackPressed() {
		if (mediaData.type == ChatData.ShareType.Image) {
			if (currentImageView().isZoomed()) {
				currentImageView().resetZoom();
				return true;
			}
		} else {
			// Every non-image type, documents included, stops the replay and pauses media, then
			// lets back continue.
			if (scribblePad != null) scribblePad.stopReplay();
			pauseMedia();
		}

		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		// The static instance is set before super runs, so removeDeletedItem can reach this
		// fragment from attach onward.
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.vpRlIBtnPlay:
				playMedia();
				break;

			case R.id.vpRlIBtnStop:
				try {
					mediaPlayer.stop();
				} catch (Exception ex) {
				}
				break;

			case R.id.vpLlTvPlayList:
				// The arrow icon follows the list state: down while hidden, up while shown.
				if (playlistView.getVisibility() == View.VISIBLE) {
					playlistLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
							android.R.drawable.arrow_down_float, 0);
					playlistView.setVisibility(View.GONE);
				} else {
					playlistLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
							android.R.drawable.arrow_up_float, 0);
					playlistView.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only video reacts to configuration changes; other types keep their layout as it is.
		switch (mediaData.type) {
			case Video:
				if (mediaPlayer != null) {
					mediaPlayer.pauseOnConfigChange(newConfig);
				}
				setControlsVisible(true);
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
				resizeVideoHolder();

				// After 100 ms the player recomputes its video size for the new dimensions and
				// resumes.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mediaPlayer.refreshVideoSize();
						mediaPlayer.resume();
					}
				}, 100);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.media_viewer_fragment, container, false);
		this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mediaHolder = (RelativeLayout) rootView.findViewById(R.id.mvfRlMediaHolder);
		scribbleHolder = (RelativeLayout) rootView.findViewById(R.id.mvfRlScribblePadHolder);

		context = getActivity();
		// A fresh view resets the flag so onStart does not rebuild a layout that was just built
		// here.
		wasPaused = false;

		// mediaData must already be set; showMedia switches on its type.
		showMedia(false);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.action_clear_history:

				final String path = MediaStorage.getAppDir();
				Uri selectedUri = Uri.parse(path);
				Intent backIntent = new Intent(Intent.ACTION_VIEW);
				backIntent.setDataAndType(selectedUri,"resource/folder");
				// The folder is opened only if some activity can handle it, so no exception is
				// raised when none exists.
				if(backIntent.resolveActivityInfo(MainActivity.getInstance().getPackageManager(), 0) != null){
					startActivity(backIntent);
				}

				break;

			case R.id.action_edit:
				toggleFilePicker(true);
				break;

			case R.id.action_share:
				shareFile(currentMediaPath());
				break;

			case R.id.action_clear_callLogs :
				if (mediaData.attachments == null || mediaData.attachments.size() == 0) break;

				ChatData.AttachmentItem imageFile = mediaData.attachments.get(currentIndex);
				if (imageFile == null || imageFile.localPath == null) break;

				File file = new File(imageFile.localPath);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// From SDK 24 a content URI from the FileProvider with a read grant is used; older
				// versions pass a plain file URI.
				Uri imageUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(MainActivity.getInstance(),
						MainActivity.getInstance().getPackageName() +".provider", file) : Uri.fromFile(file);
				intent.setDataAndType(imageUri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				startActivity(intent);
				break;

			case R.id.action_forward :
				final String currentPath = currentMediaPath();
				if (!TextUtils.isEmpty(currentPath)) {
					// For video the current playback position is stored as a pending seek before
					// the contacts picker opens with the file path.
					if (mediaData.type == ChatData.ShareType.Video) {
						if (mediaPlayer.isMediaPlaying()) {
							try {
								VideoPlayerView.setPendingSeek(mediaPlayer.getCurrentPosition());
							} catch (Exception ex) {
							}
						}
					}

					ChatData.AttachmentItem attachItem = new ChatData.AttachmentItem();
					attachItem.localPath = currentPath;
					MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, attachItem);
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Marks the pause so onStart can rebuild the view; the pending auto-hide is cancelled
			// as the player stops.
			wasPaused = true;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			handler.removeCallbacks(hideControlsRunnable);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Without media data the menu is left as it is.
		if (mediaData == null) return;

		menu.findItem(R.id.action_share).setVisible(true);
		menu.findItem(R.id.action_forward).setVisible(true);
		menu.findItem(R.id.action_edit).setVisible(true)
				.setCheckable(false)
				.setTitle(LanguageUtils.passThrough("D300", "Save as"));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds with resume set, so the player is reattached without starting playback on its
		// own.
		if (wasPaused) {
			showMedia(true);
			wasPaused = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (scribblePad != null) scribblePad.stopReplay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the reused player that setupPlayer created.
		if (mediaPlayer != null) mediaPlayer.release();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared only if it is still this fragment, so a newer viewer that attached meanwhile
		// keeps its registration.
		if (instance == this) setInstance(null);
	}

	private int screenWidth;
	private int screenHeight;
	/**
	 * -1 until toggleVideoControls first measures the holder's width.
	 */
	private int videoWidth = -1;

	/**
	 * Current and maximum music-stream volume, read in setupAudio and kept between 0 and maxVolume
	 * by adjustVolume.
	 */
	private int volume;
	private int maxVolume;
	/**
	 * Move counters for adjustVolume; each change of one step resets only its own counter.
	 */
	private int volumeUpSteps;
	private int volumeDownSteps;
	/**
	 * Touch coordinates from the latest down and move on videoHolder, compared against a 10 px
	 * threshold.
	 */
	private int downX;
	private int downY;
	private int moveX;
	private int moveY;
	private long lastUpTime;
	private long lastDownTime;
	private boolean swipeUp;
	private boolean scrolling;

	private ChatData.ShareItem mediaData = null;
	private static final String TAG = "am";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, hh:mm aa");
	/**
	 * The attached viewer, or null when none is attached; read by the static helpers.
	 */
	private static MediaViewerFragment instance = null;
	/**
	 * The file the player plays, set by setupVideo and by playlist clicks.
	 */
	private String currentPath;
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"MMM dd,yyyy HH:mm a");

	private ArrayList<VideoItem> playlistItems = new ArrayList<>();
	private ArrayList<String> playlistNames = new ArrayList<>();
	/**
	 * Carries all delayed work: auto-hides, the stop button, delayed playback and scribble
	 * loading.
	 */
	private Handler handler = new Handler();
	private VideoPopupAdapter playlistAdapter;

	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton closeButton;

	private TextView titleText;
	private TextView playlistLabel;

	private LinearLayout titleHolder;
	private LinearLayout videoHolder;
	private LinearLayout controlHolder;
	private LinearLayout playlistHolder;

	private ListView playlistView;

	private VideoPlayerView mediaPlayer;
	/**
	 * -1 until setupPager sets it; kept within the attachment range by onSwipe and showItem.
	 */
	private int currentIndex = -1;
	private boolean controlsVisible = false;
	private ViewPager viewPager;
	private RelativeLayout mediaHolder;
	private RelativeLayout infoHolder;
	private RelativeLayout scribbleHolder;
	private RelativeLayout parentHolder;
	private ImagePagerAdapter pagerAdapter;
	private TextView infoTitle;
	private ImageView favIcon;

	/**
	 * Hides the panel and records that controls are hidden; scheduled by setControlsVisible.
	 */
	private Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			MainActivity.getInstance().togglePanel(false);
			controlsVisible = false;
		}
	};

	/**
	 * Hides only the player's own controls, two seconds after the last tap on the video.
	 */
	private Runnable hideVideoRunnable = new Runnable() {
		@Override
		public void run() {
			mediaPlayer.setControlsVisibility(View.GONE);
		}
	};
	private Context context;
	private LayoutInflater inflater;
	private AudioManager audioManager;

	/**
	 * Size of the last image measured for a scribble page, -1 until one is built.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;

	private ScribbleView scribblePad;
	private View currentLayout;
	private FilePickerDialog filePicker;
	private FilePickerDialog.FilterOption fileFilter = FilePickerDialog.FilterOption.All;
	/**
	 * File chosen for "Save as", fixed when the picker opens and read in onFileChosen.
	 */
	private String pendingPath = null;
}
