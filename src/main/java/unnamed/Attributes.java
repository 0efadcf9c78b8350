/*
 * Holds a small map from property id to a value and unit in three parallel arrays, filled mostly
 * by parse. parse splits CSS text into declarations and routes each through declare to typed
 * setters that turn keywords, colours and lengths into integers. Shorthands (font, background,
 * margin, padding, border) are broken into words and spread over several ids. Block reads these
 * sets back through get and unitOf to size and paint page records. Ids stay unique because every
 * write goes through set, which replaces an existing entry before appending.
 */
package unnamed;

/**
 * A CSS-like property set: (property id, value, unit) triples.
 * Property ids (one table for the whole program):
 *  0 color, 1 background-color, 2 font-size, 3 font-weight, 4 font-style, 5 text-decoration,
 *  6 line-height, 7 vertical-align, 8 width, 9 max-width, 10 display, 11 white-space, 12 float,
 *  13 clear, 14 visibility, 15 text-indent, 16 text-align,
 *  22-25 margin top/right/bottom/left, 26-29 border colour, 30-33 border width,
 *  34-37 border style, 38-41 padding, 42 height, 43 min-height, 60 row vertical alignment.
 * Units: 9 px x1000, 10 percent x1000, 11 em x1000, 12 number x1000, 16 keyword, 17 colour.
 */
public final class Attributes {
    /**
     * Lengths and plain numbers are stored as fixed point times 1000, so 1.5em is kept as 1500
     * with unit EM and 12px as 12000 with unit PX. KEYWORD values are codes from keywordCodes, and
     * COLOR values are 24-bit RGB.
     */
    public static final byte PX = 9;
    public static final byte PERCENT = 10;
    public static final byte EM = 11;
    public static final byte NUMBER = 12;
    public static final byte KEYWORD = 16;
    public static final byte COLOR = 17;

