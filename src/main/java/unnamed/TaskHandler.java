package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * The network thread of a page load or of one download. A download (TaskHandler(app, window,
 * screen, task)) fetches task.url into task.fileHandle, resuming from doneBytes, and reports to
 * the DownloadScreen. A page load (TaskHandler(loader)) runs the Loader's request and hands the
 * answer back to it.
 */
public final class TaskHandler implements Runnable {

    // upload service "x|sn|host,port,path"
    public static String config;
    public static int byteLimit = 65536;
    public static int countLimit = 60;

    // 1 = delete the file when the run ends
    public byte flags;

    // progress text
    public String status;

    private Object target;
    private DownloadScreen screen;
    private Task task;

    private boolean stopped;
    private Thread thread;
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;

    /**
     * The page-load form: task and screen stay null, so run() takes only the page path.
     */
    public TaskHandler(final Object target) {
        this.target = target;
    }

    /**
     * app and window are not kept. Since target is the task and not a Loader, run() does the
     * download only.
     */
    public TaskHandler(final AppConfig app, final PageWindow window, final DownloadScreen screen, final Task task) {
        this.screen = screen;
        this.task = task;
        this.target = task;
    }

    public final void start() {
        if (this.task != null) {
            // running from now on, before the thread gets its turn
            this.task.state = 0;
            // sessionBytes and startTime restart on every start, so they cover this run alone.
            this.task.startTime = System.currentTimeMillis();
            this.task.sessionBytes = 0L;
        }
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        // The flag is set before the streams close, so the run thread, whose blocked call fails on
        // close, sees stopped and records paused (1) rather than failed.
        this.stopped = true;
        this.release();
    }

    // false once stopped
    public final boolean isReady() {
        return !this.stopped;
    }

    public final void setStatus(final String text) {
        this.status = text;
        if (this.target instanceof Loader) {
            // AppConfig.drawStatus shows it over the load's window
            ((Loader) this.target).window.requestLightRepaint();
        }
    }

    public final void run() {
        if (this.task != null) {
            this.runDownload();
        }
        if (this.target instanceof Loader) {
            this.runPage();
        }
    }

    private void runDownload() {
        Task task = this.task;
        boolean complete = false;
        try {
            HttpConnection c = this.connection = (HttpConnection) Connector.open(task.url);
            // Flag 8 without a body falls back to GET.
            boolean post = IoUtils.hasFlag(task.flags, 8) && task.body != null;
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            if (IoUtils.isNotEmpty(task.referer)) {
                c.setRequestProperty("Referer", task.referer);
            }
            if (IoUtils.isNotEmpty(task.cookie)) {
                c.setRequestProperty("Cookie", task.cookie);
            }
            if (task.doneBytes > 0) {
                // Asks for the rest of the file: doneBytes 1000 gives "bytes=1000-".
                c.setRequestProperty("Range", "bytes=" + task.doneBytes + "-");
            }
            if (post) {
                if (IoUtils.isNotEmpty(task.contentType)) {
                    c.setRequestProperty("Content-Type", task.contentType);
                }
                OutputStream body = c.openOutputStream();
                body.write(task.body);
                body.close();
            }
            int code = c.getResponseCode();
            // 206 means the server honoured the range, so the task is marked resumable and the
            // total comes from Content-Range.
            if (code == HttpConnection.HTTP_PARTIAL) {
                task.flags = (byte) IoUtils.setFlag(task.flags, 1);
                task.totalBytes = (int) DownloadScreen.parseSize(c.getHeaderField("Content-Range"));
            } else if (code == HttpConnection.HTTP_OK) {
                // no resume: start over
                task.doneBytes = 0;
                // A server that gives no length (-1) or 0 leaves totalBytes at -1, and any clean
                // end then counts as done.
                long length = c.getLength();
                task.totalBytes = length > 0L ? (int) length : -1;
            } else {
                // Other codes end the run; the state set after the try becomes 3, or 1 if stopped.
                throw new IOException("HTTP " + code);
            }
            this.input = openResponse(c, new int[1]);
            // After a 200, doneBytes is 0 here, so the file is written again from its start.
            this.output = task.fileHandle.openOutput((long) task.doneBytes);
            this.screen.transfer(this.input, this.output, task, this);
            // A transfer that ended because of stop() does not count as complete.
            complete = this.isReady();
        } catch (Throwable e) {
        } finally {
            this.release();
        }
        // Any Throwable in the try ends up here with complete false. The state is the only report:
        // stopped gives paused, a full or length-less transfer gives done (2), anything else gives
        // failed. For example, 500 of 1000 bytes and a closed stream gives 3.
        if (this.stopped) {
            this.screen.setTaskState(task, (byte) 1);
        } else if (complete && (task.totalBytes <= 0 || task.doneBytes >= task.totalBytes)) {
            this.screen.setTaskState(task, (byte) 2);
        } else {
            this.screen.setTaskState(task, (byte) 3);
        }
        this.screen.onTaskEvent(task);
        // the list as the run left it (state, bytes on disk): a restart resumes from here
        DownloadScreen.saveTasks(DownloadScreen.tasks, true);
    }

