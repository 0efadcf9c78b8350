/*
 * Handles focus, keys, pointer input and form controls for one rendered page held by a Widget.
 * findNext walks the Block tree in document order, testing each record's kind against a bit mask
 * and, when one is given, against the visible viewport; markAt and scrollTo then update the
 * widget's target and scroll fields. fire acts on the focused record according to its kind: it
 * opens URLs, toggles checkboxes and radios, or shows a TextBox, List or Alert whose answer comes
 * back through commandAction. Control values live in widget.groups as pairs of initial and edited
 * chars, which collect turns into name/value lists for getValues and submit.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Focus, keys, pointer and form values of one page (Widget.interpreter).
 * The focus is widget.targetBlock / targetIndex; the viewport is (originY, scrollY, width, height).
 */
public final class Interpreter implements CommandListener {
    /** Kinds that take the focus (the mask of Widget.restoreFocus). */
    public static final long FOCUS_MASK = -2533273968155920L;
    /** A link or form action asking first: prefix + text + separator + URL (Widget.beginLinkText, beginFormText). */
    public static final String CONFIRM_PREFIX = "ext:confirm:";
    /**
     * Ends the prompt text in a confirm URL: "ext:confirm:Sure?|/del" asks "Sure?" and then goes
     * to "/del".
     */
    public static final String CONFIRM_SEPARATOR = "|";

    /**
     * Layouts passed to Block readers: FORM_LAYOUT for the form record (kind 16) that submit
     * reads, VALUE_LAYOUT for the value of checkboxes, radios and kind 28 records, BUTTON_LAYOUT
     * for the button kind of kind 13.
     */
    private static final byte[] FORM_LAYOUT = { 5, 5, 5, 1, 1 };
    private static final byte[] VALUE_LAYOUT = { 5 };
    private static final byte[] BUTTON_LAYOUT = { 1 };

    // remembered text field values: form key -> (field name -> value)
    private static final Hashtable remembered = new Hashtable();
    // the page whose form was used last (for parseRecord)
    private static Interpreter last = null;

    public int formKey = 0;
    private final Widget widget;
    /**
     * Set through attach and handed to RequestBuilder.buildForm on a non-GET submit.
     */
    private DownloadScreen uploader = null;
    /**
     * The record whose TextBox or List is showing, and the URL waiting on a confirm Alert;
     * commandAction reads and clears both.
     */
    private byte[] editing = null;
    private String pendingUrl = null;
    /**
     * pressed is set when a press lands on a focusable element, and dragged by any drag after it;
     * a release fires only when pressed is set and dragged is not.
     */
    private boolean pressed = false;
    private boolean dragged = false;

    public Interpreter(final Widget widget) {
        this.widget = widget;
    }

    /** The upload screen that takes this page's file fields. */
    public final void attach(final DownloadScreen screen) {
        this.uploader = screen;
    }

    // ---- walking the tree ----

    public final byte[] findNext(final Block root, final long mask, final Block[] blk, final int[] ix) {
        // Forward search from the start of the tree, with no viewport test.
        return this.findNext(root, mask, null, blk, ix, 1);
    }

    /**
     * The next record or block (in document order, after blk[0]/ix[0]; -1 = the block edge) whose kind is
     * in the mask and, given a viewport {x, y, w, h}, meets it. dir 1 forward, -1 backward.
     * On a match blk[0]/ix[0] point at it and its bytes are returned; null at the end.
     */
    public final byte[] findNext(final Block root, final long mask, final int[] viewport, final Block[] blk,
            final int[] ix, final int dir) {
        if (root == null) {
            return null;
        }
        // With no start block, the walk begins before the root's first child going forward, or
        // after its last going backward.
        Block b = blk[0] == null ? root : blk[0];
        int i = blk[0] == null ? -1 : ix[0];
        if (dir >= 0) {
            while (true) {
                // Forward order is pre-order: a block's entry is tested when reached and its
                // children on the following steps; an empty block is tested but never entered.
                if (i >= 0 && i < b.count && b.children[i] instanceof Block
                        && ((Block) b.children[i]).count > 0) {
                    b = (Block) b.children[i];
                    i = 0;
                } else {
                    i++;
                }
                // At the end of a block the walk climbs to the entry after it in the parent; it
                // returns null at the root, at a block with no parent, or when the parent doesn't
                // list the block.
                while (i >= b.count) {
                    if (b == root || b.parent == null) {
                        return null;
                    }
                    final Block p = b.parent;
                    i = p.indexOf(b);
                    if (i < 0) {
                        return null;
                    }
                    b = p;
                    i++;
                }
                final byte[] found = this.match(b, i, mask, viewport);
                if (found != null) {
                    blk[0] = b;
                    ix[0] = i;
                    return found;
                }
            }
        }
        // Going backward, a start index outside 0..count is taken as the end of the block.
        if (i < 0 || i > b.count) {
            i = b.count;
        }
        while (true) {
            i--;
            if (i < 0) {
                if (b == root || b.parent == null) {
                    return null;
                }
                final Block p = b.parent;
                i = p.indexOf(b);
                if (i < 0) {
                    return null;
                }
                b = p;
            } else if (b.children[i] instanceof Block && ((Block) b.children[i]).count > 0) {
                b = (Block) b.children[i];
                i = b.count;
                continue;
            }
            final byte[] found = this.match(b, i, mask, viewport);
            if (found != null) {
                blk[0] = b;
                ix[0] = i;
                return found;
            }
        }
    }

