package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

// The local download manager as the program joins it, against the stub server.
public class DownloadsTest {
    static StubServer server;
    static File root;
    static byte[] data;
    static String folder;

    @BeforeClass
    public static void setUp() throws Exception {
        root = new File(Emulator.files(), "root1");
        Emulator.startProgram();
        // url() asks the server for its port, so no test depends on a fixed one.
        server = new StubServer(0, new File("stubs/www"));
        server.start();
        // The expected content of every file.bin download, read from the same folder the server
        // serves.
        data = Files.readAllBytes(new File("stubs/www/file.bin").toPath());
        // The old value is kept in folder and put back in tearDown, because the field is static
        // and outlives this class.
        folder = DownloadScreen.pathSeparator;
        DownloadScreen.pathSeparator = "/root1/";
    }

    @Before
    public void closeWindows() {
        // A dialog or manager left in front would take the key presses of the next test.
        Emulator.closeWindows(); // windows other tests left open
    }

    @AfterClass
    public static void tearDown() {
        DownloadScreen.pathSeparator = folder;
        server.stop();
    }

    static String url(final String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    /**
     * Polls every 25 ms up to 200 times (about 5 s), then asserts, so a timeout fails with the
     * state actually reached instead of hanging.
     */
    static void waitFor(final Task t, final int state) throws Exception {
        for (int i = 0; i < 200 && t.state != state; i++) {
            Thread.sleep(25);
        }
        assertEquals(state, t.state);
    }

    /**
     * First task with this file name, or null; calling equals on the argument means a task with a
     * null name never matches.
     */
    static Task find(final String fileName) {
        for (int i = 0; i < DownloadScreen.tasks.size(); i++) {
            Task t = (Task) DownloadScreen.tasks.elementAt(i);
            if (fileName.equals(t.fileName)) {
                return t;
            }
        }
        return null;
    }

    // the save dialog (ext:dwsave) queues the download in the folder picked there (the pick lands in
    // the folder field, not in the focused name field) under the typed name, which the server's
    // Content-Disposition does not replace; the whole body lands in it, the size known
    @Test
    public void saveDialogDownloadsTheFile() throws Exception {
        AppConfig app = AppConfig.current();
        // Nothing is typed in the dialog, so given.bin, passed here, is the name expected at the
        // end.
        app.showUrl(AppConfig.buildUrl("ext:add_dl/", new String[] { url("file.bin"), null, null, "given.bin" }));
        PageWindow dialog = app.getWindow();
        assertEquals("ext:dwsave", dialog.getSelectedResolved().url);
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN)); // the name field
        app.keyPressed(-7); // the folder picker
        // The picker opens on its own time; picking before it shows /root1/ (up to 2.5 s) would
        // choose another folder.
        for (int i = 0; i < 100 && !"/root1/".equals(app.getWindow().host.currentPath); i++) {
            Thread.sleep(25);
        }
        app.sendCode((byte) -121, (byte) 100, null); // pick
        // Picking returns to the same dialog window rather than opening a new one.
        assertSame(dialog, app.getWindow());
        app.keyPressed(-6);
        assertEquals("ext:dws", app.getWindow().getSelectedResolved().url);
        // addTask appends, so the download just queued is the last element.
        Task t = (Task) DownloadScreen.tasks.lastElement();
        assertEquals("/root1/", t.folder);
        waitFor(t, 2);
        assertEquals("given.bin", t.fileName);
        // The full length, known from the response, and the whole body on disk.
        assertEquals(data.length, t.totalBytes);
        assertArrayEquals(data, Files.readAllBytes(new File(root, "given.bin").toPath()));
    }

    // a paused task saved before a restart is read back by a new manager; "start all" resumes it
    // with Range from the bytes on disk (206), the file takes the server's name and ends
    // byte-identical
    @Test
    public void resumesAfterRestartFromBytesOnDisk() throws Exception {
        // The first 12345 bytes on disk, matching doneBytes below, so the resumed request asks for
        // the rest.
        Files.write(new File(root, "part.bin").toPath(), java.util.Arrays.copyOf(data, 12345));
        Task t = new Task((byte) 0);
        t.url = url("file.bin");
        t.referer = t.cookie = "";
        t.name = t.fileName = "part.bin";
        t.folder = "/root1/";
        t.state = 0; // running when saved: read back as paused
        t.doneBytes = 12345;
        t.totalBytes = data.length;
        Vector saved = new Vector();
        saved.addElement(t);
        // the record counts tasks.size() - pendingList.size() (netdisk requests, skipped as kind 1)
        java.lang.reflect.Field f = DownloadScreen.class.getDeclaredField("pendingList");
        f.setAccessible(true);
        // f.get(null) reads the static field; null counts as no pending requests.
        for (int i = f.get(null) == null ? 0 : ((Vector) f.get(null)).size(); i > 0; i--) {
            saved.addElement(new Task());
        }
        DownloadScreen.saveTasks(saved, true);

        AppConfig app = AppConfig.current();
        // Drops the manager, so the task below comes from the saved record and not from memory.
        restart(app);
        Task back = find("part.bin");
        assertNotSame(t, back);
        assertEquals(1, back.state);
        assertEquals(12345, back.doneBytes);
        app.getWindow().host.handleCommand((byte) 17, null); // start all
        waitFor(back, 2);
        // Only the missing part is fetched in this run, e.g. 40000 - 12345 = 27655 for a
        // 40000-byte file.
        assertEquals(data.length - 12345, back.sessionBytes);
        assertTrue((back.flags & 1) != 0);
        // back.fileName, since the server's name replaces part.bin.
        assertArrayEquals(data, Files.readAllBytes(new File(root, back.fileName).toPath()));
    }

    // the saved list follows a run's end and a delete: a new manager reads the task back done,
    // and no longer has it once it is deleted with its file
    @Test
    public void runEndAndDeleteAreSaved() throws Exception {
        AppConfig app = AppConfig.current();
        DownloadScreen screen = restart(app);
        DownloadScreen.addTask(new String[] { url("file.bin"), null, null, "s.bin", null, null, null, null }, "/root1/", null);
        Task t = (Task) DownloadScreen.tasks.lastElement();
        screen.persist();
        // Snapshot while the task may still run, so the loop below can tell when the end of the
        // run has been written.
        byte[] record = Resources.readTasks();
        waitFor(t, 2);
        // The record is written after the state change, not with it: wait up to 5 s for it to
        // differ from the snapshot.
        for (int i = 0; i < 200 && java.util.Arrays.equals(record, Resources.readTasks()); i++) {
            Thread.sleep(25);
        }
        screen = restart(app);
        // Looked up by id, since after a restart the object and possibly the name are new.
        Task back = byId(t.id);
        assertEquals(2, back.state);
        assertEquals(data.length, back.doneBytes);
        screen.handleAction((byte) 61); // the finished group (rebuilt by a worker)
        // The row's place in the rebuilt group is not fixed: 40 presses one way, 40 the other, up
        // to 160 at 10 ms.
        for (int i = 0; i < 160 && screen.getSelectedTask() != back; i++) {
            Thread.sleep(10);
            app.keyPressed(i % 80 < 40 ? -2 : -1); // down, then up, to its row
        }
        assertSame(back, screen.getSelectedTask());
        screen.handleAction((byte) 13);
        // The List is shown by the event thread, hence the wait of up to 1 s.
        for (int i = 0; i < 40 && !(app.display.getCurrent() instanceof javax.microedition.lcdui.List); i++) {
            Thread.sleep(25);
        }
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) app.display.getCurrent();
        list.setSelectedFlags(new boolean[] { true }); // with the file
        // The command is fired directly, with the screen's own applyCommand read by reflection.
        screen.commandAction((javax.microedition.lcdui.Command) NetdiskTest.field(screen, "applyCommand"), list);
        assertFalse(new File(root, back.fileName).exists());
        restart(app);
        // A new manager reading the saved list no longer has the deleted task.
        assertNull(byId(t.id));
    }

    // past 50 finished downloads the oldest finished one goes, not the one that just finished
    @Test
    public void theOldestFinishedTaskGoesPastFifty() throws Exception {
        DownloadScreen screen = restart(AppConfig.current());
        // Vector.clone copies the references, so the finally block can give other tests their
        // tasks back.
        Vector kept = (Vector) DownloadScreen.tasks.clone();
        try {
            DownloadScreen.tasks.removeAllElements();
            for (int i = 0; i < 50; i++) {
                Task done = new Task((byte) 0);
                done.state = 2;
                DownloadScreen.tasks.addElement(done); // newest first
            }
            // With newest first, the last element is the oldest finished task.
            Task oldest = (Task) DownloadScreen.tasks.lastElement();
            Task t = new Task((byte) 0);
            DownloadScreen.tasks.addElement(t);
            // Finishing t makes 51 finished tasks: t goes to the front and the oldest is dropped,
            // leaving 50.
            screen.setTaskState(t, (byte) 2);
            assertEquals(50, DownloadScreen.tasks.size());
            assertSame(t, DownloadScreen.tasks.firstElement());
            assertFalse(DownloadScreen.tasks.contains(oldest));
        } finally {
            // tasks is static and shared; restored even when an assertion fails.
            DownloadScreen.tasks.removeAllElements();
            for (int i = 0; i < kept.size(); i++) {
                DownloadScreen.tasks.addElement(kept.elementAt(i));
            }
        }
    }

    // the manager of a new run, which reads the saved list
    static DownloadScreen restart(final AppConfig app) throws Exception {
        // Closing first, so the old manager is not the window in front.
        Emulator.closeWindows();
        java.lang.reflect.Field f = AppConfig.class.getDeclaredField("downloads");
        f.setAccessible(true);
        // Without a manager, setState(45) builds a new one, which reads the saved list.
        f.set(app, null);
        app.setState((byte) 45);
        return (DownloadScreen) app.getWindow().host;
    }

    /**
     * Null when no task has the id, which is how a deleted task is shown gone.
     */
    static Task byId(final int id) {
        for (int i = 0; i < DownloadScreen.tasks.size(); i++) {
            if (((Task) DownloadScreen.tasks.elementAt(i)).id == id) {
                return (Task) DownloadScreen.tasks.elementAt(i);
            }
        }
        return null;
    }

    // at most two downloads run: the third waits (-1), also after the manager is closed and opened
    // again (the same manager and live list); pause all stops them all (1)
    @Test
    public void runsAtMostTwoAcrossReopeningAndPausesAll() throws Exception {
        // Connections complete in the socket's backlog but no answer ever comes, so the first two
        // tasks keep running.
        ServerSocket silent = new ServerSocket(0); // accepts and never answers
        try {
            AppConfig app = AppConfig.current();
            app.setState((byte) 45);
            DownloadScreen screen = (DownloadScreen) app.getWindow().host;
            Task[] t = new Task[3];
            for (int i = 0; i < 3; i++) {
                DownloadScreen.addTask(new String[] { "http://127.0.0.1:" + silent.getLocalPort() + "/q" + i, null, null,
                        "q" + i + ".bin", null, null, null, null }, "/root1/", null);
                t[i] = (Task) DownloadScreen.tasks.lastElement();
            }
            screen.persist();
            // Taken after adding, so each reopening can check that no task was added or lost.
            int count = DownloadScreen.tasks.size();
            // Twice, so more than one reopening keeps the same manager and list.
            for (int k = 0; k < 2; k++) {
                app.keyPressed(-7); // the manager's right soft key closes it
                assertNotSame(screen, app.getWindow().host);
                app.setState((byte) 45);
                assertSame(screen, app.getWindow().host);
                assertEquals(count, DownloadScreen.tasks.size());
                assertSame(t[2], DownloadScreen.tasks.lastElement());
                assertEquals(0, t[0].state);
                assertEquals(0, t[1].state);
                assertEquals(-1, t[2].state);
            }
            // Pause all; every task, the waiting one too, is expected to reach 1.
            screen.handleCommand((byte) 18, null);
            silent.close(); // the stopped threads' connections end
            for (int i = 0; i < 3; i++) {
                waitFor(t[i], 1);
            }
        } finally {
            // Closing an already closed ServerSocket has no effect, so the earlier close does not
            // clash with this one.
            silent.close();
        }
    }

    // Content-Range / Content-Disposition rules the download thread rests on
    @Test
    public void headerRules() {
        // Size is the number after '/': null gives 0, nothing or '*' gives -1. Names: inline gives
        // null, single or double quotes are taken, only the part after the last backslash is kept,
        // and ".." gives an empty name.
        assertEquals(0, DownloadScreen.parseSize(null));
        assertEquals(40000, DownloadScreen.parseSize("bytes 100-39999/40000"));
        assertEquals(-1, DownloadScreen.parseSize("bytes 100-39999/"));
        assertEquals(-1, DownloadScreen.parseSize("bytes 100-39999/*"));
        assertEquals("", DownloadScreen.parseFileName(""));
        assertNull(DownloadScreen.parseFileName("inline; filename=\"a.txt\""));
        assertEquals("a.txt", DownloadScreen.parseFileName("attachment; filename='dir\\a.txt'"));
        assertEquals("", DownloadScreen.parseFileName("attachment; filename=\"..\""));
    }

    // a page built with Widget's writers, saved by saveBody (ChunkedOutputStream) and opened again
    // from the file (openUrl -> showHtml -> CompressedStream -> Widget.load) is the same page
    @Test
    public void savedPageOpensAgain() throws Exception {
        AppConfig app = AppConfig.current();
        Widget page = AppConfig.createForm();
        page.setUrl(url("index.html"));
        page.setTitle("T");
        page.writeString("saved text");
        page.beginLinkText(url("file.bin"), null);
        page.writeString("link");
        page.endLink();
        // Attached before saving, as for any page that is shown.
        AppConfig.attachForm(page);
        // A manager of its own, not the one the app holds.
        DownloadScreen screen = new DownloadScreen(app);
        screen.saveBody("/root1/", "p.uhtml", page);
        assertTrue(new File(root, "p.uhtml").length() > 0);

        screen.openUrl("/root1/p.uhtml", null);
        Widget shown = app.getWindow().getSelectedResolved();
        assertNotSame(page, shown);
        // Compared through save(), the same writer whose output saveBody stores.
        assertArrayEquals(saved(page), saved(shown));
        assertEquals(url("index.html"), shown.url);
    }

    // main menu "save page" (33): the dialog, OK saves the page in front as <title>.uhtml in the
    // saved-pages folder; "saved pages" (34) lists it, firing its row shows the page again
    @Test
    public void mainMenuSavesPageAndOpensItAgain() throws Exception {
        AppConfig app = AppConfig.current();
        Widget page = AppConfig.createForm();
        page.setUrl(url("kept.html"));
        page.setTitle("Kept");
        page.writeString("kept text");
        AppConfig.attachForm(page);
        // In front, so "save page" takes this page.
        app.openPage((byte) 1, page, (byte) 0);
        // The save writes into sp, so it must exist; mkdir on an existing folder just returns
        // false.
        new File(root, "sp").mkdir();
        String before = DownloadScreen.urlSeparator;
        // Only for the save; restored in finally so other tests see the usual folder.
        DownloadScreen.urlSeparator = "/root1/sp/";
        try {
            app.setState((byte) 33);
            app.keyPressed(-6); // OK
            assertTrue(new File(root, "sp/Kept.uhtml").length() > 0);
        } finally {
            DownloadScreen.urlSeparator = before;
        }
        Widget shown = openSaved(app, "/root1/sp/");
        assertNotSame(page, shown);
        assertEquals("Kept", shown.getTitle());
        assertEquals(url("kept.html"), shown.url);
    }

    // "saved pages" (34) over the folder; fires the first page listed (below "...") and gives the page shown
    static Widget openSaved(final AppConfig app, final String folder) throws Exception {
        // Only read while the browser opens; restored before the wait.
        String before = DownloadScreen.urlSeparator;
        DownloadScreen.urlSeparator = folder;
        try {
            app.setState((byte) 34);
        } finally {
            DownloadScreen.urlSeparator = before;
        }
        // Up to 5 s for a FileBrowser with at least two rows: "..." and the page.
        for (int i = 0; i < 100 && (!(app.getWindow().host instanceof FileBrowser) || app.currentPage().targetBlock == null
                || app.currentPage().targetBlock.count < 2); i++) {
            Thread.sleep(50);
        }
        assertEquals(folder, app.getWindow().host.currentPath);
        // DOWN moves past "..." onto the first page, FIRE opens it.
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        return app.currentPage();
    }

    static byte[] saved(final Widget w) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        w.save(new DataOutputStream(out));
        return out.toByteArray();
    }
}
