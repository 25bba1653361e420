/*
 * Backs a list of picker items in which each row shows the file name, the item's name and path, an
 * icon and, optionally, a selection checkbox. updateItems clears the thumbnail loader's cache and
 * replaces the shown items. getView fills each row and asks ThumbnailLoader for a thumbnail for
 * eligible files. Checkbox changes are written back into the item and reported to the
 * SelectionListener by position. cancelLoading empties the list and keeps every later update
 * empty.
 */
package com.pelvino.triton.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mursal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "j";
	private Context context;
	private List<PickerItem> items;
	private boolean cancelled = false;
	private boolean thumbnailsEnabled;
	private boolean checkable;
	private boolean hideModified;
	/**
	 * Receives the position of each row whose checkbox changes state.
	 */
	private SelectionListener listener;
	private ThumbnailLoader thumbnailLoader;
	private CacheDatabase cacheDb;

	public FileListAdapter(Context context, SelectionListener listener, boolean checkable, boolean hideModified, boolean thumbnailsEnabled) {
		this.context = context;
		this.listener = listener;
		this.checkable = checkable;
		this.hideModified = hideModified;
		this.thumbnailsEnabled = thumbnailsEnabled;

		if (items == null)
			items = new ArrayList<PickerItem>();

		if (thumbnailLoader == null)
			thumbnailLoader = new ThumbnailLoader(this.context);

		if (cacheDb == null)
			cacheDb = new CacheDatabase(this.context);
	}

	public void clearThumbnails() {
		thumbnailLoader.clearCache();
	}

	public void updateItems(List<PickerItem> items) {
		thumbnailLoader.clearCache();
		// Clears when cancelled or when old items remain; after a cancel the list stays empty,
		// otherwise it becomes a copy of the new items.
		if (cancelled || !this.items.isEmpty()) {
			this.items.clear();
		}

		if (!cancelled) {
			this.items.addAll(items);
		}
	}

	public void setThumbnailsEnabled(boolean thumbnailsEnabled) {
		this.thumbnailsEnabled = thumbnailsEnabled;
	}

	public void cancelLoading() {
		cancelled = true;
		if (items != null) {
			items.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		if (convertView == null) {
			holder = new ListViewHolder();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.xml_file_picker_list_item, parent, false);

			holder.parentLayout = convertView.findViewById(R.id.xfpitLlParent);
			holder.iconView = convertView.findViewById(R.id.xfpitLlIvFileImage);
			holder.nameView = convertView.findViewById(R.id.xfpitRlTvFileName);
			holder.checkBox = convertView.findViewById(R.id.xfpitRlCbSelect);
			holder.dateView = convertView.findViewById(R.id.xfpitRlTvLastModifield);
			holder.countView = convertView.findViewById(R.id.xfpitLlTvFileCount);

			// Listeners are attached once per inflated row; recycled rows keep them, and the
			// position tag set below tells them which item the row now shows.
			holder.checkBox.setOnClickListener(this);
			holder.checkBox.setOnCheckedChangeListener(this);

			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		// countView receives the item's name and dateView its path, whatever the view names
		// suggest.
		PickerItem item = (PickerItem) items.get(position);

		holder.nameView.setSingleLine(true);
		holder.nameView.setText(item.getFile().getName());
		holder.countView.setText(item.getName());
		holder.dateView.setText(item.getPath());
		holder.iconView.setImageResource(item.getIconRes());
		holder.iconView.setTag(position);
		holder.checkBox.setTag(position);
		// On a recycled box whose state differs, setChecked fires onCheckedChanged, which rewrites
		// the same value into the item and notifies the listener. The tag must already hold the
		// new position for that callback, as it does from the line above.
		holder.checkBox.setChecked(items.get(position).isSelected());

		// INVISIBLE keeps the checkbox's space on directory rows so they line up with file rows;
		// with checkable off, GONE removes the space.
		if (checkable) {
			if (item.getFile().isDirectory())
				holder.checkBox.setVisibility(View.INVISIBLE);
			else
				holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		if (thumbnailsEnabled && item.getFile().isFile() && item.showsThumbnail() && item.getFile().length() != 0) {
			File modFile = new File(item.getFile().toString());
			thumbnailLoader.loadThumbnail(item.getFile().getAbsolutePath(), modFile.lastModified(), holder.iconView, position, item.getType());
		}

		if (hideModified)
			holder.dateView.setVisibility(View.GONE);

		return convertView;
	}

	private static class ListViewHolder {
		private LinearLayout parentLayout;
		private ImageView iconView;
		private TextView nameView;
		private TextView countView;
		private TextView dateView;
		private CheckBox checkBox;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// The tag is the row position set in getView. The checked state is stored in the item
		// before the listener runs, so the listener sees the new value.
		int position = (int) compoundButton.getTag();
		items.get(position).setSelected(compoundButton.isChecked());
		listener.onItemChecked(position);
	}

	public interface SelectionListener {
		public void onItemChecked(int position);
	}
}
