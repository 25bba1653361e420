/*
 * Shows a dialog with a grid of attachment choices and reports the tapped AttachmentType to an
 * OnAttachmentListener. Callers run show() to build the dialog and wire up the grid, then
 * showPopup() to put it on screen, because show() alone displays nothing. Each show() creates a
 * new Dialog, but the item list is filled only once and kept. The inner adapter copies that list,
 * so grid positions match list indexes. A tap notifies the listener first and then dismisses the
 * dialog.
 */
package com.pelvino.triton.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.mursal.R;

import java.util.ArrayList;

public class AttachmentPopup {

    public interface OnAttachmentListener {
        void onSelected(AttachmentType attachment);
    }

    public enum AttachmentType {
        CameraPicture, CameraVideo, Camera, Gallery, Audio, Video, Docs,
        DocShare, ShareLocation, ShareContact
    }

    private static final String TAG = AttachmentPopup.class.getSimpleName();

    private Context context;
    private OnAttachmentListener listener;
    private AttachmentAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Filled once by populateItems and kept across later show() calls. Its order defines the grid
     * positions, and the click handler indexes it directly.
     */
    private ArrayList<AttachmentItem> items = new ArrayList<>();

    /**
     * Replaced on each show(). Before the first show() it is null, so showPopup and hide do
     * nothing and isPopupShowing returns false.
     */
    private Dialog dialog;

    private TextView titleView;
    private GridView gridView;


    public AttachmentPopup(Context context,
                           OnAttachmentListener listener) {

        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        this.listener = listener;
    }

    /**
     * Sets the titleView and gridView fields that every later step of show() uses. The title text
     * comes from LanguageUtils and is tinted with the app's selected color.
     */
    private void bindViews(View view){

        LinearLayout containerView = (LinearLayout) view.findViewById(R.id.apwLlParentHolder);
        titleView = (TextView) view.findViewById(R.id.apwTvTitle);
        gridView = (GridView) view.findViewById(R.id.apwGvAttachment);

        titleView.setText(LanguageUtils.passThrough("D255", "Attachment"));
        titleView.setTextColor(MainActivity.selectedColor(false));
    }

    /**
     * Sizes the grid to 300x180 dp on normal or small screens and 350x200 dp otherwise, converts
     * both with ScreenUtils.dpToPx, then clamps each side to the screen size.
     */
    private void configureGrid(){

        ScreenUtils.ScreenSize screenSize = ScreenUtils.getScreenSize();
        int width = ScreenUtils.isNormalOrSmall ? 300 : 350;
        int height = ScreenUtils.isNormalOrSmall ? 180 : 200;
        width = ScreenUtils.dpToPx(width);
        height = ScreenUtils.dpToPx(height);
        // For example, if the converted width is larger than a 600 px wide screen, the width
        // becomes 600, so the grid never extends past the screen.
        width = Math.min(width, screenSize.width);
        height = Math.min(height, screenSize.height);

        // The cast requires the grid's parent in the layout to be a LinearLayout; any other parent
        // type would throw ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        params.width = width;
        params.height = height;
        gridView.setLayoutParams(params);
    }

