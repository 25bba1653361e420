/*
 * Shows the visual voicemail list as a page. loadVoiceMails pulls items from ChatManager, sorts
 * them newest first and hands them to an adapter, which resolves each sender's contact, display
 * name, time text and avatar request. Each row's more button opens a popup menu whose actions call
 * the Moca SDK to play, mark read or unread, or delete. After those actions, the list is updated
 * only through onVoiceMailEvent, which reloads on a deletion or redraws a row on a read-state
 * change. playVoiceMail maps a file path back to a voicemail and opens a reusable VoiceMailPlayer.
 * A static instance, set in onAttach, lets other code reach the fragment through getInstance and
 * isVoiceMailVisible.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.VoiceMailPlayer;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoiceMailFragment extends PageFragment
{
    /**
     * Set only in onAttach and never cleared, so it refers to the most recently attached fragment.
     */
    private static VoiceMailFragment instance = null;

    private static final String TAG = "bl";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private VoiceMailAdapter adapter = new VoiceMailAdapter();
    /**
     * The fragment's own sorted list. Event lookups and playVoiceMail search this one, while the
     * adapter keeps a separate copy filled by setVoiceMails.
     */
    private List<ChatData.Voicemail> voiceMails = new ArrayList<>();
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Created on first playback and reused afterwards; onPause closes it.
     */
    private VoiceMailPlayer player;
    private PopupMenu popupMenu;
    /**
     * Kept so confirmDelete can refuse to open a second confirmation while one is showing.
     */
    private AlertDialog dialog = null;

    /**
     * Holds the views of one visual_voice_mail_list_item row; the photo and the initial are
     * clipped to their outlines.
     */
    class VoiceMailViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView photo;
        private View divider;
        private TextView initial;
        private View presence;
        private ImageView blockedIcon;
        private TextView name;
        private TextView time;
        private ImageView moreButton;

        VoiceMailViewHolder(View view)
        {
            super(view);

            photo = view.findViewById(R.id.vvmliIvPhoto);
            initial = view.findViewById(R.id.vvmliTvChar);
            presence = view.findViewById(R.id.vvmliVBuddyPresence);
            blockedIcon = view.findViewById(R.id.vvmliIvBlocked);
            name = view.findViewById(R.id.vvmliTvFromDisplayName);
            time = view.findViewById(R.id.vvmliTvTime);
            moreButton = view.findViewById(R.id.vvmliIvMore);
            photo.setClipToOutline(true);
            initial.setClipToOutline(true);
            divider = view.findViewById(R.id.vvmlivVerticalView);
        }
    }

    /**
     * Uses the raw RecyclerView.Adapter type, so onBindViewHolder casts each holder back to
     * VoiceMailViewHolder.
     */
    private class VoiceMailAdapter extends RecyclerView.Adapter
    {
        private List<ChatData.Voicemail> voiceMails = new ArrayList<>();
        /**
         * Avatar requests kept parallel to voiceMails. bindViewHolder reads icons.get(position),
         * which relies on exactly one request being added for each voicemail.
         */
        private List<ImageLoader.ImageRequest> icons = new ArrayList<>();

        /**
         * Read when the adapter is constructed, which happens with the fragment, so MainActivity's
         * instance must already exist then.
         */
        private final float iconSize = MainActivity.getInstance().getResources().getDimension(R.dimen.buddy_profile_icon_size);

        VoiceMailAdapter()
        {
            // nop
        }

        /**
         * A null contact adds no request. setVoiceMails passes the owner it resolved just before,
         * from findContact or getOrCreateContact.
         */
        private void addIcon(int position, ChatData.Contact buddy)
        {
            if (buddy != null)
            {
                // The key joins the number and the group id, as in the other contact
                // lists.
                ImageLoader.ImageRequest iIcon = new ImageLoader.ImageRequest(buddy.mobileNo + "_" + buddy.groupId, position, -1);

                iIcon.setSizeF(iconSize, iconSize);

                // Groups get a group placeholder and only a download path. People also get a photo
                // URI and their initials as the request text.
                if (buddy.isGroup)
                {
                    iIcon.setPlaceholder(R.drawable.group);
                    iIcon.setPath(buddy.downloadPath, null);
                }
                else
                {
                    iIcon.setPath(buddy.downloadPath, buddy.photoUri);
                    iIcon.setText(ChatData.getInitials(buddy.displayName));
                }

                icons.add(iIcon);
            }
        }

        /**
         * Clears both lists and rebuilds them in the given order. It mutates each voicemail,
         * filling in its time text, owner and display name, which bindViewHolder and confirmDelete
         * later read.
         */
        void setVoiceMails(List<ChatData.Voicemail> voiceMails)
        {
            this.voiceMails.clear();
            icons.clear();

            for (int i = 0; i < voiceMails.size(); i++)
            {
                ChatData.Voicemail voiceMail = voiceMails.get(i);

                voiceMail.formattedTime = AppUtils.formatDateAndTime(voiceMail.time);
                voiceMail.owner = voiceMail.findContact();

                // Add sender/caller buddy icons
                //
                if (voiceMail.owner != null)
                {
                    // Known contacts are shown by display name with a fixed suffix. Unknown
                    // senders show the sender name and get a contact created, so the row still has
                    // an owner for presence and avatar.
                    voiceMail.fromDisplayName = voiceMail.owner.displayName + "-[Extn]";
                }
                else
                {
                    voiceMail.fromDisplayName = voiceMail.getSenderName();

                    voiceMail.owner = ChatManager.getInstance().getOrCreateContact(voiceMail.fromUser, voiceMail.getSenderName(), null);
                }

                addIcon(i, voiceMail.owner);

                this.voiceMails.add(voiceMail);
            }
        }

        @Override
        public int getItemCount()
        {
            return voiceMails.size();
        }

        @Override
        public VoiceMailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return inflateViewHolder(parent, viewType);
        }

        public VoiceMailViewHolder inflateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.visual_voice_mail_list_item, parent, false);

            return new VoiceMailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindViewHolder((VoiceMailViewHolder) holder, position);
        }

        public void bindViewHolder(final VoiceMailViewHolder holder, int position)
        {
            final ChatData.Voicemail voiceMail = voiceMails.get(position);

            holder.name.setText(voiceMail.fromDisplayName);
            holder.time.setText(voiceMail.formattedTime);

            // Unread voicemails are drawn bold, and the divider is hidden on the last row only.
            holder.name.setTypeface(voiceMail.isRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            holder.time.setTypeface(voiceMail.isRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            holder.divider.setVisibility(position == voiceMails.size() - 1 ? View.GONE : View.VISIBLE);

            if (voiceMail.owner != null && voiceMail.owner.isBlocked)
            {
                holder.blockedIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.blockedIcon.setVisibility(View.GONE);
            }

            boolean favorite = false;
            boolean blocked = false;

            // Both flags are fixed at false. The owner is dereferenced here, so each bound
            // voicemail needs a non-null owner.
            AppUtils.setPresenceIndicator(favorite, blocked, holder.presence, voiceMail.owner.presence);

            MainActivity.imageLoader.display(holder.photo, holder.initial, icons.get(position));

            // Click listeners
            //
            holder.moreButton.setOnClickListener(new MoreClickListener(holder, voiceMail));
        }

        private class MoreClickListener implements View.OnClickListener
        {
            private final VoiceMailViewHolder holder;
            private ChatData.Voicemail voiceMail;

            private MoreClickListener(VoiceMailViewHolder holder, ChatData.Voicemail voiceMail)
            {
                this.holder = holder;
                this.voiceMail = voiceMail;
            }

            @Override
            public void onClick(View view)
            {
                // Checks the id, so the listener acts only for the more button it is attached to.
                switch (view.getId())
                {
                    case R.id.vvmliIvMore:
                    {
                        showMoreMenu(holder, voiceMail);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Orders by time descending. For times 100 and 200, compare returns Long.compare(200, 100) =
     * 1, so the item with time 200 comes first.
     */
    private static class NewestFirstComparator implements Comparator<ChatData.Voicemail>
    {
        @Override
        public int compare(ChatData.Voicemail voiceMail1, ChatData.Voicemail voiceMail2)
        {
            return compareNewestFirst(voiceMail1, voiceMail2);
        }

        public int compareNewestFirst(ChatData.Voicemail voiceMail1, ChatData.Voicemail voiceMail2)
        {
            return Long.compare(voiceMail2.time, voiceMail1.time);
        }
    }

    public VoiceMailFragment()
    {
        super();

        // Identifies this fragment's page; page.ordinal() is passed along with its toasts.
        this.page = ChatData.Screen.VisualVoiceMail;
    }

    /**
     * Builds a fresh popup on each tap, anchored to the row's more button. The mark-read title
     * follows the voicemail's current read state.
     */
    private void showMoreMenu(final VoiceMailViewHolder holder, final ChatData.Voicemail voiceMail)
    {
        MainActivity activity = MainActivity.getInstance();

        this.popupMenu = new PopupMenu(activity, holder.moreButton);

        // inflate the menu
        this.popupMenu.getMenuInflater().inflate(R.menu.voice_mail_more_menu, popupMenu.getMenu());

        this.popupMenu.getMenu().findItem(R.id.action_voice_mail_play);

        MenuItem markReadItem = this.popupMenu.getMenu().findItem(R.id.action_voice_mail_mark_as_read);

        markReadItem.setTitle(LanguageUtils.passThrough("", voiceMail.isRead ? "Mark as unread" : "Mark as read"));

        // assign a listener
        this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Stays null for actions that make no SDK call here, namely local playback and
                // delete, so only SDK failures produce the toast below.
                MOCA_STATUS_CODE code = null;

                switch (item.getItemId())
                {
                    case R.id.action_voice_mail_play:
                    {
                        // With no local file, the SDK is asked to play the voicemail and the
                        // progress bar stays visible. Otherwise the local file plays at once and
                        // the bar is hidden.
                        progressBar.setVisibility(View.VISIBLE);

                        if (TextUtils.isEmpty(voiceMail.localPath))
                        {
                            code = Moca.instance().playVoicemail(voiceMail.messageId);
                        }
                        else
                        {
                            playVoiceMail(voiceMail.localPath);

                            hideProgress();
                        }

                        break;
                    }
                    case R.id.action_voice_mail_mark_as_read:
                    {
                        // Requests the opposite of the current read state. The row is redrawn when
                        // onVoiceMailEvent receives read or unread.
                        code = Moca.instance().setVoicemailRead(voiceMail.messageId, !voiceMail.isRead);

                        break;
                    }
                    case R.id.action_voice_mail_delete:
                    {
                        confirmDelete(voiceMail);

                        break;
                    }
                }

                if (code != null && code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
                }

                return true;
            }
        });

        this.popupMenu.show();
    }

    private static void setInstance(VoiceMailFragment fragment)
    {
        instance = fragment;
    }

    /**
     * False when no fragment has attached yet; otherwise PageFragment decides whether this page is
     * active.
     */
    public static boolean isVoiceMailVisible()
    {
        if (instance != null)
        {
            return instance.isActivePage();
        }

        return false;
    }

    public static VoiceMailFragment getInstance()
    {
        return instance;
    }

    private void dismissMenu()
    {
        if (this.popupMenu != null)
        {
            this.popupMenu.dismiss();
        }
    }

    private void confirmDelete(final ChatData.Voicemail voiceMail)
    {
        // Ignores the request while an earlier confirmation is still showing, so a quick second
        // tap cannot stack two dialogs.
        if (dialog != null && dialog.isShowing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

        builder.setTitle(LanguageUtils.passThrough("", "Are you sure want to delete voicemail?"));
        builder.setMessage(voiceMail.fromDisplayName);
        builder.setPositiveButton(LanguageUtils.passThrough("", "Delete"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The dialog closes before the SDK call. The row is not removed here but when a
                // deleted event reaches onVoiceMailEvent, and a failed call shows a toast through
                // ToastHelper.show2.
                dialogInterface.dismiss();

                MOCA_STATUS_CODE code = Moca.instance().deleteVoicemail(voiceMail.messageId);

                if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    ToastHelper.show2(LanguageUtils.passThrough("W107", "Unable to process. Try again later"));
                }
            }
        });
        builder.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    private ChatData.Voicemail findVoiceMail(String path)
    {
        // The path needs at least two segments, or the array access throws; playVoiceMail's catch
        // then reports it. Example: for a/voicemail/42.mp3 the folder is "voicemail" and the id
        // is the file name without its extension.
        String[] parts = path.split("/");

        int length = parts.length;

        String fileId = MediaStorage.removeExtension(parts[length-1]);
        String folder = parts[length-2];

        // Only files in a voicemail folder are matched. A match records the path as localPath, so
        // the next Play from the menu takes the local branch.
        if (folder.equals("voicemail"))
        {
            for (int i = 0; i < voiceMails.size(); i++)
            {
                ChatData.Voicemail voiceMail = voiceMails.get(i);

                if (voiceMail.messageId.equals(fileId))
                {
                    voiceMail.localPath = path;

                    return voiceMail;
                }
            }
        }

        return null;
    }

    /**
     * Any exception, including one thrown by findVoiceMail on a path with fewer than two segments,
     * hides the progress bar and shows the retry toast.
     */
    public void playVoiceMail(String path)
    {
        // Open the player dialog and play the media
        try
        {
            ChatData.Voicemail voiceMail = findVoiceMail(path);

            if (voiceMail == null)
            {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());

                return;
            }

            // One player is reused across playbacks. Each call loads the path and shows the player
            // with seeking disabled.
            if (this.player == null)
            {
                this.player = new VoiceMailPlayer();
            }

            this.player.load(path, true);
            this.player.setSeekEnabled(false);
            this.player.show();

            // Playback marks an unread voicemail read, and the returned status code is not
            // checked.
            if (!voiceMail.isRead)
            {
                Moca.instance().setVoicemailRead(voiceMail.messageId, true);
            }
        }
        catch (Exception e)
        {
            hideProgress();
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
        }
    }

    public void onVoiceMailEvent(String voiceMailId, String event)
    {
        // Looks the id up in the fragment's list. Unknown ids are ignored, as are event names
        // other than deleted, read and unread.
        int index = -1;

        for (int i = 0; i < voiceMails.size(); i++)
        {
            ChatData.Voicemail voiceMail = voiceMails.get(i);

            if (voiceMail.messageId.equals(voiceMailId))
            {
                index = i;

                break;
            }
        }

        if (index == -1)
        {
            return;
        }

        switch (event)
        {
            case "deleted":
            {
                // After removing the item, loadVoiceMails replaces the list from ChatManager and
                // sets the adapter again, so every remaining row is rebound with fresh indices.
                voiceMails.remove(index);

                loadVoiceMails();

                break;
            }

            case "read":
            case "unread":
            {
                // Rebinds only this row, whose bold or normal text comes from the voicemail's
                // isRead at bind time. The index matches the adapter row because setVoiceMails
                // copied this list in the same order.
                adapter.notifyItemChanged(index);

                break;
            }
        }
    }

    public boolean handleBackPressed()
    {
        // Consumes Back only while the web view shows a page: the page is cleared and the list
        // shown again. Otherwise false lets the caller handle Back.
        if (webView.getVisibility() == View.VISIBLE)
        {
            if (!TextUtils.isEmpty(webView.getUrl()))
            {
                webView.loadUrl("");

                recyclerView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

                return true;
            }
        }

        return false;
    }

    public void loadVoiceMails()
    {
        // Replaces the list with ChatManager's items and sorts it in place, newest first.
        this.voiceMails = ChatManager.getInstance().getItems();

        Collections.sort(voiceMails, new NewestFirstComparator());

        // Makes onPrepareOptionsMenu run again for the current page.
        MainActivity.getInstance().invalidateOptionsMenu();

        // With items, the adapter is refilled and set again, which rebinds every row. With none,
        // only the empty text stays visible.
        if (voiceMails.size() > 0)
        {
            adapter.setVoiceMails(voiceMails);

            recyclerView.setAdapter(adapter);

            emptyView.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Registers the static instance before the superclass attach runs.
        setInstance(this);

        super.onAttach(activity);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        MainActivity.getInstance().setHeader(LanguageUtils.passThrough("", "Visual voicemails"), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every view is looked up before loadVoiceMails runs at the end, since it uses the
        // recycler, the empty view and the web view.
        View view = inflater.inflate(R.layout.visual_voice_mail_fragment, container, false);

        this.recyclerView = view.findViewById(R.id.vvmfRvVoiceMails);
        this.progressBar = view.findViewById(R.id.vvmfPbProgress);

        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        webView = view.findViewById(R.id.vvmfWvWebview);
        emptyView = view.findViewById(R.id.vvmfTvNoVoiceMails);

        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());

        recyclerView.setBackgroundColor(MainActivity.getPageBackgroundColor());

        emptyView.setText(LanguageUtils.passThrough("", "No voicemails"));

        loadVoiceMails();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // This id is titled Unread all in onPrepareOptionsMenu. It marks every read voicemail
            // unread, counts failed calls and reports them with a single toast.
            case R.id.action_wb_reinvite:
            {
                // Marked as unread
                //
                int failed = 0;

                for (ChatData.Voicemail voiceMail : this.voiceMails)
                {
                    if (voiceMail.isRead)
                    {
                        MOCA_STATUS_CODE code = Moca.instance().setVoicemailRead(voiceMail.messageId, false);

                        if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        {
                            failed++;
                        }
                    }
                }

                // Show error message
                //
                if (failed > 0)
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
                }

                return true;
            }

            // Titled Delete all. It walks from the last index down, so indices not yet visited
            // stay valid if an item leaves this list during the loop, and failures are counted
            // into one toast.
            case R.id.action_wb_snapshot:
            {
                // Delete all voice mails
                //
                int failed = 0;

                for (int i = voiceMails.size() - 1; i >= 0;  i--)
                {
                    ChatData.Voicemail voiceMail = this.voiceMails.get(i);

                    MOCA_STATUS_CODE code = Moca.instance().deleteVoicemail(voiceMail.messageId);

                    if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        failed ++;
                    }
                }

                // Show error message
                //
                if (failed > 0)
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
                }

                return true;
            }

            // Titled Refresh, it asks the SDK for the voicemail list; only a failed request is
            // reported here.
            case R.id.action_chat_more:
            {
                // Refresh voice mails
                //
                MOCA_STATUS_CODE code = Moca.instance().getVisualVoicemails();

                if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the three ids must exist in the menu, since findItem's result is used directly. Only
     * Refresh is shown; the other two get titles but stay hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.action_chat_more).setVisible(true).setTitle(LanguageUtils.passThrough("", "Refresh"));

        menu.findItem(R.id.action_wb_reinvite).setVisible(false).setTitle(LanguageUtils.passThrough("", "Unread all"));

        menu.findItem(R.id.action_wb_snapshot).setVisible(false).setTitle(LanguageUtils.passThrough("", "Delete all"));
    }

    /**
     * Called after local playback and on playback errors. It is public, so the bar left visible by
     * an SDK Play request can also be hidden from outside.
     */
    public void hideProgress()
    {
        if (this.progressBar.getVisibility() == View.VISIBLE)
        {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause()
    {
        // The popup and the player are closed whenever the page pauses, before the superclass
        // pause runs.
        dismissMenu();

        if (this.player != null)
        {
            this.player.close();
        }

        super.onPause();
    }
}
