/*
 * Returns a file's last-modified time in milliseconds, or 0 when absent.
 */
package com.mh.docscan;

import java.io.File;

public final class FileTimes {
    public static long getLastModified(String path) {
        File file = new File(path);
        return file.lastModified();
    }
}
