/*
 * Turns an HTML byte stream into callbacks for start tags, end tags, text and comments, and
 * computes a style for each element. The nested Decoder turns bytes into chars using a UTF-8,
 * single-byte or double-byte mode. parseBody scans those chars and hands each kind of markup to a
 * reader. Text is buffered and flushed with its whitespace collapsed and its entities decoded.
 * Start tags get a style built from the parent's inherited properties, the default and page
 * sheets, presentational attributes and the inline style attribute. They are kept on a stack of
 * open elements with that style, so implied, stray and missing end tags can be resolved against
 * it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * HTML tokenizer: reads a page in its charset and reports start tags, end tags, text and comments
 * (tag names lower case, with their hashCode), keeping the computed style of the element reported.
 * Tags of tagFilter (the block tags) are balanced: a stray end tag is dropped and an open one is
 * closed before its parent's end.
 */
public abstract class HtmlParser {
    // tags with no end tag
    private static final String[] voidTags = { "br", "img", "input", "hr", "meta", "link", "base", "embed", "ucf",
            "col", "area", "param", "frame", "wbr" };
    // properties passed on to children
    private static final int[] inherited = { 0, 2, 3, 4, 5, 6, 11, 14, 16 };

    public Widget widget;
    public TaskHandler handler;
    public Loader config;
    public Sink listener;
    /**
     * The style reported with each callback: startTag sets it to the new element's style, closeAt
     * to the closing element's and then its parent's, flushText to the innermost open element's; a
     * fresh Attributes stands in when nothing is open.
     */
    public Attributes attributes = new Attributes();
    public byte[] currentLink = null;
    public Decoder encoder = new Decoder();
    /**
     * Set by applyStyles and cleared by reset; recorder holds the page sheet that startTag applies
     * after the default sheet.
     */
    public boolean recording = false;
    public int recordIndex = 0;
    public StyleSheet recorder = null;
    /**
     * Hashes of tag names whose end tags are dropped when no element of that name is open; null
     * filters nothing.
     */
    public int[] tagFilter = null;

    private StyleSheet defaults = null;
    /**
     * Hashes of tags for which startTag computes no style and hands on the parent's Attributes
     * object itself.
     */
    private int[] noStyle = null;
    /**
     * Parallel lists of the current start tag's attribute names and values, emptied at each start
     * tag, so getAttr only answers for the tag being reported.
     */
    private final Vector attrNames = new Vector();
    private final Vector attrValues = new Vector();
    // open elements: Object[] { String name, Attributes style }
    private final Vector open = new Vector();
    /**
     * Character data gathered since the last tag, emitted by flushText.
     */
    private final StringBuffer text = new StringBuffer();
    /**
     * One pushed-back char; -2 marks it empty because -1 already means end of input.
     */
    private int pushback = -2;
    /**
     * Whether the last emitted text ended in a space (true at the start), so flushText drops
     * leading whitespace that would double it across a tag boundary.
     */
    private boolean spaceEnded = true;

    /** The decoding reader over the body. */
    public static final class Decoder {
        public String encoding = "";
        public InputStream source = null;
        /**
         * Bytes read ahead from source; position is the next unread one and length how many are
         * valid.
         */
        private final byte[] buffer = new byte[2048];
        private int length = 0;
        private int position = 0;
        private byte mode = 0; // 0 UTF-8, 1 single byte, 2 double byte

