/*
 * Keeps a search database and index in step with the files under one directory tree. start
 * launches one background ScanTask thread that calls scan repeatedly, and stop clears the shared
 * running flag and interrupts it. Each scan re-extracts only supported files modified since their
 * stored date.
 */
package com.mh.docscan;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class DirectoryScanner {
    private static Thread scanThread;
    static boolean running = false;

    public static final void start(String filepath, String pdfLang) {
        // Once a thread exists, later calls do nothing, even after stop, because this field is
        // never cleared.
        if (scanThread != null) {
            return;
        }
        scanThread = new Thread(new ScanTask(filepath, pdfLang));
        scanThread.start();
    }

    public static final void stop() {
        running = false;
        scanThread.interrupt();
    }

    static void scan(String dirname, String pdfLang, boolean deep) {
        if (deep) { // remove entries of deleted files
            List<String> list = SearchDatabase.findStalePaths(dirname);
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                SearchDatabase.delete(path);
                SearchIndex.deleteDocument(path);
            }
        }
        File dir = new File(dirname);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories pass deep=false, so stale-entry cleanup runs only once per
                    // pass, at the top call.
                    scan(file.getAbsolutePath(), pdfLang, false); // not deep !
                } else if (file.isFile()) {
                    String path = file.getAbsolutePath();
                    if (DocumentTextExtractor.isSupported(path)) {
                        long storedDate = SearchDatabase.getDate(path);
                        long fileTime = file.lastModified();
                        if (fileTime > storedDate) {
                            String txt = DocumentTextExtractor.extractText(path, pdfLang);
                            // A negative stored date takes the insert path and any other the
                            // replace path; the database keeps at most 30000 characters, so a
                            // 45000-character text stores its first 30000, while the index gets
                            // the full text.
                            if (storedDate >= 0) {
                                SearchDatabase.replace(path, txt.substring(0, Math.min(txt.length(), 30000)));
                            } else {
                                SearchDatabase.insert(path, txt.substring(0, Math.min(txt.length(), 30000)));
                            }
                            SearchIndex.addDocument(path, txt);
                        }
                    }
                }
            }
        }
    }

}
