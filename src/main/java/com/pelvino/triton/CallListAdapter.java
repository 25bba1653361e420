/*
 * Builds and draws the call-history list and turns row taps into actions. setItems optionally
 * filters the incoming call log entries and rewrites their display text in place. It also fills
 * two parallel lists, the entries and the image requests made by addRow, so one row position
 * indexes both. getView reuses row views through a holder and fills in the name, duration,
 * presence, direction, media and blocked icons. It hands the photo to the image loader and sends
 * taps on the photo or initials to onCallClicked, which acts on the entry's action key.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class CallListAdapter extends BaseAdapter {

    private static final String TAG = "l";

    private LayoutInflater inflater;
    /**
     * Read once from the buddy profile icon dimension, in pixels, and used as both width and
     * height of every image request.
     */
    private final float iconSize;
    /**
     * Filled in step with rowItems in setItems, so index n here and index n in rowItems describe
     * the same row; setItems clears both first.
     */
    private List<ChatData.CallLogEntry> callItems = new ArrayList<>();
    /**
     * Positions whose rows get the surface colour as background in getView; a position never put
     * in reads as false.
     */
    private SparseBooleanArray selectedRows;
    private List<ImageLoader.ImageRequest> rowItems = new ArrayList<ImageLoader.ImageRequest>();

    CallListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedRows = new SparseBooleanArray();
        iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Builds one row's image request. Meeting rows start with the group placeholder; the own
     * address uses the own profile picture with an empty key, and any other meeting uses the
     * entry's download path and photo uri. Non-meeting rows use the entry's path and uri, with the
     * name's initials as text.
     */
    private void addRow(int index, ChatData.CallLogEntry call) {
        // The image key joins the number with itself by an underscore, so number "7" gives "7_7".
        // The index passed is the position in the input list, which differs from the
        // row position once filtering drops entries.
        ImageLoader.ImageRequest iir = new ImageLoader.ImageRequest(call.number + '_' + call.number, index, -1);
        iir.setSizeF(iconSize, iconSize);
        if (call.isMeeting) {
            iir.setPlaceholder(R.drawable.group);
            String path = "", key = "";

            if (MainActivity.isOwnAddress(call.number)) {
                path = com.pelvino.tritonsdk.Moca.instance().getProfilePicture(false);
                key = "";
            } else {
                path = call.downloadPath;
                key = call.photoUri;
            }
            iir.setPath(path, key);

            // Placeholder entries without a real address get an action icon
            if (TextUtils.isEmpty(call.number) || call.isAction) {
                // The names are compared case-insensitively against fixed English labels; a name
                // matching none keeps the group placeholder.
                if (call.displayName.equalsIgnoreCase("Start a group chat")) {
                    iir.setPlaceholder(R.drawable.msg_icon);
                } else if (call.displayName.equalsIgnoreCase("Start audio conference")) {
                    iir.setPlaceholder(R.drawable.audio_call_icon);
                } else if (call.displayName.equalsIgnoreCase("Start video conference")) {
                    iir.setPlaceholder(R.drawable.video_call_icon);
                } else if (call.displayName.equalsIgnoreCase("Schedule a meeting")) {
                    iir.setPlaceholder(R.drawable.font_page_conf);
                }
            }
        } else {
            iir.setPath(call.downloadPath, call.photoUri);
            iir.setText(ChatData.getInitials(call.displayName));
        }

        // Appended in the same order as callItems.add in setItems, which keeps
        // getRowItem(position) in step with getCall(position).
        rowItems.add(iir);
    }

    /**
     * An empty list gives null instead of an index exception, so the image loader gets null;
     * otherwise position has to be within the list.
     */
    private ImageLoader.ImageRequest getRowItem(int position) {
        if (rowItems == null || rowItems.size() == 0) {
            return null;
        }
        return rowItems.get(position);
    }

    /**
     * Returns how many rows were kept, e.g. 5 entries with filtering on and 2 matching returns 2;
     * null or empty input leaves both lists empty and returns 0. The entries passed in are changed
     * in place, so afterwards they carry the new durationText and displayName.
     */
    public int setItems(List<ChatData.CallLogEntry> items, boolean filter, String filterText) {
        callItems.clear();
        rowItems.clear();

        if (items != null && items.size() != 0) {
            if (filter) {
                for (int i = 0; i < items.size(); i++) {
                    ChatData.CallLogEntry call = items.get(i);
                    if (call.matches(filterText, true)) {
                        // A duration of -1 skips formatting and leaves durationText as it was.
                        if (call.duration != -1) {
                            call.durationText = AppUtils.formatDuration(call.duration);
                        }
                        if (MainActivity.isOwnAddress(call.number)) {
                            call.displayName = LanguageUtils.passThrough("V394", "You");
                        }

                        // In the filtered path every non-action conference call gets a meeting-name lookup,
                        // whereas the unfiltered path below skips unknown calls and long ids.
                        if (!call.isAction && call.isMeeting) {
                            // When no meeting name is found, the result is the plain format, e.g.
                            // "Bob" becomes "Bob [Conference]"; otherwise the group name goes
                            // through the "Scheduled:%s" pattern.
                            String groupName = ChatManager.getInstance().getMeetingName(call.callId);
                            String displayName = TextUtils.isEmpty(groupName) ?
                                    String.format("%s [Conference]", call.displayName) :
                                    LanguageUtils.formatString("", "Scheduled:%s", groupName);
                            call.displayName = displayName;
                        }

                        addRow(i, call);
                        callItems.add(call);
                    }
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    ChatData.CallLogEntry call = items.get(i);
                    // Only the unfiltered path calls prepareDisplay on each entry before its
                    // fields are read.
                    call.prepareDisplay();
                    if (call.duration != -1) {
                        call.durationText = AppUtils.formatDuration(call.duration);
                    }
                    if (MainActivity.isOwnAddress(call.number)) {
                        call.displayName = LanguageUtils.passThrough("V394", "You");
                    }

                    if (!call.isAction && call.isMeeting) {
                        String displayName = "";
                        // Only short meeting ids are looked up for a scheduled meeting name
                        if (call.callId.length() < 8) {
                            String groupName = ChatManager.getInstance().getMeetingName(call.callId);
                            displayName = TextUtils.isEmpty(groupName) ?
                                    String.format("%s [Conference]", call.displayName) :
                                    LanguageUtils.formatString("", "Scheduled:%s", groupName);
                        } else {
                            displayName = String.format("%s [Conference]", call.displayName);
                        }
                        call.displayName = displayName;
                    }

                    addRow(i, call);
                    callItems.add(call);
                }
            }
        }

        // Called only after both lists are rebuilt, so the list redraws with entries and image
        // requests that agree.
        notifyDataSetChanged();

        return callItems.size();
    }

    /**
     * Indexes the kept entries, not the input list; an out-of-range index throws from
     * ArrayList.get.
     */
    public ChatData.CallLogEntry getCall(int index) {
        return callItems.get(index);
    }

    public void onCallClicked(boolean audio, ChatData.CallLogEntry call) {
        try {
            // "chat" and "schedule" open their screens and return; "blast", "audio" and "video"
            // break out to ContactsPickerFragment.showPicker; any other value opens a chat with the caller.
            String action = call.getActionKey(true);
            ContactsPickerFragment.PickerType type = null;

            switch (action) {
                case "chat":
                    UserInputFragment.configure(ChatData.GroupAction.CreateGroup, "Create New Group", "", -1);
                    MainActivity.getInstance().openConversation(ChatData.Screen.Input);
                    return;
                case "blast":
                    type = ContactsPickerFragment.PickerType.BlastMessage;
                    break;
                case "audio":
                    type = ContactsPickerFragment.PickerType.GroupAudioCall;
                    break;
                case "video":
                    type = ContactsPickerFragment.PickerType.GroupVideoCall;
                    break;
                case "schedule":
                    MainActivity.getInstance().showScreen(ChatData.Screen.CreateMeeting, null);
                    return;
                default:
                    // Falls back to getOrCreateContact, using the number and name, when no
                    // contact matches the number.
                    ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(call.number);
                    if (contact == null) {
                        contact = ChatManager.getInstance().getOrCreateContact(call.number, call.displayName, null);
                    }
                    if (call.isMeeting) {
                        // Only ids of 2 to 9 characters are tried as meeting ids. A found meeting
                        // opens a group chat with it; a missing meeting, or an id of length 1 or
                        // 10 and more, opens a plain chat.
                        if (call.callId.length() > 1 && call.callId.length() < 10) {
                            ChatData.Meeting meeting = ChatManager.getInstance().findMeeting(call.callId);
                            if (meeting != null) {
                                MainActivity.getInstance().startGroupChat(MainActivity.getInstance(), contact, contact.groupId, meeting);
                            } else {
                                MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, contact.groupId);
                            }
                        } else {
                            MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, contact.groupId);
                        }
                    } else {
                        MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, contact.groupId);
                    }
                    return;
            }
            // Reached only by "blast", "audio" and "video", each of which has set type.
            ContactsPickerFragment.showPicker(type, null, null);
        } catch (Exception e) {
            // Any exception from the handling above ends here and is logged, so it does not leave
            // the click listener.
            Log.e(TAG, "Failed to handle call row tap", e);
        }
    }

    @Override
    public int getCount() {
        return callItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getCall(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallItemHolder holder;

        // Views are looked up once per inflated row and kept in the tag; a recycled row reuses the
        // holder, so every field below is set again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_item_row, parent, false);
            holder = new CallItemHolder();
            holder.photoView = convertView.findViewById(R.id.callirIvPhoto);
            holder.photoView.setClipToOutline(true);
            holder.initialView = convertView.findViewById(R.id.callirTvChar);
            holder.initialView.setClipToOutline(true);
            holder.presenceView = convertView.findViewById(R.id.callirVBuddyPresence);
            holder.blockedIcon = convertView.findViewById(R.id.callirIvBlocked);
            holder.typeIcon = convertView.findViewById(R.id.callirIvType);
            holder.directionIcon = convertView.findViewById(R.id.callirIvDirection);
            holder.displayNameView = convertView.findViewById(R.id.callirTvDisplayName);
            holder.whenView = convertView.findViewById(R.id.callirTvWhen);
            holder.durationView = convertView.findViewById(R.id.callirTvCallDuration);
            convertView.setTag(holder);
        } else {
            holder = (CallItemHolder) convertView.getTag();
        }

        final ChatData.CallLogEntry call = getCall(position);

        // The name is parsed as HTML, so markup in it renders and entities decode; the middle
        // ellipsis keeps both ends of a long name visible.
        holder.displayNameView.setText(Html.fromHtml(call.displayName));
        holder.displayNameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        // Only a duration of exactly 0 hides the duration.
        if (call.duration != 0) {
            holder.durationView.setVisibility(View.VISIBLE);
            holder.durationView.setText(call.durationText);
        } else {
            holder.durationView.setVisibility(View.GONE);
        }

        // A known contact drives the indicator with its own visibility; an action row without a
        // contact passes false for visibility; any other unknown number passes false for both
        // flags.
        ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(call.number);
        if (contact != null) {
            AppUtils.setPresenceIndicator(!call.isMeeting, contact.isContactVisible(), holder.presenceView, call.presence);
        } else if (call.isAction) {
            AppUtils.setPresenceIndicator(!call.isMeeting, false, holder.presenceView, call.presence);
        } else {
            AppUtils.setPresenceIndicator(false, false, holder.presenceView, call.presence);
        }
        // The time text only shows while the entry has unseen items.
        if (call.unseenCount > 0) {
            holder.whenView.setVisibility(View.VISIBLE);
            holder.whenView.setText(call.whenText);
        } else {
            holder.whenView.setVisibility(View.GONE);
        }

        // Reset on every bind because the holder is reused; the default branch clears it for
        // directions without an icon.
        holder.hasDirection = true;
        switch (call.direction) {
            case Incoming:
                holder.directionIcon.setImageResource(R.drawable.call_received_icon);
                break;
            case Outgoing:
                holder.directionIcon.setImageResource(R.drawable.call_outgoing_icon);
                break;
            case Missed:
                holder.directionIcon.setImageResource(R.drawable.call_missed_icon);
                break;
            case Declined:
                holder.directionIcon.setImageResource(R.drawable.ic_grey_call_rejected);
                break;
            default:
                holder.hasDirection = false;
                break;
        }
        if (holder.hasDirection) {
            holder.directionIcon.setVisibility(View.VISIBLE);
            // The direction icon is tinted with the status bar colour.
            holder.directionIcon.setColorFilter(MainActivity.getStatusBarColor());
        } else {
            holder.directionIcon.setVisibility(View.GONE);
        }

        switch (call.mediaType) {
            case Audio:
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageResource(R.drawable.audio_call_icon);
                holder.typeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            case Video:
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageResource(R.drawable.video_call_icon);
                break;
            default:
                holder.typeIcon.setVisibility(View.GONE);
                // The bitmap is cleared so a recycled row does not keep the previous row's icon
                // while hidden.
                holder.typeIcon.setImageBitmap(null);
                break;
        }
        if (holder.typeIcon.getVisibility() == View.VISIBLE) {
            // A visible type icon is gray in the dark theme and the status bar colour otherwise.
            if (ThemeManager.isDarkTheme()) {
                holder.typeIcon.setColorFilter(Color.GRAY);
            } else {
                holder.typeIcon.setColorFilter(MainActivity.getStatusBarColor());
            }
        }

        // The blocked icon shows only for a known contact that is not flagged hidden and is
        // blocked.
        if (contact == null || contact.isHiddenFlag) {
            holder.blockedIcon.setVisibility(View.GONE);
        } else {
            holder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
        }

        // The request comes from the same position as the entry, which the parallel lists in
        // setItems keep aligned.
        MainActivity.imageLoader.display(holder.photoView, holder.initialView, getRowItem(position));

        // Listeners are replaced on each bind so that they capture this row's entry rather than
        // the one a recycled view showed before.
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallClicked(true, call);
            }
        });

        holder.initialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallClicked(true, call);
            }
        });

        // Set on every bind so that a recycled row drops the previous row's selection colour.
        if (selectedRows.get(position)) {
            convertView.setBackgroundColor(MainActivity.getSurfaceColor());
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /**
     * Caches a row's child views and whether its direction icon is in use.
     */
    private class CallItemHolder {
        ImageView photoView;
        TextView initialView;
        View presenceView;
        ImageView blockedIcon;
        ImageView typeIcon;
        ImageView directionIcon;
        TextView displayNameView;
        TextView whenView;
        TextView durationView;
        boolean hasDirection;
    }
}
