/*
 * Lays out and paints a page held as a tree of blocks whose leaves are byte-array records. Each
 * record starts with a kind byte, a packed position word at offset 1 and a packed size word at
 * offset 5. A length-prefixed attribute area follows from offset 11, then body fields read with a
 * caller-supplied layout of field sizes. layout walks the tree once, sizing each record from its
 * style (an Attributes set found through attribute 0), flowing inline records into lines, stacking
 * blocks, sharing table rows among cells and writing positions relative to the parent block. paint
 * walks the same tree, adding parent offsets, skipping what misses the clip and handing custom row
 * kinds to the screens that draw them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A layout block of a page: its header record (data), its children (byte[] records or blocks),
 * their count and the parent block. Also the static helpers that read and write records.
 */
public final class Block {
    /**
     * Header record of the block: kind at byte 0, its position relative to the parent block at
     * offset 1 and its size at offset 5, both written during layout.
     */
    public byte[] data = null;
    /**
     * Children in document order, each a Block or a byte[] record. Only the first count entries
     * are used, and finish trims the array to that count.
     */
    public Object[] children = new Object[4];
    public short count = 0;
    /**
     * Enclosing block, null for a root; paint adds each ancestor's position word to reach page
     * coordinates.
     */
    public Block parent = null;
    public short flag = 0;

    private static final int LINK_COLOR = 0x0050B4;
    private static final int FOCUS_COLOR = 0x1874CD;
    private static final int CONTROL_BORDER = 0x7F7F7F;
    private static final int CONTROL_FILL = 0xFFFFFF;
    private static final int BUTTON_FILL = 0xE0E0E0;
    // decoded page images, by the identity of their data
    private static final Hashtable images = new Hashtable();

    public Block() {
    }

    // ---- record header and body fields ----

    public static int readX(final byte[] bs, final int off) {
        // A packed word holds a 12-bit first value, in byte off and the high nibble of off+1, and
        // a 20-bit second value in the rest. E.g. bytes 06 40 01 2C read x = 0x06 << 4 | 0x4 =
        // 100.
        return (bs[off] & 0xFF) << 4 | (bs[off + 1] & 0xFF) >> 4;
    }

    public static int readY(final byte[] bs, final int off) {
        // Uses the low nibble of off+1 and the next two bytes, so 06 40 01 2C gives y = 0x0012C =
        // 300.
        return (bs[off + 1] & 0x0F) << 16 | (bs[off + 2] & 0xFF) << 8 | bs[off + 3] & 0xFF;
    }

    public static void writeBounds(final byte[] bs, final int off, final int a, final int b) {
        // Values are masked to their fields, so a first value above 4095 or a second above 1048575
        // wraps; 5000 is stored as 904. writeBounds(bs, off, 100, 300) stores 06 40 01 2C.
        final int v = (a & 0xFFF) << 20 | b & 0xFFFFF;
        bs[off] = (byte) (v >> 24);
        bs[off + 1] = (byte) (v >> 16);
        bs[off + 2] = (byte) (v >> 8);
        bs[off + 3] = (byte) v;
    }

    public static void writeRect(final byte[] bs, final int x, final int y, final int w, final int h) {
        writeBounds(bs, 1, x, y);
        writeBounds(bs, 5, w, h);
    }

    /** The size word at an offset: the first (width) value of the pair. */
    public static int readIntAt(final byte[] bs, final int off) {
        return readX(bs, off);
    }

    private static int bodyStart(final byte[] bs) {
        // The short at offset 9 is the byte length of the attribute area that starts at 11; the
        // body follows it.
        return 11 + IoUtils.readShort(bs, 9);
    }

    /** Offset of the value of attribute id, or -1. */
    private static int attributeAt(final byte[] bs, final int id) {
        // Walks the attribute area as an id byte plus a value sized by Widget.fieldTypes. An id
        // outside that table ends the walk with -1, since its value's size cannot be known.
        if (bs == null || bs.length < 11) {
            return -1;
        }
        int pos = 11;
        final int end = bodyStart(bs);
        while (pos < end) {
            final int field = bs[pos++] & 0xFF;
            if (field >= Widget.fieldTypes.length) {
                return -1;
            }
            if (field == id) {
                return pos;
            }
            pos += fieldSize(bs, pos, Widget.fieldTypes[field]);
        }
        return -1;
    }

    private static int fieldSize(final byte[] bs, final int pos, final int type) {
        // Type 5 is a 2-byte unsigned length followed by that many bytes. Any other type is its
        // own byte count, e.g. 4 for an int.
        if (type == 5) {
            return 2 + (IoUtils.readShort(bs, pos) & 0xFFFF);
        }
        return type;
    }

    /** Attribute bytes of a type-5 attribute (name, id), or null. */
    public static byte[] attributeBytes(final byte[] bs, final int id) {
        final int pos = attributeAt(bs, id);
        // Only type-5 attributes have bytes to copy, and the 2-byte length prefix is left out of
        // the result.
        if (pos == -1 || Widget.fieldTypes[id] != 5) {
            return null;
        }
        final int length = IoUtils.readShort(bs, pos) & 0xFFFF;
        final byte[] out = new byte[length];
        System.arraycopy(bs, pos + 2, out, 0, length);
        return out;
    }

    /** Numeric attribute value, or def when absent. */
    public static int attributeValue(final byte[] bs, final int id, final int def) {
        final int pos = attributeAt(bs, id);
        if (pos == -1) {
            return def;
        }
        return readNumber(bs, pos, Widget.fieldTypes[id]);
    }

    private static int readNumber(final byte[] bs, final int pos, final int type) {
        // Type 1 is a signed byte. Type 3 is 24 bits whose top byte keeps its sign through the
        // shift, so FF FF FE reads -2. Type 5 gives the unsigned length of a text field, and
        // unknown types read 0.
        switch (type) {
        case 1:
            return bs[pos];
        case 2:
            return IoUtils.readShort(bs, pos);
        case 3:
            return bs[pos] << 16 | (bs[pos + 1] & 0xFF) << 8 | bs[pos + 2] & 0xFF;
        case 4:
            return IoUtils.readInt(bs, pos);
        case 5:
            return IoUtils.readShort(bs, pos) & 0xFFFF;
        default:
            return 0;
        }
    }

