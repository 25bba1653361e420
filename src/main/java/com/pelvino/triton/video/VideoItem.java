package com.pelvino.triton.video;

/**
 * One video of the media viewer's playlist: its file path, title, format (the extension, shown as
 * the type), size text, modification time and date text.
 */
public class VideoItem {

    private final String path;
    private final String title;
    private final String mimeType;
    private final String size;
    private final long lastModified;
    private final String date;

    public VideoItem(String path, String title, String mimeType, String size, long lastModified, String date) {
        this.path = path;
        this.title = title;
        this.mimeType = mimeType;
        this.size = size;
        this.lastModified = lastModified;
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getSize() {
        return size;
    }

    public String getDate() {
        return date;
    }
}
