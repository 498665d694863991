/*
 * Stand-in for the game's socket server (the peer of New_Network / New_NetworkMgr).
 * A TCP server on loopback: it reads each packet as New_NetworkMgr.send writes it
 * (340-byte header, then the body XORed with 1559), checks and prints what it decoded,
 * and answers with a result packet as New_NetworkMgr.receiveResult reads it:
 * 4-byte little-endian length, then header byte, result byte, coins (4 bytes little-endian).
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServerStandIn {
    private static final int HEADER_SIZE = 340;
    private static final int KEY_HEADER = 1547 & 0xFF;
    private static final int KEY_DATA = 1559 & 0xFF;
    private static final int PACKET_H_IAP_RECORD = 17;

    /** One line per connection and per decoded packet, as printed. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    private final ServerSocket server;
    private final Map<Integer, Integer> coins = new HashMap<Integer, Integer>();

    private GameServerStandIn(ServerSocket server) {
        this.server = server;
    }

    public static GameServerStandIn start(int port) throws IOException {
        final GameServerStandIn s = new GameServerStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        }, "GameServerStandIn");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket c;
            try {
                c = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serve(c);
                }
            }, "GameServerStandIn-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void log(String line) {
        lines.add(line);
        System.out.println("GameServerStandIn " + line);
    }

    private void serve(Socket c) {
        log("connection from " + c.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                byte[] h = new byte[HEADER_SIZE];
                try {
                    in.readFully(h);
                } catch (EOFException e) {
                    break;
                }
                String magic = text(h, 0, 9, KEY_HEADER);
                String device = text(h, 9, 3, KEY_HEADER);
                String fbId = text(h, 12, 200, KEY_DATA);
                String idfa = text(h, 212, 100, KEY_DATA);
                int user = leInt(h, 312, KEY_HEADER);
                int version = leInt(h, 316, KEY_HEADER);
                int gameId = leInt(h, 320, KEY_HEADER);
                int sum = leInt(h, 324, KEY_HEADER);
                long time = 0;
                for (int i = 0; i < 8; i++) {
                    time = (time << 8) | ((h[328 + i] ^ KEY_HEADER) & 0xFF);
                }
                int len = leInt(h, 336, KEY_HEADER);
                byte[] body = new byte[len];
                in.readFully(body);
                int bodySum = 0;
                for (int i = 0; i < len; i++) {
                    body[i] = (byte) (body[i] ^ KEY_DATA);
                    bodySum += body[i] & 0xFF;
                }
                int kind0 = len > 0 ? body[0] : -1;
                int kind1 = len > 1 ? body[1] : -1;
                boolean ok = "SSOFTCON2".equals(magic) && sum == bodySum && len >= 2;

                int balance;
                synchronized (coins) {
                    balance = coins.containsKey(user) ? coins.get(user) : 0;
                    if (ok && kind1 == PACKET_H_IAP_RECORD && len >= 50) {
                        // charge code at body offset 10, 40 bytes, e.g. "BUCKS 100"
                        Matcher m = Pattern.compile("BUCKS (\\d+)").matcher(new String(body, 10, 40, StandardCharsets.US_ASCII));
                        if (m.find()) {
                            balance += Integer.parseInt(m.group(1));
                        }
                    }
                    coins.put(user, balance);
                }
                int result = ok ? 1 : 0;
                log("packet magic=" + magic + " device=" + device + " user=" + user + " fb=" + fbId + " idfa=" + idfa
                        + " version=" + version + " game=" + gameId + " time=" + time + " len=" + len
                        + " sum=" + sum + (sum == bodySum ? " (ok)" : " (expected " + bodySum + ")")
                        + " kinds=" + kind0 + "," + kind1 + " -> result=" + result + " coins=" + balance);

                byte[] answer = new byte[4 + 6];
                putLeInt(answer, 0, 6);
                answer[4] = (byte) kind0;
                answer[5] = (byte) result;
                putLeInt(answer, 6, balance);
                try {
                    out.write(answer);
                    out.flush();
                } catch (IOException e) {
                    log("answer not delivered: " + e.getMessage());
                    break;
                }
            }
        } catch (IOException e) {
            log("connection error: " + e);
        } finally {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /** XOR-decoded text of a zero-padded field. */
    private static String text(byte[] b, int off, int size, int key) {
        int end = off;
        while (end < off + size && b[end] != 0) {
            end++;
        }
        byte[] t = new byte[end - off];
        for (int i = 0; i < t.length; i++) {
            t[i] = (byte) (b[off + i] ^ key);
        }
        return new String(t, StandardCharsets.UTF_8);
    }

    private static int leInt(byte[] b, int off, int key) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v |= ((b[off + i] ^ key) & 0xFF) << (8 * i);
        }
        return v;
    }

    private static void putLeInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
