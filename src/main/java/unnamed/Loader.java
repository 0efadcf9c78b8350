package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/*
 * One page load: its request (GET, or a form's POST, urlencoded or multipart), where the answer
 * goes (a window, and the page to fill for mode 3), and the settings HtmlRenderer reads (flags
 * 1 = keep the sink's queue, the image setting, values sent by the page). A TaskHandler runs the
 * exchange on its own thread and hands the answer back: HTML is rendered and shown, anything else
 * goes to the download manager's save dialog.
 */
public class Loader {
    // the load running in each window: a new one stops it
    static final Hashtable running = new Hashtable();

    public int flags = 0;
    public int imageMode = 1;
    public final Hashtable settings = new Hashtable();

    public String url;
    public String referer;
    public boolean post = false;
    // 0 urlencoded, 1 multipart
    public int enctype = 0;
    public String charset = "UTF-8";
    public String[] keys;
    public String[] values;
    // the page the form is on (photos of multipart uploads)
    public Widget form;
    // the form's upload screen (proxy pages): its files go ahead in chunks
    public DownloadScreen uploader;
    public PageWindow window;
    // 1 a new page in the window, 3 fill `page`
    public int mode = 1;
    public Widget page;
    // the answer takes the place of the page shown (meta refresh)
    public boolean replace = false;

    private AppConfig app;
    private boolean shown = false;

    public Loader() {
    }

    /** A setting sent by the page (<ucf type value>). */
    public void setValue(final String key, final String value) {
        if (key != null) {
            this.settings.put(key, value == null ? "" : value);
        }
    }

    /**
     * Loads a URL, or a form request {url, method, enctype, charset, referer, flags, form index, keys,
     * values, headers, body, extra} for a target {window, mode, page} (RequestBuilder), in the
     * target's window, else in the browser window in front, else in a new window.
     */
    public static void open(final AppConfig app, final String url, final Object[] request, final Object[] target) {
        final Loader load = new Loader();
        load.app = app;
        load.url = url;
        if (request != null) {
            load.url = (String) request[0];
            // Any method value other than 1 means GET.
            load.post = ((Integer) request[1]).intValue() == 1;
            // Any enctype other than 1 falls back to urlencoded.
            load.enctype = ((Integer) request[2]).intValue() == 1 ? 1 : 0;
            if (IoUtils.isNotEmpty((String) request[3])) {
                load.charset = (String) request[3];
            }
            load.referer = (String) request[4];
            load.keys = (String[]) request[7];
            load.values = (String[]) request[8];
            load.uploader = (DownloadScreen) request[11];
            // Runs only with an upload screen and values; keys[i] is read alongside values[i], so
            // both arrays are taken to be the same length.
            for (int i = 0; load.uploader != null && load.values != null && i < load.values.length; i++) {
                final String v = load.values[i];
                // a file field (as writeMultipart tells them) carries the name of its chunked upload
                if (v != null && (v.startsWith("/") && !v.endsWith("/") || v.startsWith("photo://UC_Photo_"))
                        && ((Widget) target[2]).interpreter.isFile(load.keys[i], v)) {
                    // The body then carries the name of the queued upload, not the local path.
                    load.values[i] = load.uploader.queueUpload(v);
                }
            }
        }
        if (target != null) {
            load.window = (PageWindow) target[0];
            load.mode = ((Integer) target[1]).intValue();
            if (load.mode == 3) {
                load.page = (Widget) target[2];
            } else {
                load.form = (Widget) target[2];
            }
        }
        // A window with a host is reused only to fill a page (mode 3); otherwise the front window
        // is taken if it has no host, else a new one.
        if (load.window == null || load.window.host != null && load.mode != 3) {
            final PageWindow front = app.getWindow();
            load.window = front != null && front.host == null ? front : app.createPage((byte) 1);
        }
        load.start();
    }

    /** Loads a URL in place of the page shown in the window. */
    static void reload(final AppConfig app, final PageWindow window, final String url) {
        final Loader load = new Loader();
        load.app = app;
        load.url = url;
        load.window = window;
        load.replace = true;
        load.start();
    }

    private void start() {
        final TaskHandler handler = new TaskHandler(this);
        synchronized (running) {
            // One load per window: the handler it replaces is stopped under the same lock that
            // done() checks.
            final TaskHandler old = (TaskHandler) running.put(this.window, handler);
            if (old != null) {
                old.stop();
            }
        }
        // Cleared in done(), and only by the handler still registered for the window.
        this.window.setBusy(true);
        handler.start();
    }

    /** The request body's Content-Type. */
    final String contentType() {
        return this.enctype == 1 ? "multipart/form-data; boundary=FlPm4LpSXsE"
                : "application/x-www-form-urlencoded";
    }

    /** Writes the form's fields as the request body. */
    final void writeBody(final OutputStream out, final TaskHandler handler) throws IOException {
        // No keys means an empty body, even for a POST.
        if (this.keys == null) {
            return;
        }
        if (this.enctype == 1) {
            HtmlRenderer.writeMultipart(this.keys, this.values, this.charset, out, this.form, handler);
            return;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.keys.length; i++) {
            // Fields with an empty name are dropped and null values become empty, e.g. keys
            // {"a","","b"} and values {"1","x",null} give "a=1&b=".
            if (IoUtils.isEmpty(this.keys[i])) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(UrlParser.encode(this.keys[i])).append('=')
                    .append(UrlParser.encode(this.values[i] == null ? "" : this.values[i]));
        }
        out.write(IoUtils.toBytes(sb.toString()));
    }