    /**
     * Synchronized because stop() on the UI thread and the run's finally can call it at once. Each
     * field is nulled right after its close.
     */
    private synchronized void release() {
        IoUtils.close(this.output);
        this.output = null;
        IoUtils.close(this.input);
        this.input = null;
        IoUtils.close(this.connection);
        this.connection = null;
    }

    // releases what the task's handler still holds
    public static void finish(final Task task) {
        // Only a local task's owner can be a TaskHandler; the Object[] of a netdisk task is
        // skipped.
        if (task != null && task.owner instanceof TaskHandler) {
            ((TaskHandler) task.owner).release();
        }
    }

    public static HttpConnection openConnection(final String scheme, final String host, final String path) throws IOException {
        return (HttpConnection) Connector.open(scheme + host + path);
    }

    // the body, inflated when the server sent gzip; info[0] = the length the server gave
    public static InputBuffer openResponse(final HttpConnection connection, final int[] info) throws IOException {
        // This is the length of the bytes as sent, compressed when gzip, and -1 when the server
        // gives none.
        info[0] = (int) connection.getLength();
        InputStream in = connection.openInputStream();
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().indexOf("gzip") != -1) {
            // gzip header: magic, method, flags, time, xfl, os, then the optional parts
            byte[] head = new byte[10];
            for (int i = 0; i < 10; i++) {
                head[i] = (byte) in.read();
            }
            // The flag bits of byte 3 (RFC 1952): 4 extra field, 8 name, 16 comment, 2 header CRC.
            // They must be skipped in this order, which is their order in the stream.
            if ((head[3] & 4) != 0) {
                // The extra length is little-endian: bytes 05 00 give 5.
                int n = in.read() | in.read() << 8;
                while (n-- > 0) {
                    in.read();
                }
            }
            if ((head[3] & 8) != 0) {
                // Skips up to the zero terminator. A read of -1 at end of stream also stops the
                // loop.
                while (in.read() > 0) {
                }
            }
            if ((head[3] & 16) != 0) {
                while (in.read() > 0) {
                }
            }
            if ((head[3] & 2) != 0) {
                in.read();
                in.read();
            }
            // The stream now sits at the start of the compressed data.
            return new InputBuffer(new CompressedStream(in));
        }
        return new InputBuffer(in);
    }

    // the page-load path: the Loader's request (redirects followed, a POST turns into a GET after
    // 301-303), then the answer handed back to the Loader
    private void runPage() {
        Loader load = (Loader) this.target;
        String url = load.url;
        boolean post = load.post;
        try {
            // the form's files first, in chunks to the upload server, then the form
            if (post && load.uploader != null && load.uploader.isUploading()) {
                // The upload runs before the form and on this thread, so stop() during it also
                // cuts off the page request.
                load.uploader.runUpload(this, load.form);
            }
            for (int hops = 0; ; hops++) {
                HttpConnection c = this.connection = (HttpConnection) Connector.open(url);
                c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
                if (IoUtils.isNotEmpty(load.referer)) {
                    c.setRequestProperty("Referer", load.referer);
                }
                if (post) {
                    c.setRequestProperty("Content-Type", load.contentType());
                    // The body stream is kept in the field so stop() can close it mid-write, and
                    // it is cleared once closed.
                    OutputStream body = this.output = c.openOutputStream();
                    load.writeBody(body, this);
                    body.close();
                    this.output = null;
                }
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                // At most five redirects are followed (hops 0-4). A sixth 3xx is below 400, so it
                // reaches the Loader as the answer.
                if (code >= 300 && code < 400 && location != null && hops < 5) {
                    // Location is resolved against the current URL, so relative targets work.
                    url = UrlParser.resolve(url, location);
                    // 301, 302 and 303 turn a POST into a GET. Codes above 303, such as 307, keep
                    // the POST and write the body again on the next hop.
                    post = post && code > 303;
                    // Each hop opens a new connection, so the old one is released first.
                    this.release();
                    continue;
                }
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                // A stopped handler hands nothing to the Loader; done() still runs in finally.
                if (this.isReady()) {
                    load.receive(this, c, url);
                }
                break;
            }
        } catch (Throwable e) {
            // A stop is not reported as a failure.
            if (this.isReady()) {
                load.fail();
            }
        } finally {
            this.release();
            // done() always comes last, after the connection is released.
            load.done(this);
        }
    }

    // a sink request {int[]{3}, {url, urls}}: the ExtraProxy of a page
    public static Object[] buildProxy(final String[] args) {
        return new Object[]{new int[]{3}, args};
    }
}