    private byte[] match(final Block b, final int i, final long mask, final int[] viewport) {
        final Object o = b.children[i];
        final byte[] bs = o instanceof Block ? ((Block) o).data : (byte[]) o;
        // The kind in byte 0 selects a bit of the mask, and kinds outside 0..63 never match. For
        // the viewport test, a record must also have at least 9 bytes and pass widget.hitTest.
        if (bs == null || bs[0] < 0 || bs[0] > 63 || (mask >> bs[0] & 1L) == 0L) {
            return null;
        }
        if (viewport != null && (bs.length < 9
                || !this.widget.hitTest(b, i, viewport[0], viewport[1], viewport[2], viewport[3], 0))) {
            return null;
        }
        return bs;
    }

    // ---- entries, lists and groups ----

    public final int addEntry(final byte[] key, final byte[] value) {
        // keys and values grow together, so the returned index names both.
        this.widget.keys.addElement(key);
        this.widget.values.addElement(value);
        return this.widget.keys.size() - 1;
    }

    public final Vector listAt(final int i) {
        return (Vector) this.widget.lists.elementAt(i);
    }

    /** The list (form) holding the record, by identity, or -1. */
    public final int listIndexOf(final byte[] bs) {
        // Compares by reference through indexIn, so an equal copy of a record is not found.
        if (bs == null || this.widget.lists == null) {
            return -1;
        }
        for (int i = 0; i < this.widget.lists.size(); i++) {
            if (indexIn((Vector) this.widget.lists.elementAt(i), bs) != -1) {
                return i;
            }
        }
        return -1;
    }

    private char[][] group(final byte[] bs) {
        // Each group is a pair: index 0 holds the initial chars, index 1 the edited ones or null.
        // A record without attribute 24, or whose index is past the groups, has no group.
        final int g = recordIdOf(bs);
        if (g < 0 || this.widget.groups == null || g >= this.widget.groups.size()) {
            return null;
        }
        return (char[][]) this.widget.groups.elementAt(g);
    }

    private char[] currentChars(final byte[] bs) {
        final char[][] pair = this.group(bs);
        if (pair == null) {
            return null;
        }
        // The edited value wins over the initial one.
        return pair[1] != null ? pair[1] : pair[0];
    }

    /** The initial value of a group (a select's chosen options). */
    public final void setSelected(final short g, final char[] chosen, final int unused) {
        // The third argument is not read.
        if (g >= 0 && g < this.widget.groups.size()) {
            ((char[][]) this.widget.groups.elementAt(g))[0] = chosen;
        }
    }

    /** The edited value of a group. */
    public final void setChars(final short g, final char[] chars) {
        if (g >= 0 && this.widget.groups != null && g < this.widget.groups.size()) {
            ((char[][]) this.widget.groups.elementAt(g))[1] = chars;
            // An edit makes this the page that parseRecord reads from.
            last = this;
        }
    }

    /** Text of a field: the edited value of a text or file field (else its default), the initial value otherwise. */
    public final String stringOf(final byte[] bs) {
        final char[][] pair = this.group(bs);
        if (pair == null) {
            return null;
        }
        // Only kinds 6, 7 and 8 show their edited text; other kinds return the initial value even
        // after an edit.
        final char[] chars = (bs[0] == 6 || bs[0] == 7 || bs[0] == 8) && pair[1] != null ? pair[1] : pair[0];
        return chars == null ? null : new String(chars);
    }

    final boolean isChecked(final byte[] bs) {
        final char[] chars = this.currentChars(bs);
        // A checkbox or radio is checked when its first char is nonzero; fire and checkRadio store
        // {1} or {0}.
        return chars != null && chars.length > 0 && chars[0] != 0;
    }

