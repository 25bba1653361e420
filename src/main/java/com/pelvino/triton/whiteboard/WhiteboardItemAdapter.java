/*
 * Adapter for a list of whiteboard items built from an array of image resource ids and an array of
 * labels that share positions. The row count comes from texts in text mode and from images
 * otherwise. Each row shows the image at its position whenever images is non-null, and the label
 * only in text mode, hiding whichever part is absent.
 */
package com.pelvino.triton.whiteboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mursal.R;

public class WhiteboardItemAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private int[] images = null;
	private String[] texts = null;
	private boolean textMode = false;

	WhiteboardItemAdapter(Context context, int[] images, String[] texts, boolean textMode) {
		this.images = images;
		this.texts = texts;
		this.textMode = textMode;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * In text mode texts must be non-null, and a non-null images must be at least as long, since
	 * getView indexes both by the same position; for example, five labels with three images fails
	 * at position 3.
	 */
	public int getCount() {
		if (textMode) {
			return texts.length;

		}
		else {
			return images.length;
		}
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		// Inflated rows keep their holder in the tag, so recycled rows skip the findViewById
		// lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.whiteboard_listview, parent, false);
			holder = new ItemViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.wblIvImages);
			holder.textView = (TextView) convertView.findViewById(R.id.wblTvText);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		if (images != null) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageResource(images[position]);
		}
		else {
			holder.imageView.setVisibility(View.GONE);
		}

		if (textMode && texts != null) {
			holder.textView.setVisibility(View.VISIBLE);
			holder.textView.setText(texts[position]);
		}
		else {
			holder.textView.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ItemViewHolder {
		private ImageView imageView;
		private TextView textView;
	}

}
