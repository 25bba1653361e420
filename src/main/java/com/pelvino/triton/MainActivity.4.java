package com.pelvino.triton;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.BackgroundHelper;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen that hosts the app's pages and handles navigation between them.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PageFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverListener {

    /**
     * Logged-in user, shared statically. goBack reads its guest flag when leaving ChatView.
     */
    public static ChatData.LoginUser session;

    public static ChatData.Screen currentScreen;
    /**
     * Last selected tab or sub-page. Unlike currentScreen, it is not changed by detail screens.
     */
    private static ChatData.Screen currentSubPage;

    public static boolean isAppRunning = false;

    private TextView titleText;
    private TextView subtitleView;
    private ImageView avatarView;
    private ImageView logoView;
    private RelativeLayout headerLayout2;
    private LinearLayout actionLayout;
    private LinearLayout bottomLayout2;
    private FloatingActionButton addFab;

    private int lastIndex = -1;

    private Map<Integer, List<ChatData.ChatMessage>> pendingMessages = new HashMap<>();

    /**
     * When true, back on the Chats tab sends the app to the background instead of exiting.
     */
    private boolean backgroundMode = false;

    /**
     * Navigation history of (screen, data) pairs, with the newest at the end. goBack pops from it
     * through popBackStack.
     */
    private List<ChatData.Pair2<ChatData.Screen, Object>> screenHistory = new ArrayList<>();

    /**
     * Sub-page to restore when leaving ChatView. None means there is nothing to restore.
     */
    private ChatData.Screen pendingSection = ChatData.Screen.None;

    private Fragment currentFragment = null;

    /**
     * Runnable that plays one sound clip per run. Each run stops the clip from the previous run
     * before creating a new one, so at most one clip from this task plays at a time.
     */
    private class LoaderTask implements Runnable {

        private com.pelvino.triton.apputils.SoundClip soundExtractor;
        private String ID;
        private String urlPath;
        private String tempID;
        private int dataType;

        public long activeStarting = -1;

        private void stopProcess() {
            // Release the resources
            if (soundExtractor != null) soundExtractor.stop();
        }

        private void setData(String ID, String urlPath, int dataType, String tempID) {

            this.ID = ID;
            this.urlPath = urlPath;
            this.dataType = dataType;
            this.tempID = tempID;
        }

        /**
         * Returns false until the first run has created a clip.
         */
        private boolean isExecuting() {

            if (soundExtractor != null) {
                return soundExtractor.isPlaying();
            } else return false;
        }

        @Override
        public void run() {

            // Stop the processing of similar previous request
            stopProcess();

            // Perform the requested task starting now
            soundExtractor = new com.pelvino.triton.apputils.SoundClip(ID, urlPath, dataType, tempID);
            soundExtractor.setLooping(false);

            // A null or empty tempID plays the clip at once. Any other value delays it by 5
            // seconds.
            if (!TextUtils.isEmpty(tempID)) {
                soundExtractor.setDelaySeconds(5);
            }

            soundExtractor.play();

            // Wall-clock milliseconds, taken after play() is called. It stays -1 until the first
            // run.
            activeStarting = System.currentTimeMillis();
        }
    }

    // Display screen with required data
    public void showScreen(ChatData.Screen screen, Object data) {

        try {

            // A pending theme change is applied before the new page is built, so the new page is
            // created under the updated theme.
            if (ThemeManager.getInstance().isChanged()) {
                applyTheme();
            }

            // A request for Registration while it is already shown is ignored. Every other screen
            // is rebuilt even if it is already current.
            if (screen == ChatData.Screen.Registration && screen == MainActivity.currentScreen) {
                return;
            }

            // Store the previous screen
            ChatData.Screen previousScreen = MainActivity.currentScreen;

            updateTabStyles(screen);

            switch (screen) {

                // Conferences only opens the start menu and returns early. It does not replace the
                // fragment, push history or change currentScreen. The sub-page it replaces is kept
                // in pendingSection so ChatView can restore it on back.
                case Conferences:

                    // Start new conference
                    showStartMenu(true);

                    pendingSection = currentSubPage;
                    currentSubPage = screen;

                    highlightTab(screen);
                    return;
                case Calls:

                    // Update the last seen time on recents
                    AppPrefs.setString(-1, "LAST_RECENT_SEEN_TIME",
                            "" + System.currentTimeMillis());

                    // Reset the missed items
                    AppPrefs.setInt(-1, "RECENT_COUNT", 0);

                    currentFragment = new CallsFragment();
                    currentSubPage = screen;
                    break;
                case Chats:
                    currentFragment = new ChatsFragment();
                    currentSubPage = screen;
                    break;
                case Contacts:
                    currentFragment = new ContactsFragment();
                    currentSubPage = screen;
                    break;
                case MyStatus:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusFragment();
                    currentSubPage = screen;
                    break;
                // ContactMap receives its data through a static setter and leaves currentSubPage
                // unchanged.
                case ContactMap:
                    currentFragment = new ContactMapFragment();
                    ContactMapFragment.setPendingSelection(data);
                    break;
                case Settings:
                    currentFragment = new SettingsFragment();
                    ((SettingsFragment) currentFragment).applyArguments(data);
                    break;
                case Input:
                    currentFragment = new UserInputFragment();
                    ((UserInputFragment) currentFragment).setData(data);
                    break;
                case PredefinedText:
                    currentFragment = new PredefinedFragment();
                    break;
                case Dialer:
                    currentFragment = new DialerFragment();
                    ((DialerFragment) currentFragment).setArgument(data);
                    break;
                case Status:
                    currentFragment = new StatusFragment();
                    break;
                // Profile opens a separate activity and leaves currentFragment as it was.
                case Profile:
                    startActivity(new Intent(this, ProfileActivity.class));
                    break;
                case ProfileFullImage:
                    currentFragment = new ProfileImageFragment();
                    ((ProfileImageFragment) currentFragment).setProfile(data);
                    break;
                case BuddyProfile:
                    openBuddyProfile(data);
                    break;
                case Gallery:
                    currentFragment = new GalleryFragment();
                    ((GalleryFragment) currentFragment).setFolderFromEvent(data);
                    break;
                case ProfileGallery:

                    // Reopening ProfileGallery while it is already the sub-page keeps the
                    // pendingSection saved on the first visit instead of saving the gallery
                    // itself.
                    if (currentSubPage != ChatData.Screen.ProfileGallery) {
                        pendingSection = currentSubPage;
                    }

                    currentSubPage = screen;
                    currentFragment = new TabsFragment();
                    ((TabsFragment) currentFragment).setPage(currentSubPage);
                    break;
                case StarMessages:
                    currentFragment = new StarMessagesFragment();
                    break;
                case MyStatusPlayer:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusPlayerFragment();
                    ((com.pelvino.triton.mystatus.MyStatusPlayerFragment) currentFragment).setStatusSource(data);
                    break;
                case MyStatusViewer:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusViewerFragment();
                    ((com.pelvino.triton.mystatus.MyStatusViewerFragment) currentFragment).readArguments(data);
                    break;
                case ConfPartyList:
                    currentFragment = new ConfPartyListFragment();
                    ((ConfPartyListFragment) currentFragment).setConferenceId(data);
                    break;
                case GroupParticipants:
                    currentFragment = new GroupParticipantsFragment();
                    ((GroupParticipantsFragment) currentFragment).setArguments(data);
                    break;
                case JoinMeeting:
                    currentFragment = new JoinMeetingFragment();
                    break;
                case MyStatusPreview:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusPreviewFragment();
                    break;
                case MyStatusUpdate:
                    currentFragment = new com.pelvino.triton.mystatus.MyStatusUpdateFragment();
                    break;
                case MyStatusCompose:
                    currentFragment = new com.pelvino.triton.mystatus.ComposeFragment();
                    ((com.pelvino.triton.mystatus.ComposeFragment) currentFragment).setInitialData(data);
                    break;
                case MyStatusCrop:
                    com.pelvino.triton.mystatus.MyStatusCropFragment cropFrag =
                            new com.pelvino.triton.mystatus.MyStatusCropFragment();
                    currentFragment = cropFrag;
                    cropFrag.readArguments(data);
                    break;
                case MediaViewer:
                    currentFragment = new MediaViewerFragment();
                    ((MediaViewerFragment) currentFragment).setArguments(data);
                    break;
                case CallView:
                    // The floating video overlay is hidden while the full call view is shown.
                    VideoOverlayManager.setOverlayVisible(false);
                    currentFragment = new CallViewFragment();
                    ((CallViewFragment) currentFragment).setCallId(data);
                    break;
                case ChatView:
                    currentFragment = new ChatViewFragment();
                    ((ChatViewFragment) currentFragment).setContact(data);
                    break;
                case GeoMapView:
                    currentFragment = new GeoMapFragment();
                    ((GeoMapFragment) currentFragment).setItems(data);
                    break;
                case ContactsPicker:
                    currentFragment = new ContactsPickerFragment();
                    ((ContactsPickerFragment) currentFragment).setPickerArguments(data);
                    break;
                case About:
                    currentFragment = new AboutFragment();
                    break;
                case Registration:
                    currentFragment = new RegistrationFragment();
                    ((RegistrationFragment) currentFragment).setUser(data);
                    break;
                case DocShare:
                    currentFragment = new DocShareFragment();
                    ((DocShareFragment) currentFragment).setArguments(data);
                    break;
                case CreateMeeting:
                    currentFragment = new CreateMeetingFragment();
                    ((CreateMeetingFragment) currentFragment).setMeeting(data);
                    break;
                case ActiveSessions:
                    currentFragment = new SessionListFragment();
                    ((SessionListFragment) currentFragment).setArguments(data);
                    break;
                case Whiteboard:
                    currentFragment = new com.pelvino.triton.whiteboard.WhiteboardFragment();
                    ((com.pelvino.triton.whiteboard.WhiteboardFragment) currentFragment).setChatInfo(data);
                    break;
                case DoNotDisturb:
                    currentFragment = new DoNotDisturbFragment();
                    break;
                case ScreenShare:
                    currentFragment = new ScreenShareFragment();
                    ((ScreenShareFragment) currentFragment).bindSession(data);
                    break;
                case ClubbedImages:
                    currentFragment = new ClubbedImagesFragment();
                    ((ClubbedImagesFragment) currentFragment).setChatData(data);
                    break;
                case Recordings:
                    currentFragment = new RecordingsFragment();
                    break;
                case VisualVoiceMail:
                    currentFragment = new VoiceMailFragment();
                    break;
                case AddPersonalContact:
                    currentFragment = new AddPersonalContactFragment();
                    break;
                case Meetings:
                    currentFragment = new MeetingsFragment();
                    break;
                default:
                    break;
            }

            if (currentFragment != null) {

                // Pages with these positions in the screen list start a fresh history
                switch (screen.ordinal()) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        screenHistory.clear();
                        VideoOverlayManager.setTopOffset(true);
                        break;
                    default:
                        VideoOverlayManager.setTopOffset(false);
                        break;
                }

                // Check if the same page is already part of history
                for (ChatData.Pair2<ChatData.Screen, Object> record : screenHistory) {
                    if (record.first == screen) {

                        boolean duplicate = true;

                        if (screen == ChatData.Screen.BuddyProfile) {
                            if (record.second != data) duplicate = false;
                        }

                        if (duplicate) {
                            screenHistory.remove(record);
                            break;
                        }
                    }
                }

                // ContactsPicker and AddPersonalContact are never pushed, so the entry that was on
                // top before them stays on top while they are shown.
                if (!(screen == ChatData.Screen.ContactsPicker ||
                        screen == ChatData.Screen.AddPersonalContact)) {
                    screenHistory.add(new ChatData.Pair2<>(screen, data));
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Update screen orientation
                if (screen == ChatData.Screen.CallView) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                // Store the current screen
                MainActivity.currentScreen = screen;

                if (screen == ChatData.Screen.BuddyProfile && screen != ChatData.Screen.Profile) {
                    Fragment fragment;
                    // The outgoing fragment is looked up before the replace so it can be marked as
                    // not started afterwards.
                    fragment = getFragmentManager().findFragmentById(com.mursal.R.id.fragment_container);

                    transaction.replace(com.mursal.R.id.fragment_container, currentFragment);
                    transaction.commit();

                    // Complete lifecycle actions, as part of moving to next page
                    if (fragment != null && fragment instanceof PageFragment) {
                        PageFragment pageFragment = (PageFragment) fragment;
                        pageFragment.setStarted(false);
                        transaction.remove(fragment);
                    }
                } else {
                    Fragment fragment;
                    fragment = getFragmentManager().findFragmentById(com.mursal.R.id.fragment_container);

                    transaction.replace(com.mursal.R.id.fragment_container, currentFragment);
                    transaction.commit();

                    // Complete lifecycle actions, as part of moving to next page
                    if (fragment != null && fragment instanceof PageFragment) {
                        PageFragment pageFragment = (PageFragment) fragment;
                        pageFragment.setStarted(false);
                        transaction.remove(fragment);
                    }
                }

                // Hide the bottom layout if the current screen
                // is not a listing one
                if (isListPage(MainActivity.currentScreen)) {
                    bottomLayout2.setVisibility(View.VISIBLE);
                    bottomLayout2.setBackgroundColor(getPrimaryColor());
                    updateTabLabels();
                    highlightTab(MainActivity.currentScreen);
                } else {
                    bottomLayout2.setVisibility(View.GONE);
                }

                // Refresh active call bar visibility based on current screen
                if (ChatManager.getInstance().hasActiveSession()) {
                    boolean onCallView = MainActivity.currentScreen == ChatData.Screen.CallView;
                    ActiveSessionBar.getInstance().refresh(!onCallView);
                    return;
                }
                ActiveSessionBar.getInstance().refresh(false);
                return;
            }

            // Reached only while currentFragment is still null, meaning no page has been built yet
            // in this activity.
            ToastHelper.showOnMainThread("Yet to implement - " + screen, -1);
        } catch (Exception ex) {

        }
    }

    // Handle back navigation from the current screen
    public void goBack(String source) {

        // Set when the current page did not consume the back press
        boolean showPrevious = false;
        ChatData.Pair2<ChatData.Screen, Object> previous;

        switch (currentScreen) {
            case ContactMap:
                showPrevious = !ContactMapFragment.getInstance().handleBackPressed();
                break;
            case Settings:
                showPrevious = !SettingsFragment.getInstance().handleBackPressed();
                break;
            // If the input page does not consume back, control falls through to the PredefinedText
            // check and then to the common history pop.
            case Input:
                if (UserInputFragment.getInstance().handleBackPressed()) {
                    break;
                }
                // fall through
            case PredefinedText:
                if (PredefinedFragment.getInstance() != null && PredefinedFragment.getInstance().handleBackPressed()) {
                    break;
                }
                // fall through
            case Dialer:
            case Status:
            case Profile:
            case ProfileFullImage:
            case BuddyProfile:
            case Gallery:
            case ProfileGallery:
            case StarMessages:
            case MyStatusPlayer:
            case MyStatusViewer:
            case ConfPartyList:
            case GroupParticipants:
            case JoinMeeting:
                // When both the popped screen and the current sub-page are list pages, the tab is
                // reopened through openConversation instead of rebuilding the popped screen.
                previous = popBackStack(true);
                if (isListPage(previous.first) && isListPage(currentSubPage)) {
                    openConversation(currentSubPage);
                } else {
                    showScreen(previous.first, previous.second);
                }
                break;
            case MyStatusPreview:
                if (!com.pelvino.triton.mystatus.MyStatusPreviewFragment.getInstance().handleBackPressed()) {
                    previous = popBackStack(true);
                    if (isListPage(previous.first) && isListPage(currentSubPage)) {
                        openConversation(currentSubPage);
                    } else {
                        showScreen(previous.first, previous.second);
                    }
                }
                break;
            // Back from MyStatusUpdate always returns to the previous history entry.
            case MyStatusUpdate:
                showPrevious = true;
                break;
            case MyStatusCompose:
            case MyStatusCrop:
                previous = popBackStack(false);
                if (isListPage(previous.first) && isListPage(currentSubPage)) {
                    openConversation(currentSubPage);
                } else {
                    showScreen(previous.first, previous.second);
                }
                break;
            case MediaViewer:
                // The previous page is shown only while the viewer is open and the viewer does not
                // consume the back press.
                showPrevious = MediaViewerFragment.isOpen() && !MediaViewerFragment.getInstance().handleBackPressed();
                break;
            case CallView:
                // Back that the call view does not consume leaves the session view and then shows
                // the previous history entry.
                if (CallViewFragment.getInstance() != null && !CallViewFragment.getInstance().handleBackPressed()) {
                    onLeaveSessionView(true);
                    showPrevious = true;
                }
                break;
            case ChatView:
                // Non-guests get back the sub-page saved in pendingSection once, and it is then
                // reset to None. Guests go to the active call instead. If a guest has no active
                // call, nothing happens.
                if (ChatViewFragment.getInstance() != null && !ChatViewFragment.getInstance().handleBackPressed()) {
                    if (!session.guest.isOn) {
                        if (pendingSection != ChatData.Screen.None) {
                            currentSubPage = pendingSection;
                            pendingSection = ChatData.Screen.None;
                        }
                        onLeaveSessionView(true);
                        openConversation(currentSubPage);
                    } else {
                        // Guests go back to the ongoing call
                        ChatData.CallSession call = ChatManager.getInstance().getActiveCall();
                        if (call != null) {
                            showScreen(ChatData.Screen.CallView, call.callId);
                        }
                    }
                }
                break;
            case GeoMapView:
                showPrevious = !GeoMapFragment.getInstance().handleBackPressed();
                break;
            case ContactsPicker:
                if (!ContactsPickerFragment.getInstance().handleBackPressed()) {
                    previous = popBackStack(false);
                    showScreen(previous.first, previous.second);
                }
                break;
            case About:
                showPrevious = !AboutFragment.getInstance().handleBackPressed();
                break;
            case Registration:
                // Step 1 pops the history but only shows the popped screen if it is Settings. Step
                // 2 exits the app. Back is ignored on any other step.
                switch (RegistrationFragment.getInstance().getStep()) {
                    case 1:
                        previous = popBackStack(true);
                        if (previous.first == ChatData.Screen.Settings) {
                            showScreen(previous.first, previous.second);
                        }
                        break;
                    case 2:
                        exitApp();
                        break;
                    default:
                        break;
                }
                break;
            case DocShare:
                showPrevious = !DocShareFragment.getInstance().handleBackPressed();
                break;
            case CreateMeeting:
                showPrevious = !CreateMeetingFragment.getInstance().handleBackPressed();
                break;
            case ActiveSessions:
                showPrevious = !SessionListFragment.getInstance().handleBackPressed();
                break;
            case Whiteboard:
                showPrevious = !com.pelvino.triton.whiteboard.WhiteboardFragment.getInstance().handleBackPressed();
                break;
            case DoNotDisturb:
                showPrevious = !DoNotDisturbFragment.getInstance().handleBackPressed();
                break;
            case ScreenShare:
                showPrevious = !ScreenShareFragment.getInstance().handleBackPressed();
                break;
            case ClubbedImages:
                showPrevious = !ClubbedImagesFragment.getInstance().handleBackPressed();
                break;
            case Recordings:
                showPrevious = !RecordingsFragment.getInstance().handleBackPressed();
                break;
            case VisualVoiceMail:
                showPrevious = !VoiceMailFragment.getInstance().handleBackPressed();
                break;
            case AddPersonalContact:
                showPrevious = !AddPersonalContactFragment.getInstance().handleBackPressed();
                break;
            case Meetings:
                showPrevious = !MeetingsFragment.getInstance().handleBackPressed();
                break;
            default:
                // On the Conferences, Calls, Contacts and MyStatus tabs, back goes to Chats. On
                // Chats, back exits the app only when backgroundMode is off and no session is
                // active. Otherwise the app is sent to the background.
                if (isListPage(currentScreen)) {
                    switch (currentScreen) {
                        case Conferences:
                        case Calls:
                        case Contacts:
                        case MyStatus:
                            getInstance().openConversation(ChatData.Screen.Chats);
                            break;
                        case Chats:
                            if (!ChatsFragment.getInstance().handleBackPressed()) {
                                if (!backgroundMode && !ChatManager.getInstance().hasActiveSession()) {
                                    exitApp();
                                } else {
                                    BackgroundHelper.sendToBackground(this);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
        }

        // Shared path for pages that did not consume back: pop one history entry and show it.
        if (showPrevious) {
            previous = popBackStack(true);
            showScreen(previous.first, previous.second);
        }

        // Tab labels are refreshed whenever Chats is the current sub-page after back handling.
        if (currentSubPage == ChatData.Screen.Chats) {
            updateTabLabels();
        }
    }

    // Show a failure status message in red
    public void onStatusMessage(String message, long time) {
        // The check is a case-insensitive substring match, and "no" also covers "not". For
        // example, "Connection not available" and "No network" are shown, "Connected" is not, and
        // "Unknown" or "Now online" are shown because they contain "no".
        boolean failed = message.toLowerCase().contains("not") || message.toLowerCase().contains("no");
        if (isAppRunning && failed) {
            ToastHelper.showStyled(message, false, 48, -1, Color.parseColor("#FFFF0000"));
        }
    }

    /**
     * On list pages the subtitle is ignored and always hidden. The given title is shown only when
     * it equals LanguageUtils.passThrough("", "Archived chats"). Any other title is replaced by
     * the app title in bold.
     */
    public void setHeader(String title, String subtitle) {
        if (isListPage(currentScreen)) {
            if (title.equals(LanguageUtils.passThrough("", "Archived chats"))) {
                titleText.setText(title);
                titleText.setTypeface(null, Typeface.NORMAL);
            } else {
                titleText.setText(getAppTitle());
                titleText.setTypeface(null, Typeface.BOLD);
            }
            subtitleView.setVisibility(View.GONE);
            return;
        }
        titleText.setText(title);
        titleText.setTypeface(null, Typeface.NORMAL);
        // A null subtitle leaves the old text in place and hides the view. An empty subtitle
        // replaces the text but still hides the view.
        if (subtitle != null) {
            subtitleView.setText(subtitle);
            if (subtitle.length() != 0) {
                subtitleView.setVisibility(View.VISIBLE);
                return;
            }
        }
        subtitleView.setVisibility(View.GONE);
    }

    /**
     * Does not change the header. It only forwards to cancelNotification with false as the last
     * argument.
     */
    public void setHeaderText(String title, String destId, String sessionId) {
        cancelNotification(title, destId, sessionId, false);
    }
}
