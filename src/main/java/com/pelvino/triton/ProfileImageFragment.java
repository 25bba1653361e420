/*
 * Shows one contact's or group's profile photo full size and offers changing or sharing it from
 * the menu. setProfile must supply the contact before the view is made, because onCreateView reads
 * it for the header. Each start runs a ProfileImageLoader that fills the photo, initials and
 * progress views and then reports whether the picture can be shared or edited. Those flags drive
 * the menu, and when neither holds the page backs out. Images picked by the user come back through
 * onImageResult and go to cropping, and any other result path is handed to CallManager.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ProfileImageLoader;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.dialogs.ProfilePhotoChooser;
import com.mursal.R;

import java.io.File;

public class ProfileImageFragment extends PageFragment
{
    private static final String TAG = "as";
    private static ProfileImageFragment instance = null;
    private ChatData.Contact profile = null;
    private RelativeLayout profileHolder;
    private ImageView photo;
    private TextView initialsText;
    private ProgressBar progressBar;

    private int imageSize = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 128 : 256);
    private boolean canShare = false;
    private boolean canEdit = false;
    private ProfileImageLoader loadTask = null;
    private Handler handler = new Handler();

    public ProfileImageFragment()
    {
        super();
        // page is passed on to the loader and to CallManager.setPicture.
        page = ChatData.Screen.ProfileFullImage;
    }

    private static void setInstance(ProfileImageFragment _instance)
    {
        instance = _instance;
    }

    /**
     * Copies the picture to a fixed temp name that keeps its extension (if the extension found is
     * jpg, the copy is sharepic.jpg in the temp dir) and offers the copy through a share chooser.
     * An earlier copy is deleted first. If the copy fails no chooser opens, and any exception is
     * caught with nothing shown.
     */
    private void sharePicture(String localPath)
    {
        try
        {
            String extension = MediaStorage.getExtensionIfExists(localPath);
            String newPath = MediaStorage.getTempDir() + "sharepic" + "." + extension;

            MediaStorage.deleteFile(newPath);
            if (MediaStorage.copyFile(localPath, newPath))
            {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newPath)));

                startActivity(Intent.createChooser(shareIntent, LanguageUtils.passThrough("", "Share file using")));
            }
        }
        catch (Exception e)
        {
        }
    }

    public static boolean isShowing()
    {
        if (instance == null)
        {
            return false;
        }

        return instance.isActivePage();
    }

    /**
     * True only when this page is active and shows the given profile, and false when address and
     * groupId are both empty. A non-empty groupId takes precedence and matches only a group
     * profile with that id, so isViewingProfile("x", "g1") on a contact profile is false.
     * Otherwise address is compared with mobileNo.
     */
    public static boolean isViewingProfile(String address, String groupId)
    {
        if (instance != null && getInstance().profile != null)
        {
            if (TextUtils.isEmpty(address) && TextUtils.isEmpty(groupId))
            {
                return false;
            }

            if (!instance.isActivePage())
            {
                return false;
            }

            if (!TextUtils.isEmpty(groupId))
            {
                if (getInstance().profile.isGroup)
                {
                    return getInstance().profile.groupId.equals(groupId);
                }
            }
            else if (!TextUtils.isEmpty(address))
            {
                return getInstance().profile.mobileNo.equals(address);
            }
        }

        return false;
    }

    public static ProfileImageFragment getInstance()
    {
        return instance;
    }

    /**
     * Passes the path to CallManager.setPicture with the group id for groups and null for
     * contacts, and shows the progress bar only when that call returns true.
     */
    private void startImageDownload(final String localPath)
    {
        if (CallManager.setPicture(page, profile.isGroup ? profile.groupId : null, localPath))
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void startLoad(boolean forceRefresh)
    {
        // Any running loader is cancelled first, so two loaders never write to the same views.
        cancelLoad();

        loadTask = new ProfileImageLoader(page, profile);
        loadTask.setViews(progressBar, photo, initialsText, new ProfileImageLoader.ImageLoadCallback()
        {
            @Override
            public void onImageLoaded(boolean failed, boolean dlcanShare, boolean dlcanEdit)
            {
                // canShare and canEdit take the values the loader reports.
                canShare = dlcanShare;
                canEdit = dlcanEdit;

                // The menu is rebuilt so the edit and share items follow the new flags; when
                // neither is allowed there is nothing to act on, so the page closes.
                MainActivity.getInstance().invalidateOptionsMenu();

                if (!dlcanShare && !dlcanEdit)
                {
                    MainActivity.getInstance().onBackPressed();
                }
            }
        });
        loadTask.setForceRefresh(forceRefresh);
        loadTask.execute();
    }

    /**
     * Also runs from onStop, so no load outlives the visible page. Clearing loadTask makes a
     * second call do nothing.
     */
    private void cancelLoad()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public void onImageResult(final int reqCode, final String mediaPath)
    {
        // Codes 1106 and 1107 send the file to cropping, with output to crop_customPic.png in the
        // temp dir; the crop uses code 1110 when the profile has no group id and 1111 when it has
        // one. Any other code passes mediaPath straight to startImageDownload.
        if (reqCode == 1107 || reqCode == 1106)
        {
            Uri sourceUri = Uri.fromFile(new File(mediaPath));
            Uri destinationUri = Uri.fromFile(new File(MediaStorage.getTempDir(), "crop_customPic.png"));

            int cropCode = TextUtils.isEmpty(profile.groupId) ? 1110 : 1111;
            BitmapUtils.cropImage(MainActivity.getInstance(), cropCode, profile.groupId, mediaPath, destinationUri);
        }
        else
        {
            startImageDownload(mediaPath);
        }
    }

    /**
     * Null, or any object that is not a Contact, is ignored, and the previous profile stays in
     * place.
     */
    public void setProfile(Object obj)
    {
        if (obj != null && obj instanceof ChatData.Contact)
        {
            profile = (ChatData.Contact) obj;
            profile.normalizeFields();
        }
    }

    public void refresh(boolean reload)
    {
        if (reload)
        {
            startLoad(false);
        }

        MainActivity.getInstance().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Activity activity)
    {
        setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.profile_full_image_fragment, container, false);

        profileHolder = (RelativeLayout) rootView.findViewById(R.id.pfifRlProfileHolder);

        photo = (ImageView) rootView.findViewById(R.id.pfifIvPhoto);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        initialsText = (TextView) rootView.findViewById(R.id.pfifTvDisplayChar);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pfifProgressBar);
        progressBar.setVisibility(View.GONE);

        profileHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());

        // Reads profile, so setProfile must have run; the user's own profile gets the title
        // Profile photo and any other profile shows its display name.
        MainActivity.getInstance().setHeader((MainActivity.isOwnAddress(profile.mobileNo) ? "Profile photo" : profile.displayName), null);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_chat_more_menu)
        {
            // For a known group that is disabled, the click is consumed without opening the
            // chooser; an unknown group falls through and opens it. The chooser is passed canShare
            // or canEdit.
            if (profile.isGroup)
            {
                ChatData.GroupInfo gc = ChatManager.getInstance().getGroupInfo(profile.groupId);
                if (gc != null)
                {
                    if (!gc.isEnabled)
                    {
                        return true;
                    }
                }
            }

            ProfilePhotoChooser.show(MainActivity.getInstance(), (canShare || canEdit), profile);
        }
        else if (itemId == R.id.action_share)
        {
            if (canShare)
            {
                sharePicture(profile.downloadPath);
            }
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        // Both handled items report the click as consumed, including share when canShare is false.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        Drawable editDrawable = BitmapUtils.loadTintedDrawable(R.drawable.ic_menu_edit, -1, MainActivity.selectedColor(true));

        boolean showEdit = false;
        // Groups show the change action when the user is not a plain participant (owner or
        // moderator). Contacts show it only for the user's own address.
        if (profile.isGroup)
        {
            ChatData.GroupInfo group = ChatManager.getInstance().getGroupInfo(profile.groupId);
            showEdit = group != null && !group.isParticipant();
        }
        else
        {
            showEdit = MainActivity.isOwnAddress(profile.mobileNo);
        }

        menu.findItem(R.id.action_chat_more_menu).setIcon(editDrawable).setVisible(showEdit).setTitle(LanguageUtils.passThrough("D329", "Change picture")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        Drawable shareDrawable = BitmapUtils.loadTintedDrawable(R.drawable.ic_share, -1, MainActivity.selectedColor(true));
        // Share is shown only for someone else's profile whose picture the loader marked
        // shareable; showEdit is reused to hold that result.
        showEdit = MainActivity.isOwnAddress(profile.mobileNo);
        showEdit = !showEdit && canShare;

        menu.findItem(R.id.action_share).setIcon(shareDrawable).setVisible(showEdit).setTitle(LanguageUtils.passThrough("D236", "Share")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        startLoad(false);
    }

    @Override
    public void onStop()
    {
        // The chooser and its confirmation are dismissed and the loader is cancelled before the
        // fragment stops.
        ProfilePhotoChooser.release();
        ProfilePhotoChooser.dismissConfirm();
        cancelLoad();

        super.onStop();
    }
}
