/*
 * Drives the bookmarks page end to end through the app's own keys, commands and forms, then checks
 * the in-memory list FavorPage.items, the record store behind it and what the page paints. Each
 * test opens the page with open(), acts with handleKey, handleCommand and the soft keys, and reads
 * results back with find, rootOrder, rows or value. The list is static and the store persists
 * between tests, so unique() gives every created entry its own label, and restart() clears and
 * reloads the list so that later assertions test what was stored. Tests that wipe or replace the
 * list copy it first and save that copy back in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The bookmarks page (FavorPage, ext:bmk) as the app opens it from the main menu. */
public class BookmarksTest {
    private static AppConfig app;
    /**
     * Counter shared by all tests in the run, so the store never gets two entries with the same
     * generated label from different tests.
     */
    private static int names;

    /** The bookmarks page at its root, opened once through the main menu (action 4, key '5'). */
    private static FavorPage open() throws Exception {
        // Runs before every test; the page is opened through the menu only when it is not already
        // in front, and goRoot resets any folder a previous test left open.
        Emulator.startProgram();
        app = AppConfig.current();
        if (!(app.getWindow().host instanceof FavorPage)) {
            app.openMainMenu();
            app.keyPressed('5');
        }
        FavorPage fp = (FavorPage) app.getWindow().host;
        fp.goRoot();
        return fp;
    }

    /** Closes the bookmarks window again, as the main menu's close action does. */
    @After
    public void close() {
        // Loops because closing one window can leave another bookmarks window in front; it stops
        // at a modal, since setState would not close the page under it.
        while (app != null && app.getWindow().host instanceof FavorPage && !app.getWindow().isModalOpen()) {
            PageWindow w = app.getWindow();
            app.setState((byte) 21);
            // If state 21 left the same window in front, nothing closed, and breaking here keeps
            // the loop from spinning forever.
            if (app.getWindow() == w) {
                break;
            }
        }
    }

    private static Widget page() {
        return app.getWindow().getSelectedResolved();
    }

    private static String unique(final String s) {
        return s + (++names);
    }

    /** Moves the focus down the listing until the row of the entry titled label is selected. */
    private static MenuItem select(final FavorPage fp, final String label) {
        // At most 60 presses; getSelectedEntry is null on rows that are not entries, such as the
        // sync button after the last one, hence the null check.
        for (int i = 0; i < 60; i++) {
            MenuItem m = fp.getSelectedEntry();
            if (m != null && label.equals(m.label)) {
                return m;
            }
            // Key 6 moves the focus one row down, as in submit.
            fp.handleKey(6, new int[1]);
        }
        throw new AssertionError("no row " + label);
    }

    /** Fills the focused field, then the next ones (down key between them), and presses the left soft key. */
    private static void submit(final String... values) {
        for (int i = 0; i < values.length; i++) {
            // No down press before the first value: the form's first field already has the focus
            // when it opens.
            if (i > 0) {
                app.getWindow().host.handleKey(6, new int[1]);
            }
            app.getWindow().setText(values[i]);
        }
        // Left soft key sends the form; the page then either shows the list again or stays on the
        // form when input is refused.
        app.keyPressed(-6);
    }

    private static String value(final String name) {
        // Reads the form field of that name from the two arrays getValues returns; used for the
        // "n" name field and the "catalog" radio group.
        String[][] v = page().interpreter.getValues();
        return FormValues.get(v[0], v[1], name);
    }

    private static MenuItem find(final String label) {
        // Starts at 1: element 0 is not an entry, as deletesOneAndAllAfterConfirmation shows when
        // a list holding one entry has size 2 with it at index 1.
        for (int i = 1; i < FavorPage.items.size(); i++) {
            MenuItem m = (MenuItem) FavorPage.items.elementAt(i);
            if (label.equals(m.label)) {
                return m;
            }
        }
        // Null when no entry has that label, which the delete test relies on.
        return null;
    }

    /** A restart as the MIDlet does it: the list is read back from the record store. */
    private static void restart() {
        // Emptying the vector first means any entry still found after reloadItems came from the
        // store, not from memory.
        FavorPage.items.removeAllElements();
        FavorPage.reloadItems();
    }

    private static MenuItem addFolder(final FavorPage fp, final String name) {
        // Command 22 opens the add-folder form, which has a single name field.
        fp.handleCommand((byte) 22, null);
        submit(name);
        return find(name);
    }

    private static MenuItem addBookmark(final FavorPage fp, final String name, final String url) {
        // Command 21 opens the add-bookmark form: name first, then URL.
        fp.handleCommand((byte) 21, null);
        submit(name, url);
        return find(name);
    }

