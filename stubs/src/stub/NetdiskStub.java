/*
 * Stand-in for the netdisk server of the download manager (DownloadScreen's "UCLX" protocol, NaviCache's
 * request builders and answer template), which can't be had here. Served under /netdisk:
 * - POST /netdisk: "UCLX", version, 1, 10 bytes, then the framed request tree (u16 length or FF FF + int length
 *   + 2 bytes, the tree, u16 sum of the tree bytes). Tree: root {1 part (repeated)}, part {1 reqId, 2 type,
 *   3.. arguments}: 1 list {3 token, 4 userId, 5 syncCounter}, 2 add {3 url, 4 cookie, 5 referer, 6 name, 7 size,
 *   8 subType}, 3 delete {3 key, 4 deleteFile}, 4 renew validity {3 key}, 5 keep for good {3 key},
 *   6 rename {3 key, 4 name}. Answer: the same header and framing (gzip when accepted) around root {1 sync
 *   {1 item (repeated) {1 key, 2 status, 3 result, 4 display name, 5 url, 6 cookie, 7 referer, 8 name, 9 size,
 *   10 start, 11 eta, 12 subType, 13 seconds left}, 2 userId, 3 link {1 text, 2 URL}, 4 token},
 *   2 report (repeated) {1 unread, 2 rc, 3 reqId, 4 login URL, 5 syncCounter}}, one report per part.
 *   The sync node comes every time with all items, the userId and the token (no userId when there are no items).
 *   rc: 0 done, 2 not logged in (+ login URL), 3 busy, send again, 4 no such item, 5 disk full (20 items),
 *   6 bad name or URL, 7 not allowed for this item.
 * - /netdisk/login: the account page; ?user=NAME signs this device in as NAME, ?logout signs it out; signed in, it
 *   lists the items and links an ext:dwo_new: add of this server's /file.bin. Until a
 *   user is signed in (or the request carries a token the server gave), every part answers rc 2.
 * - /netdisk/file/KEY: a stored file (fetched by the server from the item's URL).
 * Items: status 1 waiting, 2 fetching (the server really fetches the URL, with the cookie and referer), then 0
 * stored or 3 failed (result 1 fetch error, 2 too large). Sub-type 1 items are kept 7 days (seconds left).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class NetdiskStub implements HttpHandler
{
    static final int KEEP_SECONDS = 7 * 24 * 3600;
    static final int MAX_ITEMS = 20;
    static final int MAX_SIZE = 8 * 1024 * 1024;

    /** One field of a tree: id, type (1 int, 11 boolean, 12 string, 13 bytes, 14 struct) and value. */
    static final class Field
    {
        final int id;
        final int type;
        final Object value;

        Field(final int id, final int type, final Object value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    static final class Item
    {
        String key;
        volatile int status = 1;
        volatile int result;
        String url, cookie, referer, name;
        volatile int size;
        volatile int done;
        int start;
        volatile int eta;
        int subType;
        long keepUntil;
        volatile boolean cancelled;
        volatile byte[] data;
    }

    static final class User
    {
        final String name;
        final String token;
        final List<Item> items = new ArrayList<>();
        int syncCounter;

        User(final String name, final String token) {
            this.name = name;
            this.token = token;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    /** The user signed in through the login page, by client address. */
    private final Map<String, User> devices = new HashMap<>();
    private final Map<String, Item> files = new LinkedHashMap<>();
    private int keys;

    public void handle(final HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getPath();
            if (path.startsWith("/netdisk/login")) {
                this.login(ex);
            }
            else if (path.startsWith("/netdisk/file/")) {
                final Item item;
                synchronized (this) {
                    item = this.files.get(path.substring("/netdisk/file/".length()));
                }
                if (item == null || item.data == null) {
                    StubServer.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + item.name + "\"");
                StubServer.send(ex, 200, "application/octet-stream", item.data);
            }
            else if ("POST".equals(ex.getRequestMethod())) {
                this.uclx(ex);
            }
            else {
                StubServer.send(ex, 405, "text/plain", "POST a UCLX request".getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (final RuntimeException | IOException e) {
            StubServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String device(final HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String base(final HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/netdisk";
    }

    private void login(final HttpExchange ex) throws IOException {
        final Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        final StringBuilder page = new StringBuilder("<html><head><title>netdisk</title></head><body>\n");
        synchronized (this) {
            if (query.containsKey("logout")) {
                this.devices.remove(device(ex));
            }
            final String name = query.get("user");
            if (name != null && !name.trim().isEmpty()) {
                this.devices.put(device(ex), this.user(name.trim()));
            }
            final User user = this.devices.get(device(ex));
            if (user == null) {
                page.append("<form action=\"/netdisk/login\" method=\"get\"><p>user <input type=\"text\" name=\"user\"/>")
                        .append("<input type=\"submit\" value=\"login\"/></p></form>\n");
            }
            else {
                page.append("<p>user=").append(user.name).append("</p><p>items=").append(user.items.size()).append("</p>\n");
                for (final Item item : user.items) {
                    page.append("<p>").append(item.name).append(" status=").append(item.status).append("</p>\n");
                }
                // the site's add link: the client's own ext:dwo_new: request for a file of this server
                final String file = "http://" + ex.getRequestHeaders().getFirst("Host") + "/file.bin";
                page.append("<p><a href=\"ext:dwo_new:1|").append(java.net.URLEncoder.encode(file, "UTF-8"))
                        .append("|file.bin|0||\">add file.bin</a></p>\n");
                page.append("<p><a href=\"/netdisk/login?logout\">logout</a></p>\n");
            }
        }
        page.append("</body></html>\n");
        StubServer.send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private User user(final String name) {
        User user = this.users.get(name);
        if (user == null) {
            user = new User(name, Long.toHexString(Double.doubleToLongBits(Math.random())));
            this.users.put(name, user);
            this.byToken.put(user.token, user);
        }
        return user;
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // ---- the UCLX exchange

    private void uclx(final HttpExchange ex) throws IOException {
        final byte[] body = StubServer.readAll(ex.getRequestBody());
        if (body.length < 16 || !"UCLX".equalsIgnoreCase(new String(body, 0, 4, StandardCharsets.ISO_8859_1)) || body[5] != 1) {
            throw new IOException("not a UCLX request");
        }
        final int version = body[4];
        final byte[] tree = version == 1 || version == 2 ? unframe(body, 16) : copy(body, 16, body.length - 16);
        final List<Field> request = readStruct(new DataInputStream(new ByteArrayInputStream(tree)));
        final List<Field> reports = new ArrayList<>();
        User user;
        synchronized (this) {
            user = this.devices.get(device(ex));
            for (final Field part : request) {
                if (part.id != 1 || part.type != 14) {
                    continue;
                }
                final List<Field> args = struct(part);
                final String token = string(args, 3);
                if (token != null && this.byToken.containsKey(token)) {
                    user = this.byToken.get(token);
                }
            }
            for (final Field part : request) {
                if (part.id == 1 && part.type == 14) {
                    reports.add(this.apply(user, struct(part), base(ex)));
                }
            }
        }
        final List<Field> sync = new ArrayList<>();
        synchronized (this) {
            if (user != null) {
                for (final Item item : user.items) {
                    sync.add(new Field(1, 14, itemFields(item, base(ex))));
                }
                // no items: no userId either (a userId without items keeps the client's old list)
                if (!user.items.isEmpty()) {
                    sync.add(new Field(2, 12, user.name));
                }
                sync.add(new Field(3, 14, List.of(new Field(1, 13, utf8(user.name)),
                        new Field(2, 13, utf8(base(ex) + "/login")))));
                sync.add(new Field(4, 12, user.token));
            }
        }
        final List<Field> root = new ArrayList<>();
        root.add(new Field(1, 14, sync));
        root.addAll(reports);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeStruct(new DataOutputStream(out), root);
        final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write("UCLX".getBytes(StandardCharsets.ISO_8859_1));
        answer.write(2);
        answer.write(1);
        answer.write(new byte[10]);
        answer.write(frame(out.toByteArray()));
        byte[] bytes = answer.toByteArray();
        final String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(bytes);
            }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        StubServer.send(ex, 200, "application/octet-stream", bytes);
    }

    /** Applies one request part for the user; gives its report. */
    private Field apply(final User user, final List<Field> part, final String base) {
        final String reqId = string(part, 1);
        final int type = integer(part, 2, 0);
        final List<Field> report = new ArrayList<>();
        int rc = 0;
        if (user == null) {
            rc = 2;
            report.add(new Field(4, 13, utf8(base + "/login")));
        }
        else if (type == 2) {
            rc = this.add(user, part);
        }
        else if (type >= 3 && type <= 6) {
            final String key = string(part, 3);
            Item item = null;
            for (final Item i : user.items) {
                if (i.key.equals(key)) {
                    item = i;
                }
            }
            if (item == null) {
                rc = 4;
            }
            else if (type == 3) {
                item.cancelled = true;
                user.items.remove(item);
                if (integer(part, 4, 0) == 1) {
                    this.files.remove(item.key);
                }
            }
            else if (item.status == 1 || item.status == 2) {
                rc = 3;
            }
            else if (type == 6) {
                final String name = string(part, 4);
                if (name == null || name.trim().isEmpty() || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                    rc = 6;
                }
                else {
                    item.name = name.trim();
                }
            }
            else if (item.subType == 0 || item.status != 0) {
                rc = 7;
            }
            else if (type == 4) {
                item.keepUntil = System.currentTimeMillis() + KEEP_SECONDS * 1000L;
            }
            else {
                item.subType = 0;
            }
        }
        else if (type != 1) {
            rc = 7;
        }
        if (user != null && rc == 0 && type != 1) {
            user.syncCounter++;
        }
        report.add(new Field(2, 1, rc));
        report.add(new Field(3, 12, reqId == null ? "" : reqId));
        if (user != null) {
            report.add(new Field(5, 1, user.syncCounter));
        }
        return new Field(2, 14, report);
    }

    private int add(final User user, final List<Field> part) {
        final String url = string(part, 3);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return 6;
        }
        if (user.items.size() >= MAX_ITEMS) {
            return 5;
        }
        final Item item = new Item();
        item.key = "k" + (++this.keys);
        item.url = url;
        item.cookie = string(part, 4);
        item.referer = string(part, 5);
        item.name = string(part, 6);
        if (item.name == null || item.name.trim().isEmpty()) {
            final String path = url.replaceAll("[?#].*$", "");
            item.name = path.substring(path.lastIndexOf('/') + 1);
        }
        item.size = integer(part, 7, 0);
        item.subType = integer(part, 8, 0);
        item.start = (int) (System.currentTimeMillis() / 1000L);
        item.keepUntil = System.currentTimeMillis() + KEEP_SECONDS * 1000L;
        user.items.add(0, item);
        this.files.put(item.key, item);
        final Thread fetch = new Thread(() -> this.fetch(user, item), "netdisk fetch " + item.key);
        fetch.setDaemon(true);
        fetch.start();
        return 0;
    }

    /** Fetches the item's URL as the server would, moving its status on: 1 waiting, 2 fetching, 0 or 3. */
    private void fetch(final User user, final Item item) {
        try {
            Thread.sleep(500L);
            if (item.cancelled) {
                return;
            }
            item.status = 2;
            final HttpURLConnection c = (HttpURLConnection) new URL(item.url).openConnection();
            if (item.cookie != null && !item.cookie.isEmpty()) {
                c.setRequestProperty("Cookie", item.cookie);
            }
            if (item.referer != null && !item.referer.isEmpty()) {
                c.setRequestProperty("Referer", item.referer);
            }
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            if (c.getContentLengthLong() > 0) {
                item.size = (int) c.getContentLengthLong();
            }
            if (item.size > MAX_SIZE) {
                item.result = 2;
                item.status = 3;
                c.disconnect();
                return;
            }
            final long begin = System.currentTimeMillis();
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && !item.cancelled; ) {
                    data.write(buffer, 0, n);
                    item.done = data.size();
                    final long spent = System.currentTimeMillis() - begin + 1;
                    item.eta = item.size > item.done ? (int) ((item.size - item.done) * spent / item.done / 1000L) + 1 : 0;
                    // a server fetch takes a while: about 40 KB a second
                    Thread.sleep(100L);
                }
            }
            if (item.cancelled) {
                return;
            }
            if (data.size() > MAX_SIZE) {
                item.result = 2;
                item.status = 3;
                return;
            }
            item.data = data.toByteArray();
            item.size = item.data.length;
            item.eta = 0;
            item.status = 0;
        }
        catch (final Exception e) {
            item.result = 1;
            item.status = 3;
        }
        finally {
            synchronized (this) {
                user.syncCounter++;
            }
        }
    }

    private static List<Field> itemFields(final Item item, final String base) {
        final List<Field> f = new ArrayList<>();
        f.add(new Field(1, 12, item.key));
        f.add(new Field(2, 1, item.status));
        f.add(new Field(3, 1, item.result));
        f.add(new Field(4, 13, utf8(item.name)));
        f.add(new Field(5, 13, utf8(item.status == 0 ? base + "/file/" + item.key : item.url)));
        if (item.cookie != null) {
            f.add(new Field(6, 13, utf8(item.cookie)));
        }
        if (item.referer != null) {
            f.add(new Field(7, 13, utf8(item.referer)));
        }
        f.add(new Field(8, 13, utf8(item.name)));
        f.add(new Field(9, 1, item.size));
        f.add(new Field(10, 1, item.start));
        f.add(new Field(11, 1, item.eta));
        f.add(new Field(12, 1, item.subType));
        f.add(new Field(13, 1, item.subType == 0 ? 0 : (int) Math.max(0L, (item.keepUntil - System.currentTimeMillis()) / 1000L)));
        return f;
    }

    // ---- tree and frame

    static byte[] copy(final byte[] b, final int from, final int n) {
        final byte[] c = new byte[n];
        System.arraycopy(b, from, c, 0, n);
        return c;
    }

    /** The tree inside a frame at off: u16 length (or FF FF, int length, 2 bytes), tree, u16 sum. */
    static byte[] unframe(final byte[] b, final int off) throws IOException {
        int at = off + 2;
        int n = (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
        if (n == 0xFFFF) {
            n = (b[off + 2] & 0xFF) << 24 | (b[off + 3] & 0xFF) << 16 | (b[off + 4] & 0xFF) << 8 | b[off + 5] & 0xFF;
            at = off + 8;
        }
        if (n < 0 || at + n + 2 != b.length) {
            throw new IOException("bad frame length");
        }
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += b[at + i] & 0xFF;
        }
        if ((sum & 0xFFFF) != ((b[at + n] & 0xFF) << 8 | b[at + n + 1] & 0xFF)) {
            throw new IOException("bad frame sum");
        }
        return copy(b, at, n);
    }

    static byte[] frame(final byte[] tree) {
        final int n = tree.length;
        final int lead = n < 0xFFFF ? 2 : 8;
        final byte[] f = new byte[lead + n + 2];
        if (lead == 2) {
            f[0] = (byte) (n >> 8);
            f[1] = (byte) n;
        }
        else {
            f[0] = f[1] = (byte) 0xFF;
            f[2] = (byte) (n >> 24);
            f[3] = (byte) (n >> 16);
            f[4] = (byte) (n >> 8);
            f[5] = (byte) n;
        }
        System.arraycopy(tree, 0, f, lead, n);
        int sum = 0;
        for (final byte x : tree) {
            sum += x & 0xFF;
        }
        f[lead + n] = (byte) (sum >> 8);
        f[lead + n + 1] = (byte) sum;
        return f;
    }

    static List<Field> readStruct(final DataInputStream in) throws IOException {
        final List<Field> fields = new ArrayList<>();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            final int id = in.readUnsignedByte();
            final int type = in.readByte();
            fields.add(new Field(id, type, readValue(in, type)));
        }
        return fields;
    }

    private static Object readValue(final DataInputStream in, final int type) throws IOException {
        switch (type) {
        case 1:
            return in.readInt();
        case 11:
            return in.readBoolean();
        case 12:
            return in.readUTF();
        case 13:
            final byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        case 14:
            return readStruct(in);
        default:
            throw new IOException("type " + type);
        }
    }

    @SuppressWarnings("unchecked")
    static void writeStruct(final DataOutputStream out, final List<Field> fields) throws IOException {
        out.writeShort(fields.size());
        for (final Field f : fields) {
            out.writeByte(f.id);
            out.writeByte(f.type);
            switch (f.type) {
            case 1:
                out.writeInt((Integer) f.value);
                break;
            case 11:
                out.writeBoolean((Boolean) f.value);
                break;
            case 12:
                out.writeUTF((String) f.value);
                break;
            case 13:
                out.writeInt(((byte[]) f.value).length);
                out.write((byte[]) f.value);
                break;
            default:
                writeStruct(out, (List<Field>) f.value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static List<Field> struct(final Field f) {
        return (List<Field>) f.value;
    }

    static Field find(final List<Field> fields, final int id) {
        for (final Field f : fields) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    static String string(final List<Field> fields, final int id) {
        final Field f = find(fields, id);
        return f == null ? null : f.type == 13 ? new String((byte[]) f.value, StandardCharsets.UTF_8) : String.valueOf(f.value);
    }

    static int integer(final List<Field> fields, final int id, final int otherwise) {
        final Field f = find(fields, id);
        return f == null || f.type != 1 ? otherwise : (Integer) f.value;
    }

    static byte[] utf8(final String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }
}
