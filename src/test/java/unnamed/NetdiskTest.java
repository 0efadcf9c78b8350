/*
 * Exercises the download manager's netdisk group and its upload paths against local HTTP servers:
 * a StubServer for pages and files, and a front HttpServer that passes /netdisk posts to
 * NetdiskStub while counting those that contain marker. Setup writes both addresses into the JAD
 * properties before the program starts and sets the same values into NaviCache and TaskHandler
 * afterwards. Tests drive the screen through handleAction, handleCommand and key codes, then wait
 * with settle until the request queue is empty and bit 4 of stateFlags is clear; private fields
 * are read by reflection. Each test logs in its own user first with a GET to the server's /login.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The netdisk group (UCLX protocol) and the chunked upload of DownloadScreen against the stub server. */
public class NetdiskTest {
    static stub.StubServer server;
    static String base;
    /** UCLX posts that carried a given text; the netdisk stub answers them. */
    static volatile String marker = "";
    /**
     * Written on the HttpServer's thread and read by the tests, hence volatile.
     */
    static volatile int marked;
    static AppConfig app;

    @BeforeClass
    public static void setUp() throws Exception {
        server = new stub.StubServer(0, new File("stubs/www"));
        server.start();
        base = "http://127.0.0.1:" + server.port();
        // the netdisk stand-in behind a counter of the posts that carry `marker`
        final stub.NetdiskStub netdisk = new stub.NetdiskStub();
        final HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/netdisk", ex -> {
            // The body is read once to search it, then put back as the request stream so
            // NetdiskStub can read it again.
            final byte[] body = readAll(ex.getRequestBody());
            // ISO-8859-1 maps every byte to one char, so any body can be searched.
            if (new String(body, StandardCharsets.ISO_8859_1).contains(marker)) {
                marked++;
            }
            ex.setStreams(new ByteArrayInputStream(body), null);
            netdisk.handle(ex);
        });
        front.start();
        // Set before startProgram so the app reads these URLs when it starts.
        Emulator.jad.setProperty("Netdisk-Url", "http://127.0.0.1:" + front.getAddress().getPort() + "/netdisk");
        Emulator.jad.setProperty("Upload-Config", "?|7|127.0.0.1," + server.port() + ",/upload");
        Emulator.startProgram();
        NaviCache.uclxServerUrl = Emulator.jad.getProperty("Netdisk-Url");
        TaskHandler.config = Emulator.jad.getProperty("Upload-Config");
        app = AppConfig.current();
    }

    @Before
    public void closeWindows() {
        Emulator.closeWindows(); // windows other tests left open
    }

    static Object field(final Object o, final String name) throws Exception {
        // A Class argument reads a static field of that class, any other object an instance field
        // declared on its own class, not its superclasses.
        final java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static byte[] readAll(final InputStream in) throws java.io.IOException {
        return in.readAllBytes();
    }

    static String get(final String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /** The download manager with its netdisk group open, the queue idle. */
    static DownloadScreen openNetdisk() throws Exception {
        app.showUrl("ext:dws");
        final DownloadScreen screen = (DownloadScreen) app.getWindow().host;
        // viewMode 3 is the netdisk group, as asserted below; when already there no keys are sent.
        if (DownloadScreen.viewMode != 3) {
            // focus the netdisk group header and fire it, as the user does
            for (int i = 0; i < 40 && !onNetdiskHeader(); i++) {
                // Up to 20 presses of -2, then up to 20 of -1, stopping on the header.
                app.keyPressed(i < 20 ? -2 : -1);
            }
            app.keyPressed(-5);
        }
        settle(screen);
        assertEquals(3, DownloadScreen.viewMode);
        return screen;
    }

    static boolean onNetdiskHeader() {
        final Widget page = app.getWindow().getSelectedResolved();
        final byte[] bytes = page.getCurrentBytes();
        // The header is a record whose first byte is 56 and whose constant, found at the
        // sentinel's position, starts with 3.
        return bytes != null && bytes[0] == 56
                && ((byte[]) page.constants.elementAt(Block.indexOfPattern(bytes, PageWindow.SENTINEL_BYTES, 0)))[0] == 3;
    }

    /** Waits until the netdisk queue has sent everything. */
    static void settle(final DownloadScreen screen) throws Exception {
        // Up to 100 polls of 50 ms; once requests is empty and bit 4 of stateFlags is clear,
        // another 100 ms pass before returning.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            final java.util.Vector requests = (java.util.Vector) field(screen, "requests");
            if (requests != null && requests.isEmpty() && ((Byte) field(DownloadScreen.class, "stateFlags") & 4) == 0) {
                Thread.sleep(100);
                return;
            }
        }
        fail("netdisk queue still busy");
    }

    static void login(final DownloadScreen screen, final String user) throws Exception {
        get(NaviCache.uclxServerUrl + "/login?user=" + user);
        // Action 20 refreshes the group; isFlagSet must then report the login.
        screen.handleAction((byte) 20);
        settle(screen);
        assertTrue(DownloadScreen.isFlagSet());
    }

    static Task item(final String name) {
        for (int i = 0; i < DownloadScreen.tasks.size(); i++) {
            final Task t = (Task) DownloadScreen.tasks.elementAt(i);
            // kind 1 marks netdisk items; local downloads are kind 0 in the tests below.
            if (t.kind == 1 && name.equals(t.name)) {
                return t;
            }
        }
        return null;
    }

    static void add(final String name) {
        // Queues file.bin from the page server under the given name through the ext:dwo_new page.
        app.showUrl("ext:dwo_new:1|" + UrlParser.encode(base + "/file.bin") + "|" + name + "|0||");
    }

    /** Refreshes until the netdisk item has the given state. */
    static Task waitFor(final DownloadScreen screen, final String name, final int state) throws Exception {
        // Up to 60 rounds of 200 ms, each refreshing with action 20 and waiting for the queue.
        for (int i = 0; i < 60 && (item(name) == null || item(name).state != state); i++) {
            Thread.sleep(200);
            screen.handleAction((byte) 20);
            settle(screen);
        }
        assertEquals(state, item(name).state);
        return item(name);
    }

    /** Moves the focus to the row of the task. */
    static void select(final DownloadScreen screen, final Task task) {
        for (int i = 0; i < 40 && screen.getSelectedTask() != task; i++) {
            app.keyPressed(i < 20 ? -2 : -1);
        }
        assertSame(task, screen.getSelectedTask());
    }

    @Test
    public void notLoggedInOffersTheLoginLinkThenTheListComes() throws Exception {
        get(NaviCache.uclxServerUrl + "/login?logout");
        final DownloadScreen screen = openNetdisk();
        screen.handleAction((byte) 20);
        settle(screen);
        // rc 2: logged out, the group offers the login page the server named
        assertFalse(DownloadScreen.isFlagSet());
        // When logged out, the screen's folder field holds the server's login URL.
        assertEquals(NaviCache.uclxServerUrl + "/login", field(screen, "folder"));
        login(screen, "alice");
        assertNotNull(field(screen, "token"));
    }

    @Test
    public void addedUrlMovesOnWhileTheTimerRefreshesThenRenameAndDelete() throws Exception {
        final DownloadScreen screen = openNetdisk();
        login(screen, "bob");
        add("film.bin");
        // State 9 right after adding, before the queue sends it.
        assertEquals(9, item("film.bin").state);
        settle(screen);
        // fetched by the server: waiting or fetching, with the 10 s refresh timer on
        assertTrue(item("film.bin").state == 5 || item("film.bin").state == 6);
        // A refresh timer runs while the server fetches and is gone once the item reaches state 4.
        assertNotNull(field(screen, "refreshTimer"));
        Task task = waitFor(screen, "film.bin", 4);
        assertEquals(40000, task.totalBytes);
        assertEquals(1, task.getSubType());
        // The first int of the owner's first array is over six days in seconds, 6 * 24 * 3600 =
        // 518400.
        assertTrue(((int[]) ((Object[]) task.owner)[0])[0] > 6 * 24 * 3600);
        assertNull(field(screen, "refreshTimer"));
        assertTrue(task.url.startsWith(NaviCache.uclxServerUrl + "/file/"));

        // rename through the form dialog
        select(screen, task);
        // -99 opens the rename form; -2 then moves to its name field.
        screen.handleCommand((byte) -99, null);
        final PageWindow window = app.getWindow();
        app.keyPressed(-2);
        // fire on the name field edits it (a TextBox), not OK
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        for (int i = 0; i < 20 && !(app.display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(50);
        }
        final TextBox box = (TextBox) app.display.getCurrent();
        box.setString("clip.bin");
        // The TextBox text goes to the form's interpreter as the select command would pass it,
        // then the left command submits the form.
        window.modalItem.interpreter.commandAction(app.selectCommand, box);
        window.dispatchCommand(window.getEffectiveLeftCommand());
        settle(screen);
        // The old name is gone and the renamed item keeps state 4.
        assertNull(item("film.bin"));
        task = item("clip.bin");
        assertEquals(4, task.state);

        // download to phone: a local download of the netdisk's copy
        Emulator.files();
        DownloadScreen.pathSeparator = "/root1/";
        select(screen, task);
        final int before = DownloadScreen.tasks.size();
        // Action 4 opens the save dialog; after OK exactly one task is added, a local download of
        // the item's URL.
        screen.handleAction((byte) 4);
        // the save dialog, OK
        app.keyPressed(-6);
        assertEquals(before + 1, DownloadScreen.tasks.size());
        boolean local = false;
        for (int i = 0; i < DownloadScreen.tasks.size(); i++) {
            final Task t = (Task) DownloadScreen.tasks.elementAt(i);
            local |= t.kind == 0 && task.url.equals(t.url);
        }
        assertTrue(local);

        // delete, with the stored file
        openNetdisk();
        select(screen, item("clip.bin"));
        // Action 13 shows a List; its single flag set, applyCommand deletes the item with its
        // stored file.
        screen.handleAction((byte) 13);
        for (int i = 0; i < 20 && !(app.display.getCurrent() instanceof List); i++) {
            Thread.sleep(50);
        }
        assertTrue("state " + item("clip.bin").state + " url " + app.getWindow().getSelectedResolved().url, app.display.getCurrent() instanceof List);
        final List list = (List) app.display.getCurrent();
        list.setSelectedFlags(new boolean[]{true});
        screen.commandAction((Command) field(screen, "applyCommand"), list);
        settle(screen);
        assertNull(item("clip.bin"));
        // The server no longer serves the file.
        assertEquals(404, ((HttpURLConnection) new URL(task.url).openConnection()).getResponseCode());
    }

    @Test
    public void busyAnswersAreSentAgainOnceAndRefusalsShowTheirNotice() throws Exception {
        final DownloadScreen screen = openNetdisk();
        login(screen, "carol");
        add("slow.bin");
        final Task task = waitFor(screen, "slow.bin", 6);
        // rename while the server still fetches: rc 3, sent twice, then given up
        marker = "later.bin";
        marked = 0;
        select(screen, task);
        screen.handleCommand((byte) -99, null);
        app.keyPressed(-2);
        // Here the name is set straight on the modal item, with no TextBox.
        app.getWindow().modalItem.setCurrentChars("later.bin".toCharArray());
        app.getWindow().dispatchCommand(app.getWindow().getEffectiveLeftCommand());
        settle(screen);
        // Two posts, the first and one retry, and then nothing, so no item is named later.bin.
        assertEquals(2, marked);
        assertNull(item("later.bin"));
        final Task stored = waitFor(screen, "slow.bin", 4);

        // a name the server refuses: rc 6 and its notice
        select(screen, stored);
        screen.handleCommand((byte) -99, null);
        final PageWindow window = app.getWindow();
        app.keyPressed(-2);
        window.modalItem.setCurrentChars("a/b".toCharArray());
        window.dispatchCommand(window.getEffectiveLeftCommand());
        settle(screen);
        // The refused name shows notice "#641" and the item keeps its name.
        assertEquals("#641", field(app, "noticeText"));
        assertNotNull(item("slow.bin"));
    }

    static String sha1(final byte[] data) throws Exception {
        final StringBuilder sha = new StringBuilder();
        for (final byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            // Two lowercase hex digits per byte, e.g. 0x0a gives "0a".
            sha.append(String.format("%02x", b & 0xFF));
        }
        return sha.toString();
    }

    /** Moves the focus down to the next control of that record type. */
    static void focus(final Widget page, final int type) {
        // Presses DOWN, up to 40 times, until the focused record's first byte equals type.
        for (int i = 0; i < 40 && (page.getCurrentBytes() == null || page.getCurrentBytes()[0] != type); i++) {
            app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        }
        assertEquals(type, page.getCurrentBytes()[0]);
    }

    static Widget shownOther(final Widget old, final String url) throws Exception {
        // Up to 400 polls of 25 ms, about 10 s, for a page other than old at this URL with the
        // window idle.
        for (int i = 0; i < 400 && (app.currentPage() == old || !url.equals(app.currentPage().url)
                || app.getWindow().isBusy()); i++) {
            Thread.sleep(25);
        }
        assertEquals(url, app.currentPage().url);
        return app.currentPage();
    }

    @Test
    public void aSavedProxyPageFormSendsItsFileAheadInChunksThenPostsItsName() throws Exception {
        final byte[] data = new byte[2900];
        // A fixed seed gives the same 2900 bytes, and so the same SHA-1, on every run.
        new Random(5).nextBytes(data);
        Files.write(new File(Emulator.files(), "root1/form.bin").toPath(), data);
        app.startUrl(base + "/upload/form", 1);
        final Widget live = shownOther(null, base + "/upload/form");
        // a page in the proxy format (mode byte 1, as Widget.save writes it) put on the phone, then
        // opened from the main menu's saved pages
        live.setKind(1);
        new File(Emulator.files(), "root1/proxy").mkdirs();
        // Saved as form.uhtml and reopened from the phone, giving a different widget that is not
        // in mode two.
        new DownloadScreen(app).saveBody("/root1/proxy/", "form.uhtml", live);
        final Widget form = DownloadsTest.openSaved(app, "/root1/proxy/");
        assertNotSame(live, form);
        assertFalse(form.isModeTwo());
        // Record type 6 is the file field, given the phone path; type 13 is the control fired to
        // send the form.
        focus(form, 6);
        app.getWindow().setText("/root1/form.bin");
        focus(form, 13);
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        // the load's end waits for its handler's lock (release): the window is painted while it runs
        TaskHandler load = null;
        // Polls Loader.running every millisecond, up to 500 times, for the handler of this
        // window's load.
        for (int i = 0; i < 500 && (load = (TaskHandler) Loader.running.get(app.getWindow())) == null; i++) {
            Thread.sleep(1);
        }
        final StringBuilder drawn = new StringBuilder();
        synchronized (load) {
            // Inside the lock, waits up to 4 s for the form to be replaced, then paints into an
            // image whose drawString records every string drawn.
            for (int i = 0; i < 400 && app.currentPage() == form; i++) {
                Thread.sleep(10);
            }
            final org.microemu.device.j2se.J2SEMutableImage image = new org.microemu.device.j2se.J2SEMutableImage(240, 320);
            final java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
            awt.setClip(0, 0, 240, 320);
            app.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(awt, image) {
                public void drawString(final String s, final int x, final int y, final int anchor) {
                    drawn.append(s).append('|');
                }
            });
        }
        // The status starts with "#100" and was drawn as one whole string.
        assertTrue(drawn.toString(), load.status.startsWith("#100") && drawn.indexOf(load.status + "|") != -1);
        final Widget sent = shownOther(form, base + "/upload/form");
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < sent.charPool.size(); i++) {
            text.append((char[]) sent.charPool.elementAt(i)).append('|');
        }
        // The echo page names the file with its size and SHA-1, so a matching digest means the
        // server got the same 2900 bytes.
        assertTrue(text.toString(), text.indexOf("file=[file form.bin, 2900 bytes, sha1 " + sha1(data) + "]") != -1);
    }
    @Test
    public void aLocalDownloadGoesToTheNetdiskFromItsMenu() throws Exception {
        final DownloadScreen screen = openNetdisk();
        login(screen, "dave");
        Emulator.files();
        // A local task fetching /none.bin as moved.bin into /root1/; the other slots stay null.
        DownloadScreen.addTask(new String[] { base + "/none.bin", null, null, "moved.bin", null, null, null, null },
                "/root1/", null);
        screen.persist();
        Task local = null;
        // Up to 100 polls of 20 ms for the local task to reach state 3.
        for (int i = 0; i < 100 && (local == null || local.state != 3); i++) {
            Thread.sleep(20);
            for (int k = 0; k < DownloadScreen.tasks.size(); k++) {
                final Task t = (Task) DownloadScreen.tasks.elementAt(k);
                local = t.kind == 0 && "moved.bin".equals(t.name) ? t : local;
            }
        }
        // its group open, its row chosen, transfer (19)
        if (DownloadScreen.viewMode != 1) {
            // Action 62 is sent only when the view is not already mode 1.
            screen.handleAction((byte) 62);
        }
        Thread.sleep(200);
        select(screen, local);
        screen.handleAction((byte) 19);
        // Transfer adds a netdisk item at state 9 at once; after the queue it has left 9 and keeps
        // the local task's URL.
        assertEquals(9, item("moved.bin").state);
        settle(screen);
        assertEquals(base + "/none.bin", item("moved.bin").url);
        assertNotEquals(9, item("moved.bin").state);
    }
}
