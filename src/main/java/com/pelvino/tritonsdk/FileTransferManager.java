/*
 * Runs file transfers one at a time on a single background TransferThread shared through static
 * fields. startTransfer must be called first; before that, enqueueTransfer and cancelTransfer do
 * nothing and return false. Each queued record is a copy, so later changes by the caller do not
 * reach it. TransferThread hands the head of its queue to a FileTransferThread and waits until
 * that transfer reports Complete or Failed. Only then does it remove the entry and start the next
 * one. All statuses are forwarded to the static listener, which must be set before any transfer
 * reports.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;
import java.util.List;

final class FileTransferManager {

  private static final String TAG = "ad";

  private static FtStatusListener listener;
  private static TransferThread transferThread;

  private FileTransferManager() {
  }

  public static void setListener(FtStatusListener listener) {
    FileTransferManager.listener = listener;
  }

  /**
   * Returns false while a thread is still alive. Otherwise it replaces any finished thread with a
   * new, uniquely named one.
   */
  public static boolean startTransfer() {
    if (transferThread != null && transferThread.isAlive()) {
      return false;
    }

    if (transferThread != null) {
      // The old thread has already ended; stopping it clears any entries left in its queue, so
      // they are dropped rather than carried over.
      stopTransfer();
    }

    transferThread = new TransferThread();
    transferThread.setName("FtThread_" + System.currentTimeMillis());
    transferThread.start();

    return true;
  }

  public static boolean enqueueTransfer(FileTransferInfo ftinfo) {
    if (transferThread != null) {
      // A copy is queued, so the transfer sees the record as it was at this moment.
      FileTransferInfo newInfo = new FileTransferInfo(ftinfo);
      return transferThread.enqueue(newInfo);
    }
    return false;
  }

  public static void stopTransfer() {
    if (transferThread != null) {
      transferThread.stopThread();
    }
  }

  public static boolean cancelTransfer(FileTransferInfo ftinfo) {
    if (transferThread != null) {
      FileTransferInfo newInfo = new FileTransferInfo(ftinfo);
      // The cancel can only match by key, because it is made on a fresh copy rather than the
      // caller's object.
      return transferThread.cancel(newInfo);
    }
    return false;
  }

  // Runs the queued transfers one at a time
  private static class TransferThread extends Thread implements FtStatusListener {

    /**
     * Despite its name, this flag ends the run loop when true: run loops while it is false, and
     * stopThread sets it to true.
     */
    private boolean running;
    private List<FileTransferInfo> queue;
    /**
     * Holds the key of the transfer in progress; while it is non-empty, run waits instead of
     * starting another task.
     */
    private List<String> pendingIds;
    private FileTransferThread currentTask;

    TransferThread() {
      queue = new ArrayList<>();
      pendingIds = new ArrayList<>();
      running = false;
    }

    public void stopThread() {
      running = true;
      synchronized (queue) {
        pendingIds.clear();
        queue.clear();
        queue.notifyAll();
      }
    }

    public boolean enqueue(FileTransferInfo ftinfo) {
      synchronized (queue) {
        queue.add(ftinfo);
        queue.notify();
      }
      return true;
    }

    public boolean cancel(FileTransferInfo ftinfo) {
      // Only the transfer currently running can be cancelled. For a key that is merely waiting in
      // the queue, or when no task is alive, this returns false and changes nothing.
      if (currentTask != null && currentTask.isAlive()) {
        if (currentTask.isTaskFor(ftinfo.getKey())) {
          synchronized (queue) {
            for (FileTransferInfo entry : queue) {
              if (entry.isSameKey(ftinfo.getKey())) {
                queue.remove(entry);
                break;
              }
            }
            pendingIds.remove(ftinfo.getKey());
          }
          currentTask.cancel();
          return true;
        }
      }

      return false;
    }

    @Override public void onMocaFtStatus(FileTransferInfo ftinfo, long sent, long total) {
      listener.onMocaFtStatus(ftinfo, sent, total);
    }

    @Override public void onMocaFtStatus(FileTransferInfo ftinfo, boolean completed, MocaCommon.TransferState state,
                               String text) {

      // A terminal status frees the slot: the entry and its pending key are removed together. The
      // listener is called outside the lock, then run is woken so it can start the next entry.
      if (state == MocaCommon.TransferState.Complete || state == MocaCommon.TransferState.Failed) {
        synchronized (queue) {
          for (FileTransferInfo entry : queue) {
            if (entry.isSameKey(ftinfo.getKey())) {
              queue.remove(entry);
              pendingIds.remove(ftinfo.getKey());
              break;
            }
          }
        }

        listener.onMocaFtStatus(ftinfo, completed, state, text);

        synchronized (queue) {
          queue.notify();
        }
      }
      else {
        listener.onMocaFtStatus(ftinfo, completed, state, text);
      }
    }

    @Override public void run() {
      try {
        FileTransferInfo ftinfo;

        while (running == false) {

          synchronized (queue) {
            if (queue.size() == 0) {
              // Both waits end with continue, so after a wake-up the loop checks again for the
              // stop flag, an empty queue and a running task.
              queue.wait();
              continue;
            }
            // The head entry stays in the queue while it transfers. It is removed when its
            // Complete or Failed status arrives, or when it is cancelled.
            ftinfo = queue.get(0);
          }

          // Wait until the running transfer has finished
          synchronized (queue) {
            // The head entry is still in the queue while it transfers, so without this check the
            // same entry would be started again.
            if (pendingIds.size() != 0) {
              queue.wait();
              continue;
            }
          }

          if (ftinfo == null) {
            continue;
          }

          currentTask = new FileTransferThread(ftinfo);
          currentTask.setListener(this);
          synchronized (queue) {
            // The key is recorded before start so that a Complete or Failed status from a very
            // fast transfer still finds and removes it.
            pendingIds.add(ftinfo.getKey());
          }
          currentTask.start();
        }
      }
      catch (Exception ignored) {
      }

      // Reached after stopThread or an interrupt or other exception during a wait; any entries
      // still queued are dropped.
      queue.clear();
    }
  }
}