    // keyword codes (unit 16)
    private static final String[] keywordNames = { "none", "normal", "bold", "italic", "underline", "line-through",
            "left", "center", "right", "top", "bottom", "block", "inline", "table-cell", "small", "medium", "large",
            "auto", "hidden", "nowrap", "x-small", "x-large", "justify", "bolder", "both", "visible", "inline-block",
            "list-item", "xx-small", "xx-large", "smaller", "larger", "solid", "dashed", "dotted", "double", "middle",
            "oblique", "lighter", "inherit", "table", "table-row", "pre", "baseline" };
    /**
     * Parallel to keywordNames: entry i is the code of name i, not its position. Several names
     * share a code: oblique and italic give 4, lighter and normal give 2, and middle gives 115.
     * inherit gives 0, which setKeyword and setLength treat as no keyword because they keep only
     * codes above 0.
     */
    private static final int[] keywordCodes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 35, 36, 37, 38, 115, 4, 2, 0, 39, 40, 41, 42 };

    /**
     * Parallel to colorValues; gray and grey give the same value.
     */
    private static final String[] colorNames = { "black", "white", "red", "green", "blue", "gray", "grey", "silver",
            "yellow", "orange", "purple", "navy", "maroon", "olive", "teal", "aqua", "fuchsia", "lime" };
    private static final int[] colorValues = { 0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0x808080, 0x808080,
            0xC0C0C0, 0xFFFF00, 0xFFA500, 0x800080, 0x000080, 0x800000, 0x808000, 0x008080, 0x00FFFF, 0xFF00FF,
            0x00FF00 };

    /**
     * ids, values and units are parallel arrays, and only the first size entries are valid. They
     * start with room for four and are replaced by doubled copies in set, so a reference held
     * across a write can go stale.
     */
    public int[] ids = new int[4];
    public int[] values = new int[4];
    public byte[] units = new byte[4];
    public int size = 0;

    public Attributes() {
    }

    /**
     * Replaces the value and unit of an existing id in place, which keeps each id unique;
     * otherwise it appends, growing the arrays first. Lookups here and in get and unitOf are
     * linear scans over the size entries.
     */
    public final void set(final int id, final int value, final byte unit) {
        for (int i = 0; i < this.size; i++) {
            if (this.ids[i] == id) {
                this.values[i] = value;
                this.units[i] = unit;
                return;
            }
        }
        // When full, all three arrays double together, e.g. from 4 to 8 slots, and the size valid
        // entries are copied over.
        if (this.size == this.ids.length) {
            int[] a = new int[this.size << 1];
            int[] b = new int[this.size << 1];
            byte[] c = new byte[this.size << 1];
            System.arraycopy(this.ids, 0, a, 0, this.size);
            System.arraycopy(this.values, 0, b, 0, this.size);
            System.arraycopy(this.units, 0, c, 0, this.size);
            this.ids = a;
            this.values = b;
            this.units = c;
        }
        this.ids[this.size] = id;
        this.values[this.size] = value;
        this.units[this.size] = unit;
        this.size++;
    }

    /** Value of a property, 0 when absent. */
    public final int get(final int id) {
        // A stored 0 and an absent id both read as 0 here; unitOf, which gives -1 only for absent
        // ids, tells them apart.
        for (int i = 0; i < this.size; i++) {
            if (this.ids[i] == id) {
                return this.values[i];
            }
        }
        return 0;
    }

    /** Unit of a property, -1 when absent. */
    public final byte unitOf(final int id) {
        for (int i = 0; i < this.size; i++) {
            if (this.ids[i] == id) {
                return this.units[i];
            }
        }
        return -1;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Copies each entry of other through set, so other's values win for shared ids while ids only
     * this set has are kept; null copies nothing.
     */
    public final void copyFrom(final Attributes other) {
        if (other == null) {
            return;
        }
        for (int i = 0; i < other.size; i++) {
            this.set(other.ids[i], other.values[i], other.units[i]);
        }
    }

    /**
     * The comparison does not depend on order: it needs equal sizes plus, for each id here, the
     * same value and unit under that id in other. Because set keeps ids unique, equal sizes with
     * every id found means both sets hold the same ids.
     */
    public final boolean sameAs(final Attributes other) {
        if (other == null || other.size != this.size) {
            return false;
        }
        for (int i = 0; i < this.size; i++) {
            int j = 0;
            while (j < other.size && other.ids[j] != this.ids[i]) {
                j++;
            }
            if (j == other.size || other.values[j] != this.values[i] || other.units[j] != this.units[i]) {
                return false;
            }
        }
        return true;
    }

    /** Parses CSS declarations ("prop: value; ...") into this set. The base is unused (URLs are not kept). */
    public final void parse(final Object base, final String css) {
        if (css == null) {
            return;
        }
        // Declarations are separated by ';', and a last one without ';' runs to the end. E.g.
        // "color:red;width:5px" yields "color:red" then "width:5px".
        int pos = 0;
        final int length = css.length();
        while (pos < length) {
            int end = css.indexOf(';', pos);
            if (end == -1) {
                end = length;
            }
            final String decl = css.substring(pos, end);
            pos = end + 1;
            final int colon = decl.indexOf(':');
            // A declaration without ':', such as the empty one between ";;", is skipped.
            if (colon == -1) {
                continue;
            }
            String value = decl.substring(colon + 1).trim();
            // Everything from '!' on is dropped, so "red !important" is read as "red".
            final int important = value.indexOf('!');
            if (important != -1) {
                value = value.substring(0, important).trim();
            }
            // Name and value are both lower-cased, so "BOLD" and "#FFF" match the lower-case
            // tables and a suffix such as "PX" is read as "px".
            this.declare(decl.substring(0, colon).trim().toLowerCase(), value.toLowerCase());
        }
    }

    private void declare(final String name, final String value) {
        if (value.length() == 0) {
            return;
        }
        if ("color".equals(name)) {
            this.setColor(0, value);
        } else if ("background-color".equals(name) || "background".equals(name)) {
            // Each word of the value that parses as a colour is stored as background-color (1). A
            // later colour word overwrites an earlier one, and other words are ignored.
            final String[] parts = words(value);
            for (int i = 0; i < parts.length; i++) {
                if (parseColor(parts[i]) != -1) {
                    this.setColor(1, parts[i]);
                }
            }
        } else if ("font-size".equals(name)) {
            this.setLength(2, value);
        } else if ("font-weight".equals(name)) {
            // A numeric weight maps to one of two codes: 600 or more gives 3 (bold), anything
            // lower gives 2 (normal). E.g. "700" gives 3 and "400" gives 2.
            if (value.length() > 0 && value.charAt(0) >= '0' && value.charAt(0) <= '9') {
                this.set(3, IoUtils.parseInt(value) >= 600 ? 3 : 2, KEYWORD);
            } else {
                this.setKeyword(3, value);
            }
        } else if ("font-style".equals(name)) {
            this.setKeyword(4, value);
        } else if ("font".equals(name)) {
            // The font shorthand is read word by word: bold sets font-weight and italic sets
            // font-style. Keyword codes 15 to 21 and 29 to 31 set font-size as a keyword, and a
            // word starting with a digit sets font-size as a length. Other words are ignored.
            final String[] parts = words(value);
            for (int i = 0; i < parts.length; i++) {
                final int k = keyword(parts[i]);
                if (k == 3) {
                    this.set(3, 3, KEYWORD);
                } else if (k == 4) {
                    this.set(4, 4, KEYWORD);
                } else if (k >= 15 && k <= 21 || k >= 29 && k <= 31) {
                    this.set(2, k, KEYWORD);
                } else if (parts[i].length() > 0 && parts[i].charAt(0) >= '0' && parts[i].charAt(0) <= '9') {
                    // In "12px/1.5" only the part before '/' is kept, so font-size becomes 12px.
                    final int slash = parts[i].indexOf('/');
                    this.setLength(2, slash == -1 ? parts[i] : parts[i].substring(0, slash));
                }
            }
        } else if ("text-decoration".equals(name)) {
            this.setKeyword(5, value);
        } else if ("line-height".equals(name)) {
            this.setLength(6, value);
        } else if ("vertical-align".equals(name)) {
            this.setKeyword(7, value);
        } else if ("width".equals(name)) {
            this.setLength(8, value);
        } else if ("max-width".equals(name)) {
            this.setLength(9, value);
        } else if ("display".equals(name)) {
            this.setKeyword(10, value);
        } else if ("white-space".equals(name)) {
            this.setKeyword(11, value);
        } else if ("float".equals(name)) {
            this.setKeyword(12, value);
        } else if ("clear".equals(name)) {
            this.setKeyword(13, value);
        } else if ("visibility".equals(name)) {
            this.setKeyword(14, value);
        } else if ("text-indent".equals(name)) {
            this.setLength(15, value);
        } else if ("text-align".equals(name)) {
            this.setKeyword(16, value);
        } else if ("height".equals(name)) {
            this.setLength(42, value);
        } else if ("min-height".equals(name)) {
            this.setLength(43, value);
        } else if ("margin".equals(name)) {
            this.setBox(22, value);
        } else if ("padding".equals(name)) {
            this.setBox(38, value);
        } else if (name.startsWith("margin-")) {
            // margin-top, -right, -bottom and -left map through side to ids 22 to 25, and padding
            // ones to 38 to 41. An unknown side sets nothing.
            final int side = side(name.substring(7));
            if (side != -1) {
                this.setLength(22 + side, value);
            }
        } else if (name.startsWith("padding-")) {
            final int side = side(name.substring(8));
            if (side != -1) {
                this.setLength(38 + side, value);
            }
        } else if ("border".equals(name)) {
            for (int s = 0; s < 4; s++) {
                this.setBorder(s, value);
            }
        } else if (name.startsWith("border-")) {
            // rest is what follows "border-". A side followed by a part ("top-width") sets that
            // part of that side, and a side alone ("top") is a full shorthand for it. With no side
            // ("width", "style", "color"), the part applies to all four sides.
            final String rest = name.substring(7);
            final int dash = rest.indexOf('-');
            final int side = side(dash == -1 ? rest : rest.substring(0, dash));
            if (side != -1) {
                if (dash == -1) {
                    this.setBorder(side, value);
                } else {
                    this.setBorderPart(side, rest.substring(dash + 1), value);
                }
            } else {
                for (int s = 0; s < 4; s++) {
                    this.setBorderPart(s, rest, value);
                }
            }
        }
    }

    private void setBorder(final int side, final String value) {
        final String[] parts = words(value);
        for (int i = 0; i < parts.length; i++) {
            final int k = keyword(parts[i]);
            // Each word is classified in turn. none, hidden and codes 35 to 38 (solid, dashed,
            // dotted, double) give the style; otherwise a colour gives the border colour, and any
            // other word is tried as a length. So "1px solid red" sets width, style and colour of
            // the side.
            if (k >= 35 && k <= 38 || k == 1 || k == 19) {
                this.set(34 + side, k, KEYWORD);
            } else if (parseColor(parts[i]) != -1) {
                this.setColor(26 + side, parts[i]);
            } else {
                this.setLength(30 + side, parts[i]);
            }
        }
    }

    private void setBorderPart(final int side, final String part, final String value) {
        if ("width".equals(part)) {
            this.setLength(30 + side, value);
        } else if ("style".equals(part)) {
            this.setKeyword(34 + side, value);
        } else if ("color".equals(part)) {
            this.setColor(26 + side, value);
        }
    }

    /**
     * Applies the CSS one-to-four value rule: a missing right copies top, bottom copies top and
     * left copies right. E.g. "1px 2px" gives top 1, right 2, bottom 1, left 2. first is the top
     * id, and the next three ids are right, bottom, left.
     */
    private void setBox(final int first, final String value) {
        final String[] parts = words(value);
        if (parts.length == 0) {
            return;
        }
        final String top = parts[0];
        final String right = parts.length > 1 ? parts[1] : top;
        final String bottom = parts.length > 2 ? parts[2] : top;
        final String left = parts.length > 3 ? parts[3] : right;
        this.setLength(first, top);
        this.setLength(first + 1, right);
        this.setLength(first + 2, bottom);
        this.setLength(first + 3, left);
    }

    /**
     * Only codes above 0 are stored, so unknown words (-1) and inherit (0) leave the property
     * unset.
     */
    private void setKeyword(final int id, final String value) {
        final int k = keyword(value);
        if (k > 0) {
            this.set(id, k, KEYWORD);
        }
    }

    private void setColor(final int id, final String value) {
        final int c = parseColor(value);
        if (c != -1) {
            this.set(id, c, COLOR);
        }
    }

    /**
     * Keywords such as auto or medium are kept as KEYWORD. Otherwise the text is read as an
     * optional '-', digits, an optional fraction and a unit suffix, and stored as the value times
     * 1000. E.g. "1.25em" gives whole 1 and fraction 250, stored as 1250 with EM.
     */
    private void setLength(final int id, final String value) {
        final int k = keyword(value);
        if (k > 0) {
            this.set(id, k, KEYWORD);
            return;
        }
        int i = 0;
        final int n = value.length();
        boolean negative = false;
        if (i < n && value.charAt(i) == '-') {
            negative = true;
            i++;
        }
        int whole = 0;
        int fraction = 0;
        int scale = 1000;
        boolean digits = false;
        for (; i < n && value.charAt(i) >= '0' && value.charAt(i) <= '9'; i++) {
            whole = whole * 10 + (value.charAt(i) - '0');
            digits = true;
        }
        if (i < n && value.charAt(i) == '.') {
            for (i++; i < n && value.charAt(i) >= '0' && value.charAt(i) <= '9'; i++) {
                // scale falls 100, 10, 1 as digits are read, so only three fractional digits
                // count. ".1234" gives fraction 123; further digits are consumed but ignored.
                if (scale > 1) {
                    scale /= 10;
                    fraction += (value.charAt(i) - '0') * scale;
                }
                digits = true;
            }
        }
        // Text without any digit ("-", "px", "inherit") sets nothing.
        if (!digits) {
            return;
        }
        int v = whole * 1000 + fraction;
        if (negative) {
            v = -v;
        }
        // The unit is whatever follows the number, trimmed. Unknown suffixes fall through to PX
        // with the number unchanged.
        final String unit = value.substring(i).trim();
        if (unit.length() == 0) {
            // a bare number: px for lengths, a factor for line-height
            this.set(id, v, id == 6 ? NUMBER : PX);
        } else if ("%".equals(unit)) {
            this.set(id, v, PERCENT);
        } else if ("em".equals(unit) || "ex".equals(unit)) {
            this.set(id, v, EM);
        } else if ("pt".equals(unit)) {
            // Points become pixels at 4/3, e.g. "12pt" gives 12000 * 4 / 3 = 16000, that is 16px.
            this.set(id, v * 4 / 3, PX);
        } else {
            this.set(id, v, PX);
        }
    }

    private static int side(final String s) {
        if ("top".equals(s)) {
            return 0;
        }
        if ("right".equals(s)) {
            return 1;
        }
        if ("bottom".equals(s)) {
            return 2;
        }
        if ("left".equals(s)) {
            return 3;
        }
        return -1;
    }

    /**
     * Returns the code from keywordCodes, not the index in keywordNames, or -1 for an unknown
     * name.
     */
    public static int keyword(final String s) {
        for (int i = 0; i < keywordNames.length; i++) {
            if (keywordNames[i].equals(s)) {
                return keywordCodes[i];
            }
        }
        return -1;
    }

    /** Colour text (#rgb, #hex read as a 24-bit number, rgb(), names) to RGB, -1 if it is no colour. */
    public static int parseColor(String s) {
        s = s.trim();
        // A 3-digit hex form doubles each digit, so "#f0a" becomes "ff00aa". Other lengths are
        // parsed as one hex number and masked to 24 bits, and non-hex text gives -1.
        if (s.startsWith("#")) {
            String hex = s.substring(1);
            if (hex.length() == 3) {
                hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                        .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
            }
            try {
                return Integer.parseInt(hex, 16) & 0xFFFFFF;
            } catch (Exception e) {
                return -1;
            }
        }
        if (s.startsWith("rgb(") && s.endsWith(")")) {
            // rgb() needs exactly three comma-separated parts. Each is clamped to 0..255 and
            // shifted in with red highest, so parts read as 255, 128, 0 give 0xFF8000.
            final String[] parts = IoUtils.split(s.substring(4, s.length() - 1), ",");
            if (parts.length == 3) {
                int c = 0;
                for (int i = 0; i < 3; i++) {
                    c = c << 8 | Math.min(255, Math.max(0, IoUtils.parseInt(parts[i].trim()))) & 0xFF;
                }
                return c;
            }
            return -1;
        }
        for (int i = 0; i < colorNames.length; i++) {
            if (colorNames[i].equals(s)) {
                return colorValues[i];
            }
        }
        return -1;
    }

    /**
     * Splits on whitespace (any char up to ' ') but keeps parenthesised text whole, so "1px rgb(0,
     * 0, 0)" yields two words. Runs of whitespace produce no empty words.
     */
    private static String[] words(final String s) {
        final java.util.Vector v = new java.util.Vector();
        int i = 0;
        final int n = s.length();
        while (i < n) {
            while (i < n && s.charAt(i) <= ' ') {
                i++;
            }
            final int start = i;
            int depth = 0;
            while (i < n && (s.charAt(i) > ' ' || depth > 0)) {
                if (s.charAt(i) == '(') {
                    depth++;
                } else if (s.charAt(i) == ')') {
                    depth--;
                }
                i++;
            }
            if (i > start) {
                v.addElement(s.substring(start, i));
            }
        }
        final String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
