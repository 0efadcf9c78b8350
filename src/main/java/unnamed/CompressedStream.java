/*
 * Decodes compressed input from in and hands the bytes out one at a time through read(). read() is
 * a state machine over mode: header() parses each block header, stored bytes pass straight
 * through, and Huffman blocks are decoded symbol by symbol. Pending back-reference copies are
 * served first, from a 32 KiB ring of bytes already produced. Every compressed bit comes through
 * bit(), whose buffer header(), decode() and read() share, so they must be called in stream order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Inflates one raw deflate stream (RFC 1951): stored, fixed and dynamic Huffman blocks.
public final class CompressedStream extends InputStream {

    /**
     * Indexed by length symbol minus 257: symbol 266 gives index 9, a base of 13 plus one extra
     * bit, so a length of 13 or 14.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * The order in which a dynamic header sends the 3-bit lengths of the 19 code-length symbols.
     */
    private static final byte[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    // most bytes given out
    public int limit = Integer.MAX_VALUE;

    private InputStream in;
    /**
     * Bit buffer filled a byte at a time, lowest bit first; bitCount holds the number of unread
     * bits in it.
     */
    private int bits;
    private int bitCount;

    /**
     * Ring of the last 32768 output bytes; windowPos is the next slot and wraps by masking with
     * 32767.
     */
    private byte[] window = new byte[32768];
    private int windowPos;
    private int produced;

    // 0 block header next, 1 stored, 2 Huffman, 3 done
    private int mode;
    private boolean lastBlock;
    private int storedLeft;
    private int copyLeft;
    private int copyDist;

    // counts and symbols of the literal/length and distance codes
    private short[] litCount = new short[16];
    private short[] litSymbol = new short[288];
    private short[] distCount = new short[16];
    private short[] distSymbol = new short[30];

    public CompressedStream(final InputStream in) {
        this.in = in;
    }

    /**
     * Returns the next n bits as a number, first bit lowest. It loads only as many bytes as
     * needed, so fewer than 8 bits are ever left over. An n of 0 gives 0 and reads nothing.
     */
    private int bit(final int n) throws IOException {
        while (this.bitCount < n) {
            int b = this.in.read();
            if (b < 0) {
                throw new IOException("EOF");
            }
            this.bits |= b << this.bitCount;
            this.bitCount += 8;
        }
        int v = this.bits & ((1 << n) - 1);
        this.bits >>>= n;
        this.bitCount -= n;
        return v;
    }

    /**
     * Builds canonical tables: count[len] is the number of symbols with that code length, and
     * symbol lists the used symbols sorted by length, then by value. For symbols 0 to 3 with
     * lengths {2,1,3,3}, lengths 1, 2 and 3 get counts 1, 1 and 2, and symbol is [1,0,2,3]. Length
     * 0 marks a symbol that is left out.
     */
    private static void build(final short[] count, final short[] symbol, final byte[] lengths, final int off, final int n) {
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        short[] offs = new short[16];
        for (int i = 1; i < 15; i++) {
            offs[i + 1] = (short) (offs[i] + count[i]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbol[offs[lengths[off + i]]++] = (short) i;
            }
        }
    }

    /**
     * Reads a code one bit at a time, first bit highest, and at each length checks whether the
     * code falls among the count codes that start at first. With the tables above, bits 1 then 0
     * miss at length 1 (code 1, first 0, one code), then hit at length 2: code 2, first 2, so
     * index 1 gives symbol 0.
     */
    private int decode(final short[] count, final short[] symbol) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= this.bit(1);
            int c = count[len];
            if (code - c < first) {
                return symbol[index + (code - first)];
            }
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        throw new IOException("code");
    }

    private void header() throws IOException {
        this.lastBlock = this.bit(1) == 1;
        int type = this.bit(2);
        if (type == 0) {
            // Stored data starts on a byte boundary; since bit() leaves fewer than 8 bits,
            // clearing the buffer drops only the rest of the current byte.
            this.bits = 0;
            this.bitCount = 0;
            int len = this.bit(16);
            // The second 16 bits must be the one's complement of the length.
            if ((~this.bit(16) & 0xFFFF) != len) {
                throw new IOException("stored");
            }
            this.storedLeft = len;
            this.mode = 1;
            return;
        }
        byte[] lengths = new byte[320];
        int nlen;
        int ndist;
        if (type == 1) {
            nlen = 288;
            ndist = 30;
            for (int i = 0; i < 288; i++) {
                // Fixed lengths: 8 bits for 0-143, 9 for 144-255, 7 for 256-279 and 8 for 280-287.
                lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
            }
            for (int i = 0; i < 30; i++) {
                lengths[288 + i] = 5;
            }
        } else if (type == 2) {
            nlen = this.bit(5) + 257;
            ndist = this.bit(5) + 1;
            int ncode = this.bit(4) + 4;
            byte[] codeLengths = new byte[19];
            for (int i = 0; i < ncode; i++) {
                codeLengths[CODE_ORDER[i]] = (byte) this.bit(3);
            }
            short[] count = new short[16];
            short[] symbol = new short[19];
            build(count, symbol, codeLengths, 0, 19);
            int i = 0;
            while (i < nlen + ndist) {
                int sym = this.decode(count, symbol);
                // Symbols 0-15 are lengths themselves. 16 repeats the previous length 3-6 times,
                // and 17 and 18 write zeros 3-10 and 11-138 times.
                if (sym < 16) {
                    lengths[i++] = (byte) sym;
                    continue;
                }
                byte value = 0;
                int repeat;
                if (sym == 16) {
                    if (i == 0) {
                        throw new IOException("repeat");
                    }
                    value = lengths[i - 1];
                    repeat = 3 + this.bit(2);
                } else if (sym == 17) {
                    repeat = 3 + this.bit(3);
                } else {
                    repeat = 11 + this.bit(7);
                }
                if (i + repeat > nlen + ndist) {
                    throw new IOException("repeat");
                }
                while (repeat-- > 0) {
                    lengths[i++] = value;
                }
            }
        } else {
            throw new IOException("type");
        }
        byte[] dist = new byte[30];
        System.arraycopy(lengths, nlen, dist, 0, ndist);
        build(this.litCount, this.litSymbol, lengths, 0, nlen);
        // dist stays zero past ndist, so the distance symbols not sent get no code.
        build(this.distCount, this.distSymbol, dist, 0, 30);
        this.mode = 2;
    }

    private int put(final int b) {
        this.window[this.windowPos] = (byte) b;
        this.windowPos = (this.windowPos + 1) & 32767;
        this.produced++;
        return b & 0xFF;
    }

    public final int read() throws IOException {
        while (true) {
            if (this.produced >= this.limit) {
                return -1;
            }
            if (this.copyLeft > 0) {
                this.copyLeft--;
                // Reading at windowPos - copyDist while put() advances windowPos lets a copy
                // overlap its own output: distance 1 with length 5 repeats the last byte five
                // times.
                return this.put(this.window[(this.windowPos - this.copyDist) & 32767]);
            }
            switch (this.mode) {
            case 0:
                this.header();
                continue;
            case 1:
                if (this.storedLeft > 0) {
                    this.storedLeft--;
                    int b = this.in.read();
                    if (b < 0) {
                        throw new IOException("EOF");
                    }
                    return this.put(b);
                }
                break;
            case 2:
                int sym = this.decode(this.litCount, this.litSymbol);
                // Below 256 is a literal byte, 256 ends the block, and above 256 starts a copy.
                if (sym < 256) {
                    return this.put(sym);
                }
                if (sym > 256) {
                    sym -= 257;
                    if (sym >= 29) {
                        throw new IOException("length");
                    }
                    this.copyLeft = LENGTH_BASE[sym] + this.bit(LENGTH_EXTRA[sym]);
                    int d = this.decode(this.distCount, this.distSymbol);
                    if (d >= 30) {
                        throw new IOException("distance");
                    }
                    this.copyDist = DIST_BASE[d] + this.bit(DIST_EXTRA[d]);
                    continue;
                }
                break;
            default:
                return -1;
            }
            // end of a block
            this.mode = this.lastBlock ? 3 : 0;
        }
    }

    public final int read(final byte[] b, final int off, final int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = this.read();
            if (c < 0) {
                // Returns -1 only when no byte was read; errors from read() are thrown rather than
                // cut to a short count.
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
        }
        return n;
    }

    public final void close() throws IOException {
        // Closes the source only once; later calls do nothing.
        if (this.in != null) {
            this.in.close();
            this.in = null;
        }
    }
}
