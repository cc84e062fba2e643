/*
 * Writes timestamped log lines to jlog.txt beside the application's code location, falling back to
 * standard output. initLogFile must run first to open the writer; until then, or after a failed
 * write, each info or error call prints to the console instead, with a level and tag that the file
 * lines omit.
 */
package com.mh.docscan;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class Logger {
    private static FileWriter logWriter;

    public static String getAppDirectory() {
        String directory = "";
        try {
            // Resolves the directory holding Main's class or jar; on a bad URI the result stays
            // empty, so the log lands in the working directory.
            URI uri = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            File path = new File(uri).getParentFile();
            directory = path.getAbsolutePath();
            directory = directory + "/";
            System.out.println(directory);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return directory;
    }

    public static void initLogFile() {
        String home = getAppDirectory();
        File logFile = new File(home+"jlog.txt");
        // Deleting first starts each run with a fresh log.
        logFile.delete();
        try {
            logWriter = new FileWriter(home+"jlog.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so lines from the scan thread and other callers don't interleave; flushing each
     * line keeps the file current. Returns false whenever nothing was written.
     */
    private synchronized static boolean writeToFile(String message) {
        boolean result = true;
        if(logWriter != null) {
            String line = Timestamps.getInstance().formatNow() + " " + message;
            // The timestamp prefix keeps line non-empty, so charAt is in range.
            if (line.charAt(line.length() - 1) != '\n') {
                line += "\n";
            }
            try {
                logWriter.write(line);
                logWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public static void info(String subsystem, String message) {
        if(!writeToFile(message)) {
            System.out.println(Timestamps.getInstance().formatNow() + " [INF][" + subsystem + "] " + message);
        }
    }

    public static void error(String message) {
        if(!writeToFile(message)) {
            System.out.println(Timestamps.getInstance().formatNow() + " [ERR] " + message);
        }
    }

    public static void errorWithTag(String tag, String message) {
        if(!writeToFile(message)) {
            System.out.println(Timestamps.getInstance().formatNow() + " [ERR][" + tag + "] " + message);
        }
    }
}
