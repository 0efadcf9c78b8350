/*
 * Serves a page's sub-requests, sorted by the code in req[0]. Image jobs go onto a
 * first-in-first-out queue that one background thread drains. Style sheets are fetched on the
 * caller's thread and handed to the renderer. Each fetched image is stored in its page's values
 * vector, its layout records get its size, and a finished page is laid out again and repainted.
 * The queue lock guards both the queue and the worker field.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The sub-requests of a page load: images ({1, entry}, fetched in the background), style sheets
 * ({2}, fetched at once and handed back to the renderer); ad slots ({4}) answer "no ad" (no ad service
 * here) and proxy hints ({3}) are refused: no setting names a proxy.
 */
public class Sink extends PageRequest {
    /**
     * Largest declared response length fetch accepts, 262144 bytes; a larger Content-Length gives
     * null before any body is read.
     */
    private static final int MAX_BYTES = 256 * 1024;
    // Object[] { String url, Integer entry, Widget page }
    private final Vector queue = new Vector();
    /**
     * The running drain thread, or null; it is set and cleared only while the queue lock is held.
     */
    private Thread worker = null;

    public Sink(final String url) {
        this.url = url;
    }

    /**
     * Only a queued image job gives true. A style sheet is fetched and delivered before the return
     * yet still gives false, as do codes 3, 4 and any other. code[1] is the image's slot index in
     * the page's values vector.
     */
    public boolean request(final Object[] req, final HtmlParser requester, final boolean flag) {
        if (req == null || req.length < 2 || !(req[0] instanceof int[])) {
            return false;
        }
        final int[] code = (int[]) req[0];
        switch (code[0]) {
        case 1:
            if (code.length > 1 && req[1] instanceof String && requester != null) {
                synchronized (this.queue) {
                    // The page is taken from the requester now, so the worker later writes into
                    // this page even after the parser moves on.
                    this.queue.addElement(new Object[] { req[1], new Integer(code[1]), requester.widget });
                }
                this.startWorker();
                return true;
            }
            return false;
        case 2: {
            // Blocking fetch on the calling thread; a failed or non-http fetch leaves the renderer
            // without this sheet.
            final byte[] css = fetch((String) req[1]);
            if (css != null && requester instanceof HtmlRenderer) {
                ((HtmlRenderer) requester).recordAttribute((String) req[1], IoUtils.bytesToString(css));
            }
            return false;
        }
        default:
            return false;
        }
    }

    /** Drops the queued requests. */
    public void clear() {
        synchronized (this.queue) {
            this.queue.removeAllElements();
        }
    }

    private void startWorker() {
        synchronized (this.queue) {
            // At most one drain thread runs. A live one picks up the job just queued, because it
            // checks the queue size under this same lock before it exits.
            if (this.worker != null) {
                return;
            }
            this.worker = new Thread() {
                public void run() {
                    Sink.this.runQueue();
                }
            };
            this.worker.start();
        }
    }

    private void runQueue() {
        while (true) {
            Object[] job;
            synchronized (this.queue) {
                if (this.queue.size() == 0) {
                    // Clearing worker under the lock that request uses means a job added after
                    // this point starts a new thread instead of sitting in the queue.
                    this.worker = null;
                    return;
                }
                job = (Object[]) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            // Fetched outside the lock, so request and clear are not held up by the network; a
            // failed fetch just drops the job.
            final byte[] bytes = fetch((String) job[0]);
            if (bytes != null) {
                attach((Widget) job[2], ((Integer) job[1]).intValue(), bytes);
            }
        }
    }

    /** Puts the image data on its entry, sizes its records and lays a finished page out again. */
    private static void attach(final Widget page, final int entry, final byte[] bytes) {
        // An entry index outside the page's values vector is ignored.
        if (page.values == null || entry < 0 || entry >= page.values.size()) {
            return;
        }
        // The raw bytes are stored even when they do not decode as an image.
        page.values.setElementAt(bytes, entry);
        final javax.microedition.lcdui.Image image = IoUtils.decodeImage(bytes, bytes.length);
        if (image == null || page.root == null || page.interpreter == null) {
            return;
        }
        final Block[] blk = { null };
        final int[] ix = { -1 };
        byte[] rec;
        // Visits each record of the kinds in the mask; blk and ix carry the search position
        // between calls, so they start as null and -1.
        while ((rec = page.interpreter.findNext(page.root, 1L << 3 | 1L << 17, blk, ix)) != null) {
            // rec[0] == 3 picks which pattern locates the entry index in the record; records with
            // flag bit 2 set keep their bounds.
            if (Block.indexOfPattern(rec, rec[0] == 3 ? Widget.emptyF : Widget.emptyM, 0) == entry
                    && (Widget.readEntryFlags(rec) & 2) == 0) {
                Block.writeBounds(rec, 5, image.getWidth(), image.getHeight());
                Widget.markEntry(rec);
            }
        }
        // Relayout happens only when state flag 16 is set and 32 is not and the root holds
        // non-default data; revision is bumped so readers see the layout changed.
        if (!IoUtils.hasFlag(page.state, 32) && IoUtils.hasFlag(page.state, 16) && page.root.data != null
                && !Widget.isDefaultBlock(page.root.data)) {
            synchronized (page) {
                page.root.layout(page.maxWidth, 1, page);
                page.revision++;
            }
        }
        try {
            // Repaint failures are ignored so the worker keeps draining the queue.
            AppConfig.current().scheduleRepaint(2);
        } catch (Exception e) {
        }
    }

    private static byte[] fetch(final String url) {
        // startsWith("http") admits both http and https; any other scheme gives null without
        // opening a connection.
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            // getLength gives -1 when the server sends no length; readAll is then passed -1 in
            // place of a size.
            final long length = connection.getLength();
            if (length > MAX_BYTES) {
                return null;
            }
            in = connection.openInputStream();
            return IoUtils.readAll(in, length > 0 ? (int) length : -1, 1024);
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            IoUtils.close(in);
            IoUtils.close(connection);
        }
    }
}
