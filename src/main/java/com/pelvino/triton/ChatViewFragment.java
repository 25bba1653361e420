package com.pelvino.triton;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FilePathResolver;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.RecyclerTouchListener;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ShareContact;
import com.pelvino.triton.apputils.ShareLocation;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.camera2.VideoRecorderDialog;
import com.pelvino.triton.dialogs.AudioRecorderDialog;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.drawing.PredefinedTextPanel;
import com.pelvino.triton.drawing.Sticker;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The conversation page: the messages of one chat (a contact or a group) in a MessageAdapter list,
 * an input box and a send button. A list of contacts (blast message) sends each text to every one
 * of them. Attachments are picked with request codes 1100-1103, which MainActivity hands back
 * through handleSelectedUris; the camera (PictureDialog), the video and audio recorders, shared
 * contacts and predefined texts are offered from the same menu (1105-1109).
 */
public class ChatViewFragment extends PageFragment {
    /**
     * Set in onAttach and never cleared, like the other pages; isChatOpen tells whether it is shown.
     */
    private static ChatViewFragment instance;

    private ChatData.Contact contact = null;
    private List<ChatData.Contact> recipients = null;
    private String chatKey = "";

    private RecyclerView listView;
    private MessageAdapter adapter = null;
    private EditText inputText;
    private ImageView sendButton;

    private ActionMode actionMode = null;
    private PopupMenu2 attachMenu = null;
    private int pendingPickCode = -1;
    private boolean inputEnabled = true;

    // the message a reply answers and the message of ours being edited, until sent
    private ChatData.ChatMessage replyTo = null;
    private ChatData.ChatMessage editing = null;
    private BuddyAutoCompleteAdapter mentionAdapter = null;
    private PredefinedTextPanel predefinedPanel = null;

    public ChatViewFragment() {
        page = ChatData.Screen.ChatView;
    }

    public static ChatViewFragment getInstance() {
        return instance;
    }

    public static boolean isChatOpen() {
        return instance != null && instance.isActivePage();
    }

    /**
     * True while the open chat is the one of this number, or of this group when groupId is set.
     */
    public static boolean isSameChat(String number, String groupId) {
        if (!isChatOpen()) return false;
        return TextUtils.equals(instance.chatKey, ChatManager.getInstance().getChatKey(number, groupId));
    }

    /**
     * The messages of a chat changed. With both ids null the open chat is reloaded whichever it is;
     * reload also redraws the header.
     */
    public static void onPresenceChanged(boolean reload, String groupId, String number) {
        if (!isChatOpen()) return;
        if ((groupId == null && number == null) || isSameChat(number, groupId)) {
            if (reload) instance.refreshContactInfo();
            instance.refreshListView(true);
        }
    }

    public static void refreshPresence() {
        if (isChatOpen()) instance.refreshContactInfo();
    }

    /**
     * Transfer progress of a file message, shown on its row in the open chat.
     */
    public static void updateProgress(String messageId, long done, long total) {
        if (isChatOpen()) instance.adapter.updateProgress(messageId, done, total, instance.listView);
    }

    /**
     * A message we send, as it is kept until the engine reports on it. The text decides the kind
     * first: a sticker, a location or a shared contact wins over the given type.
     */
    public static ChatData.ChatMessage buildMessage(ChatData.Contact contact, String messageId, String text,
            ChatData.MessageType type, ChatData.FileInfo fileInfo, ChatData.ReplyInfo reply) {
        ChatData.ChatMessage message = new ChatData.ChatMessage();
        message.id = messageId;
        message.text = text;
        message.message = text;

        if ((message.sticker = Sticker.fromPath(text)) != null)
            message.type = ChatData.MessageType.Sticker;
        else if ((message.location = ShareLocation.fromMessage(text)) != null)
            message.type = ChatData.MessageType.ShareLocation;
        else if ((message.contact = ShareContact.fromMessage(text)) != null)
            message.type = ChatData.MessageType.ShareContact;
        else {
            message.type = type;
            if (type == ChatData.MessageType.Msg) message.quote = MessageUtils.parseQuote(text);
        }

        message.applyContact(contact);
        if (contact != null) {
            message.isGroup = contact.isGroup;
            message.gid = contact.groupId;
        }
        message.isMine = true;
        message.time = System.currentTimeMillis();
        message.messageStatus = ChatData.MessageStatus.Sending;
        message.fileInfo = fileInfo;
        message.reply = reply;
        return message;
    }

