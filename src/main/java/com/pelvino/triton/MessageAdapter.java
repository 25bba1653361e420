/*
 * Feeds a RecyclerView chat screen from ChatMessage objects. setData and addMessage append each
 * message to the row list, first inserting a date notice row whenever the calendar day changes,
 * and build a parallel list of ImageRequest descriptors, one per row, that bindMessage later hands
 * to MainActivity.imageLoader. bindMessage fills the one shared row layout in four passes: it
 * resets the views common to all rows, runs a type-specific content switch, runs a second
 * type-specific sizing and overlay switch, then applies status, time and selection state.
 * Selection, search highlighting, download progress, reaction counts and inline audio are kept as
 * adapter state and shown either through notifyDataSetChanged or by patching a visible row
 * directly. Clicks go through MessageClickListener, which handles audio, reactions, sticker
 * previews and reply jumps itself and forwards everything else to ChatViewFragment.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatData.ChatMessage;
import com.pelvino.triton.ChatData.MessageType;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.ChatData.ReplyType;
import com.pelvino.triton.apputils.AudioPlayer;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.DateUtils;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ImageLoader.ImageRequest;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.drawing.StickerPicker;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the row list and all per-screen chat state. The Handler is created with the constructing
 * thread's Looper, so the delayed highlight clear and the delayed audio restart run on that
 * thread, next to the list changes made by setData, addMessage and binding.
 */
