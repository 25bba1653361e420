package com.pelvino.triton.apputils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Call duration ticker: a thread that once a second writes the time elapsed since the start time
 * into its text view, on the main thread. Until a start time is set (or while it is -1) the view
 * is left as it is. stopTimer ends the thread, after which isAlive() reports false and a new
 * timer must be made.
 */
public class ElapsedTimer extends Thread {

    private static final long TICK_MILLIS = 1000;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile TextView timeView;
    private volatile long startTime = -1;
    private volatile boolean running = false;

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            TextView view = timeView;
            long start = startTime;
            if (running && view != null && start > 0) {
                view.setText(MediaStorage.formatDuration(System.currentTimeMillis() - start));
            }
        }
    };

    /**
     * The name is the thread name. A daemon timer does not keep the process alive.
     */
    public ElapsedTimer(String name, TextView timeView, boolean daemon) {
        super(name);
        this.timeView = timeView;
        setDaemon(daemon);
    }

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
        uiHandler.post(updateTask);
    }

    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives them.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        uiHandler.post(updateTask);
    }

    public void startTimer() {
        running = true;
        start();
    }

    public void stopTimer() {
        running = false;
        uiHandler.removeCallbacks(updateTask);
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            uiHandler.post(updateTask);
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
        running = false;
    }
}
