/*
 * Shows the call recordings from ChatManager as a list, newest first, and lets the user open one
 * in an embedded web view or delete it. Each row's view and delete buttons and its popup menu all
 * lead to the same two actions. showUrl hides the list and loads the recording's URL, and
 * handleBackPressed swaps the list back. confirmDelete asks the user before sending a delete
 * request through Moca. A static instance, set on attach, lets other code ask whether this page is
 * active, and loadRecordings runs on view creation and is public, so the list can be rebuilt
 * later.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for viewing and managing recordings.
 */

public class RecordingsFragment extends PageFragment {
	private static final String TAG = "au";
	/**
	 * Set in onAttach and never cleared in this class, so it holds the last attached fragment;
	 * isActive and getInstance read it.
	 */
	private static RecordingsFragment instance = null;
	private WebView webView;
	private RecyclerView recyclerView;
	private TextView noRecordingsView;
	/**
	 * Holds whatever list ChatManager returned, after loadRecordings has sorted it in place.
	 */
	private List<ChatData.CallRecording> recordings;
	/**
	 * One adapter serves every reload; setItems replaces its contents and loadRecordings sets it
	 * on the list again.
	 */
	private RecordingAdapter adapter = new RecordingAdapter();
	private PopupMenu popupMenu;
	/**
	 * Kept so confirmDelete can refuse to open a second dialog while this one is still showing.
	 */
	private AlertDialog confirmDialog = null;



	public RecordingsFragment() {
		super();
		// page is read later for the toast page ordinal in onOptionsItemSelected.
		this.page = ChatData.Screen.Recordings;
	}

	private static void setInstance(RecordingsFragment value){
		instance = value;
	}

