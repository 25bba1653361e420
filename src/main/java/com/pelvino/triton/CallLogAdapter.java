/*
 * Shows chat threads as rows of a list, with a photo, name, last-message preview, time, status
 * icons and an unread badge. bindData rebuilds two lists in step: `items`, the threads that pass
 * the search, and `rowData`, one image request for each of them at the same index. Along the way
 * it picks each thread's last message, works out its preview text and link state, and reads the
 * thread's marked-unread preference. getView then recycles rows through a ViewHolder and draws
 * either a plain heading for the archive entry or a full chat row. Tapping a row's photo opens the
 * chat through openChat.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.LayoutUtils;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class CallLogAdapter extends BaseAdapter {

	// Constant Definitions

	private static final String TAG = "q";

	// Internals

	private final float iconSize;
	/**
	 * Read once in the constructor and set as the leading drawable of the date text for external
	 * chats.
	 */
	private final Drawable globeDrawable;
	/**
	 * Kept in step with `rowData`: bindData appends to both in the same pass, so rowData.get(k) is
	 * the image request for items.get(k), and getRow relies on that.
	 */
	private List<ChatData.GroupFlagHolder> items = new ArrayList<ChatData.GroupFlagHolder>();
	private List<ImageLoader.ImageRequest> rowData = new ArrayList<ImageLoader.ImageRequest>();
	private LayoutInflater inflater;

	/**
	 * Holds the row's child views, looked up once at inflation and stored as the row's tag, so
	 * recycled rows skip the findViewById calls.
	 */
	private class ViewHolder {

		private RelativeLayout photoHolder;
		private LinearLayout body, rightHolder, mutePinHolder, lastMsgHolder;
		private ImageView photo;
		private TextView charView;
		private View presenceView;
		private TextView displayName, lastMsg, dateTime, badge, archivedLabel;
		private LinearLayout displayNameHolder;
		private ImageView msgStarIcon;
		private ImageView pinnedIcon;
		private ImageView msgStatus;
		private ImageView mutedIcon, blockedIcon, groupIndicator;
	}

	/**
	 * iconSize is in pixels, since getDimension converts the dimen resource. The globe drawable
	 * comes from the MainActivity singleton, so that activity must exist before this adapter is
	 * built.
	 */
	public CallLogAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
		globeDrawable = MainActivity.getInstance().getResources().getDrawable(R.drawable.globe, null);
	}

	private void addRow(int position, ChatData.GroupFlagHolder data) {
		// The cache key joins the peer number and group id with an underscore, e.g. peer "123" in
		// group "g1" gives "123_g1".
		ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(data.peerNumber + "_" + data.groupId, position, -1);
		request.setSizeF(iconSize, iconSize);

		// Groups get the group placeholder and only a picture path; individual chats also pass the
		// avatar path and initials drawn from the display name.
		if (data.isGroup) {
			request.setPlaceholder(R.drawable.group);
			request.setPath(data.picturePath, null);
		}
		else {
			request.setPath(data.picturePath, data.avatarPath);
			request.setText(ChatData.getInitials(data.displayName));
		}

		rowData.add(request);
	}

	private void openChat(ChatData.GroupFlagHolder thread) {

		// Does nothing when no contact exists for the thread id or the contact's hidden flag is
		// set; otherwise it starts the chat for the thread's group id.
		ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(thread.id);
		if (contact == null || contact.isHiddenFlag)
			return;

		MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, thread.groupId);
		return;
	}

	public static boolean isRtlLocale() {
		return isRtl(Locale.getDefault());
	}

	public static boolean isRtl(Locale locale) {
		// Direction is judged from the first character of the locale's name as shown in the
		// default display language, so a name in Arabic or Hebrew script gives true and one in
		// Latin script gives false.
		byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
		return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
				|| directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	private ImageLoader.ImageRequest getRow(int position) {
		// Returns null only when no requests exist; otherwise the position must be below the list
		// size or get throws.
		if (rowData == null || rowData.size() == 0)
			return null;

		return rowData.get(position);
	}

	/**
	 * Rebuilds both lists from scratch, notifies the list view and returns how many threads are
	 * shown; null or empty input yields an empty list and 0.
	 */
	public int bindData(List<ChatData.GroupFlagHolder> list, boolean searching, String searchQuery) {
		items.clear();
		rowData.clear();

		if (list == null || list.size() == 0) {
			notifyDataSetChanged();
			return items.size();
		}

		for (int i = 0; i < list.size(); i++) {

			ChatData.GroupFlagHolder thread = list.get(i);

			// While searching, a thread is kept if its own fields match the query or any of its
			// messages contains it; skipped threads get no row.
			if (searching && !thread.matchesQuery(searchQuery, true) && thread.findMessageContaining(searchQuery) == null)
				continue;

			thread.updateLastMessage();

			// Check if the contact is visible or not

			ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(thread.id);
			// Falls back to getOrCreateContact; isContactable is only updated when some contact
			// results, otherwise it keeps its previous value.
			if (contact == null)
				contact = ChatManager.getInstance().getOrCreateContact(thread.peerNumber, thread.displayName, thread.groupId);

			if (contact != null)
				thread.isContactable = contact.isContactVisible();

			// When searching in list view, the latestMessage will be determined from top level matching message

			if (searching && thread.findMessageContaining(searchQuery) != null)
				thread.lastMessage = thread.findMessageContaining(searchQuery);
			else if (thread.messages.size() > 0) {
				// Without a search hit, the newest message is the last element, and decompress is
				// called on it before its text is read below.
				thread.lastMessage = thread.messages.get(thread.messages.size() - 1);
				if (thread.lastMessage != null) {
					thread.lastMessage.decompress("CsA");
				}
			}

			if (thread.lastMessage != null) {
				// Files and special messages use their preview text, and linkState -1 stops
				// getView from linkifying them.
				if (thread.lastMessage.fileInfo != null || MessageUtils.isSpecialMessage(thread.lastMessage.message)) {
					thread.lastText = thread.lastMessage.previewText = thread.lastMessage.getPreviewText();
					thread.lastMessage.linkState = -1;
				}
				else {
					// A plain message whose link state is still unknown (-1) is scanned once, and
					// the result is cached on the message as 1 or 0.
					if (thread.lastMessage.type == ChatData.MessageType.Msg && thread.lastMessage.linkState == -1)
						thread.lastMessage.linkState = LinkUtils.containsLink(thread.lastMessage.message) ? 1 : 0;

					// For messages with links, lastText is left as it was, and getView linkifies
					// the raw message instead of showing previewText.
					if (thread.lastMessage.linkState != 1) {
						// Non-rich text gets its bold, underline and italic flags applied; rich
						// text uses its own preview.
						thread.lastMessage.previewText = !thread.lastMessage.richText ?
								MessageUtils.applyStyles(thread.lastMessage.message, thread.lastMessage.bold,
										thread.lastMessage.underline, thread.lastMessage.italic)
								: thread.lastMessage.getPreviewText();
						thread.lastText = thread.lastMessage.previewText;
					}
				}

				// Group notices are flagged as highlighted, which getView draws in bold.
				if (thread.isGroup)
					thread.lastMessage.highlighted = thread.lastMessage.isGroupNotice();
			}

			// Read from the Chats screen preferences under a prefix plus the thread id, default
			// false; when set, it shows the badge even with no unread count.
			thread.markedUnread = AppPrefs.getBoolean(ChatData.Screen.Chats.ordinal(), "mau" + thread.id, false);
			// Both lists are appended in the same iteration, which keeps them index-aligned.
			addRow(i, thread);
			items.add(thread);
		}

		notifyDataSetChanged();
		return items.size();
	}

	public ChatData.GroupFlagHolder getChat(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return getChat(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final ChatData.GroupFlagHolder chat;

		View row = convertView;

		// Inflation happens only for new rows; the badge style is chosen from the theme at this
		// point and is not redone when a row is recycled.
		if (row == null) {
			row = inflater.inflate(R.layout.chats_list_item, parent, false);
			holder = new ViewHolder();
			holder.photoHolder = (RelativeLayout) row.findViewById(R.id.chatirRlPhoto);
			holder.body = (LinearLayout) row.findViewById(R.id.chatirLlBody);
			holder.rightHolder = (LinearLayout) row.findViewById(R.id.chatirLlRight);
			holder.mutePinHolder = (LinearLayout) row.findViewById(R.id.chatirLlMutePinHolder);
			holder.lastMsgHolder = (LinearLayout) row.findViewById(R.id.chatirLlLastMsgHolder);
			holder.photo = (ImageView) row.findViewById(R.id.chatirIvPhoto);
			holder.displayNameHolder = (LinearLayout) row.findViewById(R.id.chatirLlDisplayNameHolder);
			holder.mutedIcon = (ImageView) row.findViewById(R.id.chatirIvMuted);
			holder.blockedIcon = (ImageView) row.findViewById(R.id.chatirIvBlocked);
			holder.msgStarIcon = (ImageView) row.findViewById(R.id.chatirIvMsgStar);
			holder.pinnedIcon = (ImageView) row.findViewById(R.id.chatirIvPinned);
			holder.msgStatus = (ImageView) row.findViewById(R.id.chatirIvMsgStatus);
			holder.groupIndicator = (ImageView) row.findViewById(R.id.chatirIvGroupIndicator);
			holder.displayName = (TextView) row.findViewById(R.id.chatirTvDisplayName);
			holder.charView = (TextView) row.findViewById(R.id.chatirTvChar);
			holder.presenceView = row.findViewById(R.id.chatirVBuddyPresence);
			holder.lastMsg = (TextView) row.findViewById(R.id.chatirTvLastMsg);
			holder.dateTime = (TextView) row.findViewById(R.id.chatirTvDateTime);
			holder.badge = (TextView) row.findViewById(R.id.chatirTvBadgeCount);
			holder.archivedLabel = (TextView) row.findViewById(R.id.chatirTvArchived);

			// Dark theme: a stroked circle drawn on a brightened theme color, with primary-colored
			// text. Light theme: a filled circle of the brightened primary color.
			if (ThemeManager.isDarkTheme()) {
				// TODO: use rounded rectangle for this
				holder.badge.setBackground(BitmapUtils.createCircleWithStroke(
						BitmapUtils.brightenColor(MainActivity.getThemeColor(false), 0.25),
						20, MainActivity.getPrimaryColor()));
				holder.badge.setTextColor(MainActivity.getPrimaryColor());
			}
			else
				// TODO: use rounded rectangle for this
				holder.badge.setBackground(BitmapUtils.createFilledCircle(
						BitmapUtils.brightenColor(MainActivity.getPrimaryColor(), 0.25), 20));

			// Clipping to the outline makes the photo and the initials follow their backgrounds'
			// shape.
			holder.photo.setClipToOutline(true);
			holder.charView.setClipToOutline(true);
			// Sets the opposite of the locale's direction: a left-to-right locale lays the mute
			// and pin icons out right-to-left, and the reverse.
			holder.mutePinHolder.setLayoutDirection(!isRtlLocale() ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
			row.setTag(holder);
		}
		else
			holder = (ViewHolder) row.getTag();

		chat = getChat(position);

		// The archive entry is matched by id "archive" and a name starting with "Archive(", and is
		// drawn as a centred bold heading. Because rows are recycled between both kinds, the else
		// branch must undo every visibility, margin, gravity and typeface change made here.
		if (chat.id.equals("archive") && chat.displayName.startsWith("Archive(")) {
			holder.photoHolder.setVisibility(View.GONE);
			holder.rightHolder.setVisibility(View.GONE);
			holder.lastMsgHolder.setVisibility(View.GONE);
			holder.groupIndicator.setVisibility(View.GONE);

			LayoutUtils.setMargins(holder.displayName, ScreenUtils.dpToPx(10));
			LayoutUtils.setGravity(holder.displayNameHolder, Gravity.CENTER);
			holder.displayName.setText(Html.fromHtml(chat.displayName));
			holder.displayName.setTypeface(null, Typeface.BOLD);
			holder.displayName.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.bluegray));
		}
		else {
			holder.photoHolder.setVisibility(View.VISIBLE);
			holder.rightHolder.setVisibility(View.VISIBLE);
			holder.lastMsgHolder.setVisibility(View.VISIBLE);
			holder.displayName.setText(Html.fromHtml(chat.displayName));

			LayoutUtils.setMargins(holder.displayName, 0);
			LayoutUtils.setGravity(holder.displayNameHolder, Gravity.START);
			holder.displayName.setTypeface(null, Typeface.NORMAL);
			holder.displayName.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.colorFontDisplayName));

			// Groups with notifications off get a grey indicator, all others the fixed blue; the
			// indicator appears only for groups.
			holder.groupIndicator.setColorFilter(chat.isGroup && !chat.notify ? 0xFF888888 : Color.parseColor("#00B2EF"));
			holder.groupIndicator.setVisibility(chat.isGroup ? View.VISIBLE : View.GONE);

			// This branch reads chat.lastMessage without a null check, so it expects a last
			// message whenever lastText is non-empty.
			if (!TextUtils.isEmpty(chat.lastText)) {
				holder.lastMsg.setVisibility(View.VISIBLE);
				if (chat.lastMessage.linkState == 1)
					LinkUtils.setLinkifiedText(holder.lastMsg, chat.lastMessage, -1);
				else
					holder.lastMsg.setText(Html.fromHtml(chat.lastMessage.previewText));
				// Typefaces are reset to normal first because a recycled row may still be bold.
				holder.lastMsg.setTypeface(null, Typeface.NORMAL);
				holder.msgStarIcon.setVisibility(chat.lastMessage.starred ? View.VISIBLE : View.GONE);
				holder.pinnedIcon.setVisibility(chat.isPinned ? View.VISIBLE : View.GONE);
				holder.dateTime.setVisibility(View.VISIBLE);
				holder.dateTime.setText(chat.lastTimeText);
				holder.dateTime.setTypeface(null, Typeface.NORMAL);

				if (chat.lastMessage.isMine) {
					// Error and Info messages of one's own show no status icon; for any other type
					// a status icon is applied, and while sending, the time text is replaced by
					// the localized "Sending.." string.
					switch(chat.lastMessage.type) {
					case Error:
					case Info:
						holder.msgStatus.setVisibility(View.GONE);
						break;
					default:
						if (chat.lastMessage.messageStatus == ChatData.MessageStatus.Sending)
							holder.dateTime.setText(LanguageUtils.passThrough("V250", "Sending.."));
						MessageAdapter.applyStatusIcon(chat.lastMessage, holder.msgStatus);
						break;
					}
				}
				else {
					// For received messages the icon is hidden, then applyStatusIcon is called
					// only when receiving failed or the message is queued.
					holder.msgStatus.setVisibility(View.GONE);
					if (chat.lastMessage.messageStatus == ChatData.MessageStatus.ReceiveFailed || chat.lastMessage.isQueued())
						MessageAdapter.applyStatusIcon(chat.lastMessage, holder.msgStatus);
				}

				// Bold marks received-only messages and highlighted group notices.
				if (chat.lastMessage.isReceivedOnly() || chat.lastMessage.highlighted) {
					holder.displayName.setTypeface(null, Typeface.BOLD);
					holder.lastMsg.setTypeface(null, Typeface.BOLD);
					holder.dateTime.setTypeface(null, Typeface.BOLD);
				}
			}
			else {
				holder.msgStarIcon.setVisibility(View.GONE);
				holder.lastMsg.setVisibility(View.GONE);
				holder.msgStatus.setVisibility(View.GONE);

				// With no preview, a group that has no messages still shows its time text if it
				// has one; otherwise the time is hidden.
				if (chat.isGroup && chat.messages.size() == 0 && !TextUtils.isEmpty(chat.lastTimeText)) {
					holder.dateTime.setText(chat.lastTimeText);
					holder.dateTime.setVisibility(View.VISIBLE);
				}
				else
					holder.dateTime.setVisibility(View.GONE);
			}

			// The null start drawable clears the globe left on a recycled row.
			holder.dateTime.setCompoundDrawablesRelativeWithIntrinsicBounds(chat.isExternal ? globeDrawable : null, null, null, null);
			holder.mutedIcon.setVisibility(chat.muted ? View.VISIBLE : View.GONE);
			holder.archivedLabel.setVisibility(chat.favorite ? View.VISIBLE : View.GONE);
			holder.blockedIcon.setVisibility(chat.blocked ? View.VISIBLE : View.GONE);
			// getRow returns null when no requests exist, and that null is passed on to display as
			// is.
			MainActivity.imageLoader.display(holder.photo, holder.charView, getRow(position));

			// The presence dot is requested only for individual chats, never for groups.
			AppUtils.setPresenceIndicator(chat.isGroup ? false : true, chat.isContactable, holder.presenceView, chat.presence);

			// The listeners are replaced on each bind so that a tap opens the chat now bound to
			// this recycled row, captured through the final `chat`.
			holder.photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChat(chat);
				}
			});

			holder.charView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChat(chat);
				}
			});

			if (chat.unread > 0 || chat.markedUnread) {
				holder.badge.setVisibility(View.VISIBLE);
				// The count is capped, e.g. 7 shows "7" and 150 shows "99+"; a chat marked unread
				// with no unread count shows a single space, so the badge appears empty.
				holder.badge.setText("" + (chat.unread > 0 ? (chat.unread > 99 ? "99+" : chat.unread) : " "));
			}
			else
				holder.badge.setVisibility(View.GONE);
		}

		return row;
	}
}
