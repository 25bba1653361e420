/*
 * Backs a list of starred messages. setMessages builds a new ChatMessage from each input message,
 * fills its preview text, search body and a "sender > receiver" label, and creates a matching
 * avatar ImageRequest. When setStar is true it keeps only the messages that match the filter.
 * getView draws each row from those built messages: it shows delivery status on the user's own
 * messages, bolds unread incoming ones, and highlights ids held in starredIds, a selection that
 * setStarred and clearStarred maintain separately. Tapping a row's photo or initials opens a chat
 * with that message's contact.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData.ChatMessage;
import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.MessageStatus;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class StarredMessagesAdapter extends BaseAdapter
{
	private static final String TAG = "bb";

	/**
	 * Messages built by setMessages, one per row.
	 */
	private List<ChatMessage> messages;
	/**
	 * Appended in the same order as messages, so getIcon(position) follows the row.
	 */
	private List<ImageLoader.ImageRequest> icons;
	private LayoutInflater inflater;
	/**
	 * Ids whose rows get the theme overlay background. They change only through setStarred and
	 * clearStarred, independently of each message's starred flag.
	 */
	private List<String> starredIds;
	private final float iconSize;

	public StarredMessagesAdapter(Context context)
	{
		super();

		this.messages = new ArrayList<ChatMessage>();
		this.icons = new ArrayList<ImageLoader.ImageRequest>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		starredIds = new ArrayList<String>();

		iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
	}

	/**
	 * The key joins number and gid with "_". Java string concatenation renders a null gid as
	 * "null", so number "555" with no gid gives "555_null".
	 */
	private void addIcon(int index, ChatMessage message)
	{
		ImageLoader.ImageRequest icon = new ImageLoader.ImageRequest(message.number + "_" + message.gid, index, -1);
		icon.setSizeF(iconSize, iconSize);

		if (message.isGroup)
		{
			icon.setPlaceholder(R.drawable.group);
			icon.setPath(message.basePath, null);
		}
		else
		{
			icon.setPath(message.basePath, message.photoUri);
			icon.setText(ChatData.getInitials(message.name));
		}

		icons.add(icon);
	}

	private ImageLoader.ImageRequest getIcon(int index)
	{
		if (icons == null || icons.size() == 0)
		{
			return null;
		}

		return (icons.get(index));
	}
	
	/**
	 * Returns the number of rows kept. Null or empty input clears the list, notifies, and returns
	 * 0.
	 */
	public int setMessages(List<ChatMessage> messages, boolean setStar, String filter)
	{
		this.messages.clear();
		this.icons.clear();

		if (messages == null || messages.size() == 0)
		{
			notifyDataSetChanged();

			return this.messages.size();
		}
		
		ChatMessage message;
		
		// For contacts, locations, files and presentations, the preview and the search body get
		// the same text. Plain messages get only a search body, and their preview is left as
		// refreshDisplay set it. Html.fromHtml strips markup so the filter matches the visible
		// text.
		if (setStar)
		{
			for (int i = 0; i < messages.size(); i++)
			{
				message = new ChatMessage(messages.get(i));
				message.refreshDisplay();

				String content;

				if (message.contact != null)
				{
					content = message.contact.getFormattedName();

					message.previewText = message.searchBody = Html.fromHtml(content).toString();
				}
				else if (message.location != null)
				{
					content = message.location.getAddressText();

					message.previewText = message.searchBody = Html.fromHtml(content).toString();
				}
				else if (message.fileInfo != null)
				{
					message.previewText = message.searchBody = message.fileInfo.name;
				}
				else if (message.presentation != null)
				{
					message.previewText = message.searchBody = message.presentation.name;
				}
				else
				{
					content = message.message;

					message.searchBody = Html.fromHtml(content).toString();
				}

                String formatString;
				String [] args;

				if (message.isGroup)
				{
					if (message.isMine)
					{
						formatString = "You > %s";
						args = new String [] { message.displayName };
					}
					else
					{
                        formatString = "%s > %s";
						args = new String [] { message.name, message.displayName };
					}
				}
				else
				{
					if (message.isMine)
					{
                        formatString = "You > %s";
						args = new String [] { message.name };
					}
					else
					{
                        formatString = "%s > You";
                        args = new String [] { message.name };
					}
				}

				message.displayName = LanguageUtils.formatString("", formatString, args);

				// Only messages matching filter become rows, so the returned count can be smaller
				// than the input size.
				if (message.matchesQuery(filter, true))
				{
					addIcon(i, message);
					this.messages.add(message);
				}
			}
		}
		else
		{
			// No filtering in this branch: every input message becomes a row.
			for (int i = 0; i < messages.size(); i++)
			{
				message = new ChatMessage(messages.get(i));
				message.refreshDisplay();

				if (message.contact != null)
				{
					message.previewText = message.contact.getFormattedName();
				}
				else if (message.location != null)
				{
					message.previewText = message.location.getAddressText();
				}
				else if (MessageUtils.isScheduledMeeting(message.message))
				{
					message.meetingInvite = true;
					// A meeting invite previews only the text before its first "----------"
					// separator.
					message.previewText = message.message.split("----------")[0];
				}
				else if (message.sticker != null)
				{
					message.previewText = message.type.getLabel();
				}
				else if (message.fileInfo != null)
				{
					message.previewText = message.fileInfo.name;
				}
				else if (message.presentation != null)
				{
					message.previewText = message.presentation.name;
				}
				else
				{
					message.searchBody = Html.fromHtml(message.message).toString();
				}

                String formatString;
                String [] args;

                if (message.isGroup)
                {
                    if (message.isMine)
                    {
                        formatString = "You > %s";
                        args = new String [] { message.displayName };
                    }
                    else
                    {
                        formatString = "%s > %s";
                        args = new String [] { message.name, message.displayName };
                    }
                }
                else
                {
                    if (message.isMine)
                    {
                        formatString = "You > %s";
                        args = new String [] { message.name };
                    }
                    else
                    {
                        formatString = "%s > You";
                        args = new String [] { message.name };
                    }
                }

				message.displayName = LanguageUtils.formatString("", formatString, args);

				addIcon(i, message);
				this.messages.add(message);
			}
		}
		
		notifyDataSetChanged();

		return this.messages.size();
	}

	/**
	 * Returns the on-screen child when the position is visible; otherwise it builds a fresh row
	 * that is not attached to the list. Example: with first visible position 5 and 4 children,
	 * last is 8, and position 6 maps to child index 1.
	 */
	public View getVisibleView(int position, ListView listV){
		int first = listV.getFirstVisiblePosition();
		int last = first + listV.getChildCount() - 1;

		if(position >= first && position <= last) 
		{
			return listV.getChildAt(position - first);
		} 
		else 
		{
			return listV.getAdapter().getView(position, null, listV);
		}
	}
	
	public ChatMessage getMessage(int position)
	{
		return (messages.get(position));
	}

	public List<String> getStarredIds()
	{
		return (starredIds);
	}

	/**
	 * Adding does not check for duplicates, and List.remove drops only the first match, so an id
	 * added twice stays highlighted after one removal. Passing refresh false lets callers apply
	 * several changes and notify once.
	 */
	public void setStarred(String id, boolean added, boolean refresh)
	{
		if (added)
		{
			starredIds.add(id);
		}
		else
		{
			starredIds.remove(id);
		}

		if (refresh)
		{
			notifyDataSetChanged();
		}
	}

	/**
	 * Notifies only when there was something to clear.
	 */
	public void clearStarred()
	{
		if (starredIds.size() != 0)
		{
			starredIds.clear();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount()
	{
		return (messages.size());
	}

	@Override
	public Object getItem(int position)
	{
		return (getMessage(position));
	}

	@Override
	public long getItemId(int position)
	{
		return (0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
		ViewHolder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.star_messages_list_item, parent, false);

			holder = new ViewHolder();

			holder.root = (RelativeLayout) convertView.findViewById(R.id.smliRlRoot);
			holder.photo = (ImageView) convertView.findViewById(R.id.smliIvPhoto);
			holder.star = (ImageView) convertView.findViewById(R.id.smliIvMsgStar);
			holder.status = (ImageView) convertView.findViewById(R.id.smliIvMsgStatus);
			holder.character = (TextView) convertView.findViewById(R.id.smliTvChar);
			holder.displayName = (TextView) convertView.findViewById(R.id.smliTvDisplayName);
			holder.lastMessage = (TextView) convertView.findViewById(R.id.smliTvLastMsg);
			holder.dateTime = (TextView) convertView.findViewById(R.id.smliTvDateTime);
			holder.badgeCount = (TextView) convertView.findViewById(R.id.smliTvBadgeCount);

			// The badge background is created once per inflated row, although the badge is hidden
			// on every bind below.
			holder.badgeCount.setBackground(BitmapUtils.createFilledCircle(BitmapUtils.brightenColor(MainActivity.getPrimaryColor(), 0.25), 20));

			holder.photo.setClipToOutline(true);
			holder.character.setClipToOutline(true);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final ChatMessage message = getMessage(position);
		
		holder.displayName.setText(Html.fromHtml(message.displayName));
		// Typefaces are reset to normal on each bind because a recycled row may still be bold from
		// an unread message.
		holder.displayName.setTypeface(null, Typeface.NORMAL);

		// With no preview text, only the name and avatar stay visible.
		if (TextUtils.isEmpty(message.previewText))
		{
			holder.star.setVisibility(View.GONE);
			holder.lastMessage.setVisibility(View.GONE);
			holder.status.setVisibility(View.GONE);
			holder.dateTime.setVisibility(View.GONE);
		}
		else
		{
			holder.lastMessage.setVisibility(View.VISIBLE);
			holder.lastMessage.setText(Html.fromHtml(message.previewText));
			holder.lastMessage.setTypeface(null, Typeface.NORMAL);
			holder.star.setVisibility(message.starred ? View.VISIBLE : View.GONE);
			holder.dateTime.setVisibility(View.VISIBLE);
			holder.dateTime.setText(message.timeText);
			holder.dateTime.setTypeface(null, Typeface.NORMAL);

			if (message.isMine)
			{
				// Info and Error messages show no status icon. Other messages show one, and a
				// message still sending shows "Sending.." in place of its time.
				switch (message.type)
				{
					case Info:
					case Error:
					{
						holder.status.setVisibility(View.GONE);
						break;
					}

					default:
					{
						if (message.messageStatus == MessageStatus.Sending)
						{
							holder.dateTime.setText(LanguageUtils.passThrough("V250", "Sending.."));
						}

						MessageAdapter.applyStatusIcon(message, holder.status);

						break;
					}
				}
			}
			else
			{
				// Incoming standard messages that are not yet Read are shown in bold.
				if (message.isStandardType() && message.messageStatus != MessageStatus.Read)
				{
					holder.displayName.setTypeface(null, Typeface.BOLD);
					holder.lastMessage.setTypeface(null, Typeface.BOLD);
					holder.dateTime.setTypeface(null, Typeface.BOLD);
				}

				holder.status.setVisibility(View.GONE);
			}
		}

		MainActivity.imageLoader.display(holder.photo, holder.character, getIcon(position));
		
		// Listeners are set again on every bind so they capture this row's message. An unknown
		// number gets a contact created from the message's name and gid.
		holder.photo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Contact contact = ChatManager.getInstance().getContactByNumber(message.number);

				if (contact == null)
				{
					contact = ChatManager.getInstance().getOrCreateContact(message.number, message.name, message.gid);
				}

				MainActivity.getInstance().startChat(MainActivity.getInstance(), 
					contact, message.gid);
			}
		});
		
		holder.character.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Contact contact = ChatManager.getInstance().getContactByNumber(message.number);

				if (contact == null)
				{
					contact = ChatManager.getInstance().getOrCreateContact(message.number, message.name, message.gid);
				}

				MainActivity.getInstance().startChat(MainActivity.getInstance(), 
					contact, message.gid);
			}
		});

		holder.badgeCount.setVisibility(View.GONE);

		if (starredIds.contains(message.id))
		{
			holder.root.setBackgroundColor(ThemeManager.getInstance().getOverlayColor());
		}
		else
		{
			// Colour 0 is fully transparent, which clears any highlight left on a recycled row.
			holder.root.setBackgroundColor(0);
		}

		return (convertView);
	}
	
	private class ViewHolder
	{
		private ImageView photo;
		private ImageView star;
		private ImageView status;
		private TextView character;
		private TextView displayName;
		private TextView lastMessage;
		private TextView dateTime;
		private TextView badgeCount;
		private RelativeLayout root;
	}
}
