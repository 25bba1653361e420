/*
 * Records a voice message while the user holds the record button, then reports the file path to a
 * RecorderListener on send, or a discard on cancel. showLayout() must run after construction: it
 * inflates the layout, binds the views and listeners, and creates the output file. A touch-down
 * prepares and starts a MediaRecorder and a stopwatch driven by the main Handler. A touch-up after
 * more than one second stops both and enables send. A shorter or failed press is stopped once the
 * rest of that second has passed, and then the UI and the file are reset. In upload mode the video
 * option is hidden and the finished recording is loaded into a VoiceMailPlayer.
 */
package com.pelvino.triton.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * this dialog records audio messages while the record button is held.
 *
 */
public class AudioRecorderDialog extends Dialog
        implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener
{
    /**
     * Callbacks to the host. Cancel calls onRecordingResult with true and a null path, and send
     * calls it with false and the file path.
     */
    public interface RecorderListener{

        void onVideoRequested();

        void onRecordingResult(boolean discarded, String path);
    }

    // log cat tag
    private static final String TAG = AudioRecorderDialog.class.getSimpleName();

    // external resources
    private static DateFormat dateFormat = new SimpleDateFormat("dd-M-yy hh-mm-ss");

    // context of activity in which this used
    private Context context;
    /**
     * When true, the video icon is hidden, the send button shows an upload label, and a successful
     * recording is loaded into a player.
     */
    private boolean uploadMode;
    private RecorderListener listener;
    // media recorder used for recording audios
    private MediaRecorder recorder;

    // file where recorded audio is saved
    private File outputFile = null;

    /**
     * Set only after recorder.start() succeeds, and back to -1 when starting fails. On button
     * release it is compared against the current time to measure how long the press lasted.
     */
    private long recordStartTime = -1;


    // UI components
    private RelativeLayout bodyHolder;
    private LinearLayout footerHolder;
    private LinearLayout playerHolder;
    private TextView timerLabel;
    private Button cancelButton;
    private Button sendButton;
    private ImageButton recordButton;
    private ImageView recorderIcon;

    // stopwatch Support
    private long pressStartTime = 0L;
    /**
     * Stopwatch values in milliseconds: elapsedMillis is measured from pressStartTime, and
     * totalMillis adds previousElapsed to it for display.
     */
    private long elapsedMillis = 0L;
    private long previousElapsed = 0L;
    private long totalMillis = 0L;
    private Handler handler = new Handler();

    private VoiceMailPlayer player;

    /**
     * this runnable keeps updating the stopwatch label
     * while the user holds the record button
     */
    private Runnable timerTask = new Runnable() {
        public void run() {

            elapsedMillis = SystemClock.uptimeMillis() - pressStartTime;
            totalMillis = previousElapsed + elapsedMillis;
            // Splits whole seconds into minutes and zero-padded seconds. For example, 75,300 ms
            // gives 75 s and the label 1:15.
            int secondsPast = (int) (totalMillis / 1000);
            int minutes = secondsPast / 60;
            int seconds = secondsPast % 60;

            timerLabel.setText("" + minutes + ":" + String.format("%02d", seconds));
            // Reposts itself with no delay, so the label refreshes on each pass of the main looper
            // until stopTimer removes the callback.
            handler.postDelayed(this, 0);
        }
    };

    /**
     * MediaRecorder.stop throws a RuntimeException when nothing valid was recorded. It is caught
     * here, so stopRecording can still go on to release the recorder.
     */
    private Runnable stopTask = new Runnable() {
        public void run() {

            try {

                if(recorder != null)

                    recorder.stop();

            } catch (Exception e) {
            }
        }
    };

    // constructors
    public AudioRecorderDialog(Context context, boolean uploadMode, RecorderListener listener) {

        super(context);

        this.context = context;
        this.uploadMode = uploadMode;
        this.listener = listener;

        // The no-title feature has to be requested before setContentView, which happens later in
        // showLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // binding ui components
    private void bindViews(){

        bodyHolder = (RelativeLayout) findViewById(R.id.arlRlBodyHolder);
        footerHolder = (LinearLayout) findViewById(R.id.arlFooterHolder);
        timerLabel = (TextView) findViewById(R.id.arlTvRecordLabel);
        cancelButton = (Button) findViewById(R.id.arlBtnCancel);
        sendButton = (Button) findViewById(R.id.arlBtnSend);
        recordButton = (ImageButton) findViewById(R.id.arlIbBtnRecorder);
        recorderIcon = (ImageView) findViewById(R.id.arlIvVideoRecorder);
        playerHolder = (LinearLayout) findViewById(R.id.arlLlPlayerHolder);

        Drawable img = BitmapUtils.loadTintedDrawable(R.drawable.video_call_icon, Color.WHITE, MainActivity.selectedColor(false));

        recorderIcon.setImageDrawable(img);
        recorderIcon.setBackgroundColor(ThemeManager.isDarkTheme() ? Color.LTGRAY : MainActivity.getSecondaryColor());

        recorderIcon.setVisibility(uploadMode ? View.GONE : View.VISIBLE);

        bodyHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());

        footerHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());

        cancelButton.setText(LanguageUtils.passThrough("D22", "CANCEL"));