    private static int fieldOffset(final byte[] bs, final byte[] layout, final int n) {
        // Skips the first n body fields by their layout sizes, reading each type-5 length from the
        // record itself, so fields after a text move with its length.
        int pos = bodyStart(bs);
        for (int i = 0; i < n; i++) {
            pos += fieldSize(bs, pos, layout[i]);
        }
        return pos;
    }

    /** Value of body field n read with the layout (for a type-5 field: its length). */
    public static int indexOfPattern(final byte[] bs, final byte[] layout, final int n) {
        return readNumber(bs, fieldOffset(bs, layout, n), layout[n]);
    }

    /** Text of body field n (type 5), "" for an empty field. */
    public static String readString(final byte[] bs, final byte[] layout, final int n) {
        final int pos = fieldOffset(bs, layout, n);
        final int length = IoUtils.readShort(bs, pos) & 0xFFFF;
        if (length == 0) {
            return "";
        }
        final byte[] text = new byte[length];
        System.arraycopy(bs, pos + 2, text, 0, length);
        return IoUtils.bytesToString(text);
    }

    public static void writeField(final byte[] bs, final byte[] layout, final int n, final int v) {
        final int pos = fieldOffset(bs, layout, n);
        // Only fixed-size types 1 to 4 are written in place; other types leave the record
        // unchanged.
        switch (layout[n]) {
        case 1:
            bs[pos] = (byte) v;
            break;
        case 2:
            IoUtils.writeShort(bs, pos, (short) v);
            break;
        case 3:
            bs[pos] = (byte) (v >> 16);
            bs[pos + 1] = (byte) (v >> 8);
            bs[pos + 2] = (byte) v;
            break;
        case 4:
            IoUtils.writeInt(bs, pos, v);
            break;
        default:
            break;
        }
    }

    /** The style id of a record (attribute 0), -1 if it has none. */
    public static int bodyOf(final byte[] bs) {
        return attributeValue(bs, 0, -1);
    }

    /** A property of a style of the page, def when the style does not set it. */
    public static int probeTag(final int prop, final int style, final Widget w, final int def) {
        final Attributes s = styleOf(w, style);
        // Presence is checked with unitOf because get gives 0 both for an absent property and for
        // a stored 0.
        if (s == null || s.unitOf(prop) == -1) {
            return def;
        }
        return s.get(prop);
    }

    private static Attributes styleOf(final Widget w, final int style) {
        if (style < 0 || w == null || w.styles == null) {
            return null;
        }
        return w.styles.get(style);
    }

    private static Attributes styleOf(final Widget w, final byte[] bs) {
        if (bs == null || bs.length < 11) {
            return null;
        }
        return styleOf(w, bodyOf(bs));
    }

    /** A length property in px: px values, percents of base, em of the font height. */
    private static int length(final Attributes s, final int prop, final int base, final int em) {
        // E.g. with base 240, 50% (stored 50000) gives 240 * 50000 / 100000 = 120, and with em 15,
        // 1.5em (1500) gives 22. Keyword, number and colour units give 0, which callers read as
        // unset.
        if (s == null) {
            return 0;
        }
        switch (s.unitOf(prop)) {
        case Attributes.PX:
            return s.get(prop) / 1000;
        case Attributes.PERCENT:
            return base * s.get(prop) / 100000;
        case Attributes.EM:
            return em * s.get(prop) / 1000;
        default:
            return 0;
        }
    }

    private static int keyword(final Attributes s, final int prop) {
        if (s == null || s.unitOf(prop) != Attributes.KEYWORD) {
            return -1;
        }
        return s.get(prop);
    }

    /** Font id of a text record: font-size (2), font-weight (3), font-style (4) of its style on the page font. */
    private static int fontOf(final Widget w, final byte[] rec) {
        // Starts from the page font w.type and rewrites its bits: the low two bits pick one of
        // three sizes, 4 makes it bold and 8 italic, as the lines below set them.
        final Attributes s = styleOf(w, rec);
        final int k = keyword(s, 2);
        final int px = length(s, 2, IoUtils.fontHeight(w.type), IoUtils.fontHeight(w.type));
        int size = w.type & 3;
        // Size keywords map to the three sizes. small, x-small, xx-small and smaller (15, 21, 30,
        // 32) give 0; medium (16) gives 1; large, x-large, xx-large and larger (17, 22, 31, 33)
        // give 2.
        if (k == 15 || k == 21 || k == 30 || k == 32) {
            size = 0;
        } else if (k == 16) {
            size = 1;
        } else if (k == 17 || k == 22 || k == 31 || k == 33) {
            size = 2;
        } else if (px > 0) {
            // A length picks the size whose font height is nearest, and on a tie the current size
            // stays. E.g. with heights 12, 15 and 18, a 17px size picks 2.
            for (int i = 0; i < 3; i++) {
                if (Math.abs(IoUtils.fontHeight(i) - px) < Math.abs(IoUtils.fontHeight(size) - px)) {
                    size = i;
                }
            }
        }
        int font = w.type & ~3 | size;
        final int weight = keyword(s, 3);
        // bold (3) and bolder (25) set the bold bit, and normal (2, which lighter also maps to)
        // clears it; anything else keeps the page font's bit. italic and oblique both map to 4.
        font = weight == 3 || weight == 25 ? font | 4 : weight == 2 ? font & ~4 : font;
        final int style = keyword(s, 4);
        return style == 4 ? font | 8 : style == 2 ? font & ~8 : font;
    }

    private static int color(final Attributes s, final int prop, final int def) {
        if (s == null || s.unitOf(prop) != Attributes.COLOR) {
            return def;
        }
        return s.get(prop);
    }

    // ---- tree ----

    public final int indexOf(final Object o) {
        // Matches the same object, or for a byte[] also a different array with equal contents, so
        // a copy of a record still finds its slot.
        for (int i = 0; i < this.count; i++) {
            final Object c = this.children[i];
            if (c == o) {
                return i;
            }
            if (o instanceof byte[] && c instanceof byte[] && IoUtils.bytesEqual((byte[]) o, (byte[]) c)) {
                return i;
            }
        }
        return -1;
    }

    /** Child i was added; the whole tree is laid out again on the next commit, so nothing is kept. */
    public final void truncate(final int i) {
    }

    /** The block is closed: trims its children array, keeping the positions. */
    public final void finish() {
        // Trims only when spare slots exist and the block has children; an empty block keeps its
        // array.
        if (this.children != null && this.children.length > this.count && this.count > 0) {
            final Object[] trimmed = new Object[this.count];
            System.arraycopy(this.children, 0, trimmed, 0, this.count);
            this.children = trimmed;
        }
    }

