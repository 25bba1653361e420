/*
 * Lays out picked attachments as a fixed-column grid with a caption slot over the first row of
 * each captioned group. setItems builds two parallel lists, items and imageItems, where index n in
 * one matches index n in the other. It pads rows with blank cells so every captioned item starts a
 * new row. getView then uses each item's rowIndex to decide whether the caption area is shown, and
 * uses the matching ImageRequest to load a thumbnail. setColumns must be called before setItems,
 * because the padding arithmetic divides by columns.
 */
package com.pelvino.triton;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.ImageLoader;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class GalleryAdapter extends BaseAdapter
{
	private String logTag = GalleryAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	/**
	 * Grid cells in display order, including padding cells; getCount and getView index into this
	 * list.
	 */
	private List<ChatData.AttachmentItem> items = new ArrayList<>();
	private ImageLoader imageLoader = new ImageLoader();
	private int columns = -1;
	/**
	 * Kept parallel to items: entry n is the image request for cell n.
	 */
	private List<ImageLoader.ImageRequest> imageItems = new ArrayList<>();
	private final float imageSize;

	private class ViewHolder
	{
		LinearLayout root;
		LinearLayout subTitleLayout;
		TextView subTitle;
		TextView extraInfo;
		ImageView image;
		ImageView playIcon;
	}

	/**
	 * Builds an empty padding cell that only carries a rowIndex; the id argument is not stored.
	 */
	private ChatData.AttachmentItem createItem(String id, int index)
	{
		ChatData.AttachmentItem item = new ChatData.AttachmentItem();

		item.rowIndex = index;

		return item;
	}

	/**
	 * The request is keyed by the string form of index and starts with the generic image
	 * placeholder. Only a non-null item with a localPath gets a path, media type and type-specific
	 * placeholder. Only Image and Audio also get a fixed size. Padding cells therefore get a bare
	 * placeholder request.
	 */
	private void addImageItem(int index, ChatData.AttachmentItem item)
	{
		ImageLoader.ImageRequest ir = new ImageLoader.ImageRequest("" + index, index, R.drawable.filepicker_image_icon);

		if (item != null && !TextUtils.isEmpty(item.localPath))
		{
			switch (item.type)
			{
				case Image:
					ir.setSizeF(imageSize, imageSize);
					ir.setPath(item.pickPath(), null);
					ir.setMediaType(ChatData.MessageType.FtImage);
					break;

				case Video:
					ir.setPlaceholder(R.drawable.filepicker_video_icon);
					ir.setPath(item.localPath, null);
					ir.setMediaType(ChatData.MessageType.FtVideo);
					break;

				case Audio:
					ir.setPlaceholder(R.drawable.filepicker_audio_icon);
					ir.setSizeF(imageSize, imageSize);
					ir.setPath(item.localPath, null);
					ir.setMediaType(ChatData.MessageType.FtAudio);
					break;

				case Other:
					ir.setPlaceholder(R.drawable.filepicker_file_icon);
					ir.setPath(item.localPath, null);
					ir.setMediaType(ChatData.MessageType.FtFile);
					break;
			}
		}

		imageItems.add(ir);
	}

	/**
	 * Returns null for positions past the end of imageItems instead of throwing.
	 */
	private ImageLoader.ImageRequest getImageItem(int index)
	{
		if (index < imageItems.size())
		{
			return imageItems.get(index);
		}

		return null;
	}

	public GalleryAdapter(Context context)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageSize = context.getResources().getDimension(R.dimen.gallery_image_size);
	}

	/**
	 * Any exception from clearing, notifying or clearing the loader cache is swallowed.
	 */
	public void clear()
	{
		try
		{
			items.clear();

			notifyDataSetChanged();

			imageLoader.clearCache();
		}
		catch (Exception e)
		{

		}
	}

	public void setColumns(int columns)
	{
		this.columns = columns;
	}

	public void setItems(List<ChatData.AttachmentItem> mediaItems)
	{
		items.clear();
		imageItems.clear();

		// rowIndex counts cells since the last captioned item; getView uses it to keep a caption
		// slot only in the first `columns` cells of a group.
		if (mediaItems != null && mediaItems.size() != 0)
		{
			int itemIndex = 0;
			int rowIndex = 0;
			int fillCount;

			for (ChatData.AttachmentItem mediaItem : mediaItems)
			{
				if (itemIndex != 0 && !TextUtils.isEmpty(mediaItem.caption))
				{
					// Worked example with columns 3: items A, B, then captioned C. When C arrives,
					// itemIndex is 2, so fillCount is 3 - 2 = 1 and one blank cell is added. C
					// then lands at index 3, the start of a new row. When fillCount equals
					// columns, the row is already full and nothing is added.
					fillCount = columns - (itemIndex % columns);

					// pad the current row with empty cells before a captioned item
					if (fillCount != columns)
					{
						for (int n = 0 ; n < fillCount ; ++n)
						{
							// The image request is added before the item, so items.size() is still
							// the index the new cell will occupy.
							addImageItem(items.size(), null);
							items.add(createItem("" + itemIndex + "-" + n, rowIndex));

							++itemIndex;
							++rowIndex;
						}
					}
				}

				// A captioned item restarts the row count, so it and the next columns - 1 cells
				// show the caption strip.
				if (!TextUtils.isEmpty(mediaItem.caption))
				{
					rowIndex = 0;
				}

				mediaItem.rowIndex = rowIndex;

				addImageItem(items.size(), mediaItem);
				items.add(mediaItem);

				++itemIndex;

				++rowIndex;
			}
		}
		notifyDataSetChanged();
	}

	public ChatData.AttachmentItem getGalleryItem(int position)
	{
		return items.get(position);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int i)
	{
		return getGalleryItem(i);
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder vh;

		// Inflates and caches child views only for new rows; recycled rows reuse the ViewHolder
		// stored in the tag.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.gallery_item_row, parent, false);

			vh = new ViewHolder();
			vh.root = (LinearLayout) convertView.findViewById(R.id.girLlRoot);
			vh.subTitleLayout = (LinearLayout) convertView.findViewById(R.id.girLlSubTitle);
			vh.subTitle = (TextView) convertView.findViewById(R.id.girTvSubTitle);
			vh.extraInfo = (TextView) convertView.findViewById(R.id.girTvExtraInfo);
			vh.image = (ImageView) convertView.findViewById(R.id.girIvImage);
			vh.playIcon = (ImageView) convertView.findViewById(R.id.girIvPlay);

			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag();
		}

		ChatData.AttachmentItem mediaItem = getGalleryItem(position);

		// Cells with an empty localPath, such as padding cells, are made INVISIBLE rather than
		// GONE, so they still occupy their grid slot.
		if (!TextUtils.isEmpty(mediaItem.localPath))
		{
			vh.root.setVisibility(View.VISIBLE);

			// Cells beyond the first row of a group drop the caption strip entirely. First-row
			// cells without a caption keep the strip but hide its text, so the row's height
			// matches the captioned cell beside it.
			if (mediaItem.rowIndex >= columns)
			{
				vh.subTitleLayout.setVisibility(View.GONE);
			}
			else
			{
				if (!TextUtils.isEmpty(mediaItem.caption))
				{
					vh.subTitleLayout.setVisibility(View.VISIBLE);
					vh.subTitle.setVisibility(View.VISIBLE);
					vh.subTitle.setText(mediaItem.caption);
				}
				else
				{
					vh.subTitleLayout.setVisibility(View.VISIBLE);
					vh.subTitle.setVisibility(View.INVISIBLE);
					vh.subTitle.setText("");
				}
			}

			switch (mediaItem.type)
			{
				case Video:
				case Audio:
				case Image:
					// position indexes both lists because setItems keeps them aligned.
					imageLoader.display(vh.image, null, getImageItem(position));
					break;

				case Other:
					vh.image.setImageResource(R.drawable.filepicker_file_icon);
					break;
			}

			if (mediaItem.type == ChatData.AttachmentType.Video || mediaItem.type == ChatData.AttachmentType.Audio)
			{
				vh.playIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.playIcon.setVisibility(View.GONE);
			}

			vh.extraInfo.setVisibility(View.GONE);

			vh.subTitle.setTextColor(MainActivity.getToolbarColor());
		}
		else
		{
			vh.root.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
