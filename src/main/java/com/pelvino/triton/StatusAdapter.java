/*
 * List adapter that shows status options as single-line rows. The selected option gets black text
 * in the dark theme and bold type otherwise. Rows are recycled, and a ViewHolder stored as each
 * row's tag saves repeated view lookups.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class StatusAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<ChatData.SettingsOption> items = new ArrayList<ChatData.SettingsOption>();

	public StatusAdapter(Context context)
	{
		// Cache the LayoutInflate to avoid asking for a new one each time.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ChatData.SettingsOption getItemAt(int position)
	{
		return items.get(position);
	}

	/**
	 * Copies the given entries into the adapter's own list, so later changes to the caller's list
	 * appear only after the next setItems. Null or empty input leaves no rows.
	 */
	public void setItems(List<ChatData.SettingsOption> contacts)
	{
		items.clear();
		if ((contacts != null) && (contacts.size() != 0)) items.addAll(contacts);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() { return items.size(); }
	@Override
	public Object getItem(int position) { return getItemAt(position); };
	@Override
	public long getItemId(int position) { return 0; };
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.status_item_row, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.statusirTvTitle);

			// Set the holder as a tag to the View that we just inflated.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		ChatData.SettingsOption option = getItemAt(position);
		holder.titleView.setText(option.value);

		if (ThemeManager.isDarkTheme())
		{
			// In the dark theme, unselected rows are dark gray.
			holder.titleView.setTextColor((option.selected) ? Color.BLACK : Color.DKGRAY);
		}
		else
		{
			holder.titleView.setTypeface(option.selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}

		return convertView;
	}

	private class ViewHolder
	{
		TextView titleView;
	}
}
