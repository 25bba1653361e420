/*
 * Holds the contacts shown in a list, filtered from a full list, and binds each one to a recycled
 * row view. filterContacts rebuilds two parallel lists: the kept contacts, and one ImageRequest
 * per contact at the same index. getView reads both lists by position. filterContacts must
 * therefore run before the list asks for rows, and the two lists must never get out of step. Row
 * views are inflated once and then reused through a ViewHolder stored in the view's tag.
 */
package com.pelvino.triton.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader.ImageRequest;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class ContactAdapter extends BaseAdapter {
    private static final String TAG = "a";

    /**
     * Icon size in pixels, read once from the dimension resource and used as both the width and
     * the height of every image request.
     */
    private final float iconSize;
    private List<ChatData.Contact> contacts = new ArrayList<>();
    /**
     * One image request per kept contact. rows.get(i) always belongs to contacts.get(i), because
     * addRow runs just before each contacts.add.
     */
    private List<ImageRequest> rows = new ArrayList<>();
    private LayoutInflater inflater;

    public ContactAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources resources = context.getResources();
        iconSize = resources.getDimension(R.dimen.buddy_profile_icon_size);
    }

    private void addRow(int pos, ChatData.Contact contact){
        // The request key joins mobile number and group id with an underscore, so mobile "5551" in
        // group "g7" gives "5551_g7". pos is the row index the request belongs to.
        ImageRequest request = new ImageRequest(contact.mobileNo + "_" + contact.groupId, pos, -1);
        request.setSizeF(iconSize, iconSize);

        // An iconRes of -1 means no bundled icon. The request then gets the download path, the
        // photo URI and the initials of the display name instead of a placeholder.
        if (contact.iconRes != -1)
            request.setPlaceholder(contact.iconRes);
        else{
            request.setPath(contact.downloadPath, contact.photoUri);
            request.setText(ChatData.getInitials(contact.displayName));
        }

        rows.add(request);
    }

    private ImageRequest getRow(int pos){
        return rows.get(pos);
    }

    //returns filtered count
    public int filterContacts(List<ChatData.Contact> all, boolean isDiallerListingOn, String search, boolean showUnverified){
        // Both lists are cleared first, so a null or empty input leaves the adapter empty.
        // Listeners are still notified, and the returned count is 0.
        contacts.clear();
        rows.clear();

        if (null == all || all.size() == 0) {
            notifyDataSetChanged();
            return contacts.size();
        }

        // In dialler mode only enabled contacts that match the search text are kept. Otherwise the
        // search text is ignored, and disabled contacts are kept only when showUnverified is true.
        if (isDiallerListingOn) {
            for (int i = 0; i < all.size(); i++) {
                ChatData.Contact contact = all.get(i);

                if ((!contact.contactDisabled) && (contact.matches(search, true))) {
                    contact.normalizeFields();

                    // The condition equals isBlocked && !isHiddenFlag. A blocked, non-hidden "Ann"
                    // becomes "Ann[B]". The change is made on the contact object itself, so the
                    // caller's list holds the new name as well.
                    if (!(contact.isHiddenFlag || !contact.isBlocked)){
                        //suffix [B] incase the client is blocked
                        contact.displayName += "[B]";
                    }

                    // Uses contacts.size() before the add, so the request gets the index the
                    // contact is about to take.
                    addRow(contacts.size(), contact);
                    contacts.add(contact);
                }
            }
        } else {
            for (int i = 0; i < all.size(); i++) {
                ChatData.Contact contact = all.get(i);

                if ((!contact.contactDisabled) || (showUnverified)) {
                    contact.normalizeFields();

                    if (!(contact.isHiddenFlag || !contact.isBlocked)){
                        //suffix [B] incase the client is blocked
                        contact.displayName += "[B]";
                    }

                    addRow(contacts.size(), contact);
                    contacts.add(contact);
                }
            }
        }

        // Notifies only after both lists are fully rebuilt, so the views never see them
        // half-filled.
        notifyDataSetChanged();
        return contacts.size();
    }

    public ChatData.Contact getContact(int mPosition) {
        return contacts.get(mPosition);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // On first inflation the child views are looked up once and cached in the tag. Settings
        // that never change per row are applied here: the call and message holders and the
        // presence text are hidden, and the text views are single-line.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_item_row, parent, false);

            holder = new ViewHolder();

            //call related views
            holder.callHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlCallHolder);
            holder.msgHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlMsgHolder);

            //profile related views
            holder.photo = (ImageView) convertView.findViewById(R.id.cntirIvPhoto);
            holder.charView = (TextView) convertView.findViewById(R.id.cntirTvChar);

            holder.displayName = (TextView) convertView.findViewById(R.id.cntirTvDisplayName);
            holder.presenceText = (TextView) convertView.findViewById(R.id.cntirTvPresence);
            holder.presenceView = (View) convertView.findViewById(R.id.cntirVBuddyPresence);
            holder.blockedIcon = (ImageView) convertView.findViewById(R.id.cntirIvBlocked);

            holder.customMsg = (TextView) convertView.findViewById(R.id.cntirTvCustomMsg);
            holder.typeText = (TextView) convertView.findViewById(R.id.cntirTvType);

            holder.photo.setClipToOutline(true);

            convertView.setTag(holder);

            //further changes
            holder.callHolder.setVisibility(View.GONE);
            holder.msgHolder.setVisibility(View.GONE);

            holder.displayName.setSingleLine();
            holder.presenceText.setSingleLine();
            holder.customMsg.setSingleLine();
            holder.typeText.setSingleLine();

            holder.presenceText.setVisibility(View.GONE);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //set the values from contact record
        ChatData.Contact contact = getContact(position);

        // The display name is parsed as HTML, so markup in it is rendered. The mobile number is
        // shown in the custom-message slot.
        holder.displayName.setText(Html.fromHtml(contact.displayName));
        holder.customMsg.setText(contact.mobileNo);

        //set photo
        MainActivity.imageLoader.display(holder.photo, holder.charView, getRow(position));

        //visibility and type
        holder.customMsg.setVisibility(View.VISIBLE);
        // A recycled view keeps the last row's listener, colour and background, so these are reset
        // on every bind.
        holder.typeText.setOnClickListener(null);

        holder.typeText.setText(contact.normalizedType);
        holder.typeText.setTextColor(Color.GRAY);
        holder.typeText.setBackground(null);

        //blocked
        holder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

        //presence
        holder.presenceView.setVisibility(View.VISIBLE);
        // The presence dot is made visible here for every row and then styled from the contact's
        // visibility and presence value.
        AppUtils.setPresenceIndicator(true, contact.isContactVisible(), holder.presenceView, contact.presence);

        return convertView;
    }

    private class ViewHolder {
        private View presenceView;
        private RelativeLayout callHolder;
        private RelativeLayout msgHolder;
        private ImageView photo;
        private TextView charView, displayName, presenceText, customMsg, typeText;
        private ImageView blockedIcon;
    }
}
