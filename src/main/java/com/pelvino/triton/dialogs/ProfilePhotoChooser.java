/*
 * Offers a menu to pick a profile or group photo from the gallery, take one with the camera, or
 * remove the current one. show() releases any earlier menu and creates one static instance, whose
 * PopupMenu2 sends the choice to the gallery, camera or removal prompt. When permission is held,
 * the camera and gallery paths start an activity for a result, with request codes 1107 and 1106.
 * Otherwise they request the permission and store "pic" in PermissionHelper.pendingTarget, so
 * onPermissionResult can run them again. On the camera path, pendingTarget instead holds the file
 * the capture is written to.
 */
package com.pelvino.triton.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.core.content.FileProvider;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.ProfileActivity;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfilePhotoChooser {
    private static final String TAG = ProfilePhotoChooser.class.getSimpleName();

    /**
     * The one active chooser; release() dismisses its menu and clears this field.
     */
    private static ProfilePhotoChooser instance;
    /**
     * Static so dismissConfirm can close the removal prompt after the chooser itself has been
     * released.
     */
    private static Dialog confirmDialog;

    private PopupMenu2 optionsDialog = null;
    /**
     * Filled by showOptions. show() always creates a fresh instance, so items are never added
     * twice to the same list.
     */
    private List<PopupMenu2.MenuItem2> options = new ArrayList<>();

    public static void release()
    {
        if (instance == null)
            return;

        if (instance.optionsDialog != null) {
            if (instance.optionsDialog.isShowing())
                instance.optionsDialog.dismiss();

            if (instance != null)
                instance.optionsDialog = null;
        }

        instance = null;
    }

    /**
     * Does nothing unless pendingTarget is non-empty. Code 2023 retries the camera and 2024 the
     * gallery; any other code starts nothing but still clears a pending "pic".
     */
    public static void onPermissionResult(int requestCode) {
        if (TextUtils.isEmpty(PermissionHelper.pendingTarget))
            return;

        if (requestCode == 2023)
            openCamera();
        else if (requestCode == 2024)
            openGallery();

        // Cleared so a later permission result does not start the picker again. A camera path
        // stored by openCamera is kept for the capture result.
        if ("pic".equals(PermissionHelper.pendingTarget))
            PermissionHelper.pendingTarget = "";
    }

    /**
     * containsRemove adds the Remove item. contact is only used on removal, to choose between the
     * group picture and the user's own picture.
     */
    public static void show(Activity parent, boolean containsRemove, ChatData.Contact contact) {
        release();
        if (instance == null)
            instance = new ProfilePhotoChooser();

        instance.showOptions(parent, containsRemove, contact);
    }

    /**
     * Removes the group picture for a group contact. For any other contact, or for null, it
     * removes the user's own picture, setting ProfileActivity.active first. Success goes back one
     * screen through onBackPressed; a failure shows a retry toast.
     */
    private void confirmRemove(ChatData.Contact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getCurrentActivity());
        builder.setMessage(LanguageUtils.passThrough("", "Remove profile photo?"));
        builder.setPositiveButton(LanguageUtils.passThrough("D199", "Remove"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MOCA_STATUS_CODE err;

                if (contact != null && contact.isGroup)
                    err = Moca.instance().removeGroupPicture(contact.groupId);
                else {
                    ProfileActivity.active = true;
                    err = Moca.instance().removeProfilePicture();
                }

                if (err != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    ToastHelper.show2(LanguageUtils.passThrough("W106", "Try again later"));
                else
                    MainActivity.getInstance().onBackPressed();
            }
        });
        builder.setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Closes the removal prompt if it is open and forgets it; does nothing when no prompt was
     * created.
     */
    public static void dismissConfirm() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing())
                confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * The listener matches items by the ids "gallery", "camera" and "remove". The menu is 200 dp
     * wide on normal or small screens and 320 dp otherwise.
     */
    private void showOptions(final Activity parent, boolean containsRemove, final ChatData.Contact contact) {
        options.add(new PopupMenu2.MenuItem2("gallery", R.drawable.attach_gallery_icon, LanguageUtils.passThrough("V28","Gallery")));
        options.add(new PopupMenu2.MenuItem2("camera", R.drawable.attach_camera_icon, LanguageUtils.passThrough("D16","Camera")));
        if (containsRemove)
            options.add(new PopupMenu2.MenuItem2("remove", R.drawable.ic_delete, LanguageUtils.passThrough("", "Remove")));

        optionsDialog = new PopupMenu2(parent, -1, null, LanguageUtils.passThrough("D15", "Select From"));
        optionsDialog.setItems(options, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position, boolean isSelected, PopupMenu2.MenuItem2 selected) {
                if (isSelected) {
                    switch (selected.id) {
                        case "gallery":
                            pickFromGallery();
                            break;
                        case "camera":
                            openCamera();
                            break;
                        case "remove":
                            confirmRemove(contact);
                            break;
                    }
                }

                // Runs whether or not the item was selected. A removal prompt opened just before
                // still works, because it is held in the static confirmDialog.
                release();
            }
        });

        optionsDialog.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 200 : 320));
        optionsDialog.setGravity(Gravity.CENTER);
        optionsDialog.setYOffset(ScreenUtils.dpToPx(10));
        optionsDialog.setCancelOnTouchOutside(true);
        optionsDialog.show();
    }

    /**
     * Entry point for other classes in the package; it behaves exactly like openGallery.
     */
    static void pickFromGallery() {
        openGallery();
    }

    /**
     * With camera permission, it builds a timestamped path under the images directory ("ppimg",
     * the current millisecond time, ".jpg"). It exposes that path through the FileProvider
     * authority and asks the camera app to write there under request code 1107. The path kept in
     * pendingTarget is not "pic", so onPermissionResult leaves it in place.
     */
    private static void openCamera() {
        if (PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            String temp = MediaStorage.getImagesDir() + "ppimg" + java.lang.System.currentTimeMillis() + ".jpg";

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(temp);
            Uri photoURI = FileProvider.getUriForFile(MainActivity.getCurrentActivity(), "com.mursal.provider", file);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            PermissionHelper.pendingTarget = temp;
            MainActivity.getCurrentActivity().startActivityForResult(cameraIntent, 1107);
            release();
        }
        else {
            PermissionHelper.pendingTarget = "pic";
            PermissionHelper.requestPermissions(2023, new Permission[]{Permission.CAMERA});
        }
    }

    /**
     * With read-storage permission, it opens a chooser for any image type using ACTION_GET_CONTENT
     * under request code 1106. Without it, it requests the permission with code 2024 so that
     * onPermissionResult calls this method again.
     */
    private static void openGallery() {
        if (PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            MainActivity.getCurrentActivity().startActivityForResult(Intent.createChooser(intent, LanguageUtils.passThrough("", "Select file")),
                    1106);
            release();
        }
        else {
            PermissionHelper.pendingTarget = "pic";
            PermissionHelper.requestPermissions(2024, new Permission[]{Permission.READ_EXTERNAL_STORAGE});
        }
    }
}