    /** The answer of the last request (redirects followed), at `url`. */
    final void receive(final TaskHandler handler, final HttpConnection c, final String url) throws IOException {
        final String[] type = IoUtils.splitContentType(c.getType());
        // No Content-Type is taken as HTML; the type is compared in lower case.
        final String mime = type[0] == null ? "text/html" : type[0].toLowerCase();
        if (!mime.equals("text/html") && !mime.equals("application/xhtml+xml")) {
            this.download(c, url);
            return;
        }
        // Only mode 3 with a page reuses it; every other load renders into a fresh page.
        final Widget page = this.mode == 3 && this.page != null ? this.page : RequestBuilder.createPage(0);
        page.setUrl(url);
        // the page's request, as a saved page reads it back ([0] URL, [9] counter): refresh (14) needs it
        page.attributes = new Object[12];
        page.attributes[0] = url;
        page.attributes[9] = new int[1];
        final Sink sink = new Sink(url);
        final HtmlRenderer renderer = new HtmlRenderer(page, handler, this, sink);
        final InputStream in = TaskHandler.openResponse(c, new int[1]);
        // A charset named in the header that the platform lacks is ignored, and the renderer's
        // current encoding stays.
        if (type[1] != null) {
            try {
                renderer.encoder.setEncoding(in, type[1]);
            } catch (UnsupportedEncodingException e) {
            }
        }
        renderer.parseStream(in, url);
        page.endLayout();
        // A load stopped by a newer one drops its result here, so it never replaces what the newer
        // load shows.
        if (!handler.isReady()) {
            sink.clear();
            return;
        }
        // Shown before the refresh is scheduled, because the timer compares against the page
        // selected at that time.
        this.show(page);
        this.refreshLater(renderer.selectOptions, page);
        renderer.reset();
    }

    private void show(final Widget page) {
        this.shown = true;
        if (this.replace) {
            this.window.setMenuSelection(page);
        } else {
            this.window.showWidget(page);
        }
        this.app.refreshScreen();
    }

    /** Meta refresh ("refresh|N;URL"): loads URL after N seconds if the page is still shown. */
    private void refreshLater(final Vector entries, final Widget page) {
        for (int i = 0; entries != null && i < entries.size(); i++) {
            final String entry = (String) entries.elementAt(i);
            // The ';' is searched for after the '|', e.g. "Refresh|5;/next" reloads "/next" after
            // 5000 ms; the name matches in any case.
            final int bar = entry.indexOf('|');
            final int semi = entry.indexOf(';', bar + 1);
            if (bar == -1 || semi == -1 || !entry.substring(0, bar).toLowerCase().equals("refresh")) {
                continue;
            }
            final String target = entry.substring(semi + 1);
            final PageWindow window = this.window;
            final AppConfig app = this.app;
            new Timer().schedule(new TimerTask() {
                public void run() {
                    // Checks identity: once another page is shown, the timer does nothing.
                    if (window.getSelectedResolved() == page) {
                        Loader.reload(app, window, target);
                    }
                }
            }, IoUtils.parseInt(entry.substring(bar + 1, semi).trim()) * 1000L);
            // Only the first refresh entry is scheduled.
            return;
        }
    }

    /** Content that is not a page: offered to the download manager. */
    private void download(final HttpConnection c, final String url) throws IOException {
        // Without a Content-Disposition name, "/dir/a.zip?x=1" gives "a.zip".
        String name = DownloadScreen.parseFileName(c.getHeaderField("Content-Disposition"));
        if (IoUtils.isEmpty(name)) {
            // the last part of the path
            name = UrlParser.parseUrl(url)[1];
            final int cut = name.indexOf('?');
            name = cut == -1 ? name : name.substring(0, cut);
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        final String[] request = { url, this.referer, null, name, null, this.post ? "post" : null, null, null };
        // Only urlencoded POST bodies are passed on with the download; the handler is not needed
        // for them.
        if (this.post && this.enctype == 0) {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            this.writeBody(body, null);
            request[6] = IoUtils.bytesToString(body.toByteArray());
            request[7] = "Content-Type: " + this.contentType();
        }
        // the download manager's save dialog (ext:dwsave) queues it
        this.app.showUrl(AppConfig.buildUrl("ext:add_dl/", request));
    }

    /** The load could not be made or read. */
    final void fail() {
        this.app.showFailure();
    }

    /** The load's thread ends. */
    final void done(final TaskHandler handler) {
        synchronized (running) {
            // Identity check, so a stopped load ending late leaves the newer load's busy state
            // alone.
            if (running.get(this.window) != handler) {
                // a newer load has the window
                return;
            }
            running.remove(this.window);
        }
        this.window.setBusy(false);
        // a window opened for a load that showed nothing goes again
        if (!this.shown && this.window.getSelectedResolved() == null) {
            this.window.dispose();
        }
        this.app.refreshScreen();
    }
}
