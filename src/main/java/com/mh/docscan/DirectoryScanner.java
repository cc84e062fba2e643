package com.mh.docscan;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class DirectoryScanner {
    private static Thread scanThread;
    static boolean running = false;

    /**
     * Only the first call starts a thread. scanThread is never cleared, so later calls return at
     * once.
     */
    public static final void start(String filepath, String pdfLang) {
        if (scanThread != null) {
            return;
        }
        scanThread = new Thread(new ScanTask(filepath, pdfLang));
        scanThread.start();
    }

    public static final void stop() {
        // The flag is cleared before the interrupt so that the woken sleep sees false and the loop
        // ends.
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
        File direc = new File(dirname);
        File[] filesarray = direc.listFiles();
        if (filesarray != null) {
            for (File fil : filesarray) {
                if (fil.isDirectory()) {
                    // Recursion passes deep=false, so stale-entry purging runs only in the top
                    // call.
                    scan(fil.getAbsolutePath(), pdfLang, false); // not deep !
                } else if (fil.isFile()) {
                    String path = fil.getAbsolutePath();
                    if (DocumentTextExtractor.isSupported(path)) {
                        long dbentry = SearchDatabase.getDate(path);
                        long fileTime = fil.lastModified();
                        // A file is re-extracted only when its modification time is newer than the
                        // stored date.
                        if (fileTime > dbentry) {
                            String txt = DocumentTextExtractor.extractText(path, pdfLang);
                            // A stored date of zero or more means a row exists and is replaced. A
                            // negative date gets a new row.
                            if (dbentry >= 0) {
                                // The database keeps at most 30000 chars, but the index gets the
                                // full text. For example, 45000 chars are stored as 30000.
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