	/**
	 * Refresh the options menu after a delay.
	 * @param delay delay in milliseconds
	 */
	private void refreshMenuDelayed(long delay) {

		// Runs on MainActivity's UI handler, so the options menu is rebuilt on the UI thread after
		// the given delay; showUrl passes 500 ms.
		MainActivity.getInstance().uiHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				MainActivity.getInstance().invalidateOptionsMenu();

			}

		}, delay);
	}



	/**
	 * Show the menu for a recording
	 * @param holder
	 */
	private void showItemMenu(final RecordingAdapter.RecordingViewHolder holder, final ChatData.CallRecording recording) {
		// A new PopupMenu anchored to the row's more button replaces any earlier one; it is kept
		// in the field so onPause can dismiss it.
		popupMenu  = new PopupMenu(MainActivity.getInstance(), holder.moreButton);
		popupMenu.getMenuInflater().inflate(R.menu.recordings_more_menu, popupMenu.getMenu());
		MenuItem viewRecord = popupMenu.getMenu().findItem(R.id.action_recording_view);
		MenuItem deleteRecord = popupMenu.getMenu().findItem(R.id.action_recording_delete);


		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()){
					case R.id.action_recording_view:
						showUrl(recording.url);
						break;
					case R.id.action_recording_delete:
						confirmDelete(recording);
						break;
				}
				// Returns true for any item, unmatched ids included, so the click counts as
				// handled.
				return true;
			}
		});

		popupMenu.show();
	}



	/**
	 * Prompt the user to confirm a recording deletion.
	 */
	private void confirmDelete(final ChatData.CallRecording rec){
		// A second tap while the dialog is open does nothing, so only one confirmation shows at a
		// time.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getInstance());
		alert.setTitle(LanguageUtils.passThrough("", "Are you sure want to delete recording?"));
		alert.setMessage(rec.label);
		alert.setPositiveButton(LanguageUtils.passThrough("", "Delete"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				// Deletion is a call to updateRecording with the action "recorddelete"; the list
				// is not changed here, and only a failure status produces feedback, as a toast.
				MOCA_STATUS_CODE status = Moca.instance().updateRecording(rec.callId, rec.id,"recorddelete", rec.label);
				if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					ToastHelper.show2(LanguageUtils.passThrough("W107", "Unable to process. Try again later"));
				}
			}
		});
		alert.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		confirmDialog = alert.create();
		confirmDialog.setCancelable(true);
		confirmDialog.show();


	}



	/**
	 * Show the URL in the web view.
	 */
	private void showUrl(String url){
		// Swaps the list for the web view; handleBackPressed reverses this swap.
		webView.loadUrl(url);
		webView.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		// Unlike handleBackPressed, which refreshes the menu at once, this defers the refresh by
		// 500 ms.
		refreshMenuDelayed(500);

	}


	/**
	 * Static method to check whether the fragment is active
	 * @return
	 */
	public static boolean isActive(){
		// False before any attach; after that it defers to isActivePage on the last attached
		// instance.
		if(instance != null){
			return instance.isActivePage();
		}
		return false;
	}

	public static RecordingsFragment getInstance(){
		return instance;
	}

	/**
	 * Close the item menu by dismissing pop up menu.
	 */
	private void dismissPopupMenu() {
		if(popupMenu != null){
			popupMenu.dismiss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The static instance is published before super.onAttach runs.
		this.setInstance(this);

		super.onAttach(activity);
	}

	/**
	 * Finish the UI construction for the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View fragment = inflater.inflate(R.layout.recordings_fragment, container, false);
		recyclerView = (RecyclerView) fragment.findViewById(R.id.recordingsfRvRecordings);
		// Vertical and not reversed, so the newest-first sort shows the newest recording at the
		// top.
		LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		webView = (WebView) fragment.findViewById(R.id.recordingsfWvWebview);
		noRecordingsView = (TextView) fragment.findViewById(R.id.recordingsfTvNoRecordings);

		webView.setWebViewClient(new WebViewClient());
		// JavaScript, script-opened windows and media playback without a user gesture are enabled,
		// so a recording page can start playing as it loads.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(new WebChromeClient());

		// Set background colour
		recyclerView.setBackgroundColor(MainActivity.getPageBackgroundColor());

		// loadRecordings needs the list, web view and empty-message views found above, so it runs
		// last.
		loadRecordings();
		return fragment;

	}




	/**
	 * Hide the web view.
	 * @return true if the web view was showing a page and has been hidden
	 */
	public boolean handleBackPressed(){
		// Counts as handled only when the web view is visible and has a non-empty URL; otherwise
		// false leaves back handling to the caller.
		if(webView.getVisibility() == View.VISIBLE &&
				!TextUtils.isEmpty(webView.getUrl())){
			webView.loadUrl("");
			recyclerView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			MainActivity.getInstance().invalidateOptionsMenu();
			return true;
		}
		return false;
	}

	public void loadRecordings() {
		recordings = ChatManager.getInstance().getRecordings();
		// Sorts in place, newest first: recordings starting at 1000 and 3000 come out as 3000,
		// 1000.
		Collections.sort(recordings, new RecordingDateComparator());
		// With no recordings the web view is hidden too, so only the empty message shows; with
		// recordings the web view's visibility is left as it was.
		if(recordings.size()>0) {
			adapter.setItems(recordings);
			recyclerView.setAdapter(adapter);
			noRecordingsView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			noRecordingsView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		}

	}

	/**
	 * Raw Comparator, so compare casts each argument to CallRecording; any other element type
	 * would throw ClassCastException while sorting.
	 */
	private static class RecordingDateComparator implements Comparator {
		/**
		 * Compare function for sorting by timestamp, newest first.
		 * @param lhs Left-hand recording.
		 * @param rhs Right-hand recording.
		 * @return Comparison result.
		 */
		public int compareByDateDesc(ChatData.CallRecording lhs, ChatData.CallRecording rhs) {
			// Arguments are swapped to reverse the order: lhs 1000 and rhs 3000 gives
			// Long.compare(3000, 1000), a positive result, so lhs sorts after rhs.
			return Long.compare(rhs.startTimeMillis, lhs.startTimeMillis);
		}
		/**
		 * Default compare entry point
		 * @param lhs Left-hand recording.
		 * @param rhs Right-hand recording.
		 * @return Comparison result.
		 */
		public int compare(Object lhs, Object rhs) {
			return compareByDateDesc((ChatData.CallRecording) lhs, (ChatData.CallRecording) rhs);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {

			// Refresh recordings
			case R.id.action_schedule_meeting_refresh:
				// Refresh only asks Moca to fetch recordings; this list changes only when
				// loadRecordings runs again, and a failure status shows a toast.
				MOCA_STATUS_CODE status = Moca.instance().getRecordings();
				if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), this.page.ordinal());
				}
				return true;

			default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pause duties.
	 */
	@Override
	public void onPause() {
		// Closes any open row menu before the page pauses.
		dismissPopupMenu();
		super.onPause();
	}

	/**
	 * Prepare menu immediately to show at start-up.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The refresh icon is loaded tinted by BitmapUtils with white and the selected color
		// before it is set on the item.
		Drawable refreshIcon = BitmapUtils.loadTintedDrawable(R.drawable.wb_refresh_black_24dp, Color.WHITE, MainActivity.selectedColor(true));
		menu.findItem(R.id.action_schedule_meeting_refresh).setVisible(false).setIcon(refreshIcon);
	}

	/**
	 * Start duties.
	 */
	@Override
	public void onStart() {
		super.onStart();

		MainActivity.getInstance().setHeader("Recordings", "");
	}




	/**
	 * Raw adapter type, so onBindViewHolder casts the holder; newViewHolder creates every holder
	 * as a RecordingViewHolder, which keeps that cast valid.
	 */
	private class RecordingAdapter extends RecyclerView.Adapter {
		private List<ChatData.CallRecording> items = new ArrayList<>();
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return newViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((RecordingViewHolder) holder, position);
		}

		@Override
		public int getItemCount() {
			return this.items.size();
		}

		public void bindItem(final RecordingViewHolder holder, int position) {
			ChatData.CallRecording recording = items.get(position);
			// The divider is hidden on the last row only: with 3 items, positions 0 and 1 show it
			// and position 2 does not.
			holder.verticalDivider.setVisibility(position == (items.size()-1) ? View.GONE : View.VISIBLE);
			holder.dateText.setText(recording.displayDate);
			holder.fromText.setText(recording.recordedByName);
			holder.labelText.setText(recording.label);
			holder.typeIcon.setImageResource(R.drawable.ic_recording_list_icon);
			// Every bind makes fresh listeners that capture this position, so a recycled holder
			// acts on the row it is now showing.
			holder.viewButton.setOnClickListener(new RecordingClickListener(position, holder));
			holder.deleteButton.setOnClickListener(new RecordingClickListener(position, holder));
			holder.moreButton.setOnClickListener(new RecordingClickListener(position, holder));
		}


		/**
		 * Copies item references into the adapter's own list and writes displayDate onto each
		 * original item; it does not notify observers, and loadRecordings follows with setAdapter,
		 * which makes the list rebind.
		 */
		void setItems(List<ChatData.CallRecording> items) {
			this.items.clear();
			for(int i=0;i<items.size();i++) {
				ChatData.CallRecording item = items.get(i);
				// startTime has to match yyyy-MM-dd HH:mm:ss; AppUtils then formats the parsed
				// date for display.
				item.displayDate = AppUtils.formatDateAndTime(AppUtils.parseDate("yyyy-MM-dd HH:mm:ss", item.startTime));
				this.items.add(item);
			}
		}

		class RecordingViewHolder extends RecyclerView.ViewHolder {
			private ImageView moreButton;
			private ImageView typeIcon;
			private ImageView deleteButton;
			private TextView labelText;
			private TextView fromText;
			private TextView dateText;
			private TextView viewButton;
			private View verticalDivider;

			RecordingViewHolder(View view) {
				super(view);
				moreButton = (ImageView) view.findViewById(R.id.rliIvMore);
				typeIcon = (ImageView) view.findViewById(R.id.rliIvRecordingType);
				deleteButton = (ImageView) view.findViewById(R.id.rliIvDeleteRecording);
				labelText = (TextView) view.findViewById(R.id.rliTvRecordingLabel);
				fromText = (TextView) view.findViewById(R.id.rliTvRecordingFrom);
				dateText = (TextView) view.findViewById(R.id.rliTvRecordingDate);
				viewButton = (TextView) view.findViewById(R.id.rliTvViewRecord);
				// The view and delete buttons get the same rounded background built from this
				// color.
				String colorInString = "#FF00AEFF";
				int color = Color.parseColor(colorInString);
				viewButton.setBackground(BitmapUtils.createRoundedRectangle(color, 5));
				deleteButton.setBackground(BitmapUtils.createRoundedRectangle(color, 5));

				verticalDivider = (View)view.findViewById(R.id.rliVerticalView);
			}
		}

		public RecordingViewHolder newViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recordings_list_item, parent, false);
			RecordingViewHolder holder = new RecordingViewHolder(view);

			return holder;
		}

		private class RecordingClickListener implements View.OnClickListener {
			private final int position;
			private final RecordingViewHolder holder;

			private RecordingClickListener(int position, RecordingViewHolder holder) {
				this.position = position;
				this.holder = holder;
			}

			@Override
			public void onClick(View view) {
				// Uses the position captured at bind time; the clicked view's id picks the action,
				// so one listener class serves all three buttons.
				ChatData.CallRecording recording = items.get(position);
				switch(view.getId()) {
					case R.id.rliIvMore:
						showItemMenu(holder, recording);
						break;

					case R.id.rliTvViewRecord:
						showUrl(recording.url);
						break;

					case R.id.rliIvDeleteRecording:
						confirmDelete(recording);
						break;
				}
			}
		}
	}

}
