/*
 * Lists who viewed, liked and disliked one of the user's statuses. readArguments takes the status
 * id and owner name from a map, and on each onStart loadViewers rebuilds a flat list from the
 * status that MyStatusHelper finds. Each non-empty group is preceded by a header entry with a
 * title, and ViewerListAdapter draws any entry with a title as a section heading instead of a
 * contact row.
 */
package com.pelvino.triton.mystatus;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvino.triton.CallManager;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.apputils.LanguageUtils;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MyStatusViewerFragment extends PageFragment {
    private static final String TAG = "m";
    private ListView viewerList;
    private String statusId, username;
    private ViewerListAdapter adapter;

    private List<ChatData.MyStatusViewerInfo> viewers = new ArrayList<>();
    private static MyStatusViewerFragment instance;

    /**
     * Tags this screen as MyStatusViewer.
     */
    public MyStatusViewerFragment() {
        page = ChatData.Screen.MyStatusViewer;
    }

    /**
     * Accepts only a HashMap; any other value leaves both fields as they were.
     */
    public void readArguments(Object data) {
        if (data instanceof HashMap) {
            HashMap<String, Object> params = (HashMap<String, Object>) data;
            statusId = (String) params.get("statusId");
            username = (String) params.get("username");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.mystatus_viewer_fragment, container, false);
        LinearLayout rootLayout = root.findViewById(R.id.mvfLlRoot);
        viewerList = root.findViewById(R.id.mvfLvViewer);

        MainActivity parent = MainActivity.getInstance();
        parent.setHeader(LanguageUtils.passThrough("", "My Status"), null);
        rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());

        return root;
    }

    private static void setInstance(MyStatusViewerFragment instance) {
        MyStatusViewerFragment.instance = instance;
    }

    @Override
    public void onAttach(Activity activity) {
        setInstance(this);
        super.onAttach(activity);
    }

    /**
     * The list is rebuilt on every start; the adapter is created once and reused, and setViewers
     * copies the list into it.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadViewers();
        if (adapter == null) {
            adapter = new ViewerListAdapter(getActivity());
            viewerList.setAdapter(adapter);
        }

        adapter.setViewers(viewers);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clearing first stops repeated starts from adding duplicates; a missing group, a missing
     * status or no viewer map leaves the list empty.
     */
    private void loadViewers() {
        viewers.clear();
        ChatData.MyStatusGroup group = MyStatusHelper.findGroup(username);
        if (group == null) return;

        ChatData.MyStatus status = group.findStatus(statusId);
        if (status == null || status.getViewers() == null) return;

        // Sections always appear in this order: viewers, then replies labelled "Liked By", then
        // reactions labelled "Disliked By".
        addSection("Viewed By ", status.getViewers().values());
        addSection("Liked By ", status.getReplies().values());
        addSection("Disliked By ", status.getReactions().values());
    }

    /**
     * An empty group adds nothing; otherwise a header such as "Viewed By 3" for three entries is
     * followed by a sorted copy of the entries.
     */
    private void addSection(String title, Collection<ChatData.MyStatusViewerInfo> items) {
        if (items.size() == 0) return;

        viewers.add(buildViewer(title + items.size()));

        ArrayList<ChatData.MyStatusViewerInfo> list = new ArrayList<>(items);
        MyStatusHelper.sortViewerInfos(list);
        viewers.addAll(list);
    }

    /**
     * Header entries are built for the status owner, with the CallManager display name or the raw
     * username as a fallback, when set to -1, and the section title.
     */
    private ChatData.MyStatusViewerInfo buildViewer(final String title) {

        ChatData.MyStatusViewerInfo info = new ChatData.MyStatusViewerInfo(username);

        final String callerName = CallManager.getDisplayName(username);
        info.displayName = TextUtils.isEmpty(callerName) ? username : callerName;
        info.when = -1;
        info.title = title;

        return info;
    }
}
