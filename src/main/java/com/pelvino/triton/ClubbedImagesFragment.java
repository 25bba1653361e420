/*
 * Shows the image and video sub-messages of one grouped chat message as a vertical list, and lets
 * the user open, download, select, star, forward and delete them. setChatData must run before the
 * view is built, because onCreateView, onStart, the header title and the adapter's binding all
 * read chatData, chat and context. A static instance, set in onAttach, lets static callers push
 * transfer progress and finished actions into the live page. Taps either act on a message or, in
 * selection mode, toggle it in two parallel lists, selectedIds and selectedMessages; the adapter
 * reads those lists when it binds rows. Delete goes through an optional starred-message
 * confirmation and then a dialog offering "Delete for me" and, when allowed, "Delete for
 * everyone".
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.RecyclerTouchListener;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.GroupInfo;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The page key set in the constructor is used to store the list's scroll state in ChatManager, and
 * its ordinal is passed to every error toast.
 */
public class ClubbedImagesFragment extends PageFragment {
    private static final String TAG = "s";

    /**
     * Contact resolved from the number of the first sub-message; used for the group check, the
     * reply target, the pending scroll id and the key that finds the full chat thread for the
     * media viewer.
     */
    private ChatData.Contact chat;
    /**
     * Grouped message whose subMessages list feeds the adapter; onActionComplete removes deleted
     * entries from this list directly.
     */
    private ChatData.ChatMessage chatData;
    /**
     * Set to the main activity in setChatData; the adapter reads dimensions through it when
     * binding a downloading row.
     */
    private Context context;
    /**
     * Last fragment passed to onAttach; the static helpers reach the adapter and chat data through
     * it and do nothing while it is null.
     */
    private static ClubbedImagesFragment instance;
    private RecyclerView recyclerView;
    /**
     * Decides whether a tap acts on the message or toggles its selection; long press sets it, and
     * back, onActionComplete and the highlight timer in onStart clear it.
     */
    private boolean selectionMode = false;
    /**
     * Kept in step with selectedMessages by the tap handlers; the adapter checks ids here to draw
     * the selection overlay, and the menu uses its size to show actions.
     */
    private List<String> selectedIds = new ArrayList();
    /**
     * Message objects for the current selection; the header count, the star and forward actions
     * and the delete dialog all read this list.
     */
    private List<ChatData.ChatMessage> selectedMessages = new ArrayList();
    private LinearLayoutManager layoutManager;
    private ClubbedImagesAdapter adapter;
    /**
     * Index found in onStart for a pending scroll target; -1 means there is none.
     */
    private int scrollPosition = -1;
    /**
     * Snapshot of the selection taken before the starred-delete confirmation, so the later delete
     * acts on the messages chosen at that moment.
     */
    private ArrayList<ChatData.ChatMessage> pendingDeleteMessages=new ArrayList<>();
    private GroupInfo dialogConfig=null;
    private AlertDialog deleteDialog=null;
    /**
     * Id stored in the GroupInfo config; the confirm dialog's buttons compare against it to
     * recognise the starred-delete prompt.
     */
    private final int requestCode=1009;
    private Dialog confirmDialog = null;

    public ClubbedImagesFragment() {
        this.page = ChatData.Screen.ClubbedImages;
    }

    public static ClubbedImagesFragment getInstance() {
        return instance;
    }

    /**
     * Ignores null and non-ChatMessage input; the contact lookup reads subMessages.get(0), so the
     * grouped message needs at least one sub-message.
     */
    public void setChatData(Object data) {
        if (data != null && data instanceof ChatData.ChatMessage) {
            this.chatData = (ChatData.ChatMessage)data;
            this.chat = ChatManager.getInstance().getContactByNumber(this.chatData.subMessages.get(0).number);
            this.context = MainActivity.getInstance();
        }
    }

    private static void setInstance(ClubbedImagesFragment fragment) {
        instance = fragment;
    }

    /**
     * Called when an action on some ids has finished. Scroll state is saved first because setItems
     * and setAdapter below reset the list, and it is restored at the end.
     */
    public void onActionComplete(String action, List<String> ids) {
        this.saveScrollPosition();
        if (action.equals("delete") && ids.size() > 0) {
            // Walks ids from the end so that ids.remove does not shift the entries still to be
            // visited; the caller's list is changed. Example: ids [a, b] and subMessages [x, a, y,
            // b]: b is removed at index 3, then a at index 1, leaving [x, y] and an empty ids
            // list.
            for(int j = ids.size() - 1; j >= 0; --j) {
                for(int i = this.chatData.subMessages.size() - 1; i >= 0; --i) {
                    ChatData.ChatMessage msg = this.chatData.subMessages.get(i);
                    if (msg.id.equals(ids.get(j))) {
                        this.chatData.subMessages.remove(msg);
                        ids.remove(ids.get(j));
                        break;
                    }
                }
            }

            // When the last sub-message has been deleted, the page closes itself through the
            // activity's back handling.
            if (this.chatData.subMessages.size() == 0) {
                MainActivity.getInstance().onBackPressed();
            }
        }

        this.resetSelection();
        // setItems filters the list again and clears both selection lists; setting the adapter
        // again forces every row to rebind.
        this.adapter.setItems(this.chatData.subMessages);
        this.recyclerView.setAdapter(this.adapter);
        this.restoreScrollPosition();
        this.selectionMode = false;
    }

