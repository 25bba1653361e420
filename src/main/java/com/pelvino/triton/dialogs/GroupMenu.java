/*
 * Builds and shows a popup of actions for one group chat, chosen from the current user's role in
 * the group and from the chat's state, and then runs the action that is picked. The static show
 * first calls dismissAll, then builds a fresh shared instance whose buildMenu collects MenuItem2
 * entries and hands them to PopupMenu2 with a listener that dispatches on each item's id string.
 * Delete, exit and leave first ask for confirmation in an AlertDialog kept in a static field; hide
 * closes that dialog and cancels the delayed removal that an exit posts. Every pick, and every
 * close without a pick, ends in dismissAll, which closes the popup and clears the shared instance.
 */
package com.pelvino.triton.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;

import com.pelvino.triton.BuddyProfileActivity;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.CallManager;
import com.pelvino.triton.ChatViewFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.UserInputFragment;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupMenu {

    private static final String TAG = "h";
    /**
     * Only one menu exists at a time; show replaces it and dismissAll clears it.
     */
    private static GroupMenu instance;
    private ChatData.GroupInfo group;
    private PopupMenu2 popupMenu = null;
    private boolean pinned = false;
    private boolean archived = false;
    private String groupId = null;

    private static Handler handler = new Handler();
    /**
     * The confirmation dialog is static so hide can close it without holding a GroupMenu.
     */
    private static Dialog dialog = null;
    private String groupName = "";
    /**
     * Set only by the exit action; hide removes it from the handler so the delayed removal does
     * not run after the screen goes away.
     */
    private static Runnable pendingRunnable;

    /**
     * Closes the popup if it is showing and drops the shared instance, so the next show starts
     * from an empty state.
     */
    public static void dismissAll() {
        if (instance != null) {
            if (instance.popupMenu != null) {
                if (instance.popupMenu.isShowing()) {
                    instance.popupMenu.dismiss();
                }

                if (instance != null) {
                    instance.popupMenu = null;
                }
            }
            instance = null;
        }
    }

    /**
     * action 0 asks to delete, 1 to exit, and any other value to leave; the same code picks the
     * call made on OK. Each message goes through LanguageUtils.passThrough with a text code and an
     * English fallback.
     */
    private void showConfirmDialog(Context context, final String dateGroupId, final int action) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msgCode = null;
        String msgDefault = null;
        if (action == 0) {
            msgCode = "W89";
            msgDefault = "Do you want to delete group?";
        }
        else if (action == 1) {
            msgCode = "W2";
            msgDefault = "Do you want to exit from group?";
        }
        else {
            msgCode = "W245";
            msgDefault = "Do you want to leave from group?";
        }
        builder.setMessage(LanguageUtils.passThrough(msgCode, msgDefault));
        builder.setPositiveButton(LanguageUtils.passThrough("D27", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (action == 0) {
                    // The string returned by each call is stored in groupName and is shown as a
                    // toast only if it is not empty.
                    groupName = CallManager.deleteGroup(dateGroupId);
                }
                else if (action == 1) {
                    groupName = CallManager.exitGroup(dateGroupId);
                    // Retry with a removal if the exit gave no result
                    pendingRunnable = new Runnable() {
                        public void run() {
                            if (groupName == null) {
                                groupName = CallManager.destroyGroup(dateGroupId);
                            }
                        }
                    };

                    handler.postDelayed(pendingRunnable, 1000);
                }
                else if (action == 2) {
                    groupName = CallManager.exitGroup(dateGroupId);
                }

                // This runs right after the immediate call, so a string set later by the delayed
                // destroyGroup is not shown here.
                if (!TextUtils.isEmpty(groupName)) {
                    ToastHelper.showOnMainThread(groupName, -1);
                }
            }
        });
        builder.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * dismissAll always leaves instance null, so each call builds a new GroupMenu.
     * peerNumberOrGroupId is used to look up both the group info and its participants.
     */
    public static void show(Context context, boolean anchored, boolean showPinArchive,
                            String peerNumberOrGroupId) {
        dismissAll();
        if (instance == null) {
            instance = new GroupMenu();
        }
        instance.buildMenu(context, anchored, showPinArchive, peerNumberOrGroupId);
    }

    /**
     * Closes the confirmation dialog and cancels a pending delayed removal; it leaves the popup
     * menu itself alone.
     */
    public static void hide() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        if (instance != null && instance.pendingRunnable != null) {
            instance.handler.removeCallbacks(instance.pendingRunnable);
        }
    }

    /**
     * anchored selects the popup's width and gravity; showPinArchive adds the pin and archive
     * items.
     */
    private void buildMenu(final Context context, boolean anchored, boolean showPinArchive,
                           final String peerNumberOrGroupId) {

        group = ChatManager.getInstance().getGroupInfo(peerNumberOrGroupId);
        // With no group info nothing is shown and popupMenu stays null.
        if (group == null) {
            return;
        }

        final List<PopupMenu2.MenuItem2> items = new ArrayList<>();
        // The current user's role in the group decides which actions are offered
        MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        List<MOCA_GROUP_CONTACT> groupParticipants = Moca.instance().
                getContactsByGroupId(peerNumberOrGroupId);

        if (groupParticipants != null) {
            Iterator<MOCA_GROUP_CONTACT> iterator = groupParticipants.iterator();
            while (iterator.hasNext()) {
                MOCA_GROUP_CONTACT contact = iterator.next();
                // The first participant whose number is the user's own gives the role.
                if (MainActivity.isOwnAddress(contact.mobileNo)) {
                    role = contact.role;
                    break;
                }
            }
        }

        // groupId is the chat key used by pin and archive; groupChat supplies the pinned and
        // archived state used to build those items.
        groupId = ChatManager.getInstance().getChatKey(null, peerNumberOrGroupId);
        ChatData.GroupFlagHolder groupChat = ChatManager.getInstance().findChat(groupId);

        // Group info is offered only when neither the chat view nor this group's profile is
        // already on screen.
        if (!ChatViewFragment.isChatOpen() &&
                !BuddyProfileActivity.isProfileShown(group.groupId, null)) {
            String title = LanguageUtils.passThrough("D60", "Group info");
            items.add(new PopupMenu2.MenuItem2("group info", -1, title));
        }

        switch (role) {
            // An owner gets rename and enable or disable only when the group is not read-only, and
            // always gets delete instead of exit.
            case MOCA_GROUP_ROLE_OWNER: {
                if (!group.readOnly) {
                    // Rename is also hidden while any profile screen is shown, and while the group
                    // is disabled.
                    if (group.isEnabled && !BuddyProfileActivity.isProfileShown(null, null)) {
                        String title = LanguageUtils.passThrough("D230", "Rename Group");
                        items.add(new PopupMenu2.MenuItem2("rename group", -1, title));
                    }

                    String title = null;
                    if (group.isEnabled) {
                        title = LanguageUtils.passThrough("D310", "Disable Group");
                    } else {
                        title = LanguageUtils.passThrough("D327", "Enable Group");
                    }
                    items.add(new PopupMenu2.MenuItem2("group enable", -1, title));
                }
                String title = LanguageUtils.passThrough("D171", "Delete group");
                items.add(new PopupMenu2.MenuItem2("delete group", -1, title));
            }
            break;

            // A participant can always exit; leave is added only when CallManager reports a
            // blocked member in the group.
            case MOCA_GROUP_ROLE_PARTICIPANT: {
                String title = LanguageUtils.passThrough("D328", "Exit group");
                items.add(new PopupMenu2.MenuItem2("exit group", -1, title));

                if (CallManager.containsBlockedMember(peerNumberOrGroupId)) {
                    title = LanguageUtils.passThrough("D333", "Leave group");
                    items.add(new PopupMenu2.MenuItem2("leave group", -1, title));
                }
            }
            break;

            // Any other role gets the owner's rename and enable items under the same conditions,
            // but exit and leave in place of delete.
            default: {
                if (!group.readOnly) {
                    if (group.isEnabled && !BuddyProfileActivity.isProfileShown(null, null)) {
                        String title = LanguageUtils.passThrough("D230", "Rename Group");
                        items.add(new PopupMenu2.MenuItem2("rename group", -1, title));
                    }

                    String title = null;
                    if (group.isEnabled) {
                        title = LanguageUtils.passThrough("D310", "Disable Group");
                    } else {
                        title = LanguageUtils.passThrough("D327", "Enable Group");
                    }
                    items.add(new PopupMenu2.MenuItem2("group enable", -1, title));
                }

                String title = LanguageUtils.passThrough("D328", "Exit group");
                items.add(new PopupMenu2.MenuItem2("exit group", -1, title));

                if (CallManager.containsBlockedMember(peerNumberOrGroupId)) {
                    title = LanguageUtils.passThrough("D333", "Leave group");
                    items.add(new PopupMenu2.MenuItem2("leave group", -1, title));
                }
            }
            break;
        }

        // A muted group is unmuted at once; otherwise MuteDialog picks how long.
        final MocaSettings.MOCA_NOTIFICATIONS notifications = Moca.instance().getNotificationsByGroupId(group.groupId);
        // The notification settings are read once here; the same object decides whether a later
        // pick unmutes or opens MuteDialog.
        items.add(new PopupMenu2.MenuItem2("mute chat", -1, LanguageUtils.passThrough("", notifications.isMuteActive() ? "Unmute chat" : "Mute chat")));

        // An archived chat has no pin item; pinned keeps the state at build time, and the pin
        // action passes it on.
        if (!groupChat.favorite && showPinArchive) {
            this.pinned = groupChat.isPinned;
            String title = groupChat.isPinned ? "Unpin chat" : "Pin chat";
            title = LanguageUtils.passThrough("", title);
            items.add(new PopupMenu2.MenuItem2("pin chat", -1, title));
        }

        if (showPinArchive) {
            // archived keeps the favorite flag at build time, and the archive action passes it to
            // favoriteChat.
            this.archived = groupChat.favorite;
            String title =  groupChat.favorite ? "Unarchive chat" : "Archive chat";
            title = LanguageUtils.passThrough("", title);
            items.add(new PopupMenu2.MenuItem2("archive chat", -1, title));
        }

        // requestCode -1 with no icon and no title gives a popup with item rows only.
        popupMenu = new PopupMenu2(context,-1,null, null);
        popupMenu.setItems(items, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int productId, boolean itemSelected, PopupMenu2.MenuItem2 item) {
                // itemSelected is false when the popup closes without a pick, so item is null and
                // the switch is skipped.
                if (itemSelected) {
                    // The case labels must match, character for character, the id strings given to
                    // MenuItem2 above.
                    switch (item.id) {
                        case "archive chat": {
                            if (!TextUtils.isEmpty(groupId)) {
                                CallManager.favoriteChat(archived, groupId);
                            }
                        }
                        break;

                        case "pin chat": {
                            if (!TextUtils.isEmpty(groupId)) {
                                CallManager.pinChat(pinned, groupId);
                            }
                        }
                        break;

                        case "group info": {
                            // This local groupId hides the chat-key field; it is the group id
                            // converted by toGroupId and is used to find the contact whose profile
                            // opens.
                            String groupId = ChatManager.toGroupId(group.groupId);
                            ChatData.Contact con = ChatManager.getInstance().getContactByNumber(groupId);
                            MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, con);
                        }
                        break;

                        case "rename group": {
                            // The picked item's title and the current group name go to the input
                            // screen, which opens next with the group as its argument.
                            UserInputFragment.configure(ChatData.GroupAction.RenameGroup, item.title, group.groupName, -1);
                            MainActivity.getInstance().showScreen(ChatData.Screen.Input, group);
                        }
                        break;

                        case "delete group": {
                            showConfirmDialog(context, group.groupId, 0);
                        }
                        break;

                        case "group enable": {
                            boolean enable = !group.isEnabled;
                            // The new state is the reverse of isEnabled, sent as 1 or 0; context
                            // must be an Activity here, or the cast throws.
                            ChatSession.setGroupEnabled((Activity) context, group.groupId, enable? 1 : 0, group.groupName, null);
                        }
                        break;

                        case "exit group": {
                            showConfirmDialog(context, group.groupId, 1);
                        }
                        break;

                        case "leave group": {
                            showConfirmDialog(context, group.groupId, 2);
                        }
                        break;

                        case "mute chat": {
                            // An active mute is lifted at once, and break leaves the switch
                            // without opening MuteDialog.
                            if (notifications.isMuteActive()) {
                                Moca.instance().muteGroup(group.groupId, false);
                                break;
                            }
                            new MuteDialog(context, notifications, new MuteDialog.MuteResultListener() {
                                @Override
                                public void onMuteSelected(boolean okSelected, int mutePresetId, boolean showNotifications) {
                                    // Cancel leaves the settings as they are.
                                    if (!okSelected) return;
                                    // mutePresetId is used as an index into the mute type values,
                                    // so it must be a valid ordinal, from 0 up to the count minus
                                    // one.
                                    notifications.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.values()[mutePresetId]);
                                    notifications.setNotificationOn(showNotifications);
                                    Moca.instance().updateNotifications(notifications);
                                    Moca.instance().muteGroup(group.groupId, true);
                                }
                            }).show();
                        }
                        break;
                    }
                }

                // This runs for every callback, including a close without a pick, so the shared
                // instance is always cleared once the popup ends.
                GroupMenu.dismissAll();
            }
        });

        // Anchored menus are 200dp wide on normal or small screens and 320dp on others, placed at
        // the top end; otherwise 250dp at PopupMenu2's default centered gravity.
        if (anchored) {
            int width = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 200 : 320);
            popupMenu.setWidth(width);
            popupMenu.setGravity(Gravity.TOP | Gravity.END);
        } else {
            int width = ScreenUtils.dpToPx(250);
            popupMenu.setWidth(width);
        }

        // Without the theme background, the rows keep the colors of their layout.
        popupMenu.setUseThemeBackground(false);
        // setYOffset adds its own 10dp, so the stored offset is 20dp in pixels.
        popupMenu.setYOffset(ScreenUtils.dpToPx(10));
        popupMenu.setCancelOnTouchOutside(true);
        popupMenu.show();
    }

}
