package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Writes its data as a raw deflate stream (RFC 1951) of stored blocks: each chunk is
 * {byte 0 (1 = last), u16le length, u16le ~length, bytes}; finish() writes the rest as the last
 * chunk. CompressedStream reads it back.
 */
public final class ChunkedOutputStream extends OutputStream {

    private OutputStream out;
    /**
     * 4096 keeps every chunk length within the u16 fields; e.g. 4096 is written 0x00 0x10 and its
     * complement 0xFF 0xEF.
     */
    private byte[] chunk = new byte[4096];
    private int count;
    private boolean finished;

    public ChunkedOutputStream(final OutputStream out) {
        this.out = out;
    }

    public final void write(final int b) throws IOException {
        // A full chunk goes out only when another byte arrives, so finish() always has a chunk to
        // mark last; with nothing buffered that chunk is an empty block.
        if (this.count == this.chunk.length) {
            this.writeChunk(false);
        }
        this.chunk[this.count++] = (byte) b;
    }

    public final void write(final byte[] b, final int off, final int len) throws IOException {
        for (int i = 0; i < len; i++) {
            this.write(b[off + i]);
        }
    }

    private void writeChunk(final boolean last) throws IOException {
        // Bit 0 is the final-block flag and the zero type bits mean stored; the rest of the byte
        // pads to the byte boundary.
        this.out.write(last ? 1 : 0);
        this.out.write(this.count & 0xFF);
        this.out.write(this.count >> 8 & 0xFF);
        this.out.write(~this.count & 0xFF);
        this.out.write(~this.count >> 8 & 0xFF);
        this.out.write(this.chunk, 0, this.count);
        this.count = 0;
    }

    // ends the stream with the last chunk; the underlying stream stays open
    public final void finish() throws IOException {
        if (!this.finished) {
            this.finished = true;
            this.writeChunk(true);
            this.out.flush();
        }
    }

    public final void flush() throws IOException {
        this.out.flush();
    }

    public final void close() throws IOException {
        // out is nulled once closed, so a second close() does nothing.
        if (this.out != null) {
            this.finish();
            OutputStream s = this.out;
            this.out = null;
            s.close();
        }
    }
}