    /** Drops table measurements before the final pass; cells are measured anew on every layout. */
    public final void reset() {
        // Kind-19 blocks lose their size word so the final layout measures them anew.
        if (this.data != null && this.data[0] == 19) {
            writeBounds(this.data, 5, 0, 0);
        }
    }

    // ---- layout ----

    /** Lays out this block (and its subtree) into the given box width; the root's height becomes page.maxHeight. */
    public final void layout(final int width, final int pass, final Widget page) {
        // The block's own text-align is passed as the inherited one, since the root has no parent
        // to inherit from. For the root, the height in its size word becomes the page height.
        final Attributes s = styleOf(page, this.data);
        layoutBox(this, width, page, keyword(s, 16));
        if (this.parent == null || this == page.root) {
            page.maxHeight = readY(this.data, 5);
        }
    }

    /**
     * Builds lines of inline records for one content box. add places each box at the current x on
     * the line's top, and endLine later shifts the whole line for text-align and drops each box to
     * its vertical place, so positions are final only once a line ends.
     */
    private static final class Flow {
        int left;
        int width;
        int y;
        int x = 0;
        int lineHeight = 0;
        int align;
        int fontHeight;
        final Vector items = new Vector();
        final Vector boxes = new Vector();

        Flow(final int left, final int top, final int width, final int align, final int fontHeight) {
            this.left = left;
            this.y = top;
            this.width = width;
            this.align = align;
            this.fontHeight = fontHeight;
        }

        /** box = {width, height, marginLeft, marginRight, marginTop, marginBottom, middle} */
        void add(final byte[] rec, final int[] box) {
            // outer is the box plus its horizontal margins. A line wraps before the box only when
            // it already holds something, so a box wider than the line still gets a line of its
            // own; zero-width markers never wrap.
            final int outer = box[2] + box[0] + box[3];
            if (this.x > 0 && outer > 0 && this.x + outer > this.width) {
                this.endLine();
            }
            writeBounds(rec, 1, this.left + this.x + box[2], this.y);
            this.items.addElement(rec);
            this.boxes.addElement(box);
            this.x += outer;
            this.lineHeight = Math.max(this.lineHeight, box[4] + box[1] + box[5]);
        }

        void endLine() {
            // Codes 8 (center) and 9 (right) shift the line by the free width. E.g. width 200 and
            // x 140 give a shift of 30 when centred and 60 when right-aligned. An overfull line
            // gives a negative shift, which is clamped to 0.
            final int shift = this.align == 8 ? (this.width - this.x) / 2 : this.align == 9 ? this.width - this.x : 0;
            for (int i = 0; i < this.items.size(); i++) {
                final byte[] rec = (byte[]) this.items.elementAt(i);
                final int[] box = (int[]) this.boxes.elementAt(i);
                final int outer = box[4] + box[1] + box[5];
                // Middle boxes are centred in the line height, and others sit at its bottom. E.g.
                // line height 20 and a 12-pixel box give dy 4 and 8.
                final int dy = box[6] != 0 ? (this.lineHeight - outer) / 2 : this.lineHeight - outer;
                writeBounds(rec, 1, readX(rec, 1) + Math.max(0, shift), this.y + dy + box[4]);
            }
            this.items.removeAllElements();
            this.boxes.removeAllElements();
            this.y += this.lineHeight;
            this.x = 0;
            this.lineHeight = 0;
        }

        /** A line break record: ends the line, an empty line takes one text line. */
        void lineBreak() {
            // An empty line still advances by one text line, so consecutive breaks leave blank
            // lines.
            if (this.lineHeight == 0) {
                this.lineHeight = this.fontHeight;
            }
            this.endLine();
        }

        /** Before and after a block: ends a started line only. */
        void blockBreak() {
            // Blocks start and end on fresh lines, but no empty line is added when no line was
            // started.
            if (this.items.size() > 0 || this.x > 0) {
                this.endLine();
            }
        }
    }

    /** Lays out block b into a box of width boxWidth and writes its size; inheritedAlign is the parent's text-align. */
    private static void layoutBox(final Block b, final int boxWidth, final Widget w, final int inheritedAlign) {
        // Content starts inside the border and padding, and padding percentages use boxWidth as
        // base. Children are handled in order: runs of kind-21 blocks form one table row, other
        // blocks are stacked, one-byte records of kind 2 break lines, and everything else flows
        // inline.
        final Attributes s = styleOf(w, b.data);
        final int fontHeight = IoUtils.fontHeight(w.type);
        final int bt = borderWidth(s, 0);
        final int br = borderWidth(s, 1);
        final int bb = borderWidth(s, 2);
        final int bl = borderWidth(s, 3);
        final int pt = length(s, 38, boxWidth, fontHeight);
        final int pr = length(s, 39, boxWidth, fontHeight);
        final int pb = length(s, 40, boxWidth, fontHeight);
        final int pl = length(s, 41, boxWidth, fontHeight);
        // At least 1, so boxes narrower than their border and padding still lay out.
        final int contentWidth = Math.max(1, boxWidth - bl - br - pl - pr);
        int align = keyword(s, 16);
        if (align == -1) {
            align = inheritedAlign;
        }
        // A line break on an empty line takes the font height plus 2, the same height as a text
        // piece.
        final Flow flow = new Flow(bl + pl, bt + pt, contentWidth, align, fontHeight + 2);
        final Vector texts = new Vector();
        for (int i = 0; i < b.count; i++) {
            final Object child = b.children[i];
            if (child instanceof Block) {
                final Block block = (Block) child;
                if (block.data == null) {
                    continue;
                }
                if (block.data[0] == 21) {
                    // a run of cells forms one table row
                    int j = i;
                    while (j < b.count && b.children[j] instanceof Block
                            && ((Block) b.children[j]).data != null && ((Block) b.children[j]).data[0] == 21) {
                        j++;
                    }
                    flow.blockBreak();
                    // Cells i to j-1 share one row, and i then skips to the last cell because the
                    // loop adds 1.
                    flow.y += layoutCells(b, i, j, flow.left, flow.y, contentWidth, w, align);
                    i = j - 1;
                    continue;
                }
                flow.blockBreak();
                flow.y += placeBlock(block, flow.left, flow.y, contentWidth, w, align);
                continue;
            }
            final byte[] rec = (byte[]) child;
            if (rec == null) {
                continue;
            }
            if (rec.length == 1) {
                if (rec[0] == 2) {
                    flow.lineBreak();
                }
                continue;
            }
            layoutRecord(rec, flow, w, texts);
        }
        flow.blockBreak();
        // min-height and height are read with a base of 0, so percentages of them count as 0, and
        // both only raise the height.
        int height = flow.y + pb + bb;
        height = Math.max(height, length(s, 43, 0, fontHeight));
        final int fixed = length(s, 42, 0, fontHeight);
        if (fixed > 0) {
            height = Math.max(height, fixed);
        }
        // For kind-25 blocks a positive first body field replaces the computed height outright,
        // even when the content is taller.
        if (b.data[0] == 25) {
            final int size = indexOfPattern(b.data, Widget.shortByteLayout, 0);
            if (size > 0) {
                height = size;
            }
        }
        // union bounds of every text record, from its pieces
        for (int i = 0; i < texts.size(); i++) {
            final Object[] t = (Object[]) texts.elementAt(i);
            unionBounds((byte[]) t[0], (byte[][]) t[1]);
        }
        // Text bounds are joined only now because endLine moves pieces after they are placed. The
        // size word gets the full box width, borders and padding included.
        writeBounds(b.data, 5, boxWidth, height);
    }

