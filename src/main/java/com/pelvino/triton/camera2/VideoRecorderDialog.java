/*
 * Shows a camera dialog that records short videos or takes pictures and returns the result to the
 * host through RecorderCallback. The host calls attach first. onViewCreated then wires every
 * control to onClick, which sends each tap to its own branch. A record tap reads the chosen
 * duration from the spinner and starts recording a second later. A CountDownTimer stops the
 * recording when the time runs out. The pictureTaken flag decides whether Send and Cancel act on
 * the captured picture or on the recorded video. The window size follows the sFullSize flag and is
 * applied again on resume and on configuration change.
 */
package com.pelvino.triton.camera2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoRecorderDialog extends CameraFragment implements View.OnClickListener

{
    private static final String TAG = "c";
    /**
     * Set only by attach. It is dereferenced by the audio, cancel and send handlers, so attach
     * must run before those buttons can be pressed.
     */
    private RecorderCallback callback;
    private ImageView recordButton, flipCameraButton, takePictureButton, resizeButton, audioRecorderButton;
    private LinearLayout durationLayout, footerLayout;
    private RelativeLayout headerLayout;
    private Spinner durationSpinner;
    private TextView durationLabel, timerText;
    private CountDownTimer timer = null;
    private Handler handler = new Handler();
    private Runnable hideControlsRunnable = null;
    private TextureView previewView;
    private Button sendButton, cancelButton;
    /**
     * Holds the spinner's number parsed in the record handler, which startTimer then turns into
     * milliseconds. For example, "15 Secs" gives 15, which becomes 15000.
     */
    private long recordDuration = 0;
    /**
     * outputPath is filled when a recording stops. capturedImagePath is filled when a picture is
     * saved.
     */
    private String outputPath, capturedImagePath;
    /**
     * pictureTaken switches Send and Cancel between picture mode and video mode. controlsShown
     * tracks whether the tap-toggled controls are currently visible.
     */
    private boolean pictureTaken = false, controlsShown = false;
    private ProgressBar progressBar;
    private Context context;
    private long tickIntervalMs = 1000; // Default tick interval (1 second)

    @Override
    public int getTextureViewId() {
        return R.id.vrdTxVPreview;
    }

    @Override
    public File createOutputFile(Context context) {
        // Stays null if building the path throws, so callers get null instead of an exception.
        File file = null;
        try {
            String timeStamp = AppUtils.formatDate("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
            // The name is "VID-" plus a millisecond timestamp plus ".mp4". Two calls in the same
            // millisecond would produce the same name.
            Uri videoUri = Uri.parse(MediaStorage.getSentVideosDir() + "VID-" + timeStamp + ".mp4");
            file = new File(videoUri.getPath());
        } catch (Exception e) {

        }
        return file;
    }

    public interface RecorderCallback {
        void onAudioRecorderClicked();
        void onResult(boolean cancelled, boolean videoRecorded, String outputPath);
    }

    /**
     * Stores the host as the context and the receiver of results and audio-recorder requests.
     */
    public void attach(Activity hostActivity, RecorderCallback callback) {
        this.context = hostActivity;
        this.callback = callback;
    }

    @Override
    public void onPictureSaved(final String filePath) {
        // The path is saved before the UI update is posted. This way a Send tap reports it even
        // while the thumbnail is still being drawn.
        this.capturedImagePath = filePath;

        // Posting through the button's view runs the bitmap and button changes on the thread that
        // owns the view.
        takePictureButton.post(new Runnable() {
            @Override
            public void run() {
                Bitmap capturedImage = BitmapFactory.decodeFile(filePath);
                takePictureButton.setImageBitmap(capturedImage);
                // Turning off clicks on the thumbnail keeps a second tap from starting another
                // capture until resetRecordUi restores the camera icon.
                takePictureButton.setClickable(false);
                takePictureButton.setVisibility(View.VISIBLE);
                // From here on, Send and Cancel act on the picture instead of a video.
                pictureTaken = true;
                sendButton.setEnabled(true);
            }
        });
    }

    @Override
    public void setCaptureEnabled(final boolean enabled) {
        // When capture is disabled, the progress bar takes the place of the capture button.
        // Enabling capture swaps them back.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    progressBar.setVisibility(View.GONE);
                    takePictureButton.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    takePictureButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onRecordingStop() {
        // Runs the same UI teardown as a manual stop, so the stored path, timer and controls end
        // in the same state either way.
        stopRecordingUi();
        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W214","Your recording has been stopped.."), -1);
    }

    @Override
    public void dismiss() {
        // The dialog is dismissed only when it exists and is showing, so repeated calls do
        // nothing.
        Dialog dlg = getDialog();
        if (dlg != null) {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        }
    }

    public void toggleRecording() {
        if (isRecording()) {
            stopRecordingUi();
        } else {
            recordButton.setImageResource(R.drawable.record_stop);
            // startTimer relies on recordDuration having been set by the record-button handler
            // before this runs.
            startRecording();
            startTimer();
            // While recording, the duration cannot be changed and the flip, duration and audio
            // controls are hidden.
            durationSpinner.setEnabled(false);
            timerText.setVisibility(View.VISIBLE);
            flipCameraButton.setVisibility(View.GONE);
            durationLayout.setVisibility(View.GONE);
            audioRecorderButton.setVisibility(View.GONE);
            sendButton.setEnabled(true);
        }
    }

    private void startTimer() {
        // Labels with "Min" are fixed at one minute. Other labels are read as seconds, so "30
        // Secs" gives 30, then 30000 ms.
        if (durationSpinner.getSelectedItem().toString().contains("Min")) {
            recordDuration = 60000;
        } else {
            recordDuration = recordDuration * 1000;
        }

        timer = new CountDownTimer(recordDuration, tickIntervalMs) {
            public void onFinish() {
                timerText.setText("00:00");
                stopRecordingUi();
            }

            // Converts the remaining milliseconds to m:ss. For example, 65000 gives 65 seconds,
            // which shows as "1:05".
            public void onTick(long millisUntilFinished) {
                int secondsUntilFinished = (int) (millisUntilFinished / 1000);
                int minutes = secondsUntilFinished / 60;
                int seconds = secondsUntilFinished % 60;
                timerText.setText(minutes + ":" + String.format("%02d", seconds));
            }
        }.start();
    }

    /**
     * Drops any captured picture: it restores the camera icon, lets the capture button be clicked
     * again and returns Send and Cancel to video mode.
     */
    private void resetRecordUi() {
        takePictureButton.setImageResource(R.drawable.camera);
        takePictureButton.setClickable(true);
        pictureTaken = false;
        sendButton.setEnabled(isRecording());
    }

    private void stopRecordingUi() {
        resetRecordUi();
        // The last video path is read before stopRecording is called.
        outputPath = getLastVideoPath();
        recordButton.setImageResource(R.drawable.record);
        stopRecording();
        // Needs a timer from startTimer. Stopping before any recording has started would reach
        // this with timer still null.
        timer.cancel();
        durationSpinner.setEnabled(true);
        timerText.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);
        // Send ends up enabled whatever resetRecordUi set above, so the finished clip can be sent.
        sendButton.setEnabled(true);
    }

    public boolean isDialogShowing() {
        Dialog dlg = getDialog();
        if (dlg != null) {
            return dlg.isShowing();
        }
        return false;
    }

    @SuppressWarnings("ALL")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vrdIvFlipCamera:
                // Cycles the lens front, then back, then 2 when more than two cameras exist, then
                // front again. Each change reopens the camera.
                if (getCameraFacing() == CameraCharacteristics.LENS_FACING_FRONT) {
                    setCameraFacing(CameraCharacteristics.LENS_FACING_BACK);
                    reopenCamera();
                    if (getCameraCount() > 2) {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("","Rear Camera-1"), -1);
                    }
                } else if (getCameraFacing() == CameraCharacteristics.LENS_FACING_BACK) {
                    if (getCameraCount() > 2) {
                        setCameraFacing(2);// Using Camera Constant ID 2
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("","Rear Camera-2"), -1);
                    } else {
                        setCameraFacing(CameraCharacteristics.LENS_FACING_FRONT);
                    }
                    reopenCamera();
                } else if (getCameraFacing() == 2) {
                    setCameraFacing(CameraCharacteristics.LENS_FACING_FRONT);
                    reopenCamera();
                }
                break;
            case R.id.vrdIvResize:
                // Flips the shared size flag and resizes the window right away.
                sFullSize = !sFullSize;
                applyDialogSize(sFullSize);
                break;
            case R.id.vrdIvAudioRecorder:
                // The dialog closes before the host is told to open the audio recorder.
                dismiss();
                callback.onAudioRecorderClicked();
                break;
            case R.id.vrdBtnCancel:
                // With a picture pending, Cancel only discards the picture and the dialog stays
                // open.
                if(pictureTaken){
                    resetRecordUi();
                }
                else{
            if (isRecording()) {
                stopRecordingUi();
            }
            // Cancel is disabled so a second tap cannot report the result twice during the 10 ms
            // delay. The cancelled result carries no path.
            cancelButton.setEnabled(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(true, false, null);
                    dismiss();
                    cancelButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);
                }
            }, 10);
            }
            break;
            case R.id.vrdBtnSend:
                // A picture is sent with videoRecorded false and the image path. The dialog stays
                // open.
                if (pictureTaken) {
                    resetRecordUi();
                    callback.onResult(false, false, capturedImagePath);
                } else {
                    if (isRecording()) {
                        stopRecordingUi();
                    }
                    // Send is disabled to block a repeat tap. After 10 ms the path stored when the
                    // recording stopped is reported and the dialog is dismissed.
                    sendButton.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(false, true, outputPath);
                            dismiss();
                        }
                    }, 10);
                }
                break;

            case R.id.vrdIvRecord:
                // Removes every non-digit from the label, so "01 Min" parses to 1 and "15 Secs"
                // parses to 15. The toggle then runs one second later.
                sendButton.setEnabled(false);
                recordDuration = Integer.parseInt(durationSpinner.getSelectedItem().toString().replaceAll("[^0-9]", ""));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleRecording();
                    }
                }, 1000);
                break;

            case R.id.vrdIvTakePicture:
                takePictureButton.setVisibility(View.GONE);
                takePicture();
                break;
            case R.id.vrdTxVPreview:
                // Cancels any toggle still pending, so taps within 250 ms of each other collapse
                // into a single show or hide.
                handler.removeCallbacks(hideControlsRunnable);
                hideControlsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showControls(!controlsShown);
                        controlsShown = !controlsShown;
                    }
                };
                handler.postDelayed(hideControlsRunnable, 250);
                break;
        }
    }

    private void showControls(boolean show) {
        // The flip button is left hidden while recording, since toggleRecording hid it.
        if (!isRecording()) {
            flipCameraButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        takePictureButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            // Each show restarts a three-second countdown that hides the controls again.
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 3000);
        }
    }

    private long lastEventTime = 0;

    Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Hides the controls only if they are still shown, so a manual hide in the meantime is
            // not undone.
            if (controlsShown) {
                showControls(!controlsShown);
                controlsShown = !controlsShown;
            }
        }
    };

    private void applyDialogSize(boolean fullSize) {
        Dialog RecDlg = getDialog();
        if (RecDlg == null) return;

        Window RecDlgWindow = RecDlg.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dmHeight = dm.heightPixels;
        int dmWidth = dm.widthPixels;

        if (fullSize) {
            // Full size uses 95% of each screen side. For example, 1920x1080 gives 1824x1026.
            int widthSize = (int) (dmWidth * 0.95), heightSize = (int) (dmHeight * 0.95);
            RecDlgWindow.setLayout(widthSize, heightSize);
            setPreviewSize(widthSize, heightSize, true);
        } else {
            // The compact size is a square of 80% of the shorter screen side, with the other side
            // rounded down to a multiple of four. For example, a 1080-pixel short side gives
            // 864x864.
            if (dmWidth > dmHeight) {
                int size = dmHeight * 80 / 100;
                RecDlgWindow.setLayout((size / 4) * 4, size);
            } else {
                int size = dmWidth * 80 / 100;
                RecDlgWindow.setLayout(size, (size / 4) * 4);
            }
            // In compact mode the preview gets the full screen metrics along with false, instead
            // of the window size.
            setPreviewSize(dmWidth, dmHeight, false);
        }
        RecDlgWindow.setGravity(Gravity.CENTER);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the window size so it follows the new orientation's screen metrics.
        applyDialogSize(sFullSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_recorder_dialog, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is applied on resume because the dialog window may not exist earlier.
        applyDialogSize(sFullSize);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerLayout = (RelativeLayout) view.findViewById(R.id.vrdRlHeader);
        recordButton = (ImageView) view.findViewById(R.id.vrdIvRecord);
        flipCameraButton = (ImageView) view.findViewById(R.id.vrdIvFlipCamera);
        takePictureButton = (ImageView) view.findViewById(R.id.vrdIvTakePicture);
        resizeButton = (ImageView) view.findViewById(R.id.vrdIvResize);
        audioRecorderButton = (ImageView) view.findViewById(R.id.vrdIvAudioRecorder);
        durationLabel = (TextView) view.findViewById(R.id.vrdTvDuration);
        durationSpinner = (Spinner) view.findViewById(R.id.vrdSpDuration);
        timerText = (TextView) view.findViewById(R.id.vrdTvTimer);
        progressBar = (ProgressBar) view.findViewById(R.id.vd_progressBar);
        footerLayout = (LinearLayout) view.findViewById(R.id.vrdLlFooter);
        sendButton = (Button) view.findViewById(R.id.vrdBtnSend);
        cancelButton = (Button) view.findViewById(R.id.vrdBtnCancel);
        durationLayout = (LinearLayout) view.findViewById(R.id.vrdLlDuration);
        previewView = (TextureView) view.findViewById(R.id.vrdTxVPreview);

        sendButton.setText(LanguageUtils.passThrough("D51", "SEND"));
        cancelButton.setText(LanguageUtils.passThrough("D22", "CANCEL"));
        recordButton.setOnClickListener(this);
        flipCameraButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        resizeButton.setOnClickListener(this);
        audioRecorderButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        previewView.setOnClickListener(this);
        // Send starts disabled until there is a recording or a picture.
        sendButton.setEnabled(false);

        // Text is black on the dark theme and white otherwise.
        timerText.setTextColor(ThemeManager.isDarkTheme() ? Color.BLACK : Color.WHITE);
        durationLabel.setTextColor(ThemeManager.isDarkTheme() ? Color.BLACK : Color.WHITE);
        durationLabel.setText(LanguageUtils.passThrough("D257", "Duration:"));

        resizeButton.setVisibility(View.VISIBLE);
        List<String> durations = new ArrayList<>();
        // The record handler and startTimer both parse these labels, so any new label must contain
        // its number and, for minutes, the word "Min".
        durations.add("15 Secs");
        durations.add("30 Secs");
        durations.add("01 Min");

        ArrayAdapter<String> durationAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, durations);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)view).setTextColor(ThemeManager.isDarkTheme() ? Color.BLACK : Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        headerLayout.setBackgroundColor(MainActivity.getPrimaryColor());
        footerLayout.setBackgroundColor(MainActivity.getSecondaryColor());
        // The audio button gets a light gray background on the dark theme and the secondary color
        // otherwise.
        audioRecorderButton.setBackgroundColor(ThemeManager.isDarkTheme() ? Color.LTGRAY : MainActivity.getSecondaryColor());
        audioRecorderButton.setColorFilter(MainActivity.selectedColor(false));
    }
}
