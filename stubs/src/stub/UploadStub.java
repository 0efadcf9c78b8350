/*
 * Stand-in for the upload server of the browser's proxy path (DownloadScreen.runUpload, settings
 * TaskHandler.config = "x|sn|host,port,path"), which can't be had here. Served under /upload:
 * - POST /upload?sn=S&session=T&boundary=B&seq=N&end=0|1: one chunk of a file. Chunks are kept per (sn, session,
 *   seq) (the same seq again replaces it); on end=1 they are joined in seq order: "\r\n" B "\r\n", the meta block
 *   (u16 length including itself, u8 pair count, pairs of UTF name and value, "filename" among them), the file
 *   bytes, "\r\n" B "\r\n". The file is stored for the form value "file|upload://S:T:0". Every chunk taken is
 *   answered with the header upload_rst: 0 (a chunk that does not fit answers upload_rst: 1).
 * - GET /upload/form: a page with a form holding a file field that posts to /upload/form.
 * - POST /upload/form: shows the posted fields; a field whose value is "file|upload://S:T:0" shows the file
 *   bound to it: name, size and SHA-1 of the reassembled bytes.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class UploadStub implements HttpHandler
{
    /** A reassembled file: its name and bytes. */
    public static final class Upload
    {
        public final String name;
        public final byte[] data;

        Upload(final String name, final byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();
    private final Map<String, Upload> files = new HashMap<>();

    /** The file bound to a form value "file|upload://sn:session:0", null if none arrived. */
    public synchronized Upload fileFor(final String value) {
        if (value == null || !value.startsWith("file|upload://")) {
            return null;
        }
        final String id = value.substring("file|upload://".length());
        final int cut = id.lastIndexOf(':');
        return this.files.get(cut < 0 ? id : id.substring(0, cut));
    }

    public void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        if (path.startsWith("/upload/form")) {
            this.form(ex);
            return;
        }
        final Map<String, String> q = pairs(ex.getRequestURI().getRawQuery());
        final byte[] body = StubServer.readAll(ex.getRequestBody());
        String rst = "0";
        try {
            final String id = q.get("sn") + ":" + q.get("session");
            final int seq = Integer.parseInt(q.get("seq"));
            synchronized (this) {
                this.chunks.computeIfAbsent(id, k -> new TreeMap<>()).put(seq, body);
                if ("1".equals(q.get("end"))) {
                    final TreeMap<Integer, byte[]> parts = this.chunks.remove(id);
                    if (parts.lastKey() != parts.size() - 1) {
                        throw new IOException("chunks missing");
                    }
                    final ByteArrayOutputStream all = new ByteArrayOutputStream();
                    for (final byte[] part : parts.values()) {
                        all.write(part);
                    }
                    this.files.put(id, join(all.toByteArray(), q.get("boundary")));
                }
            }
        }
        catch (final IOException | RuntimeException e) {
            rst = "1";
        }
        ex.getResponseHeaders().set("upload_rst", rst);
        StubServer.send(ex, 200, "text/plain", ("upload_rst=" + rst).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Strips the framing of a joined upload: B, meta, data, B. */
    static Upload join(final byte[] all, final String boundary) throws IOException {
        final byte[] b = ("\r\n" + boundary + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        if (all.length < 2 * b.length + 3 || !startsWith(all, b, 0) || !startsWith(all, b, all.length - b.length)) {
            throw new IOException("no boundary");
        }
        final DataInputStream meta = new DataInputStream(new ByteArrayInputStream(all, b.length, all.length));
        final int length = meta.readUnsignedShort();
        String name = null;
        for (int n = meta.readUnsignedByte(); n > 0; n--) {
            final String key = meta.readUTF();
            final String value = meta.readUTF();
            if ("filename".equals(key)) {
                name = value;
            }
        }
        final int from = b.length + length;
        final int to = all.length - b.length;
        if (name == null || from > to) {
            throw new IOException("bad meta");
        }
        return new Upload(name, NetdiskStub.copy(all, from, to - from));
    }

    private static boolean startsWith(final byte[] data, final byte[] part, final int at) {
        for (int i = 0; i < part.length; i++) {
            if (data[at + i] != part[i]) {
                return false;
            }
        }
        return true;
    }

    private void form(final HttpExchange ex) throws IOException {
        final StringBuilder page = new StringBuilder("<html><head><title>upload</title></head><body>\n");
        if (!"POST".equals(ex.getRequestMethod())) {
            page.append("<form action=\"/upload/form\" method=\"post\" enctype=\"multipart/form-data\">\n")
                    .append("<p>note <input type=\"text\" name=\"note\"/></p>\n")
                    .append("<p>file <input type=\"file\" name=\"file\"/></p>\n")
                    .append("<p><input type=\"submit\" value=\"upload\"/></p></form>\n");
        }
        else {
            final byte[] body = StubServer.readAll(ex.getRequestBody());
            final String type = ex.getRequestHeaders().getFirst("Content-Type");
            final Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
                    ? parts(body, type.substring(type.indexOf("boundary=") + 9))
                    : pairs(new String(body, StandardCharsets.ISO_8859_1));
            fields.putAll(pairs(ex.getRequestURI().getRawQuery()));
            for (final Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
                page.append("<p>").append(e.getKey()).append('=');
                final Upload file = this.fileFor(e.getValue());
                if (file != null) {
                    page.append("[file ").append(file.name).append(", ").append(file.data.length).append(" bytes, sha1 ")
                            .append(sha1(file.data)).append(']');
                }
                else {
                    page.append(e.getValue());
                }
                page.append("</p>\n");
            }
        }
        page.append("</body></html>\n");
        StubServer.send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String sha1(final byte[] data) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte x : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", x & 0xFF));
            }
            return hex.toString();
        }
        catch (final Exception e) {
            return "?";
        }
    }

    private static Map<String, String> pairs(final String raw) {
        final Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** name -> value of the parts of a multipart body (values as UTF-8 text). */
    private static Map<String, String> parts(final byte[] body, final String boundary) {
        final Map<String, String> map = new HashMap<>();
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final String mark = "--" + boundary;
        int at = text.indexOf(mark);
        while (at >= 0) {
            final int head = at + mark.length() + 2;
            final int next = text.indexOf(mark, head);
            final int blank = text.indexOf("\r\n\r\n", head);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            final String headers = text.substring(head, blank);
            final int n = headers.indexOf("name=\"");
            if (n >= 0) {
                final String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                map.put(name, new String(body, blank + 4, Math.max(0, next - 2 - blank - 4), StandardCharsets.UTF_8));
            }
            at = next;
        }
        return map;
    }
}
