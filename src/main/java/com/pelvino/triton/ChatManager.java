/*
 * Keeps the app's in-memory messaging and calling state in one lazily created instance: contacts,
 * call sessions, group and call entries, chat threads, meetings, dial plans and smaller server
 * lists. Static fields hold a share intent, a contact action or a meeting until the UI can open
 * it. Chat threads are found by a chat key, which is "group" plus the group id for group chats and
 * the peer number otherwise. Group contacts created here use the same prefixed form in mobileNo.
 * Contacts, active call entries, sessions and dial plans each have a ReentrantLock that most of
 * their accessors take, while chats, meetings and the other lists are used without one. Methods
 * that change messages or threads then refresh whichever chat, call or starred-message screen is
 * active, and some persist counts, flags or cleared-chat times through AppPrefs.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.CalendarHelper;
import com.pelvino.triton.apputils.FilePathResolver;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MapInfo;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ShareContact;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.MeetingDialog;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

public class ChatManager {

    /**
     * Set together by setPendingAction and read by openPendingTarget, which dispatches on the
     * action string and then clears both.
     */
    private static String pendingAction;
    private static ChatData.Contact pendingContact;
    /**
     * Parsed from an intent by setPendingMeeting and shown by openPendingMeeting, which resets it
     * once the meeting screen is opened.
     */
    private static ChatData.Meeting pendingMeeting;
    /**
     * A copy of the incoming share intent, kept by handleShareIntent until handlePendingShare acts
     * on it; pendingIntentAction holds its action, or SEND when the intent had no action but
     * carried a subject or text.
     */
    private static Intent pendingShareIntent;
    private static String pendingIntentAction;
    /**
     * Created on first use and filled with the subject and text of an action-less share intent; it
     * is static and never cleared here.
     */
    private static HashMap<String, String> shareExtras;
    /**
     * Saved Parcelable state per screen, kept in a static map so it does not belong to any one
     * instance; put replaces any earlier state for the same screen.
     */
    private static HashMap<ChatData.Screen, Parcelable> parcelableStates = new HashMap<>();

    private static final String TAG = "g";

    /**
     * Created on the first getInstance call; every later call returns this object.
     */
    private static ChatManager instance = null;

    /**
     * True after applyAudioVolume set a real volume and false after a reset with -1; addSession
     * checks it so the 75 volume is applied only once until endSession resets it.
     */
    private boolean audioVolumeSet = false;

    /**
     * Guards the contacts list in most of its accessors; the list holds person contacts and group
     * contacts, and replaceContacts keeps the group ones when it swaps the rest.
     */
    private ReentrantLock contactsLock = new ReentrantLock();
    private ArrayList<ChatData.Contact> contacts = new ArrayList<>();

    /**
     * Starts at construction time, so a refreshPresence call within 3000 ms of the instance being
     * created does nothing.
     */
    private long lastPresenceUpdate = System.currentTimeMillis();
    /**
     * Size of the last non-empty list passed to replaceContacts, or 0 when that list was null or
     * empty.
     */
    private int contactCount = 0;

    /**
     * Guards activeCalls, the group and call entries that getGroupInfo searches and getChatList
     * turns into extra chat rows.
     */
    private ReentrantLock callsLock = new ReentrantLock();
    private ArrayList<ChatData.GroupInfo> activeCalls = new ArrayList<>();

    /**
     * Guards the list of live call sessions; addSession appends to it and endSession removes from
     * it.
     */
    private ReentrantLock sessionsLock = new ReentrantLock();
    private List<ChatData.CallSession> sessions = new ArrayList<>();

    /**
     * Ids kept without duplicates by addOpenId; hasAnyActivity counts any entry here as activity.
     */
    private List<String> openIds = new ArrayList<>();
    /**
     * Chat threads, matched on their id against a chat key; unreadCalls counts messages marked as
     * mine and unreadChats counts the others, both kept by updateUnreadCount.
     */
    private List<ChatData.GroupFlagHolder> chats = new ArrayList<>();
    private int unreadCalls = 0, unreadChats = 0;
    private ArrayList<String> recentNumbers = new ArrayList<>();

    private List<MOCA_DEVICE_INFO> devices = new ArrayList<>();
    /**
     * Maps a chat id to the time the chat was cleared; loaded from AppPrefs at start, saved on
     * each change, and used by addMessages to list cleared chats that have no messages.
     */
    private HashMap<String, Long> timestamps = new HashMap<>();
    private List<ChatData.Voicemail> items = new ArrayList<>();

    /**
     * Guarded by dialPlansLock in setDialPlans, updateDialPlan and isMobileDialPlan.
     */
    private List<MocaSettings.SpecialDialPlan> specialDialPlans = new ArrayList<>();
    private ReentrantLock dialPlansLock = new ReentrantLock();
    /**
     * Persisted to "devicecontacts.dat" and "personalcontacts.dat" by the save methods below and
     * read back once when the instance is created.
     */
    private List<ChatData.Contact> deviceContacts = new ArrayList<>();
    private List<ChatData.Contact> personalContacts = new ArrayList<>();
    private List<ChatData.ChatMessage> starredMessages = new ArrayList<>();
    private List<ChatData.CallLogEntry> notices = new ArrayList<>();

    private List<ChatData.UserLocation> locations = new ArrayList<>();
    private List<ChatData.CallRecording> recordings = new ArrayList<>();
    private List<ChatData.Meeting> meetings = new ArrayList<>();
    /**
     * Built lazily by showMeetingDialog and dropped by dismissMeetingDialog, so the next show
     * builds it against the then current activity.
     */
    private MeetingDialog meetingDialog = null;

    /**
     * Only getInstance constructs the object, and it loads the caches right after.
     */
    private ChatManager() {
    }

    /**
     * Restores the two stored contact lists and the cleared-chat times; it runs once, right after
     * the single instance is built.
     */
    private void loadCaches() {
        loadLocalDeviceContacts();
        loadPersonalContacts();
        loadTimestamps();
    }

    /**
     * Refreshes the chat list when it is on screen, otherwise reloads the open chat view; at most
     * one of the two is refreshed.
     */
    private void refreshActiveView() {
        if (ChatsFragment.isInstanceActive()) {
            ChatsFragment.getInstance().refresh(true);
        } else if (ChatViewFragment.isChatOpen()) {
            ChatViewFragment.onPresenceChanged(true, null, null);
        }
    }

    /**
     * Any failure while reading keeps the empty map from the field initializer, so later lookups
     * and puts still work.
     */
    private void loadTimestamps() {
        try {
            this.timestamps = AppPrefs.loadClearedChats();
        } catch (Exception e) {
        }
    }

    private void saveDeviceContacts() {
        AppPrefs.saveObject("devicecontacts.dat", this.deviceContacts);
    }

    /**
     * When nothing is stored the empty list from the field initializer stays; the stored object is
     * cast without a check.
     */
    private void loadLocalDeviceContacts() {
        Object obj = AppPrefs.loadObject("devicecontacts.dat");
        if (obj != null) {
            this.deviceContacts = ((ArrayList<ChatData.Contact>) obj);
        }
    }

    private void savePersonalContacts() {
        AppPrefs.saveObject("personalcontacts.dat", this.personalContacts);
    }

    private void loadPersonalContacts() {
        Object obj = AppPrefs.loadObject("personalcontacts.dat");
        if (obj != null) {
            this.personalContacts = ((ArrayList<ChatData.Contact>) obj);
        }
    }

    /**
     * The first call creates the instance and loads its caches before returning it; later calls
     * skip both and return the same object.
     */
    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
            instance.loadCaches();
        }
        return instance;
    }

    /**
     * A volume of -1 resets the engine volume and clears audioVolumeSet; any other value sets it,
     * so applyAudioVolume(75) leaves the flag true and applyAudioVolume(-1) leaves it false.
     */
    private void applyAudioVolume(int volume) {
        Moca.instance().setAudioVolume(volume);
        this.audioVolumeSet = volume != -1;
    }

    /**
     * openPendingMeeting calls this with null once the meeting has been shown.
     */
    public static void setPendingMeeting(Intent intent) {
        pendingMeeting = MainActivity.parseIntentTarget(intent);
    }

    /**
     * Chooses the tally by who sent the message and the direction by plus, then moves the thread's
     * count and the matching total together. For example, adding a peer's message raises
     * peerMessageCount and unreadChats by one, and removing it lowers both. No value is kept from
     * going below zero.
     */
    private void updateUnreadCount(boolean plus, ChatData.ChatMessage message, ChatData.GroupFlagHolder thread) {
        if (message.isMine) {
            if (plus) {
                thread.ownMessageCount++;
                this.unreadCalls++;
                return;
            }
            thread.ownMessageCount--;
            this.unreadCalls--;
            return;
        }
        if (plus) {
            thread.peerMessageCount++;
            this.unreadChats++;
            return;
        }
        thread.peerMessageCount--;
        this.unreadChats--;
    }

    /**
     * Both values are stored even when they are not usable; the result is true only for a
     * non-empty action with a contact, and a call with nulls clears the pending target.
     */
    public static boolean setPendingAction(String action, ChatData.Contact contact) {
        pendingAction = action;
        pendingContact = contact;
        if (TextUtils.isEmpty(action) || pendingContact == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the intent carries something to share. A null intent drops the stored
     * intent and returns false; an intent without an action is treated as SEND if it has a subject
     * or text.
     */
    public static boolean handleShareIntent(Intent intent) {
        Uri uri;
        String stringExtra;
        if (intent == null) {
            pendingShareIntent = null;
            return false;
        }
        pendingIntentAction = intent.getAction();
        // When the action is empty the subject and text decide: both empty returns false at once,
        // with the stored intent left as it was.
        if (TextUtils.isEmpty(pendingIntentAction)) {
            stringExtra = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            String stringExtra2 = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (TextUtils.isEmpty(stringExtra) && TextUtils.isEmpty(stringExtra2)) {
                return false;
            }
            if (shareExtras == null) {
                shareExtras = new HashMap<>();
            }
            pendingIntentAction = "android.intent.action.SEND";
            shareExtras.put(Intent.EXTRA_SUBJECT, stringExtra);
            shareExtras.put(Intent.EXTRA_TEXT, stringExtra2);
        }
        ArrayList parcelableArrayListExtra;
        String stringExtra3;
        // pendingIntentAction cannot be null here, since an empty action either returned above or
        // was replaced by SEND.
        switch (pendingIntentAction) {
            case "android.intent.action.SEND":
                // The intent is copied, so the later setAction on the stored intent does not touch
                // the caller's intent; it is stored even when this case ends up returning false.
                pendingShareIntent = new Intent(intent);
                uri = (Uri) pendingShareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                stringExtra = pendingShareIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                stringExtra3 = pendingShareIntent.getStringExtra(Intent.EXTRA_TEXT);
                // A stream URI, a subject or a text is each enough for a SEND share to count as
                // pending.
                if (uri != null || !TextUtils.isEmpty(stringExtra) || !TextUtils.isEmpty(stringExtra3)) {
                    return true;
                }
                break;
            // A multiple-item share counts only when its stream list exists and has at least one
            // entry.
            case "android.intent.action.SEND_MULTIPLE":
                pendingShareIntent = new Intent(intent);
                parcelableArrayListExtra = pendingShareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (!(parcelableArrayListExtra == null || parcelableArrayListExtra.size() == 0)) {
                    return true;
                }
                return false;
        }
        // Any other action, including a SEND with nothing in it, returns false.
        return false;
    }

    /**
     * Settings for the group id are used when one is given, and those for the contact number
     * otherwise. An active mute returns false, and so does a scheduled do-not-disturb that
     * isActiveAt reports as active. Past those checks the result is false only when do-not-disturb
     * is on without a schedule. For example, isOn true and isScheduledOn false gives false, while
     * isOn true and isScheduledOn true, outside the active period, gives true.
     */
    private boolean isNotificationEnabled(String groupId, String contactNo) {
        MocaSettings.MOCA_NOTIFICATIONS notifications = null;
        if (!TextUtils.isEmpty(groupId)) {
            notifications = Moca.instance().getNotificationsByGroupId(groupId);
        } else if (!TextUtils.isEmpty(contactNo)) {
            notifications = Moca.instance().getNotificationsByContactNo(contactNo);
        }
        if (notifications != null && notifications.isMuteActive()) {
            return false;
        }
        ChatData.DoNotDisturbSettings doNotDisturbSettings = PrivacySettings.getInstance().getPrefs().notifications.doNotDisturb;
        if (doNotDisturbSettings.isScheduledOn && doNotDisturbSettings.isActiveAt(doNotDisturbSettings.hasAnyDay())) {
            return false;
        }
        if (!doNotDisturbSettings.isOn || doNotDisturbSettings.isScheduledOn) {
            return true;
        }
        return false;
    }

    /**
     * Adds the "group" prefix only when it is missing, so "42" becomes "group42" and "group42"
     * stays as it is; a null id throws from isGroupId.
     */
    public static String toGroupId(String id) {
        if (!isGroupId(id)) {
            return "group" + id;
        }
        return id;
    }

    /**
     * Returns "" for null or for an id without the prefix. String.replace removes every occurrence
     * of "group", not just the leading one, so "group42" gives "42".
     */
    public static String fromGroupId(String id) {
        if (id == null || !isGroupId(id)) {
            return "";
        }
        return id.replace("group", "");
    }

    /**
     * Shows the screen or starts the call that the pending action names. Groups open the contact
     * picker for a group audio or video call, while single contacts start a call directly, with
     * the video flag set for "VIDEO". An unknown action returns false and keeps the pending
     * values; handled actions clear them.
     */
    public static boolean openPendingTarget() {
        if (TextUtils.isEmpty(pendingAction) || pendingContact == null) {
            return false;
        }
        switch (pendingAction) {
            case "PHOTO":
                MainActivity.getInstance().showScreen(ChatData.Screen.ProfileFullImage, pendingContact);
                break;
            case "CHAT":
                MainActivity.getInstance().showMessage(pendingContact.mobileNo);
                break;
            case "AUDIO":
                if (pendingContact.isGroup) {
                    ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.GroupAudioCall, pendingContact.groupId, null);
                    break;
                }
                CallManager.startCall(pendingContact.mobileNo, false, false, "normal");
                break;
            case "VIDEO":
                if (pendingContact.isGroup) {
                    ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.GroupVideoCall, pendingContact.groupId, null);
                    break;
                }
                CallManager.startCall(pendingContact.mobileNo, true, false, "normal");
                break;
            case "INFO":
                MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, pendingContact);
                break;
            default:
                return false;
        }
        setPendingAction(null, null);
        return true;
    }

    /**
     * A meeting known only by id, with no title, is looked up in the loaded meetings. When it is
     * not loaded yet the method returns and keeps it pending, so a later call can open it.
     * Otherwise it is flagged as existing and opened from a link before the meeting screen is
     * shown.
     */
    public static void openPendingMeeting() {
        if (pendingMeeting != null) {
            if (TextUtils.isEmpty(pendingMeeting.title) && !TextUtils.isEmpty(pendingMeeting.id)) {
                ChatData.Meeting found = getInstance().findMeeting(pendingMeeting.id);
                if (found == null) {
                    return;
                }
                pendingMeeting = found;
            }
            pendingMeeting.existing = true;
            pendingMeeting.openedFromLink = true;
            MainActivity.getInstance().showScreen(ChatData.Screen.CreateMeeting, pendingMeeting);
            setPendingMeeting(null);
        }
    }

    /**
     * Sets the action to "" rather than null; handlePendingShare treats both as nothing pending.
     */
    public static void clearPendingShare() {
        pendingIntentAction = "";
        pendingShareIntent = null;
    }

    /**
     * A plain prefix test; the id must not be null.
     */
    private static boolean isGroupId(String id) {
        return id.startsWith("group");
    }

    /**
     * Turns the stored share into a contact picker screen and returns true, or returns false when
     * nothing is pending. A SEND share becomes a contact card, a file or a formatted text message.
     * A SEND_MULTIPLE share becomes a list of contact cards or one message with the file paths.
     */
    public static boolean handlePendingShare() {
        if (TextUtils.isEmpty(pendingIntentAction) || pendingShareIntent == null) {
            return false;
        }
        ArrayList parcelableArrayListExtra;
        int i;
        ChatData.AttachmentItem attachmentItem;
        if ("android.intent.action.SEND".equals(pendingIntentAction)) {
            Uri uri = (Uri) pendingShareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            String str;
            if (uri != null) {
                ShareContact shareContact = null;
                // URIs under the system contacts provider or the Google contacts provider are read
                // as a vCard from the whole intent, and no file path is kept for them.
                if (uri.toString().startsWith(String.valueOf(ContactsContract.Contacts.CONTENT_URI)) || uri.toString().startsWith("content://com.google.android.contacts")) {
                    shareContact = AppUtils.parseVCardIntent(pendingShareIntent);
                    str = "";
                } else if (uri.toString().startsWith("file://")) {
                    str = FilePathResolver.getFilePath(MainActivity.getInstance(), uri);
                } else {
                    str = FilePathResolver.copyContentToFile(MainActivity.getInstance(), uri, pendingShareIntent);
                }
                // A parsed contact card wins over a file; a path that is not a readable file shows
                // a toast instead of a screen.
                if (shareContact != null) {
                    parcelableArrayListExtra = new ArrayList<>();
                    parcelableArrayListExtra.add(shareContact);
                    MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, (ShareContact[]) parcelableArrayListExtra.toArray(new ShareContact[parcelableArrayListExtra.size()]));
                } else if (MediaStorage.isReadableFile(str)) {
                    attachmentItem = new ChatData.AttachmentItem();
                    attachmentItem.localPath = str;
                    MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, attachmentItem);
                } else {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
                }
            } else {
                // Without a stream the subject and text become an HTML message: the subject in
                // bold, then each line of text.
                str = pendingShareIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                String stringExtra = pendingShareIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(str) || !TextUtils.isEmpty(stringExtra)) {
                    StringBuffer stringBuffer = new StringBuffer();
                    if (!TextUtils.isEmpty(str)) {
                        stringBuffer.append("<b>").append(TextUtils.htmlEncode(str)).append("</b>");
                    }
                    if (!TextUtils.isEmpty(stringExtra)) {
                        StringTokenizer stringTokenizer = new StringTokenizer(stringExtra, "\n");
                        while (stringTokenizer.hasMoreTokens()) {
                            // A newline goes before each line whenever the buffer already has
                            // text, so the bold subject and the first line are also split.
                            // StringTokenizer returns no empty tokens, so blank lines in the text
                            // are dropped.
                            if (stringBuffer.length() != 0) {
                                stringBuffer.append("\n");
                            }
                            String nextToken = stringTokenizer.nextToken();
                            // shared text is written into HTML, so it is escaped first
                            String encodedToken = TextUtils.htmlEncode(nextToken);
                            // The URL test runs on the lowercased raw line, and a match is written
                            // as an anchor whose href and text are both the escaped line.
                            // encodedToken is then replaced by the closing tag, which the next
                            // append writes.
                            if (Patterns.WEB_URL.matcher(nextToken.toLowerCase()).matches()) {
                                stringBuffer.append("<a href='").append(encodedToken).append("'>").append(encodedToken);
                                encodedToken = "</a>";
                            }
                            stringBuffer.append(encodedToken);
                        }
                    }
                    attachmentItem = new ChatData.AttachmentItem();
                    attachmentItem.type = ChatData.AttachmentType.Other;
                    attachmentItem.message = new ChatData.ChatMessage();
                    attachmentItem.message.message = stringBuffer.toString();
                    // rawMessage keeps the unformatted text beside the HTML version, and the
                    // status string tags the message as a text share.
                    attachmentItem.message.rawMessage = stringExtra;
                    attachmentItem.message.setStatus("CESHARETXT");
                    MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, attachmentItem);
                }
            }
            // The stored copy, with its action cleared, is set as the activity's intent.
            pendingShareIntent.setAction("");
            MainActivity.getInstance().setIntent(pendingShareIntent);
        } else if ("android.intent.action.SEND_MULTIPLE".equals(pendingIntentAction)) {
            // Only the first AppConfig.maxShareFiles URIs are used, with a toast when more were
            // given; with a limit of 10 and 12 URIs, the toast shows and items 0 to 9 are handled.
            parcelableArrayListExtra = pendingShareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            StringBuffer stringBuffer = new StringBuffer();
            ArrayList arrayList = new ArrayList();
            if (parcelableArrayListExtra.size() > AppConfig.maxShareFiles) {
                ToastHelper.showOnMainThread(LanguageUtils.formatString("", "Files ignored, Maximum size is %s", String.valueOf(AppConfig.maxShareFiles)), -1);
            }
            ShareContact shareContact = null;
            for (i = 0; i < Math.min(parcelableArrayListExtra.size(), AppConfig.maxShareFiles); i++) {
                shareContact = null;
                String str2 = "";
                // As in the single case, a contacts URI is parsed from the whole stored intent
                // rather than from this one item.
                if (((Uri) parcelableArrayListExtra.get(i)).toString().startsWith(String.valueOf(ContactsContract.Contacts.CONTENT_URI)) || ((Uri) parcelableArrayListExtra.get(i)).toString().startsWith("content://com.google.android.contacts")) {
                    shareContact = AppUtils.parseVCardIntent(pendingShareIntent);
                } else if (((Uri) parcelableArrayListExtra.get(i)).toString().startsWith("content://com.google.android.apps.photos.contentprovider")) {
                    str2 = FilePathResolver.copyContentToFile(MainActivity.getInstance(), (Uri) parcelableArrayListExtra.get(i), null);
                } else {
                    str2 = FilePathResolver.getFilePath(MainActivity.getInstance(), (Uri) parcelableArrayListExtra.get(i));
                }
                // Contact cards collect in arrayList, and readable file paths join the buffer one
                // per line.
                if (shareContact != null) {
                    arrayList.add(shareContact);
                } else if (MediaStorage.isReadableFile(str2)) {
                    if (stringBuffer.length() != 0) {
                        stringBuffer.append("\n");
                    }
                    stringBuffer.append(str2);
                }
            }
            // When any contact card was found only the cards are passed on, and the gathered file
            // paths are not used.
            if (arrayList.size() != 0) {
                MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, (ShareContact[]) arrayList.toArray(new ShareContact[arrayList.size()]));
            } else {
                // Otherwise one message carries the newline-joined paths, tagged with the
                // multi-file status; it is shown even when no path was readable.
                ChatData.AttachmentItem attachmentItem2 = new ChatData.AttachmentItem();
                attachmentItem2.type = ChatData.AttachmentType.Other;
                attachmentItem2.message = new ChatData.ChatMessage();
                attachmentItem2.message.message = stringBuffer.toString();
                attachmentItem2.message.setStatus("CESHAREMFILE");
                MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, attachmentItem2);
            }
        }
        // Clears the stored intent while pendingIntentAction keeps its value. The result is true
        // for any pending action, including one neither branch handles.
        handleShareIntent(null);
        return true;
    }

    public void clearMeetings() {
        this.meetings.clear();
    }

    public int getMeetingCount() {
        return this.meetings.size();
    }

    /**
     * Ends every call session first and then the whiteboard session for each id still listed. The
     * ids are read a second time, after the end calls, for the whiteboard pass. The session bar is
     * refreshed only when there were sessions at the start. Then threads, contacts, call entries,
     * meetings, devices, voicemail items and dial plans are cleared. The contacts and call lists
     * are cleared under their locks.
     */
    public void clearAllChats() {
        List<String> ids = getSessionIds();
        boolean z = ids.size() != 0;
        for (int i = 0; i < ids.size(); i++) {
            MocaEventHandler.getInstance().endCall(ids.get(i), "end");
        }
        ids = getSessionIds();
        for (int i = 0; i < ids.size(); i++) {
            WhiteboardFragment.endSession(ids.get(i), false);
        }
        if (z) {
            ActiveSessionBar.getInstance().refresh(false);
            ActiveSessionBar.getInstance().onPeersChanged();
        }
        MyStatusHelper.clearGroups();
        this.chats.clear();
        this.contactsLock.lock();
        this.contacts.clear();
        this.contactsLock.unlock();
        this.callsLock.lock();
        this.activeCalls.clear();
        this.callsLock.unlock();
        this.meetings.clear();
        this.devices.clear();
        this.items.clear();
        this.specialDialPlans.clear();
    }

    /**
     * The dialog is built once, given the filtered meeting list, and dismissed before any new
     * show, so an open dialog is redrawn with the new list. When the list is empty it stays
     * dismissed.
     */
    public void showMeetingDialog() {
        if (this.meetingDialog == null) {
            this.meetingDialog = new MeetingDialog(MainActivity.getCurrentActivity());
            this.meetingDialog.init();
        }
        List<ChatData.Meeting> meetings = getInstance().getMeetings(true);
        this.meetingDialog.setMeetings(meetings);
        if (this.meetingDialog.isShowing()) {
            this.meetingDialog.dismiss();
        }
        if (meetings.size() != 0) {
            this.meetingDialog.show();
        }
    }

    /**
     * The dialog is dropped as well as dismissed, so the next showMeetingDialog builds a new one
     * for the then current activity.
     */
    public void dismissMeetingDialog() {
        if (this.meetingDialog != null) {
            if (this.meetingDialog.isShowing()) {
                this.meetingDialog.dismiss();
            }
            this.meetingDialog = null;
        }
    }

    /**
     * The window flag is added while isGroupActive reports an in-progress video session and
     * cleared otherwise.
     */
    public void updateKeepScreenOn() {
        if (getInstance().isGroupActive()) {
            MainActivity.getInstance().getWindow().addFlags(128);
        } else {
            MainActivity.getInstance().getWindow().clearFlags(128);
        }
    }

    /**
     * Counts threads, not messages: a thread counts once when hasUnread is true. For example,
     * threads with unread counts 5, 0 and 0, where the last is marked unread, give 2. str only
     * labels the log entry written when z is true.
     */
    public int getUnreadCount(String str, boolean z) {
        int i = 0;
        for (int i2 = 0; i2 < this.chats.size(); i2++) {
            ChatData.GroupFlagHolder chatThread = this.chats.get(i2);
            if (z) {
                chatThread.logState(new StringBuilder().append("getUnreadHistoryCount->").append(str).toString());
            }
            if (hasUnread(chatThread)) {
                i += 1;
            }
        }
        return i;
    }

    /**
     * Returns null when no state was stored for this screen.
     */
    public Parcelable getParcelableState(ChatData.Screen screen) {
        return parcelableStates.get(screen);
    }

    /**
     * Returns the contact for a call group. An existing group contact is returned when the session
     * already has a call entry. Otherwise a name is chosen: the own name for a host, the first
     * non-own participant for a multi-party call, or "name's Conference", replaced by the meeting
     * title for a meeting. The call's unread IM count is reset. A new call entry is added, and the
     * group contact is looked up or created as a conference.
     */
    public ChatData.Contact getContactForSession(ChatData.CallSession call, String displayName) {
        if (getGroupInfo(call.sessionId) != null) {
            ChatData.Contact contactByNumber = getInstance().getContactByNumber(toGroupId(call.sessionId));
            if (contactByNumber != null) {
                return contactByNumber;
            }
        }
        if (call.isHost) {
            displayName = MainActivity.session.displayName;
        }
        // When a multi-party call has no participant other than the own address, the name from the
        // previous step stays.
        if (call.multiParty && call.participants != null && call.participants.size() > 0) {
            Iterator<ChatData.Participant> attendees = call.participants.iterator();
            while (attendees.hasNext()) {
                ChatData.Participant participant = attendees.next();
                if (!MainActivity.isOwnAddress(participant.number)) {
                    displayName = participant.name;
                    break;
                }
            }
        } else {
            displayName = String.format("%s's Conference", displayName);
            if (call.isMeeting) {
                ChatData.Meeting findMeeting = getInstance().findMeeting(call.sessionId);
                if (findMeeting != null) {
                    displayName = findMeeting.title;
                }
            }
        }
        call.unreadImCount = 0;
        ChatData.GroupInfo groupInfo = new ChatData.GroupInfo();
        groupInfo.groupId = call.sessionId;
        groupInfo.groupName = displayName;
        groupInfo.isSaved = false;
        groupInfo.isCallGroup = true;
        // The entry is added on each call that reaches here, without a check for an earlier one
        // with the same group id.
        this.callsLock.lock();
        this.activeCalls.add(groupInfo);
        this.callsLock.unlock();
        ChatData.Contact contact = getInstance().getContactByNumber(toGroupId(call.sessionId));
        if (contact == null) {
            contact = getInstance().getOrCreateContact(null, displayName, groupInfo.groupId);
            contact.isConference = true;
        }
        return contact;
    }

    /**
     * The key is original, or the prefixed group id when original is empty; with both empty the
     * result is null. An existing contact with that key is returned unchanged, so displayName is
     * then ignored. A new contact takes the key as its name when none is given. It is a group
     * contact whenever groupId is set, and then its mobileNo is the prefixed group id even if
     * original was different.
     */
    public ChatData.Contact getOrCreateContact(String original, String displayName, String groupId) {
        String str = original;
        if (TextUtils.isEmpty(original)) {
            if (TextUtils.isEmpty(groupId)) {
                return null;
            }
            str = toGroupId(groupId);
        }
        ChatData.Contact contactByNumber = getContactByNumber(str);
        if (contactByNumber == null) {
            ChatData.Contact contact = new ChatData.Contact();
            if (TextUtils.isEmpty(displayName)) {
                displayName = str;
            }
            contact.displayName = displayName;
            if (!TextUtils.isEmpty(groupId)) {
                contact.isGroup = true;
                contact.groupId = groupId;
                contact.mobileNo = toGroupId(groupId);
                // A key with this prefix also keeps the group id as provisionalId, which
                // replaceContactByGroup later matches on.
                if (str.startsWith("groupdGVt")) {
                    contact.provisionalId = groupId;
                }
            } else {
                contact.mobileNo = str;
            }
            contact.autoCreated = true;
            contact.normalizeFields();
            this.contactsLock.lock();
            this.contacts.add(contact);
            this.contactsLock.unlock();
            return contact;
        }
        return contactByNumber;
    }

    /**
     * Either id may be null, but not both empty. The first session whose callId or sessionId
     * matches is returned, and the lock is released on every return path.
     */
    public ChatData.CallSession findSession(String callId, String sessionId) {
        if (TextUtils.isEmpty(callId) && TextUtils.isEmpty(sessionId)) {
            return null;
        }
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            for (ChatData.CallSession call : this.sessions) {
                if ((callId != null && call.callId.equals(callId)) || (sessionId != null && call.sessionId.equals(sessionId))) {
                    this.sessionsLock.unlock();
                    return call;
                }
            }
        }
        this.sessionsLock.unlock();
        return null;
    }

    /**
     * The session with this peer: the first one whose remote number or shown name is the given
     * one (case ignored).
     */
    public ChatData.CallSession findSessionByName(String name) {
        // An empty name returns null before the lock is taken.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        this.sessionsLock.lock();
        for (ChatData.CallSession call : this.sessions) {
            if (name.equalsIgnoreCase(call.number) || name.equalsIgnoreCase(call.displayName)) {
                this.sessionsLock.unlock();
                return call;
            }
        }
        this.sessionsLock.unlock();
        return null;
    }

    /**
     * The session is built but not stored; callers pass it to addSession to track it. The own
     * number takes the self contact and a known number takes that contact's details. Every new
     * session starts as audio, in the Incoming or Calling state.
     */
    public ChatData.CallSession createSession(String number, String displayName, boolean isIncoming) {
        ChatData.CallSession call = new ChatData.CallSession(number, displayName);
        ChatData.Contact create = MainActivity.isOwnAddress(number) ? ChatData.Contact.self(false) : getContactByNumber(number);
        if (create != null) {
            call.applyContact(create);
        } else {
            call.number = number;
            call.displayName = displayName;
        }
        call.direction = isIncoming ? ChatData.CallDirection.Incoming : ChatData.CallDirection.Outgoing;
        call.startTime = System.currentTimeMillis();
        call.mediaType = ChatData.CallMediaType.Audio;
        call.state = isIncoming ? ChatData.CallState.Incoming : ChatData.CallState.Calling;
        return call;
    }

    /**
     * Matching ignores case under Locale.ROOT, and any other value, such as "dnd", gives the
     * Offline text; a null argument throws.
     */
    public String getPresenceText(String str) {
        String key;
        String text;
        switch (str.toLowerCase(Locale.ROOT)) {
            case "online":
                key = "D8";
                text = "Online";
                break;
            case "busy":
                key = "D9";
                text = "Busy";
                break;
            case "away":
                key = "D10";
                text = "Away";
                break;
            default:
                key = "D11";
                text = "Offline";
                break;
        }
        return LanguageUtils.passThrough(key, text);
    }

    /**
     * Removes the own address and duplicates, keeping the first contact for each key. Person keys
     * are "c" plus the number and group keys are "g" plus the group id, so a person and a group
     * sharing a value stay distinct. With filterComplete, non-transient groups are included too;
     * without it only persons are returned.
     */
    public ArrayList<ChatData.Contact> getUniqueContacts(boolean filterComplete) {
        ArrayList<ChatData.Contact> filteredContacts = new ArrayList<>();
        List<String> numbersProcessed = new ArrayList<>();
        this.contactsLock.lock();
        if (this.contacts.size() != 0) {
            if (filterComplete) {
                for (ChatData.Contact contact : this.contacts) {
                    if (!MainActivity.isOwnAddress(contact.mobileNo)) {
                        String str;
                        if (!contact.isGroup) {
                            str = new StringBuilder().append("c").append(contact.mobileNo).toString();
                        } else if (!contact.isTransient) {
                            str = new StringBuilder().append("g").append(contact.groupId).toString();
                        } else {
                            continue;
                        }
                        if (!numbersProcessed.contains(str)) {
                            numbersProcessed.add(str);
                            filteredContacts.add(contact);
                        }
                    }
                }
            } else {
                for (ChatData.Contact contact : this.contacts) {
                    if (!MainActivity.isOwnAddress(contact.mobileNo) && !contact.isGroup) {
                        String str = new StringBuilder().append("c").append(contact.mobileNo).toString();
                        if (!numbersProcessed.contains(str)) {
                            numbersProcessed.add(str);
                            filteredContacts.add(contact);
                        }
                    }
                }
            }
        }
        this.contactsLock.unlock();
        return filteredContacts;
    }

    /**
     * Builds the rows for the chat list from the threads and the active call entries. A group
     * thread is skipped when its group has no call entry. A person thread is skipped when its
     * number is empty or the own address. With isPreview only the first row is built. Any
     * exception ends the build and returns the rows made so far.
     */
    public ArrayList<ChatData.GroupFlagHolder> getChatList(boolean shouldFetchMuted, boolean isPreview) {
        ArrayList<ChatData.GroupFlagHolder> list = new ArrayList<>();
        try {
            List<String> arrayList = new ArrayList<>();
            for (int i = 0; i < this.chats.size(); i++) {
                ChatData.GroupFlagHolder chatThread = this.chats.get(i);
                MocaSettings.MOCA_NOTIFICATIONS notifications;
                if (chatThread.isGroup) {
                    ChatData.GroupInfo groupInfo = getGroupInfo(chatThread.groupId);
                    if (groupInfo == null) {
                        continue;
                    }
                    // Records the group ids that already have a thread, so the call-entry pass
                    // below adds no second row for them.
                    arrayList.add(chatThread.groupId);
                    chatThread.displayName = groupInfo.groupName;
                    chatThread.picturePath = groupInfo.picturePath;
                    chatThread.isCallGroup = groupInfo.isCallGroup;
                    if (shouldFetchMuted) {
                        notifications = Moca.instance().getNotificationsByGroupId(chatThread.groupId);
                        if (notifications != null) {
                            chatThread.muted = notifications.isMuteActive();
                        }
                    }
                } else {
                    if (MainActivity.isOwnAddress(chatThread.peerNumber) || TextUtils.isEmpty(chatThread.peerNumber)) {
                        continue;
                    }
                    ChatData.Contact contactByNumber = getContactByNumber(chatThread.peerNumber);
                    // An unknown peer gets an auto-created contact flagged transient, with a
                    // picture path fetched for its number.
                    if (contactByNumber == null) {
                        contactByNumber = getOrCreateContact(chatThread.peerNumber, null, null);
                        contactByNumber.isTransient = true;
                        contactByNumber.downloadPath = Moca.instance().getContactPicture(contactByNumber.mobileNo, false);
                    }
                    chatThread.displayName = contactByNumber.displayName;
                    chatThread.picturePath = contactByNumber.downloadPath;
                    chatThread.statusMessage = contactByNumber.statusText;
                    chatThread.isContactable = contactByNumber.isContactVisible();
                    chatThread.presence = contactByNumber.presence;
                    if (shouldFetchMuted) {
                        notifications = Moca.instance().getNotificationsByContactNo(chatThread.peerNumber);
                        if (notifications != null) {
                            chatThread.muted = notifications.isMuteActive();
                        }
                    }
                }
                // A new holder is built from the thread for the returned list, and its last
                // message is refreshed on that holder.
                ChatData.GroupFlagHolder thread = new ChatData.GroupFlagHolder(chatThread);
                thread.updateLastMessage();
                list.add(thread);
                if (isPreview) {
                    return list;
                }
            }
            // The second pass adds a row for each call entry whose group has no thread yet, with
            // an info message dated now as its last message.
            this.callsLock.lock();
            for (ChatData.GroupInfo groupInfo2 : this.activeCalls) {
                if (!arrayList.contains(groupInfo2.groupId)) {
                    String chatKey = getChatKey(groupInfo2.mobileNo, groupInfo2.groupId);
                    ChatData.GroupFlagHolder thread = new ChatData.GroupFlagHolder(chatKey, groupInfo2.mobileNo, groupInfo2.groupId);
                    thread.subtitle = groupInfo2.subtitle;
                    thread.picturePath = groupInfo2.picturePath;
                    thread.lastMessage = new ChatData.ChatMessage();
                    // The message id joins "g", the group id and the current millisecond time, for
                    // example "g42-1000".
                    thread.lastMessage.id = new StringBuilder().append("g").append(groupInfo2.groupId).append("-").append(System.currentTimeMillis()).toString();
                    thread.lastMessage.gid = groupInfo2.groupId;
                    thread.lastMessage.isGroup = true;
                    thread.lastMessage.number = groupInfo2.mobileNo;
                    thread.lastMessage.isMine = MainActivity.isOwnAddress(groupInfo2.mobileNo);
                    ChatData.Contact contactByNumber2 = null;
                    if (thread.lastMessage.isMine) {
                        thread.lastMessage.name = MainActivity.session.displayName;
                    } else {
                        contactByNumber2 = getContactByNumber(groupInfo2.mobileNo);
                        thread.lastMessage.name = contactByNumber2 != null ? contactByNumber2.displayName : groupInfo2.groupName;
                    }
                    thread.lastMessage.time = System.currentTimeMillis();
                    thread.lastMessage.type = ChatData.MessageType.Info;
                    thread.lastMessage.messageStatus = ChatData.MessageStatus.None;
                    thread.isCallGroup = groupInfo2.isCallGroup;
                    thread.updateInfo(thread.lastMessage.name, contactByNumber2);
                    thread.updateLastMessage();
                    list.add(thread);
                    // The synthesized thread is also appended to chats, not only to the returned
                    // list.
                    this.chats.add(thread);
                    if (isPreview) {
                        break;
                    }
                }
            }
            this.callsLock.unlock();
        } catch (Exception e) {
            // A failure while the call entries are built must not leave the calls lock held.
            if (this.callsLock.isHeldByCurrentThread()) {
                this.callsLock.unlock();
            }
        }
        return list;
    }

    /**
     * Stored in the preferences file named after the package; apply writes it in the background.
     */
    public void setChatPreviewOff(Context context, boolean turnOff) {
        SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), 0).edit();
        edit.putBoolean("CC_CHAT_PREVIEW_OFF", turnOff);
        edit.apply();
    }

    /**
     * Replaces the first entry with the same group id; an id not in the list adds nothing.
     */
    public void updateActiveCall(ChatData.GroupInfo updateGroupInfo) {
        this.callsLock.lock();
        for (int i = 0; i < this.activeCalls.size(); i++) {
            if (this.activeCalls.get(i).groupId.equals(updateGroupInfo.groupId)) {
                this.activeCalls.set(i, updateGroupInfo);
                break;
            }
        }
        this.callsLock.unlock();
    }

    /**
     * The first media session applies volume 75 while no volume is set; the call notification is
     * updated after the lock is released.
     */
    public void addSession(ChatData.CallSession activeSession) {
        this.sessionsLock.lock();
        if (activeSession.isMediaCall() && !this.audioVolumeSet) {
            applyAudioVolume(75);
        }
        this.sessions.add(activeSession);
        this.sessionsLock.unlock();
        MainActivity.getInstance().updateCallNotification(true);
    }

    /**
     * Persists the flag under "mau" plus the thread id in the Chats screen slot, then sets it on
     * the given thread and on the first stored thread with that id.
     */
    public void setMarkedAsUnread(ChatData.GroupFlagHolder thread, boolean z) {
        AppPrefs.setBoolean(ChatData.Screen.Chats.ordinal(), "mau" + thread.id, z);
        thread.markedUnread = z;
        for (ChatData.GroupFlagHolder chatThread : this.chats) {
            if (chatThread.id.equals(thread.id)) {
                chatThread.markedUnread = z;
                return;
            }
        }
    }

    /**
     * Adjusts the unread counters of the call session a peer's message belongs to. The session is
     * found by group id, or by the call id of an active call with the sender. Nothing changes when
     * that chat is open. A received-only message adds one to the doc, file or IM counter by its
     * type; any other message takes one off, never going below zero. A call screen showing that id
     * then updates its IM count.
     */
    public void updateMessageUnread(ChatData.ChatMessage message) {
        String str = null;
        if (!message.isMine) {
            ChatData.CallSession findSession;
            if (message.isGroup) {
                str = message.gid;
            } else {
                ChatData.CallSession activeCall = getInstance().getActiveCall(message.number);
                if (activeCall != null) {
                    str = activeCall.callId;
                }
            }
            // The same value is tried as a call id and as a session id; with both empty
            // findSession returns null and no counter changes.
            findSession = getInstance().findSession(str, str);
            if (!(findSession == null || ChatViewFragment.isSameChat(message.number, message.gid))) {
                boolean isReceivedOnly = message.isReceivedOnly();
                if (message.isDocShare()) {
                    if (isReceivedOnly) {
                        findSession.unreadDocCount = findSession.unreadDocCount + 1;
                    } else if (findSession.unreadDocCount <= 0) {
                        findSession.unreadDocCount = 0;
                    } else {
                        findSession.unreadDocCount = findSession.unreadDocCount - 1;
                    }
                } else if (message.isFileType()) {
                    if (isReceivedOnly) {
                        findSession.unreadFileCount = findSession.unreadFileCount + 1;
                    } else if (findSession.unreadFileCount <= 0) {
                        findSession.unreadFileCount = 0;
                    } else {
                        findSession.unreadFileCount = findSession.unreadFileCount - 1;
                    }
                } else if (isReceivedOnly) {
                    findSession.unreadImCount = findSession.unreadImCount + 1;
                } else if (findSession.unreadImCount <= 0) {
                    findSession.unreadImCount = 0;
                } else {
                    findSession.unreadImCount = findSession.unreadImCount - 1;
                }
            }
            if (!TextUtils.isEmpty(str) && CallViewFragment.isCallShowing(str)) {
                CallViewFragment.getInstance().updateConfImCount();
            }
        }
    }

    public void putParcelableState(ChatData.Screen screen, Parcelable state) {
        parcelableStates.put(screen, state);
    }

    /**
     * Only the Read action has an effect. Messages are scanned from newest to oldest, and each
     * match is set to Read, updated in its session counters and removed from messageIds. The scan
     * stops once the list is empty, so the caller's list must be mutable and is left holding the
     * ids not found. The thread's unread count and the visible screen are refreshed even when
     * nothing matched.
     */
    public void markMessages(MessageAction action, String chatId, List<String> messageIds, boolean shouldRefresh) {
        ChatData.GroupFlagHolder chatThread = findChat(chatId);
        if (chatThread != null && chatThread.messages != null && chatThread.messages.size() != 0) {
            int i = chatThread.messages.size() - 1;
            while (i >= 0) {
                ChatData.ChatMessage chatMessage = chatThread.messages.get(i);
                Iterator<String> it = messageIds.iterator();
                while (it.hasNext()) {
                    String str = it.next();
                    if (chatMessage.id.equals(str) && action == MessageAction.Read) {
                        chatMessage.messageStatus = ChatData.MessageStatus.Read;
                        updateMessageUnread(chatMessage);
                        // Removing the id is safe here because the inner loop breaks right after
                        // it.
                        messageIds.remove(str);
                        break;
                    }
                }
                if (messageIds.size() == 0) {
                    break;
                }
                i--;
            }
            refreshChatUnread("updateChatMsg1", chatThread);
            if (ChatViewFragment.isSameChat(chatId, chatThread.groupId)) {
                ChatViewFragment.onPresenceChanged(false, chatThread.groupId, chatId);
            } else if (ChatsFragment.isInstanceActive()) {
                ChatsFragment.getInstance().refreshList(true, false, shouldRefresh);
            } else if (StarMessagesFragment.isActive()) {
                StarMessagesFragment.getInstance().refreshList(true);
            }
        }
    }

    /**
     * Appends without a check for an existing recording.
     */
    public void addRecording(MocaSettings.MOCA_RECORDING apiRecord) {
        ChatData.CallRecording callRecording = new ChatData.CallRecording(apiRecord);
        this.recordings.add(callRecording);
    }

    /**
     * Any plan with the same dial number is removed first, and the new one is added only for
     * "added". So "added" replaces and moves the plan to the end, and any other action just
     * removes it.
     */
    public void updateDialPlan(MocaSettings.SpecialDialPlan dialPlan, String apiAction) {
        this.dialPlansLock.lock();
        boolean found = false;
        int i = 0;
        while (i < this.specialDialPlans.size()) {
            if (!this.specialDialPlans.get(i).dialNumber.equals(dialPlan.dialNumber)) {
                i++;
            } else {
                this.specialDialPlans.remove(i);
                found = true;
                break;
            }
        }
        if (apiAction.equals("added")) {
            this.specialDialPlans.add(dialPlan);
        }
        this.dialPlansLock.unlock();
    }

    /**
     * Writes to AppPrefs only when the time is new or differs; saving the same time twice writes
     * once.
     */
    public void saveTimestamp(String clearedChatNumber, long timestamp) {
        Long oldValue = this.timestamps.put(clearedChatNumber, Long.valueOf(timestamp));
        if (oldValue == null || oldValue.longValue() != timestamp) {
            AppPrefs.saveClearedChats(this.timestamps);
        }
    }

    /**
     * The count from CallManager is set on the thread and stored under the group id for groups or
     * the peer number otherwise.
     */
    public void refreshChatUnread(String caller, ChatData.GroupFlagHolder chatThread) {
        int messageCount = CallManager.getUnreadCount("updateHistoryUnreadCount", chatThread.isGroup, chatThread.groupId, chatThread.peerNumber);
        chatThread.unread = messageCount;
        AppPrefs.saveMessageCount(chatThread.isGroup ? chatThread.groupId : chatThread.peerNumber, messageCount);
    }

    /**
     * Names are decoded in place on the passed objects before they replace the stored list.
     */
    public void setDevices(String deviceStatus, List<MOCA_DEVICE_INFO> devices) {
        this.devices.clear();
        for (MOCA_DEVICE_INFO moca_device_info : devices) {
            moca_device_info.name = AppUtils.base64Decode(moca_device_info.name);
            this.devices.add(moca_device_info);
        }
    }

    /**
     * Removes every person contact, keeps the group contacts, and then appends the new list,
     * taking the lock separately for each step. A null or empty list leaves only the groups. While
     * sessions exist, the session bar is told about each new contact's number.
     */
    public void replaceContacts(List<ChatData.Contact> contactList) {
        this.contactCount = 0;
        this.contactsLock.lock();
        for (int i = this.contacts.size() - 1; i >= 0; i--) {
            if (!this.contacts.get(i).isGroup) {
                this.contacts.remove(i);
            }
        }
        this.contactsLock.unlock();
        if (!(contactList == null || contactList.size() == 0)) {
            this.contactCount = contactList.size();
            this.contactsLock.lock();
            this.contacts.addAll(contactList);
            this.contactsLock.unlock();
        }
        if (contactList != null && this.sessions.size() != 0) {
            for (ChatData.Contact contact : contactList) {
                ActiveSessionBar.getInstance().onSessionChanged(contact.mobileNo);
            }
        }
    }

    /**
     * With append the new entries go before the current ones, in their own order; otherwise they
     * replace the list.
     */
    public void setNotices(boolean append, List<ChatData.CallLogEntry> callLogs) {
        if (append) {
            this.notices.addAll(0, callLogs);
            return;
        }
        this.notices.clear();
        this.notices.addAll(callLogs);
    }

    /**
     * Files a batch of messages into their threads and rebuilds the unread total. With startAppend
     * messages go to olderMessages. With neither flag each is put at the front. With
     * endAppendStuffsTogether the threads are first cleared and messages are appended in order.
     * Missing threads are created with their unread count from CallManager.
     */
    public void addMessages(boolean startAppend, boolean endAppendStuffsTogether, List<ChatData.ChatMessage> chatMessages) {
        if (endAppendStuffsTogether) {
            this.chats.clear();
        }
        for (ChatData.ChatMessage message : chatMessages) {
            String chatKey = getChatKey(message.number, message.gid);
            if (!TextUtils.isEmpty(chatKey)) {
                ChatData.GroupFlagHolder chatThread = findChat(chatKey);
                if (chatThread == null) {
                    chatThread = new ChatData.GroupFlagHolder(chatKey, message.number, message.gid);
                    chatThread.updateInfo(message.name, null);
                    this.chats.add(chatThread);
                    chatThread.unread = CallManager.getUnreadCount("setMessages", message.isGroup, message.gid, message.number);
                }
                if (startAppend) {
                    chatThread.olderMessages.add(message);
                } else if (!endAppendStuffsTogether) {
                    chatThread.messages.add(0, message);
                } else {
                    chatThread.messages.add(message);
                }
                // Only standard message types change the mine and peer tallies.
                if (message.isStandardType()) {
                    updateUnreadCount(true, message, chatThread);
                }
            }
        }
        // A cleared chat that has a thread again loses its stored time. One without a thread gets
        // a placeholder thread dated with the stored time, so the chat still shows after its
        // messages were cleared. Any exception here is ignored, so the steps below still run.
        try {
            if (!this.timestamps.isEmpty()) {
                for (String str : new ArrayList<>(this.timestamps.keySet())) {
                    String chatKey;
                    String fromGroupId = null;
                    // A prefixed id such as "group42" is its own chat key and also yields the
                    // group id "42".
                    if (isGroupId(str)) {
                        chatKey = getChatKey(null, str);
                        fromGroupId = str.replace("group", "");
                    } else {
                        chatKey = getChatKey(str, null);
                    }
                    if (!TextUtils.isEmpty(chatKey)) {
                        if (findChat(chatKey) != null) {
                            removeTimestamp(str);
                        } else {
                            ChatData.GroupFlagHolder clearedThread = new ChatData.GroupFlagHolder(chatKey, str, fromGroupId);
                            clearedThread.updateInfo(CallManager.getDisplayName(str), null);
                            clearedThread.time = ValueParser.parseLong(this.timestamps.get(str), -1L);
                            this.chats.add(clearedThread);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Group threads with notify off have their group flag saved as true.
        for (ChatData.GroupFlagHolder chatThread2 : this.chats) {
            if (chatThread2.isGroup && !chatThread2.notify) {
                AppPrefs.saveGroupFlag(chatThread2.groupId, true);
            }
        }
        // Counts threads with unread messages or a stored mark, refreshing each mark from
        // AppPrefs. For example, threads with unread 3, 0 marked and 0 unmarked store 2 as the
        // unread chat count.
        int i = 0;
        for (ChatData.GroupFlagHolder chatThread22 : this.chats) {
            chatThread22.markedUnread = AppPrefs.getBoolean(ChatData.Screen.Chats.ordinal(), "mau" + chatThread22.id, false);
            if (chatThread22.unread > 0 || chatThread22.markedUnread) {
                i++;
            }
        }
        AppPrefs.setInt(-1, "UNREAD_CHAT_COUNT", Integer.valueOf(i));
        refreshActiveView();
        MainActivity.getInstance().updateTabLabels();
    }

    /**
     * Ids are matched ignoring case; returns true when the meeting was added and false when it
     * replaced an existing one.
     */
    public boolean addOrUpdateMeeting(ChatData.Meeting meeting) {
        for (int i = 0; i < this.meetings.size(); i++) {
            if (this.meetings.get(i).id.equalsIgnoreCase(meeting.id)) {
                this.meetings.set(i, meeting);
                return false;
            }
        }
        this.meetings.add(meeting);
        return true;
    }

    /**
     * Replaces the first contact with exactly the same mobileNo; an unknown number is not added
     * and returns false.
     */
    public boolean updateContact(ChatData.Contact updateContact) {
        this.contactsLock.lock();
        for (int i = 0; i < this.contacts.size(); i++) {
            if (this.contacts.get(i).mobileNo.equals(updateContact.mobileNo)) {
                this.contacts.set(i, updateContact);
                this.contactsLock.unlock();
                return true;
            }
        }
        this.contactsLock.unlock();
        return false;
    }

    /**
     * Reads the stored mark into the thread before testing, so the result and the thread's flag
     * follow the stored value.
     */
    public boolean hasUnread(ChatData.GroupFlagHolder chatThread) {
        chatThread.markedUnread = AppPrefs.getBoolean(ChatData.Screen.Chats.ordinal(), "mau" + chatThread.id, false);
        return chatThread.unread != 0 || chatThread.markedUnread;
    }

    /**
     * Appends a message to its thread, creating the thread with the message's blocked flag and an
     * empty list when missing. Received-only messages raise the thread's unread count. Group
     * threads update or save their group flag depending on the message type and notify. With z the
     * visible screens are refreshed. The result is true only when the open chat view shows this
     * message's chat.
     */
    public boolean addMessage(ChatData.ChatMessage chatMessage, boolean z) {
        ChatData.GroupFlagHolder findChat;
        boolean isNewChat;
        String chatKey = getChatKey(chatMessage.number, chatMessage.gid);
        ChatData.GroupFlagHolder findChat2 = findChat(chatKey);
        if (findChat2 == null) {
            ChatData.GroupFlagHolder chatThread = new ChatData.GroupFlagHolder(chatKey, chatMessage.number, chatMessage.gid);
            chatThread.updateInfo(chatMessage.name, null);
            chatThread.blocked = chatMessage.blocked;
            chatThread.messages = new ArrayList<>();
            this.chats.add(chatThread);
            findChat = chatThread;
            isNewChat = true;
        } else {
            findChat = findChat2;
            isNewChat = false;
        }
        if (chatMessage.isReceivedOnly()) {
            findChat.unread++;
        }
        if (findChat.favorite) {
            CallManager.favoriteChat(findChat.favorite, findChat.id);
        }
        if (chatMessage.isStandardType()) {
            updateUnreadCount(true, chatMessage, findChat);
        }
        findChat.messages.add(chatMessage);
        if (findChat.isGroup) {
            if (chatMessage.type != ChatData.MessageType.Info || findChat.notify) {
                AppPrefs.updateGroupFlag(findChat.groupId, true);
            } else {
                AppPrefs.saveGroupFlag(findChat.groupId, true);
            }
        }
        updateMessageUnread(chatMessage);
        boolean z3 = false;
        if (z) {
            if (ChatsFragment.isInstanceActive()) {
                ChatsFragment.getInstance().refresh(true);
                isNewChat = false;
            } else if (ChatViewFragment.isChatOpen()) {
                if (ChatViewFragment.isSameChat(chatMessage.number, chatMessage.gid)) {
                    ChatViewFragment.getInstance().refreshContactInfo();
                    z3 = true;
                } else {
                    z3 = false;
                }
                ChatViewFragment.onPresenceChanged(false, chatMessage.gid, chatMessage.number);
            }
            // A new thread refreshes the chat list when an instance exists, even if it is not
            // active; when the list was active it was already refreshed above.
            if (isNewChat && ChatsFragment.getInstance() != null) {
                ChatsFragment.getInstance().refresh(true);
            }
        }
        return z3;
    }

    /**
     * With a message id, the first matching message is changed according to the action. Without
     * one, a group key with data not marked "markasdeleted" removes the whole thread. Other cases
     * change nothing and return false. When something changed, the matching screen is refreshed.
     */
    public boolean applyMessageAction(MessageAction action, String chatKey, String messageId, Bundle data, boolean shouldRefresh) {
        ChatData.GroupFlagHolder chatThread = findChat(chatKey);
        if (chatThread == null || chatThread.messages == null || chatThread.messages.size() == 0) {
            return false;
        }
        List<String> arrayList = new ArrayList<>();
        boolean isUpdated = false;
        if (!TextUtils.isEmpty(messageId)) {
            arrayList.add(messageId);
            Iterator<ChatData.ChatMessage> it = chatThread.messages.iterator();
            while (it.hasNext()) {
                ChatData.ChatMessage chatMessage = it.next();
                if (chatMessage.id.equals(messageId)) {
                    switch (action) {
                        case Sent:
                            String string = "";
                            if (data != null) {
                                // A missing "sent" value counts as success, and null data leaves
                                // "" and also gives Sent. "queued" gives Queued, and any other
                                // value gives SendFailed for own messages and ReceiveFailed
                                // otherwise.
                                string = data.getString("sent", "success");
                            }
                            if (TextUtils.isEmpty(string) || string.equals("success")) {
                                chatMessage.messageStatus = ChatData.MessageStatus.Sent;
                            } else if (string.equals("sending")) {
                                chatMessage.messageStatus = ChatData.MessageStatus.Sending;
                            } else if (string.equals("queued")) {
                                chatMessage.messageStatus = ChatData.MessageStatus.Queued;
                            } else {
                                chatMessage.messageStatus = chatMessage.isMine ? ChatData.MessageStatus.SendFailed : ChatData.MessageStatus.ReceiveFailed;
                            }
                            isUpdated = true;
                            break;
                        case Read:
                            // In a group the reader from data is added to readBy once, and a read
                            // by the own address marks the message read directly; Read in a group
                            // and Star both need non-null data.
                            if (chatThread.isGroup) {
                                String string2 = data.getString("from");
                                if (!MainActivity.isOwnAddress(string2)) {
                                    if (!chatMessage.readBy.contains(string2)) {
                                        chatMessage.readBy.add(string2);
                                        chatMessage.messageStatus = ChatData.MessageStatus.Read;
                                    }
                                } else {
                                    chatMessage.messageStatus = ChatData.MessageStatus.Read;
                                }
                            } else {
                                chatMessage.messageStatus = ChatData.MessageStatus.Read;
                            }
                            refreshChatUnread("updateChatMsg2", chatThread);
                            isUpdated = true;
                            break;
                        case Star:
                            chatMessage.starred = data.getBoolean("star");
                            isUpdated = true;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        } else if (isGroupId(chatKey) && data != null && !data.getBoolean("markasdeleted", false)) {
            this.chats.remove(chatThread);
            isUpdated = true;
        }
        if (isUpdated) {
            // When the chat is open it is reloaded: a Read then marks the message read through
            // CallManager, and DeleteGroup disables the input.
            if (ChatViewFragment.isSameChat(chatKey, chatThread.groupId)) {
                ChatViewFragment.onPresenceChanged(false, chatThread.groupId, chatKey);
                switch (action) {
                    case Read:
                        CallManager.markRead(chatThread.groupId, chatKey, getInstance().findMessage(chatKey, chatThread.groupId, messageId));
                        break;
                    case DeleteGroup:
                        ChatViewFragment.getInstance().updateInputState(false);
                        break;
                    default:
                        break;
                }
            } else if (ChatsFragment.isInstanceActive()) {
                ChatsFragment.getInstance().refreshList(true, false, shouldRefresh);
            } else if (StarMessagesFragment.isActive()) {
                // On the starred screen a star change starts a new search for all starred
                // messages, with an id made from the current time.
                if (action == MessageAction.Star) {
                    String searchId = "starmsg" + System.currentTimeMillis();
                    Moca.instance().searchPaginationData(searchId, -1, -1, "allstarmsg", "all", null);
                }
            } else if (ClubbedImagesFragment.containsAnyMessage(arrayList)) {
                // The action name is passed as its enum name, for example "Star".
                ClubbedImagesFragment.getInstance().onActionComplete(action + "", arrayList);
            }
        }
        return isUpdated;
    }

    /**
     * Looks only in the thread for this chat key and returns the first message with the id, or
     * null.
     */
    public ChatData.ChatMessage findMessage(String callerIdNumber, String groupNumber, String messageId) {
        ChatData.GroupFlagHolder chatThread = getInstance().findChat(getInstance().getChatKey(callerIdNumber, groupNumber));
        if (chatThread == null || chatThread.messages == null || chatThread.messages.size() == 0) {
            return null;
        }
        for (ChatData.ChatMessage chatMessage : chatThread.messages) {
            if (chatMessage.id.equals(messageId)) {
                return chatMessage;
            }
        }
        return null;
    }

    /**
     * The message of this id in whichever chat holds it, for reports that do not name the chat.
     */
    public ChatData.ChatMessage findMessage(String messageId) {
        for (ChatData.GroupFlagHolder chatThread : this.chats) {
            for (ChatData.ChatMessage chatMessage : chatThread.messages) {
                if (chatMessage.id.equals(messageId)) {
                    return chatMessage;
                }
            }
        }
        return null;
    }

    /**
     * Image, video, file and audio messages return their stored path only when it is a readable
     * file; other types return null.
     */
    public String getMessageFilePath(ChatData.ChatMessage message) {
        switch (message.type) {
            case FtImage:
            case FtVideo:
                return MediaStorage.isReadableFile(message.fileInfo.path) ? message.fileInfo.path : null;
            case FtFile:
                return MediaStorage.isReadableFile(message.fileInfo.path) ? message.fileInfo.path : null;
            case FtAudio:
                if (MediaStorage.isReadableFile(message.fileInfo.path)) {
                    return message.fileInfo.path;
                }
                if (MediaStorage.isReadableFile(message.fileInfo.path)) {
                    return message.fileInfo.path;
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Without the filter a copy of all meetings is returned. With it, own-hosted meetings are left
     * out, and so are those created at or before the stored closed time. With a closed time of
     * 1000, a meeting created at 1000 is left out and one at 1001 is kept. An unreadable time
     * becomes -1.
     */
    public List<ChatData.Meeting> getMeetings(boolean filterByCloseTime) {
        if (!filterByCloseTime) {
            return new ArrayList<>(this.meetings);
        }
        long timeClosed = ValueParser.parseLong(AppPrefs.getMeetingListClosedOn(), -1L);
        ArrayList<ChatData.Meeting> arrayList = new ArrayList<>();
        for (ChatData.Meeting meeting : this.meetings) {
            if (!MainActivity.isOwnAddress(meeting.host) && meeting.createdTime > timeClosed) {
                arrayList.add(meeting);
            }
        }
        return arrayList;
    }

    /**
     * Runs at most once per 3000 ms. Each person contact is set to the translated Offline text,
     * and then only the first active screen in the chain is reloaded. A shown buddy profile is
     * closed instead of reloaded.
     */
    public void refreshPresence() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastPresenceUpdate < 3000L) {
            return;
        }
        lastPresenceUpdate = currentTimeMillis;
        this.contactsLock.lock();
        for (int i = 0; i < this.contacts.size(); i++) {
            ChatData.Contact contact = this.contacts.get(i);
            if (!contact.isGroup) {
                contact.presence = LanguageUtils.passThrough("D11", "Offline");
            }
        }
        this.contactsLock.unlock();
        if (ContactsFragment.isInstanceActive()) {
            ContactsFragment.getInstance().reload(false);
        } else if (CallsFragment2.isCallsActive()) {
            CallsFragment2.getInstance().refreshList("presence");
        } else if (ChatsFragment.isInstanceActive()) {
            ChatsFragment.getInstance().refresh(true);
        } else if (CallsFragment.isActive()) {
            CallsFragment.getInstance().reload();
        } else if (BuddyProfileActivity.isShowing(null, null)) {
            BuddyProfileActivity.closeProfile();
        } else if (ChatViewFragment.isChatOpen()) {
            ChatViewFragment.refreshPresence();
        } else if (ContactsPickerFragment.isActive()) {
            ContactsPickerFragment.getInstance().refreshList("presence");
        } else if (ConfPartyListFragment.isShowingConference(null)) {
            ConfPartyListFragment.getInstance().loadParticipants("presence", "-1");
        } else if (CallsFragment.isActive()) {
            CallsFragment.getInstance().reload();
        }
    }

    /**
     * Passes false and the sender values to the chat view, where refreshActiveView passes true and
     * nulls.
     */
    public void handleShareIntentRefresh(String senderId, String senderDispName) {
        if (ChatsFragment.isInstanceActive()) {
            ChatsFragment.getInstance().refresh(true);
        } else if (ChatViewFragment.isChatOpen()) {
            ChatViewFragment.onPresenceChanged(false, senderId, senderDispName);
        }
    }

    /**
     * The ids are copied first, because matching ids are removed from messageIds as the scan runs.
     * With ids, each matching message is removed with its tallies, file transfer, files, slides
     * and activity entry. A null list removes every message, deletes files only when
     * deleteFilesOnClear is set, and drops the emptied thread. An empty list removes nothing and
     * refreshes no screen, but the unread chat count is still recalculated.
     */
    public void removeMessages(String chatKey, List<String> messageIds) {
        List<String> idMessages = new ArrayList<>();
        if (messageIds != null && messageIds.size() > 0) {
            idMessages.addAll(messageIds);
        }
        boolean success = false;
        ChatData.GroupFlagHolder chatThread = findChat(chatKey);
        if (!(chatThread == null || chatThread.messages == null)) {
            int size;
            if (messageIds != null) {
                if (messageIds.size() != 0) {
                    for (size = chatThread.messages.size() - 1; size >= 0; size--) {
                        ChatData.ChatMessage message = chatThread.messages.get(size);
                        if (messageIds.remove(message.id)) {
                            updateUnreadCount(false, message, chatThread);
                            if (message.fileInfo != null) {
                                MocaEventHandler.getInstance().handleFileTransfer(message);
                            }
                            chatThread.messages.remove(message);
                            message.deleteFiles(message.fileInfo != null);
                            message.deleteSlides();
                            MainActivity activity = MainActivity.getInstance();
                            if (activity != null) {
                                activity.removeMessage(message);
                            }
                            success = true;
                        }
                    }
                }
            } else {
                for (size = chatThread.messages.size() - 1; size >= 0; size--) {
                    ChatData.ChatMessage message2 = chatThread.messages.get(size);
                    if (message2.fileInfo != null) {
                        MocaEventHandler.getInstance().handleFileTransfer(message2);
                    }
                    chatThread.messages.remove(message2);
                    if (ChatData.deleteFilesOnClear) {
                        message2.deleteFiles(false);
                    }
                    message2.deleteSlides();
                }
                if (chatThread.messages.size() == 0) {
                    this.chats.remove(chatThread);
                }
                success = true;
            }
            // Stores the number of threads with unread messages or a mark, as counted by
            // getUnreadCount.
            AppPrefs.setInt(-1, "UNREAD_CHAT_COUNT", Integer.valueOf(getInstance().getUnreadCount("removeAllChatMsgs", true)));
        }
        if (success) {
            MainActivity.getInstance().updateTabLabels();
            if (ChatsFragment.isInstanceActive()) {
                ChatsFragment.getInstance().refresh(true);
            } else if (ChatViewFragment.isChatOpen()) {
                // The open chat view is reloaded by group id for a group chat and by chat key
                // otherwise.
                if (!TextUtils.isEmpty(chatThread.groupId)) {
                    ChatViewFragment.onPresenceChanged(true, chatThread.groupId, null);
                } else {
                    ChatViewFragment.onPresenceChanged(true, null, chatKey);
                }
                ChatViewFragment.getInstance().closeActionMode();
            } else if (StarMessagesFragment.isActive()) {
                String searchId = "starmsg" + System.currentTimeMillis();
                Moca.instance().searchPaginationData(searchId, -1, -1, "allstarmsg", "all", null);
            } else if (ClubbedImagesFragment.containsAnyMessage(idMessages)) {
                ClubbedImagesFragment.getInstance().onActionComplete("delete", idMessages);
            }
        }
    }

    /**
     * A null or empty list clears the entries; the active chat screen is then refreshed.
     */
    public void setActiveCalls(List<ChatData.GroupInfo> activeCalls) {
        this.callsLock.lock();
        this.activeCalls.clear();
        if (!(activeCalls == null || activeCalls.size() == 0)) {
            this.activeCalls.addAll(activeCalls);
        }
        this.callsLock.unlock();
        refreshActiveView();
    }

    /**
     * Finds the contact whose provisionalId equals the new contact's, clears that id on the old
     * object and puts the new contact in its place.
     */
    public boolean replaceContactByGroup(ChatData.Contact updateContact) {
        this.contactsLock.lock();
        for (int i = 0; i < this.contacts.size(); i++) {
            ChatData.Contact contact = this.contacts.get(i);
            if (contact.provisionalId.equals(updateContact.provisionalId)) {
                contact.provisionalId = "";
                this.contacts.set(i, updateContact);
                this.contactsLock.unlock();
                return true;
            }
        }
        this.contactsLock.unlock();
        return false;
    }

    /**
     * Replaces the first thread with the same id; returns false without adding when none matches.
     */
    public boolean updateChat(ChatData.GroupFlagHolder updateChatThread) {
        for (int i = 0; i < this.chats.size(); i++) {
            if (this.chats.get(i).id.equals(updateChatThread.id)) {
                this.chats.set(i, updateChatThread);
                return true;
            }
        }
        return false;
    }

    /**
     * The first contact with this exact number loses all its chat messages through removeMessages
     * before it is removed; removeMessages runs while contactsLock is held.
     */
    public boolean removeContact(String chatNumber) {
        this.contactsLock.lock();
        for (int i = 0; i < this.contacts.size(); i++) {
            ChatData.Contact contact = this.contacts.get(i);
            if (contact.mobileNo.equals(chatNumber)) {
                removeMessages(chatNumber, null);
                this.contacts.remove(contact);
                this.contactsLock.unlock();
                return true;
            }
        }
        this.contactsLock.unlock();
        return false;
    }

    /**
     * Exact, case-sensitive match on mobileNo; an empty list or empty number returns null without
     * taking the lock.
     */
    public ChatData.Contact getContactByNumber(String chatNumber) {
        if (!(this.contacts.size() == 0 || TextUtils.isEmpty(chatNumber))) {
            this.contactsLock.lock();
            for (ChatData.Contact contact : this.contacts) {
                if (contact.mobileNo.equals(chatNumber)) {
                    this.contactsLock.unlock();
                    return contact;
                }
            }
            this.contactsLock.unlock();
        }
        return null;
    }

    /**
     * A group id wins over the number: ("555", "42") gives "group42" and ("555", null) gives
     * "555".
     */
    public String getChatKey(String callerIdNumber, String groupNumber) {
        return !TextUtils.isEmpty(groupNumber) ? toGroupId(groupNumber) : callerIdNumber;
    }

    /**
     * A copy taken under the lock, so callers can iterate it while the stored list changes.
     */
    public ArrayList<ChatData.GroupInfo> getActiveCalls() {
        ArrayList<ChatData.GroupInfo> filteredGroup = new ArrayList<>();
        this.callsLock.lock();
        if (this.activeCalls.size() != 0) {
            filteredGroup.addAll(this.activeCalls);
        }
        this.callsLock.unlock();
        return filteredGroup;
    }

    /**
     * Replaces the stored voicemail items; getItems returns the stored list itself, not a copy.
     */
    public void setItems(List<ChatData.Voicemail> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Returns a title and a subtitle, or null for a null contact, an unknown group or any
     * exception. A group's subtitle lists members by contact name or number, joined by ", ", with
     * "You" added last when the own address is a member. For example, known member A, unknown
     * number 123 and the own address give "A, 123, You". A person's title is the alias, then the
     * display name, then the number.
     */
    public String[] getContactDisplayInfo(ChatData.Contact contact) {
        if (contact == null) {
            return null;
        }
        try {
            String str2 = "";
            String str;
            if (contact.isGroup) {
                ChatData.GroupInfo groupInfo = getInstance().getGroupInfo(contact.groupId);
                if (groupInfo == null) {
                    return null;
                }
                str = groupInfo.groupName;
                List<ChatData.Contact> memberList = CallManager.getGroupContacts(contact.groupId);
                if (memberList != null && memberList.size() != 0) {
                    boolean z = false;
                    String str4 = "";
                    for (ChatData.Contact contact2 : memberList) {
                        if (MainActivity.isOwnAddress(contact2.mobileNo)) {
                            z = true;
                        } else {
                            ChatData.Contact contactByNumber = getInstance().getContactByNumber(contact2.mobileNo);
                            if (contactByNumber != null) {
                                contactByNumber.normalizeFields();
                                str4 = str4 + contactByNumber.displayName + ", ";
                            } else {
                                str4 = str4 + contact2.mobileNo + ", ";
                            }
                        }
                    }
                    if (z) {
                        str4 = str4 + "You, ";
                    }
                    if (str4.endsWith(", ")) {
                        str4 = str4.substring(0, str4.length() - 2);
                    }
                    str2 = str4;
                }
            } else {
                String groupName = contact.alias;
                if (TextUtils.isEmpty(groupName)) {
                    groupName = contact.displayName;
                }
                if (TextUtils.isEmpty(groupName)) {
                    groupName = contact.mobileNo;
                }
                str = groupName;
                // Hidden last seen gives "", a presence other than offline is shown as is, and
                // otherwise a positive last-seen time is worded as today, yesterday or a full
                // date.
                if (contact.hideLastSeen) {
                    str2 = "";
                } else if (contact.presence != null && !contact.presence.equalsIgnoreCase("offline")) {
                    str2 = contact.presence;
                } else if (contact.lastSeenAt > 0L) {
                    if (AppUtils.isSameDayAsToday(contact.lastSeenAt)) {
                        str2 = LanguageUtils.formatString("V283", "last seen today at %s", AppUtils.formatTime(contact.lastSeenAt));
                    } else if (AppUtils.isYesterday(contact.lastSeenAt)) {
                        str2 = LanguageUtils.formatString("V282", "last seen yesterday at  %s", AppUtils.formatTime(contact.lastSeenAt));
                    } else {
                        str2 = LanguageUtils.formatString("V281", "last seen on %s", AppUtils.formatDateAndTime(contact.lastSeenAt));
                    }
                }
            }
            return new String[]{str, str2};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exact match on the group id in the active call entries; an empty id returns null.
     */
    public ChatData.GroupInfo getGroupInfo(String groupNumber) {
        if (TextUtils.isEmpty(groupNumber)) {
            return null;
        }
        this.callsLock.lock();
        for (ChatData.GroupInfo groupInfo : this.activeCalls) {
            if (groupInfo.groupId.equals(groupNumber)) {
                this.callsLock.unlock();
                return groupInfo;
            }
        }
        this.callsLock.unlock();
        return null;
    }

    /**
     * Renames the first notice with the old number; the calls screen is reloaded only when a
     * notice changed.
     */
    public void updateNotice(String name, String oldNumber) {
        boolean found = false;
        for (ChatData.CallLogEntry callLog : this.notices) {
            if (callLog.number.equals(oldNumber)) {
                callLog.displayName = name;
                found = true;
                break;
            }
        }
        if (found) {
            CallsFragment.getInstance().reload();
        }
    }

    public void setDialPlans(List<MocaSettings.SpecialDialPlan> specialDialPlans) {
        this.dialPlansLock.lock();
        this.specialDialPlans.clear();
        this.specialDialPlans.addAll(specialDialPlans);
        this.dialPlansLock.unlock();
    }

    /**
     * True when any session is ringing or in progress, whatever its media.
     */
    public boolean hasActiveSession() {
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            for (ChatData.CallSession call : this.sessions) {
                if (call.isRinging() || call.isInProgress()) {
                    this.sessionsLock.unlock();
                    return true;
                }
            }
        }
        this.sessionsLock.unlock();
        return false;
    }

    /**
     * Returns the first in-progress session that is not minimized, or null.
     */
    public ChatData.CallSession getVisibleSession() {
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            for (ChatData.CallSession call : this.sessions) {
                if (call.isInProgress() && !call.isMinimized) {
                    this.sessionsLock.unlock();
                    return call;
                }
            }
        }
        this.sessionsLock.unlock();
        return null;
    }

    /**
     * Keeps own messages that failed to send, of a standard type and neither recalled nor hidden,
     * in thread order.
     */
    public List<ChatData.ChatMessage> getFailedMessages(String callerIdNumber, String groupNumber) {
        List<ChatData.ChatMessage> messages = new ArrayList<>();
        ChatData.GroupFlagHolder chatThread = getInstance().findChat(getInstance().getChatKey(callerIdNumber, groupNumber));
        if (!(chatThread == null || chatThread.messages == null || chatThread.messages.size() == 0)) {
            for (ChatData.ChatMessage chatMessage : chatThread.messages) {
                if (!chatMessage.recalled && !chatMessage.hidden && chatMessage.isStandardType() && chatMessage.messageStatus == ChatData.MessageStatus.SendFailed) {
                    messages.add(chatMessage);
                }
            }
        }
        return messages;
    }

    public void removeActiveCall(String groupNumber) {
        this.callsLock.lock();
        for (ChatData.GroupInfo groupInfo : this.activeCalls) {
            if (groupInfo.groupId.equals(groupNumber)) {
                // The loop stops right after the removal, since iterating a list after removing
                // from it would throw ConcurrentModificationException.
                this.activeCalls.remove(groupInfo);
                break;
            }
        }
        this.callsLock.unlock();
    }

    public void setDeviceContacts(List<ChatData.Contact> deviceContacts) {
        this.deviceContacts.clear();
        this.deviceContacts.addAll(deviceContacts);
        saveDeviceContacts();
    }

    /**
     * Received-only messages of a standard type, in thread order.
     */
    public List<ChatData.ChatMessage> getPendingMessages(String callerIdNumber, String groupNumber) {
        List<ChatData.ChatMessage> messages = new ArrayList<>();
        ChatData.GroupFlagHolder chatThread = getInstance().findChat(getInstance().getChatKey(callerIdNumber, groupNumber));
        if (!(chatThread == null || chatThread.messages == null || chatThread.messages.size() == 0)) {
            for (ChatData.ChatMessage chatMessage : chatThread.messages) {
                if (chatMessage.isReceivedOnly() && chatMessage.isStandardType()) {
                    messages.add(chatMessage);
                }
            }
        }
        return messages;
    }

    /**
     * Removes the session with this call id and reports its end, unless notification is suppressed
     * or disabled for the chat, or the session has the "p2pconvert" property. Then the volume is
     * reset when no media session remains. When no session remains at all, the wake lock is also
     * released. The call notification shows whether any session is left.
     */
    public void endSession(String callId) {
        if (!TextUtils.isEmpty(callId) && this.sessions.size() != 0) {
            this.sessionsLock.lock();
            for (ChatData.CallSession call : this.sessions) {
                if (!call.callId.equals(callId)) {
                    continue;
                }
                this.sessions.remove(call);
                if (!call.suppressNotification && isNotificationEnabled(call.groupId, call.number) && !call.properties.containsKey("p2pconvert")) {
                    MainActivity.getInstance().onCallEnded(callId);
                }
                // Stopping here also keeps the loop from going on over the list after the removal.
                break;
            }
            this.sessionsLock.unlock();
        }
        if (this.sessions.size() != 0) {
            this.sessionsLock.lock();
            boolean shouldResetData = true;
            for (ChatData.CallSession call : this.sessions) {
                if (call.isMediaCall()) {
                    shouldResetData = false;
                    break;
                }
            }
            this.sessionsLock.unlock();
            if (shouldResetData) {
                applyAudioVolume(-1);
            }
        } else {
            applyAudioVolume(-1);
            AppUtils.updateWakeLock(MainActivity.getInstance(), false, false);
        }
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateCallNotification(this.sessions.size() != 0);
        }
    }

    /**
     * Each decoded display name also serves as the contact's mobileNo, and the phone numbers are
     * copied into its phone entries; the list is then persisted.
     */
    public void setPersonalContacts(List<MocaSettings.PersonalContact> personalContacts) {
        this.personalContacts.clear();
        for (MocaSettings.PersonalContact personalContact : personalContacts) {
            ChatData.Contact contact = new ChatData.Contact();
            contact.displayName = AppUtils.base64Decode(personalContact.displayName);
            contact.mobileNo = contact.displayName;
            for (MocaSettings.PhoneInfo phoneInfo : personalContact.numbers) {
                ChatData.Contact.PhoneEntry contactNumber = new ChatData.Contact.PhoneEntry(phoneInfo);
                contact.phones.add(contactNumber);
            }
            contact.setCategory("personal");
            this.personalContacts.add(contact);
        }
        savePersonalContacts();
    }

    /**
     * True only for a media session that is in progress.
     */
    public boolean hasActiveCall() {
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            for (ChatData.CallSession call : this.sessions) {
                if (call.isInProgress() && call.isMediaCall()) {
                    this.sessionsLock.unlock();
                    return true;
                }
            }
        }
        this.sessionsLock.unlock();
        return false;
    }

    /**
     * Returns the first non-group media session with this number, ignoring case; its state is not
     * checked.
     */
    public ChatData.CallSession getActiveCall(String chatNumber) {
        if (TextUtils.isEmpty(chatNumber)) {
            return null;
        }
        if (this.sessions.size() != 0) {
            this.sessionsLock.lock();
            for (ChatData.CallSession call : this.sessions) {
                if (!call.isGroupCall && call.number.equalsIgnoreCase(chatNumber) && call.isMediaCall()) {
                    this.sessionsLock.unlock();
                    return call;
                }
            }
            this.sessionsLock.unlock();
        }
        return null;
    }

    /**
     * Rebuilds the starred list from server messages, keeping only those that are starred and
     * neither recalled nor hidden. A thread not in chats is built only to supply names and is not
     * stored. Group messages take the group name and their sender's contact, which is created and
     * added when unknown. Own messages in a thread without a picture use the profile picture, read
     * once.
     */
    public void setStarredMessages(List<MOCA_IM> starredMessages) {
        this.starredMessages.clear();
        String str = "";
        for (MOCA_IM moca_im : starredMessages) {
            ChatData.ChatMessage chatMessage = new ChatData.ChatMessage(moca_im);
            if (!(!chatMessage.starred || chatMessage.recalled || chatMessage.hidden)) {
                ChatData.GroupFlagHolder findChat;
                if (moca_im.isCompressed) {
                    chatMessage.decompress("setPaStar");
                }
                findChat = getInstance().findChat(getChatKey(chatMessage.number, chatMessage.gid));
                if (findChat == null) {
                    findChat = new ChatData.GroupFlagHolder(getChatKey(chatMessage.number, chatMessage.gid), chatMessage.number, chatMessage.gid);
                    findChat.updateInfo(chatMessage.name, null);
                }
                if (chatMessage.isGroup) {
                    chatMessage.groupName = findChat.displayName;
                    ChatData.Contact contactByNumber = getInstance().getContactByNumber(chatMessage.number);
                    if (contactByNumber == null) {
                        contactByNumber = getInstance().getOrCreateContact(chatMessage.number, null, null);
                    }
                    chatMessage.applyContact(contactByNumber);
                } else {
                    chatMessage.name = findChat.displayName;
                }
                if (MainActivity.isOwnAddress(chatMessage.number) && TextUtils.isEmpty(findChat.picturePath)) {
                    if (TextUtils.isEmpty(str)) {
                        str = MainActivity.session.profilePicture;
                    }
                    findChat.picturePath = str;
                }
                chatMessage.basePath = findChat.picturePath;
                chatMessage.senderStatus = findChat.statusMessage;
                this.starredMessages.add(chatMessage);
            }
        }
    }

    /**
     * True when any in-progress session is a video call.
     */
    public boolean isGroupActive() {
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            for (ChatData.CallSession call : this.sessions) {
                if (call.isInProgress() && call.isVideoCall()) {
                    this.sessionsLock.unlock();
                    return true;
                }
            }
        }
        this.sessionsLock.unlock();
        return false;
    }

    /**
     * A snapshot of every session id, in list order.
     */
    public List<String> getSessionIds() {
        List<String> sessionIds = new ArrayList<>();
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            for (ChatData.CallSession call : this.sessions) {
                sessionIds.add(call.sessionId);
            }
        }
        this.sessionsLock.unlock();
        return sessionIds;
    }

    /**
     * Adds only locations whose udid, ignoring case, is not yet stored and whose coordinates are
     * valid. A repeated udid within the same input is therefore added once, and nothing is ever
     * removed.
     */
    public void setLocations(List<MocaSettings.MOCA_LOCATION> locations) {
        for (MocaSettings.MOCA_LOCATION moca_location : locations) {
            ChatData.UserLocation locationInfo = new ChatData.UserLocation(moca_location);
            boolean z = false;
            for (int i = 0; i < this.locations.size(); i++) {
                if (this.locations.get(i).udid.equalsIgnoreCase(locationInfo.udid)) {
                    z = true;
                    break;
                }
            }
            if (!z && MapInfo.isValidCoordinate(moca_location.latitude, moca_location.longitude)) {
                this.locations.add(locationInfo);
            }
        }
    }

    /**
     * True when some session other than the given one is an in-progress media call that is not
     * minimized; the given id is compared ignoring case, and null excludes nothing.
     */
    public boolean isSessionActive(String chatNumber) {
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            for (ChatData.CallSession call : this.sessions) {
                if (!((chatNumber != null && chatNumber.equalsIgnoreCase(call.sessionId)) || !call.isInProgress() || !call.isMediaCall() || call.isMinimized)) {
                    this.sessionsLock.unlock();
                    return true;
                }
            }
        }
        this.sessionsLock.unlock();
        return false;
    }

    public void clearOpenIds() {
        this.openIds.clear();
    }

    public void addOpenId(String openId) {
        if (!this.openIds.contains(openId)) {
            this.openIds.add(openId);
        }
    }

    public void setRecordings(List<MocaSettings.MOCA_RECORDING> records) {
        this.recordings.clear();
        for (MocaSettings.MOCA_RECORDING moca_recording : records) {
            ChatData.CallRecording callRecording = new ChatData.CallRecording(moca_recording);
            this.recordings.add(callRecording);
        }
    }

    public void removeOpenId(String openId) {
        this.openIds.remove(openId);
    }

    public boolean hasOpenIds() {
        return this.openIds.size() != 0;
    }

    /**
     * A copy, so callers can iterate it while ids are added or removed.
     */
    public List<String> getOpenIds() {
        return new ArrayList<>(this.openIds);
    }

    /**
     * Every session is flagged as reconnecting for "networklost", and any other event name clears
     * the flag; a visible call screen then updates its status.
     */
    public void setNetworkLost(String eventName) {
        this.sessionsLock.lock();
        if (this.sessions.size() != 0) {
            Iterator<ChatData.CallSession> it = this.sessions.iterator();
            while (it.hasNext()) {
                it.next().isReconnecting = eventName.equals("networklost");
            }
        }
        this.sessionsLock.unlock();
        CallViewFragment callViewFragment = CallViewFragment.getInstance();
        if (callViewFragment != null && callViewFragment.isActivePage()) {
            callViewFragment.updateReconnectStatus();
        }
    }

    public boolean hasAnyActivity() {
        return hasActiveCall() || hasOpenIds();
    }

    /**
     * Exact match against a snapshot of the session ids.
     */
    public boolean containsSessionId(String sessionId) {
        for (String id : getSessionIds()) {
            if (id.equals(sessionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums unread messages across threads, unlike getUnreadCount, which counts threads: unread
     * counts 3, 0 and 2 give 5 here and 2 there.
     */
    public int getTotalUnread() {
        int unreadCount = 0;
        for (int i = 0; i < this.chats.size(); i++) {
            ChatData.GroupFlagHolder chatThread = this.chats.get(i);
            if (chatThread.unread != 0) {
                unreadCount += chatThread.unread;
            }
        }
        return unreadCount;
    }

    /**
     * Resets only the mine and peer tallies; per-thread counts stay as they are.
     */
    public void resetUnreadCounts() {
        this.unreadCalls = 0;
        this.unreadChats = 0;
    }

    /**
     * Exact match on the thread id, without a lock.
     */
    public ChatData.GroupFlagHolder findChat(String chatKey) {
        for (ChatData.GroupFlagHolder chatThread : this.chats) {
            if (chatThread.id.equals(chatKey)) {
                return chatThread;
            }
        }
        return null;
    }

    public List<MOCA_DEVICE_INFO> getDevices() {
        return new ArrayList<>(this.devices);
    }

    public List<ChatData.Voicemail> getItems() {
        return this.items;
    }

    /**
     * Persists only when a time was actually removed.
     */
    public void removeTimestamp(String chatId) {
        if (this.timestamps.remove(chatId) != null) {
            AppPrefs.saveClearedChats(this.timestamps);
        }
    }

    public List<MocaSettings.SpecialDialPlan> getDialPlans() {
        return new ArrayList<>(this.specialDialPlans);
    }

    /**
     * With a null id, stops the sound of the first incoming or connecting session whose sound is
     * playing. With an id, stops that call's sound only if it is playing.
     */
    public void stopIncomingCall(String callId) {
        if (callId == null) {
            for (String sessionId : getInstance().getSessionIds()) {
                ChatData.CallSession call = getInstance().findSession(null, sessionId);
                if ((call.state == ChatData.CallState.Incoming || call.state == ChatData.CallState.Connecting) && AudioPlaybackManager.getInstance().isSoundPlaying(call.callId)) {
                    AudioPlaybackManager.getInstance().stopSound(call.callId, "all");
                    return;
                }
            }
            return;
        }
        if (AudioPlaybackManager.getInstance().isSoundPlaying(callId)) {
            AudioPlaybackManager.getInstance().stopSound(callId, "all");
        }
    }

    /**
     * Returns a copy of the device contacts list.
     */
    public List<ChatData.Contact> getRecentContactsSnapshot() {
        return new ArrayList<>(this.deviceContacts);
    }

    /**
     * True only for a plan set to use the mobile line whose dial number equals the destination
     * exactly.
     */
    public boolean isMobileDialPlan(String destination) {
        this.dialPlansLock.lock();
        if (this.specialDialPlans.size() != 0) {
            for (MocaSettings.SpecialDialPlan specialDialPlan : this.specialDialPlans) {
                if (specialDialPlan.useMobile && specialDialPlan.dialNumber.equals(destination)) {
                    this.dialPlansLock.unlock();
                    return true;
                }
            }
        }
        this.dialPlansLock.unlock();
        return false;
    }

    /**
     * Returns the first contact whose non-empty extn equals the label, or null.
     */
    public ChatData.Contact findContactByLabel(String label) {
        for (ChatData.Contact contact : this.contacts) {
            if (!TextUtils.isEmpty(contact.extn) && contact.extn.equals(label)) {
                return contact;
            }
        }
        return null;
    }

    public List<ChatData.Contact> getPersonalContacts() {
        return new ArrayList<>(this.personalContacts);
    }

    /**
     * Exact, case-sensitive udid match; an unknown id gives "".
     */
    public String getLocationName(String clid) {
        for (ChatData.UserLocation locationInfo : this.locations) {
            if (locationInfo.udid.equals(clid)) {
                return locationInfo.user;
            }
        }
        return "";
    }

    public List<ChatData.ChatMessage> getStarredMessages() {
        return new ArrayList<>(this.starredMessages);
    }

    /**
     * Applies the self contact or the matching contact onto each stored notice, then returns a new
     * list of the same notice objects.
     */
    public List<ChatData.CallLogEntry> getNotices() {
        List<ChatData.CallLogEntry> items = new ArrayList<>();
        for (ChatData.CallLogEntry callLog : this.notices) {
            ChatData.Contact create;
            if (MainActivity.isOwnAddress(callLog.number)) {
                create = ChatData.Contact.self(true);
            } else {
                create = getInstance().getContactByNumber(callLog.number);
            }
            if (create != null) {
                callLog.applyContact(create);
            }
            items.add(callLog);
        }
        return items;
    }

    /**
     * Removes the first recording that matchesPrimaryId accepts.
     */
    public boolean removeRecording(String conferenceId) {
        for (int i = 0; i < this.recordings.size(); i++) {
            ChatData.CallRecording callRecording = this.recordings.get(i);
            if (callRecording.matchesPrimaryId(conferenceId)) {
                this.recordings.remove(callRecording);
                return true;
            }
        }
        return false;
    }

    /**
     * Ids are compared ignoring case; an empty id returns null.
     */
    public ChatData.Meeting findMeeting(String meetingId) {
        if (!TextUtils.isEmpty(meetingId)) {
            for (int i = 0; i < this.meetings.size(); i++) {
                ChatData.Meeting meeting = this.meetings.get(i);
                if (meeting.id.equalsIgnoreCase(meetingId)) {
                    return meeting;
                }
            }
        }
        return null;
    }

    public List<ChatData.CallRecording> getRecordings() {
        return new ArrayList<>(this.recordings);
    }

    public String getMeetingName(String roomId) {
        if (!TextUtils.isEmpty(roomId)) {
            for (int i = 0; i < this.meetings.size(); i++) {
                ChatData.Meeting meeting = this.meetings.get(i);
                if (meeting.id.equalsIgnoreCase(roomId)) {
                    return meeting.title;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findMeeting, the id must match exactly; the calendar event with the meeting's id is
     * deleted as well.
     */
    public boolean removeMeeting(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            for (int i = 0; i < this.meetings.size(); i++) {
                ChatData.Meeting meeting = this.meetings.get(i);
                if (meeting.id.equals(sessionId)) {
                    this.meetings.remove(meeting);
                    CalendarHelper.deleteEvent(meeting.id);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * applyMessageAction handles Sent, Read and Star per message, and DeleteGroup in its screen
     * update; markMessages acts only on Read.
     */
    public enum MessageAction {
        None,
        Sent,
        Read,
        Star,
        RoleChange,
        Delete,
        DeleteAll,
        DeleteGroup
    }
}
