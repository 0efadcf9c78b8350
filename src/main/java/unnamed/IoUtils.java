package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: bits, strings, UTF-8, fonts, byte records, streams, Base64 and the frame of
 * Codec-wrapped answers.
 *
 * Font ids: bits 0-1 are the size (0 small, 1 medium, 2 large), bits 2-4 are the lcdui style bits
 * shifted left by 2 (4 bold, 8 italic, 16 underlined). The face is always the system face. So 1 is
 * the medium plain font, 5 medium bold, 2 large plain.
 */
public final class IoUtils {

    /**
     * Indexed by bits 0-1 of a font id.
     */
    private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    private static final char[] BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    // ---- bits

    public static boolean hasFlag(final int value, final int mask) {
        return (value & mask) != 0;
    }

    public static int setFlag(final int value, final int mask) {
        return value | mask;
    }

    public static int clearFlag(final int value, final int mask) {
        return value & ~mask;
    }

    public static boolean isSet(final int value) {
        return value != 0;
    }

    // ---- strings

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    /**
     * The text itself, or "" for null, ready for writeUTF and required string fields.
     */
    public static String encodeText(final String s) {
        return s == null ? "" : s;
    }

    public static boolean sameText(final String a, final String b) {
        // null never matches, not even another null.
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    public static int indexOfFrom(final String s, final String sub, final int from) {
        if (s == null || sub == null) {
            return -1;
        }
        return s.indexOf(sub, from);
    }

    public static boolean contains(final String s, final String sub) {
        return indexOfFrom(s, sub, 0) != -1;
    }

    /**
     * True when the point (px, py) lies in the rectangle.
     */
    public static boolean contains(final int px, final int py, final int x, final int y, final int w, final int h) {
        // Right and bottom edges are outside: a point at x + w is not contained.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean intersects(final int x1, final int y1, final int w1, final int h1,
            final int x2, final int y2, final int w2, final int h2) {
        // Rectangles that only touch along an edge do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Cuts s at every sep. Empty fields are kept, also the one after a trailing separator.
     */
    public static String[] split(final String s, final String sep) {
        if (s == null) {
            return new String[0];
        }
        // An empty separator must not reach the loop: indexOf("") matches at start every time and
        // start would never advance.
        if (isEmpty(sep)) {
            return new String[] { s };
        }
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            // Skips the whole separator. split("a,,b,", ",") gives {"a", "", "b", ""}.
            start = pos + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * "text/html; charset=GBK" gives {"text/html", "gbk"}. The charset is null when absent.
     */
    public static String[] splitContentType(final String s) {
        String[] result = new String[2];
        if (s == null) {
            return result;
        }
        int semi = s.indexOf(';');
        // The main type is trimmed but keeps its case.
        result[0] = (semi == -1 ? s : s.substring(0, semi)).trim();
        // The key is found case-insensitively, and its position is used on the original text, so
        // the value keeps its own spelling until it is lowercased below.
        int pos = s.toLowerCase().indexOf("charset=");
        if (pos != -1) {
            String cs = s.substring(pos + 8);
            int end = cs.indexOf(';');
            if (end != -1) {
                cs = cs.substring(0, end);
            }
            cs = cs.trim();
            // A leading quote is taken to have a closing partner, and the last char is dropped
            // with it. charset="utf-8" gives utf-8. A lone quote char is kept.
            if (cs.length() > 1 && (cs.charAt(0) == '"' || cs.charAt(0) == '\'')) {
                cs = cs.substring(1, cs.length() - 1);
            }
            if (cs.length() > 0) {
                result[1] = cs.toLowerCase();
            }
        }
        return result;
    }

    public static String appendLabel(final String a, final String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String combine(final String a, final String b, final String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String join(final String a, final String b, final String c, final String d) {
        return new StringBuffer().append(a).append(b).append(c).append(d).toString();
    }

    public static String joinAll(final String a, final String b, final String c, final String d, final String e,
            final String f) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).append(f).toString();
    }

    public static byte[] concat(final byte[] a, final byte[] b) {
        int la = a == null ? 0 : a.length;
        int lb = b == null ? 0 : b.length;
        byte[] result = new byte[la + lb];
        if (la > 0) {
            System.arraycopy(a, 0, result, 0, la);
        }
        if (lb > 0) {
            System.arraycopy(b, 0, result, la, lb);
        }
        return result;
    }

    /**
     * Decimal value, 0 for null or bad text.
     */
    public static int parseInt(final String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Short size text: "512B", "30KB", "1.5MB".
     */
    public static String formatSize(final long size) {
        if (size < 1024L) {
            return new StringBuffer().append(size).append("B").toString();
        }
        if (size < 1048576L) {
            // Truncates as well: 1536 bytes gives "1KB".
            return new StringBuffer().append(size / 1024L).append("KB").toString();
        }
        // Truncates to tenths: 1572864 bytes gives 15 tenths, shown as "1.5MB".
        long tenths = size * 10L / 1048576L;
        return new StringBuffer().append(tenths / 10L).append('.').append(tenths % 10L).append("MB").toString();
    }

    /**
     * Date and time of a time in milliseconds: style 0 "yyyy-MM-dd", 1 "HH:mm", any other (-1 as
     * the default) "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(final int style, final long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer();
        if (style != 1) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            // Calendar months count from 0.
            pad2(sb, c.get(Calendar.MONTH) + 1);
            sb.append('-');
            pad2(sb, c.get(Calendar.DAY_OF_MONTH));
        }
        if (style != 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            pad2(sb, c.get(Calendar.HOUR_OF_DAY));
            sb.append(':');
            pad2(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    private static void pad2(final StringBuffer sb, final int v) {
        if (v < 10) {
            sb.append('0');
        }
        sb.append(v);
    }

    /**
     * {days, hours 0-23, minutes 0-59, seconds 0-59}; [0] is -1 for a negative count.
     */
    public static int[] splitTime(final int seconds) {
        if (seconds < 0) {
            return new int[] { -1, 0, 0, 0 };
        }
        // 90061 seconds gives {1, 1, 1, 1}: 86400 + 3600 + 60 + 1.
        return new int[] { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
    }

    /**
     * System.getProperty, or null when absent or refused.
     */
    public static String getProperty(final String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            // Throwable is caught so that a missing or refused property reads as absent instead of
            // failing the caller.
            return null;
        }
    }

    // ---- UTF-8

    public static byte[] toBytes(final String s) {
        if (s == null) {
            return null;
        }
        return toBytes(s.toCharArray(), s.length());
    }

    /**
     * The char[] form (a char[] argument, declared Object so that the literal toBytes(null) still
     * picks the String form).
     */
    public static byte[] toBytes(final Object chars) {
        if (chars == null) {
            return null;
        }
        // Any argument other than null or char[] fails with ClassCastException.
        char[] c = (char[]) chars;
        return toBytes(c, c.length);
    }

    private static byte[] toBytes(final char[] c, final int len) {
        // The capacity is only a hint. Chars above 0x7F take 2 to 4 bytes each and the stream
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
        for (int i = 0; i < len; i++) {
            int ch = c[i];
            // A high surrogate followed by a low one is merged into one code point and the low
            // half is consumed, e.g. D83D DE00 gives 0x10000 + (0x3D << 10) + 0x200 = 0x1F600,
            // written as 4 bytes. A lone surrogate is written as an ordinary 3-byte char.
            if (ch >= 0xD800 && ch <= 0xDBFF && i + 1 < len && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
                ch = 0x10000 + ((ch - 0xD800) << 10) + (c[++i] - 0xDC00);
            }
            if (ch < 0x80) {
                out.write(ch);
            } else if (ch < 0x800) {
                out.write(0xC0 | ch >> 6);
                out.write(0x80 | ch & 0x3F);
            } else if (ch < 0x10000) {
                out.write(0xE0 | ch >> 12);
                out.write(0x80 | ch >> 6 & 0x3F);
                out.write(0x80 | ch & 0x3F);
            } else {
                out.write(0xF0 | ch >> 18);
                out.write(0x80 | ch >> 12 & 0x3F);
                out.write(0x80 | ch >> 6 & 0x3F);
                out.write(0x80 | ch & 0x3F);
            }
        }
        return out.toByteArray();
    }

    /**
     * UTF-8 text of the bytes; "" for null (Widget turns it into chars at once).
     */
    public static String bytesToString(final byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(b.length);
        appendUtf8(b, 0, b.length, sb);
        return sb.toString();
    }

    /**
     * Decodes len UTF-8 bytes from off and appends the chars. A broken sequence gives '?'.
     */
    public static void appendUtf8(final byte[] b, final int off, final int len, final StringBuffer sb) {
        int end = off + len;
        int i = off;
        while (i < end) {
            // Masked so that bytes from 0x80 up compare as unsigned.
            int c = b[i++] & 0xFF;
            int need;
            int cp;
            if (c < 0x80) {
                sb.append((char) c);
                continue;
            } else if ((c & 0xE0) == 0xC0) {
                // The lead byte's marker bits are masked off and its low bits start the code
                // point, which is then built from 6 bits per continuation byte.
                need = 1;
                cp = c & 0x1F;
            } else if ((c & 0xF0) == 0xE0) {
                need = 2;
                cp = c & 0x0F;
            } else if ((c & 0xF8) == 0xF0) {
                need = 3;
                cp = c & 0x07;
            } else {
                sb.append('?');
                continue;
            }
            // A short or broken sequence consumes only the lead byte, so the continuation bytes
            // after it are read again as leads and each gives its own '?'.
            boolean ok = i + need <= end;
            for (int k = 0; ok && k < need; k++) {
                int n = b[i + k] & 0xFF;
                if ((n & 0xC0) != 0x80) {
                    ok = false;
                } else {
                    cp = cp << 6 | n & 0x3F;
                }
            }
            if (!ok) {
                sb.append('?');
                continue;
            }
            i += need;
            // Code points from 4-byte sequences do not fit one Java char and are split back into a
            // high and low surrogate.
            if (cp >= 0x10000) {
                cp -= 0x10000;
                sb.append((char) (0xD800 + (cp >> 10)));
                sb.append((char) (0xDC00 + (cp & 0x3FF)));
            } else {
                sb.append((char) cp);
            }
        }
    }

    /**
     * The text in the given charset; UTF-8 when the charset is null or not supported.
     */
    public static byte[] toBytesWithCharset(final String s, final String charset) {
        if (s != null && charset != null) {
            try {
                // getBytes throws UnsupportedEncodingException for an unknown charset name, and
                // the UTF-8 fallback then takes over.
                return s.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return toBytes(s);
    }

    // ---- fonts

    public static Font getFont(final int font) {
        int size = font & 3;
        // Size 3 has no size of its own and is clamped to large. Bits 2-4 go to lcdui unchanged as
        // the style.
        return Font.getFont(Font.FACE_SYSTEM, font >> 2 & 7, FONT_SIZES[size > 2 ? 2 : size]);
    }

    /**
     * The id of an lcdui Font (its face is not kept).
     */
    public static int fontId(final Font font) {
        int size = font.getSize();
        int index = size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 2 : 1;
        // Masks style to bold, italic and underlined, so getFont(fontId(f)) gives the same size
        // and style in the system face.
        return index | (font.getStyle() & 7) << 2;
    }

    /**
     * The default font id: medium, plain.
     */
    public static byte defaultMode() {
        return (byte) 1;
    }

    public static int fontHeight(final int font) {
        return getFont(font).getHeight();
    }

    public static int stringWidth(final int font, final String s) {
        if (s == null) {
            return 0;
        }
        return getFont(font).stringWidth(s);
    }

    /**
     * Width of one character cell (a digit, as shown in the key boxes).
     */
    public static int charWidth(final int font) {
        return getFont(font).charWidth('0');
    }

    public static int charWidth(final int font, final char c) {
        return getFont(font).charWidth(c);
    }

    /**
     * Colour of glyphs drawn over the dark key boxes: white.
     */
    public static int fontColor(final int font) {
        return 0xFFFFFF;
    }

    // ---- byte records (big-endian)

    public static void writeShort(final byte[] b, final int pos, final short v) {
        b[pos] = (byte) (v >> 8);
        b[pos + 1] = (byte) v;
    }

    public static int readShort(final byte[] b, final int pos) {
        // The cast sign-extends, so 0xFF 0xFE reads as -2 and lengths above 32767 written by
        // copyInto come back negative.
        return (short) ((b[pos] & 0xFF) << 8 | b[pos + 1] & 0xFF);
    }

    public static void writeInt(final byte[] b, final int pos, final int v) {
        b[pos] = (byte) (v >> 24);
        b[pos + 1] = (byte) (v >> 16);
        b[pos + 2] = (byte) (v >> 8);
        b[pos + 3] = (byte) v;
    }

    public static int readInt(final byte[] b, final int pos) {
        return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | b[pos + 3] & 0xFF;
    }

    /**
     * Writes a 2-byte length and then the bytes (length 0 for null) at pos.
     */
    public static void copyInto(final byte[] dst, final int pos, final byte[] src) {
        int len = src == null ? 0 : src.length;
        // dst needs room for pos + 2 + len bytes. The length is cut to 16 bits.
        writeShort(dst, pos, (short) len);
        if (len > 0) {
            System.arraycopy(src, 0, dst, pos + 2, len);
        }
    }

    public static boolean bytesEqual(final byte[] a, final byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean arraysEqual(final int[] a, final int[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    // ---- streams

    /**
     * n > 0: exactly n bytes; n == 0: null; n < 0: everything up to the end. chunk is the buffer
     * size for the last case.
     */
    public static byte[] readAll(final InputStream in, final int n, final int chunk) throws IOException {
        // A count of zero gives null, not an empty array.
        if (n == 0) {
            return null;
        }
        if (n > 0) {
            byte[] b = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(b, off, n - off);
                // End of stream before n bytes is an IOException with no message, never a short
                // array.
                if (r < 0) {
                    throw new IOException();
                }
                off += r;
            }
            return b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A chunk of zero or less falls back to 1024 bytes.
        byte[] buf = new byte[chunk > 0 ? chunk : 1024];
        int r;
        while ((r = in.read(buf)) >= 0) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    public static void close(final InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(final OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(final Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    public static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static Image decodeImage(final byte[] data, final int len) {
        try {
            // Any decoding failure, an Error included, gives null.
            return Image.createImage(data, 0, len);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Bytes of a jar resource, looked up through the anchor's class.
     */
    public static byte[] readIcon(final String path, final Object anchor) throws IOException {
        // Class.getResourceAsStream resolves a path without a leading '/' against the anchor
        // class's package.
        InputStream in = anchor.getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        try {
            return readAll(in, -1, 1024);
        } finally {
            close(in);
        }
    }

    /**
     * Frame of a Codec-wrapped answer: lead, payload, 2-byte check value. The short lead is the
     * 2-byte payload length (below 0xFFFF); the long lead is 0xFF 0xFF, a 4-byte length and 2
     * zero bytes. Gives lead + 2: 10 for the long frame (payload body[8, len-2)), 4 for the
     * short one (payload body[2, len-2)).
     */
    public static int findOffset(final byte[] body) {
        // A short lead is a length below 0xFFFF, so it never starts with 0xFF 0xFF. That pair
        // marks the long lead only when the body has room for its 8 lead bytes plus the 2-byte
        // check.
        if (body.length >= 10 && body[0] == (byte) 0xFF && body[1] == (byte) 0xFF) {
            return 10;
        }
        return 4;
    }

    /**
     * Unlinks a protocol tree after it was sent: struct children, values and repeat chains.
     */
    public static void releaseNode(MenuItem node) {
        // Walks the next chain in a loop and recurses only into struct children, so recursion
        // depth follows nesting, not chain length.
        while (node != null) {
            if (node.value instanceof Object[]) {
                Object[] children = (Object[]) node.value;
                for (int i = 0; i < children.length; i++) {
                    if (children[i] instanceof MenuItem) {
                        releaseNode((MenuItem) children[i]);
                    }
                    // Slots are cleared even when they hold no MenuItem.
                    children[i] = null;
                }
            }
            node.value = null;
            MenuItem next = node.next;
            node.next = null;
            node = next;
        }
    }

    // ---- Base64

    public static byte[] encode(final byte[] data) {
        if (data == null) {
            return null;
        }
        // Every started 3-byte group takes 4 chars: 4 bytes give (4 + 2) / 3 * 4 = 8.
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            out[o++] = (byte) BASE64[b0 >> 2];
            out[o++] = (byte) BASE64[(b0 & 3) << 4 | b1 >> 4];
            // Missing input bytes are padded with '='. One leftover byte ends in "==", two end in
            // "=".
            out[o++] = (byte) (i + 1 < data.length ? BASE64[(b1 & 15) << 2 | b2 >> 6] : '=');
            out[o++] = (byte) (i + 2 < data.length ? BASE64[b2 & 63] : '=');
        }
        return out;
    }

    public static byte[] decode(final byte[] text) {
        if (text == null) {
            return null;
        }
        char[] c = new char[text.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (text[i] & 0xFF);
        }
        return decode(c);
    }

    /**
     * Base64 text to bytes; characters outside the alphabet (line breaks, padding) are skipped.
     */
    public static byte[] decode(final char[] text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            int v = base64Value(text[i]);
            if (v < 0) {
                continue;
            }
            // Each alphabet char adds 6 bits and a byte is emitted whenever 8 are pending. Only
            // the low count bits are used, so older bits shifted out of the int do not matter.
            // Four chars give 24 bits and 3 bytes; three chars give 18 bits, so 2 bytes, and the 2
            // leftover bits are dropped.
            bits = bits << 6 | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write(bits >> count & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * Accepts both the standard alphabet and the URL-safe one ('-' and '_' for 62 and 63).
     * Everything else, '=' included, returns -1 and is skipped.
     */
    private static int base64Value(final char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+' || c == '-') {
            return 62;
        }
        if (c == '/' || c == '_') {
            return 63;
        }
        return -1;
    }
}
