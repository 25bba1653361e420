/*
 * Owns the app's folder tree on external storage and offers helpers for paths, MIME types, sizes,
 * durations and file copies. Three background queues follow one pattern: image downloads,
 * thumbnail generation and draft file copies. Each uses a static list that also serves as its
 * lock, plus an AsyncTask that drains the list in FIFO order and clears isRunning when it finds
 * the list empty. The enqueue methods start a new task when none is running. Call setUpFolders
 * before the directory getters, because it renames the folders and rewrites the names those
 * getters concatenate. Finished copies go back, on the main thread, to ContactsPickerFragment or
 * ChatViewFragment.
 */
package com.pelvino.triton.apputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatViewFragment;
import com.pelvino.triton.ContactsPickerFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PrivacySettings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MediaStorage {
    private static final String LOG_TAG = "o";
    private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static String imagesFolder = "Images";
    private static String audiosFolder = "Audios";
    private static String videosFolder = "Videos";
    private static String docsFolder = "Docs";
    private static String whiteboardFolder = "Whiteboard";
    private static String sentFolder = "Sent";

    /**
     * Created under appDir by setUpFolders. prefixFolders does not prefix these, so ".tmp" keeps
     * matching getTempDir.
     */
    private static String[] hiddenFolders = new String[]{
            ".tmp",
            ".Statuses"
    };

    /**
     * Holds the folder names captured at class load. prefixFolders rewrites this array and the
     * separate name fields together so they stay in step.
     */
    private static String[] mediaFolders = new String[]{
            imagesFolder,
            audiosFolder,
            videosFolder,
            docsFolder,
            whiteboardFolder
    };

    /**
     * Replaced by setUpFolders with the folder named after the app. It always ends in "/", so
     * getters append folder names directly.
     */
    private static String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mursal/";
    /**
     * Indexed by the power of 1024 that formatFileSize computes.
     */
    private static final String[] sizeUnits = new String[]{"B", "KB", "MB", "GB", "TB"};
    private static Bitmap defaultBitmap = null;

    /**
     * Modifies the bitmap in place when it is already mutable; otherwise it works on and returns a
     * mutable ARGB_8888 copy.
     */
    public static Bitmap withAlpha(Bitmap originalImage, int alpha) {
        Bitmap transBitmap = originalImage;
        if (!transBitmap.isMutable()) {
            transBitmap = transBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        // DST_IN keeps the existing pixels, scaled by the given alpha
        Canvas mCanvas = new Canvas(transBitmap);
        // Masking with 0xFF keeps the value in one byte before the shift, e.g. alpha 300 becomes
        // 44. Alpha 128 draws 0x80000000, which halves every pixel's alpha.
        mCanvas.drawColor(((alpha & 0xFF) << 24), PorterDuff.Mode.DST_IN);
        return transBitmap;
    }

    public static String getAppDir() {
        return appDir;
    }

    /**
     * Sizes of zero or below print as "0 KB".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) return "0 KB";
        // The floor of log base 1024 picks the unit. Example: 1536 gives 1.06, so 1 and "KB", then
        // 1536/1024 prints "1.5 KB"; 1023 prints "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + sizeUnits[digitGroups];
    }


    /**
     * The thumbnail sits in the Sent subfolder of the media type's directory and is named msgId +
     * "_thumbnail.jpg". Other message types get null.
     */
    public static String getThumbnailPath(ChatData.MessageType type, String msgId) {
        if (type == ChatData.MessageType.FtImage) {
            return getSentImagesDir() + msgId + "_thumbnail.jpg";
        }
        if (type == ChatData.MessageType.FtVideo) {
            return getSentVideosDir() + msgId + "_thumbnail.jpg";
        }
        if (type == ChatData.MessageType.FtAudio) {
            return getSentAudiosDir() + msgId + "_thumbnail.jpg";
        }
        if (type == ChatData.MessageType.FtFile) {
            return getSentDocsDir() + msgId + "_thumbnail.jpg";
        }
        return null;
    }

    /**
     * Pairs of (url, destination). The list is also the lock that guards creating downloadTask.
     */
    private static ArrayList<Pair<String, String>> pendingDownloads = new ArrayList<Pair<String, String>>();
    private static ImageDownloadTask downloadTask = null;

    /**
     * Returns the destination at once, before the file exists. Example: mediaId "42" maps to
     * appDir + ".tmp/42.jpg". Empty urls and ids that resolve outside the temp dir return null and
     * queue nothing.
     */
    public static String queueImageDownload(String mediaId, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String destination = getTempDir() + mediaId + ".jpg";
        // Rejects ids such as "../x" whose canonical path leaves the temp directory.
        if (!isInsideDir(getTempDir(), destination)) {
            return null;
        }
        // A readable, non-empty file counts as already downloaded and is not queued again.
        if (!isReadableFile(destination)) {
            synchronized (pendingDownloads) {
                pendingDownloads.add(new Pair<String, String>(url, destination));
                // The task clears isRunning under this same lock when it sees the list empty. So
                // the new entry is either picked up by the running loop or handled by a newly
                // started task.
                if (downloadTask == null || !downloadTask.isRunning) {
                    downloadTask = new ImageDownloadTask();
                    downloadTask.execute();
                }
            }
        }

        return destination;
    }

    public static void clearDownloads() {
        synchronized (pendingDownloads) {
            pendingDownloads.clear();
        }
    }

    /**
     * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
     * ".tmp2" from matching ".tmp". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    private static class ImageDownloadTask extends AsyncTask<String, Void, Void> {

        /**
         * Cleared under the queue lock when the loop finds the list empty, or in onPostExecute
         * on the main thread.
         */
        private boolean isRunning = true;

        @Override
        protected Void doInBackground(String... params) {
            try {
                while (true) {

                    // Each pass takes one entry under the lock, then does network and file work
                    // outside it, so enqueuers are not blocked during transfers.
                    Pair<String, String> entry;
                    synchronized (pendingDownloads) {
                        if (pendingDownloads.size() == 0) {
                            isRunning = false;
                            break;
                        }
                        entry = pendingDownloads.remove(0);
                    }

                    String url = entry.first;
                    String destination = entry.second;

                    URL imageUrl = new URL(url);

                    URLConnection connection = imageUrl.openConnection();
                    // Returns -1 when the server announces no length. The completeness check below
                    // then accepts whatever arrives.
                    int contentLen = connection.getContentLength();
                    DataInputStream stream = new DataInputStream(connection.getInputStream());
                    File file = new File(destination);
                    DataOutputStream fos = null;
                    boolean complete = false;
                    try {
                        fos = new DataOutputStream(new FileOutputStream(file));
                        // Read until the end of the stream, writing each chunk to the file
                        byte[] chunk = new byte[1024];
                        long total = 0;
                        int read;
                        while ((read = stream.read(chunk)) != -1) {
                            fos.write(chunk, 0, read);
                            total += read;
                        }
                        fos.flush();
                        // Example: an announced 5000 bytes with the stream ending at 3000 is
                        // incomplete, so the file is deleted and the loop stops.
                        complete = contentLen < 0 || total >= contentLen;
                    } finally {
                        stream.close();
                        if (fos != null) {
                            fos.close();
                        }
                        // Removing the partial file keeps isReadableFile from treating it as
                        // finished, so a later request downloads it again.
                        if (!complete) {
                            file.delete();
                        }
                    }
                    if (!complete) {
                        // Any failure leaves the whole loop through the outer catch. Entries still
                        // listed wait until a later queueImageDownload starts a new task.
                        throw new EOFException();
                    }
                }
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Covers exits through the catch, where the loop itself never cleared the flag.
            isRunning = false;
        }
    }

    /**
     * Pairs are (thumbnail destination, source path), the reverse order of pendingDownloads.
     */
    private static ArrayList<Pair<String, String>> pendingThumbnails = new ArrayList<Pair<String, String>>();
    private static ThumbnailTask thumbnailTask = null;

    /**
     * Returns the thumbnail path whether or not the file exists yet. A readable existing thumbnail
     * is not regenerated.
     */
    public static String queueThumbnail(ChatData.MessageType msgType, String msgId, String sourcePath) {

        String thumbPath = getThumbnailPath(msgType, msgId);
        if (!isReadableFile(thumbPath)) {
            synchronized (pendingThumbnails) {
                pendingThumbnails.add(new Pair<String, String>(thumbPath, sourcePath));
                if (thumbnailTask == null || !thumbnailTask.isRunning) {
                    thumbnailTask = new ThumbnailTask();
                    thumbnailTask.execute();
                }
            }
        }

        return thumbPath;
    }

    /**
     * Status thumbnails go straight into the docs directory, not its Sent subfolder, with a
     * "mystatus" prefix before the id.
     */
    public static String queueStatusThumbnail(String msgId, String sourcePath) {

        String thumbPath = getDocsDir() + "mystatus" + msgId + "_thumbnail.jpg";
        if (!isReadableFile(thumbPath)) {
            synchronized (pendingThumbnails) {
                pendingThumbnails.add(new Pair<String, String>(thumbPath, sourcePath));
                if (thumbnailTask == null || !thumbnailTask.isRunning) {
                    thumbnailTask = new ThumbnailTask();
                    thumbnailTask.execute();
                }
            }
        }

        return thumbPath;
    }


    public static void clearThumbnails() {
        synchronized (pendingThumbnails) {
            pendingThumbnails.clear();
        }
    }

    private static class ThumbnailTask extends AsyncTask<String, Void, Void> {

        private boolean isRunning = true;

        @Override
        protected Void doInBackground(String... params) {
            try {
                while (true) {

                    Pair<String, String> entry;
                    synchronized (pendingThumbnails) {
                        if (pendingThumbnails.size() == 0) {
                            isRunning = false;
                            break;
                        }
                        entry = pendingThumbnails.remove(0);
                    }

                    String destination = entry.first;
                    String srcFile = entry.second;

                    // Entries with an empty or missing source are skipped without ending the loop.
                    if (TextUtils.isEmpty(srcFile)) {
                        continue;
                    }

                    File sourceFile = new File(srcFile);
                    if (!sourceFile.exists()) {
                        continue;
                    }

                    // With rawPath true, an unreadable source yields "", so it takes the bitmap
                    // branch.
                    String mime = MediaStorage.getMimeType(sourceFile.getPath(), true);

                    if (mime.contains("video")) {
                        // MINI_KIND asks for a small frame. A null frame writes nothing, and the
                        // entry is dropped.
                        Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(sourceFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);

                        if (thumbNail != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            thumbNail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] imageByte = stream.toByteArray();
                            FileOutputStream fos = new FileOutputStream(destination);
                            try {
                                fos.write(imageByte);
                            } finally {
                                fos.close();
                            }
                        }
                    } else {
                        // createBitmapThumbnail catches its own exceptions, so one undecodable
                        // image does not stop the queue.
                        createBitmapThumbnail(sourceFile.getAbsolutePath(), destination);
                    }
                }
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            isRunning = false;
        }
    }

    /**
     * Only builds a name; nothing is created. Readable files whose name contains "custompic" in
     * any case map to "thumb_" + name in the temp dir; all others get null.
     */
    public static String getCustomThumbnailPath(String sourceFile) {
        if (!isReadableFile(sourceFile)) {
            return null;
        }
        String fileName = getFileName(sourceFile);
        if (fileName == null) {
            return null;
        }
        if (fileName.toLowerCase().contains("custompic")) {
            return getTempDir() + "thumb_" + fileName;
        }
        return null;
    }

    /**
     * Never returns null: "" covers an empty input, an unreadable file when rawPath is set, and
     * unknown extensions. The path is lowercased first, so the extension lookup and the result are
     * lowercase.
     */
    public static String getMimeType(final String url, boolean rawPath) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        if (rawPath && !MediaStorage.isReadableFile(url)) {
            return "";
        }

        String type = "";
        String usePath = url.toLowerCase();
        String extension = MimeTypeMap.getFileExtensionFromUrl(usePath);
        if (TextUtils.isEmpty(extension)) {
            // When MimeTypeMap finds no extension in the path, it falls back to the text after the
            // last dot.
            extension = MediaStorage.getExtension(usePath);
        }

        if (!TextUtils.isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if (type == null) {
            type = "";
        } else {
            type = type.toLowerCase();
        }
        type = fixImageMime(extension, type);
        return type;
    }

    /**
     * heic and heif extensions override whatever the map returned, e.g. "heic" gives "image/heic".
     */
    private static String fixImageMime(String origExt, String type) {
        String ext = origExt.toLowerCase();
        if (ext.endsWith("heic")) {
            return "image/" + ext;
        }
        if (ext.endsWith("heif")) {
            return "image/" + ext;
        }
        return type;
    }

    /**
     * These getters read appDir and the current folder names on each call, so their results change
     * after setUpFolders runs.
     */
    public static String getAudiosDir() {
        return appDir + audiosFolder + "/";
    }

    public static String getDocsDir() {
        return appDir + docsFolder + "/";
    }

    public static String getVideosDir() {
        return appDir + videosFolder + "/";
    }

    public static String getImagesDir() {
        return appDir + imagesFolder + "/";
    }

    public static String getWhiteboardDir() {
        return appDir + whiteboardFolder + "/";
    }

    /**
     * The temp folder name is fixed; prefixFolders never renames it.
     */
    public static String getTempDir() {
        return appDir + ".tmp/";
    }

    private static boolean isEmptyString(final String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * pos > 0 excludes leading-dot names such as ".nomedia", and a trailing dot yields "".
     * Example: "a.tar.gz" gives "gz".
     */
    public static String getExtension(String filename) {
        String extension = "";

        if (!isEmptyString(filename)) {
            int pos = filename.lastIndexOf(".");

            if (pos > 0 && pos + 1 < filename.length()) {
                extension = filename.substring(pos + 1, filename.length());
            }
        }

        return extension;
    }

    /**
     * Returns the text after the last "/". The input comes back unchanged when it has no slash or
     * ends in one. A null input is caught and returned as null.
     */
    public static String getFileName(String fullPath) {
        try {
            int endIndex = fullPath.lastIndexOf("/");

            if (endIndex >= 0 && endIndex + 1 != fullPath.length()) {
                fullPath = fullPath.substring(endIndex + 1);
            }
        } catch (Exception ex) {

        }
        return fullPath;
    }

    /**
     * Cuts at the last dot, e.g. "photo.jpg" becomes "photo". A name whose only dot is at index 0
     * is kept whole.
     */
    public static String removeExtension(String filePath) {
        String result = filePath;

        if (isEmptyString(filePath)) {
            return result;
        }

        int pos = filePath.lastIndexOf(".");

        if (pos > 0) {
            result = filePath.substring(0, pos);
        }

        return result;
    }

    /**
     * Matching ignores case; anything other than xls/xlsx, ppt/pptx or pdf gives None.
     */
    public static ChatData.DocumentType getOfficeType(String extension) {
        ChatData.DocumentType type = ChatData.DocumentType.None;

        if (extension.equalsIgnoreCase("xls") ||
                extension.equalsIgnoreCase("xlsx")) {

            type = ChatData.DocumentType.XLS;
        } else if (extension.equalsIgnoreCase("ppt") ||
                extension.equalsIgnoreCase("pptx")) {

            type = ChatData.DocumentType.PPT;
        } else if (extension.equalsIgnoreCase("pdf")) {
            type = ChatData.DocumentType.PDF;
        }

        return type;
    }

    /**
     * Order matters. prefixFolders must run after appDir is set, so it renames folders under the
     * new root. Creation then uses the prefixed names. Only images, audios, videos and docs get a
     * Sent subfolder; whiteboard does not.
     */
    public static void setUpFolders(String appName) {
        File mainDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), appName);
        if (!mainDir.exists()) {
            mainDir.mkdirs();
        }
        appDir = mainDir.getAbsolutePath() + "/";

        prefixFolders(appName);

        for (int i = 0; i < hiddenFolders.length; i++) {
            File dir = new File(appDir, hiddenFolders[i]);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        for (int i = 0; i < mediaFolders.length; i++) {
            File dir = new File(appDir, mediaFolders[i]);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Compares against the already-prefixed fields, which match because prefixFolders
            // rewrote mediaFolders too.
            if (mediaFolders[i].equals(imagesFolder) ||
                    mediaFolders[i].equals(audiosFolder) ||
                    mediaFolders[i].equals(videosFolder) ||
                    mediaFolders[i].equals(docsFolder)) {

                File sent = new File(dir.getAbsolutePath() + "/", sentFolder);
                if (!sent.exists()) {
                    sent.mkdirs();
                }
            }
        }
    }

    /**
     * Returns early when every media name already contains appName, so a repeat call does not
     * prefix twice. Example: with appName "Mursal", "Images" becomes "Mursal Images" and "Sent"
     * becomes "Mursal Sent".
     */
    public static void prefixFolders(String appName) {
        if (audiosFolder.contains(appName) &&
                videosFolder.contains(appName) &&
                imagesFolder.contains(appName) &&
                docsFolder.contains(appName) &&
                whiteboardFolder.contains(appName)) {
            return;
        }
        for (int i = 0; i < mediaFolders.length; i++) {
            File dir = new File(appDir, mediaFolders[i]);
            if (dir.exists()) {
                // Renames folders that exist under the old names; the result of renameTo is
                // ignored.
                dir.renameTo(new File(appDir, appName.concat(" ").concat(mediaFolders[i])));
            }
        }

        audiosFolder = appName.concat(" ").concat(audiosFolder);
        videosFolder = appName.concat(" ").concat(videosFolder);
        imagesFolder = appName.concat(" ").concat(imagesFolder);
        docsFolder = appName.concat(" ").concat(docsFolder);
        whiteboardFolder = appName.concat(" ").concat(whiteboardFolder);
        sentFolder = appName.concat(" ").concat(sentFolder);

        for (int i = 0; i < mediaFolders.length; i++) {
            mediaFolders[i] = appName.concat(" ").concat(mediaFolders[i]);
        }
    }

    /**
     * The Sent folders are nested inside each media folder, so they depend on both the media
     * folder and sentFolder names.
     */
    public static String getSentAudiosDir() {
        return getAudiosDir() + sentFolder + "/";
    }

    public static String getSentVideosDir() {
        return getVideosDir() + sentFolder + "/";
    }

    public static String getSentDocsDir() {
        return getDocsDir() + sentFolder + "/";
    }

    public static String getSentImagesDir() {
        return getImagesDir() + sentFolder + "/";
    }

    /**
     * Empty paths and missing files both give 0.
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }

    /**
     * False for blank paths, missing files, failed deletes and any exception. File.delete cannot
     * remove a non-empty directory.
     */
    public static boolean deleteFile(String filePath) {
        try {
            if (filePath == null || filePath.trim().length() == 0) {
                return false;
            }

            File file = new File(filePath);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Deletes only direct children. Nested non-empty directories fail and are not counted. It then
     * attempts the directory itself. Returns the number of children removed, -1 for an empty path,
     * and 0 when the path is missing or not a directory.
     */
    public static int deleteDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        int count = 0;
        try {
            File f = new File(path);
            if (f.exists()) {
                if (f.isDirectory()) {
                    String[] dirList = f.list();
                    for (int i = 0; i < dirList.length; i++) {
                        File del = new File(path, dirList[i]);
                        if (del.delete()) {
                            count++;
                        }
                    }
                    f.delete();
                }
            }
        } catch (Exception ex) {
        }
        return count;
    }

    /**
     * Zero-length files count as unreadable, so the queue methods rebuild empty outputs instead of
     * keeping them.
     */
    public static boolean isReadableFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            return file.canRead();
        }

        return false;
    }

    public static String getExtensionIfExists(String sourcePath) {
        if (!isReadableFile(sourcePath)) {
            return "";
        }

        String fileName = getFileName(sourcePath);

        return getExtension(fileName);
    }

    /**
     * Converts to an absolute path only when the file exists; otherwise the input is returned
     * unchanged.
     */
    public static String resolvePath(String sourcePath) {
        if (TextUtils.isEmpty(sourcePath)) {
            return sourcePath;
        }

        File file = new File(sourcePath);
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        return sourcePath;
    }

    // Returns the path itself, or the first "_N" variant of it that does not exist yet
    public static String getUniqueFilePath(String path) {
        // Example: with "/a/b.jpg" and "/a/b_1.jpg" present, the result is "/a/b_2.jpg". Without
        // an extension, "/a/notes" becomes "/a/notes_1".
        String extension = getExtension(getFileName(path));
        int index = 0;
        if (!TextUtils.isEmpty(extension)) {
            String suffix = "." + extension;
            // The suffix is cut from the full path, so dots in directory names are left alone.
            String baseName = path.substring(0, path.length() - suffix.length());
            String candidate = baseName + suffix;
            if (!new File(candidate).exists()) {
                return candidate;
            }
            do {
                index++;
                candidate = baseName + "_" + index + suffix;
            } while (new File(candidate).exists());
            return candidate;
        }

        if (!new File(path).exists()) {
            return path;
        }
        String candidate;
        do {
            index++;
            candidate = path + "_" + index;
        } while (new File(candidate).exists());
        return candidate;
    }

    /**
     * Any failure, including an unreadable file, shows "00:00".
     */
    public static String getVideoDurationText(String sourcePath) {
        try {
            if (!isReadableFile(sourcePath)) {
                return "00:00";
            }

            Object rawDuration = getMediaDuration(sourcePath);
            long durationMs = ValueParser.parseLong(rawDuration, -1);

            return formatDuration(durationMs);
        } catch (Exception ex) {
        }
        return "00:00";
    }

    /**
     * Returns -1 for an unreadable file and 0 when the retriever throws. A missing or unparsable
     * duration falls to the -1 default given to parseLong.
     */
    public static long getMediaDuration(String sourcePath) {
        if (!isReadableFile(sourcePath)) {
            return -1;
        }

        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {
                retr.setDataSource(sourcePath);
                String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                return ValueParser.parseLong(time, -1);
            } finally {
                // Releasing in finally frees the retriever even when setDataSource fails.
                retr.release();
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Example: 3725000 ms is 3725 s, which gives "1:02:05". 59000 ms gives "0:59", because minutes
     * are padded only when hours are shown.
     */
    public static String formatDuration(long duration) {

        if (duration <= 0) {
            return "00:00";
        }

        int seconds = (int) (duration / 1000);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        String hoursStr = "";
        String padString = "";
        if (hours > 0) {
            hoursStr = hours + ":";
            padString = "0";
            if (minutes < 10) {
                hoursStr += padString;
            }
        }

        String result = hoursStr + minutes + ":";
        if (seconds < 10) {
            result += "0";
        }
        result += seconds;

        return result;
    }

    /**
     * Thumbnails are square and cropped from the centre: 64 px when either side is under 256 px,
     * otherwise 128 px. Example: 300x200 gives 64 because 200/2 < 128. The result is written as
     * PNG; any failure leaves no file.
     */
    public static void createBitmapThumbnail(String sourceFile, String destinationFile) {
        try {

            FileInputStream input = new FileInputStream(sourceFile);
            Bitmap sourceImage;
            try {
                sourceImage = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
            if (sourceImage == null) {
                return;
            }

            final float width = sourceImage.getWidth();
            final float height = sourceImage.getHeight();

            float desiredWidth = 0;
            if (((width / 2) < 128) || ((height / 2) < 128)) {
                desiredWidth = 64;
            } else {
                desiredWidth = 128;
            }

            Bitmap thumbNail = null;

            sourceImage.setHasAlpha(true);

            thumbNail = ThumbnailUtils.extractThumbnail(sourceImage, Math.round(desiredWidth), Math.round(desiredWidth));
            // Alpha 255 leaves pixel values as they are; the call mainly ensures a mutable bitmap.
            thumbNail = withAlpha(thumbNail, 255);


            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumbNail.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imageByte = stream.toByteArray();
            FileOutputStream fos = new FileOutputStream(destinationFile);
            try {
                fos.write(imageByte);
            } finally {
                fos.close();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Takes ownership of inputStream and closes it on every path. Returns false on any exception,
     * which can leave a partly written file.
     */
    public static boolean saveStream(InputStream inputStream, String destinationFile) {
        OutputStream output = null;

        try {
            File file = new File(destinationFile);

            if (!file.exists()) {
                file.createNewFile();
            }

            output = new FileOutputStream(file);

            // Transfer bytes from inputStream to output
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates or truncates the destination. Any exception gives false.
     */
    public static boolean writeBytes(String destinationPath, byte[] bytes) {
        try {
            File file = new File(destinationPath);

            FileOutputStream output = new FileOutputStream(file);

            try {
                output.write(bytes);
            } finally {
                output.close();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Equal paths return true without touching the file. The destination is truncated, and a null
     * source is caught and reported as false.
     */
    public static boolean copyFile(String sourcePath, String destinationPath) {
        boolean success = false;
        InputStream input = null;
        OutputStream output = null;

        try {
            if (sourcePath.equals(destinationPath)) {
                return true;
            }

            input = new FileInputStream(sourcePath);
            output = new FileOutputStream(destinationPath);

            // Transfer bytes from input to the output file
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }

        return success;
    }

    /**
     * Also the lock for finishedCopies and for creating copyTask.
     */
    private static ArrayList<ChatData.MessageDraft> pendingCopies = new ArrayList<ChatData.MessageDraft>();
    private static FileCopyTask copyTask = null;
    /**
     * Filled by the background loop and drained on the main thread in onPostExecute.
     */
    private static List<ChatData.MessageDraft> finishedCopies = new ArrayList<ChatData.MessageDraft>();

    /**
     * An empty list returns without starting a task.
     */
    public static void queueFileCopies(List<ChatData.MessageDraft> drafts) {
        if (drafts.size() == 0) {
            return;
        }
        synchronized (pendingCopies) {
            pendingCopies.addAll(drafts);
            if (copyTask == null || !copyTask.isRunning) {
                copyTask = new FileCopyTask();
                copyTask.execute();
            }
        }
    }

    /**
     * Clears both lists, so results still waiting for onPostExecute are dropped as well.
     */
    public static void clearCopies() {
        synchronized (pendingCopies) {
            pendingCopies.clear();
            finishedCopies.clear();
        }
    }

    private static class FileCopyTask extends AsyncTask<ChatData.MessageDraft, Void, Void> {

        private boolean isRunning = true;

        @Override
        protected Void doInBackground(ChatData.MessageDraft... params) {
            try {
                while (true) {
                    ChatData.MessageDraft draft;
                    synchronized (pendingCopies) {
                        if (pendingCopies.size() == 0) {
                            isRunning = false;
                            break;
                        }
                        draft = pendingCopies.remove(0);
                    }
                    // The copy result is stored on the draft itself and read again on the main
                    // thread.
                    draft.copied = copyFile(draft.sourcePath, draft.destinationPath);
                    synchronized (pendingCopies) {
                        finishedCopies.add(draft);
                    }
                }
            } catch (Exception ex) {


            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            isRunning = false;

            // Runs on the main thread, so the fragments can be called here. Failed copies are
            // dropped without notice.
            while (true) {
                ChatData.MessageDraft draft;
                synchronized (pendingCopies) {
                    if (finishedCopies.size() == 0) {
                        break;
                    }
                    draft = finishedCopies.remove(0);
                }
                if (!draft.copied) {
                    continue;
                }

                // Forwarded drafts are sent through ContactsPickerFragment; all others go to
                // ChatViewFragment with the copied path.
                if (draft.forwarding) {
                    ContactsPickerFragment.getInstance().sendMessage(draft.isGroup, draft.recipient, draft.kind, draft.text, draft.destinationPath);
                } else {
                    ChatViewFragment.getInstance().showTypingFor(draft.recipient, draft.destinationPath, draft.text);
                }
            }
        }
    }

    /**
     * Only creates a MediaScanHelper for the path, and only when privacy settings exist with
     * saveToGallery enabled.
     */
    public static void openWithViewer(String path) {
        ChatData.UserSettings settings = PrivacySettings.getInstance().getPrefs();
        if (settings != null && settings.media.saveToGallery) {
            new MediaScanHelper(MainActivity.getInstance(), new File(path));
        }
    }
}
