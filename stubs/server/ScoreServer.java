/*
 * Stand-in for the game's online high-score server, which is not rebuilt here: a small program
 * on the JDK's HTTP server that keeps, while it runs, the nicknames and scores it is sent and
 * answers in the layouts that the game's ServerConnection and SlotGameCanvas read.
 *
 * Request: type byte, the player's nickname (writeUTF form), then the request. Answer: a status
 * byte (0 ok, 1 refused, 2 nickname taken, 5 nickname not valid), then the response.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ScoreServer implements HttpHandler {

    private static final int TABLE_SIZE = 7;

    private final Set<String> nicknames = new HashSet<>();
    private final List<Object[]> scores = new ArrayList<>();

    /** Serves on 127.0.0.1 at the port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Score server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/scores");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
        int type = in.readByte();
        String nickname = in.readUTF();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        if (type == 2) {
            String name = new String(readAll(in), "UTF-8").toUpperCase();
            if (!name.matches("[A-Z0-9]{3,14}")) {
                out.writeByte(5);
            } else if (nicknames.contains(name) && !name.equals(nickname)) {
                out.writeByte(2);
            } else {
                nicknames.add(name);
                out.writeByte(0);
            }
        } else if (type == 0 && nicknames.contains(nickname)) {
            int kind = in.readByte();
            in.skipBytes(in.readShort() * 11); // the game events logged since the last record
            in.readByte();
            in.readUTF(); // game code
            in.readUTF(); // version
            int score = in.readInt();
            if (score > 0) {
                scores.add(new Object[] { nickname, score, Long.valueOf(new SimpleDateFormat("yyMMdd").format(new Date())) });
                scores.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
            }
            List<Object[]> table = new ArrayList<>();
            for (Object[] entry : scores) {
                if (table.size() < TABLE_SIZE && (kind != 3 || entry[0].equals(nickname))) {
                    table.add(entry);
                }
            }
            out.writeByte(0);
            out.writeByte(table.size());
            if (!table.isEmpty()) {
                out.writeInt(scores.size());
            }
            for (Object[] entry : table) {
                out.writeInt((Integer) entry[1]);
                out.writeUTF((String) entry[0]);
                out.write(((String) entry[0]).substring(0, 3).getBytes("UTF-8"));
                out.writeLong((Long) entry[2]);
            }
        } else if (type == 0) {
            out.writeByte(1); // a score from a nickname this server does not know
        } else {
            out.writeByte(0); // type 3: a player is known here only by the nickname it sends
        }
        exchange.sendResponseHeaders(200, answer.size());
        exchange.getResponseBody().write(answer.toByteArray());
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }
}
