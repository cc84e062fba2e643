// A stand-in for the front end, which is another program and not part of this project.
// It listens on 127.0.0.1:<port>, accepts the back end's connection, reads requests from standard
// input, one a line: <command> <JSON list>, e.g. 1 ["zebra"], sends each framed as Main reads it
// and prints the reply's body. At the end of its input it closes the connection, which ends the
// back end. Start it with: java stubs/FrontEnd.java <port>

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FrontEnd {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("waiting for the back end on port " + port);
            try (Socket socket = server.accept()) {
                System.out.println("back end connected");
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = lines.readLine()) != null) {
                    line = line.trim();
                    int space = line.indexOf(' ');
                    if (space < 0) {
                        System.out.println("expected: <command> <JSON list>, e.g. 1 [\"zebra\"]");
                        continue;
                    }
                    // header: command in byte 0, body length in bytes 4-11 (big-endian), then the body
                    byte[] body = line.substring(space + 1).trim().getBytes(StandardCharsets.UTF_8);
                    byte command = Byte.parseByte(line.substring(0, space));
                    out.write(ByteBuffer.allocate(12).put(0, command).putLong(4, body.length).array());
                    out.write(body);
                    out.flush();
                    byte[] header = in.readNBytes(12);
                    if (header.length < 12) {
                        System.out.println("the back end closed the connection");
                        break;
                    }
                    long length = ByteBuffer.wrap(header).getLong(4);
                    byte[] reply = in.readNBytes((int) length);
                    System.out.println(length == 0 ? "(empty reply)" : new String(reply, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
