/*
 * Orders File objects for a listing. Directories come before files, and entries of the same kind
 * are compared by the chosen SortMode, with the case-insensitive name as the fallback. compare
 * simply casts both arguments to File.
 */
package com.pelvino.triton.filepicker;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator {

    public enum SortMode {
        Name,
        LastModified,
        Size,
        Type
    }

    private SortMode sortMode;

    public FileComparator(SortMode mode) {
        sortMode = mode;
    }

    /**
     * Takes the text after the last dot, lower-cased; a name without a dot yields the whole name,
     * so README gives readme and a.TAR.GZ gives gz.
     */
    private static String getExtension(String name) {
        int i = name.lastIndexOf(".");
        String ext = name.substring(i + 1).toLowerCase();
        return ext;
    }

    public int compareFiles(File lhs, File rhs) {

        // Only the same File instance short-circuits; equal paths held in separate objects go
        // through the comparison.
        if (lhs == rhs) {
            return 0;
        }
        // directories always at top
        else if (lhs.isDirectory() && rhs.isFile()) {
            return -1;
        } else if (lhs.isFile() && rhs.isDirectory()) {
            return 1;
        }

        int result = 0;
        switch (sortMode) {
            case Name:
                result = lhs.getName().compareToIgnoreCase(rhs.getName());
                break;
            // Ascending by time, so older entries sort first.
            case LastModified:
                Long t1 = lhs.lastModified();
                Long t2 = rhs.lastModified();
                result = t1.compareTo(t2);
                break;
            case Size:
                // Size and Type apply only when both entries are files; two directories fall back
                // to name order.
                if (lhs.isFile() && rhs.isFile()) {
                    Long size1 = lhs.length();
                    Long size2 = rhs.length();
                    result = size1.compareTo(size2);
                } else {
                    result = lhs.getName().compareToIgnoreCase(rhs.getName());
                }
                break;
            case Type:
                if (lhs.isFile() && rhs.isFile()) {
                    result = getExtension(lhs.getName()).compareTo(getExtension(rhs.getName()));
                    if (result == 0) {
                        result = lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                } else {
                    result = lhs.getName().compareToIgnoreCase(rhs.getName());
                }
                break;
            default:
                result = lhs.getName().compareToIgnoreCase(rhs.getName());
                break;
        }

        return result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((File) lhs, (File) rhs);
    }
}
