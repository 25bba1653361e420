/*
 * Holds a file name with a long timestamp; the no-argument constructor leaves name null and
 * timestamp 0.
 */
package com.pelvino.triton.filepicker;

public class FileRecord {

    private static final String TAG = "c";

    private String name;
    private long timestamp;

    public FileRecord() {
    }

    public FileRecord(String n, long t) {
        name = n;
        timestamp = t;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
