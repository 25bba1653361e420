package com.pelvino.triton.filepicker;

/**
 * A name and size pair; the empty constructor leaves name null and size 0.
 */
public class FileEntry {

    private static final String TAG = "b";

    private String name;
    private long size;

    public FileEntry() {

    }

    public FileEntry(String _name, long _size){
        name = _name;
        size = _size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
