/*
 * Stand-in for the app-store server of the home page's app tiles (AppStore), which can't be had here.
 * Served under /store:
 * - GET /store: the store page, opened when the server refuses an id it does not sell (the add tile asks for
 *   the store's own id, Store-Id). Each app of the catalog has an add link (ext:app_is_id:<id>) and a
 *   download link (ext:app_dl_id:<url of its package>);
 * - GET /store/app/<id>: the page of an app (the URL its tile opens);
 * - GET /store/dl/<id>.jar: the app's package, a small jar naming the app;
 * - POST /store: the binary "AS" add request: 'A' 'S' 0 flag + 12 bytes, then the request tree (framed when the
 *   flag is 1: u16 length or FF FF + int length + 2 zero bytes, payload, u16 byte sum). Field 1 of the tree is
 *   the decimal app id. An id of the catalog gets status 1 and one entry (id, state 1, selectable, name, url,
 *   icon source 1 with a PNG icon); any other id gets status 0 with the store page's URL. The client itself
 *   turns an add into "already listed" or "50 apps reached" from its own list.
 * The catalog is the ids FIRST .. FIRST + SIZE - 1 (more than the client's limit of 50). Answers are built from
 * the request and the catalog.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

public final class StoreStub implements HttpHandler
{
    public static final int FIRST = 101;
    public static final int SIZE = 60;

    public void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                final byte[] answer = answer(StubServer.readAll(ex.getRequestBody()), base);
                StubServer.send(ex, answer == null ? 400 : 200, "application/octet-stream",
                        answer == null ? new byte[0] : answer);
            } else if (path.startsWith("/store/app/") && sells(number(path.substring(11)))) {
                final int id = number(path.substring(11));
                StubServer.send(ex, 200, "text/html; charset=utf-8", html(name(id),
                        "<p><a href=\"ext:app_dl_id:" + base + "/store/dl/" + id + ".jar\">" + name(id) + ".jar</a></p>"));
            } else if (path.startsWith("/store/dl/") && path.endsWith(".jar") && sells(number(path.substring(10, path.length() - 4)))) {
                StubServer.send(ex, 200, "application/java-archive", jar(number(path.substring(10, path.length() - 4))));
            } else if (path.equals("/store") || path.equals("/store/")) {
                final StringBuilder list = new StringBuilder();
                for (int id = FIRST; id < FIRST + SIZE; id++) {
                    list.append("<p><a href=\"ext:app_is_id:").append(id).append("\">+ ").append(name(id))
                            .append("</a> <a href=\"ext:app_dl_id:").append(base).append("/store/dl/").append(id)
                            .append(".jar\">jar</a></p>\n");
                }
                StubServer.send(ex, 200, "text/html; charset=utf-8", html("Store", list.toString()));
            } else {
                StubServer.send(ex, 404, null, new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            StubServer.send(ex, 400, null, new byte[0]);
        }
    }

    private static boolean sells(final int id) {
        return id >= FIRST && id < FIRST + SIZE;
    }

    private static int number(final String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String name(final int id) {
        return "App " + id;
    }

    private static byte[] html(final String title, final String body) {
        return ("<html><head><title>" + title + "</title></head><body><h3>" + title + "</h3>\n" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** The answer to an "AS" request, or null when the request is not one. */
    static byte[] answer(final byte[] body, final String base) throws IOException {
        if (body.length < 16 || body[0] != 'A' || body[1] != 'S') {
            return null;
        }
        byte[] tree = java.util.Arrays.copyOfRange(body, 16, body.length);
        if (body[3] == 1) {
            tree = unframe(tree);
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(tree));
        String requested = null;
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            final int field = in.readUnsignedByte();
            final Object value = readValue(in, in.readByte());
            if (field == 1 && value instanceof String) {
                requested = (String) value;
            }
        }
        final int id = requested == null ? -1 : number(requested);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(out);
        if (!sells(id)) {
            // refused: status 0 and the page the client opens instead
            d.writeShort(2);
            field(d, 1, 1, 0);
            field(d, 2, 12, base + "/store");
        } else {
            final ByteArrayOutputStream entry = new ByteArrayOutputStream();
            final DataOutputStream e = new DataOutputStream(entry);
            e.writeShort(7);
            field(e, 1, 1, id);
            field(e, 2, 1, 1);
            field(e, 3, 11, Boolean.TRUE);
            field(e, 4, 12, name(id));
            field(e, 5, 12, base + "/store/app/" + id);
            field(e, 7, 1, 1);
            field(e, 9, 13, icon(id));
            d.writeShort(2);
            field(d, 1, 1, 1);
            d.writeByte(3);
            d.writeByte(14);
            d.write(entry.toByteArray());
        }
        final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(new byte[] { 'A', 'S', 0, 1 });
        answer.write(new byte[12]);
        answer.write(frame(out.toByteArray()));
        return answer.toByteArray();
    }

    private static void field(final DataOutputStream d, final int id, final int type, final Object value) throws IOException {
        d.writeByte(id);
        d.writeByte(type);
        if (type == 1) {
            d.writeInt(((Integer) value).intValue());
        } else if (type == 11) {
            d.writeBoolean(((Boolean) value).booleanValue());
        } else if (type == 12) {
            d.writeUTF((String) value);
        } else {
            d.writeInt(((byte[]) value).length);
            d.write((byte[]) value);
        }
    }

    private static Object readValue(final DataInputStream in, final int type) throws IOException {
        switch (type) {
        case 1:
            return Integer.valueOf(in.readInt());
        case 11:
            return Boolean.valueOf(in.readBoolean());
        case 12:
            return in.readUTF();
        case 13:
            final byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        case 14:
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                in.readUnsignedByte();
                readValue(in, in.readByte());
            }
            return null;
        default:
            throw new IOException("type " + type);
        }
    }

    /** Payload of a frame: short lead (u16 length) or long lead (FF FF, int length, 2 zeros), then a u16 sum. */
    static byte[] unframe(final byte[] frame) throws IOException {
        final boolean big = frame.length >= 10 && frame[0] == (byte) 0xFF && frame[1] == (byte) 0xFF;
        final int lead = big ? 8 : 2;
        final byte[] payload = java.util.Arrays.copyOfRange(frame, lead, frame.length - 2);
        final int length = big ? (frame[2] & 0xFF) << 24 | (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 8 | frame[5] & 0xFF
                : (frame[0] & 0xFF) << 8 | frame[1] & 0xFF;
        final int sum = (frame[frame.length - 2] & 0xFF) << 8 | frame[frame.length - 1] & 0xFF;
        if (length != payload.length || sum != (sum(payload) & 0xFFFF)) {
            throw new IOException("bad frame");
        }
        return payload;
    }

    static byte[] frame(final byte[] payload) {
        final int n = payload.length;
        final int lead = n < 0xFFFF ? 2 : 8;
        final byte[] frame = new byte[lead + n + 2];
        if (lead == 2) {
            frame[0] = (byte) (n >> 8);
            frame[1] = (byte) n;
        } else {
            frame[0] = frame[1] = (byte) 0xFF;
            frame[2] = (byte) (n >> 24);
            frame[3] = (byte) (n >> 16);
            frame[4] = (byte) (n >> 8);
            frame[5] = (byte) n;
        }
        System.arraycopy(payload, 0, frame, lead, n);
        final int sum = sum(payload);
        frame[lead + n] = (byte) (sum >> 8);
        frame[lead + n + 1] = (byte) sum;
        return frame;
    }

    private static int sum(final byte[] bytes) {
        int sum = 0;
        for (final byte b : bytes) {
            sum += b & 0xFF;
        }
        return sum;
    }

    /** A plain 16x16 tile icon: a square with a frame, its colour taken from the id. */
    static byte[] icon(final int id) throws IOException {
        final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        final int fill = java.awt.Color.HSBtoRGB((id * 37 % 360) / 360f, 0.45f, 0.9f);
        final int frame = java.awt.Color.HSBtoRGB((id * 37 % 360) / 360f, 0.8f, 0.5f);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, x == 0 || y == 0 || x == 15 || y == 15 ? frame : fill);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] jar(final int id) throws IOException {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("MIDlet-Name", name(id));
        manifest.getMainAttributes().putValue("MIDlet-Version", "1.0");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JarOutputStream(out, manifest).close();
        return out.toByteArray();
    }
}
