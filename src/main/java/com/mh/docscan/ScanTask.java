/*
 * Runs the periodic rescan on the background thread started by DirectoryScanner: a deep scan, a
 * logged duration, then an hour's sleep.
 */
package com.mh.docscan;

final class ScanTask implements Runnable {
    private final String directory;
    private final String pdfLang;

    ScanTask(final String directory, final String pdfLang) {
        this.directory = directory;
        this.pdfLang = pdfLang;
    }

    @Override
    public final void run() {
        DirectoryScanner.running = true;
        while (DirectoryScanner.running) {
            Logger.info("Scanner", "start scanning... ");
            long t0 = System.currentTimeMillis();
            DirectoryScanner.scan(this.directory, this.pdfLang, true);
            long t1 = System.currentTimeMillis();
            Logger.info("Scanner", "scan done in " + (t1 - t0) / 1000.0 + " sec");
            // An interrupt from stop cuts the sleep short; the loop then re-checks running, which
            // stop cleared, and exits.
            try {
                Thread.sleep(60 * 60 * 1000); // sleep 60 minutes
            } catch (InterruptedException ex) {
                // continue loop
            }
        }
    }
}