    /** On the move form: focuses the target folder's radio and checks it. */
    private static void checkFolder(final FavorPage fp, final MenuItem folder) {
        // Each pass moves down one radio and checks it with key 8 until the "catalog" value equals
        // the folder's id; it starts at "-1", the root, and gives up after 60 passes.
        for (int i = 0; i < 60 && !String.valueOf(folder.id).equals(value("catalog")); i++) {
            fp.handleKey(6, new int[1]);
            fp.handleKey(8, new int[1]);
        }
    }

    private static String[] rootOrder() {
        Vector v = new Vector();
        for (int i = 1; i < FavorPage.items.size(); i++) {
            MenuItem m = (MenuItem) FavorPage.items.elementAt(i);
            // A parentId of -1 marks a root entry; the vector order is the order the page lists
            // them.
            if (m.parentId == -1) {
                v.addElement(m.label);
            }
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    /** The entry rows the page shows. */
    private static int rows() {
        int rows = 0;
        for (int i = 0; i < page().targetBlock.count; i++) {
            // Only records whose first byte is 59 count, so the sync button's form after the rows
            // is not counted.
            byte[] rec = Widget.getBytesAt(page().targetBlock, i);
            rows += rec != null && rec[0] == 59 ? 1 : 0;
        }
        return rows;
    }

    private static int indexOf(final String label) {
        // -1 when the label is not at the root.
        return java.util.Arrays.asList(rootOrder()).indexOf(label);
    }

    @Test
    public void mainMenuListsTheSeededRootFromTheStore() throws Exception {
        FavorPage fp = open();
        assertEquals("ext:bmk", page().url);
        // The page opens with the focus on the first root entry.
        assertEquals(rootOrder()[0], fp.getSelectedEntry().label);
        assertNotNull(Resources.loadBookmarks());
        // The export line holds the seeded entry with '|' between its fields.
        assertTrue(FavorPage.exportItems()[0].contains("`1||Official Apps Site|http://apps.example|`"));
        // one row per root entry, then the sync button's form
        assertEquals(rootOrder().length, rows());
        // drawEntry paints the rows below the title bar, backgrounds alternating by row
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(AppConfig.screenWidth, AppConfig.fullHeight);
        app.paint(img.getGraphics());
        // For a font 12 pixels high, h is max(15, 12) + 10 = 25, so the samples fall at contentTop
        // + 37 and contentTop + 62, the middles of two neighbouring row bands, 4 pixels in from
        // the right edge.
        int h = Math.max(15, IoUtils.fontHeight(page().type)) + 10;
        int[] px = new int[2];
        img.getRGB(px, 0, 1, AppConfig.screenWidth - 4, AppConfig.contentTop + h + h / 2, 1, 1);
        img.getRGB(px, 1, 1, AppConfig.screenWidth - 4, AppConfig.contentTop + 2 * h + h / 2, 1, 1);
        // The two successive rows must show different palette entries; the alpha byte is masked
        // off on both sides.
        assertEquals(Resources.colors[309] & 0xFFFFFF, px[0] & 0xFFFFFF);
        assertEquals(Resources.colors[308] & 0xFFFFFF, px[1] & 0xFFFFFF);
    }

    @Test
    public void addsFolderAndBookmarkThroughFormsAndKeepsThemAcrossRestart() throws Exception {
        FavorPage fp = open();
        String folder = unique("Folder");
        MenuItem f = addFolder(fp, folder);
        // Kind 5 is what a folder gets and 4 a bookmark; the new folder does not change the page
        // in front.
        assertEquals(5, f.kind);
        assertEquals("ext:bmk", page().url);
        fp.handleCommand((byte) 21, null);
        assertEquals("ext:bmk-add-bookmark", page().url);
        String name = unique("Page");
        submit(name, "http://127.0.0.1/a");
        MenuItem b = find(name);
        assertEquals(4, b.kind);
        // The form puts a new bookmark at the root even while a folder exists.
        assertEquals(-1, b.parentId);
        restart();
        assertEquals("http://127.0.0.1/a", find(name).data);
        assertEquals(5, find(folder).kind);
    }

    @Test
    public void formsRefuseEmptyNameEmptyUrlAndDuplicateFolder() throws Exception {
        FavorPage fp = open();
        int size = FavorPage.items.size();
        fp.handleCommand((byte) 22, null);
        // An empty folder name keeps the form open and adds nothing.
        submit("");
        assertEquals("ext:bmk-add-catalog", page().url);
        fp.handleCommand((byte) 21, null);
        // A bookmark without URL is refused the same way, so the list size is unchanged.
        submit(unique("NoUrl"), "");
        assertEquals("ext:bmk-add-bookmark", page().url);
        assertEquals(size, FavorPage.items.size());
        String folder = unique("Twin");
        addFolder(fp, folder);
        fp.handleCommand((byte) 22, null);
        // A second folder of the same name is refused: the form stays and the size grows by the
        // first folder only.
        submit(folder);
        assertEquals("ext:bmk-add-catalog", page().url);
        assertEquals(size + 1, FavorPage.items.size());
        // Right soft key leaves the refused form and returns to the listing.
        app.keyPressed(-7);
        assertEquals("ext:bmk", page().url);
    }

    @Test
    public void sameNameBookmarkIsReplacedAfterConfirmation() throws Exception {
        FavorPage fp = open();
        String name = unique("Same");
        MenuItem old = addBookmark(fp, name, "http://127.0.0.1/old");
        int size = FavorPage.items.size();
        int at = FavorPage.items.indexOf(old);
        fp.handleCommand((byte) 21, null);
        submit(name, "http://127.0.0.1/new");
        // Saving a bookmark under an existing name asks first; until the modal is confirmed the
        // old URL stays.
        assertTrue(app.getWindow().isModalOpen());
        assertEquals("http://127.0.0.1/old", find(name).data);
        app.keyPressed(-6);
        // Confirming replaces the entry in place: same size and same index, now with the new URL.
        assertEquals(size, FavorPage.items.size());
        assertEquals("http://127.0.0.1/new", ((MenuItem) FavorPage.items.elementAt(at)).data);
        restart();
        assertEquals("http://127.0.0.1/new", find(name).data);
    }

    @Test
    public void entersAndLeavesFoldersAndOpensABookmark() throws Exception {
        FavorPage fp = open();
        String folder = unique("Dir");
        MenuItem f = addFolder(fp, folder);
        fp.handleCommand((byte) 21, null);
        String name = unique("Inner");
        // Port 0 lets the stub server take a free port, read back through port().
        stub.StubServer server = new stub.StubServer(0, new java.io.File("stubs/www"));
        server.start();
        String url = "http://127.0.0.1:" + server.port() + "/index.html";
        submit(name, url);
        // the form's folder select is on the root: move it into the folder
        find(name).parentId = f.id;
        select(fp, folder);
        // Key 8 on a folder row opens it; the title then ends with the folder path.
        fp.handleKey(8, new int[1]);
        assertTrue(page().getTitle().endsWith("/" + folder + "/"));
        assertEquals(name, fp.getSelectedEntry().label);
        // Key 1 moves the focus above the first entry to a row whose kind carries flag 2; key 8 on
        // it leaves the folder and selects the folder row again.
        fp.handleKey(1, new int[1]);
        assertTrue(IoUtils.hasFlag(fp.getSelectedEntry().kind, 2));
        fp.handleKey(8, new int[1]);
        assertEquals(folder, fp.getSelectedEntry().label);
        // Enters the folder once more so the inner bookmark is selected before the window is
        // remembered.
        fp.handleKey(8, new int[1]);
        PageWindow bookmarks = app.getWindow();
        fp.handleKey(8, new int[1]);
        try {
            // Polls up to 200 × 25 ms = 5 s for the new page to be in front with its load over.
            for (int i = 0; i < 200 && !(page() != null && url.equals(page().url) && !app.getWindow().isBusy()); i++) {
                Thread.sleep(25);
            }
            assertEquals("Stub home", page().getTitle());
        } finally {
            server.stop();
        }
        // Closing the browser window brings back the same bookmarks window, not a new one.
        app.setState((byte) 21);
        assertSame(bookmarks, app.getWindow());
    }

    @Test
    public void editsBookmarkAndFolder() throws Exception {
        FavorPage fp = open();
        String name = unique("Edit");
        addBookmark(fp, name, "http://127.0.0.1/e");
        select(fp, name);
        // Command 11 opens the edit form of the selected entry, with its name prefilled in field
        // "n".
        fp.handleCommand((byte) 11, null);
        assertEquals("ext:bmk-mod-bookmark", page().url);
        assertEquals(name, value("n"));
        String renamed = unique("Edited");
        // Only the name changes; the URL must come through the edit untouched.
        app.getWindow().setText(renamed);
        app.keyPressed(-6);
        assertEquals("http://127.0.0.1/e", find(renamed).data);
        String folder = unique("EditDir");
        addFolder(fp, folder);
        select(fp, folder);
        fp.handleCommand((byte) 11, null);
        assertEquals("ext:bmk-mod-catalog", page().url);
        // An empty name on the folder edit form is refused and the folder keeps its name.
        submit("");
        assertNotNull(find(folder));
        app.getWindow().setText(folder + "x");
        app.keyPressed(-6);
        restart();
        assertNotNull(find(renamed));
        assertNotNull(find(folder + "x"));
    }

    @Test
    public void deletesOneAndAllAfterConfirmation() throws Exception {
        FavorPage fp = open();
        String name = unique("Gone");
        addBookmark(fp, name, "http://127.0.0.1/g");
        select(fp, name);
        // Command 12 only asks; the right soft key cancels and the entry stays.
        fp.handleCommand((byte) 12, null);
        assertNotNull(find(name));
        app.keyPressed(-7);
        assertNotNull(find(name));
        fp.handleCommand((byte) 12, null);
        app.keyPressed(-6);
        restart();
        assertNull(find(name));
        // The list is copied before the delete-all step and saved back in finally, so later tests
        // still see the seeded entries.
        Vector keep = (Vector) FavorPage.items.clone();
        try {
            MenuItem locked = addBookmark(fp, unique("Locked"), "http://127.0.0.1/l");
            // Flag 8 in kind is what lets this entry survive command 4, the delete-all after
            // confirmation.
            locked.kind |= 8;
            fp.handleCommand((byte) 4, null);
            assertTrue(FavorPage.items.size() > 2);
            app.keyPressed(-6);
            restart();
            // After the restart only element 0 and the flagged entry are left.
            assertEquals(2, FavorPage.items.size());
            assertEquals(locked.label, ((MenuItem) FavorPage.items.elementAt(1)).label);
        } finally {
            FavorPage.saveItems(keep, 100);
            restart();
        }
    }

    @Test
    public void movesUpDownTopAndBottom() throws Exception {
        FavorPage fp = open();
        String name = unique("Mover");
        addBookmark(fp, name, "http://127.0.0.1/m");
        int last = rootOrder().length - 1;
        // A new bookmark goes to the end of the root.
        assertEquals(last, indexOf(name));
        select(fp, name);
        // Command 13 moves the selected entry up one place, 2 moves it to the top, 14 down one and
        // 3 to the bottom; select is needed again after the top move because the focus stays on
        // the old row.
        fp.handleCommand((byte) 13, null);
        assertEquals(last - 1, indexOf(name));
        fp.handleCommand((byte) 2, null);
        assertEquals(0, indexOf(name));
        select(fp, name);
        fp.handleCommand((byte) 14, null);
        assertEquals(1, indexOf(name));
        fp.handleCommand((byte) 3, null);
        restart();
        assertEquals(last, indexOf(name));
    }

    @Test
    public void movesIntoAnotherFolderThroughTheCatalogForm() throws Exception {
        FavorPage fp = open();
        String folder = unique("Target");
        MenuItem f = addFolder(fp, folder);
        String name = unique("Moved");
        addBookmark(fp, name, "http://127.0.0.1/t");
        select(fp, name);
        // Command 15 opens the move form, whose "catalog" radios start on the root, "-1".
        fp.handleCommand((byte) 15, null);
        assertEquals("ext:bmk-list-catalog", page().url);
        assertEquals("-1", value("catalog"));
        checkFolder(fp, f);
        app.keyPressed(-6);
        assertEquals(f.id, find(name).parentId);
        // After the move the page shows the target folder.
        assertTrue(page().getTitle().endsWith("/" + folder + "/"));
        restart();
        assertEquals(f.id, find(name).parentId);
        // a bookmark of the same name moved there replaces the one in the folder, also after a restart
        fp.goRoot();
        addBookmark(fp, name, "http://127.0.0.1/t2");
        select(fp, name);
        fp.handleCommand((byte) 15, null);
        checkFolder(fp, f);
        app.keyPressed(-6);
        // The move meets a bookmark of the same name in the folder, so it asks; confirming keeps
        // one entry with the newer URL.
        assertTrue(app.getWindow().isModalOpen());
        app.keyPressed(-6);
        restart();
        assertEquals("http://127.0.0.1/t2", find(name).data);
        assertEquals(f.id, find(name).parentId);
        int count = 0;
        for (int i = 1; i < FavorPage.items.size(); i++) {
            count += name.equals(((MenuItem) FavorPage.items.elementAt(i)).label) ? 1 : 0;
        }
        assertEquals(1, count);
    }

    @Test
    public void contextMenuAndOptionsMenuFollowTheSelection() throws Exception {
        FavorPage fp = open();
        String first = rootOrder()[0];
        assertEquals(first, fp.getSelectedEntry().label);
        // Key '1' opens the context menu overlay and the right soft key closes it.
        app.keyPressed('1');
        assertEquals(1, app.getWindow().overlay.active);
        app.keyPressed(-7);
        // options menu item 3 is "move up": disabled on the first row, so nothing moves
        app.keyPressed(-6);
        // The left soft key opens the options menu; its items are picked by digit keys.
        assertEquals(1, fp.optionsMenu.active);
        app.keyPressed('3');
        assertEquals(first, rootOrder()[0]);
        // item 4 is "move down"
        app.keyPressed('4');
        assertEquals(first, rootOrder()[1]);
    }

    @Test
    public void syncSendsTheListAndTakesTheServersBackOrKeepsItWhenRefused() throws Exception {
        FavorPage fp = open();
        Vector keep = (Vector) FavorPage.items.clone();
        stub.StubServer server = new stub.StubServer(0, new java.io.File("stubs/www"));
        server.start();
        String base = "http://127.0.0.1:" + server.port();
        // The sync URL is static app state, so the old value is kept and put back in finally.
        String syncUrl = AppConfig.syncUrl;
        try {
            // phone A: a folder and a bookmark, synced with the root's last row, the sync button
            AppConfig.syncUrl = base + "/bsync";
            String folder = unique("SyncDir");
            addFolder(fp, folder);
            String a = unique("A|");
            addBookmark(fp, a, base + "/a");
            fp.goRoot();
            // Moves down until no entry is selected, which is the sync button after the last root
            // row.
            for (int i = 0; i < 60 && fp.getSelectedEntry() != null; i++) {
                fp.handleKey(6, new int[1]);
            }
            awaitSync(() -> app.keyPressed(-5));
            // Labels come back from the sync with '|' turned into U+FF5C, since the export line
            // uses '|' between fields.
            String a2 = a.replace('|', '\uff5c');
            assertNotNull(find(a2));
            // phone B: the built-in list and B1, synced from the options menu (item 7)
            Vector b = new Vector();
            // Stands for a second phone: a fresh list holding only what addDefaults puts in, saved
            // and reloaded before B1 is added.
            FavorPage.saveItems(b, FavorPage.addDefaults(b, (short) 1) - 1);
            restart();
            String b1 = unique("B");
            addBookmark(fp, b1, base + "/b");
            awaitSync(() -> {
                app.keyPressed(-6);
                app.keyPressed('7');
            });
            restart();
            assertEquals(5, find(folder).kind);
            assertEquals(base + "/a", find(a2).data);
            assertNotNull(find(b1));
            // The merged list holds the seeded entry once, A's folder and bookmark, and B1 last at
            // the root.
            assertEquals(1, java.util.Collections.frequency(java.util.Arrays.asList(rootOrder()), "Official Apps Site"));
            assertEquals(b1, rootOrder()[rootOrder().length - 1]);
            // a server error leaves the list as it was
            AppConfig.syncUrl = base + "/redirect?status=500";
            Vector before = FavorPage.items;
            // The notice end time is read by reflection; a change means the sync's notice was
            // shown.
            Object end = NetdiskTest.field(app, "noticeEnd");
            app.showUrl("u:bsc");
            for (int i = 0; i < 200 && end.equals(NetdiskTest.field(app, "noticeEnd")); i++) {
                Thread.sleep(25);
            }
            assertEquals("#701", NetdiskTest.field(app, "noticeText"));
            // A refused sync keeps the very same vector object, not merely equal contents.
            assertSame(before, FavorPage.items);
            restart();
            assertNotNull(find(b1));
        } finally {
            AppConfig.syncUrl = syncUrl;
            server.stop();
            FavorPage.saveItems(keep, 200);
            restart();
        }
    }

    /** Runs the sync action and waits until the answer replaced the list and the page shows it. */
    private static void awaitSync(final Runnable action) throws Exception {
        Vector before = FavorPage.items;
        action.run();
        // Waits up to 5 s for both the vector to be replaced and the page to show one row per root
        // entry, since the list can change before the page redraws.
        for (int i = 0; i < 200 && (FavorPage.items == before || rows() != rootOrder().length); i++) {
            Thread.sleep(25);
        }
        assertNotSame(before, FavorPage.items);
        assertEquals(rootOrder().length, rows());
    }
}
