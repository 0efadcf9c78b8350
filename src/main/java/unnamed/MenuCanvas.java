/*
 * Lets the user view and reassign which phone key triggers each menu action. The static table
 * items holds, for each action, its label and a short pair: the action's fixed code and its
 * currently assigned key value. The list is drawn as rows of key boxes followed by wrapped labels.
 * Pressing a key while a row is selected swaps that key's value onto the selected row. A '#' press
 * arms a prefix, so the next key is stored as a negative hash-combined value. The static lookups
 * read the same shared table, and keyCodeMap translates between action codes and a second set of
 * codes.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements CommandListener {

    private Display display;
    private AppConfig parent;
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    private int fontSize = 0;
    private int rowHeight = 0;
    /**
     * Wrapped line count per item; a row's pixel height is lines times rowHeight. It is estimated
     * in computeRowHeights and corrected by paint.
     */
    private byte[] itemLines;
    /**
     * Set by a '#' press so the next key is combined with it; hashPressTime records when it was
     * armed.
     */
    private boolean hashPending = false;
    private long hashPressTime;
    /**
     * 50000 ms, so an armed '#' prefix expires after fifty seconds.
     */
    private static final long HASH_TIMEOUT_MS = 50000;
    private static final int KEY_HASH = 35;

    /**
     * Each element is an Object[] of {String label, short[] {action code, assigned value}}; -1111
     * as the value means unassigned. The table is static, so every canvas and the static lookups
     * share and mutate it.
     */
    public static Object[] items = null;

    private boolean dragging = false;
    private int pointerStartY = 0;
    private Painter painter;

    /**
     * Each row pairs an action code (column 0, as stored at items[i][1][0]) with another code
     * (column 1). mapKeyCode reads left to right and keyToChars right to left.
     */
    private static short[][] keyCodeMap;

    static {
        Strings.get(56);
        keyCodeMap = new short[][] {{48, 1}, {49, 102}, {51, 21}, {55, 12},
                                    {57, 11}, {42, 14}, {-1001, 2}, {-1002, 28},
                                    {-1003, 4}, {-1004, 22}, {-1005, 13}, {-1006, 5},
                                    {-1007, 24}, {-1008, 44}, {-1009, 89}, {-1010, 122},
                                    {-1011, 123}, {-1012, 124}, {-1013, -100}, {-1015, 33},
                                    {-1016, 34}, {-1017, 45}, {-1018, 53}, {-1019, 37},
                                    {-1020, 61}, {-1021, 62}, {-1022, 31}};
    }

    public MenuCanvas(Display display, AppConfig parent) {
        this.display = display;
        this.parent = parent;
        // The defaults are built only once per process; later canvases reuse the edited table.
        if (items == null) {
            loadItems();
            Resources.save();
        }
        this.fontSize = this.parent.font;
        this.rowHeight = IoUtils.fontHeight(fontSize) + 1;
        setFullScreenMode(false);
        addCommand(new Command(Strings.get(26), Command.OK, 1));
        addCommand(new Command(Strings.get(360), Command.HELP, 1));
        addCommand(new Command(Strings.get(8), Command.CANCEL, 2));
        setCommandListener(this);

        // The estimate uses the canvas width at construction time; paint replaces any count that
        // differs once real wrapping is known.
        computeRowHeights();
    }

    /**
     * Load default menu items.
     */
    public static void loadItems() {
        Vector v = new Vector();
        // Digit and star entries start with a value equal to their code. The -10xx entries start
        // with a '#'-combined value, or -1111 when unassigned.
        v.addElement(new Object[] {Strings.get(422), new short[] {'0', '0'}});
        v.addElement(new Object[] {Strings.get(396), new short[] {'1', '1'}});
        v.addElement(new Object[] {Strings.get(423), new short[] {'2', '2'}});
        v.addElement(new Object[] {Strings.get(424), new short[] {'3', '3'}});
        v.addElement(new Object[] {Strings.get(425), new short[] {'4', '4'}});
        v.addElement(new Object[] {Strings.get(426), new short[] {'5', '5'}});
        v.addElement(new Object[] {Strings.get(427), new short[] {'6', '6'}});
        v.addElement(new Object[] {Strings.get(357), new short[] {'7', '7'}});
        v.addElement(new Object[] {Strings.get(428), new short[] {'8', '8'}});
        v.addElement(new Object[] {Strings.get(356), new short[] {'9', '9'}});
        v.addElement(new Object[] {Strings.get(181), new short[] {'*', '*'}});
        v.addElement(new Object[] {Strings.get(1), new short[] {-1001, -1048}});
        v.addElement(new Object[] {Strings.get(35), new short[] {-1002, -1049}});
        v.addElement(new Object[] {Strings.get(6), new short[] {-1003, -1050}});
        v.addElement(new Object[] {Strings.get(367), new short[] {-1004, -1051}});
        v.addElement(new Object[] {Strings.get(372), new short[] {-1005, -1052}});
        v.addElement(new Object[] {Strings.get(352), new short[] {-1006, -1053}});
        v.addElement(new Object[] {Strings.get(369), new short[] {-1007, -1054}});
        v.addElement(new Object[] {Strings.get(378), new short[] {-1008, -1055}});
        v.addElement(new Object[] {Strings.get(412), new short[] {-1009, -1056}});
        v.addElement(new Object[] {Strings.get(429), new short[] {-1010, -1057}});
        v.addElement(new Object[] {Strings.get(430), new short[] {-1011, -1042}});
        v.addElement(new Object[] {Strings.get(431), new short[] {-1012, -1035}});
        v.addElement(new Object[] {Strings.get(279), new short[] {-1013, -1111}});
        v.addElement(new Object[] {Strings.get(492), new short[] {-1014, -1111}});
        v.addElement(new Object[] {Strings.get(0), new short[] {-1015, -1111}});
        v.addElement(new Object[] {Strings.get(382), new short[] {-1016, -1111}});
        v.addElement(new Object[] {Strings.get(380), new short[] {-1017, -1111}});
        v.addElement(new Object[] {Strings.get(432), new short[] {-1018, -1111}});
        // This entry is optional, so items.length and every index after it depend on the device
        // capability.
        if (DeviceProfile.hasCap44()) {
            v.addElement(new Object[] {Strings.get(433), new short[] {-1019, -1111}});
        }
        v.addElement(new Object[] {Strings.get(394), new short[] {-1020, -1111}});
        v.addElement(new Object[] {Strings.get(434), new short[] {-1021, -1111}});
        v.addElement(new Object[] {Strings.get(406), new short[] {-1022, -1111}});
        items = new Object[v.size()];
        v.copyInto(items);
        v.removeAllElements();
    }

    /**
     * Does nothing while the table is empty; otherwise flushes Resources and asks the WebClient
     * manager to refresh.
     */
    private static void refreshItems() {
        if (items == null || items.length <= 0) {
            return;
        }
        Resources.flush();
        WebClient.manager.refresh();
    }

    public static void reload() {
        loadItems();
        refreshItems();
    }

    /**
     * Returns the assigned value of an entry, or -1111 for an empty table or an index out of
     * range, the same marker used for unassigned.
     */
    private static short getItemValue(int index) {
        if (items == null || items.length <= 0) {
            return -1111;
        }
        if (index >= 0 && index <= items.length - 1) {
            return ((short[]) ((Object[]) items[index])[1])[1];
        }
        return -1111;
    }

    private static void setItemValue(short value, int index) {
        if (items == null || items.length <= 0) {
            return;
        }
        if (index >= 0 && index <= items.length - 1) {
            ((short[]) ((Object[]) items[index])[1])[1] = value;
        }
    }

    /**
     * Positive values are a single key character. Negative values decode to '#' plus a character,
     * for example -1048 gives {'#', (char) 48}, which is "#0". -1111 yields null.
     */
    private static char[] toChars(short value) {
        if (value == -1111) {
            return null;
        }
        if (value > 0) {
            return new char[] {(char) value};
        }
        return new char[] {'#', (char) (-(value + 1000))};
    }

    /**
     * Linear search on the assigned value; returns the label of the first match, or null if no
     * entry has that value.
     */
    public static String findNameByValue(short value) {
        if (items == null || items.length <= 0) {
            return null;
        }
        boolean found = false;
        
        int i;
        for (i = 0; i < items.length; i++) {
            if (value != ((short[]) ((Object[]) items[i])[1])[1]) {
                continue;
            }

            found = true;
            break;
        }
        
        if (found) {
            return (String) ((Object[]) items[i])[0];
        }
        return null;
    }
    
    /**
     * Encodes the key the way keyPressed stores it, then returns the code of the entry holding
     * that value. For example, 48 with hashPending gives -1048, which finds the default entry
     * coded -1001. Returns -9999 when nothing matches.
     */
    public static short encodeKey(int keyCode, boolean hashPending) {
        short value = hashPending ? (short) (-keyCode - 1000) : (short) keyCode;
        boolean found = false;
        int i;
        for (i = 0; items != null && i < items.length; i++) {
            if (getItemValue(i) == value) {
                found = true;
                break;
            }
        }
        if (found) {
            return getItemCode(i);
        }
        return -9999;
    }

    private static short getItemCode(int index) {
        if (items == null || items.length <= 0) {
            return -9999;
        }
        if (index >= 0 && index <= items.length - 1) {
            return ((short[]) ((Object[]) items[index])[1])[0];
        }
        return -9999;
    }

    /**
     * Returns -8888 when the code is not in column 0 of keyCodeMap.
     */
    public static short mapKeyCode(int keyCode) {
        short itemCode = -8888;
        int i;
        for (i = 0; i < keyCodeMap.length; i++) {
            if (keyCode == keyCodeMap[i][0]) {
                itemCode = keyCodeMap[i][1];
                break;
            }
        }
        return itemCode;
    }

    /**
     * Two-step lookup. For example, 2 matches the row {-1001, 2}, which gives action -1001; that
     * entry's value -1048 then yields {'#', '0'}. Returns null when either step fails or the value
     * is unassigned.
     */
    public static char[] keyToChars(short keyCode) {
        boolean found = false;
        short keyEventCode = 0, keyValue = 0;
        int i;
        for (i = 0; i < keyCodeMap.length; i++) {
            if (keyCode == keyCodeMap[i][1]) {
                found = true;
                keyEventCode = keyCodeMap[i][0];
                break;
            }
        }
        if (!found) {
            return null;
        }

        found = false;
        for (i = 0; i < items.length; i++) {
            if (getItemCode(i) == keyEventCode) {
                found = true;
                break;
            }
        }
        if (found && (keyValue = getItemValue(i)) != -1111) {
            return toChars(keyValue);
        }
        return null;
    }

    protected final void paint(Graphics g) {
        if (items == null) {
            return;
        }
        // The Painter is cached and rebuilt only when the platform passes a different Graphics
        // object.
        if (painter == null || painter.graphics != g) {
            painter = new Painter(g);
        }
        painter.setColor(0xEEF4F8);
        painter.fillRect(0, 0, getWidth(), getHeight());
        int offset = 0;
        for (int i = 0; i < items.length; i++) {
            // Stops once a row starts below the visible area; rows above the area are still laid
            // out so offsets accumulate correctly.
            if (offset > scrollOffset + getHeight()) {
                break;
            }
            int offsetY = offset - scrollOffset;
            if (i == selectedIndex) {
                painter.setColor(0x2F63D8);
                painter.fillRect(0, offsetY - 1, getWidth(), getItemHeight(i) + 2);
            }
            char[] value = toChars(((short[]) ((Object[]) items[i])[1])[1]);
            String name = (String) ((Object[]) items[i])[0];

            int x = 2;
            int y = offsetY + 1;
            int leftMargin = getLeftMargin();
            // An unassigned value still draws one empty box, so every row shows at least one key
            // cell.
            int cnt = (value != null) ? value.length : 1;
            for (int j = 0; j < cnt; j++) {
                painter.setColor(0x2A303F);
                // A single box takes the whole margin minus 3; two boxes split it. With a char
                // width of 6 the margin is 18, so one box is 15 wide, or two boxes are 7 wide each
                // with the second at x = 10.
                int elemW = (cnt < 2) ? (leftMargin - 3) : (leftMargin - 2) / 2 - 1;
                painter.fillRect(x, y + 1, elemW, rowHeight - 4);
                painter.fillRect(x + 1, y, elemW - 2, rowHeight - 2);
                painter.setColor(0xFFFFFF);
                painter.setColor(IoUtils.fontColor(fontSize));
                if (value == null) {
                    painter.drawString(" ", x + elemW / 2, y, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    painter.drawString(new String(value, j, 1), x + elemW / 2, y, Graphics.HCENTER | Graphics.TOP);
                }
                x += elemW + 1;
            }
            x = leftMargin + 5;
            if (i == selectedIndex) {
                painter.setColor(0xFFFFFF);
            } else {
                painter.setColor(0x2A303F);
            }
            int lines = painter.drawTextWrapped(name.toCharArray(), x, y, getTextWidth(), getItemHeight(i));
            // The real wrapped count replaces the estimate; repainting redraws with the corrected
            // row heights, and later offsets shift accordingly.
            if (itemLines[i] != lines) {
                itemLines[i] = (byte) lines;
                repaint();
            }
            offset += getItemHeight(i);
        }

        return;
    }

    /**
     * OK refreshes and hands off through parent.show. HELP resets every assignment to the
     * defaults. CANCEL saves and returns to parent.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            refreshItems();
            parent.show(Strings.get(606), parent);
        } else if (command.getCommandType() == Command.HELP) {
            loadItems();
            refreshItems();
            repaint();
        } else if (command.getCommandType() == Command.CANCEL) {
            Resources.save();
            display.setCurrent(parent);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Holds whether '#' was armed before this press; the prefix is consumed by the very next
        // key.
        boolean hashPendingBck = hashPending;

        // Check if pending hash key press has been timed out
        long currentTime = System.currentTimeMillis();
        // hashPressTime starts at 0, so the first press of a session always finds any prefix
        // expired.
        if (currentTime - hashPressTime > HASH_TIMEOUT_MS) {
            hashPending = false;
            hashPendingBck = false;
        }

        // A '#' while nothing is armed only arms the prefix. A second '#' falls through and is
        // stored as -1035, which is "##".
        if (!hashPending && keyCode == KEY_HASH) {
            hashPending = true;
            hashPressTime = System.currentTimeMillis();
            return;
        }
        hashPending = false;

        // Negative codes are translated to game actions; positive codes are compared directly with
        // the UP, DOWN, LEFT and RIGHT constants.
        int key = (keyCode > 0) ? keyCode : getGameAction(keyCode);
        if (key == DOWN) {
            moveSelection(1);
        } else if (key == UP) {
            moveSelection(-1);
        } else if (key == LEFT) {
            scrollByPage(-1);
        } else if (key == RIGHT) {
            scrollByPage(1);
        } else if (keyCode > 0) {
            if (hashPendingBck) {
                // Same encoding as encodeKey: key 48 after '#' becomes -1048.
                keyCode = -keyCode - 1000;
            }
            int swapIndex;
            boolean found = false;
            for (swapIndex = 0; swapIndex < items.length; swapIndex++) {
                if (getItemValue(swapIndex) == keyCode) {
                    found = true;
                    break;
                }
            }

            // The value moves to the selected row, and that row's previous value goes to the row
            // that held the key. A key not assigned anywhere changes nothing.
            if (found && swapIndex != selectedIndex) {
                int itemIndex = selectedIndex;
                swapItems(swapIndex, itemIndex);
            }
        }
        clampScroll();
        repaint();
    }

    /**
     * Clamp offset of scroll area.
     */
    private void clampScroll() {
        // If the selected row is not fully visible, it is scrolled so its top aligns with the top
        // of the canvas.
        int offsetTop = getOffsetOf(selectedIndex, 16);
        int offsetBottom = getOffsetOf(selectedIndex, 32);
        if (offsetTop < scrollOffset || offsetBottom > scrollOffset + getHeight()) {
            scrollOffset = offsetTop;
        }
    }

    protected final void pointerPressed(int x, int y) {
        pointerStartY = y;
    }

    protected final void pointerDragged(int x, int y) {
        dragging = true;
    }

    protected final void pointerReleased(int x, int y) {
        // A drag longer than 15 px pages the list: a downward drag passes +1 and an upward drag
        // passes -1. Shorter movements count as a tap.
        if (dragging && Math.abs(y - pointerStartY) > 15) {
            scrollByPage((y - pointerStartY) > 1 ? 1 : -1);
        } else {
            // Converts the screen y to a list offset. A tap below the last row returns without
            // changing the selection.
            int index = indexAtOffset(y + scrollOffset);
            if (index > items.length - 1) {
                return;
            }
            if (index < 0) {
                index = items.length - 1;
            }
            selectedIndex = index;
            clampScroll();
            repaint();
        }
        dragging = false;
    }

    /**
     * Move selection to the next/previous item in list.
     *
     * @param direction direction (+-1).
     */
    private void moveSelection(int direction) {
        if (direction == -1) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
            }
        } else if (direction == 1) {
            selectedIndex++;
            if (selectedIndex > items.length - 1) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Scroll area by one page.
     *
     * @param direction scroll direction (+-1).
     */
    private void scrollByPage(int direction) {
        // Direction -1 targets one screen height further down the list, and +1 one screen height
        // back toward the top.
        if (direction != -1 && direction != 1) {
            return;
        }

        boolean up = (direction == -1) ? true : false;
        int scrollOffsetTo = scrollOffset + ((up) ? getHeight() : - getHeight());

        int index = indexAtOffset(scrollOffsetTo);
        if (index < itemLines.length) {
            if (index < 0) {
                if (selectedIndex == 0) {
                    // Paging back from the first item jumps to the start of the last page. For
                    // example, a total height of 500 and a screen of 200 give (500 / 200) * 200 =
                    // 400, the item at offset 400.
                    index = indexAtOffset((getOffsetOf(itemLines.length - 1, 32) / getHeight()) * getHeight());
                } else {
                    index = 0;
                }
            }
        } else {
            // Paging past the end wraps around to the first item.
            index = 0;
        }
        selectedIndex = index;
        clampScroll();
        repaint();
    }

    /**
     * Swap two items in list. Item index[i1] <-> Item index[i2]
     *
     * @param i1 index in menu items.
     * @param i2 index in menu items.
     */
    private void swapItems(int i1, int i2) {
        // Only the assigned values are exchanged; labels and action codes keep their positions.
        if (i1 < 0 || i1 > items.length - 1 || i2 < 0 || i2 > items.length - 1 || i1 == i2) {
            return;
        }

        short tmp = getItemValue(i1);
        setItemValue(getItemValue(i2), i1);
        setItemValue(tmp, i2);
    }

    private void computeRowHeights() {
        if (items == null || items.length == 0) {
            itemLines = new byte[0];
            return;
        }

        itemLines = new byte[items.length];
        int textWidth = getTextWidth();
        for (int i = 0; i < items.length; i++) {
            String name = (String) ((Object[]) items[i])[0];
            int strWidth = IoUtils.stringWidth(fontSize, name);
            // Ceiling division: a width of 250 in a text width of 100 gives (250 + 99) / 100 = 3
            // lines. An empty label gives 0 lines until paint corrects it.
            int lines = (strWidth + textWidth - 1) / textWidth;
            itemLines[i] = (byte) lines;
        }
    }

    private int getLeftMargin() {
        // The key-box column is three character widths wide; labels start 5 px after it.
        return IoUtils.charWidth(fontSize) * 3;
    }

    private int getTextWidth() {
        return getWidth() - getLeftMargin() - 5;
    }

    private int getItemHeight(int i) {
        return itemLines[i] * rowHeight;
    }

    /**
     * Get offset (in pixels) of item 'index'
     *
     * @param index item index
     * @param pos 16 for the item's top, 32 for its bottom
     */
    private int getOffsetOf(int index, int pos) {
        // The bottom of an item equals the top of the next one, so the sum simply includes one
        // more row.
        if (pos == 32) {
            index += 1;
        }
        int offset = 0;
        for (int i = 0; i < itemLines.length && i < index; i++) {
            offset += getItemHeight(i);
        }
        return offset;
    }

    /**
     * Get item index of item at offsetY (in pixels)
     */
    private int indexAtOffset(int offsetY) {
        // Returns -1 for negative offsets and items.length past the end. A row's bottom edge
        // belongs to that row: with heights 20 and 20, offset 20 gives 0, 21 gives 1, and 45 gives
        // 2.
        int index = (offsetY < 0) ? -1 : 0;
        int offsetEnd = 0;
        for (int i = 0; i < itemLines.length; i++) {
            offsetEnd += getItemHeight(i);
            if (offsetY <= offsetEnd) {
                break;
            }
            index++;
        }
        return index;
    }
}