        /** Goes on decoding the source in that charset. */
        public final void setEncoding(final InputStream source, final String charset)
                throws UnsupportedEncodingException {
            // Only a probe: the String constructor throws UnsupportedEncodingException for an
            // unknown charset before any field changes.
            new String(new byte[] { 65 }, charset);
            // Switching charset on the same stream keeps the bytes already buffered, so decoding
            // resumes where it stopped; a new stream starts with an empty buffer.
            if (source != this.source) {
                this.length = 0;
                this.position = 0;
            }
            this.source = source;
            this.encoding = charset;
            // The mode is picked by lower-cased prefix: "UTF-8" gives 0, "ISO-8859-1" or
            // "windows-1251" gives 1, and any other charset is read as two bytes per non-ASCII
            // char.
            final String cs = charset.toLowerCase();
            if (cs.startsWith("utf-8") || cs.startsWith("utf8")) {
                this.mode = 0;
            } else if (cs.startsWith("iso-8859") || cs.startsWith("windows-125") || cs.startsWith("us-ascii")
                    || cs.startsWith("latin") || cs.startsWith("koi8") || cs.startsWith("cp125")) {
                this.mode = 1;
            } else {
                this.mode = 2;
            }
        }

        private int readByte() throws IOException {
            if (this.position >= this.length) {
                if (this.source == null) {
                    return -1;
                }
                // A read of 0 or -1 bytes yields -1 and leaves the buffer empty, so the next call
                // tries the source again.
                this.length = this.source.read(this.buffer, 0, this.buffer.length);
                this.position = 0;
                if (this.length <= 0) {
                    this.length = 0;
                    return -1;
                }
            }
            return this.buffer[this.position++] & 0xFF;
        }

        /** The next char, -1 at the end. */
        public final int read() throws IOException {
            final int b = this.readByte();
            // Bytes below 0x80 are returned as they are in every mode, and -1 passes straight
            // through at end of input.
            if (b < 0x80) {
                return b;
            }
            if (this.mode == 1) {
                // Each high byte is decoded on its own through the platform charset.
                return new String(new byte[] { (byte) b }, this.encoding).charAt(0);
            }
            if (this.mode == 2) {
                // Any high byte is taken as the lead of a pair; a pair that decodes to nothing
                // becomes '?'.
                final int b2 = this.readByte();
                if (b2 < 0) {
                    return -1;
                }
                final String s = new String(new byte[] { (byte) b, (byte) b2 }, this.encoding);
                return s.length() > 0 ? s.charAt(0) : '?';
            }
            // UTF-8 by hand: the lead byte gives the count of continuation bytes and its payload
            // bits, and each continuation adds six bits. For E2 80 94, c goes 0x2, then 0x80, then
            // 0x2014. Continuation bytes are not checked, a stray continuation or a longer lead
            // gives '?', and end of input inside a sequence gives -1.
            int n;
            int c;
            if ((b & 0xE0) == 0xC0) {
                n = 1;
                c = b & 0x1F;
            } else if ((b & 0xF0) == 0xE0) {
                n = 2;
                c = b & 0x0F;
            } else if ((b & 0xF8) == 0xF0) {
                n = 3;
                c = b & 0x07;
            } else {
                return '?';
            }
            for (int i = 0; i < n; i++) {
                final int next = this.readByte();
                if (next < 0) {
                    return -1;
                }
                c = c << 6 | next & 0x3F;
            }
            // Code points above 0xFFFF don't fit in one char, so they become '?'.
            return c > 0xFFFF ? '?' : c;
        }
    }

    public HtmlParser(final Widget widget, final TaskHandler handler, final Loader loader, final Sink listener) {
        this.widget = widget;
        this.handler = handler;
        this.config = loader;
        this.listener = listener;
    }

    /**
     * During each callback, attributes holds the style of the element or text reported; during
     * handleStartTag, getAttr and hasAttr read that tag's attributes.
     */
    public abstract void handleStartTag(String tag, int hash);

    public abstract void handleEndTag(String tag, int hash);

    public abstract void handleText(String text);

    public abstract void handleComment(String comment);

    /** Value of an attribute of the current tag, null when absent. */
    public final String getAttr(final String name) {
        final int i = this.attrNames.indexOf(name);
        return i == -1 ? null : (String) this.attrValues.elementAt(i);
    }

    public final boolean hasAttr(final String name) {
        return this.attrNames.indexOf(name) != -1;
    }

