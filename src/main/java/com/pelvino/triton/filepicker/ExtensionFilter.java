/*
 * Accepts directories, and files whose lower-cased name ends with one of the given suffixes; a
 * null or empty suffix array accepts every name.
 */
package com.pelvino.triton.filepicker;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter implements FilenameFilter {

    private String[] extensions;

    public ExtensionFilter(String[] ext) {
        extensions = ext;
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (new File(dir, filename).isDirectory()) {
            // directory
            return true;
        }

        if (extensions != null && extensions.length > 0) {
            // Only the file name is lower-cased, so suffixes must be given in lower case to match.
            filename = filename.toLowerCase();
            for (int i = 0; i < extensions.length; i++) {
                if (filename.endsWith(extensions[i])) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }
}