    /**
     * A contact opens its chat; a list of contacts opens a blast message to all of them.
     */
    @SuppressWarnings("unchecked")
    public void setContact(Object data) {
        if (data instanceof ChatData.Contact) {
            contact = (ChatData.Contact) data;
            recipients = null;
        } else if (data instanceof List) {
            recipients = (List<ChatData.Contact>) data;
            contact = ChatData.Contact.blastContact();
        }
        if (contact != null) {
            chatKey = ChatManager.getInstance().getChatKey(contact.mobileNo, contact.groupId);
        }
    }

    private boolean isBlast() {
        return recipients != null;
    }

    /**
     * Back closes the selection first; otherwise the page does not consume it.
     */
    public boolean handleBackPressed() {
        if (actionMode != null) {
            closeActionMode();
            return true;
        }
        return false;
    }

    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Header: the chat's picture or initials, its name, and its presence as subtitle.
     */
    public void refreshContactInfo() {
        if (contact == null || MainActivity.getInstance() == null) return;

        if (!isBlast()) {
            ChatData.Contact known = ChatManager.getInstance().getContactByNumber(contact.mobileNo);
            if (known != null) contact = known;
        }

        MainActivity main = MainActivity.getInstance();
        main.setCurrentContact(contact);

        ChatData.GroupFlagHolder chat = ChatManager.getInstance().findChat(chatKey);
        String presence = chat != null && chat.typing ? LanguageUtils.passThrough("", "typing...")
                : contact.isGroup || isBlast() || TextUtils.isEmpty(contact.presence) ? ""
                : ChatManager.getInstance().getPresenceText(contact.presence);
        main.setHeader(contact.displayName, presence);
        main.updateHeader(contact.isGroup ? R.drawable.group : R.drawable.no_buddy_large,
                contact.downloadPath, contact.photoUri, contact.isGroup, contact.displayName, contact.presence);
    }

    /**
     * With reload the messages are read again from the chat; otherwise the rows are only redrawn.
     */
    public void refreshListView(boolean reload) {
        if (adapter == null) return;
        if (!reload) {
            adapter.refresh();
            return;
        }

        List<ChatData.ChatMessage> messages = new ArrayList<>();
        List<String> unreadIds = new ArrayList<>();
        ChatData.GroupFlagHolder chat = ChatManager.getInstance().findChat(chatKey);
        if (chat != null) {
            messages.addAll(chat.messages);
            for (ChatData.ChatMessage message : messages) {
                if (!message.isMine && !message.isRead) unreadIds.add(message.id);
            }
        }

        int count = adapter.setData(0, messages, unreadIds, false, null, true);
        if (count > 0) listView.scrollToPosition(count - 1);

        markRead(messages, unreadIds);
    }

    /**
     * Received messages are marked read once they are shown: texts and files in separate calls.
     */
    private void markRead(List<ChatData.ChatMessage> messages, List<String> unreadIds) {
        if (unreadIds.size() == 0 || isBlast()) return;

        List<String> textIds = new ArrayList<>();
        List<String> fileIds = new ArrayList<>();
        for (ChatData.ChatMessage message : messages) {
            if (!unreadIds.contains(message.id)) continue;
            message.isRead = true;
            if (message.isFileType()) fileIds.add(message.id);
            else textIds.add(message.id);
        }

        Moca moca = Moca.instance();
        if (contact.isGroup) {
            if (textIds.size() != 0) moca.markGroupIMsAsRead(false, contact.groupId, textIds);
            if (fileIds.size() != 0) moca.markGroupIMsAsRead(true, contact.groupId, fileIds);
        } else {
            if (textIds.size() != 0) moca.markIMsAsRead(false, contact.mobileNo, textIds);
            if (fileIds.size() != 0) moca.markIMsAsRead(true, contact.mobileNo, fileIds);
        }
    }