    /**
     * Static entry for transfer progress; does nothing until a fragment is attached and its
     * adapter exists.
     */
    public static void updateTransferProgress(String id, long progress, long size) {
        if (instance != null && instance.adapter != null) {
            instance.adapter.updateMessageProgress(id, progress, size, instance.recyclerView);
        }
    }

    // Returns true while this page is active, whether or not one of the ids is shown.
    public static boolean containsAnyMessage(List<String> ids) {
        if (instance != null && instance.isActivePage()) {
            Iterator idIterator = ids.iterator();

            while(idIterator.hasNext()) {
                String id = (String)idIterator.next();
                Iterator messageIterator = getInstance().chatData.subMessages.iterator();

                while(messageIterator.hasNext()) {
                    ChatData.ChatMessage message = (ChatData.ChatMessage)messageIterator.next();
                    if (message.id.equals(id)) {
                        return true;
                    }
                }
            }
        }

        return instance != null && instance.isActivePage();
    }

    /**
     * Returns true to consume back: the first back leaves selection mode, and the next one is left
     * to the caller.
     */
    public boolean handleBackPressed() {
        if (this.selectionMode) {
            this.resetSelection();
            this.selectionMode = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered before super.onAttach so the static helpers can find this fragment as soon as
        // it is attached.
        setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.clubbed_images_fragment, container, false);
        this.recyclerView = view.findViewById(R.id.cifRvClubbedImages);
        // The adapter and layout manager are only set up when there are sub-messages; without
        // them, saving and restoring scroll state both skip because layoutManager stays null.
        if (this.chatData != null && this.chatData.subMessages.size() > 0) {
            if (this.adapter == null){
                this.adapter = new ClubbedImagesAdapter();
             }
            this.adapter.setItems(this.chatData.subMessages);
            this.layoutManager = new LinearLayoutManager(MainActivity.getInstance(), 1, false);
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.recyclerView.setAdapter(this.adapter);
        }
        // Both click handlers index adapter.items, the filtered list, so positions match the rows
        // on screen.
        this.recyclerView.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getInstance(), this.recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChatData.ChatMessage message = ClubbedImagesFragment.this.adapter.items.get(position);
                if (!ClubbedImagesFragment.this.selectionMode) {
                    // Outside selection mode a tap has three outcomes: a running download is
                    // cancelled, a readable file is opened, and anything else starts a download.
                    if (message.fileInfo.downloading) {
                        Moca.instance().cancelFile(message.id);
                    } else if (MediaStorage.isReadableFile(message.fileInfo.path)) {
                        // Images open the viewer over every readable image in the whole chat
                        // thread; videos open the viewer with only this file.
                        if (message.type == ChatData.MessageType.FtImage) {
                            ClubbedImagesFragment.this.openMediaViewer(message);
                        } else {
                            // Video playback is refused with a toast while a GSM call or an app
                            // call is active.
                            if (CallStateListener.isCallActive(false) || ChatManager.getInstance().hasActiveCall()) {
                                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W137", "Gsm call is Active"), -1);
                                return;
                            }

                            ChatData.ShareItem shareItem = new ChatData.ShareItem();
                            shareItem.type = ChatData.ShareType.Video;
                            shareItem.path = message.fileInfo.path;
                            // The viewer gets the group id for group messages and the sender
                            // number otherwise.
                            shareItem.chatId = message.isGroup ? ChatManager.toGroupId(message.gid) : message.number;
                            MainActivity.getInstance().showScreen(ChatData.Screen.MediaViewer, shareItem);
                        }
                    } else {
                        Moca.instance().downloadFile(message.id);
                    }
                } else {
                    // Messages still sending cannot be toggled. Otherwise the message is added to
                    // or removed from both lists, rows redraw, the menu is rebuilt and the header
                    // shows the new count.
                    if (message.messageStatus == ChatData.MessageStatus.Sending) {
                        return;
                    }
                    if (ClubbedImagesFragment.this.selectedIds.contains(message.id)) {
                        ClubbedImagesFragment.this.selectedIds.remove(message.id);
                        ClubbedImagesFragment.this.selectedMessages.remove(message);
                    } else {
                        ClubbedImagesFragment.this.selectedIds.add(message.id);
                        ClubbedImagesFragment.this.selectedMessages.add(message);
                    }

                    ClubbedImagesFragment.this.adapter.notifyDataSetChanged();
                    MainActivity.getInstance().invalidateOptionsMenu();
                    ClubbedImagesFragment.this.updateActionBarTitle();
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Long press turns on selection mode even for a message that is still sending,
                // which is then left unselected.
                ClubbedImagesFragment.this.selectionMode = true;
                ChatData.ChatMessage message = ClubbedImagesFragment.this.adapter.items.get(position);
                if (message.messageStatus != ChatData.MessageStatus.Sending) {
                    if (ClubbedImagesFragment.this.selectedIds.contains(message.id)) {
                        ClubbedImagesFragment.this.selectedIds.remove(message.id);
                        ClubbedImagesFragment.this.selectedMessages.remove(message);
                    } else {
                        ClubbedImagesFragment.this.selectedIds.add(message.id);
                        ClubbedImagesFragment.this.selectedMessages.add(message);
                    }

                    ClubbedImagesFragment.this.adapter.notifyDataSetChanged();
                    MainActivity.getInstance().invalidateOptionsMenu();
                    ClubbedImagesFragment.this.updateActionBarTitle();
                }

            }
        }));
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
       // Delete, star and forward appear only in selection mode with at least one selected id;
       // reply is always hidden here.
       boolean showItems=this.selectionMode && this.selectedIds.size()>0;
        Drawable deleteIcon= BitmapUtils.loadTintedDrawable(R.drawable.ic_delete,-1,MainActivity.selectedColor(true));
        menu.findItem(R.id.action_clubbed_delete).setTitle(LanguageUtils.passThrough("D203","Delete"));
        menu.findItem(R.id.action_clubbed_delete).setIcon(deleteIcon).setVisible((showItems));
        Drawable starIcon=BitmapUtils.loadTintedDrawable(R.drawable.favourite,-1,MainActivity.selectedColor(true));
        menu.findItem(R.id.action_clubbed_star).setTitle(LanguageUtils.passThrough("D162","Star"));
        menu.findItem(R.id.action_clubbed_star).setIcon(starIcon).setVisible(showItems);
        Drawable forwardIcon=BitmapUtils.loadTintedDrawable(R.drawable.forward,-1,MainActivity.selectedColor(true));
        menu.findItem(R.id.action_clubbed_forward).setTitle(LanguageUtils.passThrough("D161","Forward"));
        menu.findItem(R.id.action_clubbed_forward).setIcon(forwardIcon).setVisible(showItems);
        if (this.chat.isGroup){
            CallManager.containsBlockedMember(this.chat.groupId);
        }
        Drawable replyIcon= BitmapUtils.loadTintedDrawable(R.drawable.ic_reply,-1,MainActivity.selectedColor(true));
        // Each action icon is tinted with the selected theme colour before its title and
        // visibility are set.
        menu.findItem(R.id.action_clubbed_reply).setIcon(replyIcon).setTitle(LanguageUtils.passThrough("","Reply")).setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        MainActivity main = MainActivity.getInstance();
       MOCA_STATUS_CODE code;
        switch(menuItem.getItemId()) {
            case R.id.action_clubbed_delete:
                // A selection containing any starred message first asks for confirmation;
                // otherwise the delete dialog opens at once.
                if(hasStarredSelected()){
                    showDeleteStarredDialog();
                    return true;
                }
                this.showDeleteDialog(this.selectedMessages);
                return true;
            case R.id.action_clubbed_forward:
                // The forward picker receives the live selectedMessages list.
                main.showScreen(ChatData.Screen.ContactsPicker, this.selectedMessages);
                return true;
            case R.id.action_clubbed_reply:
                // The reply target is the first selected id with a "replyftid::" prefix, and the
                // chat view opens with it.
                this.chat.replyTarget = "replyftid::"+this.selectedIds.get(0);
                main.showScreen(ChatData.Screen.ChatView, this.chat);
                return true;
            case R.id.action_clubbed_star:
                boolean hasError1=false;
                // Each message's star is flipped on its own, so a mixed selection swaps starred
                // and unstarred. Any non-OK status shows one toast and clears the selection; on
                // full success the selection is kept.
                for(int i = 0; i < this.selectedMessages.size(); ++i) {
                    ChatData.ChatMessage message = this.selectedMessages.get(i);
                    code = message.starred ? Moca.instance().removeStarMessage(message.id) : Moca.instance().setStarMessage(message.id);
                    if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        hasError1 = true;
                    }
                }

                if (hasError1) {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), this.page.ordinal());
                    this.resetSelection();
                }

                return true;
        }
        return super.onOptionsItemSelected(menuItem);

    }

    @Override
    public void onStart() {
        super.onStart();
        // If the chat names a message to scroll to, its index is looked up in the filtered items;
        // otherwise the saved scroll state is restored.
        this.updateActionBarTitle();
        if (!TextUtils.isEmpty(this.chat.pendingScrollId)) {
            for(int i = 0; i < this.adapter.items.size(); ++i) {
                if (this.adapter.items.get(i).id.equals(this.chat.pendingScrollId)) {
                    this.scrollPosition = i;
                    break;
                }
            }

            if (this.scrollPosition != -1) {
                this.recyclerView.scrollToPosition(this.scrollPosition);
                // The target is highlighted with hideSelectionMarks true, so only the overlay
                // shows and not the tick icon.
                this.adapter.setMessageSelected(this.chat.pendingScrollId, true, true);
                // Reset so a later call to onStart does not reuse the old index.
                this.scrollPosition = -1;
                // Clear the temporary highlight after a short delay.
                MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After one second the highlight is removed, the pending id is cleared so
                        // the jump happens only once, and selection mode is turned off.
                        ClubbedImagesFragment.this.adapter.setMessageSelected(ClubbedImagesFragment.this.chat.pendingScrollId, false, false);
                        ClubbedImagesFragment.this.chat.pendingScrollId = "";
                        ClubbedImagesFragment.this.selectionMode = false;
                    }
                }, 1000L);
            }
        } else {
            this.restoreScrollPosition();
        }

    }

    @Override
    public void onPause() {
        // Open dialogs are closed and their fields nulled before the page pauses, and the scroll
        // state is stored so onStart or onActionComplete can bring it back.
        dismissConfirmDialog();
        dismissDeleteDialog();
        saveScrollPosition();
        super.onPause();
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // The layout manager's state is kept in ChatManager under this page's key, so it
            // outlives adapter resets and the fragment view.
            ChatManager.getInstance().putParcelableState(this.page, this.layoutManager.onSaveInstanceState());
        }

    }

    /**
     * Restores only when a state was saved and a layout manager exists.
     */
    private void restoreScrollPosition() {
        Parcelable state = ChatManager.getInstance().getParcelableState(this.page);
        boolean hasState = state != null;
        if (hasState & this.layoutManager != null) {
            this.layoutManager.onRestoreInstanceState(state);
        }

    }


    /**
     * With a selection the header reads "N selected". Otherwise it shows the sender ("You" for the
     * own address) and a description counted over all sub-messages, including any the adapter
     * filtered out.
     */
    private void updateActionBarTitle() {
        if (this.selectedMessages.size() != 0) {
            String title =this.selectedMessages.size()+" selected";
            MainActivity.getInstance().resetHeader(R.drawable.ic_arrow_back_white_24dp, false, title, null);
        } else if (!this.chatData.subMessages.isEmpty()) {
            String title = MainActivity.isOwnAddress(this.chatData.subMessages.get(0).number) ? LanguageUtils.passThrough("V394", "You") : CallManager.getDisplayName(this.chatData.subMessages.get(0).number);
            int videos = 0;
            StringBuilder description = new StringBuilder();
            int images=0;

            Iterator messageIterator = this.chatData.subMessages.iterator();
            while(messageIterator.hasNext()) {
                ChatData.ChatMessage msg = (ChatData.ChatMessage)messageIterator.next();
                if (msg.type == ChatData.MessageType.FtImage) {
                    ++images;
                }
                if (msg.type == ChatData.MessageType.FtVideo) {
                    ++videos;
                }
            }
            // Example: 2 images and 1 video give "2 Images, 1 Video"; 1 image and no video gives
            // "1 Image" with no comma. With neither, the description starts directly with " - ".
            if (images > 0) {
                description.append(images);
                description.append(images > 1 ? " Images" : " Image");
                description.append(videos > 0 ? ", " : "");
            }
            if (videos > 0) {
                description.append(videos);
                description.append(videos > 1 ? " Videos" : " Video");
            }
            // The date comes from the first sub-message's time, formatted as day, full month name
            // and year.
            description.append(" - ").append(AppUtils.formatDate("dd MMMM yyyy", this.chatData.subMessages.get(0).time));

            MainActivity.getInstance().resetHeader(R.drawable.ic_arrow_back_white_24dp, false, title, description.toString());
        }
    }

    private void showDeleteDialog(final List<ChatData.ChatMessage> selectedMessages) {
        // A second request while the dialog is showing is ignored.
        if(deleteDialog!=null && deleteDialog.isShowing())
            return;
        // "Delete for everyone" is only offered when every message is an outgoing, undeleted, non-queued one.
        boolean showDeleteForEveryone = true;
        Iterator messageIterator = selectedMessages.iterator();

        while(messageIterator.hasNext()) {
            ChatData.ChatMessage message = (ChatData.ChatMessage)messageIterator.next();
            // Example: if one of two selected messages is incoming, the loop stops and only
            // "Delete for me" and Cancel are offered.
            if (!message.isMine || message.recalled || message.messageStatus == ChatData.MessageStatus.Queued) {
            showDeleteForEveryone = false;
            break;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        String title = LanguageUtils.passThrough("",selectedMessages.size() == 1 ? "Delete Message?" : "Delete Messages?");
        View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null);
        final CheckBox deleteMediaCheckBox = dialogView.findViewById(R.id.dialogCbCheckBox);
        deleteMediaCheckBox.setText(LanguageUtils.passThrough("", "Delete media from my phone"));
        deleteMediaCheckBox.setVisibility(View.VISIBLE);
        // The checkbox starts checked, so media files are deleted unless the user unticks it.
        deleteMediaCheckBox.setChecked(true);
        builder.setMessage(title);
        builder.setView(dialogView);
        builder.setNegativeButton(LanguageUtils.passThrough("D319", "Delete for me"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The checkbox choice is stored in the static ChatData.deleteFilesOnClear before
                // the delete calls run.
                ChatData.deleteFilesOnClear = deleteMediaCheckBox.isChecked();
                ClubbedImagesFragment.this.deleteLocally(selectedMessages);
            }
        });
        if (showDeleteForEveryone) {
            builder.setPositiveButton(LanguageUtils.passThrough("D320", "Delete for everyone"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ChatData.deleteFilesOnClear = deleteMediaCheckBox.isChecked();
                    ClubbedImagesFragment.this.deleteForEveryone(selectedMessages);
                }
            });
        }

        builder.setNeutralButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel clears the list it was given: from the menu that is the fragment's
                // selectedMessages, while selectedIds keeps its entries; from the starred path it
                // is the pendingDeleteMessages snapshot.
                selectedMessages.clear();
            }
        });
        // Kept in a field so the showing check above and onPause can reach it.
        deleteDialog = builder.create();
        deleteDialog.setCancelable(true);
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        deleteDialog.show();


        }

    /**
     * Clears both lists and refreshes rows, menu and header; selectionMode is left to the caller.
     */
    private void resetSelection() {
        this.selectedIds.clear();
        this.selectedMessages.clear();
        this.adapter.notifyDataSetChanged();
        MainActivity.getInstance().invalidateOptionsMenu();
        this.updateActionBarTitle();
    }

    /**
     * Own messages are recalled with group id, number and id; other messages are deleted by id.
     * All messages are tried, and any failure shows one toast.
     */
    private void deleteForEveryone(List<ChatData.ChatMessage> messages) {
        if (messages != null && messages.size() != 0) {
            boolean hasError = false;
            MOCA_STATUS_CODE statusCode;
            for(int i = 0; i < messages.size(); ++i) {
                ChatData.ChatMessage msg = (ChatData.ChatMessage)messages.get(i);
                if (msg.isMine) {
                    statusCode = Moca.instance().recallIM(msg.gid, msg.number, msg.id);
                } else {
                    statusCode = Moca.instance().deleteMessageByImId(msg.id);
                }

                if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    hasError = true;
                }
            }

            if (hasError) {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), this.page.ordinal());
            }

        }
    }

    /**
     * Returns true as soon as one selected message is starred; false when nothing is selected.
     */
    private boolean hasStarredSelected() {
        if(selectedIds.size()!=0){
            for(int i=0;i<selectedMessages.size();i++){
                ChatData.ChatMessage message=selectedMessages.get(i);
                if(message.starred==true)
                    return true;
            }
        }
        return false;
    }

    private void showDeleteStarredDialog(){
        // Builds the prompt with no title, the warning as its message, and "Yes" and "Cancel" as
        // the button labels.
        dialogConfig = new GroupInfo(requestCode, null, LanguageUtils.passThrough("W72", "Are you sure want to delete star message also?"));
        dialogConfig.setLabels(LanguageUtils.passThrough("D19","Yes"), "Cancel");
        pendingDeleteMessages.clear();
        // The current selection is copied so the confirm and delete dialogs work on this snapshot.
        pendingDeleteMessages.addAll(selectedMessages);
        showConfirmDialog();
    }

    /**
     * Title, message and each button are added only when their text is non-empty, so this prompt
     * shows just the message and two buttons.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        if (!TextUtils.isEmpty(this.dialogConfig.name)) {
            builder.setTitle(this.dialogConfig.name);
        }

        if (!TextUtils.isEmpty(this.dialogConfig.subject)) {
            builder.setMessage(this.dialogConfig.subject);
        }

        String label;
        DialogInterface.OnClickListener listener;
        if (!TextUtils.isEmpty(this.dialogConfig.primaryLabel)) {
            label = this.dialogConfig.primaryLabel;
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClubbedImagesFragment.this.dismissConfirmDialog();
                    // For group chats "Yes" deletes the snapshot locally at once and empties it;
                    // for one-to-one chats it opens the delete dialog with the snapshot, where
                    // "Delete for everyone" may be offered.
                    if (ClubbedImagesFragment.this.dialogConfig.id == requestCode) {
                        if(chat.isGroup) {
                            deleteLocally(pendingDeleteMessages);
                            pendingDeleteMessages.clear();
                        } else {
                            showDeleteDialog(pendingDeleteMessages);
                        }

                    }

                }
            };
            builder.setPositiveButton(label, listener);
        }

        if (!TextUtils.isEmpty(this.dialogConfig.secondaryLabel)) {
            label = this.dialogConfig.secondaryLabel;
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClubbedImagesFragment.this.dismissConfirmDialog();
                    if (ClubbedImagesFragment.this.dialogConfig.id == requestCode) {
                        // Cancel drops the snapshot so nothing is deleted later.
                        pendingDeleteMessages.clear();
                    }

                }
            };
            builder.setNegativeButton(label, listener);
        }

        this.confirmDialog = builder.create();
        // Touching outside closes the dialog without running either listener, so
        // pendingDeleteMessages keeps its entries in that case.
        this.confirmDialog.setCanceledOnTouchOutside(true);
        this.confirmDialog.show();
    }

    /**
     * The field is nulled after dismissing so later checks see no open dialog.
     */
    private void dismissConfirmDialog() {
        if (this.confirmDialog != null) {
            if (this.confirmDialog.isShowing()) {
                this.confirmDialog.dismiss();
            }

            this.confirmDialog = null;
        }

    }


    /**
     * Same pattern as dismissConfirmDialog, used by onPause for the delete dialog.
     */
    private void dismissDeleteDialog() {
        if (this.deleteDialog != null) {
            if (this.deleteDialog.isShowing()) {
                this.deleteDialog.dismiss();
            }

            this.deleteDialog = null;
        }

    }
    /**
     * Deletes each message by id; every message is tried, and any non-OK status shows one toast.
     */
    private void deleteLocally(List<ChatData.ChatMessage> messages) {
        if (messages != null && messages.size() != 0) {
            boolean hasError = false;
            MOCA_STATUS_CODE statusCode;
            for(int i = 0; i < messages.size(); ++i) {
                ChatData.ChatMessage msg = (ChatData.ChatMessage)messages.get(i);
                statusCode = Moca.instance().deleteMessageByImId(msg.id);
                if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    hasError = true;
                }
            }

            if (hasError) {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), this.page.ordinal());
            }

        }
    }

    /**
     * Collects readable images from the whole chat thread, in thread order, not just this group.
     * startIndex is set when an item's path equals the tapped message's path. Example: thread
     * images A (readable), B (unreadable), C (readable, tapped) give attachments [A, C] and
     * startIndex 1. If no image is readable, no viewer opens.
     */
    private void openMediaViewer(ChatData.ChatMessage startMessage) {
        if (this.chat != null) {
            String key = ChatManager.getInstance().getChatKey(this.chat.mobileNo, this.chat.groupId);
            ChatData.GroupFlagHolder chatThread = ChatManager.getInstance().findChat(key);
            if (chatThread != null && chatThread.messages != null && chatThread.messages.size() != 0) {
                ChatData.ShareItem shareItem = new ChatData.ShareItem();
                shareItem.type = ChatData.ShareType.Image;
                Iterator messageIterator = chatThread.messages.iterator();

                while(messageIterator.hasNext()) {
                    ChatData.ChatMessage msg = (ChatData.ChatMessage)messageIterator.next();
                    if (msg.type == ChatData.MessageType.FtImage && MediaStorage.isReadableFile(msg.fileInfo.path)) {
                        if (shareItem.attachments == null) {
                            shareItem.attachments = new ArrayList();
                        }

                        ChatData.AttachmentItem item = new ChatData.AttachmentItem();
                        item.id = msg.id;
                        item.type = ChatData.AttachmentType.Image;
                        item.localPath = msg.fileInfo.path;
                        item.thumbPath = msg.fileInfo.thumbnailPath;
                        item.caption = msg.text;
                        item.timestamp = msg.time;
                        item.starred = msg.starred;
                        if (item.localPath.equals(startMessage.fileInfo.path)) {
                            shareItem.startIndex = shareItem.attachments.size();
                        }

                        shareItem.attachments.add(item);
                    }
                }

                if (shareItem.attachments != null && shareItem.attachments.size() != 0) {
                    MainActivity.getInstance().showScreen(ChatData.Screen.MediaViewer, shareItem);
                }
            }
        }

    }


    /**
     * Prefers the thumbnail when it can be read and falls back to the full file path.
     */
    private String getDisplayPath(ChatData.ChatMessage message) {
        return MediaStorage.isReadableFile(message.fileInfo.thumbnailPath) ? message.fileInfo.thumbnailPath : message.fileInfo.path;
    }

    /**
     * Holds a filtered copy of the sub-messages and reads the fragment's selection lists while
     * binding.
     */
    private class ClubbedImagesAdapter extends RecyclerView.Adapter {
        private List<ChatData.ChatMessage> items = new ArrayList();
        private boolean hideSelectionMarks = false;

        ClubbedImagesAdapter() {
        }

        /**
         * Updates the first row with this id. Example: progress 512 of size 2048 gives
         * 512*100/2048 = 25, so "25%"; size 0 gives an empty text, so binding shows sizeText
         * instead. Only the matched row is redrawn.
         */
        private void updateMessageProgress(String id, long progress, long size, RecyclerView recyclerView) {
            boolean hasIndex = false;
            int index = -1;
            int i = 0;
            for (int count = this.items.size(); i < count; ++i) {
                ChatData.ChatMessage message = this.items.get(i);
                if (message.fileInfo != null && message.id.equals(id)) {
                    message.fileInfo.doneSize = progress;
                    ChatData.FileInfo fileInfo = message.fileInfo;
                    String progressText;
                    if (size == 0L) {
                        progressText = "";
                    } else {
                        progressText = progress * 100L / size + "%";
                    }
                    fileInfo.progressText = progressText;
                    hasIndex = true;
                    index = i;
                    break;
                }
            }

            if (hasIndex) {
                this.notifyItemChanged(index);
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindViewHolder((ClubbedImageViewHolder)holder, position);
        }

        /**
         * Clears both selection lists, then keeps only messages that are not hidden, not recalled,
         * have fileInfo and have a readable display path.
         */
        void setItems(List<ChatData.ChatMessage> list) {
            ClubbedImagesFragment.this.selectedIds.clear();
            ClubbedImagesFragment.this.selectedMessages.clear();
            this.items.clear();
            for (ChatData.ChatMessage msg : list) {
                if (!msg.hidden && !msg.recalled && msg.fileInfo != null
                        && MediaStorage.isReadableFile(ClubbedImagesFragment.this.getDisplayPath(msg))) {
                    this.items.add(msg);
                }
            }
        }

        public ClubbedImageViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.clubbed_images_list_item, parent, false);
            return new ClubbedImageViewHolder(view);
        }

        public void bindViewHolder(ClubbedImageViewHolder holder, int position) {
            ChatData.ChatMessage message = this.items.get(position);
            // The display path, thumbnail first, is drawn into either the image or the gif view.
            MyStatusHelper.showMediaStatus(message.id, ClubbedImagesFragment.this.getDisplayPath(message), holder.image, holder.gifView);
            // Selected rows get the theme overlay; the tick is hidden while hideSelectionMarks is
            // set, as during the onStart highlight.
            if (ClubbedImagesFragment.this.selectedIds.contains(message.id)) {
                if (this.hideSelectionMarks) {
                    holder.selectionIcon.setVisibility(View.GONE);
                } else {
                    holder.selectionIcon.setVisibility(View.VISIBLE);
                    holder.selectionIcon.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
                }

                holder.rootLayout.setBackgroundColor(ThemeManager.getInstance().getOverlayColor());
            } else {
                holder.selectionIcon.setVisibility(View.INVISIBLE);
                holder.rootLayout.setBackgroundColor(0);
            }

            // While downloading, the progress holder is centred in its parent (rule 13 is
            // CENTER_IN_PARENT), and the long sizes are cast to int for the progress bar.
            if (message.fileInfo.downloading) {
                holder.playIcon.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)ClubbedImagesFragment.this.context.getResources().getDimension(R.dimen.chat_view_progress_bar_size), (int)ClubbedImagesFragment.this.context.getResources().getDimension(R.dimen.chat_view_progress_bar_size));
                params.addRule(13);
                holder.progressHolder.setLayoutParams(params);
                holder.progressHolder.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setMax((int)message.fileInfo.size);
                holder.progressBar.setProgress((int)message.fileInfo.doneSize);
                holder.progressText.setText(message.fileInfo.progressText);
                holder.progressText.setVisibility(View.VISIBLE);
                // Shows the percentage when one exists, otherwise the file size text.
                holder.progressText.setText(TextUtils.isEmpty(message.fileInfo.progressText) ? message.fileInfo.sizeText : message.fileInfo.progressText);
                holder.image.setAlpha(1.0F);
            } else if (!message.isMine && !MediaStorage.isReadableFile(message.fileInfo.path) && MediaStorage.isReadableFile(message.fileInfo.thumbnailPath) || !message.isMine && message.fileUnavailable) {
                holder.progressHolder.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.playIcon.setImageResource(android.R.drawable.stat_sys_download);
                holder.image.setAlpha(0.8F);
            } else if (message.type == ChatData.MessageType.FtVideo) {
                holder.progressHolder.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.playIcon.setImageResource(android.R.drawable.ic_media_play);
                holder.image.setAlpha(1.0F);
            } else {
                holder.progressHolder.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.image.setAlpha(1.0F);
            }

            // The preview text is the default caption; the status cases below replace it for
            // sending, failed and failed-to-receive messages.
            holder.starIcon.setVisibility(message.starred ? View.VISIBLE : View.GONE);
            holder.timeText.setText(message.previewText);
            if (message.isMine) {
                switch (message.messageStatus) {
                    case Sending:
                        if (message.isFileType() && message.fileInfo != null && message.fileInfo.downloading) {
                            holder.timeText.setText(LanguageUtils.passThrough("V262", "Downloading.."));
                        } else {
                            holder.timeText.setText(LanguageUtils.passThrough("V250", "Sending.."));
                        }
                        break;
                    case SendFailed:
                        holder.timeText.setText(LanguageUtils.passThrough("D299", "Retry"));
                        // A failed send shows "Retry" with an upload icon, replacing any icon
                        // chosen above.
                        holder.playIcon.setVisibility(View.VISIBLE);
                        holder.playIcon.setImageResource(android.R.drawable.stat_sys_upload);
                }
            } else {
                switch (message.messageStatus) {
                    case ReceiveFailed:
                        holder.timeText.setText(LanguageUtils.passThrough("",""));
                }
            }

            // Delivered and read messages get a white or blue tint before applyStatusIcon sets the
            // icon.
            if (message.messageStatus == ChatData.MessageStatus.Delivered) {
                holder.statusIcon.setColorFilter(Color.WHITE);
            } else if (message.messageStatus == ChatData.MessageStatus.Read) {
                holder.statusIcon.setColorFilter(Color.BLUE);
            }

            MessageAdapter.applyStatusIcon(message, holder.statusIcon, true);
        }

        /**
         * Changes only selectedIds, so selectedMessages, the header count and the delete and star
         * actions do not see this highlight.
         */
        public void setMessageSelected(String id, boolean select, boolean hide) {
            this.hideSelectionMarks = hide;
            if (select) {
                if (!ClubbedImagesFragment.this.selectedIds.contains(id)) {
                    ClubbedImagesFragment.this.selectedIds.add(id);
                }
            } else {
                ClubbedImagesFragment.this.selectedIds.remove(id);
            }

            this.notifyDataSetChanged();
        }

        /**
         * Looks up each row's views once; the star icon is tinted white, since -1 is the ARGB
         * value for white.
         */
        class ClubbedImageViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;
            private ImageView selectionIcon;
            private GifImageView gifView;
            private RelativeLayout rootLayout;
            private RelativeLayout progressHolder;
            private TextView timeText;
            private ImageView starIcon;
            private ImageView statusIcon;
            private ImageView playIcon;
            private ProgressBar progressBar;
            private TextView progressText;

            ClubbedImageViewHolder(View itemView) {
                super(itemView);
                this.image = itemView.findViewById(R.id.ciliIvImage);
                this.selectionIcon = itemView.findViewById(R.id.ciliIvSelection);
                this.gifView = itemView.findViewById(R.id.ciliGifImageView);
                this.rootLayout = itemView.findViewById(R.id.ciliRlRoot);
                this.progressHolder = itemView.findViewById(R.id.ciliRlProgressHolder);
                this.timeText = itemView.findViewById(R.id.ciliTvChatTime);
                this.starIcon = itemView.findViewById(R.id.ciliIvMsgStar);
                this.starIcon.setColorFilter(-1);
                this.statusIcon = itemView.findViewById(R.id.ciliIvMsgStatus);
                this.playIcon = itemView.findViewById(R.id.ciliIvPlayVideo);
                this.progressBar = itemView.findViewById(R.id.ciliPbDownloadProgress);
                this.progressText = itemView.findViewById(R.id.ciliTvProgressbarText);
            }

        }
    }


}
