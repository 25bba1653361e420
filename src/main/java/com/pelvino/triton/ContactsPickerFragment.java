/*
 * Shows a selectable list of contacts and groups and runs one action on the chosen entries; the
 * action, the candidate list, the title and the selection limit all depend on the PickerType.
 * Callers build an argument map with showPicker or pass an object that setPickerArguments maps to
 * a type. onStart then configures the header, buttons and maxSelection and calls refreshList,
 * which runs loadContacts to build the candidate list and ContactsAdapter.populate to filter it
 * and seed the selection. Row taps go to toggleSelection, and the OK buttons reach sendSelection
 * through onFlashEnd, which forwards, shares, creates groups, invites call participants, transfers
 * or saves privacy lists, then navigates. Selections are kept as ids prefixed "c" for a contact or
 * "g" for a group, and the static lifecycleState decides whether a refresh reloads contacts or
 * keeps the current selection.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AnimationClickHelper.AnimationCallback;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.ImageLoader.ImageRequest;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ShareContact;
import com.pelvino.triton.apputils.ShareLocation;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFlashHelper;
import com.pelvino.triton.apputils.ViewFlashHelper.FlashCallback;
import com.pelvino.triton.video.VideoPlayerView;
import com.pelvino.triton.drawing.Sticker;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.StatusPreviewFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ContactsPickerFragment extends PageFragment implements View.OnClickListener, FlashCallback, AnimationCallback
{
    /**
     * Prefix for the reason strings handed to MainActivity.goBack, for example
     * TAG+"=>ShareFromContact".
     */
    private static final String TAG = "y";
    /**
     * Last fragment passed to onAttach; isActive and getInstance read it, so it stays null until
     * the first attach.
     */
    private static ContactsPickerFragment instance;
    /**
     * Static, so every instance shares it. onCreateView sets "onCreateView", onPause sets
     * "onPause", and onStart changes it to "onStart" only when it is not "onPause". refreshList
     * receives it, and the value "onPause" skips loadContacts so a resumed picker keeps its list
     * and its selection.
     */
    private static String lifecycleState = "";

    /**
     * Made visible by refreshList when populate reports zero visible rows.
     */
    private TextView noContactsView;

    private ListView listView;
    private Button okButton;
    private ImageButton okImageButton;
    private RelativeLayout myStatusContainer;
    private TextView contactTitle;
    private ImageView settingsButton;
    private ImageView selectionIcon;
    /**
     * Toggled by tapping the My Status row. While true, a GalleryForward share opens the status
     * compose or status preview screen, and forwardFiles does not open the chat view.
     */
    private boolean myStatusExpanded = false;


    /**
     * Set in onStart for the two group call types; passed to startGroupCall and p2pConvert in
     * addParticipantsToCall.
     */
    private boolean isVideo = false;

    /**
     * Stores the filter and refreshes with "search". That value skips loadContacts and repopulates
     * from the current contacts while keeping the contacts already selected.
     */
    public void setSearch(boolean active, String query)
    {
        searchActive = active;
        searchQuery = query;
        refreshList("search");
    }

    /**
     * Picker modes. A constant's string form is the "type" value that showPicker writes and parse
     * reads back.
     */
    public enum PickerType
    {
        None,
        ChatForward,
        GalleryForward,
        AddContactToGroup,
        GroupAudioCall,
        GroupVideoCall,
        BlastMessage,
        FileShare,
        ShareContact,
        CreateMeeting,
        CallTransfer,
        FabAction,
        ShareFromContact,
        MyStatusPrivacyContact,
        CallForwardTo,
        CallForwardExclusion;

        /**
         * Lowercases the input and compares it with each constant's lowercased name, so
         * "chatforward" returns ChatForward. Null, empty or unknown text returns None.
         * setPickerArguments also applies it to a message id to detect BlastMessage.
         */
        static PickerType parse(String t)
        {
            if(!TextUtils.isEmpty(t))
            {
                t = t.toLowerCase();
                PickerType[] types = PickerType.values();
                for(PickerType type : types)
                {
                    if((type+"").toLowerCase().equals(t)) return type;
                }
            }

            return None;
        }
    }

    /**
     * In onStart this is 1 when a call session exists for sessionId and 0 otherwise. With an empty
     * selection, updateButtons shows the OK control only when it is 0, so a brand-new group call
     * can start with nobody picked.
     */
    private int groupState = 1;

    /**
     * -1 means no limit. 1 makes toggleSelection replace the current choice. Any other value caps
     * the number of selected ids, and onStart sets it per type (64, 120, 256).
     */
    private int maxSelection = -1;

    private boolean searchActive = false;
    /**
     * Read by populate; matching uses Contact.matches(searchQuery, true).
     */
    private String searchQuery = "";

    /**
     * Chosen by setPickerArguments; the discard dialog sets it back to None.
     */
    private PickerType pickerType = PickerType.None;
    private String groupId = "";
    private String sessionId = null;
    /**
     * Set to "" by setPickerArguments when the map lacks it, so the equals checks in loadContacts,
     * forwardFab and shareContactCard can run without a null test.
     */
    private String forWhat = "";
    /**
     * Comma-separated list: target ids for a blast contact share, or preselected numbers for the
     * call forward pickers.
     */
    private String extra = "";
    /**
     * Name of a MOCA_PRIVACY_TYPE constant, compared case-insensitively with
     * EXCLUDE_SELECTED_CONTACTS; any other non-empty value is treated as ONLY_SELECTED_CONTACTS.
     */
    private String privacy = "";
    private String forwardTo = "";

    private ChatData.Meeting meeting;
    private ChatData.AttachmentItem galleryItem;
    /**
     * In ShareContact mode this is the chat that receives the cards, not a card to send.
     * loadContacts hides it from the list, and shareContactCard sends to its group id or mobile
     * number.
     */
    private ChatData.Contact shareContact;
    private ShareContact[] contactsToShare;
    /**
     * Either supplied as the ArrayList argument (ChatForward or BlastMessage) or rebuilt in
     * sendSelection for GalleryForward before forwardFiles or forwardMessages reads it.
     */
    private ArrayList<ChatData.ChatMessage> pendingMessages;

    /**
     * Created lazily by the first refreshList, because listView exists only after onCreateView.
     */
    private ContactsAdapter adapter = null;
    /**
     * Candidate rows built by loadContacts, including headline pseudo-contacts. Most branches
     * replace the list object with the one getUniqueContacts returns instead of filling this one.
     */
    private List<ChatData.Contact> contacts = new ArrayList<ChatData.Contact>();
    /**
     * Entries have the form "c"+mobileNo; a listed contact is disabled in isEnabled and never
     * shows a tick. loadContacts clears the list on every load.
     */
    private List<String> unselectableIds = new ArrayList<String>(); //list of contact numbers that are unselectable

    public ContactsPickerFragment()
    {
        // Tells the base page which screen this is; page.ordinal() is also passed to the toasts
        // shown here.
        page = ChatData.Screen.ContactsPicker;
    }

    public static void showPicker(PickerType type, String gid, String sessionId)
    {
        // Passes null forWhat and extra; setPickerArguments turns both into "".
        showPicker(type, gid, sessionId, null, null);
    }

    /**
     * The map keys match the ones setPickerArguments reads, and the type is stored in its enum
     * string form so PickerType.parse can recover it.
     */
    public static void showPicker(PickerType type, String gid, String sessionId, String forWhat, String extra)
    {
        HashMap<String, String> _map = new HashMap<String, String>();
        _map.put("type", type+"");
        _map.put("gid", gid);
        _map.put("sessionid", sessionId);
        _map.put("forwhat", forWhat);
        _map.put("extra", extra);
        MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, _map);
    }

    /**
     * Chooses which OK control is visible. For dark-theme group calls the text okButton appears
     * when something is selected, or when nothing is selected and groupState is 0. Otherwise
     * okImageButton is hidden only when the selection is empty and groupState is not 0; in every
     * other case it is shown. For example, AddContactToGroup keeps groupState at 1, so its button
     * hides once the last contact is unselected.
     */
    private void updateButtons(List<String> selectedIds) {
        //ImageButton Ok
        if(selectedIds.size() != 0) {
            if(isGroupCall()) {
                okButton.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            if(isGroupCall()) {
                if(groupState == 0)
                    okButton.setVisibility(View.VISIBLE);
                else
                    okButton.setVisibility(View.GONE);
                return;
            }
            if(groupState != 0) {
                okImageButton.setVisibility(View.GONE);
                return;
            }
        }
        okImageButton.setVisibility(View.VISIBLE);
    }

    public static boolean isActive()
    {
        // False until some fragment has been attached.
        if(instance == null) return false;
        return instance.isActivePage();
    }

    public static ContactsPickerFragment getInstance()
    {
        return instance;
    }

    private boolean isGroupCall() {
        // Only dark theme with a group call type counts. This decides between the text button and
        // the image button, and differs from the local isGroupCall in loadContacts, which ignores
        // the theme.
        return ThemeManager.isDarkTheme() && (pickerType == PickerType.GroupAudioCall || pickerType == PickerType.GroupVideoCall);
    }

    /**
     * Runs the action for the current pickerType. Each handler reports isOK, and a true result
     * picks the navigation below. FabAction, and GalleryForward with My Status expanded, return
     * early and skip that navigation. BlastMessage and the CallForward types opening screens or
     * saving settings follow the same isOK path.
     */
    private void sendSelection()
    {
        boolean isOK = false;
        switch (pickerType)
        {
            case GroupAudioCall:
            case GroupVideoCall:
                isOK = addParticipantsToCall();
                break;

            case AddContactToGroup:
                isOK = addContactsToGroup();
                break;

            case ShareContact:
                isOK = shareContactCard();
                break;

            case CreateMeeting:
                isOK = addToMeeting();
                break;

            case CallTransfer:
                isOK = transferCall();
                break;

            case CallForwardTo:
            case CallForwardExclusion:
                // Saves the prefixed selected ids under the setting for the active mode; the
                // result of saveSelection becomes isOK.
                isOK = PrivacySettings.getInstance().saveSelection(pickerType == PickerType.CallForwardTo ?
                        ChatData.SettingsItem.CC_CF_CallForwardTo : ChatData.SettingsItem.CC_CF_CallForwardExclusionList, adapter.getSelectedIds());
                break;

            case FabAction:
                forwardFab();
                return;

            case GalleryForward:
                // Splits the gallery share into three cases. A multi-file share (CESHAREMFILE)
                // holds one path per line and becomes one file message per path. Shared text
                // (CESHARETXT) is forwarded as a message. Anything else is a single file at the
                // attachment's local path.
                if(galleryItem != null)
                {
                    pendingMessages = new ArrayList<ChatData.ChatMessage>();

                    if(galleryItem.message != null && galleryItem.message.isOwnMessage("CESHAREMFILE"))
                    {
                        // Each newline-separated token is treated as a file path and turned into
                        // its own file message.
                        StringTokenizer tokens = new StringTokenizer(galleryItem.message.message, "\n");
                        while(tokens.hasMoreTokens())
                        {
                            String path = tokens.nextToken();
                            ChatData.ChatMessage message = new ChatData.ChatMessage();
                            message.message = path;
                            message.fileInfo = new ChatData.FileInfo(true, path);
                            message.type = ChatData.FileInfo.typeFromMime(path);
                            // A readable file with an unrecognised mime type is sent as a generic
                            // file. Left at None, buildFileName would return null for it.
                            if(message.type == ChatData.MessageType.None && MediaStorage.isReadableFile(path)) message.type = ChatData.MessageType.FtFile;
                            pendingMessages.add(message);
                        }

                        isOK = forwardFiles();
                    }
                    else if(galleryItem.message != null && galleryItem.message.isOwnMessage("CESHARETXT"))
                    {
                        // With My Status selected, shared text goes to the status compose screen
                        // as "statusmsg" and nothing is sent to the picked contacts.
                        if(myStatusExpanded)
                        {
                            if(galleryItem.message.isOwnMessage("CESHARETXT")) {
                                HashMap<String, String> values = MessageUtils.toMap(new String[]{"statusmsg", galleryItem.message.rawMessage});
                                MainActivity.getInstance().showScreen(ChatData.Screen.MyStatusCompose, values);
                            }
                            return;
                        }

                        pendingMessages.add(galleryItem.message);
                        isOK = forwardMessages();
                    }
                    else
                    {
                        ChatData.ChatMessage message = new ChatData.ChatMessage();
                        message.message = galleryItem.localPath;
                        message.fileInfo = new ChatData.FileInfo(true, galleryItem.localPath);
                        message.type = ChatData.FileInfo.typeFromMime(galleryItem.localPath);
                        if(message.type == ChatData.MessageType.None && MediaStorage.isReadableFile(galleryItem.localPath)) message.type = ChatData.MessageType.FtFile;

                        pendingMessages.add(message);
                        isOK = forwardFiles();
                    }
                    // For file shares with My Status selected, the files have already been
                    // forwarded to any picked contacts. A status item is then built from the
                    // attachment's local path, appended to the preview list and the preview
                    // opened, and the method returns before the navigation below.
                    if(myStatusExpanded)
                    {
                        if(galleryItem.message != null && galleryItem.message.isOwnMessage("CESHARETXT")) {
                            HashMap<String, String> values = MessageUtils.toMap(new String[]{"statusmsg", galleryItem.message.rawMessage});
                            MainActivity.getInstance().showScreen(ChatData.Screen.MyStatusCompose, values);
                        }
                        else {
                            ChatData.MyStatus myStatus = MyStatusHelper.createStatusItem(galleryItem.localPath);
                            StatusPreviewFragment.statuses.add(myStatus);
                            MainActivity.getInstance().openConversation(ChatData.Screen.MyStatusPreview);
                        }
                        return;
                    }
                }
                break;

            case ChatForward:
                isOK = forwardMessages();
                break;
            case ShareFromContact:
                isOK = shareContacts();
                break;


            case BlastMessage:
                // Passes the selected Contact objects to the chat view. isOK stays false, so no
                // goBack follows.
                List<ChatData.Contact> chatItems = adapter.getSelectedContacts();
                MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, chatItems);
                break;

            case MyStatusPrivacyContact:
                // An empty privacy value leaves isOK false, so the picker stays open.
                if(!TextUtils.isEmpty(privacy))
                {
                    if(privacy.equalsIgnoreCase(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name())) {
                        PrivacySettings.getInstance().updatePrivacy(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS, adapter.getSelectedContacts());
                        isOK = true;
                    } else {
                        PrivacySettings.getInstance().updatePrivacy(MocaSettings.MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS, adapter.getSelectedContacts());
                        isOK = true;
                    }
                }
                break;
        }

        if(isOK)
        {
            // Navigation after success depends on the type. AddContactToGroup only moves on for
            // "New Group". Forwards with a single recipient stay put, because forwarding already
            // opened that chat.
            if(pickerType == PickerType.AddContactToGroup)
            {
                if(forWhat.equalsIgnoreCase("New Group")) {
                    // The group may not be known locally yet. A contact is then created with the
                    // name decoded from the temporary group id, and provisionalId records that id
                    // before the chat view opens.
                    ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(ChatManager.toGroupId(groupId));
                    if(contact == null) { // group contact not known yet
                        contact = ChatManager.getInstance().getOrCreateContact("", AppUtils.decodeTempName(groupId), groupId);
                        contact.provisionalId = groupId;
                    }
                    MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, contact);
                }
            }
            else if(pickerType == PickerType.CreateMeeting)
            {
                MainActivity.getInstance().showScreen(ChatData.Screen.CreateMeeting, meeting);
            }
            else if(pickerType == PickerType.GalleryForward || pickerType == PickerType.ChatForward)
            {
                // With zero or one recipient the forward handlers have already opened the chat or
                // status screen. With several, a toast confirms sending and the picker closes.
                if(adapter.getSelectedIds().size() <= 1) return;
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Sending messages"), page.ordinal());
                MainActivity.getInstance().goBack(TAG+"=>GalleryForward");
            }
            else if(pickerType == PickerType.ShareFromContact)
                MainActivity.getInstance().goBack(TAG+"=>ShareFromContact");
            else if((pickerType == PickerType.GroupAudioCall || pickerType == PickerType.GroupVideoCall))
            {
                // Leaves the picker only when the invites went to an existing session.
                if(TextUtils.isEmpty(sessionId))
                    return;
                MainActivity.getInstance().goBack(TAG+"=>sessionId");
            }
            else
            {
                // Covers ShareContact, CallTransfer, the CallForward types and
                // MyStatusPrivacyContact.
                MainActivity.getInstance().goBack(TAG+"=>GroupAv");
            }
        }
    }

    /**
     * Sends every contact card in contactsToShare to every selected id. Ids starting with 'c' are
     * contacts and any other prefix means a group; the prefix is stripped before sending. The chat
     * opens only for one card to one recipient with no failure. failed and failCount grow across
     * all cards, and the method returns true in every case.
     */
    private boolean shareContacts() {
        if(contactsToShare.length == 0) return true;
        StringBuffer failed = new StringBuffer();
        int failCount = 0;

        for(int i=0; i<contactsToShare.length; i++) {
            ChatData.Contact foundContact = ChatManager.getInstance().getContactByNumber(contactsToShare[i].number);
            // Set on the card before toMessage builds its text: true when the number has no local
            // contact.
            contactsToShare[i].isMocaInvite = (foundContact == null);

            List<String> selectedIds = adapter.getSelectedIds();
            boolean isFirstIM = selectedIds.size() == 1;
            for (String id : selectedIds) {
                boolean isGroup = id.charAt(0) != 'c';
                id = id.substring(1);
                if(!sendMessage(isGroup, id, ChatData.MessageType.Msg, contactsToShare[i].toMessage(), null))
                {
                    failCount++;
                    failed.append(id);
                    failed.append(", ");
                }
            }

            if(contactsToShare.length == 1 && isFirstIM && failCount == 0 && failed.length() == 0)
            {
                String id = selectedIds.get(0);
                boolean isGroup = id.charAt(0) != 'c';
                id = id.substring(1);

                // Group ids are converted with toGroupId before lookup, the same form used for
                // group contacts elsewhere in this class.
                if (isGroup) id = ChatManager.toGroupId(id);

                foundContact = ChatManager.getInstance().getContactByNumber(id);
                MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, foundContact);
            }

            if(failed.length() != 0)
            {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to send some of contacts"), -1);
            }
        }

        return true;
    }

    /**
     * Acts on the first selected id, so at least one selection must exist or get(0) throws. "chat"
     * opens the conversation. Any other forWhat starts a call, a video call when forWhat begins
     * with "video". toggleSelection calls it directly when maxSelection is 1, so a single tap acts
     * at once.
     */
    private void forwardFab()
    {
        String id = adapter.getSelectedIds().get(0);
        boolean isGroup = id.startsWith("g");
        id = id.substring(1);
        if(isGroup) id = ChatManager.toGroupId(id);

        if(forWhat.equals("chat"))
            MainActivity.getInstance().showMessage(id);
        else
            CallManager.startCall(id, forWhat.startsWith("video"), false, "normal");
    }

    /**
     * Transfers the session to the first selected contact's number, so a selection is required. A
     * subscription-required status clears app state; any other non-OK status shows a toast. Both
     * return false so the picker stays open.
     */
    private boolean transferCall() {
        if(pickerType == PickerType.CallTransfer) {
            List<ChatData.Contact> selectedContacts = adapter.getSelectedContacts();
            MOCA_STATUS_CODE status = Moca.instance().callTransfer(sessionId, selectedContacts.get(0).mobileNo);
            if(status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
                AppUtils.clearState();
                return false;
            }
            else if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to transfer call now"), -1);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        // The static instance is published before the base attach runs.
        ContactsPickerFragment.setInstance(this);
        super.onAttach(activity);
    }

    private static void setInstance(ContactsPickerFragment contactsPickerFragment) {
        instance = contactsPickerFragment;
    }

    /**
     * Replaces the meeting's participants with the prefixed selected ids, such as "c"+number.
     * refreshList strips the 'c' when it restores them later. Returns false when there is no
     * meeting, which suppresses navigation.
     */
    private boolean addToMeeting()
    {
        if(meeting != null)
        {
            meeting.participants.clear();
            meeting.participants.addAll(adapter.getSelectedIds());
            return true;
        }

        return false;
    }

    /**
     * Sends a file when fileFullPath is non-empty and a text IM otherwise, to a group or a
     * contact. Only a MOCA_STATUS_OK result adds a local "Sending" message, using the id the SDK
     * wrote into _messageID. The message goes to the contact found by number, or one created for
     * it; group ids pass through toGroupId first. Returns false on any other status and adds
     * nothing.
     */
    public boolean sendMessage(boolean isGroup, String recipientIds, ChatData.MessageType type, String text, String fileFullPath)
    {
        StringBuffer _messageID = new StringBuffer();
        ChatData.FileInfo fileInfo = null;
        MOCA_STATUS_CODE status;

        if(!TextUtils.isEmpty(fileFullPath))
        {
            fileInfo = new ChatData.FileInfo(true, fileFullPath);
            if(isGroup)
                status = Moca.instance().sendFileToGroup(recipientIds, _messageID,fileFullPath, null);
            else
                status = Moca.instance().sendFileToContact(recipientIds, _messageID,fileFullPath, null);
        }
        else {
            if (isGroup)
                status = Moca.instance().sendGroupIM(text, recipientIds, null, _messageID);
            else
                status = Moca.instance().sendIM(text, recipientIds, null, _messageID);
        }

        if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ChatData.ChatMessage message = buildMessage(_messageID.toString(), text, type, fileInfo);
            message.isGroup = isGroup;
            String id = isGroup ? ChatManager.toGroupId(recipientIds) : recipientIds;
            ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(id);
            if(contact == null) contact = ChatManager.getInstance().getOrCreateContact(id, null, null);

            message.applyContact(contact);
            message.refreshDisplay();
            ChatManager.getInstance().addMessage(message, false);
            return true;
        }

        return false;
    }

    /**
     * Classifies the text by trying, in order, a sticker path, a shared location and a shared
     * contact card. The first parser that returns non-null fixes the type. The assignments inside
     * the conditions also store the null results of the earlier parsers. Plain Msg text without a
     * quote gets one parsed from its content.
     */
    private ChatData.ChatMessage buildMessage(String messageId, String text, ChatData.MessageType type, ChatData.FileInfo fileInfo)
    {
        ChatData.ChatMessage message = new ChatData.ChatMessage();
        message.id = messageId;
        message.message = text;
        message.type = type;

        if((message.sticker = Sticker.fromPath(text)) != null)
            message.type = ChatData.MessageType.Sticker;
        else if((message.location = ShareLocation.fromMessage(text)) != null)
            message.type = ChatData.MessageType.ShareLocation;
        else if((message.contact = ShareContact.fromMessage(text)) != null)
            message.type = ChatData.MessageType.ShareContact;
        else {
            message.type = type;
            if (message.type == ChatData.MessageType.Msg && message.quote == null)
                message.quote = MessageUtils.parseQuote(message.message);
        }

        message.time = System.currentTimeMillis();
        message.messageStatus = ChatData.MessageStatus.Sending;
        message.fileInfo = fileInfo;
        return message;
    }

    /**
     * Builds the copy destination for a forwarded file as the sent-folder path for its type plus a
     * prefix, a yyyyMMdd-HHmmssSSS timestamp and the source extension. An FtImage from "a.jpg"
     * becomes "<sent images dir>IMG-<timestamp>.jpg". Types other than the four file kinds return
     * null.
     */
    private String buildFileName(ChatData.ChatMessage item)
    {

        String fileName;
        String dir = null;
        switch(item.type)
        {
            case FtImage:
                dir = MediaStorage.getSentImagesDir()+"IMG-"+AppUtils.formatDate("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                break;
            case FtVideo:
                dir = MediaStorage.getSentVideosDir()+"VID-"+AppUtils.formatDate("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                break;
            case FtAudio:
                dir = MediaStorage.getSentAudiosDir()+"AUD-"+AppUtils.formatDate("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                break;
            case FtFile:
                dir = MediaStorage.getSentDocsDir()+"DOC-"+AppUtils.formatDate("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                break;
            default:
                return null;

        }

        // Only the extension of the source name is kept; the base name always comes from dir.
        String fileName1 = item.fileInfo.path;
        fileName = MediaStorage.getFileName(fileName1);
        String extension = MediaStorage.getExtension(fileName);

        String baseName = dir;
        // An empty prefix falls back to the current time in milliseconds as the base name.
        if(TextUtils.isEmpty(baseName)) baseName = ""+System.currentTimeMillis();
        fileName = baseName+"."+extension;

        if(item.type == ChatData.MessageType.None)
        {

        }

        return fileName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.cpfIbOK:
                // In the light theme the image button flashes first, and ViewFlashHelper calls
                // onFlashEnd on this fragment when the flash ends. In the dark theme the action
                // runs at once.
                if(!ThemeManager.isDarkTheme())
                    ViewFlashHelper.flashColor(v, Color.WHITE, MainActivity.getPrimaryColor(), this);
                else
                    onFlashEnd(v);
                break;

            case R.id.cpfBtnOK:
                onFlashEnd(v);
                break;

            case R.id.cpfRlMyStatusContainer:
                // Expanding shows the tick and forces the image OK button visible, so a share can
                // go to My Status alone with no contact picked. Collapsing hides both.
                if(!myStatusExpanded) {
                    selectionIcon.setVisibility(View.VISIBLE);
                    if(okImageButton.getVisibility() == View.GONE)
                        okImageButton.setVisibility(View.VISIBLE);
                    myStatusExpanded = true;
                } else {
                    if(okImageButton.getVisibility() == View.VISIBLE)
                        okImageButton.setVisibility(View.GONE);
                    selectionIcon.setVisibility(View.INVISIBLE);
                    myStatusExpanded = false;
                }
                break;

            case R.id.cpfIvSettings:
                // Opens the privacy settings screen with hasfile set to "true".
                MainActivity.getInstance().showScreen(ChatData.Screen.Settings, MessageUtils.toMap(new String[]{"type", "privacy", "hasfile", "true"}));
                break;
        }
    }

    /**
     * Binds the layout views and applies theme colours. Only the My Status row and the settings
     * icon get listeners here; the OK buttons and list item clicks are wired in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.contacts_picker_fragment, container, false);
        lifecycleState = "onCreateView";

        noContactsView = (TextView)rootView.findViewById(R.id.cpffTvNoContacts);

        listView = (ListView)rootView.findViewById(R.id.cpfListView);
        okImageButton = (ImageButton)rootView.findViewById(R.id.cpfIbOK);
        okButton = (Button)rootView.findViewById(R.id.cpfBtnOK);
        myStatusContainer = (RelativeLayout)rootView.findViewById(R.id.cpfRlMyStatusContainer);
        contactTitle = (TextView)rootView.findViewById(R.id.cpfTvContactTitle);
        settingsButton = (ImageView)rootView.findViewById(R.id.cpfIvSettings);
        selectionIcon = (ImageView)rootView.findViewById(R.id.mlfIvSelection);
        RelativeLayout rlRoot = (RelativeLayout)rootView.findViewById(R.id.cpfRlRoot);
        // The settings icon starts hidden, and nothing shown in this class makes it visible again.
        settingsButton.setVisibility(View.GONE);

        okImageButton.setBackgroundColor(MainActivity.getThemeColor(false));

        listView.setBackgroundColor(MainActivity.getPageBackgroundColor());
        rlRoot.setBackgroundColor(MainActivity.getPageBackgroundColor());
        contactTitle.setBackgroundColor(MainActivity.getSecondaryColor());
        myStatusContainer.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Recording "onPause" makes the next onStart refresh without reloading, so the selection
     * survives. Both the app-wide dialog and the discard dialog are closed.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleState = "onPause";
        AppUtils.dismissDialog();
        dismissDialog();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The search action's title and visibility are set every time the menu is prepared.
        menu.findItem(R.id.action_search).setTitle(LanguageUtils.passThrough("D306", "Search"));
        menu.findItem(R.id.action_search).setVisible(true);
    }

    /**
     * Hides both OK buttons, then sets the title, maxSelection and button icon for the current
     * pickerType. It then resets the header, wires item and OK clicks, refreshes the list with
     * lifecycleState and recomputes button visibility from the restored selection.
     */
    @Override
    public void onStart() {
        super.onStart();
        String titleString = "Select contacts";
        MainActivity.getInstance().updateFabVisibility(page);
        okImageButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        switch(pickerType)
        {
            case GroupAudioCall:
            case GroupVideoCall:
                // A session found means participants are added to a live call (groupState 1); none
                // found means a new call will be started (groupState 0).
                ChatData.CallSession call = ChatManager.getInstance().findSession(sessionId, null);
                if(call!=null)
                    groupState = 1;
                else
                    groupState = 0;
                maxSelection = 64;
                isVideo = (pickerType == PickerType.GroupVideoCall);

                Drawable drawable;
                if(isVideo) {
                    titleString = LanguageUtils.passThrough("V184", "Select contacts for video conference");
                    drawable = BitmapUtils.getTintedDrawable(R.drawable.video_call_icon, 36, 36, MainActivity.getThemeColor(true));
                } else {
                    titleString = LanguageUtils.passThrough("V198", "Select contacts for audio conference");
                    drawable = BitmapUtils.loadTintedDrawable(R.drawable.audio_call_icon, Color.WHITE, MainActivity.getThemeColor(true));
                }
                // mutate() gives this drawable its own state, so the SRC_IN tint does not spread
                // to other drawables loaded from the same resource.
                drawable.mutate().setColorFilter(MainActivity.getThemeColor(true), PorterDuff.Mode.SRC_IN);
                okImageButton.setImageDrawable(drawable);
                // The dark theme uses the text button; other themes use the icon button.
                if(isGroupCall()) okButton.setVisibility(View.VISIBLE);
                else okImageButton.setVisibility(View.VISIBLE);

                break;

            case AddContactToGroup:
                maxSelection = 256;
                titleString = "Select contacts";

                ChatData.GroupInfo info = ChatManager.getInstance().getGroupInfo(groupId);
                if(info != null && !TextUtils.isEmpty(info.groupName))
                {
                    titleString = "Add contacts for '"+info.groupName+"'";
                }
                okImageButton.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
                okImageButton.setBackgroundColor(Color.TRANSPARENT);
                break;

            case ShareContact:
                titleString = LanguageUtils.passThrough("V260", "Pick contact(s) to share");
                break;
            case CreateMeeting:
                titleString = LanguageUtils.passThrough("V207", "Pick participant(s) to schedule meeting");
                break;
            case CallTransfer:
                titleString = LanguageUtils.passThrough("", "Pick participant to call transfer");
                maxSelection = 1;
                break;
            case CallForwardTo:
                titleString = LanguageUtils.passThrough("", "Pick a contact for call forward");
                maxSelection = 1;
                break;
            case CallForwardExclusion:
                titleString = LanguageUtils.passThrough("", "Pick participant(s) for exclusion of call forwarding");
                maxSelection = 64;
                break;
            case ChatForward:
                maxSelection = 120;
                titleString = LanguageUtils.passThrough("V264", " Forward to");
                okImageButton.setImageResource(R.drawable.ic_input_send);
                break;

            case GalleryForward:
                // A missing mime type is derived from the local path. For images, videos and
                // shared text, the My Status row and the contacts title are hidden.
                if(galleryItem != null)
                {
                    if(TextUtils.isEmpty(galleryItem.mime) && !TextUtils.isEmpty(galleryItem.localPath))
                    {
                        galleryItem.mime = MediaStorage.getMimeType(galleryItem.localPath, true);
                    }
                    if((!TextUtils.isEmpty(galleryItem.mime)  && (galleryItem.mime.contains("image") || galleryItem.mime.contains("video"))) || (galleryItem.message != null && galleryItem.message.isOwnMessage("CESHARETXT")))
                    {
                        myStatusContainer.setVisibility(View.GONE);
                        contactTitle.setVisibility(View.GONE);
                    }
                }
                maxSelection = 120;
                titleString = LanguageUtils.passThrough("V264", " Forward to");
                okImageButton.setImageResource(R.drawable.ic_input_send);
                break;

            // The three cases share the 256 limit. BlastMessage only differs in its title and
            // breaks out early.
            case ShareFromContact:
            case BlastMessage:
            case FileShare:
                maxSelection = 256;
                if(pickerType == PickerType.BlastMessage) {
                    titleString = LanguageUtils.passThrough("V249", " Blast message");
                    okImageButton.setImageResource(R.drawable.ic_input_send);
                    break;
                }
                titleString = LanguageUtils.passThrough("V264", " Forward to");
                okImageButton.setImageResource(R.drawable.ic_input_send);
                break;

            case FabAction:
                maxSelection = 1;
                titleString = "Pick participant to make "+forWhat;
                break;

            case None:
                //leave default
                break;
        }

        // In ShareContact mode the header subtitle starts at "0 selected", and toggleSelection
        // rewrites it after every tap.
        String value = pickerType == PickerType.ShareContact ? "0 selected" : "";
        MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, titleString, value);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle selection
                adapter.toggleSelection(position);
            }
        });

        okImageButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Keeps "onPause" so refreshList skips reloading after a pause; any other value becomes
        // "onStart", which triggers a full load.
        if(!lifecycleState.equalsIgnoreCase("onPause"))
            lifecycleState = "onStart";
        refreshList(lifecycleState);
        // Runs after refreshList so the visibility reflects any selection restored or preselected
        // there.
        updateButtons(adapter.getSelectedIds());
    }

    /**
     * Rebuilds contacts for the current pickerType, then adds Recent, Frequent and Other headlines
     * for FabAction and for group calls with forWhat "add participant". Filtering loops walk
     * backwards so a removal does not shift entries that have not been visited yet.
     */
    private void loadContacts() {
        unselectableIds.clear();
        contacts.clear();

        switch (pickerType)
        {
            case FabAction:
                // A chat action lists groups and contacts through loadAllContacts. Call actions
                // fall through to the next case and list individuals only.
                if(forWhat.equals("chat")) {
                    loadAllContacts();
                    break;
                }
            case CreateMeeting:
            case CallForwardTo:
            case CallForwardExclusion:
                // Drops groups, hidden contacts and the logged-in user. It then drops every
                // contact whose number is a substring of a member of groupId's group, so a member
                // "1234" also removes a contact "234".
                String name = MainActivity.session.getLoginId();

                contacts = ChatManager.getInstance().getUniqueContacts(true);
                for (int i = contacts.size() - 1; i >= 0; i--)
                {
                    ChatData.Contact cont = contacts.get(i);
                    if(cont.isGroup || cont.isHiddenFlag || cont.mobileNo.equals(name))
                        contacts.remove(i);
                }

                List<ChatData.Contact> exContacts = CallManager.getGroupContacts(groupId);
                for (int i = 0; i < exContacts.size(); i++)
                {
                    ChatData.Contact cont = exContacts.get(i);
                    for (int j = contacts.size() - 1; j >= 0; j--)
                    {
                        ChatData.Contact cont2 = contacts.get(j);
                        if(cont.mobileNo.contains(cont2.mobileNo)) {
                            contacts.remove(j);
                        }
                    }
                }
                break;

            case AddContactToGroup:
                // Same filtering as the meeting case: individuals only, minus the user and anyone
                // already in the group.
                contacts = ChatManager.getInstance().getUniqueContacts(true);
                name = MainActivity.session.getLoginId();
                for (int i = contacts.size() - 1; i >= 0; i--)
                {
                    ChatData.Contact cont = contacts.get(i);
                    if(cont.isGroup || cont.isHiddenFlag || cont.mobileNo.equals(name))
                        contacts.remove(i);
                }

                exContacts = CallManager.getGroupContacts(groupId);
                for (int i = 0; i < exContacts.size(); i++)
                {
                    ChatData.Contact cont = exContacts.get(i);
                    for (int j = contacts.size() - 1; j >= 0; j--)
                    {
                        ChatData.Contact cont2 = contacts.get(j);
                        if(cont.mobileNo.contains(cont2.mobileNo)) {
                            contacts.remove(j);
                        }
                    }
                }
                break;

            case GroupAudioCall:
            case GroupVideoCall:
                // Without a group id the list is every individual contact. With a group id,
                // contacts was cleared above and this block is skipped, so only the group's
                // members are listed.
                if(isGroupIdEmpty())
                {
                    String name2 = MainActivity.session.getLoginId();

                    // Get all contacts if not in a group
                    contacts = ChatManager.getInstance().getUniqueContacts(true);
                    for (int i = contacts.size() - 1; i >= 0; i--)
                    {
                        ChatData.Contact cont = contacts.get(i);
                        if(cont.isGroup || cont.isHiddenFlag || cont.mobileNo.equals(name2))
                            contacts.remove(i);
                    }
                }

                // Members are sorted and inserted at the front. Each is first removed from the
                // existing list by exact number match so it does not appear twice.
                if(!TextUtils.isEmpty(groupId))
                {
                    // Get the group members
                    List<ChatData.Contact> inCallContacts = CallManager.getGroupContacts(groupId);
                    ChatData.sortContacts(inCallContacts);

                    // Add sorted group members first
                    int p = 0;
                    for (int i = 0; i < inCallContacts.size(); i++)
                    {
                        ChatData.Contact inContact = inCallContacts.get(i);

                        // remove from the all contacts
                        for (int j = 0; j < contacts.size(); j++)
                        {
                            ChatData.Contact cont = contacts.get(j);
                            if(cont.mobileNo.equals(inContact.mobileNo)) {
                                contacts.remove(j);
                                break;
                            }
                        }

                        // Prefer the local contact entry
                        ChatData.Contact local = ChatManager.getInstance().getContactByNumber(inContact.mobileNo);
                        // The local contact object is preferred over the member record returned by
                        // getGroupContacts.
                        if(local != null) contacts.add(i, local);
                        else contacts.add(i, inContact);
                        p++;
                    }

                    if(isGroupIdEmpty())
                    {
                        // Headlines
                        ChatData.Contact headline = ChatData.Contact.createHeadline("Other contacts");
                        contacts.add(p, headline);
                    }

                    ChatData.GroupInfo info = ChatManager.getInstance().getGroupInfo(groupId);
                    if(info != null)
                    {
                        // The group's name is inserted as a headline above all rows.
                        ChatData.Contact currentCall = ChatData.Contact.createHeadline(info.groupName);
                        contacts.add(0, currentCall);
                    }
                }

                // Remove contacts that are already in the session
                ChatData.CallSession activeSession = ChatManager.getInstance().findSession(sessionId, null);
                if (activeSession != null)
                {
                    if(activeSession.participants != null) {
                        // Remove participants that have not left
                        for (int i = 0; i < activeSession.participants.size(); i++) {
                            ChatData.Participant participant = activeSession.participants.get(i);
                            for (ChatData.Contact contact : contacts) {
                                if (participant.number.equals(contact.mobileNo) && !participant.status.equals("left")) {
                                    // visually remove from view
                                    contacts.remove(contact);
                                    break;
                                }
                            }
                        }
                    }
                    if(activeSession.isConference && activeSession.isHost) {
                        for(int i=0; i<activeSession.invitees.size(); i++) {
                            String client = activeSession.invitees.get(i);
                            for (ChatData.Contact contact : contacts) {
                                if (client.equals(contact.mobileNo)) {
                                    // visually remove from view
                                    contacts.remove(contact);
                                    break;
                                }
                            }
                        }
                    }

                    // Remove the remote party if the call is not a conference
                    if(!activeSession.isConference) {
                        for (ChatData.Contact contact : contacts) {
                            if (activeSession.number.equals(contact.mobileNo)) {
                                // visually remove from view
                                contacts.remove(contact);
                                break;
                            }
                        }
                    }
                }
                break;

            case ShareContact:
                // The contact receiving the cards is hidden unless forWhat names BlastMessage. The
                // && short-circuits, so shareContact is not read in that mode.
                contacts = ChatManager.getInstance().getUniqueContacts(false);
                String name2 = MainActivity.session.getLoginId();
                for (int i = contacts.size() - 1; i >= 0; i--) {
                    ChatData.Contact cont = contacts.get(i);
                    if (cont.isHiddenFlag || cont.mobileNo.equals(name2) || ((!forWhat.equals("" + PickerType.BlastMessage)) && (cont.mobileNo.equals(shareContact.mobileNo))))
                        contacts.remove(i);
                }
                break;

            case CallTransfer:
                // Hides hidden contacts, the user and the remote party of the call being
                // transferred. With no matching session, id is null and only the first two filters
                // apply.
                ChatData.CallSession activeCall = ChatManager.getInstance().findSession(sessionId, null);
                String id = activeCall != null ? activeCall.number : null;
                contacts = ChatManager.getInstance().getUniqueContacts(false);
                name2 = MainActivity.session.getLoginId();
                for (int i = contacts.size() - 1; i >= 0; i--)  {
                    ChatData.Contact cont = contacts.get(i);
                    if(cont.isHiddenFlag || cont.mobileNo.equals(name2) || (id != null && cont.mobileNo.equals(id)))
                        contacts.remove(i);
                }
                break;

            default:
                loadAllContacts();
                break;
        }

        // True only for a forWhat of "add participant", compared case-insensitively.
        boolean _forWhatImportant = !TextUtils.isEmpty(forWhat) ? forWhat.equalsIgnoreCase("add participant") : false;

        boolean isGroupCall = (pickerType == PickerType.GroupAudioCall || pickerType == PickerType.GroupVideoCall);
        // Builds sections in place. For example, with 2 recent and 1 frequent contact: "Recent
        // chats" goes to index 0 and the recents to 1 and 2, so pos becomes 3. "Frequently
        // contacted" goes to 3 and its contact to 4, so pos becomes 5, where "Other contacts" is
        // inserted. Only contacts already present are moved; the inner loops stop at j>0, so index
        // 0 is never taken.
        if(pickerType == PickerType.FabAction || (_forWhatImportant && isGroupCall))
        {
            ArrayList<ChatData.Contact> recentContacts = new ArrayList<ChatData.Contact>();
            recentContacts.addAll(CallManager.getRecentContacts());

            ArrayList<ChatData.Contact> frequentContacts = new ArrayList<ChatData.Contact>();
            frequentContacts.addAll(CallManager.getFrequentContacts(ChatManager.getInstance().getNotices()));

            int pos = 0;
            if(recentContacts.size() != 0)
            {
                // Populate headlines
                ChatData.Contact headline = ChatData.Contact.createHeadline("Recent chats");
                contacts.add(0, headline);

                // Headlines
                for (int i = 0; i < recentContacts.size(); i++)
                {
                    ChatData.Contact rContact = recentContacts.get(i);

                    // remove from the all contacts
                    for (int j = contacts.size() - 1; j > 0; j--)
                    {
                        ChatData.Contact cont = contacts.get(j);
                        if(rContact.mobileNo.equalsIgnoreCase(cont.mobileNo)) {
                            contacts.remove(j);
                            contacts.add(i+1, rContact);
                            break;
                        }
                    }
                }

                pos = recentContacts.size()+1;
            }

            if(frequentContacts.size() != 0)
            {
                // Populate headlines
                ChatData.Contact headline = ChatData.Contact.createHeadline("Frequently contacted");
                contacts.add(pos, headline);

                // Headlines
                for (int i = 0; i < frequentContacts.size(); i++)
                {
                    ChatData.Contact rContact = frequentContacts.get(i);

                    // remove from the all contacts
                    for (int j = contacts.size() - 1; j > 0; j--)
                    {
                        ChatData.Contact cont = contacts.get(j);
                        if(rContact.mobileNo.equalsIgnoreCase(cont.mobileNo)) {
                            contacts.remove(j);
                            contacts.add(i+pos+1, rContact);
                            break;
                        }
                    }
                }

                pos += frequentContacts.size()+1;
            }

            // Populate headlines
            ChatData.Contact headline = ChatData.Contact.createHeadline("Other contacts");
            contacts.add(pos, headline);
        }
    }

    /**
     * Lists groups first, then individuals. A group with a groupId stays only when it is not
     * disabled and CallManager.containsBlockedMember returns true for it. A group without a
     * groupId goes through the individual checks instead. Hidden contacts and the user are
     * removed.
     */
    private void loadAllContacts() {
        contacts = ChatManager.getInstance().getUniqueContacts(true);

        sortMyStatusFirst();

        String name = MainActivity.session.getLoginId();
        for (int i = contacts.size() - 1; i >= 0; i--)
        {
            ChatData.Contact cont = contacts.get(i);

            if(cont.isGroup && !TextUtils.isEmpty(cont.groupId))
            {
                if(cont.groupDisabled || cont.contactDisabled || !CallManager.containsBlockedMember(cont.groupId)) {
                    contacts.remove(i);
                }
                continue;
            }

            if(cont.isHiddenFlag || cont.mobileNo.equals(name))
                contacts.remove(i);
        }
    }

    /**
     * Stable partition: every group entry, then every non-group entry, each in its original order.
     * The list is refilled in place because contacts is the object being partitioned.
     */
    private void sortMyStatusFirst() {
        if(contacts == null || contacts.size() == 0) return;

        List<ChatData.Contact> myFirstContacts = new ArrayList<ChatData.Contact>();
        for(ChatData.Contact contact : contacts) {
            if(contact.isGroup) myFirstContacts.add(contact);
        }

        for(ChatData.Contact contact : contacts) {
            if(!contact.isGroup) myFirstContacts.add(contact);
        }

        contacts.clear();
        contacts.addAll(myFirstContacts);
    }

    private boolean isGroupIdEmpty() {
        return TextUtils.isEmpty(groupId);
    }

    /**
     * Sends each selected contact as a contact card. In blast mode, extra lists target ids, where
     * a "group" prefix marks a group and is stripped with replace. Otherwise the only target is
     * shareContact's group id or number. statusOK keeps only the last send's result, so the toast
     * appears when the last card fails or nothing was selected. Always returns true.
     */
    private boolean shareContactCard() {
        if(forWhat.equals(""+PickerType.BlastMessage)) {
            String[] groupIds = TextUtils.split(extra, ",");
            for (String groupId : groupIds) {
                List<ChatData.Contact> selectedContacts = adapter.getSelectedContacts();
                boolean statusOK = false;
                for(int i=0; i<selectedContacts.size(); i++) {
                    ChatData.Contact contact = selectedContacts.get(i);
                    ShareContact shareContact = new ShareContact(contact.displayName, contact.mobileNo, false);
                    statusOK = sendMessage(groupId.startsWith("group"), groupId.replace("group", ""), ChatData.MessageType.ShareContact, MessageUtils.applyEscapedStyles(shareContact.toMessage(), false, false, false), null);
                }
                if (!statusOK) {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W116", "Unable to send. Try again later."), -1);
                }
            }

            // Blast shares leave the picker here.
            MainActivity.getInstance().goBack(TAG+"=>shareContact");
        } else {
            List<ChatData.Contact> selectedContacts = adapter.getSelectedContacts();
            String targetId = shareContact.isGroup ? shareContact.groupId : shareContact.mobileNo;
            boolean statusOK = false;
            for(int i=0; i<selectedContacts.size(); i++) {
                ChatData.Contact contact = selectedContacts.get(i);
                ShareContact shareContact = new ShareContact(contact.displayName, contact.mobileNo, false);
                // The local shareContact is the card being sent; this.shareContact is the
                // recipient chat and decides whether sendMessage treats the target as a group.
                statusOK = sendMessage(this.shareContact.isGroup, targetId, ChatData.MessageType.ShareContact, MessageUtils.applyEscapedStyles(shareContact.toMessage(), false, false, false), null);
            }
            if(!statusOK) {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W116", "Unable to send. Try again later."), -1);
            }
        }

        return true;
    }

    /**
     * Sends the whole batch through forwardFiles when any message carries a file or a sticker.
     * Otherwise every message's text goes to every selected id. With exactly one recipient and no
     * failures, that chat opens once after the loop. Always returns true.
     */
    private boolean forwardMessages()
    {
        boolean hasFiles = false;
        for(int i=0; i<pendingMessages.size(); i++)
        {
            ChatData.ChatMessage message = pendingMessages.get(i);
            if(message.fileInfo != null || message.sticker != null)
            {
                hasFiles = true;
                break;
            }
        }

        if(hasFiles)
        {
            //handle file share
            forwardFiles();
        }
        else
        {
            String toWhom = null;
            for(int i=0; i<pendingMessages.size(); i++)
            {
                ChatData.ChatMessage message = pendingMessages.get(i);
                // A quoted message is rebuilt with buildQuoteMessage so the forward keeps the
                // quote.
                String text = message.quote != null ? MessageUtils.buildQuoteMessage(message.quote) : message.message;

                StringBuffer failed = new StringBuffer();
                int failCount = 0;
                List<String> selectedIds = adapter.getSelectedIds();
                boolean isFirstIM = selectedIds.size() == 1;
                for (String id : selectedIds) {
                    boolean isGroup = id.charAt(0) != 'c';
                    id = id.substring(1);
                    if(!sendMessage(isGroup, id, ChatData.MessageType.Msg, text, null))
                    {
                        failCount++;
                        failed.append(id);
                        failed.append(", ");
                    }
                }

                // Set only once, from the first message that reaches the single recipient without
                // failure.
                if(TextUtils.isEmpty(toWhom) && isFirstIM && failCount == 0 && failed.length() == 0)
                {
                    // The video player's pending seek is reset to -1 before switching to the chat.
                    VideoPlayerView.setPendingSeek(-1);
                    String id = selectedIds.get(0);
                    boolean isGroup = id.charAt(0) != 'c';
                    id = id.substring(1);

                    if (isGroup) id = ChatManager.toGroupId(id);
                    toWhom = id;
                }

                // "Unable to send any one" when every recipient failed for this message, otherwise
                // "some" when at least one did.
                if(failCount == selectedIds.size())
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to send any one"), -1);
                }
                else if(failed.length() != 0)
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to send some of contacts"), -1);
                }
            }

            if(!TextUtils.isEmpty(toWhom))
            {
                ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(toWhom);
                MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, contact);
            }
        }

        return true;
    }

    /**
     * Handles at most AppConfig.listLimit messages, warning when more were given. For each message
     * and each recipient, stickers and plain messages are sent at once. Files over
     * MessageUtils.maxFileSize are skipped with a toast, and other files become drafts queued
     * together at the end for MediaStorage to copy. A single recipient with no failure opens that
     * chat unless My Status is expanded. Always returns true.
     */
    private boolean forwardFiles() {
        StringBuffer failed = new StringBuffer();
        int failCount = 0;
        boolean isOK = true;

        List<String> selectedIds = adapter.getSelectedIds();
        List<ChatData.MessageDraft> drafts = new ArrayList<ChatData.MessageDraft>();
        if(pendingMessages.size() > AppConfig.listLimit)
            ToastHelper.showOnMainThread(LanguageUtils.formatString("", "Files ignored, Maximum size is %s", String.valueOf(AppConfig.listLimit)), page.ordinal());

        for(int i=0; i<Math.min(pendingMessages.size(), AppConfig.listLimit); i++)
        {
            ChatData.ChatMessage message = pendingMessages.get(i);

            for(String quickId : selectedIds) {
                // The 'c' prefix means contact; any other first character is treated as a group.
                boolean isGroup = quickId.charAt(0) != 'c';
                String recipientId = quickId.substring(1);

                if(message.sticker != null)
                {
                    isOK = sendMessage(isGroup, recipientId, message.type, message.message, null);
                }
                else if(message.fileInfo != null)
                {
                    if(MediaStorage.getFileSize(message.fileInfo.path) > MessageUtils.maxFileSize) {
                        ToastHelper.showOnMainThread(LanguageUtils.formatString("", "File size is more than %s MB, Please choose another file", ""+MessageUtils.maxFileSizeMb), page.ordinal());
                        // The continue skips the failure counting below, so an oversized file is
                        // not added to failCount.
                        continue;
                    }

                    String fileName = buildFileName(message);

                    ChatData.MessageDraft draft = new ChatData.MessageDraft();
                    draft.sourcePath = message.fileInfo.path;
                    draft.destinationPath = fileName;
                    draft.kind = message.type;
                    draft.isGroup = isGroup;
                    draft.recipient = recipientId;
                    draft.text = message.message;
                    draft.forwarding = true;
                    // isLast marks the drafts built from the final message handled. For example,
                    // with 3 messages and 2 recipients, both drafts of message index 2 are
                    // flagged.
                    draft.isLast = i == Math.min(pendingMessages.size(), AppConfig.listLimit)-1;

                    drafts.add(draft);
                    // A queued draft counts as success here; no send result exists for it at this
                    // point.
                    isOK = true;
                }
                else
                {
                    isOK = sendMessage(isGroup, recipientId, message.type, message.message, null);
                }

                if(!isOK)
                {
                    failCount++;
                    failed.append(recipientId);
                    failed.append(", ");
                }
            }
        }

        // Drafts are handed over in one batch after the loops.
        if(drafts.size() != 0)
            MediaStorage.queueFileCopies(drafts);

        if(selectedIds.size() == 1 && failCount == 0 && failed.length() == 0)
        {
            VideoPlayerView.setPendingSeek(-1);
            String quickId = selectedIds.get(0);
            boolean isGroup = quickId.charAt(0) != 'c';
            String recipientId = quickId.substring(1);
            if (isGroup) recipientId = ChatManager.toGroupId(recipientId);
            ChatData.Contact foundContact = ChatManager.getInstance().getContactByNumber(recipientId);
            if(!myStatusExpanded)
                MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, foundContact);
            return true;
        }

        // The toast choice compares failures with the number of messages, not with the number of
        // sends attempted.
        if(failCount == pendingMessages.size())
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to send any one"), -1);
        else if(failed.length() != 0)
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to send some of contacts"), -1);

        return true;
    }

    /**
     * Has three paths. An empty groupId creates a group named from the selected people; a groupId
     * that decodes to a temporary name creates a group with that name; any other groupId adds the
     * selected people to that existing group. Group entries in the selection are always skipped. A
     * true result, used by sendSelection, means creation succeeded or at least one add succeeded.
     */
    private boolean addContactsToGroup()
    {
        // Add contacts for Add Contact To Group
        List<String> selectedIds = adapter.getSelectedIds();
        if(TextUtils.isEmpty(groupId)) // Create New Group
        {
            // The name joins display names, or numbers for unknown contacts, with ", ".
            StringBuffer groupName = new StringBuffer();
            List<String> unselectedIds = new ArrayList<String>();
            for (String quickId : selectedIds) {
                // don't add group contacts
                boolean isContact = quickId.charAt(0) == 'c';
                if (!isContact) continue;

                // remove the type prefix
                String recipientId = quickId.substring(1);
                unselectedIds.add(recipientId);
                ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(recipientId);
                if (groupName.length() != 0) groupName.append(", ");
                groupName.append(contact != null ? contact.displayName : recipientId);
            }

            // Max of 64 character is allowed for a group name
            int length = groupName.length();
            // Truncates to 64 characters; a 70-character name loses characters 64 to 69.
            if (length > 64) groupName.delete(64, length);
            // A true result from CallManager.hasActiveCall for the name is reported as a name
            // already in use, and nothing is created.
            if(CallManager.hasActiveCall(groupName.toString())){
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Group name is already exists,Please give another name"), page.ordinal());
                return false;
            }
            boolean isCreated = CallManager.createGroup(groupName.toString(), unselectedIds);
            if(!isCreated) ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
            return isCreated;
        }
        else
        {
            String groupName = AppUtils.decodeTempName(groupId);
            if(!TextUtils.isEmpty(groupName)) // Create group with members
            {
                List<String> members = new ArrayList<String>();
                for(String quickId : selectedIds) {
                    if(quickId.charAt(0) != 'c') continue;
                    members.add(quickId.substring(1));
                }
                if(CallManager.hasActiveCall(groupName)){
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Group name is already exists,Please give another name"), page.ordinal());
                    return false;
                }
                boolean isCreated = CallManager.createGroup(groupName, members);
                if(!isCreated) ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
                return isCreated;
            }

            // Add contacts to an existing group
            if(!TextUtils.isEmpty(groupId))
            {
                ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(ChatManager.toGroupId(groupId));
                // The group profile opens before the adds are attempted.
                if(contact != null) MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);

                StringBuffer failed = new StringBuffer();
                int success = 0;

                // Add/Invite contacts to group
                for (String quickId : selectedIds) {
                    boolean isContact = quickId.charAt(0) == 'c';
                    if(!isContact) continue;

                    String recipientId = quickId.substring(1);
                    MOCA_STATUS_CODE status;

                    ChatData.Contact foundContact = ChatManager.getInstance().getContactByNumber(recipientId);
                    if (foundContact != null) {
                        // A known contact is added with its display name, type and label; an
                        // unknown number uses itself as the name with type "Mobile" and an empty
                        // label.
                        status = Moca.instance().addContactToGroup(groupId, recipientId, foundContact.displayName, foundContact.type, foundContact.label);
                    } else {
                        status = Moca.instance().addContactToGroup(groupId, recipientId, recipientId, "Mobile", "");
                    }

                    if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        success++;
                    }
                    else
                    {
                        if (failed.length() != 0) failed.append(", ");
                        failed.append(foundContact != null ? foundContact.displayName : recipientId);
                    }
                }

                if(failed.length() != 0)
                {

                    ToastHelper.showOnMainThread(LanguageUtils.formatString("", "Unable to add '%s' to group. Try again later", failed.toString()), page.ordinal());
                }

                // Success means at least one add returned MOCA_STATUS_OK; any failures are named
                // together in one toast.
                return success == 0 ? false : true;
            }
            else
            {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
                MainActivity.getInstance().goBack(TAG+"=>addContactToGroup");
                return false;
            }
        }
    }

    /**
     * Collects the selected contacts, leaving out groups and the user's own address. It does
     * nothing when CallStateListener.isCallActive(true) is true. Without a session it starts a new
     * group call. For a one-to-one session it converts the call with p2pConvert. For a conference
     * it adds the invitees through the SDK and returns true only on MOCA_STATUS_OK. Every other
     * path returns false, so sendSelection does not navigate.
     */
    private boolean addParticipantsToCall() {
        if(CallStateListener.isCallActive(true)) return false;

        List<String> selectedIds = adapter.getSelectedIds();

        List<String> invitees = new ArrayList<String>();
        for(String quickId : selectedIds)
        {
            //filter contacts
            boolean isContact = quickId.charAt(0) == 'c';
            if(!isContact) continue;

            String recipientId = quickId.substring(1);
            if(MainActivity.isOwnAddress(recipientId)) continue;

            invitees.add(recipientId);
        }

        if(TextUtils.isEmpty(sessionId)) {
            CallManager.startGroupCall(groupId, invitees, isVideo);
            return false;
        }

        // Add/Invite contacts to call
        ChatData.CallSession call = ChatManager.getInstance().findSession(sessionId, sessionId);
        if (call != null)
        {
            if(!call.isConference)
            {
                CallManager.p2pConvert(sessionId, invitees, isVideo);
                return false;
            }

            MOCA_STATUS_CODE status = Moca.instance().conferenceAddParticipants(sessionId, invitees);
            // The invitees are recorded on the local session whatever status the SDK returned.
            call.startConference(call.conferenceId, invitees);

            return status == MOCA_STATUS_CODE.MOCA_STATUS_OK ? true : false;
        }

        return false;
    }

    /**
     * Static so that dismissDialog, called from onPause, can close a dialog that is still showing.
     */
    private static AlertDialog confirmDialog;
    /**
     * Discard sets pickerType to None before calling onBackPressed, so handleBackPressed takes no
     * type-specific branch and the back press goes through. Cancel only closes the dialog and
     * keeps the edits.
     */
    private void showDiscardDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setMessage(LanguageUtils.passThrough("", "Discard changes?"))
                .setPositiveButton(LanguageUtils.passThrough("", "Discard"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        pickerType = PickerType.None;
                        MainActivity.getInstance().onBackPressed();
                    }
                })
                .setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        confirmDialog = builder.create();
        confirmDialog.show();
    }

    private void dismissDialog()
    {
        // Only a dialog that exists and is showing is dismissed.
        if(confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
    }

    // Returns true when the back press has been handled here
    public boolean handleBackPressed()
    {
        // A meeting picker always returns to the meeting screen with the meeting object. Changes
        // reach the participants only through addToMeeting when OK is pressed.
        if(pickerType == PickerType.CreateMeeting)
        {
            MainActivity.getInstance().showScreen(ChatData.Screen.CreateMeeting, meeting);
            return true;
        }

        if(pickerType == PickerType.GalleryForward)
        {
            // A gallery share is abandoned by clearing the pending share; false lets the default
            // back handling continue.
            ChatManager.clearPendingShare();
        }
        else if(pickerType == PickerType.MyStatusPrivacyContact)
        {
            if(privacy.equalsIgnoreCase(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name()))
            {
                // Only the sizes of the saved and current lists are compared. The saved list is
                // ChatData.selectedContacts for EXCLUDE_SELECTED_CONTACTS and
                // ChatData.selectedGroups otherwise.
                if(ChatData.selectedContacts.size() != adapter.getSelectedContacts().size())
                {
                    showDiscardDialog();
                    return true;
                }
            }
            else if(ChatData.selectedGroups.size() != adapter.getSelectedContacts().size())
            {
                showDiscardDialog();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onFlashEnd(View flashView) {
        switch (flashView.getId())
        {
            case R.id.cpfIbOK:
            case R.id.cpfBtnOK:
                sendSelection();
                break;
        }
    }

    /**
     * Picks the mode from the argument's runtime class. A map with type "mystatus" only sets
     * privacy and returns, leaving the other fields as they were. A map without "type" throws on
     * equalsIgnoreCase, and the empty catch leaves the fields unchanged. Arguments of any other
     * class change nothing.
     */
    public void setPickerArguments(Object args) {

        try
        {
            if(args instanceof HashMap)
            {
                HashMap map = (HashMap) args;

                String type = (String) map.get("type");
                if(type.equalsIgnoreCase("mystatus"))
                {
                    privacy = (String) map.get("privacy");
                    pickerType = PickerType.MyStatusPrivacyContact;
                    return;
                }
                else
                    pickerType = PickerType.parse(type);

                groupId = (String)map.get("gid");
                sessionId = (String)map.get("sessionid");
                forWhat = (String) map.get("forwhat");
                extra = (String) map.get("extra");
                // Used by refreshList to preselect the current call-forward target when extra is
                // empty.
                forwardTo = (String) map.get("forwardto");

                if(forWhat == null) forWhat = "";
                if(extra == null) extra = "";
            }
            else if(args instanceof ArrayList)
            {
                pickerType = PickerType.ChatForward;
                pendingMessages = (ArrayList) args ;

                // An empty list keeps ChatForward. Otherwise the first message's id decides
                // whether this is a blast.
                if(pendingMessages.size() == 0) return;
                ChatData.ChatMessage item = pendingMessages.get(0);
                PickerType type = PickerType.parse(item.id);
                if(type == PickerType.BlastMessage)
                    pickerType = PickerType.BlastMessage;
            }
            else if(args instanceof ShareContact[])
            {
                pickerType = PickerType.ShareFromContact;
                contactsToShare = (ShareContact[]) args;
            }
            else if(args instanceof ChatData.AttachmentItem)
            {
                pickerType = PickerType.GalleryForward;
                galleryItem = (ChatData.AttachmentItem) args;
            }
            else if(args instanceof ChatData.Contact)
            {
                pickerType = PickerType.ShareContact;
                shareContact = (ChatData.Contact) args;
            }
            else if(args instanceof ChatData.Meeting)
            {
                pickerType = PickerType.CreateMeeting;
                meeting = (ChatData.Meeting) args;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fills the adapter. "search" and "onPause" reuse the loaded contacts, and every other value
     * reloads them. An existing selection, or a param of "presence", "search" or "onPause", keeps
     * the current selection. Otherwise the starting selection comes from the call forward
     * settings, the meeting's participants or the saved privacy list. Finally the empty-state view
     * is shown when populate returns 0.
     */
    public void refreshList(String param)
    {
        if (adapter == null)
        {
            adapter = new ContactsAdapter(getActivity());
            listView.setAdapter(adapter);
        }

        boolean mustReload = true;

        if(param.equals("search") || param.equals("onPause")) mustReload = false;

        if(mustReload)
            loadContacts();

        int count = -1;

        // checkSelection must be false here because the list passed in is the adapter's own
        // selectedContacts; true would clear it before it was read.
        if(adapter.getSelectedContacts().size() > 0 || param.equals("presence") || param.equals("search") || param.equals("onPause"))
            count = adapter.populate(adapter.selectedContacts, contacts, false);
        else if(pickerType == PickerType.CallForwardTo || pickerType == PickerType.CallForwardExclusion) {
            if (!TextUtils.isEmpty(extra)) {
                // extra holds comma-separated numbers; numbers without a local contact are
                // skipped. forwardTo is used only when extra is empty.
                adapter.selectedContacts.clear();
                String[] contactsNumbers = TextUtils.split(extra, ",");
                for (String number : contactsNumbers) {
                    ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(number);
                    if (contact != null) {
                        adapter.selectedContacts.add(contact);
                    }
                }
            } else if(!TextUtils.isEmpty(forwardTo)) {
                ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(forwardTo);
                if (contact != null) {
                    adapter.selectedContacts.add(contact);
                }
            }
            count = adapter.populate(adapter.selectedContacts, contacts, false);
        }
        else
        {
            if(meeting != null && meeting.participants.size() > 0) {
                // The local list holds the selected participants, so the candidate rows are read
                // through this.contacts.
                List<ChatData.Contact> contacts = new ArrayList<ChatData.Contact>();
                for(String number : meeting.participants) {
                    if(number.charAt(0) == 'c') number = number.substring(1);
                    ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(number);
                    if(contact == null) continue;
                    contacts.add(contact);
                }
                count = adapter.populate(contacts, this.contacts, true);
            }
            else {
                // A preselection applies only to MyStatusPrivacyContact with a privacy type set
                // and a non-empty saved list. That is ChatData.selectedContacts for
                // EXCLUDE_SELECTED_CONTACTS and ChatData.selectedGroups otherwise; in every other
                // case the selection starts empty.
                boolean b = pickerType == PickerType.MyStatusPrivacyContact && !TextUtils.isEmpty(privacy);
                boolean nothing;
                if(b)
                    nothing = privacy.equalsIgnoreCase(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name()) ?
                            ChatData.selectedContacts.size() == 0 : ChatData.selectedGroups.size() == 0;
                else
                    nothing = true;
                count = adapter.populate(nothing ? null : PrivacySettings.contactsFromIds(privacy), this.contacts, true);

                // A group call for a group with no rows left to pick runs sendSelection at once
                // with the empty selection.
                if((pickerType == PickerType.GroupAudioCall || pickerType == PickerType.GroupVideoCall)
                        && !TextUtils.isEmpty(groupId) && count == 0) {
                    sendSelection();
                }
            }
        }

        noContactsView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAnimationEvent(String eventType, View view) {
        if(eventType.equals("end"))
            onFlashEnd(view);
    }

    /**
     * Holds the rows shown in the list. visibleContacts and avatars are filled together in
     * populate, so avatars.get(i) in getView belongs to row i. selectedIds holds prefixed keys and
     * selectedContacts holds the matching Contact objects, and toggleSelection updates both
     * together.
     */
    private class ContactsAdapter extends BaseAdapter
    {
        private class ContactViewHolder
        {
            private RelativeLayout root;
            private RelativeLayout photoLayout;
            private ImageView photo;
            private TextView displayName;
            private TextView mobileNumber;
            private TextView initial;
            private ImageView selection;
            private ImageView fedIndicator;
            private ImageView blocked;
            private View presence;
        }

        /**
         * Requested avatar size, read from the buddy profile icon dimension.
         */
        private final float iconSize;
        private LayoutInflater inflater;

        /**
         * Keys are "c"+mobileNo or "g"+groupId; sendSelection and the send helpers branch on that
         * first character.
         */
        private List<String> selectedIds = new ArrayList<String>();
        private List<ChatData.Contact> selectedContacts = new ArrayList<ChatData.Contact>();
        private List<ChatData.Contact> visibleContacts = new ArrayList<ChatData.Contact>();
        private List<ImageRequest> avatars = new ArrayList<ImageRequest>();

        private ContactsAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Requests an avatar keyed by mobileNo and groupId. Groups get the group placeholder and
         * only their photo URI; contacts get their photo and download paths plus initials for the
         * text fallback.
         */
        private void bindAvatar(int position, ChatData.Contact item)
        {
            // The position given to the request is the index in the source list, which can differ
            // from the row index once entries are skipped.
            ImageRequest avatar = new ImageRequest(item.mobileNo + "_" + item.groupId, position, -1);
            avatar.setSizeF(iconSize, iconSize);
            if (item.isGroup) {
                avatar.setPlaceholder(R.drawable.group);
                avatar.setPath(item.photoUri, null);
            } else {
                avatar.setPath(item.photoUri, item.downloadPath);
                avatar.setText(ChatData.getInitials(item.displayName));
            }
            avatars.add(avatar);
        }

        /**
         * Rebuilds the visible rows and returns their count. selectedIds is rebuilt from the given
         * selectedContacts, which also replace the adapter's list when checkSelection is true. The
         * user's own address is always skipped, headlines are dropped while searching, and groups
         * are dropped in MyStatusPrivacyContact mode. With a null or empty contacts list nothing
         * is visible and selectedIds stays empty.
         */
        int populate(List<ChatData.Contact> selectedContacts, List<ChatData.Contact> contacts, boolean checkSelection)
        {
            boolean b1 = pickerType == PickerType.MyStatusPrivacyContact;

            visibleContacts.clear();
            avatars.clear();
            selectedIds.clear();
            if(checkSelection) this.selectedContacts.clear();

            if(contacts != null && contacts.size() != 0)
            {
                if(selectedContacts != null && selectedContacts.size() != 0)
                {
                    for (ChatData.Contact contact : selectedContacts) {
                        String key = contact.isGroup ? contact.groupId : contact.mobileNo;
                        selectedIds.add((contact.isGroup ? "g" : "c" ) + key  );

                        // if contains needs select them visually
                        if(checkSelection) this.selectedContacts.add(contact);
                    }
                }

                // Matching rows have their fields normalized and their subtitle set; non-matching
                // rows are left out.
                if(searchActive)
                {
                    for (int i = 0; i < contacts.size(); i++) {
                        ChatData.Contact contact = contacts.get(i);
                        // hide own contact and headlines
                        if (MainActivity.isOwnAddress(contact.mobileNo) || !TextUtils.isEmpty(contact.headline))
                            continue;

                        if (contact.matches(searchQuery, true)) {
                            contact.normalizeFields();

                            if (contact.isGroup) {
                                ChatData.GroupInfo info = ChatManager.getInstance().getGroupInfo(contact.groupId);
                                if (info != null)
                                    contact.subtitle = info.subtitle;
                            } else
                                contact.subtitle = contact.isBlocked ? "<i>"+LanguageUtils.passThrough("", "Blocked, Tap to unblock")+"</i>" : contact.mobileNo;

                            if(b1 && contact.isGroup) continue;

                            bindAvatar(i, contact);
                            visibleContacts.add(contact);
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < contacts.size(); i++)
                    {
                        ChatData.Contact contact = contacts.get(i);
                        if(MainActivity.isOwnAddress(contact.mobileNo)) continue;

                        // Headline rows get no subtitle or normalisation but still take a row and
                        // an avatar slot.
                        if(TextUtils.isEmpty(contact.headline)) {
                            contact.normalizeFields();
                            if (contact.isGroup) {
                                ChatData.GroupInfo info = ChatManager.getInstance().getGroupInfo(contact.groupId);
                                if (info != null)
                                    contact.subtitle = info.subtitle;
                            } else
                                contact.subtitle = contact.isBlocked ? "<i>"+LanguageUtils.passThrough("", "Blocked, Tap to unblock") + "</i>" : contact.mobileNo;
                        }

                        if(b1 && contact.isGroup) continue;

                        bindAvatar(i, contact);
                        visibleContacts.add(contact);
                    }
                }
            }

            notifyDataSetChanged();

            return visibleContacts.size();
        }

        public ChatData.Contact getContact(int i)
        {
            return visibleContacts.get(i);
        }

        public List<ChatData.Contact> getSelectedContacts()
        {
            return selectedContacts;
        }

        public List<String> getSelectedIds()
        {
            return selectedIds;
        }

        /**
         * Ignores headlines. A blocked contact, outside ShareContact mode, opens the unblock
         * dialog and leaves the selection unchanged. With maxSelection 1 a tap replaces the
         * current choice, so tapping the same contact again keeps it selected; that path acts at
         * once for FabAction and returns before updateButtons. Otherwise a tap toggles membership,
         * subject to the cap.
         */
        void toggleSelection(int i) {
            ChatData.Contact contact = getContact(i);
            if(pickerType != PickerType.ShareContact && contact.isBlocked)
            {
                String _feature = LanguageUtils.formatString("", "Unblock %s to do any action", contact.displayName);
                String _unblock = LanguageUtils.passThrough("V146", "UNBLOCK");
                String _cancel = LanguageUtils.passThrough("D22", "CANCEL");
                CallManager.showUnblockDialog(MainActivity.getInstance(), LanguageUtils.passThrough("", "Blocked"), _feature, _unblock, _cancel, contact.mobileNo);
                return;
            }

            if(!TextUtils.isEmpty(contact.headline)) return;

            String key = contact.isGroup ? contact.groupId : contact.mobileNo;
            key = ((contact.isGroup ? "g" : "c" ) ) + key;

            if(maxSelection == 1)
            {
                if (selectedIds.size() == 1)
                {
                    selectedIds.clear(); // remove the already selected
                    selectedContacts.clear(); // remove the already selected
                }

                selectedIds.add(key);
                selectedContacts.add(contact);

                if(pickerType == PickerType.FabAction) {
                    forwardFab();
                    return ;
                }

                // The single-choice path shows the image OK button directly because it returns
                // before updateButtons runs.
                okImageButton.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
                return;
            }

            if(selectedIds.contains(key))
            {
                selectedIds.remove(key);
                selectedContacts.remove(contact);
            }
            else
            {
                // -1 means no limit.
                if(maxSelection == -1)
                {
                    selectedIds.add(key);
                    selectedContacts.add(contact);
                }
                else
                {
                    if (selectedIds.size() < maxSelection)
                    {
                        selectedIds.add(key);
                        selectedContacts.add(contact);

                        // The toast fires when the cap is reached. With maxSelection 64, picking
                        // the 64th contact adds it and warns; a 65th is refused with the same
                        // toast.
                        if(maxSelection > 1 && selectedIds.size() == maxSelection)
                        {
                            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W96", "Maximum parties reached."), page.ordinal());
                        }
                    }
                    else
                    {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W96", "Maximum parties reached."), page.ordinal());
                    }
                }
            }

            if(pickerType == PickerType.ShareContact)
            {
                String title = LanguageUtils.passThrough("V260", "Pick contact(s) to share");
                // Rewrites the header so ShareContact shows the running count, for example "3
                // selected".
                String subTitle = selectedIds.size() + LanguageUtils.passThrough("", " selected");
                MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, title, subTitle);
            }

            updateButtons(selectedIds);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visibleContacts.size();
        }

        @Override
        public Object getItem(int i) {
            return getContact(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses a recycled row through its holder. Headline rows show only bold text on the title
         * colour and return early. Regular rows restore typeface, colour and visibility, since the
         * recycled view may have been a headline. A row's tick shows when its prefixed key is in
         * selectedIds and the contact is not listed as unselectable.
         */
        @Override
        public View getView(int i, View v, ViewGroup vg) {
            ContactViewHolder holder;

            if (v == null) {
                v = inflater.inflate(R.layout.contacts_picker_item, vg, false);

                holder = new ContactViewHolder();

                holder.root = (RelativeLayout)v.findViewById(R.id.cpiRlRoot);
                holder.photoLayout = (RelativeLayout)v.findViewById(R.id.cpiRlPhoto);
                holder.photo = (ImageView) v.findViewById(R.id.cpiIvPhoto);
                holder.presence = v.findViewById(R.id.cpiVBuddyPresence);
                holder.blocked = (ImageView)v.findViewById(R.id.cpiIvBlocked);
                holder.displayName = (TextView) v.findViewById(R.id.cpiTvDisplayName);
                holder.initial = (TextView) v.findViewById(R.id.cpiTvChar);
                holder.mobileNumber = (TextView) v.findViewById(R.id.cpiTvMobileNumber);
                holder.selection  = (ImageView)v.findViewById(R.id.cpiIvSelection);
                holder.fedIndicator  = (ImageView)v.findViewById(R.id.cpiIvFedIndicator);

                holder.photo.setClipToOutline(true);
                holder.initial.setClipToOutline(true);

                v.setTag(holder);
            } else {
                holder = (ContactViewHolder) v.getTag();
            }

            ChatData.Contact item = getContact(i);

            if(!TextUtils.isEmpty(item.headline)) {
                holder.displayName.setText(item.headline);
                holder.displayName.setTypeface(null, Typeface.BOLD);
                holder.displayName.setTextColor(MainActivity.getToolbarColor());
                holder.root.setBackgroundColor(getResources().getColor(R.color.contact_picker_title));
                holder.photoLayout.setVisibility(View.GONE);
                holder.mobileNumber.setVisibility(View.GONE);
                holder.selection.setVisibility(View.GONE);
                holder.fedIndicator.setVisibility(View.GONE);
                return v;
            }

            holder.displayName.setText(item.displayName);
            holder.displayName.setTypeface(null, Typeface.NORMAL);
            holder.root.setBackgroundColor(getResources().getColor(R.color.white));
            holder.displayName.setTextColor(Color.BLACK);

            AppUtils.setPresenceIndicator(!item.isGroup, item.isContactVisible(), holder.presence, item.presence);
            holder.mobileNumber.setText(Html.fromHtml(item.subtitle));
            holder.mobileNumber.setVisibility(item.isGroup ? View.GONE : View.VISIBLE);
            holder.photoLayout.setVisibility(View.VISIBLE);

            // A fixed icon resource takes priority over the loaded avatar.
            if (item.iconRes != -1) {
                holder.photo.setImageResource(item.iconRes);
            } else {
                MainActivity.imageLoader.display(holder.photo, holder.initial, avatars.get(i));
            }

            holder.fedIndicator.setVisibility(item.isExternal ? View.VISIBLE : View.GONE);
            holder.blocked.setVisibility(item.isBlocked ? View.VISIBLE : View.GONE);

            boolean imageVisible = !(!item.isGroup && unselectableIds.contains("c" + item.mobileNo))
                    && ((item.isGroup && selectedIds.contains("g" + item.groupId)) || (!item.isGroup && selectedIds.contains("c" + item.mobileNo)));
            holder.selection.setVisibility(imageVisible ? View.VISIBLE : View.INVISIBLE);

            holder.root.setBackgroundColor(MainActivity.getPageBackgroundColor());
            // Blocked contacts are dimmed to 30% opacity except in ShareContact mode, where they
            // can be picked.
            holder.root.setAlpha(pickerType != PickerType.ShareContact && item.isBlocked ? 0.3f : 1f);

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            ChatData.Contact item = getContact(position);
            return item.isGroup || !(unselectableIds.contains("c" + item.mobileNo));
        }
    }

}
