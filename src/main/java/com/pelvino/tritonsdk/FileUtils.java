/*
 * Static file helpers for the SDK. initStorage sets two roots: baseDir, an app-given folder
 * holding .sdkcache, .sdktmp and DocShare, and rootDir, a folder on external storage holding
 * Images, Audios, Videos and Docs folders named with the app name in front. The path getters
 * simply join these roots with a folder name, so until initStorage runs they return relative paths
 * such as ".sdkcache/". The file also maps names to MIME types through Android's MimeTypeMap (used
 * by FileTransferInfo.updateMediaType), picks transfer chunk sizes, and copies, reads, deletes and
 * uniquely names files.
 */
package com.pelvino.tritonsdk;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class FileUtils {

    public static final String TAG = "ac";
    /**
     * Empty until initStorage runs; after it, this is an absolute path ending in "/".
     */
    private static String baseDir = "";

    /**
     * Created under baseDir by initStorage; getSdkCachePath and getDocSharePath build on the first
     * and last.
     */
    private static String[] subfolderNames = {
        ".sdkcache",
        ".sdktmp",
        "DocShare"
    };

    private static String imagesDir = "Images";
    private static String audiosDir = "Audios";
    private static String videosDir = "Videos";
    private static String docsDir = "Docs";
    private static String rootDir = "";

    private FileUtils() {
    }

    // Larger files are transferred in larger chunks
    public static long chunkSizeFor(long size) {
        // Thresholds are 100 MiB, 50 MiB, 10 MiB and 1 MiB, with each bound inclusive. For
        // example, a 20 MiB file uses 256 KiB chunks, exactly 100 MiB uses 512 KiB, anything above
        // 100 MiB uses 1 MiB, and a size of 0 or less uses 64 KiB.
        if (size <= 104857600L) {
            if (size > 52428800L) {
                return 524288L;
            }

            if (size > 10485760L) {
                return 262144L;
            }

            if (size > 1048576L) {
                return 131072L;
            }

            return 65536L;
        }
        return 1048576L;
    }

    protected static String getSdkCachePath() {
        return baseDir + ".sdkcache/";
    }

    protected static String getFileNameFromPath(String filepath) {
        try {
            // For example, "a/b.txt" gives "b.txt". A path ending in "/" or containing no slash is
            // returned as is, and a null path is returned as null because the exception is caught.
            int idx = filepath.lastIndexOf("/");
            if (idx >= 0) {
                if (++idx != filepath.length()) {
                    filepath = filepath.substring(idx);
                }
            }
        } catch (Exception ignored) {

        }
        return filepath;
    }

    protected static String getMyStatusPath(String key, String ext, boolean sizeThumb) {
        // For example, key "42", ext "jpg" and sizeThumb true give the docs folder plus
        // "mystatus42_thumbnail.jpg"; an empty ext leaves off the dot.
        key += sizeThumb ? "_thumbnail" : "";
        return TextUtils.isEmpty(ext)
            ? getDocsPath() + "mystatus" + key
            : getDocsPath() + "mystatus" + key + "." + ext;
    }

    public static String getCustomPicBPath(String key, boolean isTemp) {
        String fname = "custompicb" + key + ".jpg";
        // Without isTemp, only the bare file name is returned, with no folder. deleteCustomPicB
        // removes the cached form of this name.
        return (isTemp ? getSdkCachePath() + fname : fname);
    }

    public static String getCustomPicsPath(boolean isTemp) {
        // Needs MocaImpl.session to be set, since the user id is part of the name.
        String fname = "custompics" + MocaImpl.session.getUserId() + ".jpg";
        return (isTemp ? getSdkCachePath() + fname : fname);

    }

    protected static void initStorage(String appName, String dir) {
        try {
            int i;
            String[] names;
            // All failures are swallowed, so a roots setup that fails part way leaves the fields
            // set only up to that point.
            baseDir = dir;

            File file = new File(baseDir);
            if (file.exists() == false) {
                file.mkdirs();
            }
            // Made absolute before the subfolders are created and before "/" is appended, so every
            // path getter gets an absolute prefix.
            baseDir = file.getAbsolutePath();

            for (i = 0; i < subfolderNames.length; ++i) {
                file = new File(baseDir, subfolderNames[i]);
                if (file.exists() == false) {
                    file.mkdirs();
                }
            }

            baseDir += "/";
            rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/";

            // Rename the old unprefixed media folders to "<appName> <folder>"
            if (imagesDir.equals("Images")) {

                // This block runs only while imagesDir still holds its default, meaning the first
                // time initStorage runs in the process. After that the names already carry the
                // prefix and no renaming happens.
                names = new String[]{imagesDir, audiosDir, videosDir, docsDir};
                for (i = 0; i < names.length; ++i) {
                    file = new File(rootDir, names[i]);
                    if (file.exists() && file.isDirectory()) {
                        // The result of renameTo is not checked; the field below takes the
                        // prefixed name either way.
                        file.renameTo(new File(rootDir, appName + " " + names[i]));
                        switch (names[i]) {
                            case "Images":
                                imagesDir = appName + " " + names[i];
                                break;
                            case "Audios":
                                audiosDir = appName + " " + names[i];
                                break;
                            case "Videos":
                                videosDir = appName + " " + names[i];
                                break;
                            case "Docs":
                                docsDir = appName + " " + names[i];
                                break;
                        }
                    }
                }
            }

            file = new File(rootDir, imagesDir);
            // This applies the prefix to each name that was not renamed above, so all four names
            // end up as "<appName> <folder>".
            if (imagesDir.contains(appName) == false) {
                imagesDir = appName + " " + imagesDir;
            }
            if (audiosDir.contains(appName) == false) {
                audiosDir = appName + " " + audiosDir;
            }
            if (videosDir.contains(appName) == false) {
                videosDir = appName + " " + videosDir;
            }
            if (docsDir.contains(appName) == false) {
                docsDir = appName + " " + docsDir;
            }

            // Creates whichever prefixed folders do not exist yet, including those that were never
            // renamed.
            names = new String[]{imagesDir, audiosDir, videosDir, docsDir};
            for (i = 0; i < names.length; ++i) {
                file = new File(rootDir, names[i]);
                if (file.exists() == false) {
                    file.mkdirs();
                }
            }
        } catch (Exception ignored) {

        }
    }

    protected static String getDocSharePath() {
        return baseDir + "DocShare/";
    }

    protected static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path) == false) {
            // The directory part is cut first, so a dot in a folder name is ignored. For example,
            // "a.b/c" gives "" and "x/b.tar.gz" gives "gz". A dot at index 0, as in ".hidden",
            // also gives "", and so does a null or empty path.
            int idx = path.lastIndexOf(File.separator);
            if (idx >= 0) {
                path = path.substring(idx + 1);
            }

            idx = path.lastIndexOf(".");
            if (idx > 0) {
                return path.substring(idx + 1);
            }
        }
        return "";
    }

    public static String getCustomPicGPath(String key, boolean isTemp) {
        String fname = "custompicg" + key + ".jpg";
        return (isTemp ? getSdkCachePath() + fname : fname);
    }

    protected static boolean copyFile(String infile, String outfile) {
        InputStream in = null;
        OutputStream out = null;

        try {
            // Copies in 1 KiB blocks, overwriting outfile. Any failure returns false, and both
            // streams are closed in finally.
            byte[] buffer = new byte[1024];
            int read;

            in = new FileInputStream(infile);
            out = new FileOutputStream(outfile);

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            return true;
        } catch (Exception ignored) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    protected static String getImagesPath() {
        return rootDir + imagesDir + "/";
    }

    private static String imageMimeFor(String extension, String mimetype) {
        // For heic and heif extensions, in any case, the result is "image/heic" or "image/heif"
        // whatever the lookup returned; any other extension keeps the lookup result.
        String ext = extension.toLowerCase();

        if (ext.endsWith("heic")) {
            return "image/" + ext;
        }

        if (ext.endsWith("heif")) {
            return "image/" + ext;
        }

        return mimetype;
    }

    protected static boolean isValidFile(String path) { return isReadableFile(path); }

    protected static boolean isReadableFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);
        // Rejects missing files, zero-length files and directories, and otherwise reports whether
        // the file can be read.
        if (file.exists() && file.length() != 0) {
            if (file.isDirectory()) {
                return false;
            }
            return file.canRead();
        }

        return false;
    }

    protected static String getAudiosPath() {
        return rootDir + audiosDir + "/";
    }

    public static String getMimeType(String url) {
        if (url == null || url.trim().length() == 0) {
            return "*/*";
        }

        // Removes every character except letters, digits, "_" and ".", including slashes and
        // spaces, then lowercases. For example, "/dir/My Clip.MP4" becomes "dirmyclip.mp4", which
        // has the extension "mp4" and maps to "video/mp4".
        url = url.replaceAll("[^A-Za-z0-9_.]+", "").trim().toLowerCase();

        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        if (TextUtils.isEmpty(extension) == false) {
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        if (TextUtils.isEmpty(mimeType)) {
            extension = getFileExtension(url);
            if (TextUtils.isEmpty(extension) == false) {
                mimeType = mime.getMimeTypeFromExtension(extension);
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "*/*";
                }
            } else {
                mimeType = "*/*";
            }
        }

        return imageMimeFor(extension, mimeType);
    }

    protected static String getVideosPath() {
        return rootDir + videosDir + "/";
    }

    public static boolean deleteFile(String path) {
        // Returns false for an empty path, a missing file or a delete that fails.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    protected static String getDocsPath() {
        return rootDir + docsDir + "/";
    }

    public static String uniqueFilePath(String path) {

        String ext, name;
        File file;
        int count = 0;

        // Numbers are tried from 1 until a free name is found. For example, if "a/b.jpg" and
        // "a/b_1.jpg" exist, the result is "a/b_2.jpg"; with no extension, "a/b" becomes "a/b_1".
        // Nothing is created, so the name is free only at the moment it is checked.
        ext = getFileExtension(path);
        if (TextUtils.isEmpty(ext) == false) {
            ext = "." + ext;
            name = path.substring(0, path.length() - ext.length());

            file = new File(name + ext);
            if (file.exists() == false) {
                return name + ext;
            }

            while (true) {
                path = name + "_" + (++count) + ext;
                file = new File(path);
                if (file.exists() == false) {
                    return path;
                }
            }

        } else {
            file = new File(path);
            if (file.exists() == false) {
                return path;
            }

            while (true) {
                name = path + "_" + (++count);
                file = new File(name);
                if (file.exists() == false) {
                    return name;
                }
            }
        }
    }

    public static boolean isDocumentExt(String extension) {
        // The check ignores case; null or empty input gives false. FileTransferInfo.setDocShare
        // and isSupportedDocument depend on this list.
        if (TextUtils.isEmpty(extension) == false) {
            switch (extension.toLowerCase()) {
                case "xls":
                case "xlsx":
                case "doc":
                case "docx":
                case "ppt":
                case "pptx":
                case "pdf":
                    return true;
            }
        }
        return false;
    }

    public static boolean deleteCustomPicB(String publicLink) {
        // Matches the name getCustomPicBPath builds with isTemp true.
        String fname = "custompicb" + publicLink + ".jpg";
        return deleteFile(getSdkCachePath() + fname);
    }

    /**
     * Returns null for a missing or empty file or on any error. Otherwise it returns all the bytes
     * read, in blocks of up to 4 KiB.
     */
    public static ByteArrayOutputStream readFileBytes(String filepath) {
        int length, read;
        FileInputStream in = null;
        try {
            File file = new File(filepath);
            if (file.exists() == false || file.length() <= 0) {
                return null;
            }

            in = new FileInputStream(file);
            byte[] data;

            // For a local file, available() gives the bytes left, so the block size shrinks at the
            // end. For example, a 10000-byte file is read as 4096, 4096 and 1808 bytes, and the
            // loop ends when 0 remain.
            length = Math.min(1024 * 4, in.available());
            data = new byte[length];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true) {
                if (length != Math.min(1024 * 4, in.available())) {
                    length = Math.min(1024 * 4, in.available());
                }
                if (length <= 0) {
                    break;
                }
                read = in.read(data, 0, length);
                if (read == -1) {
                    break;
                }
                bytes.write(data, 0, read);

            }
            in.close();
            return bytes;
        } catch (Exception ignored) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {

            }
        }
        return null;
    }

    /**
     * True for MIME types of the document extensions isDocumentExt accepts (pdf, doc, xls, ppt
     * and their x forms).
     */
    protected static boolean isSupportedDocument(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        return isDocumentExt(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
    }

    /**
     * The absolute form of a file path. A null or empty path is returned unchanged.
     */
    protected static String resolvePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        return new File(path).getAbsolutePath();
    }
}
