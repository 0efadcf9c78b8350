/*
 * Tests the shortcut-key screen as the main menu opens it, then its key table and the table's
 * storage. Each test starts from a reloaded table, opens the screen with a user's key presses and
 * drives it through its own keyPressed and commandAction. MenuCanvas.items is a shared static
 * table whose entries carry, as their second element, a short array of item code then key, so the
 * helpers find rows and keys by reading it directly. restart() rebuilds the table as a fresh start
 * does, which shows what was stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shortcut-key screen as the app opens it from its main menu, and its table's persistence. */
public class MenuCanvasTest {
    private AppConfig app;
    private MenuCanvas canvas;

    @Before
    public void setUp() throws Exception {
        Emulator.startProgram();
        this.app = AppConfig.current();
        // Reloaded before and after each test so a key changed by one test does not leak into the
        // next.
        MenuCanvas.reload();
        Emulator.closeWindows();
        // main menu item 8: the shortcut-key screen
        PageWindow window = this.app.createPage((byte) 1);
        window.showWidget(Widget.createDefault());
        // The left soft key opens the menu and '8' picks its shortcut-key item.
        this.app.keyPressed(-6);
        this.app.keyPressed('8');
        Emulator.settle(); // setCurrent takes effect on the display's event thread
        this.canvas = (MenuCanvas) this.app.display.getCurrent();
    }

    @After
    public void tearDown() throws Exception {
        MenuCanvas.reload();
        // Puts the app's canvas back on the display so later tests key into the app, not this
        // screen.
        this.app.display.setCurrent(this.app);
        Emulator.settle();
        Emulator.closeWindows();
    }

    private static int indexOf(final int itemCode) {
        for (int i = 0; i < MenuCanvas.items.length; i++) {
            if (((short[]) ((Object[]) MenuCanvas.items[i])[1])[0] == itemCode) {
                return i;
            }
        }
        return -1;
    }

    private static short keyOf(final int itemCode) {
        return ((short[]) ((Object[]) MenuCanvas.items[indexOf(itemCode)])[1])[1];
    }

    private void select(final int itemCode) {
        // The screen starts on its first row, so index DOWN presses reach the item's row; -1
        // presses nothing.
        for (int i = indexOf(itemCode); i > 0; i--) {
            this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.DOWN));
        }
    }

    private void command(final int type) {
        // The canvas acts on the command's type: OK applies the table, HELP restores the defaults.
        this.canvas.commandAction(new Command("", type, 1), this.canvas);
    }

    @Test
    public void keySwapsWithItsHolderAndOkAppliesItOnThePageAndKeepsItAcrossARestart() throws Exception {
        // bookmarks (item -1003, '#2') takes '5' from item '5'
        select(-1003);
        this.canvas.keyPressed('5');
        assertEquals('5', keyOf(-1003));
        // The key swaps: bookmarks takes '5' and item '5' gets bookmarks' old key, -1050.
        assertEquals(-1050, keyOf('5'));
        command(Command.OK);
        // After OK, '5' on the page opens bookmarks, a FavorPage.
        this.app.keyPressed('5');
        assertTrue(this.app.getWindow().host instanceof FavorPage);
        restart();
        assertEquals('5', keyOf(-1003));
        // encodeKey maps the pressed key back to the item code that holds it.
        assertEquals(-1003, MenuCanvas.encodeKey('5', false));
    }

    @Test
    public void hashThenKeyAssignsTheCombination() {
        // back (item '7') takes '#1' from item -1002; a lone digit stays plain
        select('7');
        this.canvas.keyPressed('#');
        this.canvas.keyPressed('1');
        assertEquals(-1049, keyOf('7'));
        assertEquals('7', keyOf(-1002));
        // Key 12 reads as "#1".
        assertEquals("#1", new String(MenuCanvas.keyToChars((short) 12)));
        assertEquals(-1002, MenuCanvas.encodeKey('7', false));
    }

    @Test
    public void defaultsCommandRestoresAndStoresTheTable() throws Exception {
        select(-1003);
        this.canvas.keyPressed('5');
        // HELP restores the defaults and stores them, so they survive restart.
        command(Command.HELP);
        assertEquals(-1050, keyOf(-1003));
        assertEquals('5', keyOf('5'));
        restart();
        assertEquals(-1050, keyOf(-1003));
    }

    @Test
    public void eachPaintDrawsOnTheGraphicsItIsGiven() {
        // a later paint may get another graphics than the first
        this.canvas.paint(Image.createImage(240, 320).getGraphics());
        Image image = Image.createImage(240, 320);
        // The second paint goes to a new image, which must then contain background pixels of
        // 0xEEF4F8.
        this.canvas.paint(image.getGraphics());
        int[] px = new int[240 * 320];
        image.getRGB(px, 0, 240, 0, 0, 240, 320);
        int background = 0;
        for (int i = 0; i < px.length; i++) {
            background += (px[i] & 0xFFFFFF) == 0xEEF4F8 ? 1 : 0;
        }
        assertTrue(background > 0);
    }

    /** the table as a new start builds it: defaults, then the settings record */
    private static void restart() throws Exception {
        MenuCanvas.loadItems();
        // load is private; invoked by reflection after loadItems, it applies the stored settings
        // over the defaults.
        Method load = Resources.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(null);
    }
}
