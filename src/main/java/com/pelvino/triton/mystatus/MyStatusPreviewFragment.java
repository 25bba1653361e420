/*
 * Lets the user review pending status items before they are uploaded. A view pager shows one
 * StatusPreviewFragment per entry in the shared static statuses list, and a horizontal thumbnail
 * strip mirrors the same list. Footer buttons crop, draw on, delete, attach more or send the item
 * at currentPosition, which onPageSelected keeps in step with the pager. One caption field serves
 * every item, so its text is copied into the current item before the page changes, before the
 * attach menu opens and before sending. Sending checks each file's size and each video's duration,
 * uploads the valid items through MyStatusHelper, empties the list and then leaves the screen as
 * the back button does.
 */
package com.pelvino.triton.mystatus;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.ScribblePanel;
import com.pelvino.triton.apputils.CustomViewPager;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.pelvino.triton.mystatus.StatusPreviewFragment.statuses;

public class MyStatusPreviewFragment extends PageFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "k";
    /**
     * Holds the most recently attached fragment; onAttach sets it and getInstance reads it.
     */
    private static MyStatusPreviewFragment instance;

    //Views
    private ImageView backButton, sendButton, attachButton, profileImage;
    private ImageView undoButton, deleteButton, cropButton, emojiButton, scribbleTextButton, scribbleButton;

    private EditText captionField;
    private RecyclerView slidesPreview;
    private PreviewAdapter previewAdapter;
    private RelativeLayout footerLayout;
    public CustomViewPager viewPager;

    //Adapters
    private PreviewPagerAdapter pagerAdapter;

    /**
     * Index into statuses of the page on screen, starting at 0; every footer action and the strip
     * highlight use it.
     */
    private int currentPosition = 0;

    /**
     * Upper bound on the value returned by MediaStorage.getMediaDuration; a longer video gets an
     * error toast on send and is not uploaded.
     */
    private int maxVideoDuration = 31000;

    /**
     * Drawing panel for the current item, created lazily in showScribbleEditor; stopScribble sets
     * it back to null.
     */
    private ScribblePanel scribbleEditor = null;

    /**
     * Finds the views, wires the pager and the click handlers, and then fills the strip and the
     * footer; the lookups must come first because updatePreviewList, updateControls and applyTints
     * read these fields.
     */
    private void initViews(View view) {

        viewPager = view.findViewById(R.id.mvpfVpPager);
        // The pager adapter is given MainActivity's platform FragmentManager, not this fragment's
        // child manager, so the page fragments belong to the activity.
        pagerAdapter = new PreviewPagerAdapter(MainActivity.getInstance().getFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setStatusFragment(true);
        viewPager.addOnPageChangeListener(this);

        slidesPreview = view.findViewById(R.id.mvpfRvSlidesPreview);
        attachButton = view.findViewById(R.id.mvpfIvFileAttachment);

        footerLayout = view.findViewById(R.id.mvpfRlFooter);
        captionField = view.findViewById(R.id.mvpfEtCaptionMsg);
        captionField.setHint("Add Caption..");
        sendButton = view.findViewById(R.id.mvpfIvSend);

        backButton = view.findViewById(R.id.mvpfIvBack);

        profileImage = view.findViewById(R.id.mvpfIvProfileImage);
        TextView profileChar = view.findViewById(R.id.mvpfTvProfileChar);

        undoButton = view.findViewById(R.id.mvpfIvUndo);
        deleteButton = view.findViewById(R.id.mvpfIvDelete);
        cropButton = view.findViewById(R.id.mvpfIvCrop);
        emojiButton = view.findViewById(R.id.mvpfIvEmojis);
        scribbleTextButton = view.findViewById(R.id.mvpfIvScribbleText);
        scribbleButton = view.findViewById(R.id.mvpfIvScribble);

        scribbleButton.setClipToOutline(true);
        updatePreviewList();

        attachButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        scribbleTextButton.setOnClickListener(this);
        scribbleButton.setOnClickListener(this);

        // updateControls runs before applyTints, so the white filter that applyTints puts on the
        // scribble button replaces the theme tint from updateScribbleButton until updateControls
        // runs again.
        updateControls();
        applyTints();

        profileImage.setClipToOutline(true);
        // Drawable alpha runs from 0 to 255, so 88 makes the footer background about 35% opaque.
        footerLayout.getBackground().setAlpha(88);

        MyStatusHelper.showOwnAvatar(profileImage, profileChar);
        // updateControls has already hidden undo; it is hidden again after the tints are applied.
        undoButton.setVisibility(View.GONE);
    }

    public static void setInstance(MyStatusPreviewFragment instance) {
        MyStatusPreviewFragment.instance = instance;
    }

    public static MyStatusPreviewFragment getInstance() {
        return instance;
    }

    /**
     * The send button's background is filled with the theme colour from
     * MainActivity.selectedColor(false), or with black in the dark theme, and every footer icon is
     * tinted white.
     */
    private void applyTints() {
        int color = MainActivity.selectedColor(false);
        int white = getResources().getColor(R.color.white);

        int sendcolor = color;
        if (ThemeManager.isDarkTheme()) {
            sendcolor = getResources().getColor(R.color.black);
        }

        // The cast requires the send button's background to be a GradientDrawable shape; any other
        // drawable throws ClassCastException.
        GradientDrawable sendDr = (GradientDrawable) sendButton.getBackground();
        sendDr.setColor(sendcolor);

        emojiButton.setColorFilter(white);
        cropButton.setColorFilter(white);
        undoButton.setColorFilter(white);
        deleteButton.setColorFilter(white);
        scribbleTextButton.setColorFilter(white);
        scribbleButton.setColorFilter(white);
        attachButton.setColorFilter(white);
        // SRC_ATOP paints white only over the icon's opaque pixels, so the icon's shape is kept.
        sendButton.setColorFilter(white, PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Crop is offered only for images whose path does not end in "gif": "a.jpg" gives true, while
     * "a.gif" or any video gives false.
     */
    private boolean canCrop(ChatData.MyStatus item) {
        if (item.type == MocaSettings.MOCA_MYSTATUS_TYPE.Image) {

            // endsWith is case-sensitive, so a path ending in "GIF" counts as croppable.
            if (!item.mediaPath.endsWith("gif")) {
                return true;
            }

        }
        return false;

    }

    /**
     * Refreshes the footer for the item at currentPosition: delete shows only when more than one
     * item is left, crop follows canCrop, and undo, emoji, text and scribble stay hidden.
     */
    private void updateControls() {
        ChatData.MyStatus item = getCurrentItem();
        undoButton.setVisibility(View.GONE);
        deleteButton.setVisibility((statuses.size() > 1) ? View.VISIBLE : View.GONE);
        cropButton.setVisibility(canCrop(item) ? View.VISIBLE : View.GONE);
        emojiButton.setVisibility(View.GONE);
        scribbleTextButton.setVisibility(View.GONE);
        scribbleButton.setVisibility(View.GONE);

        // The scribble button's background still follows the item's drawing state even though the
        // button is hidden.
        updateScribbleButton(item.scribbling);

        // The field is always overwritten, so text typed on the previous page does not carry over
        // to an item with no caption.
        if (!TextUtils.isEmpty(item.caption)) {
            captionField.setText(item.caption);
        } else {
            captionField.setText("");
        }
    }

    /**
     * Ends drawing mode for the item. When an editor exists, the drawing is saved over the media,
     * the returned file becomes the item's mediaPath so later size checks and uploads use the
     * drawn-on file, and the editor is released.
     */
    private void stopScribble(ChatData.MyStatus item) {
        item.scribbling = false;
        if (scribbleEditor != null) {
            String path = scribbleEditor.saveScribble(item.mediaPath);
            if (!TextUtils.isEmpty(path)) {
                item.mediaPath = path;
            }

            scribbleEditor.setStatusMode(false, currentPosition);
            scribbleEditor = null;

            // The cached view in the static scribbleViews map is keyed by currentPosition, not by
            // the item's own index.
            if (ScribblePanel.scribbleViews.containsKey(currentPosition)) {
                ScribblePanel.scribbleViews.remove(currentPosition);
            }
        }
    }

    /**
     * Used before the attach menu opens: when the item is in drawing mode and an editor exists,
     * the strokes are replayed under item.id and copied onto the item, and drawing mode ends.
     * Unlike stopScribble, it keeps the editor and leaves mediaPath unchanged.
     */
    private void saveScribble(ChatData.MyStatus item) {

        if (item.scribbling) {
            if (scribbleEditor != null) {
                scribbleEditor.replayPoints(item.id);

                // When ScribbleStore has nothing for this id, the item keeps the strokes it
                // already had.
                if (ScribbleStore.getScribble(item.id) != null) {
                    item.strokes = ScribbleStore.getScribble(item.id);
                }
                item.scribbling = false;
                scribbleEditor.setStatusMode(false, currentPosition);
            }
        }
    }

    /**
     * Cases when there are fewer than two items: a visible strip is hidden and the method returns
     * (even at size 0); at size 0 with the strip already hidden the screen goes back; at size 1
     * with the strip hidden the method falls through and fills the strip.
     */
    private void updatePreviewList() {
        if (statuses.size() < 2) {
            if (slidesPreview.getVisibility() == View.VISIBLE) {
                slidesPreview.setVisibility(View.GONE);
                return;
            } else if (statuses.size() == 0) {
                MainActivity.getInstance().onBackPressed();
                return;
            }
        }

        // The adapter is created once and reused; setItems rebuilds its copy of the list and its
        // thumbnail requests.
        if (previewAdapter == null) {
            previewAdapter = new PreviewAdapter(getActivity());
            slidesPreview.setAdapter(previewAdapter);
        }
        previewAdapter.setItems(statuses);

        // The layout manager, the animator and the adapter are set again on every call, which
        // rebinds every row.
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(MainActivity.getInstance(),
                LinearLayoutManager.HORIZONTAL, false);
        slidesPreview.setLayoutManager(layoutManager);
        slidesPreview.setItemAnimator(new DefaultItemAnimator());
        slidesPreview.setAdapter(previewAdapter);
    }

    /**
     * Creates the panel on first use, attached to the footer and to the current item and position;
     * each later call only switches status mode on or off for currentPosition.
     */
    private void showScribbleEditor(boolean show, ChatData.MyStatus item, View footerLayout) {
        if (scribbleEditor == null) {
            scribbleEditor = new ScribblePanel();
            scribbleEditor.initStatusScribble(getActivity(), footerLayout, item, currentPosition);
            // onHide and onButton do nothing. onExport with isSave builds a new status from
            // fileCaption, sends it, shows a toast only on MOCA_STATUS_OK and leaves the screen;
            // it returns null in every case.
            scribbleEditor.setListener(new ScribblePanel.ScribbleListener() {
                @Override
                public void onHide() {

                }

                @Override
                public void onButton(String type) {

                }

                @Override
                public String onExport(boolean isSave, String fileCaption) {
                    if (isSave) {

                        String scribble = fileCaption;
                        ChatData.MyStatus status = MyStatusHelper.createStatusItem(scribble);
                        MOCA_STATUS_CODE result = MyStatusHelper.sendStatus(true, status);

                        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            ToastHelper.showOnMainThread("scribble send", -1);
                        }

                        MainActivity.getInstance().onBackPressed();
                    }

                    return null;
                }
            });
        }

        scribbleEditor.setStatusMode(show, currentPosition);
    }

    /**
     * A white background marks drawing as active and a transparent one marks it as off; the icon
     * takes the theme colour.
     */
    private void updateScribbleButton(boolean active) {
        GradientDrawable dr = (GradientDrawable) scribbleButton.getBackground();
        dr.setColor((active) ? Color.WHITE : Color.TRANSPARENT);

        scribbleButton.setColorFilter(MainActivity.selectedColor(false));
    }

    /**
     * Switches drawing mode for the current item: stopping saves the drawing through stopScribble,
     * and starting opens the editor and clears any earlier strokes.
     */
    private void toggleScribble() {
        ChatData.MyStatus item = statuses.get(currentPosition);
        if (item != null) {

            if (item.scribbling) {
                stopScribble(item);
            } else {
                // The flag must be set before showScribbleEditor, which passes it as the show
                // argument.
                item.scribbling = true;
                showScribbleEditor(item.scribbling, item, footerLayout);
                scribbleEditor.clearScribble();
            }

            // While drawing, swiping is turned off so the page being drawn on stays in view; with
            // a single item, paging is left as it is.
            if (statuses.size() > 1) {
                viewPager.setPagingEnabled(!item.scribbling);
            }

            updateScribbleButton(item.scribbling);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout params on the layout's root are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.mystatus_view_pager_fragment, null, false);
        MainActivity.getInstance().togglePanel(false);

        initViews(view);
        return view;
    }

    /**
     * Returns null when the list is empty, and otherwise the item at currentPosition.
     */
    public ChatData.MyStatus getCurrentItem() {
        if (statuses.size() > 0) {
            return statuses.get(currentPosition);
        }
        return null;
    }

    /**
     * Registers this fragment as the static instance as soon as it is attached, so getInstance
     * works before the view exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setInstance(this);
    }

    /**
     * Deletes every pending item's media file, empties the shared list, drops every page and every
     * cached scribble view, and returns false in every case.
     */
    public boolean clearAll() {

        if (statuses.size() > 0) {
            for (ChatData.MyStatus item : statuses) {
                MediaStorage.deleteFile(item.mediaPath);
            }
        }

        // The list must be emptied before notifyDataSetChanged, because getCount reads its size.
        statuses.clear();
        pagerAdapter.notifyDataSetChanged();
        ScribblePanel.scribbleViews.clear();
        return false;
    }

    /**
     * Records the new index and scrolls the strip to it.
     */
    @Override
    public void onPageSelected(int i) {
        currentPosition = i;

        //select the pager on the slides in the preview
        slidesPreview.scrollToPosition(i);
        // Rebinding every row moves the highlight padding, because bindPreview compares each row's
        // position with currentPosition.
        previewAdapter.notifyDataSetChanged();
        updateControls();

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Runs on every drag, settle and idle change; when a drag begins currentPosition still points
     * to the page being left, so its caption is saved before onPageSelected loads the next one.
     */
    @Override
    public void onPageScrollStateChanged(int i) {
        ChatData.MyStatus item = getCurrentItem();
        // With an empty list, getCurrentItem returns null and this dereference throws.
        item.caption = captionField.getText().toString();
    }

    /**
     * Dispatches on the clicked view's id; send deliberately falls through into the back case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The field's text is stored on the current item first, so the page on screen keeps
            // its latest caption; with an empty list, nothing is sent and the screen stays open.
            case R.id.mvpfIvSend: {
                if (currentPosition != -1) {
                    String caption = captionField.getText().toString();
                    ChatData.MyStatus item = getCurrentItem();
                    if (item == null) return;

                    item.caption = caption;
                }

                // Counts only the items whose upload call did not return MOCA_STATUS_OK; items
                // that fail validation are reported separately by toast.
                int failedCount = 0;
                for (int i = 0; i < statuses.size(); i++) {
                    ChatData.MyStatus item = statuses.get(i);


                    // A playing preview video is released before the upload starts; the check
                    // repeats for each item.
                    if (StatusPreviewFragment.getInstance() != null && StatusPreviewFragment.getInstance().isVideoPlaying()) {
                        StatusPreviewFragment.getInstance().releasePlayer();
                    }

                    // Ending drawing first puts the drawn-on file into mediaPath before its size
                    // is read.
                    if (item.scribbling) {
                        stopScribble(item);
                    }

                    if (item.scribbling) {
                        item.scribbling = false;
                    }

                    // File.length() gives 0 for a missing file, so a missing file is reported as
                    // too small.
                    File file = new File(item.mediaPath);
                    long size = file.length();

                    // An empty string means the item passed validation; any other text is shown as
                    // a toast and the item is skipped.
                    String error = "";
                    if (size == 0) {
                        error = "File size is lower than limits";
                    } else if (size > MessageUtils.maxFileSize) {
                        error = "File size is higher than limits";
                    } else {
                        // Only videos have their duration checked: a value of 0 or less, or a
                        // value above maxVideoDuration, is rejected.
                        if (item.type == MocaSettings.MOCA_MYSTATUS_TYPE.Video) {
                            final long duration = MediaStorage.getMediaDuration(item.mediaPath);
                            if (duration <= 0) {
                                error = "Video duration is lower than limits";
                            } else if (duration > maxVideoDuration) {
                                error = "Video duration is higher than limits";

                            }
                        }

                        // A valid item is uploaded, and continue skips the error toast below.
                        if (error.isEmpty()) {
                            MOCA_STATUS_CODE result = MyStatusHelper.sendStatus(true, item);
                            if (result != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                failedCount++;
                            }

                            continue;
                        }
                    }

                    // Reached only by items that failed a check; the toast uses the error text and
                    // this screen's page ordinal.
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("", error), page.ordinal());
                }

                // Examples: 1 failure gives "1 status failed…", and 3 failures give "3 statuses
                // failed…".
                if (failedCount > 0) {
                    ToastHelper.showOnMainThread(((failedCount == 1) ? failedCount + " status" : failedCount + " statuses") + " failed to upload, Try again later...", -1);
                }

                // The list is emptied whatever the outcome, including skipped and failed items,
                // before the fall-through goes back.
                statuses.clear();
            }
            // after sending, leave the screen as the back button does

            case R.id.mvpfIvBack:
                MainActivity.getInstance().onBackPressed();
                break;

            // Delete and undo share this handler: the current item leaves the list, its media file
            // is deleted, and the pager and the strip are refreshed.
            case R.id.mvpfIvDelete:
            case R.id.mvpfIvUndo: {
                ChatData.MyStatus status = statuses.remove(currentPosition);
                MediaStorage.deleteFile(status.mediaPath);
                pagerAdapter.notifyDataSetChanged();
                updatePreviewList();
                // Example: deleting position 2 of three items leaves size 2, so 2 < 2 is false and
                // updateControls is skipped here.
                if (currentPosition < statuses.size()) {
                    updateControls();
                }
            }
            break;

            case R.id.mvpfIvFileAttachment:
                // Caption and drawing are stored on the item before the attach menu opens to add
                // more.
                ChatData.MyStatus status = statuses.get(currentPosition);
                status.caption = captionField.getText().toString();

                saveScribble(status);
                MyStatusHelper.showAttachMenu(true);
                break;

            // Opens the crop screen with the current image as "source" and a temp PNG as "dest".
            case R.id.mvpfIvCrop: {
                // The file name carries the position, so position 2 writes "crop_mystatus2.png" in
                // the temp dir, and a later crop of that position reuses the same name.
                Uri destinationUri = Uri.fromFile(new File(MediaStorage.getTempDir(), "crop_mystatus" + currentPosition + ".png"));


                ChatData.MyStatus item = getCurrentItem();

                HashMap<String, Object> parms = new HashMap<>();
                parms.put("source", Uri.fromFile(new File(item.mediaPath)));
                parms.put("dest", destinationUri);

                MainActivity.getInstance().showScreen(ChatData.Screen.MyStatusCrop, parms);
            }
            break;

            // Switches drawing mode on the current item.
            case R.id.mvpfIvScribble:
                toggleScribble();
                break;

            default:
                break;
        }
    }

    // Adapter for the strip of slide thumbnails below the pager
    private class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder> {

        /**
         * Copy of statuses made by setItems; getItemCount reads this copy, while bindPreview reads
         * the shared list by position, so updatePreviewList refreshes it after each change.
         */
        private List<ChatData.MyStatus> items = new ArrayList<>();

        /**
         * Thumbnail edge in pixels, taken from the buddy_profile_icon_size dimension.
         */
        private final float thumbSize;
        /**
         * One image request per item, at the same index as items.
         */
        private List<ImageLoader.ImageRequest> thumbnails = new ArrayList<>();

        /**
         * Caches one strip row's views; the delete icon starts hidden.
         */
        public class PreviewViewHolder extends RecyclerView.ViewHolder {

            private ImageView typeIcon;
            private ImageView deleteImage;
            private ImageView slideImage;

            public PreviewViewHolder(View view) {
                super(view);

                slideImage = view.findViewById(R.id.mprliIvSlide);
                deleteImage = view.findViewById(R.id.mprliIvDelete);
                deleteImage.setVisibility(View.GONE);
                typeIcon = view.findViewById(R.id.mprliIvTypeIcon);
                typeIcon.setColorFilter(Color.WHITE);
            }


        }

        /**
         * Rebuilds both lists from scratch; a null argument leaves them both empty.
         */
        public void setItems(List<ChatData.MyStatus> items) {

            this.items.clear();
            this.thumbnails.clear();

            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    this.items.add(items.get(i));
                    // Each request is keyed by its index string, so the third item uses "2" with
                    // id 2, and it shows the file-picker placeholder while loading.
                    ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(i + "", i, -1);
                    request.setSizeF(thumbSize, thumbSize);
                    request.setPath(items.get(i).mediaPath, null);
                    request.setPlaceholder(R.drawable.filepicker_image_icon);
                    thumbnails.add(request);
                }
            }
        }

        public PreviewAdapter(Context context) {
            thumbSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public PreviewAdapter.PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPreviewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PreviewViewHolder holder, int position) {
            bindPreview(holder, position);
        }

        public PreviewViewHolder createPreviewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mystatus_preview_list_item, parent, false);
            return new PreviewViewHolder(view);
        }

        /**
         * Highlights the selected row with 5-pixel padding, shows the video badge for videos,
         * loads the thumbnail and wires the row's taps.
         */
        public void bindPreview(PreviewViewHolder holder, int position) {

            if (currentPosition == position) {
                holder.slideImage.setPaddingRelative(5, 5, 5, 5);
            } else {
                holder.slideImage.setPaddingRelative(0, 0, 0, 0);
            }

            ChatData.MyStatus item = statuses.get(position);
            holder.typeIcon.setVisibility((item.type == MocaSettings.MOCA_MYSTATUS_TYPE.Video) ? View.VISIBLE : View.GONE);

            MainActivity.imageLoader.display(holder.slideImage, null, thumbnails.get(position));
            // A tap saves the caption of the page on screen, then jumps the pager without
            // animation to the row's current adapter position and rebinds the strip.
            holder.slideImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getCurrentItem().caption = captionField.getText().toString();
                    viewPager.setCurrentItem(holder.getAdapterPosition(), false);

                    notifyDataSetChanged();
                }
            });

            // Returns false, so a long press is not consumed.
            holder.slideImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }

            });

            // The listener captures the position at bind time.
            holder.deleteImage.setOnClickListener(new DeleteClickListener(position, holder));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Removes the status at the captured position from the shared list and refreshes the strip; it
     * neither deletes the file nor notifies the pager.
     */
    private class DeleteClickListener implements View.OnClickListener {
        private final int position;

        private DeleteClickListener(int position, PreviewAdapter.PreviewViewHolder holder) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.mprliIvDelete) {

                // remove(Object) takes out the first entry equal to this item.
                ChatData.MyStatus item = statuses.get(position);
                statuses.remove(item);
                updatePreviewList();
            }
        }
    }

    // Supplies one StatusPreviewFragment per pending status to the view pager
    public class PreviewPagerAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {

        private final String TAG = PreviewPagerAdapter.class.getSimpleName();

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: always recreate the pages
            return -2;
        }

        /**
         * Each page gets a new fragment that carries its index into statuses under ITEM_POSITION.
         */
        @Override
        public Fragment getItem(int i) {

            StatusPreviewFragment fragment = new StatusPreviewFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("ITEM_POSITION", i);
            fragment.setArguments(bundle);

            return fragment;
        }

        /**
         * The page count follows the shared list, so after a change plus notifyDataSetChanged the
         * removed pages disappear.
         */
        @Override
        public int getCount() {
            return statuses.size();
        }
    }

}
