package com.pelvino.triton.filepicker;

/**
 * A name and last-modified time pair; the empty constructor leaves name null and lastModified 0.
 */
public class FileEntry {

    private static final String TAG = "b";

    private String name;
    private long lastModified;

    public FileEntry() {

    }

    public FileEntry(String _name, long _lastModified){
        name = _name;
        lastModified = _lastModified;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }
}