    /** The image setting of the load, <= 0 = no images. */
    public final int getImageMode() {
        // Without a loader, images are treated as on (1).
        return this.config == null ? 1 : this.config.imageMode;
    }

    /** Text of the link just closed. */
    public final void addLinkText(final String s) {
        this.widget.addLabel(s);
    }

    /** The default sheet, the tags that take no style of their own, and the page sheet to start with. */
    public final void applyStyles(final StyleSheet defaults, final int[] noStyleTags, final String pageCss) {
        this.defaults = defaults;
        this.noStyle = noStyleTags;
        this.recorder = new StyleSheet();
        // The page sheet is loaded relative to widget.url at index 0, and recordIndex then starts
        // at 1.
        this.recorder.load(this.widget.url, pageCss, 0);
        this.recording = true;
        this.recordIndex = 1;
    }

    /**
     * Clears the per-page state; the default sheet, the no-style list and the decoder are kept.
     */
    public void reset() {
        this.attrNames.removeAllElements();
        this.attrValues.removeAllElements();
        this.open.removeAllElements();
        this.text.setLength(0);
        this.pushback = -2;
        this.spaceEnded = true;
        this.attributes = new Attributes();
        this.currentLink = null;
        this.recording = false;
        this.recordIndex = 0;
        this.recorder = null;
        this.tagFilter = null;
    }

    private boolean running() {
        // With no handler the parse never stops early; otherwise it stops as soon as the handler
        // is no longer ready.
        return this.handler == null || this.handler.isReady();
    }

    private int next() throws IOException {
        if (this.pushback != -2) {
            final int c = this.pushback;
            this.pushback = -2;
            return c;
        }
        return this.encoder.read();
    }

    /** Reads the page to its end, reporting what it finds. */
    public final void parseBody(final InputStream source) {
        // The source is set directly, keeping the decoder's charset mode; open elements and
        // pending text from an earlier parse are dropped.
        if (this.encoder.source != source) {
            this.encoder.source = source;
        }
        this.open.removeAllElements();
        this.text.setLength(0);
        this.spaceEnded = true;
        try {
            int c;
            // Readiness is checked after each char; when it fails the loop ends as at end of
            // input, so the pending text is still flushed.
            while ((c = this.next()) != -1 && this.running()) {
                if (c != '<') {
                    this.text.append((char) c);
                    continue;
                }
                final int d = this.next();
                if (d == '!') {
                    this.flushText();
                    this.readBang();
                } else if (d == '/') {
                    this.flushText();
                    this.readEndTag();
                } else if (d == '?') {
                    this.flushText();
                    this.skipTo('>');
                } else if (d >= 'a' && d <= 'z' || d >= 'A' && d <= 'Z') {
                    this.flushText();
                    this.readStartTag((char) d);
                } else {
                    this.text.append('<');
                    if (d != -1) {
                        this.pushback = d;
                    }
                }
            }
            this.flushText();
        } catch (IOException e) {
        }
        // Reached at end of input, on a stop, or after a read error: every element still on the
        // stack gets its end tag, innermost first.
        while (this.open.size() > 0) {
            this.closeAt(this.open.size() - 1);
        }
    }

    private void skipTo(final char end) throws IOException {
        int c;
        while ((c = this.next()) != -1 && c != end) {
        }
    }

    private void readBang() throws IOException {
        // Only "<!--" opens a comment; a doctype or other "<!" markup is skipped up to the next
        // '>'.
        final int a = this.next();
        if (a != '-') {
            this.skipTo('>');
            return;
        }
        final int b = this.next();
        if (b != '-') {
            this.skipTo('>');
            return;
        }
        final StringBuffer sb = new StringBuffer();
        int c;
        // The comment runs to the first "-->": each '>' is checked against the two chars before
        // it, and all three are cut off, so "<!-- hi -->" reports " hi ". With no "-->" the rest
        // of the input becomes the comment.
        while ((c = this.next()) != -1) {
            sb.append((char) c);
            final int n = sb.length();
            if (c == '>' && n >= 3 && sb.charAt(n - 2) == '-' && sb.charAt(n - 3) == '-') {
                sb.setLength(n - 3);
                break;
            }
        }
        this.handleComment(sb.toString());
    }

