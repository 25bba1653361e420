/*
 * Captures 16-bit mono microphone audio and hands it to MocaAudioRecordCallback in 640-byte
 * frames. Open sets up the AudioRecord, an optional noise suppressor, the read buffer and a
 * lock-guarded frame queue, and must run before StartRecordStream, which starts recording and
 * launches two threads. A reader thread splits each read into frames and appends them to the
 * queue, while a delivery thread removes one frame per 20 ms tick and passes it to the callback.
 * The volatile stopped flag and runGeneration counter end both threads, and StopRecorder sets the
 * flag and clears the queue.
 */
package com.pelvino.tritonsdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final class MocaAudioRecorderImpl extends MocaAudioRecorder
{
    private static final String TAG1 = "MocaAudioRecorderImpl";
    /**
     * Stays -1 until Open stores the recorder's session; static, so shared by every instance.
     */
    private static int sessionId = -1;
    private long startTime;
    private int idleCount;
    /**
     * Static, so across all instances only the first StartRecordStream after a StopRecorder starts
     * threads.
     */
    private static int startCount = 0;
    protected AudioRecord mRecorder;
    protected MocaCommon.NumericSnapshot mAudioInfo;

	private ReentrantLock lock;
	private List<byte[]> frameQueue;
	
	private byte[] readBuffer;

    
    protected MocaAudioRecorderImpl(){
        this.startTime = System.currentTimeMillis();
        this.idleCount = 0;
        this.initialized = true;
        this.dumpStream = null;
    }
    
    protected static int getSessionId(){
        return sessionId;
    }
    
    @Override
    protected void Open( int i,  int p, int nSampleRate,  int bitRate, int bitsPerSample,int nChannel){
        try{
            this.mAudioInfo = new MocaCommon.NumericSnapshot(i,  p,  nSampleRate,  bitRate, bitsPerSample,nChannel);
			int minBufferSize = AudioRecord.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);		
			int fixedReadBuf = 640;
			int realReadBufSize = 0;
			// round the buffer up to a whole number of 640-byte frames
			if (minBufferSize % fixedReadBuf == 0){
				realReadBufSize = minBufferSize;
			}else{
				// Example: a minimum of 3528 bytes gives 3528 % 640 = 328, so 3528 + 312 = 3840,
				// six frames.
				realReadBufSize = minBufferSize + (fixedReadBuf - minBufferSize % fixedReadBuf);
			}        
			// The system buffer is four times the read buffer.
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, nSampleRate, AudioFormat.CHANNEL_IN_MONO , AudioFormat.ENCODING_PCM_16BIT, realReadBufSize*4);
			MocaAudioRecorderImpl.sessionId = mRecorder.getAudioSessionId();
			// The previous suppressor is released before a new one is bound to this recorder's
			// session.
			if(noiseSuppressor != null){
				noiseSuppressor.release();
				noiseSuppressor = null;
			}
			if(NoiseSuppressor.isAvailable()){
				NoiseSuppressor tmp = NoiseSuppressor.create(mRecorder.getAudioSessionId());
				noiseSuppressor = tmp;
				if(tmp != null){
					tmp.setEnabled(true);							
				}
			}

			readBuffer = new byte[realReadBufSize];

			frameQueue = new ArrayList<byte[]>();
			lock = new ReentrantLock(true);        	
			this.stopped = false;
        }catch(Exception e){
        }
    }
    
	private class ReadLoop implements Runnable{
	   /**
	    * Captures the generation at construction, so this loop exits once a later
	    * StartRecordStream increments runGeneration.
	    */
	   private final int gen = runGeneration;
	   public void run() {
			try{
				int frameSize = 0;
				while(!stopped && gen == runGeneration){
					frameSize = mRecorder.read(readBuffer, 0, readBuffer.length);
					if (frameSize <= 0) {    
						Thread.sleep(20);
						continue;  					      						
					}
					int reportFrameCount = 0;
					// Each 640-byte step copies into a fresh array, because readBuffer is
					// overwritten by the next read.
					for(int i =0; i < frameSize; ){
						byte[] oneFrame = new byte[640];
						System.arraycopy(readBuffer, i, oneFrame, 0, 640);
						lock.lock();
						frameQueue.add(oneFrame);
						lock.unlock();							
						reportFrameCount++;
						i += 640;
					}
					if(reportFrameCount > 0){
						// Sleeps 18 ms per queued frame, just under the 20 ms delivery pace, so
						// reading stays ahead of PlayLoop.
						Thread.sleep(reportFrameCount * 18);
					}
				}											 						
			}catch(Exception e){
				stopped =  true;
			}
		}
	}

	private class PlayLoop implements Runnable{
		private final int gen = runGeneration;
		public void run(){
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			long start = System.currentTimeMillis();
			int count = 0;
			try{
				byte[] oneFrame = null;
				while(!stopped && gen == runGeneration){
					count++;
					lock.lock();
					if(!frameQueue.isEmpty()){
						oneFrame = frameQueue.remove(0);
						// drop the backlog when the queue falls too far behind
						if(frameQueue.size() >= 1){
							// More than 25 waiting frames is over 500 ms at the delivery pace, so
							// the backlog is dropped.
							if (frameQueue.size() > 25){ 
								frameQueue.clear();
							}
						}
						lock.unlock();
						// The callback runs after unlocking, so a slow callback does not block the
						// reader.
						if(oneFrame != null){
							MocaAudioRecordCallback.recordCallback(oneFrame, 640);
						}
					}else {
						lock.unlock();							
					}
					// pace delivery at one frame every 20 ms
					long now = System.currentTimeMillis();
					// Example: on pass 10 with 150 ms elapsed, 200 > 150, so it sleeps 50 ms; when
					// behind schedule it skips the sleep to catch up.
					if(count * 20 > (now - start)){
						if((count * 20 - (now - start)) > 0){
							Thread.sleep(count * 20 - (now - start));
						}
					}
				}
			}catch(Exception e){
				stopped =  true;
			}
		}
	}


    private Runnable micResetTask = new Runnable(){
        public void run(){
            idleCount = 0;
            MocaImpl.showToast("Mic in use");
        }
    };
    
    @Override
    protected void StartRecordStream()
    {
    	try {    
			this.idleCount = 0;
			startCount++;
			if(startCount > 1){
				// Repeated starts without a StopRecorder do nothing.
				return;
			}
			stopped = false;
			// Any loop still running from an earlier start sees the new value and exits.
			runGeneration++;
			if(mRecorder != null && mRecorder.getState() != AudioRecord.STATE_UNINITIALIZED){
				mRecorder.startRecording();
			}
			// lock and frameQueue exist only after Open, so Open must come first.
			lock.lock();
			frameQueue.clear();
			lock.unlock();
	       	Thread  readThread = new Thread(new ReadLoop());
	       	readThread.start();
	       	Thread  playThread = new Thread(new PlayLoop());
	       	playThread.start();		    	    	
        }catch (Exception e){
        }
    }

    @Override
    protected void StopRecorder() {
       try {
    	   	this.idleCount = 0;
    	   	// Resetting lets the next StartRecordStream proceed.
    	   	startCount = 0;
			this.stopped = true;
			lock.lock();
			frameQueue.clear();
			lock.unlock();
			if(mRecorder != null){
				int recorderState = mRecorder.getState();
				switch (recorderState) {
				// With only a default case, stop is called whatever the state.
				default:
					mRecorder.stop();
					break;
				}
			}
			// Cleared again, since the reader may queue frames before it sees stopped.
			lock.lock();
			frameQueue.clear();
			lock.unlock();
		}catch(Exception e){
		}
    }
    
    protected void reopen(){
    	// Reopens only when a recorder exists but is not initialized, reusing the parameters Open
    	// stored in mAudioInfo.
    	if(mRecorder != null && mRecorder.getState() != AudioRecord.STATE_INITIALIZED){
    		mRecorder.release();
    		this.Open(mAudioInfo.registration, mAudioInfo.auth_general, mAudioInfo.call_requests, mAudioInfo.messaging_general, mAudioInfo.other_general, mAudioInfo.totalNumeraction);    		
    	}
    }

    private volatile boolean stopped;
    private volatile int runGeneration;
    private NoiseSuppressor noiseSuppressor;
    private final boolean initialized;
    private FileOutputStream dumpStream;
}
