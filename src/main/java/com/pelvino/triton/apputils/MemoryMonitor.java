/*
 * Background thread that logs device memory figures through AppLogger about every 100 ms while
 * started. One static instance is kept: startMonitor creates and starts a new thread only when
 * none is alive, and stopMonitor clears the running flag, interrupts the thread and drops the
 * reference. Each entry point does nothing unless loggingEnabled is true.
 */
package com.pelvino.triton.apputils;

import android.app.ActivityManager;
import android.content.Context;

import com.pelvino.triton.MainActivity;
import com.pelvino.tritonsdk.AppLogger;

public class MemoryMonitor extends Thread {
    private static String TAG = "x";

    private static MemoryMonitor instance;

    private boolean running = false;
    private long intervalMs = 100;
    private int sampleCount = 0;
    private long lastSampleTime = -1;

    /**
     * Checked at start, stop, every sample and in run, so while it is false no thread starts and
     * no line is logged.
     */
    private static boolean loggingEnabled = false;

    private MemoryMonitor() {
    }

    public static void startMonitor() {
        if (loggingEnabled) {
            AppLogger.logMessage(TAG, "startThread");
            if (instance == null || !instance.isAlive()) {
                instance = new MemoryMonitor();
                instance.start();
            }
        }
    }

    public static void stopMonitor() {
        if (loggingEnabled) {
            AppLogger.logMessage(TAG, "stopThread");
            if (instance != null) {
                instance.running = false;
                instance.interrupt();
                instance = null;
            }
        }
    }

    /**
     * Builds a line of the form "threshold, available/total[, LOW], sampleNumber) gapMs", with
     * sizes formatted by MediaStorage.formatFileSize; the gap part appears from the second sample
     * on.
     */
    private void logMemory() {

        if (loggingEnabled) {
            ActivityManager.MemoryInfo memInfo = readMemoryInfo();
            StringBuffer out = new StringBuffer();

            out.append(MediaStorage.formatFileSize(memInfo.threshold));
            out.append(", ");
            out.append(MediaStorage.formatFileSize(memInfo.availMem));
            out.append("/");
            out.append(MediaStorage.formatFileSize(memInfo.totalMem));

            if (memInfo.lowMemory) {
                out.append(", LOW");
            }
            sampleCount++;
            out.append(", ").append(sampleCount);

            // Flag samples that arrived later than expected
            if (lastSampleTime != -1) {
                long currentTime = System.currentTimeMillis();
                long deltaTime = currentTime - lastSampleTime;

                out.append(") ").append(deltaTime);

                // Checked from the largest down so only one tag is added: a 1,200 ms gap gets
                // "MORETIME 1000+", and a gap of 500 or less gets none.
                if (deltaTime > 3000) {
                    out.append(" MORETIME 3000+");
                }
                else if (deltaTime > 2000) {
                    out.append(" MORETIME 2000+");
                }
                else if (deltaTime > 1000) {
                    out.append(" MORETIME 1000+");
                }
                else if (deltaTime > 500) {
                    out.append(" MORETIME 500+");
                }
            }
            // Taken after the line is built, so the next gap includes the time spent logging.
            lastSampleTime = System.currentTimeMillis();
            AppLogger.logMessage(TAG, out.toString());
        }
    }

    private ActivityManager.MemoryInfo readMemoryInfo() {
        // Needs MainActivity.getInstance() to be non-null; otherwise the exception ends run's loop
        // and is logged as a run error.
        ActivityManager activityManager = (ActivityManager) MainActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    @Override
    public void run() {
        if (loggingEnabled) {
            AppLogger.logMessage(TAG, "run started");
            running = true;
            try {
                while (running) {
                    logMemory();
                    // stopMonitor's interrupt wakes this sleep with InterruptedException, so the
                    // loop exits at once rather than waiting to see the flag, and that exception
                    // is not logged as an error.
                    Thread.sleep(100);
                }
            }
            catch (Exception e) {
                if (!(e instanceof InterruptedException)) {
                    AppLogger.logMessage(TAG, "run error: " + e);
                }
            }
            AppLogger.logMessage(TAG, "run exit");
        }
    }
}