    private void readEndTag() throws IOException {
        final StringBuffer sb = new StringBuffer();
        int c;
        while ((c = this.next()) != -1 && c != '>') {
            sb.append((char) c);
        }
        // The end tag name is all text up to '>', trimmed and lower-cased; "</>" is ignored.
        final String name = sb.toString().trim().toLowerCase();
        if (name.length() > 0) {
            this.endTag(name);
        }
    }

    private static boolean isSpace(final int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private void readStartTag(final char first) throws IOException {
        final StringBuffer sb = new StringBuffer();
        sb.append(first);
        int c;
        // The tag name stops at whitespace, '>' or '/', and that stop char stays in c for the
        // attribute loop.
        while ((c = this.next()) != -1 && !isSpace(c) && c != '>' && c != '/') {
            sb.append((char) c);
        }
        final String name = sb.toString().toLowerCase();
        this.attrNames.removeAllElements();
        this.attrValues.removeAllElements();
        boolean selfClosing = false;
        while (c != -1 && c != '>') {
            if (isSpace(c)) {
                c = this.next();
                continue;
            }
            // A '/' marks the tag self-closing, but any attribute after it clears the mark again,
            // so only a '/' as the last thing before '>' counts, as in "<br/>".
            if (c == '/') {
                selfClosing = true;
                c = this.next();
                continue;
            }
            selfClosing = false;
            final StringBuffer an = new StringBuffer();
            // Attribute names stop at whitespace, '=', '>' or '/'; whitespace around '=' is
            // skipped.
            while (c != -1 && !isSpace(c) && c != '=' && c != '>' && c != '/') {
                an.append((char) c);
                c = this.next();
            }
            while (isSpace(c)) {
                c = this.next();
            }
            // An attribute without '=' gets the empty string, so hasAttr still finds it.
            String value = "";
            if (c == '=') {
                c = this.next();
                while (isSpace(c)) {
                    c = this.next();
                }
                final StringBuffer av = new StringBuffer();
                // A quoted value runs to the same quote and may hold '>' or spaces; the char after
                // the closing quote is read next. An unquoted value stops only at whitespace or
                // '>', so "href=/a/b" keeps its slashes.
                if (c == '"' || c == '\'') {
                    final int quote = c;
                    while ((c = this.next()) != -1 && c != quote) {
                        av.append((char) c);
                    }
                    c = this.next();
                } else {
                    while (c != -1 && !isSpace(c) && c != '>') {
                        av.append((char) c);
                        c = this.next();
                    }
                }
                value = decodeEntities(av.toString());
            }
            final String key = an.toString().toLowerCase();
            // Names are lower-cased; a repeated name keeps its first value, and nameless
            // attributes are dropped.
            if (key.length() > 0 && !this.attrNames.contains(key)) {
                this.attrNames.addElement(key);
                this.attrValues.addElement(value);
            }
        }
        // Reached at '>' or at end of input, so an unterminated tag is still reported.
        this.startTag(name, selfClosing);
    }

    /**
     * Linear scans of hash arrays; a null array matches nothing.
     */
    private boolean filtered(final int hash) {
        for (int i = 0; this.tagFilter != null && i < this.tagFilter.length; i++) {
            if (this.tagFilter[i] == hash) {
                return true;
            }
        }
        return false;
    }

    private boolean unstyled(final int hash) {
        for (int i = 0; this.noStyle != null && i < this.noStyle.length; i++) {
            if (this.noStyle[i] == hash) {
                return true;
            }
        }
        return false;
    }

    private static boolean isVoid(final String name) {
        for (int i = 0; i < voidTags.length; i++) {
            if (voidTags[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    private String openName(final int i) {
        return (String) ((Object[]) this.open.elementAt(i))[0];
    }

    private Attributes openStyle(final int i) {
        return i < 0 ? null : (Attributes) ((Object[]) this.open.elementAt(i))[1];
    }

    /** Index of the innermost open element named name, searching down to one of the stop names; -1. */
    private int findOpen(final String name, final String[] stops) {
        // The stop names keep a search inside its container: a new cell looks for an open td only
        // as far as the nearest tr or table, so a cell of a nested table never closes a cell of
        // the outer one.
        for (int i = this.open.size() - 1; i >= 0; i--) {
            final String n = this.openName(i);
            if (n.equals(name)) {
                return i;
            }
            for (int k = 0; stops != null && k < stops.length; k++) {
                if (stops[k].equals(n)) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /** Closes the open elements from the innermost down to index i, reporting their end tags. */
    private void closeAt(final int i) {
        // Closing index i also closes everything opened inside it; closeAt(0) empties the stack.
        // attributes is the closing element's style during handleEndTag, then its parent's.
        while (this.open.size() > i) {
            final int top = this.open.size() - 1;
            final String name = this.openName(top);
            this.attributes = this.openStyle(top);
            this.handleEndTag(name, name.hashCode());
            this.open.removeElementAt(top);
            final Attributes parent = this.openStyle(this.open.size() - 1);
            this.attributes = parent == null ? new Attributes() : parent;
        }
    }

    /** Implied end tags: a new paragraph, cell, row, list item or option closes the open one. */
    private void closeImplied(final String name) {
        // For a block start, only a p that is the innermost open element is closed. For td and th
        // the later of the two open cells is closed, along with anything still open inside it, so
        // "<tr><td>a<td>b" closes the first td before the second starts.
        int i = -1;
        if ("p".equals(name) || "div".equals(name) || "table".equals(name) || "ul".equals(name)
                || "ol".equals(name) || name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1'
                && name.charAt(1) <= '6' || "form".equals(name)) {
            if (this.open.size() > 0 && "p".equals(this.openName(this.open.size() - 1))) {
                i = this.open.size() - 1;
            }
        } else if ("td".equals(name) || "th".equals(name)) {
            final String[] stops = { "tr", "table" };
            i = Math.max(this.findOpen("td", stops), this.findOpen("th", stops));
        } else if ("tr".equals(name)) {
            i = this.findOpen("tr", new String[] { "table" });
        } else if ("li".equals(name)) {
            i = this.findOpen("li", new String[] { "ul", "ol" });
        } else if ("option".equals(name)) {
            i = this.findOpen("option", new String[] { "select" });
        }
        if (i >= 0) {
            this.closeAt(i);
        }
    }

    private void startTag(final String name, final boolean selfClosing) throws IOException {
        final int hash = name.hashCode();
        // Implied ends come first, so the parent read next is the element the new one really sits
        // in.
        this.closeImplied(name);
        final Attributes parent = this.openStyle(this.open.size() - 1);
        Attributes style;
        // A no-style tag reuses the parent's Attributes object rather than a copy, or gets a new
        // empty one at top level.
        if (this.unstyled(hash)) {
            style = parent == null ? new Attributes() : parent;
        } else {
            style = new Attributes();
            if (parent != null) {
                // Only the inherited property indices are copied, and only those the parent has a
                // unit for (-1 meaning unset).
                for (int i = 0; i < inherited.length; i++) {
                    final byte unit = parent.unitOf(inherited[i]);
                    if (unit != -1) {
                        style.set(inherited[i], parent.get(inherited[i]), unit);
                    }
                }
            }
            // Later steps overwrite earlier ones: default sheet, page sheet, presentational
            // attributes, then the inline style attribute.
            if (this.defaults != null) {
                this.defaults.apply(style, name, this);
            }
            if (this.recorder != null) {
                this.recorder.apply(style, name, this);
            }
            this.presentational(style);
            final String inline = this.getAttr("style");
            if (inline != null) {
                style.parse(null, inline);
            }
        }
        this.attributes = style;
        this.handleStartTag(name, hash);
        // Void and self-closing elements are reported but never pushed, so no end tag is reported
        // for them; the style goes back to the parent's.
        if (isVoid(name) || selfClosing) {
            this.attributes = parent == null ? new Attributes() : parent;
            return;
        }
        this.open.addElement(new Object[] { name, style });
        // The element is pushed before its raw content is read, so the endTag at the end of
        // readRaw finds it.
        if ("script".equals(name) || "style".equals(name) || "textarea".equals(name)) {
            this.readRaw(name);
        }
    }

    /** HTML attributes that mean style: align, bgcolor, color. */
    private void presentational(final Attributes style) {
        // align is kept only when Attributes.keyword maps it to 7, 8 or 9, and is set as property
        // 16; a color is set only when parseColor accepts it (not -1).
        final String align = this.getAttr("align");
        if (align != null) {
            final int k = Attributes.keyword(align.toLowerCase());
            if (k == 7 || k == 8 || k == 9) {
                style.set(16, k, Attributes.KEYWORD);
            }
        }
        final String bgcolor = this.getAttr("bgcolor");
        if (bgcolor != null && Attributes.parseColor(bgcolor.toLowerCase()) != -1) {
            style.set(1, Attributes.parseColor(bgcolor.toLowerCase()), Attributes.COLOR);
        }
        final String color = this.getAttr("color");
        if (color != null && Attributes.parseColor(color.toLowerCase()) != -1) {
            style.set(0, Attributes.parseColor(color.toLowerCase()), Attributes.COLOR);
        }
    }

    /** Script, style and textarea text runs to their end tag unparsed. */
    private void readRaw(final String name) throws IOException {
        // The body ends at the first "</name" in any letter case, so "</SCRIPT>" ends a script,
        // and the rest of that end tag is skipped up to '>'. With no end tag, the rest of the
        // input becomes the body.
        final String end = "</" + name;
        final StringBuffer sb = new StringBuffer();
        int c;
        while ((c = this.next()) != -1) {
            sb.append((char) c);
            final int n = sb.length();
            // The match is only tried once enough chars are read; a '>' can't end "</name", so it
            // is skipped too.
            if (c == '>' || n < end.length()) {
                continue;
            }
            boolean found = true;
            for (int k = 0; k < end.length(); k++) {
                if (Character.toLowerCase(sb.charAt(n - end.length() + k)) != end.charAt(k)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                sb.setLength(n - end.length());
                this.skipTo('>');
                break;
            }
        }
        String body = sb.toString();
        // Textarea text keeps its whitespace and gets its entities decoded; script and style text
        // is trimmed and left raw. Empty bodies are not reported.
        if ("textarea".equals(name)) {
            body = decodeEntities(body);
        } else {
            body = body.trim();
        }
        if (body.length() > 0) {
            this.handleText(body);
        }
        // Closes the element that startTag pushed, reporting its end tag.
        this.endTag(name);
    }

    private void endTag(final String name) {
        final int hash = name.hashCode();
        // The innermost open element of that name is closed together with everything above it on
        // the stack.
        final int i = this.findOpen(name, null);
        if (i == -1) {
            // a stray end tag of a block would pop a block that is not its own
            if (!this.filtered(hash) && !"form".equals(name) && !"select".equals(name)
                    && !"option".equals(name) && !"textarea".equals(name)) {
                this.handleEndTag(name, hash);
            }
            return;
        }
        this.closeAt(i);
    }

    private void flushText() {
        if (this.text.length() == 0) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        // Whitespace runs collapse to one space, and a run at the start is dropped when the
        // previous text ended in a space. With spaceEnded true, "  a \n b " becomes "a b ".
        boolean space = this.spaceEnded;
        for (int i = 0; i < this.text.length(); i++) {
            final char ch = this.text.charAt(i);
            if (isSpace(ch)) {
                if (!space) {
                    sb.append(' ');
                    space = true;
                }
            } else {
                sb.append(ch);
                space = false;
            }
        }
        this.text.setLength(0);
        // Entities are decoded after collapsing, so an &nbsp; yields a space that survives next to
        // other whitespace.
        final String s = decodeEntities(sb.toString());
        // A lone space between block-level containers is dropped, and spaceEnded then keeps its
        // old value.
        if (s.length() == 0 || " ".equals(s) && this.inBlockContext()) {
            return;
        }
        this.spaceEnded = space;
        // The text takes the style of the innermost open element, or a fresh one at top level.
        final Attributes style = this.openStyle(this.open.size() - 1);
        this.attributes = style == null ? new Attributes() : style;
        this.handleText(s);
    }

    private boolean inBlockContext() {
        // Outside any element, or directly inside these containers, a single space counts as
        // layout whitespace.
        if (this.open.size() == 0) {
            return true;
        }
        final String n = this.openName(this.open.size() - 1);
        return "table".equals(n) || "tr".equals(n) || "select".equals(n) || "ul".equals(n) || "ol".equals(n)
                || "head".equals(n) || "html".equals(n) || "body".equals(n) || "div".equals(n);
    }

    /**
     * entityNames and entityChars are parallel: the name at index k decodes to the char at k, and
     * nbsp, ensp and emsp all give a plain space.
     */
    private static final String[] entityNames = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg",
            "middot", "raquo", "laquo", "hellip", "mdash", "ndash", "yen", "times", "rarr", "larr", "bull",
            "ldquo", "rdquo", "lsquo", "rsquo", "deg", "trade", "ensp", "emsp" };
    private static final char[] entityChars = { '&', '<', '>', '"', '\'', ' ', '\u00a9', '\u00ae', '\u00b7',
            '\u00bb', '\u00ab', '\u2026', '\u2014', '\u2013', '\u00a5', '\u00d7', '\u2192', '\u2190', '\u2022',
            '\u201c', '\u201d', '\u2018', '\u2019', '\u00b0', '\u2122', ' ', ' ' };

    /** Replaces character references and the common named entities. */
    public static String decodeEntities(final String s) {
        // A string without '&' is returned as the same object.
        if (s.indexOf('&') == -1) {
            return s;
        }
        final StringBuffer sb = new StringBuffer(s.length());
        final int n = s.length();
        for (int i = 0; i < n; i++) {
            final char c = s.charAt(i);
            if (c != '&') {
                sb.append(c);
                continue;
            }
            // A reference needs a ';' at most ten chars after '&'; otherwise the '&' is kept as
            // text and the scan goes on from the next char.
            int end = s.indexOf(';', i);
            if (end == -1 || end - i > 10) {
                sb.append(c);
                continue;
            }
            final String name = s.substring(i + 1, end);
            int decoded = -1;
            // "#" starts a decimal reference and "#x" or "#X" a hex one, so "&#38;" and "&#x26;"
            // both give '&'. A number that fails to parse, as in "&#;", counts as unknown.
            if (name.startsWith("#")) {
                try {
                    decoded = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                } catch (Exception e) {
                    decoded = -1;
                }
            } else {
                for (int k = 0; k < entityNames.length; k++) {
                    if (entityNames[k].equals(name)) {
                        decoded = entityChars[k];
                        break;
                    }
                }
            }
            // Unknown names and values outside 0..0xFFFF keep the '&' literally; a match skips
            // past the ';'. So "a &lt; b" becomes "a < b", while "a &foo; b" is left as it is.
            if (decoded < 0 || decoded > 0xFFFF) {
                sb.append(c);
                continue;
            }
            sb.append((char) decoded);
            i = end;
        }
        return sb.toString();
    }
}
