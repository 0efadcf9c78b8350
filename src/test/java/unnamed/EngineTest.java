/*
 * Tests the page engine by building pages with Widget's writers, opening each in a window through
 * AppConfig, then checking laid-out bounds, painted pixels, focus order under key presses and the
 * form's values. formPage builds the shared form fixture; abs turns a record into absolute x and y
 * plus its stored width and height; screen paints the whole app offscreen for count to read
 * pixels; values flattens the interpreter's name and value arrays. The program starts once per
 * class, and after each test the app is brought back in front and the test's window disposed, so
 * each test starts from the app canvas.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Page engine: layout, paint, focus and form values of pages built by Widget's writers. */
public class EngineTest {
    /**
     * Shared by all tests; set once in startProgram after the MIDlet has started.
     */
    static AppConfig app;
    /**
     * The window a test opened, disposed by closePage; null for tests that open none.
     */
    PageWindow opened;

    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.startProgram();
        app = AppConfig.current();
    }

    @After
    public void closePage() {
        // Putting the app back in front and waiting for it keeps a TextBox, List or Alert left by
        // one test from still showing when the next one starts.
        app.display.setCurrent(app);
        shown(AppConfig.class);
        // Only a window still on the stack is disposed.
        if (this.opened != null && app.stack.contains(this.opened)) {
            this.opened.dispose();
        }
    }

    /** text, link, a form with text field, checkbox, radio group, select and button; shown in a window of its own. */
    private Widget formPage(final String text, final int fieldSize, final boolean disabled, final String confirm) {
        final Widget w = AppConfig.createForm();
        w.setUrl("http://127.0.0.1/page");
        w.writeString(text);
        w.newLine();
        w.beginLinkText("/next", confirm);
        w.writeString("next page");
        w.endLink();
        w.newLine();
        // The id returned here ties every control below to this form.
        final int f = w.beginFormText("/go", 0, 0, "utf-8", null);
        // fieldSize and disabled come from the caller; disabled is passed to the text field and
        // the checkbox only.
        w.writeTextSprite(f, "q", null, "abc", null, w.type, 1, 0, fieldSize, 1, 0, disabled);
        w.writeCheckbox(f, IoUtils.toBytes("c"), null, null, 18, 18, false, disabled, false, false);
        // Radio "r" starts on value 1, which is why the untouched form reads r=1.
        w.writeRadioText(f, "r", "1", true);
        w.writeRadioText(f, "r", "2", false);
        w.writeLabeled(f, "s", w.type, false);
        w.writeLink(f, IoUtils.toBytes("One"), IoUtils.toBytes("o1"), null, false);
        // The true on the second option makes o2 the select's starting value, seen as s=o2 in the
        // untouched form.
        w.writeLink(f, IoUtils.toBytes("Two"), IoUtils.toBytes("o2"), null, true);
        w.endSelect(f);
        w.writeSizedButton(f, IoUtils.stringWidth(w.type, "Go"), IoUtils.fontHeight(w.type), "b", null, "Go", 1, false);
        AppConfig.attachForm(w);
        // Tests rely on the child order this builds: 0 the text, 3 the link, 6 the text field, 7
        // the checkbox, 9 the second radio, 10 the select, 11 the button.
        app.openPage((byte) 1, w, (byte) 0);
        this.opened = app.getWindow();
        return w;
    }

    private static Object child(final Widget w, final int i) {
        return w.root.children[i];
    }

    /**
     * Gives {x, y, width, height}: x and y accumulated from the root down to the record, width and
     * height read from offset 5 of the record.
     */
    private static int[] abs(final Widget w, final byte[] rec) {
        return abs(w, w.root, rec);
    }

    private static int[] abs(final Widget w, final Block block, final byte[] rec) {
        final int[] b = new int[4];
        Widget.accumulateBounds(w.root, block, rec, b);
        return new int[] { b[0], b[1], Block.readX(rec, 5), Block.readY(rec, 5) };
    }

    /**
     * For the untouched form this gives "q=abc;r=1;s=o2;"; the checkbox shows up only once it is
     * on, as c=on.
     */
    private static String values(final Widget w) {
        final String[][] v = w.interpreter.getValues();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v[0].length; i++) {
            sb.append(v[0][i]).append('=').append(v[1][i]).append(';');
        }
        return sb.toString();
    }

    private static void key(final int code) {
        app.keyPressed(code);
    }

    /** The display in front once it is of the class (Display.setCurrent is carried out by the event thread). */
    private static Object shown(final Class c) {
        // Polls at most 200 times at 10 ms (about two seconds) and then returns whatever is
        // current, so the caller's assert reports a mismatch.
        for (int i = 0; i < 200 && !c.isInstance(app.display.getCurrent()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        return app.display.getCurrent();
    }

    private static int focusKind(final Widget w) {
        final byte[] bs = w.getCurrentBytes();
        // The first byte of the focused record is its kind; the focus test sees 14 for the link, 7
        // the text field, 4 the checkbox, 5 a radio, 9 the select and 13 the button.
        return bs == null ? -1 : bs[0];
    }

    private static int[] screen() {
        // The image spans screenWidth by fullHeight and getRGB fills it row by row, which is the
        // layout count indexes into.
        final Image img = Image.createImage(AppConfig.screenWidth, AppConfig.fullHeight);
        app.paint(img.getGraphics());
        final int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    /**
     * Assumes a row width of screenWidth as screen() makes it; alpha is masked off, so only exact
     * RGB matches count.
     */
    private static int count(final int[] px, final int x, final int y, final int w, final int h, final int rgb) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((px[j * AppConfig.screenWidth + i] & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void formPageLaysOutWithinTheScreenAndPaints() {
        // Long enough to wrap, so its string table entry holds more than one piece.
        final Widget w = formPage("Some text long enough to be broken over more than one line of the screen", 10,
                false, null);
        final int width = AppConfig.screenWidth;
        final byte[] text = (byte[]) child(w, 0);
        final byte[][] pieces = (byte[][]) w.stringTable.elementAt(Block.indexOfPattern(text, Widget.pairMarker, 1));
        assertTrue(pieces.length > 1);
        for (int i = 0; i < w.root.count; i++) {
            final Object o = child(w, i);
            // Only byte records longer than one byte carry bounds; other children are skipped.
            if (o instanceof byte[] && ((byte[]) o).length > 1) {
                final int[] b = abs(w, (byte[]) o);
                assertTrue("record " + i + " inside the width", b[0] >= 0 && b[0] + b[2] <= width);
            }
        }
        // the link text starts the line below the text; the field the line below the link
        final int[] link = abs(w, (byte[]) child(w, 3));
        final int[] field = abs(w, (byte[]) child(w, 6));
        final int[] check = abs(w, (byte[]) child(w, 7));
        final int[] radio2 = abs(w, (byte[]) child(w, 9));
        final int[] select = abs(w, (byte[]) child(w, 10));
        final int[] button = abs(w, (byte[]) child(w, 11));
        assertEquals(abs(w, text)[1] + abs(w, text)[3], link[1]);
        assertEquals(link[1] + link[3], field[1]);
        assertEquals(link[0], field[0]);
        // controls flow left to right and wrap
        assertEquals(field[0] + field[2], check[0]);
        assertEquals(field[1], check[1]);
        assertTrue(radio2[0] > check[0]);
        assertTrue(select[1] >= field[1] + field[3] || select[0] > radio2[0]);
        assertTrue(button[1] >= select[1] && button[2] > IoUtils.stringWidth(w.type, "Go"));
        // The page's height is the height stored in the root record.
        assertEquals(Block.readY(w.root.data, 5), w.maxHeight);
        // painted: link text in the link colour, a dark frame around the text field
        final int[] px = screen();
        // pendingY moves page coordinates to screen coordinates before pixels are counted.
        assertTrue(count(px, link[0], w.pendingY + link[1], link[2], link[3], 0x0050B4) > 10);
        assertTrue(count(px, field[0], w.pendingY + field[1], field[2], 1, 0x404040) > field[2] / 2);
    }

    @Test
    public void focusMovesThroughLinkAndFieldsByKeys() {
        final Widget w = formPage("Text", 10, false, null);
        // Expected focus kind after each down press, from the link through to the button.
        final int[] kinds = { 14, 7, 4, 5, 5, 9, 13 };
        for (int i = 0; i < kinds.length; i++) {
            key(-2);
            assertEquals("down " + i, kinds[i], focusKind(w));
        }
        // A further down press at the button leaves the focus on it; up then walks back from the
        // select to the link.
        key(-2);
        assertEquals(13, focusKind(w));
        for (int i = kinds.length - 2; i >= 0; i--) {
            key(-1);
            assertEquals("up " + i, kinds[i], focusKind(w));
        }
        // the focus is painted around the focused element
        key(-2);
        final int[] field = abs(w, w.getCurrentBytes());
        // The focus frame is drawn one pixel above and to the left of the field and two pixels
        // wider.
        assertTrue(count(screen(), field[0] - 1, w.pendingY + field[1] - 1, field[2] + 2, 1, 0x1874CD) > field[2] / 2);
    }

    @Test
    public void eachFieldTakesANewValueFromKeys() {
        final Widget w = formPage("Text", 10, false, null);
        assertEquals("q=abc;r=1;s=o2;", values(w));
        // Two downs reach the text field: link first, then field.
        key(-2);
        key(-2);
        key(-5); // text field: a TextBox
        final TextBox box = (TextBox) shown(TextBox.class);
        box.setString("xyz");
        // selectCommand takes the typed text into the field.
        w.interpreter.commandAction(app.selectCommand, box);
        assertSame(app, shown(AppConfig.class));
        key(-2);
        key(-5); // checkbox on
        key(-2);
        key(-2);
        key(-5); // second radio
        key(-2);
        key(-5); // select: a List
        final List list = (List) shown(List.class);
        list.setSelectedIndex(0, true);
        w.interpreter.commandAction(app.selectCommand, list);
        assertEquals("q=xyz;c=on;r=2;s=o1;", values(w));
        // back leaves the value; the painted field shows the new text
        key(-1);
        key(-1);
        key(-1);
        key(-1);
        key(-5);
        final TextBox again = (TextBox) shown(TextBox.class);
        assertEquals("xyz", again.getString());
        again.setString("lost");
        // backCommand drops "lost", so the values stay as before.
        w.interpreter.commandAction(app.backCommand, again);
        assertEquals("q=xyz;c=on;r=2;s=o1;", values(w));
    }

    @Test
    public void disabledControlsKeepTheirValues() {
        final Widget w = formPage("Text", 10, true, null);
        key(-2);
        key(-2);
        assertEquals(7, focusKind(w));
        // On a disabled field no TextBox appears: shown gives up after its polling and the app is
        // still in front.
        key(-5);
        shown(TextBox.class);
        assertSame(app, app.display.getCurrent());
        key(-2);
        // Fire on the disabled checkbox leaves it off, so no c entry appears.
        key(-5);
        assertEquals("q=abc;r=1;s=o2;", values(w));
    }

    @Test
    public void confirmLinkAsksBeforeLoading() {
        final Widget w = formPage("Text", 10, false, "Sure?");
        key(-2);
        // The first down focuses the link carrying the confirm text.
        assertEquals(14, focusKind(w));
        key(-5);
        final javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) shown(javax.microedition.lcdui.Alert.class);
        assertEquals("Sure?", alert.getString());
        // Answering back to the alert returns to the page without loading the link.
        w.interpreter.commandAction(app.backCommand, alert);
        assertSame(app, shown(AppConfig.class));
    }

    @Test
    public void longWordsAndWideControlsAreCutToTheLine() {
        // A field size of 200 is asked for so the control would overflow the line unless cut.
        final Widget w = formPage("Averyveryveryveryveryveryveryveryveryveryveryveryveryveryverylongword", 200, false,
                null);
        final int width = AppConfig.screenWidth;
        final byte[] text = (byte[]) child(w, 0);
        final byte[][] pieces = (byte[][]) w.stringTable.elementAt(Block.indexOfPattern(text, Widget.pairMarker, 1));
        assertTrue(pieces.length > 1);
        for (int i = 0; i < pieces.length; i++) {
            // Each piece's x at offset 1 plus its width at offset 5 stays inside the screen.
            assertTrue(Block.readX(pieces[i], 1) + Block.readX(pieces[i], 5) <= width);
        }
        final int[] field = abs(w, (byte[]) child(w, 6));
        assertTrue(field[0] + field[2] <= width);
        // The cut field still takes more than half the width.
        assertTrue(field[2] > width / 2);
    }

    @Test
    public void tallPageScrollsToTheFocus() {
        final Widget w = AppConfig.createForm();
        w.setUrl("http://127.0.0.1/long");
        // Forty lines make the page taller than its window, so focusing the link must scroll.
        for (int i = 0; i < 40; i++) {
            w.writeString("line " + i);
            w.newLine();
        }
        w.beginLinkText("/far", null);
        w.writeString("far link");
        w.endLink();
        AppConfig.attachForm(w);
        app.openPage((byte) 1, w, (byte) 0);
        this.opened = app.getWindow();
        assertTrue(w.maxHeight > w.height);
        int presses = 0;
        // At most 20 down presses, so a focus that never reaches the link ends the loop.
        while (focusKind(w) != 14 && presses++ < 20) {
            key(-2);
        }
        assertEquals(14, focusKind(w));
        assertTrue(w.scrollY > 0);
        // The link's record follows targetIndex in targetBlock.
        final int[] link = abs(w, (byte[]) w.targetBlock.children[w.targetIndex + 1]);
        assertTrue(link[1] >= w.scrollY && link[1] + link[3] <= w.scrollY + w.height);
    }

    @Test
    public void textIsLaidOutInItsStyleFont() {
        final Widget w = AppConfig.createForm();
        w.setUrl("http://127.0.0.1/fonts");
        w.applyStyle("font-weight:bold;font-size:large");
        w.writeString("Heading");
        w.newLine();
        w.writeString("Body ");
        w.applyStyle("font-weight:bold");
        w.writeString("bold");
        w.newLine();
        w.applyStyle("font-size:small");
        w.writeString("small");
        AppConfig.attachForm(w);
        app.openPage((byte) 1, w, (byte) 0);
        this.opened = app.getWindow();
        // Children 1 and 4 are skipped; 0, 2, 3 and 5 are the four written strings.
        final int[] h1 = abs(w, (byte[]) child(w, 0));
        final int[] body = abs(w, (byte[]) child(w, 2));
        final int[] bold = abs(w, (byte[]) child(w, 3));
        final int[] small = abs(w, (byte[]) child(w, 5));
        assertTrue(h1[3] > body[3] && body[3] > small[3]);
        assertEquals(IoUtils.stringWidth(2 | 4, "Heading"), h1[2]);
        assertEquals(IoUtils.stringWidth(w.type | 4, "bold"), bold[2]);
        // The bold run starts right after the width of "Body " in the page's own font.
        assertEquals(body[0] + IoUtils.stringWidth(w.type, "Body "), bold[0]);
        assertEquals(IoUtils.stringWidth(0, "small"), small[2]);
    }

    @Test
    public void appStoreCellsLaidOutAtTheirSizeAndPaintedByAppStore() {
        // Leaves just the home window, whose page sits at stack index 0.
        Emulator.closeWindows();
        final PageWindow home = (PageWindow) app.stack.elementAt(0);
        final Widget w = home.getSelectedResolved();
        assertEquals("ext:lp:lp_appstore", w.url);
        final Vector cells = new Vector();
        final Vector rows = new Vector();
        // Cells are gathered row by row with a parallel vector of their rows, so abs can start
        // each cell from its own row block.
        for (int r = 0; r < w.root.count; r++) {
            final Block row = (Block) w.root.children[r];
            for (int i = 0; i < row.count; i++) {
                cells.addElement(row.children[i]);
                rows.addElement(row);
            }
        }
        assertTrue(cells.size() > 1);
        final Image tile = Resources.getImage(71);
        final byte[] last = (byte[]) cells.lastElement();
        for (int i = 0; i < cells.size(); i++) {
            final byte[] cell = (byte[]) cells.elementAt(i);
            assertEquals(48, cell[0]);
            // Each cell is kind 48 and six pixels wider than the bundled tile.
            assertEquals(tile.getWidth() + 6, Block.readX(cell, 5));
            final int[] b = abs(w, (Block) rows.elementAt(i), cell);
            assertTrue(b[0] + b[2] <= AppConfig.screenWidth);
        }
        // the trailing tile is the bundled image, drawn by AppStore.paintEntry 3px into the cell
        assertSame(home, app.getWindow());
        // The bundled tile is filled red so its pixels can be counted on screen; the finally block
        // fills it white again.
        final Graphics g = tile.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, tile.getWidth(), tile.getHeight());
        try {
            final int[] b = abs(w, (Block) rows.lastElement(), last);
            final int[] px = screen();
            // Every tile pixel must be red three pixels in from the cell's corner.
            assertEquals(tile.getWidth() * tile.getHeight(),
                    count(px, b[0] + 3, w.pendingY + b[1] + 3, tile.getWidth(), tile.getHeight(), 0xFF0000));
        } finally {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, tile.getWidth(), tile.getHeight());
        }
    }
}

