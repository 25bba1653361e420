/*
 * Renders settings rows for a list view from the adapter's own copy of the items. setItems
 * replaces the copy and requests a redraw; getView inflates a row or reuses a recycled one through
 * a ViewHolder kept in the view's tag, then sets the background, icon, text, subtitle or header
 * styling and checkbox from the row's flags. Header rows are made non-clickable through isEnabled.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.BitmapUtils;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class SettingItemAdapter extends BaseAdapter {
	private static final String TAG = "ay";
	
    private Context context;
    private List<ChatData.SettingsRow> items = new ArrayList<>();

    private LayoutInflater inflater = null;
    /**
     * The constructor's check always passes because the field starts at this value, so rows use
     * the page background colour read at construction.
     */
    private int themeColor = 0xffffffff;

	SettingItemAdapter(Context context) {
		this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.themeColor == 0xffffffff) {
            this.themeColor = MainActivity.getPageBackgroundColor();
        }
	}

    public ChatData.SettingsRow getItemAt(int position) {
        return this.items.get(position);
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list don't
     * show; a null or empty argument just clears the rows.
     */
    public void setItems(List<ChatData.SettingsRow> items) {
        this.items.clear();
        
        if (items != null && items.size() != 0) {
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Recycled rows keep styling from the last item they showed, so each branch resets the
     * properties it controls. The title colour comes from enabled first, then disabled can
     * override it to gray. The icon shows only when iconRes is not -1, and the checkbox only when
     * checkedSet is true.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.setting_item_row, parent, false);

            holder = new ViewHolder();
            
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.settingirRlRoot);
            holder.photo = (ImageView) convertView.findViewById(R.id.settingirIvPhoto);
            holder.title = (TextView) convertView.findViewById(R.id.settingirTvTitle);
            holder.subtitle = (TextView) convertView.findViewById(R.id.settingirTvSubTitle);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.settingirCbSelected);
            // The checkbox ignores clicks itself, so its state comes only from item.checked.
            holder.checkBox.setClickable(false);

            convertView.setTag(holder);
        } 
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatData.SettingsRow item = this.getItemAt(position);

        if (item.disabled) {
            holder.rootLayout.setBackgroundColor(Color.LTGRAY);
        }
        else {
            holder.rootLayout.setBackgroundColor(this.themeColor);
        }
        
        if (item.iconRes != -1) {
            // Notification icons are set from the resource as is; other icons are decoded each
            // time the row is bound, and all except Theme are recoloured gray.
            if (item.setting == ChatData.SettingsItem.Notifications) {
                holder.photo.setImageResource(item.iconRes);
            }
            else {
                Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), item.iconRes);
                
                if (item.setting != ChatData.SettingsItem.Theme) {
                    bmp = BitmapUtils.recolorBitmap(Color.GRAY, bmp);
                }
                
                holder.photo.setImageBitmap(bmp);
            }

            // This tint applies to every visible icon, including the gray-recoloured ones.
            holder.photo.setColorFilter(MainActivity.selectedColor(false));
            holder.photo.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the icon's space, so text stays aligned with rows that have icons.
            holder.photo.setVisibility(View.INVISIBLE);
        }

        if (item.enabled) {
            holder.title.setTextColor(this.context.getResources().getColor(R.color.colorFontDisplayName));
        }
        else {
            holder.title.setTextColor(Color.LTGRAY);
            holder.subtitle.setTextColor(Color.LTGRAY);
            holder.checkBox.setTextColor(Color.LTGRAY);
        }
        
        // Overrides the title colour chosen above for disabled rows.
        if (item.disabled) {
            holder.title.setTextColor(Color.GRAY);
        }

        holder.title.setText(item.label);
        holder.title.setVisibility(View.VISIBLE);
        
        // Headers keep the title's space but show their label in the subtitle, bold and in the
        // selected colour.
        if (item.isHeader) {
            holder.title.setVisibility(View.INVISIBLE);
            
            holder.subtitle.setText(item.label);
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setTextColor(MainActivity.selectedColor(false));
            holder.subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else {
            if (!TextUtils.isEmpty(item.subtitle)) {
                holder.subtitle.setText(item.subtitle);
                // A subtitle with text can still be collapsed by subtitleHidden.
                holder.subtitle.setVisibility(item.subtitleHidden ? View.GONE : View.VISIBLE);
                holder.subtitle.setTypeface(Typeface.DEFAULT);
                
                if (item.enabled) {
                    holder.subtitle.setTextColor(this.context.getResources().getColor(R.color.colorFontLastMsg));
                }
            }
            else {
                holder.subtitle.setVisibility(View.GONE);
            }
        }
        
        if (item.checkedSet) {
            if (item.enabled) {
                holder.checkBox.setTextColor(this.context.getResources().getColor(R.color.colorFontLastMsg));
            }

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.checked);
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // The hidden flag only takes effect on enabled rows, and it runs last so it wins over the
        // visibility set above.
        if (item.enabled && item.hidden) {
            holder.title.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches one row's child views so rebinding skips the findViewById lookups.
     */
    private class ViewHolder {
        RelativeLayout rootLayout;
        ImageView photo;
        TextView title;
        TextView subtitle;
        CheckBox checkBox;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows can't be selected or clicked; every other row can.
        return !items.get(position).isHeader;
    }    
}
