/*
 * Offers taking a photo or choosing an image from storage; each choice checks its runtime
 * permission, then opens the camera or file picker dialog, or requests permission with code 2013
 * (camera) or 2012 (gallery). The dialog dismisses itself after either choice, and both results
 * are forwarded to the PictureListener. The two buttons are held in static fields so
 * retryPermissionAction can replay the click matching a request code.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.camera.TakePictureDialog;
import com.pelvino.triton.filepicker.FilePickerDialog;
import com.mursal.R;

import java.io.File;
import java.util.ArrayList;

public class PictureDialog extends Dialog implements View.OnClickListener, com.pelvino.triton.camera.TakePictureDialog.ResultListener, com.pelvino.triton.filepicker.FilePickerDialog.FileChooserCallback {

    private static final String TAG = "ad";

    private PictureListener listener;

    private TakePictureDialog cameraCapture;
    private com.pelvino.triton.filepicker.FilePickerDialog filePicker;
    
    /**
     * Static so retryPermissionAction can reach them without an instance; each new dialog
     * overwrites them.
     */
    private static TextView takePictureButton;
    private static TextView filePickerButton;
    
    private Activity activity;

    /**
     * External storage path joined with the DCIM folder name and a trailing slash.
     */
    private static String getDcimPath() {
        return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/";
    }

    protected PictureDialog() {
        super(null);
    }

    /**
     * Offers taking a picture or choosing one; the path of either goes to the listener.
     */
    public PictureDialog(Activity activity, PictureListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setContentView(R.layout.picture_dialog);
        takePictureButton = (TextView) findViewById(R.id.fsdLlTvTakePicture);
        filePickerButton = (TextView) findViewById(R.id.fsdLlTvFilePicker);
        takePictureButton.setText(LanguageUtils.passThrough("D49", "Take Image"));
        filePickerButton.setText(LanguageUtils.passThrough("D7", "Gallery"));
        takePictureButton.setOnClickListener(this);
        filePickerButton.setOnClickListener(this);
    }

    /**
     * 2012 replays the gallery button and 2013 the camera button; other codes do nothing.
     */
    public static void retryPermissionAction(int requestCode) {
        if (filePickerButton == null && takePictureButton == null) {
            return;
        }

        switch (requestCode) {
            case 2012:
                filePickerButton.performClick();
                break;
            case 2013:
                takePictureButton.performClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(boolean onSuccess, String path) {
        // Forwards success and the captured path, with onRemove false.
        listener.onPictureChanged(onSuccess, false, path);
    }

    @Override
    public void onFileChosen(boolean onSuccess, String mode, ArrayList<String> files) {
        // Forwards success to the listener with onRemove false.
        listener.onPictureChanged(onSuccess, false, mode);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.fsdLlTvFilePicker:
                // A previous picker is closed first so only one is open.
                if (filePicker != null) {
                    filePicker.dismiss();
                    filePicker = null;
                }
                if (PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                    filePicker = new FilePickerDialog(activity);
                    File pictures = new File(PictureDialog.getDcimPath());
                    // The picker starts in DCIM only if that folder exists, and lists images only.
                    if (pictures.exists() && pictures.isDirectory()) {
                        filePicker.setStartPath(pictures.getAbsolutePath());
                    }
                    filePicker.openForFileSelect(FilePickerDialog.FilterOption.FtImage, this);
                    filePicker.show();
                } else {
                    PermissionHelper.requestPermissions(2012, new Permission[]{Permission.READ_EXTERNAL_STORAGE});
                }
                dismiss();
                break;

            case R.id.fsdLlTvTakePicture:
                if (cameraCapture != null) {
                    cameraCapture.dismiss();
                    cameraCapture = null;
                }
                if (PermissionHelper.checkPermission(Permission.CAMERA, false)) {
                    // The current time in milliseconds makes the temp file name differ between
                    // captures.
                    String path = MediaStorage.getTempDir() + "ppimg" + System.currentTimeMillis() + ".png";
                    cameraCapture = new TakePictureDialog();
                    cameraCapture.show(activity, path, false, 2048, 2048, this);
                } else {
                    PermissionHelper.requestPermissions(2013, new Permission[]{Permission.CAMERA});
                }
                dismiss();
                break;

            case R.id.fsdLlTvRemovePicture:
                // Asks the listener to clear the picture with a null path; the dialog stays open.
                listener.onPictureChanged(true, true, null);
                break;

            default:
        }
    }

    /**
     * onRemove true means the picture should be cleared, and path is then null.
     */
    public interface PictureListener {
        void onPictureChanged(boolean onSuccess, boolean onRemove, String path);
    }
}
