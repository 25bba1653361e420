/*
 * Builds, on a background thread, the list of file attachments found in chat messages. A caller
 * sets the folder and then calls execute. doInBackground collects items from one chat or from
 * every unique contact's chat, sorts them newest first and marks month headers. onPostExecute then
 * hands the list to the LoadCallback on the UI thread. Each item's caption starts as its month and
 * groupByMonth keeps it only on the first item of each month; cancelling stops scanning and
 * grouping at the next check.
 */
package com.pelvino.triton;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvino.triton.apputils.BitmapUtils;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MediaListLoader extends AsyncTask<Void, Integer, Void> {
    private static final String      TAG = "ah"; //$NON-NLS-1$
    private static final String[]    IMAGE_EXTENSIONS = {".png", ".jpg", ".gif", ".jpeg", ".giff"};
    private static final String[]    AUDIO_EXTENSIONS = {".mp3", ".wav"};
    private static final String[]    VIDEO_EXTENSIONS = {".mp4", ".3gp", ".mkv"};

    /**
     * Month name in the default locale, a dash, then a two-digit year; used as the grouping key.
     */
    private static final DateFormat  MONTH_FORMAT         = new SimpleDateFormat("MMMM-yy"); //$NON-NLS-1$

    /**
     * Receives the item list; complete is true only from onPostExecute.
     */
    public interface LoadCallback {
        void onResult(boolean complete, boolean cancelled, List<ChatData.AttachmentItem> items);
    }

    private LoadCallback             callback;
    /**
     * Read only in loadAllFolders: true keeps image, audio and video messages, false keeps only
     * plain file shares.
     */
    private boolean                  includeMedia;

    private ChatData.AttachmentType  filterType = ChatData.AttachmentType.Image;
    private String                   filterPath = null;

    private List<ChatData.AttachmentItem> items = new ArrayList<ChatData.AttachmentItem>();
    /**
     * When true, only the folder's chat is scanned; set by setFolder.
     */
    private boolean                  singleFolder;
    private ChatData.Contact                  folder = null;
    /**
     * Contact list cached by loadAllFolders, fetched on first use when null or empty.
     */
    private List<ChatData.Contact>            folders = null;

    /**
     * Captured when the loader is constructed, so "current month" means the month at that moment;
     * itemDate is a scratch calendar reused for each check.
     */
    private Calendar                 now = Calendar.getInstance();
    private Calendar                 itemDate = Calendar.getInstance();

    public MediaListLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (items != null) {
                if ( !items.isEmpty()) {
                    items.clear();
                }
                items = null;
            }
            items = new ArrayList<ChatData.AttachmentItem>();

            // Single-chat mode needs setFolder with a non-null folder first; otherwise
            // singleFolder stays false and every chat is read.
            if (singleFolder) {
                loadFolder(folder.mobileNo, folder.groupId);
            }
            else {
                loadAllFolders();
            }

            if ( !isCancelled()) {
                groupByMonth();
            }

        }
        catch(Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * A non-null folder selects single-chat mode; null selects all chats.
     */
    public void setFolder(ChatData.Contact folder, boolean includeMedia) {
        if (folder != null) {
            singleFolder = true;
        }
        else {
            singleFolder = false;
            folder = null;
        }
        this.folder = folder;
        this.includeMedia = includeMedia;
    }

    public void setFilter(ChatData.AttachmentType type, String filter) {
        filterType = type;
        filterPath = filter;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The loader's own list is passed, not a copy; GalleryFragment copies the readable items
        // into its own list.
        callback.onResult(true, isCancelled(), items);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Reports the list as it stands, with complete false.
        callback.onResult(false, isCancelled(), items);
    }

    /**
     * Collects attachments from one chat, found by number and group id. Messages without a file
     * path, document shares, and recalled or hidden messages are skipped. Image, audio and video
     * map to those types, plain files to Other, and any other type is dropped. Unlike
     * loadAllFolders it ignores includeMedia.
     */
    private void loadFolder(String user, String domain) {
        ChatData.GroupFlagHolder chat = ChatManager.getInstance().findChat(ChatManager.getInstance().getChatKey(user, domain));
        if (chat == null || chat.messages == null || chat.messages.size() == 0) {
            return;
        }

        for (ChatData.ChatMessage message : chat.messages) {
            if (isCancelled()) {
                break;
            }

            if (message.fileInfo == null || TextUtils.isEmpty(message.fileInfo.path)) {
                continue;
            }
            if (message.type == ChatData.MessageType.DocShare) {
                continue;
            }
            if (message.recalled || message.hidden) {
                continue;
            }

            ChatData.AttachmentItem item = new ChatData.AttachmentItem();

            switch(message.type) {
                case FtImage:
                    item.type = ChatData.AttachmentType.Image;
                    break;
                case FtAudio:
                    item.type = ChatData.AttachmentType.Audio;
                    break;
                case FtVideo:
                    item.type = ChatData.AttachmentType.Video;
                    break;
                case FtFile:
                    item.type = ChatData.AttachmentType.Other;
                    break;
                default:
                    // Inside the loop this continue moves to the next message, not merely out of
                    // the switch.
                    continue;
            }

            item.localPath   = message.fileInfo.path;
            item.name  = message.fileInfo.name;
            item.id = message.id;

            File file = new File(message.fileInfo.path);
            item.timestamp = message.time;
            item.mime = BitmapUtils.normalizePath(file.getPath());
            // This month string is both the later grouping key and the header text kept on the
            // first item of each month.
            item.caption = MONTH_FORMAT.format(new Date(item.timestamp));

            items.add(item);
        }
    }

    /**
     * Same scan over every unique contact's chat, with the cancel check once per contact rather
     * than once per message.
     */
    private void loadAllFolders() {
        if (folders == null || folders.size() == 0) {
            folders = ChatManager.getInstance().getUniqueContacts(true);
        }

        for(int i=0; i < folders.size(); i++) {
            if (isCancelled()) {
                break;
            }

            ChatData.Contact contact = folders.get(i);
            ChatData.GroupFlagHolder chat = ChatManager.getInstance().findChat(ChatManager.getInstance().getChatKey(contact.mobileNo, contact.groupId));
            if (chat == null || chat.messages == null || chat.messages.size() == 0) {
                continue;
            }

            for(ChatData.ChatMessage message : chat.messages) {
                if (message.fileInfo == null || TextUtils.isEmpty(message.fileInfo.path)) {
                    continue;
                }
                if (message.recalled || message.hidden) {
                    continue;
                }

                ChatData.AttachmentItem item;

                // Media mode skips files and document shares, then maps image, audio and video to
                // their types. File mode keeps only FtFile messages, as Other, so document shares
                // are excluded in both modes.
                if (includeMedia) {
                    if (message.type == ChatData.MessageType.FtFile || message.type == ChatData.MessageType.DocShare) {
                        continue;
                    }
                    item = new ChatData.AttachmentItem();

                    switch(message.type) {
                        case FtImage:
                            item.type = ChatData.AttachmentType.Image;
                            break;
                        case FtAudio:
                            item.type = ChatData.AttachmentType.Audio;
                            break;
                        case FtVideo:
                            item.type = ChatData.AttachmentType.Video;
                            break;
                        default:
                            // This continue also moves on to the next message.
                            continue;
                    }

                    item.localPath   = message.fileInfo.path;
                    item.name  = message.fileInfo.name;
                    item.id = message.id;

                    File file = new File(message.fileInfo.path);
                    item.timestamp = message.time;
                    item.mime = BitmapUtils.normalizePath(file.getPath());
                }
                else {
                    if (message.type != ChatData.MessageType.FtFile) {
                        continue;
                    }
                    item = new ChatData.AttachmentItem();
                    item.type = ChatData.AttachmentType.Other;
                    item.localPath   = message.fileInfo.path;
                    item.name  = message.fileInfo.name;
                    item.id = message.id;

                    File file = new File(message.fileInfo.path);
                    item.timestamp = message.time;
                    item.mime = BitmapUtils.normalizePath(file.getPath());
                }

                item.caption = MONTH_FORMAT.format(new Date(item.timestamp));
                items.add(item);
            }
        }
    }

    private void groupByMonth() {
        //--- sort by timestamp
        Collections.sort(items, new Comparator() {
            public int compare(Object a, Object b) {
                return compareByTime((ChatData.AttachmentItem)a, (ChatData.AttachmentItem)b);
            }

            public int compareByTime(ChatData.AttachmentItem a, ChatData.AttachmentItem b) {
                return (a.timestamp == b.timestamp ? 0 : (a.timestamp < b.timestamp ? 1 : -1));
            }
        });

        //--- group by month
        String lastMonth = null;
        // Walks the sorted list remembering the previous item's month. Later items whose month
        // matches the previous one get a null caption, so only the first of each month run keeps a
        // header. Example: captions [X, X, Y, Y] become [X, null, Y, null]. Cancelling mid-walk
        // leaves the remaining items with their month captions.
        for(ChatData.AttachmentItem item : items) {
            if (isCancelled()) {
                return;
            }

            if (lastMonth == null) {
                // Saved before the caption may change to "Current Month", so the next item is
                // compared against the real month string.
                lastMonth = item.caption;
                if (isInCurrentMonth(item.timestamp)) {
                    item.caption = "Current Month"; //$NON-NLS-1$
                }
                continue;
            }

            if (lastMonth.equals(item.caption)) {
                lastMonth = item.caption;
                item.caption = null;
            }
            else {
                lastMonth = item.caption;
            }
        }

    }

    /**
     * True when the timestamp falls in the same calendar year and month as now, in the default
     * time zone.
     */
    private boolean isInCurrentMonth(long createdTime) {
        itemDate.setTimeInMillis(createdTime);
        return (now.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR) && now.get(Calendar.MONTH) == itemDate.get(Calendar.MONTH));
    }

}
