package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.FilePathResolver;
import com.pelvino.triton.apputils.LanguageRegistry;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MapInfo;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.AudioRecorderDialog;
import com.pelvino.triton.dialogs.GroupInfo;
import com.pelvino.triton.filepicker.FilePickerDialog;
import com.pelvino.triton.theme.ColorSwatch;
import com.pelvino.triton.theme.ColorPickerDialogFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This is a fragment that shows the settings page.
 */
public class SettingsFragment extends PageFragment implements AdapterView.OnItemClickListener
{
    private static final String TAG = "ba";
    /**
     * Path of rows the user has drilled into; the last element is the row whose children are
     * listed. Being static, it survives a new fragment instance. onItemClick and
     * onRequestPermissionsResult push onto it, handleBackPressed pops it, and the language dialog
     * clears it so the next refresh starts at the root.
     */
    private static List<ChatData.SettingsRow> navigationStack = new ArrayList<>();
    /**
     * Setting whose sub-list is on screen. refreshSettings resets it to None on every pass and
     * sets it again only for the registered devices mode and for stacked pages; isSettingActive
     * compares against it.
     */
    private static ChatData.SettingsItem currentSettingType = ChatData.SettingsItem.None;
    /**
     * Set in onAttach, so the static helpers act on the page most recently attached.
     */
    private static SettingsFragment instance = null;

    private ListView settingsListView;
    private ColorPickerDialogFragment themePicker;
    private FilePickerDialog filePicker;
    private AudioRecorderDialog audioRecorderDialog;
    private android.app.AlertDialog devicesDialog = null;

    /**
     * The first four flags are set by applyArguments. In these flat modes refreshSettings builds
     * one fixed list instead of using the navigation stack, and onItemClick sends every tap to
     * handleSettingAction.
     */
    private boolean inNotificationsMode = false;
    private boolean locationMode = false;
    private boolean privacyMode = false;
    /**
     * Unlike the other three modes, this one is not checked in handleBackPressed, so back there
     * still pops the navigation stack.
     */
    private boolean registeredDevicesMode = false;
    /**
     * Set only in notifications mode; refreshSettings reads its isGroup flag to build the custom
     * notification rows.
     */
    private ChatData.Contact selectedContact = null;
    /**
     * Position of the last tapped row, -1 until the first tap; handleBackPressed uses it to look
     * up the row's backPending flag.
     */
    private int selectedPosition = -1;
    /**
     * Notification object edited by the tone and vibrate handlers and by the reset dialog; it is
     * pushed to Moca when saveNotificationsIfChanged runs. Only applyArguments assigns it, and the
     * HashMap branch there leaves it unchanged.
     */
    private MocaSettings.MOCA_NOTIFICATIONS notificationSettings;

    /**
     * A no-argument Handler is bound to the looper of the thread that builds the fragment; it is
     * used only to delay the back press after a theme is chosen.
     */
    private Handler handler = new Handler();
    private Dialog languageDialog = null;
    /**
     * Raised by every edit that must be stored; consumed and cleared by
     * saveNotificationsIfChanged.
     */
    private boolean settingsChanged = false;
    /**
     * True while the Notifications or Call Forward page is shown, so the options menu is refreshed
     * once more when the user leaves that page.
     */
    private boolean titleBarPending = false;

    private SettingItemAdapter settingsAdapter = null;
    /**
     * Rows currently in the adapter; onItemClick and handleBackPressed index into it by list
     * position.
     */
    private List<ChatData.SettingsRow> currentItems = null;

    /**
     * The last options, network-choice or reset dialog shown; dismissConfirmDialog closes
     * whichever one it holds.
     */
    private Dialog activeDialog = null;
    /**
     * Data for the reset confirmation; it must be set before showResetConfirmDialog reads it.
     */
    private GroupInfo resetRequest = null;

    /**
     * A public constructor.
     */
    public SettingsFragment()
    {
        // Tags the fragment as the Settings screen; page.ordinal() is later used as the key for
        // saved list state and toasts.
        this.page = ChatData.Screen.Settings;
    }

    /**
     * Converts an array of alternating keys and values to a dictionary/map.
     *
     * @param list  The input list.
     */
    public static HashMap<String, String> toMap(String ... list)
    {
        HashMap<String, String> map = new HashMap<>();

        // Keys sit at even indexes and values at the following odd index. An odd-length list
        // throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps the
        // later value. Example: toMap("a", "1", "b", "2") gives {a=1, b=2}.
        for (int ii=0 ; ii < list.length ; ii += 2)
        {
            String key = list[ii];
            String value = list[ii+1];

            map.put(key, value);
        }

        return map;
    }

    /**
     * Launches the system picker for audio files; the result is delivered with the given request code.
     */
    private void launchAudioPicker(int resultCode)
    {
        // Uses ACTION_OPEN_DOCUMENT with the openable category, so only documents that can be
        // opened are offered. Multiple selection is allowed, but handlePickedUris keeps only the
        // first Uri. The chooser is started from MainActivity, so the result is delivered to the
        // activity rather than to this fragment.
        Intent intent = new Intent();

        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        MainActivity.getInstance().startActivityForResult(Intent.createChooser(intent, LanguageUtils.passThrough("", "Select file")), resultCode);
    }

    /**
     * Show language picker.
     */
    private void showLanguageDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(LanguageUtils.passThrough("D331", "Languages"));

        // Each label in languageList sits at the same index as its entry in languages, so the
        // click index selects the matching language.
        final List<LanguageRegistry.Language> languages = LanguageUtils.getLanguages(true);
        final List<String> languageList = new ArrayList<>();

        for (int ii=0 ; ii < languages.size() ; ++ii)
        {
            LanguageRegistry.Language l = languages.get(ii);
            // The label is the encoded name, with the display name added in brackets when it is
            // present and differs other than by case. For example "English" with display name
            // "Anglais" becomes "English (Anglais)", while "English" with "english" stays
            // "English".
            String name = l.encodedName;

            /*
             * If the display name is not empty and differs from the encoded name, show both
             * */

            if (TextUtils.isEmpty(l.displayName) == false && name.equalsIgnoreCase(l.displayName) == false)
            {
                name += " (" + l.displayName + ")";
            }

            languageList.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_list_item_1, languageList);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                LanguageRegistry.Language language = languages.get(which);
                LanguageRegistry.Language defaultLang = LanguageUtils.getDefaultLanguage();

                // Choosing the language whose type matches the current default does nothing.
                if (language.type == defaultLang.type)
                {
                    return;
                }

