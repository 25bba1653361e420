/*
 * Shows a list of MenuItem2 rows, with an optional header of icon and title, in a dialog with no
 * title bar, and reports one result through OnItemSelectedListener. Callers give items and a
 * listener through setItems, set size, gravity, background and cancel-on-outside-touch, then call
 * show, which builds the views in buildContent and opens them with showInDialog. The dismissed
 * flag lets the listener fire once per instance: a tap on a clickable row reports (requestCode,
 * true, item), and a close without a pick, through dismiss or the dialog's own dismissal, reports
 * (requestCode, false, null). isShowing and dismiss also handle a PopupWindow, which they check
 * before the dialog.
 */
package com.pelvino.triton.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu2 {

    public static final String TAG = "e";

    /**
     * id is the key a listener matches to act on a pick; iconRes -1 means no icon.
     */
    public static class MenuItem2 {
        public String id;
        public int iconRes = -1;
        public String title;
        public boolean clickable = true;
        /**
         * Shows the trailing "more" image on the row; when it is false the image is made
         * invisible, so it still takes up space.
         */
        boolean showMore = false;
        public boolean selectable = true;

        /**
         * Items made with this constructor are clickable and have no "more" image.
         */
        public MenuItem2(String id, int iconRes, String title) {
            this(id, iconRes, title, true, false);
        }

        public MenuItem2(String id, int iconRes, String title, boolean isClickable,
                         boolean showMore) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
            this.clickable = isClickable;
            this.showMore = showMore;
        }

        @Override
        public String toString() {
            return "";
        }

    }

    public interface OnItemSelectedListener {
        /**
         * productId receives the popup's requestCode; item is null whenever itemSelected is false.
         */
        void onItemSelected(int productId, boolean itemSelected, MenuItem2 item);
    }

    /**
     * Given back unchanged as the first argument of every listener call.
     */
    private int requestCode;
    /**
     * Header icon, either a Uri or a file path String; it is used only when iconRes is -1.
     */
    private Object icon;
    private String title;
    private List<MenuItem2> items;
    private OnItemSelectedListener listener;
    private int iconRes = -1;
    private Context context;
    private int gravity = Gravity.CENTER;
    /**
     * Never reset, so at most one listener call is made for each PopupMenu2.
     */
    private boolean dismissed = false;
    private int width = FrameLayout.LayoutParams.WRAP_CONTENT;
    private int height = FrameLayout.LayoutParams.WRAP_CONTENT;
    private Dialog dialog = null;
    private PopupWindow popupWindow = null;
    private boolean useThemeBackground = true;
    private boolean cancelOnTouchOutside = false;
    /**
     * Set only through setYOffset, which adds 10dp to the value it is given.
     */
    private int yOffset = -1;

    public PopupMenu2(Context context, int requestCode, Object icon, String title) {
        this.items = new ArrayList<>();
        this.context = context;
        this.requestCode = requestCode;
        this.icon = icon;
        this.title = title;
    }

    /**
     * The dismiss listener covers closes that do not pass through dismiss, such as back or an
     * outside touch when cancelOnTouchOutside is true. The listener is called without a null
     * check, so setItems must run before show.
     */
    private void showInDialog(View popupContentView) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(popupContentView);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissed) {
                    dismissed = true;
                    listener.onItemSelected(requestCode, false, null);
                }
            }
        });
        // The window's current attributes are copied first, so only width, height and gravity
        // change when they are applied after show.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = width;
        wmlp.height = height;
        wmlp.gravity = this.gravity;

        dialog.show();
        dialog.getWindow().setAttributes(wmlp);

    }

    /**
     * Returns a vertical column with the optional header above a scroll view that holds one
     * inflated row per item, in list order.
     */
    private View buildContent() {

        LinearLayout topRoot = new LinearLayout(context);
        topRoot.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header appears only when a non-empty title was given, and it reuses the item row
        // layout.
        if (!TextUtils.isEmpty(this.title)) {
            View topView = vi.inflate(R.layout.custom_popup_menu_item, null);
            topRoot.addView(topView);
            RelativeLayout topViewRelativeLayout = topView.findViewById(R.id.cpmiRlRoot);
            RelativeLayout topViewIconLayout = topView.findViewById(R.id.cpmiRlIcon);
            ImageView topViewIcon = topView.findViewById(R.id.cpmiIvIcon);
            TextView topViewTitle = topView.findViewById(R.id.cpmiTvTitle);
            ImageView topViewMore = topView.findViewById(R.id.cpmiIvMore);
            topViewIcon.setClipToOutline(true);

            if (useThemeBackground) {
                int themeColor = MainActivity.getThemeColor(false);
                topViewRelativeLayout.setBackgroundColor(themeColor);
            }

            // Icon priority: resource id, then a Uri or a file path decoded to 28dp
            // square, otherwise the icon column is hidden.
            if (iconRes != -1) {
                topViewIcon.setImageResource(iconRes);
            }
            else if (icon != null) {

                int width = ScreenUtils.dpToPx(28);
                int height = width;
                Bitmap bitmap = null;
                if (icon instanceof Uri) {
                    // The Uri is rebuilt from its text before a scaled bitmap is loaded at the
                    // 28dp size.
                    bitmap = BitmapUtils.loadScaledBitmapFromUri(Uri.parse(icon.toString()),
                            width, height, -1);
                } else if (icon instanceof String) {
                    bitmap = BitmapUtils.decodeSampledFile((String) icon,
                            width, height);
                }

                // A decode that fails hides the icon area instead of leaving it blank.
                if (bitmap != null) {
                    topViewIcon.setImageBitmap(bitmap);
                } else {
                    topViewIconLayout.setVisibility(View.GONE);
                }
            }
            else {
                topViewIconLayout.setVisibility(View.GONE);
            }

            topViewTitle.setText(title);
            topViewTitle.setTextColor(context.getResources().getColor(R.color.colorCustomPopupTitleText));
            topViewTitle.setTypeface(null, Typeface.BOLD);
            // The header never shows the "more" image.
            topViewMore.setVisibility(View.INVISIBLE);
        }

        ScrollView scrollView = new ScrollView(context);
        LinearLayout scrollLayout = new LinearLayout(context);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(scrollLayout);

        if (useThemeBackground) {
            int secondaryColor = MainActivity.getSecondaryColor();
            scrollView.setBackgroundColor(secondaryColor);
        }

        topRoot.addView(scrollView);

        // Reserve an icon column only when at least one item has an icon
        boolean hasIcon = false;
        for (int i = 0; i < items.size(); i++) {
            MenuItem2 item = this.items.get(i);
            if (item.iconRes != -1) {
                hasIcon = true;
                break;
            }
        }

        for (int i = 0; i < items.size(); i++) {

            View v = vi.inflate(R.layout.custom_popup_menu_item, null);
            scrollLayout.addView(v);

            RelativeLayout relativeLayout = v.findViewById(R.id.cpmiRlRoot);
            RelativeLayout imageLayout = v.findViewById(R.id.cpmiRlIcon);
            ImageView imageView = v.findViewById(R.id.cpmiIvIcon);
            imageView.setClipToOutline(true);
            TextView textView = v.findViewById(R.id.cpmiTvTitle);
            ImageView moreImage = v.findViewById(R.id.cpmiIvMore);

            if (useThemeBackground) {
                int secondaryColor = MainActivity.getSecondaryColor();
                relativeLayout.setBackgroundColor(secondaryColor);
            }

            final MenuItem2 item = this.items.get(i);

            if (hasIcon) {

                if (item.iconRes != -1) {
                    imageView.setImageResource(item.iconRes);
                } else {
                    imageLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                imageLayout.setVisibility(View.GONE);
            }

            textView.setText(item.title);
            if (!item.showMore) {
                moreImage.setVisibility(View.INVISIBLE);
            }

            // A tap reports the item first and then calls dismiss; since dismissed is already
            // true, neither dismiss nor the dialog's dismiss listener reports a second, empty
            // result.
            if (item.clickable) {
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!dismissed) {
                            dismissed = true;
                            listener.onItemSelected(requestCode, true, item);
                        }
                        dismiss();
                    }
                });
            } else {
                // A non-clickable row gets no click listener, grey text and a disabled "more"
                // image.
                textView.setTextColor(Color.GRAY);
                if (item.showMore) {
                    BitmapUtils.setEnabledState(false, moreImage, R.drawable.menu);
                }
            }
        }

        return topRoot;
    }

    public void show() {

        // A new dialog and new views are built on each call; the header and rows use the items and
        // settings as they stand at this moment.
        this.showInDialog(this.buildContent());
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Copies the entries into the popup's own list, so later changes to the caller's list are not
     * seen.
     */
    public void setItems(List<MenuItem2> items, OnItemSelectedListener l) {
        this.items.clear();
        this.items.addAll(items);
        this.listener = l;
    }

    public void setUseThemeBackground(boolean useThemeBackground) {
        this.useThemeBackground = useThemeBackground;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    /**
     * Returns false once dismiss has cleared both references, and before show has run.
     */
    public boolean isShowing() {
        if (this.popupWindow != null) {
            return this.popupWindow.isShowing();
        }

        if (this.dialog != null) {
            return this.dialog.isShowing();
        }

        return false;
    }

    /**
     * Reports a close without a pick only if nothing was reported yet, then closes the window. It
     * clears the reference even when the window was not showing, so a second call does nothing.
     */
    public void dismiss() {

        if (this.popupWindow != null) {
            if (this.popupWindow.isShowing()) {
                if (!dismissed) {
                    dismissed = true;
                    listener.onItemSelected(requestCode, false, null);
                }
                this.popupWindow.dismiss();
            }

            this.popupWindow = null;
        }

        else if (this.dialog != null) {

            if (this.dialog.isShowing()) {
                if (!dismissed) {
                    dismissed = true;
                    listener.onItemSelected(requestCode, false, null);
                }

                if (this.dialog != null) {
                    this.dialog.dismiss();
                }
            }

            this.dialog = null;
        }
    }

    /**
     * The 10dp is added to the caller's value, so passing dpToPx(10) stores 20dp in pixels.
     */
    public void setYOffset(int yOffset) {
        this.yOffset = ScreenUtils.dpToPx(10) + yOffset;
    }
}
