/*
 * Starts the back end in a thread against a temporary copy of the sample documents, and plays the
 * front end over one loopback socket. startAndScan runs once and waits on the log for the first
 * scan. After that, every test shares the same socket and index, so files one test adds stay
 * visible to later ones. Each request is a 12-byte header followed by a JSON list of strings: the
 * command sits in byte 0 and the body length is a big-endian long at byte 4. Replies come back
 * framed the same way.
 */
package com.mh.docscan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs Main.main on a copy of src/test/resources/docs, the test holding the front end's socket.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    /**
     * All tests share these. The one connection carries sequential request-reply pairs, so a reply
     * left partly unread would shift every later one.
     */
    static Path root;
    static Thread backEnd;
    static Socket frontEnd;
    static DataInputStream in;
    static OutputStream out;

    @BeforeAll
    static void startAndScan() throws Exception {
        root = Files.createTempDirectory("docs");
        Path samples = Paths.get(MainTest.class.getResource("/docs").toURI());
        try (Stream<Path> files = Files.walk(samples)) {
            // skip(1) drops samples itself, which Files.walk yields first. Walk order puts each
            // directory before its contents, so copying a directory creates it empty before its
            // files are copied in.
            for (Path p : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(p, root.resolve(samples.relativize(p).toString()));
            }
        }
        // Port 0 lets the system pick a free port, which is handed to Main as its third argument
        // so the back end connects here.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String[] args = { root.toString(), "eng", String.valueOf(server.getLocalPort()) };
        backEnd = new Thread(() -> Main.main(args));
        backEnd.start();
        // Blocks until the back end connects. The 60 s read timeout below turns a hung back end
        // into a failed read instead of a stuck test.
        frontEnd = server.accept();
        frontEnd.setSoTimeout(60000);
        in = new DataInputStream(frontEnd.getInputStream());
        out = frontEnd.getOutputStream();
        Path log = Paths.get(Logger.getAppDirectory() + "jlog.txt");
        // Polls every 200 ms and gives up after 600 tries, about 120 s.
        for (int i = 0; i < 600 && !Files.readString(log).contains("scan done"); i++) {
            Thread.sleep(200);
        }
    }

    static String request(int command, String... strings) throws IOException {
        byte[] body = new Gson().toJson(strings).getBytes(UTF_8);
        // Bytes 1-3 stay zero. For request(1, "walrus") the body is ["walrus"], 10 bytes, so the
        // header is 01 00 00 00 followed by the long 10.
        out.write(ByteBuffer.allocate(12).put(0, (byte) command).putLong(4, body.length).array());
        out.write(body);
        byte[] header = in.readNBytes(12);
        return new String(in.readNBytes((int) ByteBuffer.wrap(header).getLong(4)), UTF_8);
    }

    static DocSearchResult[] search(int command, String query) throws IOException {
        String reply = request(command, query);
        // An empty reply means no hits and is not parsed, so callers always get an array.
        return reply.isEmpty() ? new DocSearchResult[0] : new Gson().fromJson(reply, DocSearchResult[].class);
    }

    static Set<String> names(String query) throws IOException {
        // Keeps only base names in a sorted set, so asserts ignore result order and the temp
        // directory.
        return Arrays.stream(search(1, query)).map(r -> new File(r.path).getName()).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void scanFindsTheTextOfEverySupportedFormat() throws IOException {
        // Each word is expected in exactly one sample file, one file per format, and lantern in
        // none.
        Map<String, String> words = Map.ofEntries(Map.entry("walrus", "report.pdf"), Map.entry("zebra", "scanned.pdf"),
                Map.entry("dessert", "letter.docx"), Map.entry("pelican", "old.doc"), Map.entry("mango", "sheet.xlsx"),
                Map.entry("falcon", "oldsheet.xls"), Map.entry("glacier", "slides.pptx"), Map.entry("tundra", "oldslides.ppt"),
                Map.entry("harbor", "notes.txt"), Map.entry("banana", "memo.rtf"), Map.entry("kyoto", "diary.epub"));
        for (Map.Entry<String, String> word : words.entrySet()) {
            assertEquals(Set.of(word.getValue()), names(word.getKey()), word.getKey());
        }
        assertEquals(Set.of(), names("lantern"));
    }

    @Test
    void searchAnswersPathContentAndDateAndToleratesSmallSlips() throws IOException {
        DocSearchResult[] results = search(1, "walrus");
        File report = root.resolve("report.pdf").toFile();
        assertEquals(1, results.length);
        assertEquals(report.getAbsolutePath(), results[0].path);
        assertTrue(results[0].content.contains("walrus rests"), results[0].content);
        assertEquals(report.lastModified(), results[0].date);
        // walras is one letter off walrus, yet it must still find report.pdf.
        assertEquals(Set.of("report.pdf"), names("walras"));
        assertEquals(Set.of("letter.docx"), names("creme"));
    }

    @Test
    void command2WrapsEachMatchOfPathAndText() throws IOException {
        DocSearchResult[] results = search(2, "walrus");
        String path = root.resolve("report.pdf").toString();
        assertEquals(1, results.length);
        // Command 2 puts the path and a newline before the text and wraps each hit in a font tag.
        assertTrue(results[0].content.startsWith(path + "\n"), results[0].content);
        assertTrue(results[0].content.contains("The <font color='#2874A6'>walrus</font> rests"), results[0].content);
    }

    @Test
    void booleanQueryCombinesTerms() throws IOException {
        // | means or, & means and, and parentheses group. In the second query apple and harbor are
        // joined only by a space, and only notes.txt is expected.
        assertEquals(Set.of("memo.rtf", "notes.txt"), names("(apple | banana) & cherry"));
        assertEquals(Set.of("notes.txt"), names("cherry & apple harbor"));
    }

    @Test
    void pathAndQueryAnswerThatFilesText() throws IOException {
        // When the first string is a file path, the reply holds that file's text as page and
        // content instead of search results.
        String reply = request(1, root.resolve("sub/notes.txt").toString(), "anything");
        assertEquals("[{\"page\":0,\"content\":\"apple cherry harbor\"}]", reply);
        assertEquals("", request(1, ""));
    }

    @Test
    void rescanDropsDeletedFilesAndRereadsChangedOnes() throws IOException {
        Path gone = Files.writeString(root.resolve("gone.txt"), "quokka");
        Path changed = Files.writeString(root.resolve("changed.txt"), "iguana");
        DirectoryScanner.scan(root.toString(), "eng", true);
        assertEquals(Set.of("gone.txt"), names("quokka"));
        Files.delete(gone);
        Files.writeString(changed, "beaver");
        // Dates the rewrite a minute ahead, so the rescan sees it as newer even if both writes
        // fall in the same timestamp tick.
        changed.toFile().setLastModified(System.currentTimeMillis() + 60000);
        DirectoryScanner.scan(root.toString(), "eng", true);
        assertEquals(Set.of(), names("quokka"));
        assertEquals(Set.of(), names("iguana"));
        assertEquals(Set.of("changed.txt"), names("beaver"));
    }

    @Test
    void exactMatchesComeBeforeNewerNearOnes() throws IOException {
        Files.writeString(root.resolve("exact.txt"), "puffin");
        // near.txt is dated a minute later, so only ranking, not recency, can put exact.txt first.
        // Likewise, sealion must match sea-lion exactly, ahead of the newer sealiom.
        Files.writeString(root.resolve("near.txt"), "puffit").toFile().setLastModified(System.currentTimeMillis() + 60000);
        Files.writeString(root.resolve("hyphen.txt"), "sea-lion");
        Files.writeString(root.resolve("slip.txt"), "sealiom").toFile().setLastModified(System.currentTimeMillis() + 60000);
        DirectoryScanner.scan(root.toString(), "eng", true);
        for (List<String> exactAndNear : List.of(List.of("puffin", "exact.txt", "near.txt"), List.of("sealion", "hyphen.txt", "slip.txt"))) {
            DocSearchResult[] results = search(1, exactAndNear.get(0));
            assertEquals(exactAndNear.subList(1, 3), Arrays.stream(results).map(r -> new File(r.path).getName()).collect(Collectors.toList()));
        }
    }

    @Test
    void replyLargerThanTheRequestBufferIsSentWhole() throws IOException {
        Path many = Files.createDirectories(root.resolve("many"));
        // These files make a command 2 reply far larger than any request. The harbor search that
        // follows checks that no bytes of that reply were left on the stream.
        for (int i = 0; i < DocSearchResult.MAX_RETURN; i++) {
            Files.writeString(many.resolve(i + ".txt"), "a".repeat(300));
        }
        DirectoryScanner.scan(root.toString(), "eng", true);
        assertEquals(DocSearchResult.MAX_RETURN, search(2, "a").length);
        assertEquals(Set.of("notes.txt"), names("harbor"));
    }

    @Test
    void searchesLeaveNoIndexFileOpen() throws IOException {
        names("walrus");
        names("walrus | zebra");
        String index = Logger.getAppDirectory() + "idx";
        // /proc/self/maps lists files memory-mapped by this process, including those of the back
        // end thread. An index file still mapped after the searches would show up here. This check
        // works only on Linux.
        assertTrue(Files.readAllLines(Paths.get("/proc/self/maps")).stream().noneMatch(line -> line.contains(index)));
    }

    @Test
    void deletionWaitsForTheWriterOfAFileBeingIndexed() throws Exception {
        Path gone = Files.writeString(root.resolve("narwhal.txt"), "narwhal");
        DirectoryScanner.scan(root.toString(), "eng", true);
        Files.delete(gone);
        Thread rescan = new Thread(() -> DirectoryScanner.scan(root.toString(), "eng", true));
        // holds what addDocument holds while it indexes a file
        synchronized (SearchIndex.class) {
            // Opening a writer takes the index's write lock, so while it is held the rescan can
            // neither open its own writer nor enter the SearchIndex monitor.
            try (IndexWriter indexing = new IndexWriter(FSDirectory.open(Paths.get(Logger.getAppDirectory() + "idx")), new IndexWriterConfig())) {
                rescan.start();
                // Waits until the rescan blocks on a monitor or ends. The writer closes before the
                // monitor is released, and the rescan must then delete the file rather than fail.
                while (rescan.isAlive() && rescan.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(10);
                }
            }
        }
        rescan.join();
        assertEquals(Set.of(), names("narwhal"));
    }

    /**
     * Runs after the unordered tests because it ends the back end. A length of Long.MAX_VALUE must
     * make Main close the socket, so the read sees end of stream, and its thread must stop within
     * 10 s.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void headerWithLengthOutOfRangeClosesTheConnection() throws Exception {
        out.write(ByteBuffer.allocate(12).put(0, (byte) 1).putLong(4, Long.MAX_VALUE).array());
        assertEquals(-1, in.read());
        backEnd.join(10000);
        assertFalse(backEnd.isAlive());
    }
}
