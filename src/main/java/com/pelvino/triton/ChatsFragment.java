/*
 * Shows the chat list page: chat entries from ChatManager are sorted newest first, chats that
 * CallManager lists as favorites move into a separate archive list behind a synthetic "archive"
 * row, and pinned chats move to the top. refreshList is the central path: it creates the adapter
 * lazily, optionally rebuilds the lists through reloadChats, binds them with an empty-state
 * message in updateEmptyState, then notifies the adapter after a delay. A static instance, set in
 * onAttach and cleared in onDetach, lets other code reach the fragment through getInstance and
 * refreshIfChatListed. A tap opens a chat or the archive, and a long press opens a group menu or a
 * per-chat PopupMenu2 whose choices call Moca, ChatManager or CallManager.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData.GroupFlagHolder;
import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.ChatSession;
import com.pelvino.triton.dialogs.GroupMenu;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatsFragment extends PageFragment {

	private static final String TAG = "r";

	/**
	 * Static and shared. onDetach clears it only while it still points to the detaching fragment,
	 * so a newer fragment's onAttach is not undone by an older one's detach.
	 */
	private static ChatsFragment instance = null;

	private RelativeLayout rootLayout;

	private ListView listView;
	private TextView noResultsView;
	private TextView moreOptInfoView;

	/**
	 * True while the list shows archivedChats instead of chats; handleBackPressed uses it to
	 * consume back and return to the main list.
	 */
	private boolean archiveExpanded = false;

	/**
	 * One "groupId::peerNumber" key per chat loaded by reloadChats; refreshIfChatListed matches
	 * against these.
	 */
	private List<String> chatKeys = new ArrayList<String>();
	private Handler handler = new Handler();
	/**
	 * Static, so only the first onStart across fragment instances sends the initial pagination
	 * request.
	 */
	private static boolean paginationRequested = false;

	private CallLogAdapter adapter = null;

	/**
	 * chats is what the main list shows; archivedChats holds chats taken out of it because
	 * CallManager lists them as favorites.
	 */
	private List<GroupFlagHolder> chats = new ArrayList<GroupFlagHolder>();
	private List<GroupFlagHolder> archivedChats = new ArrayList<GroupFlagHolder>();

	private final int popupRequestCode = 1001;
	private final int refreshRequestCode = 1002;

	private PopupMenu2 popupMenu = null;
	private List<PopupMenu2.MenuItem2> menuItems = new ArrayList<PopupMenu2.MenuItem2>();

	private boolean searching = false;
	private String searchQuery = "";

	public ChatsFragment() {
		page = Screen.Chats;
	}

	/**
	 * Any code other than refreshRequestCode also closes the per-chat popup; onStop passes -1, so
	 * both kinds of menu are closed there.
	 */
	private void resetPopupState(int requestCode) {
		if (requestCode != refreshRequestCode) {
			GroupMenu.dismissAll();
			showChatMenu(false, null);
		} else {
			GroupMenu.dismissAll();
		}
	}

	/**
	 * bindData returns the number of bound rows, which picks one of three states. Searching with a
	 * non-empty query and 0 rows shows "No results found for 'q'" and hides the hint. 0 rows
	 * otherwise (including searching with "") shows "There are no chats" and hides the hint. Any
	 * rows hide the empty text and show the hint.
	 */
	private void updateEmptyState(List<GroupFlagHolder> data) {
		int count = adapter.bindData(data, searching, searchQuery);

		if (searching && count == 0 && !searchQuery.isEmpty()) {
			noResultsView.setVisibility(View.VISIBLE);
			noResultsView.setText(LanguageUtils.formatString("", "No results found for '%s'", searchQuery));
			moreOptInfoView.setVisibility(View.GONE);
		} else {
			if (count == 0) {
				noResultsView.setVisibility(View.VISIBLE);
				noResultsView.setText(LanguageUtils.passThrough("V396", "There are no chats"));
			} else {
				noResultsView.setVisibility(View.GONE);
			}

			moreOptInfoView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Any open popup is dismissed first, so at most one is shown and showChatMenu(false, null)
	 * works as a plain dismiss; chat must be non-null when show is true.
	 */
	private void showChatMenu(boolean show, final GroupFlagHolder chat) {
		if (popupMenu != null) {
			popupMenu.dismiss();
			popupMenu = null;
		}

		if (!show) {
			return;
		}

		menuItems.clear();
		menuItems.add(new PopupMenu2.MenuItem2("view contact", -1, LanguageUtils.passThrough("D37", "View contact")));

		menuItems.add(new PopupMenu2.MenuItem2("delete chat", -1, LanguageUtils.passThrough("D38", "Delete chat")));

		// "Unread chat" is offered only when ChatManager reports nothing unread for this chat.
		if (!ChatManager.getInstance().hasUnread(chat))
			menuItems.add(new PopupMenu2.MenuItem2("unread chat", -1, LanguageUtils.passThrough("D39", "Unread chat")));

		// Archived chats don't show pinning option.
		if (!chat.favorite) {
			menuItems.add(new PopupMenu2.MenuItem2(
					"pin chat",
					-1,
					LanguageUtils.passThrough("", chat.isPinned ? "Unpin chat" : "Pin chat")
			));
		}

		menuItems.add(new PopupMenu2.MenuItem2(
				"archive chat",
				-1,
				LanguageUtils.passThrough("", chat.favorite ? "Unarchive chat" : "Archive chat")
		));

		// A non-empty picturePath is passed as a String; otherwise a non-empty avatarPath is
		// parsed to a Uri; with both empty the header has no icon.
		Object headerIcon = null;

		if (!TextUtils.isEmpty(chat.picturePath)) {
			headerIcon = chat.picturePath;
		} else if (!TextUtils.isEmpty(chat.avatarPath)) {
			headerIcon = Uri.parse(chat.avatarPath);
		}

		popupMenu = new PopupMenu2(getActivity(), popupRequestCode, headerIcon, chat.displayName);

		popupMenu.setItems(menuItems, new PopupMenu2.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index, boolean selected, PopupMenu2.MenuItem2 menuItem) {
				// Every callback, selected or not, ends by closing the menu through
				// showChatMenu(false, null).
				if (selected) {
					switch (menuItem.id) {
						case "view contact":
							Contact contact = ChatManager.getInstance().getContactByNumber(chat.peerNumber);
							MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);
							break;
						case "delete chat":
							// On failure a toast is shown on the main thread; on success only the
							// tab labels are updated.
							MOCA_STATUS_CODE deleteStatus = Moca.instance().deleteMessageByContactNo(chat.peerNumber, false);

							if (deleteStatus != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
								ToastHelper.showOnMainThread(LanguageUtils.passThrough("T90", "Unable to process."), page.ordinal());
							}

							if (deleteStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
								MainActivity.getInstance().updateTabLabels();
							}

							break;
						case "unread chat":
							ChatManager.getInstance().setMarkedAsUnread(chat, true);
							refresh(true);
							MainActivity.getInstance().updateTabLabels();
							break;
						case "pin chat":
							// The current pinned and archived flags are passed along with the chat
							// id.
							CallManager.pinChat(chat.isPinned, chat.id);
							break;
						case "archive chat":
							CallManager.favoriteChat(chat.favorite, chat.id);
							break;
					}
				}

				showChatMenu(false, null);
			}
		});

		// The popup is 250 dp wide with a 10 dp vertical offset, converted to pixels for the
		// current screen.
		final int LAYOUT_WIDTH = ScreenUtils.dpToPx(250);
		final int Y_OFFSET = ScreenUtils.dpToPx(10);

		popupMenu.setWidth(LAYOUT_WIDTH);
		popupMenu.setYOffset(Y_OFFSET);
		popupMenu.setCancelOnTouchOutside(true);

		popupMenu.show();
	}

	public static ChatsFragment getInstance() {
		return instance;
	}

	/**
	 * Clears and refills chats, chatKeys and archivedChats, reads each chat's "mau"+id flag into
	 * markedUnread, and counts chats with unread messages or that flag. The count is stored only
	 * when the list is non-empty, so an empty list leaves the previous stored value. With
	 * reloadPinned false it returns after sorting, leaving archivedChats empty and pin order not
	 * applied.
	 */
	private void reloadChats(boolean reloadPinned) {
		ChatManager manager = ChatManager.getInstance();

		int unreadCount = 0;
		List<GroupFlagHolder> chatList = manager.getChatList(true, false);

		chats.clear();
		chatKeys.clear();
		archivedChats.clear();

		if (chatList.size() != 0) {
			chats.addAll(chatList);

			for (GroupFlagHolder chat : chatList) {
				chat.markedUnread = AppPrefs.getBoolean(Screen.Chats.ordinal(), "mau" + chat.id, false);

				// Count chats that are unread or marked as unread
				if (chat.unread > 0 || chat.markedUnread)
					unreadCount++;

				chatKeys.add(chat.groupId + "::" + chat.peerNumber);
			}

			AppPrefs.setInt(-1, "UNREAD_CHAT_COUNT", unreadCount);
		}

		if (chats != null && chats.size() != 0) {
			// Newest first by lastTime; the pin step below relies on this order.
			Collections.sort(chats, new RecencyComparator());
		}

		MainActivity.getInstance().updateTabLabels();

		if (!reloadPinned)
			return;

		// For each favorite id, the first matching chat found from the end is marked favorite,
		// saved through updateChat and moved to archivedChats, so the archive keeps the favorites'
		// order.
		ArrayList<String> favorites = (ArrayList<String>) CallManager.getFavoriteChats();

		if (favorites != null) {
			outer:
			for (int i = 0; i < favorites.size(); i++) {
				String tid = favorites.get(i);

				for (int j = chats.size() - 1; j >= 0; j--) {
					GroupFlagHolder chat = chats.get(j);

					if (tid.equals(chat.id)) {
						chat.favorite = true;
						ChatManager.getInstance().updateChat(chat);
						chats.remove(j);
						archivedChats.add(chat);
						continue outer;
					}
				}
			}
		}

		// Runs after the archive step, so a chat that is both archived and pinned has already left
		// chats and is not pinned here.
		ArrayList<String> pins = (ArrayList<String>) CallManager.getPinnedChats();
		int pinIndex = 0;

		if (pins != null) {
			outer:
			for (int i = 0; i < pins.size(); i++) {
				String tid = pins.get(i);

				for (int j = chats.size() - 1; j >= 0; j--) {
					GroupFlagHolder chat = chats.get(j);

					if (tid.equals(chat.id)) {
						chat.isPinned = true;
						ChatManager.getInstance().updateChat(chat);
						chats.remove(j);
						// Chats are already sorted newest first. Each pinned chat is then moved just
						// below the pinned chats already placed, in pins order, so pins [A, B] puts
						// A at 0 and B at 1 above the rest.
						chats.add(pinIndex++, chat);
						continue outer;
					}
				}
			}
		}

		// The synthetic row goes last, with id "archive" and the count in its label, e.g. 3
		// archived chats give "Archive(3)"; the click handlers recognise it by that id.
		if (archivedChats.size() > 0) {
			GroupFlagHolder t = new GroupFlagHolder();
			t.id = "archive";
			t.displayName = LanguageUtils.formatString("", "Archive(%s)", archivedChats.size() + "");
			chats.add(t);
		}
	}

	/**
	 * False when no fragment is attached.
	 */
	public static boolean isInstanceActive() {
		if (instance != null) {
			return instance.isActivePage();
		}

		return false;
	}

	private void setupListeners() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				// Scroll position is saved each time scrolling comes to rest.
				if (scrollState == SCROLL_STATE_IDLE) {
					saveScrollState();
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, int position, long id) {
				final GroupFlagHolder chat = adapter.getChat(position);

				// Save list view scroll location.
				saveScrollState();

				// Taps are ignored while the per-chat popup is showing.
				if (popupMenu != null && popupMenu.isShowing())
					return;

				// Archived chats view
				if (chat.id.equals("archive")) {
					// Binds archivedChats in place of chats; archiveExpanded makes the next back
					// press return to the main list.
					showArchive();
					moreOptInfoView.setVisibility(View.GONE);
					MainActivity.getInstance().setHeader(LanguageUtils.passThrough("", "Archived chats"), "");
				} else {
					String screenOj;

					// Group chats open by ChatManager.toGroupId(groupId), one-to-one chats by
					// peerNumber.
					if (chat.isGroup) {
						screenOj = ChatManager.toGroupId(chat.groupId);
					} else {
						screenOj = chat.peerNumber;
					}

					// During a search the contact carries the query as searchKey into the chat
					// view; otherwise the chat opens through showMessage.
					if (searching) {
						Contact contact = ChatManager.getInstance().getContactByNumber(screenOj);
						contact.searchKey = searchQuery;

						MainActivity.getInstance().showScreen(Screen.ChatView, contact);
					} else
						MainActivity.getInstance().showMessage(screenOj);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View v, int position, long id) {
				GroupFlagHolder chat = adapter.getChat(position);

				// Locked chats consume the long press without a menu, while the archive row
				// returns false so the press is not consumed.
				if (chat.locked) {
					return true;
				}

				if (chat.id.equals("archive")) {
					return false;
				}

				// Show popup window
				if (chat.isGroup) {
					GroupMenu.show(getActivity(), false, true, chat.groupId);
				} else {
					showChatMenu(true, chat);
				}

				return true;
			}
		});
	}

	private void showArchive() {
		archiveExpanded = true;
		updateEmptyState(archivedChats);
	}

	private void saveScrollState() {
		ChatManager.getInstance().putParcelableState(page, listView.onSaveInstanceState());
	}

	private static void setInstance(ChatsFragment fragment) {
		instance = fragment;
	}

	/**
	 * A null groupId becomes "" so the key is built like the stored ones, e.g. null and "123" give
	 * "::123". It reloads only when that key is listed.
	 */
	public void refreshIfChatListed(String groupId, String contactId) {
		if (chatKeys.size() != 0) {
			if (groupId == null) {
				groupId = "";
			}

			String contact = groupId + "::" + contactId;

			if (chatKeys.contains(contact)) {
				refresh(true);
			}
		}
	}

	/**
	 * loadData becomes refreshList's notifyItems, and reloadPinned is always true, so
	 * refresh(true) rebuilds everything including pins and archive, while refresh(false) only
	 * rebinds the current lists.
	 */
	public void refresh(final boolean loadData) {
		refreshList(loadData, true, false);
	}

	public void setSearchQuery(boolean searching, String query) {
		this.searching = searching;
		searchQuery = query;

		// A server search starts only for queries of two or more characters, with a request id
		// made from "csearch" and the current time.
		if (searching && query.length() > 1) {
			Moca.instance().searchPaginationData("csearch" + System.currentTimeMillis(), -1, -1, "all", "all", query);
		}
	}

	public void refreshList(final boolean notifyItems, boolean loadData, boolean ignored) {
		// Returns before onCreateView has found the list view.
		if (listView == null)
			return;

		if (adapter == null) {
			adapter = new CallLogAdapter(MainActivity.getInstance());
			listView.setAdapter(adapter);
		}

		if (notifyItems)
			reloadChats(loadData);

		updateEmptyState(chats);

		// The adapter is notified 250 ms later through the handler, not at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 250);
	}

	/**
	 * Returns true only when the archive was open: it rebuilds chats with pins and archive, opens
	 * the own chat and rebinds the main list.
	 */
	public boolean handleBackPressed() {
		if (archiveExpanded) {
			archiveExpanded = false;
			reloadChats(true);
			MainActivity.getInstance().openOwnChat();
			updateEmptyState(chats);
			return true;
		}

		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		setInstance(this);

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		if (instance == this) {
			setInstance(null);
		}

		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chats_fragment, container, false);

		rootLayout = (RelativeLayout) view.findViewById(R.id.chatsfRlRoot);
		listView = (ListView) view.findViewById(R.id.chatsfLvChatMsgs);
		noResultsView = (TextView) view.findViewById(R.id.chatsfTvNoResultsFound);
		moreOptInfoView = (TextView) view.findViewById(R.id.chatsfTvMoreOptInfo);

		moreOptInfoView.setText(LanguageUtils.passThrough("V247", "Tap and hold on a chat for more options"));
		rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());
		// Both text views stay hidden until the first updateEmptyState.
		noResultsView.setVisibility(View.GONE);
		moreOptInfoView.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Closes group menus, saves the scroll position, clears ChatSession and releases the call
		// controller each time the page pauses.
		GroupMenu.hide();
		GroupMenu.dismissAll();
		saveScrollState();
		ChatSession.clear();
		MainActivity.getInstance().releaseCallController();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listeners are set again on each start; the list is loaded before the saved scroll state
		// is restored, so the rows exist when it is applied.
		setupListeners();
		refresh(true);

		if (!paginationRequested) {
			paginationRequested = true;
			Moca.instance().requestPaginationData("" + System.currentTimeMillis(), 0, 10, "recent", "");
		}

		// Restore position
		Parcelable state = ChatManager.getInstance().getParcelableState(page);

		if (state != null)
			listView.onRestoreInstanceState(state);
	}

	@Override
	public void onStop() {
		resetPopupState(-1);
		super.onStop();
	}

	public static class RecencyComparator implements Comparator<GroupFlagHolder> {
		@Override
		public int compare(GroupFlagHolder h1, GroupFlagHolder h2) {
			// Descending by lastTime, e.g. 200 sorts before 100; Long.compare avoids the overflow
			// that subtracting two longs could cause.
			return Long.compare(h2.lastTime, h1.lastTime);
		}
	}
}