    /**
     * A group that was deleted or left takes no more messages.
     */
    public void updateInputState(boolean enabled) {
        inputEnabled = enabled;
        if (inputText == null) return;
        inputText.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        inputText.setHint(enabled ? LanguageUtils.passThrough("", "Type a message")
                : LanguageUtils.passThrough("", "You can't send messages to this group"));
        MainActivity.getInstance().invalidateOptionsMenu();
    }

    public void scrollToMessage(String messageId) {
        if (adapter == null || TextUtils.isEmpty(messageId)) return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ChatData.ChatMessage message = adapter.getMessage(i);
            if (message != null && messageId.equals(message.id)) {
                listView.scrollToPosition(i);
                return;
            }
        }
    }

    /**
     * In-chat search: next steps toward the newest match, otherwise toward the oldest.
     */
    public void setSearchQuery(boolean search, String query, boolean next) {
        if (adapter != null) adapter.searchMessages(search, query, next, listView);
    }

    /**
     * A tap on a row: toggles it while selecting, otherwise opens what the message holds.
     */
    public void onMessageClick(int position) {
        ChatData.ChatMessage message = adapter.getMessage(position);
        if (message == null) return;

        if (actionMode != null) {
            toggleSelection(message);
            return;
        }

        if (message.location != null) {
            MainActivity.getInstance().showScreen(ChatData.Screen.GeoMapView, message.location);
            return;
        }

        switch (message.type) {
            case ClubbedFt:
                MainActivity.getInstance().showScreen(ChatData.Screen.ClubbedImages, message);
                break;
            case FtImage:
            case FtVideo:
            case FtAudio:
            case FtFile:
                if (message.fileInfo == null) return;
                if (!MediaStorage.isReadableFile(message.fileInfo.path)) {
                    Moca.instance().downloadFile(message.id);
                    return;
                }
                if (message.type == ChatData.MessageType.FtFile) {
                    AppUtils.openFile(getActivity(), message.fileInfo.path);
                    return;
                }
                ChatData.ShareItem share = new ChatData.ShareItem();
                share.id = message.id;
                share.name = message.fileInfo.name;
                share.path = message.fileInfo.path;
                share.caption = message.text;
                share.isOwn = message.isMine;
                share.type = message.type == ChatData.MessageType.FtImage ? ChatData.ShareType.Image
                        : message.type == ChatData.MessageType.FtVideo ? ChatData.ShareType.Video : ChatData.ShareType.Audio;
                MainActivity.getInstance().showScreen(ChatData.Screen.MediaViewer, share);
                break;
            default:
                break;
        }
    }

    /**
     * Sends to the chat, or to every recipient of a blast message, and keeps each sent message in
     * ChatManager. A non-empty path sends that file, otherwise the text. Returns the failures.
     */
    private int send(String text, String path) {
        int failCount = 0;
        ChatData.ChatMessage shown = null;
        for (ChatData.Contact target : isBlast() ? recipients : Collections.singletonList(contact)) {
            StringBuffer messageId = new StringBuffer();
            MOCA_STATUS_CODE status;
            if (!TextUtils.isEmpty(path)) {
                status = target.isGroup
                        ? Moca.instance().sendFileToGroup(target.groupId, messageId, path, null)
                        : Moca.instance().sendFileToContact(target.mobileNo, messageId, path, null);
            } else {
                String body = replyTo != null ? MessageUtils.buildReplyXml(null, replyTo, text) : text;
                status = target.isGroup
                        ? Moca.instance().sendGroupIM(body, target.groupId, null, messageId)
                        : Moca.instance().sendIM(body, target.mobileNo, null, messageId);
            }
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                failCount++;
                continue;
            }
            ChatData.ChatMessage message = TextUtils.isEmpty(path)
                    ? buildMessage(target, messageId.toString(), text, ChatData.MessageType.Msg, null,
                            replyTo != null ? new ChatData.ReplyInfo(text, replyTo, target) : null)
                    : buildMessage(target, messageId.toString(), "", ChatData.FileInfo.typeFromMime(path),
                            new ChatData.FileInfo(true, path), null);
            ChatManager.getInstance().addMessage(message, false);
            if (shown == null) shown = message;
        }

        // A blast message has no chat of its own: what was sent is shown once in this list.
        if (isBlast()) {
            if (shown != null) adapter.addMessage(shown);
        } else {
            refreshListView(true);
        }
        if (failCount != 0) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W116", "Unable to send. Try again later."), page.ordinal());
        }
        return failCount;
    }

    private void sendTypedText() {
        String text = inputText.getText().toString().trim();
        if (text.length() == 0 || !inputEnabled) return;
        if (editing != null) {
            editMessage(text);
            return;
        }
        if (send(text, null) == 0) {
            inputText.setText("");
            replyTo = null;
            if (mentionAdapter != null) mentionAdapter.clearMentions();
        }
    }

    /**
     * The message of ours chosen for editing takes the typed text.
     */
    private void editMessage(String text) {
        MOCA_STATUS_CODE status = contact.isGroup ? Moca.instance().editGroupIM(text, contact.groupId, editing.id)
                : Moca.instance().editIM(text, contact.mobileNo, editing.id);
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
            return;
        }
        editing.message = text;
        editing.text = text;
        editing.edited = true;
        editing = null;
        inputText.setText("");
        refreshListView(true);
    }

    /**
     * Files picked for this chat (request codes 1100-1104) are sent one by one.
     */
    public void handleSelectedUris(List<Uri> uris, int requestCode) {
        for (Uri uri : uris) {
            String path = FilePathResolver.getPath2(MainActivity.getInstance(), uri);
            if (MediaStorage.isReadableFile(path)) send(null, path);
        }
    }

    /**
     * A file copied for this chat is sent, with its caption as a text after it.
     */
    public void showTypingFor(String chatId, String path, String caption) {
        if (!TextUtils.equals(chatId, chatKey)) return;
        if (send(null, path) == 0 && !TextUtils.isEmpty(caption)) send(caption, null);
    }

    /**
     * The storage permission asked before a pick arrived: the pick goes ahead.
     */
    public void onRequestResult(int requestCode) {
        if (pendingPickCode != -1 && requestCode == pendingPickCode + 902) {
            int pickCode = pendingPickCode;
            pendingPickCode = -1;
            openAttachment(pickCode);
        }
    }

    /**
     * Missing permissions are asked for under the choice's code + 902; the choice goes ahead once
     * they are granted.
     */
    private boolean checkPermissions(int code, Permission... permissions) {
        for (Permission permission : permissions) {
            if (!PermissionHelper.checkPermission(permission, false)) {
                pendingPickCode = code;
                PermissionHelper.requestPermissions(code + 902, permissions);
                return false;
            }
        }
        return true;
    }

    /**
     * 1105 opens the camera or file dialog, 1106 and 1107 record a video or an audio clip (the
     * recorders switch to each other), 1108 picks contacts to share here and 1109 shows or hides
     * the predefined texts; other codes are pickers. What is taken or recorded is sent.
     */
    private void openAttachment(int code) {
        switch (code) {
            case 1105:
                new PictureDialog(getActivity(), new PictureDialog.PictureListener() {
                    @Override
                    public void onPictureChanged(boolean onSuccess, boolean onRemove, String path) {
                        if (onSuccess && !onRemove) send(null, path);
                    }
                }).show();
                break;
            case 1106:
                if (!checkPermissions(code, Permission.CAMERA, Permission.RECORD_AUDIO)) return;
                VideoRecorderDialog videoRecorder = new VideoRecorderDialog();
                videoRecorder.attach(getActivity(), new VideoRecorderDialog.RecorderCallback() {
                    @Override
                    public void onAudioRecorderClicked() {
                        openAttachment(1107);
                    }

                    @Override
                    public void onResult(boolean cancelled, boolean videoRecorded, String outputPath) {
                        if (!cancelled) send(null, outputPath);
                    }
                });
                videoRecorder.show(getActivity().getFragmentManager(), "chatVideo");
                break;
            case 1107:
                if (!checkPermissions(code, Permission.RECORD_AUDIO)) return;
                AudioRecorderDialog audioRecorder = new AudioRecorderDialog(getActivity(), false, new AudioRecorderDialog.RecorderListener() {
                    @Override
                    public void onVideoRequested() {
                        openAttachment(1106);
                    }

                    @Override
                    public void onRecordingResult(boolean discarded, String path) {
                        if (!discarded) send(null, path);
                    }
                });
                audioRecorder.showLayout();
                audioRecorder.show();
                break;
            case 1108:
                MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, contact);
                break;
            case 1109:
                predefinedPanel.setVisible(!predefinedPanel.isVisible());
                break;
            default:
                openPicker(code);
                break;
        }
    }

    /**
     * Request codes 1100-1103 pick an image, a video, an audio clip or any file; the matching
     * permission request is 2002-2005.
     */
    private void openPicker(int pickCode) {
        if (!PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
            pendingPickCode = pickCode;
            PermissionHelper.requestPermissions(pickCode + 902, Permission.READ_EXTERNAL_STORAGE);
            return;
        }
        String[] mimeTypes = {"image/*", "video/*", "audio/*", "*/*"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeTypes[pickCode - 1100]);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        MainActivity.getInstance().startActivityForResult(
                Intent.createChooser(intent, LanguageUtils.passThrough("", "Select file")), pickCode);
    }

    private void showAttachMenu() {
        if (attachMenu != null) attachMenu.dismiss();

        List<PopupMenu2.MenuItem2> items = new ArrayList<>();
        items.add(new PopupMenu2.MenuItem2("1100", R.drawable.attach_gallery_icon, LanguageUtils.passThrough("V28", "Gallery")));
        items.add(new PopupMenu2.MenuItem2("1101", R.drawable.attach_video_icon, LanguageUtils.passThrough("", "Video")));
        items.add(new PopupMenu2.MenuItem2("1102", R.drawable.attach_audio_icon, LanguageUtils.passThrough("", "Audio")));
        items.add(new PopupMenu2.MenuItem2("1103", R.drawable.attach_doc_icon, LanguageUtils.passThrough("", "Document")));
        items.add(new PopupMenu2.MenuItem2("1105", R.drawable.attach_camera_icon, LanguageUtils.passThrough("D49", "Take Image")));
        items.add(new PopupMenu2.MenuItem2("1106", R.drawable.video_call_icon, LanguageUtils.passThrough("", "Record video")));
        items.add(new PopupMenu2.MenuItem2("1107", R.drawable.record, LanguageUtils.passThrough("", "Record audio")));
        items.add(new PopupMenu2.MenuItem2("1108", R.drawable.font_page_contact, LanguageUtils.passThrough("", "Contact")));
        items.add(new PopupMenu2.MenuItem2("1109", R.drawable.msg_icon, LanguageUtils.passThrough("", "Predefined text")));

        attachMenu = new PopupMenu2(getActivity(), -1, null, LanguageUtils.passThrough("D15", "Select From"));
        attachMenu.setItems(items, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int requestCode, boolean selected, PopupMenu2.MenuItem2 item) {
                if (selected) openAttachment(Integer.parseInt(item.id));
                if (attachMenu != null) {
                    attachMenu.dismiss();
                    attachMenu = null;
                }
            }
        });
        attachMenu.setWidth(ScreenUtils.dpToPx(250));
        attachMenu.setCancelOnTouchOutside(true);
        attachMenu.show();
    }

    private List<ChatData.ChatMessage> getSelectedMessages() {
        List<ChatData.ChatMessage> selected = new ArrayList<>();
        for (int position : adapter.getSelectedPositions()) {
            ChatData.ChatMessage message = adapter.getMessage(position);
            if (message != null) selected.add(message);
        }
        return selected;
    }

    private void toggleSelection(ChatData.ChatMessage message) {
        if (message.isInfoType()) return;
        boolean selected = !adapter.getSelectedIds().contains(message.id);
        adapter.setSelected(message.id, selected, true, true);

        int count = adapter.getSelectedIds().size();
        if (count == 0) closeActionMode();
        else if (actionMode != null) {
            actionMode.setTitle(count + " Selected");
            // A reply answers one file message; an edit changes one text of ours.
            ChatData.ChatMessage first = getSelectedMessages().get(0);
            actionMode.getMenu().findItem(R.id.action_reply).setVisible(count == 1 && first.fileInfo != null);
            actionMode.getMenu().findItem(R.id.action_edit).setVisible(count == 1 && first.isMine
                    && first.type == ChatData.MessageType.Msg && !first.recalled);
        }
    }

    private final ActionMode.Callback selectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);
            menu.findItem(R.id.action_copy).setTitle(LanguageUtils.passThrough("", "Copy"));
            menu.findItem(R.id.action_star).setTitle(LanguageUtils.passThrough("D162", "Star"));
            menu.findItem(R.id.action_forward).setTitle(LanguageUtils.passThrough("D161", "Forward"));
            menu.findItem(R.id.action_delete).setTitle(LanguageUtils.passThrough("D203", "Delete"));
            menu.findItem(R.id.action_copy_quote).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_review).setVisible(false);
            menu.findItem(R.id.action_ft_share).setVisible(false);
            menu.findItem(R.id.action_reply).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<ChatData.ChatMessage> selected = getSelectedMessages();
            switch (item.getItemId()) {
                case R.id.action_copy:
                    StringBuilder text = new StringBuilder();
                    for (ChatData.ChatMessage message : selected) {
                        if (TextUtils.isEmpty(message.text)) continue;
                        if (text.length() != 0) text.append("\n");
                        text.append(message.text);
                    }
                    AppUtils.copyToClipboard(getActivity(), text.toString(), true);
                    break;
                case R.id.action_forward:
                    closeActionMode();
                    MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, new ArrayList<>(selected));
                    return true;
                case R.id.action_star:
                    for (ChatData.ChatMessage message : selected) {
                        Moca.instance().setStarMessage(message.id);
                    }
                    break;
                case R.id.action_delete:
                    List<String> ids = new ArrayList<>();
                    for (ChatData.ChatMessage message : selected) {
                        if (Moca.instance().deleteMessageByImId(message.id) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            ids.add(message.id);
                    }
                    if (ids.size() != selected.size())
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
                    ChatManager.getInstance().removeMessages(chatKey, ids);
                    break;
                case R.id.action_reply:
                    replyTo = selected.get(0);
                    break;
                case R.id.action_edit:
                    editing = selected.get(0);
                    inputText.setText(editing.message);
                    inputText.setSelection(inputText.length());
                    break;
            }
            closeActionMode();
            refreshListView(true);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            for (String id : new ArrayList<>(adapter.getSelectedIds())) {
                adapter.setSelected(id, false, false, false);
            }
            adapter.refresh();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        instance = this;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_view_fragment, container, false);

        view.findViewById(R.id.chvfRlRoot).setBackgroundColor(MainActivity.getPageBackgroundColor());
        listView = (RecyclerView) view.findViewById(R.id.chvfRvMessages);
        inputText = (EditText) view.findViewById(R.id.chvfEtMessage);
        sendButton = (ImageView) view.findViewById(R.id.chvfIvSend);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(getActivity());
        listView.setAdapter(adapter);

        // A long press starts the selection of messages.
        listView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), listView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongClick(View view, int position) {
                ChatData.ChatMessage message = adapter.getMessage(position);
                if (message == null || message.isInfoType() || actionMode != null || isBlast()) return;
                actionMode = getActivity().startActionMode(selectionCallback);
                toggleSelection(message);
            }
        }));

        // Typing starts with the first character and ends when the input is emptied again.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mentionAdapter != null) mentionAdapter.updateCursor(start);
                if ((s.length() == 0) == (s.length() - count + before == 0)) return;
                if (contact.isGroup) Moca.instance().sendGroupIMTypingStatus(contact.groupId, s.length() != 0);
                else Moca.instance().sendIMTypingStatus(contact.mobileNo, s.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // In a group chat "@" offers the members' names.
        if (contact != null && contact.isGroup) {
            ArrayList<String> names = new ArrayList<>();
            for (ChatData.Contact member : CallManager.getGroupContacts(contact.groupId)) {
                if (!MainActivity.isOwnAddress(member.mobileNo)) names.add(CallManager.getDisplayName(member.mobileNo));
            }
            mentionAdapter = new BuddyAutoCompleteAdapter(getActivity(), (AutoCompleteTextView) inputText, names);
        }
        predefinedPanel = new PredefinedTextPanel();
        predefinedPanel.attach(getActivity(), (RelativeLayout) view.findViewById(R.id.chvfRlPredefined));
        predefinedPanel.setListener(new PredefinedTextPanel.LabelListener() {
            @Override
            public void onLabelPicked(boolean pick, String label) {
                inputText.setText(label);
                inputText.setSelection(inputText.length());
            }
        });

        sendButton.setColorFilter(MainActivity.selectedColor(false));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTypedText();
            }
        });
        updateInputState(contact == null || !contact.groupDisabled);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshContactInfo();
        refreshListView(true);

        // The latest page of this chat is asked for; it arrives through ChatManager.
        if (contact != null && !isBlast()) {
            Moca.instance().requestPaginationData("" + System.currentTimeMillis(), 0, 20,
                    contact.isGroup ? "group" : "contact", contact.isGroup ? contact.groupId : contact.mobileNo);
        }

        // Opened from a call to send a file or a document: the attachment choice comes first.
        if (contact != null && !TextUtils.isEmpty(contact.pendingAction)) {
            contact.pendingAction = "";
            listView.post(new Runnable() {
                @Override
                public void run() {
                    showAttachMenu();
                }
            });
        }
    }

    @Override
    public void onStop() {
        closeActionMode();
        if (attachMenu != null) {
            attachMenu.dismiss();
            attachMenu = null;
        }
        if (adapter != null) {
            adapter.releaseAudio();
            adapter.releaseTask();
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) adapter.refresh();
        if (predefinedPanel != null) predefinedPanel.applyConfiguration(newConfig);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (contact == null || isBlast()) return;

        menu.findItem(R.id.action_search).setVisible(true).setTitle(LanguageUtils.passThrough("D306", "Search"));
        menu.findItem(R.id.action_attachment).setVisible(inputEnabled).setTitle(LanguageUtils.passThrough("", "Attach"));
        menu.findItem(R.id.action_chat_media).setVisible(true).setTitle(LanguageUtils.passThrough("", "Media"));
        if (contact.isGroup) {
            menu.findItem(R.id.action_chat_manage_group).setVisible(true).setTitle(LanguageUtils.passThrough("", "Participants"));
            menu.findItem(R.id.action_chat_view_contact).setVisible(true).setTitle(LanguageUtils.passThrough("D60", "Group info"));
        } else {
            menu.findItem(R.id.action_call).setVisible(true).setTitle(LanguageUtils.passThrough("", "Audio call"));
            menu.findItem(R.id.action_video_call).setVisible(true).setTitle(LanguageUtils.passThrough("", "Video call"));
            menu.findItem(R.id.action_chat_view_contact).setVisible(true).setTitle(LanguageUtils.passThrough("D37", "View contact"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_attachment:
                showAttachMenu();
                return true;
            case R.id.action_call:
                CallManager.startCall(contact.mobileNo, false, false, "chat");
                return true;
            case R.id.action_video_call:
                CallManager.startCall(contact.mobileNo, true, false, "chat");
                return true;
            case R.id.action_chat_view_contact:
                MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);
                return true;
            case R.id.action_chat_manage_group:
                MainActivity.getInstance().showScreen(ChatData.Screen.GroupParticipants, contact);
                return true;
            case R.id.action_chat_media:
                MainActivity.getInstance().showScreen(ChatData.Screen.Gallery, contact);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