                // When the feature is enabled for this type, the type is stored in
                // display.sortMode and saved, navigation is hidden, and the stack is cleared so
                // the next refresh starts at the root. Otherwise a toast naming the chosen entry
                // is shown and nothing is stored.
                if (LanguageUtils.isFeatureEnabled(context, language.type))
                {
                    PrivacySettings.getInstance().getPrefs().display.sortMode = language.type;
                    PrivacySettings.getInstance().savePrefs();

                    MainActivity.getInstance().hideNavigation();

                    if (navigationStack.size() != 0)
                    {
                        navigationStack.clear();
                    }
                }
                else
                {
                    ToastHelper.showOnMainThread("Sooner " + languageList.get(which) + "...", -1);
                }
            }
        });

        // Kept in a field so that dismissLanguageDialog can close it when the page pauses.
        languageDialog = builder.create();

        languageDialog.show();
    }

    /**
     * Sets the tone path.
     *
     * @param row   the setting row item that this value was picked from.
     * @param path  The tone path.
     */
    private void setTonePath(ChatData.SettingsRow row, String path)
    {
        // A null path is accepted, which pickTone uses to clear a tone. Rows outside the switch
        // only raise the changed flag.
        settingsChanged = true;

        switch (row.setting)
        {
            case Notifications_MsgNotificationTone:
            case Custom_Notifications_MsgNotificationTone:
                notificationSettings.setImFilePath(path);
                break;
            case Notifications_GroupNotificationTone:
                notificationSettings.setGroupFilePath(path);
                break;
            case Notifications_CallRingtone:
            case Custom_Notifications_CallRingtone:
                notificationSettings.setCallFilePath(path);
                break;
        }

        // refreshSettings runs saveNotificationsIfChanged, so the new path is stored and pushed to
        // Moca at once.
        refreshSettings();
    }

    /**
     * Shows the theme picker.
     * It is called after user click to select the theme.
     *
     * @param show  True to show the picker, false to dismiss it.
     */
    private void showThemePicker(boolean show)
    {
        // Any earlier picker is closed first, so at most one picker exists; a call with false only
        // closes it.
        if (themePicker != null)
        {
            themePicker.dismiss();
            themePicker = null;
        }

        if (show == false) // means theme picker will be hidden
        {
            return;
        }

        themePicker = new ColorPickerDialogFragment();

        ChatData.Screen page = ChatData.Screen.Settings;
        // The day/night flag is stored as a string under the Settings page ordinal. A missing
        // value, or any text that Boolean.parseBoolean does not read as "true", gives false.
        String storedDayNight = AppPrefs.getString(page.ordinal(), "setting-theme-day-night", null);
        boolean dayNight = (storedDayNight != null) && Boolean.parseBoolean(storedDayNight);

        themePicker.configure(ThemeManager.getInstance().getCurrentTheme().getPrimaryColor(), dayNight, 3, 2, LanguageUtils.passThrough("D226", "Select Theme Color"));

        themePicker.setOnColorSelectedListener(new ColorSwatch.OnColorSelectedListener()
        {
            @Override
            public void onColorSelected(boolean success, ThemeManager.ColorTheme theme, boolean dayNight)
            {
                // On success the theme and the day/night choice are saved, and a back press is
                // posted 50 ms later to leave the settings page. A failed or cancelled pick leaves
                // everything as it was.
                if (success)
                {
                    /* passes users theme choice and day/night mode selection */
                    ThemeManager.getInstance().saveTheme(theme, dayNight);

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainActivity.getInstance().onBackPressed();
                        }
                    }, 50);
                }
            }
        });

        themePicker.show(MainActivity.getInstance().getFragmentManagerCompat(), "colorpicker");
    }

    /**
     * Shows or hides the file picker for picking tones.
     *
     * @param show  True to show the file picker, false to hide the picker.
     * @param row   the setting row item for the tone after the picking is finised. This is used to set which
     *              tone was picked.
     */
    private void pickTone(boolean show, final ChatData.SettingsRow row)
    {
        // Any open picker is closed first; a call with false only closes it, which the chooser
        // callback and onStop both rely on.
        if (filePicker != null)
        {
            filePicker.dismiss();
            filePicker = null;
        }

        if (show == false)
        {
            return;
        }

        // A row with pickPending set does not open the picker: the flag is cleared and the tone is
        // reset to null through setTonePath.
        if (row != null && row.pickPending)
        {
            row.pickPending = false;
            setTonePath(row, null);
            return;
        }

        filePicker = new FilePickerDialog(this.getActivity());

        filePicker.openForFileSelect(FilePickerDialog.FilterOption.FtAudio, new FilePickerDialog.FileChooserCallback()
                                     {
                                         @Override
                                         public void onFileChosen(boolean success, String filePath, ArrayList<String> filePaths)
                                         {
                                             // The picker closes in every case, but a toast
                                             // appears only when the file exists and fails the
                                             // checks. A failed pick, or a path that does not
                                             // exist, closes silently.
                                             boolean failed = true;

                                             if (success)
                                             {
                                                 // The existence check and the "audio" test run on
                                                 // the absolute path.
                                                 File f = new File(filePath);

                                                 if (f.exists() == true)
                                                 {
                                                     String path = f.getAbsolutePath();
                                                     // The normalized form is used only for the "audio"
                                                     // test; setTonePath receives the absolute path as it
                                                     // was.
                                                     filePath = BitmapUtils.normalizePath(path);

                                                     if (filePath.contains("audio"))
                                                     {
                                                         long duration = BitmapUtils.getMediaDuration(path);

                                                         // Files with a duration of 100 or less are rejected,
                                                         // so for example a file measured at 80 gets the
                                                         // failure toast.
                                                         if (duration > 100)
                                                         {
                                                             setTonePath(row, path);
                                                             failed = false;
                                                         }
                                                     }

                                                     if (failed)
                                                     {
                                                         ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to set tone. Try again later"), page.ordinal());
                                                     }
                                                 }
                                             }

                                             // the picker is closed in every case
                                             pickTone(false, null);
                                         }
                                     }
        );

        filePicker.show();
    }

    /**
     * Handles the specified setting action for the specified setting row.
     *
     * @param row   The setting row.
     *
     * @return A boolean to sign part of app has been handled or not
     */
    private boolean handleSettingAction(ChatData.SettingsRow row)
    {
        // The list scroll state is saved first, so refreshSettings can restore the position after
        // the rows are rebuilt.
        ListView listView = this.settingsListView;
        Parcelable parcel = listView.onSaveInstanceState();
        ChatManager.getInstance().putParcelableState(page, parcel); // keeps the list position

        // A non-null prefs at the end marks a changed preference and leads to one save and
        // refresh. Cases that only open a screen or a dialog leave it null.
        ChatData.UserSettings prefs = null;

        switch (row.setting)
        {
            case Account_Privacy_ReadReceipts:
                prefs = PrivacySettings.getInstance().getPrefs();
                // Read receipts flip locally, the session is flagged as changed, and Moca receives
                // the new value.
                prefs.privacy.on.value = prefs.privacy.on.value == false;
                MainActivity.session.changed = true;

                Moca.instance().setReadReceipts(prefs.privacy.on.value);
                break;

            case General_StartWithChatView:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.display.startWithChatView = prefs.display.startWithChatView == false;
                MainActivity.session.startWithChatView = prefs.display.startWithChatView;
                break;

            case General_BgMode:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.display.backgroundMode = prefs.display.backgroundMode == false;
                // The activity is told the new background mode right away.
                MainActivity.getInstance().setResumed(prefs.display.backgroundMode);
                break;

            case Notifications_DND:
                ChatData.Screen key2 = ChatData.Screen.DoNotDisturb;
                MainActivity.getInstance().openConversation(key2);
                break;

            case Notifications_PushNotification:
                prefs = PrivacySettings.getInstance().getPrefs();
                // The new push state is stored only if CallManager accepts it. On refusal a toast
                // is shown and the old value stays, but prefs is already set, so the page still
                // saves and refreshes.
                boolean enabled = prefs.pushEnabled == false;

                if (CallManager.setDeviceTokenEnabled(enabled))
                {
                    prefs.pushEnabled = enabled;
                }
                else
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
                }

                break;

            case Notifications_MsgNotificationTone:
            case Notifications_GroupNotificationTone:
            case Notifications_CallRingtone:
            case Custom_Notifications_CallRingtone:
            case Custom_Notifications_MsgNotificationTone:
                // All five tone rows open the file picker; setTonePath later decides which path of
                // notificationSettings the chosen file goes to.
                pickTone(true, row);
                break;

            case Registered_Devices:
                showRegisteredDeviceMenu(row);
                break;

            case Notifications_MsgVibrate:
            case Notifications_GroupVibrate:
            case Notifications_CallVibrate:
            case CC_FontSize:
            case Custom_Notifications_MsgVibrate:
            case Custom_Notifications_CallVibrate:
            case CC_VM_GREETING:
                showOptionsDialog(row);
                break;

            case Account_Privacy_BlockedContact:
                // Blocked contacts are edited on the Input screen, configured with the row label
                // as its title.
                UserInputFragment.configure(ChatData.GroupAction.BlockedContacts, row.label, "", -1);
                MainActivity.getInstance().showScreen(ChatData.Screen.Input, null);
                break;

            case CC_EnterIsSend:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.media.sendOnEnter = prefs.media.sendOnEnter == false;
                break;

            case CC_MD_WhenUsingMobileData:
            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
                showNetworkChoices(row);
                break;

            case CC_PreviewOff:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.media.previewOff = prefs.media.previewOff == false;
                ChatManager.getInstance().setChatPreviewOff(MainActivity.getInstance(), prefs.media.previewOff);
                PrivacySettings.getInstance().savePrefs();
                break;

            case CC_ChatRetry:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.media.chatRetry = prefs.media.chatRetry == false;
                Moca.instance().setChatAndMediaRetry(prefs.media.chatRetry);
                break;

            case CC_ShowOnGallery:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.media.saveToGallery = prefs.media.saveToGallery == false;
                PrivacySettings.getInstance().savePrefs();
                break;

            case CC_CF_CallForwardOFF:
                prefs = PrivacySettings.getInstance().getPrefs();
                // The forward type values map to the modes sent in onOptionsItemSelected: 0 to
                // "off", 1 to "cfu", 2 to "cfna". No row here sets 3, which would map to "cfb".
                prefs.forwardType = 0;
                break;

            case CC_CF_CallForwardUnconditional:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.forwardType = 1;
                break;

            case CC_CF_CallForwardIfNotAnswered:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.forwardType = 2;
                break;

            case CC_CF_CallForwardTo:
                prefs = PrivacySettings.getInstance().getPrefs();
                // The contact picker opens with the current forward number; MessageUtils.toMap
                // builds these arguments, not this class's toMap.
                MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, MessageUtils.toMap("type", "callforwardto", "forwardto", prefs.forwardNumber));
                break;

            case CC_CF_CallForwardExclusionList:
                prefs = PrivacySettings.getInstance().getPrefs();
                MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker,
                        MessageUtils.toMap("type",
                                "callforwardexclusion",
                                "extra",
                                TextUtils.join(",", prefs.forwardExceptions)));
                break;

            case CC_VM_DEPOSIT:
                prefs = PrivacySettings.getInstance().getPrefs();

                // Moca is told the new voicemail deposit state before the preference is stored,
                // and its result is not checked.
                boolean vmDeposit = prefs.voicemailDeposit == false;
                Moca.instance().setVoicemailDepositEnabled(vmDeposit);
                prefs.voicemailDeposit = vmDeposit;

                break;

            case VideoQuality_480p_StandardDef:
            case VideoQuality_240p_LowDef:
            case VideoQuality_120p_LowDef:
                prefs = PrivacySettings.getInstance().getPrefs();
                // The three quality rows pass their own setting key, and UserSettings stores the
                // matching quality.
                prefs.setVideoQuality(row.setting);
                break;

            case MC_Only_Incoming_Meetings:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.incomingOnly = prefs.incomingOnly == false;
                break;

            case MC_Only_Outgoing_Meetings:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.outgoingOnly = prefs.outgoingOnly == false;
                break;

            case MC_Reminder_OnTime:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.alarmAtStart = prefs.alarmAtStart == false;
                break;

            case MC_Reminder_Before_15Min:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.alarmBeforeStart = prefs.alarmBeforeStart == false;
                break;

            case MC_Reminder_Before_1Hour:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.calendarReminder = prefs.calendarReminder == false;
                break;

            case Location_Enable_Location_Services:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.locationEnabled = prefs.locationEnabled == false;

                // Turning location on first asks the system location settings to be checked. Then
                // LocationService is configured with the timeout and distance parsed from their
                // labels, falling back to 15 and 10 when a label does not parse.
                if (prefs.locationEnabled)
                {
                    LocationService.checkLocationSettings(MainActivity.getInstance());
                }

                LocationService.configure(prefs.locationEnabled,
                        ValueParser.parseLong(prefs.view.timeout.getLabel(), 15L),
                        ValueParser.parseLong(prefs.view.maxDistance.getLabel(), 10L));
                break;

            case Location_Broadcast_My_location:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.view.broadcast = prefs.view.broadcast == false;
                MainActivity.session.broadcastLocation = prefs.view.broadcast;
                break;

            case Location_Check_My_location:
            case Location_Send_Updates_To_My_Contact:
                prefs = PrivacySettings.getInstance().getPrefs();
                // prefs is set here so the page refreshes at once; the choice made in the dialog
                // is applied later by its own click handler.
                showOptionsDialog(row);
                break;

            case Custom_Notifications:
                // This case toggles customization on the notification object and returns early
                // after its own save and refresh, because it changes notificationSettings rather
                // than prefs.
                boolean enabled2 = notificationSettings.isCustomizationOn();

                notificationSettings.setCustomizationOn(!enabled2);

                settingsChanged = true;
                refreshSettings();
                return true;

            case FECC_Allow_Zoom:
                prefs = PrivacySettings.getInstance().getPrefs();
                // The three FECC rows store modes 1, 2 and 3.
                prefs.feccMode = 1;
                break;

            case FECC_DoNot_Allow_Zoom:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.feccMode = 2;
                break;

            case FECC_Aways_Ask:
                prefs = PrivacySettings.getInstance().getPrefs();
                prefs.feccMode = 3;
                break;

            default:
                /* not a setting value; the caller decides what to do */
                return false;
        }

        if (prefs != null)
        {
            settingsChanged = true;
            refreshSettings();
        }

        return true;
    }

    /**
     * Called to check if the setting with the specified key is active.
     *
     * @param key   The setting key.
     *
     * @return A boolean to indicate whether the setting with the specified key is active or not.
     */
    public static boolean isSettingActive(ChatData.SettingsItem key)
    {
        // True only while the page exists, is the active page, and shows the sub-list for the
        // given key.
        return (instance != null) && instance.isActivePage() && (currentSettingType == key);
    }

    /**
     * Shows the actions menu for a registered device.
     *
     * @param row   The selected device row.
     */
    private void showRegisteredDeviceMenu(final ChatData.SettingsRow row)
    {
        // A device menu that is already showing blocks a second one.
        if (null != devicesDialog)
        {
            if (devicesDialog.isShowing())
            {
                return;
            }
        }

        try
        {
            final String[] labels;
            // The row for this device is labelled with the session device name plus " [You]". That
            // row offers only logout from other devices; any other device row offers Play Tone and
            // Logout.
            if (row.label.equalsIgnoreCase(MainActivity.session.deviceName + " [You]"))
            {
                labels = new String[]{LanguageUtils.passThrough("", "Logout from other devices")};

            }
            else
            {
                labels = new String[]{LanguageUtils.passThrough("", "Play Tone"), LanguageUtils.passThrough("", "Logout")};
            }

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

            builder.setTitle(row.label);

            builder.setItems(labels, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String item = labels[which];

                    // The chosen label is echoed in a toast before the action runs.
                    ToastHelper.showOnMainThread(item, -1);

                    String text;
                    String code;

                    if (item.equalsIgnoreCase(LanguageUtils.passThrough("", "Track on Map")))
                    {
                        MapInfo pin = ContactMapFragment.findPinByName("Self");

                        if (pin != null)
                        {
                            MainActivity.getInstance().showScreen(ChatData.Screen.ContactMap, pin);
                            return;
                        }

                        code = "";
                        text = "Location is not available.";
                    }
                    else
                    {
                        if (item.equalsIgnoreCase(LanguageUtils.passThrough("", "Logout")))
                        {
                            // Each request gets a fresh UUID as its transaction id and carries the
                            // device id from row.subtitle with the scope "single". An OK status
                            // returns without further toasts; any other status falls through to
                            // the W107 failure toast.
                            String transactionId = UUID.randomUUID().toString();

                            String messageData = MessageUtils.encodeLogout(row.subtitle, "single");
                            String senderId = MainActivity.session.getLoginId();

                            MOCA_STATUS_CODE result = Moca.instance().sendUiFeatureMsg(transactionId, senderId, messageData);

                            if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                return;
                            }
                        }
                        else if (item.equalsIgnoreCase(LanguageUtils.passThrough("", "Logout from other devices")))
                        {
                            String transactionId = UUID.randomUUID().toString();

                            // The same message with the scope "otherthanme" asks Moca to log out
                            // every device except this one.
                            String messageData = MessageUtils.encodeLogout(row.subtitle, "otherthanme");
                            String senderId = MainActivity.session.getLoginId();

                            MOCA_STATUS_CODE result = Moca.instance().sendUiFeatureMsg(transactionId, senderId, messageData);

                            if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                return;
                            }
                        }
                        else
                        {
                            String transactionId = UUID.randomUUID().toString();
                            // Any label other than the two logout items is treated as Play Tone,
                            // aimed at the row's device.
                            String messageData = MessageUtils.encodePlayTone(row.subtitle);
                            String senderId = MainActivity.session.getLoginId();

                            MOCA_STATUS_CODE result = Moca.instance().sendUiFeatureMsg(transactionId, senderId, messageData);

                            if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                return;
                            }
                        }

                        code = "W107";
                        text = "Unable to process. Try again later";
                    }

                    ToastHelper.showOnMainThread(LanguageUtils.passThrough(code, text), page.ordinal());
                }
            });

            devicesDialog = builder.create();
            devicesDialog.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows the options dialog for the specified setting row.
     *
     * @param row   The setting row.
     */
    private void showOptionsDialog(final ChatData.SettingsRow row)
    {
        // Builds the dialog labels and the index of the pre-checked entry for the row, then shows
        // a single-choice dialog whose click handler writes the choice back. Rows not listed in
        // the switch show nothing.
        List<String> list = new ArrayList<>();
        int index = 0;
        String title = null;
        ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

        switch (row.setting)
        {
            case Notifications_MsgVibrate:
            case Notifications_GroupVibrate:
            case Notifications_CallVibrate:
            case Custom_Notifications_MsgVibrate:
            case Custom_Notifications_CallVibrate:
                title = LanguageUtils.passThrough("", "Vibrate");

                list.add(LanguageUtils.passThrough("", "Off"));
                list.add(LanguageUtils.passThrough("", "Default"));
                list.add(LanguageUtils.passThrough("", "Short"));
                list.add(LanguageUtils.passThrough("", "Long"));

                switch (row.setting)
                {
                    case Notifications_MsgVibrate:
                    case Custom_Notifications_MsgVibrate:
                        // The checked position is the enum ordinal, and the choice is mapped back
                        // through MOCA_VIBRATE_MODE.values()[selected], so the four labels are
                        // taken to follow that enum's order.
                        index = notificationSettings.getImVibrateLevel().ordinal();
                        break;

                    case Notifications_GroupVibrate:
                        index = notificationSettings.getGroupVibrateLevel().ordinal();
                        break;

                    case Notifications_CallVibrate:
                    case Custom_Notifications_CallVibrate:
                        index = notificationSettings.getCallVibrateLevel().ordinal();
                        break;
                }

                break;

            case CC_FontSize:
                title = LanguageUtils.passThrough("", "Font size");
                // The labels come straight from VideoSize.values(), so positions and ordinals
                // match by construction.
                ChatData.VideoSize[] sizes = ChatData.VideoSize.values();

                for (int ii = 0; ii < sizes.length; ++ii)
                {
                    list.add(sizes[ii].getLabel());
                }

                index = prefs.media.videoSize.ordinal();
                break;

            case Location_Check_My_location:
                title = row.label;

                // The click handler maps the choice back with ScreenTimeout.values()[selected], so
                // these six labels must stay in the enum's order, starting at its first constant.
                list.add(ChatData.ScreenTimeout.Second15.getLabel());
                list.add(ChatData.ScreenTimeout.Second30.getLabel());
                list.add(ChatData.ScreenTimeout.Second60.getLabel());
                list.add(ChatData.ScreenTimeout.Second120.getLabel());
                list.add(ChatData.ScreenTimeout.Second300.getLabel());
                list.add(ChatData.ScreenTimeout.Second900.getLabel());

                if (row.setting == ChatData.SettingsItem.Location_Check_My_location)
                {
                    index = prefs.view.timeout.ordinal();
                }
                break;

            case Location_Send_Updates_To_My_Contact:
                title = row.label;

                // As with the timeouts, MaxDistance.values()[selected] maps the choice back, so
                // these eight labels must follow the enum's order from its first constant.
                list.add(ChatData.MaxDistance.Distance10.getLabel());
                list.add(ChatData.MaxDistance.Distance50.getLabel());
                list.add(ChatData.MaxDistance.Distance100.getLabel());
                list.add(ChatData.MaxDistance.Distance250.getLabel());
                list.add(ChatData.MaxDistance.Distance500.getLabel());
                list.add(ChatData.MaxDistance.Distance750.getLabel());
                list.add(ChatData.MaxDistance.Distance1000.getLabel());
                list.add(ChatData.MaxDistance.Distance1500.getLabel());

                if (row.setting == ChatData.SettingsItem.Location_Send_Updates_To_My_Contact)
                {
                    index = prefs.view.maxDistance.ordinal();
                }

                break;

            case CC_VM_GREETING:

                title = LanguageUtils.passThrough("", "Voicemail Greeting");

                list.add(LanguageUtils.passThrough("", "Default"));
                list.add(LanguageUtils.passThrough("", "Customize"));

                // Customize is pre-checked when the stored greeting equals the Customize label;
                // anything else checks Default.
                index = prefs.voicemailGreeting.equals(LanguageUtils.passThrough("", "Customize")) ? 1 : 0;

                break;

            case CC_VM_GREETING_CUSTOM:

                title = LanguageUtils.passThrough("", "Voicemail Greeting - Custom");

                index = prefs.voicemailGreeting.equals(LanguageUtils.passThrough("", "Customize")) ? 1 : 0;

                // Once Customize is chosen, the two source options appear with index -1, so
                // nothing is pre-checked.
                if (index == 1)
                {
                    index = -1;
                    list.add(LanguageUtils.passThrough("", "Pick a file from storage"));
                    list.add(LanguageUtils.passThrough("", "Audio recorder"));
                }

                break;

            default:
                return;
        }

        String[] items = list.toArray(new String[list.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A tap applies the choice at once; there is no OK button. The choice is read from the
        // list's checked position rather than from which.
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    dialog.dismiss();
                    ListView lv = ((AlertDialog) dialog).getListView();
                    int selected = lv.getCheckedItemPosition();
                    ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

                    switch (row.setting)
                    {
                        case Notifications_MsgVibrate:
                        case Custom_Notifications_MsgVibrate:
                            // The checked position indexes the enum values directly, so the label
                            // order set above decides the stored mode.
                            notificationSettings.setImVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[selected]);
                            settingsChanged = true;
                            break;

                        case Notifications_GroupVibrate:
                            notificationSettings.setGroupVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[selected]);
                            settingsChanged = true;
                            break;

                        case Notifications_CallVibrate:
                        case Custom_Notifications_CallVibrate:
                            notificationSettings.setCallVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[selected]);
                            settingsChanged = true;
                            break;

                        case CC_FontSize:
                            // Font size, timeout and distance choices change prefs but do not
                            // raise settingsChanged, so they reach storage through a later save
                            // such as onPause or a back press.
                            prefs.media.videoSize = ChatData.VideoSize.values()[selected];
                            break;

                        case Location_Check_My_location:
                            prefs.view.timeout = ChatData.ScreenTimeout.values()[selected];
                            break;

                        case Location_Send_Updates_To_My_Contact:
                            prefs.view.maxDistance = ChatData.MaxDistance.values()[selected];
                            break;

                        case CC_VM_GREETING:

                            if (selected == 0)
                            {
                                prefs.voicemailGreeting = "Default";
                            }
                            else if (selected == 1)
                            {
                                prefs.voicemailGreeting = "Customize";

                                // Choosing Customize stores the value and chains straight into the
                                // custom greeting dialog, which offers the file picker or the
                                // recorder.
                                final ChatData.SettingsRow row2 = ChatData.SettingsItem.CC_VM_GREETING_CUSTOM.getItem();

                                showOptionsDialog(row2);
                            }

                            break;

                        case CC_VM_GREETING_CUSTOM:

                            if (selected == 0)
                            {
                                // The row is kept in ChatData.selectedSetting so the result path
                                // can find it later. Request code 1114 sends the picked file into
                                // the greeting branch of handleRecordedFile.
                                ChatData.selectedSetting = row;
                                launchAudioPicker(1114);
                            }
                            else if (selected == 1)
                            {
                                ChatData.selectedSetting = row;
                                // The row is kept in ChatData.selectedSetting as in the picker
                                // branch; the recorder reports back through handleRecordedFile
                                // with code 1114.
                                showAudioRecorder();
                            }

                            break;
                    }

                    // Runs after every choice. It saves if settingsChanged was raised, then
                    // rebuilds the rows so the new value shows.
                    refreshSettings();
                }
                catch (Exception e)
                {
                }
            }
        });

        // Cancel only closes the dialog; nothing is written.
        builder.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setTitle(title);

        // Stored as activeDialog so onStop can close it through dismissConfirmDialog.
        this.activeDialog = builder.show();
    }

    /**
     * Called to allow the user to choose the types of content to download automatically.
     *
     * @param row   The selected setting row, whose value indicates which network type is to be updated.
     */
    private void showNetworkChoices(final ChatData.SettingsRow row)
    {
        // Shows one checkbox per offered media type for the tapped network row. Checks are
        // collected in a local array and written through PrivacySettings only when OK is pressed;
        // other rows show nothing.
        List<String> list = new ArrayList<>();
        final ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

        switch (row.setting)
        {
            case CC_MD_WhenUsingMobileData:
            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
                ChatData.MediaType[] types = ChatData.MediaType.values();
                // For example, with five MediaType constants the first three are offered and the
                // last two are never shown or changed.
                final boolean[] checked = new boolean[types.length - 2]; // the last two media types are not offered

                final String title = row.label;
                boolean init = false;

                for (int ii = 0; ii < checked.length; ++ii)
                {
                    ChatData.MediaType type = types[ii];
                    List<ChatData.MediaType> list2;

                    list.add(type.getLabel());

                    switch (row.setting)
                    {
                        case CC_MD_WhenUsingMobileData:
                            list2 = prefs.media.filter.images;
                            // Each network row reads its own stored list: mobile data uses
                            // filter.images, Wi-Fi uses filter.allMedia and roaming uses
                            // filter.noMedia. A type is pre-checked when that list contains it.
                            init = PrivacySettings.containsMediaType(list2, type);
                            break;

                        case CC_MD_WhenConnectedOnWifi:
                            list2 = prefs.media.filter.allMedia;
                            init = PrivacySettings.containsMediaType(list2, type);
                            break;

                        case CC_MD_WhenRoaming:
                            list2 = prefs.media.filter.noMedia;
                            init = PrivacySettings.containsMediaType(list2, type);
                            break;
                    }

                    checked[ii] = init;
                }

                String[] items = list.toArray(new String[list.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        // The array is edited in place; it is committed only by the OK button, so
                        // Cancel discards the changes.
                        checked[which] = isChecked;
                    }
                });

                builder.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(LanguageUtils.passThrough("D27", "OK"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        List<ChatData.MediaType> list2;
                        PrivacySettings privacy = PrivacySettings.getInstance();

                        switch (row.setting)
                        {
                            case CC_MD_WhenUsingMobileData:
                                list2 = prefs.media.filter.images;
                                // The row key, its stored list and the checked array go to
                                // setMediaTypes, which matches checkbox i to MediaType i.
                                privacy.setMediaTypes(row.setting, list2, checked);
                                break;

                            case CC_MD_WhenConnectedOnWifi:
                                list2 = prefs.media.filter.allMedia;
                                privacy.setMediaTypes(row.setting, list2, checked);
                                break;

                            case CC_MD_WhenRoaming:
                                list2 = prefs.media.filter.noMedia;
                                privacy.setMediaTypes(row.setting, list2, checked);
                                break;
                        }

                        // The new filters are not flagged in settingsChanged, so this refresh only
                        // redraws the rows.
                        refreshSettings();
                    }
                });

                builder.setTitle(title);

                this.activeDialog = builder.show();
                break;
        }
    }

    /**
     * Called to check if the settings page is open.
     *
     * @return A boolean to indicate whether the settings page is open or not.
     */
    public static boolean isSettingsOpen()
    {
        if (instance == null)
        {
            return false;
        }
        else
        {
            // Open means that an instance exists and it is the active page.
            return instance.isActivePage();
        }
    }

    /**
     * Called to refresh the privacy settings page.
     */
    public static void refreshPrivacyPage()
    {
        if (instance != null)
        {
            if (instance.isActivePage())
            {
                ChatData.SettingsRow row = instance.getTopSetting();

                if (row != null)
                {
                    // Only the Privacy page and its Blocked Contacts page are rebuilt; other pages
                    // are left as they are.
                    if (row.setting == ChatData.SettingsItem.Account_Privacy ||
                            row.setting == ChatData.SettingsItem.Account_Privacy_BlockedContact)
                    {
                        instance.refreshSettings();
                    }
                }
            }
        }
    }

    /**
     * Called to get the current settings page instance.
     *
     * @return The current settings page instance.
     */
    public static SettingsFragment getInstance()
    {
        return instance;
    }

    /**
     * Called to set the current settings page instance.
     *
     * @param settings  The settings page instance.
     */
    private static void setInstance(SettingsFragment settings)
    {
        instance = settings;
    }

    /**
     * Dismisses the language dialog window if it is showing.
     */
    private void dismissLanguageDialog()
    {
        // Closes the dialog if it is showing and always drops the reference; called from onPause.
        if (languageDialog != null)
        {
            if (languageDialog.isShowing())
            {
                languageDialog.dismiss();
            }
            languageDialog = null;
        }
    }

    /**
     * Saves the settings and the notification settings if they have been updated.
     */
    private void saveNotificationsIfChanged()
    {
        if (settingsChanged == true)
        {
            // The flag is cleared before saving, so edits made during the save raise it again for
            // the next pass. Preferences are stored, map settings are reapplied, and the
            // notification object is sent to Moca when one is loaded.
            settingsChanged = false;

            PrivacySettings.getInstance().savePrefs();
            ContactMapFragment.applySettings();

            if (notificationSettings != null)
            {
                Moca.instance().updateNotifications(notificationSettings);
            }
        }
    }

    /**
     * Shows the audio recorder for a custom voicemail greeting, or asks for the recording permission.
     */
    private void showAudioRecorder()
    {
        // Any earlier recorder is closed first. Without the record permission, the permission is
        // requested with code 2001 and no recorder is shown this time.
        dismissAudioRecorder();

        if (PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false) == true)
        {
            AudioRecorderDialog.RecorderListener listener = new AudioRecorderDialog.RecorderListener()
            {
                @Override
                public void onVideoRequested()
                {
                }

                @Override
                public void onRecordingResult(boolean cancelled, String filePath)
                {
                    if (cancelled == false)
                    {
                        // A finished recording is handled as a greeting (code 1114); a cancelled
                        // one is dropped.
                        handleRecordedFile(filePath, 1114);
                    }
                }
            };

            this.audioRecorderDialog = new AudioRecorderDialog(MainActivity.getInstance(), true, listener);

            this.audioRecorderDialog.showLayout();
            this.audioRecorderDialog.show();
        }
        else
        {
            PermissionHelper.requestPermissions(2001, Permission.RECORD_AUDIO);
        }
    }

    private void dismissAudioRecorder()
    {
        if (this.audioRecorderDialog != null)
        {
            if (this.audioRecorderDialog.isShowing())
            {
                // The toast about the stopped recording appears only if the recorder was still
                // showing and a chat session is active.
                if (ChatManager.getInstance().hasActiveSession() == true)
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Your audio recording has been stopped"), page.ordinal());
                }

                this.audioRecorderDialog.dismiss();
            }

            this.audioRecorderDialog = null;
        }
    }

    /**
     * Builds the dialog from resetRequest; the title, message and each button are added only when
     * their text is non-empty.
     */
    private void showResetConfirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set dialog title
        if (TextUtils.isEmpty(resetRequest.name) == false)
        {
            builder.setTitle(resetRequest.name);
        }

        if (TextUtils.isEmpty(resetRequest.subject) == false)
        {
            builder.setMessage(resetRequest.subject);
        }

        // set button handlers
        if (TextUtils.isEmpty(resetRequest.primaryLabel) == false)
        {
            builder.setPositiveButton(resetRequest.primaryLabel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dismissConfirmDialog();

                    // Id 1001 is the notification reset from the options menu. It restores the
                    // defaults, pushes them to Moca at once and sets pending auth on
                    // RegistrationFragment. Outside notifications mode the top row is also treated
                    // as clicked and preferences are saved, before the page is rebuilt.
                    if (resetRequest.id == 1001)
                    {
                        notificationSettings.setDefault();

                        Moca.instance().updateNotifications(notificationSettings);

                        RegistrationFragment.setPendingAuth(true);

                        if (inNotificationsMode == false)
                        {
                            ChatData.SettingsRow row = getTopSetting();
                            PrivacySettings.getInstance().onSettingClicked(row);
                            PrivacySettings.getInstance().savePrefs();
                        }

                        refreshSettings();
                    }
                }
            });
        }

        if (TextUtils.isEmpty(resetRequest.secondaryLabel) == false)
        {
            builder.setNegativeButton(resetRequest.secondaryLabel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // just close the dialog box and do nothing
                    dismissConfirmDialog();
                }
            });
        }

        this.activeDialog = builder.create();

        // Touching outside the dialog cancels it without running either handler.
        this.activeDialog.setCanceledOnTouchOutside(true);

        // show the dialog
        this.activeDialog.show();
    }

    /**
     * Dismisses the confirmation dialog.
     */
    private void dismissConfirmDialog()
    {
        // Shared by the reset, options and network dialogs, since all of them are stored in
        // activeDialog.
        if (this.activeDialog != null)
        {
            if (this.activeDialog.isShowing())
            {
                this.activeDialog.dismiss();
            }
            this.activeDialog = null;
        }
    }

    /**
     * Dismisses the devices dialog.
     */
    private void dismissDeviceDialog()
    {
        if (null != devicesDialog)
        {
            if (devicesDialog.isShowing())
                devicesDialog.dismiss();
            devicesDialog = null;
        }
    }

    @Override
    public void applyArguments(Object args)
    {
        // A Contact turns on notifications mode and loads that group's or contact's settings. A
        // HashMap selects a mode by its "type" entry. Anything else, null included, loads the
        // global notification settings.
        if (args instanceof ChatData.Contact)
        {
            inNotificationsMode = true;

            selectedContact = (ChatData.Contact) args;

            if (selectedContact.isGroup == true)
            {
                this.notificationSettings = Moca.instance().getNotificationsByGroupId(selectedContact.groupId);
            }
            else
            {
                this.notificationSettings = Moca.instance().getNotificationsByContactNo(selectedContact.mobileNo);
            }
        }
        else if (args instanceof HashMap<?, ?>) // to handle location settings
        {
            HashMap<?, ?> hash = (HashMap<?, ?>) args;

            String type = (String) hash.get("type");

            if (type != null)
            {
                // All three flags are recomputed, so only the one matching the type is set; for
                // example {"type":"location"} turns on locationMode. An unknown type clears all
                // three, while a missing type leaves them as they were.
                locationMode = type.equals("location");
                privacyMode = type.equals("privacy");
                registeredDevicesMode = type.equals("regdevices");
            }
        }
        else
        {
            this.notificationSettings = Moca.instance().getNotifications();
        }
    }

    /**
     * Processes a recorded or picked audio file.
     */
    public void handleRecordedFile(String filePath, int resultCode)
    {
        // Nothing happens when the file is missing or its normalized path lacks "audio". Otherwise
        // the result code picks the use of the file, and a toast appears only when msg was filled
        // in.
        String msg = "";

        File f = new File(filePath);

        if (f.exists() == true)
        {
            String path = f.getAbsolutePath();
            
            if (BitmapUtils.normalizePath(path).contains("audio"))
            {
                boolean errorFound = true;

                long duration = BitmapUtils.getMediaDuration(path);

                switch (resultCode)
                {
                    // For request code 1112 the tone goes to the row kept in
                    // ChatData.selectedSetting. A duration of 100 or less is rejected.
                    case 1112:
                        errorFound = true;

                        if (duration <= 100)
                        {
                            msg = LanguageUtils.passThrough("", "Unable to set tone. Try again later");
                            break;
                        }

                        setTonePath(ChatData.selectedSetting, path);
                        errorFound = false;
                        break;

                    case 1114:
                        errorFound = true;

                        // A greeting must be strictly between 2000 and 16000 long and be accepted
                        // by Moca. For example 1500 is rejected, while 5000 is set if
                        // setVoicemailGreeting returns OK. Result codes other than 1112 and 1114
                        // do nothing.
                        if ((duration > 2000) && (duration < 16000))
                        {
                            MOCA_STATUS_CODE code = Moca.instance().setVoicemailGreeting(true, path);

                            if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                errorFound = false;
                            }
                        }

                        if (errorFound == true)
                        {
                            msg = LanguageUtils.passThrough("", "Unable to customize greeting. Try again later");
                        }
                        break;
                }

                if (TextUtils.isEmpty(msg) == false)
                {
                    ToastHelper.showOnMainThread(msg, page.ordinal());
                }
            }
        }
    }

    @Override
    public void handlePickedUris(List<Uri> list, int resultCode)
    {
        if ((list == null) || (list.size() == 0))
        {
            return;
        }

        Uri u = list.get(0); // only the first picked file is used

        final String filePath;

        if (u.toString().startsWith("file://"))
        {
            filePath = FilePathResolver.getPath(MainActivity.getInstance(), u);
        }
        else
        {
            filePath = FilePathResolver.copyContentToFile(MainActivity.getInstance(), u, null);
        }

        handleRecordedFile(filePath, resultCode);
    }

    /**
     * Returns true when the back press was used inside the page, and false when the caller should
     * leave the page.
     */
    public boolean handleBackPressed()
    {
        boolean success = true;

        // Back is taken as handled inside the page only if a valid row was tapped and that row has
        // backPending set.
        if (selectedPosition == -1 || currentItems == null || currentItems.size() == 0 || currentItems.size() <= selectedPosition || currentItems.get(selectedPosition).backPending == false)
        {
            success = false;
        }

        if (success == false)
        {
            // settingsChanged is forced on, so every back press that leaves or pops stores
            // preferences and pushes the notification object.
            settingsChanged = true;
            saveNotificationsIfChanged();

            // Notifications, location and privacy modes have no stack to pop, so back leaves the
            // page.
            if (inNotificationsMode || locationMode || privacyMode)
            {
                return false;
            }

            int size = navigationStack.size();

            if (size == 0)
            {
                return false;
            }

            // Popping returns to the parent list; the refresh below rebuilds it.
            navigationStack.remove(size - 1);
        }
        else
        {
            // The tapped row absorbs this back press: the keyboard is hidden, the flag is cleared,
            // and the page stays open.
            AppUtils.hideCurrentKeyboard();
            currentItems.get(selectedPosition).backPending = false;
        }

        refreshSettings();

        return true;
    }

    /**
     * Refreshes the settings. This is used to show them and refresh their content if they are changed.
     */
    public void refreshSettings()
    {
        // The adapter is created on first refresh because settingsListView exists only after
        // onCreateView, so this method must not run before the view is built.
        if (settingsAdapter == null)
        {
            settingsAdapter = new SettingItemAdapter(getActivity());

            settingsListView.setAdapter(settingsAdapter);

            settingsListView.setOnItemClickListener(this);
        }

        // Pending edits are saved before the rows are rebuilt from the stored values.
        saveNotificationsIfChanged();

        String title = "";
        currentSettingType = ChatData.SettingsItem.None;

        if (inNotificationsMode)
        {
            title = LanguageUtils.passThrough("V36", "Notifications");

            currentItems = PrivacySettings.getInstance().buildCustomNotificationRows(notificationSettings, selectedContact.isGroup);
        }
        else if (locationMode)
        {
            title = LanguageUtils.passThrough("V213", "Location Settings");

            currentItems = PrivacySettings.getInstance().buildSettingRows(ChatData.SettingsItem.Location.getItem(), null);
        }
        else if (privacyMode)
        {
            title = LanguageUtils.passThrough("V213", "My status privacy");

            currentItems = PrivacySettings.getInstance().buildSettingRows(ChatData.SettingsItem.MyStatusPrivacy.getItem(), null);
        }
        else if (registeredDevicesMode)
        {
            title = LanguageUtils.passThrough("", "Registered devices");
            currentSettingType = ChatData.SettingsItem.Account_RegisteredDevice;

            currentItems = PrivacySettings.getInstance().buildSettingRows(ChatData.SettingsItem.Account_RegisteredDevice.getItem(), null);
        }
        else
        {
            ChatData.SettingsRow row;

            if (navigationStack.size() == 0)
            {
                title = LanguageUtils.passThrough("D6", "Settings");
                currentItems = PrivacySettings.getInstance().buildSettingRows(null, null);
            }
            else
            {
                // The top row decides which children are built, and notificationSettings is passed
                // so notification rows can show its values.
                currentItems = PrivacySettings.getInstance().buildSettingRows(navigationStack.get(navigationStack.size() - 1), notificationSettings);

                settingsAdapter.setItems(currentItems);

                row = getTopSetting();
                // getTopSetting cannot return null here, because this branch runs only when the
                // stack is non-empty.
                currentSettingType = row.setting;
                String ss = row.label;
                title = ss;

                if (currentSettingType == ChatData.SettingsItem.Account_RegisteredDevice)
                {
                    // Registered device titles are cut at " (", so a label such as "Registered
                    // devices (3)" becomes "Registered devices". A bracket at position 0 leaves
                    // the label whole.
                    int ndx = ss.indexOf(" (");

                    if (ndx > 0)
                    {
                        title = ss.substring(0, ndx);
                    }
                }
            }
        }

        // Rows and header are applied only when a title was found.
        if (TextUtils.isEmpty(title) == false)
        {
            settingsAdapter.setItems(currentItems);

            MainActivity.getInstance().setHeader(title, null);

            // The Notifications and Call Forward pages need their menu items, so the menu is
            // rebuilt on entry and once more on the first refresh after leaving.
            if (currentSettingType == ChatData.SettingsItem.Notifications || currentSettingType == ChatData.SettingsItem.CC_CallForward)
            {
                titleBarPending = true;
                MainActivity.getInstance().refreshOptionsMenu();
            }
            else if (titleBarPending)
            {
                titleBarPending = false;
                MainActivity.getInstance().refreshOptionsMenu();
            }
        }

        // restore the saved list position
        Parcelable parcel = ChatManager.getInstance().getParcelableState(page);

        // The state was saved by handleSettingAction or onPause; before either has run there is
        // nothing to restore.
        if (parcel != null)
        {
            settingsListView.onRestoreInstanceState(parcel);
        }
    }

    /**
     * Returns the top of the settings navigation stack.
     *
     * @return The top of the settings navigation stack.
     */
    public ChatData.SettingsRow getTopSetting()
    {
        // Returns null on the root page.
        return (navigationStack.size() != 0) ? navigationStack.get(navigationStack.size() - 1) : null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The static instance is set before the superclass runs, so static callers see this page
        // from attach onward.
        setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);

        this.settingsListView = (ListView) v.findViewById(R.id.settingsfLvContacts);

        // The list takes the app's page background colour.
        int color = MainActivity.getPageBackgroundColor();

        settingsListView.setBackgroundColor(color);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position is recorded even for disabled rows, which are then ignored.
        this.selectedPosition = position;

        ChatData.SettingsRow row = currentItems.get(position);

        if (row.enabled == false)
        {
            return;
        }

        // In flat modes a tap only applies a value; nothing is pushed onto the stack.
        if (inNotificationsMode || locationMode || privacyMode || registeredDevicesMode)
        {
            handleSettingAction(row);
            return;
        }

        ChatData.SettingsItem key = row.setting;

        switch (navigationStack.size())
        {
            // At the root, Profile, Theme, Help and Logout perform their action and return.
            // Meeting and Calendar opens only when both calendar permissions are held; otherwise
            // they are requested with code 2015 and onRequestPermissionsResult opens the page. Any
            // other root row is pushed as a sub-page.
            case 0:

                if (key == ChatData.SettingsItem.Profile)
                {
                    MainActivity.getInstance().openConversation(ChatData.Screen.Profile);
                    return;
                }
                else if (key == ChatData.SettingsItem.MeetingAndCalendar)
                {
                    if (PermissionHelper.checkPermission(Permission.READ_CALENDAR, false) == false ||
                            PermissionHelper.checkPermission(Permission.WRITE_CALENDAR, false) == false)
                    {
                        PermissionHelper.requestPermissions(2015, Permission.READ_CALENDAR, Permission.WRITE_CALENDAR);
                        return;
                    }
                }
                else if (key == ChatData.SettingsItem.Theme)
                {
                    showThemePicker(true);
                    return;
                }
                else if (key == ChatData.SettingsItem.Help)
                {
                    MainActivity.getInstance().openConversation(ChatData.Screen.About);
                    return;
                }
                else if (key == ChatData.SettingsItem.Logout)
                {
                    CallManager.confirmLogout(MainActivity.getInstance());
                    return;
                }

                break;

            default:

                // Below the root, value rows are applied first. Rows that handleSettingAction does
                // not handle open a sub-page only if they belong to the group listed below.
                if (handleSettingAction(row))
                {
                    return;
                }

                switch (key)
                {
                    case General_Language:
                        showLanguageDialog(MainActivity.getInstance());
                        return;

                    case Account_Privacy:
                    case Account_RegisteredDevice:

                        // The registered devices page opens only when ChatManager reports at least
                        // two devices; with zero or one the tap does nothing.
                        if (key == ChatData.SettingsItem.Account_RegisteredDevice)
                        {
                            int deviceCount = ChatManager.getInstance().getDevices().size();

                            if (deviceCount == 0)
                            {
                                return;
                            }
                            else if (deviceCount == 1)
                            {
                                return;
                            }

                        }

                    // Account_Privacy and Account_RegisteredDevice fall through to here, so
                    // together with these rows they all open as sub-pages.
                    case CC_SpecialDialPlans:
                    case CC_MediaAutoDownload:
                    case CC_CallForward:
                    case CC_Voicemail:
                        break;

                    // Any other row below the root does nothing.
                    default:
                        return;
                }
        }

        // Opening a sub-page is a push followed by a rebuild from the new top row.
        navigationStack.add(row);

        refreshSettings();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_reset_notification_settings)
        {
            // Id 1001 is the value that showResetConfirmDialog checks before resetting the
            // notification settings.
            this.resetRequest = new GroupInfo(1001, null, LanguageUtils.passThrough("W255", "Reset all notification settings, including custom notification settings for your chats?"));
            this.resetRequest.setLabels(LanguageUtils.passThrough("", "Reset"), LanguageUtils.passThrough("V50", "Cancel"));

            showResetConfirmDialog();

            return true;
        }
        else if (item.getItemId() == R.id.action_schedule_meeting_create)
        {
            // This menu item sends the call forwarding setup to Moca. For example, forwardType 2
            // with exceptions ["101"] sends "cfna", the forward number and {101=""}.
            ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

            String forwardMode;
            String message;
            String code = "W107";

            switch (prefs.forwardType)
            {
                case 1:
                    forwardMode = "cfu";
                    break;

                case 2:
                    forwardMode = "cfna";
                    break;

                case 3:
                    forwardMode = "cfb";
                    break;

                default:
                    forwardMode = "off";
                    break;
            }

            // create dictionary
            Map<String, String> exclusions = new HashMap<String, String>();

            // Each exception becomes a key with an empty value, so duplicates collapse into one
            // entry.
            for (String extension : prefs.forwardExceptions)
            {
                exclusions.put(extension, "");
            }

            // send call forwarding parameters
            MOCA_STATUS_CODE result = Moca.instance().updateCallForward(forwardMode, prefs.forwardNumber, exclusions);

            if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                code = "";
                message = "Setting saved";
            }
            else
            {
                message = "Unable to process. Try again later";
            }

            // On success the toast uses an empty code with "Setting saved"; on failure it uses
            // W107 with the retry text.
            ToastHelper.showOnMainThread(LanguageUtils.passThrough(code, message), page.ordinal());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Preferences are saved on every pause, whether or not anything changed, and the scroll
        // position is stored so the next refresh restores it.
        PrivacySettings.getInstance().savePrefs();

        dismissDeviceDialog();

        ListView listView = this.settingsListView;
        Parcelable parcel = listView.onSaveInstanceState();

        ChatManager.getInstance().putParcelableState(page, parcel);

        super.onPause();

        AppUtils.dismissDialog();
        dismissLanguageDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // This answers the calendar request made in onItemClick by opening the Meeting and
        // Calendar rows.
        if (requestCode == 2015)
        {
            navigationStack.add(ChatData.SettingsItem.MeetingAndCalendar.getItem());

            refreshSettings();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Each time the page becomes visible, the rows are rebuilt and pending changes are saved.
        this.refreshSettings();
    }

    @Override
    public void onStop()
    {
        // The open options, network or reset dialog, the theme picker and the tone picker are
        // closed on stop; the greeting recorder stays open until onDestroy.
        dismissConfirmDialog();
        showThemePicker(false);
        pickTone(false, null);
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // The greeting recorder stays open across a stop and is closed only when the page goes.
        dismissAudioRecorder();
        super.onDestroy();
    }
}
