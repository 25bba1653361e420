/*
 * Lists the call and whiteboard sessions that ChatManager currently holds, either in a plain
 * browse mode or in a merge mode chosen by the string passed to setArguments. onAttach records the
 * fragment as the static instance, onCreateView binds the list and empty-text views, and onStart
 * sets the header and calls refreshList, which loads sessions and hands them to the inner adapter.
 * In browse mode a row tap opens the call, screen-share or whiteboard screen. In merge mode taps
 * toggle membership in selectedSessions and selectedIds, capped at maxParties, and the Merge menu
 * item sends the selection to CallManager.mergeCalls. For the header, menu and first list to
 * reflect merge mode, setArguments has to be called before onStart.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData.CallSession;
import com.pelvino.triton.ChatData.CallDirection;
import com.pelvino.triton.ChatData.CallState;
import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.Meeting;
import com.pelvino.triton.ChatData.WhiteboardSession;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class SessionListFragment extends PageFragment
{
	private static final String TAG = "b";

	/**
	 * Set only through setInstance from onAttach, so getInstance returns null until a fragment has
	 * been attached.
	 */
	private static SessionListFragment instance;
	private ListView sessionList;
	private TextView emptyText;

	/**
	 * Set by setArguments. It drops whiteboard sessions from the list, suppresses screen-share
	 * rows, turns row taps into selection toggles and shows the Merge menu item.
	 */
	private boolean mergeMode;
	/**
	 * Cap on selected sessions; onSessionClick treats -1 as no cap.
	 */
	private int maxParties;
	/**
	 * Kept in step with selectedIds: mergeCalls reads the sessions, while getView checks the ids
	 * to draw the selected mark.
	 */
	private ArrayList<CallSession> selectedSessions;
	private ArrayList<String> selectedIds;
	private SessionAdapter adapter;
	/**
	 * Rebuilt by loadSessions on every refreshList; the adapter builds its own row list from it.
	 */
	private List<CallSession> sessions;

	public SessionListFragment()
	{
		super();
		mergeMode = false;
		maxParties = 10;
		selectedSessions = new ArrayList<CallSession>();
		selectedIds = new ArrayList<String>();
		adapter = null;
		sessions = new ArrayList<CallSession>();
		// Identifies this screen; its ordinal is also passed to ToastHelper with the
		// maximum-parties message.
		page = ChatData.Screen.ActiveSessions;
	}

	public static SessionListFragment getInstance()
	{
		return instance;
	}

	/**
	 * Returns false when no fragment is attached; otherwise it delegates to isActivePage.
	 */
	public static boolean isActive()
	{
		if (instance != null)
		{
			return instance.isActivePage();
		}

		return false;
	}

	/**
	 * With zero or one selected session the Merge action does nothing.
	 */
	private void mergeIfNeeded()
	{
		if (selectedSessions.size() > 1)
		{
			mergeCalls();
		}
	}

	/**
	 * Every selected session contributes its id, but only one-to-one calls contribute a number,
	 * and conferences are counted instead. Example: two plain calls and one conference give 3 ids,
	 * 2 numbers and total 1, so the merge goes ahead; two conferences give total 2, so a toast is
	 * shown and nothing is merged.
	 */
	private void mergeCalls()
	{
		List<String> sessionIds = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		int total = 0;

		for (CallSession call : selectedSessions)
		{
			sessionIds.add(call.sessionId);

			if (!call.isConference)
			{
				numbers.add(call.number);
			}
			else
			{
				total++;
			}
		}

		if (total > 1)
		{
			String text = LanguageUtils.passThrough("W95", "Unable to merge calls...");

			ToastHelper.showOnMainThread(text, -1);

			return;
		}

		CallManager.mergeCalls(sessionIds, numbers, false);
	}

	private static void setInstance(SessionListFragment instance)
	{
		SessionListFragment.instance = instance;
	}

	/**
	 * Keeps ChatManager's id order and skips ids for which findSession returns null. In merge
	 * mode, sessions whose media type is WB are also left out.
	 */
	private void loadSessions()
	{
		sessions.clear();

		List<String> sessionIds;

		sessionIds = ChatManager.getInstance().getSessionIds();

		// When there are no ids, sessions stays empty and refreshList shows the empty-list text.
		if (sessionIds.size() > 0)
		{
			for (String id : sessionIds)
			{
				CallSession session;

				if (mergeMode)
				{
					session = ChatManager.getInstance().findSession(null, id);

					if (session != null && session.mediaType != ChatData.CallMediaType.WB)
					{
						sessions.add(session);
					}
				}
				else
				{
					session = ChatManager.getInstance().findSession(null, id);

					if (session != null)
					{
						sessions.add(session);
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter lazily on the first call and attaches it to sessionList, so this needs
	 * onCreateView to have run first. The empty text follows the loaded sessions, not the
	 * adapter's row count, which can be larger once screen-share rows are added.
	 */
	public void refreshList()
	{
		if (adapter == null)
		{
			adapter = new SessionAdapter(getActivity());
			sessionList.setAdapter(adapter);
		}

		loadSessions();

		adapter.setSessions(sessions);

		if (sessions.size() == 0)
		{
			emptyText.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Accepts a string such as "mergecalls::abc". The text after "::" names a session to
	 * pre-select: here session abc is added to both selection lists, and mergeMode becomes true.
	 * Any string not starting with "mergecalls" turns merge mode off. Arguments that are not
	 * strings are ignored.
	 */
	public void setArguments(Object arguments)
	{
		if (arguments instanceof String)
		{
			String args = (String) arguments;

			if (args.contains("::"))
			{
				String[] parts = args.split("::");

				String sessionId = parts[1];

				CallSession session = ChatManager.getInstance().findSession(null, sessionId);

				if (session != null)
				{
					selectedSessions.add(session);
					selectedIds.add(session.sessionId);
				}
			}

			mergeMode = args.startsWith("mergecalls") ? true : false;
		}
	}

	public boolean supportsMerge()
	{
		return false;
	}

	/**
	 * The instance is recorded before the superclass attach runs.
	 */
	public void onAttach(Activity activity)
	{
		setInstance(this);

		super.onAttach(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.active_session_fragment, container, false);

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.asfRlRoot);

		sessionList = (ListView) view.findViewById(R.id.asfLvActiveSessions);
		emptyText = (TextView) view.findViewById(R.id.asfTvEmptyListMsg);

		// Row taps go to the adapter, which refreshList creates during onStart, after this view
		// exists.
		sessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				adapter.onSessionClick(position);
			}
		});

		layout.setBackgroundColor(MainActivity.getPageBackgroundColor());
		sessionList.setBackgroundColor(MainActivity.getPageBackgroundColor());

		return view;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();

        switch (id)
		{	
			// This item serves as the Merge action: onPrepareOptionsMenu retitles it and shows it
			// only in merge mode.
			case R.id.action_schedule_meeting_create:
				mergeIfNeeded();
				return true;
			default:
				break;
		}

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// The menu must already contain this item, because findItem's result is used without a
		// null check.
		menu.findItem(R.id.action_schedule_meeting_create).
												setTitle(LanguageUtils.passThrough("V197", "Merge")).
												setVisible(mergeMode);
	}

	public void onStart()
	{
		super.onStart();

		// The header title depends on mergeMode, which is read here.
		MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, 
											true, 
											LanguageUtils.passThrough("", mergeMode ? "Merge calls" : "Active sessions"), 
											null);
		// The list is rebuilt each time the fragment starts, so it reflects sessions that changed
		// while it was not visible.
		refreshList();
	}

	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Each session gets a row. Outside merge mode, a connecting or connected session also gets a
	 * screen-share row right after it. The icons list is meant to line up with the rows index by index.
	 */
	private class SessionAdapter extends BaseAdapter 
	{
		/**
		 * Caches a row's child views, so findViewById runs once for each inflated row rather than
		 * on every bind.
		 */
		private class ViewHolder 
		{
			ImageView photo;
			TextView character;
			View presence;
            ImageView blocked;
			ImageView type;
			ImageView direction;
			TextView displayName;
			TextView when;
			TextView duration;
            LinearLayout sessionHolder;
            ImageView audio;
            ImageView video;
            ImageView screenShare;
            ImageView whiteboard;
		}

		private final LayoutInflater inflater;
		private List<CallSession> sessions;
		/**
		 * One request per row, indexed by row position, built in setSessions alongside names.
		 */
		private List<ImageLoader.ImageRequest> icons;
		/**
		 * Row labels computed in setSessions. An empty label makes getView fall back to the
		 * contact's display name.
		 */
		private List<String> names;
		private final float iconSize;

		SessionAdapter(Context context)
		{
			sessions = new ArrayList<CallSession>();
			icons = new ArrayList<ImageLoader.ImageRequest>();
			names = new ArrayList<String>();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
		}

		/**
		 * The cache key is mobileNo, then "_", then groupId, with an empty string standing in for
		 * either part when it is missing; a contact with mobileNo "555" and no group gives "555_".
		 * Group contacts get the group placeholder, no photo URI and no initials. The user's own
		 * address takes its initials from the session's display name.
		 */
		private void addIcon(int index, Contact contact)
		{
			String key = (TextUtils.isEmpty(contact.mobileNo) ? "" : contact.mobileNo) + "_" + (TextUtils.isEmpty(contact.groupId) ? "" : contact.groupId);
			ImageLoader.ImageRequest icon = new ImageLoader.ImageRequest(key, index, -1);
			icon.setSizeF(iconSize, iconSize);

			if (contact.isGroup)
			{
				icon.setPlaceholder(R.drawable.group);
				icon.setPath(contact.downloadPath, null);
			}
			else
			{
				icon.setPath(contact.downloadPath, contact.photoUri);
				icon.setText(ChatData.getInitials(MainActivity.isOwnAddress(contact.mobileNo) ? MainActivity.session.displayName : contact.displayName));
			}

			icons.add(icon);
		}

		/**
		 * Returns null only when no icons exist; otherwise index must be a valid row position.
		 */
		private ImageLoader.ImageRequest getIcon(int index)
		{
			if (icons == null || icons.size() == 0)
			{
				return null;
			}

			return (icons.get(index));
		}

		/**
		 * position counts adapter rows, so it includes screen-share rows added by setSessions.
		 */
		void onSessionClick(int position)
		{
			CallSession session = (CallSession) sessions.get(position);

			if (mergeMode)
			{
				session.selected = !session.selected;

				if (selectedSessions.contains(session))
				{
					selectedSessions.remove(session);
					selectedIds.remove(session.sessionId);
				}
				else
				{
					// With maxParties 10, selecting the tenth session adds it and shows the toast.
					// Tapping an eleventh session adds nothing and shows the toast again.
					if (maxParties == -1)
					{
						selectedSessions.add(session);
						selectedIds.add(session.sessionId);
					}
					else
					{
						if (selectedSessions.size() < maxParties)
						{
							selectedSessions.add(session);
							selectedIds.add(session.sessionId);

							if (selectedSessions.size() == maxParties)
							{
								String text = LanguageUtils.passThrough("W96", "Maximum parties reached.");

								ToastHelper.showOnMainThread(text, page.ordinal());
							}
						}
						else
						{
							String text = LanguageUtils.passThrough("W96", "Maximum parties reached.");

							ToastHelper.showOnMainThread(text, page.ordinal());
						}
					}
				}

				// Redraws the rows so getView updates the selected mark from selectedIds.
				adapter.notifyDataSetChanged();
			}
			else
			{
				if (session != null)
				{
					MainActivity activity;
					ChatData.Screen type;
					Object object;

					if (session.mediaType != ChatData.CallMediaType.WB)
					{
						// Screen-share rows, including those added by setSessions, open the
						// ScreenShare screen with the same callId.
						if (session.isScreenSharing)
						{
							activity = MainActivity.getInstance();
							type = ChatData.Screen.ScreenShare;
							object = session.callId;
						}
						else
						{
							activity = MainActivity.getInstance();
							type = ChatData.Screen.CallView;
							object = session.callId;
						}
					}
					else
					{
						WhiteboardSession ms = WhiteboardFragment.findSession(session.sessionId);

						// A whiteboard session with no matching WhiteboardSession opens nothing.
						if (ms == null)
						{
							return;
						}

						// An unopened whiteboard invite is not shown. Progress is shown with the
						// unread whiteboard session count instead.
						if (ms.isNew)
						{
							MainActivity.getInstance().showProgress(WhiteboardFragment.unreadSessionIds.size(), true);

							return;
						}

						activity = MainActivity.getInstance();
						type = ChatData.Screen.Whiteboard;
						object = ms;
					}

					activity.showScreen(type, object);
				}
			}
		}

		/**
		 * Rebuilds rows, icons and names together. addIcon receives this.sessions.size() before
		 * each add, so an icon's index equals its row position. Example: a Connected call A
		 * followed by a call B in another state gives rows A, A's screen-share row and B at
		 * positions 0, 1 and 2.
		 */
		void setSessions(List<CallSession> sessions)
		{
			this.sessions.clear();
			icons.clear();
			names.clear();

			String name;

			for (int i = 0; i < sessions.size(); i++)
			{
				CallSession session = sessions.get(i);

				if (session != null)
				{
					// A number with no known contact gets one created, so contact is non-null
					// below.
					Contact contact = ChatManager.getInstance().getContactByNumber(session.number);

					if (contact == null)
					{
						contact = ChatManager.getInstance().getOrCreateContact(session.number, null, null);
					}

					addIcon(this.sessions.size(), contact);

					if (session.isConference)
					{
						// A meeting takes its title from findMeeting. If no meeting is found the
						// name stays empty, and getView then shows the contact's name.
						if (session.isMeeting)
						{
							name = "";

							Meeting meeting = ChatManager.getInstance().findMeeting(session.sessionId);

							if (meeting != null)
							{
								name = meeting.title;
							}
						}
						else
						{
							// An incoming ad-hoc conference is named after the session's own
							// display name; an outgoing one is named after the user, giving "X's
							// Conference".
							String caller = (session.direction == CallDirection.Incoming ? session.displayName : MainActivity.session.displayName);

							name = LanguageUtils.formatString("", "%s's Conference", caller);
						}
					}
					else
					{
						name = session.displayName;
					}

					// Except for incoming ad-hoc conferences, whose name is built from the
					// session's own name, this writes onto the Call object itself, so the new
					// name stays with the session after this list is gone.
					if (!session.isConference || session.isMeeting || session.direction != CallDirection.Incoming)
						session.displayName = name;

					this.sessions.add(session);
					names.add(name);

					// Outside merge mode, connecting or connected calls get an extra screen share row
					if (!mergeMode && (session.state == CallState.Connecting || session.state == CallState.Connected))
					{
						// A separate CallSession object copies the call's ids, share URL and
						// state. It exists only in this adapter's row list.
						CallSession wbCall = new CallSession(session.number, name);
						wbCall.isConference = true;
						wbCall.sessionId = session.sessionId;
						wbCall.callId = session.callId;
						wbCall.shareUrl = session.shareUrl;
						wbCall.isScreenSharing = true;
						wbCall.state = session.state;

						addIcon(this.sessions.size(), contact);

						this.sessions.add(wbCall);
						names.add(name);
					}
				}
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() 
		{
			return (sessions.size());
		}

		@Override
		public Object getItem(int position) 
		{
			return (sessions.get(position));
		}

		@Override
		public long getItemId(int position) 
		{
			// Rows have no stable ids; every row reports 0.
			return (0);
		}

		/**
		 * Recycled rows keep whatever was set on them earlier, so each per-row view property below
		 * is set on every bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;

			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.call_item_row, parent, false);

				holder = new ViewHolder();

				holder.photo = (ImageView) convertView.findViewById(R.id.callirIvPhoto);
				holder.character = (TextView) convertView.findViewById(R.id.callirTvChar);
				holder.presence = convertView.findViewById(R.id.callirVBuddyPresence);
                holder.blocked = (ImageView) convertView.findViewById(R.id.callirIvBlocked);
				holder.type = (ImageView) convertView.findViewById(R.id.callirIvType);
				holder.direction = (ImageView) convertView.findViewById(R.id.callirIvDirection); holder.direction.setVisibility(View.GONE);
				holder.displayName = (TextView) convertView.findViewById(R.id.callirTvDisplayName);
				holder.when = (TextView) convertView.findViewById(R.id.callirTvWhen);
				holder.duration = (TextView) convertView.findViewById(R.id.callirTvCallDuration);
                holder.sessionHolder = (LinearLayout) convertView.findViewById(R.id.callLlSessionHolder);
                holder.audio = (ImageView) convertView.findViewById(R.id.callIvAudio);
                holder.video = (ImageView) convertView.findViewById(R.id.callIvVideo);
                holder.screenShare = (ImageView) convertView.findViewById(R.id.callIvScreenShare);
                holder.whiteboard = (ImageView) convertView.findViewById(R.id.callIvWhiteBoard);

				holder.photo.setClipToOutline(true);
				holder.character.setClipToOutline(true);
				holder.duration.setVisibility(View.GONE);
                holder.sessionHolder.setVisibility(View.VISIBLE);

				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			CallSession session = sessions.get(position);
			Contact contact;

			// A conference whose number is the user's own address is drawn with the self contact.
			if (session.isConference && MainActivity.isOwnAddress(session.number))
			{
				contact = ChatData.Contact.self(false);
			}
			else
			{
				contact = ChatManager.getInstance().getContactByNumber(session.number);

				if (contact == null)
				{
					contact = ChatManager.getInstance().getOrCreateContact(session.number, null, null);
				}
			}

			// Selection is shown by sessionId. setImageResource(0) clears the mark on unselected
			// rows in merge mode.
			if (mergeMode)
			{
				if (selectedIds.contains(session.sessionId))
				{
					holder.type.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
				}
				else
				{
					holder.type.setImageResource(0);
				}
			}
			else
			{
				holder.type.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
			}

			// Falls back to the contact's display name when the row has none.
			if (!TextUtils.isEmpty(names.get(position)))
			{
				holder.displayName.setText(names.get(position));
			}
			else
			{
				holder.displayName.setText(contact.displayName);
			}

			if (session.isConference)
			{
				holder.when.setVisibility(View.VISIBLE);
				holder.when.setText(LanguageUtils.passThrough(session.isMeeting ? "" : "D92", session.isMeeting ? "Meeting" : "Conference"));
			}
			else
			{
				holder.when.setVisibility(View.GONE);
			}

            // Video calls show both the audio and video icons; other calls show the audio icon
            // only when isAudio is true.
            if (session.isVideoCall())
			{
                holder.audio.setVisibility(View.VISIBLE);
                holder.video.setVisibility(View.VISIBLE);
            }
            else
			{
                holder.video.setVisibility(View.GONE);
                holder.audio.setVisibility(session.isAudio() ? View.VISIBLE : View.GONE);
            }

            holder.blocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
            holder.whiteboard.setVisibility(session.isWhiteboard() ? View.VISIBLE : View.GONE);
            holder.screenShare.setVisibility(session.isScreenSharing ? View.VISIBLE : View.GONE);

			// These checks run after the conference label, so their text replaces it. A "trying"
			// or "waiting" join state also replaces the on-hold text.
			if (session.isOnHold)
			{
				holder.when.setVisibility(View.VISIBLE);
				holder.when.setText(LanguageUtils.passThrough("", " [" + "On hold" + "]"));
			}
			
			// joinState must not be null, because equals is called on it.
			if (session.joinState.equals("trying"))
			{
				holder.when.setVisibility(View.VISIBLE);
				holder.when.setText(LanguageUtils.passThrough("", " [Trying]"));
			}
			else if (session.joinState.equals("waiting"))
			{
				holder.when.setVisibility(View.VISIBLE);
				holder.when.setText(LanguageUtils.passThrough("V379", " [Waiting in lobby]"));
			}

			AppUtils.setPresenceIndicator(!contact.isGroup,
										contact.isContactVisible(), 
										holder.presence,
										contact.presence);

			// Uses the icon built for this same position in setSessions.
			MainActivity.imageLoader.display(holder.photo, holder.character, getIcon(position));

			return convertView;
		}
	}
}
