/*
 * Fetches web pages in the background from one shared FIFO queue and reports each outcome to a
 * FetchListener. enqueueRequest adds a FetchRequest and starts a FetchTask only when no task is
 * running. That task drains the queue one request at a time, records status, headers and, when
 * asked, the body and its title, and hands each FetchResult to its listener. The queue is guarded
 * by synchronizing on pendingRequests, and a task marks itself stopped under that lock before
 * exiting.
 */
package com.pelvino.triton.apputils;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvino.triton.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageFetcher {

    private static String TAG = "q";

    public static interface FetchListener {
        public void onResult(boolean removeFromQueue, FetchResult fetchResult);
    }

    public static class FetchRequest {

        final String tag;
        final String url;
        final boolean readBody;

        public FetchRequest(String tag, String url, boolean readBody) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            this.tag = tag;
            this.url = url;
            this.readBody = readBody;
        }

        @Override
        public String toString() {
            StringBuffer out = new StringBuffer("");
            return out.toString();
        }
    }

    public static class FetchResult {
        String tag = "";
        /**
         * These -1 and empty values remain when the request fails before the response arrives.
         */
        int statusCode = -1;
        String statusMessage = "";

        int contentLength = -1;
        String body = "";
        String title = "";

        Map<String, List<String>> headers = null;
        String errorMessage = "";

        public FetchResult(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            StringBuffer out = new StringBuffer("");
            return out.toString();
        }
    }

    private static class FetchTask extends AsyncTask<String, String, Void> {
        private FetchListener listener;
        private boolean running;

        private FetchTask(FetchListener listener) {
            this.listener = listener;
            running = true;
        }

        /**
         * Never throws: any failure ends up in errorMessage with the fields read so far kept, and
         * the connection is always disconnected.
         */
        private FetchResult fetchUrl(FetchRequest fetchRequest) {

            FetchResult fetchResult = new FetchResult(fetchRequest.tag);
            HttpURLConnection conn = null;
            try {
                URL urlObj = new URL(fetchRequest.url);
                conn = (HttpURLConnection) urlObj.openConnection();
                fetchResult.statusCode = conn.getResponseCode();
                fetchResult.statusMessage = conn.getResponseMessage();
                fetchResult.contentLength = conn.getContentLength();
                fetchResult.headers = conn.getHeaderFields();

                // The body is read only when asked for and the server states a positive length; a
                // length of 0 or -1 (unknown) leaves body and title empty.
                if (fetchRequest.readBody && fetchResult.contentLength > 0) {
                    ByteArrayOutputStream totalOutput = new ByteArrayOutputStream();
                    DataInputStream dis = new DataInputStream(conn.getInputStream());

                    // The buffer is at most 1024 bytes and smaller for short bodies, e.g. 300
                    // bytes for a 300-byte body; reading stops at end of stream.
                    byte buffer[] = new byte[Math.min(fetchResult.contentLength, 1024)];
                    int amtRead = 0;

                    do {
                        amtRead = dis.read(buffer);
                        if (amtRead > 0) {
                            totalOutput.write(buffer, 0, amtRead);
                        }
                    } while (amtRead > 0);

                    dis.close();
                    // Bytes are decoded with the platform default charset.
                    fetchResult.body = totalOutput.toString();

                    // Null when the page has no exact lowercase title tag pair, so title can end
                    // up null rather than "".
                    fetchResult.title = extractTagValue(fetchResult.body, "title");
                }
            }
            catch (Exception e) {

                fetchResult.errorMessage = e.getLocalizedMessage();
                fetchResult.errorMessage = e.getMessage();
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return fetchResult;
        }

        /**
         * Returns the text between the first <name> and the next </name> after it; tags with
         * attributes are not matched. For "<title>Hi</title>" the start is 0, the text begins at 0
         * + 5 + 2 = 7 and ends at 9, giving "Hi".
         */
        private String extractTagValue(String input, String name) {
            String retVal = null;

            if (input != null) {
                String startTag = "<" + name + ">";
                int startPos = input.indexOf(startTag);
                if (startPos != -1) {
                    int endPos = input.indexOf("</" + name + ">", startPos);
                    if (endPos != -1) {
                        retVal = input.substring(startPos + name.length() + 2, endPos);
                    }
                }
            }

            return retVal;
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                while (true) {
                    final FetchRequest fetchRequest;
                    synchronized (pendingRequests) {
                        // Marking stopped inside the lock lets enqueueRequest, which checks
                        // running under the same lock, start a new task for a request that arrives
                        // after the queue was seen empty.
                        if (pendingRequests.size() == 0) {
                            running = false;
                            break;
                        }
                        fetchRequest = pendingRequests.remove(0);
                    }

                    // Fetched outside the lock so callers can enqueue while the network call runs.
                    final FetchResult fetchResult = fetchUrl(fetchRequest);

                    if (listener != null) {
                        // Requests tagged "rejecturl" are reported on the worker thread
                        if (fetchRequest.tag != null && fetchRequest.tag.contains("rejecturl")) {
                            try {
                                listener.onResult(true, fetchResult);
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Listener failed for " + fetchRequest.url, e);
                            }
                            continue;
                        }
                        // Other results go to the UI thread through MainActivity's uiHandler; with
                        // no MainActivity instance the result is dropped. removeFromQueue is
                        // always true.
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResult(true, fetchResult);
                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Fetch queue failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            running = false;
        }
    }

    /**
     * Shared by all tasks; it is also the lock for queue access and for the running check.
     */
    private static List<FetchRequest> pendingRequests = new ArrayList<FetchRequest>();
    private static FetchTask currentTask;

    public static void enqueueRequest(FetchRequest fetchRequest, FetchListener listener) {
        synchronized (pendingRequests) {
            pendingRequests.add(fetchRequest);
            // The listener belongs to the task, so while a task runs, a request added here is
            // reported to that task's listener and the listener passed now is not used.
            if (currentTask == null || !currentTask.running) {
                currentTask = new FetchTask(listener);
                currentTask.execute();
            }
        }
    }
}
