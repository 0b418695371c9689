package game.slots;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.slotmachine.Mid;

/**
 * One request to the online high-score server, run on a thread of its own. It posts the type, the
 * player's nickname and the request; the answer's first byte is the status and the rest the
 * response. Types: 0 a score record for the table, 2 register the request as nickname, 3 find
 * my nickname. Status: 0 ok, 1-6 as the canvas reads them, -1 no answer.
 */
public final class ServerConnection implements Runnable {

    /**
     * Shared by all connections. Events gather here until writeStats drains them into a request.
     */
    private static final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private static int eventCount;

    private final int type;
    public ByteArrayOutputStream request;
    public ByteArrayInputStream response;
    public HttpConnection link;
    public int status = -1;

    public ServerConnection(int type, ByteArrayOutputStream request) {
        this.type = type;
        this.request = request;
    }

    /** Keeps a game event until the next record takes it to the server. */
    public static void logEvent(long time, int a, int b, int c) {
        DataOutputStream out = new DataOutputStream(events);
        try {
            // Each event is 11 bytes: an 8-byte time, then a, b and c with only their low 8 bits
            // kept.
            out.writeLong(time);
            out.writeByte(a);
            out.writeByte(b);
            out.writeByte(c);
            eventCount++;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the kept events, counted, and forgets them. */
    public static void writeStats(DataOutputStream out) throws IOException {
        // The count goes out in 16 bits.
        out.writeShort(eventCount);
        out.write(events.toByteArray());
        // Reached only after the write succeeds. If the write throws, the events stay for the next
        // record.
        events.reset();
        eventCount = 0;
    }

    public void run() {
        try {
            link = (HttpConnection) Connector.open(Mid.scoreUrl);
            link.setRequestMethod(HttpConnection.POST);
            OutputStream out = link.openOutputStream();
            // The body order is the protocol: one type byte, then the nickname in writeUTF form,
            // then the request.
            out.write(type);
            out.write(Mid.toBytes(Mid.userName));
            out.write(request.toByteArray());
            // Closing the output ends the body before the response code is asked for.
            out.close();
            if (link.getResponseCode() != HttpConnection.HTTP_OK) {
                // Any answer other than 200 leaves status -1 and response null.
                return;
            }
            InputStream in = link.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                answer.write(b);
            }
            in.close();
            byte[] data = answer.toByteArray();
            // The response skips the status byte.
            response = new ByteArrayInputStream(data, 1, data.length - 1);
            // Status is set after response, so a status other than -1 always comes with a
            // response. An empty answer throws here instead.
            status = data[0];
        } catch (Exception e) {
            // Any failure, including no network or an empty answer, reads as -1.
            status = -1;
        }
    }
}