    private void setItemClickListener(){

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(listener != null){

                    // position indexes the popup's own list, which holds the same items in the
                    // same order as the adapter's copy.
                    listener.onSelected(items.get(position).getType());
                }

                if(isPopupShowing()){

                    hide();
                }
            }
        });
    }

    /**
     * Adds the six entries only while the list is empty, so repeated show() calls don't add
     * duplicates. The adapter is also created once and then attached to the new grid of each
     * show().
     */
    private void populateItems(){

        if(items.isEmpty()){

            items.add(new AttachmentItem(R.drawable.attach_camera_icon,
                    AttachmentType.CameraPicture,
                    LanguageUtils.passThrough("D49", "Take Image")));

            items.add(new AttachmentItem(R.drawable.attach_gallery_icon,
                    AttachmentType.Gallery,
                    LanguageUtils.passThrough("D7", "Gallery")));

            items.add(new AttachmentItem(R.drawable.attach_audio_icon,
                    AttachmentType.Audio,
                    LanguageUtils.passThrough("D24", "Audio")));

            items.add(new AttachmentItem(R.drawable.attach_video_icon,
                    AttachmentType.Video,
                    LanguageUtils.passThrough("D25", "Video")));

            items.add(new AttachmentItem(R.drawable.attach_doc_icon,
                    AttachmentType.Docs,
                    LanguageUtils.passThrough("D26", "Document")));

            items.add(new AttachmentItem(R.drawable.attach_docshare_icon,
                    AttachmentType.DocShare,
                    LanguageUtils.passThrough("D256", "Doc Share")));
        }

        if(adapter == null)
            adapter = new AttachmentAdapter();

        gridView.setAdapter(adapter);
        // setItems calls notifyDataSetChanged, so filling the adapter after it is attached still
        // refreshes the grid.
        adapter.setItems(items);
    }

    /**
     * Builds an untitled, white-backed Dialog from the popup layout and prepares its grid.
     * bindViews must run first because it sets gridView. Nothing is shown until showPopup is
     * called.
     */
    public void show(){

        //create a layout from the popup design
        View layout = inflater.inflate(R.layout.attachment_popup_window, null);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        layout.setBackgroundColor(Color.WHITE);

        bindViews(layout);

        setItemClickListener();

        populateItems();

        configureGrid();

    }

    /**
     * Shows the dialog built by the last show(). It returns early when no items exist, and
     * exceptions thrown while showing are caught and ignored.
     */
    public void showPopup(View view, int force){

        try{

            if(items.isEmpty()){

                return;
            }

            if(dialog != null)
                dialog.show();
        }
        catch (Exception e){
        }
    }

    public boolean isPopupShowing(){

        return dialog != null && dialog.isShowing();
    }

    public void hide(){

        if(dialog != null){

            dialog.dismiss();
        }
    }

    private class AttachmentItem{

        private String label;
        private int iconRes;
        private AttachmentType type;

        AttachmentItem(int iconRes, AttachmentType type, String label){

            this.iconRes = iconRes;
            this.type = type;
            this.label = label;
        }

        String getLabel(){

            return label;
        }

        AttachmentType getType(){

            return type;
        }

        int getIconRes(){

            return iconRes;
        }
    }

    /**
     * Grid adapter over its own copy of the items, so changes to the popup's list appear only
     * after another setItems call.
     */
    private class AttachmentAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private ArrayList<AttachmentItem> items;

        AttachmentAdapter(){

            inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.items = new ArrayList<>();
        }

        public AttachmentItem getItemAt(int position){

            return items.get(position);
        }

        /**
         * Clears the copy and refills it from the given list; a null or empty list leaves the grid
         * empty.
         */
        void setItems(ArrayList<AttachmentItem> items){

            this.items.clear();

            if(items != null && items.size() != 0){

                this.items.addAll(items);
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // getting the view
            View view = convertView;
            ViewHolder holder;

            // Inflates a new cell only when no recycled view is passed in. The ViewHolder kept in
            // the view's tag saves repeated lookups, and the label and icon are rebound for each
            // position.
            if (view == null) {

                view = inflater.inflate(R.layout.attachment_child_item, null);

                holder = new ViewHolder();

                holder.nameView = (TextView) view.findViewById(R.id.aciTvAttachmentName);

                holder.iconView = (ImageView) view.findViewById(R.id.aciIvAttachmentIcon);

                view.setTag(holder);
            }
            else
                holder = (ViewHolder) view.getTag();

            // getting position data
            AttachmentItem item = items.get(position);

            // setting views data
            holder.nameView.setText(item.getLabel());

            holder.iconView.setImageResource(item.getIconRes());

            return view;
        }

        class ViewHolder{

            TextView nameView;
            ImageView iconView;
        }
    }
}
