/*
 * Lets the user pick a status message from a saved list, delete one entry or all of them, and open
 * an input screen to write a new one. Statuses are SettingsOption objects loaded from and saved to
 * the "ssmfn.dat" preference object, seeded with nine translated defaults when nothing is stored.
 * setCurrentStatus marks the entry whose text matches as selected and adds a new user entry at the
 * top when none matches. Tapping a row sends the text to the Moca profile, and only on success
 * updates the label, the selection and the saved list.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StatusFragment extends PageFragment
{
	/**
	 * Last fragment to attach. It is null until onAttach runs.
	 */
	private static StatusFragment instance;

	private static final String TAG = "be";

	private LinearLayout
			rootLayout,
			titleHolder,
			newStatusHolder;

	private TextView
			currentStatusTitle,
			currentStatusMsg,
			newStatusTitle;

	private ListView statusListView;
	private ImageView editButton;

	private StatusAdapter adapter = null;
	/**
	 * Stays null until loadStatuses runs, which loads it only once per fragment.
	 */
	private List<ChatData.SettingsOption> statuses = null;
	private String currentStatus;
	private AlertDialog dialog = null;

	public StatusFragment()
	{
		page = Screen.Status;
	}

	private static ChatData.SettingsOption createDefaultStatus(String textId, String text)
	{
		return createStatus(textId, text, true);
	}

	/**
	 * The storage key is the prefix, a random number from 1 to 1000 and the current millis.
	 * Example: isDefault true, random 417 and stamp 5000 give "default_417_5000". textId is kept
	 * alongside the translated text.
	 */
	private static ChatData.SettingsOption createStatus(String textId, String text, boolean isDefault)
	{
		Random random = new Random();
		int stringId = random.nextInt(1000) + 1;
		long stamp = System.currentTimeMillis();
		String storageId = ((isDefault ? "default_" : "user_") + stringId + "_" + stamp);
		String translatedText = LanguageUtils.passThrough(textId, text);
		return new ChatData.SettingsOption(storageId, textId, translatedText, isDefault);
	}

	private void loadStatuses()
	{
		if (statuses == null)
		{
			// The stored object is cast to a list of SettingsOption. If nothing is stored, the
			// nine defaults below are used instead.
			Object object = AppPrefs.loadObject("ssmfn.dat");
			if (object != null)
			{
				statuses = (List<ChatData.SettingsOption>) object;
			}

			if (statuses == null)
			{
				statuses = new ArrayList<>();
				statuses.add(createDefaultStatus("V19", "At school"));
				statuses.add(createDefaultStatus("V20", "At the movie"));
				statuses.add(createDefaultStatus("V21", "At work"));
				statuses.add(createDefaultStatus("V22", "Battery about to die"));
				statuses.add(createDefaultStatus("V23", "Can't talk"));
				statuses.add(createDefaultStatus("V24", "In a meeting"));
				statuses.add(createDefaultStatus("V25", "At the gym"));
				statuses.add(createDefaultStatus("V26", "Sleeping"));
				statuses.add(createDefaultStatus("V27", "Urgent calls only"));
			}
		}
	}

	/**
	 * Matches by text, not by key, so every entry with equal text is marked selected. Text with no
	 * match is added at index 0 and saved, while changes to existing entries are not saved here.
	 * Needs statuses to be loaded first.
	 */
	private void setCurrentStatus(String text)
	{
		ChatData.SettingsOption item;
		boolean exists = false;
		for (int i = 0; i < statuses.size(); i++)
		{
			item = statuses.get(i);
			if (item.value.equals(text))
			{
				item.selected = true;
				exists = true;
			}
			else
			{
				item.selected = false;
			}
		}

		if (!exists)
		{
			item = createStatus("", text, false);
			item.selected = true;
			statuses.add(0, item);
			AppPrefs.saveObject("ssmfn.dat", statuses);
		}
		currentStatus = text;
	}

	/**
	 * Removes only the first entry whose key matches. The list is saved only when its size
	 * changed, so an unknown id does nothing.
	 */
	private void removeStatus(String uniqueId)
	{
		int initialSize = statuses.size();
		ChatData.SettingsOption option;
		int i = 0, n = initialSize;
		while (i < n)
		{
			option = statuses.get(i);
			if (option.key.equals(uniqueId))
			{
				statuses.remove(option);
				break;
			}
			i++;
		}

		if (initialSize != statuses.size())
		{
			AppPrefs.saveObject("ssmfn.dat", statuses);
		}
	}

	public static boolean isActive()
	{
		if (instance == null) return false;
		return instance.isActivePage();
	}

	public static StatusFragment getInstance()
	{
		return instance;
	}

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

	private void showDeleteConfirm(boolean deleteAll, final ChatData.SettingsOption option)
	{
		// Deleting the entry whose text matches the shown label returns without a dialog. For
		// delete-all, option is null, so this check is skipped.
		if ((option != null) && (option.value.equals(currentStatusMsg.getText().toString())))
		{
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LanguageUtils.formatString("W256", "Are you sure want to %s?", ((deleteAll) ? "delete all status message" : "delete this message")));

		final boolean finalDeleteAll = deleteAll;
		builder.setPositiveButton(LanguageUtils.passThrough("D27", "OK"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Delete-all leaves one default entry holding the current label text.
				// setCurrentStatus then finds that entry and marks it selected instead of adding
				// another.
				if (finalDeleteAll)
				{
					statuses.clear();

					ChatData.SettingsOption option = createStatus("", currentStatusMsg.getText().toString(), true);
					statuses.add(option);

					setCurrentStatus(currentStatusMsg.getText().toString());
					AppPrefs.saveObject("ssmfn.dat", statuses);
				}
				else
				{
					if (option != null)
					{
						removeStatus(option.key);
					}
				}

				refreshStatusList();
			}
		});

		builder.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dismissDialog();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	private void refreshStatusList()
	{
		// Click handlers are attached only together with the adapter of each new list view, so
		// they are never registered twice.
		if (statusListView.getAdapter() == null)
		{
			adapter = new StatusAdapter(getActivity());
			statusListView.setAdapter(adapter);

			statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The row position indexes statuses directly, which relies on setItems keeping
					// the list's order.
					final ChatData.SettingsOption option = statuses.get(position);
					// The profile is updated first. On failure a toast is shown and nothing local
					// changes.
					MOCA_STATUS_CODE response = Moca.instance().setProfileInfo(MainActivity.session.presence, option.value);
					if (response != MOCA_STATUS_CODE.MOCA_STATUS_OK)
					{
						ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to set custom message."), page.ordinal());
						return;
					}

					currentStatus = option.value;
					currentStatusMsg.setText(currentStatus);

					for (ChatData.SettingsOption item : statuses)
					{
						// Selection here matches by key, unlike setCurrentStatus, which matches by
						// text.
						item.selected = item.key.equals(option.key);
					}

					AppPrefs.saveObject("ssmfn.dat", statuses);
					refreshStatusList();
				}
			});

			statusListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					final ChatData.SettingsOption option = statuses.get(position);
					showDeleteConfirm(false, option);

					return true;
				}
			});
		}

		adapter.setItems(statuses);
		adapter.notifyDataSetChanged();

		// The header is set to "Status" on every refresh.
		MainActivity.getInstance().setHeader(LanguageUtils.passThrough("V15", "Status"), null);
	}

	private static void setInstance(StatusFragment instance)
	{
		StatusFragment.instance = instance;
	}

	/**
	 * Does nothing when the session has no status text. Otherwise it may add that text as a new
	 * saved entry.
	 */
	public void syncStatusFromProfile()
	{
		if (!TextUtils.isEmpty(MainActivity.session.statusMsg))
		{
			setCurrentStatus(MainActivity.session.statusMsg);
			refreshStatusList();

			currentStatus = MainActivity.session.statusMsg;
			currentStatusMsg.setText(currentStatus);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.status_fragment, container, false);

		rootLayout = (LinearLayout) view.findViewById(R.id.statusfRlRoot);
		titleHolder = (LinearLayout) view.findViewById(R.id.sfLlTitleHolder);

		currentStatusTitle = (TextView) view.findViewById(R.id.statusfTvCrntStatusTitle);
		currentStatusMsg = (TextView) view.findViewById(R.id.statusfTvCrntStatusMsg);
		editButton = (ImageView) view.findViewById(R.id.statusfIvCrntStatusEdit);

		newStatusHolder = (LinearLayout) view.findViewById(R.id.statusfLlNewStatusHolder);
		newStatusTitle = (TextView) view.findViewById(R.id.statusfTvNewStatusTitle);
		statusListView = (ListView) view.findViewById(R.id.statusfLlNewStatusMsg);

		// Configure texts
		currentStatusTitle.setText(LanguageUtils.passThrough("V16", "Your current status"));
		currentStatusMsg.setText(LanguageUtils.passThrough("V416", "*** no status ***"));
		newStatusTitle.setText(LanguageUtils.passThrough("V17", "Select your new status"));

		loadStatuses();
		// Loading must come first, because setCurrentStatus walks statuses and may add and save
		// the session's status.
		setCurrentStatus(MainActivity.session.getStatusOrDefault());

		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the input screen prefilled with the current status.
				UserInputFragment.configure(ChatData.GroupAction.CustomMsg, "Add new status", currentStatus, -1);
				MainActivity.getInstance().openConversation(ChatData.Screen.Input);
			}
		});

		// Configure theme
		rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());
		titleHolder.setBackgroundColor(MainActivity.getSecondaryColor());
		newStatusHolder.setBackgroundColor(MainActivity.getSecondaryColor());

		currentStatusTitle.setTextColor(Color.GRAY);
		currentStatusMsg.setTypeface(Typeface.DEFAULT_BOLD);
		newStatusTitle.setTextColor(Color.GRAY);

		if (ThemeManager.isDarkTheme())
		{
			currentStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
			newStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
		}

		editButton.setColorFilter(MainActivity.selectedColor(false));

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_delete_all)
		{
			showDeleteConfirm(true, null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Any open confirmation dialog is closed when the fragment pauses.
		dismissDialog();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Shows the current status in place of the placeholder set in onCreateView, then rebuilds
		// the list.
		currentStatusMsg.setText(currentStatus);
		refreshStatusList();
	}
}
