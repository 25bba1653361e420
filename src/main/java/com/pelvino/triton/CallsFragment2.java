/*
 * A page fragment that lists five fixed action rows (blast message, group chat, audio and video
 * conference, schedule a meeting) through a CallListAdapter. onAttach stores the fragment in a
 * static field so isCallsActive and getInstance can reach it from elsewhere. onCreateView finds
 * the views and drops any old adapter, and onStart sets the click listener and calls refreshList.
 * refreshList rebuilds the rows, hands them to the adapter with the search state, and uses the
 * returned match count to pick which message view is shown.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.apputils.LanguageUtils;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class CallsFragment2 extends PageFragment {
    private static final String TAG31 = "u";

    private ListView callsListView;
    private TextView noResultsView;
    private TextView emptyListMsgView;
    private CallListAdapter adapter = null;
    private List<ChatData.CallLogEntry> items = new ArrayList<>();
    private static CallsFragment2 instance = null;

    private boolean searching = false;
    private String query = "";

    public CallsFragment2() {
        super();
        // Tags this fragment with the Conferences screen value in the inherited page field.
        page = ChatData.Screen.Conferences;
    }

    public static boolean isCallsActive() {
        // Returns false until onAttach has stored an instance.
        if (instance == null) {return false;}
        return instance.isActivePage();
    }

    // Builds a placeholder call-log entry that is shown as a menu row.
    private ChatData.CallLogEntry createMenuItem(String label) {
        ChatData.CallLogEntry item = new ChatData.CallLogEntry();
        // items.size() is read before the row is added, so with mobileNo "555" the rows get ids
        // "cl0_555" through "cl4_555".
        item.callId = "cl"+items.size()+"_"+ MainActivity.session.mobileNo;
        item.displayName = label;
        item.isAction = true;
        item.visible = true;
        item.startMillis = 0L;

        item.direction = ChatData.CallDirection.None;
        item.mediaType = ChatData.CallMediaType.None;
        // Called last so it sees every field set above.
        item.prepareDisplay();
        return item;
    }

    public static CallsFragment2 getInstance() {
        return instance;
    }

    private static void setInstance(CallsFragment2 instance) {
        CallsFragment2.instance = instance;
    }

    private void initClickListeners() {
        callsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row position is mapped back to its entry through the adapter, and the click
                // is handed to the adapter with false as the first argument.
                ChatData.CallLogEntry call = adapter.getCall(position);
                adapter.onCallClicked(false, call);
            }
        });
    }

    private void loadMenuItems() {
        // Clearing first keeps repeated refreshes from piling up rows and restarts the ids at
        // "cl0".
        items.clear();
        ChatData.CallLogEntry item = createMenuItem("Blast message");
        items.add(item);
        item = createMenuItem("Start a group chat");
        items.add(item);
        item = createMenuItem("Start audio conference");
        items.add(item);
        item = createMenuItem("Start video conference");
        items.add(item);
        item = createMenuItem("Schedule a meeting");
        items.add(item);
    }

    public void refreshList(String reason) {
        // The list view only exists after onCreateView, so an earlier call does nothing.
        if (callsListView == null) {return;}
        // The adapter is created once per view and reused by every later refresh.
        if (adapter == null) {
            adapter = new CallListAdapter(getActivity());
            callsListView.setAdapter(adapter);
        }
        loadMenuItems();
        int matchCount = adapter.setItems(items, searching, query);

        // For example, searching "xyz" with zero matches shows "No results found for 'xyz'". An
        // empty query never shows this message.
        if (searching && matchCount == 0 && !query.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
            noResultsView.setText(LanguageUtils.formatString("", "No results found for '%s'", query));
            emptyListMsgView.setVisibility(View.GONE);
        } else {
            noResultsView.setVisibility(View.GONE);
            // loadMenuItems always adds five rows, so items.size() is 5 here and the empty-list
            // message is hidden.
            emptyListMsgView.setVisibility((items.size() == 0? View.VISIBLE: View.GONE));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.calls_fragment, container, false);
        // The old adapter belongs to the previous ListView, so it is dropped and the next
        // refreshList builds a new one for this view.
        adapter = null;
        callsListView = (ListView) rootView.findViewById(R.id.callsfLvCalls);
        noResultsView = (TextView) rootView.findViewById(R.id.callsfTvNoResultsFound);
        emptyListMsgView = (TextView) rootView.findViewById(R.id.callsfTvEmptyListMsg);

        callsListView.setBackgroundColor(MainActivity.getSecondaryColor());

        LinearLayout tabsView = (LinearLayout) rootView.findViewById(R.id.callsfLlTabs);
        tabsView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onCreateView has found the list view.
        initClickListeners();
        refreshList("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
