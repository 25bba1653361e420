package com.pelvino.triton;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvino.triton.ChatData.Call;
import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.FragmentType;
import com.pelvino.triton.ChatData.Pair2;
import com.pelvino.triton.ChatData.SessionState;
import com.pelvino.triton.ChatData.SettingKey;
import com.pelvino.triton.ChatData.SettingRow;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BadgeHelper;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.SoundClip;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.whiteboard.WhiteboardListFragment;
import com.pelvino.tritonsdk.MOCA_FCM_INFO;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen host. Screen, tab and init state are static, so they outlive a recreated activity
 * and are shared with code that reaches this class statically.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
        PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener {
    private static final String TAG;
    private static String lastLifecycleEvent;
    private static mocaEventHandler mocaListener;
    private static int lastTabIndex;
    private static boolean isInitialized;
    public static FragmentType currentScreen;
    private static FragmentType currentSubPage;
    public static SessionState appState;
    private RelativeLayout activeSessionHolder;
    private ImageView logoView;
    private ImageView badgeImage;
    private View contentView;
    private ImageView avatarView;
    private SearchView searchView;
    private TextView titleView;
    private BroadcastReceiver registrationReceiver;
    private boolean inForeground = false;
    private boolean exiting = false;
    private boolean handledNewIntent = false;
    public Handler uiHandler = new Handler();
    private Menu optionsMenu = null;
    private List<Pair2<FragmentType, Object>> screenHistory = new ArrayList<>();
    private Fragment currentFragment = null;
    /**
     * Posted from onStop with a 500 ms delay, so the call notification is refreshed after the
     * activity has left the foreground.
     */
    private Runnable deferredRefresh = new Runnable() {
        @Override
        public void run() {
            updateCallNotification(true);
        }
    };
    private boolean isForegroundNotice = false;

    /**
     * Undoes what onResume and the visible screen set up. The registration receiver is
     * unregistered here because onResume registers it again each time.
     */
    @Override
    protected void onPause() {
        lastLifecycleEvent = "onPause";
        ChatManager.clearPendingShare();
        CameraPreview.getInstance().suspend();

        if (registrationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        }
        isForegroundNotice = false;
        if (optionsMenu != null) optionsMenu.close();

        releaseCallController();
        MediaStorage.clearThumbnails();
        MediaStorage.clearCopies();
        showStartMenu(false);
        showProgress(-1, false);
        ChatManager.getInstance().dismissMeetingDialog();
        dismissAlertDialog();
        AppUtils.dismissDialog();
        super.onPause();
    }

    /**
     * Super is not called, so neither view nor fragment state is written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Every id in actionMenuIds is hidden first, so each page shows only the items it turns
        // back on below.
        int[] actionMenuIds = this.actionMenuIds;
        for (int actionId : actionMenuIds) {
            menu.findItem(actionId).setVisible(false);
        }
        // Returning false keeps the menu from being shown while no fragment is attached.
        if (currentFragment == null) return false;

        // The sub page wins only when the current fragment reports it as its own; otherwise the
        // top-level screen decides the items.
        FragmentType showPage = currentSubPage;
        if (!((PageFragment) currentFragment).matchesPage(showPage)) showPage = currentScreen;
        switch (showPage) {
            case Calls:
            case Chats:
            case Contacts:
            case MyStatus:

                // Search is offered on Calls, Chats and Contacts but not on MyStatus.
                menu.findItem(R.id.action_search).setVisible(showPage != FragmentType.MyStatus);

                MenuItem addItem = menu.findItem(R.id.action_add);
                addItem.setVisible(true);
                if (showPage == FragmentType.Calls) {
                    addItem.setIcon(R.drawable.call_pickup_icon);
                } else if (showPage == FragmentType.Chats) {
                    addItem.setIcon(R.drawable.msg_icon);
                }
                addItem.setVisible(false);
                menu.findItem(R.id.action_status).setVisible(true)
                        .setTitle(LanguageUtils.getText("D4", "Status"));
                menu.findItem(R.id.action_mystatus_privacy).setVisible(false)
                        .setTitle(LanguageUtils.getText("V39", "Privacy"));
                menu.findItem(R.id.action_settings).setVisible(true)
                        .setTitle(LanguageUtils.getText("D6", "Settings"));
                menu.findItem(R.id.action_map).setVisible(true)
                        .setTitle(LanguageUtils.getText("V179", "Map"));

                menu.findItem(R.id.action_subscribe).setVisible(false);
                menu.findItem(R.id.action_gallery).setVisible(true)
                        .setTitle(LanguageUtils.getText("D7", "Gallery"));
                int count = ChatManager.getInstance().getMeetingCount();
                String title = LanguageUtils.getText("D7", "Meetings List");
                // A nonzero count is appended, e.g. 3 meetings gives "Meetings List (3)"; zero
                // leaves the bare title.
                if (count != 0) title += " (" + count + ")";
                menu.findItem(R.id.action_meetings_list).setVisible(true)
                        .setTitle(title);
                menu.findItem(R.id.action_wb_sessions).setVisible(false)
                        .setTitle(LanguageUtils.getText("", "Add personal contact"));
                break;
            default:
                break;
        }

        // page-specific items, keyed by the page's position in FragmentType
        int pageIndex = showPage.ordinal();
        // These numbers follow FragmentType declaration order, so adding, removing or moving an
        // enum constant shifts every case here.
        switch (pageIndex) {
            case 1:
                // Pages reached through getInstance may not exist yet; a null instance just adds
                // no items.
                RegistrationFragment registration = RegistrationFragment.getInstance();
                if (registration != null)
                    registration.onPrepareOptionsMenu(menu);
                break;
            case 3: {
                menu.findItem(R.id.action_clear_callLogs)
                        .setTitle(LanguageUtils.getText("D41", "Clear call logs"));
                menu.findItem(R.id.action_clear_callLogs).setVisible(false);
                Drawable refreshIcon = BitmapUtils.loadTintedDrawable(R.drawable.wb_refresh_black_24dp, -1, selectedColor(true));
                menu.findItem(R.id.action_schedule_meeting_refresh).setVisible(false).setIcon(refreshIcon)
                        .setTitle(LanguageUtils.getText("", "Refresh call logs"));
                menu.findItem(R.id.action_refresh).setVisible(true)
                        .setTitle(LanguageUtils.getText("", "Recordings"));
                break;
            }
            case 4:
                menu.findItem(R.id.action_starredMessages).setVisible(true)
                        .setTitle(LanguageUtils.getText("D36", "Starred messages"));
                menu.findItem(R.id.action_refresh).setVisible(true)
                        .setTitle(LanguageUtils.getText("", "Recordings"));
                break;
            case 5:
            case 6:
                menu.findItem(R.id.action_refresh).setVisible(true)
                        .setTitle(LanguageUtils.getText("D3",
                                showPage == FragmentType.MyStatus ? "Contacts Refresh" : "Refresh"));
                menu.findItem(R.id.action_edit).setVisible(false);
                break;
            case 7:
                ContactMapFragment contactMap = ContactMapFragment.getInstance();
                if (contactMap != null)
                    contactMap.onPrepareOptionsMenu(menu);
                break;
            case 8:
                break;
            case 9:
                // The chat view adds its items only while it is active.
                if (ChatViewFragment.isActive())
                    ChatViewFragment.getInstance().onPrepareOptionsMenu(menu);
                break;
            case 17:
                GroupChatRoomFragment room = GroupChatRoomFragment.getInstance();
                if (room != null)
                    room.onPrepareOptionsMenu(menu);
                break;
            case 18:
                SetupFragment setup = SetupFragment.getInstance();
                if (setup != null)
                    setup.onPrepareOptionsMenu(menu);
                break;
            case 19:
                ChatSettingsFragment chat = ChatSettingsFragment.getInstance();
                if (chat != null)
                    chat.onPrepareOptionsMenu(menu);
                break;
            case 21:
                RecentsListFragment records = RecentsListFragment.getInstance();
                if (records != null)
                    records.onPrepareOptionsMenu(menu);
                break;
            case 24:
                BroadcastFragment broadcastFragment = BroadcastFragment.getInstance();
                if (broadcastFragment != null)
                    broadcastFragment.onPrepareOptionsMenu(menu);
                break;
            case 25:
                menu.findItem(R.id.action_delete_all).setVisible(true);
                break;
            case 26:
                if (SettingsFragment.isSettingsOpen()) {
                    // On the settings page the items depend on the topmost open setting row; with
                    // no row, nothing extra is shown.
                    SettingRow setting = SettingsFragment.getInstance().getTopSetting();
                    if (setting != null &&
                            (setting.key == SettingKey.Notifications ||
                                    setting.key == SettingKey.Custom_Notifications))
                        menu.findItem(R.id.action_reset_notification_settings).setVisible(true);
                    if (setting != null &&
                            (setting.key == SettingKey.CC_CallForward)) {
                        Drawable icon = BitmapUtils.loadTintedDrawable(R.drawable.tick_single, -1, selectedColor(true));
                        menu.findItem(R.id.action_schedule_meeting_create).setVisible(true)
                                .setTitle(LanguageUtils.getText("", "Update"))
                                .setIcon(icon);

                    }
                }
                break;
            case 29:
                BroadcastListFragment broadcastListFragment = BroadcastListFragment.getInstance();
                if (broadcastListFragment != null)
                    broadcastListFragment.onPrepareOptionsMenu(menu);
                break;
            case 32:
                QueueFragment queueFragment = QueueFragment.getInstance();
                if (queueFragment != null)
                    queueFragment.onPrepareOptionsMenu(menu);
                break;
            case 33:
                ScheduledMeetingsFragment scheduledMeetings = ScheduledMeetingsFragment.getInstance();
                if (scheduledMeetings != null)
                    scheduledMeetings.onPrepareOptionsMenu(menu);
                break;
            case 36:
                SocialMediaFragment socialMediaFragment = SocialMediaFragment.getInstance();
                if (socialMediaFragment != null)
                    socialMediaFragment.onPrepareOptionsMenu(menu);
                break;
            case 37:
                EndpointsFragment endpointsFragment = EndpointsFragment.getInstance();
                if (endpointsFragment != null)
                    endpointsFragment.onPrepareOptionsMenu(menu);
                break;
            case 38:
                if (MediaViewFragment.canShare())
                    menu.findItem(R.id.action_share).setVisible(true)
                            .setShowAsAction(2);
                break;
            case 39:
                WhiteboardListFragment whiteboardList = WhiteboardListFragment.getInstance();
                if (whiteboardList != null)
                    whiteboardList.onPrepareOptionsMenu(menu);
                break;
            case 41:
                GroupMembersFragment groupMembers = GroupMembersFragment.getInstance();
                if (groupMembers != null)
                    groupMembers.onPrepareOptionsMenu(menu);
                break;
            case 42:
                menu.findItem(R.id.action_add_predefine_text).setVisible(true);
                break;
            case 43:
                EditContactFragment editContact = EditContactFragment.getInstance();
                if (editContact != null)
                    editContact.onPrepareOptionsMenu(menu);
                break;
            default:
                break;
        }

        // The default implementation returns true, so the menu is displayed once a fragment is
        // present.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Plays one SoundClip per run. A task that runs again first stops the clip it started before,
     * so one task never has two clips playing.
     */
    private class LoaderTask implements Runnable {
        private String accountId, account;
        private int mode;
        private String extraText;
        private SoundClip worker;
        public long lastRunTime = -1;

        private void cancelTask() {
            if (worker != null) worker.stop();
        }

        private void configure(String id, String user, int type, String extra) {
            accountId = id;
            account = user;
            mode = type;
            extraText = extra;
        }

        private boolean isCallActive() {
            return worker != null && worker.isPlaying();
        }

        @Override
        public void run() {
            cancelTask();
            worker = new SoundClip(accountId, account, mode, extraText);
            worker.setLooping(false);
            // A clip with extra text starts after a 5 second delay; without it, playback starts at
            // once.
            if (!TextUtils.isEmpty(extraText))
                worker.setDelaySeconds(5);
            worker.play();
            // Wall-clock milliseconds of the last start; -1 until run has been called once.
            lastRunTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {

                }
            }
            // Results go to PermissionHelper unchanged. Any exception from it is caught here and
            // goes no further.
            PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        lastLifecycleEvent = "onResume";
        BadgeHelper.attach(this);
        Moca.instance().updateContext(MainActivity.this);
        // Paired with the unregister in onPause.
        registerRegistrationReceiver();
        MainActivity.getInstance().updateTabLabels();

    }


    @Override
    public void onStart() {
        super.onStart();
        // An activity flagged as exiting finishes as soon as it becomes visible and skips all
        // restore work.
        if (exiting) {
            finish();
            return;
        }

        // Only when the launch is not from a notification are the profile screens reopened.
        if (TextUtils.isEmpty(getIntent().getStringExtra("NTY_STYPE"))) {
            if (currentScreen == FragmentType.BuddyProfile) {
                // When currentScreen is BuddyProfile, screenHistory must hold at least one entry,
                // or this index is out of range.
                Object contact = screenHistory.get(screenHistory.size() - 1).second;
                openBuddyProfile(contact);
            } else if (currentScreen == FragmentType.Profile) {
                Intent myIntent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(myIntent);
            }
        }

        // While a chat is open, the rest is skipped, including the foreground flag and the intent
        // handling below.
        if (ChatViewFragment.isChatOpen()) return;

        lastLifecycleEvent = "onStart";
        inForeground = true;
        ToastHelper.init(this);

        Contact buddy = null;

        // A widget id takes precedence over CONTACT_ID. A CONTACT_ID of "0" counts as no contact.
        if (getIntent().getIntExtra("WIDGET_ID", 0) != 0) {


            int widgetId = getIntent().getIntExtra("WIDGET_ID", 0);

            ArrayList<Contact> buddyAndGroup = AppPrefs.loadContactsForWidget(MainActivity.getInstance(), widgetId, null);


            if (buddyAndGroup != null && buddyAndGroup.size() != 0) {

                // Only the first loaded contact is used.
                buddy = buddyAndGroup.get(0);

            }

        } else if (!TextUtils.isEmpty(getIntent().getStringExtra("CONTACT_ID")) && !getIntent().getStringExtra("CONTACT_ID").equalsIgnoreCase("0")) {

            String id = getIntent().getStringExtra("CONTACT_ID");

            ArrayList<Contact> buddyAndGroup = AppPrefs.loadContactsForWidget(MainActivity.getInstance(), 0, id);

            if (buddyAndGroup != null && buddyAndGroup.size() != 0) {

                buddy = buddyAndGroup.get(0);

            }

        }

        String action = getIntent().getStringExtra("WIDGET_ACTION");

        if (buddy != null && !TextUtils.isEmpty(action)) {


            handledNewIntent = ChatManager.setPendingAction(action, buddy);
            // The action is cleared once it has been queued, so a later onStart with the same
            // intent does not queue it again.
            getIntent().putExtra("WIDGET_ACTION", "");

        }

        // if the intent carries a link or meeting parameters, keep it pending
        if (getIntent().getData() != null ||
                getIntent().getStringExtra("customAppUri") != null ||
                getIntent().getStringExtra("SM_ID") != null) {
            ChatManager.setPendingMeeting(getIntent());

        }

        appState = SessionState.ACTIVE;
        // A tab index above zero outside Registration means a session is already running.
        // Otherwise this is a first start and the SDK is initialised.
        if (lastTabIndex > 0 && currentScreen != FragmentType.Registration) {

            // The 1 s delay lets the restored screens settle before the call view or pending
            // targets are opened.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // A still-active call brings back the call view, unless a widget action was
                    // just handled or the call view is already showing.
                    if (!handledNewIntent && currentScreen != FragmentType.CallView) {
                        String callId = CallViewFragment.getCallId();
                        // With no call id this returns early, which also skips opening the pending
                        // target, share and meeting below.
                        if (callId == null) {
                            return;
                        }
                        Call call = ChatManager.getInstance().findSession(callId, (String) null);
                        // If the remembered call is gone, the first session the manager knows is
                        // used instead.
                        if (TextUtils.isEmpty(callId) || call == null) {
                            List<String> callIds =
                                    ChatManager.getInstance().getSessionIds();
                            if (callIds.size() != 0) {
                                callId = callIds.get(0);
                                if (!TextUtils.isEmpty(callId)) {
                                    call = ChatManager.getInstance().findSession(callId, (String) null);
                                }
                            }
                        }
                        if (call != null && call.isActive() && currentScreen != FragmentType.CallView) {
                            MainActivity.getInstance().showScreen(FragmentType.CallView, call.callId);
                        }
                    }
                    // Pending target, then share, then meeting, each opened in that order.
                    ChatManager.openPendingTarget();
                    ChatManager.handlePendingShare();
                    ChatManager.openPendingMeeting();
                }
            }, 1000);
        } else {
            long firstLoginTime = AppPrefs.getFirstLoginTime();
            initMoca();

            // -1 means no login has been recorded, and tab index 1 also sends the user to
            // registration instead of resuming.
            if (firstLoginTime != -1 && lastTabIndex != 1) {

                resumeSession(true, false);
                if (!AppPrefs.isLastLoginGuest()) {
                    hideNavigation();
                } else {

                    MainActivity.getInstance().openConversation(FragmentType.Registration);

                }

            } else {
                // No badge is shown on the registration screen.
                badgeImage.setVisibility(View.GONE);
                showScreen(FragmentType.Registration, RegistrationFragment.currentUser);
            }

        }
    }

    @Override
    protected void onStop() {

        lastLifecycleEvent = "onStop";
        inForeground = false;
        uiHandler.postDelayed(deferredRefresh, 500);
        // The launcher badge gets the total unread count as the app leaves the foreground.
        BadgeHelper.update(this, ChatManager.getInstance().getTotalUnread());
        super.onStop();
    }

    /**
     * Runs once per process; the static flag is set before create, so a repeated call returns at
     * once.
     */
    public void initMoca() {
        if (isInitialized) return;

        isInitialized = true;

        String play = "" + getFilesDir();

        Moca.create(this, getSessionId(), play);
        // FCM messages that arrived before initialisation are taken and handed to the SDK together
        // with the launch intent.
        List<MOCA_FCM_INFO> fcmMessages = MyFirebaseMessagingService.takePendingFcmInfos(true);
        Moca.instance().handleFcmMessages(getIntent(), fcmMessages, false);
        // Once any messages have been passed on, their pending runnable and notifications are
        // cancelled so they are not handled twice.
        if (fcmMessages.size() > 0) {
            MyFirebaseMessagingService.cancelPendingRunnable();
            MyFirebaseMessagingService.cancelAllNotifications();
        }
        Moca.instance().setPagination(true);
        registerNetworkReceiver();
        ContactMapFragment.applySettings();
    }


    public void deactivateMoca() {
        Moca.instance().deactivate();
        // A null call id is passed to the static listener.
        mocaListener.handleCallCleared((String) null);
    }

    public void collapseSearch() {

        // Does nothing before the search view exists.
        if (searchView == null) {
            return;
        }
        if (!searchView.c()) {

            searchView.setIconified(true);
        }
        searchView.b();
    }

}
