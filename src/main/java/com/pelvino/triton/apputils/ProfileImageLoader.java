/*
 * Loads the user's own or a contact's profile picture on a background thread and shows it on the
 * UI thread. Callers construct it, pass views and a callback through setViews, optionally set
 * forceRefresh, then execute it. doInBackground picks a picture source, decodes it or falls back
 * to a bundled drawable, works out initials and crops to a circle. The fields usedPlaceholder,
 * displayedName, hasPicture and loaded carry the outcome to onPostExecute, which chooses between
 * showing the image and showing initials.
 */
package com.pelvino.triton.apputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

public class ProfileImageLoader extends AsyncTask<Void, Integer, Bitmap> {

    private static final String TAG = "al";

    private ProgressBar progressBar;
    private ImageView imageView;
    private TextView nameView;
    private ChatData.Contact contact;

    /**
     * Edge length in pixels for circular crops and the placeholder circle: 256 dp on normal or
     * small screens, otherwise 320 dp.
     */
    private int maxSize = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 256 : 320);

    private boolean usedPlaceholder = false;
    private boolean forceRefresh = false;
    private boolean isSelf = false;

    private boolean fullImage = false, skipScale = false;
    /**
     * hasPicture is set only when a picture file was decoded, and loaded only when a photo URI
     * was; both are passed to the callback.
     */
    private boolean hasPicture = false;
    private boolean loaded = false;

    public interface ImageLoadCallback {

        public void onImageLoaded(boolean success, boolean hasPicture, boolean loaded);
    }

    private ImageLoadCallback cb;
    private String displayedName = "";

    public ProfileImageLoader(ChatData.Screen fragmentType, ChatData.Contact contact) {

        this.contact = contact;

        // The contact must not be null, because its number is read here to detect the user's own
        // profile.
        if (MainActivity.isOwnAddress(this.contact.mobileNo)) {
            isSelf = true;
        }

        if (fragmentType == ChatData.Screen.ProfileFullImage) {
            fullImage = true;
        }
    }

    public ProfileImageLoader(boolean fullImage, ChatData.Contact contact) {

        this.contact = contact;

        if (MainActivity.isOwnAddress(this.contact.mobileNo)) {
            isSelf = true;
        }

        this.fullImage = fullImage;
        // Only this constructor sets skipScale, so its non-full images are returned unscaled
        // instead of being cropped to a circle.
        skipScale = true;
    }

    protected Bitmap loadImage(Void... args) {

        boolean isGroup = false;
        Bitmap bitmap = null;
        String pictureFile = null;
        String pictureUri = null;

        try {

            publishProgress(1);

            if (isSelf) {
                try {
                    // A failed fetch of the user's own picture leaves no file, which leads to the
                    // placeholder below.
                    pictureFile = Moca.instance().getProfilePicture(forceRefresh);
                } catch (Exception e) {
                    pictureFile = null;
                }

            } else if (contact != null) {
                contact.normalizeFields();

                pictureFile = contact.downloadPath;
                pictureUri = contact.photoUri;

                isGroup = !TextUtils.isEmpty(contact.groupId);

                // With forceRefresh a fresh copy is requested for the group or the person; if that
                // fails, the cached download path is used instead.
                if (forceRefresh) {
                    try {
                        if (isGroup) {
                            pictureFile = Moca.instance().getGroupPicture(contact.groupId, true);

                        } else {
                            pictureFile = Moca.instance().getContactPicture(contact.mobileNo, true);
                        }
                    } catch (Exception e) {
                        pictureFile = contact.downloadPath;
                    }
                }
            }

            // Checked after the possibly slow fetch and again after decoding, so a cancelled task
            // returns null and AsyncTask skips onPostExecute.
            if (isCancelled()) {
                return null;
            }

            if (BitmapUtils.isImageFile(pictureFile)) {

                // The file is decoded at -1 by -1 unless the manufacturer check below asks for 512
                // by 512.
                int displayWidth = -1, displayHeight = -1;

                if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
                    displayWidth = 512;
                    displayHeight = 512;
                }

                try {
                    bitmap = BitmapUtils.decodeSampledFile(pictureFile, displayWidth, displayHeight);
                } catch (Exception e) {
                    bitmap = null;
                }
                // The resolved file is written back to the contact, so a forced refresh updates
                // its cached path.
                contact.downloadPath = pictureFile;
                hasPicture = bitmap != null;

            } else if (!TextUtils.isEmpty(pictureUri)) {
                try {
                    bitmap = BitmapUtils.loadBitmapFromUri(Uri.parse(pictureUri));
                } catch (Exception e) {
                    bitmap = null;
                }
                loaded = bitmap != null;
            }

            if (isCancelled()) {
                return null;
            }

            // Any missing or undecodable picture ends here: progress value 2 is published and a
            // bundled drawable is used, the large self placeholder for the user, otherwise the
            // group or profile icon.
            if (bitmap == null) {

                publishProgress(2);
                usedPlaceholder = true;

                if (isSelf) {
                    bitmap = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.drawable.no_buddy_large);

                } else {

                    int defaultResource = (isGroup) ? R.drawable.group : R.drawable.profile_icon;
                    bitmap = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), defaultResource);
                }
            }

            // Initials are computed only for placeholders: from the session name for the user, or
            // from the contact's display name when hasName is false; otherwise displayedName stays
            // empty.
            displayedName = "";

            if (usedPlaceholder) {

                if (isSelf) {
                    displayedName = ChatData.getInitials(MainActivity.session.displayName);

                } else if (!contact.hasName) {
                    displayedName = ChatData.getInitials(contact.displayName);
                }
            }

            // Full images are returned at their decoded size. Otherwise a placeholder with
            // initials is returned as is, since showImage then hides the image view, and skipScale
            // images also skip the crop; everything else is cropped to a circle of maxSize.
            if (!fullImage) {

                // placeholders shown as initials and images that skip scaling are returned as they are
                if (usedPlaceholder) {
                    if (!TextUtils.isEmpty(displayedName)) {
                        return bitmap;
                    }
                } else if (skipScale) {
                    return bitmap;
                }

                bitmap = BitmapUtils.makeCircular(bitmap, maxSize);
            }

            return bitmap;

        } catch (Exception ignore) {
        }

        // An unexpected exception returns whatever bitmap was held at that point, possibly null.
        return bitmap;
    }

    protected void showImage(Bitmap bitmap) {

        try {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (imageView != null) {

                // There are three outcomes. A placeholder with initials shows only the name view,
                // coloured from the page and status bar colours in a light theme. A placeholder
                // without initials shows the white-filtered icon on a filled circle, leaving the
                // image view's visibility unchanged in full-image mode. A real picture clears the
                // filter and background and hides the name view.
                if (usedPlaceholder) {

                    if (!TextUtils.isEmpty(displayedName)) {
                        imageView.setVisibility(View.GONE);
                        nameView.setText(displayedName);
                        nameView.setVisibility(View.VISIBLE);

                        if (!ThemeManager.isDarkTheme()) {
                            nameView.setTextColor(MainActivity.getPageBackgroundColor());

                            Drawable drawable = nameView.getBackground();

                            // Recolouring a GradientDrawable in place keeps its shape, whereas
                            // setBackgroundColor would replace it with a plain colour.
                            if (drawable instanceof GradientDrawable) {
                                ((GradientDrawable)drawable).setColor(MainActivity.getStatusBarColor());

                            } else {
                                nameView.setBackgroundColor(MainActivity.getStatusBarColor());
                            }
                        }

                    } else {

                        if (fullImage == false) {
                            imageView.setVisibility(View.VISIBLE);
                        }

                        nameView.setVisibility(View.GONE);

                        imageView.setColorFilter(Color.WHITE);

                        imageView.setBackground(
                                BitmapUtils.createFilledCircle(MainActivity.getInstance().getResources().getColor(R.color.custom_pic_default), maxSize));

                        imageView.setImageBitmap(bitmap);
                    }

                } else {
                    imageView.setColorFilter(null);
                    imageView.setVisibility(View.VISIBLE);
                    nameView.setVisibility(View.GONE);
                    imageView.setImageBitmap(bitmap);
                }

                if (usedPlaceholder == false) {
                    imageView.setBackground(null);
                }
            }

            // Success is always reported as true; hasPicture and loaded tell the caller what was
            // actually found.
            cb.onImageLoaded(true, hasPicture, loaded);

        } catch (Exception ignore) {
        }
    }

    public void setViews(ProgressBar progressBar, ImageView imageView, TextView nameView, ImageLoadCallback cb) {
        this.progressBar = progressBar;
        this.imageView = imageView;
        this.nameView = nameView;
        this.cb = cb;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    protected void updateProgress(Integer... values) {

        if (progressBar == null) {
            return;
        }

        // Both progress values look the same: a visible bar on a transparent background.
        switch (values[0]) {

            case 1:
            case 2:
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return loadImage(voids);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showImage(bitmap);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        updateProgress(values);
    }
}
