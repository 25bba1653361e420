/*
 * Shows the participants of one call session, picked by an id that setConferenceId must supply
 * before onStart. onStart looks up the session and its contact, sets up row clicks and loads the
 * participant list into an adapter. The adapter drops the user's own address and builds one avatar
 * request per remaining row. It also updates the header with the title and participant count. The
 * overflow button opens a popup of conference-wide actions, and tapping a row opens a popup for
 * that participant; each choice calls the Moca SDK and shows a toast when the status is not OK. A
 * static reference set in onAttach lets other code ask whether this page is showing a given
 * conference.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

//Shows the list of conference participants
public class ConfPartyListFragment extends PageFragment
{
    private static final String TAG = "t";
    private TextView contactsView;
    private ListView listView;
    /**
     * Set in onAttach and read by getInstance and isShowingConference; it holds the last attached
     * fragment, which may no longer be on screen.
     */
    private static ConfPartyListFragment instance;
    /**
     * Resolved in onStart from conferenceId; the menus, the adapter and updateTitle use it without
     * checking, so they rely on onStart having found a session.
     */
    private ChatData.CallSession conference;
    /**
     * Static so it is shared across instances; updateTitle uses its display name for the title of
     * an incoming non-meeting call.
     */
    private static ChatData.Contact contact;
    /**
     * Image requests kept parallel to the adapter's participant list by position; the adapter
     * clears and refills both together.
     */
    private List <ImageLoader.ImageRequest> avatars = new ArrayList<>();
    /**
     * Key passed to ChatManager.findSession in both onStart and getParticipants.
     */
    private String conferenceId = null;
    private PartyListAdapter adapter = null;
    /**
     * Number of rows after the user's own entry is removed; shown in the header subtitle.
     */
    private int participantCount = 0;
    /**
     * At most one action popup is kept open; showActionMenu dismisses any previous one before
     * building a new one.
     */
    private PopupMenu2 actionMenu = null;
    private List <PopupMenu2.MenuItem2> actionItems = new ArrayList<>();
    /**
     * Same single-instance rule as actionMenu, managed by showParticipantMenu.
     */
    private PopupMenu2 participantMenu = null;
    private List <PopupMenu2.MenuItem2> participantItems = new ArrayList<>();

    public ConfPartyListFragment ()
    {
        // The page value also supplies the ordinal that every toast in this class is tagged with.
        this.page = ChatData.Screen.ConfPartyList;
    }

    public static ConfPartyListFragment getInstance()
    {
        return instance;
    }

    /**
     * Always dismisses an open menu first, so passing false only closes it. Items are added in a
     * fixed order: add participant, the meeting controls, notify host, clear spotlight, leave, end
     * all. For example, a connected non-meeting call that allows "addparty" and has no spotlight
     * lists "Add Participant" then "Leave".
     */
    private void showActionMenu (boolean show)
    {
        if (actionMenu != null)
        {
            actionMenu.dismiss();
            actionMenu = null;
        }

        if (!show)
        {
            return;
        }

        actionItems.clear();
        // Read once, so every item in one menu is based on the same connection state.
        boolean connected = conference.isConnected();

        if (connected && conference.isActionAllowed("addparty"))
        {
            actionItems.add(new PopupMenu2.MenuItem2("add participant", -1,
                LanguageUtils.passThrough("D176", "Add Participant")));
        }

        if (conference.isMeeting)
        {
            if (connected && conference.isActionAllowed("party"))
            {
                actionItems.add(new PopupMenu2.MenuItem2("mute all", -1,
                    LanguageUtils.passThrough("D192", "Mute all")));

                actionItems.add(new PopupMenu2.MenuItem2("unmute all", -1,
                    LanguageUtils.passThrough("D193", "Unmute all")));

                // The label shows the action a tap performs: with lectureMode true it reads
                // "Lecture Mode Off".
                actionItems.add(new PopupMenu2.MenuItem2("lecture mode", -1,
                    LanguageUtils.passThrough(
                        conference.lectureMode ? "D195" : "D194",
                        conference.lectureMode ? "Lecture Mode Off" : "Lecture Mode On")));
            }

            if (conference.joinState.equals("waiting"))
            {
                actionItems.add(new PopupMenu2.MenuItem2("notify host", -1,
                    LanguageUtils.passThrough("", "Notify Host")));
            }
        }

        // Offered whenever any participant is spotlighted, independent of the connection state.
        if (!TextUtils.isEmpty(conference.spotlightId))
        {
            actionItems.add(new PopupMenu2.MenuItem2("clear spotlight", -1,
                LanguageUtils.passThrough("D313", "Clear spotlight")));
        }

        actionItems.add(new PopupMenu2.MenuItem2("leave", -1,
            LanguageUtils.passThrough("D326", "Leave")));

        if (conference.isMeeting)
        {
            // Only the user whose own address is the conference number gets "End all".
            if (MainActivity.isOwnAddress (conference.number))
            {
                actionItems.add(new PopupMenu2.MenuItem2("end all", -1,
                    LanguageUtils.passThrough("D197", "End all")));
            }
        }

        if (actionItems.size() == 0)
        {
            return;
        }

        Activity activity = getActivity ();
        actionMenu = new PopupMenu2 (activity, -1, null, "");
        // Item ids are string keys matched below; status stays null for actions that make no SDK
        // call, such as "add participant", so no error toast follows them.
        actionMenu.setItems (actionItems, new PopupMenu2.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(int index, boolean checked, PopupMenu2.MenuItem2 item)
            {
                if (checked)
                {
                    MOCA_STATUS_CODE status = null;

                    switch (item.id)
                    {
                        case "add participant":
                        {
                            // The picker type follows the current call media, so added people join
                            // as audio or video to match.
                            boolean videoCall = conference.isVideoCall();
                            ContactsPickerFragment.showPicker(
                                videoCall ? ContactsPickerFragment.PickerType.GroupVideoCall : ContactsPickerFragment.PickerType.GroupAudioCall,
                                conference.groupId, conference.sessionId, "add participant", "");
                        }   break;

                        case "mute all":
                        {
                            status = Moca.instance().conferenceMuteAll(conference.conferenceId);
                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                ToastHelper.showOnMainThread(LanguageUtils.passThrough("D192","Mute All"), page.ordinal());
                            }
                        }   break;

                        case "unmute all":
                        {
                            status = Moca.instance().conferenceUnmuteAll(conference.conferenceId);
                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                ToastHelper.showOnMainThread(LanguageUtils.passThrough("D193","Unmute All"), page.ordinal());
                            }
                        }   break;

                        case "lecture mode":
                        {
                            // The local flag flips only on OK, so the next menu shows the right
                            // label; on failure it is left as it was.
                            status = Moca.instance().conferenceLectureMode(conference.conferenceId, !conference.lectureMode);
                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                conference.lectureMode = !conference.lectureMode;
                            }
                        }   break;

                        case "notify host":
                        {
                            status = Moca.instance().notifyScheduledMeetingJoined (conference.conferenceId, conference.number);
                        }   break;

                        case "clear spotlight":
                        {
                            // An empty target asks the SDK to clear the spotlight; only
                            // pendingSpotlight is updated here, and spotlightId is left unchanged.
                            status = Moca.instance().conferenceSpotlight(conference.conferenceId, "");
                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                conference.pendingSpotlight = "";
                            }
                        }   break;

                        case "leave":
                        {
                            // Presentations are cleared before the SDK call; true is passed for
                            // "end all" and false for "leave".
                            CallManager.clearPresentations (false, conference.conferenceId);
                            status = Moca.instance().conferenceLeave (conference.conferenceId);
                        }   break;

                        case "end all":
                        {
                            CallManager.clearPresentations (true, conference.conferenceId);
                            status = Moca.instance().conferenceEnd (conference.conferenceId);
                        }   break;
                    }

                    // One shared failure toast for every action that returned a non-OK status.
                    if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107","Unable to process. Try again later"), page.ordinal());
                    }
                }

                // Closes the menu after any selection, checked or not.
                showActionMenu (false);
            }
        });

        // 240 dp wide, anchored to the top-end corner 10 dp down, and closed by a tap outside it.
        actionMenu.setWidth (ScreenUtils.dpToPx(240));
        actionMenu.setYOffset (ScreenUtils.dpToPx(10));
        actionMenu.setCancelOnTouchOutside (true);
        actionMenu.setGravity(Gravity.END | Gravity.TOP);
        actionMenu.setUseThemeBackground (false);
        actionMenu.show();
    }

    /**
     * Like showActionMenu, it always closes the open popup first; a null participant also just
     * closes. The popup is titled with the participant's name, and each choice acts on that
     * captured participant.
     */
    private void showParticipantMenu (boolean show, final ChatData.Participant participant)
    {
        if (participantMenu != null)
        {
            participantMenu.dismiss();
            participantMenu = null;
        }

        if (!show || participant == null)
        {
            return;
        }

        participantItems.clear();

        // Meeting hosts get a mute toggle and an Invite/Remove item; otherwise only people who
        // have left can be re-invited.
        if (conference.isMeeting && conference.isActionAllowed("invite"))
        {
            participantItems.add(new PopupMenu2.MenuItem2 ("mute", -1,
                LanguageUtils.passThrough (participant.muted ? "" : "D76",
                participant.muted ? "Unmute" : "Mute")));

            // Both labels share the id "invite"; the handler checks status again to decide between
            // adding and removing.
            participantItems.add (new PopupMenu2.MenuItem2 ("invite", -1,
                LanguageUtils.passThrough (participant.status.equals("left") ? "W40" : "D199",
                participant.status.equals("left") ? "Invite" : LanguageUtils.passThrough("D199","Remove"))));
        }

        else if (participant.status.equals("left"))
        {
            participantItems.add (new PopupMenu2.MenuItem2 ("invite", -1,
                LanguageUtils.passThrough("W40","Invite")));
        }

        // Spotlight applies only to joined participants with video in a connected video call; the
        // label flips when this participant is already the spotlight.
        if (conference.isConnected() && conference.isVideoCall() &&
            participant.hasVideo() &&
            participant.status.equals("joined"))
        {
            if (conference.spotlightId != null && conference.spotlightId.equals(participant.number))
            {
                participantItems.add(new PopupMenu2.MenuItem2("spotlight", -1,
                    LanguageUtils.passThrough("D313", "Clear Spotlight")));
            }

            else
            {
                participantItems.add(new PopupMenu2.MenuItem2("spotlight", -1,
                    LanguageUtils.passThrough("D312", "Spotlight")));
            }
        }

        if (participantItems.size() == 0)
        {
            return;
        }

        Activity activity = getActivity ();
        participantMenu = new PopupMenu2 (activity, -1, null, participant.name);
        participantMenu.setItems (participantItems, new PopupMenu2.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(int index, boolean checked, PopupMenu2.MenuItem2 item)
            {
                if (checked)
                {
                    MOCA_STATUS_CODE status = null;

                    switch (item.id)
                    {
                        case "mute":
                        {
                            // Chooses the call by the current muted flag; the flag itself is not
                            // changed here.
                            if (participant.muted)
                            {
                                status = Moca.instance().conferenceUnmuteParticipant(conference.conferenceId, participant.number);
                            }
                            else
                            {
                                status = Moca.instance().conferenceMuteParticipant(conference.conferenceId, participant.number);
                            }
                        }   break;

                        case "invite":
                        {
                            // The SDK takes a list, so the one number is wrapped in a
                            // single-element list.
                            List <String> participants = new ArrayList<>();
                            participants.add (participant.number);
                            if (participant.status.equals("left"))
                            {
                                status = Moca.instance().conferenceAddParticipants(conference.conferenceId, participants);
                                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                {
                                    // On a successful re-invite the row shows "waiting" at once;
                                    // isEnabled then treats it as not clickable until the status
                                    // changes again.
                                    participant.status = "waiting";
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            else
                            {
                                status = Moca.instance().conferenceRemoveParticipants(conference.conferenceId, participants);
                            }
                        }   break;

                        case "change role":
                        {
                            status = Moca.instance().conferenceChangeRole(conference.conferenceId, participant.number, true);
                        }   break;

                        case "spotlight":
                        {
                            // Picking the spotlighted person again sends an empty target, which
                            // turns the spotlight off.
                            String spotlightTarget = participant.number;

                            if (conference.spotlightId != null && conference.spotlightId.equals(spotlightTarget))
                            {
                                spotlightTarget = "";
                            }

                            status = Moca.instance().conferenceSpotlight(conference.conferenceId, spotlightTarget);
                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                conference.pendingSpotlight = spotlightTarget;
                            }
                        }   break;
                    }

                    if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107","Unable to process. Try again later"), page.ordinal());
                    }
                }

                // Closes the menu after any selection.
                showParticipantMenu (false, null);
            }
        });

        participantMenu.setWidth (ScreenUtils.dpToPx(200));
        participantMenu.setYOffset (ScreenUtils.dpToPx(10));
        participantMenu.setCancelOnTouchOutside (true);
        participantMenu.show();
    }

    /**
     * True only while the attached instance is the active page. An empty confId matches any
     * conference, for example null gives true whenever this page is active. Otherwise the id must
     * equal the loaded session's conferenceId.
     */
    public static boolean isShowingConference (String confId)
    {
        if (instance != null && instance.isActivePage ())
        {
            if (TextUtils.isEmpty(confId))
            {
                return true;
            }

            else if (instance.conference != null && instance.conference.conferenceId.equals(confId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Backs the list with participants and with the outer avatars list; getView reads both at the
     * same position, so they must stay in step.
     */
    private class PartyListAdapter extends BaseAdapter
    {
        private List <ChatData.Participant> participants = new ArrayList<> ();
        private LayoutInflater inflater;
        /**
         * Pixel size from the dimension resource, used for both sides of each avatar request.
         */
        private final float iconSize;

        private class ViewHolder
        {
            private ImageView photo;
            private ImageView blockedIcon;
            private TextView displayName;
            private TextView mobileNumber;
            private TextView initial;
            private ImageView selectionIcon;
            private ImageView audioIcon;
            private ImageView videoIcon;
            private ImageView screenShareIcon;
            private ImageView whiteBoardIcon;
            private View presenceView;
        }

        private PartyListAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * The handle is the number with an underscore appended. The request carries the icon size,
         * the photo path and the name's initials as a text fallback. Its index is the value passed
         * in.
         */
        private void addParticipant (int index, ChatData.Participant p)
        {
            String handle = p.number + "_";

            ImageLoader.ImageRequest request = new ImageLoader.ImageRequest (handle, index, -1);
            request.setSizeF (iconSize, iconSize);
            request.setPath (p.photoUri, null);
            request.setText (ChatData.getInitials (p.name));

            avatars.add(request);
        }

        public ImageLoader.ImageRequest getPartyAt (int position)
        {
            // Indexes the outer avatars list, so it relies on setParticipants having added one
            // request per kept participant, in the same order.
            return avatars.get (position);
        }

        /**
         * Clears both lists, then skips the user's own address and copies presence from any known
         * contact onto the participant object. With a null or empty input the lists are emptied,
         * but participantCount and the title keep their earlier values.
         */
        public void setParticipants (List <ChatData.Participant> newParticipants)
        {
            participants.clear();
            avatars.clear();

            if (newParticipants != null && newParticipants.size() != 0)
            {
                for (int i = 0; i < newParticipants.size(); i++)
                {
                    ChatData.Participant p = newParticipants.get(i);
                    if (MainActivity.isOwnAddress(p.number))
                    {
                        //don't show myself
                        continue;
                    }

                    ChatData.Contact contact = ChatManager.getInstance().getContactByNumber (p.number);
                    if (contact != null)
                    {
                        // This writes to the participant object itself, which getParticipants
                        // copied by reference from the session.
                        p.presence = contact.presence;
                    }

                    participants.add (p);
                    // The index passed is the count after the add, so the first kept participant
                    // gets 1, the second 2, and so on.
                    addParticipant (participants.size(), p);
                }

                participantCount = participants.size();
                updateTitle ();
            }

            notifyDataSetChanged ();
        }

        public ChatData.Participant getParticipant (int position)
        {
            return participants.get(position);
        }

        /**
         * Opens the participant menu only on a connected call where the user may invite or
         * spotlight, or the participant has left; the menu can still end up empty and then shows
         * nothing.
         */
        public void onParticipantClick (int position)
        {
            ChatData.Participant p = getParticipant (position);

            if (conference.isConnected () &&
                (conference.isActionAllowed ("invite") ||
                 conference.isActionAllowed("spotlight") ||
                 p.status.equals ("left")))
            {
                showParticipantMenu (true, p);
            }
        }

        @Override
        public int getCount()
        {
            return participants.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getParticipant (position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; the click listener works from the position instead.
            return 0;
        }

        /**
         * Inflates and caches a ViewHolder only for new rows; recycled rows reuse the tagged
         * holder and are fully re-bound below.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;

            if (view == null)
            {
                view = inflater.inflate(R.layout.conf_party_list_item, parent, false);
                holder = new ViewHolder();
                holder.photo = view.findViewById(R.id.cpliIvPhoto);
                holder.presenceView = view.findViewById(R.id.cpliVBuddyPresence);
                holder.blockedIcon = view.findViewById(R.id.cpliIvBlocked);
                holder.displayName = view.findViewById(R.id.cpliTvDisplayName);
                holder.initial = view.findViewById(R.id.cpliTvChar);
                holder.mobileNumber = view.findViewById(R.id.cpliTvMobileNumber);
                holder.selectionIcon = view.findViewById(R.id.cpliIvSelection);
                holder.audioIcon = view.findViewById(R.id.cpliIvAudio);
                holder.videoIcon = view.findViewById(R.id.cpliIvVideo);

                // The video icon is decoded and scaled to 32 dp once per inflated row, not on
                // every bind.
                Bitmap videoBitmap =  BitmapUtils.scaleBitmap(
                    BitmapFactory.decodeResource(MainActivity.getInstance().getResources(),R.drawable.video_call_icon),
                    ScreenUtils.dpToPx(32),
                    ScreenUtils.dpToPx(32));

                holder.videoIcon.setImageBitmap(videoBitmap);
                holder.videoIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                holder.whiteBoardIcon = view.findViewById(R.id.cpliIvWhiteBoard);
                holder.screenShareIcon = view.findViewById(R.id.cpliIvScreenShare);

                holder.photo.setClipToOutline(true);
                holder.initial.setClipToOutline(true);


                // Selection is never shown in this list, so the icon is hidden once at inflate
                // time.
                holder.selectionIcon.setVisibility (View.GONE);

                view.setTag (holder);
            }

            else
            {
                holder = (ViewHolder) view.getTag();
            }

            ChatData.Participant p = getParticipant (position);
            holder.displayName.setText (p.name);
            holder.mobileNumber.setText(p.status);

            // Media is matched by substring: "video" shows both the audio and video icons, "audio"
            // alone shows only the audio icon, and neither hides both.
            if (p.media.contains ("video"))
            {
                holder.audioIcon.setVisibility(View.VISIBLE);
                holder.videoIcon.setVisibility(View.VISIBLE);
            }

            else
            {
                holder.videoIcon.setVisibility(View.GONE);

                if (!p.media.contains("audio"))
                {
                    holder.audioIcon.setVisibility(View.GONE);
                }

                else
                {
                    holder.audioIcon.setVisibility(View.VISIBLE);
                }
            }

            if (p.media.contains ("wb"))
            {
                holder.whiteBoardIcon.setVisibility(View.VISIBLE);
            }

            else
            {
                holder.whiteBoardIcon.setVisibility(View.GONE);
            }

            // Any media string containing "appshare" shows the screen share icon.
            if (p.media.contains ("appshare:sharer") || p.media.contains("appshare"))
            {
                holder.screenShareIcon.setVisibility (View.VISIBLE);
            }

            else
            {
                holder.screenShareIcon.setVisibility (View.GONE);
            }

            // Looked up on every bind; only known contacts get a presence dot and a blocked
            // marker, and both are hidden for other rows.
            ChatData.Contact buddyContact = ChatManager.getInstance().getContactByNumber(p.number);

            if (buddyContact != null)
            {
                holder.presenceView.setVisibility(View.VISIBLE);
                AppUtils.setPresenceIndicator (true, buddyContact.isContactVisible(), holder.presenceView, p.presence);
                holder.blockedIcon.setVisibility(buddyContact.isBlocked ? View.VISIBLE: View.GONE);
            }

            else
            {
                holder.presenceView.setVisibility(View.GONE);
                holder.blockedIcon.setVisibility(View.GONE);
            }

            // The image loader gets the photo and initial views along with the request for this
            // position.
            MainActivity.imageLoader.display (holder.photo, holder.initial, getPartyAt(position));

            return view;
        }

        @Override
        public boolean isEnabled (int position)
        {
            boolean result = false;
            ChatData.Participant p = getParticipant (position);
            if (p.status != null)
            {
                switch (p.status)
                {
                    case "joined":
                    case "left":
                    {
                        result = true;
                    }
                }
            }

            return result;
        }
    }

    public void setConferenceId (Object id)
    {
            // The cast throws ClassCastException for a non-String argument; null is accepted, and
            // onStart will then fail to find a session.
            this.conferenceId = (String)id;
    }

    /**
     * Returns an empty list when the session or its participants are missing. For reason
     * "presence" with a number, it returns null if that number is not in the call, so
     * loadParticipants skips the reload. Otherwise it returns a copy sorted by name when there is
     * more than one participant.
     */
    private List <ChatData.Participant> getParticipants (String reason, String extra)
    {
        List <ChatData.Participant> newList = new ArrayList<> ();
        ChatData.CallSession call = ChatManager.getInstance().findSession (conferenceId, null);
        if (call == null || call.participants == null || call.participants.size() == 0)
        {
            return newList;
        }

        if (reason.equals("presence"))
        {
            if (!TextUtils.isEmpty(extra))
            {
                boolean found = false;
                for (ChatData.Participant p: call.participants)
                {
                    if (p.number.equals(extra))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    return null;
                }
            }
        }

        // Sorting the copy leaves the session's own list order untouched.
        newList.addAll (call.participants);

        if (call.participants.size() > 1)
        {
            ChatData.Participant.sortByName(newList);
        }

        return newList;
    }

    private void updateTitle ()
    {
        String title = "";

        // Meetings take the stored meeting title and stay blank if none is found. Other calls use
        // "%s's Conference" with the remote contact for incoming calls and the user's own name
        // otherwise.
        if (conference.isMeeting)
        {
            ChatData.Meeting meeting = ChatManager.getInstance().findMeeting (conference.conferenceId);
            if (meeting != null)
            {
                title = meeting.title;
            }
        }

        else
        {
            title = LanguageUtils.formatString ("",
                "%s's Conference",
                conference.direction == ChatData.CallDirection.Incoming ? contact.displayName : MainActivity.session.displayName);
        }

        // Uses participantCount, which excludes the user's own entry.
        String subTitle = LanguageUtils.formatString ("",
            "Participants (%s)", "" + participantCount);

        MainActivity.getInstance().resetHeader(
                    R.drawable.ic_menu_back,
                    true,
                    title,
                    subTitle);
    }

    private static void setInstance (ConfPartyListFragment i)
    {
        instance = i;
    }

    /**
     * Does nothing when getParticipants returns null or an empty list, so the rows already shown
     * stay. The adapter is created on first use and attached to the list then.
     */
    public void loadParticipants (String reason, String extra)
    {
        List <ChatData.Participant> participants = getParticipants (reason, extra);
        if (participants != null && participants.size() != 0)
        {
            if (adapter == null)
            {
                adapter = new PartyListAdapter(getActivity());
                listView.setAdapter(adapter);
            }

            adapter.setParticipants (participants);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
       // The instance is registered before the superclass call, so isShowingConference can see it
       // from attach onward.
       setInstance(this);
       super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.conf_party_list_fragment, container, false);

        contactsView = view.findViewById(R.id.cplfTvContacts);
        listView = view.findViewById(R.id.cplfListView);
        RelativeLayout root = view.findViewById(R.id.cplfRlRoot);

        // All colors come from the app's theme getters rather than from the layout.
        contactsView.setBackgroundColor(MainActivity.getSurfaceColor());
        contactsView.setTextColor(MainActivity.getToolbarColor());
        root.setBackgroundColor(MainActivity.getSecondaryColor());
        listView.setBackgroundColor(MainActivity.getPageBackgroundColor());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The overflow button only opens the action popup; other items go to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_chat_more_menu:
            {
                showActionMenu (true);
            }   return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Both popups are closed on pause so they do not stay over another page.
        showActionMenu (false);
        showParticipantMenu (false, null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The More icon is tinted with the selected color and made visible each time the menu is
        // prepared.
        Drawable more = BitmapUtils.loadTintedDrawable(R.drawable.ic_more_vertical, -1, MainActivity.selectedColor(true));
        menu.findItem(R.id.action_chat_more_menu).setTitle(LanguageUtils.passThrough ("D45","More"));
        menu.findItem(R.id.action_chat_more_menu).setIcon(more).setVisible(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // If the session is gone, the page backs out and returns before touching the list view or
        // the contact.
        conference = ChatManager.getInstance().findSession (conferenceId, null);
        if (conference == null)
        {
            MainActivity.getInstance().onBackPressed();
            return;
        }

        // For the user's own conference the contact is the self entry; otherwise it is looked up
        // by number and created when unknown, so updateTitle always has a contact.
        if (conference.isConference && MainActivity.isOwnAddress(conference.number))
        {
            contact = ChatData.Contact.self(false);
        }

        else
        {
            contact = ChatManager.getInstance().getContactByNumber(conference.number);
            if (contact == null)
            {
               contact = ChatManager.getInstance().getOrCreateContact(conference.number, null, null);
            }
        }

        contactsView.setVisibility(View.GONE);

        // Clicks go to the adapter, which exists once loadParticipants has loaded a non-empty
        // list; rows appear only after that.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                adapter.onParticipantClick (position);
            }
        });

        loadParticipants ("onStart", null);
        // Called again because loadParticipants sets the title only when the list is non-empty;
        // this call makes sure the header is set either way.
        updateTitle ();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
