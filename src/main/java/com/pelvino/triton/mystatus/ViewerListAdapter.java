/*
 * Backs a ListView that shows status viewer entries and section headings. setViewers copies the
 * entries and builds one avatar request per entry from the contact that matches its mobile number.
 * getView reuses rows through a tagged ViewerHolder and shows either the title line or the contact
 * block, depending on whether the entry has a title.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.ImageLoader;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class ViewerListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Parallel lists: the request at each index belongs to the entry at the same index.
     */
    private List<ChatData.MyStatusViewerInfo> viewers = new ArrayList<>();
    private List<ImageLoader.ImageRequest> thumbnails = new ArrayList<>();
    /**
     * Avatar edge in pixels, from the buddy_profile_icon_size dimension.
     */
    private float thumbSize;


    public ViewerListAdapter(Context cx) {
        context = cx;
        thumbSize = cx.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Header entries also get a request, so both lists stay aligned by index.
     */
    public void setViewers(List<ChatData.MyStatusViewerInfo> viewers) {
        this.viewers.clear();
        this.thumbnails.clear();
        this.viewers.addAll(viewers);

        for (int i = 0; i < this.viewers.size(); i++) {
            // Each request is keyed by the mobile number plus "_", with profile_icon as its
            // fallback; size, photo path and initials are added only when a contact matches,
            // otherwise only the fallback drawable applies.
            ChatData.Contact c = ChatManager.getInstance().getContactByNumber(this.viewers.get(i).mobile);
            ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(this.viewers.get(i).mobile + "_", i, R.drawable.profile_icon);
            if (c != null) {
                request.setSizeF(thumbSize, thumbSize);
                request.setPath(c.downloadPath, null);

                final String initials = ChatData.getInitials(c.displayName);
                request.setText(initials);
            }
            this.thumbnails.add(request);
        }

        // Notifies the list so it redraws with the new entries.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return viewers.size();
    }

    @Override
    public Object getItem(int position) {
        return viewers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, so they change whenever the list is replaced.
        return position;
    }

    /**
     * A new row is inflated and its views are looked up once, with fixed visibilities set at that
     * point; a recycled row takes its holder from the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewerHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.mystatus_viewer_list_item_row, parent, false);
            holder = new ViewerHolder();

            holder.container = (RelativeLayout) convertView.findViewById(R.id.mlrRlViewContainer);
            holder.viewerCountContainer = (LinearLayout) convertView.findViewById(R.id.mlrLlViewerCountContainer);
            holder.statusImage = (ImageView) convertView.findViewById(R.id.mlrIvStatusImage);
            holder.statusText = (TextView) convertView.findViewById(R.id.mlrTvStatusText);
            holder.nameView = (TextView) convertView.findViewById(R.id.mlrTvName);
            holder.dateView = (TextView) convertView.findViewById(R.id.mlrTvDate);
            holder.forwardImage = (ImageView) convertView.findViewById(R.id.mlrIvForward);
            holder.viewTitle = (TextView) convertView.findViewById(R.id.mlrTvViewTitle);

            // Clipping to the outline makes the avatar and the initials text follow their
            // background's shape.
            holder.statusImage.setClipToOutline(true);
            holder.statusText.setClipToOutline(true);

            holder.nameView.setVisibility(View.VISIBLE);
            holder.viewerCountContainer.setVisibility(View.GONE);
            holder.forwardImage.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewerHolder) convertView.getTag();
        }

        ChatData.MyStatusViewerInfo item = viewers.get(position);

        // Both blocks' visibility is set on every bind, because a recycled row may last have shown
        // the other kind of entry.
        if (TextUtils.isEmpty(item.title)) {

            holder.viewTitle.setVisibility(View.GONE);
            holder.container.setVisibility(View.VISIBLE);
            MainActivity.imageLoader.display(holder.statusImage, holder.statusText, thumbnails.get(position));
        } else {
            holder.container.setVisibility(View.GONE);
            holder.viewTitle.setVisibility(View.VISIBLE);
            holder.viewTitle.setText(item.title);
        }

        // Name and date are set for header entries too, even though their contact block is hidden.
        holder.nameView.setText(item.displayName);
        holder.dateView.setText(item.uiWhen);

        return convertView;

    }

    /**
     * Holds the looked-up views of one row, stored as the row's tag.
     */
    private static class ViewerHolder {
        private RelativeLayout container;
        private LinearLayout viewerCountContainer;

        private ImageView statusImage;
        private TextView statusText;
        private ImageView forwardImage;
        private TextView nameView;
        private TextView dateView;
        private TextView viewTitle;
    }
}
