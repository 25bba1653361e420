/*
 * Feeds a list view with the user's own statuses. setItems sorts them oldest first and fills two
 * parallel lists, the statuses and one image request per status at the same index, so getView can
 * pass rows.get(position) to the image loader for the matching status. getView binds counters,
 * upload-failure state, a text or media preview, the date and the selection highlight on a
 * recycled row. It also attaches fresh click listeners that open the viewer list, forward the
 * status to the contacts picker, or resend a failed upload. Selection is kept by position in a
 * SparseBooleanArray, and every toggle or clear rebinds the whole list.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  Listview adapter for displaying MyStatus objects
 */
public class StatusListAdapter extends BaseAdapter {

    private static final String TAG = "c";
    private final LayoutInflater inflater;
    private Context context;
    /**
     * Thumbnail edge in pixels, as returned by getDimension, used for both width and height of
     * each image request.
     */
    private final float iconSize;

    /**
     * items and rows are filled together in setItems, so index i in one always matches index i in
     * the other.
     */
    private List<ChatData.MyStatus> items = new ArrayList<>();
    private List<ImageLoader.ImageRequest> rows = new ArrayList<>();

    /**
     * Keyed by list position, not by status; updateSelection removes entries instead of storing
     * false, so only selected positions are present.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    StatusListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Every change calls notifyDataSetChanged, so the whole list is rebound even for a single row.
     */
    private void updateSelection(int position, boolean value) {
        if (value)
            selectedPositions.put(position, true);
        else
            selectedPositions.delete(position);
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new map instead of clearing the old one, so a map obtained earlier from
     * getSelectedPositions still holds the old selection.
     */
    public void clearSelection() {
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * A position missing from the map reads as false, so the first toggle selects it and the
     * second removes it.
     */
    public void toggleSelection(int position) {
        updateSelection(position, !selectedPositions.get(position));
    }

    /**
     * Rebuilds both parallel lists from scratch. An empty input notifies and returns before
     * prepareStatuses, leaving an empty list. The passed statuses are added as they are, and their
     * thumbPath may be rewritten.
     */
    public void setItems(List<ChatData.MyStatus> items) {
        this.items.clear();
        this.rows.clear();
        // The argument must not be null; the field is already cleared at this point, so an empty
        // argument leaves the list empty.
        if (items.size() == 0) {
            notifyDataSetChanged();
            return;
        }

        MyStatusHelper.sortItemsOldestFirst(items);

        for (int i = 0; i < items.size(); i++) {
            ChatData.MyStatus status = items.get(i);

            // The request key is the status name plus "_", the index is its list position, and
            // profile_icon is the fallback drawable.
            ImageLoader.ImageRequest imageRequest = new ImageLoader.ImageRequest(status.name + "_", i, R.drawable.profile_icon);
            imageRequest.setSizeF(iconSize, iconSize);

            String path;
            switch (status.type) {
                case Text:
                    // Text statuses load no image; getView shows their text instead and never
                    // reads this request.
                    imageRequest.setPath(null, null);
                    break;

                case Image:
                case Video:
                    // Use the media file, and fall back to the local copy when mediaPath is empty.
                    path = TextUtils.isEmpty(status.mediaPath) ? status.cachedPath : status.mediaPath;

                    // Create the thumbnail when there is no readable one yet
                    if (!MediaStorage.isReadableFile(status.thumbPath)) {
                        status.thumbPath = MediaStorage.queueStatusThumbnail(status.id, path);
                    }
                    imageRequest.setPath(status.getDisplayPath(true), null);
                    break;
            }
            rows.add(imageRequest);
            this.items.add(status);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live map, not a copy.
     */
    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }

    public ChatData.MyStatus getStatus(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getStatus(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the status's hashCode, not from its position.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View row;

        // Only a new row is inflated and given a holder; a recycled row reuses its tagged holder,
        // so every bind below must reset whatever it changes.
        if (convertView == null) {
            row = inflater.inflate(R.layout.mystatus_listview_row, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        ChatData.MyStatus status = getStatus(position);

        // Clears the circular indicator left over from the row's previous use.
        holder.circularView.setPortionsCount(0);
        holder.circularView.setPortionsColor(0);

        // New listeners on every bind capture the current position and holder, so a recycled row
        // acts on the status it now shows.
        holder.likeCountContainer.setOnClickListener(new RowClickListener(position, holder));
        holder.dislikeCountContainer.setOnClickListener(new RowClickListener(position, holder));
        holder.forwardIcon.setOnClickListener(new RowClickListener(position, holder));
        holder.uploadFailedIcon.setOnClickListener(new RowClickListener(position, holder));
        holder.viewerCountContainer.setOnClickListener(new RowClickListener(position, holder));

        holder.viewerCountText.setText(status.getViewCount() + "");
        // The like count shows the number of replies and the dislike count the number of
        // reactions.
        holder.likeCountText.setText(status.getReplies().size() + "");
        holder.dislikeCountText.setText(status.getReactions().size() + "");

        // Failed and CouldNotSend both count as a failed upload, which shows the retry area and
        // hides the viewer count and forward icon.
        boolean uploadFailed = status.sendState == ChatData.MessageSendState.Failed || status.sendState == ChatData.MessageSendState.CouldNotSend;

        holder.uploadFailedContainer.setVisibility(uploadFailed ? View.VISIBLE : View.GONE);
        holder.viewerCountContainer.setVisibility(uploadFailed ? View.GONE : View.VISIBLE);
        holder.forwardIcon.setVisibility(uploadFailed ? View.GONE : View.VISIBLE);

        holder.dateText.setTextColor(uploadFailed ? Color.RED : Color.GRAY);

        switch (status.type) {
            case Text:
                holder.statusImage.setVisibility(View.GONE);
                // For text statuses mediaPath holds the status content, which MyStatusHelper
                // applies to the text view.
                MyStatusHelper.applyTextStatus(status.mediaPath, null, holder.statusText);
                break;

            case Image:
            case Video:
                // Relies on rows and items sharing indices to get this status's image request.
                MainActivity.imageLoader.display(holder.statusImage, holder.statusText, rows.get(position));
                break;
        }

        // A time of 0 shows the send state's name instead of a formatted time.
        holder.dateText.setText(status.time == 0 ? (status.sendState + "") : MyStatusHelper.formatStatusTime(status.time));

        // Selected rows show the indicator on the secondary color; others hide it but keep its
        // space, on the page background color.
        if (selectedPositions.get(position)) {
            holder.selectionIndicator.setVisibility(View.VISIBLE);
            holder.rootContainer.setBackgroundColor(MainActivity.getSecondaryColor());
        } else {
            holder.selectionIndicator.setVisibility(View.INVISIBLE);
            holder.rootContainer.setBackgroundColor(MainActivity.getPageBackgroundColor());
        }

        return row;
    }

    /**
     * One listener per clickable view per bind, holding the row position and holder so the delayed
     * retry reset can still reach the row's views.
     */
    private class RowClickListener implements View.OnClickListener {

        private final int position;
        private final ViewHolder holder;

        private RowClickListener(int position, ViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            final ChatData.MyStatus status = StatusListAdapter.this.getStatus(position);
            if (status == null)
                return;

            switch (view.getId()) {

                case R.id.mlrLlViewerCountContainer:
                    // Show the statuses viewers
                    MainActivity.getInstance().showScreen(ChatData.Screen.MyStatusPlayer, MessageUtils.toMap("statusId", status.id, "username", status.name, "isFromViewer", "true"));
                    break;

                case R.id.mlrIvForward:
                    // Show the contacts picker to forward this status
                    ArrayList<ChatData.ChatMessage> messages = new ArrayList<>();
                    // Forwarding wraps the status in one chat message and hands a one-element list
                    // to the contacts picker.
                    ChatData.ChatMessage message = new ChatData.ChatMessage();

                    switch (status.type) {
                        case Text:
                            message.type = ChatData.MessageType.Msg;
                            // The text is taken from the "msg" tag of the stored status content
                            // and base64-decoded.
                            message.text = AppUtils.base64Decode(MyStatusHelper.parseXmlTag(status.mediaPath, "msg"));
                            break;

                        case Image:
                        case Video:
                            // Image and video forward the media file at mediaPath as a
                            // file-transfer message of the matching type.
                            message.type = status.type == MocaSettings.MOCA_MYSTATUS_TYPE.Image ? ChatData.MessageType.FtImage : ChatData.MessageType.FtVideo;
                            message.fileInfo = new ChatData.FileInfo(true, status.mediaPath);
                            break;
                    }

                    // The forwarded message is stamped with the current time, not the status time.
                    message.time = System.currentTimeMillis();

                    messages.add(message);
                    MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker, messages);
                    break;

                case R.id.mlrIvUploadFailed:
                    // Swaps the retry icon for a spinner and shows a gray sending label while the
                    // resend runs.
                    if (holder.retryProgress.getVisibility() == View.GONE) {
                        holder.retryProgress.setVisibility(View.VISIBLE);
                        holder.uploadFailedIcon.setVisibility(View.GONE);
                        holder.dateText.setText("Sending..");
                        holder.dateText.setTextColor(Color.GRAY);
                    }

                    // The resend call returns its code right away; the code is final so the
                    // delayed Runnable can read it.
                    final MOCA_STATUS_CODE code = MyStatusHelper.sendStatus(true, status);

                    // Resets the retry icon 2000 ms after the tap; if the resend failed, the list
                    // is rebound from the current data.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.retryProgress.setVisibility(View.GONE);
                            holder.uploadFailedIcon.setVisibility(View.VISIBLE);
                            if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                notifyDataSetChanged();
                        }
                    }, 2000);
                    // On success the row switches at once to the sent look with viewer count,
                    // forward icon and the status time, without rebinding the list.
                    if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        // Update view
                        holder.uploadFailedContainer.setVisibility(View.GONE);
                        holder.viewerCountContainer.setVisibility(View.VISIBLE);
                        holder.forwardIcon.setVisibility(View.VISIBLE);
                        holder.dateText.setText(status.time == 0 ? (status.sendState + "") : MyStatusHelper.formatStatusTime(status.time));

                        // Keeps MyStatusHelper's count of unsent statuses in step with the
                        // successful resend.
                        MyStatusHelper.unsentCount--;
                    }
                    break;
            }
        }
    }

    /**
     * Caches a row's views once per inflated row so recycled rows skip the lookups.
     */
    private class ViewHolder {

        LinearLayout rootContainer;
        RelativeLayout imageContainer;
        LinearLayout viewerCountContainer;
        LinearLayout likeCountContainer;
        LinearLayout dislikeCountContainer;
        LinearLayout infoContainer;
        LinearLayout uploadFailedContainer;

        MyStatusCircularView circularView;
        ImageView viewerIcon;
        ImageView forwardIcon;
        ImageView uploadFailedIcon;
        ImageView selectionIndicator;
        ImageView statusImage;
        ProgressBar retryProgress;

        TextView nameText;
        TextView dateText;
        TextView viewTitleText;
        TextView viewerCountText;
        TextView likeCountText;
        TextView dislikeCountText;
        TextView statusText;

        /**
         * Starts with name, title, selection indicator, image and text hidden; getView then sets
         * the indicator to VISIBLE or INVISIBLE on each bind.
         */
        private ViewHolder(View row) {

            rootContainer = (LinearLayout) row.findViewById(R.id.mlrLlRootContainer);
            imageContainer = (RelativeLayout) row.findViewById(R.id.mlrRlImageContainer);
            viewerCountContainer = (LinearLayout) row.findViewById(R.id.mlrLlViewerCountContainer);
            uploadFailedContainer = (LinearLayout) row.findViewById(R.id.mlrLlUploadFailedContainer);
            infoContainer = (LinearLayout) row.findViewById(R.id.mlrLlMyStatusInfo);

            circularView = (MyStatusCircularView) row.findViewById(R.id.mlrMyStatusCircularView);
            statusImage = (ImageView) row.findViewById(R.id.mlrIvStatusImage);
            statusText = (TextView) row.findViewById(R.id.mlrTvStatusText);
            nameText = (TextView) row.findViewById(R.id.mlrTvName);
            dateText = (TextView) row.findViewById(R.id.mlrTvDate);
            viewerIcon = (ImageView) row.findViewById(R.id.mlrIvViewerIcon);
            viewerCountText = (TextView) row.findViewById(R.id.mlrTvViewerCount);
            viewTitleText = (TextView) row.findViewById(R.id.mlrTvViewTitle);
            forwardIcon = (ImageView) row.findViewById(R.id.mlrIvForward);
            uploadFailedIcon = (ImageView) row.findViewById(R.id.mlrIvUploadFailed);
            selectionIndicator = (ImageView) row.findViewById(R.id.mlrIvSelectionIndicator);

            retryProgress = (ProgressBar) row.findViewById(R.id.mlrPbRetry);

            likeCountContainer = (LinearLayout) row.findViewById(R.id.mlrLlLikeCountContainer);
            dislikeCountContainer = (LinearLayout) row.findViewById(R.id.mlrLlDislikeCountContainer);
            dislikeCountText = (TextView) row.findViewById(R.id.mlrTvDislikeCount);
            likeCountText = (TextView) row.findViewById(R.id.mlrTvLikeCount);

            viewTitleText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            selectionIndicator.setVisibility(View.GONE);
            // Clips the indicator and image to their background outlines so they are drawn within
            // the background's shape.
            selectionIndicator.setClipToOutline(true);
            statusImage.setVisibility(View.GONE);
            statusImage.setClipToOutline(true);
            statusText.setVisibility(View.GONE);

            viewerCountContainer.setVisibility(View.VISIBLE);
            forwardIcon.setVisibility(View.VISIBLE);

            applyTheme();
        }

        private void applyTheme() {
            int color;

            if (ThemeManager.isDarkTheme())
                color = Color.BLACK;
            else
                color = MainActivity.selectedColor(false);

            // The selection indicator's background must be a GradientDrawable, or this cast throws
            // ClassCastException.
            GradientDrawable mDrawable = (GradientDrawable) selectionIndicator.getBackground();
            mDrawable.setColor(color);
            selectionIndicator.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            forwardIcon.setColorFilter(color);
            viewerIcon.setColorFilter(color);
            viewerCountText.setTextColor(color);
            viewTitleText.setTextColor(color);
            uploadFailedIcon.setColorFilter(color);

            // The spinner's track is made transparent and its progress takes the accent color,
            // matching the other themed icons.
            retryProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            retryProgress.setProgressTintList(ColorStateList.valueOf(color));
        }
    }
}
