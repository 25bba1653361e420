/*
 * Shows people linked to a chat contact: for a group, its members with owner and moderator labels;
 * for a single person, the groups that person shares with the user. onStart picks the path from
 * group.isGroup. loadGroup with loadParticipants, or loadCommonGroups, fills the shared
 * participants list, and refreshList copies it into ParticipantAdapter, which prepares one avatar
 * ImageRequest per row. A static instance, set in onAttach, lets onGroupChanged reload the open
 * screen. Tapping a row opens a popup whose actions depend on whether the user owns or moderates
 * the group. setGroup must run before onStart, or the screen navigates back.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.pelvino.triton.apputils.ImageLoader.ImageRequest;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class GroupParticipantsFragment extends PageFragment
{	

	private TextView titleView;
	private ListView participantsList;

	/**
	 * Rows to show, filled by loadParticipants (group members) or loadCommonGroups (shared
	 * groups), then copied into the adapter by refreshList.
	 */
	private List<ChatData.Contact> participants = new ArrayList<ChatData.Contact>();
	
	/**
	 * Contact being viewed, set by setGroup: a group when isGroup is true, otherwise a person
	 * whose common groups are listed.
	 */
	private ChatData.Contact group;
	/**
	 * Mobile numbers of members whose role is anything but participant, rebuilt by
	 * loadParticipants; used for the Moderator label and to decide which popup actions appear.
	 */
	private List<String> admins = new ArrayList<String>();
	/**
	 * Number from GroupInfo.mobileNo; compared with the user's own address to allow owner-only
	 * actions, and with each member to show the Admin label.
	 */
	private String ownerNumber = "";
	private List<String> participantNumbers = new ArrayList<String>();
	
	private ParticipantAdapter adapter = null;
	
	private boolean pending = false;
	
	private static final String TAG = "ak";
	
	/**
	 * Last attached fragment; it is not cleared here, so onGroupChanged also checks isActivePage
	 * before using it.
	 */
	private static GroupParticipantsFragment instance;
	
	private PopupMenu2 actionMenu = null;
	/**
	 * Reused for every popup; showContactMenu clears it before adding the items for the tapped
	 * contact.
	 */
	private List<PopupMenu2.MenuItem2> menuItems = new ArrayList<>();

	/**
	 * Builds all per-row data in setContacts, including one ImageRequest per row. getView then
	 * only binds fields and hands the prepared request to the shared image loader.
	 */
	private class ParticipantAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater = null;
		/**
		 * The adapter's own list; changes to the fragment's list appear only after the next
		 * setContacts call.
		 */
		private List<ChatData.Contact> contacts = new ArrayList<ChatData.Contact>(); 
		
		private boolean showStatus = false;
		
		/**
		 * Kept parallel to contacts: avatars.get(i) belongs to contacts.get(i), and getView relies
		 * on that index match.
		 */
		private List<ImageRequest> avatars = new ArrayList<>();

		private final float iconSize;

		private ParticipantAdapter(Context context) 
	    { 
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
	    }

		public ChatData.Contact getContact(int index)
		{
			return contacts.get(index);
		}
		
		/**
		 * Changes each contact it receives: normalizes fields, copies displayName into
		 * highlightedName, sets statusText for groups and for the user's own row, and sets
		 * groupLabel for people. A null or empty list still notifies, so the list shows empty.
		 */
		public void setContacts(List<ChatData.Contact> contacts, boolean showStatus)
		{
			//clears the old list
			this.showStatus = showStatus;
			
			// Both lists are cleared together so their indexes stay paired.
			this.contacts.clear();
			this.avatars.clear();
			
			if(contacts == null || contacts.size() == 0)
			{
				notifyDataSetChanged();
				return;
			}
			
			for(int i = 0; i < contacts.size(); i++)
			{
				ChatData.Contact contact = contacts.get(i);
				
				contact.normalizeFields();
				
				contact.highlightedName = contact.displayName;
				if(contact.isGroup)
				{
					// For a group, the second display-info string (the same one used as the header
					// subtitle) becomes the status line.
					contact.statusText = ChatManager.getInstance().getContactDisplayInfo(contact)[1];
				}
				else
				{
					if(MainActivity.isOwnAddress(contact.mobileNo))
					{
						contact.statusText = MainActivity.session.statusMsg; 
					}
					// The owner check comes first, so an owner who is also in admins shows [Admin]
					// rather than [Moderator]. Members in neither list get an empty label.
					contact.groupLabel = contact.mobileNo.equals(ownerNumber) ? "[Admin]" : admins.contains(contact.mobileNo) ? "[Moderator]" : "";
				}
				
				this.contacts.add(contact);

				// Built once per row here rather than in getView; the key joins mobileNo and
				// groupId with an underscore, and the row index i is passed along.
				ImageRequest request = new ImageRequest(contact.mobileNo + "_" + contact.groupId, i, -1);

				request.setSizeF(iconSize, iconSize);

				if(contact.isGroup)
				{
					//this is a group, so load the group icon
					request.setPlaceholder(R.drawable.group);
					request.setPath(contact.downloadPath, null);
				}
				else
				{
					String photoFile = null;
					String photoKey = null;
		
					if(MainActivity.isOwnAddress(contact.mobileNo))
					{
						//this is user's own number, load the profile photo
						if(TextUtils.isEmpty(MainActivity.session.profilePicture))
						{
							//not already loaded
							MainActivity.session.profilePicture = Moca.instance().getProfilePicture(true);
						}
						
						photoFile = MainActivity.session.profilePicture;
						photoKey = "";
					}
					else
					{
						//this is some other user's number, load the appropriate photo
						photoFile = contact.downloadPath;
						photoKey = contact.photoUri;
					}
					
					request.setPath(photoFile, photoKey);
					// People get their initials as text; groups get the group placeholder drawable
					// instead.
					request.setText(ChatData.getInitials(contact.displayName));
				}
				
				avatars.add(request);
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Called by the fragment's item listener; the user's own row does nothing, and any other
		 * row opens the action popup.
		 */
		public void onContactClick(int position)
		{
			final ChatData.Contact contact = getContact(position); 
			
			if(MainActivity.isOwnAddress(contact.mobileNo) == true)
			{
				return;
			}
			
			showContactMenu(true, contact);
		}
		
		@Override
		public int getCount() 
		{
			return contacts.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return getContact(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Every row reports id 0; rows are identified by position only.
			return 0;
		}
		
		@Override
		public View getView(final int position, View reusableView, ViewGroup parent) 
		{
			View view = reusableView;
		    ParticipantViewHolder viewHolder;		    
		    
		    // A recycled row keeps its holder in the view tag, so findViewById runs only when a
		    // row is first inflated.
		    if (view == null) 
		    {
		    	view = inflater.inflate(R.layout.buddy_profile_group_contact_item, parent, false);
		    	
		    	viewHolder = new ParticipantViewHolder();
		    	
				viewHolder.presenceView = view.findViewById(R.id.bpgciVBuddyPresence);
		    	viewHolder.blockedIcon = (ImageView)view.findViewById(R.id.bpgciIvBlocked);
				viewHolder.photoView = (ImageView)view.findViewById(R.id.bpgciIvPhoto);
				viewHolder.initialsView = (TextView)view.findViewById(R.id.bpgciTvChar);
				viewHolder.nameView = (TextView)view.findViewById(R.id.bpgciTvDisplayName);
				viewHolder.numberView = (TextView)view.findViewById(R.id.bpgciTvMobileNumber);
				viewHolder.statusView = (TextView)view.findViewById(R.id.bpgciTvStatus);
				viewHolder.roleView = (TextView)view.findViewById(R.id.bpgciTvGroupRole);
				viewHolder.loginNameView = (TextView)view.findViewById(R.id.bpgciTvBuddyLoginName);

				// Clipping makes the photo and initials follow the outline of their background
				// instead of their rectangular bounds.
				viewHolder.photoView.setClipToOutline(true);
				viewHolder.initialsView.setClipToOutline(true);

		    	view.setTag(viewHolder);
		    }
		    else 
		    {
		    	viewHolder = (ParticipantViewHolder)view.getTag();
		    }
		    
		    final ChatData.Contact contact = getContact(position);
		    
		    viewHolder.nameView.setText(contact.displayName);
		    // Every field is set on each bind, because a recycled row still carries the previous
		    // contact's visibility and text.
		    viewHolder.numberView.setVisibility(View.GONE);
		    viewHolder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
		    if(TextUtils.isEmpty(contact.statusText) == false)
		    {
		    	viewHolder.statusView.setVisibility(View.VISIBLE);
		    	viewHolder.statusView.setText(contact.statusText);
		    }
		    else
		    {
		    	viewHolder.statusView.setVisibility(View.GONE);
		    }
		    
		    // refreshList passes false, so the role label is shown; with true, the role is hidden
		    // and the status text is shown instead.
		    if(showStatus == false)
		    {
			    viewHolder.roleView.setVisibility(View.VISIBLE);
			    viewHolder.roleView.setText(contact.groupLabel);
		    }
		    else
		    {
			    viewHolder.roleView.setVisibility(View.GONE);
			    viewHolder.statusView.setText(contact.statusText);
		    }

		    viewHolder.loginNameView.setVisibility(View.GONE);
		    
		    // Tapping the photo or initials opens a chat directly, except on the user's own row. A
		    // tap elsewhere on the row opens the menu instead.
		    viewHolder.photoView.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					if(MainActivity.isOwnAddress(contact.mobileNo) == false)
					{
						MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, contact.groupId);
					}
				}
			});
		    viewHolder.initialsView.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					if(MainActivity.isOwnAddress(contact.mobileNo) == false)
					{
						MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, contact.groupId);
					}
				}
			});
		    
			AppUtils.setPresenceIndicator(true, contact.isContactVisible(), viewHolder.presenceView, contact.presence);
			
			// A fixed icon resource takes precedence; only rows without one use the prepared
			// avatar request.
			if(contact.iconRes != -1)
			{
				viewHolder.photoView.setImageResource(contact.iconRes);
			}
			else
			{
				ImageRequest request = avatars.get(position);
				MainActivity.imageLoader.display(viewHolder.photoView, viewHolder.initialsView, request);
			}
		    
			return view;
		}

		private class ParticipantViewHolder 
		{
			private ImageView photoView;
			private ImageView blockedIcon;
			private TextView nameView;
			private TextView numberView;
			private TextView initialsView;
			private TextView statusView;
			private TextView roleView;
			private TextView loginNameView;
			private View presenceView;
		}
	}	
	
	public GroupParticipantsFragment()
	{
		this.page = ChatData.Screen.GroupParticipants;
	}

	public static void setInstance(GroupParticipantsFragment instance)
	{
		GroupParticipantsFragment.instance = instance;
	}

	/**
	 * A member of the shown group changed role or left: the participants are read again.
	 */
	public static void onGroupChanged(String groupId)
	{
		// Reacts only while this page is active and showing the same group id; loadGroup rebuilds
		// roles and members before the list is redrawn.
		if(instance != null && instance.isActivePage() && instance.group != null && instance.group.groupId.equals(groupId))
		{
			instance.loadGroup(false);
			instance.refreshList();
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		// Registered before super.onAttach, so onGroupChanged can reach this fragment from then
		// on.
		setInstance(this);
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.group_participants_fragment, container, false);
		
		RelativeLayout root = (RelativeLayout)view.findViewById(R.id.gpfRlRoot);
		titleView = (TextView)view.findViewById(R.id.gpfTvPartyTitle);
		participantsList = (ListView)view.findViewById(R.id.gpfLvGroupParticipants);
		
		root.setBackgroundColor(MainActivity.getPageBackgroundColor());
		participantsList.setBackgroundColor(MainActivity.getPageBackgroundColor());
		
		return view;
	}
	
	private void setMainTitle(String primaryText, String secondaryText)
	{
		MainActivity.getInstance().setHeader(primaryText, secondaryText);
	}
	
	/**
	 * Reads the group's GroupInfo. If the group no longer exists, it returns to the contacts
	 * screen. Otherwise it updates the name, records ownerNumber, rebuilds members, sets the
	 * header and refreshes the list.
	 */
	private void loadGroup(boolean loadCached)
	{
		ChatData.GroupInfo activeCall = ChatManager.getInstance().getGroupInfo(group.groupId);
		if(activeCall == null)
		{
			MainActivity.getInstance().openConversation(ChatData.Screen.Contacts);
			return;
		}
		
		// Both names are updated so the row and any highlighted text use the current group name.
		group.highlightedName = group.displayName = activeCall.groupName;
		MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
		
		if(MainActivity.isOwnAddress(activeCall.mobileNo))
		{
			role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
		}
		else
		{
			List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(group.groupId);
			
			if(contacts != null)
			{
				for(MOCA_GROUP_CONTACT contact : contacts)
				{
					if(MainActivity.isOwnAddress(contact.mobileNo))
					{
						role = contact.role;
						break;
					}
				}
			}
		}

		// Must be set before refreshList, because setContacts compares each member against it to
		// assign the [Admin] label.
		this.ownerNumber = activeCall.mobileNo;
		
		loadParticipants();
		
		String[] info = ChatManager.getInstance().getContactDisplayInfo(group);
		// Without display info, the header and list are not refreshed here; the list still holds
		// the members loaded just above.
		if(info == null)
		{
			return;
		}
		
		setMainTitle(info[0], info[1]);
		
		refreshList();
	}
	
	/**
	 * A group counts as common when both the viewed contact (group.mobileNo) and the user are
	 * members. Archived calls and groups with no member list are skipped.
	 */
	private void loadCommonGroups()
	{
		participants.clear();
		
		ArrayList<ChatData.GroupInfo> calls = ChatManager.getInstance().getActiveCalls();
		ChatData.GroupInfo call;
		
		for(int i = 0; i < calls.size(); i++)
		{
			call = calls.get(i);
			if(call.isDeleted == true)
			{
				continue;
			}
			
			List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(call.groupId);
			if(contacts == null)
			{
				continue;
			}
			
			boolean primaryParticipant = false;
			boolean ownParticipant = false;
			
			for(MOCA_GROUP_CONTACT contact : contacts)
			{
				// Uses else-if, so a member matching the viewed contact is never also counted as
				// the user.
				if(contact.mobileNo.equals(group.mobileNo))
				{
					primaryParticipant = true;
				}
				else if(MainActivity.isOwnAddress(contact.mobileNo))
				{
					ownParticipant = true;
				}
				
				// Checked after every member so the scan stops once both are found. For example,
				// members [viewed contact, user, X] add the group while looking at the second
				// member.
				if(primaryParticipant == true && ownParticipant == true)
				{
					// The row is the stored group contact looked up by ChatManager.toGroupId; if
					// none is stored, the shared group is left out of the list.
					ChatData.Contact commonGroup = ChatManager.getInstance().getContactByNumber(ChatManager.toGroupId(call.groupId));
					if(commonGroup != null)
					{
						participants.add(commonGroup);
					}
					
					break;
				}
			}
		}
		
		// With no match the list is hidden, and titleView keeps whatever text it had.
		if(participants.size() > 0)
		{
			titleView.setText(LanguageUtils.formatString("", "Groups in common(%s)", "" + participants.size()));
			participantsList.setVisibility(View.VISIBLE);
			refreshList();
			return;
		}
		
		participantsList.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds admins from every member whose role is not participant, so owners and moderators
	 * alike. It rebuilds the rows from CallManager's group contacts, skipping the user's own
	 * person entry. Each member is replaced by the stored ChatManager contact, which is created
	 * when missing, so rows share those objects.
	 */
	private void loadParticipants()
	{
		this.participants.clear();
		this.participantNumbers.clear();

		List<ChatData.Contact> contacts = CallManager.getGroupContacts(group.groupId);
		admins.clear();
		if(contacts != null && contacts.size() != 0)
		{
			for(ChatData.Contact contact : contacts)
			{
				if(contact.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)
				{
					continue;
				}
				
				admins.add(contact.mobileNo);
			}
		}

		ChatData.Contact contact;
		
		for(int i = 0; i < contacts.size(); i++)
		{
			contact = contacts.get(i);
			
			if(contact.isGroup == false && MainActivity.isOwnAddress(contact.mobileNo) == true)
			{
				//this is a user, and its own. so skip
				continue;
			}
			
			ChatData.Contact storedContact = ChatManager.getInstance().getContactByNumber(contact.mobileNo);
			if(storedContact == null)
			{
				storedContact = ChatManager.getInstance().getOrCreateContact(contact.mobileNo, null, null);
			}
			
			// participantNumbers is filled in step with participants, one number per added row.
			this.participantNumbers.add(storedContact.mobileNo);
			this.participants.add(storedContact);
		}
		
		if(CallManager.containsBlockedMember(group.groupId))
		{
			// The user's own row ("You") is appended while the user still takes part, and it is included
			// in the count.
			this.participants.add(ChatData.Contact.self(false));
		}
		
		// This count is replaced by the "Participants (n)" text when refreshList runs for a group.
		titleView.setText("" + this.participants.size());
	}
	
	/**
	 * Creates the adapter on the first call and reuses it afterwards. Each call copies
	 * participants again and sets the item click listener again.
	 */
	public void refreshList()
	{
		if(adapter == null)
		{
			adapter = new ParticipantAdapter(MainActivity.getInstance());
		
			participantsList.setAdapter(adapter);
		}
		adapter.setContacts(this.participants, false);
		if(group.isGroup)
		{
			// Only group screens set the count here; in common-groups mode the title comes from
			// loadCommonGroups.
			titleView.setText(LanguageUtils.formatString("", "Participants (%s)", "" + participants.size()));
		}
		participantsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) 
			{		
				adapter.onContactClick(pos);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		switch(item.getItemId())
		{			
		
		}

		return true;
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
    }
    
    /**
     * Always closes any open popup first; value false only closes. Otherwise Message and View are
     * always offered. For a group that still exists and is not deleted, the owner also gets a role
     * toggle, remove and history, and a moderator gets remove and history unless the target is the
     * owner.
     */
    public void showContactMenu(boolean value, final ChatData.Contact contact)
    {	    
	    if(actionMenu != null)
		{
		    actionMenu.dismiss();
		    actionMenu = null;
		}
	    
	    if(value == false)
	    {
	    	return;
	    }

		menuItems.clear();
		menuItems.add(new PopupMenu2.MenuItem2("message", -1, "Message " + contact.displayName));
		menuItems.add(new PopupMenu2.MenuItem2("view", -1, "View " + contact.displayName));
		
		ChatData.GroupInfo call = ChatManager.getInstance().getGroupInfo(group.groupId);
		if(call != null && call.isDeleted == false)
		{
			if(MainActivity.isOwnAddress(ownerNumber))
			{
				//admin's viewing a group that's his own
				if(admins.contains(contact.mobileNo))
				{
					menuItems.add(new PopupMenu2.MenuItem2("remove group admin", -1, "Remove group admin"));
				}
				else
				{
					menuItems.add(new PopupMenu2.MenuItem2("make group admin", -1, "Make group admin"));
				}
				menuItems.add(new PopupMenu2.MenuItem2("remove", -1, LanguageUtils.formatString("", "Remove %s", contact.displayName)));

				//chat history can be enabled/disabled by the group admin too
				menuItems.add(new PopupMenu2.MenuItem2("group history", -1, "Group history " + (!contact.historyOn ? "off" : "on")));
			}
			else if(admins.contains(MainActivity.session.getLoginId()) == true && ownerNumber.equals(contact.mobileNo) == false)
			{
				//user's an admin in this group, and the selected participant isn't the owner
				menuItems.add(new PopupMenu2.MenuItem2("remove", -1, LanguageUtils.formatString("", "Remove %s", contact.displayName)));

				//chat history can be enabled/disabled by the group admin too
				menuItems.add(new PopupMenu2.MenuItem2("group history", -1, "Group history " + (!contact.historyOn ? "off" : "on")));
			}
		}
	    
		actionMenu = new PopupMenu2(MainActivity.getInstance(), -1, null, null);
		actionMenu.setItems(menuItems, new PopupMenu2.OnItemSelectedListener() 
		{	
			@Override
			public void onItemSelected(int index, boolean value, PopupMenu2.MenuItem2 item) 
			{
                // The popup is closed by the call at the end in every case, whether or not an item
                // was chosen.
                if(value == true)
				{
					MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OK;
					switch(item.id)
					{
						case "message":
							MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, contact);
							break;

						case "view":
							MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);
							break;

						case "remove group admin":
						case "make group admin":
							//only the group owner can change roles
							if(MainActivity.isOwnAddress(ownerNumber))
							{
								status = Moca.instance().changeGroupRole(group.groupId, contact.mobileNo, admins.contains(contact.mobileNo) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
							}
							break;

						case "remove":
							//only group admin or group owner should be able to remove a contact
							if(MainActivity.isOwnAddress(ownerNumber) || admins.contains(MainActivity.session.getLoginId()))
							{
								status = Moca.instance().deleteContactFromGroup(group.groupId, contact.mobileNo);
							}
							break;

						case "group history":
							//toggles the member's group history
							status = Moca.instance().groupHistory(group.groupId, contact.mobileNo, contact.historyOn);
							if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
							{
								contact.historyOn = !contact.historyOn;
							}
							break;
					}

					// Only a failed SDK call shows the toast; branches that skip the call because
					// of a failed permission check leave status OK.
					if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
					{
						ToastHelper.showOnMainThread(LanguageUtils.formatString("W107", "Unable to process. Try again later"), -1);
					}
				}

				showContactMenu(false, null);
			}
		});
		// The popup is narrower (275 dp) on normal or small screens and 320 dp otherwise.
		actionMenu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 275 : 320));
		actionMenu.setYOffset(ScreenUtils.dpToPx(10));
		actionMenu.setCancelOnTouchOutside(true);
		actionMenu.show();
	}
	
	/**
	 * Runs each time the page starts. Without a group set, it navigates back. Without display
	 * info, it stops before loading anything. Otherwise it sets the header, loads members or
	 * common groups, and refreshes the list.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if(group == null)
		{
			MainActivity.getInstance().onBackPressed();
			return;
		}
		
		String[] info = ChatManager.getInstance().getContactDisplayInfo(group); 
		if(info == null)
		{
			return;
		}
		
		setMainTitle(info[0], info[1]);
		
		if(group.isGroup == true)
		{
			loadGroup(false);
		}
		else
		{
			loadCommonGroups();
		}
		refreshList();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Anything that is not a ChatData.Contact is ignored, and the previous group stays in place.
	 */
	public void setGroup(Object object)
	{
		if(object instanceof ChatData.Contact)
		{
			this.group = (ChatData.Contact)object;
		}
	}
}