    private static int borderWidth(final Attributes s, final int side) {
        if (s == null) {
            return 0;
        }
        final int style = keyword(s, 34 + side);
        // No style, none (1) or hidden (19) draw no border, and a style without a width gives 1
        // pixel. Widths use base 0 and em 0, so percent or em border widths give 0.
        if (style == -1 || style == 1 || style == 19) {
            return 0;
        }
        final int width = length(s, 30 + side, 0, 0);
        return s.unitOf(30 + side) == -1 ? 1 : width;
    }

    /** Places a block child at (left, y) of its parent's content box; returns the height it takes. */
    private static int placeBlock(final Block block, final int left, final int y, final int available,
            final Widget w, final int align) {
        final Attributes s = styleOf(w, block.data);
        final int fontHeight = IoUtils.fontHeight(w.type);
        final int mt = length(s, 22, available, fontHeight);
        final int mr = length(s, 23, available, fontHeight);
        final int mb = length(s, 24, available, fontHeight);
        final int ml = length(s, 25, available, fontHeight);
        // Margins come off the available width before width and max-width narrow it. Percent
        // margins and widths use the parent content width, e.g. available 200 with width 50% gives
        // 100.
        int width = available - ml - mr;
        final int specified = length(s, 8, available, fontHeight);
        if (specified > 0) {
            width = Math.min(width, specified);
        }
        final int max = length(s, 9, available, fontHeight);
        if (max > 0) {
            width = Math.min(width, max);
        }
        width = Math.max(1, width);
        layoutBox(block, width, w, align);
        int x = left + ml;
        // A block narrower than its slot is moved for centre or right alignment, e.g. a slot of
        // 200 and width 120 give x + 40 when centred.
        if (width < available - ml - mr && (align == 8 || align == 9)) {
            x += align == 8 ? (available - ml - mr - width) / 2 : available - ml - mr - width;
        }
        writeBounds(block.data, 1, Math.max(0, x), y + mt);
        // A kind-25 block with the lowest bit set in its second body field keeps its place but
        // takes no height, so what follows starts at the same y.
        if (block.data[0] == 25 && (indexOfPattern(block.data, Widget.shortByteLayout, 1) & 1) != 0) {
            // not counted in the page height
            return 0;
        }
        return mt + readY(block.data, 5) + mb;
    }

    /** Lays out cells [from, to) of b side by side; returns the row height. */
    private static int layoutCells(final Block b, final int from, final int to, final int left, final int y,
            final int available, final Widget w, final int align) {
        // Cells with a width property keep it. The rest share what is left by span, read from the
        // last byte of the cell's header record, where a set high bit or a value up to 1 counts as
        // 1.
        final int fontHeight = IoUtils.fontHeight(w.type);
        final int n = to - from;
        final int[] widths = new int[n];
        int spans = 0;
        int fixedTotal = 0;
        for (int i = 0; i < n; i++) {
            final Block cell = (Block) b.children[from + i];
            final int specified = length(styleOf(w, cell.data), 8, available, fontHeight);
            if (specified > 0) {
                widths[i] = specified;
                fixedTotal += specified;
            } else {
                final byte span = cell.data[cell.data.length - 1];
                spans += (span & 0x80) != 0 || span <= 1 ? 1 : span;
            }
        }
        int rest = available - fixedTotal;
        // When less than 8 pixels per span unit remain, fixed widths are dropped and all cells
        // share the whole row by span.
        if (rest < spans * 8) {
            // the fixed widths do not fit: share the row by proportion
            rest = available;
            spans = 0;
            for (int i = 0; i < n; i++) {
                widths[i] = 0;
                final byte span = ((Block) b.children[from + i]).data[((Block) b.children[from + i]).data.length - 1];
                spans += (span & 0x80) != 0 || span <= 1 ? 1 : span;
            }
        }
        int x = left;
        int rowHeight = 0;
        int used = 0;
        int shared = 0;
        for (int i = 0; i < n; i++) {
            final Block cell = (Block) b.children[from + i];
            int width = widths[i];
            if (width == 0) {
                // Each shared cell ends at rest * (spans so far) / spans, so rounding never loses
                // pixels: rest 100 over three single spans gives 33, 33 and 34.
                final byte span = cell.data[cell.data.length - 1];
                final int k = (span & 0x80) != 0 || span <= 1 ? 1 : span;
                shared += k;
                // the last shared cell takes the rounding rest
                width = spans == 0 ? 1 : rest * shared / spans - used;
                used += width;
            }
            width = Math.max(1, width);
            layoutBox(cell, width, w, align);
            writeBounds(cell.data, 1, x, y);
            x += width;
            rowHeight = Math.max(rowHeight, readY(cell.data, 5));
        }
        // Every cell's height becomes the row height, that of the tallest cell.
        for (int i = 0; i < n; i++) {
            final Block cell = (Block) b.children[from + i];
            writeBounds(cell.data, 5, readX(cell.data, 5), rowHeight);
        }
        return rowHeight;
    }

