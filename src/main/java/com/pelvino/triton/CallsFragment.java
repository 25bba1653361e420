/*
 * Shows the call log as a list under five filter tabs (all, frequent, missed, outgoing, incoming).
 * onStart wires the tab clicks and calls applyFilter. applyFilter stores the static filter and
 * restyles the tabs, then creates the adapter on first use. It rebuilds `calls` from ChatManager
 * notices through refreshList, passes them to the adapter together with the search state, switches
 * the empty and no-results messages, and restores the list's scroll state. onPause saves that
 * state back into ChatManager and dismisses any open dialog; the static instance set in onAttach
 * lets other code reach the fragment.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallsFragment extends PageFragment implements View.OnClickListener {

	// Constant Definitions

	private static final String TAG19 = "m";

	// Internals

	private TextView emptyMsgView;
	private TextView noResultsView;
	private TextView tabAll;
	private TextView tabFrequent;
	private TextView tabMissed;
	private TextView tabIncoming;
	private TextView tabOutgoing;
	private ListView listView;
	/**
	 * Created lazily in applyFilter, and only once listView exists.
	 */
	private CallListAdapter adapter = null;
	/**
	 * Rebuilt by refreshList on every applyFilter; under "freq" it is replaced by a new list from
	 * countFrequent.
	 */
	private List<ChatData.CallLogEntry> calls = new ArrayList<ChatData.CallLogEntry>();
	private AlertDialog dialog = null;
	private boolean searching = false;
	private String searchQuery = "";

	/**
	 * Set in onAttach; isActive and getInstance both allow it to be null.
	 */
	private static CallsFragment instance = null;
	/**
	 * Static, so the chosen tab is shared by every instance and survives re-creation of the
	 * fragment in the same process.
	 */
	private static String filter = "all"; // "all", "freq", "missed", "outgoing", "incoming"

	// Constructors

	public CallsFragment() {
		super();
		// `page` keys this screen's saved list state in ChatManager.
		page = ChatData.Screen.Calls;
	}

	// Methods

	private List<ChatData.CallLogEntry> countFrequent(List<ChatData.CallLogEntry> calls) {
		// Counts calls per number, sorts the numbers by count from high to low, and builds one
		// entry per number. For example, calls from A, B, A give A with "2 Calls" and then B with
		// "1 Call". Numbers with equal counts keep HashMap iteration order, since the sort is
		// stable.
		Map<String, Integer> map = new HashMap<String, Integer>();
		List<ChatData.CallLogEntry> list = new ArrayList<ChatData.CallLogEntry>();

		// Sort by most frequent.

		if (calls.size() > 0) {
			for (ChatData.CallLogEntry call : calls) {
				Integer val = map.get(call.number);
				map.put(call.number, val == null ? 1 : val + 1);
			}
		}

		if (map.size() > 0) {
			List<Map.Entry<String, Integer>> lst = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());

			Collections.sort(lst, new Comparator<Map.Entry<String, Integer>>() {

				public int compareEntries(Map.Entry<String, Integer> firstEntry, Map.Entry<String, Integer> secondEntry) {
					// Compares second against first, which gives descending counts.
					return secondEntry.getValue().compareTo(firstEntry.getValue());
				}

				@Override
				public int compare(Map.Entry<String, Integer> firstEntry, Map.Entry<String, Integer> secondEntry) {
					return compareEntries(firstEntry, secondEntry);
				}
			});

			for (int i = 0; i < lst.size(); i++) {
				String key = lst.get(i).getKey();
				Integer cnt = lst.get(i).getValue();

				// The user's own addresses are left out of the frequent list.
				if (!MainActivity.isOwnAddress(key)) {
					ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(key);
					if (contact == null)
						contact = ChatManager.getInstance().getOrCreateContact(key, null, "");

					ChatData.CallLogEntry callLog = new ChatData.CallLogEntry();
					callLog.number = contact.mobileNo;
					callLog.displayName = contact.displayName;
					callLog.downloadPath = contact.downloadPath;
					// A start time of -1 marks these entries as counts rather than single calls.
					callLog.startMillis = -1;
					callLog.summary = cnt > 1 ? "" + cnt + " Calls" : "" + cnt + " Call"; // TODO: l10n

					list.add(callLog);
				}
			}
		}

		return list;
	}

	private void applyFilter(String value) {
		CallsFragment.filter = value;
		updateTabStyles();

		// Before onCreateView there is no list, but the filter and tab styles are still updated.
		if (listView == null)
			return;

		if (adapter == null) {
			adapter = new CallListAdapter(getActivity());
			listView.setAdapter(adapter);
		}

		// refreshList must run before setItems so the adapter receives the list for the new
		// filter.
		refreshList();

		int cnt = adapter.setItems(calls, searching, searchQuery);

		// "No results" shows only for a non-empty search that matches nothing; otherwise the empty
		// message depends on the unfiltered-by-search `calls`.
		if (searching && cnt == 0 && !searchQuery.isEmpty()) {
			noResultsView.setVisibility(View.VISIBLE);
			// TODO: l10n
			noResultsView.setText(LanguageUtils.formatString("", "No results found for '%s'", searchQuery));
			emptyMsgView.setVisibility(View.GONE);
		}
		else {
			noResultsView.setVisibility(View.GONE);

			if (calls.size() == 0)
				emptyMsgView.setVisibility(View.VISIBLE);
			else
				emptyMsgView.setVisibility(View.GONE);
		}

		// Restores the scroll position that onPause stored in ChatManager for this page.
		Parcelable state = ChatManager.getInstance().getParcelableState(page);
		if (state != null)
			listView.onRestoreInstanceState(state);
	}

	private static void setInstance(CallsFragment fragment) {
		instance = fragment;
	}

	public static boolean isActive() {
		return instance == null ? false : instance.isActivePage();
	}

	public static CallsFragment getInstance() {
		return instance;
	}

	private void bindTabClicks() {
		tabAll.setOnClickListener(this);
		tabFrequent.setOnClickListener(this);
		tabMissed.setOnClickListener(this);
		tabOutgoing.setOnClickListener(this);
		tabIncoming.setOnClickListener(this);
	}

	private void refreshList() {
		calls.clear();

		List<ChatData.CallLogEntry> notices = ChatManager.getInstance().getNotices();

		for (int i = 0; i < notices.size(); i++) {
			ChatData.CallLogEntry item = notices.get(i);

			// "all" copies every notice; the other filters pick entries by direction.
			if (filter.equals("all")) {
				calls.add(item);
			}
			else if (filter.equals("freq")) {
				// "freq" replaces `calls` with counts over all notices on the first iteration and
				// then stops, so the cleared list is dropped.
				calls = countFrequent(notices);
				break;
			}
			else {
				switch (item.direction) {
					// Declined calls count as incoming.
					case Incoming:
					case Declined:
						if (filter.equals("incoming"))
							calls.add(item);
						break;
					case Outgoing:
						if (filter.equals("outgoing"))
							calls.add(item);
						break;
					case Missed:
						if (filter.equals("missed"))
							calls.add(item);
						break;
					default:
						// Other directions are shown under every tab
						calls.add(item);
						break;
				}
			}
		}
	}

	private void confirmClear() {

		// Keeps more than one confirmation dialog from showing at once.
		if (dialog != null && dialog.isShowing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setMessage(LanguageUtils.passThrough("", "Do you want to clear your entire call log?"));

		builder.setNegativeButton(LanguageUtils.passThrough("D22", "CANCEL"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dia, int arg1) {
				dia.dismiss();
			}
		});

		builder.setPositiveButton(LanguageUtils.passThrough("D27", "OK"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dia, int arg1) {
				// Returns without clearing when the list shown under the current filter is empty.
				if (calls.size() == 0)
					return;

				// Replaces every notice with an empty list, then applyFilter redraws the page.
				ChatManager.getInstance().setNotices(false, new ArrayList<ChatData.CallLogEntry>());
				ToastHelper.showOnMainThread(LanguageUtils.passThrough("W110", "Cleared"), -1);
				applyFilter(filter);
				dia.dismiss();
			}
		});

		dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	private void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing())
				dialog.dismiss();

			// The reference is dropped so the next confirmClear builds a new dialog.
			dialog = null;
		}
	}

	private void updateTabStyles() {
		// Update the tab to be more "selected" looking depending on which filter was chosen
		// TODO: use the highlight color from theme for tinting rather than hard coding colors
		try {
			// The tabs exist only after onCreateView; the selected tab gets the theme text color
			// in bold, the rest light grey in the default typeface.
			if (tabAll == null)
				return;
			tabAll.setTextColor(filter.equals("all") ? MainActivity.getTextColor() : Color.LTGRAY);
			tabFrequent.setTextColor(filter.equals("freq") ? MainActivity.getTextColor() : Color.LTGRAY);
			tabMissed.setTextColor(filter.equals("missed") ? MainActivity.getTextColor() : Color.LTGRAY);
			tabOutgoing.setTextColor(filter.equals("outgoing") ? MainActivity.getTextColor() : Color.LTGRAY);
			tabIncoming.setTextColor(filter.equals("incoming") ? MainActivity.getTextColor() : Color.LTGRAY);

			tabAll.setTypeface(filter.equals("all") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			tabFrequent.setTypeface(filter.equals("freq") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			tabMissed.setTypeface(filter.equals("missed") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			tabOutgoing.setTypeface(filter.equals("outgoing") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			tabIncoming.setTypeface(filter.equals("incoming") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
		catch (Exception excp) {
			// styling errors are ignored
		}
	}

	/**
	 * Re-runs the current filter to pick up changed notices.
	 */
	public void reload() {
		applyFilter(filter);
	}

	/**
	 * Stores the search state first, because applyFilter reads both fields.
	 */
	public void search(boolean enabled, String query) {
		searching = enabled;
		searchQuery = query;
		applyFilter(filter);
	}

	@Override
	public void onAttach(Activity activity) {
		// The instance is set before super.onAttach, so other code can reach the fragment during
		// attach.
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public void onClick(View target) {
		String val;

		// Maps each tab id to its filter string; clicks on any other id are ignored.
		switch(target.getId()) {
			case R.id.callsfTvTabAll: val = "all"; break;
			case R.id.callsfTvTabFrequent: val = "freq"; break;
			case R.id.callsfTvTabMissed: val = "missed"; break;
			case R.id.callsfTvTabOutgoing: val = "outgoing"; break;
			case R.id.callsfTvTabIncoming: val = "incoming"; break;
			default: return;
		}

		applyFilter(val);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.calls_fragment, container, false);

		RelativeLayout rlRoot = rootView.findViewById(R.id.callsfRlRoot);
		LinearLayout llTabs = rootView.findViewById(R.id.callsfLlTabs);

		tabAll = rootView.findViewById(R.id.callsfTvTabAll);
		tabFrequent = rootView.findViewById(R.id.callsfTvTabFrequent);
		tabMissed = rootView.findViewById(R.id.callsfTvTabMissed);
		tabIncoming = rootView.findViewById(R.id.callsfTvTabIncoming);
		tabOutgoing = rootView.findViewById(R.id.callsfTvTabOutgoing);

		listView = rootView.findViewById(R.id.callsfLvCalls);
		noResultsView = rootView.findViewById(R.id.callsfTvNoResultsFound);
		emptyMsgView = rootView.findViewById(R.id.callsfTvEmptyListMsg);

		// This allows us to distribute the button widths evenly
		llTabs.setWeightSum(4);
		// With the frequent tab hidden, four tabs with weight 1 each split the weight sum of 4
		// evenly.
		tabFrequent.setVisibility(View.GONE);

		// TODO: use density independent pixels for paddings
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.setMargins(0, 0, 3, 0);
		params.setMarginEnd(3);
		tabAll.setLayoutParams(params);
		tabFrequent.setLayoutParams(params);
		tabMissed.setLayoutParams(params);
		tabIncoming.setLayoutParams(params);
		tabOutgoing.setLayoutParams(params);
		// Padding is given in raw pixels.
		tabAll.setPaddingRelative(5, 5, 5, 5);
		tabFrequent.setPaddingRelative(5, 5, 5, 5);
		tabMissed.setPaddingRelative(5, 5, 5, 5);
		tabIncoming.setPaddingRelative(5, 5, 5, 5);
		tabOutgoing.setPaddingRelative(5, 5, 5, 5);

		rlRoot.setBackgroundColor(MainActivity.getPageBackgroundColor());
		llTabs.setBackgroundColor(MainActivity.getPrimaryColor());
		listView.setBackgroundColor(MainActivity.getPageBackgroundColor());

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_clear_callLogs:
				confirmClear();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Runs after onCreateView, because listView is used without a null check when the list
		// state is saved.
		MainActivity.getInstance().releaseCallController();
		dismissDialog();

		ChatManager.getInstance().putParcelableState(page, listView.onSaveInstanceState());
	}

	@Override
	public void onStart() {
		super.onStart();
		bindTabClicks();
		applyFilter(filter);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
