/*
 * A stand-in for the score-sheet server, written for trying the app on this machine. It is not that
 * program and has none of its match rules: what the server decides comes from standard input.
 *
 *   java stubs/ScoreSheetStandIn.java [port]
 *
 * Listens on 127.0.0.1 (port 50120 unless given) and serves one bench connection at a time. Each
 * message of the app (five fields, each followed by a tab, no framing) is printed on a line as
 * command, content1, content2, with U+000B shown as \v. PING_TCP is answered with PONG. Each line of
 * standard input, COMMAND<TAB>content1<TAB>content2 (\v for U+000B), is sent as one <MSG> frame from
 * source 3 to the source of the app's last message. The last contents sent for each SET_x answer
 * the app's GET_x.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScoreSheetStandIn {
    private static final String SCORESHEET = "3";
    private static final Map<String, String[]> lastSet = new ConcurrentHashMap<>();
    private static volatile OutputStream bench;
    private static volatile String benchSource = "";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 50120;
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        System.out.println("score-sheet stand-in listening on 127.0.0.1:" + port);
        Thread input = new Thread(ScoreSheetStandIn::readInput);
        input.setDaemon(true);
        input.start();
        while (true) {
            try (Socket socket = server.accept()) {
                System.out.println("bench connected from " + socket.getRemoteSocketAddress());
                synchronized (ScoreSheetStandIn.class) {
                    bench = socket.getOutputStream();
                    ScoreSheetStandIn.class.notifyAll();
                }
                readBench(socket.getInputStream());
            } catch (IOException e) {
                System.out.println("connection error: " + e.getMessage());
            }
            bench = null;
            System.out.println("bench disconnected");
        }
    }

    /** Splits the app's stream into messages of five tab-ended fields, whatever the reads cut. */
    private static void readBench(InputStream in) throws IOException {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            String[] fields = pending.toString().split("\t", -1);
            int messages = (fields.length - 1) / 5;
            int used = 0;
            for (int m = 0; m < messages; m++) {
                String[] f = new String[5];
                for (int i = 0; i < 5; i++) {
                    f[i] = fields[m * 5 + i];
                    used += f[i].length() + 1;
                }
                received(f[0], f[2], f[3], f[4]);
            }
            pending.delete(0, used);
        }
    }

    private static void received(String source, String command, String content1, String content2) throws IOException {
        benchSource = source;
        System.out.println("<- " + command + "\t" + visible(content1) + "\t" + visible(content2));
        if (command.equals("PING_TCP")) {
            send("PONG", "", "");
        } else if (command.startsWith("GET_")) {
            String set = "SET_" + command.substring(4);
            String[] contents = lastSet.get(set);
            if (contents != null) send(set, contents[0], contents[1]);
        }
    }

    private static void readInput() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                String[] parts = line.replace("\\v", "\u000B").split("\t", -1);
                String content1 = parts.length > 1 ? parts[1] : "";
                String content2 = parts.length > 2 ? parts[2] : "";
                if (parts[0].startsWith("SET_")) lastSet.put(parts[0], new String[] {content1, content2});
                synchronized (ScoreSheetStandIn.class) {
                    while (bench == null) ScoreSheetStandIn.class.wait();
                }
                send(parts[0], content1, content2);
            }
        } catch (Exception e) {
            System.out.println("input error: " + e.getMessage());
        }
    }

    private static synchronized void send(String command, String content1, String content2) throws IOException {
        OutputStream out = bench;
        if (out == null) return;
        String frame = "<MSG>" + SCORESHEET + "\t" + benchSource + "\t" + command + "\t" + content1 + "\t" + content2 + "\t</MSG>";
        out.write(frame.getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (!command.equals("PONG")) System.out.println("-> " + command + "\t" + visible(content1) + "\t" + visible(content2));
    }

    private static String visible(String text) {
        return text.replace("\u000B", "\\v");
    }
}
