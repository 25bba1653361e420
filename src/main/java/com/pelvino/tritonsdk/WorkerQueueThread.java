package com.pelvino.tritonsdk;

import java.util.ArrayList;

class WorkerQueueThread extends Thread {

    private static final String TAG = "aa";
    private static WorkerQueueThread instance;
    private static final ArrayList<MocaCommon.PendingRequest> queue = new ArrayList<>();
    private MocaImplCB callback;
    private boolean running = true;

    WorkerQueueThread(MocaImplCB listener) {
        callback = listener;
    }

    protected static void stopQueue() {
        if (instance == null || !instance.running) {
            return;
        }
        instance.shutdown();
    }

    protected static void enqueue(MocaImplCB toPost, MocaCommon.PendingRequest req) {
        synchronized (queue) {
            queue.add(req);
            queue.notify();
            // The queue is static and outlives each thread, so requests added while no thread is
            // alive or running wait for the new one.
            if (instance == null || !instance.isAlive() || !instance.running) {
                instance = new WorkerQueueThread(toPost);
                instance.start(); // This should start a new work queue
            }
        }
    }

    private void shutdown() {
        running = false;
        synchronized (queue) {
            // Pending requests are dropped rather than posted, and notify() wakes a waiting run()
            // so it can see running is false.
            queue.clear();
            queue.notify();
        }
    }

    @Override
    public void run() {
        try {
            // The loop exits when shutdown() clears running, or when any exception ends run(),
            // including one thrown by the callback. The next enqueue() then starts a fresh thread
            // because isAlive() is false.
            while (running) {
                MocaCommon.PendingRequest req;
                synchronized (queue) {
                    // enqueue may have started a new worker since shutdown, so a stopped one
                    // takes nothing more.
                    if (!running) {
                        break;
                    }
                    if (queue.size() == 0) {
                        // Waking here only restarts the loop, so running and the queue size are
                        // checked again after every notify or spurious wakeup.
                        queue.wait();
                        continue;
                    }
                    req = queue.remove(0);
                }
                //post the request to worker thread
                callback.postToWorkerThread(req.requestId, req.command, req.payload, req.params);
            }
        } catch (Exception ignored) {

        }
    }

}