    /**
     * Builds the flow box {width, height, margin left, right, top, bottom, middle} from the style.
     * Some kinds first size themselves, and then the record is added to the flow.
     */
    private static void layoutRecord(final byte[] rec, final Flow flow, final Widget w, final Vector texts) {
        final int kind = rec[0];
        final Attributes s = styleOf(w, rec);
        final int fontHeight = IoUtils.fontHeight(w.type);
        final int[] box = new int[7];
        box[2] = length(s, 25, flow.width, fontHeight);
        box[3] = length(s, 23, flow.width, fontHeight);
        box[4] = length(s, 22, flow.width, fontHeight);
        box[5] = length(s, 24, flow.width, fontHeight);
        // Uses the record's vertical-align, else the row vertical alignment (60); only middle
        // (115) changes placement.
        final int valign = keyword(s, 7) != -1 ? keyword(s, 7) : keyword(s, 60);
        box[6] = valign == 115 ? 1 : 0;
        // The widest a record may be inside its horizontal margins, at least 1.
        final int room = Math.max(1, flow.width - box[2] - box[3]);
        switch (kind) {
        case 0:
            layoutText(rec, flow, w, texts, valign == 115);
            return;
        case 3:
        case 17:
            sizeImage(rec, w, fontHeight);
            break;
        case 12: {
            flow.blockBreak();
            // Kind 12 takes a line of its own. The first value of its size word is read as a
            // percent of the line width, with values outside 1 to 100 meaning 100. It gets 3
            // pixels added above and below and no side margins.
            int percent = readX(rec, 5);
            if (percent <= 0 || percent > 100) {
                percent = 100;
            }
            box[0] = flow.width * percent / 100;
            box[1] = Math.max(1, readY(rec, 5));
            box[4] += 3;
            box[5] += 3;
            box[2] = 0;
            box[3] = 0;
            flow.add(rec, box);
            writeBounds(rec, 5, box[0], box[1]);
            flow.endLine();
            return;
        }
        case 9: {
            // a select is as wide as its longest option
            final String text = longestOption(rec, w);
            if (text != null) {
                // The width only grows, so a larger stored width is kept; the extra 24 pixels
                // include the 12-pixel arrow area paintRecord draws at the right.
                final int wanted = IoUtils.stringWidth(w.type, text) + 24;
                if (wanted > readX(rec, 5)) {
                    writeBounds(rec, 5, wanted, readY(rec, 5));
                }
            }
            break;
        }
        case 13: {
            // a button takes its label with a small inset
            final String label = w.interpreter == null ? null : w.interpreter.displayText(rec);
            if (label != null) {
                writeBounds(rec, 5, Math.max(readX(rec, 5), IoUtils.stringWidth(w.type, label) + 8),
                        Math.max(readY(rec, 5), fontHeight + 4));
            }
            break;
        }
        default:
            break;
        }
        // These kinds take no space. They are added with an empty box so the flow gives them a
        // position, and their size is cleared.
        if (kind == 14 || kind == 15 || kind == 16 || kind == 18 || kind >= 22 && kind <= 24 || kind == 26
                || kind == 27) {
            box[0] = 0;
            box[1] = 0;
            box[2] = 0;
            box[3] = 0;
            box[4] = 0;
            box[5] = 0;
            flow.add(rec, box);
            writeBounds(rec, 5, 0, 0);
            return;
        }
        int width = readX(rec, 5);
        final int height = readY(rec, 5);
        // Records wider than the room are narrowed and the new width stored; heights are kept.
        if (width > room) {
            width = room;
            writeBounds(rec, 5, width, height);
        }
        box[0] = width;
        box[1] = height;
        flow.add(rec, box);
    }

    /**
     * Options are the kind-10 records in the interpreter's list, starting at the index in the
     * first body field, for the count in the second. Longest means most characters, not widest,
     * and any exception gives null.
     */
    private static String longestOption(final byte[] rec, final Widget w) {
        try {
            final int list = w.interpreter.listIndexOf(rec);
            if (list < 0) {
                return null;
            }
            final Vector v = w.interpreter.listAt(list);
            final int first = indexOfPattern(rec, Widget.twoShortLayout, 0);
            final int n = indexOfPattern(rec, Widget.twoShortLayout, 1);
            String longest = null;
            for (int i = first; i < first + n && i < v.size(); i++) {
                final byte[] option = (byte[]) v.elementAt(i);
                if (option != null && option[0] == 10) {
                    final String text = readString(option, Widget.emptyI, 0);
                    if (longest == null || text.length() > longest.length()) {
                        longest = text;
                    }
                }
            }
            return longest;
        } catch (Exception e) {
            return null;
        }
    }

    /** Gives an image record its size: the known size, the loaded image's, or a box for the alt text. */
    private static void sizeImage(final byte[] rec, final Widget w, final int fontHeight) {
        final byte[] layout = rec[0] == 3 ? Widget.emptyF : Widget.emptyM;
        // A flag value of 2 with a width already stored means the size is known and is kept.
        if ((Widget.readEntryFlags(rec) & 2) != 0 && readX(rec, 5) > 0) {
            return;
        }
        final Image image = imageOf(rec, w);
        if (image != null) {
            writeBounds(rec, 5, image.getWidth(), image.getHeight());
            Widget.markEntry(rec);
            return;
        }
        String alt = null;
        try {
            alt = readString(rec, layout, 1);
        } catch (Exception e) {
        }
        if (IoUtils.isNotEmpty(alt)) {
            writeBounds(rec, 5, IoUtils.stringWidth(w.type, alt) + 6, fontHeight + 4);
        } else {
            writeBounds(rec, 5, 12, 12);
        }
    }

