/*
 * Stand-in for the bookmark sync server (Bookmark-Sync-Url, the bookmarks' sync action u:bsc), which can't be had
 * here. Served under /bsync, it keeps one list while it runs, at first empty:
 * - POST /bsync: the body is a phone's list as UTF-8 text (FavorPage.exportItems): rows id|parentId|title|url|direct,
 *   each ended by '`', an empty parent for the root, the first row a header. Each row is added to the list: a folder
 *   (no url) is matched by its title under the same parent, a bookmark by its url under the same parent; what is new
 *   gets a new id. A row whose parent is not in the request is left out. The answer is the whole list in the same
 *   format, cut into pieces as exportItems cuts them (a piece ends after the row that takes it past 10240 chars),
 *   each piece raw deflate in Base64 on a line of its own.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class BookmarkSyncStub implements HttpHandler
{
    private static final String HEADER = "id|父id|名称|url|直连标示`";

    /** The list: rows {id, parentId ("" = root), title, url ("" = folder), direct ("1" or "")}, in arrival order. */
    private final List<String[]> rows = new ArrayList<>();
    private int nextId = 1;

    public void handle(final HttpExchange ex) throws IOException {
        final String text = new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        final StringBuilder answer = new StringBuilder();
        synchronized (this) {
            this.add(text.split("`"));
            final StringBuilder piece = new StringBuilder(HEADER);
            for (final String[] row : this.rows) {
                piece.append(String.join("|", row)).append('`');
                if (piece.length() > 10240) {
                    answer.append(pack(piece)).append('\n');
                    piece.setLength(0);
                }
            }
            if (piece.length() > 0) {
                answer.append(pack(piece)).append('\n');
            }
        }
        StubServer.send(ex, 200, "text/plain", answer.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Adds the sent rows, each once its parent is placed; the header and rows without a numeric id are skipped. */
    private void add(final String[] sent) {
        final Map<String, String> ids = new HashMap<>();
        ids.put("", "");
        final List<String[]> waiting = new ArrayList<>();
        for (final String line : sent) {
            final String[] f = Arrays.copyOf(line.split("\\|", -1), 5);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i] == null ? "" : f[i];
            }
            if (f[0].matches("\\d+")) {
                waiting.add(f);
            }
        }
        for (boolean placed = true; placed; ) {
            placed = false;
            for (final Iterator<String[]> it = waiting.iterator(); it.hasNext(); ) {
                final String[] f = it.next();
                final String parent = ids.get(f[1]);
                if (parent != null) {
                    ids.put(f[0], this.place(parent, f));
                    it.remove();
                    placed = true;
                }
            }
        }
    }

    /** The id here of sent row f under parent: a matching row's, or a new row's. */
    private String place(final String parent, final String[] f) {
        final boolean folder = f[3].isEmpty();
        for (final String[] row : this.rows) {
            if (row[1].equals(parent) && row[3].isEmpty() == folder && (folder ? row[2].equals(f[2]) : row[3].equals(f[3]))) {
                return row[0];
            }
        }
        final String[] row = {String.valueOf(this.nextId++), parent, f[2], f[3], "1".equals(f[4]) ? "1" : ""};
        this.rows.add(row);
        return row[0];
    }

    /** One answer piece: UTF-8, raw deflate, Base64. */
    private static String pack(final CharSequence text) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        z.write(text.toString().getBytes(StandardCharsets.UTF_8));
        z.close();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
