/*
 * Plays 16-bit mono PCM pulled from native code through an AudioTrack in streaming mode. Open must
 * run first: it sizes the buffer, creates the track, the lock and the chunk list, and clears
 * stopped. StartPlayStream then starts a PlaybackLoop thread that pulls 640-byte frames every 20
 * ms, gathers them in pcmBuffer and writes to the track each time it fills. Meanwhile a handler
 * starts track playback 20 ms later. The caller threads, the loop thread and the handler share
 * audioTrack, pcmBuffer and the stopped flag, and StopPlayer ends the loop through that flag.
 */
package com.pelvino.tritonsdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final class MocaAudioPlayerImpl extends MocaAudioPlayer {

    private static final String TAG = "MocaAudioPlayerImpl";
    private AudioTrack audioTrack;
    private byte[] pcmBuffer = null;
    private List<byte[]> pendingChunks;
    /**
     * Volatile because caller threads, the handler and the loop thread all read or set it.
     */
    private volatile boolean stopped;
    private ReentrantLock lock;
    private int bufferSize = 0;
    /**
     * Counts StartPlayStream calls since the last StopPlayer; only the first one starts a stream.
     */
    private int startCount = 0;
    private Thread streamThread;
    /**
     * The no-argument Handler uses the looper of the thread that constructs this object, so the
     * delayed play() runs there.
     */
    private Handler handler = new Handler();

    protected MocaAudioPlayerImpl() {

    }

    private class PlaybackLoop implements Runnable {

        @Override
        public void run() {
            long startTs = System.currentTimeMillis();
            int frameCount = 0;
            int bufferIndex = 0;
            try {
                while (!stopped) {
                    frameCount++;
                    byte[] buffer = new byte[640];
                    MocaAudioPlayCallback.playCallback(buffer, buffer.length);
                    System.arraycopy(buffer, 0, pcmBuffer, bufferIndex, buffer.length);
                    bufferIndex = bufferIndex + buffer.length;
                    // Because bufferSize is a multiple of 640, bufferIndex lands exactly on the
                    // length. A 3840-byte buffer is written every 6 frames.
                    if (bufferIndex == pcmBuffer.length) {
                        audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
                        bufferIndex = 0;
                    }
                    // pace the loop at 20 ms per frame
                    long currentTimestamp = System.currentTimeMillis();
                    // Frame 5 expects 100 ms elapsed. If 92 ms have passed it sleeps 8, and if the
                    // loop is behind it skips sleeping so it catches up.
                    long expectedTimestamp = frameCount * 20;
                    long sleepTime = expectedTimestamp - (currentTimestamp - startTs);
                    if (sleepTime > 0) {
                        Thread.sleep(sleepTime);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an interrupted sleep or a null buffer, ends the loop by
                // setting the shared flag.
                stopped = true;
            }
        }
    }

    private void schedulePlayback(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The play is skipped if StopPlayer ran during the delay.
                if (audioTrack != null && !stopped) {
                    audioTrack.play();
                }
            }
        }, delay);
    }

    @Override
    protected void Open(int audioFormat, int channelCount, int sampleRate, int encoding,
                        int periodsPerFrame, int framesPerBuffer) {
        // Only sampleRate among Open's parameters affects the track. Channel and encoding are
        // fixed to mono 16-bit.
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // round the buffer up to a multiple of the 640-byte frame
        int rem = bufferSize % 640;
        // For example, 3528 % 640 = 328, so 312 is added to give 3840.
        if (rem != 0) {
            bufferSize += (640 - rem);
        }
        try {
            int audioSessionId = MocaAudioRecorderImpl.getSessionId();
            if (audioSessionId == -1) {
                // Session id 0 asks AudioTrack to allocate a new session instead of sharing the
                // recorder's.
                audioSessionId = 0;
            }
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM,
                    audioSessionId);
            pendingChunks = new ArrayList<byte[]>();
            lock = new ReentrantLock(true);
            stopped = false;
        } catch (Exception e) {

        }
        // pcmBuffer is allocated even if creating the track threw.
        pcmBuffer = new byte[bufferSize];
        Arrays.fill(pcmBuffer, (byte) 0);
    }

    @Override
    protected void StartPlayStream() {
        try {
            startCount = startCount + 1;
            // Repeated starts are no-ops until StopPlayer resets the count.
            if (startCount > 1) {
                return;
            }

            if (streamThread != null) {
                // Open may have cleared stopped since StopPlayer, so end the old loop here. The old
                // loop may be blocked writing to the new track, which is not playing yet; pause
                // makes that write return.
                stopped = true;
                audioTrack.pause();
                streamThread.join();
            }
            stopped = false;
            lock.lock();
            pendingChunks.clear();
            lock.unlock();
            // Playback begins 20 ms later, giving the new loop time to fill the buffer.
            schedulePlayback(20);
            streamThread = new Thread(new PlaybackLoop());
            streamThread.start();
        } catch (Exception e) {

        }
    }

    @Override
    protected void StopPlayer() {
        try {
            // Resetting the count lets the next StartPlayStream start a fresh loop.
            startCount = 0;
            stopped = true;
            audioTrack.stop();
            lock.lock();
            pendingChunks.clear();
            lock.unlock();
        } catch (Exception e) {

        }
    }
}
