/*
 * Drives the file browser through the running emulator as a user would, with game keys, soft keys
 * and menu codes, against real folders each test writes under root1 in the emulator's file folder.
 * The program and that folder are set up once for the class, and before every test all windows are
 * closed. Listings, pastes, renames and deletes finish on other threads, so the helpers poll every
 * 50 ms up to 100 times, about five seconds. row() reads the focused list row's constants so tests
 * can check labels, names and type flags, and focus and enter move the selection with UP and DOWN.
 * Tests share the folder, so each uses its own subfolder names.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

/** FileBrowser over MicroEmulator's JSR-75 files in a temporary folder (root "root1/"). */
public class FilesTest {
    /**
     * Emulator's file folder; a path root1/x here is shown as /root1/x by the browser.
     */
    private static File fs;

    @BeforeClass
    public static void up() throws Exception {
        // Started once; every test reuses the same running app, its static state and this folder.
        Emulator.startProgram();
        fs = Emulator.files();
    }

    @Before
    public void closeWindows() {
        // Also keeps a modal or list left by an earlier test from taking the keys meant for this
        // one.
        Emulator.closeWindows(); // windows other tests left open
    }

    private static AppConfig app() {
        return AppConfig.current();
    }

    /**
     * Sends the key code the app maps to a game action, so tests do not depend on the device's key
     * numbering.
     */
    private static void game(final int action) {
        app().keyPressed(app().getKeyCode(action));
    }

    // a folder under root1 with the given files (name, content)
    private static File folder(final String path, final String[] files) throws Exception {
        File dir = new File(fs, "root1/" + path);
        // mkdirs also makes the parents, and the folder may already exist from an earlier call.
        dir.mkdirs();
        // files holds name and content pairs at even and odd indexes, e.g. {"a.txt", "hello"}
        // writes one file a.txt; null makes only the folder.
        for (int i = 0; files != null && i < files.length; i += 2) {
            FileOutputStream out = new FileOutputStream(new File(dir, files[i]));
            out.write(files[i + 1].getBytes());
            out.close();
        }
        return dir;
    }

    // {label, name, {type, flags}} of the focused row, or null
    private static Object[] row() {
        Widget w = app().getWindow().getSelectedResolved();
        // No row when nothing resolves as focused or the focus index falls outside the block's
        // child count.
        if (w == null || w.targetBlock == null || w.targetIndex < 0 || w.targetIndex >= w.targetBlock.count) {
            return null;
        }
        Object o = w.targetBlock.children[w.targetIndex];
        // A child is either the record's bytes or a Block that carries them in data.
        byte[] b = o instanceof byte[] ? (byte[]) o : ((Block) o).data;
        // Only records whose first byte is 57 count as rows; the position where
        // PageWindow.SENTINEL_BYTES is found in the record is used as the index into the widget's
        // constants, whose entry the tests read as {label, name, flags}.
        return b[0] != 57 ? null : (Object[]) w.constants.elementAt(Block.indexOfPattern(b, PageWindow.SENTINEL_BYTES, 0));
    }

