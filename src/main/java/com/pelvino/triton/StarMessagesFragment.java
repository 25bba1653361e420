/*
 * Shows the user's starred chat messages in a list with search filtering, tap-to-open-chat and a
 * multi-select action mode that deletes, forwards or unstars the chosen messages. onStart attaches
 * the click listener and calls refreshList(true), which pulls starred messages from ChatManager
 * into starMessages, sorts them and passes them to StarredMessagesAdapter along with the current
 * search state. The adapter keeps the selection as a set of ids, and getSelectedMessages maps
 * those ids back to ChatMessage objects; the delete and unstar paths act on that list through the
 * Moca SDK. The last attached fragment is held in a static field so other code can reach it
 * through getInstance and isActive.
 */
package com.pelvino.triton;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData.ChatMessage;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.GroupMenu;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class StarMessagesFragment extends PageFragment
{
	/**
	 * Last fragment to attach. It stays null until onAttach runs, and isActive reports false while
	 * it is null.
	 */
	private static StarMessagesFragment instance;

	private static final String TAG = "bc";

	private RelativeLayout rootLayout;
	private ListView listView;
	private TextView noResultsView, emptyView;

	private Handler handler = new Handler();
	private StarredMessagesAdapter adapter = null;
	/**
	 * Source list for the adapter and for mapping selected ids back to messages. reloadMessages
	 * clears and refills it in place instead of replacing it.
	 */
	private List<ChatMessage> starMessages = new ArrayList<>();
	private Dialog dialog = null;
	/**
	 * Snapshot of the selection, taken by confirmDelete when the dialog opens. The OK button
	 * deletes it, and either button clears it.
	 */
	private ArrayList<ChatMessage> selectedMessages = new ArrayList<>();
	/**
	 * Set in onCreateActionMode so finishActionMode can end the mode from any callback.
	 */
	private ActionMode actionMode = null;

	private final int requestCode = 1001;
	private int popupRequestCode = -1;
	private PopupMenu2 popupMenu = null;
	private List<PopupMenu2.MenuItem2> popupItems = new ArrayList<>();

	private boolean searchMode = false;
	private String searchQuery = "";

	public StarMessagesFragment()
	{
		page = Screen.StarMessages;
	}

	public static StarMessagesFragment getInstance()
	{
		return instance;
	}

	/**
	 * Dismisses every open GroupMenu. The request code passed in does not change what is
	 * dismissed.
	 */
	private void resetPopup(int requestCode)
	{
		GroupMenu.dismissAll();
	}

	/**
	 * Deletes each message by id through Moca and counts OK against any other response; null or
	 * empty input returns at once. Example: for 3 messages where 2 return OK and 1 fails, the
	 * adapter is notified once and one failure toast is shown.
	 */
	private void deleteMessages(ArrayList<ChatMessage> messages)
	{
		if (messages == null) return;
		if (messages.size() == 0) return;

		int successCount = 0, failCount = 0;
		MOCA_STATUS_CODE response = null;
		for (int i = 0; i < messages.size(); i++)
		{
			ChatMessage message = messages.get(i);
			response = Moca.instance().deleteMessageByImId(message.id);
			if (response == MOCA_STATUS_CODE.MOCA_STATUS_OK)
			{
				successCount++;
			}
			else
			{
				failCount++;
			}
		}

		if (successCount != 0)
		{
			// The adapter is only notified when it exists and still has rows.
			if ((adapter != null) && (adapter.getCount() > 0))
			{
				adapter.notifyDataSetChanged();
			}
		}

		if (failCount != 0)
		{
			// One toast is shown however many deletions failed.
			ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
		}
	}

	/**
	 * Any popup already open is dismissed first, so at most one is shown; with show false the
	 * method only closes. message may be null only when show is false.
	 */
	private void togglePopupMenu(boolean show, final ChatMessage message)
	{
		// dismiss an existing popup
		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu = null;
		}
		if (!show) return;

		popupItems.clear();
		// The first argument of each item is the id that onItemSelected switches on, so these
		// strings must match the case labels below.
		popupItems.add(new PopupMenu2.MenuItem2("remove star", -1, LanguageUtils.passThrough("", "Remove star"), false, false));
		popupItems.add(new PopupMenu2.MenuItem2("view contact", -1, LanguageUtils.passThrough("D37", "View contact")));
		popupItems.add(new PopupMenu2.MenuItem2("delete contact", -1, LanguageUtils.passThrough("D38", "Delete chat")));

		// Image shown in the popup header.
		Object imageRef = null;
		// basePath (the contact picture) takes precedence over photoUri. If both are empty, the
		// popup gets a null image.
		if (!TextUtils.isEmpty(message.basePath))
		{
			imageRef = message.basePath;
		}
		else if (!TextUtils.isEmpty(message.photoUri))
		{
			imageRef = Uri.parse(message.photoUri);
		}

		popupRequestCode = requestCode;
		// The popup is always opened with the fixed requestCode 1001.
		popupMenu = new PopupMenu2(getActivity(), requestCode, imageRef, message.displayName);
		popupMenu.setItems(popupItems, new PopupMenu2.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(int requestCode, boolean selected, PopupMenu2.MenuItem2 item)
			{
				if (selected)
				{
					final String action = item.id;
					switch (action)
					{
						case "view contact":
							// Groups are addressed by the id ChatManager.toGroupId derives from
							// gid, and one-to-one chats by phone number.
							if (message.isGroup)
							{
								String phoneNumber = ChatManager.toGroupId(message.gid);
								MainActivity.getInstance().showMessage(phoneNumber);
							}
							else
							{
								MainActivity.getInstance().showMessage(message.number);
							}
							break;

						case "remove star":
							Moca.instance().removeStarMessage(message.id);
							break;

						case "delete contact":
							Moca.instance().deleteMessageByImId(message.id);
							break;
					}
				}

				// The popup closes after every callback, whether or not an item was selected.
				togglePopupMenu(false, null);
			}
		});
		// Popup is 250dp wide and offset 10dp vertically, converted to pixels for the current
		// screen.
		popupMenu.setWidth(ScreenUtils.dpToPx(250));
		popupMenu.setYOffset(ScreenUtils.dpToPx(10));
		popupMenu.setCancelOnTouchOutside(true);
		popupMenu.show();
	}

	public static boolean isActive()
	{
		if (instance != null)
		{
			return instance.isActivePage();
		}
		return false;
	}

	/**
	 * The selection is copied into selectedMessages now because onActionItemClicked finishes the
	 * action mode right after this call, and its destroy callback calls adapter.clearStarred
	 * before the user answers.
	 */
	private void confirmDelete()
	{
		// Clearing first drops any snapshot left behind when an earlier dialog was cancelled by an
		// outside touch, which calls neither button.
		selectedMessages.clear();

		final ArrayList<ChatMessage> msgs = getSelectedMessages();
		if (msgs.size() != 0)
		{
			selectedMessages.addAll(msgs);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(null);

		builder.setMessage(LanguageUtils.passThrough("W72", "Are you sure want to delete star message also?"));
		builder.setPositiveButton(LanguageUtils.passThrough("D27", "OK"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dismissDialog();
				deleteMessages(selectedMessages);
				selectedMessages.clear();
			}
		});

		builder.setNegativeButton(LanguageUtils.passThrough("V50", "CANCEL"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dismissDialog();
				selectedMessages.clear();
			}
		});

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Can be called when no dialog exists. The field is always reset to null, even if the dialog
	 * was already hidden.
	 */
	private void dismissDialog()
	{
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	/**
	 * True when at least one message mapped from the adapter's selected ids has its selected flag
	 * set; an empty selection gives false.
	 */
	private boolean hasSelectedStar()
	{
		ArrayList<ChatMessage> msgs = getSelectedMessages();
		if (msgs.size() != 0)
		{
			for (int i = 0; i < msgs.size(); i++)
			{
				if (msgs.get(i).selected) return true;
			}
		}

		return false;
	}

	/**
	 * For each id from the adapter, scans starMessages and takes the first message with that id.
	 * Ids with no matching message are skipped, so the result can be shorter than the id set.
	 * Needs the adapter that refreshList creates.
	 */
	private ArrayList<ChatMessage> getSelectedMessages()
	{
		ArrayList<ChatMessage> list = new ArrayList<>();

		for (String id : adapter.getStarredIds())
		{
			for (ChatMessage message : starMessages)
			{
				if (message.id.equals(id))
				{
					list.add(message);
					break;
				}
			}
		}

		return list;
	}

	private void setupItemClickListener()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				final ChatMessage message = adapter.getMessage(position);

				// Row taps are ignored while the popup is showing.
				if ((popupMenu != null) && (popupMenu.isShowing()))
				{
					return;
				}

				if (message.isGroup)
				{
					String phoneNumber = ChatManager.toGroupId(message.gid);
					// The message id is passed along with the chat address.
					MainActivity.getInstance().openChat(phoneNumber, message.id);
				}
				else
				{
					MainActivity.getInstance().openChat(message.number, message.id);
				}
			}
		});
	}

	private void reloadMessages()
	{
		List<ChatMessage> messages = ChatManager.getInstance().getStarredMessages();
		starMessages.clear();
		starMessages.addAll(messages);
		ChatData.sortMessages(starMessages);
	}

	private static void setInstance(StarMessagesFragment instance)
	{
		StarMessagesFragment.instance = instance;
	}

	/**
	 * Creates the adapter on first use. With reload false the current starMessages is reused,
	 * which is how search refilters without querying ChatManager.
	 */
	public void refreshList(boolean reload)
	{
		if (adapter == null)
		{
			adapter = new StarredMessagesAdapter(getActivity());
			listView.setAdapter(adapter);
		}

		if (reload)
		{
			reloadMessages();
		}

		int matchCount = adapter.setMessages(starMessages, searchMode, searchQuery);

		// The no-results text appears only in search mode with a non-empty query and zero matches.
		// Otherwise the empty view depends on the total message count, not the match count; for
		// example, search mode with query "" and no messages shows the empty view.
		if (searchMode && (matchCount == 0) && (!searchQuery.isEmpty()))
		{
			noResultsView.setVisibility(View.VISIBLE);
			noResultsView.setText(LanguageUtils.formatString("", "No results found for '%s'", searchQuery));
			emptyView.setVisibility(View.GONE);
		}
		else
		{
			noResultsView.setVisibility(View.GONE);
			if (starMessages.size() == 0)
			{
				emptyView.setVisibility(View.VISIBLE);
			}
			else
			{
				emptyView.setVisibility(View.GONE);
			}
		}

		// A second refresh of the rows runs 250 ms after setMessages.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.notifyDataSetChanged();
			}
		}, 250);

		// Invalidating the menu makes onPrepareOptionsMenu run again once the list is empty.
		if (starMessages.size() == 0)
		{
			MainActivity.getInstance().invalidateOptionsMenu();
		}
	}

	/**
	 * Stores the search state, then refilters the loaded messages without reloading them.
	 */
	public void search(boolean searchMode, String searchQuery)
	{
		this.searchMode = searchMode;
		this.searchQuery = searchQuery;
		refreshList(false);
	}

	@Override
	public void onAttach(Activity activity)
	{
		// The static instance is set before the base class handles the attach.
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.star_messages_fragment, container, false);

		rootLayout = (RelativeLayout) view.findViewById(R.id.smfRlRoot);
		listView = (ListView) view.findViewById(R.id.smfLvChatMsgs);
		noResultsView = (TextView) view.findViewById(R.id.smfTvNoResultsFound);
		emptyView = (TextView) view.findViewById(R.id.smfTvEmptyListMsg);

		rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());
		listView.setBackgroundColor(MainActivity.getPageBackgroundColor());

		// Modal multiple choice starts the action mode when a row is long-pressed and keeps it
		// open while rows are checked.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			// Null-guarded, so repeated calls do nothing. Finishing the mode triggers
			// onDestroyActionMode.
			private void finishActionMode()
			{
				if (actionMode != null)
				{
					actionMode.finish();
					actionMode = null;
				}
			}

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				MOCA_STATUS_CODE response = null;
				// This local list hides the selectedMessages field inside this method.
				final ArrayList<ChatMessage> selectedMessages = getSelectedMessages();

				if (selectedMessages.size() == 0)
				{
					finishActionMode();
					return true;
				}

				switch (item.getItemId())
				{
					case R.id.action_delete:
						// Confirmation is asked only when a selected message has its selected flag
						// set. The mode closes either way, after confirmDelete has taken its
						// snapshot.
						if (hasSelectedStar())
						{
							confirmDelete();
						}
						finishActionMode();
						break;

					case R.id.action_forward:
						finishActionMode();
						// The mode closes before the mapped messages are handed to the contacts
						// picker screen.
						MainActivity.getInstance().showScreen(Screen.ContactsPicker, selectedMessages);
						break;

					case R.id.action_star:
						int failCount = 0;
						for (int i = 0; i < selectedMessages.size(); i++)
						{
							ChatMessage message = selectedMessages.get(i);
							// Only messages with the selected flag are unstarred. Each OK reloads
							// the whole list, so n successes reload n times, and any other
							// response, including null, counts as a failure.
							if (message.selected)
							{
								response = Moca.instance().removeStarMessage(message.id);

								if ((response != null) && (response == MOCA_STATUS_CODE.MOCA_STATUS_OK))
								{
									refreshList(true);
								}

								if (response != MOCA_STATUS_CODE.MOCA_STATUS_OK)
								{
									failCount++;
								}
							}
						}

						if (failCount != 0)
						{
							ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), page.ordinal());
						}

						finishActionMode();
						break;
				}

				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);

				MenuItem starItem = menu.findItem(R.id.action_star);
				MenuItem forwardItem = menu.findItem(R.id.action_forward);
				MenuItem deleteItem = menu.findItem(R.id.action_delete);

				starItem.setTitle(LanguageUtils.passThrough("D162", "Star"));
				forwardItem.setTitle(LanguageUtils.passThrough("D161", "Forward"));
				deleteItem.setTitle(LanguageUtils.passThrough("D203", "Delete"));

				// Every contextual icon gets the same grey tint, applied with SRC_ATOP so only the
				// icon's opaque pixels change.
				int color = Color.parseColor("#A6A6A6");
				starItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				forwardItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				deleteItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

				// Hides contextual actions this screen does not offer.
				menu.findItem(R.id.action_copy).setVisible(false);
				menu.findItem(R.id.action_copy_quote).setVisible(false);
				menu.findItem(R.id.action_edit).setVisible(false);
				menu.findItem(R.id.action_review).setVisible(false);
				menu.findItem(R.id.action_ft_share).setVisible(false);
				menu.findItem(R.id.action_reply).setVisible(false);

				actionMode = mode;
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				adapter.clearStarred();
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
				ChatMessage message = adapter.getMessage(position);

				// Info, Error and None rows are not marked in the adapter, but the selection count
				// below is still updated for them.
				switch (message.type)
				{
					case Info:
					case Error:
					case None:
						break;

					default:
						// Saves the first visible position and its top offset before setStarred
						// redraws the row, then restores them 5 ms later. Example: s = 12 and t =
						// -30 gives setSelectionFromTop(12, -30).
						final int s = listView.getFirstVisiblePosition();
						View v = adapter.getVisibleView(s, listView);
						// When no row view is found the offset falls back to 0.
						int t = (v == null) ? 0 : v.getTop();

						adapter.setStarred(message.id, checked, true);

						// Restore the scroll position once the row has been updated.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								listView.setSelectionFromTop(s, t);
							}
						}, 5L);
						break;
				}

				ArrayList<ChatMessage> selectedMessages = getSelectedMessages();
				// The mode closes once nothing is selected; otherwise the title shows the count,
				// such as "3 Selected".
				if ((selectedMessages == null) || (selectedMessages.size() == 0))
				{
					finishActionMode();
				}
				else
				{
					mode.setTitle(selectedMessages.size() + " Selected");
				}
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false leaves the menu unchanged when the mode is prepared again.
				return false;
			}
		});

		// Adding the current time in milliseconds gives each request its own tag.
		String request = "starmsg" + System.currentTimeMillis();
		Moca.instance().searchPaginationData(request, -1, -1, "allstarmsg", "all", null);

		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The search item is made visible only when messages exist; this method never hides it.
		if (starMessages.size() > 0)
		{
			menu.findItem(R.id.action_search).setTitle(LanguageUtils.passThrough("D306", "Search"));
			menu.findItem(R.id.action_search).setVisible(true);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The click listener is attached again on every start, before the list is reloaded.
		setupItemClickListener();
		refreshList(true);
	}

	@Override
	public void onStop()
	{
		// Closes the message popup and every GroupMenu before the fragment stops.
		togglePopupMenu(false, null);
		resetPopup(-1);
		super.onStop();
	}
}
