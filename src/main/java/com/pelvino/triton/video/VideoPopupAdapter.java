/*
 * Lists video items in a popup's ListView, one row per item showing its path, MIME type, size and
 * date. setItems replaces the contents and refreshes the list, and getView reuses rows through a
 * ViewHolder kept as the view's tag.
 */
package com.pelvino.triton.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mursal.R;

import java.util.ArrayList;

public class VideoPopupAdapter extends BaseAdapter {

	private Context context;
	private static final String TAG = "a";
	private ArrayList<VideoItem> items = new ArrayList<>();

	public VideoPopupAdapter(Context context) {
		this.context = context;
	}

	public VideoItem itemAt(int position) {
		return items.get(position);
	}

	/**
	 * A null or empty list is ignored, so the previous rows stay; otherwise the items are copied
	 * into the adapter's own list.
	 */
	public void setItems(ArrayList<VideoItem> items_) {
		if (items_ == null || items_.isEmpty())
			return;

		items.clear();
		items.addAll(items_);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change when setItems replaces the list.
		return position;
	}

	/**
	 * Keeps a row's text views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView pathView;
		private TextView mimeTypeView;
		private TextView sizeView;
		private TextView dateView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view1 = null;
		ViewHolder vh;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Passing parent with false gives the row layout params from the ListView without
			// attaching it.
			view1 = inflater.inflate(R.layout.video_popup_lv_child_item, parent,
					false);

			vh = new ViewHolder();

			vh.pathView = (TextView) (view1.findViewById(R.id.vplciLlTvPath));
			vh.sizeView = (TextView) (view1.findViewById(R.id.vplciRlTvSize));
			vh.mimeTypeView = (TextView) (view1
					.findViewById(R.id.vplciRlTvMimeType));
			vh.dateView = (TextView) view1.findViewById(R.id.vplciRlTvDate);

			view1.setTag(vh);
		} else {
			view1 = convertView;
			vh = (ViewHolder) view1.getTag();
		}

		VideoItem videoItem = itemAt(position);

		vh.pathView.setText(videoItem.getPath());
		vh.mimeTypeView.setText(videoItem.getMimeType());
		vh.sizeView.setText(videoItem.getSize());
		vh.dateView.setText(videoItem.getDate());

		return view1;
	}
}
