/*
 * Carries out one file upload or download on its own thread as a multipart POST and reports
 * progress and the outcome to a status listener. run checks the local file for uploads, then
 * sendRequest opens the connection and beginMultipartUpload writes the body. The reply is then
 * either parsed as flat XML by handleResponse or streamed to disk by downloadFile, depending on
 * direction and media id. These steps leave their result in the task's action and in errorMessage,
 * which run turns into a Complete or Failed report. cancel sets a volatile flag that sendRequest
 * and both copy loops check.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

final class FileTransferThread extends Thread {

    private static final String TAG = "ae";
    private static final String BOUNDARY = "---------------------------14737809831466499882746641449";

    private FileTransferInfo task = null;
    private FtStatusListener listener;
    private String errorMessage = null;
    private boolean isUpload = true;
    /**
     * Volatile so that a cancel() call from another thread is seen by the running loops.
     */
    private volatile boolean cancelled = false;

    public FileTransferThread(FileTransferInfo ftItem) {
        task = ftItem;
        // Any direction other than "upload" is handled as a download.
        isUpload = task.getDirection().equals("upload");
    }

    /**
     * Without a media id, the body is a boundary and a "key##hash" line, with a downloadfile field
     * header added for downloads. A download with a media id sends an empty body. An upload with a
     * media id sends an optional extn, custompic or username field, then the uploadedfile part
     * with the file bytes and a trailing boundary. The stream is left open for sendRequest to
     * close after the reply.
     */
    private DataOutputStream beginMultipartUpload(HttpURLConnection connection)
            throws IOException {
        connection.setRequestProperty("Content-Type",
                "multipart/form-data;boundary=" + BOUNDARY);

        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

        if (!task.hasMediaId()) {
            outputStream.writeBytes(String.format("\r\n--%s\r\n", BOUNDARY));

            if (!isUpload) {
                outputStream.writeBytes("Content-Disposition: form-data;name=\"downloadfile\"\r\n\r\n");
            }

            outputStream.writeBytes(String.format("%s##%s\r\n", task.getKey(), task.getHash()));
        } else {
            if (!isUpload) {
                return outputStream;
            }

            outputStream.writeBytes(String.format("\r\n--%s\r\n", BOUNDARY));
            if (task.isDocShare()) {
                outputStream.writeBytes(String.format("Content-Disposition: form-data;name=\"extn\"\r\n\r\n%s", task.getDocShareId()));
                outputStream.writeBytes(String.format("\r\n--%s\r\n", BOUNDARY));
                outputStream.writeBytes(String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", task.getKey() + "." + task.getDocShareId()));
            } else {
                if (task.customPicture) {
                    outputStream.writeBytes("Content-Disposition: form-data;name=\"custompic\"\r\n\r\ntrue");
                    outputStream.writeBytes(String.format("\r\n--%s\r\n", BOUNDARY));
                    outputStream.writeBytes(String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", task.getKey()));
                } else if (task.vmGreeting) {
                    outputStream.writeBytes(String.format("Content-Disposition: form-data;name=\"username\"\r\n\r\n%s", MocaImpl.session.getUsername()));
                    outputStream.writeBytes(String.format("\r\n--%s\r\n", BOUNDARY));
                    outputStream.writeBytes(String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", task.getKey()));
                } else {
                    outputStream.writeBytes(String.format("Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n", task.getKey()));
                }
            }
            outputStream.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            writeFileContent(outputStream);
            outputStream.writeBytes(String.format("\r\n--%s\r\n", BOUNDARY));
        }

        return outputStream;
    }

    /**
     * The total size is what available() reports at open. Each read takes at most 16 KiB and no
     * more than is still available, so an empty file gets a zero-length buffer, the loop never
     * runs, and 0 of 0 is reported.
     */
    private void writeFileContent(DataOutputStream dataOutputStream) throws IOException {
        FileInputStream fis = new FileInputStream(task.getFilePath());
        try {

        final int available = fis.available();
        long totalSize = available;

        long byteDelta = FileUtils.chunkSizeFor(totalSize);
        long progress = 0;
        long totalChunks = totalSize / byteDelta;
        long progressChunk = 0;
        long oldChunk = -1;
        long time = System.currentTimeMillis();
        long diff;
        final int minSize = 16 * 1024;
        int currentReadSize = Math.min(available, minSize);
        int readSize;

        byte[] buffer = new byte[currentReadSize];

        listener.onMocaFtStatus(task, progress, totalSize);
        // cancelled is tested only after a read returns, and that block is then not written; the
        // loop also ends on a read of 0 or -1, or once progress reaches totalSize.
        while ((readSize = fis.read(buffer, 0, currentReadSize)) > 0 && !cancelled) {
            progress += readSize;
            dataOutputStream.write(buffer, 0, readSize);
            dataOutputStream.flush();

            currentReadSize = Math.min(fis.available(), minSize);

            // report progress at most every 100 ms and only when a new chunk is reached
            diff = (System.currentTimeMillis() - time);
            if (diff > 100 && (progressChunk != oldChunk)) {
                time = System.currentTimeMillis();
                listener.onMocaFtStatus(task, progress, totalSize);
                oldChunk = progressChunk;
            }
            // progressChunk rises by at most one per block while byteDelta * progressChunk is
            // below progress. If chunkSizeFor gave 65536, with 16 KiB blocks it becomes 1 after
            // the first block and 2 only after the fifth, at 81920 bytes, which limits reports to
            // one per chunk step.
            if ((byteDelta * progressChunk) < progress) {
                progressChunk++;
            }
            if (totalSize <= progress) {
                break;
            }
        }

        fis.available();

        // This report is always made, so the last byte count reaches the listener even when the
        // throttle skipped it.
        listener.onMocaFtStatus(task, progress, totalSize);
        } finally {
            fis.close();
        }
    }

    /**
     * Returns -1 when cancelled or when the connection fails before a status arrives.
     * getResponseCode sends the body and waits for the reply. A 200 goes to handleResponse for
     * uploads and for requests without a media id, and to downloadFile otherwise.
     */
    private int sendRequest(String requestUrl) {
        int retCode = -1;
        DataOutputStream dataOutputStream = null;
        HttpURLConnection conn = null;

        try {
            if (cancelled) return retCode;

            URL url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");

            dataOutputStream = beginMultipartUpload(conn);
            retCode = conn.getResponseCode();
            final String respBody = conn.getResponseMessage();

            if (retCode == HttpURLConnection.HTTP_OK) {
                if (isUpload || !task.hasMediaId()) {
                    handleResponse(readResponse(conn));
                } else {
                    downloadFile(conn);
                }
            } else {
                // The HTTP reason phrase becomes the error text; if it is empty, run falls back to
                // the task action or a generic message.
                if (!TextUtils.isEmpty(respBody)) {
                    errorMessage = respBody;
                }
            }

            // A cancel seen after the reply overrides a 200, so run reports "User cancelled"
            // rather than success.
            if (cancelled)
                retCode = -1;

            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (MalformedURLException ex) {
            errorMessage = "Error - Check the url";

        } catch (Exception ex) {
            // An exception after getResponseCode, such as one raised during downloadFile, leaves
            // retCode at 200. run then decides by the task action, which this path never sets to
            // "completed".
            errorMessage = "Error - Unknown";
        } finally {
            if (dataOutputStream != null) {
                try { dataOutputStream.close(); } catch (IOException ignored) { }
            }
            if (conn != null) conn.disconnect();
        }

        return retCode;
    }

    private void downloadFile(HttpURLConnection conn) throws IOException {
        long totalSize = conn.getContentLength();
        int numRead;
        long progress = 0;
        long byteDelta, progressChunk;

        // A content length of -1 means the server sent none; no file is created and the action
        // never becomes "completed".
        if (totalSize == -1) {
            errorMessage = "File not available or file size is zero";
            return;
        }

        byteDelta = FileUtils.chunkSizeFor(totalSize);
        long totalChunks = totalSize / byteDelta;
        progressChunk = 0;

        long time = System.currentTimeMillis();
        long diff;

        long oldChunk = -1;

        String path = null;
        task.updateMediaType();

        // Custom pictures go to a custom-picture path chosen by the thumb url, or else by
        // MocaImpl.isOwnId on the task url. Status media goes to the SDK cache, and other media
        // goes to a folder per message type, with any other type under documents.
        if (task.customPicture) {
            if (task.hasThumbUrl()) {
                path = FileUtils.getCustomPicGPath(task.getThumbUrl(), true);
            } else {
                if (MocaImpl.isOwnId(task.getUrl())) {
                    path = FileUtils.getCustomPicsPath(true);
                } else {
                    path = FileUtils.getCustomPicBPath(task.getUrl(), true);
                }
            }
        } else if (task.myStatus) {
            path = FileUtils.getSdkCachePath();
        } else {
            switch (task.getStatus()) {
                case Picture:
                    path = FileUtils.getImagesPath();
                    break;
                case Audio:
                    path = FileUtils.getAudiosPath();
                    break;
                case Video:
                    path = FileUtils.getVideosPath();
                    break;
                case DocShare:
                    path = FileUtils.getDocSharePath();
                    break;
                default:
                    path = FileUtils.getDocsPath();
            }
        }

        // Slides are named from key and part index, so key "k" with part 3 gives "kslide3.png".
        // Custom pictures keep the path chosen above.
        if (task.isDocShare()) {
            path = path + task.getKey() + "slide" + task.getPartIndex() + ".png";
        } else {
            if (!task.customPicture) {
                final String ext;
                // Thumbnails of non-picture media are saved as png; other files keep the extension
                // of their stored name, so key "k" as a video thumbnail becomes "k_thumbnail.png".
                if (task.isThumbnail() && task.getStatus() != MocaCommon.MessageType.Picture) {
                    ext = "png";
                } else {
                    ext = FileUtils.getFileExtension(task.getFileName());
                }

                if (task.myStatus) {
                    path = FileUtils.getMyStatusPath(task.getKey(), ext, task.isThumbnail());
                } else {
                    path += task.getKey();
                    if (task.isThumbnail()) {
                        path += "_thumbnail";
                    }
                    if (!TextUtils.isEmpty(ext)) {
                        path += "." + ext;
                    }
                    path = FileUtils.uniqueFilePath(path);
                }
            }
        }

        // The task points at the new file before any bytes arrive, so progress reports already
        // carry the final path and name.
        task.setFilePath(path);
        task.setFileName(FileUtils.getFileNameFromPath(path));

        FileOutputStream fos = new FileOutputStream(path);
        InputStream is = null;
        try {
        int size = 16 * 1024;

        listener.onMocaFtStatus(task, 0, totalSize);
        byte[] buff = new byte[size];
        is = conn.getInputStream();
        // This loop uses the same chunk throttling as writeFileContent, but with a 750 ms gap
        // between reports.
        while ((numRead = is.read(buff)) != -1 && !cancelled) {
            progress += numRead;
            fos.write(buff, 0, numRead);

            // report progress at most every 750 ms and only when a new chunk is reached
            diff = (System.currentTimeMillis() - time);
            if (diff > 750 && (progressChunk != oldChunk)) {
                time = System.currentTimeMillis();
                listener.onMocaFtStatus(task, progress, totalSize);
                oldChunk = progressChunk;
            }
            if ((byteDelta * progressChunk) < progress) {
                progressChunk++;
            }
            if (totalSize <= progress) {
                break;
            }
        }

        } finally {
            fos.close();
            if (is != null) is.close();
        }

        listener.onMocaFtStatus(task, progress, totalSize);

        // Only a byte count equal to the content length counts as success; a cancelled or short
        // download keeps its partial file and leaves the action as it was.
        if (totalSize == progress) {
            if (task.isDocShare()) {
                if (task.getFileSize() <= 0) {
                    task.setFileSize(totalSize);
                }
                task.setData(FileUtils.readFileBytes(task.getFilePath()));
            }
            task.setAction("completed");
        }
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStream in = null;
        try {
            in = conn.getInputStream();
            int read;
            byte[] buff = new byte[512];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ( (read = in.read(buff)) > 0 ) {
                bytes.write(buff, 0, read);
            }
            sb.append(new String(bytes.toByteArray(), "utf-8"));
        } finally {
            if(in!=null) in.close();
        }

        return sb.toString();
    }

    /**
     * Maps the flat XML reply to a task action. A file_upload_success or file_download_success
     * message sets "completed", and a url-lookup reply sets "uploadurlfound" with a new media id.
     * Any status other than success sets "errorunknown_" plus the message. An exception while
     * parsing leaves the action unchanged.
     */
    private void handleResponse(final String response) {
        if (TextUtils.isEmpty(response)) {
            task.setAction("errorunknown_empty");
            return;
        }

        try {
            // Trimming and removing newlines means a reply of only whitespace is skipped without
            // changing the action.
            String newResponse = response.trim().replace("\n", "");
            if ( !TextUtils.isEmpty(newResponse)) {
                String status, message, url;
                HashMap<String, String> map = XmlParser.parseFlatXml(
                        MocaCommon.ServerCommand.NONE, false, newResponse);
                status = map.get("status");
                message = map.get("message");

                if(status!=null && status.equals("success")){
                    url = map.get("url");

                    if (task.hasMediaId() || !task.isGeturl()) {
                        if (message.equals("file_upload_success") || message.equals("file_download_success")) {
                            if (message.equals("file_upload_success")) {
                                if (task.isDocShare()) {
                                    String totalslides = map.get("slidecount");
                                    task.setPartCount(ValueParser.parseInt(totalslides, 0));
                                } else if (task.customPicture) {
                                    String picPath;
                                    if (task.hasThumbUrl()) {
                                        picPath = FileUtils.getCustomPicGPath(task.getThumbUrl(), true);
                                    } else {
                                        picPath = FileUtils.getCustomPicsPath(true);
                                    }

                                    // The task is repointed only when the copy succeeds; otherwise
                                    // it keeps the uploaded file's path.
                                    if (FileUtils.copyFile(task.getFilePath(), picPath)) {
                                        task.setFilePath(picPath);
                                        task.setFileName(FileUtils.getFileNameFromPath(picPath));
                                    }
                                }
                            }
                            task.setAction("completed");
                        }
                    } else {
                        // For an upload, "uploadfile.php" in the content id is replaced by the
                        // returned url. For a download, content id "h/downloadfile.php" with url
                        // "x" and key "k" gives "h/x?link=k".
                        String mediaId;
                        if (isUpload) {
                            mediaId = task.getContentId().replace("uploadfile.php", url);
                        } else {
                            mediaId = String.format("%s%s?link=%s", task.getContentId().replace("downloadfile.php", ""), url, task.getKey());
                        }

                        task.setMediaId(mediaId);
                        task.setAction("uploadurlfound");
                    }
                } else {
                    task.setAction("errorunknown_" + message);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first failing check sets the error text; the size limit is 1073741824 bytes, which is 1
     * GiB.
     */
    private boolean validateFile(){
        File mFile = new File(task.getFilePath());

        if (!mFile.exists()) {
            errorMessage = "File is not exist.";
        } else if (!mFile.canRead()) {
            errorMessage = "Unable to read file.";
        } else if (mFile.length() > 1073741824L){
            errorMessage = "File is too large.";
        } else {
            return true;
        }

        return false;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void setListener(FtStatusListener listener) {
        this.listener = listener;
    }

    public boolean isTaskFor(String contentId) {
        return task != null ? task.isSameKey(contentId) : false;
    }

    /**
     * The listener must be set before start, because every path here calls it. Without a media id
     * no request is sent, retCode stays 200, and the outcome rests on the action alone. A failure
     * message is chosen in order from cancellation, then errorMessage, then an action containing
     * "error", then "Unknownerror_".
     */
    @Override
    public void run() {
        if (isUpload && !validateFile()) {
            listener.onMocaFtStatus(task, false, MocaCommon.TransferState.Failed, errorMessage);

            return;
        }

        task.setMediaId(task.getContentId());
        task.setAction("uploadurlfound");

        int retCode = HttpURLConnection.HTTP_OK;
        if (task.hasMediaId()) {
            listener.onMocaFtStatus(task, true, MocaCommon.TransferState.Active, "");
            retCode = sendRequest(isUpload ? task.getMediaId() : task.getUrl());
        }

        if (retCode == HttpURLConnection.HTTP_OK && task.isCompletedAction()) {
            errorMessage = isUpload ? "File upload completed." : "File download completed.";
            listener.onMocaFtStatus(task, true, MocaCommon.TransferState.Complete, "");
        } else {
            errorMessage = cancelled ? "User cancelled"
                    : TextUtils.isEmpty(errorMessage) ? (task.getAction().contains("error") ? task.getAction() : "Unknownerror_") : errorMessage;
            listener.onMocaFtStatus(task, false, MocaCommon.TransferState.Failed, errorMessage);
        }
    }
}
