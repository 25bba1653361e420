package com.pelvino.triton.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.camera2.CameraFragment;
import com.pelvino.triton.crop.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Camera dialog that takes one picture for a given file (e.g. the profile photo). The picture is
 * turned upright, scaled down to fit the given maximum size and written as PNG to that path; the
 * listener then gets (true, path). Cancel or back gives (false, null).
 */
public class TakePictureDialog extends CameraFragment {

    public interface ResultListener {
        void onResult(boolean onSuccess, String path);
    }

    private static final String TAG = "TakePictureDialog";

    private final int textureViewId = View.generateViewId();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultListener listener;
    private String outputPath;
    private int maxWidth;
    private int maxHeight;
    private boolean resultSent = false;
    private Button captureButton;

    /**
     * Shows the dialog over the activity. With frontCamera the front camera is used first.
     */
    public void show(Activity activity, String path, boolean frontCamera, int maxWidth, int maxHeight, ResultListener listener) {
        this.outputPath = path;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.listener = listener;
        setCameraFacing(frontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        show(activity.getFragmentManager(), TAG);
    }

    @Override
    public int getTextureViewId() {
        return textureViewId;
    }

    @Override
    public File createOutputFile(Context context) {
        // Pictures only, no recording
        return null;
    }

    @Override
    public void onRecordingStop() {
    }

    @Override
    public void setCaptureEnabled(final boolean enabled) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (captureButton != null) {
                    captureButton.setEnabled(enabled);
                }
            }
        });
    }

    /**
     * Writes the captured JPEG as the requested PNG and removes the JPEG.
     */
    @Override
    public void onPictureSaved(String filePath) {
        boolean saved = writeScaledPicture(filePath, outputPath);
        new File(filePath).delete();
        final boolean success = saved;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendResult(success, success ? outputPath : null);
                dismiss();
            }
        });
    }

    private boolean writeScaledPicture(String sourcePath, String destinationPath) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
            if (bitmap == null) {
                return false;
            }
            int rotation = ImageUtils.getExifRotation(sourcePath);
            int width = (rotation % 180 == 0) ? bitmap.getWidth() : bitmap.getHeight();
            int height = (rotation % 180 == 0) ? bitmap.getHeight() : bitmap.getWidth();
            // 4000x3000 into 2048x2048 gives 0.512, so 2048x1536.
            float scale = 1f;
            if (maxWidth > 0 && maxHeight > 0) {
                scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            matrix.postScale(scale, scale);
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            FileOutputStream out = new FileOutputStream(destinationPath);
            boolean written;
            try {
                written = result.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            if (result != bitmap) {
                result.recycle();
            }
            bitmap.recycle();
            return written;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The listener hears once per dialog.
     */
    private void sendResult(boolean success, String path) {
        if (resultSent || listener == null) {
            return;
        }
        resultSent = true;
        listener.onResult(success, path);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(false, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        TextureView preview = new TextureView(context);
        preview.setId(textureViewId);
        FrameLayout previewHolder = new FrameLayout(context);
        previewHolder.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(previewHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER);
        footer.setBackgroundColor(MainActivity.getSecondaryColor());

        Button cancelButton = new Button(context);
        cancelButton.setText(LanguageUtils.passThrough("D22", "CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult(false, null);
                dismiss();
            }
        });

        Button flipButton = new Button(context);
        flipButton.setText(LanguageUtils.passThrough("", "FLIP"));
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCameraFacing(getCameraFacing() == CameraCharacteristics.LENS_FACING_FRONT
                        ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
                reopenCamera();
            }
        });

        captureButton = new Button(context);
        captureButton.setText(LanguageUtils.passThrough("", "CAPTURE"));
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        footer.addView(cancelButton);
        footer.addView(flipButton);
        footer.addView(captureButton);
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 90% of the screen in each direction
        if (getDialog() != null && getDialog().getWindow() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = (int) (dm.widthPixels * 0.9);
            int height = (int) (dm.heightPixels * 0.9);
            getDialog().getWindow().setLayout(width, height);
            setPreviewSize(width, height, false);
        }
    }
}
