/*
 * Wraps an input stream with a 2048-byte buffer: each read goes through fill, which refills the
 * buffer once it is spent, and after close every read reports end of stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Buffered response body stream.
public final class InputBuffer extends InputStream {

    private InputStream in;
    private byte[] buffer = new byte[2048];
    private int pos;
    private int count;

    public InputBuffer(final InputStream in) {
        this.in = in;
    }

    /**
     * True when unread bytes remain, refilling first if needed; a null stream (after close) or a
     * read of 0 or -1 bytes gives false.
     */
    private boolean fill() throws IOException {
        if (this.pos < this.count) {
            return true;
        }
        if (this.in == null) {
            return false;
        }
        int n = this.in.read(this.buffer, 0, this.buffer.length);
        this.pos = 0;
        this.count = n < 0 ? 0 : n;
        return n > 0;
    }

    public final int read() throws IOException {
        if (!this.fill()) {
            return -1;
        }
        return this.buffer[this.pos++] & 0xFF;
    }

    /**
     * Returns only what is buffered, at most len, refilling once when empty; it doesn't loop to
     * fill all of len.
     */
    public final int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!this.fill()) {
            return -1;
        }
        int n = Math.min(len, this.count - this.pos);
        System.arraycopy(this.buffer, this.pos, b, off, n);
        this.pos += n;
        return n;
    }

    // skips the whole count while bytes remain
    public final long skip(final long n) throws IOException {
        long done = 0L;
        while (done < n && this.fill()) {
            int step = (int) Math.min(n - done, (long) (this.count - this.pos));
            this.pos += step;
            done += step;
        }
        return done;
    }

    public final void close() throws IOException {
        InputStream s = this.in;
        // The stream is dropped before it is closed, so reads after close report -1 even if close
        // throws.
        this.in = null;
        this.pos = this.count = 0;
        if (s != null) {
            s.close();
        }
    }
}
