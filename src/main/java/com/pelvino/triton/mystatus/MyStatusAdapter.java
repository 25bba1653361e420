/*
 * Shows the user's status groups in a list, one row per group. updateStatuses rebuilds the list:
 * it drops unusable or hidden groups, splits the rest into recent, viewed and muted sections,
 * passes each section to MyStatusHelper with its label, then builds a matching list of image
 * requests. getView builds each row from these two lists, and openPlayer and toggleMute act on the
 * group at a tapped position. Both lists are indexed by the same list position, so they must
 * always be rebuilt together.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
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
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class MyStatusAdapter extends BaseAdapter  {
    private static final String TAG = "a";
    private Context context = null;
    /**
     * Groups in display order; every position used by the adapter indexes this list.
     */
    private List<ChatData.MyStatusGroup> statuses = new ArrayList<ChatData.MyStatusGroup>();
    /**
     * One image request per entry in statuses at the same index, or null for a group with no
     * items; getView reads it by row position.
     */
    private List<ImageLoader.ImageRequest> rows = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Icon size in pixels from a dimension resource, used as both width and height of each image
     * request.
     */
    private final float iconSize;

    MyStatusAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    public ChatData.MyStatusGroup getStatusAt(int position) {
        return statuses.get(position);
    }

    /**
     * Both lists are cleared first, so an empty input leaves an empty list and calls to getView
     * stop.
     */
    public void updateStatuses(List<ChatData.MyStatusGroup> updatedStatuses) {
        statuses.clear();
        rows.clear();
        if (updatedStatuses.size() != 0) {
            // Split into recent, viewed and muted sections, in that display order
            final List<ChatData.MyStatusGroup> recentStatuses = new ArrayList<>();
            final List<ChatData.MyStatusGroup> viewedStatuses = new ArrayList<>();
            final List<ChatData.MyStatusGroup> mutedStatuses = new ArrayList<>();
            for (int i = 0; i < updatedStatuses.size(); i++) {
                ChatData.MyStatusGroup statusGroup = updatedStatuses.get(i);
                // Groups that are null or have a null status list are skipped here, because later
                // code calls statuses.size() on every kept group.
                if (statusGroup != null && statusGroup.statuses != null) {
                    if (!statusGroup.hidden) {
                        // Muted is checked before viewed state, so a muted group with unseen items
                        // still lands in the muted section.
                        if(statusGroup.isMuted) {
                            mutedStatuses.add(statusGroup);
                        } else {
                            if(statusGroup.isAllViewed()) {
                                viewedStatuses.add(statusGroup);
                            } else {
                                recentStatuses.add(statusGroup);
                            }
                        }
                    }
                }
            }
            // Empty sections are skipped, so they get no label. Sections are appended in the fixed
            // order recent, viewed, muted, whatever the input order.
            if(recentStatuses.size() != 0) {
                MyStatusHelper.sortGroupsWithLabel(recentStatuses, "Recent Updates");
                statuses.addAll(recentStatuses);
            }
            if(viewedStatuses.size() != 0) {
                MyStatusHelper.sortGroupsWithLabel(viewedStatuses, "Viewed Updates");
                statuses.addAll(viewedStatuses);
            }
            if(mutedStatuses.size() != 0) {
                MyStatusHelper.sortGroupsWithLabel(mutedStatuses, "Muted Updates");
                statuses.addAll(mutedStatuses);
            }
        }

        // Walks the final display order, so the request at index i always belongs to the group at
        // index i.
        for(int i=0; i < statuses.size(); i++) {
            if (statuses.get(i).statuses.size() == 0) {
                // A group with no items has no image; keep the index pairing with an empty slot.
                rows.add(null);
                continue;
            }
            ChatData.MyStatus status = statuses.get(i).latest();
            // The request key is the status id with a trailing underscore; the row index and the
            // profile icon resource are passed as well.
            ImageLoader.ImageRequest row = new ImageLoader.ImageRequest(status.id + "_", i, R.drawable.profile_icon);
            row.setSizeF(iconSize, iconSize);
            switch (status.type) {
                case Image:
                case Video:
                    // When the thumbnail file can't be read, a thumbnail is queued from mediaPath
                    // and the returned path is stored before the display path is read.
                    if (!MediaStorage.isReadableFile(status.thumbPath)) {
                        status.thumbPath = MediaStorage.queueStatusThumbnail(status.id, status.mediaPath);
                    }
                    String displayPath = status.getDisplayPath(true);
                    row.setPath(displayPath, null);
                    break;
                // Text statuses get no image path; getView draws them as text instead.
                case Text:
                    row.setPath(null, null);
                    break;
            }
            rows.add(row);
        }
        // Done once, after both lists are complete, so the list never sees them out of step.
        notifyDataSetChanged();
    }

    public void openPlayer(int position) {
        MainActivity.getInstance().showScreen(ChatData.Screen.MyStatusPlayer, statuses.get(position));
    }

    /**
     * The dialog title names the action a tap performs: "Unmute" for a muted group, "Mute"
     * otherwise.
     */
    public void toggleMute(int position) {
        ChatData.MyStatusGroup status = statuses.get(position);
        final String title = status.isMuted ? "Unmute" : "Mute";
        MyStatusHelper.showStatusActionDialog(null, statuses.get(position), title);
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public Object getItem(int position) {
        return getStatusAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the group's hashCode, so it depends on how MyStatusGroup defines hashCode.
        return statuses.get(position).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated row looks up its child views and sets defaults; a recycled row
        // takes its holder from the view's tag.
        if(view == null) {
            view = inflater.inflate(R.layout.mystatus_listview_row, parent, false);
            holder = new ViewHolder();
            holder.viewContainer = (RelativeLayout)view.findViewById(R.id.mlrRlViewContainer);
            holder.rootContainer = (LinearLayout)view.findViewById(R.id.mlrLlRootContainer);
            holder.imageContainer = (RelativeLayout)view.findViewById(R.id.mlrRlImageContainer);
            holder.viewerCountContainer = (LinearLayout)view.findViewById(R.id.mlrLlViewerCountContainer);
            holder.uploadFailedContainer = (LinearLayout)view.findViewById(R.id.mlrLlUploadFailedContainer);
            holder.statusInfoContainer = (LinearLayout)view.findViewById(R.id.mlrLlMyStatusInfo);
            holder.circularView = (MyStatusCircularView)view.findViewById(R.id.mlrMyStatusCircularView);
            holder.statusImage = (ImageView)view.findViewById(R.id.mlrIvStatusImage);
            holder.statusText = (TextView)view.findViewById(R.id.mlrTvStatusText);
            holder.nameText = (TextView)view.findViewById(R.id.mlrTvName);
            holder.dateText = (TextView)view.findViewById(R.id.mlrTvDate);
            holder.viewerIcon = (ImageView) view.findViewById(R.id.mlrIvViewerIcon);
            holder.viewerCountText = (TextView) view.findViewById(R.id.mlrTvViewerCount);
            holder.viewTitleText = (TextView) view.findViewById(R.id.mlrTvViewTitle);
            holder.forwardIcon = (ImageView) view.findViewById(R.id.mlrIvForward);
            holder.uploadFailedIcon = (ImageView) view.findViewById(R.id.mlrIvUploadFailed);
            holder.retryProgress = (ProgressBar) view.findViewById(R.id.mlrPbRetry);

            holder.viewTitleText.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.statusImage.setVisibility(View.GONE);
            holder.statusImage.setClipToOutline(true);
            holder.statusText.setVisibility(View.GONE);
            holder.viewerCountContainer.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.GONE);
            holder.uploadFailedContainer.setVisibility(View.GONE);

            // Colours are applied only when a row is created, so a recycled row keeps the colours
            // in effect at that time.
            holder.viewTitleText.setBackgroundColor(MainActivity.getSecondaryColor());
            int iconsColour = context.getResources().getColor(R.color.colorPrimaryDark);
            holder.viewTitleText.setTextColor(iconsColour);
            holder.forwardIcon.setColorFilter(iconsColour);
            holder.viewerIcon.setColorFilter(iconsColour);
            holder.viewerCountText.setTextColor(iconsColour);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        ChatData.MyStatusGroup myStatusGroup = getStatusAt(position);
        // Visibility is set in both branches because a recycled row may still show a title from
        // another group.
        if (!TextUtils.isEmpty(myStatusGroup.title)) {
            holder.viewTitleText.setVisibility(View.VISIBLE);
            holder.viewTitleText.setText(myStatusGroup.title);
        } else {
            holder.viewTitleText.setVisibility(View.GONE);
        }

        int count = myStatusGroup.statuses.size();
        // One ring segment per status item.
        holder.circularView.setPortionsCount(count);

        List<ChatData.MyStatus> myStatusList = myStatusGroup.statuses;
        for (int i = 0; i < myStatusList.size(); i++) {
            // An item with hasOwnViewer gets a light grey segment; others get black in the dark
            // theme, or the primary colour. Example: three items with only the second marked gives
            // three segments, the one at index 1 grey.
            int backgroundTint = myStatusList.get(i).hasOwnViewer ? Color.LTGRAY :
                    (ThemeManager.isDarkTheme() ? Color.BLACK : MainActivity.getPrimaryColor());
            holder.circularView.setPortionColor(i, backgroundTint);
        }

        holder.viewContainer.setVisibility(View.VISIBLE);

        holder.nameText.setText(myStatusGroup.name);
        // Both previews are hidden first, since a recycled row may have shown either one; the
        // branch below hands the views to MyStatusHelper or the image loader for the latest item.
        holder.statusText.setVisibility(View.GONE);
        holder.statusImage.setVisibility(View.GONE);

        holder.viewContainer.setBackgroundColor(MainActivity.getPageBackgroundColor());

        // Muted groups are drawn at 30% opacity.
        holder.viewContainer.setAlpha(myStatusGroup.isMuted ? 0.3f : 1.0f);

        if(myStatusGroup.statuses.size() != 0) {
            ChatData.MyStatus myStatus = myStatusGroup.latest();
            holder.dateText.setText(MyStatusHelper.formatStatusTime(myStatus.time));
            switch (myStatus.type) {
                case Text:
                    MyStatusHelper.applyTextStatus(myStatus.mediaPath, null, holder.statusText);
                    break;
                case Image:
                case Video:
                    // Uses the request built by updateStatuses for this position.
                    MainActivity.imageLoader.display(holder.statusImage, holder.statusText, rows.get(position));
                    break;
            }
        } else {
            // A group with no items shows a dash and no preview.
            holder.dateText.setText("-");
        }

        return view;
    }

    /**
     * Holds a row's child views so the lookups run once per inflated row.
     */
    private class ViewHolder {
        RelativeLayout viewContainer;
        LinearLayout rootContainer;
        RelativeLayout imageContainer;
        LinearLayout viewerCountContainer;
        LinearLayout uploadFailedContainer;
        LinearLayout statusInfoContainer;
        MyStatusCircularView circularView;
        ImageView statusImage;
        TextView statusText;
        TextView nameText;
        TextView dateText;
        TextView viewerCountText;
        TextView viewTitleText;
        ImageView viewerIcon;
        ImageView forwardIcon;
        ImageView uploadFailedIcon;
        ProgressBar retryProgress;
    }
}
