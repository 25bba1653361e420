/*
 * An expandable list adapter that shows one group row per contact and exactly one child row under
 * it, with audio, video, chat and details buttons. updateContacts rebuilds two parallel lists, the
 * contacts and their image requests, filtered either by the search text or by the hidden flag, and
 * returns how many contacts were kept. Each image request sits at the same index as its contact,
 * so getGroupView can pair a group position with its photo request for MainActivity.imageLoader.
 * The group row shows the name, number, blocked icon, type line and presence dot. A tap on its
 * photo or initials opens the profile or starts a chat, depending on the contact.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class ContactListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "w";
    private LayoutInflater inflater;
    /**
     * Read once from resources and used as both the width and the height of every image request.
     */
    private final float iconSize;

    /**
     * buddies and rows stay the same length and order, because addRow is given buddies.size() just
     * before the contact is added.
     */
    private List<ChatData.Contact> buddies = new ArrayList<>();
    private List<ImageLoader.ImageRequest> rows = new ArrayList<>();

    ContactListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * idx is the group position the contact is about to take.
     */
    private void addRow(int idx, ChatData.Contact contact) {
        // The image key joins mobileNo and groupId with "_", for example "bob_2".
        ImageLoader.ImageRequest row = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.groupId, idx, -1);
        // An iconRes of -1 means there is no bundled resource, so the photo is loaded from its
        // path instead.
        if (contact.iconRes != -1) {
            row.setPlaceholder(contact.iconRes);
        } else {
            row.setPath(contact.downloadPath, contact.photoUri);
        }
        row.setSizeF(iconSize, iconSize);
        // The request also carries the contact's initials, taken from the display name at the time
        // the row is added.
        row.setText(ChatData.getInitials(contact.displayName));
        rows.add(row);
    }

    private void openContact(ChatData.Contact contact) {
        // Personal devices open the profile screen. Other contacts start a chat only if they are
        // not device contacts and are callable. Any other contact is ignored.
        if (contact.isPersonalDevice()) {
            MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);
        } else if (!contact.isDeviceContact() && contact.isCallable) {
            MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, null);
        }
    }

    private ImageLoader.ImageRequest getRow(int idx) {
        // List.get throws IndexOutOfBoundsException if updateContacts has not yet added a row at
        // this index.
        return rows.get(idx);
    }

    public int updateContacts(List<ChatData.Contact> contacts,
                              boolean searching, String filter, boolean showHidden) {
        // Both lists are cleared together so their indexes stay paired.
        buddies.clear();
        rows.clear();

        // A null or empty list leaves zero groups, but the list is still notified so old rows
        // disappear.
        if (contacts != null && contacts.size() != 0) {
            if (searching) {
                for (int i = 0; i < contacts.size(); i++) {
                    ChatData.Contact contact = contacts.get(i);
                    // When searching, hidden contacts are always left out and showHidden has no
                    // effect. The contact must match the filter, with true as the second argument.
                    if (!contact.isHiddenFlag && contact.matches(filter, true)) {
                        // This runs before addRow, which reads mobileNo, groupId, displayName and
                        // the photo fields from the contact.
                        contact.normalizeFields();
                        addRow(buddies.size(), contact);
                        buddies.add(contact);
                    }
                }
            } else {
                for (int i = 0; i < contacts.size(); i++) {
                    ChatData.Contact contact = contacts.get(i);
                    // When not searching, hidden contacts are kept only if showHidden is true.
                    if (!contact.isHiddenFlag || showHidden) {
                        contact.normalizeFields();
                        if (!contact.isSelf && contact.isBlocked) {
                            // The contact object itself is changed, so "Ann" becomes "Ann[B]", and
                            // addRow then takes its initials from that name. The user's own
                            // contact is never tagged.
                            contact.displayName += "[B]";
                        }

                        addRow(buddies.size(), contact);
                        buddies.add(contact);
                    }
                }
            }
        }

        notifyDataSetChanged();
        // The count lets the caller decide whether to show a no-results message.
        return buddies.size();
    }


    public ChatData.Contact getContact(int groupPosition) {
        return buddies.get(groupPosition);
    }

    public ChatData.Contact getChildContact(int groupPosition, int childPosition) {
        // Each group has exactly one child, so the group's own contact is returned and
        // childPosition is not used.
        return buddies.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildContact(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With a single child per group, this id is always 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View _convertView, ViewGroup parent) {
        ContactViewHolder viewHolder;
        View convertView = _convertView;
        // Views are looked up once at inflate and kept in a holder stored as the tag. A recycled
        // view gets its holder back from the tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.contact_item_child_row, parent, false);
            viewHolder = new ContactViewHolder();
            viewHolder.audioCall = (LinearLayout) convertView.findViewById(R.id.cicrLlAudioCall);
            viewHolder.videoCall = (LinearLayout) convertView.findViewById(R.id.cicrLlVideoCall);
            viewHolder.messageButton = (LinearLayout) convertView.findViewById(R.id.cicrLlMessage);
            viewHolder.detailsButton = (LinearLayout) convertView.findViewById(R.id.cicrLlDetails);
            viewHolder.audioCallText = (TextView) convertView.findViewById(R.id.cicrTvAudioCall);
            viewHolder.videoCallText = (TextView) convertView.findViewById(R.id.cicrTvVideoCall);
            viewHolder.messageText = (TextView) convertView.findViewById(R.id.cicrTvMessage);
            viewHolder.detailsText = (TextView) convertView.findViewById(R.id.cicrTvDetails);

            // The labels do not depend on the contact, so they are set only when the row is
            // inflated.
            viewHolder.audioCallText.setText(LanguageUtils.passThrough("V124", "Audio"));
            viewHolder.videoCallText.setText(LanguageUtils.passThrough("V300", "Video"));
            viewHolder.messageText.setText(LanguageUtils.passThrough("V299", "Chat"));
            viewHolder.detailsText.setText(LanguageUtils.passThrough("V301", "Details"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolder) convertView.getTag();
        }

        // Bound on every call so a recycled row acts on its current contact.
        final ChatData.Contact contact = buddies.get(groupPosition);
        viewHolder.audioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallManager.startCall(contact.mobileNo, false, false, "normal");
            }
        });

        viewHolder.videoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is true here for video and false in the audio handler above.
                CallManager.startCall(contact.mobileNo, true, false, "normal");
            }
        });

        viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().showMessage(contact.mobileNo);
            }
        });
        viewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one child per group: the row of action buttons.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getContact(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return buddies.size();
    }

    /**
     * One holder class serves both layouts. The group row fills only the display fields and the
     * child row only the button fields, so the others stay null.
     */
    private class ContactViewHolder {

        private RelativeLayout callHolder;
        private RelativeLayout msgHolder;
        private ImageView photo;
        private ImageView blockedIcon;
        private TextView charText;
        private TextView displayName;
        private TextView presence;
        private TextView customMsg;
        private TextView typeText;
        private View presenceView;

        private LinearLayout audioCall;
        private LinearLayout videoCall;
        private LinearLayout messageButton;
        private LinearLayout detailsButton;
        private TextView audioCallText;
        private TextView videoCallText;
        private TextView messageText;
        private TextView detailsText;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View _convertView, final ViewGroup parent) {
        ContactViewHolder viewHolder;
        View convertView = _convertView;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.contact_item_row, parent, false);

            viewHolder = new ContactViewHolder();
            viewHolder.callHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlCallHolder);
            viewHolder.msgHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlMsgHolder);

            viewHolder.photo = (ImageView) convertView.findViewById(R.id.cntirIvPhoto);
            viewHolder.charText = (TextView) convertView.findViewById(R.id.cntirTvChar);
            viewHolder.displayName = (TextView) convertView.findViewById(R.id.cntirTvDisplayName);
            viewHolder.presence = (TextView) convertView.findViewById(R.id.cntirTvPresence);
            viewHolder.presenceView = convertView.findViewById(R.id.cntirVBuddyPresence);
            viewHolder.blockedIcon = (ImageView) convertView.findViewById(R.id.cntirIvBlocked);

            viewHolder.customMsg = (TextView) convertView.findViewById(R.id.cntirTvCustomMsg);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.cntirTvType);

            // Clips the photo and initials to their view outlines.
            viewHolder.photo.setClipToOutline(true);
            viewHolder.charText.setClipToOutline(true);

            convertView.setTag(viewHolder);

            // Set only at inflate and never changed later, so every recycled group row keeps these
            // hidden.
            viewHolder.callHolder.setVisibility(View.GONE);
            viewHolder.msgHolder.setVisibility(View.GONE);
            viewHolder.displayName.setSingleLine();
            viewHolder.presence.setSingleLine();
            viewHolder.customMsg.setSingleLine();
            viewHolder.typeText.setSingleLine();
            viewHolder.presence.setVisibility(View.GONE);

        } else {
            viewHolder = (ContactViewHolder) convertView.getTag();
        }

        final ChatData.Contact contact = getContact(groupPosition);
        // The name is parsed as HTML, so markup in displayName is rendered rather than shown as
        // text.
        viewHolder.displayName.setText(Html.fromHtml(contact.displayName));
        viewHolder.customMsg.setText(contact.mobileNo);
        viewHolder.blockedIcon.setVisibility(contact.isBlocked? View.VISIBLE: View.GONE);
        // The share icon as iconRes marks a special entry. It shows a tinted icon with no
        // initials and no address line.
        if (contact.iconRes == android.R.drawable.ic_menu_share) {
            viewHolder.photo.setImageResource(android.R.drawable.ic_menu_share);
            viewHolder.photo.setColorFilter(MainActivity.selectedColor(false));
            viewHolder.photo.setVisibility(View.VISIBLE);
            viewHolder.charText.setVisibility(View.GONE);
            viewHolder.customMsg.setVisibility(View.GONE);
            // The background is cleared so the tinted share icon appears without the photo
            // backdrop.
            viewHolder.photo.setBackground(null);
        } else {
            // The loader gets the photo view, the initials view and the image request at the same
            // index as this contact.
            MainActivity.imageLoader.display(viewHolder.photo, viewHolder.charText, getRow(groupPosition));
            // Shown again because a recycled view may still have it hidden from a share entry.
            viewHolder.customMsg.setVisibility(View.VISIBLE);
        }

        if (contact.isPersonalDevice()) {
            viewHolder.typeText.setText("");
            viewHolder.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            // This runs after the visibility set above, so personal devices always hide the number
            // line.
            viewHolder.customMsg.setVisibility(View.GONE);
        } else if (contact.isExternal) {
            viewHolder.typeText.setText("");
            // External contacts show a globe icon with no text.
            viewHolder.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    MainActivity.getInstance().getResources().getDrawable(R.drawable.globe, null), null, null, null);
        } else {
            viewHolder.typeText.setText(contact.statusText);
            // Ordinary contacts show statusText in gray, with no background and no icon.
            viewHolder.typeText.setTextColor(Color.GRAY);
            viewHolder.typeText.setBackground(null);
            viewHolder.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // The presence dot appears only for contacts that are neither personal devices nor device
        // contacts.
        if (contact.isPersonalDevice() || contact.isDeviceContact()) {
            viewHolder.presenceView.setVisibility(View.GONE);
        } else {
            viewHolder.presenceView.setVisibility(View.VISIBLE);
            AppUtils.setPresenceIndicator(true, contact.isContactVisible(),
                    viewHolder.presenceView, contact.presence);
        }

        // Rebound on every call so a recycled row opens its current contact.
        viewHolder.charText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContact(contact);
            }
        });
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContact(contact);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {return false;}

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {return true;}

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }
}
