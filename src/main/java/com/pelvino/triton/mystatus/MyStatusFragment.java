/*
 * Builds the status screen: the user's own latest status with its ring and time, plus a list of
 * other people's status groups. The groups come from MyStatusHelper.getGroups. refreshStatuses
 * splits out the user's group, fills statuses with the others and updates the header, and
 * refreshList feeds that list to a lazily created MyStatusAdapter. onStart and onResume start a
 * refresh task that repeats every 60 s until onPause. onStart also empties the shared preview list
 * and applies deferred deletions before refreshing.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyStatusFragment extends PageFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "f";
    private static MyStatusFragment instance;
    public MyStatusAdapter adapter=null;
    private ListView buddyList;
    private RelativeLayout statusContainer;
    private RelativeLayout rootLayout;
    private ImageView myStatusImage;
    private TextView timeText, statusText;
    private ImageView menuButton, composeButton, cameraButton, addStatusButton;
    private MyStatusCircularView circularView;
    private Handler handler = new Handler();
    private boolean hasStatus = false;
    /**
     * Groups from every owner except the user, rebuilt on each refreshStatuses and handed to the
     * adapter.
     */
    private List<ChatData.MyStatusGroup> statuses = new ArrayList<>(); // buddystatuses.
    /**
     * Number of statuses in the user's own group. It sets the ring segments and, with hasStatus,
     * decides whether tapping the header opens the player.
     */
    private int portionCount = 0;

    public MyStatusFragment() {
        this.page = ChatData.Screen.MyStatus;
    }

    public static MyStatusFragment getInstance() {
        return instance;
    }

    private void bindViews(View root) {
        rootLayout = root.findViewById(R.id.mlfRlRoot);
        statusContainer = root.findViewById(R.id.mlfRlMyStatusContainer);
        circularView = root.findViewById(R.id.mlfMyStatusCircularView);
        myStatusImage = root.findViewById(R.id.mlfIvMyStatus);
        statusText = root.findViewById(R.id.mlfTvMyStatus);
        timeText = root.findViewById(R.id.mlfTvTime);
        menuButton = root.findViewById(R.id.mlfIvMenu);
        buddyList = root.findViewById(R.id.mlfLvBuddyList);
        composeButton = root.findViewById(R.id.mlfIvTextCompose);
        cameraButton = root.findViewById(R.id.mlfIvCamera);
        addStatusButton = root.findViewById(R.id.mlfIvAddStatus);


        // Compose and camera are made visible only when the session has a mobile number.
        if(!TextUtils.isEmpty(MainActivity.session.mobileNo)) {
            composeButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.VISIBLE);
        }

        composeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        statusContainer.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        buddyList.setOnItemClickListener(this);
        buddyList.setOnItemLongClickListener(this);
        myStatusImage.setClipToOutline(true);
        addStatusButton.setClipToOutline(true);
        // Theme is applied before the refresh, and refreshStatuses must fill statuses before
        // refreshList hands them to the adapter.
        applyTheme();
        refreshStatuses();
        refreshList(false);
    }

    /**
     * Null shows the empty state. Image and video use a thumbnail, queued for creation when
     * missing, from the media file. Text shows the content.
     */
    private void updateMyStatusView(ChatData.MyStatus holder) {
        if (holder == null) {
            myStatusImage.setVisibility(View.VISIBLE);
            MyStatusHelper.showOwnAvatar(myStatusImage, statusText);
        } else {
            // Both views are hidden first and re-shown by the matching helper, so any other type
            // leaves them hidden.
            statusText.setTextSize(8);
            myStatusImage.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            String mediaPath;
            switch (holder.type) {
                case Image:
                case Video:
                    mediaPath = holder.mediaPath;
                    if (!MediaStorage.isReadableFile( holder.thumbPath )) {
                        holder.thumbPath = MediaStorage.queueStatusThumbnail( holder.id, mediaPath );
                    }
                    MyStatusHelper.showMediaStatus( holder.id, holder.getDisplayPath( true ),
                            myStatusImage, null );
                    break;
                case Text:
                    MyStatusHelper.applyTextStatus( holder.mediaPath, null, statusText );
                    break;

            }
        }
    }

    /**
     * Returns false until a view has been created, since only onCreateView sets instance.
     */
    public static boolean isMyStatusVisible() {

        if (instance != null) {
            return instance.isActivePage();
        }
        return false;
    }

    /**
     * Dark theme uses black for accents, otherwise the selected color. Icons are tinted white, and
     * the three backgrounds use the page color.
     */
    private void applyTheme() {

        int accentColor;
        int transIcon = getResources().getColor(R.color.white);

        if (ThemeManager.isDarkTheme())
            accentColor = this.getResources().getColor(R.color.black);

        else
            accentColor = MainActivity.selectedColor(false);

        ((GradientDrawable) cameraButton.getBackground()).setColor(accentColor);
        ((GradientDrawable) composeButton.getBackground()).setColor(accentColor);
        ((GradientDrawable) addStatusButton.getBackground()).setColor(accentColor);
        menuButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        addStatusButton.setColorFilter(transIcon, PorterDuff.Mode.SRC_ATOP);
        cameraButton.setColorFilter(transIcon, PorterDuff.Mode.SRC_ATOP);
        composeButton.setColorFilter(transIcon, PorterDuff.Mode.SRC_ATOP);
        statusContainer.setBackgroundColor(MainActivity.getPageBackgroundColor());
        buddyList.setBackgroundColor(MainActivity.getPageBackgroundColor());
        rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());

    }

    private void setInstance(MyStatusFragment instance) {
        this.instance = instance;
    }

    /**
     * The user's group supplies portionCount and its latest status, and all other groups go into
     * statuses. An empty own group leaves hasStatus false and shows the add prompt.
     */
    private void refreshStatuses() {
        statuses.clear();
        hasStatus = false;
        ChatData.MyStatus latestStatus = null;
        for (ChatData.MyStatusGroup group : MyStatusHelper.getGroups()) {
            if (group.isMine) {
                portionCount = group.statuses.size();
                if (group.statuses.size() != 0) {
                    latestStatus = group.latest();
                    hasStatus = true;
                }
            } else {
                statuses.add( group );
            }
        }
        if ((latestStatus != null) && hasStatus) {
            menuButton.setVisibility( View.VISIBLE );
            addStatusButton.setVisibility( View.GONE );
            // A failed or unsent latest status shows the review icon, error text and a red menu
            // tint. The ring count and color keep their earlier values in this case.
            if ((latestStatus.sendState == ChatData.MessageSendState.Failed) ||
                    (latestStatus.sendState == ChatData.MessageSendState.CouldNotSend)) {
                timeText.setCompoundDrawablesRelativeWithIntrinsicBounds( R.drawable.ic_review, 0, 0, 0 );
                timeText.setGravity( Gravity.START );
                timeText.setText( "Couldn't send" + MyStatusHelper.sendErrorSuffix );
                menuButton.setColorFilter( Color.RED, PorterDuff.Mode.SRC_ATOP );
            } else {
                timeText.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, 0, 0 );
                // A time of 0 shows the send state's name instead of a timestamp.
                timeText.setText( latestStatus.time != 0 ? MyStatusHelper.formatStatusTime( latestStatus.time ) :
                        latestStatus.sendState.toString() );
                int iconTint = ThemeManager.isDarkTheme() ?
                        getActivity().getResources().getColor( R.color.black ) : MainActivity.selectedColor( false );
                menuButton.setColorFilter( iconTint, PorterDuff.Mode.SRC_ATOP );
                circularView.setPortionsCount( portionCount );
                circularView.setPortionsColor(
                        ThemeManager.isDarkTheme() ? Color.BLACK : MainActivity.getPrimaryColor() );
            }
        } else {
            menuButton.setVisibility( View.GONE );
            addStatusButton.setVisibility( View.VISIBLE );
            timeText.setText( "Tap to add status update" );
            circularView.setPortionsCount( 0 );
            circularView.setPortionsColor( 0 );
        }
        updateMyStatusView( latestStatus );
    }

    /**
     * Permission request codes 2025, 2026 and 2027 map to camera, gallery and recorder.
     */
    public void handleMenuAction(int itemId) {
        // menu item ids
        switch (itemId) {
            case 2025:
                MyStatusHelper.capturePhoto();
                break;
            case 2026:
                MyStatusHelper.pickImage( MainActivity.getInstance() );
                break;
            case 2027:
                MyStatusHelper.showVideoRecorder();
                break;
        }
    }

    /**
     * Passing true re-reads the groups first. The adapter is created once and then only updated,
     * and the list is hidden when there are no other groups.
     */
    public void refreshList(boolean queryStatuses) {
        if (queryStatuses) {
            refreshStatuses();
        }
        if(adapter==null) {
            adapter =new MyStatusAdapter(MainActivity.getInstance());
            this.buddyList.setAdapter(adapter);
        }
        adapter.updateStatuses( statuses );

        this.buddyList.setVisibility((this.statuses.size() != 0) ? View.VISIBLE : View.GONE);

        // Height is fitted after the adapter update, so it measures the current rows.
        MyStatusHelper.fitListViewHeight(this.buddyList);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mlfRlMyStatusContainer:
                if ((portionCount != 0) && hasStatus) {
                    // The player is opened only when the user has at least one status; otherwise
                    // control falls through.
                    MainActivity.getInstance().showScreen(ChatData.Screen.MyStatusPlayer, MessageUtils.toMap( new String[]{"isFromMyStatus", "false"} ));
                    return;
                }
                break;
            case R.id.mlfIvTextCompose:
                MainActivity.getInstance().openConversation(ChatData.Screen.MyStatusCompose);
                return;

            case R.id.mlfIvCamera:
                break;

            case R.id.mlfIvMenu:
                MainActivity.getInstance().openConversation(ChatData.Screen.MyStatusUpdate);
                return;

            default:
                return;
        }
        // camera button, or status container without any status
        MyStatusHelper.showAttachMenu( true );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mystatus_list_fragment, container, false);
        setInstance(this);
        bindViews(root);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == R.id.mlfLvBuddyList) {
            adapter.openPlayer(i);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == R.id.mlfLvBuddyList) {
            adapter.toggleMute( i);
              // Returning true consumes the long press, so no item click follows the mute toggle.
              return true;
        }
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removes the repeating refresh and closes the attach menu and recorder while the screen
        // is not in front.
        handler.removeCallbacks( refreshTask );
        MyStatusHelper.showAttachMenu( false );
        MyStatusHelper.dismissRecorder();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single refresh chain when onStart and onResume both run.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);
    }

    /**
     * Reschedules itself every 60 s. onStart and onResume start it after 1 s and onPause removes it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The statuses are re-read here, so refreshList is called with false to avoid reading
            // them twice.
            refreshStatuses();
            refreshList(false);
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);

        // Empties the shared preview list that the crop screen searches when it repoints a saved
        // image.
        StatusPreviewFragment.statuses.clear();


        // Removes each owner's deferred deletions now, then drops that owner's entry.
        if (MyStatusHelper.pendingDeletions.size() > 0) {
            // Iterates over a copy of the entries so that removing keys inside the loop does not
            // disturb the iteration.
            for (Map.Entry<String, List<String>> entry : new ArrayList<>(MyStatusHelper.pendingDeletions.entrySet())) {
                String key = entry.getKey();
                MyStatusHelper.removeItems(key, entry.getValue() );
                MyStatusHelper.pendingDeletions.remove(key);
            }
        }
        refreshStatuses();
        refreshList(false);
    }
}
