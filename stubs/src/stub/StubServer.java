/*
 * Stand-in for the servers this browser talks to, which can't be had here. It listens on 127.0.0.1 only:
 * - plain HTTP: pages, style sheets, images and files from a folder (default stubs/www), with Range for resume;
 * - /echo: shows what a form sent (query, urlencoded body, multipart parts with the uploaded file) as a page;
 * - /redirect?status=N&to=URL: answers status N (default 302) with Location URL, for redirects.
 * Every answer is computed from the request.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubServer
{
    private final HttpServer server;
    private final File root;

    public StubServer(final int port, final File root) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // each exchange on its own thread: a long download does not hold up the other requests
        this.server.setExecutor(exchange -> {
            final Thread thread = new Thread(exchange);
            thread.setDaemon(true);
            thread.start();
        });
        this.server.createContext("/", this::serveFile);
        this.server.createContext("/echo", this::echo);
        this.server.createContext("/redirect", this::redirect);
        this.server.createContext("/store", new StoreStub());
        this.server.createContext("/netdisk", new NetdiskStub());
        this.server.createContext("/upload", new UploadStub());
        this.server.createContext("/bsync", new BookmarkSyncStub());
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        final StubServer stub = new StubServer(port, new File(args.length > 1 ? args[1] : "stubs/www"));
        stub.start();
        System.out.println("stub server on http://127.0.0.1:" + stub.port());
    }

    public void start() {
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(final HttpExchange ex, final int status, final String type, final byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String typeOf(final String name) {
        final String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (n.endsWith(".css")) {
            return "text/css";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    private void serveFile(final HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/")) {
            path += "index.html";
        }
        final File file = new File(this.root, path);
        if (path.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        final byte[] data = Files.readAllBytes(file.toPath());
        final String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!typeOf(path).startsWith("text/") && !typeOf(path).startsWith("image/")) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        }
        if (range != null && range.startsWith("bytes=")) {
            final String[] ends = range.substring(6).split("-", -1);
            // Only one range of the form first-last or first- is read. HTTP also allows a suffix
            // range (bytes=-500, meaning the last 500 bytes) and lists of ranges such as
            // bytes=0-1,5-6. Here both fail in Integer.parseInt and throw NumberFormatException
            // out of the handler, so they are not served.
            final int from = Integer.parseInt(ends[0].trim());
            final int to = ends[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1].trim()), data.length - 1);
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, null, new byte[0]);
                return;
            }
            final byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, typeOf(path), part);
            return;
        }
        send(ex, 200, typeOf(path), data);
    }

    private static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void appendPairs(final StringBuilder page, final String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (final String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            page.append("<p>").append(escape(name)).append('=').append(escape(value)).append("</p>\n");
        }
    }

    private static int indexOf(final byte[] data, final byte[] part, final int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Multipart parts as "name=value" lines; a file part shows its name, file name, size and text. */
    private static void appendParts(final StringBuilder page, final byte[] body, final String boundary) {
        final byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            final int head = at + mark.length + 2;
            final int next = indexOf(body, mark, head);
            final int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            final String headers = new String(body, head, blank - head, StandardCharsets.UTF_8);
            final String value = new String(body, blank + 4, Math.max(0, next - 2 - blank - 4), StandardCharsets.UTF_8);
            final String name = field(headers, "name=\"");
            final String file = field(headers, "filename=\"");
            page.append("<p>").append(escape(name)).append('=');
            if (file != null) {
                page.append("[file ").append(escape(file)).append(", ").append(Math.max(0, next - 2 - blank - 4)).append(" bytes] ");
            }
            page.append(escape(value)).append("</p>\n");
            at = next;
        }
    }

    private static String field(final String headers, final String key) {
        final int i = headers.indexOf(key);
        return i < 0 ? null : headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
    }

    private void redirect(final HttpExchange ex) throws IOException {
        final String query = ex.getRequestURI().getRawQuery();
        String to = "/";
        int status = 302;
        for (final String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("to=")) {
                to = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
            } else if (pair.startsWith("status=")) {
                status = Integer.parseInt(pair.substring(7));
            }
        }
        readAll(ex.getRequestBody());
        ex.getResponseHeaders().set("Location", to);
        send(ex, status, null, new byte[0]);
    }

    private void echo(final HttpExchange ex) throws IOException {
        final StringBuilder page = new StringBuilder("<html><head><title>echo</title></head><body>\n");
        page.append("<p>method=").append(ex.getRequestMethod()).append("</p>\n");
        appendPairs(page, ex.getRequestURI().getRawQuery());
        final byte[] body = readAll(ex.getRequestBody());
        final String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            appendParts(page, body, type.substring(type.indexOf("boundary=") + 9));
        }
        else if (body.length > 0) {
            appendPairs(page, new String(body, StandardCharsets.ISO_8859_1));
        }
        page.append("</body></html>\n");
        send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }
}