        sendButton.setEnabled(false);
        // Send stays disabled until a press longer than one second finishes recording.
        sendButton.setText(LanguageUtils.passThrough(uploadMode ? "" : "D51", uploadMode ? "UPLOAD" : "SEND"));

    }

    // binding listeners
    private void bindListeners(){

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        recordButton.setOnTouchListener(this);
        recorderIcon.setOnClickListener(this);
    }

    /**
     * Restores the prompt and colors and points outputFile at a new file. A recorder built on the
     * next press writes to this file.
     */
    private void resetUi(){

        timerLabel.setText(LanguageUtils.passThrough("D50", "Hold and Talk"));
        timerLabel.setTextColor(MainActivity.selectedColor(false));

        recordButton.setColorFilter(MainActivity.selectedColor(false));

        createRecordingFile();
    }

    // showing a player for the recorded audio
    private void playRecording(){

        // The player is created once and reused. Each call reloads it with the current file and
        // replaces whatever view the holder had.
        if(player == null){

            player = new VoiceMailPlayer();
        }

        player.load(outputFile.getAbsolutePath(), false);

        View view = player.getView();

        playerHolder.removeAllViews();
        playerHolder.addView(view);
    }

    // stopping audio playing
    private void stopPlayback(){


        if(player != null){

            player.close();
        }
    }

    // create a file where recorded audio is saved
    private String createRecordingFile(){

        try{

            // The name has one-second resolution, so two resets in the same second give the same
            // name. An existing file with that name is deleted; otherwise an empty one is created.
            String dateAndTime = dateFormat.format(new Date());
            outputFile = new File(MediaStorage.getAudiosDir() + "rec" + dateAndTime + ".wav");

            if(outputFile.exists())
                outputFile.delete();
            else
                outputFile.createNewFile();
        }
        catch (Exception e){
        }

        return outputFile.getAbsolutePath();
    }

    /**
     * this method for starting audio recording where
     * this audio saved at outputFile
     */
    private void startRecording() {


        try {
            // A recorder is configured only when none exists. stopRecording releases it and sets
            // the field back to null, so each new press gets a recorder bound to the current
            // outputFile.
            if (recorder == null) {

                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(outputFile.getAbsolutePath());
            }

            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {

                }
            });

            // prepare must come before start. If either one throws, recordStartTime becomes -1 and
            // the timer never starts, which the touch-up handler treats as a failed press.
            recorder.prepare();
            recorder.start();

            recordStartTime = System.currentTimeMillis();

            startTimer();

        } catch (Exception e) {
            recordStartTime = -1;
        }
    }

    // starting timer tracing audio record time
    private void startTimer(){

        timerLabel.setTextColor(Color.RED);

        // The stopwatch uses uptimeMillis, separate from the wall-clock recordStartTime that the
        // one-second check uses.
        pressStartTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerTask, 0);
    }

    // stopping audio recording
    private void stopRecording() {

        try {

            // The timer stops first, so the label freezes at the recorded length. The recorder is
            // then stopped and released, and the field is cleared for the next press.
            stopTimer();

            stopTask.run();
            recorder.release();
            recorder = null;


        } catch (Exception e) {
        }
    }

    // stopping timer tracing audio record time
    private void stopTimer(){

        handler.removeCallbacks(timerTask);
    }

    /**
     * Must be called before the dialog is used, because onClick and startRecording read the
     * outputFile that resetUi creates here.
     */
    public void showLayout(){

        // inflating the recorder layout
        setContentView(View.inflate(context, R.layout.audio_recorder_layout, null));

        bindViews();

        bindListeners();

        resetUi();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.arlBtnCancel:

                // Cancel deletes whatever has been written so far before it reports the discard.
                if(outputFile.exists()){

                    outputFile.delete();
                }

                if(listener != null){

                    listener.onRecordingResult(true, null);
                }

                if(isShowing()){

                    dismiss();
                }

                break;

            case R.id.arlBtnSend:

                if(listener != null){

                    // Send is enabled only after a successful recording, so this path points at a
                    // recording that has already been stopped.
                    listener.onRecordingResult(false, outputFile.getAbsolutePath());
                }

                if(isShowing()){

                    dismiss();
                }
                break;

            case R.id.arlIvVideoRecorder:

                if(listener != null){

                    listener.onVideoRequested();
                }

                if(isShowing()){

                    dismiss();
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Closes the upload-mode player so playback doesn't continue after the dialog goes away.
        stopPlayback();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(R.id.arlIbBtnRecorder == v.getId()){

            // Returning true on ACTION_DOWN makes the button the target of the rest of the
            // gesture, so its ACTION_UP arrives here. Other actions return false.
            switch (event.getAction()){

                case MotionEvent.ACTION_DOWN:

                    recordButton.setColorFilter(Color.RED);

                    startRecording();

                    return true;
                case MotionEvent.ACTION_UP:

                    // If recording never started, recordStartTime is -1 and timeSpending is the
                    // current time plus one, which always falls into the discard branch.
                    long timeSpending =
                            System.currentTimeMillis() - recordStartTime;

                    // Presses of 1 second or less, or whose recording failed to start, are
                    // discarded, and send stays disabled.
                    if(recordStartTime != -1 && timeSpending > 1000){

                        recordButton.setColorFilter(Color.parseColor("#FF50AB48"));
                        timerLabel.setTextColor(Color.parseColor("#FF50AB48"));

                        sendButton.setEnabled(true);

                        stopRecording();

                        if(uploadMode){

                            playRecording();
                        }

                    }
                    else{

                        recordButton.setColorFilter(Color.GRAY);
                        timerLabel.setTextColor(Color.GRAY);

                        sendButton.setEnabled(false);

                        // The recorder is stopped about one second after the press began: a
                        // release after 400 ms waits another 600 ms. A negative delay, as after a
                        // failed start, is treated by Handler as zero. resetUi then creates a new
                        // file for the next press.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                stopRecording();

                                resetUi();
                            }
                        }, 1000 - timeSpending);
                    }


                    return true;
            }
        }

        return false;
    }
}
