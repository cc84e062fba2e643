/*
 * Runs the indexing service. After reading the root, language and port, it prepares the search
 * index and database and starts directory scanning. It then connects as a TCP client to a local
 * port and serves requests, each a 12-byte header plus a UTF-8 JSON list of strings, and answers
 * with a header carrying the reply length followed by a JSON payload. The streams and socket are
 * shared static state: connect sets them and closeConnection clears them. Any I/O error ends the
 * loop, and scanning is then stopped.
 */
package com.mh.docscan;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Main {

    // arguments: root directory, language, port

    private static InputStream input;
    private static OutputStream output;
    private static Socket socket;
    private static boolean running;
    /**
     * Shared by request and reply: bytes 0-11 hold the header and the rest holds request data, so
     * a request can carry at most 2 MiB minus 12 bytes.
     */
    private static byte buf[] = new byte[2 * 1024 * 1024];
    
    public static void main(String[] args) {
        Logger.initLogFile();
        if (args.length != 3) {
            Logger.errorWithTag("Main", "invalid params: expect 3, have " + args.length);
            return;
        }

        String root = args[0];
        String lang = args[1];
        int port = Integer.parseInt(args[2]);
        
        Logger.info("Main", "path: " + root);
        Logger.info("Main", "lang: " + lang);
        Logger.info("Main", "port: " + port);
        
        // On Windows, forward slashes in the root are turned into backslashes so the path matches
        // the platform separator.
        if (File.separatorChar == '\\') {
            root = root.replaceAll("/", "\\\\");    // the replacement string escapes a single backslash
        } 
        
        SearchIndex.setLanguage(lang);
        SearchDatabase.open();
        DirectoryScanner.start(root, lang);
        
        pause(1000);

        running = true;
        // Counts failed connection attempts and is never reset: the first three failures pause and
        // retry, and the fourth ends the loop.
        int tries = 0;
        while (running) {
            // Connects only while no stream is open; once connected, each pass goes straight to
            // reading a request.
            if (input == null) {
                if (!connect(port)) {
                    if (tries++ < 3) {
                        pause(1000);
                        continue;
                    } else {
                        closeConnection();
                        break;
                    }
                }
            }
            try {
                // header: command in byte 0, data length in bytes 4-11 (big-endian), then the data itself
                readFully(input, buf, 0, 12);
                // Assembles the eight length bytes as an unsigned big-endian long; bytes 00 00 00
                // 00 00 00 01 00 give 256.
                long datalen = ((buf[4] & 0xFFL) << 56) + ((buf[5] & 0xFFL) << 48) + ((buf[6] & 0xFFL) << 40) + ((buf[7] & 0xFFL) << 32) + ((buf[8] & 0xFFL) << 24) + ((buf[9] & 0xFFL) << 16) + ((buf[10] & 0xFFL) << 8) + (buf[11] & 0xFFL);
                // Rejects lengths that are negative or would run past buf after its 12-byte
                // header, so the int cast below cannot truncate.
                if (datalen < 0 || datalen > buf.length - 12) {
                    throw new IOException("invalid data length " + datalen);
                }
                if (datalen > 0) {
                    readFully(input, buf, 12, (int) datalen);
                }
                // Commands other than 1 and 2 have their data read and dropped, with no reply.
                switch (buf[0]) {
                    case 1:
                    case 2:
                        String data = new String(buf, 12, (int) datalen, StandardCharsets.UTF_8);
                        Type listType = new TypeToken<List<String>>(){}.getType();
                        List<String> stringList = new Gson().fromJson(data, listType);
                        String json = "";
                        List<DocSearchResult> result = null;
                        // A one-element list is a file search; command 2 also highlights matches
                        // of the search string in each hit, and command 1 does not.
                        if (stringList.size() == 1) {
                            result = SearchIndex.search(stringList.get(0));

                            if (buf[0] == 2) {
                                json = DocSearchResult.toJSON(result, stringList.get(0));
                            } else {
                                json = DocSearchResult.toJSON(result, null);
                            }
                            
                        } else if (stringList.size() == 2) {
                            List<OneDocSearchResult> pages = SearchIndex.searchContent(stringList.get(0));
                            json = new Gson().toJson(pages);
                            
                        }
                        int replySize = 0;
                        byte[] payload = new byte[0];
                        if (json.length() > 0) {
                            payload = json.getBytes(StandardCharsets.UTF_8);
                            replySize = payload.length;
                        }
                        {
                            long replySize0 = replySize;
                            buf[4] = (byte)((replySize0 >> 56) & 0xFF);
                            buf[5] = (byte)((replySize0 >> 48) & 0xFF);
                            buf[6] = (byte)((replySize0 >> 40) & 0xFF);
                            buf[7] = (byte)((replySize0 >> 32) & 0xFF);
                            buf[8] = (byte)((replySize0 >> 24) & 0xFF);
                            buf[9] = (byte)((replySize0 >> 16) & 0xFF);
                            buf[10] = (byte)((replySize0 >> 8) & 0xFF);
                            buf[11] = (byte)(replySize0 & 0xFF);
                        }
                        output.write(buf, 0, 12);
                        output.write(payload);
                        break;
                }
            } catch (IOException e) {
                Logger.errorWithTag("Main", "search exception " + e.toString());
                e.printStackTrace();
                closeConnection();
                break;
            }
        }
        
        DirectoryScanner.stop();
    }

    /**
     * An interrupt is printed and swallowed, so callers carry on as if the pause had finished.
     */
    private static void pause(int ms) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
    }

    private static boolean connect(int port) {
        if (socket != null) {
            return true;
        }
        Socket s;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress("127.0.0.1", port), 3000);
        } catch (IOException e) {
            return false;
        }
        socket = s;
        try {
            input = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            input = null;
            closeConnection();
            return false;
        }
        try {
            output = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            output = null;
            closeConnection();
            return false;
        }
        return true;
    }
    
    /**
     * Closes output, input and socket in that order, printing but ignoring close errors, and nulls
     * each field so connect can start fresh.
     */
    private static void closeConnection() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            input = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Blocks until exactly n bytes are in buf at offset, reading at most 4096 per call; end of
     * stream before that throws IOException, and an n of 0 reads nothing.
     */
    private static boolean readFully(InputStream is, byte[] buf, int offset, int n) throws IOException {
        int maxLen = 4096;
        int len;
        while (n > 0) {
            if (n > maxLen) {
                len = is.read(buf, offset, maxLen);
            } else {
                len = is.read(buf, offset, n);
            }
            if (len < 0) {
                throw new IOException();
            }
            n -= len;
            offset += len;
        }
        return true;
    }

}
