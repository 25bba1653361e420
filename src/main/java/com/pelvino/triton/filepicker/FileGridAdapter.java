/*
 * Backs a grid of picker items and, when thumbnails are on, keeps a database of thumbnail keys in
 * step with the folder being shown. updateItems records the parent folder of the new items in
 * CacheDatabase. It then compares the keys stored for that folder with keys built from each file's
 * path and modification time: new keys are stored, keys with no current file lose their cached PNG
 * and their row, and the current set is handed to ThumbnailLoader. getView shows each item's icon
 * and asks the loader for a thumbnail. cancelLoading sets a flag that, once true, stays true for
 * this adapter.
 */
package com.pelvino.triton.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mursal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileGridAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String TAG = "i";
	private Context context;
	private List<PickerItem> items;
	/**
	 * Set by cancelLoading; once true, updateItems stops its cache loops and leaves the list
	 * empty.
	 */
	private boolean cancelled = false;
	private boolean thumbnailsEnabled;
	private ThumbnailLoader thumbnailLoader;
	private CacheDatabase cacheDb;

	public FileGridAdapter(Context context, boolean thumbnailsEnabled) {
		this.context = context;
		this.thumbnailsEnabled = thumbnailsEnabled;

		if (items == null)
			items = new ArrayList<PickerItem>();

		if (thumbnailLoader == null)
			thumbnailLoader = new ThumbnailLoader(this.context);

		if (cacheDb == null)
			cacheDb = new CacheDatabase(this.context);
	}

	/**
	 * Passes the folder name and modification time to the cache database and returns the long id
	 * that updateItems uses as the parent of every key it stores.
	 */
	private long insertCacheEntry(String path, long lastModified) {
		return cacheDb.getOrInsertParentId(new FileEntry(path, lastModified));
	}

	/**
	 * The parent id is taken as a string here, so updateItems appends an empty string to the long
	 * before calling.
	 */
	private ArrayList<String> queryCachedKeys(String parentId) {
		return cacheDb.getPathNames(parentId);
	}

	private void storeCacheEntry(FileRecord fileRecord, long parentId) {
		cacheDb.insertPath(fileRecord, parentId);
	}

	private void deleteCacheEntry(String fileName) {
		cacheDb.deletePath(fileName);
	}

	public void clearThumbnails() {
		thumbnailLoader.clearCache();
	}

	public void updateItems(List<PickerItem> items) {
		long dataId;

		if (thumbnailsEnabled && !items.isEmpty()) {
			// Every item is assumed to share the first item's parent folder; only that folder's
			// name, not its full path, and its modification time identify the cache entry.
			File file = new File(items.get(0).getFile().getParent());

			dataId = insertCacheEntry(file.getName(), file.lastModified());
			ArrayList<String> thumbnails = queryCachedKeys(dataId + "");

			// With no keys stored yet for this folder, each eligible file's key is simply stored,
			// and the loader is not given a key list on this path.
			if (thumbnails == null || thumbnails.isEmpty()) {
				for (PickerItem item : items) {
					if (cancelled)
						break;

					// Files without thumbnails and zero-length files never get a cache row.
					if (item.showsThumbnail() && item.getFile().length() != 0) {
						File curFile = new File(item.getFile().toString());
						long lastModified = curFile.lastModified();
						// The key is the MD5 hex of the path joined with the modification time, so
						// an edited file gets a new key; for example, /a/b.jpg modified at 1000
						// hashes the string "/a/b.jpg1000".
						String md5 = FilePickerUtils.md5(item.getFile() + "" + lastModified);
						storeCacheEntry(new FileRecord(md5, lastModified), dataId);
					}
				}
			} else {
				ArrayList<String> currentKeys = new ArrayList<>();

				for (PickerItem item : items) {
					if (cancelled)
						break;

					if (item.showsThumbnail() && item.getFile().length() != 0) {
						File curFile = new File(item.getFile().toString());
						long lastModified = curFile.lastModified();
						String md5 = FilePickerUtils.md5(item.getFile() + "" + lastModified);

						// Matched keys are removed from thumbnails so that, after the loop, it
						// holds only keys whose files are gone or have changed.
						if (thumbnails.contains(md5)) {
							thumbnails.remove(md5);
							currentKeys.add(md5);
						} else {
							currentKeys.add(md5);
							storeCacheEntry(new FileRecord(md5, lastModified), dataId);
						}
					}
				}

				// Cached thumbnails whose files are gone are deleted from disk and database
				if (!thumbnails.isEmpty()) {
					for (String fileName : thumbnails) {
						if (cancelled)
							break;

						// Cached thumbnails live as <key>.png under tempCache in the app's
						// external files directory.
						File fullCachedFile = new File(context.getExternalFilesDir(null), "tempCache/" + fileName + ".png");
						if (fullCachedFile.exists())
							fullCachedFile.delete();

						deleteCacheEntry(fileName);
					}
				}

				// Gives the loader every key for the current thumbnailed, non-empty files, whether it
				// was found or newly stored.
				thumbnailLoader.setCachedKeys(currentKeys);

				currentKeys.clear();
				thumbnails.clear();
			}

		}

		// A cancel at any point during the work above leaves the adapter empty rather than partly
		// filled.
		if (cancelled) {
			this.items.clear();
		} else {
			if (!this.items.isEmpty()) {
				this.items.clear();
			}
			// Copies the caller's items into the adapter's own list; the caller's list object is
			// not kept.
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

	/**
	 * Reuses a recycled cell through its holder, or inflates a new one. The name label is always
	 * hidden, so only the icon shows in the grid.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder holder;
		if (convertView == null) {
			holder = new GridViewHolder();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.xml_file_picker_grid_item, parent, false);
			holder.iconView = convertView.findViewById(R.id.xfpgiGvFileIcon);
			holder.nameView = convertView.findViewById(R.id.xfpgiTvFileName);

			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		PickerItem item = items.get(position);
		holder.nameView.setText(item.getFile().getName());
		holder.nameView.setVisibility(View.GONE);
		holder.iconView.setImageResource(item.getIconRes());
		holder.iconView.setTag(position);

		// Only non-empty regular files whose item allows a thumbnail are loaded, the same files
		// updateItems keys; all other items keep the icon resource set above.
		if (thumbnailsEnabled && item.getFile().isFile() && item.showsThumbnail() && item.getFile().length() != 0) {
			File modFile = new File(item.getFile().toString());
			thumbnailLoader.loadThumbnail(item.getFile().getAbsolutePath(), modFile.lastModified(), holder.iconView, position, item.getType());
		}

		return convertView;
	}

	private static class GridViewHolder {
		private ImageView iconView;
		private TextView nameView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}
}