class MessageAdapter extends RecyclerView.Adapter{
    /**
     * Joined with a suffix and passed to ChatMessage.decompress in setData.
     */
    private static final String TAG = "o";
    /**
     * Rows in display order, including the date notice rows that addDateSeparator inserts, so
     * index i here is adapter position i, not an index into the caller's message list.
     */
    private List<ChatMessage> items= new ArrayList<>();
    /**
     * Messages matching searchQuery, in row order. searchMessages rebuilds it, and the
     * non-allMessages path of setData empties it. searchIndex points into it.
     */
    private List<ChatMessage> searchResults = new ArrayList<>();
    /**
     * Ids whose rows show the unread marker. Each active setData that gets a non-empty message
     * list replaces the whole set.
     */
    private List<String> unreadIds = new ArrayList<>();
    /**
     * Ids of rows drawn with the overlay colour, both user selections and the short search
     * highlight. Used as a set: setSelected checks contains before adding.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Overwritten by every setSelected call. While true, a selected row gets only the overlay
     * colour. While false, it also shows the swatch check icon.
     */
    private boolean selectionMode = false;
    /**
     * Runs the 500 ms highlight clear and the 50 ms audio restart on the adapter's thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by every setData call. While false, setData returns -1 with the lists untouched, and
     * notifyIfActive skips its refresh.
     */
    private boolean active = false;
    private Context context;
    /**
     * Query behind the current searchResults. A repeat of the same text steps through the results
     * instead of searching again.
     */
    private String searchQuery;
    /**
     * Index into searchResults of the highlighted match, -1 when search is off. Out-of-range steps
     * are clamped back by searchMessages.
     */
    private int searchIndex = -1;
    /**
     * Id currently shown as a search highlight, so the next highlight can deselect it before
     * selecting its own row.
     */
    private String highlightingID;
    /**
     * True from the moment a highlight is applied until its 500 ms timer runs.
     */
    private boolean highlightingStatus = false;
    /**
     * Parallel to items: groups.get(i) is the image request for items.get(i). The lists stay
     * aligned because every items.add is directly followed by addImageGroup with the new last
     * index, and setData clears both together.
     */
    private List<ImageRequest> groups = new ArrayList<>();
    /**
     * Static, so every adapter instance shares it. It holds the day of the last appended message
     * between setData and later addMessage calls, and addDateSeparator compares each new message
     * against it.
     */
    private static final Calendar previousDay = Calendar.getInstance();
    /**
     * Scratch calendar that addDateSeparator loads with each message's time before the day
     * comparison. Also static and shared.
     */
    private static final Calendar currentDay = Calendar.getInstance();
    /**
     * Pixel size from the chat_view_image_size dimension, read once in the constructor. Used for
     * image, file, audio, location, sticker and clubbed requests.
     */
    private final float imageSize;
    /**
     * Pixel size for the small thumbnail inside a reply preview.
     */
    private final float replyImageSize;
    /**
     * Created lazily by the play click. Public, so the screen can reach it. bindMessage rebinds it
     * to whichever recycled row currently shows the playing file.
     */
    public AudioPlayer audioPlayer;
    private PopupMenu2 popupMenu = null;
    private List<PopupMenu2.MenuItem2> statusEntries = new ArrayList<>();
    /**
     * Stays -1 until computeMaxBubbleWidth runs in setData or refresh. Text and reply bubbles are
     * capped at this width.
     */
    private int maxBubbleWidth = -1;
    /**
     * Only resource sizes are read here. The lists start empty until setData is called with active
     * true.
     */
    public MessageAdapter(Context context){
        this.context=context;
        imageSize = context.getResources().getDimension(R.dimen.chat_view_image_size);
        replyImageSize = context.getResources().getDimension(R.dimen.chat_view_reply_image_size);

    }
    /**
     * Same as the three-argument form with lightMode false, so the tints used are gray for
     * downloads and none for ticks.
     */
    public static void applyStatusIcon(ChatMessage item, ImageView view){
       applyStatusIcon(item, view, false);
    }
    /**
     * Precedence is fixed: a download in progress wins, then recalled or deleted, and only then
     * the send status. Incoming messages never show a status icon. lightMode only changes the tint
     * on the download, sent and group read states.
     */
    public static void applyStatusIcon(ChatMessage item, ImageView view, boolean lightMode){
        if (item.fileInfo != null && item.fileInfo.downloading){
            view.setVisibility(View.VISIBLE);
            view.setImageResource(android.R.drawable.stat_sys_download);
            if (lightMode) view.setColorFilter(Color.WHITE);
            else view.setColorFilter(Color.GRAY);
        }else if (item.recalled) {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(R.drawable.ic_delete);
            view.setColorFilter(Color.GRAY);
        }else {
            // Reached only when no download is running and the message is not recalled. Statuses
            // other than the four listed hide the icon.
            if (item.isMine) {
                switch (item.messageStatus) {
                    case Queued:
                        view.setVisibility(View.VISIBLE);
                        view.setImageResource(R.drawable.ic_clock);
                        view.setColorFilter(null);
                        break;
                    case Sent:
                    case Delivered:
                        view.setVisibility(View.VISIBLE);
                        view.setImageResource(R.drawable.tick_single);
                        if (lightMode) view.setColorFilter(Color.WHITE);
                        else view.setColorFilter(null);
                        break;
                    case Read:
                        view.setVisibility(View.VISIBLE);
                        // A group message marked Read still shows the single tick used for Sent,
                        // so only one-to-one chats reach the blue double tick.
                        if (item.isGroup) {
                            view.setImageResource(R.drawable.tick_single);
                            if (lightMode) view.setColorFilter(Color.WHITE);
                            else view.setColorFilter(null);
                        } else {
                            view.setImageResource(R.drawable.tick_double);
                            view.setColorFilter(Color.BLUE);
                        }
                        break;
                    default:
                        view.setVisibility(View.GONE);
                        break;
                }
            } else view.setVisibility(View.GONE);
        }
    }
    /**
     * Makes the holder square. limitSize picks the sticker dimension, otherwise the no-image
     * dimension. bindMessage calls it with true for stickers.
     */
    private void applyImageSize(boolean limitSize, RelativeLayout mainHolder){
        int height, width;
        if (limitSize) {
            width = (int) context.getResources().getDimension(R.dimen.chat_view_sticker_size);
        } else {
            width = (int) context.getResources().getDimension(R.dimen.chat_view_no_image_size);
        }
        height = width;
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
        mainHolder.setLayoutParams(params1);
    }
    /**
     * Sizes the media holder square from dimension resources. Files always use the no-image size.
     * Other types use the full image size when limitSize is true, which bindMessage passes when
     * hasMedia finds something to show.
     */
    private void applyMediaSize(boolean limitSize, RelativeLayout mainHolder,  MessageType fileType){
        int height, width;
        switch (fileType) {
            case FtFile:
                width = (int) context.getResources().getDimension(R.dimen.chat_view_no_image_size);
                break;

            default:
                if (limitSize) {
                    width = (int) context.getResources().getDimension(R.dimen.chat_view_image_size);
                }
                else {
                    width = (int) context.getResources().getDimension(R.dimen.chat_view_no_image_size);
                }
                break;

        }

        height = width;
        // Audio keeps the computed width but takes a separate, usually flatter height, so an audio
        // bar is not laid out as a square.
        if (fileType == MessageType.FtAudio) {
            height = (int) context.getResources().getDimension(R.dimen.chat_view_audio_size);
        }
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
        mainHolder.setLayoutParams(params1);
    }
    /**
     * True as soon as one sub-message's file is not readable. Used to show the transfer icon over
     * a clubbed grid. Every entry is expected to carry fileInfo.
     */
    private boolean hasMissingFile(ArrayList<ChatMessage> list){
        for (ChatMessage clubbed : list) {
            if (!MediaStorage.isReadableFile(clubbed.fileInfo.path)) return true;
        }
        return false;
    }
    /**
     * Maps XLS, PPT and PDF to their own icons. Any other docType, or a message without fileInfo,
     * gets the generic file icon.
     */
    private int fileIconFor(ChatMessage item) {
        int resource = R.drawable.filepicker_file_icon;
        if (item.fileInfo != null) {
            switch (item.fileInfo.docType) {
                case XLS:
                    resource = R.drawable.filepicker_xls_icon;
                    break;
                case PPT:
                    resource = R.drawable.filepicker_ppt_icon;
                    break;
                case PDF:
                    resource = R.drawable.filepicker_pdf_icon;
                    break;
            }
        }
        return resource;
    }
    /**
     * Builds the ImageRequest for the row at index and appends it to groups, so it must be called
     * right after the matching items.add. It works in stages: a file-icon request, then a
     * thumbnail fallback, then reply-preview settings for text messages, then type-specific
     * placeholder, size and path. Later stages can override earlier ones.
     */
    private void addImageGroup(int index, ChatMessage item) {
        ImageRequest group = new ImageRequest(item.id, index, fileIconFor(item));
        if (item.fileInfo != null){
            // Caches the resolved thumbnail on fileInfo, so getMediaPath, hasMedia and the bind
            // checks can read it later without searching the media directories again.
            item.fileInfo.thumbnailPath = thumbnailPath(item);
            // Until the full file is readable, the request points at the thumbnail, which can be
            // null when none was found. The type switch below only replaces it with the full path
            // after checking that path is readable.
            if (!MediaStorage.isReadableFile(item.fileInfo.path)){
                group.setPath(item.fileInfo.thumbnailPath, null);
            }
        }
        // Only plain text messages with a reply get a reply thumbnail request. Its size is the
        // smaller reply size and its source is the replied-to file.
        if (item.type == MessageType.Msg && item.reply != null){
            if (item.reply.replyType == ReplyType.Reply){
                // The reply's kind is a string compared case-insensitively with MessageType names,
                // so "ftimage" and "FtImage" both match the image branch.
                String kind = item.reply.type;
                if (!TextUtils.isEmpty(kind)) {
                    if (kind.equalsIgnoreCase(MessageType.FtFile.toString())){
                        switch (item.reply.docType) {
                            case XLS:
                                group.setPlaceholder(R.drawable.filepicker_xls_icon);
                                break;
                            case PPT:
                                group.setPlaceholder(R.drawable.filepicker_ppt_icon);
                                break;
                            case PDF:
                                group.setPlaceholder(R.drawable.filepicker_pdf_icon);
                                break;
                            default:
                                group.setPlaceholder(R.drawable.filepicker_file_icon);
                                break;
                        }
                    }else if (kind.equalsIgnoreCase(MessageType.FtAudio.toString())){
                        group.setPlaceholder(R.drawable.filepicker_audio_icon);
                    }else if (kind.equalsIgnoreCase(MessageType.FtImage.toString()) || kind.equalsIgnoreCase(MessageType.FtVideo.toString())){
                        group.setPlaceholder(R.drawable.filepicker_image_icon);
                        group.setSizeF(replyImageSize, replyImageSize);
                        if (MediaStorage.isReadableFile(item.reply.filePath)) group.setPath(item.reply.filePath, null);
                    }else {
                        group.setPlaceholder(R.drawable.filepicker_image_icon);
                    }
                }
            }else {
                // Reply types other than Reply, such as status replies, are all treated as images,
                // whatever their kind string says.
                group.setPlaceholder(R.drawable.filepicker_image_icon);
                group.setSizeF(replyImageSize, replyImageSize);
                if (MediaStorage.isReadableFile(item.reply.filePath)) group.setPath(item.reply.filePath, null);
            }
            group.setMediaType(item.type);
        }
        // Second stage: messages with a known local file path, and clubbed groups, which may have
        // no fileInfo of their own, get type-specific settings. Other messages fall through to the
        // location and sticker handling below.
        if ((item.fileInfo != null && !TextUtils.isEmpty(item.fileInfo.path)) || item.type == MessageType.ClubbedFt) {
            switch (item.type) {
                case FtImage:
                    group.setPlaceholder(R.drawable.filepicker_image_icon);
                    // Images at or above MessageUtils.maxFileSize keep only the placeholder. Their
                    // size and media type are not set here, though a thumbnail path from the first
                    // stage can remain.
                    if (item.fileInfo.size < MessageUtils.maxFileSize) {
                        group.setSizeF(imageSize, imageSize);
                        if (MediaStorage.isReadableFile(item.fileInfo.path)) group.setPath(item.fileInfo.path,null);
                        group.setMediaType(item.type);
                    }
                    break;
                case FtFile:
                    switch (item.fileInfo.docType) {
                        case XLS:
                            group.setPlaceholder(R.drawable.filepicker_xls_icon);
                            break;
                        case PPT:
                            group.setPlaceholder(R.drawable.filepicker_ppt_icon);
                            break;
                        case PDF:
                            group.setPlaceholder(R.drawable.filepicker_pdf_icon);
                            break;
                        default:
                            group.setPlaceholder(R.drawable.filepicker_file_icon);
                            break;
                    }
                    group.setSizeF(imageSize, imageSize);
                    if (MediaStorage.isReadableFile(item.fileInfo.path)) group.setPath(item.fileInfo.path, null);
                    group.setMediaType(item.type);
                    break;
                case FtVideo:
                    group.setPlaceholder(R.drawable.filepicker_video_icon);
                    if (MediaStorage.isReadableFile(item.fileInfo.path)) group.setPath(item.fileInfo.path, null);
                    group.setMediaType(item.type);
                    break;
                // Shared documents are loaded as FtImage, so the loader decodes the stored preview
                // like a picture rather than as a document.
                case DocShare:
                    group.setSizeF(imageSize, imageSize);
                    if (MediaStorage.isReadableFile(item.fileInfo.path)) group.setPath(item.fileInfo.path, null);
                    group.setMediaType(MessageType.FtImage);
                    break;
                case FtAudio:
                    group.setPlaceholder(R.drawable.filepicker_audio_icon);
                    group.setSizeF(imageSize, imageSize);
                    if (MediaStorage.isReadableFile(item.fileInfo.path)) group.setPath(item.fileInfo.path, null);
                    group.setMediaType(item.type);
                    break;
                // The request carries the sub-messages. bindMessage reads them back through
                // getItems and needs at least four to draw the grid.
                case ClubbedFt:
                    group.setPlaceholder(R.drawable.filepicker_image_icon);
                    group.setSizeF(imageSize, imageSize);
                    group.setItems(item.subMessages);
                    group.setMediaType(item.type);
                    break;
            }
        } else {
            switch (item.type) {
                case ShareLocation:
                    group.setPlaceholder(R.drawable.ic_location);
                    group.setSizeF(imageSize, imageSize);
                    if (item.location != null) {
                        // The static map URL is queued for download under the message id. The path
                        // returned is stored right away, and bindMessage checks that it holds an
                        // image file before showing it instead of the pin icon.
                        String link = item.location.getStaticMapUrl(item.location.latitude,
                                item.location.longitude, item.location.zoom);
                        String retval = MediaStorage.queueImageDownload(item.id, link);
                        group.setPath(retval, null);
                    }
                    group.setMediaType(item.type);
                    break;
                case Sticker:
                    // Stickers replace the whole request, dropping anything set in earlier stages,
                    // and load the sticker's own path.
                    group = new ImageRequest(item.id, index, R.drawable.ic_sticker);
                    group.setSizeF(imageSize, imageSize);
                    group.setPath(item.sticker.path, null);
                    group.setMediaType(item.type);
                    break;
            }
        }
        this.groups.add(group);
    }
    /**
     * Scrolls to the row with messageId and flashes it with the selection overlay for 500 ms. Each
     * setSelected call here triggers notifyDataSetChanged. Nothing happens for an empty id or an
     * id not in items.
     */
    private void highlightMessage(final String messageId, RecyclerView recyclerView){
        if(TextUtils.isEmpty(messageId)) return;
        int position = -1;
        for(int i=0; i<items.size(); i++){
            if (items.get(i).id.equals(messageId)){
                position = i;
                break;
            }
        }
        if (position != -1) {
            recyclerView.smoothScrollToPosition(position);
            // Deselects the row still flashing from an earlier search step, so rapid next or
            // previous steps leave only one row overlaid.
            if (highlightingStatus && !TextUtils.isEmpty(highlightingID))
                setSelected(highlightingID, false, true, false);
            // Passes selection true, so bindMessage draws only the overlay colour, not the check
            // icon a real user selection shows.
            setSelected(messageId, true, true, true);
            highlightingStatus = true;
            highlightingID = messageId;
            // The runnable holds messageId itself, so it always clears its own row. If a newer
            // highlight started within the 500 ms, it still resets highlightingID, and the newer
            // row's own timer clears that row.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightingStatus = false;
                    highlightingID = "";
                    setSelected(messageId, false, true, false);
                }
            }, 500);
        }
    }

    /**
     * Returns the cached thumbnail if it is still readable. Otherwise it probes the media
     * directory for the id: for an FtImage with id 42 it tries the images dir plus
     * "42_thumbnail.png", then ".jpg", then ".jpeg", and returns the first readable one or null.
     * Only image and video messages get a directory prefix to probe.
     */
    private String thumbnailPath(ChatMessage item) {
        if (MediaStorage.isReadableFile(item.fileInfo.thumbnailPath)) return item.fileInfo.thumbnailPath;
        String type = null;
        if (item.type == MessageType.FtImage) type = MediaStorage.getImagesDir() + item.id + "_thumbnail.";
        else if (item.type == MessageType.FtVideo) type =  MediaStorage.getVideosDir() + item.id + "_thumbnail.";

        if (MediaStorage.isReadableFile(type + "png"))return type + "png";
        else if (MediaStorage.isReadableFile(type + "jpg"))return type + "jpg";
        else if (MediaStorage.isReadableFile(type + "jpeg"))return type + "jpeg";
        return null;
    }
    /**
     * Inserts a system notice row before item when its day differs from previousDay, then records
     * item's day and formats its time text. For example, messages at 23:50 and 00:10 on
     * consecutive days get a notice row between them, while two on the same day do not.
     */
    private void addDateSeparator(ChatMessage item) {
        currentDay.setTimeInMillis(item.time);
        if (!DateUtils.isSameDay(previousDay, currentDay)){
            ChatMessage day = ChatMessage.systemNotice(item.time);
            items.add(day);
            int pos = items.size() - 1;
            // The notice gets its own request at its own index, so groups stays aligned with
            // items.
            addImageGroup(pos, day);
        }
        // Updated after the comparison, so the next message is compared with this one. Because the
        // calendar is static, this state also carries over into later addMessage calls.
        previousDay.setTimeInMillis(item.time);
        item.timeText = DateUtils.formatTime(item.time);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Builds a standalone request for one sub-message of a clubbed group. The index is -1 because
     * it belongs to no row. It is not stored in groups.
     */
    private ImageRequest createGroup(ChatMessage item){
        ImageRequest group = new ImageRequest(item.id, -1, R.drawable.filepicker_file_icon);
        group.setPlaceholder(R.drawable.filepicker_image_icon);
        group.setPath(getMediaPath(item), null);
        group.setSizeF(imageSize, imageSize);
        group.setMediaType(item.type);
        return group;
    }
    /**
     * Bounds-checked lookup. It returns null when index is past the end of groups.
     */
    private ImageRequest getGroup(int index){
        if (index < groups.size()) return groups.get(index);
        return null;
    }
    /**
     * Prefers a readable thumbnail over the full file, so images are drawn from the smaller file
     * when one exists.
     */
    private String getMediaPath(ChatMessage item){
        String file = item.fileInfo.path;
        if (MediaStorage.isReadableFile(item.fileInfo.thumbnailPath)) file = item.fileInfo.thumbnailPath;
        return file;
    }
    /**
     * Decides whether bindMessage sizes the media holder for real content. Shared documents need a
     * complete download with at least one slide. Videos count only when a thumbnail exists. Other
     * types count with either a thumbnail or the file itself.
     */
    private boolean hasMedia(ChatMessage chatMessage){
        switch (chatMessage.type) {
            case DocShare:
                if (chatMessage.fileInfo != null) {
                    return chatMessage.fileInfo.complete && chatMessage.fileInfo.slideCount > 0;
                }
                else {
                    return false;
                }
            case FtVideo:
                if (MediaStorage.isReadableFile(chatMessage.fileInfo.thumbnailPath)) return true;
                return false;
            default:
                if (MediaStorage.isReadableFile(chatMessage.fileInfo.thumbnailPath)) return true;
                if (MediaStorage.isReadableFile(chatMessage.fileInfo.path)) return true;
                return false;
        }
    }
    /**
     * Keeps inactive screens from rebinding while setData has stored active false.
     */
    private void notifyIfActive(){
        if (active) notifyDataSetChanged();
    }

    /**
     * Caps bubbles at 75% of the screen width: a 1080 px wide screen gives (int)(1080 × 0.75) =
     * 810 px.
     */
    private void computeMaxBubbleWidth(){
        maxBubbleWidth = (int) (ScreenUtils.getScreenSize().width * 0.75f);
    }

    /**
     * Rebuilds items and groups from messages and returns the resulting row count, date notice
     * rows included, or -1 when active is false. allMessages chooses between two ways of preparing
     * each message: one fills searchBody from HTML, the other fills previewText, file size and
     * link state for display.
     */
    public int setData(int mode, List<ChatMessage> messages, List<String> unreadMessages,
                       boolean allMessages, String filter, boolean active) {
        this.active = active;
        if (!this.active) return -1;
        items.clear();
        groups.clear();
        unreadIds.clear();
        // Only the year is moved back. The first message is compared against a day in 1970, so a
        // message from any later year gets a leading date notice row.
        previousDay.set(Calendar.YEAR, 1970);

        if (messages != null && messages.size() != 0) {
            // Unread ids are only refilled when there are messages, so a null or empty message
            // list leaves the unread set empty after the clear above.
            unreadIds.addAll(unreadMessages);
            if (allMessages) {
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage item = messages.get(i);
                    // Compressed messages are expanded before any of their fields are read.
                    if (item.compressed) item.decompress(TAG + "=>setDataS");
                    item.refreshDisplay();
                    if (item.contact != null) {
                        String content = item.contact.getFormattedName();
                        // Html.fromHtml followed by toString strips markup, so search matches what
                        // the user sees rather than the tags.
                        item.searchBody = Html.fromHtml(content).toString();
                        item.previewText = Html.fromHtml(content).toString();
                    } else if (item.location != null){
                        String content = item.location.getAddressText();
                        item.searchBody = Html.fromHtml(content).toString();
                        item.previewText = Html.fromHtml(content).toString();
                    }
                    else item.searchBody = Html.fromHtml(item.message).toString();
                    addDateSeparator(item);
                    items.add(item);
                    addImageGroup(items.size() - 1, item);
                }
            } else {
                // This path empties the search results. The allMessages path leaves the previous
                // results in place while rebuilding items.
                searchResults.clear();
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage item = messages.get(i);
                    if (item.compressed) item.decompress(TAG + "=>setData");
                    item.refreshDisplay();
                    if (item.contact != null) {
                        item.previewText = item.contact.getFormattedName();
                    } else if (item.location != null) {
                        item.previewText = item.location.getAddressText();
                    } else if (item.isFileType() && item.fileInfo != null && item.fileInfo.size > 0) {
                        item.fileInfo.sizeText = MediaStorage.formatFileSize(item.fileInfo.size);
                        if (item.type == MessageType.FtAudio)
                            item.fileInfo.duration = MediaStorage.getVideoDurationText(item.fileInfo.path);
                    } else if (item.quote != null) {
                        item.previewText = item.quote.previewText;
                    } else if (item.reply != null) {
                        // linkState caches link detection: -1 means not yet checked, 1 contains a
                        // link, 0 does not. The check runs once per message.
                        if (item.linkState == -1)
                            item.linkState = LinkUtils.containsLink(item.reply.text) ? 1 : 0;
                        item.previewText = item.reply.text;
                    } else if (MessageUtils.isScheduledMeeting(item.message)) {
                        item.richText = true;
                        // Only the text before the first ten-dash separator is shown for a
                        // scheduled meeting, and richText makes bindMessage render it as HTML
                        // without link handling.
                        item.previewText = item.message.split("----------")[0];
                    } else {
                        if (item.linkState == -1)
                            item.linkState = LinkUtils.containsLink(item.message) ? 1 : 0;
                        // Messages with links keep no styled preview. bindMessage draws them
                        // through LinkUtils.setLinkifiedText instead.
                        if (item.linkState != 1) {
                            item.previewText = (item.quote == null)
                                    ? MessageUtils.applyStyles(item.message, item.bold, item.underline, item.italic)
                                    : item.message;
                        }
                    }
                    addDateSeparator(item);
                    items.add(item);
                    addImageGroup(items.size() - 1, item);
                }
            }
        }
        // A playing clip is restarted at its position after the rebuild, since the rows bound to
        // the player are about to be rebound.
        if(audioPlayer != null && audioPlayer.isPlaying()){
            audioPlayer.restartAtPosition();
        }

        // Width is recomputed before the refresh so every rebind uses the current screen size.
        computeMaxBubbleWidth();
        notifyIfActive();
        return items.size();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * Finds the first row with newMessage's id and swaps in the new object. If no row matches,
     * nothing changes. The ImageRequest in groups for that row is left as it was built for the old
     * message, and no refresh is issued here. Any exception during the scan is caught and ignored.
     */
    public void replaceMessage(int position, ChatMessage newMessage) {
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                 ChatMessage item = items.get(i);
                 if (newMessage.id.equals(item.id)) {
                     items.set(i, newMessage);
                     break;
              }
            }
        } else{
                return ;
            }
        } catch (Exception ex) {

        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because inflateViewHolder is the only place holders are created.
        MessageViewHolder holder = (MessageViewHolder) viewHolder;
        bindMessage(holder,i);
    }
    /**
     * Appends one message with its date notice row if needed and refreshes, whatever the active
     * flag is. The day comparison continues from previousDay as left by the last setData or
     * addMessage.
     */
    public void addMessage(ChatMessage item) {
        item.refreshDisplay();
        if (items != null) {
            if (item.location != null) {
                item.previewText = item.location.getAddressText();
            } else if(item.contact != null){
                item.previewText = item.contact.getFormattedName();
            }
            addDateSeparator(item);
            items.add(item);
            addImageGroup(items.size() - 1, item);
        }
        notifyDataSetChanged();

    }
    /**
     * Binds row i. Recycled holders keep whatever an earlier message left visible, so each branch
     * below sets visibility explicitly for the views it depends on. Rows that are recalled or
     * still downloading skip the type switches and show only the message text in grey.
     */
    public void bindMessage(final MessageViewHolder holder, final int i) {
        final ChatMessage item = items.get(i);

        // Info rows use only the centred time holder and show their HTML message there. The return
        // skips bubble, status and selection handling.
        if (item.isInfoType()) {
            holder.parentHolder.setVisibility(View.GONE);
            holder.timeHolder.setVisibility(View.VISIBLE);
            // An Info row with time -1 also shows the two side lines next to the text.
            if (item.time == -1 && item.type == MessageType.Info) {
                holder.leftView.setVisibility(View.VISIBLE);
                holder.rightView.setVisibility(View.VISIBLE);
            } else {
                holder.leftView.setVisibility(View.GONE);
                holder.rightView.setVisibility(View.GONE);
            }
            holder.messageText.setTextAppearance(context, R.style.FontSmall);
            holder.timeText.setTextColor(Color.GRAY);
            holder.timeText.setText(Html.fromHtml(item.message));
            holder.selectionIcon.setVisibility(View.INVISIBLE);
            holder.unreadIcon.setVisibility(View.GONE);
            holder.messageBackground.setBackgroundResource(0);
            return;
        } else {
            holder.parentHolder.setVisibility(View.VISIBLE);
            holder.timeHolder.setVisibility(View.GONE);
        }

        // Constrain message bubble to the appropriate side
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.messageBackground.getLayoutParams();
        if (item.isMine) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }

        // Set correct bubble background
        holder.messageBackground.setBackgroundResource(item.isMine ? R.drawable.bubble_outgoing : R.drawable.bubble_incoming);

        // displayname for group message
        if (item.isGroup && !item.isMine){
            holder.displayNameText.setVisibility(View.VISIBLE);
            holder.displayNameText.setText(Html.fromHtml(item.displayName));
        }else holder.displayNameText.setVisibility(View.GONE);

        holder.messageText.setTextAppearance(context, R.style.FontLarge);
        // The full layout runs only for messages that are neither recalled nor mid-download.
        if (!item.recalled && !(item.fileInfo != null && item.fileInfo.downloading)) {
            holder.messageText.setTextColor(Color.BLACK);
            // Cases are ordinals of the message type
            switch (item.type.ordinal()) {
                case 3:
                    break;
                case 7:
                    holder.messageBackground.setBackgroundResource(0);
                    break;
                case 2:
                case 4:
                case 5:
                    break;
                default:
                    holder.messageText.setMaxWidth(maxBubbleWidth);
                    break;
            }

            holder.reviewIcon.setVisibility(item.isReviewSubmitted()? View.VISIBLE:View.GONE);
            holder.editIcon.setVisibility(item.edited?View.VISIBLE:View.GONE);

            // Reaction listeners and the footer are cleared on every bind, so reactions never show
            // on these rows.
            holder.likeLayout.setOnClickListener(null);
            holder.dislikeLayout.setOnClickListener(null);
            holder.likeDislikeFooter.setVisibility(View.GONE);

            // Listeners capture position i at bind time. The listener looks the message up again
            // by that position when clicked.
            holder.messageHolder.setOnClickListener(new MessageClickListener(i, holder));
            holder.displayNameText.setOnClickListener(new MessageClickListener(i, holder));
            // Uses the unread set from the last setData.
            holder.unreadIcon.setVisibility(unreadIds.contains(item.id) ? View.VISIBLE : View.GONE);

            holder.footer.setVisibility(View.VISIBLE);
            holder.locationIcon.setVisibility(View.GONE);
            if(item.quote == null){
                holder.replyHolder.setVisibility(View.GONE);
                holder.quoteHolder.setVisibility(View.GONE);
            }

            if (item.reply != null && !TextUtils.isEmpty(item.reply.type)){
                holder.replyHolder.setVisibility(View.VISIBLE);
            }else holder.replyHolder.setVisibility(View.GONE);

            // A row without a quote starts with its message text hidden. The type cases below turn
            // it back on where it is needed.
            if(item.quote == null){
                holder.lineText.setVisibility(View.GONE);
                holder.messageText.setVisibility(View.GONE);
            }else {
                holder.lineText.setVisibility(View.VISIBLE);
                holder.lineText.setText("----------");
            }
            switch (item.type) {
                case Msg:
                    holder.messageText.setVisibility(View.VISIBLE);
                    // Quoted messages reuse the reply layout with a red sender label and bar, and
                    // show the quote's preview text, or the message's own preview when the quote
                    // has none.
                    if (item.quote != null) {
                        holder.quoteHolder.setVisibility(View.GONE);
                        holder.messageText.setVisibility(View.GONE);
                        holder.replyHolder.setVisibility(View.VISIBLE);
                        holder.buddyHolder.setBackground(BitmapUtils.createRoundedRectangle(context.getResources().getColor(R.color.colorLightGrey), 5));
                        holder.separator.setVisibility(View.VISIBLE);
                        holder.separator.setBackground(BitmapUtils.createCornerRadiiDrawable(Color.RED, 5, 0));
                        holder.buddyNameText.setVisibility(View.VISIBLE);
                        holder.buddyNameText.setText(item.quote.senderLabel);
                        holder.buddyNameText.setTextColor(Color.RED);
                        holder.buddyTypeText.setText(Html.fromHtml(item.quote.text));
                        holder.photoIcon.setVisibility(View.GONE);
                        holder.buddyTimeText.setVisibility(View.VISIBLE);
                        holder.buddyTimeText.setText(item.quote.timeText);
                        holder.replyText.setTextAppearance(context, R.style.FontLarge);
                        holder.replyText.setTextColor(Color.BLACK);
                        holder.replyText.setText(Html.fromHtml((TextUtils.isEmpty(item.quote.previewText)? item.previewText : item.quote.previewText)));
                        // The bar is 4 dp wide and takes the quote box's current height, so it
                        // spans the quoted block.
                        RelativeLayout.LayoutParams separatorParam = new RelativeLayout.LayoutParams(0, 0);
                        separatorParam.width = ScreenUtils.dpToPx(4);
                        separatorParam.height = holder.buddyHolder.getHeight();
                        holder.separator.setLayoutParams(separatorParam);
                        RelativeLayout.LayoutParams replyHolderParam = new RelativeLayout.LayoutParams(maxBubbleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        holder.replyHolder.setLayoutParams(replyHolderParam);

                    } else if (item.reply != null && !TextUtils.isEmpty(item.reply.type)) {
                        holder.replyText.setTextAppearance(context, R.style.FontLarge);
                        holder.replyText.setTextColor(Color.BLACK);
                        holder.messageText.setVisibility(View.GONE);
                        holder.replyHolder.setVisibility(View.VISIBLE);
                        holder.buddyNameText.setVisibility(View.VISIBLE);
                        holder.buddyHolder.setBackground(BitmapUtils.createRoundedRectangle(context.getResources().getColor(R.color.colorLightGrey), 5));
                        if (item.reply.replyType == ReplyType.MyStatus){
                            // Status replies are labelled "<name> - Status", where name is "You"
                            // for one's own status and the sender's display name otherwise. Normal
                            // replies show the sender label.
                            holder.buddyNameText.setText(LanguageUtils.formatString("", "%s - Status", item.reply.isMine? LanguageUtils.passThrough("V394", "You"): item.displayName));
                        }else if (item.reply.replyType == ReplyType.Reply){
                            holder.buddyNameText.setText(item.reply.senderLabel);
                        }
                        // A colorRes of -1 means no colour was assigned, and the label and bar
                        // fall back to black.
                        holder.buddyNameText.setTextColor(item.reply.colorRes != -1 ? context.getResources().getColor(item.reply.colorRes) : Color.BLACK);
                        holder.separator.setVisibility(View.VISIBLE);
                        holder.separator.setBackground(BitmapUtils.createCornerRadiiDrawable((item.reply.colorRes != -1 ? context.getResources().getColor(item.reply.colorRes) : Color.BLACK), 5, 0));
                        holder.buddyTimeText.setVisibility(TextUtils.isEmpty(item.reply.timeText) ? View.GONE : View.VISIBLE);
                        holder.buddyTimeText.setText(item.reply.timeText);
                        // Text replies (to a text status, whose text the reply keeps in gid) show
                        // that text and hide the photo while keeping its space (INVISIBLE). Other
                        // kinds load the reply thumbnail from this row's image group.
                        if(item.reply.type.equalsIgnoreCase("text")) {
                            holder.buddyTypeText.setText(item.reply.gid);
                            holder.photoIcon.setVisibility(View.INVISIBLE);
                        }
                        else {
                            if (item.reply.replyType == ReplyType.MyStatus)holder.buddyTypeText.setText(item.reply.type);
                            else if (item.reply.replyType == ReplyType.Reply)holder.buddyTypeText.setText(item.reply.fileName);
                            MainActivity.imageLoader.display(holder.photoIcon, null, getGroup(i));
                            holder.photoIcon.setVisibility(View.VISIBLE);
                        }
                        // The reply text is the message body. Linked bodies go through LinkUtils
                        // so the links are clickable.
                        if (item.linkState == 1) LinkUtils.setLinkifiedText(holder.replyText, item, Color.parseColor("#138eca"));
                        else holder.replyText.setText(Html.fromHtml(item.message));
                        RelativeLayout.LayoutParams separatorParam = new RelativeLayout.LayoutParams(0, 0);
                        separatorParam.width = ScreenUtils.dpToPx(4);
                        separatorParam.height = holder.buddyHolder.getHeight();
                        holder.separator.setLayoutParams(separatorParam);
                        RelativeLayout.LayoutParams replyHolderParam = new RelativeLayout.LayoutParams(maxBubbleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        holder.replyHolder.setLayoutParams(replyHolderParam);
                        holder.replyText.setOnClickListener(new MessageClickListener(i, holder));
                        holder.buddyHolder.setOnClickListener(new MessageClickListener(i, holder));
                    }else if (item.richText || item.linkState != 1) {
                        holder.messageText.setText(Html.fromHtml(item.previewText));
                    } else LinkUtils.setLinkifiedText(holder.messageText, item, Color.parseColor("#138eca"));
                    break;
                case FtImage:
                    // Loads straight from getMediaPath, the thumbnail if readable or else the
                    // file, once the row's request has a path. Otherwise a tinted image icon is
                    // shown.
                    ImageRequest group = getGroup(i);
                    if (group != null && group.hasPath()) {
                        MainActivity.imageLoader.displayPath(holder.image, getMediaPath(item), R.drawable.filepicker_image_icon);
                        holder.image.setColorFilter(null);
                    } else {
                        holder.image.setImageResource(R.drawable.filepicker_image_icon);
                        holder.image.setColorFilter(MainActivity.selectedColor(false));
                    }
                    break;
                case FtFile:
                    // hasDownloadable(false) decides between the request's preview and the
                    // type-specific document icon.
                    holder.documentHolder.setVisibility(View.GONE);
                    if (item.hasDownloadable(false)){
                        MainActivity.imageLoader.display(holder.image, null, getGroup(i));
                        holder.image.setColorFilter(null);
                    } else {
                        holder.image.setImageResource(fileIconFor(item));
                        holder.image.setColorFilter(MainActivity.selectedColor(false));
                    }
                    break;
                case DocShare:
                    if (item.hasDownloadable(false)){
                        MainActivity.imageLoader.display(holder.image, null, getGroup(i));
                        holder.image.setColorFilter(null);
                    } else {
                        holder.image.setImageResource(R.drawable.filepicker_file_icon);
                        holder.image.setColorFilter(MainActivity.selectedColor(false));
                    }
                    break;
                case ClubbedFt:
                    ImageRequest group1 = getGroup(i);
                    // The grid needs at least four sub-messages. Smaller groups fall back to a
                    // single tinted image icon.
                    if (group1 != null && group1.getItems().size() >= 4) {
                        ArrayList<ChatMessage> list = group1.getItems();

                        // extraCount above zero adds a "+N" badge, for example "+3".
                        if (group1.extraCount > 0) {
                            holder.clubbedMoreText.setVisibility(View.VISIBLE);
                            holder.clubbedMoreText.setText("+" + group1.extraCount);
                        } else holder.clubbedMoreText.setVisibility(View.GONE);

                        // The transfer arrow follows the first sub-message's direction, upload for
                        // own messages and download otherwise. It only appears while some sub-file
                        // is missing locally.
                        holder.videoThumbnail.setImageResource(list.get(0).isMine ?
                                android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download);
                        holder.videoThumbnail.setVisibility(hasMissingFile(list) ? View.VISIBLE
                                : View.GONE);

                        MainActivity.imageLoader.display(holder.clubbedImageOne, null, createGroup(list.get(0)));
                        MainActivity.imageLoader.display(holder.clubbedImageTwo, null, createGroup(list.get(1)));
                        MainActivity.imageLoader.display(holder.clubbedImageThree, null, createGroup(list.get(2)));
                        MainActivity.imageLoader.display(holder.clubbedImageFour, null, createGroup(list.get(3)));
                        holder.image.setColorFilter(null);
                    } else {
                        holder.clubbedMoreText.setVisibility(View.GONE);
                        holder.image.setImageResource(R.drawable.filepicker_image_icon);
                        holder.image.setColorFilter(MainActivity.selectedColor(false));
                    }
                    break;

                case FtAudio:
                    holder.audioLayout.setVisibility(View.VISIBLE);
                    break;
                case FtVideo:
                    if (item.hasDownloadable(true)){
                        MainActivity.imageLoader.display(holder.image, null, getGroup(i));
                        holder.image.setColorFilter(null);
                    }else {
                        holder.image.setImageResource(R.drawable.filepicker_video_icon);
                        holder.image.setColorFilter(MainActivity.selectedColor(false));
                    }
                    break;
                case ShareLocation:
                    if (item.location != null){
                        // A queued static map shows only once its stored path points at an image
                        // file. Until then the pin icon and address text stand in.
                        if (TextUtils.isEmpty(getGroup(i).getPath()) ||!BitmapUtils.isImageFile(getGroup(i).getPath())) {
                            holder.locationIcon.setVisibility(View.VISIBLE);
                            holder.locationIcon.setImageResource(R.drawable.ic_location);
                            holder.locationIcon.setColorFilter(MainActivity.selectedColor(false));
                            holder.messageText.setText(Html.fromHtml(item.previewText));
                        }else {
                            MainActivity.imageLoader.display(holder.image, null, getGroup(i));
                            applyMediaSize(true, holder.mediaHolder, item.type);
                        }
                    }
                    break;
                case ShareContact:
                    // Contacts show the profile icon next to the formatted name prepared in
                    // setData or addMessage.
                    if (item.contact != null){
                        holder.messageText.setVisibility(View.VISIBLE);
                        holder.locationIcon.setVisibility(View.VISIBLE);
                        holder.locationIcon.setImageResource(R.drawable.profile_icon);
                        holder.locationIcon.setColorFilter(MainActivity.selectedColor(false));
                        holder.messageText.setText(Html.fromHtml(item.previewText));
                    }
                    break;
            }
            // Second pass: sizes and overlays per type, after the content above has been set.
            holder.sizeText.setVisibility(View.GONE);
            holder.image.setOnClickListener(new MessageClickListener(i, holder));
            switch (item.type) {
                case FtImage:
                case FtVideo:
                case DocShare:
                    applyMediaSize(hasMedia(item), holder.mediaHolder,item.type);
                    // A size text of exactly "0 KB" is treated as unknown and hidden. The size is
                    // also hidden while no local path is recorded.
                    if (item.fileInfo != null && !item.fileInfo.sizeText.equals("0 KB")) {
                        if (TextUtils.isEmpty(item.fileInfo.path)) holder.sizeText.setVisibility(View.GONE);
                        else holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(item.fileInfo.sizeText);
                    } else holder.sizeText.setVisibility(View.GONE);

                    // Shared documents replace the size text with a slide counter: with 12 slides
                    // the label reads "  Slide : 1/12  ".
                    if (item.isDocShare() && item.fileInfo.complete && item.fileInfo.slideCount > 0)  {
                        holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(LanguageUtils.formatString("", "  Slide : 1/%s  ", "" + item.fileInfo.slideCount));
                    }
                    // FIT_XY stretches document previews to the whole frame, while photos and
                    // videos are cropped to fill it.
                    holder.image.setScaleType(item.type == MessageType.DocShare ? ImageView.ScaleType.FIT_XY
                            : ImageView.ScaleType.CENTER_CROP);
                    holder.gifImage.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.audioLayout.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);

                    if (item.fileInfo.downloading) {
                        holder.videoThumbnail.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                (int) context.getResources().getDimension
                                          (R.dimen.chat_view_progress_bar_size), (int) context.getResources().getDimension
                                (R.dimen.chat_view_progress_bar_size));
                        holder.progressHolder.setLayoutParams(params);
                        ((RelativeLayout.LayoutParams) (holder.progressHolder.getLayoutParams()))
                                .addRule(RelativeLayout.CENTER_IN_PARENT);
                        holder.progressHolder.setVisibility(View.VISIBLE);

                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax((int) item.fileInfo.size);
                        holder.progressBar.setProgress((int) item.fileInfo.doneSize);
                        holder.progressText.setText(item.fileInfo.progressText);

                        holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(item.fileInfo.sizeText);

                    } else if ((!item.isMine && !MediaStorage.isReadableFile(item.fileInfo.path) && MediaStorage.isReadableFile(item.fileInfo.thumbnailPath))
                    || (!item.isMine && !item.fileInfo.complete))  {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
                        holder.image.setAlpha(0.8f);
                        break;
                    } else if(item.type == MessageType.FtVideo) {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.GONE);
                    }
                    holder.image.setAlpha(1f);
                    break;
                case FtFile:
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.gifImage.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.audioLayout.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);

                    // Set media dimensions
                    applyMediaSize(true, holder.mediaHolder, item.type);

                    // Text under media thumbnail
                    if (item.fileInfo != null && !item.fileInfo.sizeText.equals("0 KB")) {
                        if (TextUtils.isEmpty(item.fileInfo.path))
                            holder.sizeText.setVisibility(View.GONE);
                        else holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(item.fileInfo.sizeText);
                    } else holder.sizeText.setVisibility(View.GONE);

                    if (item.fileInfo.downloading) {

                        // Set progress
                        holder.videoThumbnail.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params =
                                new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size),
                                                                (int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size));
                        holder.progressHolder.setLayoutParams(params);
                        ((RelativeLayout.LayoutParams)(holder.progressHolder.getLayoutParams())).addRule(RelativeLayout.CENTER_IN_PARENT);
                        holder.progressHolder.setVisibility(View.VISIBLE);

                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax((int) item.fileInfo.size);
                        holder.progressBar.setProgress((int) item.fileInfo.doneSize);
                        holder.progressText.setText(item.fileInfo.progressText);

                        holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(item.fileInfo.sizeText);

                    } else if ((!item.isMine && !MediaStorage.isReadableFile(item.fileInfo.path) && MediaStorage.isReadableFile(item.fileInfo.thumbnailPath)) ) {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
                    } else if ((!item.isMine && !item.fileInfo.complete))  {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
                    } else{
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.GONE);
                    }

                    break;
                case ClubbedFt:
                    holder.documentHolder.setVisibility(View.GONE);
                    holder.gifImage.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);

                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.VISIBLE);

                    holder.audioLayout.setVisibility(View.GONE);
                    // Clubbed grids use a fixed square of the full image size, whatever hasMedia
                    // says.
                    int width = (int) context.getResources().getDimension(R.dimen.chat_view_image_size);
                    int height = (int) context.getResources().getDimension(R.dimen.chat_view_image_size);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    holder.mediaHolder.setLayoutParams(params);

                    // Text under media thumbnail
                    if (item.fileInfo != null && !item.fileInfo.sizeText.equals("0 KB")) {
                        if (TextUtils.isEmpty(item.fileInfo.path))
                            holder.sizeText.setVisibility(View.GONE);
                        else holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(item.fileInfo.sizeText);
                    } else holder.sizeText.setVisibility(View.GONE);

                    // Hide progress bar
                    holder.progressHolder.setVisibility(View.GONE);
                    break;
                case FtAudio:
                    holder.gifImage.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);

                    // Set media dimensions
                    holder.audioLayout.setVisibility(View.VISIBLE);
                    // The duration is hidden until the ready branch below shows it, so pending
                    // clips never show a stale duration.
                    holder.playDurationText.setVisibility(View.GONE);
                    applyMediaSize(true, holder.mediaHolder, item.type);

                    // Text under media thumbnail
                    if (item.fileInfo != null && !item.fileInfo.sizeText.equals("0 KB")) {
                        if (TextUtils.isEmpty(item.fileInfo.path))
                            holder.sizeText.setVisibility(View.GONE);
                        else holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(item.fileInfo.sizeText);
                    } else holder.sizeText.setVisibility(View.GONE);

					if (item.fileInfo.downloading) {
						holder.audioSeekBar.setEnabled(false);
						holder.progressHolder.setVisibility(View.GONE);
						holder.playAudioButton.setVisibility(View.INVISIBLE);
						holder.playAudioProgress.setVisibility(View.VISIBLE);
                    } else if ((!item.isMine && !MediaStorage.isReadableFile(item.fileInfo.path) && MediaStorage.isReadableFile(item.fileInfo.thumbnailPath)) ) {
                        holder.progressHolder.setVisibility(View.GONE);
						holder.audioSeekBar.setEnabled(false);
                        holder.playAudioButton.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setVisibility(View.GONE);
                        holder.playAudioButton.setImageResource(android.R.drawable.stat_sys_download);
                        holder.playAudioProgress.setVisibility(View.GONE);
                    } else if ((!item.isMine && !item.fileInfo.complete))  {
						holder.progressHolder.setVisibility(View.GONE);
						holder.audioSeekBar.setEnabled(false);
                        holder.playAudioButton.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setVisibility(View.GONE);
                        holder.playAudioButton.setImageResource(android.R.drawable.stat_sys_download);
                        holder.playAudioProgress.setVisibility(View.GONE);
                    } else {
						holder.progressHolder.setVisibility(View.GONE);
						holder.videoThumbnail.setVisibility(View.GONE);
						holder.audioSeekBar.setEnabled(true);
						holder.playAudioButton.setVisibility(View.VISIBLE);
						holder.playAudioProgress.setVisibility(View.GONE);
                        holder.playAudioButton.setImageResource(android.R.drawable.ic_media_play);
                        holder.playDurationText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(item.fileInfo.duration))holder.playDurationText.setText(item.fileInfo.duration);
                        // If the shared player is on this clip, it is rebound to this holder's
                        // views, so progress keeps updating after recycling, and the pause icon
                        // replaces the play icon.
                        if(audioPlayer != null && audioPlayer.matches(item.fileInfo.path, item.id)) {
                            audioPlayer.bind(holder.playAudioButton, holder.audioSeekBar, holder.playDurationText, item.fileInfo.path, i,item.id);
                            holder.playAudioButton.setImageResource(android.R.drawable.ic_media_pause);
                        }
                    } 

                    break;
                case ShareLocation:
                    // The map image takes the place of the text once the downloaded static map is
                    // present. Otherwise the text from the first pass stays.
                    if (!TextUtils.isEmpty(getGroup(i).getPath()) && BitmapUtils.isImageFile(getGroup(i).getPath())) {
                        holder.messageText.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.mediaHolder.setVisibility(View.VISIBLE);
                        holder.clubbedHolder.setVisibility(View.GONE);

                    } else {
                        holder.messageText.setVisibility(View.VISIBLE);
                        holder.clubbedHolder.setVisibility(View.GONE);
                        holder.mediaHolder.setVisibility(View.GONE);
                    }

                    holder.gifImage.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.audioLayout.setVisibility(View.GONE);
                    holder.progressHolder.setVisibility(View.GONE);
                    holder.videoThumbnail.setVisibility(View.GONE);
                    break;
                // Stickers use the sticker-sized square with no colour filter and stretch to fill
                // it.
                case Sticker:
                    applyImageSize(true, holder.mediaHolder);

                    if(item.quote != null){
                        holder.quoteHolder.setVisibility(View.VISIBLE);
                        holder.quoteText.setText(Html.fromHtml(item.quote.text));
                        holder.messageText.setText(Html.fromHtml((TextUtils.isEmpty(item.quote.previewText)? item.previewText : item.quote.previewText)));
                        holder.messageBackground.setBackgroundResource(item.isMine ? R.drawable.bubble_outgoing : R.drawable.bubble_incoming);
                    }
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    holder.audioLayout.setVisibility(View.GONE);
                    holder.progressHolder.setVisibility(View.GONE);
                    holder.videoThumbnail.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.image.setBackground(null);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.image.setColorFilter(null);
                    holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                    // GIF stickers add the image click listener here, which swaps in an animated
                    // preview when tapped.
                    if (item.sticker.isGif) {
                        MainActivity.imageLoader.display(holder.image, null, getGroup(i));
                        holder.image.setVisibility(View.VISIBLE);
                        holder.gifImage.setVisibility(View.GONE);
                        holder.image.setOnClickListener(new MessageClickListener(i, holder));
                    }
                    else {
                        MainActivity.imageLoader.display(holder.image, null, getGroup(i));
                        holder.image.setVisibility(View.VISIBLE);
                        holder.gifImage.setVisibility(View.GONE);
                    }
                    break;
                // Types without media hide the media, grid and overlay views a recycled holder may
                // still show.
                default:
                    holder.mediaHolder.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.videoThumbnail.setVisibility(View.GONE);
                    break;
            }
            holder.starIcon.setVisibility(item.starred ? View.VISIBLE : View.GONE);

            holder.timeLabel.setText(item.timeText);
            // Own messages in Sending or SendFailed replace the time with a status label.
            // SendFailed also shows the upload arrow.
            if (item.isMine) {
                switch (item.messageStatus) {
                    case Sending:
                        if (item.isDocShare() && item.fileInfo != null && item.fileInfo.downloading)
                            holder.timeLabel.setText(LanguageUtils.passThrough("V262", "Downloading.."));
                        else holder.timeLabel.setText(LanguageUtils.passThrough("V250", "Sending.."));
                        break;
                    case SendFailed:
                        holder.timeLabel.setText(LanguageUtils.passThrough("D299", "Retry"));
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_upload);
                        break;
                }
            }else {
                switch (item.messageStatus) {
                // Incoming messages that failed to arrive show no time.
                case ReceiveFailed:
                    holder.timeLabel.setText("");
                    break;
            }
            }

            holder.editIcon.setVisibility(item.edited?View.VISIBLE:View.GONE);
        }else {
            // Recalled or downloading rows: only the raw message text in grey, with time and
            // status icon, and every extra view hidden.
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(item.message);
            holder.messageText.setTextColor(Color.GRAY);
            holder.timeLabel.setText(item.timeText);
            holder.quoteHolder.setVisibility(View.GONE);
            holder.mediaHolder.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);
            holder.starIcon.setVisibility(View.GONE);
            holder.replyHolder.setVisibility(View.GONE);
            holder.buddyHolder.setVisibility(View.GONE);
            holder.unreadIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);

            holder.likeLayout.setOnClickListener(null);
            holder.dislikeLayout.setOnClickListener(null);
            holder.likeDislikeFooter.setVisibility(View.GONE);
        }
        // Runs for every non-info row, including recalled ones, whose delete icon it sets.
        applyStatusIcon(item, holder.statusIcon);

        // Selected rows get the theme overlay colour. The swatch icon appears only for selections
        // made with selectionMode false.
        if (selectedIds.contains(item.id)) {
            holder.parentHolder.setBackgroundColor(ThemeManager.getInstance().getOverlayColor());
            if (selectionMode) {
                holder.selectionIcon.setVisibility(View.GONE);
            } else {
                holder.selectionIcon.setVisibility(View.VISIBLE);
                holder.selectionIcon.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
            }
        } else {
            holder.parentHolder.setBackgroundColor(Color.TRANSPARENT);
            holder.selectionIcon.setVisibility(View.INVISIBLE);
        }
        // The play button listener is set on every row, even though only audio rows show the
        // button.
        holder.playAudioButton.setOnClickListener(new MessageClickListener(i, holder));
    }
    /**
     * Records download progress on the matching message, which needs fileInfo, and updates the
     * visible row's bar and percentage directly instead of rebinding. For progress 512 of total
     * 2048 the text becomes 512×100/2048 = 25, shown as "25%". A total of 0 gives empty text. Long
     * arithmetic keeps the product from overflowing for large byte counts.
     */
    public void updateProgress(String id, long progress, long total, RecyclerView view){
        boolean found = false;
        int position = -1;
        for(int i=0; i<items.size(); i++){
            ChatMessage message = items.get(i);
            if (message.fileInfo != null && message.id.equals(id)){
                message.fileInfo.doneSize = progress;
                message.fileInfo.progressText = total == 0? "" : ((progress * 100 / total) + "%");
                found = true;
                position = i;
                break;
            }
        }
        if (found){
            // Returns null when the row is off screen. The stored values are then picked up on its
            // next bind.
            RecyclerView.ViewHolder viewHolder = view.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                View vi = viewHolder.itemView;
                if (vi != null) {
                    ProgressBar progressBar = ((ProgressBar)vi.findViewById(R.id.cviProgressBar));
                    TextView progressText = ((TextView)vi.findViewById(R.id.cviTvProgressbarText));
                    progressBar.setProgress((int) progress);
                    progressText.setText(total == 0 ? "" : ((progress * 100/ total) + "%"));
                }
            }
        }

    }
    /**
     * Rewrites the like and dislike counts of the visible row as "(n)", for example "(3)". Only
     * messages with fileInfo are matched. Rows off screen are skipped.
     */
    public void updateReactions(String id, RecyclerView view){
        boolean found = false;
        int position = -1;
        ChatMessage item = null;
        for(int i=0; i<items.size(); i++){
            item = items.get(i);
            if (item.fileInfo != null && item.id.equals(id)){
                found = true;
                position = i;
                break;
            }
        }
        if (found){
            RecyclerView.ViewHolder viewHolder = view.findViewHolderForAdapterPosition(position);
            if (viewHolder == null) return;
            View vi = viewHolder.itemView;
            if (vi != null) {
                TextView likeTxt = ((TextView)vi.findViewById(R.id.cviLlMsgLikeTxt));
                TextView dislikeTxt = ((TextView)vi.findViewById(R.id.cviLlMsgDislikeTxt));
                likeTxt.setText("(" + item.likes.size() + ")");
                dislikeTxt.setText("(" + item.dislikes.size() + ")");
            }
        }

    }
    /**
     * Releases the shared player only when it is playing this exact clip, matched by both path and
     * message id.
     */
    public void stopAudioFor(String path, String id){
        if(audioPlayer != null && audioPlayer.matches(path, id) && audioPlayer.isPlaying())audioPlayer.releasePlayer();
    }
    /**
     * Adds or removes msgId from the selected set, ignoring duplicates, and stores selection as
     * the new mode for every selected row. refresh chooses between an immediate full rebind and
     * leaving it to the caller.
     */
    public void setSelected(final String msgId, boolean selected, boolean refresh, boolean selection) {
        this.selectionMode = selection;

        if (selected) {
            if (!selectedIds.contains(msgId)) selectedIds.add(msgId);
        } else selectedIds.remove(msgId);

        if (refresh) notifyDataSetChanged();
    }
    /**
     * With enable true and the same text as last time, steps through the stored matches: next
     * moves to a higher index, otherwise to a lower one. With three matches and index 2, a further
     * next gives 3, which shows "Nothing found after that" and clamps back to 2. Stepping back
     * from 0 gives -1, shows "Nothing found before that" and clamps to 0. New text runs a fresh
     * search.
     */
    public void searchMessages(boolean enable, String text, boolean next, RecyclerView view) {
        if (enable) {
            if (!TextUtils.isEmpty(text) && TextUtils.equals(text, searchQuery)){
                if (searchResults.size() > 0){
                    searchIndex = next? searchIndex + 1 : searchIndex -1;
                    if (searchIndex > -1  && searchIndex <= searchResults.size() -1){
                        highlightMessage(searchResults.get(searchIndex).id, view);
                    }  else {
                        if (next) {
                            ToastHelper.show2(LanguageUtils.passThrough("", "Nothing found after that"));
                            searchIndex = searchResults.size() - 1;
                        } else {
                            ToastHelper.show2(LanguageUtils.passThrough("", "Nothing found before that"));
                            searchIndex = 0;
                        }
                    }
                }else ToastHelper.show2(LanguageUtils.passThrough("", "Nothing found..."));
                return;
            }
            // A fresh search scans every row with matchesFilter, date notice rows included, and
            // starts at the last match in row order.
            searchResults.clear();
            if (searchResults.size() == 0){
                for (ChatMessage item : items) {
                    if (item.matchesFilter(text)) {
                        searchResults.add(item);
                    }
                }
                searchQuery = text;
                // When nothing matches, the query is still stored, so repeating it reports
                // "Nothing found..." without scanning again.
                if (searchResults.size() != 0){
                    searchIndex = searchResults.size() - 1;
                    highlightMessage(searchResults.get(searchIndex).id, view);
                }
            }
        } else {
            // Turning search off forgets the query and results, so the next search scans again.
            searchIndex = -1;
            searchQuery = "";
            searchResults.clear();
        }
    }
    /**
     * Every row type inflates the same layout. bindMessage shows and hides its parts per message.
     */
    public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = (LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_view_recycler_view_list_item, parent, false));
        MessageViewHolder viewHolder = new MessageViewHolder(view);
        return viewHolder;
    }
    /**
     * Maps each selected id to its first row index, in selection order. Ids no longer in items are
     * skipped.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (String id : getSelectedIds()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id.equals(id)) {
                    positions.add(i);
                    break;
                }
            }
        }
        return positions;
    }
    /**
     * Returns null for positions at or past the end, which lets the click listener detect rows
     * that are gone.
     */
    public ChatMessage getMessage(int position)
    {
        if(items.size()>position)
        return items.get(position);
        else
        return null;
    }
    /**
     * Always rebinds, even when nothing was selected.
     */
    public void clearSelection() {
        if (selectedIds.size() != 0)
            selectedIds.clear();
        notifyDataSetChanged();
    }
    /**
     * Returns the adapter's own list, so callers that change it change the selection itself.
     */
    public List<String> getSelectedIds() {
        return selectedIds;
    }
    /**
     * Dropping the reference makes the next play click create a fresh player.
     */
    public void releaseAudio(){
        if(audioPlayer != null) {
            audioPlayer.releasePlayer();
            audioPlayer = null;
        }
    }
    public void releaseTask() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }
    /**
     * Re-reads the screen width before a full rebind, so bubble caps follow size changes.
     */
    public void refresh() {
        computeMaxBubbleWidth();
        notifyDataSetChanged();
    }
    // View holder for a chat message row
    class MessageViewHolder extends RecyclerView.ViewHolder{

        private RelativeLayout parentHolder;
        private RelativeLayout messageHolder;
        private LinearLayout quoteHolder;
        private LinearLayout messageBackground;
        private RelativeLayout timeHolder;
        private RelativeLayout mediaHolder;
        private LinearLayout footer;

        private TextView quoteText;
        private TextView lineText;
        private LinearLayout likeDislikeFooter;
        private LinearLayout likeLayout, dislikeLayout;
        private TextView likeCountText, dislikeCountText;
        private LinearLayout clubbedHolder;
        private ImageView clubbedImageOne;
        private ImageView clubbedImageTwo;
        private ImageView clubbedImageThree;
        private ImageView clubbedImageFour;
        private TextView clubbedMoreText;
        private ImageView image;
        private GifImageView gifImage;
        private ImageView locationIcon;
        private ImageView videoThumbnail;
        private TextView sizeText;
        private RelativeLayout progressHolder;
        private ProgressBar progressBar;
        private TextView progressText;
        private TextView displayNameText, timeText;
        private View leftView, rightView;

        private TextView messageText;
        private ImageView starIcon,reviewIcon;
        private ImageView statusIcon;
        private ImageView unreadIcon;
        private ImageView editIcon;

        private TextView timeLabel;
        private ImageView selectionIcon;

        private RelativeLayout audioLayout;
        private ImageView inlineAudioIcon, playAudioButton;
        private ProgressBar playAudioProgress;
        private SeekBar audioSeekBar;
        private TextView playDurationText;
        private RelativeLayout documentHolder;
        private ImageView docPreview;
        private LinearLayout docDetailsHolder;
        private TextView docFormatText, docFileNameText;
        private RelativeLayout replyHolder,buddyHolder;
        private TextView buddyNameText,buddyTypeText,buddyTimeText;
        private ImageView photoIcon;
        private TextView replyText;
        private View separator;

        public MessageViewHolder(View view) {
            super(view);

            // All child views are looked up once per holder. bindMessage then changes only their
            // content and visibility.
            parentHolder = (RelativeLayout)view.findViewById(R.id.cviRlParentHolder);
            messageHolder = (RelativeLayout)view.findViewById(R.id.cviRlMsgHolder);
            quoteHolder = (LinearLayout) view.findViewById(R.id.cviLlQuoteHolder);
            messageBackground = (LinearLayout)view.findViewById(R.id.cviLlMsgHolderBg);
            timeHolder = (RelativeLayout) view.findViewById(R.id.cviRlTimeHolder);
            mediaHolder = (RelativeLayout)view.findViewById(R.id.cviRlMediaHolder);
            footer = (LinearLayout) view.findViewById(R.id.cviLlFooter);

            quoteText = (TextView) view.findViewById(R.id.cviTvQuote);
            lineText = (TextView) view.findViewById(R.id.cviTvLine);

            likeDislikeFooter = (LinearLayout) view.findViewById(R.id.cviLlFooterLikeDislike);

            likeLayout = (LinearLayout)view.findViewById(R.id.cviLlMsgLike);
            likeCountText = (TextView) view.findViewById(R.id.cviLlMsgLikeTxt);
            dislikeLayout = (LinearLayout)view.findViewById(R.id.cviLlMsgDislike);
            dislikeCountText = (TextView) view.findViewById(R.id.cviLlMsgDislikeTxt);

            clubbedHolder = (LinearLayout)view.findViewById(R.id.cviLlClubbedHolder);
            clubbedImageOne = (ImageView)view.findViewById(R.id.cviIvClubbedImageOne);
            clubbedImageTwo = (ImageView)view.findViewById(R.id.cviIvClubbedImageTwo);
            clubbedImageThree = (ImageView)view.findViewById(R.id.cviIvClubbedImageThree);
            clubbedImageFour = (ImageView)view.findViewById(R.id.cviIvClubbedImageFour);
            clubbedMoreText = (TextView) view.findViewById(R.id.cviTvClubbedMore);

            image = (ImageView)view.findViewById(R.id.cviIvImage);
            gifImage = (GifImageView)view.findViewById(R.id.cvliGifImageView);
            locationIcon = (ImageView)view.findViewById(R.id.cviIvLocation);
            videoThumbnail = (ImageView)view.findViewById(R.id.cviIvVideoThumbnail);
            sizeText = (TextView) view.findViewById(R.id.cviTvMsgSize);
            progressHolder = (RelativeLayout)view.findViewById(R.id.cviProgressHolder);
            progressBar = (ProgressBar)view.findViewById(R.id.cviProgressBar);
            progressText = (TextView) view.findViewById(R.id.cviTvProgressbarText);
            displayNameText = (TextView)view.findViewById(R.id.cviTvDisplayName);
            timeText = (TextView)view.findViewById(R.id.cviTvMsgTime);
            leftView = (View)view.findViewById(R.id.cviLeftView);
            rightView=(View)view.findViewById(R.id.cviRightView);
            messageText = (TextView) view.findViewById(R.id.cviRlTvMsg);
            starIcon = (ImageView)view.findViewById(R.id.cviIvMsgStar);
            reviewIcon = (ImageView)view.findViewById(R.id.cviIvReview);
            statusIcon = (ImageView)view.findViewById(R.id.cviIvMsgStatus);
            unreadIcon = (ImageView)view.findViewById(R.id.cviIvUnreadMessage);
            editIcon=(ImageView)view.findViewById(R.id.cviIvEditMessage);
            timeLabel = (TextView) view.findViewById(R.id.cviRlTvTime);
            selectionIcon = (ImageView)view.findViewById(R.id.cviIvSelection);

            audioLayout = (RelativeLayout)view.findViewById(R.id.cviRlAudio);
            inlineAudioIcon = (ImageView) view.findViewById(R.id.cviIvInlineAudio);
            // The inline audio icon is hidden here once, and bindMessage never shows it again.
            inlineAudioIcon.setVisibility(View.GONE);
            playAudioButton = (ImageView)view.findViewById(R.id.cviIvPlayAudio);
            playAudioProgress = (ProgressBar) view.findViewById(R.id.cvipbPlayAudio);
            // The play button is tinted once per holder, so the icons bindMessage swaps in all
            // share that tint.
            playAudioButton.setColorFilter(MainActivity.getInstance().getResources().getColor(R.color.black));
            audioSeekBar = (SeekBar)view.findViewById(R.id.cviSbAudio);
            playDurationText = (TextView) view.findViewById(R.id.cviTvPlayDuration);
            documentHolder = (RelativeLayout) view.findViewById(R.id.cviRlDocumentHolder);
            docPreview = (ImageView)view.findViewById(R.id.cviIvDocPreview);
            docDetailsHolder = (LinearLayout)view.findViewById(R.id.civLlDocDetailsHolder);
            docFormatText = (TextView) view.findViewById(R.id.cviTvDocFormat);
            docFileNameText = (TextView) view.findViewById(R.id.cviTvDocFileName);
            replyHolder = view.findViewById(R.id.cviRlReplyHolder);
            buddyHolder = view.findViewById(R.id.cviRlBuddyHolder);
            buddyNameText = view.findViewById(R.id.cviTvBuddyName);
            buddyTypeText = view.findViewById(R.id.cviTvBuddyType);
            buddyTimeText = view.findViewById(R.id.cviTvBuddyTime);
            photoIcon = view.findViewById(R.id.cviIvPhoto);
            replyText = view.findViewById(R.id.cviTvReply);
            separator = view.findViewById(R.id.cviVwSeparator);
            // Make percentage text to white
            progressText.setTextColor(Color.WHITE);
        }
    }
    /**
     * One instance per view per bind, holding the position and holder from that bind. It also
     * receives GIF preview events for sticker rows.
     */
    private class MessageClickListener implements View.OnClickListener, GifImageView.GifEventListener {
        private final int position;
        private final MessageViewHolder holder;

        private MessageClickListener(int position, MessageViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }
        @Override
        public void onGifEvent(String path, int event) {
            // Event 0 ends the preview: the static image comes back and gets a fresh listener so
            // it can be tapped again.
            if (event == 0) {
                holder.image.setVisibility(View.VISIBLE);
                holder.gifImage.setVisibility(View.GONE);
                holder.image.setOnClickListener(new MessageClickListener(position, holder));
            }
        }
        @Override
        public void onClick(View v) {
            ChatMessage item = MessageAdapter.this.getMessage(position);
            if (item == null) return; // Removed from message list
            // In a group where the user may post, any tap is forwarded to
            // ChatViewFragment.onMessageClick and none of the actions below run.
            ChatData.GroupInfo groupContact = ChatManager.getInstance().getGroupInfo(item.gid);
            if (groupContact != null && (!groupContact.readOnly || groupContact.canPost)) {
                if (ChatViewFragment.isChatOpen())
                    ChatViewFragment.getInstance().onMessageClick(position);
                return;
            }
            String newAction = "";
            switch (v.getId()) {
                // Audio taps need fileInfo. A clip not yet stored locally triggers a download
                // through Moca instead of playback.
                case R.id.cviIvPlayAudio:
                    if(item.fileInfo == null) return;
                    newAction = "playaudio";
                    if (!MediaStorage.isReadableFile(item.fileInfo.path)) Moca.instance().downloadFile(item.id);
                    else {
                        // Playback only starts when neither a phone call nor an in-app call is
                        // active. Otherwise a toast explains why.
                        if(!CallStateListener.isCallActive(false)&&!ChatManager.getInstance().hasActiveCall()) {
                            if (audioPlayer == null) audioPlayer = new AudioPlayer();
                            // Player state table: idle and on this clip toggles it, idle and on
                            // another clip binds and starts. Playing this clip pauses it. Playing
                            // another clip releases the player and starts this one 50 ms later on
                            // a new player.
                            if (!audioPlayer.isPlaying()) {
                                if (audioPlayer.matches(item.fileInfo.path, item.id)) {
                                    audioPlayer.togglePlayback();
                                } else {
                                    audioPlayer.bind(holder.playAudioButton, holder.audioSeekBar, holder.playDurationText, item.fileInfo.path, position, item.id);
                                    audioPlayer.startPlayback();
                                }
                            }else {
                                if (audioPlayer.matches(item.fileInfo.path, item.id)) {
                                    audioPlayer.pausePlayback();
                                } else {
                                    audioPlayer.releasePlayer();
                                    audioPlayer = null;
                                    // The restart is posted, not run inline, so the released
                                    // player is fully dropped before a new one is bound.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(audioPlayer == null)audioPlayer = new AudioPlayer();
                                            audioPlayer.bind(holder.playAudioButton, holder.audioSeekBar, holder.playDurationText, item.fileInfo.path, position, item.id);
                                            audioPlayer.startPlayback();
                                        }
                                    }, 50);

                                }
                            }
                        }else {
                            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W137", "Gsm call is Active"), -1);
                        }
                    }
                    break;
                case  R.id.cviLlMsgDislike:
                    newAction = "msgdislike";
                    // The dislike runs only when containsBlockedMember returns true for the chat
                    // id, which is the group id for groups and the number otherwise.
                    if(CallManager.containsBlockedMember((item.isGroup ? item.gid : item.number))){
                     // A dislike already recorded under the session's login id is not sent again.
                     // Otherwise the result of makeIMAsLike with false is reported in a toast.
                     if(item.dislikes.contains(MainActivity.session.getLoginId())){

                         ToastHelper.showOnMainThread(LanguageUtils.passThrough("W114","You already Dislike this Message"),-1);
                     }
                    else{
                          MOCA_STATUS_CODE status=Moca.instance().makeIMAsLike(item.id,(item.isGroup ? item.gid : item.number),false);
                         if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK){
                             ToastHelper.showOnMainThread(LanguageUtils.passThrough("W115","Dislike"),-1);
                         }
                         else{
                             ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107","Unable to process. Try again later"),-1);

                         }
                        }
                    }
                    break;
                case  R.id.cviLlMsgLike:
                    newAction = "msglike";
                    // Same gate as dislike. makeIMAsLike is called with true, and the OK status
                    // decides which toast appears.
                    if(CallManager.containsBlockedMember((item.isGroup ? item.gid : item.number))) {

                        if(item.likes.contains(MainActivity.session.getLoginId())){

                            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W112","You already Like this Message"),-1);

                        }
                        else{


                           MOCA_STATUS_CODE status=Moca.instance().makeIMAsLike(item.id,(item.isGroup ? item.gid : item.number),true);

                            if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK){
                                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W113","Like"),-1);
                            }else
                            {
                                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107","Unable to process. Try again later"),-1);

                            }
                        }

                    }
                    break;
                case R.id.cviTvDisplayName:
                    // Setting an action with no other work keeps the fallback below from
                    // forwarding the tap.
                    newAction = "groupDisplayName";
                    break;
                case R.id.cviRlMsgHolder:
                    newAction = "msgholder";
                    if (ChatViewFragment.isChatOpen())
                        ChatViewFragment.getInstance().onMessageClick(position);
                    break;
                case R.id.cviIvImage:
                    // Sticker images swap in the GIF view and start the preview, with this
                    // listener receiving its end event. Taps on other images leave newAction
                    // empty, so the fallback forwards them.
                    if (item.sticker != null) {
                        newAction = "stickergif";
                        holder.image.setVisibility(View.GONE);
                        holder.gifImage.setVisibility(View.VISIBLE);
                        holder.gifImage.setFocusable(false);
                        holder.gifImage.setFocusableInTouchMode(false);
                        StickerPicker.showPreview(item.sticker, holder.gifImage, this);
                    }
                    break;
                case R.id.cviRlBuddyHolder:
                    // A reply jump needs a message id. Status replies open the status player only
                    // when the status can still be found. Normal replies scroll the open chat to
                    // the original. Without an id, the fallback forwards the tap.
                    if (item.reply != null && !TextUtils.isEmpty(item.reply.messageId)) {
                        if (item.reply.replyType == ReplyType.MyStatus){
                            if (MyStatusHelper.findStatusItem(item.reply.isMine?MainActivity.session.getLoginId():item.reply.number, item.reply.messageId) != null) {
                                MainActivity.getInstance().showScreen(Screen.MyStatusPlayer,
                                        MessageUtils.toMap(new String[]{"statusId", item.reply.messageId, "username", item.reply.number}));
                            }
                        }else if (item.reply.replyType == ReplyType.Reply){
                            if (ChatViewFragment.isChatOpen()) ChatViewFragment.getInstance().scrollToMessage(item.reply.messageId);
                        }
                        return;
                    }
                    break;
                case R.id.cviTvReply:
                    // Opens a dialog listing the links in the reply text. newAction stays empty,
                    // so the fallback also forwards the tap to the chat.
                    LinkUtils.showLinksDialog(item.reply.text);
                    break;
            }
            // Any tap that set no action, including the cases above that only break, is passed to
            // the open chat as a plain message click.
            if (TextUtils.isEmpty(newAction)) {
                if (ChatViewFragment.isChatOpen())
                    ChatViewFragment.getInstance().onMessageClick(position);
            }
        }
    }
}
