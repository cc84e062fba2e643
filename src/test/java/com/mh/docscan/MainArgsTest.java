/*
 * Calls Main.main with two arguments instead of three and reads the shared log, which must report
 * the count and show that no scan began.
 */
package com.mh.docscan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MainArgsTest {

    @Test
    void wrongNumberOfArgumentsIsLoggedAndNothingIsScanned() throws Exception {
        Main.main(new String[] { "/tmp", "eng" });
        String log = Files.readString(Paths.get(Logger.getAppDirectory() + "jlog.txt"));
        assertTrue(log.contains("invalid params: expect 3, have 2"), log);
        assertFalse(log.contains("start scanning"), log);
    }
}
