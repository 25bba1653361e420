package com.pelvino.triton;

import android.app.Fragment;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.c;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.pelvino.triton.apputils.AppContext;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MemoryMonitor;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.ConfirmDialogInfo;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mursal.R;

public class MainActivity extends c implements View.OnClickListener, androidx.core.app.a.a_2,
        PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener
{
    public static RelativeLayout rootView;

    private static String lastLifecycleEvent;

    public static ChatData.Account session;

    public static ChatData.FragmentType currentScreen;

    private static ChatData.FragmentType currentSubPage;

    public static ChatData.SessionState appState;

    private LinearLayout returnToCallTab;
    private RelativeLayout activeSessionHolder;
    private FrameLayout fragmentContainer;
    private Window window;
    private Toolbar toolbar;
    private LinearLayout abmLlTitle;
    private TextView tvTitle;
    private TextView tvSubTitle;
    private ImageView ivBack;
    private ImageView iv_icon;
    private ImageView iv_bg;
    private ImageView abmIvBlocked;
    private View abmVBuddyPresence;
    private RelativeLayout cmRlFooter;
    private RelativeLayout cmRlNoNetworkMsg;
    private ImageView iv_info_close;
    private ImageView iv_no_network_hide;
    private TextView tv_no_network;
    private TextView tv_info;
    private TelephonyManager telephonyManager;
    private NotificationManager notificationManager;
    private RelativeLayout rlImage;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private LinearLayout menu_indicator;
    private LinearLayout menu_indicator_1;
    private LinearLayout menu_indicator_2;
    private TextView tv_char;
    private LinearLayout cmTabLlTabs;
    private TextView cmTabTvConference;
    private TextView cmTabTvRecent;
    private TextView cmTabTvContacts;
    private TextView cmTabTvChats;
    private ImageView cmTabIvDot;
    private FloatingActionButton abmFabChat;
    private FloatingActionButton abmFabAudio;
    private FloatingActionButton abmFabVideo;
    private FloatingActionButton abmFabDialer;
    private FloatingActionButton abmFabVoiceMail;
    private FloatingActionButton abmFabAdd;
    private Animation fab_open;
    private Animation fab_close;
    private Animation fab_clockwise;
    private Animation fab_anticlockwise;
    private String lastIntentAction;
    private ConfirmDialogInfo confirmDialog;
    private FrameLayout videoFragContainer = null;
    private int processId = -1;
    private CallStateListener phoneStateListener = null;
    private boolean exiting = false;

    private boolean                     handledNewIntent = false;

    private boolean                     backgroundMode = false;

    private Fragment currentFragment = null;

    // Plays a sound on a fresh player, stopping any previous one first.
    private class SoundTask implements Runnable {
        private SoundPlayer player;
        private String soundName;
        private String soundFile;
        private String repeatTag;
        private int streamType;
        /**
         * Stays -1 until the first run, then holds the wall-clock time just after playback
         * started.
         */
        public long startedAt = -1L;

        private void stopPlayer() {
            if (player != null) {
                player.stop();
            }
        }

        private void setup(String soundName, String soundFile, int streamType, String repeatTag) {
            this.soundName = soundName;
            this.soundFile = soundFile;
            this.streamType = streamType;
            this.repeatTag = repeatTag;
        }

        private boolean isPlaying() {
            if (player != null) {
                return player.isPlaying();
            }
            return false;
        }

        @Override
        public void run() {
            stopPlayer();
            player = new SoundPlayer(soundName, soundFile, streamType, repeatTag);
            player.setLooping(false);
            // Looping is off; a non-empty repeat tag instead makes the sound play with a repeat
            // count of 5.
            if (!TextUtils.isEmpty(repeatTag)) {
                player.setRepeatCount(5);
            }
            player.start();
            startedAt = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = getIntent();
        boolean isTaskRoot = isTaskRoot();
        String action = mainIntent.getAction();
        lastLifecycleEvent = "onCreate";

        // FCM data is handed over before the duplicate check, so a message carried by a launch
        // intent is still processed when this instance finishes right away.
        if (Moca.instance() != null)
        {
            Moca.instance().handleFcmMessages(mainIntent,null,false);
        }

        //closing multiple instance of an app
        if (!isTaskRoot
                && mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action != null && action.equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }


        startService(new Intent(this, NotificationHandleService.class));

        // In the EXIT state the activity returns before setContentView, so none of the view fields
        // are bound; refreshLayout() must not rely on them on this path.
        if (appState == ChatData.SessionState.EXIT)
        {
            exiting = true;
            refreshLayout();
            return;
        }

        setInstance(this);
        setAppName(getResources().getString(R.string.app_name),true);
        // create PermissionHelper object for runtime permissions
        PermissionHelper.setActivity(this);
        PermissionHelper.requestAllPermissions();


        AppPrefs.init((Context) this);
        ThemeManager.restoreTheme(this);

        AppContext.init(this);
        //create toast helper
        ToastHelper.init(this);
        PrivacySettings.init();
        ScreenUtils.init(this, getResources().getString(R.string.screen_size));
        BitmapUtils.setContext(this);
        ScribbleStore.load();
        LocationService.loadConfig();
        MemoryMonitor.startMonitor();
        processId = android.os.Process.myPid();
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The listener only reports later changes, so the current call state is seeded right away;
        // this keeps the state correct for a call already in progress at launch.
        if (telephonyManager != null){
            phoneStateListener = new CallStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            CallStateListener.setCallState(telephonyManager.getCallState());
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // All findViewById lookups below depend on this layout being set first.
        setContentView(R.layout.app_bar_main);
        window = getWindow();
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        //initialize all the views of the header
        a(toolbar);
        returnToCallTab = (LinearLayout)findViewById(R.id.cmLlReturnToCallHolder);
        activeSessionHolder = (RelativeLayout)findViewById(R.id.cmRlActiveSessionHolder);
        cmTabLlTabs = (LinearLayout)findViewById(R.id.cmTabLlTabs);
        cmTabLlTabs.setVisibility(View.GONE);
        cmTabTvConference = (TextView)findViewById(R.id.cmTabTvConference);
        cmTabTvRecent = (TextView)findViewById(R.id.cmTabTvRecent);
        cmTabTvContacts = (TextView)findViewById(R.id.cmTabTvContacts);
        cmTabIvDot = (ImageView) findViewById(R.id.cmTabIvDot);
        cmTabTvChats = (TextView)findViewById(R.id.cmTabTvChats);
        cmTabIvDot.setVisibility(View.GONE);
        videoFragContainer = (FrameLayout) findViewById(R.id.fragment_video_container);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        VideoOverlayManager.bind((RelativeLayout) findViewById(R.id.cmRlSingleActiveSession), fragmentContainer);
        ActiveSessionBar.install(returnToCallTab, activeSessionHolder);
        rootView = (RelativeLayout) findViewById(R.id.cmRlRootView);
        rlImage = (RelativeLayout) findViewById(R.id.abmRlImage);
        ivBack = (ImageView) findViewById(R.id.abmIvBack);
        iv_icon = (ImageView) findViewById(R.id.abmIvIcon);
        tv_char = (TextView) findViewById(R.id.abmTvChar);
        abmVBuddyPresence = findViewById(R.id.abmVBuddyPresence);
        abmIvBlocked = (ImageView) findViewById(R.id.abmIvBlocked);
        abmLlTitle = (LinearLayout) findViewById(R.id.abmLlTitle);
        tvTitle = (TextView) findViewById(R.id.abmTvTitle);
        tvSubTitle = (TextView) findViewById(R.id.abmTvSubTitle);
        iv_bg = (ImageView) findViewById(R.id.app_bg_icon);
        iv_bg.setVisibility(View.GONE);
        abmFabChat = (FloatingActionButton) findViewById(R.id.abmFabChat);
        abmFabAudio = (FloatingActionButton) findViewById(R.id.abmFabAudio);
        abmFabVideo = (FloatingActionButton) findViewById(R.id.abmFabVideo);
        abmFabDialer = (FloatingActionButton) findViewById(R.id.abmFabDialer);
        abmFabVoiceMail = (FloatingActionButton) findViewById(R.id.abmFabVoiceMail);
        abmFabAdd = (FloatingActionButton) findViewById(R.id.abmFabAdd);
        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fab_clockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clockwise);
        fab_anticlockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlockwise);
        cmRlNoNetworkMsg = (RelativeLayout)findViewById(R.id.cmRlNoNetworkMsg);
        tv_no_network = (TextView) findViewById(R.id.cmTvNoNetworkMsg);
        iv_no_network_hide = (ImageView) findViewById(R.id.cmIvNoNetworkMsgHide);
        menu_indicator = (LinearLayout)findViewById(R.id.cmLlFooterIndicator);
        menu_indicator_1 = (LinearLayout)findViewById(R.id.cmLlFooterIndicator1);
        menu_indicator_2 = (LinearLayout)findViewById(R.id.cmLlFooterIndicator2);
        cmRlFooter = (RelativeLayout)findViewById(R.id.cmRlFooter);
        iv_info_close = (ImageView) findViewById(R.id.cmIvAppInfoClose);
        tv_info = (TextView) findViewById(R.id.cmTvAppInfo);

        menu_indicator.setVisibility(View.GONE);
        cmRlFooter.setVisibility(View.GONE);
        tvSubTitle.setText("");
        tvSubTitle.setVisibility(View.GONE);
        tvTitle.setSingleLine();
        tvSubTitle.setSingleLine();

        abmLlTitle.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        iv_icon.setOnClickListener(this);
        tv_char.setOnClickListener(this);
        iv_info_close.setOnClickListener(this);
        iv_no_network_hide.setOnClickListener(this);
        cmTabTvConference.setOnClickListener(this);
        cmTabTvRecent.setOnClickListener(this);
        cmTabTvContacts.setOnClickListener(this);
        cmTabTvChats.setOnClickListener(this);
        cmTabTvConference.setText(LanguageUtils.passThrough("D92","Conference"));
        cmTabTvRecent.setText(LanguageUtils.passThrough("V178","Recent"));
        cmTabTvContacts.setText(LanguageUtils.passThrough("D70","Contacts"));
        cmTabTvChats.setText(LanguageUtils.passThrough("D71","Chats"));

        cmRlNoNetworkMsg.setVisibility(View.GONE);
        tv_no_network.setText("");
        applyThemeColors();
        syncAccountInfo();
        cmRlFooter.setBackgroundColor(getPageBackgroundColor());
        iv_info_close.setColorFilter(getPrimaryColor());
        fragmentContainer.setBackgroundColor(getSecondaryColor());
        abmFabChat.setOnClickListener(this);
        abmFabAudio.setOnClickListener(this);
        abmFabVideo.setOnClickListener(this);
        abmFabDialer.setOnClickListener(this);
        abmFabVoiceMail.setOnClickListener(this);
        abmFabAdd.setOnClickListener(this);
        // The add button starts hidden; other screens turn it on.
        setFabVisibility(abmFabAdd, View.GONE);
        applyThemeColors2();
        onCallEnded(PrivacySettings.getInstance().getSettings().profile.id);
        CameraPreview.init(this, videoFragContainer);
        // handle sharing
        ChatManager.handleShareIntent(mainIntent);
        handleFcmIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchMenuItem = menu.findItem(R.id.action_search);
            Drawable drawable = BitmapUtils.loadTintedDrawable(R.drawable.ic_search, -1, selectedColor(true));
            menu.findItem(R.id.action_search).setIcon(drawable).setVisible(true).setTitle(LanguageUtils.passThrough("D306", "Search"));
            searchView = (SearchView) searchMenuItem.getActionView();
            Button down;
            Button up;
            // Arrow buttons are square at two thirds of the toolbar height, e.g. a 168 px toolbar
            // gives 112 x 112 px. If the toolbar is not laid out yet its height is 0 and the
            // buttons get no size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(toolbar.getHeight() * 2 / 3, toolbar.getHeight() * 2 / 3);
            down = new Button(this);
            down.setBackgroundResource(R.drawable.ic_down_arrow_white);
            up = new Button(this);
            up.setBackgroundResource(R.drawable.ic_up_arrow_white);

            // Walks SearchView's internal child layout by fixed indexes to reach the text field.
            // If that layout differs, the cast or index throws and the catch below leaves search
            // only partly set up.
            SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
            searchText.setHintTextColor(Color.GRAY);
            searchText.setTextColor(getTextColor());
            ((LinearLayout) searchView.getChildAt(0)).addView(up, layoutParams);
            ((LinearLayout) searchView.getChildAt(0)).addView(down, layoutParams);
            ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.BOTTOM);

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshOptionsMenu();
                }
            });
            // Down passes true and up passes false as the last argument, so that flag picks the
            // direction of the step through chat matches for the current query.
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchToChatView(true, lastIntentAction, true);
                }
            });

            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchToChatView(true, lastIntentAction, false);
                }
            });

            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                // Called when SearchView is collapsing
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }

                // Called when SearchView is expanding
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // The arrows only make sense inside a chat, so they are shown only when the
                    // chat view is the current screen.
                    up.setVisibility(currentScreen == ChatData.FragmentType.ChatView ? View.VISIBLE : View.GONE);
                    down.setVisibility(currentScreen == ChatData.FragmentType.ChatView ? View.VISIBLE : View.GONE);
                    return true;
                }
            });
            if (searchView != null) {
                // If the search service is missing, searchManager is null and this throws into the
                // catch below.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean focus) {
                        // Leaving the field with an empty query ends the search: it clears the
                        // stored query, resets the page filter and any chat highlight, and
                        // rebuilds the menu. A non-empty query stays active after losing focus.
                        if (!focus) {
                            if (searchView.getQuery().length() == 0) {
                                f().h();
                                lastIntentAction = "";
                                dispatchToPage(false, null);
                                if (ChatViewFragment.isChatOpen()) {
                                    dispatchToChatView(false, null, false);
                                }
                                invalidateOptionsMenu();
                            }
                        }
                    }
                });
                searchView.setOnQueryTextListener(new SearchView.c() {
                    @Override
                    public boolean b(String newText) {
                        // Queries are stored and dispatched in lower case, so matching downstream
                        // works without regard to case.
                        lastIntentAction = newText.toLowerCase();

                        dispatchToPage(true, newText.toLowerCase());
                        // Clearing the text while a chat is open removes the chat highlight at
                        // once. A non-empty change only filters the page; searching inside the
                        // chat waits for submit.
                        if (TextUtils.isEmpty(lastIntentAction) && ChatViewFragment.isChatOpen()) {
                            dispatchToChatView(false, null, false);
                        }
                        return true;
                    }

                    @Override
                    public boolean a(String query) {
                        lastIntentAction = query.toLowerCase();
                        dispatchToPage(true, query.toLowerCase());
                        if (ChatViewFragment.isChatOpen()) {
                            dispatchToChatView(true, lastIntentAction, false);
                        }
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            // failures while setting up the search view are ignored
        }
        return true;
    }



    @Override
    public void onDestroy()
    {
        int pid = android.os.Process.myPid();
        super.onDestroy();
        lastLifecycleEvent = "onDestroy";
        // kill app if onDestroy was invoked
        android.os.Process.killProcess(pid);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume up is consumed on key down and volume down on key up, and only while a named
        // sound is playing; the key then stops all instances of that sound instead of changing the
        // volume. With nothing playing, the key goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            String sidplaying = AudioPlaybackManager.getInstance().getPlayingSoundName();
            if (!TextUtils.isEmpty(sidplaying))
            {
                AudioPlaybackManager.getInstance().stopSound(sidplaying,"all");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            String sidplaying = AudioPlaybackManager.getInstance().getPlayingSoundName();
            if (!TextUtils.isEmpty(sidplaying))
            {
                AudioPlaybackManager.getInstance().stopSound(sidplaying,"all");
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent mainIntent) {
        super.onNewIntent(mainIntent);
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // launch intent.
        setIntent(mainIntent);
        // Records whether the new intent was a share that got consumed.
        handledNewIntent = ChatManager.handleShareIntent(mainIntent);
        ChatManager.handlePendingShare();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Let the page that is shown handle the item first.
        ChatData.FragmentType _page = currentSubPage;
        // Picks the sub page unless the shown fragment says it is not that page, then falls back
        // to the main screen. currentFragment must already hold a PageFragment, and _page must not
        // be null, or the cast or the switch throws.
        if(!((PageFragment)currentFragment).matchesPage(currentSubPage)) _page = currentScreen;
        // A page that is showing and accepts the item returns its answer here; otherwise the
        // generic item handling below runs.
        switch (_page)
        {
            case ContactMap:
                if (ContactMapFragment.isMapActive()) {
                    return ContactMapFragment.getInstance().onOptionsItemSelected(item);
                }
                break;
            case ConfPartyList:
                if (ConfPartyListFragment.isShowingConference((String) null))
                {
                    return ConfPartyListFragment.getInstance().onOptionsItemSelected(item);
                }
                break;
            case MediaViewer:
                // The media viewer always skips the generic handling and goes straight to the
                // default behaviour.
                return super.onOptionsItemSelected(item);
            case GeoMapView:
                if (GeoMapFragment.isFragmentReady())
                {
                    return GeoMapFragment.getInstance().onOptionsItemSelected(item);
                }
                return super.onOptionsItemSelected(item);
            case ContactsPicker:
                // The picker's result is ignored; this case always returns the default behaviour.
                if (ContactsPickerFragment.isActive())
                    ContactsPickerFragment.getInstance().onOptionsItemSelected(item);
                return super.onOptionsItemSelected(item);
            case DocShare:
            {
                if(ContactData.isShowing(null))
                {
                    return ContactData.getInstance().onOptionsItemSelected(item);
                }
                break;
            }
            case CreateMeeting:
                if (CreateMeetingFragment.isActive())
                    return CreateMeetingFragment.getInstance().onOptionsItemSelected(item);
                break;
            case ActiveSessions:
                if(SessionListFragment.getInstance() != null) return SessionListFragment.getInstance().onOptionsItemSelected(item);
                break;
            case Whiteboard:
                if (WhiteboardFragment.getInstance() != null)
                    return WhiteboardFragment.getInstance().onOptionsItemSelected(item);
                break;
            case ClubbedImages:
                if(ClubbedImagesFragment.getInstance() != null) return ClubbedImagesFragment.getInstance().onOptionsItemSelected(item);
                break;
            case Recordings:
                if(RecordingsFragment.isActive()) return RecordingsFragment.getInstance().onOptionsItemSelected(item);
                break;
            case AddPersonalContact:
                if(AddPersonalContactFragment.isActive()) return AddPersonalContactFragment.getInstance().onOptionsItemSelected(item);
                break;
            case Meetings:
            {
                if (MeetingsFragment.isActive())
                {
                    return MeetingsFragment.getInstance().onOptionsItemSelected(item);
                }
            }
            break;
            default:
                break;
        }

        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                if (_page == ChatData.FragmentType.Contacts){
                    ContactsFragment.getInstance().toggleDragMode(item);
                } else if (_page == ChatData.FragmentType.Input){
                    UserInputFragment.getInstance().onOptionsItemSelected(item);
                }
                // Consumed on every page, even when neither the contacts nor the input page
                // handles it.
                return true;

            case R.id.action_delete_all:
                switch (_page) {
                    case Registration:

                        // Deleting an account on the registration page asks for confirmation
                        // first; the actual delete happens when the dialog is answered.
                        confirmDialog = new ConfirmDialogInfo(
                                -1,
                                LanguageUtils.passThrough("", "Delete Account"),
                                LanguageUtils.passThrough("", "Are you sure want to delete this account?")
                        );
                        confirmDialog.setLabels(LanguageUtils.passThrough("D19", "Yes"), LanguageUtils.passThrough("", "No"));
                        showDialogFromInfo();
                        break;
                    case Status:
                        if (StatusFragment.isActive()) StatusFragment.getInstance().onOptionsItemSelected(item);
                        break;
                    default:
                        break;
                }
                return true;

            case R.id.action_status:
                openConversation(ChatData.FragmentType.Status);
                return true;

            case R.id.action_refresh:
                // From the calls or chats list this opens recordings; from contacts the contacts
                // page handles the item.
                if (CallsFragment.isActive() || ChatsFragment.isInstanceActive())
                {
                    MainActivity.getInstance().openConversation(ChatData.FragmentType.Recordings);
                }
                else if (ContactsFragment.isActive())
                {
                    ContactsFragment.getInstance().onOptionsItemSelected(item);
                }
                return true;

            case R.id.action_schedule_meeting_refresh:
                if (CallsFragment.isActive()) {
                    MOCA_STATUS_CODE l = Moca.instance().getCallLogs();
                    // Only a failed request shows a message; a successful one shows nothing here.
                    if (l != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showCustom(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
                    }
                }
                return true;

            case R.id.action_settings:
                openConversation(ChatData.FragmentType.Settings);
                return true;

            case R.id.action_map:
                // session must be set by now; the map opens only when the account has location
                // enabled.
                if(session.locationEnabled) openConversation(ChatData.FragmentType.ContactMap);
                else ToastHelper.showMessage("Location feature is not enabled. Please check with your administrator");
                return true;

            case R.id.action_gallery:
                openConversation(ChatData.FragmentType.ProfileGallery);
                return true;

            case R.id.action_wb_sessions:
                if(_page ==ChatData.FragmentType.Contacts) openConversation(ChatData.FragmentType.AddPersonalContact);
                return true;

            case R.id.action_registered_numbers:
                // A logged-in registration page takes the item first; otherwise, on the contacts
                // page, it opens the account switcher.
                if (RegistrationFragment.isLoggedIn())
                {
                    RegistrationFragment.getInstance().onOptionsItemSelected(item);
                }
                else if (ContactsFragment.isActive())
                {
                    ContactsFragment.getInstance().showAccountSwitcher();
                }
                return true;
            case R.id.action_starredMessages:
                MainActivity.getInstance().openConversation(ChatData.FragmentType.StarMessages);
                return true;

            // Consumed with no action so the default handling does not act on these items.
            case android.R.id.home:
            case R.id.action_mystatus_privacy:
                return true;
            case R.id.action_bg_mode:
                // Each press flips the current background mode.
                setBackgroundMode(!backgroundMode);
                return true;

            case R.id.action_meetings_list:
                openConversation(ChatData.FragmentType.Meetings);
                return true;


            case R.id.action_new_registration:
                // Moca is deactivated before the registration screen opens, so the new
                // registration starts without the old session active.
                deactivateMoca();
                MainActivity.getInstance().showScreen(ChatData.FragmentType.Registration,null);
                return true;


            case R.id.action_add_predefine_text:
                if(PredefinedFragment.isActive())
                {
                    PredefinedFragment.getInstance().onOptionsItemSelected(item);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