    /**
     * Returns the browser only when, in one poll, its host is a FileBrowser at exactly this path,
     * the selected widget is the list (ext:fls) and a row is focused; otherwise fails after about
     * 5 s.
     */
    private static FileBrowser waitPath(final String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            PageWindow w = app().getWindow();
            if (w.host instanceof FileBrowser && path.equals(w.host.currentPath) && w.getSelectedResolved() != null
                    && "ext:fls".equals(w.getSelectedResolved().url) && row() != null) {
                return (FileBrowser) w.host;
            }
            Thread.sleep(50);
        }
        fail("file list not at " + path);
        return null;
    }

    private static void focus(final String label) {
        // Searches down up to 15 rows, then up up to 30, stopping as soon as the label matches, so
        // it finds rows within those bounds on either side of the current focus.
        for (int i = 0; i < 15 && (row() == null || !label.equals(row()[0])); i++) {
            game(Canvas.DOWN);
        }
        for (int i = 0; i < 30 && (row() == null || !label.equals(row()[0])); i++) {
            game(Canvas.UP);
        }
        assertEquals(label, row()[0]);
    }

    // into a folder by the keys: focus its row, fire
    private static FileBrowser enter(final String label, final String path) throws Exception {
        focus(label);
        game(Canvas.FIRE);
        // The listing of the entered folder is awaited, since it is not ready when FIRE returns.
        return waitPath(path);
    }

    // the file manager as the main menu's item (44) opens it, at the remembered folder
    private static FileBrowser openAt(final String path) throws Exception {
        // Set before the state change because the browser opens at lastDirectory; waiting on the
        // same path confirms it did.
        FileBrowser.lastDirectory = path;
        app().setState((byte) 44);
        return waitPath(path);
    }

    private static void menu(final int code) {
        // Menu actions go through sendCode with kind -121 and the item code; the tests use 3 for
        // paste, 21 for delete, 24 for rename and 25 for attributes.
        app().sendCode((byte) -121, (byte) code, null);
    }

    private static String notice() throws Exception {
        // noticeText is private, so reflection reads the last notice text the app set.
        java.lang.reflect.Field f = AppConfig.class.getDeclaredField("noticeText");
        f.setAccessible(true);
        return (String) f.get(app());
    }

    private static String text(final Widget page) {
        StringBuffer sb = new StringBuffer();
        // Appends each char run with a '|' after it, so a test can search for a whole run such as
        // "new.txt|"; a null charPool gives an empty string.
        for (int i = 0; page.charPool != null && i < page.charPool.size(); i++) {
            sb.append((char[]) page.charPool.elementAt(i)).append('|');
        }
        return sb.toString();
    }

    private static Widget waitFor(final String url) throws Exception {
        for (int i = 0; i < 100; i++) {
            Widget page = app().currentPage();
            // Also waits for the window to stop being busy, so the page has finished loading
            // before it is used.
            if (page != null && url.equals(page.url) && !app().getWindow().isBusy()) {
                return page;
            }
            Thread.sleep(50);
        }
        fail("not shown: " + url);
        return null;
    }

    private static void waitNotice(final String text) throws Exception {
        for (int i = 0; i < 100 && !text.equals(notice()); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, notice());
    }

    private static void waitFile(final File f, final boolean exists) throws Exception {
        // Polls until the file's existence matches, then asserts with the path as the message.
        for (int i = 0; i < 100 && f.exists() != exists; i++) {
            Thread.sleep(50);
        }
        assertEquals(f.getPath(), exists, f.exists());
    }

    @Test
    public void browseRootsFoldersAndBack() throws Exception {
        // b1 gets one subfolder and one file, so the order of folders and files can be checked.
        folder("b1/sub", null);
        folder("b1", new String[] {"z.txt", "z"});
        openAt("/");
        focus("root1");
        // Root entries carry flags {1, 1}; below, the up row carries {1, 3} and a file {0, 0}.
        assertArrayEquals(new byte[] {1, 1}, (byte[]) row()[2]);
        FileBrowser screen = enter("root1", "/root1/");
        // Inside a root there is a left soft command; at / there is none, checked further down.
        assertNotNull(app().getWindow().getEffectiveLeftCommand());
        enter("b1", "/root1/b1/");
        // Two UP presses move the focus to the top, where the "..." up row is.
        game(Canvas.UP);
        game(Canvas.UP);
        assertEquals("...", row()[0]);
        assertArrayEquals(new byte[] {1, 3}, (byte[]) row()[2]);
        game(Canvas.DOWN);
        assertEquals("sub", row()[0]); // folders before files
        game(Canvas.DOWN);
        assertArrayEquals(new Object[] {"z.txt", "z.txt"}, new Object[] {row()[0], row()[1]});
        assertArrayEquals(new byte[] {0, 0}, (byte[]) row()[2]);
        enter("...", "/root1/");
        enter("b1", "/root1/b1/");
        app().keyPressed(-7); // right soft key: up
        waitPath("/root1/");
        app().keyPressed(-7);
        waitPath("/");
        assertNull(app().getWindow().getEffectiveLeftCommand()); // no options at root
        app().keyPressed(-7); // at root: closes and remembers the folder
        // Leaving / closes the browser, so the host changes and lastDirectory keeps / for the next
        // opening.
        assertNotSame(screen, app().getWindow().host);
        assertEquals("/", FileBrowser.lastDirectory);
    }

    @Test
    public void copyPasteIntoAnotherFolder() throws Exception {
        folder("c1/from", new String[] {"a.txt", "hello"});
        folder("c1/to", null);
        openAt("/root1/c1/from/");
        menu(3); // paste with an empty clipboard
        // With nothing copied yet, paste only shows notice 537; code 23 on a file then shows 536.
        assertEquals(Strings.get(537), notice());
        focus("a.txt");
        menu(23);
        assertEquals(Strings.get(536), notice());
        // The right soft key goes up one folder.
        app().keyPressed(-7);
        waitPath("/root1/c1/");
        enter("to", "/root1/c1/to/");
        menu(3);
        // Paste finishes in the background with notice 541, and the list is then shown again at
        // the same folder.
        waitNotice(Strings.get(541));
        waitPath("/root1/c1/to/");
        focus("a.txt");
        File copy = new File(fs, "root1/c1/to/a.txt");
        // The copy has the same content and the source file remains, so paste copied rather than
        // moved.
        assertEquals("hello", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
        assertTrue(new File(fs, "root1/c1/from/a.txt").exists());
    }

    @Test
    public void copyOfFolderAndPasteAtRootRefused() throws Exception {
        folder("c2/dir", null);
        folder("c2", new String[] {"r.txt", "r"});
        FileBrowser screen = openAt("/root1/c2/");
        focus("dir");
        menu(23);
        // Code 23 on a folder leaves the clipboard empty; only the file is taken.
        assertFalse(screen.hasClipboard());
        focus("r.txt");
        menu(23);
        assertTrue(screen.hasClipboard());
        app().keyPressed(-7);
        waitPath("/root1/");
        app().keyPressed(-7);
        waitPath("/");
        // Called directly because / offers no left command; at / the paste is refused with notice
        // 701 and nothing lands at the folder's top.
        screen.paste();
        waitNotice(Strings.get(701));
        assertFalse(new File(fs, "r.txt").exists());
    }

    @Test
    public void renameThroughFormAndAttributes() throws Exception {
        folder("r1", new String[] {"old.txt", "12345"});
        openAt("/root1/r1/");
        focus("old.txt");
        menu(24);
        Widget form = app().getWindow().getSelectedResolved();
        assertEquals("ext:fls-rename", form.url);
        String[][] values = form.interpreter.getValues();
        // Row 0 holds the field names n and h, row 1 their values: the shown name and the full
        // path.
        assertArrayEquals(new String[] {"n", "h"}, values[0]);
        assertArrayEquals(new String[] {"old.txt", "/root1/r1/old.txt"}, values[1]);
        game(Canvas.DOWN);
        form.setCurrentChars("new.txt".toCharArray()); // what the text box gives back
        app().keyPressed(-6); // rename (Strings 29)
        // The rename finishes off the key thread, so the new file is awaited before the old one is
        // checked.
        waitFile(new File(fs, "root1/r1/new.txt"), true);
        waitPath("/root1/r1/");
        assertFalse(new File(fs, "root1/r1/old.txt").exists());
        focus("new.txt");
        menu(25);
        Widget info = app().getWindow().getSelectedResolved();
        assertEquals("ext:fls-attribute", info.url);
        assertEquals(Strings.get(528), info.getTitle());
        String text = text(info);
        // The attribute page shows the name, the parent folder and the size as IoUtils.formatSize
        // gives it, 5 bytes for "12345".
        assertTrue(text, text.indexOf("new.txt|") != -1 && text.indexOf("/root1/r1/|") != -1
                && text.indexOf(IoUtils.formatSize(5)) != -1);
        app().keyPressed(-7); // back to the list
        assertEquals("ext:fls", app().getWindow().getSelectedResolved().url);
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        folder("d1", new String[] {"x.txt", "x"});
        File x = new File(fs, "root1/d1/x.txt");
        FileBrowser screen = openAt("/root1/d1/");
        focus("...");
        menu(21); // the "..." row is refused
        // Code 21 on the up row opens no confirmation.
        assertFalse(app().getWindow().isModalOpen());
        focus("x.txt");
        app().keyPressed(-8); // the clear key asks too; the list stays
        assertTrue(app().getWindow().isModalOpen());
        assertSame(screen, app().getWindow().host);
        app().keyPressed(-7); // cancel
        assertTrue(x.exists());
        menu(21);
        // -6 is the left soft key, the confirmation's OK.
        app().keyPressed(-6); // OK
        waitFile(x, false);
        // The list is shown again at the same folder after the delete.
        waitPath("/root1/d1/");
    }

    @Test
    public void pickFolderForDownloads() throws Exception {
        folder("dl/in", null);
        String saved = DownloadScreen.pathSeparator;
        // pathSeparator holds the download folder and is static, so finally restores it for later
        // tests.
        DownloadScreen.pathSeparator = "/"; // the picker starts at the download folder
        try {
            app().showUrl("ext:dws");
            PageWindow downloads = app().getWindow();
            app().sendCode((byte) -122, (byte) 16, null); // the download folder setting
            // The picker opens as a child window of the downloads window.
            assertSame(downloads, app().getWindow().parentWindow);
            waitPath("/"); // the listing runs on its own thread
            enter("root1", "/root1/");
            enter("dl", "/root1/dl/");
            // Code 100 takes the current folder, stores it with its trailing slash and returns to
            // the downloads window.
            menu(100);
            assertEquals("/root1/dl/", DownloadScreen.pathSeparator);
            assertSame(downloads, app().getWindow());
        } finally {
            DownloadScreen.pathSeparator = saved;
        }
    }

    @Test
    public void pickFileForUploadField() throws Exception {
        // small.txt has 5 bytes, big.txt 61 and pic.png 1.
        folder("up", new String[] {"small.txt", "12345", "big.txt", "0123456789012345678901234567890123456789012345678901234567890",
            "pic.png", "1"});
        File www = java.nio.file.Files.createTempDirectory("www").toFile();
        FileOutputStream out = new FileOutputStream(new File(www, "up.html"));
        // The file field allows only txt files of at most 50 bytes, so big.txt (61) fails on size
        // and pic.png on type.
        out.write(("<html><body><form action=\"/echo\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"f\" file_type=\"txt\" maxlength=\"50\"></form></body></html>").getBytes());
        out.close();
        // Port 0 takes a free port, read back through port().
        StubServer server = new StubServer(0, www);
        server.start();
        String saved = DownloadScreen.pathSeparator;
        try {
            String url = "http://127.0.0.1:" + server.port() + "/up.html";
            app().startUrl(url, 1);
            Widget page = waitFor(url);
            PageWindow form = app().getWindow();
            // Moves down, at most 5 presses, until the focused record's first byte is 6, the file
            // field fired below.
            for (int i = 0; i < 5 && (page.getCurrentBytes() == null || page.getCurrentBytes()[0] != 6); i++) {
                game(Canvas.DOWN);
            }
            // Set before FIRE since the picker starts at the download folder.
            DownloadScreen.pathSeparator = "/root1/up/";
            game(Canvas.FIRE); // the file field opens the picker
            assertSame(form, app().getWindow().parentWindow);
            waitPath("/root1/up/");
            focus("big.txt");
            game(Canvas.FIRE); // over the size limit
            assertTrue(app().getWindow().isModalOpen());
            assertNotSame(form, app().getWindow());
            app().keyPressed(-6);
            focus("pic.png");
            game(Canvas.FIRE); // type not allowed
            assertTrue(app().getWindow().isModalOpen());
            app().keyPressed(-6);
            // Both refused choices leave the field's value empty.
            assertEquals("", page.interpreter.getValues()[1][0]);
            focus("small.txt");
            game(Canvas.FIRE);
            // A valid pick closes the picker and fills the field with the full path.
            assertSame(form, app().getWindow());
            assertEquals("/root1/up/small.txt", page.interpreter.getValues()[1][0]);
        } finally {
            DownloadScreen.pathSeparator = saved;
            server.stop();
        }
    }
}