    /** The decoded image of an image record, null while its data is not loaded. */
    private static Image imageOf(final byte[] rec, final Widget w) {
        // The first body field indexes w.values, and no image is given until the entry there is a
        // byte[]. Decoded images are cached by the byte array, which a Hashtable compares by
        // identity, and the cache is emptied once it passes 32 entries.
        try {
            final int index = indexOfPattern(rec, rec[0] == 3 ? Widget.emptyF : Widget.emptyM, 0);
            if (w.values == null || index < 0 || index >= w.values.size()) {
                return null;
            }
            final Object o = w.values.elementAt(index);
            if (!(o instanceof byte[])) {
                return null;
            }
            Image image = (Image) images.get(o);
            if (image == null) {
                final byte[] bytes = (byte[]) o;
                if ((image = IoUtils.decodeImage(bytes, bytes.length)) == null) {
                    return null;
                }
                if (images.size() > 32) {
                    images.clear();
                }
                images.put(o, image);
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Breaks after a space or hyphen, and around any character from U+2E80 up, where the CJK
     * ranges begin.
     */
    private static boolean breaksAfter(final char c) {
        return c == ' ' || c == '-' || c >= 0x2E80;
    }

    /** Splits a text record into line pieces: {0, x y, w h, short start, short length}. */
    private static void layoutText(final byte[] rec, final Flow flow, final Widget w, final Vector texts,
            final boolean middle) {
        // Text lives in w.charPool at the record's first body field, and the pieces made here go
        // to w.stringTable at its second field. Each round fits as many characters as the line's
        // free width allows and remembers the last break point.
        final int poolIndex = indexOfPattern(rec, Widget.pairMarker, 0);
        if (w.charPool == null || poolIndex < 0 || poolIndex >= w.charPool.size()) {
            return;
        }
        final char[] chars = (char[]) w.charPool.elementAt(poolIndex);
        if (chars == null) {
            return;
        }
        final int font = fontOf(w, rec);
        final int height = IoUtils.fontHeight(font) + 2;
        final Vector pieces = new Vector();
        final int n = chars.length;
        int start = 0;
        while (start < n) {
            // Spaces at the start of a line are dropped.
            if (flow.x == 0 && chars[start] == ' ') {
                start++;
                continue;
            }
            final int available = flow.width - flow.x;
            int width = 0;
            int i = start;
            int lastBreak = -1;
            int breakWidth = 0;
            while (i < n) {
                final int cw = IoUtils.charWidth(font, chars[i]);
                if (width + cw > available) {
                    break;
                }
                width += cw;
                i++;
                if (breaksAfter(chars[i - 1]) || i < n && chars[i] >= 0x2E80) {
                    lastBreak = i;
                    breakWidth = width;
                }
            }
            // There are four cases. If all the rest fits, the line stays open for the next record.
            // If a break point was found, the text up to it fills this line. If the line already
            // holds something, it ends and the text is retried on a fresh line. Otherwise the line
            // is empty with no break, and the word is cut.
            if (i >= n) {
                addPiece(flow, pieces, start, n - start, width, height, middle);
                start = n;
            } else if (lastBreak > start) {
                addPiece(flow, pieces, start, lastBreak - start, breakWidth, height, middle);
                start = lastBreak;
                flow.endLine();
            } else if (flow.x > 0) {
                flow.endLine();
            } else {
                // a word longer than the line is cut
                final int end = Math.max(i, start + 1);
                int cut = 0;
                for (int k = start; k < end; k++) {
                    cut += IoUtils.charWidth(font, chars[k]);
                }
                addPiece(flow, pieces, start, end - start, cut, height, middle);
                start = end;
                flow.endLine();
            }
        }
        final byte[][] table = new byte[pieces.size()][];
        pieces.copyInto(table);
        // An existing slot in the string table is reused; otherwise a new entry is appended and
        // its index written back into the record.
        int tableIndex = indexOfPattern(rec, Widget.pairMarker, 1);
        if (tableIndex < 0 || tableIndex >= w.stringTable.size()) {
            tableIndex = w.stringTable.size();
            w.stringTable.addElement(table);
            writeField(rec, Widget.pairMarker, 1, tableIndex);
        } else {
            w.stringTable.setElementAt(table, tableIndex);
        }
        texts.addElement(new Object[] { rec, table });
    }

    private static void addPiece(final Flow flow, final Vector pieces, final int start, final int length,
            final int width, final int height, final boolean middle) {
        // A piece is 13 bytes: kind 0, a position word at 1 set by the flow, a size word at 5, and
        // the start and length of its slice of the characters as shorts at 9 and 11.
        final byte[] piece = new byte[13];
        piece[0] = 0;
        writeBounds(piece, 5, width, height);
        IoUtils.writeShort(piece, 9, (short) start);
        IoUtils.writeShort(piece, 11, (short) length);
        flow.add(piece, new int[] { width, height, 0, 0, 0, 0, middle ? 1 : 0 });
        pieces.addElement(piece);
    }

    /**
     * A record without pieces gets an empty rectangle at 0, 0.
     */
    private static void unionBounds(final byte[] rec, final byte[][] pieces) {
        if (pieces.length == 0) {
            writeRect(rec, 0, 0, 0, 0);
            return;
        }
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = 0;
        int y1 = 0;
        for (int i = 0; i < pieces.length; i++) {
            final int x = readX(pieces[i], 1);
            final int y = readY(pieces[i], 1);
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x + readX(pieces[i], 5));
            y1 = Math.max(y1, y + readY(pieces[i], 5));
        }
        writeRect(rec, x0, y0, x1 - x0, y1 - y0);
    }

    // ---- painting ----

    /** Paints what meets the clip (x, y, wd, h in page coordinates); state 2 = the page is selected. */
    public final void paint(final Painter p, final Widget w, final int x, final int y, final int wd, final int h,
            final int state) {
        if (this.data == null) {
            return;
        }
        // The block's position is relative to its parent, so each ancestor's position is added.
        // The text colour starts at the nearest colour set on this block or above it, else 0.
        int bx = readX(this.data, 1);
        int by = readY(this.data, 1);
        int inherited = 0;
        for (Block b = this.parent; b != null; b = b.parent) {
            bx += readX(b.data, 1);
            by += readY(b.data, 1);
        }
        for (Block b = this; b != null; b = b.parent) {
            final int c = color(styleOf(w, b.data), 0, -1);
            if (c != -1) {
                inherited = c;
                break;
            }
        }
        p.setFont(w.type);
        paintBlock(p, w, this, bx, by, new int[] { x, y, wd, h }, inherited);
    }

    /**
     * Zero sizes count as 1, so empty records at a point still meet the clip.
     */
    private static boolean meets(final int x, final int y, final int w, final int h, final int[] clip) {
        return IoUtils.intersects(x, y, Math.max(w, 1), Math.max(h, 1), clip[0], clip[1], clip[2], clip[3]);
    }

    private static void paintBlock(final Painter p, final Widget w, final Block b, final int bx, final int by,
            final int[] clip, int textColor) {
        final int bw = readX(b.data, 5);
        final int bh = readY(b.data, 5);
        // A first value of 4095 in the position word, or a box outside the clip, skips the block
        // and its whole subtree.
        if (readX(b.data, 1) == 4095 || !meets(bx, by, bw, bh, clip)) {
            return;
        }
        final Attributes s = styleOf(w, b.data);
        paintBox(p, s, bx, by, bw, bh, textColor);
        // A colour on this block applies to its children; otherwise the inherited one stays.
        textColor = color(s, 0, textColor);
        boolean inLink = false;
        for (int i = 0; i < b.count; i++) {
            final Object child = b.children[i];
            if (child instanceof Block) {
                final Block c = (Block) child;
                if (c.data != null) {
                    paintBlock(p, w, c, bx + readX(c.data, 1), by + readY(c.data, 1), clip, textColor);
                }
                continue;
            }
            final byte[] rec = (byte[]) child;
            if (rec == null || rec.length == 1) {
                continue;
            }
            // Kinds 14 and 15 open and close a link among this block's own children, and text
            // between them is painted as link text.
            if (rec[0] == 14) {
                inLink = true;
                continue;
            }
            if (rec[0] == 15) {
                inLink = false;
                continue;
            }
            if (readX(rec, 1) == 4095) {
                continue;
            }
            if (rec[0] == 0) {
                paintText(p, w, rec, bx, by, clip, textColor, inLink);
                continue;
            }
            final int rx = bx + readX(rec, 1);
            final int ry = by + readY(rec, 1);
            final int rw = readX(rec, 5);
            final int rh = readY(rec, 5);
            // Zero-size records, such as the flow's markers, draw nothing.
            if (rw == 0 && rh == 0 || !meets(rx, ry, rw, rh, clip)) {
                continue;
            }
            final Attributes rs = styleOf(w, rec);
            paintBox(p, rs, rx, ry, rw, rh, textColor);
            paintRecord(p, w, rec, bx, by, rx, ry, rw, rh, color(rs, 0, textColor));
        }
    }

    /** Background and borders of a styled box. */
    private static void paintBox(final Painter p, final Attributes s, final int x, final int y, final int w, final int h,
            final int textColor) {
        if (s == null) {
            return;
        }
        final int background = color(s, 1, -1);
        if (background != -1) {
            p.setColor(background);
            p.fillRect(x, y, w, h);
        }
        // Borders are painted over the background as strips along the inside edges, and their
        // colour defaults to the text colour.
        for (int side = 0; side < 4; side++) {
            final int width = borderWidth(s, side);
            if (width <= 0) {
                continue;
            }
            p.setColor(color(s, 26 + side, textColor));
            switch (side) {
            case 0:
                p.fillRect(x, y, w, width);
                break;
            case 1:
                p.fillRect(x + w - width, y, width, h);
                break;
            case 2:
                p.fillRect(x, y + h - width, w, width);
                break;
            default:
                p.fillRect(x, y, width, h);
                break;
            }
        }
    }

    private static void paintText(final Painter p, final Widget w, final byte[] rec, final int bx, final int by,
            final int[] clip, final int textColor, final boolean inLink) {
        final int tableIndex = indexOfPattern(rec, Widget.pairMarker, 1);
        final int poolIndex = indexOfPattern(rec, Widget.pairMarker, 0);
        if (tableIndex < 0 || tableIndex >= w.stringTable.size() || poolIndex < 0 || poolIndex >= w.charPool.size()) {
            return;
        }
        final byte[][] pieces = (byte[][]) w.stringTable.elementAt(tableIndex);
        final char[] chars = (char[]) w.charPool.elementAt(poolIndex);
        if (pieces == null || chars == null) {
            return;
        }
        final Attributes s = styleOf(w, rec);
        final int own = color(s, 0, -1);
        final int decoration = keyword(s, 5);
        p.setFont(fontOf(w, rec));
        // The colour is the record's own colour, else the link colour inside a link, else the
        // inherited one.
        p.setColor(own != -1 ? own : inLink ? LINK_COLOR : textColor);
        for (int i = 0; i < pieces.length; i++) {
            final byte[] piece = pieces[i];
            final int x = bx + readX(piece, 1);
            final int y = by + readY(piece, 1);
            final int pw = readX(piece, 5);
            final int ph = readY(piece, 5);
            if (!meets(x, y, pw, ph, clip)) {
                continue;
            }
            final int start = IoUtils.readShort(piece, 9);
            final int length = IoUtils.readShort(piece, 11);
            // A piece whose slice lies outside the characters is skipped.
            if (start < 0 || start + length > chars.length) {
                continue;
            }
            final String text = new String(chars, start, length);
            p.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            // Underline (5), or a link without its own colour, draws a line at the piece's bottom;
            // line-through (6) draws it at half height.
            if (decoration == 5 || inLink && own == -1) {
                p.drawLine(x, y + ph - 1, x + pw - 1, y + ph - 1);
            } else if (decoration == 6) {
                p.drawLine(x, y + ph / 2, x + pw - 1, y + ph / 2);
            }
        }
        // Restores the page font that paint set.
        p.setFont(w.type);
    }

    private static void paintRecord(final Painter p, final Widget w, final byte[] rec, final int bx, final int by,
            final int x, final int y, final int wd, final int h, final int textColor) {
        final int kind = rec[0];
        // The lowest bit of the record flags marks a disabled control, which is painted in the
        // border grey.
        final boolean disabled = (Interpreter.readFlags(rec) & 1) != 0;
        final Graphics g = p.graphics;
        switch (kind) {
        case 3:
        case 17: {
            final Image image = imageOf(rec, w);
            if (image != null) {
                // An image at exactly the record's size is drawn directly; otherwise it is scaled
                // into the record's box.
                if (image.getWidth() == wd && image.getHeight() == h) {
                    p.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    p.drawImage(image, x, y, wd, h, 1, true);
                }
            } else {
                p.setColor(CONTROL_BORDER);
                p.drawRect(x, y, wd - 1, h - 1);
                String alt = null;
                try {
                    alt = readString(rec, kind == 3 ? Widget.emptyF : Widget.emptyM, 1);
                } catch (Exception e) {
                }
                if (IoUtils.isNotEmpty(alt)) {
                    p.setColor(textColor);
                    p.drawString(alt, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        case 4:
        case 5: {
            final boolean checked = w.interpreter != null && w.interpreter.isChecked(rec);
            // The mark is a square (4) or circle (5) 4 pixels smaller than the record's shorter
            // side, centred in the box.
            final int side = Math.min(wd, h) - 4;
            final int cx = x + (wd - side) / 2;
            final int cy = y + (h - side) / 2;
            p.setColor(CONTROL_FILL);
            if (kind == 4) {
                p.fillRect(cx, cy, side, side);
                p.setColor(disabled ? CONTROL_BORDER : 0x404040);
                p.drawRect(cx, cy, side, side);
                if (checked) {
                    p.fillRect(cx + 3, cy + 3, side - 5, side - 5);
                }
            } else {
                g.fillArc(cx, cy, side, side, 0, 360);
                p.setColor(disabled ? CONTROL_BORDER : 0x404040);
                g.drawArc(cx, cy, side, side, 0, 360);
                if (checked) {
                    g.fillArc(cx + 4, cy + 4, side - 7, side - 7, 0, 360);
                }
            }
            return;
        }
        case 6:
        case 7:
        case 8:
        case 9: {
            p.setColor(CONTROL_FILL);
            p.fillRect(x, y, wd, h);
            p.setColor(disabled ? CONTROL_BORDER : 0x404040);
            p.drawRect(x, y, wd - 1, h - 1);
            String text = w.interpreter == null ? null : w.interpreter.displayText(rec);
            int textWidth = wd - 6;
            if (kind == 9) {
                // the drop-down arrow
                final int ax = x + wd - 12;
                final int ay = y + h / 2 - 2;
                g.fillTriangle(ax, ay, ax + 8, ay, ax + 4, ay + 4);
                textWidth -= 12;
            }
            if (text != null) {
                p.setColor(disabled ? CONTROL_BORDER : textColor);
                // The clip is saved, narrowed to the text area so long text is cut at the box, and
                // restored afterwards.
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipW = g.getClipWidth();
                final int clipH = g.getClipHeight();
                g.clipRect(x + 2, y, Math.max(1, textWidth + 2), h);
                p.drawString(text, x + 3, y + (h - IoUtils.fontHeight(w.type)) / 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            return;
        }
        case 12:
            p.setColor(CONTROL_BORDER);
            p.fillRect(x, y, wd, Math.max(1, h));
            return;
        case 13: {
            p.setColor(BUTTON_FILL);
            p.fillRect(x, y, wd, h);
            p.setColor(CONTROL_BORDER);
            p.drawRect(x, y, wd - 1, h - 1);
            final String label = w.interpreter == null ? null : w.interpreter.displayText(rec);
            if (label != null) {
                p.setColor(disabled ? CONTROL_BORDER : textColor);
                p.drawString(label, x + (wd - IoUtils.stringWidth(w.type, label)) / 2,
                        y + (h - IoUtils.fontHeight(w.type)) / 2, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        case 28:
            p.setColor(BUTTON_FILL);
            p.fillRect(x, y, wd, h);
            p.setColor(CONTROL_BORDER);
            p.drawRect(x, y, wd - 1, h - 1);
            g.fillTriangle(x + wd / 2 - 6, y + h / 2 - 8, x + wd / 2 - 6, y + h / 2 + 8, x + wd / 2 + 8, y + h / 2);
            return;
        case 31:
            p.setColor(textColor);
            g.fillArc(x + wd / 2 - 3, y + h / 2 - 3, 6, 6, 0, 360);
            return;
        default:
            if (kind >= 47 && kind <= 63) {
                paintRow(p, w, rec, bx, by);
            }
            return;
        }
    }

    /** Custom rows: their painters read x, y at offset 1, so the painter is moved to the block origin. */
    private static void paintRow(final Painter p, final Widget w, final byte[] rec, final int bx, final int by) {
        final int kind = rec[0];
        // Only these kinds have painters. The value each gets comes from w.constants at the index
        // in the record's first body field.
        if (kind != 48 && kind != 55 && kind != 56 && kind != 57 && kind != 59 && kind != 60) {
            return;
        }
        Object value = null;
        try {
            value = w.constants.elementAt(indexOfPattern(rec, PageWindow.SENTINEL_BYTES, 0));
        } catch (Exception e) {
            return;
        }
        final Graphics g = p.graphics;
        // Moving the origin to the block lets the row painters use the record's block-relative
        // position. The finally restores it, and a RuntimeException from a painter is dropped so
        // the rest of the page still paints.
        g.translate(bx, by);
        try {
            switch (kind) {
            case 48:
                AppStore.getInstance().paintEntry(p, rec, value);
                break;
            case 57:
                FileBrowser.paintEntry(p, w, rec, value);
                break;
            case 59:
                FavorPage.drawEntry(p, w, rec, value);
                break;
            default:
                DownloadScreen.paintItem(p, w, rec, value);
                break;
            }
        } catch (RuntimeException e) {
        } finally {
            g.translate(-bx, -by);
        }
    }

    /** A plain frame around a box. */
    public static void drawFrame(final Painter p, final int x, final int y, final int w, final int h) {
        p.setColor(CONTROL_BORDER);
        p.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws the focus over the records of one element; maxW >= 0 limits each box's width. */
    public static void renderBlocks(final Painter p, final Widget w, final Vector recs, final int maxW) {
        // Each record of the element gets a focus frame 1 pixel outside its box, and non-text
        // records get a second frame just inside. Link markers and records shorter than 9 bytes
        // are skipped.
        if (recs == null || w.targetBlock == null) {
            return;
        }
        final int[] bounds = new int[4];
        p.setColor(FOCUS_COLOR);
        for (int i = 0; i < recs.size(); i++) {
            final byte[] rec = (byte[]) recs.elementAt(i);
            if (rec == null || rec.length < 9 || rec[0] == 14 || rec[0] == 15) {
                continue;
            }
            // The screen position comes from w.readBounds relative to w.targetBlock, and the width
            // and height come from the record's size word.
            w.readBounds(w.targetBlock, rec, bounds);
            int width = readX(rec, 5);
            final int height = readY(rec, 5);
            if (maxW >= 0 && width > maxW) {
                width = maxW;
            }
            if (width <= 0 || height <= 0) {
                continue;
            }
            p.drawRect(bounds[0] - 1, bounds[1] - 1, width + 1, height + 1);
            if (rec[0] != 0) {
                p.drawRect(bounds[0], bounds[1], width - 1, height - 1);
            }
        }
    }
}
