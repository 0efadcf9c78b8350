/*
 * Drives the home page's app tiles through one emulator started once, with a stub HTTP server
 * serving stubs/www whose /store address is both the store page and the add endpoint. The tests
 * share one running program and its saved records, so each first closes windows left open and most
 * end by showing the home page again. firstRun deletes the saved list so the bundled /app.dat is
 * read, restart builds a second AppStore from the saved records to check what persists, and
 * private fields are read or set by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

/** The home page's app tiles (AppStore): the grid, its menu, move and delete, the saved list, adding from the store. */
public class AppStoreTest {
    private static StubServer server;
    private static String storeUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0, new File("stubs/www"));
        server.start();
        // The URL uses the port the stub server reports, so no fixed port is needed.
        storeUrl = "http://127.0.0.1:" + server.port() + "/store";
        Emulator.startProgram();
        NaviCache.serverUrls[0] = storeUrl;
        // A non-null appId makes the store tile act; while it is null the tile does nothing.
        w.appId = "1";
    }

    @Before
    public void closeWindows() {
        Emulator.closeWindows(); // windows other tests left open
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static AppStore home() {
        // Showing the home URL first makes AppStore's page the current one before the shared
        // instance is returned.
        AppConfig.current().showUrl(AppConfig.HOME_URL);
        return AppStore.getInstance();
    }

    private static void key(final int gameAction) {
        AppConfig app = AppConfig.current();
        // Game actions are turned into the device key code so input goes through the normal
        // keyPressed path.
        app.keyPressed(app.getKeyCode(gameAction));
    }

    private static int focused(final AppStore store) {
        return store.getIndexFor(store.widget);
    }

    /** Moves the focus of the home page to tile `index` with the arrow keys (down/up step through the tiles). */
    private static void focus(final AppStore store, final int index) {
        // At most 100 arrow presses, down while the focus is before the target and up while after
        // it; the assert fails if the tile is never reached. An index equal to the number of ids
        // targets the store tile after the last app.
        for (int i = 0; i < 100 && focused(store) != index; i++) {
            key(focused(store) < index ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(index, focused(store));
    }

    private static int columns(final AppStore store) {
        return ((Short) get(store, "columns")).intValue();
    }

    private static int indexOf(final AppStore store, final int id) {
        // joinIds separates ids with "`", so for "1`2`3`4" the id 3 is at index 2; an absent id
        // gives -1.
        String[] ids = IoUtils.split(store.joinIds(), "`");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(String.valueOf(id))) {
                return i;
            }
        }
        return -1;
    }

    private static Object get(final Object target, final String name) {
        try {
            // Only fields declared on the runtime class itself are found; any failure becomes an
            // AssertionError so the test fails.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app after a restart: a new AppStore that reads records 23/24 (or /app.dat when they are gone). */
    private static AppStore restart() throws Exception {
        // The constructor is private, so reflection makes a fresh instance apart from getInstance,
        // and load then reads the saved state as a new start would.
        Constructor c = AppStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        AppStore store = (AppStore) c.newInstance();
        store.load(store.getScreen());
        return store;
    }

    /** A restart with no saved list: the bundled /app.dat is read. */
    private static AppStore firstRun() throws Exception {
        try {
            // The store may not exist yet, so the failure to delete it is ignored.
            javax.microedition.rms.RecordStore.deleteRecordStore("rec" + Resources.recordIds[23]);
        } catch (javax.microedition.rms.RecordStoreException e) {
        }
        return restart();
    }

    /** The bundled list as a pushed full list (what loadEntries hands to handleData). */
    private static Hashtable bundled() throws Exception {
        Hashtable table = new Hashtable();
        InputBuffer in = new InputBuffer(w.class.getResourceAsStream("/app.dat"));
        // The same loader the app uses parses /app.dat into the table, so the test pushes exactly
        // the bundled data.
        new NodeSerializer(AppConfig.current(), null, null, new java.io.DataInputStream(in), in).loadInto(table);
        return table;
    }

    private static String modalText() {
        String[] lines = (String[]) get(AppConfig.current().getWindow(), "modalLines");
        // Null when no modal is open; otherwise its first line.
        return lines == null ? null : lines[0];
    }

    private static String shownUrl() {
        Widget page = AppConfig.current().getWindow().getSelectedResolved();
        return page == null ? null : page.url;
    }

    private static void waitFor(final AppStore store, final int id) throws InterruptedException {
        // the add runs on its own thread, which at last focuses the new tile
        for (int i = 0; i < 100 && (indexOf(store, id) < 0 || focused(store) != indexOf(store, id)); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void firstRunShowsTheBundledTilesInColumnsAndTheStoreTile() throws Exception {
        AppStore store = firstRun();
        // The bundled list holds the four apps 1 to 4, in this order.
        assertEquals("1`2`3`4", store.joinIds());
        // Screens narrower than 240 pixels get two columns, wider ones three.
        assertEquals(AppConfig.current().getWidth() < 240 ? 2 : 3, columns(store));
        // rows of `columns` cells, five in all: four apps and the trailing store tile
        Block root = store.widget.root;
        // With four apps plus the store tile, the first row is full and the cells over all rows
        // add up to five.
        assertEquals(columns(store), ((Block) root.children[0]).count);
        int cells = 0;
        for (int i = 0; i < root.count; i++) {
            cells += ((Block) root.children[i]).count;
        }
        assertEquals(5, cells);
        // Index 4, right after the four apps, is the store tile, whose name is the resource key
        // "#653".
        assertEquals("#653", store.getName(4));
        assertSame(home().widget, AppConfig.current().getWindow().getSelectedResolved());
    }

    @Test
    public void fireOnATileOpensItsApp() throws Exception {
        AppStore store = home();
        focus(store, indexOf(store, 1));
        key(Canvas.FIRE);
        assertTrue(AppConfig.current().getWindow().host instanceof FavorPage);
        home();
    }

    @Test
    public void menuFilterFollowsTheFocusedTile() throws Exception {
        AppStore store = home();
        // Menu codes 102 to 105: on the store tile only 103 is enabled, while on an app tile all
        // four are.
        int[] codes = { 102, 103, 104, 105 };
        focus(store, store.joinIds().split("`").length);
        boolean[] onStoreTile = { false, true, false, false };
        for (int i = 0; i < 4; i++) {
            MenuItem item = new MenuItem();
            item.code = (byte) codes[i];
            store.filterCommand(item, store.widget);
            assertEquals("code " + codes[i], onStoreTile[i], item.enabled);
        }
        focus(store, 0);
        for (int i = 0; i < 4; i++) {
            MenuItem item = new MenuItem();
            item.code = (byte) codes[i];
            store.filterCommand(item, store.widget);
            assertTrue("code " + codes[i], item.enabled);
        }
    }

    @Test
    public void moveModeMovesATileAndTheOrderSurvivesARestart() throws Exception {
        AppStore store = home();
        focus(store, 0);
        String first = IoUtils.split(store.joinIds(), "`")[0];
        // Code 104 enters move mode, which disables the grid's normal state and shows the hint
        // "#662" with "#117" on the right command.
        AppConfig.current().sendCode((byte) -128, (byte) 104, null);
        assertFalse(store.isEnabledState());
        String hint = (String) get(AppConfig.current(), "noticeText");
        assertEquals("#662", hint);
        PageWindow window = AppConfig.current().getWindow();
        assertEquals("#117", window.getEffectiveRightCommand().label);
        key(Canvas.DOWN);
        assertEquals("#655", window.getEffectiveLeftCommand().label);
        // After one DOWN the left command reads "#655"; key code -6 ends the move, leaving the
        // first tile at index 1.
        AppConfig.current().keyPressed(-6);
        assertTrue(store.isEnabledState());
        assertEquals(first, IoUtils.split(store.joinIds(), "`")[1]);
        // The moved order is saved, so a restarted store lists the same ids.
        assertEquals(store.joinIds(), restart().joinIds());
        home();
    }

    @Test
    public void deleteAfterConfirmationStaysDeletedAfterAFullSync() throws Exception {
        AppStore store = home();
        int index = indexOf(store, 2);
        // When app 2 is not listed, the bundled list is pushed and the home page refetched before
        // its index is read again.
        if (index < 0) {
            store.handleData(bundled());
            store = home();
            index = indexOf(store, 2);
        }
        focus(store, index);
        AppConfig.current().sendCode((byte) -128, (byte) 105, null);
        // The confirmation wraps the tile's name between "#660" and "#661", and the tile is still
        // there until it is confirmed.
        assertEquals("#660" + store.getName(index) + "#661", modalText());
        assertEquals(2, Integer.parseInt(IoUtils.split(store.joinIds(), "`")[index]));
        AppConfig.current().keyPressed(-6);
        assertEquals(-1, indexOf(store, 2));
        // Neither a pushed full list that names app 2 nor a restart brings the deleted tile back.
        store.handleData(bundled());
        assertEquals(-1, indexOf(store, 2));
        assertEquals(-1, indexOf(restart(), 2));
        home();
    }

    @Test
    public void addingAnAppKeepsTheRemovedIdThatEndsWithItsId() throws Exception {
        AppStore store = firstRun();
        // the user removed a pushed app 1120, then adds app 120 from the store
        Field removed = AppStore.class.getDeclaredField("orderBuffer");
        removed.setAccessible(true);
        // The removed id 1120 ends in the digits of 120, and adding 120 must leave that entry as
        // it is.
        removed.set(store, new StringBuffer("1120,"));
        // fetchList runs here on the test thread, so its result is checked right after it returns.
        store.fetchList("120|" + storeUrl, new TaskHandler(null));
        assertTrue(indexOf(store, 120) >= 0);
        assertEquals("1120,", removed.get(store).toString());
    }

    @Test
    public void addingFromTheStoreShowsTheNewTileAndRefusesADuplicate() throws Exception {
        AppStore store = home();
        int id = 101;
        // Earlier tests leave added apps behind, so the first free id from 101 on is taken.
        while (indexOf(store, id) >= 0) {
            id++;
        }
        // The ext:app_is_id: address starts the add on its own thread, hence the wait.
        AppConfig.current().showUrl("ext:app_is_id:" + id);
        waitFor(store, id);
        int index = indexOf(store, id);
        // The new tile goes last among the apps, gets the stub's name "App " plus the id, and
        // takes the focus.
        assertEquals(store.joinIds().split("`").length - 1, index);
        assertEquals("App " + id, store.getName(index));
        assertEquals(index, focused(store));
        // the icon came in the answer and was saved with the list
        assertEquals(store.joinIds(), restart().joinIds());
        // Adding an id that is already listed is refused with the "#659" message.
        store.fetchList(id + "|" + storeUrl, new TaskHandler(null));
        assertEquals("#659", modalText());
        AppConfig.current().keyPressed(-6);
    }

    @Test
    public void theStoreTileOpensTheStorePageTheServerNames() throws Exception {
        AppStore store = home();
        focus(store, store.joinIds().split("`").length);
        key(Canvas.FIRE);
        // Opening the store page loads over the network, so the shown address is polled until it
        // matches.
        for (int i = 0; i < 100 && !storeUrl.equals(shownUrl()); i++) {
            Thread.sleep(50);
        }
        assertEquals(storeUrl, shownUrl());
        home();
    }

    @Test
    public void aDownloadLinkOfTheStoreStartsADownload() throws Exception {
        String url = storeUrl + "/dl/102.jar";
        // An ext:app_dl_id: address queues a download task for the given URL and shows the
        // download screen.
        AppConfig.current().showUrl("ext:app_dl_id:" + url);
        boolean found = false;
        for (int i = 0; i < DownloadScreen.tasks.size(); i++) {
            found |= url.equals(((Task) DownloadScreen.tasks.elementAt(i)).url);
        }
        assertTrue(found);
        assertTrue(AppConfig.current().getWindow().host instanceof DownloadScreen);
        home();
    }

    @Test
    public void fiftyAddedAppsAreTheLimit() throws Exception {
        AppStore store = firstRun();
        // Fifty adds, ids 101 to 150, on top of the four bundled apps give 54 tiles; the 51st is
        // refused with "#656".
        for (int id = 101; id < 151; id++) {
            store.fetchList(id + "|" + storeUrl, new TaskHandler(null));
        }
        assertEquals(54, store.joinIds().split("`").length);
        store.fetchList("151|" + storeUrl, new TaskHandler(null));
        assertEquals("#656", modalText());
        AppConfig.current().keyPressed(-6);
        assertEquals(-1, indexOf(store, 151));
    }

    @Test
    public void aFullSyncKeepsOneTileOfAnAddedApp() throws Exception {
        AppStore store = firstRun();
        store.fetchList("120|" + storeUrl, new TaskHandler(null));
        // a pushed full list that names the added app
        MenuItem pushed = new MenuItem();
        // The raw store answer is pushed under "app_store" as the full list; afterwards only app
        // 120 remains, listed once.
        pushed.value = stubAnswer(120);
        Hashtable table = new Hashtable();
        table.put("app_store", pushed);
        store.handleData(table);
        assertEquals("120", store.joinIds());
    }

    private static byte[] stubAnswer(final int id) throws Exception {
        javax.microedition.io.HttpConnection c = TaskHandler.openConnection("http://", "127.0.0.1:" + server.port(), "/store");
        c.setRequestMethod("POST");
        java.io.OutputStream out = c.openOutputStream();
        // A fixed request header, then the id as a UTF string, is posted to /store, and the whole
        // reply is returned as the answer bytes.
        out.write(new byte[] { 'A', 'S', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 12 });
        new java.io.DataOutputStream(out).writeUTF(String.valueOf(id));
        java.io.InputStream in = c.openInputStream();
        byte[] body = IoUtils.readAll(in, -1, 1024);
        in.close();
        c.close();
        return body;
    }
}
