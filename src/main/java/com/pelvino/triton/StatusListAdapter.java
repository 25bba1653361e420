/*
 * Backs the predefined-text ListView with its own list of items, refilled by setItems, and binds
 * each row's label and delete button. Rows of type add show the layout's built-in title instead of
 * a label, and locked rows have no delete button. A delete removes the row from this list, passes
 * it to the listener given with the items, and redraws the list.
 */
package com.pelvino.triton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class StatusListAdapter extends BaseAdapter
{
    private ArrayList<ChatData.PredefinedItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private PredefinedFragment.RemoveListener removeListener = null;

    public StatusListAdapter(Context ctx)
    {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ChatData.PredefinedItem itemAt(int position)
    {
        return items.get(position);
    }

    /**
     * defaultTitle keeps the text a freshly inflated row had, so a recycled row can restore it for
     * add items.
     */
    private class ViewHolder
    {
        TextView title;
        CharSequence defaultTitle;
        ImageView deleteButton;
    }

    /**
     * Copies the entries into its own list, so later additions or removals in _items do not show
     * until the next call. A null or empty argument leaves the list empty.
     */
    public void setItems(List<ChatData.PredefinedItem> _items, PredefinedFragment.RemoveListener listener)
    {
        items.clear();
        removeListener = listener;
        if (_items != null && _items.size() != 0)
        {
            items.addAll(_items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.status_item_row, parent, false);

            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.statusirTvTitle);
            holder.defaultTitle = holder.title.getText();
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.statusirIvDelete);
            holder.deleteButton.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatData.PredefinedItem item = itemAt(position);

        if (!item.type.equals("add"))
        {
            holder.title.setText(item.label);
        }
        else
        {
            holder.title.setText(holder.defaultTitle);
        }

        if (item.locked)
        {
            // The click listener is cleared on locked rows because a recycled view may still hold
            // one from an unlocked row.
            holder.deleteButton.setOnClickListener(null);
            holder.deleteButton.setVisibility(View.GONE);
        }
        else
        {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removes by the position bound when this row was drawn. The listener always
                    // arrives together with the items through setItems, and notifyDataSetChanged
                    // then redraws the shortened list.
                    ChatData.PredefinedItem removedItem = items.remove(position);
                    removeListener.onRemoved(removedItem.key, removedItem);
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }
}