    /** What a control shows: its text, the chosen option, a button label. */
    final String displayText(final byte[] bs) {
        switch (bs[0]) {
        case 6:
        case 13: {
            final char[] chars = this.currentChars(bs);
            return chars == null ? null : new String(chars);
        }
        case 7:
        case 8: {
            final String s = this.stringOf(bs);
            // Mode 3 is the mode editText opens as a password box, so its text is shown as stars:
            // "abc" gives "***".
            if (s != null && Block.indexOfPattern(bs, Widget.emptyQ, 2) == 3) {
                final char[] stars = new char[s.length()];
                for (int i = 0; i < stars.length; i++) {
                    stars[i] = '*';
                }
                return new String(stars);
            }
            return s;
        }
        case 9: {
            final char[] chosen = this.currentChars(bs);
            final Vector options = this.optionsOf(bs);
            if (chosen == null || options == null) {
                return null;
            }
            final StringBuffer sb = new StringBuffer();
            // chosen holds option indices as chars; each index in range adds that option's field
            // 0, and the fields are joined with commas, so {0, 2} over A, B, C gives "A,C".
            for (int i = 0; i < chosen.length; i++) {
                if (chosen[i] < options.size()) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(Block.readString((byte[]) options.elementAt(chosen[i]), Widget.emptyI, 0));
                }
            }
            return sb.toString();
        }
        default:
            return null;
        }
    }

    /** The option records of a select. */
    private Vector optionsOf(final byte[] select) {
        final int li = this.listIndexOf(select);
        if (li < 0) {
            return null;
        }
        final Vector list = this.listAt(li);
        // The select stores the index of its first option in its list and the count of its
        // options; the range is cut at the end of the list.
        final int first = Block.indexOfPattern(select, Widget.twoShortLayout, 0);
        final int n = Block.indexOfPattern(select, Widget.twoShortLayout, 1);
        final Vector options = new Vector();
        for (int i = first; i < first + n && i < list.size(); i++) {
            options.addElement(list.elementAt(i));
        }
        return options;
    }

    // ---- values ----

    /** {names, values} of every field of the page, in the order they were written (hidden fields too). */
    public final String[][] getValues() {
        final Vector names = new Vector();
        final Vector values = new Vector();
        for (int i = 0; this.widget.lists != null && i < this.widget.lists.size(); i++) {
            // No submitter is passed, so buttons and image buttons add nothing here.
            this.collect((Vector) this.widget.lists.elementAt(i), null, names, values);
        }
        return toArrays(names, values);
    }

    /** Whether a form value is the file a file field (6) of the page holds: only those are sent as files. */
    public final boolean isFile(final String name, final String value) {
        for (int i = 0; this.widget.lists != null && i < this.widget.lists.size(); i++) {
            final Vector list = (Vector) this.widget.lists.elementAt(i);
            for (int k = 0; k < list.size(); k++) {
                final byte[] bs = (byte[]) list.elementAt(k);
                // Both the name and the current text must match a kind 6 record.
                if (bs != null && bs[0] == 6 && name.equals(nameOf(bs)) && value.equals(this.stringOf(bs))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String[][] toArrays(final Vector names, final Vector values) {
        final String[][] out = new String[2][names.size()];
        names.copyInto(out[0]);
        values.copyInto(out[1]);
        return out;
    }

    private void collect(final Vector list, final byte[] submitter, final Vector names, final Vector values) {
        // Records without a name are skipped, whatever their kind.
        for (int i = 0; i < list.size(); i++) {
            final byte[] bs = (byte[]) list.elementAt(i);
            if (bs == null) {
                continue;
            }
            final String name = nameOf(bs);
            if (name == null) {
                continue;
            }
            switch (bs[0]) {
            case 4:
            case 5:
                // Checkboxes and radios count only when checked, and send their value field rather
                // than a stored text.
                if (this.isChecked(bs)) {
                    names.addElement(name);
                    values.addElement(Block.readString(bs, VALUE_LAYOUT, 0));
                }
                break;
            case 6:
            case 7:
            case 8:
            case 18:
            case 26: {
                // Text-like kinds are always sent, with "" when there is no value.
                final String v = this.stringOf(bs);
                names.addElement(name);
                values.addElement(v == null ? "" : v);
                break;
            }
            case 9: {
                final char[] chosen = this.currentChars(bs);
                final Vector options = this.optionsOf(bs);
                // A select sends one pair per chosen option, with the option's field 1 as the
                // value (displayText shows field 0), so a multiple select can repeat the name.
                for (int k = 0; chosen != null && options != null && k < chosen.length; k++) {
                    if (chosen[k] < options.size()) {
                        names.addElement(name);
                        values.addElement(Block.readString((byte[]) options.elementAt(chosen[k]), Widget.emptyI, 1));
                    }
                }
                break;
            }
            case 13:
                // A button sends its pair only when it is the one that submitted.
                if (bs == submitter) {
                    final String v = this.stringOf(bs);
                    names.addElement(name);
                    values.addElement(v == null ? "" : v);
                }
                break;
            case 17:
                // An image button sends name.x and name.y, both fixed at "0".
                if (bs == submitter) {
                    names.addElement(name + ".x");
                    values.addElement("0");
                    names.addElement(name + ".y");
                    values.addElement("0");
                }
                break;
            default:
                break;
            }
        }
    }

    /** The name attribute (20) of a control, null if it has none. */
    private static String nameOf(final byte[] bs) {
        final byte[] name = Block.attributeBytes(bs, 20);
        return name == null ? null : IoUtils.bytesToString(name);
    }

    // ---- statics ----

    public static int keyOf(final String s) {
        // Remembered forms are keyed by the hash of their resolved action URL; null gives 0.
        return s == null ? 0 : s.hashCode();
    }

    /** Control flags (attribute 22): 1 disabled, 8 multiple. */
    public static int readFlags(final byte[] bs) {
        return Block.attributeValue(bs, 22, 0);
    }

    /** The group index (attribute 24), -1 if none. */
    public static int recordIdOf(final byte[] bs) {
        return Block.attributeValue(bs, 24, -1);
    }

    public static int indexIn(final Vector v, final byte[] bs) {
        for (int i = 0; v != null && i < v.size(); i++) {
            if (v.elementAt(i) == bs) {
                return i;
            }
        }
        return -1;
    }

    /** The value a field holds on the page that used its form last; null for no record or no value. */
    public static Object parseRecord(final byte[] raw, final byte[] record, final int field) {
        // raw and field are not read. The record must belong to a form of the page used last, and
        // an empty value counts as none.
        if (record == null || last == null || last.listIndexOf(record) < 0) {
            return null;
        }
        final String v = last.stringOf(record);
        return IoUtils.isNotEmpty(v) ? v : null;
    }

    /** The value remembered for a field of a form, or null. */
    public static String lookup(final int formKey, final String name) {
        if (name == null) {
            return null;
        }
        // The form key is boxed to match the Integer keys that remember stores.
        final Hashtable fields = (Hashtable) remembered.get(new Integer(formKey));
        return fields == null ? null : (String) fields.get(name);
    }

    // ---- focus ----

    /** Focuses entry index of block and scrolls it into view; (null, -1) clears the focus. */
    public final void markAt(final Block block, final int index, final int mode) {
        // mode is not read. The target is set even for an index out of range, but only a valid
        // index updates lastBlock and lastIndex and scrolls.
        this.widget.targetBlock = block;
        this.widget.targetIndex = block == null ? -1 : index;
        if (block != null && index >= 0 && index < block.count) {
            this.widget.lastBlock = block;
            this.widget.lastIndex = index;
            this.scrollIntoView(block, index);
        }
    }

    public final int getFocusIndex() {
        return this.widget.targetIndex;
    }

    public final void resetNavigation() {
        this.widget.targetBlock = null;
        this.widget.targetIndex = -1;
        this.pressed = false;
        this.dragged = false;
    }

    private int[] boundsOf(final Block block, final int index) {
        // The bounds are the union of the element's drawn parts from collectCommands. Parts
        // shorter than 9 bytes or whose x reads 4095 are left out, and with none left the result
        // is null.
        final Vector parts = this.widget.collectCommands(block, index, 1);
        if (parts == null || parts.size() == 0) {
            return null;
        }
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        final int[] b = new int[4];
        for (int i = 0; i < parts.size(); i++) {
            final byte[] bs = (byte[]) parts.elementAt(i);
            if (bs.length < 9 || Block.readX(bs, 1) == 4095) {
                continue;
            }
            this.widget.readBounds(block, bs, b);
            x0 = Math.min(x0, b[0]);
            y0 = Math.min(y0, b[1]);
            x1 = Math.max(x1, b[0] + Block.readX(bs, 5));
            y1 = Math.max(y1, b[1] + Block.readY(bs, 5));
        }
        if (x0 == Integer.MAX_VALUE) {
            return null;
        }
        // Returned as {x, y, width, height}.
        return new int[] { x0, y0, x1 - x0, y1 - y0 };
    }

    private void scrollIntoView(final Block block, final int index) {
        final int[] b = this.boundsOf(block, index);
        if (b == null) {
            return;
        }
        final Widget w = this.widget;
        // Scrolls vertically only. An element above the view goes to the top; one below goes to
        // the bottom, or to the top if it is taller than the view. With height 100 and scrollY 0,
        // y 150 h 30 scrolls to 80, while h 200 scrolls to 150.
        if (b[1] < w.scrollY) {
            this.scrollTo(w.originY, b[1]);
        } else if (b[1] + b[3] > w.scrollY + w.height) {
            this.scrollTo(w.originY, Math.min(b[1], b[1] + b[3] - w.height));
        }
    }

    private boolean scrollTo(final int x, final int y) {
        final Widget w = this.widget;
        // originY holds the horizontal offset here. Both offsets are clamped to the page, and a
        // page smaller than the view clamps to 0; false means nothing moved.
        final int nx = Math.max(0, Math.min(x, w.maxWidth - w.width));
        final int ny = Math.max(0, Math.min(y, w.maxHeight - w.height));
        if (nx == w.originY && ny == w.scrollY) {
            return false;
        }
        w.originY = (short) nx;
        w.scrollY = ny;
        return true;
    }

    /**
     * In findNext's {x, y, w, h} order.
     */
    private int[] viewport() {
        return new int[] { this.widget.originY, this.widget.scrollY, this.widget.width, this.widget.height };
    }

    /** Moves the focus one element (dir 1 down, -1 up), scrolling when the next one is out of view. */
    private boolean moveFocus(final int dir) {
        final Widget w = this.widget;
        if (w.root == null) {
            return false;
        }
        // From a focus still in view, the search goes on from that focus with no viewport test;
        // otherwise it starts at the edge of the tree and takes only elements in view.
        final boolean visible = w.targetBlock != null && w.targetIndex >= 0 && w.matchesAt(w.targetBlock, w.targetIndex);
        final Block[] blk = { visible ? w.targetBlock : null };
        final int[] ix = { visible ? w.targetIndex : -1 };
        final byte[] next = this.findNext(w.root, FOCUS_MASK, visible ? null : this.viewport(), blk, ix, dir);
        if (next != null && w.matchesAt(blk[0], ix[0])) {
            this.markAt(blk[0], ix[0], 0);
            return true;
        }
        // With no candidate, the page scrolls by its height less two lines, but at least one line:
        // height 320 with 20-pixel lines gives 280.
        final int step = Math.max(IoUtils.fontHeight(w.type), w.height - 2 * IoUtils.fontHeight(w.type));
        final boolean scrolled = this.scrollTo(w.originY, w.scrollY + dir * step);
        // The same candidate is checked again after the scroll.
        if (next != null && w.matchesAt(blk[0], ix[0])) {
            this.markAt(blk[0], ix[0], 0);
            return true;
        }
        // If the scroll moved the page, the focus is kept when still in view, or else moved to an
        // element in view.
        if (scrolled) {
            this.refocus(dir);
        }
        return scrolled;
    }

    /** After a scroll: keeps a visible focus, else takes the first (or last) element in view. */
    private void refocus(final int dir) {
        final Widget w = this.widget;
        if (w.targetBlock != null && w.targetIndex >= 0 && w.matchesAt(w.targetBlock, w.targetIndex)) {
            return;
        }
        final Block[] blk = { null };
        final int[] ix = { -1 };
        if (this.findNext(w.root, FOCUS_MASK, this.viewport(), blk, ix, dir) != null) {
            this.markAt(blk[0], ix[0], 0);
        } else {
            // A focus left out of view is cleared rather than kept.
            w.targetBlock = null;
            w.targetIndex = -1;
        }
    }

    // ---- keys ----

    private static int actionOf(final int keyCode, final int hint) {
        // A nonzero game action from the caller wins. Otherwise -1 to -5 and the matching Canvas
        // constants give UP, DOWN, LEFT, RIGHT and FIRE, other negative codes are asked of the
        // platform, and any failure gives 0.
        if (hint != 0) {
            return hint;
        }
        switch (keyCode) {
        case -1:
        case Canvas.UP:
            return Canvas.UP;
        case -2:
        case Canvas.DOWN:
            return Canvas.DOWN;
        case -3:
        case Canvas.LEFT:
            return Canvas.LEFT;
        case -4:
        case Canvas.RIGHT:
            return Canvas.RIGHT;
        case -5:
        case Canvas.FIRE:
            return Canvas.FIRE;
        default:
            if (keyCode < 0) {
                try {
                    return AppConfig.current().getGameAction(keyCode);
                } catch (Exception e) {
                }
            }
            return 0;
        }
    }

    /** A key on the page: up/down move the focus, left/right scroll, fire acts on the focus. */
    public final boolean handleKeyPress(final int keyCode, final int action) {
        switch (actionOf(keyCode, action)) {
        case Canvas.UP:
            return this.moveFocus(-1);
        case Canvas.DOWN:
            return this.moveFocus(1);
        case Canvas.LEFT:
        case Canvas.RIGHT: {
            final Widget w = this.widget;
            final int dir = actionOf(keyCode, action) == Canvas.LEFT ? -1 : 1;
            boolean moved;
            // Left and right scroll sideways by half a view when the page is wider than the view;
            // otherwise they page up or down by the view height less one line.
            if (w.maxWidth > w.width) {
                moved = this.scrollTo(w.originY + dir * (w.width >> 1), w.scrollY);
            } else {
                moved = this.scrollTo(w.originY, w.scrollY + dir * (w.height - IoUtils.fontHeight(w.type)));
            }
            if (moved) {
                this.refocus(dir);
            }
            return moved;
        }
        case Canvas.FIRE:
            return this.fire();
        default:
            return false;
        }
    }

    public final boolean handleKeyRelease(final int keyCode, final int action) {
        return false;
    }

    /** Moves the focus by a direction (negative up, positive down). */
    public final boolean navigate(final int dir, final int unused) {
        if (dir == 0) {
            return false;
        }
        return this.moveFocus(dir < 0 ? -1 : 1);
    }

    /** Page commands: 8 fire, 1 up, 6 down. */
    public final boolean handleCommand(final int code) {
        switch (code) {
        case Canvas.FIRE:
            return this.fire();
        case Canvas.UP:
            return this.moveFocus(-1);
        case Canvas.DOWN:
            return this.moveFocus(1);
        default:
            return false;
        }
    }

    // ---- pointer (page coordinates) ----

    /** Focuses the element under the point; 1 when the focus changed, else 0. */
    public final int pointerPressed(final int x, final int y, final int[] out) {
        // The out arrays of the pointer methods are not read. A press clears both flags first, so
        // after a press away from any focusable element the release does nothing.
        this.pressed = false;
        this.dragged = false;
        final Widget w = this.widget;
        final Block[] blk = { null };
        final int[] ix = { -1 };
        if (this.findNext(w.root, FOCUS_MASK, new int[] { x, y, 1, 1 }, blk, ix, 1) == null) {
            return 0;
        }
        this.pressed = true;
        final boolean changed = blk[0] != w.targetBlock || ix[0] != w.targetIndex;
        // The focus is set directly, without scrolling, unlike markAt.
        w.targetBlock = w.lastBlock = blk[0];
        w.targetIndex = w.lastIndex = ix[0];
        return changed ? 1 : 0;
    }

    /** Scrolls by the drag; 1 when the page moved. */
    public final int pointerDragged(final int x, final int y, final int dx, final int dy, final int[] out) {
        this.dragged = true;
        // The page follows the finger: a drag with dx 10 lowers originY by 10.
        return this.scrollTo(this.widget.originY - dx, this.widget.scrollY - dy) ? 1 : 0;
    }

    /** A release on the pressed element fires it (2); 0 otherwise. */
    public final int pointerReleased(final int x, final int y, final int[] out) {
        final boolean click = this.pressed && !this.dragged;
        this.pressed = false;
        this.dragged = false;
        final Widget w = this.widget;
        // The release must still hit the focused element, and fire must succeed.
        if (click && w.hitTest(w.targetBlock, w.targetIndex, x, y, 1, 1, 0) && this.fire()) {
            return 2;
        }
        return 0;
    }

    // ---- acting on the focus ----

    /** Fires the focused element: follows a link, toggles or edits a control, submits a form. */
    public final boolean fire() {
        final Widget w = this.widget;
        final byte[] bs = w.getCurrentBytes();
        // Only a focus that matchesAt confirms is fired.
        if (bs == null || !w.matchesAt(w.targetBlock, w.targetIndex)) {
            return false;
        }
        // Flag bit 1 blocks every kind except 14, whose URL still opens.
        if ((readFlags(bs) & 1) != 0 && bs[0] != 14) {
            return false;
        }
        // Any action makes this the page that parseRecord reads from.
        last = this;
        switch (bs[0]) {
        case 14:
            return this.open(w.getStringValue());
        case 4: {
            final char[][] pair = this.group(bs);
            if (pair != null) {
                // Toggles by storing an edited {0} or {1}, leaving the initial value for
                // resetForm.
                pair[1] = new char[] { (char) (this.isChecked(bs) ? 0 : 1) };
            }
            return true;
        }
        case 5:
            this.checkRadio(bs);
            return true;
        case 6:
            // a file field: the file picker (FileBrowser mode 2) writes the chosen path into it
            AppConfig.current().openFiles(2, 0);
            return true;
        case 7:
        case 8:
            this.editText(bs);
            return true;
        case 9:
            this.chooseOption(bs);
            return true;
        case 13: {
            // Button kind 2 resets its form; any other kind submits it.
            final int kind = Block.indexOfPattern(bs, BUTTON_LAYOUT, 0);
            if (kind == 2) {
                this.resetForm(bs);
                return true;
            }
            return this.submit(bs);
        }
        case 17:
            return this.submit(bs);
        case 28:
            return this.open(Block.readString(bs, VALUE_LAYOUT, 0));
        case 60:
            // Kind 60 goes to the download screen together with the widget constant its record
            // points at; any exception counts as not fired.
            try {
                AppConfig.current().getDownloadScreen().onSelect(w, bs,
                        w.constants.elementAt(Block.indexOfPattern(bs, PageWindow.SENTINEL_BYTES, 0)));
                return true;
            } catch (Exception e) {
                return false;
            }
        default:
            return false;
        }
    }

    /** Opens a URL through the app; a confirm URL asks first. */
    private boolean open(final String url) {
        // "img": HtmlRenderer's link around a lone image only makes it focusable, it leads nowhere
        if (IoUtils.isEmpty(url) || url.equals("img")) {
            return false;
        }
        // A confirm URL asks before opening, and its target is resolved against baseUrl when
        // UrlParser.isAbsolute accepts it. Without the separator, the whole URL goes to showUrl as
        // it is.
        if (url.startsWith(CONFIRM_PREFIX)) {
            final int cut = url.indexOf(CONFIRM_SEPARATOR, CONFIRM_PREFIX.length());
            if (cut != -1) {
                String target = url.substring(cut + CONFIRM_SEPARATOR.length());
                if (UrlParser.isAbsolute(target)) {
                    target = UrlParser.resolve(this.widget.baseUrl, target);
                }
                this.ask(url.substring(CONFIRM_PREFIX.length(), cut), target);
                return true;
            }
        }
        AppConfig.current().showUrl(url);
        return true;
    }

    private void ask(final String text, final String url) {
        final AppConfig app = AppConfig.current();
        // editing is cleared so the answer is taken as a confirmation, not as an edit.
        this.pendingUrl = url;
        this.editing = null;
        final Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
        // The alert stays up until a command is chosen, which commandAction then handles.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(app.selectCommand);
        alert.addCommand(app.backCommand);
        alert.setCommandListener(this);
        app.display.setCurrent(alert);
    }

    private void checkRadio(final byte[] bs) {
        final String name = nameOf(bs);
        final int li = this.listIndexOf(bs);
        // Other radios with the same name in the same form are unchecked; a radio with no name or
        // no form only checks itself.
        if (li >= 0 && name != null) {
            final Vector list = this.listAt(li);
            for (int i = 0; i < list.size(); i++) {
                final byte[] other = (byte[]) list.elementAt(i);
                if (other != null && other != bs && other[0] == 5
                        && name.equals(nameOf(other))) {
                    final char[][] pair = this.group(other);
                    if (pair != null) {
                        pair[1] = new char[] { 0 };
                    }
                }
            }
        }
        final char[][] pair = this.group(bs);
        if (pair != null) {
            pair[1] = new char[] { 1 };
        }
    }

    private void editText(final byte[] bs) {
        final AppConfig app = AppConfig.current();
        // Field 0 of the text layout is the box size, at least 1; field 2 set to 3 makes it a
        // password box.
        final int max = Math.max(1, Block.indexOfPattern(bs, Widget.emptyQ, 0));
        final int mode = Block.indexOfPattern(bs, Widget.emptyQ, 2);
        String text = this.stringOf(bs);
        if (text == null) {
            text = "";
        }
        final String title = nameOf(bs);
        final TextBox box = new TextBox(title == null ? "" : title, null, max,
                mode == 3 ? TextField.ANY | TextField.PASSWORD : TextField.ANY);
        // The starting text is cut to the box's size, since TextBox.setString rejects longer text.
        box.setString(text.length() > box.getMaxSize() ? text.substring(0, box.getMaxSize()) : text);
        box.addCommand(app.selectCommand);
        box.addCommand(app.backCommand);
        box.setCommandListener(this);
        this.editing = bs;
        app.display.setCurrent(box);
    }

    private void chooseOption(final byte[] bs) {
        final Vector options = this.optionsOf(bs);
        if (options == null || options.size() == 0) {
            return;
        }
        final AppConfig app = AppConfig.current();
        // Flag 8 allows several options. The current choice is preselected, skipping indices past
        // the list.
        final boolean multiple = (readFlags(bs) & 8) != 0;
        final String[] texts = new String[options.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = Block.readString((byte[]) options.elementAt(i), Widget.emptyI, 0);
        }
        final String title = nameOf(bs);
        final List list = new List(title == null ? "" : title, multiple ? Choice.MULTIPLE : Choice.EXCLUSIVE, texts,
                null);
        final char[] chosen = this.currentChars(bs);
        for (int i = 0; chosen != null && i < chosen.length; i++) {
            if (chosen[i] < texts.length) {
                list.setSelectedIndex(chosen[i], true);
            }
        }
        list.addCommand(app.selectCommand);
        list.addCommand(app.backCommand);
        list.setCommandListener(this);
        this.editing = bs;
        app.display.setCurrent(list);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        final AppConfig app = AppConfig.current();
        final byte[] bs = this.editing;
        final String url = this.pendingUrl;
        // The pending state is cleared and the app screen restored before anything else, so Back
        // only closes the dialog.
        this.editing = null;
        this.pendingUrl = null;
        app.display.setCurrent(app);
        app.restore();
        if (command == app.backCommand) {
            return;
        }
        if (displayable instanceof TextBox && bs != null) {
            // The record's group gets the typed text as its edited value.
            this.setChars((short) recordIdOf(bs), ((TextBox) displayable).getString().toCharArray());
        } else if (displayable instanceof List && bs != null) {
            final List list = (List) displayable;
            final boolean[] flags = new boolean[list.size()];
            // Selected indices become chars: flags {false, true, true} store {1, 2}.
            list.getSelectedFlags(flags);
            int n = 0;
            final char[] chosen = new char[flags.length];
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    chosen[n++] = (char) i;
                }
            }
            final char[] trimmed = new char[n];
            System.arraycopy(chosen, 0, trimmed, 0, n);
            this.setChars((short) recordIdOf(bs), trimmed);
        } else if (url != null) {
            app.showUrl(url);
        }
    }

    private void resetForm(final byte[] button) {
        final int li = this.listIndexOf(button);
        if (li < 0) {
            return;
        }
        final Vector list = this.listAt(li);
        for (int i = 0; i < list.size(); i++) {
            final byte[] bs = (byte[]) list.elementAt(i);
            final char[][] pair = bs == null ? null : this.group(bs);
            if (pair != null) {
                // Only edited values are dropped, so each control shows its initial value again.
                pair[1] = null;
            }
        }
    }

    /** Submits the form of a button: GET opens the URL with the query, POST goes to the app as a request. */
    private boolean submit(final byte[] submitter) {
        final Widget w = this.widget;
        final int li = this.listIndexOf(submitter);
        // List 0 is never submitted as a form, and a form's list must start with its kind 16 form
        // record.
        if (li <= 0) {
            return false;
        }
        final Vector list = this.listAt(li);
        final byte[] form = (byte[]) list.elementAt(0);
        if (form == null || form[0] != 16) {
            return false;
        }
        String action = Block.readString(form, FORM_LAYOUT, 0);
        final String charset = Block.readString(form, FORM_LAYOUT, 1);
        final int enctype = Block.indexOfPattern(form, FORM_LAYOUT, 3);
        final int method = Block.indexOfPattern(form, FORM_LAYOUT, 4);
        // The remember key uses the action as written, before any confirm prefix is cut off.
        final int key = keyOf(UrlParser.resolve(w.baseUrl, action));
        String confirm = null;
        if (action.startsWith(CONFIRM_PREFIX)) {
            final int cut = action.indexOf(CONFIRM_SEPARATOR, CONFIRM_PREFIX.length());
            if (cut != -1) {
                confirm = action.substring(CONFIRM_PREFIX.length(), cut);
                action = action.substring(cut + CONFIRM_SEPARATOR.length());
            }
        }
        // An empty action submits to the page's own URL.
        if (IoUtils.isEmpty(action)) {
            action = w.url;
        } else if (UrlParser.isAbsolute(action)) {
            action = UrlParser.resolve(w.baseUrl, action);
        }
        final Vector names = new Vector();
        final Vector values = new Vector();
        this.collect(list, submitter, names, values);
        final String[][] fields = toArrays(names, values);
        // Text fields are remembered before the request goes out.
        this.remember(key, list);
        // Method 0 sends a GET: the encoded pairs go after '?', or after '&' when the action
        // already has a query, so action "/s?q=1" with field a=b gives "/s?q=1&a=b".
        if (method == 0) {
            final StringBuffer sb = new StringBuffer(action);
            sb.append(action.indexOf('?') == -1 ? '?' : '&');
            for (int i = 0; i < fields[0].length; i++) {
                if (i > 0) {
                    sb.append('&');
                }
                sb.append(UrlParser.encode(fields[0][i])).append('=').append(UrlParser.encode(fields[1][i]));
            }
            if (confirm != null) {
                this.ask(confirm, sb.toString());
                return true;
            }
            return this.open(sb.toString());
        }
        // For other methods, an "ext:" action opens as a URL instead of being posted.
        if (action.startsWith("ext:")) {
            return this.open(action);
        }
        final AppConfig app = AppConfig.current();
        // the upload screen of this submit: on a proxy page it attaches itself and takes the file fields
        new DownloadScreen(app, w);
        // The request carries the form's list index, field names and values and the upload screen,
        // and targets the app's window.
        app.submitRequest(RequestBuilder.buildForm(action, 1, enctype, charset, w.url, 0, li, fields[0], fields[1],
                null, null, this.uploader), RequestBuilder.buildTarget(app.getWindow(), 1, w));
        return true;
    }

    /** Keeps the text fields of a submitted form for Interpreter.lookup. */
    private void remember(final int key, final Vector list) {
        // Only kinds 7 and 8 that aren't password boxes (mode 3) and have both a name and a value
        // are kept. The table for a key is created only when something is stored, and later
        // submits overwrite values by name.
        Hashtable fields = (Hashtable) remembered.get(new Integer(key));
        for (int i = 0; i < list.size(); i++) {
            final byte[] bs = (byte[]) list.elementAt(i);
            if (bs == null || bs[0] != 7 && bs[0] != 8 || Block.indexOfPattern(bs, Widget.emptyQ, 2) == 3) {
                continue;
            }
            final String name = nameOf(bs);
            final String value = this.stringOf(bs);
            if (name == null || value == null) {
                continue;
            }
            if (fields == null) {
                fields = new Hashtable();
                remembered.put(new Integer(key), fields);
            }
            fields.put(name, value);
        }
    }
}
